/*
 * Provides a nine-digit keypad with clear, notes-toggle and hint controls that writes straight
 * into the selected cell. createView tags each digit button with its digit and the clear button
 * with 0, and routes all of them to one click listener. Depending on noteMode, that listener
 * either toggles a note or sets the cell value through GameSession. updateNumbers restyles the
 * keys from the theme, the mode and the board's number counts; it runs on board changes, note
 * toggles, refresh, restoreState and showCounts changes. selectedCell follows onCellSelected and
 * refresh, and the hint price is kept in the hint layout's tag.
 */
package com.valtetor.sudoku.gui.inputmethod;

import android.content.Context;
import android.content.res.Resources;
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

public class NumpadInputMethod extends InputMethod {

    private ImageButton clearButton;
    private ImageButton switchNoteButton;
    private RelativeLayout hintLayout;
    private FrameLayout blackLayout;
    /**
     * Holds a visibility request made before createView built the overlay; null means no request
     * is waiting.
     */
    private Boolean pendingBlackVisible;
    /**
     * Maps each digit 1 to 9 to its button; each button's tag holds the same digit for the click
     * listener.
     */
    private Map<Integer, TextView_Soodex> numberButtons;
    /**
     * When true, the board redraws after every accepted value or note entry.
     */
    private boolean refreshOnInput = true;
    /**
     * Turns on the completed style for digits placed nine or more times; only then is each
     * button's tag2 rewritten.
     */
    private boolean highlightCompleted = true;
    private boolean showCounts = false;
    // 0 until loaded from the preferences
    private int validationMode = 0;
    /**
     * Background drawable for the digit and clear buttons, chosen by noteMode in updateNumbers.
     */
    private int buttonBackground = 0;
    /**
     * Becomes true once the stored tutorial flag reads true, and from then on the preference is no
     * longer read on switches to note mode.
     */
    private boolean tutorialShown = false;
    /**
     * Cell the keypad writes into; set by onCellSelected and refresh, and may be null.
     */
    private Cell selectedCell;

    public boolean isRefreshOnInput() {
        return refreshOnInput;
    }

    public void setRefreshOnInput(boolean refreshOnInput) {
        this.refreshOnInput = refreshOnInput;
    }

    public void setHighlightCompleted(boolean highlightCompleted) {
        this.highlightCompleted = highlightCompleted;
    }

    /**
     * Redraws at once only when attached, because updateNumbers uses the buttons built by
     * createView.
     */
    public void setShowCounts(boolean showCounts) {
        this.showCounts = showCounts;
        if (isAttached())
            updateNumbers();
    }

    @Override
    protected void attach(Context host, IMControlPanel controlPanel, GameSession gameSession, SudokuBoard board) {
        // Registers boardListener on the session's board, so counts and button styles follow every
        // board change.
        super.attach(host, controlPanel, gameSession, board);
        gameSession.getBoard().addListener(boardListener);
    }

    @Override
    protected View createView(Context host) {
        LayoutInflater vi = (LayoutInflater)hostContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = vi.inflate(R.layout.im_numpad, null);

        numberButtons = new HashMap<Integer, TextView_Soodex>();
        numberButtons.put(1, (TextView_Soodex)view.findViewById(R.id.imNumpad_btn1));
        numberButtons.put(2, (TextView_Soodex)view.findViewById(R.id.imNumpad_btn2));
        numberButtons.put(3, (TextView_Soodex)view.findViewById(R.id.imNumpad_btn3));
        numberButtons.put(4, (TextView_Soodex)view.findViewById(R.id.imNumpad_btn4));
        numberButtons.put(5, (TextView_Soodex)view.findViewById(R.id.imNumpad_btn5));
        numberButtons.put(6, (TextView_Soodex)view.findViewById(R.id.imNumpad_btn6));
        numberButtons.put(7, (TextView_Soodex)view.findViewById(R.id.imNumpad_btn7));
        numberButtons.put(8, (TextView_Soodex)view.findViewById(R.id.imNumpad_btn8));
        numberButtons.put(9, (TextView_Soodex)view.findViewById(R.id.imNumpad_btn9));

        // The shared listener later unboxes this tag as the value to enter; the clear button is
        // read the same way with its tag 0.
        for (Integer number : numberButtons.keySet()) {
            TextView_Soodex button = numberButtons.get(number);
            button.setTag(number);
            button.setOnClickListener(numberClickListener);
        }


        clearButton = (ImageButton) view.findViewById(R.id.imNumpad_btnclear);
        clearButton.setTag(0);
        clearButton.setOnClickListener(numberClickListener);


        switchNoteButton = (ImageButton) view.findViewById(R.id.switch_num_note);
        switchNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundPlayer().playButtonClick();
                // Flips between value entry (0) and note entry (1), stores the choice, then
                // restyles the keys for the new mode.
                noteMode = (noteMode == 0) ? 1 : 0;
                SoodexApp.getPrefsManager().putInt("sp_im001", noteMode);
                updateNumbers();
                if(noteMode == 1 && !tutorialShown) {
                    // Until the flag reads true, it is re-read on each switch into note mode, and
                    // tutorial 3 is requested every time it is still false.
                    tutorialShown = SoodexApp.getPrefsManager().getBoolean("tut_002", false);
                    if(!tutorialShown)
                        controlPanel.showTutorial(3);
                }
            }
        });

        hintLayout = (RelativeLayout) view.findViewById(R.id.imNumpad_layHint);
        hintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    // The tag is the whole-number price string written by updateHintPrice; a null
                    // tag means no priced hint is offered.
                    int price = Integer.valueOf(v.getTag().toString());
                    if (price > 0) {
                        SoodexApp.getSoundPlayer().playButtonClick();
                        // Only a selectable, non-fixed cell is passed. Otherwise null goes to
                        // giveHint. The board selects the hinted cell; the field selectedCell is
                        // left unchanged.
                        Cell cell = (selectedCell != null && selectedCell.isSelectable() && selectedCell.isEditable()) ? selectedCell : null;
                        Cell hintedCell = gameSession.giveHint(cell, price);
                        if (hintedCell != null) {
                            SoodexApp.getSoundPlayer().playHint();
                            // Moves the board selection to the hinted cell, which may differ from
                            // the cell passed in.
                            board.setSelectedCell(hintedCell);
                        }
                    } else
                        SoodexApp.logException(new NumberFormatException("Price below 0!"));
                } else
                    SoodexApp.logException(new NumberFormatException("Price NULL!"));
            }
        });

        // Sets the first price label and hint tag before the view is returned.
        updateHintPrice();

        blackLayout = (FrameLayout) view.findViewById(R.id.imNumpad_layBlack);
        blackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swallows clicks on the overlay.
            }
        });

        // Applies a visibility request that arrived while the overlay did not yet exist.
        if(pendingBlackVisible != null)
            setBlackLayerVisible(pendingBlackVisible);

        return view;
    }


    /**
     * The keypad keeps no per-instance state to save; restoreState only redraws.
     */
    @Override
    protected void saveState(InputStateStore.StateBundle extra) {

    }

    @Override
    protected void refresh() {
        // Restyles the buttons first, then takes the board's current selection, so the next input
        // goes to that cell.
        updateNumbers();
        selectedCell = board.getSelectedCell();
    }

    @Override
    protected void onCellSelected(Cell cell) {
        selectedCell = cell;
        // A fixed cell holding no digit from 1 to 9 loses its highlight; editable cells and fixed
        // cells with a digit keep theirs.
        if(selectedCell != null && !selectedCell.isEditable() && (selectedCell.getValue() < 1 || selectedCell.getValue() > 9)) {
            selectedCell.setHighlighted(false);
        }
    }

    private void updateNumbers() {
        // Passes 0 to the board, meaning no single digit is picked, because this keypad writes
        // into the selected cell.
        board.setSingleNumberSelected(0);

        // These resource colours are the note-mode defaults; value mode replaces them with theme
        // values.
        int textColor = hostContext.getResources().getColor(R.color.btnNumbers_notes_textColor);
        int numbersTextColor = hostContext.getResources().getColor(R.color.btnNumbers_notes_showNumbers_textcolor);
        int shadowColor = hostContext.getResources().getColor(R.color.btnNumbers_notes_shadowColor);

        TypedValue outValue = new TypedValue();
        Resources.Theme theme = hostContext.getTheme();
        // Only modes 0 and 1 are handled; any other noteMode keeps the previous icon and
        // buttonBackground.
        switch (noteMode) {
            case 0: // values
                theme.resolveAttribute(R.attr.keyboard_icon_notes_disabled, outValue, true);
                switchNoteButton.setImageResource(outValue.resourceId);

                theme.resolveAttribute(R.attr.keyboard_background_numpad, outValue, true);
                buttonBackground = outValue.resourceId;

                theme.resolveAttribute(R.attr.statusBar_textColor, outValue, true);
                textColor = outValue.data;

                theme.resolveAttribute(R.attr.keyboard_showNumbers_textColor, outValue, true);
                numbersTextColor = outValue.data;

                theme.resolveAttribute(R.attr.keyboard_shadowColor, outValue, true);
                shadowColor = outValue.data;

                break;
            case 1: // notes
                theme.resolveAttribute(R.attr.keyboard_icon_notes, outValue, true);
                switchNoteButton.setImageResource(outValue.resourceId);
                buttonBackground = R.drawable.btn_numpad_notes;
                break;
        }


        // Counts come from the session's board, and each key is looked up in numberButtons to find
        // its button.
        Map<Integer, Integer> counts = gameSession.getBoard().getNumberCounts();
        if(highlightCompleted) {
            int completedColor = hostContext.getResources().getColor(R.color.im_number_button_completed_text);
            // Highlight completed numbers...
            for (Map.Entry<Integer, Integer> count : counts.entrySet()) {
                // Nine or more placements mark a digit complete. Tag2 "completed" is what blocks
                // entering that digit when validationMode is 1.
                boolean complete = count.getValue() >= 9;
                TextView_Soodex button = numberButtons.get(count.getKey());
                if(complete) {
                    button.setTextColor(completedColor);
                    button.setBackgroundResource(R.drawable.btn_numpad_completed);
                    button.setTag2("completed");
                } else{
                    // Incomplete digits return to the mode colours, so a digit that drops below
                    // nine loses the completed look on the next update.
                    button.setTextColor(textColor);
                    button.setBackgroundResource(buttonBackground);
                    button.setTag2("default");
                }
                button.setShadowLayer(3f, 2f, 2f, shadowColor);
            }
        }

        for (Map.Entry<Integer, Integer> count : counts.entrySet()) {
            TextView_Soodex button = numberButtons.get(count.getKey());
            if(showCounts) {
                // For key 5 with count 3 the text is "5\n(3)". The spans start at index 2, after
                // the digit and the newline, so only "(3)" shrinks to 0.75 size and takes the
                // count colour.
                String text = count.getKey() + "\n" + "(" + count.getValue() + ")";
                SpannableString span = new SpannableString(text);
                span.setSpan(new RelativeSizeSpan(0.75f), 2, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(numbersTextColor), 2, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                button.setText(span);
            } else
                button.setText(String.valueOf(count.getKey()));
        }

        // The clear button follows the mode background but never gets the completed look.
        clearButton.setBackgroundResource(buttonBackground);

        // The price is recomputed on every restyle, so its colour tracks the current coin balance.
        updateHintPrice();
    }

    private void updateHintPrice() {
        // The price is the difficulty's hint price times the session multiplier, truncated by the
        // int cast: 10 × 1.5 gives 15, and 7 × 0.5 gives 3.5, which becomes 3.
        double price = DifficultyLabels.getHintPrice(gameSession.getMode(), gameSession.getLevel()) * gameSession.getMultiplier();
        int priceInt = (int)price;

        TextView_Soodex tvHintPrice = (TextView_Soodex) hintLayout.findViewById(R.id.imNumpad_tvHintPrice);
        // A positive price is also stored as the hint layout's tag for its click listener. A price
        // of 0 or less shows "--" and clears the tag, so a click then only logs.
        if(priceInt > 0) {
            tvHintPrice.setText(String.valueOf(priceInt));
            hintLayout.setTag(String.valueOf(priceInt));

            // The not-enough-coins colour is used only when the price exceeds the balance; an
            // equal balance counts as enough.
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

    @Override
    protected void restoreState(InputStateStore.StateBundle extra) {
        if(isAttached())
            updateNumbers();
    }

    private View.OnClickListener numberClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SoodexApp.getSoundPlayer().playButtonClick();
            // The tag is 1 to 9 for a digit button and 0 for the clear button.
            int value = (int) v.getTag();

            Cell cell = selectedCell;

            // Loaded from preferences with default 1 on the first click; while the stored value is
            // 0 it is read again on each click.
            if(validationMode == 0)
                validationMode = SoodexApp.getPrefsManager().getInt("sp16b", 1);

            // With validationMode 1, fixed cells ignore all input. Other modes pass them on to
            // the session.
            if(cell != null && !(validationMode == 1 && !cell.isEditable())) {
                switch (noteMode) {
                    case 1:
                        if (value == 0) // Empty the notes
                            gameSession.setNote(cell, CellValues.EMPTY);
                        else if (value > 0 && value <= 9)// Toggle note
                            gameSession.setNote(cell, cell.getNote().toggleNumber(value));

                        if (isRefreshOnInput())
                            board.refresh();

                        break;
                    case 0:

                        boolean completed = false;
                        // validationMode 1 keeps a completed digit out. Value 0 from the clear
                        // button always goes through.
                        if(validationMode == 1 && value >= 1 && value <= 9) {
                            // Depends on tag2 as last written by updateNumbers, which rewrites it
                            // only while highlightCompleted is true.
                            completed = ((TextView_Soodex) v).getTag2().equalsIgnoreCase("completed");
                        }
                        if(value >= 0 && value <=9 && !completed) {
                            gameSession.setCellValue(cell, value);
                            // Checks the session's own validation mode, not the validationMode
                            // field. In mode 3 the board's wrong-value highlight is switched to
                            // match whether the session has errors, and only when it differs.
                            if(gameSession.getValidationMode() == 3) {
                                if (gameSession.hasErrors() && !board.getHighlightWrongVals()) {
                                    board.setHighlightWrongVals(true);
                                } else if (!gameSession.hasErrors() && board.getHighlightWrongVals()) {
                                    board.setHighlightWrongVals(false);
                                }
                            }

                            if (isRefreshOnInput())
                                board.refresh();

                        }
                        break;
                }
            }
        }
    };

    private Board.BoardChangeListener boardListener = new Board.BoardChangeListener() {
        @Override
        public void onBoardChanged() {
            // Board changes that arrive while the keypad is detached are ignored here.
            if(attached)
                updateNumbers();
        }
    };

    @Override
    public void setBlackLayerVisible(boolean visible) {
        // Before createView the overlay is null, so the request is parked. Once the overlay
        // exists, any parked request is cleared and visibility is set directly; GONE also frees
        // the layout space.
        if (blackLayout != null) {
            pendingBlackVisible = null;
            if (visible)
                blackLayout.setVisibility(View.VISIBLE);
            else
                blackLayout.setVisibility(View.GONE);
        } else
            pendingBlackVisible = visible;
    }

    private int scratchBuffer[] = new int[4];

}
