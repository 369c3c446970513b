/*
 * Runs a full-screen lock screen drawn as a system overlay window, through one controller instance
 * that is reused for every lock screen activity attached to it. startLockScreen adds the overlay,
 * and setupViews wires the wallpaper, clock, status bar, PIN pad, shortcut squares and
 * notification list. onTouch turns drags into horizontal unlock or PIN swipes, an upward camera
 * swipe or the control-centre pull-up, and onAnimationEnd commits each animation's end position by
 * reading the pendingAction string. Screen-on and screen-off events arrive through EventBus and
 * call onScreenResume and onScreenOff, which start and pause effects and receivers. unlock
 * launches any target chosen before the PIN, releases listeners and receivers, fades the overlay
 * out and finishes the attached activity, while the call and camera paths unlock without feedback
 * and later start the lock screen activity again.
 */
package com.calbelix.ioslocker15;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.crashlytics.android.Crashlytics;
import com.greysonparrelli.permiso.Permiso;
import com.inaka.galgo.Galgo;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.itemTouchHelper.SimpleItemTouchHelperCallback;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.calbelix.ioslocker15.adapters.NotificationAdapter;
import com.calbelix.ioslocker15.listeners.ScreenOnEvent;
import com.calbelix.ioslocker15.listeners.ScreenOffEvent;
import com.calbelix.ioslocker15.listeners.BackKeyEvent;
import com.calbelix.ioslocker15.listeners.NotificationCallback;
import com.calbelix.ioslocker15.listeners.RecyclerTouchListener;
import com.calbelix.ioslocker15.models.AppNotification;
import com.calbelix.ioslocker15.models.NotificationMessage;
import com.calbelix.ioslocker15.shimmer.ShimmerHelper;
import com.calbelix.ioslocker15.utils.AppLog;
import com.calbelix.ioslocker15.utils.ForegroundAppFinder;
import com.calbelix.ioslocker15.utils.ImageBlur;
import com.calbelix.ioslocker15.utils.StorageUtils;
import com.calbelix.ioslocker15.live.SnowSurfaceView;
import com.calbelix.ioslocker15.shimmer.ShimmerTextView;
import com.calbelix.ioslocker15.views.ParallaxImageView;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class LockScreenController implements MediaPlayer.OnCompletionListener, SurfaceHolder.Callback,
        View.OnTouchListener, Animation.AnimationListener {

    /**
     * Guards the lazy creation in getInstance, so two threads calling it at the same moment still
     * end up sharing one controller.
     */
    private static final Object instanceLock = new Object();
    /**
     * The single controller. It holds the application context rather than an activity, so it can
     * outlive every lock screen activity it serves.
     */
    private static LockScreenController instance;
    /**
     * Set true by onScreenResume and false by onScreenOff; public and static so other classes can
     * read whether the lock screen is currently showing and live.
     */
    public static boolean screenActive = false;
    /**
     * Camera opened for the flashlight. It is static, so it is shared by every use of the
     * controller, and it has to be released (launchCameraFromLock, surfaceDestroyed) before
     * another app can open the camera, since only one client can hold it.
     */
    static Camera flashCamera;
    boolean airplaneOn;
    /**
     * Raw screen coordinates of the ACTION_DOWN that began the current gesture; onTouch measures
     * every move and release from these two values.
     */
    int touchStartY = 0;
    int unusedPendingOffset = 0;
    int unusedOffset = 0;
    /**
     * Posted by launchCameraFromLock one second after the camera starts. It runs the watcher on a
     * fresh thread because the watcher loops with sleeps and would otherwise block the main
     * thread.
     */
    Runnable launchThreadRunnable = new Runnable() {

        @Override
        public void run() {
            // A new thread each time; the watcher ends itself by interrupting its own thread once
            // the lock screen is back.
            new Thread(foregroundWatcher).start();
        }
    };
    // Brings the lock screen back as soon as the camera app is no longer in front.
    Runnable foregroundWatcher = new Runnable() {

        @Override
        public void run() {
            // Polls every 500 ms until interrupted. When no foreground package is reported, the
            // empty name is used, which matches no camera package and is not the system package,
            // so that case also brings the lock screen back.
            while (!Thread.currentThread().isInterrupted()) {
                SystemClock.sleep(500);
                ForegroundAppFinder finder = new ForegroundAppFinder(context);
                String currentRunningPackageName;
                if (finder.getForegroundPackages().length == 0) {
                    currentRunningPackageName = "";
                } else {
                    currentRunningPackageName = finder.getForegroundPackages()[0];
                }

                String addtionalCheckingPackageName = "android";

                // The intent is built the same way as in launchCameraFromLock, so the allowed
                // packages match the app that was actually started: the secure still-image action
                // on Android 4.2 and later when some activity handles it, otherwise the plain
                // still-image action.
                Intent cameraIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    cameraIntent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
                    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(cameraIntent,
                            PackageManager.GET_ACTIVITIES);
                    boolean isIntentSafe = (list != null && list.size() > 0);
                    if (!isIntentSafe) {
                        cameraIntent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                    }
                }
                cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Every package with an activity for that intent counts as a camera app; staying
                // inside any of them keeps the lock screen away.
                List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(cameraIntent,
                        PackageManager.GET_ACTIVITIES);
                List<String> packageNames = new ArrayList<String>();
                if (resInfo != null) {
                    for (ResolveInfo resolveInfo : resInfo) {
                        packageNames.add(resolveInfo.activityInfo.packageName);
                    }
                }

                // The foreground package is neither a camera app nor the system package, so the
                // user has left the camera: the lock screen activity starts again and the thread
                // interrupts itself, which ends the while loop after this pass.
                if (!packageNames.contains(currentRunningPackageName)
                        && !addtionalCheckingPackageName.equals(currentRunningPackageName)) {
                    Intent resultIntent = new Intent(App.getInstance(), DefaultLockScreen.class);
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getInstance().startActivity(resultIntent);
                    Thread.currentThread().interrupt();
                }
            }
        }

    };
    /**
     * Makes the unlock sound play at most once per screen; startLockScreen resets it for each new
     * overlay.
     */
    Boolean soundPlayed = false;
    private Context context;
    private SharedPreferences prefs;
    private Bitmap blurBitmap = null;
    /**
     * True while the PIN pad is shown. onTouch then ignores horizontal drags, and unlock launches
     * pendingSquareTarget before it releases everything.
     */
    boolean pinRequired = false;
    /**
     * Set once the control-centre ViewStub has been inflated. setupViews clears it for each new
     * overlay because each inflate of the layout brings a fresh stub.
     */
    private boolean controlPanelInflated = false;
    /**
     * True from the top of setupViews until the first onScreenResume; that first resume then calls
     * onScreenOff, so a freshly built screen starts paused.
     */
    private boolean firstLaunch = true;
    /**
     * Set by a touch-down on the camera button; onTouch then treats the whole gesture as a
     * vertical camera swipe and clears it on release.
     */
    private boolean cameraSwipe = false;
    private View controlCenterButton = null;
    /**
     * True while a finger drags the control centre, so onTouch moves the panel rather than the
     * lock layout.
     */
    private boolean controlCenterTouching = false;
    private boolean controlPanelOpen = false;
    private boolean parallaxEnabled = false;
    /**
     * Set true by the screen-off event and false by the screen-on event. The battery and Wi-Fi
     * receivers unregister themselves after an update while it is true, so they keep running only
     * while the screen is on.
     */
    private boolean receiverRegistered = true;
    private MyCustomLayout innerWrapper = null;
    private RelativeLayout lockscreenLayout = null;
    private RelativeLayout outerWrapper = null;
    /**
     * PIN compared as a string against the digits typed; setupViews reads it from preferences with
     * four zeros as the default.
     */
    private String pinCode = "0000";
    private boolean pinEnabled = false;
    /**
     * Digits typed so far, oldest first. It is cleared after four wrong digits, on cancel, on
     * leaving the PIN pad and for each new screen.
     */
    private Stack<Integer> pinEntered = new Stack<>();
    private RelativeLayout pinContainer = null;
    private RelativeLayout scrollContainer = null;
    boolean leavingApp = false;
    boolean wallpaperTooLarge = false;
    /**
     * Weak, so the controller never keeps a finished activity alive; get() returns null once the
     * activity is gone, and the paths that call methods on it need an attached screen.
     */
    private WeakReference<DefaultLockScreen> screenRef;
    private RelativeLayout lockView;
    /**
     * Height used for the inner wrapper and as the off-screen offset of the control panel; on
     * releases before 4.4 with the status-bar preference on, it leaves out the system status bar.
     */
    private int screenHeight;
    private WindowManager windowManager;
    private int screenWidth;
    private LayoutInflater inflater;
    private TextView dateText;
    private FrameLayout blackArea;
    private int touchStartX;
    private ImageView slideText1;
    private TextView slideText2;
    private TextView slideText3;
    /**
     * Takes screen on, screen off and close-system-dialogs broadcasts. setupViews unregisters the
     * previous instance and registers a new one for every overlay.
     */
    private BroadcastReceiver screenReceiver;
    private boolean statusBarVisible;
    /**
     * Shows or hides the Wi-Fi icon from the Wi-Fi network state, treating CONNECTED and
     * CONNECTING as on. When off it removes itself whenever receiverRegistered is set; when on it
     * removes itself only while screenOffReceiverPending is set. onScreenResume registers it
     * again.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("running", "wifi");
            ConnectivityManager connManager = (ConnectivityManager) LockScreenController.this.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo mWifi = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            android.net.NetworkInfo.State status = mWifi.getState();
            if (status == NetworkInfo.State.CONNECTED || status == NetworkInfo.State.CONNECTING) {
                updateWifiIcon(true);
                if (screenOffReceiverPending) {
                    try {
                        LockScreenController.this.context.unregisterReceiver(wifiStateReceiver);
                    } catch (IllegalArgumentException e) {
                    }
                }
            } else {
                updateWifiIcon(false);
                if (receiverRegistered) {
                    try {
                        LockScreenController.this.context.unregisterReceiver(wifiStateReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Keeps the lock screen out of the way during calls. A ringing or off-hook state ends the lock
     * without feedback, and the listener stays registered because unlock(false) does not stop it,
     * so the idle state after the call can start the lock screen activity again.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        @SuppressLint("NewApi")
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.i("phone", String.valueOf(state));
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // phone ringing
                phoneCalling = true;
                // unlock(false) skips vibration and sound and leaves this listener active.
                unlock(false);
            }

            if (state == TelephonyManager.CALL_STATE_OFFHOOK && !phoneCalling) { // answering a ringing call: it unlocked already
                phoneCalling = true;
                unlock(false);
            }

            // Only a call this listener saw begin brings the lock back; an idle report while no
            // call is in progress does nothing.
            if (state == TelephonyManager.CALL_STATE_IDLE && phoneCalling) {
                phoneCalling = false;
                prefs.edit().putBoolean("isPhoneCalling", false).apply();
                Intent resultIntent = new Intent(App.getInstance(), DefaultLockScreen.class);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getInstance().startActivity(resultIntent);
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };
    private boolean phoneCalling = false;
    // one listener for every screen: listening again replaces its registration
    private final SignalStrengthListener signalStrengthListener = new SignalStrengthListener();
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        // Shows the battery level and the charging bolt; both the charging and the full status
        // show the bolt, any other status hides it.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("running", "battery");
            batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            if (charging == BatteryManager.BATTERY_STATUS_CHARGING) {
                updateBattery(batteryLevel, true);
            } else if (charging == BatteryManager.BATTERY_STATUS_FULL) {
                updateBattery(batteryLevel, true);
            } else {
                updateBattery(batteryLevel, false);
            }

            // While receiverRegistered is set (screen off) the receiver removes itself after this
            // single update; an already-removed receiver only logs its message.
            if (receiverRegistered) {
                try {
                    LockScreenController.this.context.unregisterReceiver(batteryReceiver);
                } catch (IllegalArgumentException e) {
                    String msg = e.getMessage();
                    AppLog.info(msg);
                }
            }
        }
    };
    /**
     * Snow-effect preference read in setupViews; it gates resuming, pausing and stopping the snow
     * view.
     */
    private boolean effectsEnabled;
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

        // Refreshes the clock once a minute. After the screen went off (screenOffReceiverPending)
        // it removes itself at the next tick, and onScreenResume registers it again.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                updateClock();
                if (screenOffReceiverPending) {
                    try {
                        LockScreenController.this.context.unregisterReceiver(timeTickReceiver);
                    } catch (Exception e) {
                    }
                }
            }
        }
    };
    /**
     * Second of the minute (0 to 59) at which the PIN pad was last requested.
     */
    int pinTimestampSec = 0;
    /**
     * Small state machine shared by the animations: the step onAnimationEnd should finish
     * ("backToLockScreen", "goToPinScreen", "goBackMainCamera", "finishCamera",
     * "goBackMainControl", "finishControl"), or empty when none is waiting.
     */
    String pendingAction = "";
    boolean launchedExternal = false;
    ActivityManager am = null;
    boolean appLaunchPending = false;
    private ParallaxImageView wallpaperImage;
    private boolean musicPlaying = false;
    private TextView operatorText;
    private TextView batteryText;
    private ImageView wifiIcon;
    boolean bluetoothOn;
    boolean silentOn;
    private LinearLayout controlPanel;
    private int batteryLevel;
    /**
     * Width in pixels of a full battery bar: 27 dp converted with densityDpi / 160, worked out in
     * setupViews.
     */
    private int batteryBarMaxPx;
    private TextView periodText;
    private TextView clockText;
    private UltimateRecyclerView notificationList;
    private Calendar currentTime;
    private NotificationAdapter notificationAdapter;
    private ParallaxImageView blurImage;
    /**
     * Backing list for the notification adapter. startLockScreen replaces it for each screen, and
     * new entries are inserted before its last item.
     */
    private ArrayList<AppNotification> notificationItems = new ArrayList<>();
    private ItemTouchHelper itemTouchHelper;
    private ShimmerHelper shimmerHelper;
    private SnowSurfaceView snowView;
    private Handler uiHandler;
    private ResetThrottleRunnable thRunnable;
    /**
     * True while a music refresh post is queued; scheduleMusicUpdate drops every request until
     * ResetThrottleRunnable clears it.
     */
    private boolean thPending;
    private boolean screenOn;
    private Intent startIntent;
    /**
     * Set by onScreenOff while ScreenStateReceiver reports the screen on; the time-tick and Wi-Fi
     * receivers read it to remove themselves, and onScreenResume clears it.
     */
    boolean screenOffReceiverPending = false;
    /**
     * Shortcut chosen before the PIN pad appeared: "square_cal", "square_call", "square_camera",
     * "square_clock" or "app_" plus a package name. unlock launches it after a correct PIN; empty
     * means nothing to launch.
     */
    private String pendingSquareTarget = "";
    private MusicTrackReceiver musicController;
    /**
     * Whether the torch is lit; flipped by the like square when no app is pinned to that slot.
     */
    boolean flashOn = false;
    SurfaceHolder previewHolder;
    /**
     * Notification last tapped, or null when it has no type; launchPackage reads its type to open
     * a store page or a link instead of launching the package.
     */
    AppNotification notificationSelected;
    private BroadcastReceiver pushNotificationReceiver = new BroadcastReceiver() {

        // Merges a pushed notification into notificationItems. Intents without an icon resource id
        // are ignored. For a package already listed, a non-empty title updates that entry's time,
        // title and subtitle in place and an empty title leaves it as it is; only an unlisted
        // package with a title becomes a new entry.
        @Override
        public void onReceive(Context context, final Intent intent) {
            AppLog.info("Push Screen Notification");
            if (intent == null)
                return;
            if (intent.getIntExtra("EXTRA_ICON", 0) == 0)
                return;
            AppNotification notification = new AppNotification();
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            AppLog.info("notification package : " + intent.getStringExtra("EXTRA_PACKAGE_NAME"));
            int counter = 0;
            boolean found = false;
            // Every listed entry with the same package is visited, so duplicate entries for one
            // package are all updated.
            for (AppNotification notificationIteration : notificationItems) {
                if (notificationIteration.getPackageName().equals(intent.getStringExtra("EXTRA_PACKAGE_NAME"))) {
                    if (StringUtils.isEmpty(intent.getStringExtra("EXTRA_TITLE"))) {
                        found = true;
                        continue;
                    }
                    // Post time shown as 24-hour hours and minutes, e.g. "14:07"; without
                    // EXTRA_POSTTIME the default of 1 ms after the epoch is formatted.
                    notificationIteration.setTime(new SimpleDateFormat("HH:mm")
                            .format(new Date(intent.getLongExtra("EXTRA_POSTTIME", 1))));
                    notificationIteration.setTitle(intent.getStringExtra("EXTRA_TITLE"));
                    notificationIteration.setSubtitle(intent.getStringExtra("EXTRA_TEXT"));
                    // A missing or empty text is replaced by the generic unread message, so the
                    // row never shows a blank subtitle.
                    if (notificationIteration.getSubtitle() == null)
                        notificationIteration.setSubtitle("You have unread notification(s).");
                    if (notificationIteration.getSubtitle().equals(""))
                        notificationIteration.setSubtitle("You have unread notification(s).");
                    // Before the list has been set up there is no adapter: the entry is still
                    // updated, but nothing is redrawn and the loop ends here.
                    if (notificationAdapter == null)
                        return;
                    notificationAdapter.notifyItemChanged(counter);
                    notificationAdapter.notifyDataSetChanged();
                    counter++;

                    found = true;
                }
            }
            if (found)
                return;
            // A new package with an empty title is dropped rather than shown.
            if (StringUtils.isEmpty(intent.getStringExtra("EXTRA_TITLE")))
                return;
            notification.setTime(new SimpleDateFormat("HH:mm")
                    .format(new Date(intent.getLongExtra("EXTRA_POSTTIME", 1))));
            notification.setTitle(intent.getStringExtra("EXTRA_TITLE"));
            notification.setSubtitle(intent.getStringExtra("EXTRA_TEXT"));
            if (notification.getSubtitle() == null)
                notification.setSubtitle("You have unread notification(s).");
            if (notification.getSubtitle().equals(""))
                notification.setSubtitle("You have unread notification(s).");
            // The count starts at 1 and the icon is kept as the resource id in text form.
            notification.setCount(1);
            notification.setPackageName(intent.getStringExtra("EXTRA_PACKAGE_NAME"));
            AppLog.info("notification_package" + intent.getStringExtra("EXTRA_PACKAGE_NAME"));
            notification.setImageUrl(String.valueOf(intent.getIntExtra("EXTRA_ICON", 0)));
            // New entries go just before the last item: with [A, B] the new entry N lands at index
            // 1, giving [A, N, B]; an empty list simply gets N.
            if (notificationItems.size() != 0) {
                notificationItems.add(notificationItems.size() - 1, notification);
            } else {
                notificationItems.add(notification);
            }
            // The list height is recomputed so up to three rows become visible.
            if (notificationAdapter != null) {
                notificationAdapter.notifyItemChanged(notificationItems.size() - 1);
                notificationAdapter.notifyDataSetChanged();
                updateNotificationHeight();
            }
        }
    };

    /**
     * Only caches preferences, the window manager, the inflater and an empty screen reference; the
     * views are built later by startLockScreen. getInstance passes the application context.
     */
    public LockScreenController(Context context) {
        this.context = context;
        prefs = App.getPreferences();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        inflater = LayoutInflater.from(context);
        this.screenRef = new WeakReference<>(null);
    }

    /**
     * Lazily creates the single controller under instanceLock; later calls ignore their context
     * argument and return the first instance.
     */
    public static LockScreenController getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new LockScreenController(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Finishes a previous screen that is still alive before holding the new one, so only one lock
     * screen activity stays attached to the controller.
     */
    public void attachScreen(DefaultLockScreen screen) {
        DefaultLockScreen currentScreen = screenRef.get();
        // A screen already finishing is left alone; only its reference is replaced.
        if (currentScreen != null && !currentScreen.isFinishing()) {
            currentScreen.finish();
            screenRef.clear();
        }
        screenRef = new WeakReference<>(screen);
    }

    /**
     * Builds a fresh overlay for a new lock screen: removes any earlier overlay, inflates the
     * layout, adds it as a full-screen portrait system alert window, resets per-screen state, then
     * runs setupViews.
     */
    public void startLockScreen() {
        AppLog.notice("start Lock Screen");
        // The notification preference hides the status bar, so statusBarVisible is its inverse.
        statusBarVisible = !prefs.getBoolean("preference_notification", false);
        if (!statusBarVisible) {
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        try {
            // Removing an earlier overlay is best effort; it may already have been removed by
            // unlock.
            if (lockView != null)
                windowManager.removeViewImmediate(lockView);
        } catch (Exception e) {
        }
        // A new view tree for every screen; all view fields are looked up again in setupViews.
        lockView = (RelativeLayout) inflater.inflate(R.layout.activity_lock_screen, null);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A system alert window draws above other apps; with FLAG_DISMISS_KEYGUARD below, a
        // non-secure system keyguard is removed while it shows.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.format = 1;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // With the status-bar row shown, Android 4.4 and later lay out under the system status
            // bar and switch the attached activity to full screen; that step uses screenRef.get()
            // directly, so attachScreen must come first.
            if (statusBarVisible) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    params.systemUiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                } else {
                    params.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    screenRef.get().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    params.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
        }
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; // keys go to DefaultLockScreen
        // State from the previous screen is discarded here: a pending shortcut, typed digits and
        // the old notification list.
        pendingSquareTarget = "";
        pinEntered.clear();
        notificationItems = new ArrayList<>();
        // one controller serves every screen: what the last screen left set must not carry over
        soundPlayed = false;
        controlPanelOpen = false;
        controlCenterTouching = false;
        windowManager.addView(lockView, params);
        setupViews();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                loadNotificationsFromPrefs();
            }
        };
        // Delayed by 1000 ms; by then setupViews has built the adapter through onScreenResume, so
        // the stored entry can be redrawn and cleared.
        mainHandler.postDelayed(myRunnable, 1000);
    }

    /**
     * Fades the blur layer from its current alpha to fully shown or hidden over 150 ms, then
     * writes the end alpha with setAlpha so it holds after the animation. Below Honeycomb nothing
     * happens, since views have no alpha property there.
     */
    private void animateBlurAlpha(final boolean fadeIn) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        final float endAlpha = fadeIn ? 1f : 0f;

        final AlphaAnimation animation = new AlphaAnimation(blurImage.getAlpha(), endAlpha);
        animation.setDuration(150);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                blurImage.setAlpha(endAlpha);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        blurImage.startAnimation(animation);
    }

    /**
     * Shows the level text and scales the fill bar: width = batteryBarMaxPx * level / 100. At 320
     * dpi a full bar is 27 * 2 = 54 px, so 50 % gives 27 px. Failures go to the app tracker
     * instead of being thrown.
     */
    private void updateBattery(int level, boolean charging) {
        try {
            batteryText.setText(Integer.toString(batteryLevel) + "%");
            View batteryIcon = lockView.findViewById(R.id.battery_icon_bg);
            LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) batteryIcon.getLayoutParams();
            // Integer arithmetic: multiplying first keeps precision, e.g. 81 * 33 / 100 = 26 px
            // rather than 0.
            ll.width = ((batteryBarMaxPx * level) / 100);
            batteryIcon.setLayoutParams(ll);
            if (charging) {
                ((ImageView) lockView.findViewById(R.id.battery_charge))
                        .setImageResource(R.drawable.battery_charge_on);
            } else {
                ((ImageView) lockView.findViewById(R.id.battery_charge))
                        .setImageResource(R.drawable.battery_charge);
            }
        } catch (Exception e) {
            App.getInstance()
                    .getTracker(App.TrackerType.APP_TRACKER).send(
                    new HitBuilders.ExceptionBuilder().setDescription(e.getMessage()).build()
            );
        }
    }

    /**
     * Lights the first level bars of five and leaves the rest off, e.g. level 3 turns on bars 1 to
     * 3; 0 leaves all five off.
     */
    private void updateSignal(int level) {
        ImageView levelOne = (ImageView) lockView
                .findViewById(R.id.signal_level_1);
        ImageView levelTwo = (ImageView) lockView
                .findViewById(R.id.signal_level_2);
        ImageView levelThree = (ImageView) lockView
                .findViewById(R.id.signal_level_3);
        ImageView levelFour = (ImageView) lockView
                .findViewById(R.id.signal_level_4);
        ImageView levelFive = (ImageView) lockView
                .findViewById(R.id.signal_level_5);
        // Every bar is reset first so a falling level also dims bars that were on before.
        levelOne.setImageResource(R.drawable.signal_off);
        levelTwo.setImageResource(R.drawable.signal_off);
        levelThree.setImageResource(R.drawable.signal_off);
        levelFour.setImageResource(R.drawable.signal_off);
        levelFive.setImageResource(R.drawable.signal_off);
        if (level >= 1) {
            levelOne.setImageResource(R.drawable.signal_on);
        }
        if (level >= 2) {
            levelTwo.setImageResource(R.drawable.signal_on);
        }
        if (level >= 3) {
            levelThree.setImageResource(R.drawable.signal_on);
        }
        if (level >= 4) {
            levelFour.setImageResource(R.drawable.signal_on);
        }
        if (level >= 5) {
            levelFive.setImageResource(R.drawable.signal_on);
        }
    }

    /**
     * Sets the status-bar Wi-Fi icon and, when the control centre exists, its Wi-Fi button. Any
     * error, such as wifiIcon being unset because the status bar is hidden, is swallowed.
     */
    private void updateWifiIcon(boolean on) {
        try {
            // wifi_btn is in the control centre, which is only there once it has been opened
            ImageView wifiBtn = (ImageView) lockView.findViewById(R.id.wifi_btn);
            if (on) {
                if (wifiBtn != null)
                    wifiBtn.setImageResource(R.drawable.wifi_btn_on);
                wifiIcon.setVisibility(View.VISIBLE);
            } else {
                if (wifiBtn != null)
                    wifiBtn.setImageResource(R.drawable.wifi_btn_off);
                wifiIcon.setVisibility(View.GONE);
            }
        } catch (Exception ee) {
        }
    }

    /**
     * Joins the digits in the order they were pushed, since a Stack iterates from bottom to top:
     * pushing 1, 2, 3, 4 gives "1234".
     */
    private static String stackToPin(Stack<Integer> pinEntered) {
        String result = "";
        for (int item : pinEntered) {
            result += Integer.toString(item);
        }
        return result;
    }

    /**
     * EventBus handlers, found by the onEvent name and their event type once setupViews has
     * registered the controller.
     */
    public void onEvent(ScreenOffEvent event) {
        receiverRegistered = true;
        onScreenOff();
    }

    public void onEvent(ScreenOnEvent event) {
        receiverRegistered = false;
        onScreenOn();
    }

    public void onEvent(BackKeyEvent event) {
        handleBack();
    }

    /**
     * Leaves the PIN pad (clearing digits and sliding the lock layout back) and closes an open
     * control centre by its full height; both run when both states hold.
     */
    public void handleBack() {
        if (pinRequired) {
            Log.i("back", "password");
            pinRequired = false;
            pinEntered.clear();
            updatePinDots();
            // After goToPinScreen the lock layout sits one width to the right, so a move of
            // -screenWidth brings it back; onAnimationEnd then resets its margins.
            slideOutLockScreen(-screenWidth);
            pinEntered.clear();
            updatePinDots();
        }
        if (controlPanelOpen) {
            animateControlClose(controlPanel.getHeight());
        }
    }

    /**
     * Formats with at least six hex digits; the mask keeps all 32 bits, so an opaque colour gives
     * eight, e.g. white (0xFFFFFFFF) becomes "#FFFFFFFF", which Color.parseColor reads as ARGB.
     */
    private String toHexColor(int color) {
        return String.format("#%06X", (0xFFFFFFFF & color));
    }

    /**
     * Looks up the platform status_bar_height dimension; returns 0 when no such resource exists.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Builds everything inside the new overlay: wallpaper with crash detection, sizes, receivers
     * and telephony listeners, fonts and colours, the PIN pad, shimmer and snow, and the outer
     * touch handler. It ends by running onScreenResume, which for a normal start pauses straight
     * away through onScreenOff.
     */
    private void setupViews() {
        // The image loader may not be set up yet in this process; the wallpaper code below depends
        // on it.
        if (!ImageLoader.getInstance().isInited()) {
            App.getInstance().initImageLoader(context, new File(StorageUtils.getStoragePath(context)
                    + File.separator + StoragePaths.imagesDir));
        }

        firstLaunch = true;
        // the flag stays set if loading the wallpaper crashed the previous time
        if (prefs.getBoolean("isCrashDetected", false)) {
            // The stored wallpaper choice is reset to the system wallpaper and a message is queued
            // for below.
            prefs.edit().putString("wallpaper", "default").apply();
            wallpaperTooLarge = true;
        }
        // Set before the wallpaper load and cleared after it, so a crash while loading leaves it
        // set for the next start.
        prefs.edit().putBoolean("isCrashDetected", true).apply();
        RelativeLayout status_bar;
        wallpaperImage = (ParallaxImageView) lockView.findViewById(R.id.imageView2);
        blurImage = (ParallaxImageView) lockView
                .findViewById(R.id.blur_image);
        outerWrapper = (RelativeLayout) lockView.findViewById(R.id.outer_wrapper);
        innerWrapper = (MyCustomLayout) lockView.findViewById(R.id.inner_wrapper);
        scrollContainer = (RelativeLayout) lockView.findViewById(R.id.scroll_container);
        lockscreenLayout = (RelativeLayout) lockView.findViewById(R.id.lockscreen);
        blackArea = (FrameLayout) lockView.findViewById(R.id.blackArea);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            blackArea.setVisibility(View.GONE);
        }
        // The notification preference hides the lock screen's own status-bar row.
        if (prefs.getBoolean("preference_notification", false)) {
            status_bar = (RelativeLayout) lockView.findViewById(R.id.status_bar);
            status_bar.setVisibility(View.GONE);
        }

        pinEnabled = prefs.getBoolean("preferences_pin_enabled_key", false);
        pinCode = prefs.getString("preferences_pin_value_key", "0000");

        am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // the wallpaper is chosen by the screen height
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        // Example: before 4.4, with a 1280 px display and a 50 px status bar, screenHeight becomes
        // 1230.
        if (prefs.getBoolean("preference_notification", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                screenHeight = windowManager.getDefaultDisplay().getHeight();
                status_bar = (RelativeLayout) lockView.findViewById(R.id.status_bar);
                status_bar.setVisibility(View.INVISIBLE);
            } else
                screenHeight = windowManager.getDefaultDisplay().getHeight() - getStatusBarHeight();
        } else
            screenHeight = windowManager.getDefaultDisplay().getHeight();

        final String wallpaperType = prefs.getString("wallpaper", "default");
        Log.i("wallpaper type", wallpaperType);

        // Must run after screenHeight is known, since bundled backgrounds switch to small copies
        // below 700 px.
        loadWallpaper(wallpaperType);
        // A reset wallpaper is reported once, then the flag is cleared for the next start.
        if (wallpaperTooLarge) {
            try {
                Toast.makeText(
                        context,
                        "Your wallpaper is too large to display. Please try again with another wallpaper.",
                        Toast.LENGTH_LONG).show();

            } catch (Exception e) {
            }
            wallpaperTooLarge = false;
        }
        prefs.edit().putBoolean("isCrashDetected", false).apply();
        // Marks a gesture that starts on the camera button. Returning false leaves the touch
        // unhandled there, so the outer wrapper's onTouch receives the gesture and reads
        // cameraSwipe.
        lockView.findViewById(R.id.camera_btn)
                .setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // While the control centre is open the camera button does not start a
                        // swipe.
                        if (!controlPanelOpen) {
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN:
                                    cameraSwipe = true;
                                    break;
                                default:
                                    cameraSwipe = false;
                                    break;
                            }
                        }
                        return false;
                    }
                });

        controlCenterButton = ((ImageView) lockView.findViewById(R.id.control_center_btn));
        // A touch-down on the control-centre handle inflates the panel if needed, shows it and
        // hides the slide texts and the handle; the outer wrapper then drags it because
        // controlCenterTouching is set.
        View.OnTouchListener ccTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!controlPanelOpen) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            openControlCenter();
                            controlCenterTouching = true;
                            controlPanel.setVisibility(View.VISIBLE);
                            slideText1.setVisibility(View.GONE);
                            slideText2.setVisibility(View.GONE);
                            slideText3.setVisibility(View.GONE);
                            controlCenterButton.setVisibility(View.GONE);
                            break;
                        default:
                            controlCenterTouching = false;
                            break;
                    }
                }
                return false;
            }
        };
        wallpaperImage.invalidate();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setViewAlpha(blackArea, 0.2f);
        }
        // The blur layer starts invisible; drags, the PIN pad and the control centre fade it in.
        setViewAlpha(blurImage, 0f);
        controlCenterButton.setOnTouchListener(ccTouchListener);

        // The camera preference hides the camera button, which also removes the camera swipe.
        if (prefs.getBoolean("preference_camera_key", false)) {
            lockView.findViewById(R.id.camera_btn).setVisibility(View.GONE);
        }

        // Fixes the inner wrapper to the screen height and the lock layout to the screen width;
        // the swipes move them by margins measured in these sizes.
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) innerWrapper.getLayoutParams();
        llp.height = screenHeight;
        innerWrapper.setLayoutParams(llp);
        llp = (RelativeLayout.LayoutParams) lockscreenLayout.getLayoutParams();
        llp.width = screenWidth;
        lockscreenLayout.setLayoutParams(llp);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        try {
            context.unregisterReceiver(screenReceiver); // the last screen's, when no unlock took it
        } catch (Exception e) {
        }
        screenReceiver = new ScreenStateReceiver();
        context.registerReceiver(screenReceiver, filter);
        AppLog.notice("register SCREEN RECEIVER");
        // Pushed notifications arrive as this app's own broadcast; unlock unregisters the
        // receiver.
        context.registerReceiver(pushNotificationReceiver, new IntentFilter(
                "com.calbelix.ioslocker15.receiver1"));
        Typeface clockFont = Typeface.createFromAsset(context.getAssets(),
                "fonts/HLUL_.ttf");
        clockText = (TextView) lockView.findViewById(R.id.clock);
        clockText.setTypeface(clockFont);
        // Clock, date, period and the plain slide text all use the colour preference, white by
        // default.
        clockText.setTextColor(Color.parseColor(toHexColor(prefs.getInt(
                "preferences_color_key", Color.WHITE))));
        Typeface font2 = Typeface.createFromAsset(context.getAssets(),
                "fonts/HelveticaNeue-Light.otf");
        dateText = (TextView) lockView.findViewById(R.id.date);
        dateText.setTypeface(font2);
        dateText.setTextColor(Color.parseColor(toHexColor(prefs.getInt(
                "preferences_color_key", Color.WHITE))));

        periodText = (TextView) lockView.findViewById(R.id.period);
        periodText.setTypeface(font2);
        periodText.setTextColor(Color.parseColor(toHexColor(prefs.getInt(
                "preferences_color_key", Color.WHITE))));
        // Status-bar views, their receivers and the signal listener exist only when the status bar
        // is shown; updateBattery and updateWifiIcon rely on these fields.
        if (statusBarVisible) {
            Typeface statusFont = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Helvetica LT 55 Roman.ttf");
            operatorText = (TextView) lockView.findViewById(R.id.operator_name);
            operatorText.setTypeface(statusFont);
            batteryText = (TextView) lockView.findViewById(R.id.battery_level);
            batteryText.setTypeface(statusFont);
            // Example: at 480 dpi a full battery bar is 27 * 3 = 81 px.
            batteryBarMaxPx = (int) (27 * (context.getResources()
                    .getDisplayMetrics().densityDpi / 160f));
            try {
                context.registerReceiver(batteryReceiver, new IntentFilter(
                        Intent.ACTION_BATTERY_CHANGED));
            } catch (Exception e) {
            }
            wifiIcon = (ImageView) lockView.findViewById(R.id.wifi_icon);
            try {
                context.registerReceiver(wifiStateReceiver, new IntentFilter(
                        WifiManager.NETWORK_STATE_CHANGED_ACTION));
            } catch (Exception e) {
            }
            final TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(signalStrengthListener,
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        // The call-state listener is registered for every screen, status bar or not; only a direct
        // unlock stops it.
        final TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
        slideText1 = (ImageView) lockView
                .findViewById(R.id.slide_text);
        slideText2 = (TextView) lockView.findViewById(R.id.slide_text2);
        slideText3 = (TextView) lockView.findViewById(R.id.slide_text3);

        slideText2.setTypeface(font2);
        slideText2.setText(prefs.getString("preferences_message_value_key",
                context.getString(R.string.slide_to_unlock)));

        slideText3.setTypeface(font2);
        slideText3.setText(prefs.getString("preferences_message_value_key",
                context.getString(R.string.slide_to_unlock)));
        slideText3.setTextColor(Color.parseColor(toHexColor(prefs.getInt(
                "preferences_color_key", Color.WHITE))));

        // The keypad is added to the scroll container and parked one screen width to the left;
        // horizontal swipes pull it in while pushing the lock layout out.
        if (pinEnabled) {
            Log.i("add pin", "pin");
            @SuppressLint("InflateParams") View keypad = inflater.inflate(R.layout.keypad, null);
            scrollContainer.addView(keypad);
            pinContainer = (RelativeLayout) lockView.findViewById(R.id.pin_container);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pinContainer.getLayoutParams();
            lp.width = screenWidth;
            lp.rightMargin = screenWidth;
            lp.leftMargin = -screenWidth;
            pinContainer.setLayoutParams(lp);
            pinContainer.setVisibility(View.VISIBLE);
            final View.OnClickListener pinListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each press adds the button's label as a digit. At four digits the string is
                    // compared: a match unlocks with feedback and launches any pending shortcut, a
                    // mismatch shakes the dots, vibrates, shows a message and clears.
                    if (prefs.getBoolean("preference_vibrate_key", false)) {
                        Vibrator vibrator = (Vibrator) context
                                .getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(25);
                    }
                    Button btn = (Button) v;
                    // The label goes through Integer.parseInt, so every key wired to this listener
                    // must show a number.
                    pinEntered.add(Integer.parseInt(btn.getText().toString()));
                    if (pinEntered.size() >= 4) {
                        if (stackToPin(pinEntered).equals(pinCode)) {
                            unlock(true);
                        } else {
                            Animation shake = AnimationUtils.loadAnimation(
                                    LockScreenController.this.context.getApplicationContext(),
                                    R.anim.shake);
                            lockView.findViewById(R.id.pin_circle)
                                    .startAnimation(shake);
                            if (prefs.getBoolean("preference_vibrate_key", false)) {
                                Vibrator vibrator = (Vibrator) context
                                        .getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(150);
                            }
                            Toast.makeText(
                                    LockScreenController.this.context,
                                    LockScreenController.this.context
                                            .getString(R.string.wrong_pin),
                                    Toast.LENGTH_SHORT).show();
                            pinEntered.clear();
                        }
                    }
                    // Dots are redrawn after every press and after a clear, so they always show 0
                    // to 4 digits.
                    updatePinDots();
                }
            };
            ViewGroup numberPad = (LinearLayout) lockView
                    .findViewById(R.id.pin_btn_container);
            // Every child of every row is cast to Button, so the pad layout may hold only rows of
            // buttons.
            for (int i = 0; i < numberPad.getChildCount(); i++) {
                View row = numberPad.getChildAt(i);
                for (int j = 0; j < ((ViewGroup) row).getChildCount(); j++) {
                    Button btn = (Button) ((ViewGroup) row).getChildAt(j);
                    btn.setOnClickListener(pinListener);
                }
            }
            ((TextView) lockView.findViewById(R.id.cancel_btn))
                    .setTypeface(font2);
            TextView cancelBtn = (TextView) lockView
                    .findViewById(R.id.cancel_btn);
            cancelBtn.setTypeface(font2);
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel with no digits leaves the PIN pad; with digits it only clears them.
                    if (pinEntered.size() == 0) {
                        handleBack();
                    } else {
                        pinEntered.clear();
                        updatePinDots();
                    }
                }
            });
        }
        // A new overlay has a fresh ViewStub, so the control centre is inflated again on its first
        // use.
        controlPanelInflated = false;
        effectsEnabled = prefs.getBoolean("preference_effect_key", false);
        snowView = (SnowSurfaceView) lockView.findViewById(R.id.liveView);
        // With shimmer, the shimmering text runs and its plain copy is dimmed to half alpha;
        // without it the shimmer text is hidden.
        if (prefs.getBoolean("preference_shimmer_key", false)) {
            ((ShimmerTextView) slideText2).setReflectionColor(Color.parseColor(toHexColor(prefs.getInt("preferences_shimmer_color_key", Color.WHITE))));
            setViewAlpha(slideText3, 0.5f);
            shimmerHelper = new ShimmerHelper();
            shimmerHelper.start((ShimmerTextView) slideText2);
        } else {
            slideText2.setVisibility(View.GONE);
            setViewAlpha(slideText2, 0f);
        }
        // All lock-screen swipes start in the outer wrapper, handled by onTouch in this class.
        outerWrapper.setOnTouchListener(this);

        // The reused controller registers once; unlock unregisters it, so the next screen
        // registers it again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // After a reboot or in preview the screen resumes at once; is_reboot is consumed here,
        // is_preview by the first resume.
        if (prefs.getBoolean("is_reboot", false)) {
            AppLog.info("start-resume");
            prefs.edit().putBoolean("is_reboot", false).apply();
            onScreenResume();
        }
        if (prefs.getBoolean("is_preview", false)) {
            AppLog.info("start-is_preview");
            onScreenResume();
        }
        // firstLaunch was set at the top of this method, so when neither branch above ran this
        // starts the first resume; a resume above has already cleared it.
        if (firstLaunch) {
            onScreenResume();
        }
        outerWrapper.setFocusable(true);
        outerWrapper.requestFocus();
    }

    /**
     * Chooses the wallpaper by its stored type: "gallery" (a saved image, falling back to
     * compressed and fixed copies, or a bundled background when no path is stored), "default" (the
     * system wallpaper), "web_download" (a URL), or else a bundled drawable named by the type.
     */
    private void loadWallpaper(final String wallpaperType) {
        if (!ImageLoader.getInstance().isInited()) {
            try {
                // Disk cache of 50 MB (50 * 1024 * 1024 = 52,428,800 bytes) with MD5 file names, a
                // weak memory cache, newest requests first and three threads.
                ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                        .threadPriority(3)
                        .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .build())
                        .denyCacheImageMultipleSizesInMemory()
                        .memoryCache(new WeakMemoryCache())
                        .diskCache(new LruDiskCache(new File(StorageUtils.getStoragePath(context) + File.separator + StoragePaths.imagesDir),
                                new Md5FileNameGenerator(), 50L * 1024 * 1024))
                        .tasksProcessingOrder(QueueProcessingType.LIFO)
                        .threadPoolSize(3)
                        .build());
            } catch (IOException e) {
                Crashlytics.getInstance().core.log(e.getMessage());
            }
        }
        // If the configured setup failed, the default configuration is used so displayImage below
        // always has a set-up loader.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
        // Gallery images try three stored paths in turn: the chosen file, then a compressed copy,
        // then a fixed fallback.
        if (wallpaperType.equals("gallery")) {
            String uri = prefs.getString("wallpaper_url", "");
            Log.i(uri, "uri");
            if (!uri.equals("")) {
                if (new File(uri).exists()) {
                    if (prefs.getBoolean("wallpaper_changed", false)) {
                        prefs.edit().putBoolean("wallpaper_changed", false).apply();
                    }
                    // Plain paths are wrapped in the loader's file scheme before display.
                    uri = ImageDownloader.Scheme.FILE.wrap(uri);
                    ImageLoader.getInstance().displayImage(uri, wallpaperImage);
                } else {
                    Log.i("image", "not exists");
                    if (new File(prefs.getString("wallpaper_compress", "")).exists()) {
                        uri = ImageDownloader.Scheme.FILE.wrap(prefs.getString("wallpaper_compress", ""));
                        Log.i(uri, "wallpaper_compress");
                        ImageLoader.getInstance().displayImage(uri, wallpaperImage);
                    } else {
                        uri = prefs.getString("wallpaper_fix", "");
                        Log.i(uri, "wallpaper_fix");
                        ImageLoader.getInstance().displayImage(uri, wallpaperImage);
                    }
                }
                // From Honeycomb on, an 18-radius blurred copy is built on an AsyncTask from a
                // synchronous load of the same URI and set on the blur layer in onPostExecute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    final String url = uri;
                    AsyncTask<Void, Void, Void> blurTask =
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    if (Looper.myLooper() == null) {
                                        Looper.prepare();
                                    }
                                    blurBitmap = ImageBlur.blurBitmap(App.getInstance(),
                                            ImageLoader.getInstance().loadImageSync(url),
                                            18);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    blurImage.setImageBitmap(blurBitmap);
                                }
                            };
                    blurTask.execute();
                }

            } else {
                // No stored gallery path: the first bundled background is shown instead.
                int imageId1 = context.getResources().getIdentifier("background1",
                        "drawable", context.getApplicationContext().getPackageName());
                // Displays shorter than 700 px take the small copy.
                if (screenHeight < 700) {
                    // the small copy of background1
                    imageId1 = context.getResources().getIdentifier("small1", "drawable",
                            context.getApplicationContext().getPackageName());
                }
                wallpaperImage.setImageResource(imageId1);
            }
        } else if (wallpaperType.equals("default")) {
            try {
                final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                // The system wallpaper drawable is shown directly; the blur task reads it as a
                // BitmapDrawable, and an exception thrown in this block falls back to a bundled
                // background.
                wallpaperImage.setImageDrawable(wallpaperManager.getDrawable());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    AsyncTask<Void, Void, Void> blurTask =
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    if (Looper.myLooper() == null) {
                                        Looper.prepare();
                                    }
                                    blurBitmap = ImageBlur.blurBitmap(App.getInstance(),
                                            ((BitmapDrawable)
                                                    wallpaperManager.getDrawable()).getBitmap(),
                                            18);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    blurImage.setImageBitmap(blurBitmap);
                                }
                            };
                    blurTask.execute();
                }
            } catch (Exception e) {
                int imageId1 = context.getResources().getIdentifier("background1",
                        "drawable", context.getApplicationContext().getPackageName());
                if (screenHeight < 700) {
                    // the small copy of background1
                    imageId1 = context.getResources().getIdentifier("small1", "drawable",
                            context.getApplicationContext().getPackageName());
                }
                wallpaperImage.setImageResource(imageId1);
            }
        } else if (wallpaperType.equals("web_download")) {
            // Downloaded wallpapers are loaded by URL through the same loader and cache.
            final String url = prefs.getString(
                    "wallpaper_url", "");
            ImageLoader.getInstance().displayImage(url, wallpaperImage);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                AsyncTask<Void, Void, Void> blurTask =
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                if (Looper.myLooper() == null) {
                                    Looper.prepare();
                                }
                                blurBitmap = ImageBlur.blurBitmap(App.getInstance(),
                                        ImageLoader.getInstance().loadImageSync(url),
                                        18);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                blurImage.setImageBitmap(blurBitmap);
                            }
                        };
                blurTask.execute();
            }
        } else {
            // Bundled backgrounds use the type as resource name; below 700 px the "background"
            // prefix is swapped for "small", e.g. "background3" becomes "small3".
            int imageId1 = context.getResources().getIdentifier(wallpaperType, "drawable",
                    context.getApplicationContext().getPackageName());
            if (screenHeight < 700) {
                String smallName = "small" + wallpaperType.replace("background", "");
                imageId1 = context.getResources().getIdentifier(smallName, "drawable",
                        context.getApplicationContext().getPackageName());
            }
            wallpaperImage.setImageResource(imageId1);
        }
    }

    /**
     * Inflates and wires the control centre on the first call per overlay; later calls do nothing
     * because the listeners stay on the inflated views.
     */
    void openControlCenter() {
        if (!controlPanelInflated) {
            controlPanelInflated = true;

            ViewStub controlPanelImport = (ViewStub) lockView.findViewById(R.id.cc_import);
            controlPanelImport.setVisibility(View.VISIBLE);
            controlPanel = (LinearLayout) lockView.findViewById(R.id.panel_import);
            RelativeLayout.LayoutParams panelParams = (RelativeLayout.LayoutParams) controlPanel
                    .getLayoutParams();
            // The panel starts one screen height down, out of view; onTouch drags it up by
            // changing these margins.
            panelParams.topMargin = screenHeight;
            panelParams.bottomMargin = -screenHeight;
            controlPanel.setLayoutParams(panelParams);
            controlPanel.setVisibility(View.VISIBLE);
            // While open and not dragged from its top handle, the panel consumes touches so they
            // do not fall through to the lock screen below.
            controlPanel.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (controlPanelOpen && !controlCenterTouching) {
                        return true;
                    }
                    return false;
                }
            });

            View topBtn = lockView.findViewById(R.id.cc_top_btn);
            topBtn.setOnTouchListener(LockScreenController.this);
            topBtn.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (controlPanelOpen) {
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                controlCenterTouching = true;
                                break;
                            default:
                                controlCenterTouching = false;
                                break;
                        }
                    }
                    return false;
                }
            });
            // The slider shows brightness as a percentage of the 0 to 255 system value, e.g. 128
            // shows as 50; a missing setting leaves it unchanged.
            SeekBar brightnessControl = (SeekBar) lockView
                    .findViewById(R.id.brightness_slider);
            try {
                brightnessControl
                        .setProgress((int) (100 * (Settings.System.getInt(
                                context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS) / 255f)));
            } catch (Settings.SettingNotFoundException e) {
            }
            brightnessControl
                    .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {
                            // Progress 0 to 100 becomes 0.01 to 1.0, never fully dark; e.g. 50
                            // writes 127 to the system setting and 0.5 to the attached activity's
                            // window. Any failure, such as no attached screen, shows a message.
                            float brightness = progress / (float) 100;
                            try {
                                brightness = Math.max(brightness, 0.01f);
                                Settings.System
                                        .putInt(context.getContentResolver(),
                                                Settings.System.SCREEN_BRIGHTNESS,
                                                (int) (brightness * 255));
                                WindowManager.LayoutParams lp = screenRef.get().getWindow()
                                        .getAttributes();
                                lp.screenBrightness = brightness;
                                screenRef.get().getWindow()
                                        .setAttributes(lp);
                            } catch (Exception e) {
                                Toast.makeText(
                                        context,
                                        "Something wrong when trying to change brightness.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            setupShortcutIcons();
            // From Android 4.2 apps can no longer write the airplane setting, so the button only
            // opens wireless settings; older releases flip the setting here and broadcast the
            // change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lockView.findViewById(R.id.air_btn)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        Settings.ACTION_WIRELESS_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                LockScreenController.this.context
                                        .startActivity(intent);
                            }
                        });
            } else {
                if (isAirplaneModeOn(context)) {
                    ((ImageView) lockView.findViewById(R.id.air_btn))
                            .setImageResource(R.drawable.air_btn_on);
                    // The local flag mirrors the setting so each tap can flip it without reading
                    // it again.
                    airplaneOn = true;
                }
                lockView.findViewById(R.id.air_btn)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (airplaneOn) {
                                    ((ImageView) lockView
                                            .findViewById(R.id.air_btn))
                                            .setImageResource(R.drawable.air_btn_off);
                                    airplaneOn = false;
                                } else {
                                    ((ImageView) lockView
                                            .findViewById(R.id.air_btn))
                                            .setImageResource(R.drawable.air_btn_on);
                                    airplaneOn = true;
                                }
                                Settings.System
                                        .putInt(context
                                                        .getContentResolver(),
                                                Settings.System.AIRPLANE_MODE_ON,
                                                airplaneOn ? 1 : 0);
                                // Post an intent to reload
                                Intent intent = new Intent(
                                        Intent.ACTION_AIRPLANE_MODE_CHANGED);
                                intent.putExtra("state", !airplaneOn);
                                LockScreenController.this.context
                                        .sendBroadcast(intent);
                            }
                        });
            }
            // Turns Wi-Fi off when it is connected or connecting and on otherwise, updating both
            // icons at once without waiting for the broadcast.
            lockView.findViewById(R.id.wifi_btn)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ConnectivityManager connManager = (ConnectivityManager) context
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                            WifiManager wifi = (WifiManager) context
                                    .getSystemService(Context.WIFI_SERVICE);
                            android.net.NetworkInfo mWifi = connManager
                                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            android.net.NetworkInfo.State status = mWifi
                                    .getState();

                            if (status == NetworkInfo.State.CONNECTED
                                    || status == NetworkInfo.State.CONNECTING) {
                                wifi.setWifiEnabled(false);
                                updateWifiIcon(false);
                            } else {
                                wifi.setWifiEnabled(true);
                                updateWifiIcon(true);
                            }
                        }
                    });
            // Only the initial icon comes from the adapter; a device without Bluetooth keeps the
            // off icon.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    ((ImageView) lockView.findViewById(R.id.bt_btn))
                            .setImageResource(R.drawable.bt_btn_on);
                    bluetoothOn = true;
                }
            }

            // Initial Wi-Fi state for both icons when the panel is built.
            try {
                ConnectivityManager connManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                android.net.NetworkInfo mWifi = connManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                android.net.NetworkInfo.State status = mWifi.getState();
                if (status == NetworkInfo.State.CONNECTED
                        || status == NetworkInfo.State.CONNECTING) {
                    updateWifiIcon(true);
                } else {
                    updateWifiIcon(false);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            lockView.findViewById(R.id.bt_btn)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Taps flip the stored flag and the adapter separately; the adapter
                            // side goes by its own enabled state.
                            if (bluetoothOn) {
                                ((ImageView) lockView.findViewById(R.id.bt_btn))
                                        .setImageResource(R.drawable.bt_btn_off);
                                bluetoothOn = false;
                            } else {
                                ((ImageView) lockView.findViewById(R.id.bt_btn))
                                        .setImageResource(R.drawable.bt_btn_on);
                                bluetoothOn = true;
                            }
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                                    .getDefaultAdapter();
                            if (mBluetoothAdapter != null) {
                                if (!mBluetoothAdapter.isEnabled()) {
                                    mBluetoothAdapter.enable();
                                } else {
                                    mBluetoothAdapter.disable();
                                }
                            }
                        }
                    });

            // The silent button reflects and sets the ringer mode; leaving silent always goes to
            // normal.
            if (((AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE)).getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                ((ImageView) lockView.findViewById(R.id.silent_btn))
                        .setImageResource(R.drawable.silent_btn_on);
                silentOn = true;
            }
            lockView.findViewById(R.id.silent_btn)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AudioManager am1 = (AudioManager) context
                                    .getSystemService(Context.AUDIO_SERVICE);
                            if (silentOn) {
                                ((ImageView) lockView
                                        .findViewById(R.id.silent_btn))
                                        .setImageResource(R.drawable.silent_btn_off);
                                am1.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                silentOn = false;
                            } else {
                                ((ImageView) lockView
                                        .findViewById(R.id.silent_btn))
                                        .setImageResource(R.drawable.silent_btn_on);
                                am1.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                silentOn = true;
                            }
                        }
                    });
            // The rotate button mirrors ACCELEROMETER_ROTATION, where 1 means auto-rotate on; each
            // tap writes the opposite value.
            try {
                int rotateToggle = Settings.System.getInt(
                        context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0);
                if (rotateToggle == 1) {
                    ((ImageView) lockView.findViewById(R.id.rorate_btn))
                            .setImageResource(R.drawable.rotate_btn_on);
                }
            } catch (Exception e) {
            }
            lockView.findViewById(R.id.rorate_btn)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                int rotateToggle = Settings.System.getInt(
                                        context.getContentResolver(),
                                        Settings.System.ACCELEROMETER_ROTATION,
                                        0);
                                if (rotateToggle == 1) {
                                    Settings.System.putInt(
                                            context.getContentResolver(),
                                            Settings.System.ACCELEROMETER_ROTATION,
                                            0);
                                    ((ImageView) lockView
                                            .findViewById(R.id.rorate_btn))
                                            .setImageResource(R.drawable.rotate_btn_off);
                                } else {
                                    Settings.System.putInt(
                                            context.getContentResolver(),
                                            Settings.System.ACCELEROMETER_ROTATION,
                                            1);
                                    ((ImageView) lockView
                                            .findViewById(R.id.rorate_btn))
                                            .setImageResource(R.drawable.rotate_btn_on);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Wires the five shortcut squares and the music controls in the control centre. Each square
     * launches its pinned app (pinApp1 to pinApp5) or a built-in action; with a PIN set, it first
     * closes the panel, records the target in pendingSquareTarget and slides to the PIN pad, and
     * unlock launches the target after the right PIN.
     */
    private void setupShortcutIcons() {
        // square icons
        final ImageView squareLike = (ImageView) lockView
                .findViewById(R.id.square_like);
        squareLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v2) {
                try {
                    // With an app pinned to the second slot this square launches it; with none it
                    // is the flashlight.
                    if (!prefs.getString(
                            "pinApp2", "").equals(
                            "")) {
                        if (pinEnabled) {
                            // Puts the panel back below the screen and restores the slide texts
                            // and handle, as the close animation does, before the PIN pad slides
                            // in.
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controlPanel
                                    .getLayoutParams();
                            lp.setMargins(0, screenHeight, 0, -screenHeight);
                            controlPanel.setLayoutParams(lp);
                            controlCenterTouching = false;
                            slideText1.setVisibility(View.VISIBLE);
                            slideText2.setVisibility(View.VISIBLE);
                            slideText3.setVisibility(View.VISIBLE);
                            controlCenterButton.setVisibility(View.VISIBLE);
                            controlPanelOpen = false;
                            pendingSquareTarget = "app_" + prefs.getString("pinApp2", "");
                            pendingAction = "goToPinScreen";
                            pinRequired = true;
                            pinTimestampSec = Calendar.getInstance().get(
                                    Calendar.SECOND);
                            slideToPinScreen(0);

                        } else {
                            final Intent intent = context
                                    .getPackageManager()
                                    .getLaunchIntentForPackage(
                                            prefs
                                                    .getString(
                                                            "pinApp2",
                                                            ""));
                            if (intent != null) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                            // Unlocks even when the pinned package has no launch intent.
                            unlock(true);
                        }
                    } else {

                        // Asks for the camera permission, showing a rationale dialog when one is
                        // requested; the result handler does nothing.
                        Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {

                            @Override
                            public void onPermissionResult(Permiso.ResultSet resultSet) {
                                if (resultSet.areAllPermissionsGranted()) {
                                }

                            }

                            @Override
                            public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
                                Toast.makeText(LockScreenController.this.context, "Enable Camera for flashlight.",
                                        Toast.LENGTH_SHORT).show();
                                Permiso.getInstance().showRationaleInDialog("Flashlight",
                                        "Enable Camera for Flashlight",
                                        null, callback);
                            }
                        }, "android.permission.CAMERA");
                        // Without a flash unit only a message is shown.
                        if (context.getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_CAMERA_FLASH)) {
                            // Torch off: flash mode off and preview stopped; the camera stays open
                            // until launchCameraFromLock or surfaceDestroyed releases it.
                            if (flashOn) {
                                Camera.Parameters p = null;
                                try {
                                    p = flashCamera.getParameters();
                                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                flashCamera.setParameters(p);
                                flashCamera.stopPreview();
                                flashOn = false;
                            } else {
                                // Torch on: the camera opens with the hidden preview surface as
                                // its display, then torch mode and preview start. The surface uses
                                // the attached screen's callback, so a screen must be attached.
                                try {
                                    SurfaceHolder holder;
                                    SurfaceView cameraPreview = (SurfaceView) lockView.findViewById(R.id.PREVIEW);
                                    holder = cameraPreview.getHolder();
                                    holder.addCallback(screenRef.get().previewCallback);
                                    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                                    flashCamera = Camera.open();
                                    flashCamera.setPreviewDisplay(holder);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Camera.Parameters p = flashCamera.getParameters();
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                flashCamera.setParameters(p);
                                flashCamera.startPreview();
                                flashOn = true;
                            }

                        } else {
                            Toast.makeText(
                                    context,
                                    "Your phone doesn't have flashlight",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(
                            context,
                            "Your phone doesn't support custom flashlight, please do report it to us.",
                            Toast.LENGTH_SHORT).show();
                }

            }
        });
        final ImageView cal = (ImageView) lockView
                .findViewById(R.id.square_cal);
        // Calculator square: with a PIN it records "square_cal" and goes to the PIN pad, otherwise
        // it launches at once and unlocks.
        cal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v2) {
                if (pinEnabled) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controlPanel
                            .getLayoutParams();
                    lp.setMargins(0, screenHeight, 0, -screenHeight);
                    controlPanel.setLayoutParams(lp);
                    controlCenterTouching = false;
                    slideText1.setVisibility(View.VISIBLE);
                    slideText2.setVisibility(View.VISIBLE);
                    slideText3.setVisibility(View.VISIBLE);
                    controlCenterButton.setVisibility(View.VISIBLE);
                    controlPanelOpen = false;
                    pendingSquareTarget = "square_cal";
                    pendingAction = "goToPinScreen";
                    pinRequired = true;
                    pinTimestampSec = Calendar.getInstance().get(
                            Calendar.SECOND);
                    slideToPinScreen(0);
                } else {
                    launchCalculator();
                    unlock(true);
                }
            }
        });
        final ImageView clock = (ImageView) lockView
                .findViewById(R.id.square_clock);
        // Clock square, same pattern with "square_clock".
        clock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v2) {
                if (pinEnabled) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controlPanel
                            .getLayoutParams();
                    lp.setMargins(0, screenHeight, 0, -screenHeight);
                    controlPanel.setLayoutParams(lp);
                    controlCenterTouching = false;
                    slideText1.setVisibility(View.VISIBLE);
                    slideText2.setVisibility(View.VISIBLE);
                    slideText3.setVisibility(View.VISIBLE);
                    controlCenterButton.setVisibility(View.VISIBLE);
                    controlPanelOpen = false;
                    pendingSquareTarget = "square_clock";
                    pendingAction = "goToPinScreen";
                    pinRequired = true;
                    pinTimestampSec = Calendar.getInstance().get(
                            Calendar.SECOND);
                    slideToPinScreen(0);
                } else {
                    launchAlarmClock();
                    unlock(true);
                }
            }
        });
        final ImageView camera = (ImageView) lockView
                .findViewById(R.id.square_camera);
        // Web square: unlike the others it does not unlock here, because launchCameraOrWeb calls
        // unlock itself.
        camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v2) {
                if (pinEnabled) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controlPanel
                            .getLayoutParams();
                    lp.setMargins(0, screenHeight, 0, -screenHeight);
                    controlPanel.setLayoutParams(lp);
                    controlCenterTouching = false;
                    slideText1.setVisibility(View.VISIBLE);
                    slideText2.setVisibility(View.VISIBLE);
                    slideText3.setVisibility(View.VISIBLE);
                    controlCenterButton.setVisibility(View.VISIBLE);
                    controlPanelOpen = false;
                    pendingSquareTarget = "square_camera";
                    pendingAction = "goToPinScreen";
                    pinRequired = true;
                    pinTimestampSec = Calendar.getInstance().get(
                            Calendar.SECOND);
                    slideToPinScreen(0);
                } else {
                    launchCameraOrWeb();
                }
            }
        });
        final ImageView call = (ImageView) lockView
                .findViewById(R.id.square_call);
        // Call square, same pattern with "square_call".
        call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v2) {
                if (pinEnabled) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controlPanel
                            .getLayoutParams();
                    lp.setMargins(0, screenHeight, 0, -screenHeight);
                    controlPanel.setLayoutParams(lp);
                    controlCenterTouching = false;
                    slideText1.setVisibility(View.VISIBLE);
                    slideText2.setVisibility(View.VISIBLE);
                    slideText3.setVisibility(View.VISIBLE);
                    controlCenterButton.setVisibility(View.VISIBLE);
                    controlPanelOpen = false;
                    pendingSquareTarget = "square_call";
                    pendingAction = "goToPinScreen";
                    pinRequired = true;
                    pinTimestampSec = Calendar.getInstance().get(
                            Calendar.SECOND);
                    slideToPinScreen(0);
                } else {
                    launchPhone();
                    unlock(true);
                }
            }
        });

        // A pinned app replaces the square's picture with its launcher icon, and an uninstalled
        // package falls back to the default drawable. Slots map as pinApp1 call, pinApp2 like,
        // pinApp3 clock, pinApp4 calculator, pinApp5 web.
        if (!prefs.getString("pinApp1", "").equals("")) {
            try {
                Drawable icon = context.getPackageManager()
                        .getApplicationIcon(
                                prefs.getString(
                                        "pinApp1",
                                        ""));
                call.setScaleType(ImageView.ScaleType.FIT_CENTER);
                call.setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e1) {
                call.setImageResource(R.drawable.square_call);
            }

        } else {
            call.setImageResource(R.drawable.square_call);
        }
        if (!prefs.getString(
                "pinApp2", "").equals("")) {
            try {
                Drawable icon = context
                        .getPackageManager()
                        .getApplicationIcon(
                                prefs.getString(
                                        "pinApp2",
                                        ""));
                squareLike.setScaleType(ImageView.ScaleType.FIT_CENTER);
                squareLike.setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e1) {
                squareLike.setImageResource(R.drawable.square_like);
            }
        } else {
            squareLike.setImageResource(R.drawable.square_like);
        }
        if (!prefs.getString(
                "pinApp3", "").equals("")) {
            try {
                Drawable icon = context
                        .getPackageManager()
                        .getApplicationIcon(
                                prefs.getString(
                                        "pinApp3",
                                        ""));
                clock.setScaleType(ImageView.ScaleType.FIT_CENTER);
                clock.setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e2) {
                clock.setImageResource(R.drawable.square_clock);
            }

        } else {
            clock.setImageResource(R.drawable.square_clock);
        }
        if (!prefs.getString("pinApp4", "")
                .equals("")) {
            try {
                Drawable icon = context
                        .getPackageManager()
                        .getApplicationIcon(
                                prefs.getString(
                                        "pinApp4",
                                        ""));
                cal.setScaleType(ImageView.ScaleType.FIT_CENTER);
                cal.setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e) {
                cal.setImageResource(R.drawable.square_cal);
            }

        } else {
            cal.setImageResource(R.drawable.square_cal);
        }
        if (!prefs.getString(
                "pinApp5", "").equals("")) {
            try {
                Drawable icon = context
                        .getPackageManager()
                        .getApplicationIcon(
                                prefs.getString(
                                        "pinApp5",
                                        ""));
                camera.setScaleType(ImageView.ScaleType.FIT_CENTER);
                camera.setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e) {
                camera.setImageResource(R.drawable.square_web);
            }
        } else {
            camera.setImageResource(R.drawable.square_web);
        }

        // music controls
        uiHandler = new Handler();
        // setupMusic registers the track receiver for this overlay; unlock unregisters it.
        setupMusic();
        musicPlaying = isMusicPlaying();
        lockView.findViewById(R.id.control_music_play_stop)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        togglePlayPause();
                    }
                });
        lockView.findViewById(R.id.control_music_rewind)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        musicPrevious();
                    }
                });
        lockView.findViewById(R.id.control_music_forward)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        musicNext();
                    }
                });
        lockView.findViewById(R.id.music_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        SeekBar volContol = (SeekBar) lockView
                .findViewById(R.id.seekbar_volume);

        AudioManager volume = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // While music plays, the track title takes the place of the volume slider; tapping the
        // title brings the slider back.
        if (isMusicPlaying()) {
            ((ImageView) lockView.findViewById(R.id.control_music_play_stop))
                    .setImageResource(R.drawable.cc_music_pause_press_ios);
            lockView.findViewById(R.id.volume_control_container).setVisibility(View.GONE);
            lockView.findViewById(R.id.music_name).setVisibility(View.VISIBLE);
        }
        AppLog.info("volume getStreamVolume:" + volume.getStreamVolume(AudioManager.STREAM_MUSIC));
        AppLog.info("volume getStreamMaxVolume:" + volume.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // The slider runs from 0 to 255 while the stream has its own maximum: with a maximum of 15
        // and volume 7, progress is 7 / 15 * 255 = 119.
        volContol.setProgress((int) (((float) volume.getStreamVolume(AudioManager.STREAM_MUSIC) / volume.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) * 255));
        lockView.findViewById(R.id.music_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockView.findViewById(R.id.volume_control_container).setVisibility(View.VISIBLE);
                lockView.findViewById(R.id.music_name).setVisibility(View.GONE);
            }
        });
        volContol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                Math.max(0.01f, progress / 255);
                AudioManager volume = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Maps 0 to 255 back to stream steps, truncating: progress 128 with a maximum of
                // 15 gives 7; flag 0 shows no system volume panel.
                volume.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (progress / 255f * volume.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
                AppLog.info("volume set:" + progress / 255f);
            }
        });
        // The selected state lets a marquee title scroll.
        lockView.findViewById(R.id.music_name).setSelected(true);
    }

    /**
     * Launches the app pinned to slot 5 or, with none, opens a web page in the browser, then
     * unlocks with feedback either way; a pinned package without a launch intent still unlocks.
     */
    private void launchCameraOrWeb() {
        if (!prefs.getString(
                "pinApp5", "").equals("")) {
            final Intent intent = context
                    .getPackageManager()
                    .getLaunchIntentForPackage(
                            prefs.getString(
                                    "pinApp5",
                                    ""));
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            unlock(true);
        } else {
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://links.example/androidweb"));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
            unlock(true);
        }
    }

    /**
     * A new receiver per overlay; each track notification asks for an immediate refresh and
     * redraws the title.
     */
    private void setupMusic() {
        musicController = new MusicTrackReceiver();
        musicController.register(context);

        musicController.addListener(new NotificationCallback() {
            @Override
            public void onNotificationSelected(NotificationMessage message) {
                scheduleMusicUpdate(0);
                updateMusicTitle();
            }
        });
    }

    /**
     * Reads the player state first, then sends pause or toggle and swaps the button and title or
     * slider views at once, before the player reports back.
     */
    public void togglePlayPause() {
        musicPlaying = isMusicPlaying();
        if (musicPlaying) {
            MusicTrackReceiver.sendPause(this.context);
            ((ImageView) lockView.findViewById(R.id.control_music_play_stop))
                    .setImageResource(R.drawable.cc_music_play_press_ios);
            lockView.findViewById(R.id.volume_control_container).setVisibility(View.VISIBLE);
            lockView.findViewById(R.id.music_name).setVisibility(View.GONE);
        } else {
            MusicTrackReceiver.sendTogglePause(this.context);
            ((ImageView) lockView.findViewById(R.id.control_music_play_stop))
                    .setImageResource(R.drawable.cc_music_pause_press_ios);
            lockView.findViewById(R.id.volume_control_container).setVisibility(View.GONE);
            lockView.findViewById(R.id.music_name).setVisibility(View.VISIBLE);
        }
        // The refresh request waits 1000 ms, giving the player time to change state.
        scheduleMusicUpdate(1000);
    }

    public void musicNext() {
        MusicTrackReceiver.sendNext(this.context);
        scheduleMusicUpdate(1000);
    }

    public void musicPrevious() {
        MusicTrackReceiver.sendPrevious(this.context);
        scheduleMusicUpdate(1000);
    }

    /**
     * Shows the body, then "-" and the title when there is one, e.g. body "Artist" and title
     * "Song" give "Artist-Song"; without a track body nothing changes.
     */
    private void updateMusicTitle() {
        try {
            if (musicController != null && musicController.getTrack() != null
                    && musicController.getTrack().getBody() != null) {
                String nowPlaying = musicController.getTrack().getBody();
                if (musicController.getTrack().getTitle() != null && musicController.getTrack().getTitle().length() > 0) {
                    nowPlaying += "-" + musicController.getTrack().getTitle();
                }
                AppLog.info(nowPlaying);
                if (lockView.findViewById(R.id.music_name) != null) {
                    ((TextView) lockView.findViewById(R.id.music_name)).setText(nowPlaying);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throttle: only the first call posts, and later calls are dropped until the runnable clears
     * thPending after the delay. E.g. togglePlayPause posts with 1000 ms, and a musicNext half a
     * second later posts nothing.
     */
    private void scheduleMusicUpdate(int delay) {
        if (!thPending) {
            thPending = true;

            if (thRunnable == null) {
                thRunnable = new ResetThrottleRunnable();
            }
            uiHandler.postDelayed(thRunnable, delay);
        }
    }

    public boolean isMusicPlaying() {
        return MusicTrackReceiver.isMusicPlaying(context);
    }

    /**
     * Required by MediaPlayer.OnCompletionListener; the unlock sound uses its own listener that
     * releases the player.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    /**
     * Launches the slot-1 app, or the dialler when a SIM is ready; the dialler starts from the
     * attached activity, so a screen must be attached. Otherwise only a message is shown.
     */
    private void launchPhone() {
        leavingApp = true;
        if (!prefs
                .getString("pinApp1", "")
                .equals("")) {
            final Intent intent = context
                    .getPackageManager()
                    .getLaunchIntentForPackage(
                            prefs
                                    .getString(
                                            "pinApp1",
                                            ""));
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else if (hasTelephony()) {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, null);

            DefaultLockScreen currentActivity = screenRef.get();
            currentActivity.startActivity(dialIntent);
            launchedExternal = true;

        } else {
            Toast.makeText(context,
                    "Your device doesn't have telephony enabled",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Launches the slot-3 app, or a clock app from the table below; nothing happens when none of
     * them is installed.
     */
    private void launchAlarmClock() {
        leavingApp = true;
        if (!prefs.getString(
                "pinApp3", "").equals("")) {
            final Intent intent = context
                    .getPackageManager()
                    .getLaunchIntentForPackage(
                            prefs.getString(
                                    "pinApp3",
                                    ""));
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            PackageManager packManager = context
                    .getPackageManager();
            Intent intent = new Intent(
                    Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);

            // {label, package, activity class} of known clock apps
            String[][] clocks = {
                    {"HTC Alarm Clock",
                            "com.htc.android.worldclock",
                            "com.htc.android.worldclock.WorldClockTabControl"},
                    {"Standar Alarm Clock", "com.android.deskclock",
                            "com.android.deskclock.AlarmClock"},
                    {"Froyo Nexus Alarm Clock",
                            "com.google.android.deskclock",
                            "com.android.deskclock.DeskClock"},
                    {"Moto Blur Alarm Clock",
                            "com.motorola.blur.alarmclock",
                            "com.motorola.blur.alarmclock.AlarmClock"},
                    {"Samsung Galaxy Clock",
                            "com.sec.android.app.clockpackage",
                            "com.sec.android.app.clockpackage.ClockPackage"}};

            boolean foundClock = false;

            // Every row is probed and each installed one overwrites the component, so the last
            // installed entry in table order wins.
            for (int i = 0; i < clocks.length; i++) {

                String so_label = clocks[i][0];
                String so_package = clocks[i][1];
                String so_class = clocks[i][2];

                try {
                    ComponentName cn = new ComponentName(so_package, so_class);
                    packManager.getActivityInfo(cn,
                            PackageManager.GET_META_DATA);
                    intent.setComponent(cn);
                    foundClock = true;

                } catch (PackageManager.NameNotFoundException e) {

                }
            }

            // Sent through a PendingIntent; a cancelled intent shows the not-found message.
            if (foundClock) {
                PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
                try {
                    pi.send();
                    launchedExternal = true;

                } catch (PendingIntent.CanceledException e) {

                    Toast.makeText(context, "No clock found.", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * Launches the slot-4 app, or else the first package, in the package manager's order, whose
     * name contains "calcul" in any letter case, e.g. "org.example.calculator"; with none, a
     * message is shown.
     */
    private void launchCalculator() {
        leavingApp = true;
        if (!prefs.getString(
                "pinApp4", "").equals("")) {
            final Intent intent = context
                    .getPackageManager()
                    .getLaunchIntentForPackage(
                            prefs.getString(
                                    "pinApp4",
                                    ""));
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            List<HashMap<String, Object>> appList = new ArrayList<HashMap<String, Object>>();
            final PackageManager pm = context
                    .getPackageManager();
            //get a list of installed apps.
            List<PackageInfo> packs = pm.getInstalledPackages(0);

            for (PackageInfo pi : packs) {
                String filename = pi.packageName;
                if (filename.toLowerCase(Locale.ENGLISH).contains("calcul")) {
                    HashMap<String, Object> app = new HashMap<String, Object>();
                    app.put("appName", pi.applicationInfo.loadLabel(pm));
                    app.put("packageName", pi.packageName);
                    appList.add(app);
                }
            }
            if (appList.size() >= 1) {
                final Intent intent = pm.getLaunchIntentForPackage((String) appList.get(0).get("packageName"));
                if (intent != null) {
                    launchedExternal = true;
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else {
                Toast.makeText(context, "No calculator app found.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A selected notification of type "package" opens its store page for packageName, and "link"
     * opens the notification's package-name field as a URI; otherwise the package's launch intent
     * is started when one exists.
     */
    private void launchPackage(String packageName) {
        if (notificationSelected != null) {
            if (notificationSelected.getType().equals("package")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri
                        .parse("market://details?id=" + packageName));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
                return;
            } else if (notificationSelected.getType().equals("link")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(notificationSelected
                        .getPackageName()));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(browserIntent);
                return;
            }
        }
        AppLog.debug(packageName);
        Toast.makeText(context, packageName, Toast.LENGTH_LONG);
        leavingApp = true;
        final Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Telephony counts as present only with a ready SIM; no SIM or a locked SIM gives false.
     */
    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            // no telephony manager -> no telephony
            return false;
        }
        return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Central gesture handler for the outer wrapper. It keeps the raw start point on ACTION_DOWN;
     * moves are start minus current, so a positive moveX is a drag left and a positive moveY a
     * drag up. ACTION_MOVE makes the dragged part follow the finger and ACTION_UP decides the
     * outcome. It returns true so the whole gesture stays here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        View ccView = LockScreenController.this.lockView.findViewById(R.id.cc_top_btn);
        // Releasing on the control-centre top handle while the panel is open closes it through
        // handleBack.
        if (ccView == v && controlPanelOpen) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    handleBack();
                    break;
                default:
                    break;
            }
        }

        // Raw coordinates, so moving views under the finger does not change the measured distance.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = x;
                touchStartY = y;
                break;
            case MotionEvent.ACTION_UP:

                // Camera and control-centre gestures take priority; only a plain gesture with the
                // PIN pad hidden becomes a horizontal swipe.
                if (cameraSwipe) {
                    int moveY = touchStartY - y;
                    cameraSwipe = false;
                    handleCameraSwipe(moveY);
                    break;
                }
                if (controlCenterTouching) {
                    int moveY = touchStartY - y;
                    Log.i("status", pendingAction);
                    // A close already started by handleBack is not decided a second time.
                    if (!pendingAction.equals("goBackMainControl")) {
                        finishControlSwipe(moveY);
                    }
                    break;
                }
                if (!pinRequired) {
                    int moveX = touchStartX - x;
                    handleHorizontalSwipe(moveX);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pinRequired) {
                    int moveX = touchStartX - x;
                    // The inner wrapper follows the finger vertically: a 300 px drag up gives
                    // margins top -300 and bottom 300.
                    if (cameraSwipe) {
                        int moveY = touchStartY - y;
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                                innerWrapper.getLayoutParams();
                        lp.setMargins(0, -moveY, 0, moveY);
                        innerWrapper.setLayoutParams(lp);
                        break;
                    }
                    if (controlCenterTouching) {
                        int moveY = touchStartY - y;
                        int maxHeight = controlPanel.getHeight();
                        // Closed: the drag is capped at the panel height, so it stops fully open.
                        // Open: only downward drags, with negative moveY, move it.
                        if (!controlPanelOpen) {
                            if (moveY >= maxHeight) {
                                moveY = maxHeight;
                            }
                        } else {
                            if (moveY >= 0) {
                                break;
                            }
                        }
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controlPanel
                                .getLayoutParams();
                        // Closed example: screenHeight 1920 and a 300 px drag put the panel top at
                        // 1620. Open: the top starts at screenHeight - maxHeight and moves down by
                        // -moveY.
                        if (!controlPanelOpen) {
                            lp.setMargins(0, -moveY + screenHeight, 0,
                                    screenHeight + moveY);
                        } else {
                            lp.setMargins(0, -moveY + screenHeight - maxHeight, 0,
                                    screenHeight + moveY);
                        }
                        controlPanel.setLayoutParams(lp);

                        float threshold;
                        //threshold of blur image
                        if (controlPanelOpen) {
                            // Blur grows with the drag: closed, on a 1920 px screen with an 800 px
                            // panel, a 560 px drag gives 560 / 1120 = 0.5 and alpha 1.0; negative
                            // values are clamped to 0 by setViewAlpha.
                            threshold = ((float) moveY / (screenHeight - maxHeight)) + 1;
                        } else {
                            threshold = (float) moveY / (screenHeight - maxHeight);
                        }
                        Log.d("test", "onTouch: " + threshold);
                        setViewAlpha(blurImage, threshold * 2);
                        break;
                    }
                    // The PIN pad moves with the lock layout, one width to its left: a 300 px drag
                    // right (moveX -300) on a 1080 px screen puts it at left margin -780.
                    if (pinEnabled) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pinContainer
                                .getLayoutParams();
                        lp.setMargins(0 - screenWidth - moveX, 0, screenWidth
                                + moveX, 0);
                        pinContainer.setLayoutParams(lp);
                    }
                    // Only drags to the right fade the blur in; the ratio is capped at 0.5 and
                    // doubled, so the blur is full at half a screen width, and drags left go
                    // negative and are clamped to 0.
                    float threshold = (float) -moveX / screenWidth;
                    if (threshold >= 0.5f) {
                        threshold = 0.5f;
                    }
                    setViewAlpha(blurImage, threshold * 2);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lockscreenLayout
                            .getLayoutParams();
                    lp.setMargins(0 - moveX, 0, moveX, 0);
                    lockscreenLayout.setLayoutParams(lp);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Decides a finished control-centre drag with a third of the panel height as threshold: with a
     * 900 px panel, a 350 px drag opens it (300 needed). A shorter drag closes it; from the open
     * state a longer upward drag leaves it open.
     */
    private void finishControlSwipe(int moveY) {
        int minMove = controlPanel.getHeight() / 3;
        Log.i("moveY >= minMove", String.valueOf(moveY >= minMove));
        if (moveY >= minMove) {
            if (!controlPanelOpen) {
                animateControlOpen(moveY);
            }
        } else {
            if (!controlPanelOpen) {
                animateControlClose(moveY);
            } else {
                animateControlClose(controlPanel.getHeight() - moveY);
                setViewAlpha(blurImage, 0);
            }
        }
    }

    /**
     * A drag up of at least a third of the screen height opens the camera, e.g. 640 px on a 1920
     * px screen; anything shorter slides the wrapper back.
     */
    private void handleCameraSwipe(int moveY) {
        int minMove = screenHeight / 3;
        Log.i(Integer.toString(screenHeight), Integer.toString(moveY));
        if (moveY >= minMove) {
            Log.i("open camera", "open camera");
            animateCameraOpen(moveY);
        } else {
            animateCameraClose(moveY, false);
        }
    }

    /**
     * Moves the panel from its dragged spot to fully open: the remaining shift is moveY - height,
     * e.g. 300 - 800 = -500 px up, or 0 when dragged past the full height. onAnimationEnd then
     * fixes the margins and sets controlPanelOpen.
     */
    private void animateControlOpen(int moveY) {
        pendingAction = "finishControl";
        Log.i("status", "finishControl");
        int finalPos;
        if (moveY >= controlPanel.getHeight()) {
            finalPos = 0;
        } else {
            finalPos = (moveY - controlPanel.getHeight());
        }
        Animation anim = new TranslateAnimation(0, 0, 0, finalPos);
        anim.setAnimationListener(this);
        anim.setDuration(300);
        controlPanel.startAnimation(anim);
    }

    /**
     * Slides the panel down by moveY. The 400 ms backup, 100 ms after the 300 ms animation should
     * end, repeats the reset that onAnimationEnd does when pendingAction has not been cleared by
     * then.
     */
    private void animateControlClose(int moveY) {
        pendingAction = "goBackMainControl";
        Animation anim = new TranslateAnimation(0, 0, 0, moveY);
        anim.setAnimationListener(this);
        anim.setDuration(300);
        controlPanel.startAnimation(anim);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!pendingAction.equals("")) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) controlPanel
                            .getLayoutParams();
                    lp.setMargins(0, screenHeight, 0, -screenHeight);
                    controlPanel.setLayoutParams(lp);
                    controlCenterTouching = false;
                    slideText1.setVisibility(View.VISIBLE);
                    slideText2.setVisibility(View.VISIBLE);
                    slideText3.setVisibility(View.VISIBLE);
                    controlCenterButton.setVisibility(View.VISIBLE);
                    controlPanelOpen = false;
                    pendingAction = "";
                }
            }
        }, 400);
    }

    /**
     * Moves the wrapper on to one full screen up: from a 700 px drag on a 1920 px screen the shift
     * is 700 - 1920 = -1220 px. onAnimationEnd then commits it and starts the camera.
     */
    private void animateCameraOpen(int moveY) {
        pendingAction = "finishCamera";
        Animation anim = new TranslateAnimation(0, 0, 0, moveY - screenHeight);
        anim.setAnimationListener(this);
        anim.setDuration(300);
        innerWrapper.startAnimation(anim);
    }

    /**
     * Only the isCancel false case is called in this class: a 300 ms slide down by moveY back to
     * rest, after which onAnimationEnd resets the wrapper margins to zero.
     */
    private void animateCameraClose(int moveY, boolean isCancel) {
        pendingAction = "goBackMainCamera";
        Animation anim = new TranslateAnimation(0, 0, 0, moveY);
        anim.setAnimationListener(this);
        if (isCancel) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex3) {
                ex3.printStackTrace();
            }
            anim.setDuration(0);
        } else {
            anim.setDuration(300);
        }
        innerWrapper.startAnimation(anim);
    }

    /**
     * Decides a released horizontal drag with half the screen width minus 100 dp as threshold; on
     * a 1080 px screen at density 3 that is 540 - 300 = 240 px. A drag right of 240 px or more
     * goes to the PIN pad, or unlocks without a PIN; a drag left beyond 240 px unlocks without a
     * PIN and shows the swipe-right hint with one. Other cases slide back.
     */
    private void handleHorizontalSwipe(int moveX) {

        int maxToPin = screenWidth / 2;
        if (moveX <= -maxToPin + context.getResources().getDisplayMetrics().density * 100f) {
            if (pinEnabled) {
                pinRequired = true;
                pinTimestampSec = Calendar.getInstance().get(Calendar.SECOND);
                slideToPinScreen(moveX);
            } else {
                unlock(true);
            }
            return;
        }
        if (moveX > maxToPin - context.getResources().getDisplayMetrics().density * 100f) {
            if (!pinEnabled) {
                unlock(true);
                return;
            } else {
                Toast.makeText(context,
                        context.getString(R.string.swipe_right),
                        Toast.LENGTH_SHORT).show();
            }
        }
        slideOutLockScreen(moveX);
        pendingSquareTarget = "";
    }

    /**
     * Negative alpha becomes 0; before Honeycomb a zero-length fill-after AlphaAnimation stands in
     * for setAlpha.
     */
    @SuppressLint("NewApi")
    public static void setViewAlpha(View v, float alpha) {
        if (alpha < 0) {
            alpha = 0;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            final AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            v.startAnimation(animation);
        } else {
            v.setAlpha(alpha);
        }
    }

    /**
     * Slides the lock layout, and the PIN pad when present, by posX from where their margins put
     * them while fading the blur out; onAnimationEnd with "backToLockScreen" then sets both to
     * their rest margins.
     */
    void slideOutLockScreen(int posX) {
        pendingSquareTarget = "";
        animateBlurAlpha(false);
        pendingAction = "backToLockScreen";
        Animation a = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, posX,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0
        );
        a.setAnimationListener(this);
        a.setDuration(300);
        lockscreenLayout.startAnimation(a);
        if (pinEnabled) {
            a = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.ABSOLUTE, posX,
                    TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.ABSOLUTE, 0
            );
            a.setAnimationListener(this);
            a.setDuration(300);
            pinContainer.startAnimation(a);
        }

    }

    /**
     * Moves the lock layout and PIN pad right until the pad covers the screen. From a 300 px drag
     * right on a 1080 px screen (moveX -300) the shift is 1080 - 300 = 780 px, taking the pad from
     * -780 to 0. Runs in 200 ms, then onAnimationEnd commits the margins.
     */
    void slideToPinScreen(int moveX) {
        pendingAction = "goToPinScreen";
        {
            Animation a = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.ABSOLUTE, screenWidth + moveX,
                    TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.ABSOLUTE, 0
            );
            a.setAnimationListener(this);
            a.setDuration(200);
            lockscreenLayout.startAnimation(a);
        }
        if (pinEnabled) {
            Animation a = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.ABSOLUTE, screenWidth + moveX,
                    TranslateAnimation.ABSOLUTE, 0,
                    TranslateAnimation.ABSOLUTE, 0
            );
            a.setAnimationListener(this);
            a.setDuration(200);
            pinContainer.startAnimation(a);
        }
        animateBlurAlpha(true);
    }

    /**
     * Commits the end state of the step pendingAction names. A 1 ms identity translation replaces
     * the finished animation on the views, and the margins are then set to where the animation
     * ended. Several animations share this listener; the first to end usually clears
     * pendingAction, so the others find no step left.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        TranslateAnimation a = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0
        );
        a.setDuration(1);
        if (pendingAction.equals("backToLockScreen")) {
            innerWrapper.startAnimation(a);
            lockscreenLayout.startAnimation(a);
            if (pinContainer != null) {
                pinContainer.startAnimation(a);
            }
            // Rest position: lock layout at zero margins, PIN pad one width to the left.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lockscreenLayout
                    .getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            lockscreenLayout.setLayoutParams(lp);
            if (pinEnabled) {
                lp = (RelativeLayout.LayoutParams) pinContainer.getLayoutParams();
                lp.rightMargin = screenWidth;
                lp.leftMargin = -screenWidth;
                pinContainer.setLayoutParams(lp);
            }
            pendingAction = "";
        } else if (pendingAction.equals("goToPinScreen")) {
            lockscreenLayout.startAnimation(a);
            if (pinContainer != null) {
                pinContainer.startAnimation(a);
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lockscreenLayout
                    .getLayoutParams();
            // PIN shown: the lock layout is pushed one width right and the pad sits at zero.
            lp.setMargins(screenWidth, 0, -screenWidth, 0);
            lockscreenLayout.setLayoutParams(lp);
            if (pinEnabled) {
                lp = (RelativeLayout.LayoutParams) pinContainer.getLayoutParams();
                lp.rightMargin = 0;
                lp.leftMargin = 0;
                pinContainer.setLayoutParams(lp);
            }
            pendingAction = "";
        } else if (pendingAction.equals("goBackMainCamera")) {
            innerWrapper.startAnimation(a);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                    innerWrapper.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            innerWrapper.setLayoutParams(lp);
        } else if (pendingAction.equals("finishCamera")) {
            innerWrapper.startAnimation(a);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                    innerWrapper.getLayoutParams();
            // Camera open: the wrapper stays one screen up while the camera app is started.
            lp.setMargins(0, -screenHeight, 0, screenHeight);
            innerWrapper.setLayoutParams(lp);
            returnToLockAfterCamera();
        } else if (pendingAction.equals("goBackMainControl")) {
            // Closed: the panel goes back below the screen and the notifications show again.
            notificationList.setVisibility(View.VISIBLE);
            if (controlPanel != null) {
                controlPanel.startAnimation(a);
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                    controlPanel.getLayoutParams();
            lp.setMargins(0, screenHeight, 0, -screenHeight);
            controlPanel.setLayoutParams(lp);
            controlCenterTouching = false;
            slideText1.setVisibility(View.VISIBLE);
            slideText2.setVisibility(View.VISIBLE);
            slideText3.setVisibility(View.VISIBLE);
            controlCenterButton.setVisibility(View.VISIBLE);
            controlPanelOpen = false;
            pendingAction = "";
        } else if (pendingAction.equals("finishControl")) {
            if (controlPanel != null) {
                controlPanel.startAnimation(a);
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                    controlPanel.getLayoutParams();
            // Open: the panel's top sits its own height above the bottom, e.g. 1920 - 800 = 1120,
            // and the notification list under it is hidden.
            int dp = screenHeight - controlPanel.getHeight();
            lp.setMargins(0, dp, 0, -dp);
            controlPanel.setLayoutParams(lp);
            controlPanelOpen = true;
            notificationList.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the camera, then a second later ends the lock screen without feedback; the call
     * listener stays, and the foreground watcher brings the lock back after the camera.
     */
    private void returnToLockAfterCamera() {
        launchCameraFromLock();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {

            @Override
            public void run() {
                unlock(false);
            }
        };
        mainHandler.postDelayed(myRunnable, 1000);
    }

    /**
     * Releases any flashlight camera first, since the camera app needs the device, then starts the
     * still-image camera with the secure action when it resolves on Android 4.2 and later. One
     * second later the foreground watcher thread starts.
     */
    private void launchCameraFromLock() {
        boolean isMinePackageHome = false;
        leavingApp = true;
        if (flashOn && flashCamera != null) {
            Camera.Parameters p = flashCamera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            flashCamera.setParameters(p);
            flashCamera.stopPreview();
            flashOn = false;
        }
        if (flashCamera != null) {
            flashCamera.stopPreview();
            flashCamera.setPreviewCallback(null);
            flashCamera.release();
            flashCamera = null;
        }
        previewHolder = null;

        flashOn = false;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Intent cameraIntent = new Intent(
                MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cameraIntent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(cameraIntent,
                    PackageManager.GET_ACTIVITIES);
            boolean isIntentSafe = (list != null && list.size() > 0);
            if (!isIntentSafe) {
                cameraIntent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            }
        }
        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ActivityManager mActivityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(2);
            if (null != taskInfo && taskInfo.size() > 0) {
                for (int j = 0; j < taskInfo.size(); j++) {
                    String packageName = taskInfo.get(j).topActivity.getPackageName();
                    if (context.getPackageName().equals(packageName)) {
                    }
                }
            }

            Intent in = new Intent();
            in.setAction(Intent.ACTION_MAIN);
            in.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(in,
                    PackageManager.GET_ACTIVITIES);
            List<String> packageNames = new ArrayList<String>();
            if (resInfo != null) {
                for (ResolveInfo resolveInfo : resInfo) {
                    packageNames.add(resolveInfo.activityInfo.packageName);
                }
            }
            final String currentRunningPackageName = null;
            if (!TextUtils.isEmpty(currentRunningPackageName) &&
                    packageNames.contains(currentRunningPackageName)) {
                isMinePackageHome = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isMinePackageHome) {
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        }
        context.startActivity(cameraIntent);
        mainHandler.postDelayed(launchThreadRunnable, 1000);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Adds the notification stored as JSON under "new_app" before the last list item. The stored
     * value is cleared only when an adapter exists; without one, the entry is added to the list
     * and also kept for the next start.
     */
    private void loadNotificationsFromPrefs() {
        Gson gson = new Gson();
        String json = prefs.getString(
                "new_app", "");
        if (!json.equals("")) {
            AppNotification notificationObj = gson.fromJson(json, AppNotification.class);
            if (notificationItems.size() != 0) {
                notificationItems.add(notificationItems.size() - 1, notificationObj);
            } else {
                notificationItems.add(notificationObj);
            }

            if (notificationAdapter != null) {
                notificationAdapter.notifyItemChanged(notificationItems.size() - 1);
                notificationAdapter.notifyDataSetChanged();
                updateNotificationHeight();
                prefs.edit().putString("new_app",
                        "").apply();
            }
        }
    }

    /**
     * Writes time, AM/PM and the localized date, padding minutes under 10: 13:05 shows "1:05" with
     * "PM" in 12-hour mode, "13:05" with the period hidden otherwise. Month and weekday names are
     * localized and capitalized, and the word order follows the language. Any exception is
     * swallowed.
     */
    public void updateClock() {
        try {
            // "1" = 12-hour clock with AM/PM, anything else = 24-hour clock
            String timeFormat = prefs.getString("preferences_time_format_key", "1");

            currentTime = Calendar.getInstance();
            int min2 = currentTime.get(Calendar.MINUTE);
            int hour = currentTime.get(Calendar.HOUR_OF_DAY);
            int date = currentTime.get(Calendar.DATE);

            if (timeFormat.equals("1")) {
                hour = currentTime.get(Calendar.HOUR);
                if (hour == 0) {
                    hour = 12; // 0 o'clock is shown as 12 o'clock
                }
                if (currentTime.get(Calendar.AM_PM) == Calendar.AM) {
                    if (periodText != null) {
                        periodText.setText("AM");
                    }

                } else {
                    if (periodText != null) {
                        periodText.setText("PM");
                    }

                }
            } else if (periodText != null) {
                periodText.setVisibility(View.GONE);
            }
            String month = capitalize(String.format(
                    context.getResources().getConfiguration().locale, "%tB",
                    currentTime));
            if (min2 < 10) {
                clockText.setText(hour + ":0" + min2);
            } else {
                clockText.setText(hour + ":" + min2);
            }
            String dow = String
                    .format("%tA", new Date(
                            currentTime.getTimeInMillis()));
            dow = capitalize(dow);
            // Dutch and Portuguese put the day number before the month, Portuguese joining them
            // with "de"; other languages put the month first.
            if (Locale.getDefault().getLanguage().equals("nl")) {
                dateText.setText(dow + ", " + date + " " + month);
            } else if (Locale.getDefault().getLanguage().equals("pt")) {
                dateText.setText(dow + ", " + date + " de " + month);
            } else if (Locale.getDefault().getLanguage().equals("ko")) {
                dateText.setText(month + " " + date + "? " + dow);
            } else if (Locale.getDefault().getLanguage().equals("vi")) {
                dateText.setText(dow + ", " + month + " " + date);
            } else {
                dateText.setText(dow + ", " + month + " " + date);
            }

        } catch (Exception ex2) {

        }
    }

    /**
     * Pauses the screen: stops shimmer, parallax and snow, disables the system keyguard and, while
     * ScreenStateReceiver reports the screen on, sets screenOffReceiverPending and removes the
     * time-tick receiver.
     */
    @SuppressLint("NewApi")
    protected void onScreenOff() {
        if (prefs.getBoolean("preference_shimmer_key", false)) {
            shimmerHelper.stop();
        }
        screenOn = true;
        screenActive = false;
        if (parallaxEnabled) {
            Galgo.log("unregister Sensor");

            if (firstLaunch) {
                wallpaperImage.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        wallpaperImage.stop();
                        blurImage.start();
                    }
                }, 300);
            } else {
                wallpaperImage.stop();
                blurImage.stop();
            }
        }
        try {
            Galgo.log("snowSurfaceView.setPause(true)");
            snowView.setPause(true);
            Galgo.log("snowSurfaceView.setPause(true) done");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A keyguard lock is requested and the system keyguard disabled on every pause, resume and
        // unlock.
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock lock = myKM.newKeyguardLock("keyguard");
        lock.disableKeyguard();
        if (ScreenStateReceiver.screenOn) {

            screenOffReceiverPending = true;
            System.out.println("SCREEN TURNED OFF");
            try {
                context.unregisterReceiver(timeTickReceiver);
            } catch (Exception e) {
                // Already unregistered
            }

        }
    }

    public void onScreenOn() {
        onScreenResume();
    }

    /**
     * Makes the screen live: shimmer, a freshly bound notification list, snow, parallax,
     * status-bar receivers and the minute tick, then the clock and the keyguard. Receivers are
     * registered again on every call, so the ones that removed themselves run again.
     */
    private void onScreenResume() {
        if (prefs.getBoolean("preference_shimmer_key", false)) {
            shimmerHelper.start((ShimmerTextView) slideText2);
        }
        setupNotificationList();
        if (effectsEnabled) {
            try {
                snowView.setPause(false);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        screenActive = true;
        if (phoneCalling) {
            Log.i("move back", "calling");
        }
        screenOn = false;
        parallaxEnabled = false;
        if (prefs.getBoolean("preference_parallax", false)) {
            parallaxEnabled = true;
        }
        if (parallaxEnabled) {
            wallpaperImage.start();
            blurImage.start();
        }

        // Battery and Wi-Fi receivers are registered on each resume; both remove themselves after
        // an update while receiverRegistered is set.
        if (statusBarVisible) {
            context.registerReceiver(batteryReceiver, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
            context.registerReceiver(wifiStateReceiver, new IntentFilter(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }

        context.registerReceiver(timeTickReceiver, new IntentFilter(
                Intent.ACTION_TIME_TICK));
        updateClock();
        launchedExternal = false;
        leavingApp = false;

        if (startIntent != null) {
            String state = startIntent.getStringExtra("state");
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                Log.i("call incoming", "close lock");
            } else if (state.equals(TelephonyManager.CALL_STATE_RINGING)) {
                Log.i("call incoming", "close lock");
            }
        }

        KeyguardManager myKM = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock lock = myKM.newKeyguardLock("keyguard");
        lock.disableKeyguard();
        System.out.println("SCREEN ACTIVE");

        try {
            wallpaperImage.invalidate();
        } catch (Exception ee) {
        }
        // Get tracker.
        App.getInstance()
                .getTracker(App.TrackerType.APP_TRACKER).setScreenName("Lockscreen Turn On");

        // Send a screen view.
        App.getInstance()
                .getTracker(App.TrackerType.APP_TRACKER).send(new HitBuilders.ScreenViewBuilder().build());
        if (!ScreenStateReceiver.screenOn) {
            screenOffReceiverPending = false;
        } else {
            screenOffReceiverPending = false;
        }
        Handler handler = new Handler();
        if (effectsEnabled) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 100);
        }
        // First resume after setupViews: in preview the screen stays live and the flag is
        // consumed, otherwise it pauses at once and waits for the screen-on event.
        if (firstLaunch) {
            firstLaunch = false;
            if (prefs.getBoolean("is_preview", false)) {
                prefs.edit().putBoolean("is_preview", false)
                        .apply();
            } else {
                onScreenOff();
            }
        }
    }

    /**
     * Binds a new adapter to the shared notificationItems on each resume, with swipe-to-dismiss
     * and tap handling. A tap remembers the item, or null when it has no type, and either goes to
     * the PIN pad with "app_" plus its package as target, or launches it and unlocks.
     */
    private void setupNotificationList() {
        notificationAdapter = new NotificationAdapter(notificationItems);
        notificationList = (UltimateRecyclerView) lockView.findViewById(R.id.notification_container);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setReverseLayout(false);
        notificationList.setLayoutManager(layoutManager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notificationList.setOnDragListener(null);
        }
        notificationList.setAdapter(notificationAdapter);
        notificationList.setVerticalFadingEdgeEnabled(false);
        notificationList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        notificationAdapter.setOnSwipeListener(new NotificationAdapter.OnSwipeListener() {
            @Override
            public void onItemSwiped(int position) {
                // A swiped item is removed through the adapter and the list shrinks to the new row
                // count.
                notificationAdapter.remove(position);
                notificationAdapter.notifyDataSetChanged();
                updateNotificationHeight();
            }
        });
        SimpleItemTouchHelperCallback swipeItemTouchListener = new SimpleItemTouchHelperCallback(notificationAdapter);
        itemTouchHelper = new ItemTouchHelper(swipeItemTouchListener);
        itemTouchHelper.attachToRecyclerView(notificationList.mRecyclerView);
        notificationList.addOnItemTouchListener(new RecyclerTouchListener(
                context,
                new RecyclerTouchListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, final int position) {
                        AppLog.info("click notification");
                        if (position != RecyclerView.NO_POSITION) {
                            if (notificationItems.get(position).getType() == null) {
                                notificationSelected = null;
                            } else {
                                notificationSelected = notificationItems.get(position);
                            }
                            if (pinEnabled) {
                                pendingSquareTarget = "app_" + notificationItems.get(position).getPackageName();
                                pendingAction = "goToPinScreen";
                                pinRequired = true;
                                pinTimestampSec = Calendar.getInstance().get(Calendar.SECOND);
                                slideToPinScreen(0);
                            } else {
                                launchPackage(notificationItems.get(position).getPackageName());
                                unlock(true);
                            }
                        }
                    }
                }));
        updateNotificationHeight();
    }

    /**
     * Sizes the list at 55 dp per item and at most three rows: two items at density 2 give 2 * 55
     * * 2 = 220 px, and five items still give three rows.
     */
    private void updateNotificationHeight() {
        float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                55, context.getResources().getDisplayMetrics());
        if (notificationItems.size() <= 2) {
            pixel *= notificationItems.size();
        } else if (notificationItems.size() >= 3) {
            pixel *= 3;
        }

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) notificationList
                .getLayoutParams();
        params2.height = (int) (pixel);
        notificationList.setLayoutParams(params2);
    }

    /**
     * Ends the lock screen. isDirect marks a user unlock: vibration and the sound (once per
     * screen) play, and the call listener is removed, while unlock(false) from calls and the
     * camera keeps it so the lock can return. A pending shortcut runs first, then effects stop,
     * EventBus and receivers are released, and the overlay fades out over 360 ms before removal.
     */
    public void unlock(boolean isDirect) {

        try {
            Log.i("unlock!", "unlock!");
            if (isDirect) {
                if ((prefs.getBoolean("preference_vibrate_key", false))) {
                    Vibrator vibs = (Vibrator) context
                            .getSystemService(Context.VIBRATOR_SERVICE);
                    vibs.vibrate(50);
                }
                if ((prefs.getBoolean(
                        "preference_sound_key", false)) && !soundPlayed) {
                    soundPlayed = true;
                    MediaPlayer mp = MediaPlayer.create(context,
                            R.raw.unlock);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    mp.start();
                }
            }
        } catch (Exception e) {
            App.getInstance()
                    .getTracker(App.TrackerType.APP_TRACKER).send(
                    new HitBuilders.ExceptionBuilder().setDescription(e.getMessage()).build()
            );
        }
        KeyguardManager myKM = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock lock = myKM.newKeyguardLock("keyguard");
        lock.disableKeyguard();
        // A correct PIN leads here with pinRequired set, so the recorded target is launched now;
        // an empty target, as after a plain swipe to the PIN pad, launches nothing.
        if (pinRequired) {
            Log.i("back", "password");
            pinRequired = false;
            pinEntered.clear();
            updatePinDots();
            if (pendingSquareTarget.equals("square_cal")) {
                launchCalculator();
            } else if (pendingSquareTarget.equals("square_call")) {
                launchPhone();
            } else if (pendingSquareTarget.equals("square_camera")) {
                launchCameraOrWeb();
            } else if (pendingSquareTarget.equals("square_clock")) {
                launchAlarmClock();
            } else if (pendingSquareTarget.contains("app_")) {
                launchPackage(pendingSquareTarget.replace("app_", ""));
            }
        }
        if (effectsEnabled) {
            snowView.stopSnowing();
        }

        // Pausing here stops shimmer, snow and parallax before the overlay goes.
        onScreenOff();
        if (isDirect) {
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        EventBus.getDefault().unregister(this);
        // Each unregister is wrapped because the receiver may already have removed itself or never
        // have been registered for this screen.
        try {
            context.unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
        }
        try {
            context.unregisterReceiver(pushNotificationReceiver);
        } catch (Exception e) {
        }
        if (statusBarVisible) {
            try {
                context.unregisterReceiver(batteryReceiver);
            } catch (Exception e) {
            }
            try {
                context.unregisterReceiver(wifiStateReceiver);
            } catch (Exception e) {
            }
        }
        try {
            if (musicController != null) {
                musicController.unregister(context);
            }
        } catch (Exception e) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ValueAnimator anim = ValueAnimator.ofFloat(1, 0);
            anim.setDuration(360);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    // Alpha follows the animator from 1 down to 0 on every frame.
                    setViewAlpha(lockView, (Float) animation.getAnimatedValue());
                }
            });

            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(final Animator animator) {
                }

                @Override
                public void onAnimationEnd(final Animator animator) {
                    setViewAlpha(lockView, 0);
                    // When removeViewImmediate throws, removeView is tried, and the process then
                    // exits from the finally block whether that second removal worked or not.
                    try {
                        windowManager.removeViewImmediate(lockView);
                    } catch (Exception e) {
                        try {
                            windowManager.removeView(lockView);
                        } catch (Exception e2) {
                        } finally {
                            System.exit(0);
                        }
                    }
                    // The attached activity is finished only after the overlay is gone, and the
                    // reference is cleared.
                    if (screenRef.get() != null) {
                        screenRef.get().finish();
                        screenRef.clear();
                    }
                }

                @Override
                public void onAnimationCancel(final Animator animator) {
                }

                @Override
                public void onAnimationRepeat(final Animator animator) {
                }
            });
            anim.start();
        } else {
            // Before Honeycomb there is no fade; the overlay is removed at once.
            try {
                windowManager.removeView(lockView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (screenRef.get() != null) {
                    screenRef.get().finish();
                    screenRef.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns all four dots off, then on for each typed digit: two digits light dots 1 and 2. Does
     * nothing without a PIN, since the keypad views exist only then.
     */
    public void updatePinDots() {
        if (pinEnabled) {
            ((ImageView) lockView.findViewById(R.id.pin_step_1))
                    .setImageResource(R.drawable.pin_step_off);
            ((ImageView) lockView.findViewById(R.id.pin_step_2))
                    .setImageResource(R.drawable.pin_step_off);
            ((ImageView) lockView.findViewById(R.id.pin_step_3))
                    .setImageResource(R.drawable.pin_step_off);
            ((ImageView) lockView.findViewById(R.id.pin_step_4))
                    .setImageResource(R.drawable.pin_step_off);
            if (pinEntered.size() > 0) {
                ((ImageView) lockView.findViewById(R.id.pin_step_1))
                        .setImageResource(R.drawable.pin_step_on);
            }
            if (pinEntered.size() > 1) {
                ((ImageView) lockView.findViewById(R.id.pin_step_2))
                        .setImageResource(R.drawable.pin_step_on);
            }
            if (pinEntered.size() > 2) {
                ((ImageView) lockView.findViewById(R.id.pin_step_3))
                        .setImageResource(R.drawable.pin_step_on);
            }
            if (pinEntered.size() > 3) {
                ((ImageView) lockView.findViewById(R.id.pin_step_4))
                        .setImageResource(R.drawable.pin_step_on);
            }
        }
    }

    /**
     * Any non-zero AIRPLANE_MODE_ON value counts as on; a missing setting counts as off.
     */
    private static boolean isAirplaneModeOn(Context context) {
        return Settings.System
                .getInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * With the flashlight camera open, applies a chosen preview size and restarts its preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (flashCamera != null) {

            Camera.Size previewSize = chooseCameraPreviewSize(1, 1);
            Camera.Parameters params = flashCamera.getParameters();
            params.setPreviewSize(previewSize.width, previewSize.height);
            flashCamera.setParameters(params);
            flashCamera.startPreview();
        }
    }

    // largest supported preview size that fits into width x height
    private Camera.Size chooseCameraPreviewSize(int width, int height) {
        // Keeps the fitting size with the largest area, e.g. of 640x480 and 320x240 both fitting,
        // 640x480; the result is null when no size fits.
        Camera camera = flashCamera;
        Camera.Size result = null;
        Camera.Parameters p = camera.getParameters();
        for (Camera.Size size : p.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea) result = size;
                }
            }
        }

        return result;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    /**
     * Releases the flashlight camera when its preview surface goes away and marks the torch holder
     * as gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (flashCamera != null) {
            flashCamera.stopPreview();
            flashCamera.setPreviewCallback(null);
            flashCamera.release();
            flashCamera = null;
        }
        previewHolder = null;
    }

    /**
     * Upper-cases only the first character: "monday" becomes "Monday"; null and empty strings come
     * back unchanged.
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        char capitalized = Character.toUpperCase(s.charAt(0));
        if (s.length() > 1) {
            return capitalized + s.substring(1);
        } else {
            return capitalized + "";
        }
    }

    /**
     * Updates the operator name and signal bars from the GSM signal strength in ASU. 99, the GSM
     * value for unknown, or up to 2 shows no bars; 3 to 5 two bars, 6 and 7 three, 8 to 11 four,
     * 12 and up five, e.g. ASU 7 shows three bars. An empty operator name shows "No Network".
     */
    public final class SignalStrengthListener extends PhoneStateListener {

        @Override
        public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName = tm.getNetworkOperatorName();
            if (carrierName == null || carrierName.length() == 0) {
                carrierName = "No Network";
            }
            operatorText.setText(carrierName);
            int asu = signalStrength.getGsmSignalStrength();
            if (asu <= 2 || asu == 99) {
                updateSignal(0);
            } else if (asu >= 12) {
                updateSignal(5);
            } else if (asu >= 8) {
                updateSignal(4);
            } else if (asu >= 6) {
                updateSignal(3);
            } else if (asu >= 3) {
                updateSignal(2);
            } else {
                updateSignal(1);
            }
        }
    }

    /**
     * Ends the music-refresh throttle window so the next scheduleMusicUpdate can post again.
     */
    class ResetThrottleRunnable implements Runnable {
        @Override
        public void run() {
            thPending = false;
        }
    }
}
