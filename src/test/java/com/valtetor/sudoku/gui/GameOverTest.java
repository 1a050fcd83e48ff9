/*
 * Robolectric tests that play a level to its end through the main menu, board touches and the
 * numpad, then check the game-over panel and the stored progress. The static helpers prepare,
 * openNewGame, enter, solve and idle are package-visible for reuse; prepare must run before
 * openNewGame because the menu reads the preferences when it is built. solve reads row 0 through
 * GameRepository and enters every digit missing there. Simulated time from idle drives the game
 * clock, which sets the time bonus, and the panel's counters.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.database.DatabaseHelper;
import com.valtetor.sudoku.database.GameRepository;
import com.valtetor.sudoku.game.Board;
import com.valtetor.sudoku.game.GameSession;
import com.valtetor.sudoku.services.GameProgress;
import com.valtetor.sudoku.services.PrefsManager;
import com.valtetor.sudoku3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Winning and the scoring it rests on: a game is played to its end on the numpad; the game-over
 * panel shows the stars, bonuses, score and coins, and the progress is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class GameOverTest {
	/**
	 * Indexed by digit: 0 is the clear button and 1 to 9 their digit buttons, so DIGITS[digit]
	 * needs no offset.
	 */
	static final int[] DIGITS = {R.id.imNumpad_btnclear, R.id.imNumpad_btn1, R.id.imNumpad_btn2, R.id.imNumpad_btn3,
			R.id.imNumpad_btn4, R.id.imNumpad_btn5, R.id.imNumpad_btn6, R.id.imNumpad_btn7, R.id.imNumpad_btn8, R.id.imNumpad_btn9};

	private final PrefsManager prefs = SoodexApp.getPrefsManager();

	@Before
	public void setUp() {
		prepare();
	}

	/** The state of a player past the language screen and the tutorials, in validation mode 1. */
	static void prepare() {
		DatabaseHelper.closeAll();
		SoodexApp.setInitialized(true);
		SoodexApp.setSignedInAccount(null);
		PrefsManager prefs = SoodexApp.getPrefsManager();
		prefs.putBoolean("sp10", false);
		// Marks the tutorials as passed so none of them covers the game screen.
		prefs.putInt("tut_001", 10);
		prefs.putBoolean("tut_003", true);
		prefs.putBoolean("tut_004", true);
		prefs.putInt("sp16b", 1);
	}

	/** Play on the main menu: a new level (row 0) in the game screen. */
	static GameActivity openNewGame() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_btnPlay).performClick();
		// GameActivity is built from the intent that Play started, as the system would launch it.
		return Robolectric.buildActivity(GameActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Taps the cell on the board and presses the digit on the numpad. */
	static void enter(GameActivity game, int row, int col, int digit) {
		View board = game.findViewById(R.id.game_sudokuBoard);
		float x = (col + 0.5f) * board.getWidth() / 9f, y = (row + 0.5f) * board.getHeight() / 9f;
		// Down then up at the cell's centre selects it before the digit button is clicked.
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		game.findViewById(DIGITS[digit]).performClick();
	}

	/** Enters the stored solution into every empty cell, then lets the panel's counters run. */
	static void solve(GameActivity game) {
		// Which cells are empty is judged on the board read from row 0, and their digits come from
		// its stored solution.
		GameSession stored = new GameRepository(game).loadGame(0);
		Board solution = stored.getSolution();
		for (int r = 0; r < 9; r++)
			for (int c = 0; c < 9; c++)
				if (stored.getBoard().getCell(r, c).getValue() == 0)
					enter(game, r, c, solution.getCell(r, c).getValue());
		// Ten simulated seconds let the panel's counters reach their final values before the texts
		// are read.
		idle(10);
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String text(GameActivity game, int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	@Test
	public void solvingShowsThePanelAndStoresTheProgress() {
		prefs.putInt("sp_cg008", 9); // nine games won: the tenth unlocks the first achievement
		GameActivity game = openNewGame();
		GameSession level = new GameRepository(game).loadGame(0);
		int coins = GameProgress.getCoins();

		// 100 s on the clock before solving makes the time bonus 300 - 100 = 200.
		idle(100);
		solve(game);

		assertEquals(View.VISIBLE, game.findViewById(R.id.gameOver_layMain).getVisibility());
		assertEquals(game.getString(R.string.GO_title), text(game, R.id.gameOver_tvTitle));
		for (int star : new int[]{R.id.gameOver_ivStar1, R.id.gameOver_ivStar2, R.id.gameOver_ivStar3})
			assertEquals(R.drawable.ic_star_light, shadowOf(((ImageView) game.findViewById(star)).getDrawable()).getCreatedFromResId());
		// base 300, time bonus 300 - 100 s, a clean game 3 x 20; coins = 560 / 100
		assertEquals("300", text(game, R.id.gameOver_tvSolved));
		assertEquals("200", text(game, R.id.gameOver_tvTimeScore));
		assertEquals("60", text(game, R.id.gameOver_tvErrors));
		assertEquals("560", text(game, R.id.gameOver_tvScore));
		// Coins are the score divided by 100, rounded down: 560 gives 5, and in the next test 280
		// gives 2.
		assertEquals("5", text(game, R.id.gameOver_tvLastCoins));
		// The tenth win unlocks the first achievement, whose 50 coins appear in their own row and
		// are paid on top.
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_rowAchievementCoins).getVisibility());
		assertEquals("50", text(game, R.id.gameOver_tvAchievementCoins));

		assertEquals(coins + 5 + 50, GameProgress.getCoins());
		// The best level becomes one past the level just won.
		assertEquals(level.getLevelNumber() + 1, GameProgress.getBestLevel());
		assertEquals(10, GameProgress.getGamesWon());
		assertEquals(560, GameProgress.getLeaderboardScore(1));
		// The first entry of the "|"-separated "sp_cg006" list is set and the second is not.
		assertTrue(prefs.getString("sp_cg006", "").startsWith("1|0|"));
	}

	@Test
	public void aMistakeAHintAndTheClockLowerTheScore() {
		GameActivity game = openNewGame();
		GameSession stored = new GameRepository(game).loadGame(0);
		int coins = GameProgress.getCoins();
		int row = 0, col = 0;
		// Walks the cells row by row: col wraps to 0 and then row goes up by one.
		while (stored.getBoard().getCell(row, col).getValue() != 0) {
			col = (col + 1) % 9;
			row += col == 0 ? 1 : 0;
		}
		int right = stored.getSolution().getCell(row, col).getValue();
		idle(400); // past the 300 s of the time bonus

		// right % 9 + 1 is always another digit, e.g. 9 becomes 1, so this entry is a mistake.
		enter(game, row, col, right % 9 + 1);
		assertEquals("10", text(game, R.id.imNumpad_tvHintPrice));
		game.findViewById(R.id.imNumpad_layHint).performClick(); // the hint fixes the wrong cell
		assertEquals(coins - 10, GameProgress.getCoins());
		assertEquals("20", text(game, R.id.imNumpad_tvHintPrice)); // the multiplier doubled the price
		solve(game);

		// base 300, no time bonus, one mistake -20: 280 pays 2 coins; two stars
		assertEquals("0", text(game, R.id.gameOver_tvTimeScore));
		assertEquals("280", text(game, R.id.gameOver_tvScore));
		assertEquals("2", text(game, R.id.gameOver_tvLastCoins));
		// After one mistake star 3 is drawn disabled.
		assertEquals(R.drawable.ic_star_disabled, shadowOf(((ImageView) game.findViewById(R.id.gameOver_ivStar3)).getDrawable()).getCreatedFromResId());
		assertEquals(coins - 10 + 2, GameProgress.getCoins());
		assertEquals(280, GameProgress.getLeaderboardScore(1));
	}

	@Test
	public void aGameWonAfterALossOnTheSameScreenKeepsItsButtons() {
		prefs.putInt("sp_ar001", AppRateDialog.STATE_VOTE_YES); // no rate prompt on the restart
		GameActivity game = openNewGame();
		GameSession stored = new GameRepository(game).loadGame(0);
		int cell = 0;
		while (stored.getBoard().getCell(cell / 9, cell % 9).getValue() != 0) cell++;
		// cell counts 0 to 80 row by row; cell / 9 is the row and cell % 9 the column.
		int right = stored.getSolution().getCell(cell / 9, cell % 9).getValue();
		// Three different wrong digits on the same cell, e.g. right 8 tries 9, 1 and 2; the third
		// mistake loses the game.
		for (int digit = right % 9 + 1, mistakes = 0; mistakes < 3; digit = digit % 9 + 1, mistakes++)
			enter(game, cell / 9, cell % 9, digit);
		assertEquals(game.getString(R.string.GO_title_lost), text(game, R.id.gameOver_tvTitle));

		// Restart starts the level again on the same screen, and solve then completes it.
		game.findViewById(R.id.gameOver_tvBtnRestart).performClick();
		solve(game);
		assertEquals(game.getString(R.string.GO_title), text(game, R.id.gameOver_tvTitle));
		// The button row of the panel must still be visible on the win, even though a loss was
		// shown on this screen before.
		assertEquals(View.VISIBLE, game.findViewById(R.id.gameOver_layBtnMain).getVisibility());
	}
}
