/*
 * Static, stateless helpers: loading an image URL into an ImageView through Glide, guessing the
 * user's two-letter country code from the SIM or the network, and extracting a YouTube video id
 * from a link.
 */
package com.fentevik.soko.constants;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fentevik.soko.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Constants {



    /**
     * Shows the no_image placeholder while loading, crops to fill the view and skips animation and
     * transformations. If building the request throws, the exception is printed and the view keeps
     * its current content.
     */
    public static void DisplayImage(Context context, String imgUrl, ImageView img) {
        try {
            Glide.with(context).load(imgUrl)
                    .apply(new RequestOptions().placeholder(R.mipmap.no_image).centerCrop().dontAnimate().dontTransform())
                    .into(img);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a lower-case code such as "us". It tries the SIM first and the network second, and
     * returns null when neither yields exactly two characters or the telephony service throws.
     */
    public static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static String getYoutubeID(String youtubeUrl) {
        String videoId = "";
        if(TextUtils.isEmpty(youtubeUrl))
            return videoId;

        String regex = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
        Pattern compiledPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(youtubeUrl);

        if (matcher.matches()) {
            // Group 7 is the text after the matched marker, up to '#', '&' or '?'. For
            // "youtube.com/watch?v=abcdefghijk&t=5", "watch?" is the marker and "v=" is consumed,
            // so group 7 is "abcdefghijk". It is kept because it has 11 characters.
            String groupIndex1 = matcher.group(7);
            if(groupIndex1!=null && groupIndex1.length() == 11)
                videoId = groupIndex1;
        }

        // Fallback: takes the text after "youtu.be/" and cuts it at the first "?", with no length
        // check. "youtu.be/abc?t=1" gives "abc", and "youtu.be/" alone gives "".
        if(TextUtils.isEmpty(videoId)) {
            if(youtubeUrl.contains("youtu.be/")) {
                String spl = youtubeUrl.split("youtu.be/", 2)[1];
                // drop any query string after the id
                if(spl.contains("?")) {
                    spl = spl.split("\\?")[0];
                    videoId = spl;
                }
                else
                    videoId = spl;
            }
        }

        return videoId;
    }


}
