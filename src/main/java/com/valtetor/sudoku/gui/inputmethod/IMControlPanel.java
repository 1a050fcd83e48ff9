/*
 * Lays out two input methods stacked in a frame, only one visible, with a switch button below, and
 * routes the board's cell taps to the one shown. attach must run first: it builds the views and
 * the switch button that setLocked, refresh and showInputMethod use. State goes to and from an
 * InputStateStore as a "panel" bundle with the shown index plus one "im" + index bundle per
 * method. The code relies on exactly two methods, since the other one is always 1 - index.
 */
package com.valtetor.sudoku.gui.inputmethod;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.GameSession;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku3.R;

/**
 * Hosts the input methods under the board: 0 numpad, 1 single number. It shows one of them, with a
 * button below that switches to the other, and passes the board's cell taps to the one shown. The
 * first time each method is used (shown by the switch, or a cell tapped with it) the panel asks
 * for its tutorial.
 */
public class IMControlPanel extends LinearLayout {

    public interface TutorialListener {
        void onTutorialRequested(int tutorialKey);
    }

    /**
     * Index 0 is the numpad and index 1 the single-number method; the tutorial key of each is its
     * index + 1.
     */
    private final InputMethod[] inputMethods = {new NumpadInputMethod(), new SingleNumberInputMethod()};
    private final View[] views = new View[inputMethods.length];
    // Set by TutorialDialogFragment once it showed the tutorial key of the method (index + 1).
    private static final String[] TUTORIAL_PREFS = {"tut_003", "tut_004"};
    private final boolean[] tutorialShown = new boolean[inputMethods.length];
    private int shownMethod = 0;
    private TextView switchButton;
    private TutorialListener tutorialListener;
    // Given by InputMethodHelper.attach. Null until then, and saveState has nowhere to write.
    private InputStateStore stateStore;

    public IMControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void attach(SudokuBoard board, GameSession game) {
        FrameLayout container = new FrameLayout(getContext());
        // Height 0 with weight 1 lets the frame take all the height left after the switch button.
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        for (int i = 0; i < inputMethods.length; i++) {
            inputMethods[i].attach(getContext(), this, game, board);
            views[i] = inputMethods[i].createView(getContext());
            container.addView(views[i], new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        switchButton = new TextView(getContext());
        TypedValue outValue = new TypedValue();
        // The colour is read from outValue.data and the background below from outValue.resourceId;
        // the same TypedValue serves both lookups.
        getContext().getTheme().resolveAttribute(R.attr.statusBar_textColor, outValue, true);
        switchButton.setTextColor(outValue.data);
        getContext().getTheme().resolveAttribute(R.attr.keyboard_background_numpad, outValue, true);
        switchButton.setBackgroundResource(outValue.resourceId);
        switchButton.setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        switchButton.setPadding(padding, padding, padding, padding);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundPlayer().playButtonClick();
                // Switching flips between 0 and 1, then asks for the tutorial of the method now
                // shown if it has not been seen.
                showInputMethod(1 - shownMethod);
                checkTutorial();
            }
        });
        addView(switchButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        board.setOnCellTappedListener(new SudokuBoard.OnCellTappedListener() {
            @Override
            public void onCellTapped(Cell cell) {
                InputMethod inputMethod = inputMethods[shownMethod];
                // Selection comes before applying the number, and the tutorial check runs after
                // the tap was handled.
                inputMethod.onCellSelected(cell);
                inputMethod.applyNumber(cell);
                checkTutorial();
            }
        });

        showInputMethod(0);
    }

    public InputMethod getInputMethod(int index) {
        return inputMethods[index];
    }

    public void setTutorialListener(TutorialListener listener) {
        tutorialListener = listener;
    }

    /**
     * While locked the black layers of the methods swallow their clicks, and the switch is off.
     */
    public void setLocked(boolean locked) {
        for (InputMethod inputMethod : inputMethods)
            inputMethod.setBlackLayerVisible(locked);
        switchButton.setEnabled(!locked);
    }

    /**
     * Redraws both methods, the one shown last, since each tells the board its single number.
     */
    public void refresh() {
        inputMethods[1 - shownMethod].refresh();
        inputMethods[shownMethod].refresh();
        updateSwitchButton();
    }

    public void saveState() {
        if (stateStore == null)
            return;
        // Both bundles come from the store under fixed keys, "panel" and "im0" or "im1", which
        // restoreState reads back.
        stateStore.getBundle("panel").putInt("shownMethod", shownMethod);
        for (int i = 0; i < inputMethods.length; i++)
            inputMethods[i].saveState(stateStore.getBundle("im" + i));
    }

    void restoreState(InputStateStore stateStore) {
        // The store is kept for later saveState calls. The methods restore before showInputMethod,
        // whose setAttached(true) refresh then draws the restored state; when no index was saved
        // the current one is kept.
        this.stateStore = stateStore;
        for (int i = 0; i < inputMethods.length; i++)
            inputMethods[i].restoreState(stateStore.getBundle("im" + i));
        showInputMethod(stateStore.getBundle("panel").getInt("shownMethod", shownMethod));
    }

    void detach() {
        // Both methods are marked not attached, so neither is treated as shown until
        // showInputMethod runs again.
        for (InputMethod inputMethod : inputMethods)
            inputMethod.setAttached(false);
    }

    void showTutorial(int tutorialKey) {
        if (tutorialListener != null)
            tutorialListener.onTutorialRequested(tutorialKey);
    }

    /**
     * Asks for the shown method's tutorial; the preference is read again until it reports true.
     */
    private void checkTutorial() {
        if (!tutorialShown[shownMethod]) {
            tutorialShown[shownMethod] = SoodexApp.getPrefsManager().getBoolean(TUTORIAL_PREFS[shownMethod], false);
            // Example: the first tap with the single-number method asks for tutorial key 2, and
            // keeps asking until the preference "tut_004" reads true.
            if (!tutorialShown[shownMethod])
                showTutorial(shownMethod + 1);
        }
    }

    private void showInputMethod(int index) {
        // The other one is detached first, so the shown one tells the board its single number
        // last.
        inputMethods[1 - index].setAttached(false);
        views[1 - index].setVisibility(GONE);
        shownMethod = index;
        views[index].setVisibility(VISIBLE);
        inputMethods[index].setAttached(true);
        updateSwitchButton();
    }

    private void updateSwitchButton() {
        switchButton.setText(shownMethod == 0 ? R.string.IM_singleNumber : R.string.IM_numpad);
        // The button names the other method, and is hidden while that method is inactive so it
        // cannot be switched to.
        switchButton.setVisibility(inputMethods[1 - shownMethod].isActive() ? VISIBLE : GONE);
    }
}
