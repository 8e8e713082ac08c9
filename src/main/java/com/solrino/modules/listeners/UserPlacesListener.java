package com.solrino.modules.listeners;

import com.solrino.modules.AutocompleteModule;

import java.util.ArrayList;

/**
 * Receives autocomplete place suggestions with a flag saying whether the lookup succeeded.
 */
public interface UserPlacesListener {
    void onPlacesReady(ArrayList<AutocompleteModule> places, boolean isSuccessful);
}
