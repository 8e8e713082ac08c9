package com.solrino.delivery.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.solrino.modules.constants.Constants;
import com.solrino.modules.listeners.MapPolyLineListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Polyline;

/**
 * Asks Google Directions for the route from p1 to p2 off the main thread, puts the points of its
 * overview polyline into the given polyline, and hands that polyline to the listener on the main
 * thread. When the request fails the listener is not called.
 */
public class GetDirectionsAsync {
    private static final String TAG = "GetDirectionsAsync";
    private static String DIRECTIONS_API_BASE = Constants.WEB_SERVICES + "/maps/api/directions";
    private static String OUT_JSON = "/json";

    private final String apiKey;
    private final LatLng p1;
    private final LatLng p2;
    private final Polyline polyline;
    private final MapPolyLineListener mapPolyLineListener;

    public GetDirectionsAsync(String apiKey, LatLng p1, LatLng p2, Polyline polyline, MapPolyLineListener mapPolyLineListener) {
        this.apiKey = apiKey;
        this.p1 = p1;
        this.p2 = p2;
        this.polyline = polyline;
        this.mapPolyLineListener = mapPolyLineListener;
    }

    public void execute() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                try {
                    final List<LatLong> points = decodePolyline(requestOverviewPolyline());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The points go into the polyline's own list on the main thread, where
                            // the map reads its layers.
                            polyline.addPoints(points);
                            mapPolyLineListener.onPolyLineReady(polyline);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Directions request failed", e);
                }
            }
        }.start();
    }

    /**
     * Blocking GET to Directions. Returns the encoded overview polyline of the first route.
     */
    private String requestOverviewPolyline() throws Exception {
        StringBuilder sb = new StringBuilder(DIRECTIONS_API_BASE + OUT_JSON);
        sb.append("?key=" + apiKey);
        sb.append("&origin=" + URLEncoder.encode(p1.latitude + "," + p1.longitude, "utf8"));
        sb.append("&destination=" + URLEncoder.encode(p2.latitude + "," + p2.longitude, "utf8"));
        return new JSONObject(GeocodingLocation.httpGet(sb.toString())).getJSONArray("routes").getJSONObject(0)
                .getJSONObject("overview_polyline").getString("points");
    }

    /**
     * Decodes Google's encoded polyline format: each value is a zig-zag signed delta of the
     * previous coordinate times 1e5, written in 5-bit chunks offset by 63.
     */
    static List<LatLong> decodePolyline(String encoded) {
        List<LatLong> points = new ArrayList<>();
        int index = 0;
        int lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] result = new int[1];
            index = decodeValue(encoded, index, result);
            lat += result[0];
            index = decodeValue(encoded, index, result);
            lng += result[0];
            points.add(new LatLong(lat / 1e5, lng / 1e5));
        }
        return points;
    }

    private static int decodeValue(String encoded, int index, int[] result) {
        int shift = 0, value = 0, chunk;
        do {
            chunk = encoded.charAt(index++) - 63;
            value |= (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20);
        result[0] = (value & 1) != 0 ? ~(value >> 1) : (value >> 1);
        return index;
    }
}
