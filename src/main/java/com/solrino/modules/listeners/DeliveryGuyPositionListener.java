/*
 * Callbacks for a delivery guy's changing position and for errors while following it.
 */
package com.solrino.modules.listeners;

import com.solrino.modules.Position;

public interface DeliveryGuyPositionListener {
    void onPositionChanged(Position position);

    void onError(String error);
}
