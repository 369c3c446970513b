package com.calbelix.ioslocker15;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference that shows the chosen colour as a swatch; PreferencesFragment opens the picker.
 */
public class ColorPickerPreference extends Preference {

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows color as the row's swatch.
     */
    public void setColor(int color) {
        int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
        GradientDrawable swatch = new GradientDrawable();
        swatch.setColor(color);
        swatch.setStroke(1, Color.GRAY);
        swatch.setSize(size, size);
        setIcon(swatch);
    }
}
