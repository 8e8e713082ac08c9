/*
 * Turns a free-text address into coordinates on a new background thread and reports back through
 * the caller's Handler. Only the first Geocoder match is used. Its latitude and longitude go into
 * a Bundle as strings under "latitude" and "longtude", beside the original text under "address".
 * The message is sent from the finally block, so a lookup with no match, or one that hits an
 * IOException, still reaches the handler, carrying null coordinates.
 */
package com.fentevik.soko.controllers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Performs forward geocoding: resolves an address string on a background thread and
 * sends its latitude and longitude to the given handler. */

public class GeocodingLocation {

    private static final String TAG = "GeocodingLocation";

    /**
     * Returns as soon as the thread starts; the handler receives the message later on its own
     * looper thread.
     */
    public static void getAddressFromLocation(final String locationAddress, final Context context, final Handler handler) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                String result = null;
                String lat = null, lon = null;
                try {
                    // Asks for at most one match; a null or empty list leaves result and both
                    // coordinates null.
                    List<Address> addressList = geocoder.getFromLocationName(locationAddress, 1);
                    if (addressList != null && addressList.size() > 0) {
                        Address address = addressList.get(0);

                        StringBuilder sb = new StringBuilder();
                        sb.append(address.getLatitude()).append("\n");
                        sb.append(address.getLongitude()).append("\n");
                        result = sb.toString();

                        lat = String.valueOf(address.getLatitude());
                        lon = String.valueOf(address.getLongitude());
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Unable to connect to Geocoder", e);
                } finally {
                    Message message = Message.obtain();
                    message.setTarget(handler);
                    // Both branches send what = 1 with the same keys, so a handler tells a miss
                    // from a hit only by the null latitude and longitude.
                    if (result != null) {
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", locationAddress);
                        bundle.putString("latitude", lat);
                        bundle.putString("longtude", lon);
                        message.setData(bundle);
                        message.sendToTarget();

                    } else {
                        message.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", locationAddress);
                        bundle.putString("latitude", lat);
                        bundle.putString("longtude", lon);
                        message.setData(bundle);
                        message.sendToTarget();
                    }
                }
            }
        };
        thread.start();
    }
}
