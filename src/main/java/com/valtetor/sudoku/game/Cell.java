/*
 * Holds one grid cell's state and its links to the board and to the three groups Board built for
 * it. Value and note change through setters that call board.notifyChanged, while editable, valid
 * and highlighted change silently, so listeners hear only of value and note changes.
 */
package com.valtetor.sudoku.game;

/**
 * One cell of the board: its value (0 when empty), its note, whether the player may change it,
 * and the marks that validation and the board view put on it.
 */
public class Cell {
    /**
     * The board that owns the cell; it hears every change of value or note.
     */
    private Board board;
    /**
     * Zero-indexed position of the cell on the board.
     */
    private int rowIndex;
    private int columnIndex;
    /**
     * The row, column and 3x3 sector the cell belongs to.
     */
    private ValueSet row;
    private ValueSet column;
    private ValueSet sector;

    private int value;
    private CellValues note;
    /**
     * False for the givens of the puzzle.
     */
    private boolean editable;
    /**
     * Cleared by validation when the value conflicts with another cell or with the solution.
     */
    private boolean valid;
    private boolean highlighted;

    /**
     * Creates an empty, editable cell. Only the board creates cells.
     */
    Cell(Board board, int rowIndex, int columnIndex, ValueSet row, ValueSet column, ValueSet sector) {
        this.board = board;
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
        this.row = row;
        this.column = column;
        this.sector = sector;
        this.value = 0;
        // Every cell starts with the shared empty note, which can be shared since CellValues
        // instances never change.
        this.note = CellValues.EMPTY;
        this.editable = true;
        this.valid = true;
    }

    public int getRowIndex() {
        return this.rowIndex;
    }

    public int getColumnIndex() {
        return this.columnIndex;
    }

    public ValueSet getRow() {
        return this.row;
    }

    public ValueSet getColumn() {
        return this.column;
    }

    public ValueSet getSector() {
        return this.sector;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Sets the value (0 empties the cell) and tells the board.
     * 
     * @param value The value, 0 to 9.
     */
    public void setValue(int value) {
        // The value is stored without checking editable or the 0 to 9 range, and the board is told
        // on every call, even when the value is the same.
        this.value = value;
        this.board.notifyChanged();
    }

    public CellValues getNote() {
        return this.note;
    }

    /**
     * Sets the note and tells the board.
     * 
     * @param note The note.
     */
    public void setNote(CellValues note) {
        this.note = note;
        this.board.notifyChanged();
    }

    public boolean isEditable() {
        return this.editable;
    }

    /**
     * Package-private: only game classes such as Board.deserialize decide which cells are givens,
     * and this does not notify the board.
     */
    void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isValid() {
        return this.valid;
    }

    /**
     * Does not notify the board; Board.validate sets it true on all cells before marking
     * conflicts.
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Whether the player can pick the cell: every editable cell, and a given only when it shows a
     * digit.
     * 
     * @return True when the cell can be selected.
     */
    public boolean isSelectable() {
        // Example: a given showing 7 is selectable, a given with value 0 is not, and an editable
        // cell always is.
        return this.editable || this.value != 0;
    }

    /**
     * Whether the board view draws the cell highlighted.
     */
    public boolean isHighlighted() {
        return this.highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
