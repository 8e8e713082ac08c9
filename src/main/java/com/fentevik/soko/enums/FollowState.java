/*
 * Follow relationship between the viewer and a profile being shown.
 */
package com.fentevik.soko.enums;

public enum FollowState {
        MY_PROFILE,
        USER_FOLLOW_ME,
        I_FOLLOW_USER,
        FOLLOW_EACH_OTHER,
        NO_ONE_FOLLOW
}
