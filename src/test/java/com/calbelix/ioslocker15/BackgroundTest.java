/*
 * Robolectric tests that drive the services, receivers and views through the same entry points the
 * system uses: service builds and start commands, broadcasts followed by draining the main looper,
 * and posted notification and accessibility events. They then read back started activities,
 * recorded broadcasts and drawn pixels. The lock-screen controller is a static singleton that
 * setUp and tearDown clear by reflection. tearDown also restores MainService.idle and destroys the
 * image loader, so state from one test does not carry into the next.
 */
package com.calbelix.ioslocker15;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.calbelix.ioslocker15.d.process.ProcessUtil;
import com.calbelix.ioslocker15.models.NotificationMessage;
import com.calbelix.ioslocker15.notification.NotificationListenerServiceImp;
import com.calbelix.ioslocker15.notification.NotificationService;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The background services and receivers (SnowSurfaceView is in live.SnowSurfaceViewTest). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The action NotificationService broadcasts for each notification it accepts;
     * receiver1Broadcasts filters recorded broadcasts by it.
     */
    private static final String RECEIVER1 = "com.calbelix.ioslocker15.receiver1";
    private Application app;

    /**
     * Reflective handle on LockScreenController's private static instance, so every test starts
     * with no controller.
     */
    private Field controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        controller = LockScreenController.class.getDeclaredField("instance");
        controller.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        controller.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        // A test that changes the call state can leave idle false, which would stop Broadcast from
        // starting the lock screen in later tests.
        MainService.idle = true;
        Object c = controller.get(null);
        // A controller still registered on the default EventBus would keep receiving events posted
        // by later tests.
        if (c != null && EventBus.getDefault().isRegistered(c)) EventBus.getDefault().unregister(c);
        controller.set(null, null);
        // The image loader is a process-wide singleton; destroying it lets the next test's lock
        // screen initialise it again.
        if (com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        }
    }

    private static void idle() {
        // Under Robolectric's paused main looper, sent broadcasts and posted work wait in the
        // queue. idle runs everything queued, so receivers have acted before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent screenOffThenNextActivity() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the previous call. Null means none were started.
        return shadowOf(app).getNextStartedActivity();
    }

    // the service started as the settings screen does registers Broadcast; screen off -> lock screen.
    // Rules: a second start command (as a sticky restart sends) adds no second receiver; once the
    // service is destroyed, screen off brings up nothing.
    @Test
    public void screenOffBringsUpLockScreen() {
        // Two start commands, ids 1 and 2, on one created service, the way the system restarts a
        // sticky service.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).startCommand(0, 2);
        Intent started = screenOffThenNextActivity();
        assertNotNull("screen off started nothing", started);
        assertEquals(DefaultLockScreen.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Only one screen-off was sent, so a second started activity would mean two receivers were
        // registered.
        assertNull("a lock screen for each start command", shadowOf(app).getNextStartedActivity());
        service.destroy();
        // After destroy the receiver has to be gone, so the same broadcast starts nothing.
        assertNull("lock screen from a destroyed service", screenOffThenNextActivity());
    }

    // the call state the service listens to blocks the lock screen while ringing or off-hook;
    // a destroyed service listens no more.
    @Test
    public void noLockScreenDuringCall() {
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow reports the new state to registered phone-state listeners, so the service
        // sees a call without a real one.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull("lock screen while ringing", screenOffThenNextActivity());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull("lock screen during a call", screenOffThenNextActivity());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Back to idle, the next screen-off starts the lock screen again. This shows the two
        // blocks above came from the call state.
        assertNotNull("no lock screen after the call", screenOffThenNextActivity());
        service.destroy();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // idle is true after the previous step, so a RINGING change reaching a live listener would
        // have set it false.
        assertTrue("a destroyed service still follows the calls", MainService.idle);
    }

    // the services are in the manifest with the permission and action the system binds with.
    @Test
    public void servicesDeclaredForTheSystem() throws Exception {
        PackageManager pm = app.getPackageManager();
        // Throws NameNotFoundException, failing the test, if MainService is not declared.
        pm.getServiceInfo(new ComponentName(app, MainService.class), 0);
        String[][] expected = {
                {NotificationListenerServiceImp.class.getName(), NotificationListenerService.SERVICE_INTERFACE,
                        android.Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE},
                {NotificationService.class.getName(), AccessibilityService.SERVICE_INTERFACE,
                        android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE}};
        for (String[] e : expected) {
            // Resolving by action within this package finds a service only if its intent filter
            // declares that action.
            List<ResolveInfo> found = pm.queryIntentServices(new Intent(e[1]).setPackage(app.getPackageName()), 0);
            // Exactly one match is required, so a duplicate declaration also fails.
            assertEquals(e[1], 1, found.size());
            assertEquals(e[0], found.get(0).serviceInfo.name);
            // The declared permission has to be the system's bind permission for that service
            // type.
            assertEquals(e[2], found.get(0).serviceInfo.permission);
        }
    }

    // low memory -> foreground with a notification that opens the settings screen.
    @Test
    public void lowMemoryGoesForegroundWithSettingsNotification() {
        MainService service = Robolectric.buildService(MainService.class).create().get();
        // Called directly; no memory pressure is simulated.
        service.onLowMemory();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull("not in the foreground", n);
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // getSavedIntents lists every intent of the PendingIntent; the last one is the activity
        // that opens, hence opened.length - 1.
        Intent[] opened = shadowOf(n.contentIntent).getSavedIntents();
        assertTrue(shadowOf(n.contentIntent).isActivity());
        assertEquals(SettingsActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());
    }

    private static StatusBarNotification posted(String pkg, String title, String text) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication())
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text).build();
        // The arguments are package, op package, id, a null tag, uid, pid, score, the
        // notification, user and post time.
        return new StatusBarNotification(pkg, pkg, 1, null, 1000, 1, 0, n, UserHandle.CURRENT, 1_000_000L);
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        // Only rows attached as children are counted, which is why the test lays the view out
        // first.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    // a posted notification reaches the lock screen's list; system packages are left out.
    @Test
    public void postedNotificationReachesLockScreenList() {
        // commit writes synchronously, so the lock screen created next reads these values.
        App.getPreferences().edit().putBoolean("is_preview", true).putString("wallpaper", "background1").commit();
        Robolectric.buildActivity(DefaultLockScreen.class).setup();
        idle();
        NotificationListenerServiceImp listener =
                Robolectric.buildService(NotificationListenerServiceImp.class).create().get();
        listener.onNotificationPosted(posted("com.example.chat", "Anna", "See you at 8"));
        // Two system packages follow; neither of them may add a row.
        listener.onNotificationPosted(posted("android", "System title", "x"));
        listener.onNotificationPosted(posted("com.android.systemui", "SystemUI title", "y"));
        idle();

        // The lock screen is taken as the first view added to the window manager, not from the
        // activity's content.
        View lockView = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().get(0);
        // RecyclerView creates no child rows until it is measured and laid out; 480 x 800 leaves
        // room for them.
        lockView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lockView.layout(0, 0, 480, 800);
        RecyclerView list = ((UltimateRecyclerView) lockView.findViewById(R.id.notification_container)).mRecyclerView;
        // A single title: the two system notifications were filtered out.
        assertEquals(Arrays.asList("Anna"), texts(list, R.id.notification_title));
        assertEquals(Arrays.asList("See you at 8"), texts(list, R.id.notification_subtitle));
    }

    private static AccessibilityEvent event(String pkg, Notification n) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        e.setPackageName(pkg);
        // The notification travels on the event as its parcelable data, which is where the
        // accessibility service reads it.
        e.setParcelableData(n);
        return e;
    }

    private List<Intent> receiver1Broadcasts() {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (RECEIVER1.equals(i.getAction())) out.add(i);
        }
        return out;
    }

    // a notification event becomes receiver1; system packages / no content view send nothing.
    @Test
    public void accessibilityNotificationBecomesBroadcast() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        Notification n = new Notification();
        n.when = 1_234_567L;
        // Gives the notification a RemoteViews content view; the final check shows that without
        // one nothing is sent.
        n.contentView = new RemoteViews(app.getPackageName(), R.layout.notification_item);
        n.contentView.setTextViewText(android.R.id.title, "Anna");
        service.onAccessibilityEvent(event("com.example.chat", n));
        List<Intent> sent = receiver1Broadcasts();
        assertEquals(1, sent.size());
        Intent b = sent.get(0);
        // The broadcast is restricted to this app's package.
        assertEquals(app.getPackageName(), b.getPackage());
        assertEquals("com.example.chat", b.getStringExtra("EXTRA_PACKAGE_NAME"));
        // The post time is Notification.when, passed through unchanged.
        assertEquals(1_234_567L, b.getLongExtra("EXTRA_POSTTIME", 0));

        service.onAccessibilityEvent(event("android", n));
        service.onAccessibilityEvent(event("com.android.systemui", n));
        // A bare Notification has no content view.
        service.onAccessibilityEvent(event("com.example.chat", new Notification()));
        assertEquals("system package or no content view was sent", 1, receiver1Broadcasts().size());
    }

    /**
     * Where the first music listener stores each track. send resets it to an empty message, so a
     * broadcast no listener answers returns a message with a null title and body, not the previous
     * track.
     */
    private NotificationMessage lastTrack;

    /**
     * Builds a broadcast with up to two extras: a Bundle or a String under k1 and a String under
     * k2. A null key leaves its extra out.
     */
    private NotificationMessage send(String action, String k1, Object v1, String k2, String v2) {
        Intent i = new Intent(action);
        if (v1 instanceof Bundle) i.putExtra(k1, (Bundle) v1);
        else if (k1 != null) i.putExtra(k1, (String) v1);
        if (k2 != null) i.putExtra(k2, v2);
        lastTrack = new NotificationMessage();
        app.sendBroadcast(i);
        idle();
        return lastTrack;
    }

    private static Bundle bundle(String title, String artist) {
        Bundle b = new Bundle();
        b.putString("title", title); b.putString("artist", artist);
        return b;
    }

    private static void assertTrack(String song, String artist, NotificationMessage m) {
        assertNotNull(song, m);
        assertEquals(song, m.getBody());
        assertEquals(artist, m.getTitle());
    }

    // each player family's broadcast becomes a track (song in body, artist in title) for every listener.
    @Test
    public void eachPlayerFamilyParsed() {
        MusicTrackReceiver receiver = new MusicTrackReceiver();
        receiver.register(app);
        // Two listeners show that each track reaches every listener, not only the first.
        receiver.addListener(m -> lastTrack = m);
        final List<NotificationMessage> second = new ArrayList<>();
        receiver.addListener(second::add);
        // The families carry the track differently: plain track and artist extras, KKBox's own
        // extra names, or a Bundle holding title and artist under a single key.
        assertTrack("Song A", "Artist A", send("com.android.music.metachanged", "track", "Song A", "artist", "Artist A"));
        assertTrack("Song K", "Artist K", send("com.kugou.android.music.playstatechanged", "track", "Song K", "artist", "Artist K"));
        assertTrack("Song B", "Artist B", send("com.skysoft.kkbox.android.ACTION_PLAYER_WIDGET_UPDATE",
                "com.skysoft.kkbox.android.EXTRA_SONG_NAME", "Song B", "com.skysoft.kkbox.android.EXTRA_ARTIST_NAME", "Artist B"));
        assertTrack("Song P", "Artist P", send("com.maxmpz.audioplayer.TRACK_CHANGED", "track", bundle("Song P", "Artist P"), null, null));
        assertTrack("Song T", "Artist T", send("com.sds.android.ttpod.metachanged",
                "com.sds.android.ttpod.bundle.mediaitem", bundle("Song T", "Artist T"), null, null));
        // Five broadcasts produced five tracks at the second listener.
        assertEquals(5, second.size());
        assertTrack("Song T", "Artist T", receiver.getTrack());
        // a layout it can't read: poweramp without its bundle -> the last track stays, no listener told
        send("com.maxmpz.audioplayer.TRACK_CHANGED", null, null, null, null);
        // The unreadable broadcast added nothing for the second listener.
        assertEquals(5, second.size());
        assertTrack("Song T", "Artist T", receiver.getTrack());
        receiver.unregister(app);
    }

    // each media key goes out as two ordered ACTION_MEDIA_BUTTON broadcasts, DOWN then UP.
    @Test
    public void eachMediaKeySent() {
        // A phone copies the intent at each send; the shadow keeps the object, which the app reuses
        // for UP, so DOWN/UP is read from copies taken at the send.
        final List<Intent> atSend = new ArrayList<>();
        // Wraps the application so that every ordered broadcast is copied at the moment it is
        // sent.
        Context context = new ContextWrapper(app) {
            @Override
            public void sendOrderedBroadcast(Intent intent, String permission) {
                atSend.add(new Intent(intent));
                super.sendOrderedBroadcast(intent, permission);
            }
        };
        MusicTrackReceiver.sendTogglePause(context);
        MusicTrackReceiver.sendPause(context);
        MusicTrackReceiver.sendNext(context);
        MusicTrackReceiver.sendPrevious(context);
        List<Intent> recorded = shadowOf(app).getBroadcastIntents();
        String[] commands = {"togglepause", "pause", "next", "previous"};
        int[] codes = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS};
        // Four commands, two broadcasts each.
        assertEquals(8, recorded.size());
        assertEquals(8, atSend.size());
        // i / 2 picks the command and i % 2 the press. For example, i = 5 is the second broadcast
        // of the third command, next, so an UP of KEYCODE_MEDIA_NEXT.
        for (int i = 0; i < 8; i++) {
            KeyEvent key = atSend.get(i).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(Intent.ACTION_MEDIA_BUTTON, recorded.get(i).getAction());
            assertEquals(commands[i / 2], atSend.get(i).getStringExtra("command"));
            assertEquals(codes[i / 2], key.getKeyCode());
            assertEquals("press " + i, i % 2 == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, key.getAction());
        }
    }

    // the name of the running process whose pid is ours, "" when none matches.
    @Test
    public void currentProcessName() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Its pid is one past ours, so only mine can match.
        RunningAppProcessInfo other = new RunningAppProcessInfo("other", Process.myPid() + 1, null);
        RunningAppProcessInfo mine = new RunningAppProcessInfo("com.calbelix.ioslocker15:lock", Process.myPid(), null);
        shadowOf(am).setProcesses(Arrays.asList(other, mine));
        assertEquals("com.calbelix.ioslocker15:lock", ProcessUtil.getCurrentProcessName(app));
        shadowOf(am).setProcesses(Arrays.asList(other));
        // With no matching pid the result is the empty string, not null.
        assertEquals("", ProcessUtil.getCurrentProcessName(app));
    }

    /**
     * Draws the view into a 100 x 100 bitmap and reads the centre pixel.
     */
    private static int drawCentre(View v) {
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(out));
        return out.getPixel(50, 50);
    }

    // the dark overlay darkens the background by alpha ratio*200; off, the background shows as is.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void darkOverlayFollowsRatio() {
        // The native graphics mode on this test makes Canvas paint real pixels, which the colour
        // checks need.
        MyCustomLayout layout = new MyCustomLayout(app);
        Bitmap white = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        layout.setBackgroundBitmap(white);
        layout.setEnableDarkPaint(true);
        layout.setRatio(0.5f);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        int dark = drawCentre(layout);
        // The pixel stays fully opaque, because the white background under the overlay is opaque.
        assertEquals(255, Color.alpha(dark));
        for (int c : new int[]{Color.red(dark), Color.green(dark), Color.blue(dark)}) {
            // The tolerance of 1 allows for rounding in the blend.
            assertEquals(255 - 100, c, 1); // white under black at alpha 0.5 * 200 = 100
        }
        layout.setEnableDarkPaint(false);
        // With the overlay off, the pixel is exactly the white background.
        assertEquals(Color.WHITE, drawCentre(layout));
    }
}
