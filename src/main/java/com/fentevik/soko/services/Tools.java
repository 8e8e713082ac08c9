package com.fentevik.soko.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers for the messaging screens: notification ids, chat dates and the network state.
 */
public class Tools {

    /**
     * How a chat message's SentDate is stored (Message.SentDate, NotificationContactRequestAndMessage.SentDate).
     */
    public static final String SentDateFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * A notification id that stays the same for one email, so a user's newer notification
     * replaces the older one. Never 0, the id of the order notification; a null email gets 1.
     */
    public static int createUniqueIdPerUser(String email) {
        int id = email == null ? 0 : email.toLowerCase(Locale.US).hashCode();
        return id == 0 ? 1 : id;
    }

    /**
     * The date shown in a chat row: "HH:mm" for today, "d MMM" earlier this year, "dd/MM/yy"
     * before that. A date that is not in SentDateFormat is shown as it is.
     */
    public static String messageSentDateProper(String sentDate) {
        if (sentDate == null) {
            return "";
        }
        Date date;
        try {
            date = new SimpleDateFormat(SentDateFormat, Locale.US).parse(sentDate);
        } catch (ParseException e) {
            return sentDate;
        }

        Calendar sent = Calendar.getInstance();
        sent.setTime(date);
        Calendar now = Calendar.getInstance();

        String pattern;
        if (sent.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && sent.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            pattern = "HH:mm";
        } else if (sent.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            pattern = "d MMM";
        } else {
            pattern = "dd/MM/yy";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * The current time in SentDateFormat.
     */
    public static String messageSentDateNow() {
        return new SimpleDateFormat(SentDateFormat, Locale.US).format(new Date());
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
