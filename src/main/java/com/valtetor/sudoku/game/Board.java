/*
 * Models a 9x9 grid of cells, each linked into one row, one column and one 3x3 sector, with each
 * such group a ValueSet kept in one list for conflict checks. Cells call notifyChanged on every
 * value or note change, which passes it to the listeners in the order they were added. serialize
 * and deserialize turn the grid into a '|'-separated text form and back, and validate, hasErrors
 * and isSolved judge it by values repeated within a group.
 */
package com.valtetor.sudoku.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The 9x9 grid of cells, grouped into rows, columns and 3x3 sectors.
 */
public class Board {
    /**
     * Told of every change of a cell's value or note.
     */
    public interface BoardChangeListener {
        void onBoardChanged();
    }

    private Cell[][] cells;
    /**
     * The 9 rows, 9 columns and 9 sectors.
     */
    private List<ValueSet> groups;
    private List<BoardChangeListener> listeners;

    /**
     * Creates an empty board: 81 editable cells without value or note.
     */
    public Board() {
        this.cells = new Cell[9][9];
        this.groups = new ArrayList<>();
        this.listeners = new ArrayList<>();

        ValueSet[] rows = new ValueSet[9];
        ValueSet[] columns = new ValueSet[9];
        ValueSet[] sectors = new ValueSet[9];
        // The groups list holds the row, column and sector of each index in turn (row 0, column 0,
        // sector 0, row 1 and so on); the checks only need each group once, in any order.
        for (int idx = 0; idx < 9; idx++) {
            rows[idx] = new ValueSet();
            columns[idx] = new ValueSet();
            sectors[idx] = new ValueSet();
            this.groups.add(rows[idx]);
            this.groups.add(columns[idx]);
            this.groups.add(sectors[idx]);
        }

        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                // Sectors are numbered left to right, top to bottom.
                ValueSet sector = sectors[(row / 3) * 3 + col / 3];
                Cell cell = new Cell(this, row, col, rows[row], columns[col], sector);
                rows[row].add(cell);
                columns[col].add(cell);
                sector.add(cell);
                this.cells[row][col] = cell;
            }
        }
    }

    /**
     * Writes the board as 81 cells, row by row, separated by '|'. Each cell is its value (0 when
     * empty), 'g' for a given or 'e' for an editable cell, then its note, for example "5g" or
     * "0e139". Validity marks are not written.
     * 
     * @return The serialized board.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                Cell cell = this.cells[row][col];
                // A separator goes before every cell but the first, so 81 cells give 80 '|'.
                if (sb.length() > 0) {
                    sb.append('|');
                }
                sb.append(cell.getValue());
                sb.append(cell.isEditable() ? 'e' : 'g');
                sb.append(cell.getNote().serialize());
            }
        }
        return sb.toString();
    }

    /**
     * Reads a board written by {@link #serialize()}. Null gives an empty board.
     * 
     * @param data The serialized board, or null.
     * @return The board.
     */
    public static Board deserialize(String data) {
        Board board = new Board();
        if (data == null) {
            return board;
        }

        // Needs at least 81 tokens, each with a one-digit value at position 0; fewer tokens throw
        // ArrayIndexOutOfBoundsException. For "0e139" the cell gets value 0, stays editable and
        // gets the note 1, 3, 9.
        String[] tokens = data.split("\\|");
        for (int idx = 0; idx < 81; idx++) {
            Cell cell = board.cells[idx / 9][idx % 9];
            // These setters notify the board, but the new board has no listeners yet, so nobody
            // hears the 162 value and note changes.
            cell.setValue(tokens[idx].charAt(0) - '0');
            cell.setEditable(tokens[idx].charAt(1) == 'e');
            cell.setNote(CellValues.deserialize(tokens[idx].substring(2)));
        }
        return board;
    }

    /**
     * Gets a cell by its zero-indexed row and column.
     */
    public Cell getCell(int row, int col) {
        return this.cells[row][col];
    }

    /**
     * Counts the cells holding a value, givens included.
     */
    public int getFilledCount() {
        int count = 0;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (this.cells[row][col].getValue() != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Counts the givens (the cells the player cannot change).
     */
    public int getGivenCount() {
        int count = 0;
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (!this.cells[row][col].isEditable()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Marks every cell valid, then marks invalid each cell whose value is repeated in its row,
     * column or sector.
     * 
     * @return True when there is no conflict.
     */
    public boolean validate() {
        // Marks must be reset first, since markConflicts only ever clears them; without this a
        // conflict would stay marked after it was resolved.
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                this.cells[row][col].setValid(true);
            }
        }

        boolean valid = true;
        // No early exit: every group is checked so that all conflicting cells are marked, not just
        // those in the first bad group.
        for (ValueSet group : this.groups) {
            if (!group.markConflicts()) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Whether a value is repeated in some row, column or sector, read from the current values
     * (not from the validity marks).
     */
    public boolean hasErrors() {
        // Stops at the first group with a repeated value and leaves the validity marks untouched.
        for (ValueSet group : this.groups) {
            if (group.hasConflicts()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether all 81 cells hold a value and none is repeated in a row, column or sector.
     */
    public boolean isSolved() {
        return getFilledCount() == 81 && !hasErrors();
    }

    /**
     * Counts, for each number 1 to 9, the cells holding it.
     * 
     * @return Every number 1 to 9 mapped to its count.
     */
    public Map<Integer, Integer> getNumberCounts() {
        Map<Integer, Integer> counts = new HashMap<>();
        for (int number = 1; number <= 9; number++) {
            // Every key 1 to 9 starts at 0, so the get below never returns null for a value in
            // that range.
            counts.put(number, 0);
        }
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                int value = this.cells[row][col].getValue();
                if (value != 0) {
                    counts.put(value, counts.get(value) + 1);
                }
            }
        }
        return counts;
    }

    public void addListener(BoardChangeListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Called by the cells when a value or a note changes.
     */
    void notifyChanged() {
        // Listeners run on the caller's thread, once per value or note change.
        for (BoardChangeListener listener : this.listeners) {
            listener.onBoardChanged();
        }
    }
}
