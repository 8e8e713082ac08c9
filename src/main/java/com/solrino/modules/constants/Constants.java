package com.solrino.modules.constants;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Constants {

    /**
     * Base URL of the web services the app calls (search, places, directions, payments): the
     * soko.web.services setting, by default a server on this machine.
     */
    public static String WEB_SERVICES = System.getProperty("soko.web.services", "http://127.0.0.1:8089");

    /**
     * URL prefix the search text is appended to; the service answers {"data": [products]}.
     */
    public static String API_SEARCH = WEB_SERVICES + "/search?q=";

    /**
     * Request code for picking a user to promote to delivery guy (SearchUsers).
     */
    public static final int DELIVERY_REQUEST = 2020;

    /**
     * Request code for WalletActivity top-ups.
     */
    public static final int YB_REQUEST_TOPUP = 2021;

    /**
     * Today's date as yyyy-MM-dd, usable as a database key.
     */
    public static String todayTodayDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return dateFormat.format(new Date());
    }

    public static String makeString(Context context, int resId) {
        return context.getString(resId);
    }
}
