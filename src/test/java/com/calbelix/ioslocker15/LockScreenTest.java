/*
 * Drives DefaultLockScreen and its shared LockScreenController under Robolectric through real
 * touch events, key events and system broadcasts. It checks the clock, wallpapers, swipe and
 * passcode unlocking, the status bar, the control centre, notifications, snow, parallax, calls and
 * unlock feedback. start() writes preferences and builds a new activity. It then finds the
 * separate window that holds outer_wrapper and stores it in lock, and every view helper searches
 * that window. setUp clears the controller's static singleton and the receiver's screenOn flag.
 * tearDown unregisters that controller from EventBus, destroys the image loader and restores the
 * static camera and default time zone, so each test starts from a fresh controller.
 */
package com.calbelix.ioslocker15;

import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.hardware.*;
import android.media.AudioManager;
import android.net.*;
import android.net.wifi.WifiManager;
import android.os.*;
import android.provider.*;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.*;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.squareup.okhttp.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import de.greenrobot.event.EventBus;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import javax.imageio.ImageIO;
import static android.view.MotionEvent.*;
import static com.calbelix.ioslocker15.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * Key/value pairs for prefs(): passcode on, value "1234". Prefs persist, so the passcode stays
     * set for every later start() in the same test.
     */
    static final Object[] PIN = {"preferences_pin_enabled_key", true, "preferences_pin_value_key", "1234"};
    /**
     * W is the window width in pixels. With density 1, the margins read by left() can be compared
     * with it directly. OFF and ON are the resource ids that image() returns for a passcode dot.
     */
    static final int W = 320, OFF = R.drawable.pin_step_off, ON = R.drawable.pin_step_on; // display 320x470, density 1
    App app;
    TimeZone zone;
    /**
     * screen and lock are replaced by each start(), so every helper acts on the latest lock
     * screen.
     */
    DefaultLockScreen screen;
    View lock;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Saved because at() replaces the default zone.
        zone = TimeZone.getDefault();
        // Resets the private static singleton so each test builds its own controller. Without
        // this, the identity checks on previewCallback would see a controller left over from an
        // earlier test.
        instance().set(null, null);
        ScreenStateReceiver.screenOn = true;
    }

    @After
    public void tearDown() throws Exception {
        Object c = instance().get(null);
        // The controller stays registered on the default bus; unregistering it stops a dead test's
        // instance from receiving later events.
        if (c != null && EventBus.getDefault().isRegistered(c)) EventBus.getDefault().unregister(c);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        LockScreenController.flashCamera = null;
        TimeZone.setDefault(zone);
    }

    @Test // DefaultLockScreen + the controller
    public void previewOpensTheLockScreenAndOneControllerServesEveryScreen() {
        start();
        DefaultLockScreen first = screen;
        View firstLock = lock;
        assertSame(LockScreenController.getInstance(app), first.previewCallback);
        // start() writes is_preview true, so false here means the screen has already read and
        // cleared it.
        assertFalse(App.getPreferences().getBoolean("is_preview", true));
        start();
        // A second start finishes the first activity and swaps its window for the new one, yet
        // both share one controller.
        assertTrue(first.isFinishing() && !windows().contains(firstLock) && windows().contains(lock));
        assertSame(first.previewCallback, screen.previewCallback);
    }

    @Test
    public void clockDateColourMessageAndShimmer() {
        start("preferences_color_key", 0xFFFF0000, "preferences_message_value_key", "open up", "preference_shimmer_key", true);
        // The expected date uses the default locale, like the screen itself.
        assertEquals(new SimpleDateFormat("EEEE, MMMM d").format(new Date()), text(date));
        for (int id : new int[]{clock, date, period, slide_text3}) assertEquals(0xFFFF0000, ((TextView) v(id)).getCurrentTextColor());
        // The message appears in both slide_text2 and slide_text3.
        assertEquals("open up open up", text(slide_text2) + " " + text(slide_text3));
        assertTrue(shimmering());
        start("preference_shimmer_key", false);
        assertFalse(v(slide_text2).isShown());
    }

    @Test // rule: "1" = 12-hour with AM/PM (hour 0 shows 12), else 24-hour without; two-digit minutes
    public void clockRule12And24Hours() throws Exception {
        start("preferences_time_format_key", "1");
        // Hour 0 in 12-hour mode must show as 12 with AM in the separate period view.
        at(0, 5); assertEquals("12:05 AM", text(clock) + " " + text(period));
        at(13, 7); assertEquals("1:07 PM", text(clock) + " " + text(period));
        // The format changes without a restart, so the screen must re-read the preference on the
        // next tick sent by at().
        prefs("preferences_time_format_key", "0");
        at(0, 5); assertEquals("0:05", text(clock)); assertFalse(v(period).isShown());
        at(13, 7); assertEquals("13:07", text(clock));
    }

    @Test
    @Config(shadows = SystemWallpaper.class)
    public void wallpapers() throws Exception {
        start("wallpaper", "default");
        // "default" shows the phone's wallpaper, which the SystemWallpaper shadow supplies as
        // 24x36.
        assertWallpaper(24, 36);
        File file = new File(app.getFilesDir(), "wall.png");
        ImageIO.write(new BufferedImage(40, 60, 1), "png", file);
        start("wallpaper", "gallery", "wallpaper_url", file.getPath());
        assertWallpaper(40, 60);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(30, 50, 1), "png", png);
        MockWebServer web = new MockWebServer();
        // Each request to the server uses one queued response, so up to eight fetches of the URL
        // receive the image.
        for (int i = 0; i < 8; i++) web.enqueue(new MockResponse().setBody(new okio.Buffer().write(png.toByteArray())));
        web.start();
        try {
            start("wallpaper", "web_download", "wallpaper_url", web.url("/w.png").toString());
            assertWallpaper(30, 50);
        } finally {
            web.shutdown();
        }
        start("wallpaper", "background1");
        assertNotNull(((ImageView) v(imageView2)).getDrawable());
    }

    @Test // rule: by the screen's height, from the first screen on: the small copy under 700 px, also where the chosen one can't be had
    @Config(qualifiers = "h800dp", shadows = UnreadableWallpaper.class)
    public void wallpaperRuleSmallCopyOnSmallScreens() {
        // The display starts 800 dp tall, so the full-size bundled background is chosen.
        start();
        assertEquals(R.drawable.background1, image(imageView2));
        // Shrinks the display below 700 px; from here on, the small copy is expected.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "h470dp");
        // An empty gallery path can't be loaded, so the screen falls back to the small copy.
        start("wallpaper", "gallery", "wallpaper_url", "");
        assertEquals(R.drawable.small1, image(imageView2));
        // Under UnreadableWallpaper the phone's wallpaper throws SecurityException, which again
        // leads to the small copy.
        start("wallpaper", "default");
        assertEquals(R.drawable.small1, image(imageView2));
    }

    @Test // 60 px right unlocks (or keypad); over 60 px left unlocks without passcode
    public void slideToUnlockThresholds() {
        start();
        // 59 px is one short of the threshold, and the lock panel springs back to margin 0.
        slide(59); assertFalse(unlocked()); assertEquals(0, left(lockscreen));
        // Exactly 60 px to the left is not enough; left needs more than 60.
        slide(-60); assertFalse(unlocked());
        slide(60); assertTrue(unlocked());
        start();
        slide(-61); assertTrue(unlocked());
        prefs(PIN);
        start();
        // With a passcode, a left swipe keeps the keypad off-screen at -W and shows a toast asking
        // for a right swipe.
        slide(-61); assertFalse(unlocked()); assertEquals(-W, left(pin_container));
        assertEquals(app.getString(R.string.swipe_right), ShadowToast.getTextOfLatestToast());
        slide(60); assertEquals(0, left(pin_container));
    }

    @Test // with a passcode
    public void passcodeKeypad() {
        prefs(PIN);
        start("preference_vibrate_key", true);
        // A right swipe slides the lock panel a full width out to the right and the keypad in to
        // margin 0.
        slide(150); assertEquals(0, left(pin_container)); assertEquals(W, left(lockscreen));
        // A wrong code shakes the dots, vibrates for 150 ms, clears the dots and shows a toast.
        keys("4321"); assertNotNull(v(pin_circle).getAnimation()); assertEquals(150, vibrated()); assertEquals(OFF, image(pin_step_1));
        assertEquals(app.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        keys("12"); assertEquals(ON, image(pin_step_2));
        // The first cancel removes the two entered digits.
        v(cancel_btn).performClick(); assertEquals(OFF, image(pin_step_1));
        // A cancel with no digits entered closes the keypad; idle(500) lets the slide-back
        // animation finish.
        v(cancel_btn).performClick(); idle(500); assertEquals(-W, left(pin_container)); assertEquals(0, left(lockscreen));
        slide(150); keys("1234"); assertTrue(unlocked());
    }

    @Test // rule: all four digits of the saved code (0000 if none) unlock; a mismatch starts over
    public void passcodeRuleMatchAndMismatch() {
        // No value is stored, so the code is "0000".
        start("preferences_pin_enabled_key", true);
        slide(150);
        keys("0001"); assertFalse(unlocked());
        // After the "0001" mismatch, entry starts over: three digits light three dots and leave
        // the fourth off.
        keys("000"); assertFalse(unlocked()); assertEquals(ON, image(pin_step_3)); assertEquals(OFF, image(pin_step_4));
        keys("0"); assertTrue(unlocked());
    }

    @Test
    public void statusBar() {
        TelephonyManager tm = sys("phone");
        shadowOf(tm).setNetworkOperatorName("Carrier");
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf((ConnectivityManager) sys("connectivity")).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // GSM asu is (rssi + 113) / 2, so -101 gives 6.
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(-101).build())).build()); // asu 6: three bars
        idle(0);
        assertEquals("42%", text(battery_level));
        assertEquals(R.drawable.battery_charge_on, image(battery_charge));
        // The battery fill width is 27 px scaled by the level, with integer division: 27 * 42 /
        // 100 = 1134 / 100 = 11 px.
        assertEquals(27 * 42 / 100, v(battery_icon_bg).getLayoutParams().width);
        assertTrue(v(wifi_icon).isShown());
        assertEquals("Carrier", text(operator_name));
        int[] bars = {signal_level_1, signal_level_2, signal_level_3, signal_level_4, signal_level_5};
        // The first three bars are on and the last two are off.
        for (int i = 0; i < 5; i++) assertEquals(i < 3 ? R.drawable.signal_on : R.drawable.signal_off, image(bars[i]));
    }

    @Test
    public void controlCentreToggles() {
        start();
        openControlCentre();
        // Once open, the panel sits flush with the window's bottom edge. The next line expects bar
        // progress 50 to be stored as 127 in the 0–255 brightness setting.
        assertEquals(lock.getHeight() - v(panel_import).getHeight(), top(panel_import));
        ((SeekBar) v(brightness_slider)).setProgress(50); assertEquals(127, setting(Settings.System.SCREEN_BRIGHTNESS));
        // The airplane button opens the wireless settings screen instead of toggling a state.
        v(air_btn).performClick(); assertEquals(Settings.ACTION_WIRELESS_SETTINGS, started().getAction());
        v(wifi_btn).performClick(); assertEquals(R.drawable.wifi_btn_on, image(wifi_btn)); assertTrue(((WifiManager) sys("wifi")).isWifiEnabled());
        v(bt_btn).performClick(); assertEquals(R.drawable.bt_btn_on, image(bt_btn)); assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        v(silent_btn).performClick(); assertEquals(R.drawable.silent_btn_on, image(silent_btn));
        assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) sys("audio")).getRingerMode());
        v(rorate_btn).performClick(); assertEquals(R.drawable.rotate_btn_on, image(rorate_btn)); assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        // Back closes the panel by pushing its top margin down to the window height.
        back(); assertEquals(lock.getHeight(), top(panel_import));
    }

    @Test
    public void controlCentreSquares() {
        launchable("com.ex.pinned");
        launchable("com.ex.calculator");
        pm().addActivityIfNotPresent(new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock"));
        // The call square is checked with the SIM reported ready.
        shadowOf((TelephonyManager) sys("phone")).setSimState(TelephonyManager.SIM_STATE_READY);
        prefs("pinApp2", "com.ex.pinned");
        // square() builds a new lock screen for each check, so the squares don't affect one
        // another.
        assertEquals("com.ex.pinned", square(square_like).getPackage());
        assertEquals("com.ex.calculator", square(square_cal).getPackage());
        assertEquals("com.android.deskclock.AlarmClock", square(square_clock).getComponent().getClassName());
        assertEquals("http://links.example/androidweb", square(square_camera).getDataString());
        assertEquals(Intent.ACTION_DIAL, square(square_call).getAction());
        start(); slide(150); assertTrue(unlocked()); // the screen after a square unlocks as usual
        // With no pinned app and a flash present, square_like switches on the torch and does not
        // unlock.
        prefs("pinApp2", "");
        pm().setSystemFeature("android.hardware.camera.flash", true);
        start();
        openControlCentre();
        v(square_like).performClick(); assertFalse(unlocked());
        assertEquals("torch", LockScreenController.flashCamera.getParameters().getFlashMode());
        prefs(PIN);
        prefs("pinApp2", "com.ex.pinned");
        start();
        openControlCentre();
        // With a passcode, the pinned-app square first opens the keypad and starts nothing; the
        // app starts only after the right code.
        v(square_like).performClick(); idle(500); assertEquals(0, left(pin_container)); assertNull(started());
        keys("1234"); assertTrue(unlocked()); assertEquals("com.ex.pinned", started().getPackage());
    }

    @Test
    public void controlCentreMusic() {
        start();
        openControlCentre();
        // While no music is active the play key sends "togglepause"; once music is active it sends
        // "pause", and the icon swaps each time.
        v(control_music_play_stop).performClick(); assertEquals("togglepause", mediaKey());
        assertEquals(R.drawable.cc_music_pause_press_ios, image(control_music_play_stop));
        AudioManager audio = sys("audio");
        shadowOf(audio).setIsMusicActive(true);
        v(control_music_play_stop).performClick(); assertEquals("pause", mediaKey());
        assertEquals(R.drawable.cc_music_play_press_ios, image(control_music_play_stop));
        v(control_music_forward).performClick(); assertEquals("next", mediaKey());
        v(control_music_rewind).performClick(); assertEquals("previous", mediaKey());
        ((SeekBar) v(seekbar_volume)).setProgress(255);
        // Setting the volume bar to 255 is expected to put the music stream at its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Song").putExtra("artist", "Band"));
        // Track and artist are joined with a hyphen.
        idle(0); assertEquals("Song-Band", text(music_name));
    }

    @Test
    public void cameraSwipe() throws Exception {
        start();
        // In a 470 px window a third is about 156 px. A 100 px drag falls short, so nothing starts
        // and the wrapper snaps back to 0, while 200 px starts the camera.
        dragUp(camera_btn, 100); assertNull(started()); assertEquals(0, top(inner_wrapper)); // under a third: falls back
        dragUp(camera_btn, 200); assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started().getAction());
        assertTrue(unlocked(1000));
        Intent back = null; // a watcher thread brings the lock screen back once the camera is not in front
        // Real sleeps are needed because the watcher runs on its own thread, not on the main
        // looper.
        for (long end = System.currentTimeMillis() + 10000; back == null && System.currentTimeMillis() < end; Thread.sleep(20)) back = started();
        assertEquals(DefaultLockScreen.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void notifications() {
        launchable("com.ex.mail");
        start("new_app", "{\"packageName\":\"com.ex.news\",\"title\":\"News\",\"subtitle\":\"Today\"}");
        assertEquals(0, rows());
        // The queued new_app entry appears only after a delay, and the preference is then cleared
        // to an empty string.
        idle(1000); assertEquals(1, rows()); assertEquals("", App.getPreferences().getString("new_app", null));
        post("com.ex.mail", "Mail", "Hello"); assertEquals(2, rows());
        // A swipe right across the News row removes it.
        drag(40, rowY("News"), W - 10, rowY("News")); idle(1000); assertEquals(1, rows());
        tap(rowY("Mail")); assertEquals("com.ex.mail", started().getPackage()); assertTrue(unlocked());
        prefs(PIN);
        start();
        post("com.ex.mail", "Mail", "Hello");
        // With a passcode, tapping a row opens the keypad and holds the launch until the code is
        // entered.
        tap(rowY("Mail")); assertEquals(0, left(pin_container)); assertNull(started());
        keys("1234"); assertEquals("com.ex.mail", started().getPackage());
    }

    @Test // rule: same package updates its row, else a row is added; no icon or title: nothing
    public void notificationRuleUpdateOrAdd() {
        start();
        post("com.ex.a", "One", "first");
        post("com.ex.a", "Two", "");
        // An empty title is ignored, even for a package that already has a row.
        post("com.ex.a", "", "ignored");
        post("com.ex.b", "", "ignored");
        // This broadcast has no EXTRA_ICON, so no row is added.
        app.sendBroadcast(new Intent("com.calbelix.ioslocker15.receiver1").putExtra("EXTRA_PACKAGE_NAME", "com.ex.c").putExtra("EXTRA_TITLE", "x"));
        idle(0);
        assertEquals(1, rows());
        View row = list().getChildAt(0);
        // An empty body is replaced by the stock subtitle. The time comes from the post time,
        // formatted HH:mm in the default zone.
        assertEquals("Two|You have unread notification(s).|" + new SimpleDateFormat("HH:mm").format(new Date(1_000_000L)),
                text(row, notification_title) + "|" + text(row, notification_subtitle) + "|" + text(row, notification_time));
        // A null body with a title still adds a row for the new package.
        post("com.ex.b", "Three", null); assertEquals(2, rows());
    }

    @Test
    public void snow() throws Exception {
        start("preference_effect_key", true);
        assertTrue(snowing(true));
        // Screen off stops the snow's frame loop and screen on restarts it. snowing() polls
        // because the loop runs on its own thread.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); idle(0); assertFalse(snowing(false));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); idle(0); assertTrue(snowing(true));
        // Unlocking stops the snow and hides its view.
        slide(150); assertFalse(snowing(false)); assertFalse(v(liveView).isShown());
    }

    @Test
    public void parallax() {
        SensorManager sensors = sys("sensor");
        Sensor tilt = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(tilt);
        start();
        // With parallax off, the wallpaper view never registers as a sensor listener.
        assertFalse(shadowOf(sensors).hasListener((SensorEventListener) v(imageView2)));
        start("preference_parallax", true);
        View wall = v(imageView2);
        assertTrue(shadowOf(sensors).hasListener((SensorEventListener) wall) && shadowOf(sensors).hasListener((SensorEventListener) v(blur_image)));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(tilt, new float[]{SensorManager.GRAVITY_EARTH / 2, 0, 0}).build());
        // Half of gravity on x moves the wallpaper by -0.5 * 320 * 0.05 = -8 px, checked to within
        // 0.5 px.
        assertEquals(-0.5f * W * 0.05f, wall.getTranslationX(), 0.5f);
        // Unlocking unregisters the listener.
        slide(150); assertFalse(shadowOf(sensors).hasListener((SensorEventListener) wall));
    }

    @Test // opened by the screen-off path
    public void ringingCallUnlocksAndItsEndBringsTheLockScreenBack() {
        start("is_preview", false, "preference_vibrate_key", true);
        TelephonyManager tm = sys("phone");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call unlocks with no vibration and starts no activity.
        assertTrue(unlocked()); assertEquals(0, vibrated()); assertNull(started()); // no vibration: not the user's unlock
        // The 400 ms idle lets the answered state take effect before the call ends.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK); idle(400); // answered
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(DefaultLockScreen.class.getName(), started().getComponent().getClassName());
        // OFFHOOK without a prior RINGING state also unlocks.
        start(); shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK); assertTrue(unlocked()); // an outgoing call
    }

    @Test // opened by the screen-off path
    public void screenOnOffAndBackKey() {
        prefs(PIN);
        start("is_preview", false, "preference_shimmer_key", true);
        // Opened as after screen off, the screen neither ticks nor shimmers until the screen-on
        // broadcast arrives.
        assertFalse(ticking()); assertFalse(shimmering());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); idle(0); assertTrue(ticking()); assertTrue(shimmering());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); idle(0); assertFalse(ticking()); assertFalse(shimmering());
        slide(150); assertEquals(0, left(pin_container));
        // With the keypad open, back returns to the lock panel.
        back(); assertEquals(-W, left(pin_container)); assertEquals(0, left(lockscreen));
    }

    @Test
    public void unlockSoundAndVibration() {
        // Every media source reports a 5000 ms duration with no preparation delay, so the unlock
        // sound can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start("preference_sound_key", true, "preference_vibrate_key", true);
        // Each unlock creates one player and vibrates for 50 ms.
        slide(150); assertEquals(1, players.size()); assertEquals(50, vibrated());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        start(); slide(150); assertEquals(2, players.size());
        // With sound off, unlocking creates no new player.
        start("preference_sound_key", false); slide(150); assertEquals(2, players.size());
    }

    @Implements(WallpaperManager.class) // the phone's own wallpaper, which Robolectric lacks
    public static class SystemWallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() { return new BitmapDrawable(null, Bitmap.createBitmap(24, 36, Bitmap.Config.ARGB_8888)); }
    }

    @Implements(WallpaperManager.class) // a phone's wallpaper that the app may not read
    public static class UnreadableWallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() { throw new SecurityException("no storage permission"); }
    }

    static Field instance() throws Exception { // the controller's singleton: one per test
        // The field is private and static, so reflection reads and writes it with a null target.
        Field f = LockScreenController.class.getDeclaredField("instance");
        f.setAccessible(true);
        return f;
    }

    /**
     * Takes alternating keys and values and needs an even count. Booleans and Integers are stored
     * as such; everything else is cast to String.
     */
    void prefs(Object... kv) {
        SharedPreferences.Editor e = App.getPreferences().edit();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Boolean) e.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
            else if (kv[i + 1] instanceof Integer) e.putInt((String) kv[i], (Integer) kv[i + 1]);
            else e.putString((String) kv[i], (String) kv[i + 1]);
        }
        // commit() writes synchronously, so an activity built right after sees the values.
        e.commit();
    }

    void start(Object... kv) { // as the settings' preview does (is_preview false: as after screen off)
        // Defaults go first, so values passed in kv override them.
        prefs("is_preview", true, "wallpaper", "background1");
        prefs(kv);
        screen = Robolectric.buildActivity(DefaultLockScreen.class).setup().get();
        idle(0);
        // The screen draws into its own window; the window that contains outer_wrapper becomes
        // lock.
        for (View w : windows()) if (w.findViewById(outer_wrapper) != null) lock = w;
    }

    @SuppressWarnings("unchecked")
    <T> T sys(String name) { return (T) app.getSystemService(name); }
    List<View> windows() { return ((ShadowWindowManagerImpl) Shadow.extract(sys("window"))).getViews(); }
    /**
     * Runs all ready tasks, then advances the main looper's clock by ms and runs what falls due.
     */
    void idle(long ms) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    View v(int id) { return lock.findViewById(id); }
    String text(int id) { return text(lock, id); }
    String text(View in, int id) { return ((TextView) in.findViewById(id)).getText().toString(); }
    /**
     * Returns the resource id the view's drawable was created from.
     */
    int image(int id) { return shadowOf(((ImageView) v(id)).getDrawable()).getCreatedFromResId(); }
    int left(int id) { return ((ViewGroup.MarginLayoutParams) v(id).getLayoutParams()).leftMargin; }
    int top(int id) { return ((ViewGroup.MarginLayoutParams) v(id).getLayoutParams()).topMargin; }
    ShadowPackageManager pm() { return shadowOf(app.getPackageManager()); }
    int setting(String name) { return Settings.System.getInt(app.getContentResolver(), name, -1); }
    Intent started() { return shadowOf(app).getNextStartedActivity(); }
    long vibrated() { return shadowOf((Vibrator) sys("vibrator")).getMilliseconds(); }
    boolean ticking() { return shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_TICK)); }
    boolean unlocked() { return unlocked(0); }
    boolean unlocked(int ms) { idle(ms + 400); return screen.isFinishing() && !windows().contains(lock); } // 360 ms fade, then off
    /**
     * A horizontal drag at y 380, starting from x 100.
     */
    void slide(int dx) { drag(100, 380, 100 + dx, 380); }
    void tap(int y) { touch(ACTION_DOWN, 100, y); touch(ACTION_UP, 100, y); idle(500); }
    void openControlCentre() { dragUp(control_center_btn, 350); }
    void back() { // as the system delivers it: to the window that has key focus
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            ShadowUiAutomation.injectInputEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        idle(500);
    }
    /**
     * UltimateRecyclerView wraps the actual list in this field.
     */
    RecyclerView list() { return ((UltimateRecyclerView) v(notification_container)).mRecyclerView; }
    int rows() { return list().getAdapter().getItemCount(); }

    boolean shimmering() { // the band is a shader on the text while it moves
        TextView t = (TextView) v(slide_text2);
        // One draw is enough for a moving band to set its shader on the paint.
        t.draw(new Canvas(Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888)));
        return t.getPaint().getShader() != null;
    }

    boolean snowing(boolean want) throws Exception { // waits (10 s at most) for the snow's frame loop to run or not
        boolean now = !want;
        for (long end = System.currentTimeMillis() + 10000; now != want && System.currentTimeMillis() < end; Thread.sleep(20)) {
            now = false;
            // Sets now when any thread's stack has a frame in a class whose name starts with
            // SnowSurfaceView, which means the loop is running.
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
                for (StackTraceElement f : stack) now |= f.getClassName().startsWith("com.calbelix.ioslocker15.live.SnowSurfaceView");
        }
        return now;
    }

    void touch(int action, int x, int y) { // outer_wrapper fills the window: local = raw coordinates
        // The down time is 0 and there is no meta state, with coordinates relative to
        // outer_wrapper.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v(outer_wrapper).dispatchTouchEvent(e);
        e.recycle();
    }

    void drag(int x0, int y0, int x1, int y1) { // down, two moves, up
        // The middle move is at the midpoint, so a drag of 60 px goes through 30 px first.
        touch(ACTION_DOWN, x0, y0); touch(ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2); touch(ACTION_MOVE, x1, y1); touch(ACTION_UP, x1, y1);
        idle(500);
    }

    void dragUp(int id, int dy) {
        int[] p = new int[2];
        v(id).getLocationInWindow(p);
        // Starts at the view's centre in window coordinates and drags straight up by dy.
        int x = p[0] + v(id).getWidth() / 2, y = p[1] + v(id).getHeight() / 2;
        drag(x, y, x, y - dy);
    }

    void keys(String digits) { // the digit buttons of the keypad
        // Each touchable view in the keypad must be a TextView; the one whose text equals the
        // digit is clicked.
        for (char d : digits.toCharArray())
            for (View key : v(pin_btn_container).getTouchables()) if (((TextView) key).getText().equals("" + d)) key.performClick();
    }

    void launchable(String pkg) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Gives pkg a Main activity with a MAIN/LAUNCHER filter, so the package resolves as
        // launchable.
        pm().addIntentFilterForActivity(pm()
                .addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main")).getComponentName(), filter);
    }

    Intent square(int id) { // a fresh lock screen; taps a square of the control centre; returns what it started
        start();
        openControlCentre();
        v(id).performClick();
        // Every square is expected to unlock before it starts anything.
        assertTrue(unlocked());
        return started();
    }

    String mediaKey() { // the command of the last (ordered) broadcast, a media key
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Fails unless the last broadcast sent was a media button intent.
        assertEquals(Intent.ACTION_MEDIA_BUTTON, sent.get(sent.size() - 1).getAction());
        return sent.get(sent.size() - 1).getStringExtra("command");
    }

    void at(int hour, int minute) throws Exception { // local time hour:minute (by the time zone), then the minute tick
        while (Calendar.getInstance().get(Calendar.SECOND) == 59) Thread.sleep(50);
        // The wait above keeps the minute from rolling over between this reading and the tick.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // This is the offset in minutes from UTC to the wanted time, folded into [-720, 720). For
        // example, at 22:30 UTC a wanted time of 0:05 gives 5 - 1350 + 720 = -625. floorMod with
        // 1440 gives 815, and subtracting 720 gives 95 min. UTC+1:35 then reads 0:05.
        int d = Math.floorMod(hour * 60 + minute - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 720, 1440) - 720;
        TimeZone.setDefault(new SimpleTimeZone(d * 60_000, "test"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(0);
    }

    void assertWallpaper(int width, int height) throws Exception { // waits (10 s at most) for it and its blurred copy
        ImageView wall = (ImageView) v(imageView2), blur = (ImageView) v(blur_image);
        // Polls for up to 10 s, idling 20 ms per pass, because the loader decodes on background
        // threads.
        for (long end = System.currentTimeMillis() + 10000; (wall.getDrawable() == null || blur.getDrawable() == null)
                && System.currentTimeMillis() < end; Thread.sleep(20)) idle(20);
        assertEquals(width + "x" + height, wall.getDrawable().getIntrinsicWidth() + "x" + wall.getDrawable().getIntrinsicHeight());
        assertNotNull(((BitmapDrawable) blur.getDrawable()).getBitmap());
    }

    void post(String pkg, String title, String body) {
        // EXTRA_ICON gives the post an icon, and the post time is 1,000,000 ms after the epoch.
        app.sendBroadcast(new Intent("com.calbelix.ioslocker15.receiver1").putExtra("EXTRA_ICON", 1).putExtra("EXTRA_PACKAGE_NAME", pkg)
                .putExtra("EXTRA_TITLE", title).putExtra("EXTRA_TEXT", body).putExtra("EXTRA_POSTTIME", 1_000_000L));
        idle(0);
    }

    int rowY(String title) { // window y of the middle of the row with that title
        int[] p = new int[2];
        for (int i = 0; i < list().getChildCount(); i++) {
            list().getChildAt(i).getLocationInWindow(p);
            // Measures from the row's window position plus half its height; throws if no row has
            // the title.
            if (text(list().getChildAt(i), notification_title).equals(title)) return p[1] + list().getChildAt(i).getHeight() / 2;
        }
        throw new AssertionError("no row " + title);
    }
}
