package com.solrino.delivery.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
    private static final long GEOCODER_TIMEOUT_SECONDS = 20;

    public GeocodingLocation() {
    }

    /**
     * Starts a new thread on each call and always posts exactly one message to the handler, with
     * what = positionCode and the Strings "latitude", "longitude", "place_id" and "address".
     * When Place Details fails, the coordinates come from the Android Geocoder for the
     * description, and when that finds nothing as well, they are "0". The address is then the
     * description and the place_id the one passed in.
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
                    latitude = null;
                    longitude = null;
                    try {
                        List<Address> addressList = geocode(context, description);
                        if (addressList != null && addressList.size() > 0) {
                            latitude = String.valueOf(addressList.get(0).getLatitude());
                            longitude = String.valueOf(addressList.get(0).getLongitude());
                        }
                    } catch (Exception geocoderException) {
                        Log.e(TAG, "Unable to connect to Geocoder", geocoderException);
                    }
                } finally {
                    Message message = Message.obtain();
                    message.setTarget(handler);
                    message.what = positionCode;
                    Bundle bundle = new Bundle();
                    bundle.putString("latitude", latitude != null ? latitude : "0");
                    bundle.putString("longitude", longitude != null ? longitude : "0");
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
     * At most one Android Geocoder match for the text. From API 33 on it asks through the listener
     * form, waiting at most GEOCODER_TIMEOUT_SECONDS; the older blocking form is deprecated there.
     */
    private static List<Address> geocode(Context context, String locationName) throws IOException, InterruptedException {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return geocoder.getFromLocationName(locationName, 1);
        }
        final List<Address> found = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        geocoder.getFromLocationName(locationName, 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                synchronized (found) {
                    found.addAll(addresses);
                }
                done.countDown();
            }

            @Override
            public void onError(String errorMessage) {
                done.countDown();
            }
        });
        done.await(GEOCODER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        synchronized (found) {
            return new ArrayList<>(found);
        }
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
