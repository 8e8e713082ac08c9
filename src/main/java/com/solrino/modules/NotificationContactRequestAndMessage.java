package com.solrino.modules;

import java.io.Serializable;

public class NotificationContactRequestAndMessage implements Serializable {
    public String Message;
    public String SenderEmail;
    public String UserID;
    public String NotificationType;
    public String Username;
    public String SentDate;
    public String clientID;
}
