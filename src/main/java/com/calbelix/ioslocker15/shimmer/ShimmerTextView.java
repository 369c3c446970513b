/*
 * While shimmering is on, draws its text through a horizontal gradient: the text colour, then the
 * reflection colour in the middle, then the text colour again. The gradient is built lazily in
 * onDraw and dropped whenever the size or the reflection colour changes. ShimmerHelper moves the
 * band every frame through setGradientX, which only shifts a matrix and so avoids rebuilding the
 * shader.
 */
package com.calbelix.ioslocker15.shimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text can carry a band of the reflection colour. ShimmerHelper moves the band
 * across the text.
 */
public class ShimmerTextView extends TextView {
    private int reflectionColor = Color.WHITE;
    private boolean shimmering = false;
    private float gradientX;
    /**
     * Cached shader; null means it is rebuilt on the next draw.
     */
    private LinearGradient gradient;
    private final Matrix gradientMatrix = new Matrix();

    public ShimmerTextView(Context context) {
        super(context);
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReflectionColor(int color) {
        reflectionColor = color;
        // The colour is baked into the shader, so a colour change forces a rebuild.
        gradient = null;
        invalidate();
    }

    void setShimmering(boolean shimmering) {
        this.shimmering = shimmering;
        invalidate();
    }

    /**
     * Where the band is: from 0 (left of the text) to twice the width (past its right edge).
     */
    void setGradientX(float gradientX) {
        this.gradientX = gradientX;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient spans from -width to 0, so a new width needs a new shader.
        gradient = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shimmering && getWidth() > 0) {
            if (gradient == null) {
                int base = getCurrentTextColor();
                // The gradient covers x from -width to 0 with CLAMP, and its bright middle sits at
                // -width/2. At gradientX 0 the text draws in its own colour. Translating by width
                // moves the middle to width/2, the centre of the text, and by 2 * width moves it
                // to 1.5 * width, off the text.
                gradient = new LinearGradient(-getWidth(), 0, 0, 0,
                        new int[]{base, reflectionColor, base}, new float[]{0f, 0.5f, 1f},
                        Shader.TileMode.CLAMP);
            }
            gradientMatrix.setTranslate(gradientX, 0);
            gradient.setLocalMatrix(gradientMatrix);
            getPaint().setShader(gradient);
        } else {
            // Clearing the shader restores the plain text colour once shimmering stops.
            getPaint().setShader(null);
        }
        super.onDraw(canvas);
    }
}
