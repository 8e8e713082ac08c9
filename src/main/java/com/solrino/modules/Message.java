package com.solrino.modules;

import java.io.Serializable;

public class Message implements Serializable {
    public int rowid;                    //The Identifier of the Inbox
    public String FriendFullName;        //The full name of the person who has sent the message
    public String FromUid;
    public String ToUid;
    public String Message;
    public String SentDate;
    public String FriendPicture;
    public static String KeyTable = "messages";

}
