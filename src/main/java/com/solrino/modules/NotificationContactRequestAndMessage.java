package com.solrino.modules;

import com.google.firebase.database.FirebaseDatabase;

import java.io.Serializable;

public class NotificationContactRequestAndMessage implements Serializable {
    public String Message;
    public String SenderEmail;
    public String UserID;
    public String NotificationType;
    public String Username;
    public String SentDate;
    public String clientID;

    /** NotificationType of a chat message: AppService opens ActivityChat for it. */
    public static String NotificationTypeMessage = "1";
    /** NotificationType of a contact request: AppService opens ActivityNotifications for it. */
    public static String NotificationTypeContactRequest = "2";

    /**
     * Leaves a notification for the user: a new child of notifications/&lt;uid&gt;, where AppService
     * listens.
     */
    public static void SendNotification(String userID, NotificationContactRequestAndMessage notification) {
        FirebaseDatabase.getInstance().getReference().child("notifications").child(userID).push().setValue(notification);
    }
}
