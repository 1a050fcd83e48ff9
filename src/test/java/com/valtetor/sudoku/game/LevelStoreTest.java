/*
 * Exercises level selection and the saved game in row 0 of the game database, through
 * GameSession's static methods and GameRepository. verifyStoredLevel reports whether row 0 holds
 * an unfinished game of the mode stored under "sp_dg001", creating the row when there is none;
 * generateLevel then copies a level of that mode's range into row 0, clearing progress and drawing
 * from a per-mode list without repeats until all are used. A stored game is written with
 * updateGame and read back with loadGame, and the timers are driven by idling Robolectric's main
 * looper.
 */
package com.valtetor.sudoku.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.database.GameRepository;
import com.valtetor.sudoku.gui.tools.RepeatingTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The rules under Play and the saved game: which level generateLevel picks and how row 0 holds it,
 * when verifyStoredLevel resumes, and what a stored game and the clocks keep.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelStoreTest {
	private Context context;
	private GameRepository repository;

	@Before
	public void setUp() {
		// Closing every open database first keeps one test's connection from carrying over into
		// the next.
		DatabaseHelper.closeAll();
		context = SoodexApp.getAppContext();
		repository = new GameRepository(context);
		SoodexApp.getPrefsManager().putInt("sp16b", 1);
	}

	@Test
	public void generateLevelWritesEachModesLevelsToRow0UntilTheListIsUsedUp() {
		assertFalse(GameSession.verifyStoredLevel(context));   // row 0 made
		// Level id ranges per mode 1 to 5; mode 5 alone spans 500 levels.
		int[][] ranges = {{1, 100}, {101, 200}, {201, 300}, {301, 400}, {401, 900}};
		for (int mode = 1; mode <= 5; mode++) {
			SoodexApp.getPrefsManager().putInt("sp_dg001", mode);
			assertEquals(ranges[mode - 1][0], GameSession.getLevelRange(mode)[0]);
			assertEquals(ranges[mode - 1][1], GameSession.getLevelRange(mode)[1]);
			GameSession previous = repository.loadGame(0);
			previous.setMistakes(2);
			previous.setElapsedTime(5000);
			// Row 0 is dirtied with mistakes and time so the next generateLevel can be seen to
			// clear them.
			repository.updateGame(previous);

			GameSession.generateLevel(context);
			GameSession row0 = repository.loadGame(0);
			assertEquals(mode, row0.getMode());
			int number = row0.getLevelNumber();
			assertTrue(number >= ranges[mode - 1][0] && number <= ranges[mode - 1][1]);
			GameSession level = repository.loadGame(number);
			// Row 0 holds a copy of the chosen level's puzzle and solution.
			assertEquals(level.getBoard().serialize(), row0.getBoard().serialize());
			assertEquals(level.getSolution().serialize(), row0.getSolution().serialize());
			assertTrue(row0.getSolution().isSolved());
			assertEquals(0, row0.getMistakes());
			assertEquals(0, row0.getElapsedTime());
			// These progress columns of row 0 are all null after a fresh level is written.
			try (Cursor c = DatabaseHelper.getInstance().query("SELECT fld5, fld6, fld7, fld18 FROM tbl1 WHERE _id = 0")) {
				c.moveToFirst();
				for (int i = 0; i < 4; i++) {
					assertTrue(c.isNull(i));
				}
			}
			// Each mode keeps its own list of levels still to draw, stored as text starting with
			// the mode and "|".
			assertTrue(SoodexApp.getPrefsManager().getString("sp_dg02" + mode, "").startsWith(mode + "|"));
		}

		// mode 1 draws each of its 100 levels once, then starts a new list
		SoodexApp.getPrefsManager().putInt("sp_dg001", 1);
		Set<Integer> drawn = new HashSet<>();
		drawn.add(repository.loadGame(0).getLevelNumber());
		// The first level of the list was drawn above, so 99 more draws reach all 100; each must
		// be new.
		for (int i = 1; i < 100; i++) {
			GameSession.generateLevel(context);
			assertTrue(drawn.add(repository.loadGame(0).getLevelNumber()));
		}
		assertEquals(100, drawn.size());
		// With the list used up, the next draw starts a new one and still lands inside mode 1's
		// range.
		GameSession.generateLevel(context);
		int number = repository.loadGame(0).getLevelNumber();
		assertTrue(number >= 1 && number <= 100);
	}

	@Test
	public void verifyStoredLevelResumesOnlyAnUnfinishedGameOfTheChosenMode() {
		SoodexApp.getPrefsManager().putInt("sp_dg001", 3);
		assertFalse(GameSession.verifyStoredLevel(context));
		GameSession.generateLevel(context);
		assertFalse(GameSession.verifyStoredLevel(context));   // never opened: no state yet

		GameSession game = repository.loadGame(0);
		// resumeGame gives the game a state, which is what makes verifyStoredLevel accept it once
		// saved.
		game.resumeGame();
		repository.updateGame(game);
		assertTrue(GameSession.verifyStoredLevel(context));

		SoodexApp.getPrefsManager().putInt("sp_dg001", 4);
		// The stored game belongs to mode 3, so choosing mode 4 rejects it; state 2 below, a
		// finished game, is rejected as well.
		assertFalse(GameSession.verifyStoredLevel(context));
		SoodexApp.getPrefsManager().putInt("sp_dg001", 3);
		game.setGameState(2);
		repository.updateGame(game);
		assertFalse(GameSession.verifyStoredLevel(context));
	}

	@Test
	public void storedProgressRoundTripsThroughTheRepository() {
		SoodexApp.getPrefsManager().putInt("sp_dg001", 1);
		// Called first so that row 0 exists before generateLevel writes into it.
		GameSession.verifyStoredLevel(context);
		GameSession.generateLevel(context);
		GameSession game = repository.loadGame(0);
		game.resumeGame();
		Cell empty = null;
		// Scans cells in reading order, i / 9 as row and i % 9 as column, until the first editable
		// empty one.
		for (int i = 0; empty == null; i++) {
			Cell cell = game.getBoard().getCell(i / 9, i % 9);
			if (cell.isEditable() && cell.getValue() == 0) {
				empty = cell;
			}
		}
		int right = game.getSolution().getCell(empty.getRowIndex(), empty.getColumnIndex()).getValue();
		// right % 9 + 1 always differs from right: 9 becomes 1 and any other digit moves up by
		// one.
		game.setCellValue(empty, right % 9 + 1);   // a mistake, kept as an entry
		// The note goes on the next cell of the same row, wrapping from column 8 to column 0.
		game.setNote(game.getBoard().getCell(empty.getRowIndex(), (empty.getColumnIndex() + 1) % 9), CellValues.deserialize("27"));
		game.raiseMultiplier();
		game.setHintCount(1);
		// Seven seconds of looper time run the game timer started by resumeGame, saved as 7000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		game.stopTimer();
		assertTrue(repository.updateGame(game));

		GameSession loaded = repository.loadGame(0);
		assertEquals(game.getBoard().serialize(), loaded.getBoard().serialize());
		assertTrue(loaded.getBoard().getCell(empty.getRowIndex(), empty.getColumnIndex()).isEditable());
		assertFalse(loaded.getBoard().getCell(empty.getRowIndex(), empty.getColumnIndex()).isValid());
		assertEquals(0, loaded.getGameState());
		assertEquals(7000, loaded.getElapsedTime());
		assertEquals(1, loaded.getMistakes());
		assertEquals(1, loaded.getHintCount());
		// resumeGame ran once on this game, so one resume is stored.
		assertEquals(1, loaded.getResumeCount());
		assertEquals(2f, loaded.getMultiplier(), 0f);
	}

	@Test
	public void clocksRunOnceAndStopOnce() {
		int[] ticks = {0};
		// A task repeating every 1000 ms; the counter is held in an array so the anonymous class
		// can change it.
		RepeatingTask task = new RepeatingTask(1000) {
			@Override
			protected boolean onTick(int repeatCount, long timeElapsed) {
				ticks[0]++;
				return false;
			}
		};
		task.start();
		// A second start while running does not start a second loop.
		task.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(4, ticks[0]);   // at 0, 1, 2 and 3 s: one loop
		task.stop();
		// A second stop is harmless, and no ticks come after the first stop.
		task.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(4, ticks[0]);
		Bundle saved = new Bundle();
		task.saveState(saved);
		// The task saves its elapsed time, 3000 ms from the three seconds it ran.
		assertEquals(3000, saved.getLong("repeatingTask_elapsed"));

		GameSession game = new GameSession(context);
		game.startTimer();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		game.startTimer();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		game.stopTimer();
		game.stopTimer();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Only the 4 s between the first start and the first stop count; the repeated start and
		// stop add nothing and the last 2 s are idle.
		assertEquals(4000, game.getElapsedTime());
	}
}
