/*
 * Opens the bundled "gamedata" asset database and checks its version and three sample level rows.
 * SQLiteDatabase opens only a file path, so the asset is first copied into the cache directory.
 * For each row, the puzzle and solution columns are decrypted with the key held in a string
 * resource and deserialized into Boards; the test checks that the level number follows from the
 * two difficulty columns, that the solution is solved, that the puzzle holds only givens and
 * agrees with the solution, and that givens fall as the level id rises.
 */
package com.valtetor.sudoku.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtetor.library.crypto.AesStringCipher;
import com.valtetor.sudoku.game.Board;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.gui.tools.DifficultyLabels;
import com.valtetor.sudoku3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GameDataAssetTest {

    @Test
    public void levelRowsDecryptIntoPuzzlesThatTheirSolutionsFit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The copy overwrites any earlier one in the cache directory, so each run opens a fresh
        // file.
        File copy = new File(context.getCacheDir(), "gamedata");
        try (InputStream in = context.getAssets().open("gamedata");
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buf = new byte[8192];
            int read;
            // read returns -1 at the end of the asset, which ends the loop; the buffer is reused
            // on every pass.
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        String hash = context.getString(R.string.MY_APP_HASH);

        try (Cursor info = db.rawQuery("SELECT version FROM info", null)) {
            info.moveToFirst();
            assertEquals(19, info.getInt(0));
        }
        try (Cursor rows = db.rawQuery("SELECT _id, fld1, fld2, fld3, fld4, fld5 FROM tbl1 WHERE _id IN (1, 250, 900)", null)) {
            assertEquals(3, rows.getCount());
            // Starts above the 81 cells a board can hold, so the first row always passes the
            // falling-givens check.
            int lastGivens = 82;
            while (rows.moveToNext()) {
                // The row id must equal the level number that DifficultyLabels derives from fld1
                // and fld2.
                assertEquals(rows.getInt(0), DifficultyLabels.getLevelNumber(rows.getInt(1), rows.getInt(2)));
                Board puzzle = Board.deserialize(AesStringCipher.decrypt(hash, rows.getString(3)));
                Board solution = Board.deserialize(AesStringCipher.decrypt(hash, rows.getString(4)));
                // fld5 is empty for a level that was never played.
                assertNull(rows.getString(5));
                assertTrue(solution.isSolved());
                // Givens equal filled cells, so the stored puzzle holds no player entries.
                assertEquals(puzzle.getGivenCount(), puzzle.getFilledCount());
                assertTrue(puzzle.getGivenCount() < lastGivens);
                lastGivens = puzzle.getGivenCount();
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        Cell cell = puzzle.getCell(row, col);
                        // Each puzzle cell is either empty or holds exactly the solution's digit
                        // at that position.
                        assertTrue(cell.getValue() == 0 || cell.getValue() == solution.getCell(row, col).getValue());
                    }
                }
            }
        }
        db.close();
    }
}
