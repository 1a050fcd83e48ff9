/*
 * Opens AppRateDialog from the game screen after a game and walks through its answers, reading
 * back what each stores. Each test starts from GameOverTest.prepare and a new game; the dialog is
 * found as the fragment tagged "DIALOG", and after every tap the main looper is idled so the
 * dialog can move to its next step. The answer is stored under "sp_ar001", the last showing under
 * "sp_ar002" and the number of showings under "sp_ar003", and shouldShow reads them to decide
 * whether to ask again.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.services.GameProgress;
import com.valtetor.sudoku.services.PrefsManager;
import com.valtetor.sudoku3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Once a game is over and the rate prompt is due (a game cycle played, no final answer,
 * a day since it last showed), leaving the game opens AppRateDialog; its answers are stored in
 * "sp_ar001".
 */
@RunWith(RobolectricTestRunner.class)
public class AppRateTest {
	private final PrefsManager prefs = SoodexApp.getPrefsManager();

	@Before
	public void setUp() {
		GameOverTest.prepare();
	}

	private static View dialog(GameActivity game) {
		// Idles first so a just-requested dialog has time to show.
		GameOverTest.idle(1);
		DialogFragment dialog = (DialogFragment) game.getSupportFragmentManager().findFragmentByTag("DIALOG");
		// Gives the dialog's root view only while it is showing, so a dismissed dialog reads as
		// null.
		return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? null : dialog.getView();
	}

	/** Opens the dialog the way the game-over OK button does, when it is due. */
	private static View open(GameActivity game) {
		// Called with no view, as the button's click handler would be.
		game.btnOK_onClick(null);
		return dialog(game);
	}

	private static void tap(GameActivity game, int id) {
		dialog(game).findViewById(id).performClick();
		GameOverTest.idle(1);
	}

	@Test
	public void afterAWonGameFiveStarsPayAndOpenTheStore() {
		GameActivity game = GameOverTest.openNewGame();
		GameOverTest.solve(game);
		int coins = GameProgress.getCoins();

		// With the prompt due, Exit opens the dialog instead of closing the game.
		game.findViewById(R.id.gameOver_tvBtnExit).performClick();
		View rate = dialog(game);
		assertEquals(View.VISIBLE, rate.findViewById(R.id.appRate_layBackground_step1).getVisibility());
		assertFalse(game.isFinishing());
		tap(game, R.id.appRate_ivStar5);
		// Five stars lead to the second step with the prize, and the coins rise by 30 at once.
		tap(game, R.id.appRate_btnRate);
		assertEquals(View.VISIBLE, rate.findViewById(R.id.appRate_layBackground_step2).getVisibility());
		assertEquals(View.VISIBLE, rate.findViewById(R.id.appRate_layPrize).getVisibility());
		assertEquals(coins + 30, GameProgress.getCoins());

		tap(game, R.id.appRate_btnYes);
		// Yes starts a store view for this package, closes the dialog and stores STATE_VOTE_YES.
		Intent store = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + game.getPackageName(), store.getDataString());
		assertNull(dialog(game));
		assertEquals(AppRateDialog.STATE_VOTE_YES, prefs.getInt("sp_ar001", 0));

		game.findViewById(R.id.gameOver_tvBtnExit).performClick(); // answered: the game closes
		assertTrue(game.isFinishing());
	}

	@Test
	public void eachAnswerIsStoredAndDecidesWhetherItAsksAgain() {
		GameActivity game = GameOverTest.openNewGame();

		// fewer than 3 stars: feedback by mail; Send follows the text
		open(game);
		tap(game, R.id.appRate_ivStar2);
		tap(game, R.id.appRate_btnRate);
		View rate = dialog(game);
		assertEquals(View.VISIBLE, rate.findViewById(R.id.appRate_layBackground_step2b).getVisibility());
		EditText feedback = rate.findViewById(R.id.appRate_etvFeedback);
		View send = rate.findViewById(R.id.appRate_btnSend);
		// Send is enabled only while the feedback has text: "ok" cut to "o" keeps it on, clearing
		// turns it off.
		assertFalse(send.isEnabled());
		feedback.setText("ok");
		assertTrue(send.isEnabled());
		feedback.getText().delete(1, 2);
		assertTrue(send.isEnabled());
		feedback.getText().clear();
		assertFalse(send.isEnabled());
		feedback.setText("Too hard");
		tap(game, R.id.appRate_btnSend);
		Intent chooser = shadowOf(game).getNextStartedActivity();
		// The mail intent is wrapped in a chooser and carries the typed text.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(game.getString(R.string.AR_mailTo), mail.getData().getSchemeSpecificPart());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Too hard"));
		assertEquals(AppRateDialog.STATE_NO_SEND_EMAIL, prefs.getInt("sp_ar001", 0));
		// After feedback is sent the prompt is not shown again.
		assertFalse(AppRateDialog.shouldShow(game));

		// later: asked again only a day after it last showed, straight at the rating step
		prefs.putInt("sp_ar001", 0);
		// Clearing the answer and the last showing makes the prompt due again.
		prefs.putLong("sp_ar002", 0L);
		open(game);
		tap(game, R.id.appRate_btnLater);
		assertEquals(AppRateDialog.STATE_REQUEST_LATER, prefs.getInt("sp_ar001", 0));
		// Later was just answered in a dialog that just showed, so it is not due yet.
		assertFalse(AppRateDialog.shouldShow(game));
		// 25 hours ago is more than the one day that must pass.
		prefs.putLong("sp_ar002", System.currentTimeMillis() - 25 * 3600 * 1000L);
		assertTrue(AppRateDialog.shouldShow(game));
		rate = open(game);
		assertEquals(View.VISIBLE, rate.findViewById(R.id.appRate_layBackground_step2).getVisibility());
		// On this showing the prize and the no-more option stay hidden.
		assertEquals(View.GONE, rate.findViewById(R.id.appRate_layPrize).getVisibility());
		assertEquals(View.GONE, rate.findViewById(R.id.appRate_layNoMore).getVisibility());
		tap(game, R.id.appRate_btnNo);
		assertEquals(AppRateDialog.STATE_VOTE_NO, prefs.getInt("sp_ar001", 0));

		// after three showings "no more" is offered
		prefs.putInt("sp_ar001", AppRateDialog.STATE_REQUEST_LATER);
		prefs.putLong("sp_ar002", 0L);
		rate = open(game);
		// This is the fourth opening in this test, and the no-more option now shows.
		assertEquals(View.VISIBLE, rate.findViewById(R.id.appRate_layNoMore).getVisibility());
		tap(game, R.id.appRate_btnNoMore);
		assertEquals(AppRateDialog.STATE_VOTE_NO_MAIL, prefs.getInt("sp_ar001", 0));
		// The showing count stored under "sp_ar003" reads 4 after four openings.
		assertEquals(4, prefs.getInt("sp_ar003", 0));
		assertFalse(AppRateDialog.shouldShow(game));
	}
}
