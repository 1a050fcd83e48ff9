/*
 * Checks Board's conflict marking, solved test and string round trip on boards built cell by cell.
 * validate recomputes each cell's validity flag across rows, columns and sectors, and the number
 * counts are read after conflicts are resolved. isSolved needs both a full board and no conflict.
 * serialize and deserialize must keep values, which cells are given and the notes, and a null
 * string still yields an empty board.
 */
package com.valtetor.sudoku.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardTest {
    /**
     * A solved grid: row r, column c holds (r * 3 + r / 3 + c) % 9 + 1.
     */
    static Board solvedBoard() {
        Board board = new Board();
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                // For example, row 1 starts at (3 + 0 + 0) % 9 + 1 = 4 and row 3 at (9 + 1 + 0) %
                // 9 + 1 = 2, so each row is shifted and every column and sector gets each digit
                // once.
                board.getCell(row, col).setValue((row * 3 + row / 3 + col) % 9 + 1);
            }
        }
        return board;
    }

    @Test
    public void validateMarksConflictsAndClearsThemOnceResolved() {
        Board board = new Board();
        board.getCell(0, 0).setValue(5);
        board.getCell(0, 8).setValue(5);   // same row
        board.getCell(4, 4).setValue(5);   // no conflict
        // validate returns false and flags both 5s of row 0, while the 5 at (4,4) shares no row,
        // column or sector with them.
        assertFalse(board.validate());
        assertFalse(board.getCell(0, 0).isValid());
        assertFalse(board.getCell(0, 8).isValid());
        assertTrue(board.getCell(4, 4).isValid());
        assertTrue(board.hasErrors());

        board.getCell(2, 1).setValue(5);   // same sector as (0, 0)
        board.getCell(0, 8).setValue(0);
        // The flags change only when validate runs again: (2,1) now clashes with (0,0) in their
        // sector, and clearing (0,8) frees it.
        board.validate();
        assertFalse(board.getCell(2, 1).isValid());
        assertTrue(board.getCell(0, 8).isValid());

        board.getCell(2, 1).setValue(6);
        // hasErrors already reports false here, before validate is called again.
        assertFalse(board.hasErrors());
        assertTrue(board.validate());
        assertTrue(board.getCell(0, 0).isValid());
        // After the fixes the 5s sit at (0,0) and (4,4), so 5 counts 2; no 9 was ever placed, so 9
        // counts 0.
        assertEquals(Integer.valueOf(2), board.getNumberCounts().get(5));
        assertEquals(Integer.valueOf(0), board.getNumberCounts().get(9));
    }

    @Test
    public void isSolvedOnlyWhenFullAndWithoutConflict() {
        Board board = solvedBoard();
        assertTrue(board.isSolved());

        board.getCell(3, 3).setValue(0);
        assertFalse(board.isSolved());

        // full again, but two rows swapped in one column make conflicts
        board.getCell(3, 3).setValue(board.getCell(4, 3).getValue());
        assertEquals(81, board.getFilledCount());
        assertFalse(board.isSolved());
    }

    @Test
    public void serializeRoundTripsGivensEntriesAndNotes() {
        Board board = new Board();
        board.getCell(0, 0).setValue(4);
        board.getCell(0, 0).setEditable(false);
        board.getCell(5, 7).setValue(3);
        // Toggling 9 and 2 on, adding 7 and toggling 7 off leaves 2 and 9, written in ascending
        // order as "29".
        board.getCell(8, 8).setNote(CellValues.EMPTY.toggleNumber(9).toggleNumber(2).addNumber(7).toggleNumber(7));

        Board copy = Board.deserialize(board.serialize());
        // Serializing the copy gives back the identical string, so nothing is lost in either
        // direction.
        assertEquals(board.serialize(), copy.serialize());
        assertFalse(copy.getCell(0, 0).isEditable());
        assertEquals(4, copy.getCell(0, 0).getValue());
        assertTrue(copy.getCell(5, 7).isEditable());
        assertEquals(3, copy.getCell(5, 7).getValue());
        assertEquals("29", copy.getCell(8, 8).getNote().serialize());
        assertTrue(copy.getCell(1, 1).getNote().isEmpty());
        // Only the cell made non-editable counts as given; the entered 3 counts as filled only.
        assertEquals(1, copy.getGivenCount());
        assertEquals(2, copy.getFilledCount());

        // a row whose board could not be read still gives an empty board
        assertEquals(0, Board.deserialize(null).getFilledCount());
    }
}
