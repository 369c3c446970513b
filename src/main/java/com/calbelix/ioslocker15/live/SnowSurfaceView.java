/*
 * Animates falling snow on a transparent surface drawn above the window. init takes its size from
 * the display, loads five flake bitmaps from assets and fills five flake lists of equal length.
 * setPause(false) starts drawLoop on a single-thread scheduler, and each frame it clears the
 * canvas, then draws and moves every flake while holding lock. Pausing, stopSnowing, the back key
 * and surfaceDestroyed all end the loop by clearing running. surfaceDestroyed also recycles the
 * bitmaps, and surfaceCreated reloads them.
 */
package com.calbelix.ioslocker15.live;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.calbelix.ioslocker15.App;
import com.calbelix.ioslocker15.utils.AppLog;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SnowSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {
	Context context;
	SurfaceHolder holder;
	/**
	 * The bounds come from the display metrics at init, not from the surface size, since
	 * surfaceChanged ignores its width and height.
	 */
	float screenHeight, screenWidth;
	RectF screenRect;
	Paint paint;

	/**
	 * This is a scratch field shared by drawFlakes and updateFlakes, which both run inside the
	 * same frame on the drawing thread.
	 */
	Snowflake currentFlake;
	Random random;
	ScheduledExecutorService scheduler;

	Canvas canvas;
	Bitmap[] bitmaps;
	/**
	 * Each list holds exactly particleCount flakes, and index i is visited in every list, so
	 * particleCount must not change after createFlakes.
	 */
	ArrayList<Snowflake> largeFlakes, smallFlakes, mediumFlakes, xlFlakes, xxlFlakes;
	int frameDelay;
	int particleCount = 25;

	boolean running;
	boolean paused = false;

	Runnable drawLoop = new Runnable() {

		@Override
		public void run() {
			// The frame delay ramps down each time the loop starts: the sleeps are 75, 60, 45, 30
			// and then 15 ms for every later frame.
			frameDelay = 90;
			while (running) {
				canvas = holder.lockCanvas();
				if (canvas != null) {
					// The lock makes surfaceDestroyed wait until a frame stops reading the flake
					// bitmaps before it recycles them.
					synchronized (lock) {
						drawFlakes(canvas);
						updateFlakes();
					}
				}
				try {
					if (frameDelay > 15) {
						frameDelay -= 15;
					}
					if (frameDelay < 15) {
						frameDelay = 15;
					}

					Thread.sleep(frameDelay);

				} catch (InterruptedException e) {
					e.printStackTrace();
					// shutdownNow ends this loop, also when setPause(false) replaces it
					return;
				} finally {
					// The finally block posts the locked canvas even when the sleep is
					// interrupted, so the surface is not left locked.
					if (canvas != null) {
						holder.unlockCanvasAndPost(canvas);
					}
				}

			}
		}
	};

	Thread renderThread;
	volatile boolean ready = false;

	public SnowSurfaceView(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		init(context);
	}

	public SnowSurfaceView(Context context) {
		super(context);
		this.context = context;
		init(context);
	}

	void init(Context context) {
		Log.i("create snow", "create snow");
		lock = new Object();
		// With the default preference of 0.8, round(0.8 * 25) gives 20 flakes per list, which is
		// 100 flakes in all.
		particleCount = Math.round(App.getPreferences().getFloat("preference_particles", 0.8f) * particleCount);
		running = true;
		random = new Random();
		bitmaps = new Bitmap[5];
		largeFlakes = new ArrayList<>();
		smallFlakes = new ArrayList<>();
		mediumFlakes = new ArrayList<>();
		xlFlakes = new ArrayList<>();
		xxlFlakes = new ArrayList<>();
		holder = getHolder();
		holder.addCallback(this);
		// The translucent format together with Z-order on top lets the snow show over the window
		// below wherever the canvas is cleared.
		holder.setFormat(PixelFormat.TRANSLUCENT);
		setFocusable(true);
		setZOrderOnTop(true);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		screenRect = new RectF(0, 0, screenWidth, screenHeight);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		loadBitmaps();
		createFlakes();
		// The thread wraps this view's own run() loop.
		renderThread = new Thread(this);
	}

	/**
	 * 加载snowflake bitmap
	 */
	void loadBitmaps() {
		try {
			AssetManager am = getResources().getAssets();
			// The slot order is l, s, m, xl, xxl; if an asset fails to load, that slot and every
			// later one stay null.
			bitmaps[0] = BitmapFactory.decodeStream(am
					.open("imgs/snows/snowflake_l.png"));
			bitmaps[1] = BitmapFactory.decodeStream(am
					.open("imgs/snows/snowflake_s.png"));
			bitmaps[2] = BitmapFactory.decodeStream(am
					.open("imgs/snows/snowflake_m.png"));
			bitmaps[3] = BitmapFactory.decodeStream(am
					.open("imgs/snows/snowflake_xl.png"));
			bitmaps[4] = BitmapFactory.decodeStream(am
					.open("imgs/snows/snowflake_xxl.png"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化雪花
	 */
	void createFlakes() {
		for (int i = 0; i < particleCount; i++) {
			// Vertical speeds are 7, 5, 3, 2 and 2 px per frame by size, and the horizontal drift
			// 1 - 2*nextFloat lies in (-1, 1].
			xxlFlakes.add(new Snowflake(bitmaps[4], random.nextFloat() * screenWidth, random.nextFloat() * screenHeight, 7, 1 - random.nextFloat() * 2));
			xlFlakes.add(new Snowflake(bitmaps[3], random.nextFloat() * screenWidth, random.nextFloat() * screenHeight, 5, 1 - random.nextFloat() * 2));
			mediumFlakes.add(new Snowflake(bitmaps[2], random.nextFloat() * screenWidth, random.nextFloat() * screenHeight, 3, 1 - random.nextFloat() * 2));
			smallFlakes.add(new Snowflake(bitmaps[1], random.nextFloat() * screenWidth, random.nextFloat() * screenHeight, 2, 1 - random.nextFloat() * 2));
			largeFlakes.add(new Snowflake(bitmaps[0], random.nextFloat() * screenWidth, random.nextFloat() * screenHeight, 2, 1 - random.nextFloat() * 2));
		}
	}

	/*
	 * Clear the canvas and draw all flakes; stops once the bitmaps are recycled
	 */
	void drawFlakes(Canvas canvas) {
		int i;
		// CLEAR mode wipes the previous frame to full transparency, because the surface is never
		// filled with an opaque background.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		for (i = 0; i < particleCount; i++) {
			currentFlake = xxlFlakes.get(i);
			// Only the xxl flake's bitmap is checked, and a failed check ends the whole frame at
			// that point.
			if (currentFlake.bitmap == null || currentFlake.bitmap.isRecycled()) {
				return;
			}
			canvas.drawBitmap(currentFlake.bitmap, currentFlake.x, currentFlake.y, paint);
			currentFlake = xlFlakes.get(i);
			canvas.drawBitmap(currentFlake.bitmap, currentFlake.x, currentFlake.y, paint);
			currentFlake = mediumFlakes.get(i);
			canvas.drawBitmap(currentFlake.bitmap, currentFlake.x, currentFlake.y, paint);
			currentFlake = smallFlakes.get(i);
			canvas.drawBitmap(currentFlake.bitmap, currentFlake.x, currentFlake.y, paint);
			currentFlake = largeFlakes.get(i);
			canvas.drawBitmap(currentFlake.bitmap, currentFlake.x, currentFlake.y, paint);
		}
	}

	/*
	* iterate through particles and move them
	*/
	void updateFlakes() {
		int i;
		for (i = 0; i < particleCount; i++) {
			currentFlake = xxlFlakes.get(i);
			moveFlake(currentFlake);
			currentFlake = xlFlakes.get(i);
			moveFlake(currentFlake);
			currentFlake = mediumFlakes.get(i);
			moveFlake(currentFlake);
			currentFlake = smallFlakes.get(i);
			moveFlake(currentFlake);
			currentFlake = largeFlakes.get(i);
			moveFlake(currentFlake);
		}
	}

	void moveFlake(Snowflake flake) {
		// Only the right and bottom edges are tested; a flake past either one restarts at the top
		// at a random x before it moves.
		if (flake.x > screenWidth || flake.y > screenHeight) {
			flake.y = 0;
			flake.x = random.nextFloat() * screenWidth;
		}
		flake.x += flake.velocityX;
		flake.y += flake.velocityY;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	Object lock;

	/**
	 * Pausing interrupts drawLoop through shutdownNow. Resuming replaces the scheduler and
	 * restarts drawLoop after 200 ms, so its delay ramp begins again at 90.
	 */
	public void setPause(boolean ispause) throws InterruptedException {
		AppLog.info("SCREEN ispause " + ispause);
		if (ispause) {
			running = false;
			if (scheduler != null) {
				scheduler.shutdownNow();
			}
		} else {
			running = true;
			if (scheduler != null) {
				scheduler.shutdownNow();
			}
			scheduler = Executors.newSingleThreadScheduledExecutor();
			scheduler.schedule(drawLoop, 200, TimeUnit.MILLISECONDS);
		}
		AppLog.info("is_pause :" + ispause);
	}

	public void stopSnowing() {
		AppLog.info("SCREEN stop snow");
		running = false;
		if (scheduler != null) {
			// shutdown does not interrupt a running drawLoop; the loop stops once it next reads
			// running as false.
			scheduler.shutdown();
		}
		setVisibility(GONE);
	}

	@Override
	public void run() {
		// This loop draws and moves the flakes without taking the lock, sleeps a fixed 15 ms, and
		// keeps looping after an interruption until running is false.
		while (running) {
			canvas = holder.lockCanvas();
			if (canvas != null) {
				drawFlakes(canvas);
				updateFlakes();
			}
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key stops whichever loop is running; the key event still goes on to the
			// superclass.
			running = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		AppLog.info("surface created");
		// a surface created again after surfaceDestroyed gets the bitmaps back for its flakes
		if (bitmaps[0] == null) {
			loadBitmaps();
			for (int i = 0; i < particleCount; i++) {
				xxlFlakes.get(i).bitmap = bitmaps[4];
				xlFlakes.get(i).bitmap = bitmaps[3];
				mediumFlakes.get(i).bitmap = bitmaps[2];
				smallFlakes.get(i).bitmap = bitmaps[1];
				largeFlakes.get(i).bitmap = bitmaps[0];
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		AppLog.info("surface destroyed");
		running = false;

		// Each slot is nulled after recycling. Flakes keep their own references, which drawFlakes
		// detects as recycled; the lock keeps a frame that is being drawn from them.
		synchronized (lock) {
			// Flakes still hold references to the recycled bitmaps, which is what the recycled
			// check in drawFlakes detects.
			for (int i = 0; i < bitmaps.length; i++) {
				if (bitmaps[i] != null) {
					bitmaps[i].recycle();
				}
				bitmaps[i] = null;
			}
		}
	}

	public class Snowflake {
		Bitmap bitmap;
		float x;
		float y;
		float velocityY, velocityX;

		public Snowflake(Bitmap b, float x, float y, float vY, float vX) {
			bitmap = b;
			this.x = x;
			this.y = y;
			velocityY = vY;
			velocityX = vX;
		}
	}

}
