package com.solrino.delivery.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.solrino.delivery.R;
import com.solrino.modules.constants.Constants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves a Places place_id to its coordinates and formatted address on a background thread and
 * posts them to the given handler.
 */
public class GeocodingLocation {

    private static final String TAG = "GeocodingLocation";
    private static String PLACES_API_BASE = Constants.WEB_SERVICES + "/maps/api/place";
    private static String TYPE_DETAILS = "/details";
    private static String OUT_JSON = "/json";

    public GeocodingLocation() {
    }

    /**
     * Starts a new thread on each call and always posts exactly one message to the handler, with
     * what = positionCode and the Strings "latitude", "longitude", "place_id" and "address".
     * When Place Details fails, the coordinates are null, the address is the description and the
     * place_id the one passed in.
     */
    public void getAddressFromLocation(final String placeId, final String description, final Context context,
                                       final Handler handler, final int positionCode) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                String latitude = null, longitude = null;
                String resolvedPlaceId = placeId;
                String address = description;
                try {
                    JSONObject result = placeDetails(placeId, context.getString(R.string.googleMapsApiKey));
                    JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                    latitude = String.valueOf(location.getDouble("lat"));
                    longitude = String.valueOf(location.getDouble("lng"));
                    resolvedPlaceId = result.optString("place_id", placeId);
                    address = result.optString("formatted_address", description);
                } catch (Exception e) {
                    Log.e(TAG, "Place Details lookup failed for " + placeId, e);
                } finally {
                    Message message = Message.obtain();
                    message.setTarget(handler);
                    message.what = positionCode;
                    Bundle bundle = new Bundle();
                    bundle.putString("latitude", latitude);
                    bundle.putString("longitude", longitude);
                    bundle.putString("place_id", resolvedPlaceId);
                    bundle.putString("address", address);
                    message.setData(bundle);
                    message.sendToTarget();
                }
            }
        };
        thread.start();
    }

    /**
     * Blocking GET to Place Details. Returns the "result" object, and throws when the request
     * fails or the answer has no result.
     */
    private static JSONObject placeDetails(String placeId, String apiKey) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_DETAILS + OUT_JSON);
        sb.append("?key=" + apiKey);
        sb.append("&fields=place_id,formatted_address,geometry");
        sb.append("&place_id=" + URLEncoder.encode(placeId, "utf8"));
        return new JSONObject(httpGet(sb.toString())).getJSONObject("result");
    }

    /**
     * Blocking GET of the address; returns the body read as UTF-8 and throws when the request fails.
     */
    static String httpGet(String address) throws IOException {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            URL url = new URL(address);
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return jsonResults.toString();
    }
}
