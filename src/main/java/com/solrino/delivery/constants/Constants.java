package com.solrino.delivery.constants;

import android.content.Context;
import android.widget.ImageView;

import com.fentevik.soko.services.Tools;

public class Constants {

    /**
     * Intent extra holding the OrderRequest a delivery screen shows.
     */
    public static final String ADMIN_PARAMS = "admin_params";

    /**
     * Intent extra holding the viewer's access level, a double (2.0 admin, 3.0 delivery guy).
     */
    public static final String USER_LEVEL = "user_level";

    /**
     * Intent extra holding the OrderRequest passed to and back from the checkout.
     */
    public static final String ORDER_REQUEST = "order_request";

    /**
     * Report text stored when a delivery guy's profile has no phone number.
     */
    public static final String PHONE_NUMBER_MISSING = "Phone number missing";

    /**
     * Request codes. Fragments start some of them, so each stays within 0..65535, and they differ
     * from each other and from the request codes in com.solrino.modules.constants.Constants.
     */
    public static final int DELIVERY_GUY_REQUEST_CODE = 3001;
    public static final int PICK_DELIVERY_GUY = 3002;
    public static final int ADMIN_REQUEST_CODE = 3003;

    /**
     * Who opens a delivery request: the client making one, or an admin viewing one.
     */
    public static final String VIEW_OPTION_USER = "VIEW_OPTION_USER";
    public static final String VIEW_OPTION_ADMIN = "VIEW_OPTION_ADMIN";

    /**
     * Storage folder for the package pictures of delivery requests.
     */
    public static final String DELIVERY_STORAGE_REFERENCE_CHILD = "delivery_packages";

    /**
     * Loads the image as com.fentevik.soko.constants.Constants.DisplayImage does. A null url leaves
     * the placeholder.
     */
    public static void DisplayImage(Context context, String imgUrl, ImageView img) {
        com.fentevik.soko.constants.Constants.DisplayImage(context, imgUrl, img);
    }

    /**
     * True when the device has a connected network (Tools.isNetworkAvailable).
     */
    public static boolean isNetworkAvailable(Context context) {
        return Tools.isNetworkAvailable(context);
    }
}
