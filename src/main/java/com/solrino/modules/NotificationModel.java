package com.solrino.modules;

public class NotificationModel {
    public int NotificationType;         //The Identifier of the Notification Type
    public String UserID;                    //The Firebase UserID of the user that is mentioned into this notification, this is relative to the type of the notification, e.g if a friend request is concerned then it is the ID of the sender of the friend request
    public String Username;                  //The Firebase Username of the user that is mentioned into this notification, this is relative to the type of the notification, e.g if a friend request is concerned then it is the Username of the sender of the friend request
    public String EmailFrom;
    public String NotificationMessage;       //The Notification Message
    public String FriendRequestFireBaseKey;  //The Firebase Database KEY value of the Friend request


}
