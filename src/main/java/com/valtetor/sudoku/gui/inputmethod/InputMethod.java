/*
 * Gives each input method the panel, game and board it works with, plus the shared note mode, and
 * tracks whether the panel currently shows it. Subclasses build their view in createView and
 * override only the empty hooks they need. setAttached(true) reloads the note mode from the
 * preferences and calls refresh, so a method redraws each time it is shown.
 */
package com.valtetor.sudoku.gui.inputmethod;

import android.content.Context;
import android.view.View;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.GameSession;
import com.valtetor.sudoku.gui.tools.SudokuBoard;

/**
 * Base of the input methods that IMControlPanel hosts. The panel attaches each once with the game,
 * then builds its view with createView. Only the method the panel shows is attached
 * (isAttached): it alone redraws on board changes, and cell taps reach it.
 */
public abstract class InputMethod {

    protected Context hostContext;
    protected IMControlPanel controlPanel;
    protected GameSession gameSession;
    protected SudokuBoard board;
    /**
     * 0 values, 1 notes. Stored in "sp_im001" by both input methods, so it is read again each time
     * a method is shown.
     */
    protected int noteMode = 0;
    /**
     * Starts false; only the panel changes it, through setAttached.
     */
    protected boolean attached = false;
    /**
     * Starts true; IMControlPanel reads it to show or hide its switch button.
     */
    private boolean active = true;

    protected void attach(Context host, IMControlPanel controlPanel, GameSession gameSession, SudokuBoard board) {
        this.hostContext = host;
        this.controlPanel = controlPanel;
        this.gameSession = gameSession;
        this.board = board;
        // Read here for the first time and again on each setAttached(true), so a switch made while
        // the other method was shown is picked up.
        noteMode = SoodexApp.getPrefsManager().getInt("sp_im001", 0);
    }

    protected abstract View createView(Context host);

    protected void saveState(InputStateStore.StateBundle extra) {
    }

    protected void restoreState(InputStateStore.StateBundle extra) {
    }

    /**
     * Empty hooks: a subclass that needs no saved state, refresh or tap handling can leave them
     * out.
     */
    protected void refresh() {
    }

    protected void onCellSelected(Cell cell) {
    }

    protected void applyNumber(Cell cell) {
    }

    /**
     * Shows or hides the black layer that swallows the clicks on the method's view.
     */
    public abstract void setBlackLayerVisible(boolean visible);

    public boolean isAttached() {
        return attached;
    }

    /**
     * An inactive method cannot be switched to in the panel.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    boolean isActive() {
        return active;
    }

    /**
     * Called by the panel when it shows (true) or hides (false) the method. Showing reads the note
     * mode again, which the other method may have switched, and redraws.
     */
    void setAttached(boolean attached) {
        this.attached = attached;
        if (attached) {
            noteMode = SoodexApp.getPrefsManager().getInt("sp_im001", 0);
            refresh();
        }
    }
}
