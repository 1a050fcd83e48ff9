/*
 * Maps the saved-game rows of tbl1 to GameSession objects and back. Apart from _id, mode and
 * level, the columns hold strings encrypted with AesStringCipher, keyed by the app hash string
 * resource. loadGame decrypts each field separately with a fallback default, so one unreadable
 * field does not stop the load, and it rewrites the row when the board or solution cannot be read.
 * updateGame, saveGame and resetGame encrypt session values and update a row, differing in which
 * columns they write and which row they target. Every call goes through the shared DatabaseHelper
 * instance obtained in the constructor.
 */
package com.valtetor.sudoku.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.valtetor.library.CommonUtils;
import com.valtetor.library.crypto.AesStringCipher;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.Board;
import com.valtetor.sudoku.game.GameSession;
import com.valtetor.sudoku.gui.tools.DifficultyLabels;
import com.valtetor.sudoku3.R;

public class GameRepository {
    private Context context;
    private DatabaseHelper dbHelper;
    private SQLiteStatement statement;

    public GameRepository(Context context) {
        this.context = context;
        // Getting the helper here runs the database start-up check if it has not run in this
        // process yet.
        dbHelper = DatabaseHelper.getInstance();
    }

    public GameSession loadGame(long gameId) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("tbl1");
        // gameId is a long, so concatenating it into the WHERE clause needs no quoting.
        qb.appendWhere("_id=" + gameId);

        GameSession result = null;
        Cursor cursor = null;

        // The same resource string keys the cipher in the save methods, so rows written by this
        // class decrypt with it.
        String myHash = SoodexApp.getAppContext().getString(R.string.MY_APP_HASH);

        try {
            String boardString = null;
            String solutionString = null;
            // Reads through the helper's own readable connection rather than the shared one; the
            // finally block closes the cursor on every path, including exceptions.
            cursor = qb.query(this.dbHelper.getReadableDatabase(), null, null, null, null, null, null);
            // When no row matches, result stays null and null is returned.
            if (cursor.moveToFirst()) {

                // All three plain columns share one try, so the first failure is logged and it and
                // any later ones among them keep their fallback of 1.
                long cursorId = 1;
                int cursorMode = 1;
                int cursorLevel = 1;
                try {
                    cursorId = cursor.getLong(cursor.getColumnIndex("_id"));
                    cursorMode = cursor.getInt(cursor.getColumnIndex("fld1"));
                    cursorLevel = cursor.getInt(cursor.getColumnIndex("fld2"));
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
                // 0 means the stored board or solution could not be read and gets written again
                int solutionState = 2;
                // If either decryption throws, solutionState becomes 0; a board that decrypted
                // before the failure keeps its value, and the solution stays null.
                try {
                    boardString = AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld3")));
                    solutionString = AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld4")));
                } catch (Exception e) {
                    solutionState = 0;
                }

                // Every remaining column has its own silent try, so an unreadable or non-numeric
                // value falls back to the default shown, for example 1 for the game state and 0
                // for the counters, times and multiplier.
                int cursorGameState = 1;
                try {
                    cursorGameState = Integer.valueOf(AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld5"))));
                } catch (Exception e) {
                }

                int cursorMistakes = 0;
                try {
                    cursorMistakes = Integer.valueOf(AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld7"))));
                } catch (Exception e) {

                }

                int cursorHintCount = 0;
                try {
                    cursorHintCount = Integer.valueOf(AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld8"))));
                } catch (Exception e) {

                }

                int cursorResumeCount = 0;
                try {
                    cursorResumeCount = Integer.valueOf(AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld9"))));
                } catch (Exception e) {

                }


                long cursorElapsedTime = 0;
                try {
                    cursorElapsedTime = Long.valueOf(AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld6"))));
                } catch (Exception e) {

                }

                long cursorLastElapsed = 0;
                try {
                    cursorLastElapsed = Long.valueOf(AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld10"))));
                } catch (Exception e) {

                }

                int cursorStars = 0;
                try {
                    cursorStars = Integer.valueOf(AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld11"))));
                } catch (Exception e) {

                }

                int cursorScore = 0;
                try {
                    cursorScore = Integer.valueOf(AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld12"))));
                } catch (Exception e) {

                }

                long cursorBestTime = 0;
                try {
                    cursorBestTime = Long.valueOf(AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld13"))));
                } catch (Exception e) {

                }

                int cursorBestStars = 0;
                try {
                    cursorBestStars = Integer.valueOf(AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld14"))));
                } catch (Exception e) {

                }

                int cursorBestScore = 0;
                try {
                    cursorBestScore = Integer.valueOf(AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld15"))));
                } catch (Exception e) {

                }


                float multiplier = 0;
                try {
                    multiplier = Float.valueOf(AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld17"))));
                } catch (Exception e) {

                }

                String flags = null;
                try {
                    flags = String.valueOf(AesStringCipher.decrypt(myHash, cursor.getString(cursor.getColumnIndex("fld18"))));
                } catch (Exception e) {

                }

                // A flags string shorter than 14 characters counts as missing, and the defaults
                // for this mode from DifficultyLabels are used instead.
                if (flags == null || flags.length() < 14) {
                    flags = DifficultyLabels.getDefaultFlags(cursorMode);
                }

                result = new GameSession(this.context);
                // The validation mode comes from preferences ("sp16b", default 1), not from the
                // row.
                result.setValidationMode(SoodexApp.getPrefsManager().getInt("sp16b", 1));
                result.setGameId(cursorId);
                result.setMode(cursorMode);
                result.setLevel(cursorLevel);
                result.setBoard(Board.deserialize(boardString));
                result.setSolution(Board.deserialize(solutionString));
                result.setGameState(cursorGameState);
                result.setElapsedTime(cursorElapsedTime);
                result.setMistakes(cursorMistakes);
                result.setHintCount(cursorHintCount);
                result.setResumeCount(cursorResumeCount);
                result.setLastElapsed(cursorLastElapsed);
                result.setStars(cursorStars);
                result.setScore(cursorScore);
                result.setBestTime(cursorBestTime);
                result.setBestStars(cursorBestStars);
                result.setBestScore(cursorBestScore);
                // The marker is not a stored column; none of the save methods write it, so it
                // always starts at 0 after loading.
                result.setMarker(0L);
                result.setMultiplier(multiplier);
                result.loadFlags(flags);

                // Rewrites the row through saveGame, which re-encrypts the board and solution from
                // the session just built.
                if (solutionState == 0) {
                    saveGame(result);
                }

                SoodexApp.logMessage("Database", "Game ID:" + String.valueOf(cursorId) + " loaded sucessfully");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }


    /**
     * Writes the progress columns but not fld1, fld2 or fld4, so the stored mode, level and
     * solution stay as they are. It returns false after logging if encryption or the update
     * throws; true means the update ran, even if no row matched the id.
     */
    public boolean updateGame(GameSession gameSession) {
        ContentValues values = new ContentValues();
        String myHASH = context.getString(R.string.MY_APP_HASH);
        try {
            AesStringCipher cipher = new AesStringCipher(myHASH);
            values.put("fld3", cipher.encrypt(gameSession.getBoard().serialize()));
            values.put("fld5", cipher.encrypt(gameSession.getGameState()));
            values.put("fld6", cipher.encrypt(String.valueOf(gameSession.getElapsedTime())));
            values.put("fld7", cipher.encrypt(gameSession.getMistakes()));
            values.put("fld8", cipher.encrypt(gameSession.getHintCount()));
            values.put("fld9", cipher.encrypt(gameSession.getResumeCount()));
            values.put("fld10", cipher.encrypt(String.valueOf(gameSession.getLastElapsed())));
            values.put("fld11", cipher.encrypt(gameSession.getStars()));
            values.put("fld12", cipher.encrypt(gameSession.getScore()));
            values.put("fld13", cipher.encrypt(String.valueOf(gameSession.getBestTime())));
            values.put("fld14", cipher.encrypt(gameSession.getBestStars()));
            values.put("fld15", cipher.encrypt(gameSession.getBestScore()));
            values.put("fld17", cipher.encrypt(String.valueOf(gameSession.getMultiplier())));
            // The flags are joined into one string; loadGame treats anything shorter than 14
            // characters as missing and uses defaults.
            values.put("fld18", cipher.encrypt(CommonUtils.joinBooleans(gameSession.getFlags())));
			if (dbHelper == null) {
            	dbHelper = DatabaseHelper.getInstance();
			}
			dbHelper.getWritableDatabase().update("tbl1", values, "_id=" + gameSession.getGameId(), null);
            return true;
            
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        return false;
    }

    /**
     * Writes the same columns as updateGame plus fld4, the solution; loadGame calls it to repair
     * rows whose board or solution could not be read. The update sits outside the try, so database
     * errors reach the caller instead of being logged.
     */
    public void saveGame(GameSession gameSession) {
        ContentValues values = new ContentValues();
        
        String myHASH = SoodexApp.getAppContext().getString(R.string.MY_APP_HASH);
        try {

            AesStringCipher cipher = new AesStringCipher(myHASH);
            values.put("fld3", cipher.encrypt(gameSession.getBoard().serialize()));
            values.put("fld4", cipher.encrypt(gameSession.getSolution().serialize()));
            values.put("fld5", cipher.encrypt(gameSession.getGameState()));
            values.put("fld6", cipher.encrypt(String.valueOf(gameSession.getElapsedTime())));
            values.put("fld7", cipher.encrypt(gameSession.getMistakes()));
            values.put("fld8", cipher.encrypt(gameSession.getHintCount()));
            values.put("fld9", cipher.encrypt(gameSession.getResumeCount()));
            values.put("fld10", cipher.encrypt(String.valueOf(gameSession.getLastElapsed())));
            values.put("fld11", cipher.encrypt(gameSession.getStars()));
            values.put("fld12", cipher.encrypt(gameSession.getScore()));
            values.put("fld13", cipher.encrypt(String.valueOf(gameSession.getBestTime())));
            values.put("fld14", cipher.encrypt(gameSession.getBestStars()));
            values.put("fld15", cipher.encrypt(gameSession.getBestScore()));
            values.put("fld17", cipher.encrypt(String.valueOf(gameSession.getMultiplier())));
            values.put("fld18", cipher.encrypt(CommonUtils.joinBooleans(gameSession.getFlags())));

        } catch (Exception e) {
            SoodexApp.logException(e);
        }
		dbHelper.getWritableDatabase().update("tbl1", values, "_id=" + gameSession.getGameId(), null);
       
    }

    /**
     * Starts a fresh puzzle: mode, level, board and solution are written, and every progress
     * column is set to NULL, which loadGame reads back as its defaults. The update always targets
     * the row with _id 0, whatever the session's id is.
     */
    public void resetGame(GameSession gameSession) {
        ContentValues values = new ContentValues();
        String myHASH = SoodexApp.getAppContext().getString(R.string.MY_APP_HASH);
        try {

            AesStringCipher cipher = new AesStringCipher(myHASH);
            // fld1 and fld2 are stored unencrypted because loadGame reads them with plain getInt.
            values.put("fld1", gameSession.getMode());
            values.put("fld2", gameSession.getLevel());
            values.put("fld3", cipher.encrypt(gameSession.getBoard().serialize()));
            values.put("fld4", cipher.encrypt(gameSession.getSolution().serialize()));
            
            values.putNull("fld5");
            values.putNull("fld6");
            values.putNull("fld7");
            values.putNull("fld8");
            values.putNull("fld9");
            values.putNull("fld10");
            values.putNull("fld11");
            values.putNull("fld12");
            values.putNull("fld13");
            values.putNull("fld14");
            values.putNull("fld15");
            values.putNull("fld17");
            values.putNull("fld18");

        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        dbHelper.getWritableDatabase().update("tbl1", values, "_id=0", null);
    }




    public void close() {
        if (statement != null) {
            statement.close();
        }
    }

}
