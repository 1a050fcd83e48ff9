/*
 * Robolectric tests of input on GameActivity: numpad entry and mistakes, rule-check validation set
 * from settings, notes mode with the auto and clear notes commands, single-number mode and paid
 * hints. openGame stores a level in row 0, opens the activity with "sudoku_id" 0 and reads its
 * private game field, so each test works on the same GameSession and Cells the screen draws.
 * Helpers pick empty cells from the live board, look up the stored solution and touch the board
 * view at a cell's centre before a numpad or single-number button is pressed. Every UI action is
 * followed by idling the main looper, so posted work has run before the assertions.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.command.AutoNotesCommand;
import com.valtetor.sudoku.command.ClearNotesCommand;
import com.valtetor.sudoku.command.MoveHistory;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.game.Board;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.GameSession;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.services.GameProgress;
import com.valtetor.sudoku3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Input on the game screen, opened as the main menu's Play opens it (row 0 made by
 * verifyStoredLevel and filled by generateLevel, then GameActivity with "sudoku_id" 0).
 */
@RunWith(RobolectricTestRunner.class)
public class GameInputTest {
	/**
	 * Button ids ordered by digit: index digit - 1 holds the button for that digit.
	 */
	private static final int[] NUMPAD = {R.id.imNumpad_btn1, R.id.imNumpad_btn2, R.id.imNumpad_btn3,
			R.id.imNumpad_btn4, R.id.imNumpad_btn5, R.id.imNumpad_btn6, R.id.imNumpad_btn7, R.id.imNumpad_btn8, R.id.imNumpad_btn9};
	private static final int[] SINGLE = {R.id.imSingleNumber_btn1, R.id.imSingleNumber_btn2, R.id.imSingleNumber_btn3,
			R.id.imSingleNumber_btn4, R.id.imSingleNumber_btn5, R.id.imSingleNumber_btn6, R.id.imSingleNumber_btn7,
			R.id.imSingleNumber_btn8, R.id.imSingleNumber_btn9};
	/**
	 * Kept so a test can drive the activity through pause and resume.
	 */
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private GameSession game;
	private SudokuBoard board;

	@Before
	public void openGame() {
		Context app = RuntimeEnvironment.getApplication();
		DatabaseHelper.closeAll();
		// the validation mode chosen in the tutorial, and the input tutorials already seen
		SoodexApp.getPrefsManager().putInt("sp16b", 1);
		for (String seen : new String[] {"tut_002", "tut_003", "tut_004"})
			SoodexApp.getPrefsManager().putBoolean(seen, true);
		// Asserts that no level is stored yet, before generateLevel fills row 0.
		assertFalse(GameSession.verifyStoredLevel(app));
		GameSession.generateLevel(app);
		controller = Robolectric.buildActivity(GameActivity.class,
				new Intent(app, GameActivity.class).putExtra("sudoku_id", 0)).setup();
		activity = controller.get();
		// Idling lets the board view be laid out, so tap can compute a touch point from its width
		// and height.
		idle();
		// GameActivity keeps its session in the private field "game"; reading it gives the same
		// Cell objects the screen changes.
		game = ReflectionHelpers.getField(activity, "game");
		board = activity.findViewById(R.id.game_sudokuBoard);
	}

	@Test
	public void numpadEntersValuesCountsMistakesAndEndsAtThree() {
		List<Cell> empty = emptyCells();
		// Two different empty cells, so the wrong entry does not overwrite the right one.
		Cell right = empty.get(0), wrong = empty.get(1);
		tap(right);
		click(NUMPAD, solution(right));
		assertEquals(solution(right), right.getValue());
		assertEquals(0, game.getMistakes());
		// Star 3 is fully opaque while there are no mistakes; the first mistake fades it to 0 and
		// leaves star 2 at 1.
		assertEquals(1f, activity.findViewById(R.id.game_ivStar3).getAlpha(), 0f);

		tap(wrong);
		click(NUMPAD, wrongDigit(wrong));
		assertEquals(1, game.getMistakes());
		assertEquals(0f, activity.findViewById(R.id.game_ivStar3).getAlpha(), 0f);
		assertEquals(1f, activity.findViewById(R.id.game_ivStar2).getAlpha(), 0f);
		// Clear empties the selected cell but, as the later count of 3 shows, does not take back
		// the mistake.
		activity.findViewById(R.id.imNumpad_btnclear).performClick();
		assertEquals(0, wrong.getValue());

		// The same wrong digit entered twice more raises mistakes to 3, which ends the game in
		// state 2 with the lost title.
		click(NUMPAD, wrongDigit(wrong));
		click(NUMPAD, wrongDigit(wrong));
		assertEquals(3, game.getMistakes());
		assertEquals(2, game.getGameState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gameOver_layMain).getVisibility());
		assertEquals(activity.getString(R.string.GO_title_lost), text(R.id.gameOver_tvTitle));
	}

	@Test
	public void checkingTheRulesInSettingsRecountsOnlyThePlayersEntries() {
		// A wrong digit that a given of its row already holds.
		for (Cell cell : emptyCells()) {
			// A given in the same row makes the entered digit break the row rule; requiring its
			// count below 9 keeps its numpad button usable.
			for (int col = 0; col < 9; col++) {
				Cell given = game.getBoard().getCell(cell.getRowIndex(), col);
				if (!given.isEditable() && game.getBoard().getNumberCounts().get(given.getValue()) < 9) {
					tap(cell);
					click(NUMPAD, given.getValue());
					assertEquals(1, game.getMistakes());
					// Settings: "Check the rules", then back to the game.
					Robolectric.buildActivity(GameSetupActivity.class).setup().get().findViewById(R.id.gameSetup_layRules).performClick();
					controller.pause().resume();
					assertEquals(2, game.getValidationMode());
					assertEquals(1, game.getMistakes());
					return;
				}
			}
		}
		// Reached only when no row offers a usable given, which counts as a failure instead of a
		// silent pass.
		throw new AssertionError("no given to clash with");
	}

	@Test
	public void notesModeTogglesCandidatesAndTheCommandsFillAndClearThem() {
		Cell cell = emptyCells().get(0);
		// Switching to notes mode stores 1 in "sp_im001".
		activity.findViewById(R.id.switch_num_note).performClick();
		assertEquals(1, SoodexApp.getPrefsManager().getInt("sp_im001", 0));
		tap(cell);
		// In notes mode a digit toggles a candidate: 3, 5, 3 adds 3, adds 5, then removes 3,
		// leaving note "5" and no value.
		click(NUMPAD, 3);
		click(NUMPAD, 5);
		click(NUMPAD, 3);
		assertEquals("5", cell.getNote().serialize());
		assertEquals(0, cell.getValue());
		activity.findViewById(R.id.imNumpad_btnclear).performClick();
		assertTrue(cell.getNote().isEmpty());

		Board live = game.getBoard();
		// A MoveHistory over the live board runs the commands outside the UI; their effects show
		// on the same Cells.
		MoveHistory history = new MoveHistory(live);
		history.execute(new AutoNotesCommand());
		assertTrue(cell.getNote().contains(solution(cell)));
		// Auto notes keep the solution digit and leave out every digit already placed in the
		// cell's row.
		for (int col = 0; col < 9; col++) {
			int value = live.getCell(cell.getRowIndex(), col).getValue();
			assertFalse(value != 0 && cell.getNote().contains(value));
		}
		history.execute(new ClearNotesCommand());
		assertTrue(cell.getNote().isEmpty());
	}

	@Test
	public void singleNumberSetsThePickedDigitAndTappingAgainClearsIt() {
		ViewGroup panel = activity.findViewById(R.id.game_input_methods);
		// Single-number mode is the last child of the input panel; isShown on its first button
		// confirms the switch.
		panel.getChildAt(panel.getChildCount() - 1).performClick();
		assertTrue(activity.findViewById(R.id.imSingleNumber_btn1).isShown());

		Cell cell = emptyCells().get(0);
		int digit = solution(cell);
		// In this mode the digit is picked first and a tap on a cell places it; tapping the same
		// cell again clears it.
		click(SINGLE, digit);
		tap(cell);
		assertEquals(digit, cell.getValue());
		assertTrue(cell.isHighlighted());
		assertEquals(0, game.getMistakes());
		tap(cell);
		assertEquals(0, cell.getValue());
	}

	@Test
	public void hintPaysItsPriceFillsTheCellRaisesTheMultiplierAndIsRefusedWithoutCoins() {
		View hint = activity.findViewById(R.id.imNumpad_layHint);
		// The player starts with the 50 coins the database gives, and the first hint costs 10.
		assertEquals(50, GameProgress.getCoins());
		int earned = GameProgress.getTotalCoinsEarned();
		assertEquals("10", text(R.id.imNumpad_tvHintPrice));
		List<Cell> empty = emptyCells();
		tap(empty.get(0));
		hint.performClick();
		assertEquals(solution(empty.get(0)), empty.get(0).getValue());
		assertEquals(40, GameProgress.getCoins());
		// Spending coins on a hint does not change the total earned.
		assertEquals(earned, GameProgress.getTotalCoinsEarned());
		assertEquals("40", text(R.id.game_tvCoins));
		// Each hint raises the multiplier by one and the price is 10 times it: 10, then 20, then
		// 30.
		assertEquals(2f, game.getMultiplier(), 0f);
		assertEquals("20", text(R.id.imNumpad_tvHintPrice));

		tap(empty.get(1));
		hint.performClick();
		assertEquals(20, GameProgress.getCoins());
		assertEquals("30", text(R.id.imNumpad_tvHintPrice));

		tap(empty.get(2));
		hint.performClick();
		// With 20 coins the 30-coin hint is refused: the cell stays empty, coins stay at 20 and
		// the hint count stays 2.
		assertEquals(0, empty.get(2).getValue());
		assertEquals(20, GameProgress.getCoins());
		assertEquals(3f, game.getMultiplier(), 0f);
		assertEquals(2, game.getHintCount());
	}

	private List<Cell> emptyCells() {
		List<Cell> cells = new ArrayList<>();
		for (int row = 0; row < 9; row++)
			for (int col = 0; col < 9; col++)
				if (game.getBoard().getCell(row, col).getValue() == 0)
					cells.add(game.getBoard().getCell(row, col));
		// More than three empty cells are required because the tests use up to the third one.
		assertTrue(cells.size() > 3);
		return cells;
	}

	private int solution(Cell cell) {
		return game.getSolution().getCell(cell.getRowIndex(), cell.getColumnIndex()).getValue();
	}

	/** A digit other than the solution's that is not yet on the board nine times (so not blocked). */
	private int wrongDigit(Cell cell) {
		// Starts at the digit after the solution, wrapping 9 to 1, e.g. solution 9 gives 1, then
		// steps on past the solution and any digit already placed nine times.
		int digit = solution(cell) % 9 + 1;
		while (game.getBoard().getNumberCounts().get(digit) >= 9 || digit == solution(cell))
			digit = digit % 9 + 1;
		return digit;
	}

	/** Touches the board view over the cell, as a finger does. */
	private void tap(Cell cell) {
		assertTrue(board.getWidth() > 0);
		// Centre of the cell, e.g. on a 900-pixel board column 4 maps to x = 4.5 * 900 / 9 = 450.
		float x = (cell.getColumnIndex() + 0.5f) * board.getWidth() / 9f;
		float y = (cell.getRowIndex() + 0.5f) * board.getHeight() / 9f;
		long now = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same point make a tap; the up is stamped 50 ms later.
		board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		// Fails at once if the touch selected a different cell.
		assertEquals(cell, board.getSelectedCell());
	}

	private void click(int[] digitIds, int digit) {
		activity.findViewById(digitIds[digit - 1]).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs the main-looper tasks due within the next simulated second, including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
