/*
 * Draws a gauge as a thick, round-capped arc: a faint full-length track, then a solid arc over it
 * whose length is proportional to progress. Both paints share one colour from the theme, and
 * onDraw recomputes the square bounds from the current size and padding on every draw.
 */
package com.valtetor.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An open arc (270 degrees, gap at the bottom) filled clockwise in proportion to the progress,
 * 0 to 100. The colour is the theme's primary text colour; the unfilled part is a faint track.
 */
public class ArcProgress_Soodex extends View {
	/**
	 * Angles run clockwise from three o'clock, so the arc starts at lower left, and 135 + 270 ends
	 * at 45 degrees, lower right.
	 */
	private static final float START_ANGLE = 135f;
	private static final float SWEEP_ANGLE = 270f;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcBounds = new RectF();
	private int progress = 0;

	public ArcProgress_Soodex(Context context, AttributeSet attributes) {
		super(context, attributes);

		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		int color = a.getColor(0, 0xFF000000);
		a.recycle();

		// Eight density-independent pixels, e.g. 16 px at density 2.
		float strokeWidth = 8f * getResources().getDisplayMetrics().density;
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setColor(color);
		// Copies style, cap, width and colour; only the alpha differs, 60 of 255.
		trackPaint.set(progressPaint);
		trackPaint.setAlpha(60);
	}

	/**
	 * @param progress 0 to 100.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The arc keeps a square inside the padding, centred, with room for half the stroke.
		float inset = progressPaint.getStrokeWidth() / 2f;
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: a 200 x 100 view without padding at density 2 gives inset 8, size 84, left 58,
		// top 8.
		float size = Math.min(width, height) - 2 * inset;
		float left = getPaddingLeft() + (width - size) / 2f;
		float top = getPaddingTop() + (height - size) / 2f;
		arcBounds.set(left, top, left + size, top + size);

		canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
		// Progress 50 sweeps 135 degrees, ending straight up; at 0 only the track is drawn.
		if (progress > 0)
			canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE * progress / 100f, false, progressPaint);
	}
}
