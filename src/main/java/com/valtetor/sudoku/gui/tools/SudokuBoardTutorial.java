/*
 * Shows a fixed puzzle one tutorial step at a time. setTutorialStep resets the digits from PUZZLE
 * and clears every mark, then sets the step's masks, selected cell and notes flag, and may copy
 * parts of SOLUTION over the digits. onDraw then paints only from that state. Cells are indexed 0
 * to 80 row by row, and each mask holds one bit per row, column or region number. Givens are told
 * from entries by PUZZLE, not by digits, so cells filled in from SOLUTION draw in the entry
 * colour.
 */
package com.valtetor.sudoku.gui.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.valtetor.sudoku3.R;

/**
 * The example board of the tutorial: one puzzle, drawn for each step with the rows, columns and
 * regions the step's text speaks of in R.color.tutorial_rows, tutorial_cols and tutorial_regions,
 * and the cell it points at in the selected colour. No input.
 * Step 1: a row, a column and a region. 2: the givens. 3: a row, a column and a region completed.
 * 4: an empty cell selected. 5: the 8 in row 3 and in columns 4 and 5 leave one cell of the top
 * middle region for an 8. 6: a region missing only its centre. 7: the row, column and region of a
 * cell they leave a single number for (7). 8: the notes of a cell, the numbers its row, column and
 * region leave open. 9 (the board is hidden there): the givens.
 */
public class SudokuBoardTutorial extends View {

    /**
     * 81 digits, row by row; '0' is an empty cell.
     */
    private static final String PUZZLE = "530070000600195000098000060800060003400803001700020006060000280000419005000080079";
    /**
     * Read only by fillMarked, at the same indexes as PUZZLE.
     */
    private static final String SOLUTION = "534678912672195348198342567859761423426853791713924856961537284287419635345286179";

    private final int[] digits = new int[81];
    // Bit n set: row, column or region n (regions left to right, top to bottom) is marked.
    private int rowsMask;
    private int colsMask;
    private int regionsMask;
    /**
     * Index 0 to 80 of the cell drawn in backgroundColorSelected; -1 for none.
     */
    private int selected = -1;
    private boolean showNotes = false;
    /**
     * This stays 0 until setBackgroundColorSelected runs, so until then the selection is drawn
     * fully transparent.
     */
    private int backgroundColorSelected;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int textColor;
    private final int entryColor;
    private final int rowsColor;
    private final int colsColor;
    private final int regionsColor;

    public SudokuBoardTutorial(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.statusBar_textColor, outValue, true);
        textColor = outValue.data;
        entryColor = getResources().getColor(R.color.board_entry_text);
        rowsColor = getResources().getColor(R.color.tutorial_rows);
        colsColor = getResources().getColor(R.color.tutorial_cols);
        regionsColor = getResources().getColor(R.color.tutorial_regions);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setTutorialStep(1);
    }

    public void setBackgroundColorSelected(int color) {
        backgroundColorSelected = color;
        invalidate();
    }

    /**
     * @param step 1 to 9; any other step shows the givens only.
     */
    public void setTutorialStep(int step) {
        // Each step starts from the bare puzzle, so steps can be shown in any order without digits
        // or marks left over.
        for (int i = 0; i < 81; i++)
            digits[i] = PUZZLE.charAt(i) - '0';
        rowsMask = 0;
        colsMask = 0;
        regionsMask = 0;
        selected = -1;
        showNotes = false;

        switch (step) {
            case 1:
                rowsMask = 1 << 1;
                colsMask = 1 << 7;
                // Bits 1, 7 and 6 mark row 1, column 7 and the bottom left region.
                regionsMask = 1 << 6;
                break;
            case 3:
                rowsMask = 1;
                colsMask = 1 << 8;
                regionsMask = 1 << 6;
                // fillMarked must run after the masks are set, since it reads them; here row 0,
                // column 8 and region 6 are completed.
                fillMarked();
                break;
            case 4:
                selected = 2;
                break;
            case 5:
                rowsMask = 1 << 2;
                colsMask = (1 << 3) | (1 << 4);
                // Index 5 is row 0, column 5, inside region 1 at the top middle.
                selected = 5;
                break;
            case 6:
                regionsMask = 1 << 4;
                fillMarked();
                // Index 40 is the centre cell (row 4, column 4) of region 4; it is cleared after
                // fillMarked, so the region lacks just that cell.
                selected = 40;
                digits[selected] = 0;
                break;
            case 7:
                // Index 59 is row 6, column 5, and regionOf(59) = 2*3 + 5/3 = 7, the region marked
                // below.
                selected = 6 * 9 + 5;
                rowsMask = 1 << 6;
                colsMask = 1 << 5;
                regionsMask = 1 << 7;
                break;
            case 8:
                selected = 2;
                rowsMask = 1;
                colsMask = 1 << 2;
                regionsMask = 1;
                // onDraw lists the notes for index 2 through isTaken; row 0, column 2 and region 0
                // are the units they come from.
                showNotes = true;
                break;
        }
        invalidate();
    }

    private static int regionOf(int index) {
        // index/27 gives the band of three rows and (index%9)/3 the stack of three columns; for
        // example, index 40 gives 1*3 + 1 = 4.
        return (index / 27) * 3 + (index % 9) / 3;
    }

    private boolean isMarked(int mask, int unit) {
        // unit must be 0 to 8; the masks use only bits 0 to 8.
        return (mask & (1 << unit)) != 0;
    }

    /**
     * Completes the marked rows, columns and regions from the solution.
     */
    private void fillMarked() {
        for (int i = 0; i < 81; i++)
            if (isMarked(rowsMask, i / 9) || isMarked(colsMask, i % 9) || isMarked(regionsMask, regionOf(i)))
                digits[i] = SOLUTION.charAt(i) - '0';
    }

    /**
     * Whether the number is in the row, column or region of the cell.
     */
    private boolean isTaken(int index, int number) {
        // This scans all 81 cells. The cell itself never matches, because it is empty whenever
        // notes are drawn and number is 1 to 9.
        for (int i = 0; i < 81; i++)
            if (digits[i] == number && (i / 9 == index / 9 || i % 9 == index % 9 || regionOf(i) == regionOf(index)))
                return true;
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / 9f;
        float cellHeight = getHeight() / 9f;
        float cellSize = Math.min(cellWidth, cellHeight);

        for (int i = 0; i < 81; i++) {
            float left = (i % 9) * cellWidth;
            float top = (i / 9) * cellHeight;
            // Translucent layers, so a cell in two marked units shows both colours.
            int[] layers = {isMarked(regionsMask, regionOf(i)) ? regionsColor : 0, isMarked(colsMask, i % 9) ? colsColor : 0,
                    isMarked(rowsMask, i / 9) ? rowsColor : 0};
            for (int color : layers) {
                if (color == 0)
                    continue;
                fillPaint.setColor(color);
                // The alpha is set after setColor, which replaces it, so each layer is drawn at 90
                // of 255.
                fillPaint.setAlpha(90);
                canvas.drawRect(left, top, left + cellWidth, top + cellHeight, fillPaint);
            }
            if (i == selected) {
                // setColor brings back the selected colour's own alpha, so this layer is not
                // forced to be translucent.
                fillPaint.setColor(backgroundColorSelected);
                canvas.drawRect(left, top, left + cellWidth, top + cellHeight, fillPaint);
            }

            if (digits[i] != 0) {
                boolean given = PUZZLE.charAt(i) != '0';
                textPaint.setTypeface(given ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                textPaint.setColor(given ? textColor : entryColor);
                textPaint.setTextSize(cellSize * 0.7f);
                drawCentered(canvas, String.valueOf(digits[i]), left + cellWidth / 2, top + cellHeight / 2);
            } else if (showNotes && i == selected) {
                textPaint.setTypeface(Typeface.DEFAULT);
                textPaint.setColor(entryColor);
                textPaint.setTextSize(cellSize * 0.3f);
                for (int n = 1; n <= 9; n++)
                    if (!isTaken(i, n))
                        drawCentered(canvas, String.valueOf(n), left + ((n - 1) % 3 + 0.5f) * cellWidth / 3, top + ((n - 1) / 3 + 0.5f) * cellHeight / 3);
            }
        }

        // Sector lines and the frame are 3 dp and opaque; the other lines are 1 dp and faint.
        float lineWidth = getResources().getDisplayMetrics().density;
        linePaint.setColor(textColor);
        for (int i = 0; i <= 9; i++) {
            linePaint.setStrokeWidth(i % 3 == 0 ? 3 * lineWidth : lineWidth);
            linePaint.setAlpha(i % 3 == 0 ? 255 : 100);
            canvas.drawLine(i * cellWidth, 0, i * cellWidth, 9 * cellHeight, linePaint);
            canvas.drawLine(0, i * cellHeight, 9 * cellWidth, i * cellHeight, linePaint);
        }
    }

    private void drawCentered(Canvas canvas, String text, float x, float y) {
        canvas.drawText(text, x, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
