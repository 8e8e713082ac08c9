package com.solrino.delivery.activities;

import com.solrino.delivery.R;

/**
 * The downloaded OpenStreetMap tile map of the client's delivery request screen: the same map as
 * DownloadLayerViewerAdmin, in a layout with the request form in a bottom sheet.
 */
public class DownloadLayerViewerClient extends DownloadLayerViewerAdmin {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_client_delivery;
	}
}
