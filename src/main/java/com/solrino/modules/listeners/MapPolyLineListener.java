package com.solrino.modules.listeners;

import org.mapsforge.map.layer.overlay.Polyline;

/**
 * Receives a finished map polyline; it has no failure callback.
 */
public interface MapPolyLineListener {
    void onPolyLineReady(Polyline polyline);
}
