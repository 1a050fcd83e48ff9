/*
 * Lets each new IMControlPanel take up the input state kept in one InputStateStore, which is built
 * from the context, and detaches the panel's methods when the screen pauses.
 */
package com.valtetor.sudoku.gui.inputmethod;

import android.content.Context;

/**
 * Carries the input methods' state over the pauses of the game screen and over the new panels a
 * rebuilt layout brings. detach (onPause, after IMControlPanel.saveState) leaves every method of
 * the panel detached; attach gives the panel the stored state back and shows the method it had.
 */
public class InputMethodHelper {

    private final InputStateStore stateStore;

    public InputMethodHelper(Context context) {
        stateStore = new InputStateStore(context);
    }

    public void attach(IMControlPanel panel) {
        // Every panel attached through this helper reads the same store.
        panel.restoreState(stateStore);
    }

    public void detach(IMControlPanel panel) {
        panel.detach();
    }
}
