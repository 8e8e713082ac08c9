/*
 * Receives each new Firebase Cloud Messaging registration token, hands it to
 * Profile.AddNotificationTocken, then lets the base messaging service handle the same callback.
 */
package com.fentevik.soko.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.solrino.modules.Profile;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onNewToken(String s) {
        sendRegistrationToServer(s);
        super.onNewToken(s);
    }

    private void sendRegistrationToServer(String token) {

        Profile.AddNotificationTocken(token);

    }
}
