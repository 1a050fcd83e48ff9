/*
 * Provides a pick-then-tap keypad: a digit or clear button only picks selectedNumber, and
 * applyNumber later writes that choice into the cell it is given. refreshButtons restyles every
 * key from selectedNumber, noteMode, the theme and the board's number counts, and passes the
 * picked digit to the board. It runs on clicks, note toggles, board changes, showCounts changes,
 * refresh and restoreState. In value mode, applying the picked digit to a cell that already holds
 * it clears that cell. selectedNumber survives through saveState and restoreState, and the hint
 * control charges the price kept in its tag.
 */
package com.valtetor.sudoku.gui.inputmethod;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.valtetor.library.CommonUtils;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.Board;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellValues;
import com.valtetor.sudoku.game.GameSession;
import com.valtetor.sudoku.gui.tools.DifficultyLabels;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.services.GameProgress;
import com.valtetor.sudoku3.R;

import java.util.HashMap;
import java.util.Map;

public class SingleNumberInputMethod extends InputMethod {

    private Map<Integer, TextView_Soodex> numberButtons;
    private ImageButton clearButton;
    private ImageButton noteButton;
    private RelativeLayout hintLayout;
    private FrameLayout blackLayout;
    /**
     * Holds a visibility request made before createView built the overlay; null means no request
     * is waiting.
     */
    private Boolean pendingBlackVisible;
    private boolean highlightCompleted = true;
    private boolean showCounts = false;
    /**
     * Digit applied to tapped cells, 1 to 9, or 0 for clear; it starts at 1 and restoreState falls
     * back to 1 when nothing was saved.
     */
    private int selectedNumber = 1;
    /**
     * Set by loadHintLimit from the entry for the stored slot.
     */
    private int hintLimit;
    private boolean tutorialShown = false;

    public void setHighlightCompleted(boolean highlightCompleted) {
        this.highlightCompleted = highlightCompleted;
    }

    public void setShowCounts(boolean showCounts) {
        this.showCounts = showCounts;
        if (isAttached())
            refreshButtons();
    }

    @Override
    protected void attach(Context host, IMControlPanel controlPanel, GameSession gameSession, SudokuBoard board) {
        super.attach(host, controlPanel, gameSession, board);
        gameSession.getBoard().addListener(boardListener);
        // The hint limit is reloaded from preferences on every attach.
        loadHintLimit();
    }

    @Override
    protected View createView(Context host) {
        LayoutInflater vi = (LayoutInflater)hostContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = vi.inflate(R.layout.im_single_number, null);

        numberButtons = new HashMap<Integer, TextView_Soodex>();
        numberButtons.put(1, (TextView_Soodex)view.findViewById(R.id.imSingleNumber_btn1));
        numberButtons.put(2, (TextView_Soodex)view.findViewById(R.id.imSingleNumber_btn2));
        numberButtons.put(3, (TextView_Soodex)view.findViewById(R.id.imSingleNumber_btn3));
        numberButtons.put(4, (TextView_Soodex)view.findViewById(R.id.imSingleNumber_btn4));
        numberButtons.put(5, (TextView_Soodex)view.findViewById(R.id.imSingleNumber_btn5));
        numberButtons.put(6, (TextView_Soodex)view.findViewById(R.id.imSingleNumber_btn6));
        numberButtons.put(7, (TextView_Soodex)view.findViewById(R.id.imSingleNumber_btn7));
        numberButtons.put(8, (TextView_Soodex)view.findViewById(R.id.imSingleNumber_btn8));
        numberButtons.put(9, (TextView_Soodex)view.findViewById(R.id.imSingleNumber_btn9));

        for (Integer number: numberButtons.keySet()) {
            TextView_Soodex button = numberButtons.get(number);
            button.setTag(number);
            button.setOnClickListener(numberClickListener);
        }

        this.clearButton = (ImageButton) view.findViewById(R.id.imSingleNumber_btnclear);

        // Tag 0 routes the clear button through the number listener, so picking it sets
        // selectedNumber to 0.
        this.clearButton.setTag(0);
        this.clearButton.setOnClickListener(numberClickListener);

        noteButton = (ImageButton) view.findViewById(R.id.switch_num_note);
        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundPlayer().playButtonClick();
                noteMode = (noteMode == 0) ? 1 : 0;
                SoodexApp.getPrefsManager().putInt("sp_im001", noteMode);
                refreshButtons();
                if(noteMode == 1 && !tutorialShown) {
                    tutorialShown = SoodexApp.getPrefsManager().getBoolean("tut_002", false);
                    if(!tutorialShown)
                        controlPanel.showTutorial(3);
                }
            }
        });

        hintLayout = (RelativeLayout) view.findViewById(R.id.imSingleNumber_layHint);
        hintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag() != null) {
                    int price = Integer.valueOf(v.getTag().toString());
                    if(price > 0) {
                        SoodexApp.getSoundPlayer().playButtonClick();
                        // Reads the selection from the board at click time and passes it only if
                        // it is selectable and editable, otherwise null. Unlike the numpad, the
                        // board selection is not moved to the hinted cell.
                        Cell cell = board.getSelectedCell();
                        cell = (cell != null && cell.isSelectable() && cell.isEditable()) ? cell : null;
                        if(gameSession.giveHint(cell, price) != null)
                            SoodexApp.getSoundPlayer().playHint();
                    } else
                        SoodexApp.logException(new NumberFormatException("Price below 0!"));
                } else
                    SoodexApp.logException(new NumberFormatException("Price NUll!"));
            }
        });

        updateHintPrice();

        blackLayout = (FrameLayout) view.findViewById(R.id.imSingleNumber_layBlack);
        blackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swallows clicks on the overlay.
            }
        });

        if(pendingBlackVisible != null)
            setBlackLayerVisible(pendingBlackVisible);

        return view;
    }

    private void refreshButtons() {
        // Passes the picked digit, or 0 for clear, to the board on every restyle.
        board.setSingleNumberSelected(selectedNumber);

        TypedValue outValue = new TypedValue();
        Resources.Theme theme = hostContext.getTheme();
        int selectedBackground;
        int defaultBackground;
        int textColor = hostContext.getResources().getColor(R.color.btnNumbers_notes_textColor);
        int numbersTextColor = hostContext.getResources().getColor(R.color.btnNumbers_notes_showNumbers_textcolor);
        int shadowColor = hostContext.getResources().getColor(R.color.btnNumbers_notes_shadowColor);
        // Note mode uses fixed note drawables and keeps the resource colours; value mode takes its
        // backgrounds and colours from the theme.
        if (noteMode == 1) {
            theme.resolveAttribute(R.attr.keyboard_icon_notes, outValue, true);
            noteButton.setImageResource(outValue.resourceId);
            selectedBackground = R.drawable.btn_single_number_notes;
            defaultBackground = R.drawable.btn_numpad_notes;

        }
        else {
            theme.resolveAttribute(R.attr.keyboard_icon_notes_disabled, outValue, true);
            noteButton.setImageResource(outValue.resourceId);

            theme.resolveAttribute(R.attr.keyboard_background_single_number_selected, outValue, true);
            selectedBackground = outValue.resourceId;

            theme.resolveAttribute(R.attr.keyboard_background_single_number, outValue, true);
            defaultBackground = outValue.resourceId;

            theme.resolveAttribute(R.attr.statusBar_textColor, outValue, true);
            textColor = outValue.data;

            theme.resolveAttribute(R.attr.keyboard_showNumbers_textColor, outValue, true);
            numbersTextColor = outValue.data;

            theme.resolveAttribute(R.attr.keyboard_shadowColor, outValue, true);
            shadowColor = outValue.data;
        }

        for (TextView_Soodex button : numberButtons.values()) {
            // The tag is an Integer and selectedNumber is boxed, so equals compares digit values.
            if(button.getTag().equals(selectedNumber)) {
                button.setTextColor(hostContext.getResources().getColor(R.color.text_common_highlighted));
                button.setBackgroundResource(selectedBackground);
            }
            else {
                button.setTextColor(textColor);
                button.setBackgroundResource(defaultBackground);
            }
            button.setShadowLayer(3f, 2f, 2f, shadowColor);
        }

        // The clear button gets the selected background only when clear is the picked choice.
        if(selectedNumber == 0) {
            theme.resolveAttribute(R.attr.keyboard_background_single_number_selected, outValue, true);
            clearButton.setBackgroundResource(selectedBackground);
        }
        else {
            theme.resolveAttribute(R.attr.keyboard_background_single_number, outValue, true);
            clearButton.setBackgroundResource(defaultBackground);
        }

        Map<Integer, Integer> counts = gameSession.getBoard().getNumberCounts();
        if(highlightCompleted) {
            int completedColor = hostContext.getResources().getColor(R.color.im_number_button_completed_text);
            // Highlight completed numbers...
            for (Map.Entry<Integer, Integer> count : counts.entrySet()) {
                // A digit is complete at nine or more placements. The picked complete digit gets
                // the completed colour, the completed drawable and tag2 "completed"; other
                // complete digits change only their background and keep the text colour set above.
                boolean complete = count.getValue() >= 9;
                if(complete) {
                    TextView_Soodex button = numberButtons.get(count.getKey());
                    if(button.getTag().equals(selectedNumber)) {
                        button.setTextColor(completedColor);
                        button.setBackgroundResource(R.drawable.btn_single_number_completed);
                        button.setTag2("completed");
                    }
                    else {
                        button.setBackgroundResource(R.drawable.btn_numpad_completed);
                        button.setTag2("default");
                    }
                }
            }
        }

        for (Map.Entry<Integer, Integer> count : counts.entrySet()) {
            TextView_Soodex button = numberButtons.get(count.getKey());
            if(showCounts) {
                // The picked digit shows its plain number even with counts on. Others show text
                // such as "3\n(7)", where the part from index 2 is shrunk and recoloured.
                if(!button.getTag().equals(selectedNumber)) {
                    String text = count.getKey() + "\n" + "(" + count.getValue() + ")";
                    SpannableString span = new SpannableString(text);
                    span.setSpan(new RelativeSizeSpan(0.75f), 2, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new ForegroundColorSpan(numbersTextColor), 2, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    button.setText(span);
                } else
                    button.setText(count.getKey() + "");
            } else
                button.setText(String.valueOf(count.getKey()));
        }

        updateHintPrice();
    }

    private void updateHintPrice() {
        // The price is the difficulty's hint price times the multiplier, truncated: 7 × 0.5 gives
        // 3.5, which is shown as 3.
        double price = DifficultyLabels.getHintPrice(gameSession.getMode(), gameSession.getLevel()) * gameSession.getMultiplier();
        int priceInt = (int)price;

        TextView_Soodex tvHintPrice = (TextView_Soodex) hintLayout.findViewById(R.id.imSingleNumber_tvHintPrice);
        // A price of 0 or less shows "--" and clears the tag, so the hint click only logs; a price
        // above the coin balance is drawn in the not-enough-coins colour.
        if(priceInt > 0) {
            tvHintPrice.setText(String.valueOf(priceInt));
            hintLayout.setTag(String.valueOf(priceInt));

            if(priceInt > GameProgress.getCoins())
                tvHintPrice.setTextColor(hostContext.getResources().getColor(R.color.text_not_enough_coins));
            else {
                TypedValue out = new TypedValue();
                hostContext.getTheme().resolveAttribute(R.attr.statusBar_textColor, out, true);
                tvHintPrice.setTextColor(out.data);
            }
        }
        else {
            tvHintPrice.setText("--");
            hintLayout.setTag(null);
        }
    }

    private void loadHintLimit() {
        // The slot is a 1-based index into the four-entry buffer, so the stored slot must lie
        // between 1 and 4.
        int slot = SoodexApp.getPrefsManager().getInt("sp3", 1);
        CommonUtils.fillInts(SoodexApp.getPrefsManager().getString("sp24", "1|1|1|1"), coinsBuffer);
        int mode = coinsBuffer[slot - 1];
        // Entries up to 4 are used as they are; larger ones are reduced with
        // CommonUtils.positiveMod(mode, 4).
        if(mode <= 4)
            hintLimit = mode;
        else
            hintLimit = CommonUtils.positiveMod(mode, 4);
    }

    // Buffer filled by loadHintLimit().
    private int[] coinsBuffer = new int[4];

    @Override
    protected void refresh() {
        // A refresh only restyles; the selection stays with the board.
        refreshButtons();
    }

    @Override
    protected void applyNumber(Cell cell) {
        // Expects a non-null cell, since it is dereferenced without a check; no fixed-cell check
        // is made here.
        int value = selectedNumber;
        switch (noteMode) {
            case 0:

                if (value >= 0 && value <= 9) {
                    // A disabled digit button blocks writing that digit; the cell is cleared only
                    // if it already holds that digit, and then the switch ends.
                    if(value > 0 && !numberButtons.get(value).isEnabled()) {
                        if(value == cell.getValue())
                            gameSession.setCellValue(cell, 0);

                        break;
                    }
                    // Tapping toggles the digit: with 4 picked, a cell holding 4 gets 0 and a cell
                    // holding 7 gets 4. With clear picked, 0 is written either way.
                    value = (value == cell.getValue()) ? 0 : value;
                    gameSession.setCellValue(cell, value);
                    // Uses the session's validation mode: in mode 3 the board's wrong-value
                    // highlight follows whether the session has errors, and is switched only when
                    // it differs.
                    if(gameSession.getValidationMode() == 3) {
                        if(gameSession.hasErrors() && !board.getHighlightWrongVals()) {
                            board.setHighlightWrongVals(true);
                        } else if(!gameSession.hasErrors() && board.getHighlightWrongVals()) {
                            board.setHighlightWrongVals(false);
                        }
                    }
                }

                break;
            case 1:

                // In note mode, clear empties the note and a digit toggles its mark in the cell's
                // note.
                if (value == 0) // Empty the notes
                    gameSession.setNote(cell, CellValues.EMPTY);
                else if (value > 0 && value <= 9) // Toggle note
                    gameSession.setNote(cell, cell.getNote().toggleNumber(value));

                break;
        }
    }

    private View.OnClickListener numberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoodexApp.getSoundPlayer().playButtonClick();
            // A click only picks the digit and restyles the keys; nothing is written until
            // applyNumber runs for a cell.
            selectedNumber = (int) v.getTag();
            refreshButtons();
        }
    };

    @Override
    protected void saveState(InputStateStore.StateBundle extra) {
        // Only selectedNumber is saved, under the key "selectedNumber".
        extra.putInt("selectedNumber", selectedNumber);
    }

    @Override
    protected void restoreState(InputStateStore.StateBundle extra) {
        selectedNumber = extra.getInt("selectedNumber", 1);
        // The restored choice is drawn at once only when attached, because refreshButtons needs
        // the views from createView.
        if(isAttached())
            refreshButtons();
    }

    @Override
    public void setBlackLayerVisible(boolean visible) {
        // Before createView the overlay is null, so the request is parked; once the overlay
        // exists, any parked request is cleared and visibility is set directly.
        if (blackLayout != null) {
            pendingBlackVisible = null;
            if (visible)
                blackLayout.setVisibility(View.VISIBLE);
            else
                blackLayout.setVisibility(View.GONE);
        } else
            pendingBlackVisible = visible;
    }

    private Board.BoardChangeListener boardListener = new Board.BoardChangeListener() {
        @Override
        public void onBoardChanged() {
            // Board changes that arrive while the keypad is detached are ignored here.
            if (attached)
                refreshButtons();
        }
    };

    private Handler handler = new Handler();
}
