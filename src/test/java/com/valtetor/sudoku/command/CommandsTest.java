/*
 * Runs the board-wide note commands and the cell commands through MoveHistory against a real Board
 * under Robolectric, since the history saves into an Android Bundle. The first test checks that
 * AutoNotesCommand writes each cell's candidates from its row, column and sector, and that
 * ClearNotesCommand empties all 81 notes. The second executes four commands, saves the history,
 * restores it onto a board rebuilt from the serialized string, and saves again to read the
 * per-command entries back.
 */
package com.valtetor.sudoku.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.valtetor.sudoku.game.Board;
import com.valtetor.sudoku.game.CellValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandsTest {

    @Test
    public void autoNotesWriteTheCandidatesAndClearNotesEmptiesThem() {
        Board board = new Board();
        board.getCell(0, 1).setValue(1);   // row
        board.getCell(5, 0).setValue(2);   // column
        board.getCell(2, 2).setValue(3);   // sector
        // A prior note on the target cell; 9 is a candidate there anyway, so the expected result
        // holds whether auto notes keep it or rebuild it.
        board.getCell(0, 0).setNote(CellValues.deserialize("9"));
        MoveHistory history = new MoveHistory(board);

        history.execute(new AutoNotesCommand());
        // (0,0) loses 1 through row 0, 2 through column 0 and 3 through its sector, leaving 4 to
        // 9.
        assertEquals("456789", board.getCell(0, 0).getNote().serialize());
        // A cell that already holds a value still gets notes, and its own 1 counts as taken in row
        // 0; with 3 from the sector that leaves 2 and 4 to 9.
        assertEquals("2456789", board.getCell(0, 1).getNote().serialize());
        // (8,8) shares no row, column or sector with any filled cell, so all nine digits remain.
        assertEquals("123456789", board.getCell(8, 8).getNote().serialize());

        history.execute(new ClearNotesCommand());
        // Every one of the 81 cells is checked, not only those auto notes wrote.
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                assertTrue(board.getCell(row, col).getNote().isEmpty());
            }
        }
    }

    @Test
    public void historyKeepsEveryCommandThroughSaveAndRestore() {
        Board board = new Board();
        MoveHistory history = new MoveHistory(board);
        history.execute(new SetValueCommand(board.getCell(1, 2), 7));
        // The second command on the same cell records 7, the value left by the first, as its old
        // value.
        history.execute(new SetValueCommand(board.getCell(1, 2), 8));
        history.execute(new SetNoteCommand(board.getCell(4, 4), CellValues.deserialize("15")));
        history.execute(new SetNoteCommand(board.getCell(6, 0), CellValues.deserialize("3")));
        assertEquals(8, board.getCell(1, 2).getValue());
        assertEquals("15", board.getCell(4, 4).getNote().serialize());

        Bundle outState = new Bundle();
        // An unrelated key placed before saving; the last assertion shows saveState leaves it
        // alone.
        outState.putInt("fld1", 2);
        // The history is written under its own nested bundle, read back below under "moveHistory".
        history.saveState(outState);

        // restoring runs nothing again: the board comes back from its own saved string
        Board restored = Board.deserialize(board.serialize());
        MoveHistory again = new MoveHistory(restored);
        // Restoring rebuilds the command list only; the board's 8 comes from the string, not from
        // re-running the commands.
        again.restoreState(outState);
        assertEquals(8, restored.getCell(1, 2).getValue());

        Bundle resaved = new Bundle();
        again.saveState(resaved);
        Bundle saved = resaved.getBundle("moveHistory");
        // Entries are keyed by index in execution order, so name0/state0 is the first command run.
        assertEquals(4, saved.getInt("size"));
        assertEquals("SetValueCommand", saved.getString("name0"));
        assertEquals(7, saved.getBundle("state0").getInt("value"));
        // The first command replaced an empty cell, so its old value is 0.
        assertEquals(0, saved.getBundle("state0").getInt("oldValue"));
        assertEquals(8, saved.getBundle("state1").getInt("value"));
        assertEquals(7, saved.getBundle("state1").getInt("oldValue"));
        assertEquals("SetNoteCommand", saved.getString("name3"));
        // Note commands save their cell's row and the note as its serialized string.
        assertEquals(4, saved.getBundle("state2").getInt("cellRow"));
        assertEquals("15", saved.getBundle("state2").getString("note"));
        assertEquals(6, saved.getBundle("state3").getInt("cellRow"));
        assertEquals("3", saved.getBundle("state3").getString("note"));
        assertEquals(2, outState.getInt("fld1"));
    }
}
