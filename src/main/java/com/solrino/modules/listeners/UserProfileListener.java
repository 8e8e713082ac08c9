package com.solrino.modules.listeners;

import com.solrino.modules.Profile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callbacks for profile reads: one profile, several as a string-keyed map or as a list, a failure
 * with its flag, or a deleted contact with a message.
 */
public interface UserProfileListener {
    void onProfileReady(Profile profile, boolean isSuccessful);

    void onUserProfilesReady(HashMap<String, Profile> profiles);

    void onUserProfilesReady(ArrayList<Profile> profiles);

    void onProfileFail(String error, boolean isSuccessful);

    void onContactDeleted(Profile profile, String message);
}
