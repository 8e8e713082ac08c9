package com.solrino.modules.listeners;

import com.solrino.modules.StartBillboardAdvert;

/**
 * Receives the outcome of StartBillboardAdvert.ReadStartBillboardAdvert: the advert, or the
 * failure text, each with the flag that the read passes.
 */
public interface MainBillboardAdvertListener {
    void onMainBillboardReady(StartBillboardAdvert advert, boolean isSuccessful);

    void onMainBillboardFail(String error, boolean isSuccessful);
}
