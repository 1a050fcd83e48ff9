/*
 * Drives GameSession directly, as the input methods would, to check how each validation mode
 * counts mistakes, the three-mistake limit and hints. session builds one fixed solved grid, blanks
 * four cells of a copy as the puzzle, and resumes the game; play enters row, column, value triples
 * through setCellValue. Coins come from GameProgress, reset before each test, so the hint costs
 * can be traced from a known start of 50.
 */
package com.valtetor.sudoku.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.services.GameProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under input on the game screen, on GameSession: how each validation mode counts mistakes, the
 * mistake limit, and the hint paths the game screen's tests do not take.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
	/** Cells left empty in the puzzle; the rest of the solution is given. */
	private static final int[][] EMPTY = {{0, 0}, {0, 1}, {3, 0}, {8, 8}};

	@Before
	public void startingCoins() {
		// Removing the stored coin key and reinitializing makes every test start from the same
		// coin count.
		SoodexApp.getPrefsManager().remove("sp8");
		GameProgress.ensureInitialized();
	}

	@Test
	public void eachValidationModeCountsMistakesItsOwnWay() {
		// (0,0) holds 1; a 2 there breaks no rule, since the other 2s of its row, column and
		// sector are empty: only mode 1, checking against the solution, counts it
		assertEquals(1, mistakes(1, 0, 0, 2));
		// 1 is the solution's digit at (0,0), so no mode counts it.
		assertEquals(0, mistakes(1, 0, 0, 1));
		assertEquals(1, mistakes(1, 0, 0, 2, 0, 0, 0));   // clearing the cell is no mistake
		// Modes 2 and 3 check the rules, and a lone 2 at (0,0) breaks none.
		assertEquals(0, mistakes(2, 0, 0, 2));
		assertEquals(0, mistakes(3, 0, 0, 2));
		// a second 2 in row 0 breaks a rule: modes 2 and 3 count it
		assertEquals(1, mistakes(2, 0, 0, 2, 0, 1, 2));
		assertEquals(1, mistakes(3, 0, 0, 2, 0, 1, 2));
		// a right value while the conflict stays: mode 3 checks the whole board, mode 2 the cell
		assertEquals(1, mistakes(2, 0, 0, 2, 0, 1, 2, 8, 8, 8));
		// The 8 is right, as (8,8) holds (24 + 2 + 8) % 9 + 1 = 8 in the solution, yet mode 3
		// counts a second mistake because the row 0 conflict remains.
		assertEquals(2, mistakes(3, 0, 0, 2, 0, 1, 2, 8, 8, 8));
	}

	@Test
	public void threeMistakesEndTheGameOnlyWhileTheLimitIsOn() {
		GameSession limited = play(1, 0, 0, 2, 0, 0, 3);
		// Two mistakes leave the game in state 0; the third below moves it to state 2 and leaves
		// no stars.
		assertEquals(0, limited.getGameState());
		assertEquals(2, play(limited, 0, 0, 4).getGameState());
		assertEquals(0, limited.getStars());

		GameSession free = session(1);
		free.setLimitMistakes(false);
		play(free, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0, 0, 5);
		assertEquals(4, free.getMistakes());
		assertEquals(0, free.getGameState());
		free.setLimitMistakes(true);
		// Turning the limit back on with four mistakes already made ends the game at once, with no
		// new entry.
		assertEquals(2, free.getGameState());
	}

	@Test
	public void hintFillsAWrongOrRandomCellFromTheSolutionAndSkipsGivens() {
		GameSession game = session(1);
		// A hint on a given cell, (4,4) here, returns null and takes no coins.
		assertNull(game.giveHint(game.getBoard().getCell(4, 4), 10));
		assertEquals(50, GameProgress.getCoins());

		Cell wrong = play(game, 0, 0, 2).getBoard().getCell(0, 0);
		// A hint on a wrongly filled cell returns that same cell, writes the solution's 1 and
		// takes the 10 passed as its cost.
		assertSame(wrong, game.giveHint(wrong, 10));
		assertEquals(1, wrong.getValue());
		assertEquals(40, GameProgress.getCoins());

		// With no cell given, a hint picks a cell itself; it takes the 20 passed, leaving 20
		// coins.
		Cell random = game.giveHint(null, 20);
		assertEquals(solution().getCell(random.getRowIndex(), random.getColumnIndex()).getValue(), random.getValue());
		assertEquals(20, GameProgress.getCoins());
		assertEquals(3f, game.getMultiplier(), 0f);
		// The hint corrected the wrong entry, but the mistake it had counted stays.
		assertEquals(1, game.getMistakes());
	}

	private static int mistakes(int validationMode, int... entries) {
		return play(validationMode, entries).getMistakes();
	}

	private static GameSession play(int validationMode, int... entries) {
		return play(session(validationMode), entries);
	}

	/** Enters row, column, value triples as the input methods do. */
	private static GameSession play(GameSession game, int... entries) {
		// Entries must come in whole triples; a trailing one or two numbers would index past the
		// array.
		for (int i = 0; i < entries.length; i += 3)
			game.setCellValue(game.getBoard().getCell(entries[i], entries[i + 1]), entries[i + 2]);
		return game;
	}

	/** A game in play as GameRepository.loadGame and GameActivity set it up. */
	private static GameSession session(int validationMode) {
		GameSession game = new GameSession(RuntimeEnvironment.getApplication());
		game.setValidationMode(validationMode);
		game.setMode(1);
		game.setLevel(1);
		Board puzzle = solution();
		StringBuilder text = new StringBuilder(puzzle.serialize());
		for (int[] cell : EMPTY)
			text.replace(cell[0] * 27 + cell[1] * 3, cell[0] * 27 + cell[1] * 3 + 2, "0e");
		game.setBoard(Board.deserialize(text.toString()));
		game.setSolution(solution());
		game.resumeGame();
		return game;
	}

	/** A solved grid: row r is 1..9 shifted by 3r + r/3, all given. */
	private static Board solution() {
		StringBuilder text = new StringBuilder();
		for (int row = 0; row < 9; row++)
			for (int col = 0; col < 9; col++)
				text.append(text.length() > 0 ? "|" : "").append((row * 3 + row / 3 + col) % 9 + 1).append('g');
		return Board.deserialize(text.toString());
	}
}
