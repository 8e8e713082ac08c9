/*
 * Callback for an asynchronous read of access levels: either the list or an error message.
 */
package com.solrino.modules.listeners;

import com.solrino.modules.AccessLevels;

import java.util.ArrayList;

public interface AccessLevelsListener {
    void onAccessLevelsReady(ArrayList<AccessLevels> accessLevels);

    void onAccessLevelsFail(String error);
}
