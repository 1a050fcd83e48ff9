package com.valtetor.sudoku.command;

import android.os.Bundle;

import com.valtetor.sudoku.game.Board;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellValues;
import com.valtetor.sudoku.game.ValueSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Automatically generates notes for all cells on the board.
 *
 */
public class AutoNotesCommand extends BoardCommand {
    /**
     * The notes the cells held before the command ran.
     */
    private List<NoteEntry> notes;

    /**
     * Instantiates the command.
     */
    public AutoNotesCommand() {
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

        // Expects the parallel arrays written by saveState, all of the same length.
        for (int idx = 0; idx < rows.length; idx++) {
            this.notes.add(new NoteEntry(rows[idx], cols[idx], CellValues.deserialize(noteVals[idx])));
        }
    }

    /**
     * Executes the command. Generates notes for all cells on the board.
     */
    @Override
    void execute() {
        Board board = this.getBoard();

        // Cleared so the list holds only the notes replaced by this run.
        this.notes.clear();

        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                Cell cell = board.getCell(row, col);
                // Every cell is recorded, including empty notes, so a full run stores 81 entries.
                // ClearNotesCommand keeps only non-empty ones.
                this.notes.add(new NoteEntry(row, col, cell.getNote()));
                // Emptied first so candidates are added to a blank note instead of the old one.
                cell.setNote(new CellValues());

                ValueSet rowVS = cell.getRow();
                ValueSet colVS = cell.getColumn();
                ValueSet sqrVS = cell.getSector();

                // A value becomes a candidate only when it is absent from the cell's row, column
                // and sector. For example, if the row holds 1 and 2, the column 3 and the sector
                // 4, the note becomes 5 to 9.
                for (int val = 1; val <= 9; val++) {
                    if (!(rowVS.contains(val)
                            || colVS.contains(val)
                            || sqrVS.contains(val)))
                    {
                        // The result of addNumber is stored back, so this works whether addNumber
                        // returns a new instance or the same one.
                        cell.setNote(cell.getNote().addNumber(val));
                    }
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
         * Note the cell held before.
         */
        public CellValues note;

        public NoteEntry(int row, int column, CellValues note) {
            this.row = row;
            this.column = column;
            this.note = note;
        }
    }
}
