/*
 * Text view that can shrink its text to fit its box, either as single lines checked against width
 * and then line height, or as wrapped text checked against height. The box is the measured size,
 * or the background drawable's intrinsic size when fixSizeToBackground is set and that size is
 * known. Refitting is triggered from onMeasure, onTextChanged, onSizeChanged and
 * setOriginalTextSize, and each search uses originalTextSize as its upper bound. An optional
 * second color turns the text into a vertical gradient.
 */
package com.valtetor.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.valtetor.resources.Attr.Styleable;
import com.valtetor.library.TypefaceLoader;

public class TextView_Soodex extends AppCompatTextView {
	private boolean forceTextFit = false;
	private boolean forceTextMultiLine = false;
	private boolean fixSizeToBackground = false;
	/**
	 * Upper bound for every fitting search; zero means fitTextToBounds takes the current text size
	 * on its next run.
	 */
	private float originalTextSize = 0;
	/**
	 * Intrinsic size of the last background set, or zero when it was cleared.
	 */
	private int backgroundWidth;
	private int backgroundHeight;

	private String tag;

	/**
	 * Constructor method
	 */
	public TextView_Soodex(Context context, AttributeSet attributes) {
		super(context, attributes);

		// only for xml related
		TypedArray a = context.obtainStyledAttributes(attributes, Styleable.TextView_Soodex);
		String typefacePath = a.getString(Styleable.TextView_Soodex_typeface);
		String textColor2Name = a.getString(Styleable.TextView_Soodex_textColor2);
		forceTextFit = a.getBoolean(Styleable.TextView_Soodex_forceTextFit, false);
		forceTextMultiLine = a.getBoolean(Styleable.TextView_Soodex_forceTextMultiLine, false);
		fixSizeToBackground = a.getBoolean(Styleable.TextView_Soodex_sdx_fixSizeToBackground, false);
		originalTextSize = getTextSize();
		a.recycle();

		if (typefacePath != null) {
			Typeface tf = TypefaceLoader.load(context, typefacePath);
			if (tf != null) {
				setTypeface(tf);
			}
		}

		// vertical gradient from the text color to textColor2
		if (textColor2Name != null) {
			try {
				// The gradient runs from y 0 to y equal to the text size and is clamped, so text
				// below that height is drawn in textColor2.
				Shader shader = new LinearGradient(0, 0, 0, getPaint().getTextSize(), new int[]{getCurrentTextColor(), Color.parseColor(textColor2Name)}, new float[]{0, 1}, Shader.TileMode.CLAMP);
				getPaint().setShader(shader);
			} catch (Exception ignored) {
				// an invalid color leaves the plain text color
			}
		}
	}

	/**
	 * Method call on measure
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		// Width is the size the parent offers, whatever the spec mode; height is what the
		// superclass measured.
		int parentHeight = getMeasuredHeight();

		if (fixSizeToBackground) {
			if (backgroundWidth > 0 && backgroundHeight > 0) {
				parentWidth = backgroundWidth;
				parentHeight = backgroundHeight;
			}
		}

		if (forceTextFit || forceTextMultiLine) {
			String str = getText().toString();
			fitTextToBounds(str, parentWidth, parentHeight);
		}

		setMeasuredDimension(parentWidth, parentHeight);
	}

	/**
	 * Refit the text whenever it changes
	 */
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		if (forceTextFit || forceTextMultiLine) {
			// Uses the current laid-out size, which is zero before the first layout, and
			// fitTextToBounds then returns at once.
			fitTextToBounds(text.toString(), getWidth(), getHeight());
		}
	}

	/**
	 * Set background Drawable
	 */
	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
		// Drawables without an intrinsic size report -1, which the greater-than-zero checks
		// elsewhere treat like no background.
		backgroundHeight = background != null ? background.getIntrinsicHeight() : 0;
		backgroundWidth = background != null ? background.getIntrinsicWidth() : 0;
	}

	/**
	 * Set background Drawable
	 */
	@Override
	public void setBackground(Drawable background) {
		super.setBackground(background);
		backgroundHeight = background != null ? background.getIntrinsicHeight() : 0;
		backgroundWidth = background != null ? background.getIntrinsicWidth() : 0;
	}

	/**
	 * onSizeChanged
	 */
	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		if (fixSizeToBackground) {
			if (backgroundWidth > 0 && backgroundHeight > 0) {
				newWidth = backgroundWidth;
				// The background size replaces the laid-out size before the superclass and the fit
				// see it.
				newHeight = backgroundHeight;
			}
		}

		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		// Refits only when the size really changed and one of the fit modes is on.
		if ((newWidth != oldWidth || newHeight != oldHeight) && (forceTextFit || forceTextMultiLine)) {
			fitTextToBounds(getText().toString(), newWidth, newHeight);
		}
	}

	/**
	 * Set original Text Size
	 */
	public void setOriginalTextSize(float originalTextSize) {
		this.originalTextSize = originalTextSize;
		// Refits at once with the current size, whatever the fit flags say.
		fitTextToBounds(getText().toString(), getWidth(), getHeight());
	}

	/**
	 * Force to fit in defined size - if enabled
	 */
	public void setForceTextFit(boolean forceTextFit) {
		this.forceTextFit = forceTextFit;
	}

	/**
	 * Get force to fit size
	 */
	public boolean getForceTextFit() {
		return forceTextFit;
	}

	/**
	 * Set fix size to background
	 */
	public void setFixSizeToBackground(boolean fixSizeToBackground) {
		this.fixSizeToBackground = fixSizeToBackground;
	}

	/**
	 * Get fix size to background
	 */
	public boolean getFixSizeToBackground() {
		return fixSizeToBackground;
	}

	/**
	 * Local set Tag for this instance
	 */
	public void setTag2(String tag) {
		this.tag = tag;
	}

	/**
	 * Tag getter
	 */
	public String getTag2() {
		return tag;
	}

	/**
	 * Fit text to bounds
	 */
	private void fitTextToBounds(String str, int boxWidth, int boxHeight) {
		if (str == null || boxWidth <= 0) {
			return;
		}
		if (originalTextSize == 0) {
			originalTextSize = getTextSize();
		}
		float size = originalTextSize;
		if (!forceTextMultiLine) {
			// single line text fit
			int availableWidth = boxWidth - this.getPaddingLeft() - this.getPaddingRight();
			int availableHeight = boxHeight - this.getPaddingTop() - this.getPaddingBottom();
			Paint paint = new Paint();
			paint.set(this.getPaint());
			paint.setTextSize(originalTextSize);
			float textWidth = maxLineWidth(paint, str);
			// Too wide at the original size: binary search between 2px and that size for the
			// largest size whose widest line fits.
			if (textWidth >= availableWidth) {
				float lastSize = 2;

				while ((size - lastSize) > 0.5) {
					float trySize2 = (size + lastSize) / 2;
					paint.setTextSize(trySize2);
					textWidth = maxLineWidth(paint, str);
					if (textWidth >= availableWidth) {
						size = trySize2;
					} else {
						lastSize = trySize2;
					}
				}
				setTextSize(TypedValue.COMPLEX_UNIT_PX, lastSize);
			} else {
				// fits at the original size: undo an earlier shrink
				setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
			}
			// Line height is taken at the paint's last probed size, or at the original size when
			// no shrink was needed.
			Paint.FontMetrics metrics = paint.getFontMetrics();
			float lineHeight = metrics.bottom - metrics.top;
			// A line taller than the padded height starts a second search; size then holds the
			// upper bound left by the width search.
			if (availableHeight > 0 && lineHeight >= availableHeight) {
				float lastSize = 2;

				while ((size - lastSize) > 0.5) {
					float trySize2 = (size + lastSize) / 2;
					paint.setTextSize(trySize2);
					metrics = paint.getFontMetrics();
					lineHeight = metrics.bottom - metrics.top;
					if (lineHeight >= availableHeight) {
						size = trySize2;
					} else {
						lastSize = trySize2;
					}
				}
				setTextSize(TypedValue.COMPLEX_UNIT_PX, lastSize);
			}
		} else {
			// multi line text fit
			float trySize = size;
			float lastSize = 2;
			while ((trySize - lastSize) > 0.5) {
				size = (trySize + lastSize) / 2;
				// A wrapped height of -1 is treated as too tall, so the search moves toward
				// smaller sizes.
				int h = measureWrappedHeight(getText().toString(), size, boxWidth);
				if (h == -1) {
					h = boxHeight + 1;
				}
				if (h > boxHeight) {
					trySize = size;
				} else {
					lastSize = size;
				}
			}
			// setTextSize without a unit takes sp, so the found pixel size is divided by
			// scaledDensity and also by 1.4: 28px at density 2 gives 10sp, drawn at 20px.
			setTextSize(size / (getResources().getDisplayMetrics().scaledDensity * 1.4f));

		}
		// Runs after either fit mode.
		fitHeightToText(boxHeight);
	}

	/**
	 * Max line width
	 */
	private float maxLineWidth(Paint paint, String str) {
		// split drops trailing empty strings, and an empty text gives one empty line and a width
		// of 0.
		String[] lines = str.split("\n");
		float maxLineWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			float currentLineWidth = paint.measureText(lines[i]);
			if (currentLineWidth > maxLineWidth) {
				maxLineWidth = currentLineWidth;
			}
		}
		return maxLineWidth;
	}

	/**
	 * Measure wrapped height
	 */
	public int measureWrappedHeight(String source, float size, int width) {
		TextPaint p = new TextPaint();
		p.set(this.getPaint());
		p.setTextSize(size);
		int index = 0;
		int lineCount = 0;

		while (index < source.length()) {
			// Number of characters from index that fit in width; zero when not even one fits.
			int count = p.breakText(source, index, source.length(), true, width, null);
			if (count == 0) {
				// Taking the rest of the text as one line keeps the loop moving when a single
				// character is wider than the box.
				count = source.length();
			}
			int end = count + index;
			if (end < source.length()) {
				// break the line after its last space, if any
				String line = source.substring(index, end);
				int offset = line.lastIndexOf(" ") + 1;
				if (offset < line.length() && offset > 0) {
					// Moves the next line to just after the last space: for a line "hello wor"
					// ending at 9, the space is at 5 and the next line starts at 6.
					index = end - (line.length() - offset);
				} else {
					index = end;
				}
			} else {
				index = end;
			}

			lineCount++;
		}

		Rect bounds = new Rect();
		p.getTextBounds("Yy", 0, 2, bounds);
		// Adds a quarter of the height of "Yy" between lines: three lines of height 20 with
		// padding 10 and 10 give 20 + 10 + 60 = 90.
		double additionalSpace = Math.max(0, (lineCount - 1) * bounds.height() * 0.25);

		return (int) Math.floor(getPaddingTop() + getPaddingBottom() + additionalSpace + lineCount * bounds.height());
	}

	/**
	 * Fit height to text
	 */
	private void fitHeightToText(int maxHeight) {
		// Only wrap_content heights are adjusted.
		if (getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
			return;
		}
		Paint paint = new Paint();
		paint.set(this.getPaint());
		paint.setTextSize(getTextSize());
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float lineHeight = metrics.bottom - metrics.top;
		// A box shorter than one line at the current text size grows to exactly one line height.
		if (maxHeight < lineHeight) {
			setHeight((int) lineHeight);
		}

	}
}
