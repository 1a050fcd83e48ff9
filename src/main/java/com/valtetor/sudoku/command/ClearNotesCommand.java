package com.valtetor.sudoku.command;

import android.os.Bundle;

import com.valtetor.sudoku.game.Board;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellValues;

import java.util.ArrayList;
import java.util.List;

/**
 * Clears notes on all cells.
 *
 */
public class ClearNotesCommand extends BoardCommand {
    /**
     * The notes being removed from the cells.
     */
    private List<NoteEntry> notes;

    /**
     * Initialize the notes list.
     */
    public ClearNotesCommand() {
        this.notes = new ArrayList<>();
    }

    /**
     * Saves the state of the command.
     * 
     * @param bundle The bundle into which to save state.
     */
    @Override
    void saveState(Bundle bundle) {
        super.saveState(bundle);

        // Three parallel arrays, with index i in each describing the same cell; restoreState pairs
        // them by position.
        int[] rows = new int[this.notes.size()];
        int[] cols = new int[this.notes.size()];
        String[] noteVals = new String[this.notes.size()];

        int idx = 0;
        for (NoteEntry entry : this.notes) {
            rows[idx] = entry.row;
            cols[idx] = entry.column;
            noteVals[idx] = entry.note.serialize();
            idx++;
        }

        bundle.putIntArray("rows", rows);
        bundle.putIntArray("cols", cols);
        bundle.putStringArray("notes", noteVals);
    }

    /**
     * Restores the state of the command.
     * 
     * @param bundle The bundle from which to read state.
     */
    @Override
    void restoreState(Bundle bundle) {
        super.restoreState(bundle);
        
        int[] rows = bundle.getIntArray("rows");
        int[] cols = bundle.getIntArray("cols");
        String[] noteVals = bundle.getStringArray("notes");

        // The loop length comes from rows, so the three arrays must have equal length, as
        // saveState writes them.
        for (int idx = 0; idx < rows.length; idx++) {
            this.notes.add(new NoteEntry(rows[idx], cols[idx], CellValues.deserialize(noteVals[idx])));
        }
    }

    /**
     * Executes the command.
     */
    @Override
    void execute() {
        Board board = this.getBoard();

        // Cleared so a second execute records only the notes it removes itself.
        this.notes.clear();
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                Cell cell = board.getCell(row, col);
                CellValues note = cell.getNote();

                // Only non-empty notes are recorded. A board without notes leaves the list empty.
                if (!note.isEmpty()) {
                    this.notes.add(new NoteEntry(row, col, note));
                    // Replaces the note with a new empty instance; the removed instance stays
                    // referenced in notes.
                    cell.setNote(new CellValues());
                }
            }
        }
    }

    /**
     * Represents a note set on a cell.
     */
    private static class NoteEntry {
        /**
         * Row on which the note exists.
         */
        public int row;
        /**
         * Column on which the note exists.
         */
        public int column;
        /**
         * Note being removed.
         */
        public CellValues note;

        public NoteEntry(int row, int column, CellValues note) {
            this.row = row;
            this.column = column;
            this.note = note;
        }
    }
}
