package com.solrino.delivery.activities;

import com.solrino.delivery.R;

/**
 * The downloaded OpenStreetMap tile map of the delivery request details screen: the same map as
 * DownloadLayerViewerAdmin, in a layout with the order's details and contacts.
 */
public class DownloadLayerViewerDetails extends DownloadLayerViewerAdmin {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_delivery_details;
	}
}
