/*
 * Gives the custom views' styleable arrays and indices fixed names that read their values from the
 * generated R class. Each int[] is the attribute list passed to obtainStyledAttributes, and each
 * int with the same prefix is one attribute's index into the TypedArray that call returns.
 */
package com.valtetor.resources;

import com.valtetor.sudoku3.R;

/**
 * The custom views' attributes, declared in res/values/attrs.xml.
 */
public final class Attr {

    private Attr() {
    }

    public static final class Styleable {
        /**
         * These array fields hold the same array object as R.styleable, not a copy.
         */
        public static final int[] TextView_Soodex = R.styleable.TextView_Soodex;
        public static final int TextView_Soodex_typeface = R.styleable.TextView_Soodex_typeface;
        public static final int TextView_Soodex_textColor2 = R.styleable.TextView_Soodex_textColor2;
        public static final int TextView_Soodex_forceTextFit = R.styleable.TextView_Soodex_forceTextFit;
        public static final int TextView_Soodex_forceTextMultiLine = R.styleable.TextView_Soodex_forceTextMultiLine;
        public static final int TextView_Soodex_sdx_fixSizeToBackground = R.styleable.TextView_Soodex_sdx_fixSizeToBackground;

        public static final int[] Button_Soodex = R.styleable.Button_Soodex;
        public static final int Button_Soodex_typeface = R.styleable.Button_Soodex_typeface;
        public static final int Button_Soodex_textColorPressed = R.styleable.Button_Soodex_textColorPressed;
        public static final int Button_Soodex_textColorDisabled = R.styleable.Button_Soodex_textColorDisabled;
        public static final int Button_Soodex_changeSizePressed = R.styleable.Button_Soodex_changeSizePressed;
        public static final int Button_Soodex_forceTextFit = R.styleable.Button_Soodex_forceTextFit;

        public static final int[] EditText_Soodex = R.styleable.EditText_Soodex;
        public static final int EditText_Soodex_typeface = R.styleable.EditText_Soodex_typeface;

        /**
         * Neither class can be instantiated; only the static fields are for use.
         */
        private Styleable() {
        }
    }
}
