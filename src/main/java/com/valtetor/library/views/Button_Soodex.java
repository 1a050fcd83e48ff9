/*
 * Custom button that shrinks its text and its on-screen size while a finger is down, restores them
 * on release or cancel, and colors its text by state. The constructor reads the XML attributes,
 * then initStyle registers the button as its own touch listener, applies the typeface and parses
 * the pressed and disabled colors. On the first touch, captureSize records the current width and
 * height and derives the pressed size from them. applyPressedState and applyNormalState then swap
 * text size, text color and layout params; when forceTextFit is set, text size goes through
 * fitTextSize, which also runs on every size change.
 */
package com.valtetor.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valtetor.resources.Attr.Styleable;
import com.valtetor.library.TypefaceLoader;

/**
 * Custom button with size change when is clicked.
 * Also applies a custom typeface and pressed / disabled text colors.
 */
public class Button_Soodex extends Button implements View.OnTouchListener {

    private float normalTextSize = 15, pressedTextSize = 11;
    /**
     * A normalWidth of zero means no size has been captured yet; onTouch and both apply methods
     * capture it then, and setBackgroundResource resets all four to zero so the next touch
     * measures again.
     */
    private int normalWidth = 0, pressedWidth = 0, normalHeight = 0, pressedHeight = 0;
    private int normalTextColor = Color.BLACK;
    private int pressedTextColor = Color.BLACK;
    private int disabledTextColor = Color.BLACK;

    private boolean changeSizePressed = true;
    private boolean forceTextFit = false;
    /**
     * Scratch paint for fitTextSize, created only when forceTextFit is set; every caller of
     * fitTextSize checks that flag first.
     */
    private Paint paint;

    private String tag;
    private String typefacePath;
    private String textColorPressedName;
    private String textColorDisabledName;

    /**
     * Constructor method
     */
    public Button_Soodex(Context context, AttributeSet attr) {
        super(context, attr);
        // In the layout editor the attributes, typeface and colors are skipped, so the field
        // defaults stay in place.
        if (isInEditMode()) return;

        // only for xml related
        TypedArray a = context.obtainStyledAttributes(attr, Styleable.Button_Soodex);
        typefacePath = a.getString(Styleable.Button_Soodex_typeface);
        textColorPressedName = a.getString(Styleable.Button_Soodex_textColorPressed);
        textColorDisabledName = a.getString(Styleable.Button_Soodex_textColorDisabled);
        changeSizePressed = a.getBoolean(Styleable.Button_Soodex_changeSizePressed, true);
        forceTextFit = a.getBoolean(Styleable.Button_Soodex_forceTextFit, false);
        // The TypedArray must not be read after recycle, so every attribute is copied into fields
        // first.
        a.recycle();

        if (getTextSize() > 0) {
            normalTextSize = getTextSize();
            pressedTextSize = getTextSize() * 0.2f;
        }

        // init paint for size change
        if (forceTextFit) {
            paint = new Paint();
            // fitTextSize copies the live paint again on each call, so this copy only has to
            // exist; the typeface set later in initStyle is still picked up.
            paint.set(this.getPaint());
        }

        initStyle(context);
        // Applies the color for the enabled state the view was inflated with.
        setEnabledColor(this.isEnabled());
    }

    /**
     * Override setBackgroundResource - resets the captured sizes
     */
    @Override
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        normalWidth = 0;
        pressedWidth = 0;
        normalHeight = 0;
        pressedHeight = 0;
    }

    private void initStyle(Context context) {
        // setting on touch callback
        this.setOnTouchListener(this);

        // setting font style
        if (typefacePath != null && !isInEditMode()) {
            Typeface tf = TypefaceLoader.load(context, typefacePath);
            if (tf != null) {
                setTypeface(tf);
            }
        }

        // setting pressed color
        if (textColorPressedName != null && textColorPressedName != "") {
            try {
                pressedTextColor = Color.parseColor(textColorPressedName);
            } catch (Exception ex) {
                pressedTextColor = Color.BLACK;
            }
        }

        // setting disabled color
        if (textColorDisabledName != null && textColorDisabledName != "") {
            try {
                disabledTextColor = Color.parseColor(textColorDisabledName);
            } catch (Exception ex) {
                disabledTextColor = Color.BLACK;
            }
        }

        // setting normal color
        try {
            // The default color of the current color list becomes the normal color; pressed and
            // disabled stay black unless their attributes parse.
            normalTextColor = this.getTextColors().getDefaultColor();
        } catch (Exception ex) {
            normalTextColor = Color.BLACK;
        }

        // setting how much font ZOOM on touch event
        normalTextSize = this.getTextSize();
        // This runs after the constructor's own size assignment and replaces it, so pressed text
        // is 90% of the current size: 30px gives 27px.
        pressedTextSize = (float) (normalTextSize * 0.9);
    }

    /**
     * Capture size view
     */
    private void captureSize(View v) {
        normalWidth = v.getWidth();
        // Pressed size is 90% of the captured size, truncated by the int cast: a width of 200
        // gives 180, a height of 45 gives 40.
        pressedWidth = (int) (normalWidth - (normalWidth * 0.1));
        normalHeight = this.getHeight();
        pressedHeight = (int) (normalHeight - (normalHeight * 0.1));
    }


    /**
     * Override method onTouch
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (changeSizePressed) {
            if (normalWidth == 0) {

                captureSize(v);
            }

            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                applyPressedState(v);
            } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                applyNormalState(v);
            }
        }
        // Returning false leaves the event unconsumed, so the Button's own press and click
        // handling still runs.
        return false;
    }

    /**
     * Set enabled / disabled color of text
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (isShown()) {
            // Restores the normal size and color first, so a button disabled while held down does
            // not stay shrunk.
            applyNormalState(this);
        }
        setEnabledColor(enabled);
        super.setEnabled(enabled);
    }

    /**
     * On size changed
     */
    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth,
                                 int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        if (forceTextFit) {
            // Refits the unpressed text size to the new width.
            fitTextSize(newWidth, normalTextSize);
        }
    }

    private void setEnabledColor(boolean enabled) {
        if (enabled) {
            setTextColor(normalTextColor);
        } else setTextColor(disabledTextColor);
    }

    /**
     * Apply pressed state
     */
    private void applyPressedState(View v) {
        if (normalWidth == 0) {
            captureSize(v);
        }
        if (forceTextFit) {
            fitTextSize(pressedWidth, pressedTextSize);
        } else ((Button) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, pressedTextSize);

        ((Button) v).setTextColor(pressedTextColor);
        ((Button) v).setHeight(this.getHeight() - 10);
        // The view must already have layout params, which it has once it belongs to a parent.
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = pressedWidth;
        params.height = pressedHeight;
        v.setLayoutParams(params);
    }

    /**
     * Apply normal state
     */
    private void applyNormalState(View v) {
        if (normalWidth == 0) {
            captureSize(v);
        }
        if (forceTextFit) {
            fitTextSize(normalWidth, normalTextSize);
        } else ((Button) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);

        ((Button) v).setTextColor(normalTextColor);
        ((Button) v).setHeight(this.getHeight() + 10);
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = normalWidth;
        params.height = normalHeight;
        v.setLayoutParams(params);
    }

    /**
     * Set `text_size` to fit button width
     */
    private void fitTextSize(int newWidth, float textSize) {
        // With no text or no width yet there is nothing to measure, and the current text size is
        // kept.
        if (getText() == null || newWidth <= 0) {
            return;
        }
        int availableWidth = newWidth - this.getPaddingLeft() - this.getPaddingRight();

        paint.set(this.getPaint());
        paint.setTextSize(textSize);

        float measuredWidth = paint.measureText(getText().toString());
        // Text too wide at the requested size: binary search between 2px and that size for the
        // largest size that fits.
        if (measuredWidth >= availableWidth) {
            float trySize = textSize;
            float lastSize = 2;

            // The search stops once the range is 0.5px or narrower; with textSize 30 the first
            // probe is 16, and if 16 fits the next probe is 23.
            while ((trySize - lastSize) > 0.5) {
                float size = (trySize + lastSize) / 2;
                paint.setTextSize(size);
                measuredWidth = paint.measureText(getText().toString());

                if (measuredWidth >= availableWidth) {
                    trySize = size;
                } else {
                    lastSize = size;
                }
            }
            // lastSize is always a size that measured narrower than the available width, or the
            // 2px floor.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, lastSize);
        } else if (this.getTextSize() != paint.getTextSize()) {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());
        }
    }

    /**
     * Local set Tag for this instance
     */
    public void setTag2(String tag) {
        // Stored apart from View's own tag, so setTag and getTag are unaffected.
        this.tag = tag;
    }

    /**
     * Tag getter
     */
    public String getTag2() {
        return tag;
    }
}
