/*
 * EditText that, outside the layout editor, reads a typeface attribute from XML and applies the
 * face TypefaceLoader returns, keeping the default face when none loads, and carries a string tag
 * apart from View's own tag.
 */
package com.valtetor.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.valtetor.resources.Attr.Styleable;
import com.valtetor.library.TypefaceLoader;

/**
 * EditText with a custom typeface
 */
public class EditText_Soodex extends EditText {


	private String tag;

	/**
	 * Constructor method
	 */
	public EditText_Soodex(Context context, AttributeSet attr) {
		super(context, attr);
		// In the layout editor the typeface attribute is not read at all.
		if (isInEditMode()) return;

		// only for xml related
		TypedArray a = context.obtainStyledAttributes(attr, Styleable.EditText_Soodex);
		String typefacePath = a.getString(Styleable.EditText_Soodex_typeface);
		a.recycle();

		if (typefacePath != null) {
			Typeface tf = TypefaceLoader.load(context, typefacePath);
			if (tf != null) {
				setTypeface(tf);
			}
		}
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
}
