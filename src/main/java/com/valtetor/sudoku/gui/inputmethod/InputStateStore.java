/*
 * Wraps a PrefsManager so that each input method gets its own key space: a StateBundle puts the
 * bundle's name in front of every key.
 */
package com.valtetor.sudoku.gui.inputmethod;

import android.content.Context;

import com.valtetor.sudoku.services.PrefsManager;

/**
 * Keeps the state of the input methods and of their panel in the (encrypted) preferences, one
 * StateBundle per name, so it outlasts the panel and the activity.
 */
public class InputStateStore {

    private final PrefsManager prefs;

    public InputStateStore(Context context) {
        prefs = new PrefsManager(context);
    }

    public StateBundle getBundle(String name) {
        // A new bundle on each call holds nothing but the prefix, so two bundles of one name share
        // their keys; name "x" and key "y" give "im_state_x_y".
        return new StateBundle("im_state_" + name + "_");
    }

    /**
     * The values of one name; each is read from and written to the preferences at once.
     */
    public class StateBundle {

        private final String prefix;

        private StateBundle(String prefix) {
            this.prefix = prefix;
        }

        public void putInt(String key, int value) {
            prefs.putInt(prefix + key, value);
        }

        public int getInt(String key, int defValue) {
            return prefs.getInt(prefix + key, defValue);
        }
    }
}
