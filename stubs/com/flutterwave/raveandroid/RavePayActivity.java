// Stand-in for Flutterwave Rave (com.flutterwave.raveandroid, not served by any registry): only
// the result codes the app checks. There is no payment screen; nothing here takes a payment.
package com.flutterwave.raveandroid;

public class RavePayActivity {
    public static final int RESULT_SUCCESS = 111;
    public static final int RESULT_ERROR = 222;
    public static final int RESULT_CANCELLED = 333;
}
