package com.solrino.modules.constants;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Constants {

    /**
     * URL prefix the raw search text is appended to. Read from the soko.api.search setting.
     */
    public static String API_SEARCH = System.getProperty("soko.api.search", "");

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
