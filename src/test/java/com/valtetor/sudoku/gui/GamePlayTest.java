/*
 * Robolectric tests of the game screen's life cycle: starting from the main menu, resuming, the
 * pause panel and recreation. setUp writes the preferences, builds MainActivity and waits for its
 * "M" fragment; play then clicks Play and builds GameActivity from the intent it started, so each
 * test goes through the menu. row0 reads the stored level to compare with the live session, which
 * session reads from GameActivity's private field. The clock is driven by idling the main looper,
 * so each check of game_tvTime follows a known number of simulated seconds.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.TestSupport;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.database.GameRepository;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.GameSession;
import com.valtetor.sudoku.services.PrefsManager;
import com.valtetor.sudoku3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Play opens row 0 in GameActivity; the pause panel; a recreated activity.
 * Tutorial done, validation mode 1, game mode 2 (normal).
 */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {
	private PrefsManager prefs;
	private MainActivity main;

	@Before
	public void setUp() {
		DatabaseHelper.closeAll();
		prefs = SoodexApp.getPrefsManager();
		prefs.putBoolean("sp10", false);
		prefs.putBoolean("tut_002", true);
		prefs.putInt("tut_001", 10);
		prefs.putInt("sp16b", 1);
		// Game mode 2, checked later as the mode of every new level.
		prefs.putInt("sp_dg001", 2);
		SoodexApp.setInitialized(true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The "M" fragment may be added after setup, so this waits up to 5 s before any test
		// clicks Play.
		assertTrue(TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("M") != null, 5000));
	}

	@After
	public void tearDown() {
		// Leaves the app uninitialized so later tests do their own setup.
		SoodexApp.setInitialized(false);
	}

	@Test
	public void playOpensANewLevelOfTheModeAndThenResumesIt() {
		ActivityController<GameActivity> controller = play();
		GameSession stored = row0();
		assertEquals(2, stored.getMode());
		// A new level of mode 2 must be numbered from 101 to 200.
		assertTrue(stored.getLevelNumber() >= 101 && stored.getLevelNumber() <= 200);
		GameActivity game = controller.get();
		assertEquals(game.getString(R.string.GM_normal), text(game, R.id.game_tvLevel));
		assertEquals(stored.getLevelNumber(), session(game).getLevelNumber());
		// The screen plays the stored level: the serialized boards are equal.
		assertEquals(stored.getBoard().serialize(), session(game).getBoard().serialize());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("00:03", text(game, R.id.game_tvTime));

		// After the screen is destroyed, Play must resume the same level with its 3 s; "sp_dg022"
		// is read before so the test can show Play did not change it.
		controller.pause().stop().destroy();
		String levels = prefs.getString("sp_dg022", null);
		GameActivity again = play().get();
		assertEquals(stored.getLevelNumber(), session(again).getLevelNumber());
		assertEquals(levels, prefs.getString("sp_dg022", null));
		assertEquals("00:03", text(again, R.id.game_tvTime));
	}

	@Test
	public void pausePanelContinuesRestartsStartsNewAndGoesHomeKeepingProgress() {
		ActivityController<GameActivity> controller = play();
		GameActivity game = controller.get();
		Cell cell = firstEmpty(session(game));
		int value = session(game).getSolution().getCell(cell.getRowIndex(), cell.getColumnIndex()).getValue();
		enter(game, cell, value);
		assertEquals(value, cell.getValue());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		game.findViewById(R.id.game_layBtnPause).performClick();
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_dialogPause).getVisibility());
		// While paused the board is hidden and the clock stops: five more seconds leave the
		// elapsed time unchanged.
		assertEquals(View.INVISIBLE, game.findViewById(R.id.game_sudokuBoard).getVisibility());
		long elapsed = session(game).getElapsedTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(elapsed, session(game).getElapsedTime());
		game.findViewById(R.id.gameDP_tvBtnContinue).performClick();
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_sudokuBoard).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// 2 s before the pause plus 1 s after Continue make 00:03; the 5 paused seconds do not
		// count.
		assertEquals("00:03", text(game, R.id.game_tvTime));

		game.findViewById(R.id.game_layBtnPause).performClick();
		game.findViewById(R.id.gameDP_tvBtnHome).performClick();
		// Home finishes the activity; once it is destroyed, row 0 holds the entered value and the
		// 3 s.
		assertTrue(game.isFinishing());
		controller.pause().stop().destroy();
		GameSession stored = row0();
		assertEquals(value, stored.getBoard().getCell(cell.getRowIndex(), cell.getColumnIndex()).getValue());
		// Elapsed time is kept in milliseconds.
		assertEquals(3, stored.getElapsedTime() / 1000);

		game = play().get();
		assertEquals(value, session(game).getBoard().getCell(cell.getRowIndex(), cell.getColumnIndex()).getValue());
		assertEquals("00:03", text(game, R.id.game_tvTime));
		game.findViewById(R.id.game_layBtnPause).performClick();
		// Restart asks first; after yes the cell is empty again and the clock reads 00:00.
		answer(game, R.id.gameDP_tvBtnRestart);
		assertEquals(0, session(game).getBoard().getCell(cell.getRowIndex(), cell.getColumnIndex()).getValue());
		assertEquals("00:00", text(game, R.id.game_tvTime));
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_sudokuBoard).getVisibility());

		game.findViewById(R.id.game_layBtnPause).performClick();
		// New also asks; it finishes this screen and starts another GameActivity on row 0, which
		// now holds a different mode-2 level with no time.
		answer(game, R.id.gameDP_tvBtnNew);
		assertTrue(game.isFinishing());
		Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("sudoku_id", -1));
		GameSession fresh = row0();
		assertEquals(2, fresh.getMode());
		assertNotEquals(stored.getLevelNumber(), fresh.getLevelNumber());
		assertEquals(0, fresh.getElapsedTime());
	}

	@Test
	public void gameSurvivesTheActivityBeingRecreated() throws Exception {
		ActivityController<GameActivity> controller = play();
		GameActivity game = controller.get();
		Cell cell = firstEmpty(session(game));
		int value = session(game).getSolution().getCell(cell.getRowIndex(), cell.getColumnIndex()).getValue();
		// The first empty cell gets its value, so firstEmpty then returns the next free cell for
		// the note.
		enter(game, cell, value);
		Cell noted = firstEmpty(session(game));
		game.findViewById(R.id.switch_num_note).performClick();
		// Notes mode is on, so 5 becomes a note rather than a value.
		enter(game, noted, 5);
		assertEquals("5", noted.getNote().serialize());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		String board = session(game).getBoard().serialize();

		// recreate saves the instance state and rebuilds the activity from it; the board, move
		// history and clock must come back.
		game = controller.recreate().get();
		GameSession restored = session(game);
		assertEquals(board, restored.getBoard().serialize());
		Bundle resaved = new Bundle();
		restored.saveState(resaved);
		// The value entry and the note are two moves, so the restored history saved again reports
		// size 2.
		assertEquals(2, resaved.getBundle("moveHistory").getInt("size"));
		// The 4 s before recreation are kept and the clock keeps running: 4 + 2 = 6 s.
		assertEquals("00:04", text(game, R.id.game_tvTime));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("00:06", text(game, R.id.game_tvTime));

		game.findViewById(R.id.game_layBtnPause).performClick();
		// Recreating while paused keeps the pause panel up and the clock stopped at 6 s.
		game = controller.recreate().get();
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_dialogPause).getVisibility());
		long elapsed = session(game).getElapsedTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(elapsed, session(game).getElapsedTime());
		assertEquals(6, elapsed / 1000);
	}

	/** Taps Play on the main menu and opens the activity it starts, as Android would. */
	private ActivityController<GameActivity> play() {
		main.findViewById(R.id.main_btnPlay).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Play must start GameActivity on row 0.
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("sudoku_id", -1));
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	private GameSession row0() {
		GameRepository repository = new GameRepository(main);
		GameSession stored = repository.loadGame(0);
		// Each read opens its own repository and closes it before returning the loaded session.
		repository.close();
		return stored;
	}

	/**
	 * Reflection failures become an AssertionError so callers need not declare checked exceptions.
	 */
	private static GameSession session(GameActivity game) {
		try {
			Field field = GameActivity.class.getDeclaredField("game");
			field.setAccessible(true);
			return (GameSession) field.get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Cell firstEmpty(GameSession session) {
		for (int i = 0; i < 81; i++) {
			Cell cell = session.getBoard().getCell(i / 9, i % 9);
			// Skips cells that are not editable as well as filled ones.
			if (cell.isEditable() && cell.getValue() == 0) {
				return cell;
			}
		}
		// A board with no free cell fails the test here.
		throw new AssertionError("no empty cell");
	}

	/** Taps the cell on the board and presses the digit on the numpad. */
	private static void enter(GameActivity game, Cell cell, int digit) {
		View board = game.findViewById(R.id.game_sudokuBoard);
		float x = (cell.getColumnIndex() + 0.5f) * board.getWidth() / 9;
		float y = (cell.getRowIndex() + 0.5f) * board.getHeight() / 9;
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Entry 0 is never used; digits 1 to 9 index their buttons directly.
		int[] digits = {0, R.id.imNumpad_btn1, R.id.imNumpad_btn2, R.id.imNumpad_btn3, R.id.imNumpad_btn4,
				R.id.imNumpad_btn5, R.id.imNumpad_btn6, R.id.imNumpad_btn7, R.id.imNumpad_btn8, R.id.imNumpad_btn9};
		game.findViewById(digits[digit]).performClick();
	}

	/** Clicks a button that asks first, and answers yes. */
	private static void answer(GameActivity game, int button) {
		game.findViewById(button).performClick();
		// The confirmation is added as a "DIALOG" fragment, and its yes button lives on that
		// fragment's Dialog, not in the activity's views.
		assertTrue(TestSupport.waitFor(() -> game.getSupportFragmentManager().findFragmentByTag("DIALOG") != null, 2000));
		DialogFragment dialog = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag("DIALOG");
		dialog.getDialog().findViewById(R.id.dial_yes_no_tvBtnYes).performClick();
		// Idling runs what the yes answer posted before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(GameActivity game, int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}
}
