package com.valtetor.sudoku.command;

import android.os.Bundle;

import com.valtetor.sudoku.game.Cell;

/**
 * Sets a regular number on a cell.
 *
 */
public class SetValueCommand extends BoardCommand {
    /**
     * Row of the cell (zero-indexed) on which to set the value.
     */
    private int row;
    /**
     * Column of the cell (zero-indexed) on which to set the value.
     */
    private int column;
    /**
     * The value that is being set onto the cell.
     */
    private int value;
    /**
     * The old value of the cell, stored during execution, for undo.
     */
    private int oldValue;

    /**
     * Creates an instance of this command to set the given value to the given cell.
     * 
     * @param cell Cell representing the row and column to set.
     * @param value Value to set on the cell.
     */
    public SetValueCommand(Cell cell, int value) {
        // Indices are kept instead of the Cell, so the command can be saved and later rebound to a
        // board.
        this.row = cell.getRowIndex();
        this.column = cell.getColumnIndex();
        this.value = value;
    }

    /**
     * Creates an instance of this command.
     */
    SetValueCommand() {
    }

    /**
     * Saves serialization state.
     * 
     * @param bundle The bundle into which to save state.
     */
    @Override
    void saveState(Bundle bundle) {
        super.saveState(bundle);

        bundle.putInt("cellRow", this.row);
        bundle.putInt("cellColumn", this.column);
        bundle.putInt("value", this.value);
        // oldValue is still the int default 0 if execute has not run yet.
        bundle.putInt("oldValue", this.oldValue);
    }

    /**
     * Restores state from the saved state.
     * 
     * @param bundle The bundle from which to read state.
     */
    @Override
    void restoreState(Bundle bundle) {
        super.restoreState(bundle);

        this.row = bundle.getInt("cellRow");
        this.column = bundle.getInt("cellColumn");
        this.value = bundle.getInt("value");
        // Restores oldValue too, so a restored command still carries the value the cell held
        // before it ran.
        this.oldValue = bundle.getInt("oldValue");
    }

    /**
     * Executes the command. Sets the value on the cell, after saving the old value for undo.
     */
    @Override
    void execute() {
        Cell cell = this.getBoard().getCell(this.row, this.column);
        // Read before setValue, so the value the cell held before is kept.
        this.oldValue = cell.getValue();
        cell.setValue(this.value);
    }
}
