package com.valtetor.sudoku.command;

import android.os.Bundle;

import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellValues;

/**
 * Sets the note on a cell.
 *
 */
public class SetNoteCommand extends BoardCommand {
    /**
     * Zero-indexed row to which the note must be applied.
     */
    private int row;
    /**
     * Zero-indexed column to which the note must be applied.
     */
    private int column;
    /**
     * Cell values representing the note that is being applied to the cell.
     */
    private CellValues note;
    /**
     * The stored value of the note, used for undo.
     */
    private CellValues oldNote;

    /**
     * Creates a command which sets the given note on the given cell.
     * 
     * @param cell Cell to which the note must be set.
     * @param note The note that must be set.
     */
    public SetNoteCommand(Cell cell, CellValues note) {
        // Stores indices rather than the Cell, so the command can be serialized and bound to a
        // board later.
        this.row = cell.getRowIndex();
        this.column = cell.getColumnIndex();
        this.note = note;
    }

    /**
     * Creates an empty instance, to be filled from its serialized state.
     */
    SetNoteCommand() {
    }

    /**
     * Saves the state of the command.
     * 
     * @param bundle The bundle into which to save state.
     */
    @Override
    void saveState(Bundle bundle) {
        super.saveState(bundle);

        bundle.putInt("cellRow", this.row);
        bundle.putInt("cellColumn", this.column);
        bundle.putString("note", this.note.serialize());
        // oldNote is assigned only in execute, so execute must run before this state is saved.
        bundle.putString("oldNote", this.oldNote.serialize());
    }

    /**
     * Restores state from deserialized data.
     * 
     * @param bundle The bundle from which to read state.
     */
    @Override
    void restoreState(Bundle bundle) {
        super.restoreState(bundle);

        this.row = bundle.getInt("cellRow");
        this.column = bundle.getInt("cellColumn");
        // Both notes are rebuilt from their serialized strings; the row and column index the board
        // set through setBoard.
        this.note = CellValues.deserialize(bundle.getString("note"));
        this.oldNote = CellValues.deserialize(bundle.getString("oldNote"));
    }

    /**
     * Executes the command. Sets the note onto the cell and saves the old value of the note.
     */
    @Override
    void execute() {
        Cell cell = this.getBoard().getCell(this.row, this.column);
        // Captures the current note before overwriting it, so the previous state can be restored.
        this.oldNote = cell.getNote();
        cell.setNote(this.note);
    }
}
