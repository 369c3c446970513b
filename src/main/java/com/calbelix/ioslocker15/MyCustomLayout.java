/*
 * A relative layout that draws a bitmap as its background and can darken it with a black overlay
 * whose strength follows a ratio set from outside.
 */
package com.calbelix.ioslocker15;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyCustomLayout extends RelativeLayout {
	private int lastWidth;
	private int lastHeight;
	private float ratio = 0;
	/**
	 * A tiled 10 by 10 black bitmap. It is null until setBackgroundBitmap runs, so dark paint must
	 * not be enabled before that.
	 */
	private BitmapDrawable backgroundPattern;
	private boolean darkPaintEnabled = false;

	public MyCustomLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		lastHeight = 0;
		lastWidth = 0;
	}

	public MyCustomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		lastHeight = 0;
		lastWidth = 0;
	}

	public MyCustomLayout(Context context) {
		super(context);
		lastHeight = 0;
		lastWidth = 0;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (darkPaintEnabled == true) {
			if (lastWidth != this.getWidth() || lastHeight != this.getHeight()) {
				lastWidth = this.getWidth();
				lastHeight = this.getHeight();
				backgroundPattern.setBounds(new Rect(0, 0, lastWidth, lastHeight));
			}
			// Alpha is ratio times 200, so ratio 0.5 gives 100 and ratio 1 gives 200 of 255; the
			// overlay is never fully black in the 0 to 1 range.
			backgroundPattern.setAlpha((int) (ratio * 200));
			backgroundPattern.draw(canvas);
		}
	}

	public void setBackgroundBitmap(Bitmap bitmap) {
		// Giving the layout a background also makes it draw itself, since a view group without one
		// skips onDraw.
		this.setBackgroundDrawable(new BitmapDrawable(getResources() ,bitmap));

		Paint p = new Paint();
		p.setColor(Color.BLACK);
		Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawRect(0, 0, 10, 10, p);
		backgroundPattern = new BitmapDrawable(getResources() ,b);
		backgroundPattern.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		// onDraw sets the bounds only when the size changes, so a new pattern gets the current ones
		backgroundPattern.setBounds(0, 0, lastWidth, lastHeight);
	}

	public void setEnableDarkPaint(boolean enable) {
		darkPaintEnabled = enable;
	}

	public void setRatio(float r) {
		ratio = r;
		// Forces onDraw to run again with the new overlay alpha.
		invalidate();
	}

}
