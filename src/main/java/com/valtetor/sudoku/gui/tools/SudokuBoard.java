/*
 * Renders a GameSession's board as a custom View and turns taps into selections. setGame must come
 * first: until then onDraw paints nothing, touches are ignored and updateHighlights does nothing.
 * Highlighting works in two steps. updateHighlights writes a flag on every Cell through
 * setHighlighted, based on the highlight number, and onDraw only reads those flags. So every
 * change of selection, single number, board or preference calls updateHighlights before
 * invalidate. Cell sizes come from onSizeChanged and serve both for drawing and for mapping a tap
 * to a row and column.
 */
package com.valtetor.sudoku.gui.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.Board;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.GameSession;
import com.valtetor.sudoku3.R;

/**
 * Draws the 9x9 board of the game: givens in bold in the theme's text colour, entries and notes in
 * the entry colour, wrong values in red while highlightWrongVals is on. Behind the digits it marks
 * the selected cell, its row, column and sector ("sp_g002"), the cells holding the highlight number
 * ("sp_g003") and that number in the notes ("sp_g004"). The highlight number is the digit chosen in
 * the single-number input method, or else the value of the selected cell.
 * A tap selects the cell and reports it to the listener, unless the board is read-only.
 */
public class SudokuBoard extends View {

    public interface OnCellTappedListener {
        void onCellTapped(Cell cell);
    }

    private GameSession game;
    private Cell selectedCell;
    private boolean readOnly = false;
    private boolean highlightWrongVals = true;
    private int singleNumberSelected = 0;
    // Read from the preferences by refresh().
    private boolean highlightRows = true;
    private boolean highlightNumbers = true;
    private boolean highlightNotes = true;
    private OnCellTappedListener onCellTappedListener;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int textColor;
    private final int entryColor;
    private final int invalidColor;
    private final int selectedColor;
    private final int areaColor;
    private final int sameNumberColor;
    private final float lineWidth;
    private float cellWidth;
    private float cellHeight;

    public SudokuBoard(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.statusBar_textColor, outValue, true);
        textColor = outValue.data;
        Resources res = getResources();
        entryColor = res.getColor(R.color.board_entry_text);
        invalidColor = res.getColor(R.color.board_invalid_text);
        selectedColor = res.getColor(R.color.board_selected);
        areaColor = res.getColor(R.color.board_area);
        sameNumberColor = res.getColor(R.color.board_same_number);

        lineWidth = res.getDisplayMetrics().density;
        valuePaint.setTextAlign(Paint.Align.CENTER);
        notePaint.setTextAlign(Paint.Align.CENTER);
        // Notes always use the entry colour, so only valuePaint changes from cell to cell.
        notePaint.setColor(entryColor);
    }

    public void setGame(GameSession game) {
        this.game = game;
        // The old selection belongs to the previous game's board, so it is dropped.
        selectedCell = null;
        // A change of values can add or remove cells that hold the highlight number, so the flags
        // are worked out again before the redraw.
        game.getBoard().addListener(new Board.BoardChangeListener() {
            @Override
            public void onBoardChanged() {
                updateHighlights();
                invalidate();
            }
        });
        // refresh also runs updateHighlights for the new board.
        refresh();
    }

    public void setOnCellTappedListener(OnCellTappedListener listener) {
        onCellTappedListener = listener;
    }

    public void setReadOnly(boolean readOnly) {
        // Only taps are blocked; setSelectedCell still changes the selection.
        this.readOnly = readOnly;
    }

    public void setHighlightWrongVals(boolean highlightWrongVals) {
        this.highlightWrongVals = highlightWrongVals;
        invalidate();
    }

    public boolean getHighlightWrongVals() {
        return highlightWrongVals;
    }

    /**
     * @param number The digit chosen in the single-number input method, 0 for none.
     */
    public void setSingleNumberSelected(int number) {
        // For example, 5 highlights every cell holding 5, even while a cell holding 3 is selected.
        singleNumberSelected = number;
        updateHighlights();
        invalidate();
    }

    public Cell getSelectedCell() {
        return selectedCell;
    }

    public void setSelectedCell(Cell cell) {
        selectedCell = cell;
        updateHighlights();
        invalidate();
    }

    /**
     * Reads the highlight preferences again and redraws.
     */
    public void refresh() {
        highlightRows = SoodexApp.getPrefsManager().getBoolean("sp_g002", true);
        highlightNumbers = SoodexApp.getPrefsManager().getBoolean("sp_g003", true);
        highlightNotes = SoodexApp.getPrefsManager().getBoolean("sp_g004", true);
        updateHighlights();
        invalidate();
    }

    private int getHighlightNumber() {
        if (singleNumberSelected != 0)
            return singleNumberSelected;
        // An empty selected cell has value 0, which highlights nothing.
        return selectedCell != null ? selectedCell.getValue() : 0;
    }

    /**
     * Marks highlighted the cells holding the highlight number, all others not.
     */
    private void updateHighlights() {
        if (game == null)
            return;
        int number = getHighlightNumber();
        for (int row = 0; row < 9; row++)
            for (int col = 0; col < 9; col++) {
                Cell cell = game.getBoard().getCell(row, col);
                // The flag is written for every cell, so flags left from the previous number are
                // cleared; with sp_g003 off or no number, every flag becomes false.
                cell.setHighlighted(highlightNumbers && number != 0 && cell.getValue() == number);
            }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cellWidth = w / 9f;
        cellHeight = h / 9f;
        // Cells may be wider than they are tall; sizing text on the shorter side keeps a digit
        // inside its cell, and 0.3 leaves room for three notes across.
        float cellSize = Math.min(cellWidth, cellHeight);
        valuePaint.setTextSize(cellSize * 0.7f);
        notePaint.setTextSize(cellSize * 0.3f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (game == null)
            return;

        Board board = game.getBoard();
        int number = getHighlightNumber();
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                Cell cell = board.getCell(row, col);
                float left = col * cellWidth;
                float top = row * cellHeight;

                // Backgrounds, the later ones over the earlier: row, column and sector of the
                // selection, then highlighted cells, then the selected cell.
                int background = 0;
                // This tests the same row, the same column, or the same 3x3 sector through integer
                // division. A selection at row 4, column 7 marks rows 3 to 5 within columns 6 to
                // 8, plus all of row 4 and all of column 7.
                if (highlightRows && selectedCell != null && (row == selectedCell.getRowIndex() || col == selectedCell.getColumnIndex()
                        || (row / 3 == selectedCell.getRowIndex() / 3 && col / 3 == selectedCell.getColumnIndex() / 3)))
                    background = areaColor;
                if (cell.isHighlighted())
                    background = sameNumberColor;
                if (cell == selectedCell)
                    background = selectedColor;
                // A background of 0 means none, and the view's own background shows through.
                if (background != 0) {
                    fillPaint.setColor(background);
                    canvas.drawRect(left, top, left + cellWidth, top + cellHeight, fillPaint);
                }

                if (cell.getValue() != 0) {
                    // Givens are the cells that are not editable, and they are drawn bold.
                    valuePaint.setTypeface(cell.isEditable() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
                    // A wrong value shows red whether it is a given or an entry.
                    if (highlightWrongVals && !cell.isValid())
                        valuePaint.setColor(invalidColor);
                    else
                        valuePaint.setColor(cell.isEditable() ? entryColor : textColor);
                    drawCentered(canvas, String.valueOf(cell.getValue()), left + cellWidth / 2, top + cellHeight / 2, valuePaint);
                } else if (!cell.getNote().isEmpty()) {
                    // Notes sit in a 3x3 grid inside the cell: 1 top left to 9 bottom right.
                    for (int n = 1; n <= 9; n++) {
                        if (!cell.getNote().contains(n))
                            continue;
                        // For note 6, (6-1)%3 = 2 and (6-1)/3 = 1, so it sits in the right column
                        // and the middle row of the cell's 3x3 grid.
                        float x = left + ((n - 1) % 3 + 0.5f) * cellWidth / 3;
                        float y = top + ((n - 1) / 3 + 0.5f) * cellHeight / 3;
                        if (highlightNotes && n == number) {
                            fillPaint.setColor(sameNumberColor);
                            // The radius is one sixth of the cell, half of a note slot, so the
                            // circle fills that note's slot.
                            canvas.drawCircle(x, y, Math.min(cellWidth, cellHeight) / 6, fillPaint);
                        }
                        drawCentered(canvas, String.valueOf(n), x, y, notePaint);
                    }
                }
            }
        }

        // Thin lines between cells, thick ones between sectors and around the board.
        linePaint.setColor(textColor);
        for (int i = 0; i <= 9; i++) {
            linePaint.setStrokeWidth(i % 3 == 0 ? 3 * lineWidth : lineWidth);
            linePaint.setAlpha(i % 3 == 0 ? 255 : 100);
            canvas.drawLine(i * cellWidth, 0, i * cellWidth, 9 * cellHeight, linePaint);
            canvas.drawLine(0, i * cellHeight, 9 * cellWidth, i * cellHeight, linePaint);
        }
    }

    private void drawCentered(Canvas canvas, String text, float x, float y, Paint paint) {
        // ascent is negative and descent is positive, so moving the baseline down by minus half
        // their sum puts the middle of the glyph box on y.
        canvas.drawText(text, x, y - (paint.descent() + paint.ascent()) / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here lets the touch go to other views instead.
        if (readOnly || game == null)
            return false;
        // Only the lifting finger selects, so a drag ends on the cell where the finger is
        // released.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int row = (int) (event.getY() / cellHeight);
            int col = (int) (event.getX() / cellWidth);
            if (row >= 0 && row < 9 && col >= 0 && col < 9) {
                Cell cell = game.getBoard().getCell(row, col);
                // Cells that are not selectable get no selection and no callback.
                if (cell.isSelectable()) {
                    setSelectedCell(cell);
                    if (onCellTappedListener != null)
                        onCellTappedListener.onCellTapped(cell);
                }
            }
        }
        // Taking every event, ACTION_DOWN included, is what makes Android deliver the later
        // ACTION_UP of the gesture.
        return true;
    }
}
