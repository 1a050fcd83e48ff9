/*
 * Groups the cells of one row, column or sector and answers questions about their current values;
 * Board fills each set with nine cells and calls the conflict checks.
 */
package com.valtetor.sudoku.game;

import java.util.ArrayList;
import java.util.List;

/**
 * The nine cells of one row, column or 3x3 sector.
 */
public class ValueSet {
    private List<Cell> cells;

    ValueSet() {
        this.cells = new ArrayList<>();
    }

    void add(Cell cell) {
        this.cells.add(cell);
    }

    /**
     * Whether a cell of the set now holds the value.
     * 
     * @param value The value, 1 to 9.
     * @return True when some cell holds it.
     */
    public boolean contains(int value) {
        // With 0, this reports whether any cell of the set is empty.
        for (Cell cell : this.cells) {
            if (cell.getValue() == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether two cells of the set hold the same value.
     */
    boolean hasConflicts() {
        int seen = 0;
        for (Cell cell : this.cells) {
            int value = cell.getValue();
            if (value != 0) {
                // Bit n of seen records value n: for values 3, 0, 3 the first 3 sets bit 3 and the
                // second finds it, so the result is true.
                if ((seen & (1 << value)) != 0) {
                    return true;
                }
                seen |= 1 << value;
            }
        }
        return false;
    }

    /**
     * Marks invalid every cell whose value another cell of the set also holds. Marks are only
     * set here, never cleared.
     * 
     * @return True when the set has no conflict.
     */
    boolean markConflicts() {
        boolean ok = true;
        for (Cell cell : this.cells) {
            for (Cell other : this.cells) {
                // Every pair is visited from both sides, so both cells holding a repeated value
                // are marked; empty cells (0) never conflict.
                if (other != cell && cell.getValue() != 0 && cell.getValue() == other.getValue()) {
                    cell.setValid(false);
                    ok = false;
                }
            }
        }
        return ok;
    }
}
