package com.calbelix.ioslocker15.live;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** SnowSurfaceView's flakes (package-private members, hence this package). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnowSurfaceViewTest {

    private static int whitePixels(SnowSurfaceView view) {
        Bitmap out = Bitmap.createBitmap((int) view.screenWidth, (int) view.screenHeight, Bitmap.Config.ARGB_8888);
        view.drawFlakes(new Canvas(out));
        int[] px = new int[out.getWidth() * out.getHeight()];
        out.getPixels(px, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
        int n = 0;
        for (int p : px) if (Color.alpha(p) > 200 && Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200) n++;
        return n;
    }

    // 5 lists of round(0.8*25) flakes, drawn from the asset bitmaps and moved by their velocity.
    @Test
    public void flakesDrawnAndMoved() {
        SnowSurfaceView view = new SnowSurfaceView(RuntimeEnvironment.getApplication());
        List<List<SnowSurfaceView.Snowflake>> lists = Arrays.asList(view.xxlFlakes, view.xlFlakes,
                view.mediumFlakes, view.smallFlakes, view.largeFlakes);
        List<float[]> before = new ArrayList<>();
        for (List<SnowSurfaceView.Snowflake> list : lists) {
            assertEquals(20, list.size());
            for (SnowSurfaceView.Snowflake f : list) {
                assertNotNull("flake without its bitmap", f.bitmap);
                f.x = Math.min(f.x, view.screenWidth - 2); // inside, so no wrap this step
                f.y = Math.min(f.y, view.screenHeight - 8);
                before.add(new float[]{f.x + f.velocityX, f.y + f.velocityY});
            }
        }
        assertTrue("no snowflake drawn", whitePixels(view) > 0);
        view.updateFlakes();
        int k = 0;
        for (List<SnowSurfaceView.Snowflake> list : lists) {
            for (SnowSurfaceView.Snowflake f : list) {
                float[] expected = before.get(k++);
                assertEquals(expected[0], f.x, 1e-4);
                assertEquals(expected[1], f.y, 1e-4);
            }
        }
    }

    // a flake past the right or bottom edge restarts at the top inside the screen;
    // after surfaceDestroyed recycles the bitmaps nothing is drawn.
    @Test
    public void flakesWrapAndStopAfterSurfaceDestroyed() {
        SnowSurfaceView view = new SnowSurfaceView(RuntimeEnvironment.getApplication());
        SnowSurfaceView.Snowflake right = view.xxlFlakes.get(0);
        SnowSurfaceView.Snowflake bottom = view.largeFlakes.get(0);
        right.x = view.screenWidth + 5;
        right.y = 100;
        bottom.x = 10;
        bottom.y = view.screenHeight + 5;
        view.updateFlakes();
        for (SnowSurfaceView.Snowflake f : Arrays.asList(right, bottom)) {
            assertEquals(f.velocityY, f.y, 1e-4);
            assertTrue("x outside the screen: " + f.x,
                    f.x - f.velocityX >= 0 && f.x - f.velocityX <= view.screenWidth);
        }
        assertTrue(whitePixels(view) > 0);
        view.surfaceDestroyed(view.getHolder());
        assertEquals("drew recycled flakes", 0, whitePixels(view));
        view.surfaceCreated(view.getHolder());
        assertTrue("no snow on the surface created again", whitePixels(view) > 0);
    }

    private static int frameLoops() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement f : stack) if (f.getClassName().equals(SnowSurfaceView.class.getName() + "$1")) { n++; break; }
        return n;
    }

    // unpausing again, as each screen on does, leaves one frame loop; pausing ends it.
    @Test
    public void oneFrameLoopAfterUnpausingAgain() throws Exception {
        SnowSurfaceView view = new SnowSurfaceView(RuntimeEnvironment.getApplication());
        view.setPause(false);
        for (long end = System.currentTimeMillis() + 5000; frameLoops() == 0 && System.currentTimeMillis() < end; ) Thread.sleep(20);
        view.setPause(false);
        int most = 0;
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) most = Math.max(most, frameLoops());
        assertEquals("frame loops at once", 1, most);
        assertEquals(1, frameLoops());
        view.setPause(true);
        Thread.sleep(200);
        assertEquals(0, frameLoops());
    }
}
