// Stand-in for Flutterwave Rave (com.flutterwave.raveandroid, not served by any registry): only
// the request code the app checks. Nothing here takes a payment.
package com.flutterwave.raveandroid;

public class RaveConstants {
    public static final int RAVE_REQUEST_CODE = 4199;
}
