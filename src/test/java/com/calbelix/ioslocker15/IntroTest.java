/*
 * Runs the first-run intro activity under Robolectric and checks two things: its paged layout with
 * the indicator, and its wallpaper-of-the-day download. setUp starts a local MockWebServer and
 * adds an OkHttp interceptor to the app's shared client. The interceptor records each URL the app
 * asks for and redirects the request to that server. The server answers paths starting with
 * "/wallpaper-today" with the current json field and every other path with the bytes of
 * intro1.png. tearDown removes the interceptor, destroys the image loader singleton and stops the
 * server, so nothing carries into the next test.
 */
package com.calbelix.ioslocker15;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.mockwebserver.*;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The first-run intro; its wallpaper-of-the-day request is answered by a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Volatile because OkHttp writes it on its own request thread and the test thread reads it.
     */
    private volatile String requested; // the URL the app asked for
    private final Interceptor toServer = chain -> {
        requested = chain.request().urlString();
        // Records the URL before rewriting it, so the later assertion sees the app's own URL. Path
        // and query are kept; only the scheme, host and port change to the local server.
        return chain.proceed(chain.request().newBuilder().url(chain.request().httpUrl().newBuilder()
                .scheme("http").host(server.getHostName()).port(server.getPort()).build()).build());
    };
    /**
     * Until a test sets this, the dispatcher answers the wallpaper request with an empty body.
     */
    private volatile String json = ""; // the wallpaper-of-the-day answer

    @Before
    public void setUp() throws Exception {
        // The relative path only resolves when tests run from the module directory.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/intro1.png"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // getPath includes the query string, so a "/wallpaper-today?date=…" request still
                // matches; the image URL in the JSON falls to the PNG branch.
                return request.getPath().startsWith("/wallpaper-today")
                        ? new MockResponse().setBody(json) : new MockResponse().setBody(new okio.Buffer().write(png));
            }
        });
        server.start();
        // The client is static and shared, so this same instance must be removed in tearDown;
        // otherwise later tests would still be redirected to a stopped server.
        HttpClientHelper.client.interceptors().add(toServer);
    }

    @After
    public void tearDown() throws Exception {
        HttpClientHelper.client.interceptors().remove(toServer);
        ImageLoader.getInstance().destroy();
        server.shutdown();
    }

    @Test
    public void threePagesWithIndicatorAndTappingTheLastImageEndsTheIntro() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        ((CirclePageIndicator) intro.findViewById(R.id.indicator)).setCurrentItem(2);
        // Page 2 is selected through the indicator rather than the pager; idling the main looper
        // runs the posted page change before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        // FragmentPagerAdapter tags its fragments "android:switcher:<container id>:<position>", so
        // this finds the third page's fragment.
        ViewGroup last = (ViewGroup) intro.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView();
        // Before the click the flag is absent, so the false default is read.
        assertFalse(App.getPreferences().getBoolean("isintrodone", false));
        ((ImageView) last.getChildAt(2)).performClick();
        assertTrue(App.getPreferences().getBoolean("isintrodone", false));
        assertTrue(intro.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wallpaperOfTheDayIsLoadedAndSaved() throws Exception {
        String image = server.url("/day.png").toString();
        // A one-row, one-cell table whose "v" value is the image URL on the local server.
        json = "[{\"c\":[{\"v\":\"" + image + "\"}]}]";
        Robolectric.buildActivity(IntroActivity.class).setup();
        // The download runs on background threads, so this polls for up to 10 s, idling the main
        // looper each pass to deliver posted callbacks.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!image.equals(App.getPreferences().getString("wallpaper_url", null)) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(image, App.getPreferences().getString("wallpaper_url", null));
        assertEquals("web_download", App.getPreferences().getString("wallpaper", null));
        // The expected date uses the JVM's default time zone, with the yyyy-MM-dd pattern.
        assertEquals("https://api.example/wallpaper-today?date="
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), requested);
    }
}
