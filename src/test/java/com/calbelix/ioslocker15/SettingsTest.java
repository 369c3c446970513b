/*
 * Robolectric tests that start the settings screen from the launcher entry and drive it as a user
 * would, then check what lands in the shared preferences, which activities and services were
 * started, and which dialogs and toasts appeared. The helpers share state and must run in order:
 * launch() sets activity and fragment, and click() taps a row and stores whatever dialog is now
 * newest in dialog, which type(), cancel() and passcodeText() then work on. Results of activities
 * started for a result are built as real activities, and their results are handed back with
 * receiveResult. setUp pins the device's memory size before each test.
 */
package com.calbelix.ioslocker15;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.facebook.device.yearclass.YearClass;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;

/** The settings screen, started from the launcher and driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Keys for the passcode switch, the stored passcode value and the change-passcode row. PIN is
     * read back as a string, null while no passcode is set.
     */
    private static final String PIN_ON = "preferences_pin_enabled_key", PIN = "preferences_pin_value_key",
            CHANGE = "preferences_pin_change_key";
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * The same preference store the app reads, so a value written here, such as isintrodone,
     * changes how the next launch() behaves.
     */
    private final SharedPreferences prefs = App.getPreferences();
    /**
     * Replaced by each launch(), together with fragment.
     */
    private SettingsActivity activity;
    private PreferencesFragment fragment;
    /**
     * The newest dialog after the last click(). If a click opens nothing, this still holds the
     * previously shown dialog.
     */
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        // Clearing the static cache makes YearClass recompute its category from the memory info
        // set below, instead of reusing a value from an earlier test.
        field(YearClass.class, "mYearCategory").set(null, null); // cached per JVM
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L << 30; // a 4 GB phone: year class 2016
        // The shadow ActivityManager hands this MemoryInfo back to any code that queries memory.
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    /**
     * The first launch has no isintrodone flag, so it starts the intro. Once the flag is written,
     * a relaunch starts nothing.
     */
    @Test
    public void launcherShowsSettingsAndOpensIntroUntilDone() {
        launch();
        assertNotNull(pref("preferences_enabled_key"));
        assertEquals(IntroActivity.class.getName(), nextStarted().getComponent().getClassName());
        prefs.edit().putBoolean("isintrodone", true).apply();
        launch();
        // The intro intent was already taken off the queue by the nextStarted() call above, so
        // null here means the second launch started no activity.
        assertNull(nextStarted());
    }

    /**
     * The first launch sets visit_count to 1 and turns shimmer on. The test then turns shimmer off
     * and shows that the second launch (count 2) leaves it off.
     */
    @Test
    public void visitsCountedAndShimmerTurnedOnDuringFirstVisitOnly() {
        launch();
        assertEquals(1, prefs.getInt("visit_count", 0));
        assertTrue(prefs.getBoolean("preference_shimmer_key", false) && switchOn("preference_shimmer_key"));
        prefs.edit().putBoolean("preference_shimmer_key", false).apply();
        launch();
        assertEquals(2, prefs.getInt("visit_count", 0));
        assertFalse(prefs.getBoolean("preference_shimmer_key", true));
    }

    @Test
    public void enablingStartsServiceAndDisablesKeyguardDisablingUndoesIt() throws Exception {
        launch();
        click("preferences_enabled_key");
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Reads the fragment's private keyguardLock and takes its Robolectric shadow, so the test
        // can check whether the system keyguard is disabled while the app's lock screen is on.
        ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(field(PreferencesFragment.class, "keyguardLock").get(fragment));
        assertFalse(lock.isEnabled());
        assertTrue(prefs.getBoolean("is_lockscreen_activated", false));
        click("preferences_enabled_key");
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(lock.isEnabled());
        assertFalse(prefs.getBoolean("is_lockscreen_activated", true));
    }

    /**
     * Turning the passcode on takes the code twice, and a match saves it and enables the change
     * row. Changing takes the old code, then the new one twice. Turning it off takes the current
     * code, removes it and disables the change row.
     */
    @Test
    public void passcodeTurnOnChangeAndTurnOff() {
        launch();
        click(PIN_ON);
        type("1234");
        assertEquals("Re-enter Passcode", passcodeText());
        type("1234");
        assertFalse(dialog.isShowing());
        assertEquals("1234", prefs.getString(PIN, null));
        assertTrue(pref(CHANGE).isEnabled());
        click(CHANGE);
        // The first entry in the change dialog checks the current code, 1234. Only after that does
        // the prompt ask for the new code.
        type("1234");
        assertEquals("Enter New Passcode", passcodeText());
        type("5678");
        type("5678");
        assertFalse(dialog.isShowing());
        assertEquals("5678", prefs.getString(PIN, null));
        click(PIN_ON);
        type("5678");
        assertFalse(dialog.isShowing());
        assertNull(prefs.getString(PIN, null));
        assertFalse(prefs.getBoolean(PIN_ON, true) || pref(CHANGE).isEnabled());
    }

    /**
     * Cancel at any step before confirmation leaves the switch off. A mismatch stores nothing, and
     * a wrong current code keeps the dialog open. Cancelling the turn-off flow puts the switch
     * back on with the old code still stored.
     */
    @Test
    public void passcodeMismatchWrongCodeAndCancelRestoreTheSwitch() {
        launch();
        click(PIN_ON);
        cancel(); // nothing set: back off
        assertFalse(switchOn(PIN_ON) || pref(CHANGE).isEnabled());
        click(PIN_ON);
        type("1234");
        cancel(); // entered once, not confirmed: back off too
        assertNull(prefs.getString(PIN, null));
        assertFalse(switchOn(PIN_ON) || pref(CHANGE).isEnabled());
        click(PIN_ON);
        type("1234");
        type("9999");
        // After a mismatch the dialog stays open, and the next two entries count as a fresh entry
        // and its confirmation.
        assertEquals("Not Matched. Try Again", passcodeText());
        assertNull(prefs.getString(PIN, null));
        type("2222"); // starts over
        type("2222");
        assertFalse(dialog.isShowing());
        assertEquals("2222", prefs.getString(PIN, null));
        click(CHANGE);
        type("0000");
        assertEquals("Wrong Passcode. Try Again", passcodeText());
        assertTrue(dialog.isShowing());
        cancel();
        click(PIN_ON); // turning off asks for the code
        // The switch already shows off while the dialog asks for the code. The cancel below is
        // what turns it back on.
        assertFalse(switchOn(PIN_ON));
        type("1111");
        assertEquals("Wrong Passcode. Try Again", passcodeText());
        cancel();
        assertTrue(switchOn(PIN_ON));
        assertEquals("2222", prefs.getString(PIN, null));
    }

    @Test
    public void messageUnder30CharactersSavedLongerRefused() {
        launch();
        String ok = "abcdefghijklmnopqrstuvwxyz123"; // 29
        message(ok);
        assertEquals(ok, prefs.getString("preferences_message_value_key", null));
        assertEquals(app.getString(R.string.change_message_success), ShadowToast.getTextOfLatestToast());
        // 30 characters is refused: the stored 29-character message stays, and the failure toast
        // replaces the success one.
        message(ok + "4");
        assertEquals(ok, prefs.getString("preferences_message_value_key", null));
        assertEquals(app.getString(R.string.change_message_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeFormatDefaultsTo12HourAndPopupMenuChangesItAndItsSummary() {
        String format = "preferences_time_format_key";
        launch();
        // The stored value "1" is shown as 12-hour. Choosing the 24-hour item below stores "0".
        assertEquals("1", prefs.getString(format, null));
        assertEquals("12-hour", pref(format).getSummary());
        click(format);
        // A popup menu is added to the window manager as its own view. The last view in the list
        // is taken to be the popup just opened, and its ListView holds the entries.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(WindowManager.class))).getViews();
        ListView menu = all(windows.get(windows.size() - 1), ListView.class).get(0);
        assertEquals("24-hour", menu.getItemAtPosition(1).toString());
        menu.performItemClick(null, 1, 1);
        // Runs the work the menu click posted, so the preference value and summary are updated
        // before the asserts.
        idle();
        assertEquals("0", prefs.getString(format, null));
        assertEquals("24-hour", pref(format).getSummary());
    }

    @Test
    public void colourPickerStoresAndShowsTheChosenColour() {
        launch();
        Preference colour = pref("preferences_color_key");
        // The row icon is a GradientDrawable filled with the stored colour. Before any choice it
        // is white.
        assertEquals(Color.WHITE, ((GradientDrawable) colour.getIcon()).getColor().getDefaultColor());
        click("preferences_color_key");
        List<SeekBar> argb = all(dialog.getWindow().getDecorView(), SeekBar.class); // A, R, G, B
        // Only the R, G and B bars move, and alpha is left where it starts. The expected
        // Color.rgb(200, 16, 32) has full alpha, so this holds only if the picker opens at full
        // alpha, as white does.
        argb.get(1).setProgress(200);
        argb.get(2).setProgress(16);
        argb.get(3).setProgress(32);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.rgb(200, 16, 32), prefs.getInt("preferences_color_key", 0));
        assertEquals(Color.rgb(200, 16, 32), ((GradientDrawable) colour.getIcon()).getColor().getDefaultColor());
    }

    @Test
    public void webWallpaperPickedInWallpaperSiteIsStored() {
        launch();
        // Item 1 of the wallpaper dialog starts the wallpaper site activity for a result. The same
        // intent is used below to build that activity and to return its result.
        chooseWallpaper(1);
        Intent web = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity site = Robolectric.buildActivity(WallpaperWebActivity.class, web).setup().get();
        WebView view = all(site.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals(site.getString(R.string.wallpaper_site_url), shadowOf(view).getLastLoadedUrl());
        // A page address returns false, so the WebView loads it and the site stays open. The image
        // address below returns true and finishes the site with a result.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://wallpapers.example/page2"));
        assertFalse(site.isFinishing());
        String image = "http://wallpapers.example/img/sea.jpg";
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, image));
        assertTrue(site.isFinishing());
        // Hands the site's result code and intent back to the settings activity, as the framework
        // would do when the site finishes. This stores the web_download source and the image
        // address.
        shadowOf(activity).receiveResult(web, shadowOf(site).getResultCode(), shadowOf(site).getResultIntent());
        assertEquals("web_download", prefs.getString("wallpaper", null));
        assertEquals(image, prefs.getString("wallpaper_url", null));
    }

    /**
     * Native graphics mode makes Bitmap compress and decode real, so the saved file's format and
     * size can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryImageIsSavedCompressedAndBecomesTheWallpaper() throws Exception {
        launch();
        chooseWallpaper(2);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Item 2 starts a chooser that wraps an ACTION_GET_CONTENT intent, and the picked image
        // returns through the chooser's request.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1200×1200 PNG. The check below expects the saved copy to be 600 wide, so the width is
        // halved once on its way to a JPEG file.
        Bitmap.createBitmap(1200, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("gallery", prefs.getString("wallpaper", null));
        // The "(none)" default names no file, so readAllBytes throws and the test fails if no path
        // was stored.
        byte[] saved = Files.readAllBytes(new File(prefs.getString("wallpaper_url", "(none)")).toPath());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the header, which fills outMimeType and outWidth without
        // decoding pixels.
        BitmapFactory.decodeByteArray(saved, 0, saved.length, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(600, bounds.outWidth); // sampled down towards the screen width
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryImageGoesThroughTheCropAppWhoseOutputFolderIsMadeAndAFailedCompressionIsShown() throws Exception {
        ComponentName cropApp = new ComponentName("com.example.crop", "com.example.crop.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cropApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cropApp,
                IntentFilter.create("com.android.camera.action.CROP", "image/*"));
        launch();
        chooseWallpaper(2);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://com.example.gallery/pictures/8");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream("no image".getBytes()));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.example.crop", crop.getComponent().getPackageName());
        // The crop intent's "output" extra is a file Uri. Its parent folder has to exist before
        // the crop app can write there.
        File output = new File(((Uri) crop.getParcelableExtra("output")).getPath());
        assertTrue("no folder for the crop's output", output.getParentFile().isDirectory());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        Dialog compressing = ShadowDialog.getLatestDialog();
        // Compression runs off the main thread behind a dialog. This loop idles the main looper
        // every 20 ms, for at most 10 seconds, so the background result can be posted and the
        // dialog dismissed.
        for (long end = System.currentTimeMillis() + 10000; compressing.isShowing() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        assertFalse("still compressing", compressing.isShowing());
        assertEquals("Compression Failed. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pinnedAppSlotOpensChooserAndShowsTheChosenApp() {
        // A launcher app labelled Notes with a known icon object, so the chooser can list it and
        // the test can check the icon shown.
        ResolveInfo notes = app("com.example.notes");
        notes.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), notes);
        ColorDrawable icon = new ColorDrawable(Color.RED);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.notes", icon);
        launch();
        // Brings the pinned-apps row on screen so its views exist before the static third button
        // is tapped.
        scrollTo("pinned_apps");
        IconsPreference.thirdIconButton.performClick();
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity chooser = Robolectric.buildActivity(AppShortcutChooseActivity.class, choose).setup().get();
        ListView apps = all(chooser.getWindow().getDecorView(), ListView.class).get(0);
        // Keeps the last row whose item text is Notes, and -1 if no row matches.
        int row = -1;
        for (int i = 0; i < apps.getCount(); i++) {
            row = "Notes".equals(apps.getItemAtPosition(i).toString()) ? i : row;
        }
        apps.performItemClick(null, row, row);
        assertTrue(chooser.isFinishing());
        shadowOf(activity).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("com.example.notes", prefs.getString("pinApp3", null));
        // assertSame checks that the button shows the very drawable the package manager returns
        // for the chosen package, not a copy.
        assertSame(icon, IconsPreference.thirdIconButton.getDrawable());
    }

    @Test
    public void previewStartsTheLockScreenInPreviewMode() {
        launch();
        // The preview row starts the lock screen activity and sets is_preview, so that screen can
        // tell it is only a preview.
        click("preferences_preview_key");
        assertEquals(DefaultLockScreen.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(prefs.getBoolean("is_preview", false));
    }

    @Test
    public void notificationAccessAndSecureLockOpenSystemSettings() {
        launch();
        click("preferences_notification_key");
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted().getAction());
        click("preferences_disable_secure_key");
        assertEquals("android.app.action.SET_NEW_PASSWORD", nextStarted().getAction());
    }

    @Test
    public void rateFeedbackShareAndMore() {
        // Registers three packages as targets for plain-text sends, so the share row has apps to
        // sort into the chooser.
        for (String pkg : new String[]{"com.twitter.android", "com.example.mail", "com.facebook.katana"}) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app(pkg));
        }
        launch();
        click("rate");
        assertEquals("market://details?id=com.calbelix.ioslocker15", nextStarted().getDataString());
        click("feedback");
        assertEquals("mailto:feedback@app.example?subject=Lock Screen (1.0)&body=", nextStarted().getDataString());
        click("share");
        // The chooser's main intent is aimed at the first registered package, with text that ends
        // in the share link. The mail package is left out, which leaves one extra intent carrying
        // only the link.
        Intent chooser = nextStarted();
        Intent twitter = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", twitter.getPackage());
        assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://share.example/lockscreen"));
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS); // not the mail app
        assertEquals(1, others.length);
        assertEquals("http://share.example/lockscreen", ((Intent) others[0]).getStringExtra(Intent.EXTRA_TEXT));
        click("more");
        assertEquals("Advertisement", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Resolves the app's MAIN/LAUNCHER entry the way a launcher does, checks that it is the
     * settings activity and builds it through setup() to the resumed state. Idling runs the work
     * queued during start-up before the fragment is looked up.
     */
    private void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String entry = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(SettingsActivity.class.getName(), entry);
        activity = Robolectric.buildActivity(SettingsActivity.class, intent.setClassName(app, entry)).setup().get();
        idle();
        fragment = (PreferencesFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Runs every task that is already due on the main looper, such as posted UI work and results
     * that background threads sent back.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started activity's intent off the application's queue, so each call consumes
     * one. Null means none is left.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Opens a declared field, private or static, for reflection. set(null, …) and get(null) work
     * only on static fields.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * A minimal ResolveInfo whose activity is named after the package plus ".Main", enough for the
     * package manager to list the package for an intent.
     */
    private static ResolveInfo app(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    /**
     * Throws ClassCastException if the key's preference is not a two-state switch.
     */
    private boolean switchOn(String key) {
        return ((TwoStatePreference) pref(key)).isChecked();
    }

    /**
     * Matches list items by identity with the Preference object and selects that position so the
     * row gets laid out. It returns the adapter position, or fails if the key is not in the list.
     */
    private int scrollTo(String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == pref(key)) {
                list.setSelection(i);
                idle();
                return i;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps the preference's row; the dialog it opens goes to {@link #dialog}. */
    private void click(String key) {
        int row = scrollTo(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The ListView holds child views only for visible rows, so the child index is the adapter
        // position minus the first visible position.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        idle();
        // Takes the newest dialog from the shadow. The helpers that follow rely on it being the
        // one this click opened.
        dialog = ShadowDialog.getLatestDialog();
    }

    /**
     * Item 1 is the web site and item 2 the gallery, as the tests use them.
     */
    private void chooseWallpaper(int item) {
        click("preference_wallpaper_key");
        shadowOf((AlertDialog) dialog).clickOnItem(item);
        idle();
    }

    /**
     * Taps, in order, the first Button whose text is each digit. get() throws if the dialog has no
     * key for that digit.
     */
    private void type(String digits) {
        List<Button> keys = all(dialog.getWindow().getDecorView(), Button.class);
        for (char digit : digits.toCharArray()) {
            keys.stream().filter(b -> b.getText().toString().equals("" + digit)).findFirst().get().performClick();
        }
        idle();
    }

    private String passcodeText() {
        return ((TextView) dialog.findViewById(R.id.enter_passcode)).getText().toString();
    }

    /**
     * Taps the dialog's own cancel button and fails at once if the dialog is still showing.
     */
    private void cancel() {
        dialog.findViewById(R.id.cancel_btn).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * The message dialog is the support-library AlertDialog, unlike the colour picker's framework
     * one, so its positive button is reached through that class.
     */
    private void message(String text) {
        click("preferences_message_change_key");
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(text);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Collects matching views depth-first, parent before children, and includes the starting view
     * itself. Tests that index the result, such as the A, R, G, B bars, depend on this tree order.
     */
    private static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
