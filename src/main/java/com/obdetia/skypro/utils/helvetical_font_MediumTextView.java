/*
 * Text view that draws its text with the medium Helvetica face from the app's assets; every
 * constructor, whether called from code or XML inflation, applies it.
 */
package com.obdetia.skypro.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class helvetical_font_MediumTextView extends TextView {
    public helvetical_font_MediumTextView(Context context)
    {
        super(context);
        setType(context);
    }
    public helvetical_font_MediumTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setType(context);
    }
    public helvetical_font_MediumTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setType(context);
    }
    private void setType(Context context)
    {
        // Loads the font from the application's assets on each construction, so each instance
        // builds its own Typeface; the file must exist in assets.
        Typeface customFont = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                "HelveticaNeueLTPro-Md.otf");
        setTypeface(customFont);
    }
}
