/*
 * Process-wide mutable chat values, given their starting values by the static initializer and open
 * to reassignment by any caller.
 */
package com.fentevik.soko.constants;

public class StaticInfo {

    public static String UserCurrentChatFriendEmail;
    public static String TypingStatus;
    public static int ChatAciviityRequestCode;

    static
    {
        UserCurrentChatFriendEmail="";
        TypingStatus="TypingStatus";
        ChatAciviityRequestCode=101;
    }
}
