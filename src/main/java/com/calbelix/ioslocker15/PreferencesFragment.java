/*
 * Settings screen for the lock screen app. onCreate loads the preference XML and binds a listener
 * to each preference key. The enable switch starts or stops MainService and disables or re-enables
 * the system keyguard to match. Wallpaper choices launch other activities, and onActivityResult
 * dispatches on the request codes those launches use. A gallery image goes to startCrop, which
 * either hands it to a crop activity (code 999, then compressed in the background by
 * saveWallpaper) or saves it directly. Passcode creation, change and removal share one keypad
 * dialog in pinChangeClickListener, driven by passcodeState and passcodeDigits, with the
 * four-digit code kept in shared preferences.
 */
package com.calbelix.ioslocker15;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import com.crashlytics.android.Crashlytics;
import com.facebook.device.yearclass.YearClass;

import org.jraf.android.backport.switchwidget.SwitchPreference;

/**
 * Keeps the context and preferences that the many anonymous listeners reach through the outer
 * instance. It also holds the crop and passcode state that spans several callbacks.
 */
public class PreferencesFragment extends PreferenceFragment {

	/**
	 * Set to the hosting activity in onCreate; saveWallpaper casts it to Activity to post toasts
	 * onto the UI thread.
	 */
	Context context;
	/**
	 * Preferences returned by App.getPreferences(); every read and write in this class goes
	 * through this object.
	 */
	SharedPreferences prefs;
	/**
	 * Gallery image picked under request code 11, kept in a field because startCrop and the later
	 * request 999 handler both read it.
	 */
	Uri wallpaperUri;
	/**
	 * Written by saveWallpaper as the display width plus 200 pixels; that method uses it as both
	 * the width and the height floor when downsampling.
	 */
	int screenTargetWidth;

	boolean passcodeActive = false;
	/**
	 * Step of the keypad dialog. The pin switch listener sets it before opening the dialog, digit
	 * entries advance it, and finishing or cancelling resets it to NONE. Any value other than
	 * NEW_PASSCODE, RE_ENTER or REMOVE_PASS, including NONE or the initial null, makes the keypad
	 * verify the current code before a change.
	 */
	PasscodeStep passcodeState;
	/**
	 * Keypad dialog currently shown; both the cancel button and the digit listener close it
	 * through this field.
	 */
	AlertDialog passcodeDialog;
	/**
	 * Created once in onCreate; its disableKeyguard and reenableKeyguard calls follow the enable
	 * switch.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;

	/**
	 * stack of passcode digits
	 */
	private Stack<Integer> passcodeDigits = new Stack<Integer>();

	/**
	 * join the passcode digits into string
	 */
	private static String joinDigits(Stack<Integer> stack) {
		String val = "";

		// A Stack iterates from bottom to top, so digits come out in entry order: pushes of 1, 9,
		// 0, 4 give "1904".
		for (int i : stack) {
			val += Integer.toString(i);
		}

		return val;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pref_all);
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
		getPreferenceManager().setSharedPreferencesName(getActivity().getPackageName() + "_preferences");

		keyguardLock = ((KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("keyguard");

		context = getActivity();
		prefs = App.getPreferences();

		// The change-passcode row stays disabled while no passcode is on; the pin switch listener
		// toggles it later.
		if (!prefs.getBoolean("preferences_pin_enabled_key", false)) {
			findPreference("preferences_pin_change_key").setEnabled(false);
		}

		findPreference("preferences_pin_change_key").setOnPreferenceClickListener(pinChangeClickListener);

		// Stored value "1" picks the first title, and any other value, including the default "0",
		// picks the second; the change listener applies the same mapping to the new value.
		findPreference("preferences_time_format_key").setSummary(
				getResources().getStringArray(R.array.pref_example_list_titles)[(prefs.getString("preferences_time_format_key", "0").equals("1") ? 0 : 1)]);
		findPreference("preferences_time_format_key").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(getResources().getStringArray(R.array.pref_example_list_titles)[(newValue.toString().equals("1") ? 0 : 1)]);

				return true;
			}
		});

		findPreference("preferences_disable_secure_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
				// Opens the system screen-lock settings through the standard SET_NEW_PASSWORD
				// action.
				intent.setAction("android.app.action.SET_NEW_PASSWORD");
				startActivity(intent);

				return false;
			}
		});

		findPreference("preferences_notification_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Android 4.3 and later have a notification-listener settings screen; older
				// versions fall back to the accessibility settings.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
					startActivity(intent);
				} else {
					Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
					startActivityForResult(intent, 0);
				}
				return false;
			}
		});

		findPreference("preferences_preview_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The launch is marked as a preview in preferences before the lock screen starts.
				// Starting from the application context needs FLAG_ACTIVITY_NEW_TASK.
				prefs.edit().putBoolean("is_preview", true).apply();
				Intent intent = new Intent(App.getContext(), DefaultLockScreen.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getContext().startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

				return false;
			}
		});

		// on the first visits, turn on shimmer for devices of year class above 2010
		if (prefs.getInt("visit_count", 0) <= 1) {
			// Runs only while visit_count is 0 or 1. A class from 2013 up, or above 2010, gets
			// shimmer on, written both to the switch and to the stored flag; older classes keep
			// the stored value.
			int yearClass = YearClass.get(getActivity());
			if (yearClass >= YearClass.CLASS_2013) {
				((SwitchPreference) findPreference("preference_shimmer_key")).setChecked(true);
				prefs.edit().putBoolean("preference_shimmer_key", true).apply();
			} else if (yearClass > YearClass.CLASS_2010) {
				((SwitchPreference) findPreference("preference_shimmer_key")).setChecked(true);
				prefs.edit().putBoolean("preference_shimmer_key", true).apply();
			}
		}

		findPreference("preferences_enabled_key").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// On enables the lock screen and off disables it; is_lockscreen_activated mirrors
				// the switch and is written only when it differs.
				if ((Boolean) newValue) {
					Log.i("start main service", "yes");
					keyguardLock.disableKeyguard();
					// turn on lockscreen
					Intent lockScreenService = new Intent(getActivity(), MainService.class);
					getActivity().startService(lockScreenService);

					if (!prefs.getBoolean("is_lockscreen_activated", false)) {
						prefs.edit().putBoolean("is_lockscreen_activated", true).apply();
					}
				} else {
					// turn off lockscreen
					Intent lockScreenService = new Intent(getActivity(), MainService.class);
					keyguardLock.reenableKeyguard();
					getActivity().stopService(lockScreenService);

					if (prefs.getBoolean("is_lockscreen_activated", false)) {
						prefs.edit().putBoolean("is_lockscreen_activated", false).apply();
					}
				}

				return true;
			}
		});

		findPreference("preferences_pin_enabled_key").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// On opens the keypad in NEW_PASSCODE and off opens it in REMOVE_PASS. Returning
				// true stores the switch value at once; the keypad's cancel button later resets
				// the switch to whether a passcode is actually stored.
				if ((Boolean) newValue) {
					findPreference("preferences_pin_change_key").setEnabled(true);
					passcodeState = PasscodeStep.NEW_PASSCODE;
					// Passing null works because the keypad listener never reads its argument.
					pinChangeClickListener.onPreferenceClick(null);
				} else {
					findPreference("preferences_pin_change_key").setEnabled(false);
					passcodeState = PasscodeStep.REMOVE_PASS;
					pinChangeClickListener.onPreferenceClick(null);
				}

				return true;
			}
		});

		findPreference("preferences_message_change_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {

					LayoutInflater li = getActivity().getLayoutInflater();

					View promptsView = li.inflate(R.layout.message_prompt, null);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

					alertDialogBuilder.setView(promptsView);

					((TextView) promptsView.findViewById(R.id.textView1)).setText(getString(R.string.change_message));

					final EditText input = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
					alertDialogBuilder.setCancelable(false).setTitle("").setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// get user input and set it to result
							String getInputText = input.getText().toString();
							// Messages of up to 29 characters are saved; 30 or more get a failure
							// toast and the stored message stays unchanged.
							if (getInputText.length() < 30) {
								Toast.makeText(getActivity(), getString(R.string.change_message_success), Toast.LENGTH_LONG).show();
								prefs.edit().putString("preferences_message_value_key", getInputText).apply();
							} else {
								Toast.makeText(getActivity(), getString(R.string.change_message_failed), Toast.LENGTH_LONG).show();
							}
						}
					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
				} catch (Exception e) {
					// A failure while building or showing the dialog is logged and the click
					// reports false.
					Crashlytics.logException(e.fillInStackTrace());
					return false;
				}
				return true;}
		});

		// Each creation of this screen with the lock screen enabled disables the keyguard and
		// starts MainService again, as the switch's on branch does.
		if (prefs.getBoolean("preferences_enabled_key", false)) {
			Log.i("start main service", "yes");
			keyguardLock.disableKeyguard();
			// turn on lockscreen
			Intent lockScreenService = new Intent(getActivity(), MainService.class);
			getActivity().startService(lockScreenService);
		}

		findPreference("rate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent playstore = new Intent(Intent.ACTION_VIEW);
				String appPackageName = getActivity().getPackageName();
				// The market: URI needs a store app; without one, ActivityNotFoundException falls
				// back to a web URL built from a string resource and the package name.
				try {
					playstore.setData(Uri.parse("market://details?id=" + appPackageName));
					Log.i(appPackageName, appPackageName);
					startActivity(playstore);
				} catch (ActivityNotFoundException e) {
					playstore.setData(Uri.parse(getString(R.string.playstore_url) + "?id=" + appPackageName));
					startActivity(playstore);
				}
				return false;
			}
		});

		findPreference("feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					PackageInfo pInfo;
					// The app version name goes into the mail subject; any failure, including
					// having no mail app, shows a toast.
					pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					Intent emailIntent = new Intent(Intent.ACTION_VIEW);
					emailIntent.setData(Uri.parse("mailto:" + "feedback@app.example" + "?subject=" + getString(R.string.app_name)
							+ " (" + pInfo.versionName + ")" + "&body=" + ""));
					startActivity(emailIntent);
				} catch (Exception e) {
					Toast.makeText(context, "No email client found.", Toast.LENGTH_LONG).show();
				}

				return false;
			}
		});

		findPreference("more").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				((SettingsActivity) getActivity()).showInterstitial();
				return false;
			}
		});
		// The combo row may be absent from the preference XML, hence the null check before
		// binding.
		if (findPreference("combo") != null) {
			findPreference("combo").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent playstore = new Intent(Intent.ACTION_VIEW);
						playstore.setData(Uri.parse("market://search?q=pub:Example+Publisher"));
						startActivity(playstore);
					} catch (Exception e) {
						Toast.makeText(context, "No Google Play Found", Toast.LENGTH_LONG).show();
					}
					return false;
				}
			});
		}

		findPreference("share").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				String packageName = "";
				getResources();

				List<Intent> targetShareIntents = new ArrayList<Intent>();

				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				// With no text ACTION_SEND handlers at all, nothing happens and no toast is shown.
				List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(share, 0);
				if (!resInfos.isEmpty()) {
					for (ResolveInfo resInfo : resInfos) {
						packageName = resInfo.activityInfo.packageName;
						// Only handlers whose package name contains one of three substrings become
						// targets, each pinned with setPackage. One exact package gets the bare
						// link; the others get a sentence with it.
						if (packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("plus")) {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "iOS 7 Lockscreen For Android");

							if (packageName.equals("com.facebook.katana")) {
								intent.putExtra(Intent.EXTRA_TEXT, "http://share.example/lockscreen");
							} else {
								intent.putExtra(Intent.EXTRA_TEXT, "Get Premium Lockscreen for Android http://share.example/lockscreen");
							}
							intent.setPackage(packageName);
							targetShareIntents.add(intent);
						}
					}

					if (targetShareIntents.size() == 0) {
						Toast.makeText(context, "You need Twitter or Facebook to share", Toast.LENGTH_LONG).show();
					} else {
						// The chooser takes the first target as its main intent and the rest as
						// EXTRA_INITIAL_INTENTS; with one match that array is empty.
						Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Select app to share");
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[0]));
						startActivity(chooserIntent);
					}
				}

				return false;
			}
		});

		findPreference("preference_wallpaper_key").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Log.i((String) newValue, "wallpaper");

				// "2" opens an image picker from the activity with code 11, "0" resets to the
				// default wallpaper, "1" opens WallpaperWebActivity with code 23, and any other
				// value opens a web page. Returning true stores the selected value in every case.
				if (newValue.equals("2")) {
					Intent intent = new Intent().setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), 11);
				} else if (newValue.equals("0")) {
					prefs.edit().putString("wallpaper", "default").apply();
				} else if (newValue.equals("1")) {
					// If web browser mode...
					getActivity().startActivityForResult(new Intent(((ContextWrapper) context).getBaseContext(), WallpaperWebActivity.class), 23);
				} else {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("http://share.example/wallpaper"));
						startActivity(i);
					} catch (Exception e) {
						Toast.makeText(getActivity(), "No app can open this.", Toast.LENGTH_SHORT).show();
					}
				}

				return true;
			}
		});

		// prepare the color picker dialog
		findPreference("preferences_color_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				pickColor("preferences_color_key");
				return false;
			}
		});

		findPreference("preferences_shimmer_color_key").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The shimmer colour can only be picked on Android 4.0 and later, the same floor
				// the shimmer switch enforces.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					pickColor("preferences_shimmer_color_key");
				}
				return false;
			}
		});

		findPreference("preference_shimmer_key").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Toast.makeText(getActivity(), "Shimmer is not supported for lower OS version.", Toast.LENGTH_LONG).show();
					// Returning false rejects the change, so below Android 4.0 the switch keeps
					// its old state.
					return false;
				}
				return true;
			}
		});

		// Stored colours are shown on the rows through a hex round trip; if parsing fails, both
		// the row and the stored value fall back to white.
		try {
			((ColorPickerPreference) findPreference("preferences_shimmer_color_key")).setColor(Color.parseColor(toHexColor(prefs.getInt("preferences_shimmer_color_key",
					Color.WHITE))));
		} catch (Exception e) {
			((ColorPickerPreference) findPreference("preferences_shimmer_color_key")).setColor(Color.parseColor(toHexColor(Color.WHITE)));
			prefs.edit().putInt("preferences_shimmer_color_key", Color.WHITE).apply();
		}

		try {
			((ColorPickerPreference) findPreference("preferences_color_key")).setColor(Color.parseColor(toHexColor(prefs.getInt("preferences_color_key", Color.WHITE))));
		} catch (Exception e) {
			((ColorPickerPreference) findPreference("preferences_color_key")).setColor(Color.parseColor(toHexColor(Color.WHITE)));
			prefs.edit().putInt("preferences_color_key", Color.WHITE).apply();
		}

	}

	/**
	 * Opens a colour picker with an alpha slider, seeded with the stored int for key, or black if
	 * unset. OK stores the picked colour and refreshes that key's row; Cancel does nothing. The
	 * key's preference must be a ColorPickerPreference for the refresh cast.
	 */
	public void pickColor(final String key) {
		int initialValue = prefs.getInt(key, Color.BLACK);
		Log.d("mColorPicker", "initial value:" + initialValue);
		final ColorPickerDialog colorPicker = new ColorPickerDialog(context, initialValue);

		colorPicker.setAlphaSliderVisible(true);
		colorPicker.setTitle("Pick a Color!");
		colorPicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(key, colorPicker.getColor());
				editor.apply();

				// Same parse-or-white fallback as in onCreate, plus a toast asking for another
				// colour.
				try {
					((ColorPickerPreference) findPreference(key)).setColor(Color.parseColor(toHexColor(prefs.getInt(key, Color.WHITE))));
				} catch (Exception e) {
					((ColorPickerPreference) findPreference(key)).setColor(Color.parseColor(toHexColor(Color.WHITE)));
					prefs.edit().putInt(key, Color.WHITE).apply();

					Toast.makeText(getActivity(), "Something wrong. Please select another color.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		colorPicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		colorPicker.show();
	}

	/**
	 * for getting result from wallpapers, crops
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		// Code 1 maps an int result to a bundled background name, 23 stores a downloaded
		// wallpaper, 11 keeps the gallery URI and starts cropping, 999 compresses after cropping,
		// and 802 shows an exit prompt when exitSetting is set.
		if (requestCode == 1) {
			this.getActivity();
			if (resultCode == Activity.RESULT_OK) {
				// Results 1 to 5 give background1 to background5, a missing extra defaults to 1,
				// and any other value gives background6; for example 3 gives background3 and 9
				// gives background6.
				int result = returnedIntent.getIntExtra("result", 1);
				String wallpaper;

				if (result == 1) {
					wallpaper = "background1";
				} else if (result == 2) {
					wallpaper = "background2";
				} else if (result == 3) {
					wallpaper = "background3";
				} else if (result == 4) {
					wallpaper = "background4";
				} else if (result == 5) {
					wallpaper = "background5";
				} else {
					wallpaper = "background6";
				}

				prefs.edit().putString("wallpaper", wallpaper).apply();
			}
		} else if (requestCode == 23) {
			// If a wallpaper was picked from the server set it to that
			if (resultCode == Activity.RESULT_OK) {
				// The wallpaper mode becomes web_download and the returned string is kept in
				// wallpaper_url.
				String result = returnedIntent.getStringExtra("result");
				prefs.edit().putString("wallpaper", "web_download").apply();
				prefs.edit().putString("wallpaper_url", result).apply();
			}
		} else if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// A null data URI throws on toString and lands in the catch with a toast;
					// wallpaper_fix keeps the raw URI string.
					wallpaperUri = returnedIntent.getData();
					prefs.edit().putString("wallpaper_fix", wallpaperUri.toString()).apply();
					startCrop();
				} catch (Exception e) {
					Toast.makeText(context,
							"Something wrong when we are trying to get your wallpaper. Please do send us and email regarding the error.",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
			// compress wallpaper in async task
			new AsyncTask<Void, Void, Void>() {

				private ProgressDialog progressDialog;

				@Override
				protected Void doInBackground(Void... params) {
					// Runs off the UI thread on the image in wallpaperUri; the JPEG path is stored
					// in wallpaper_compress only when saveWallpaper returns a non-empty path.
					String wallpaper = saveWallpaper(wallpaperUri);
					if (!wallpaper.equals("")) {
						prefs.edit().putString("wallpaper_compress", wallpaper).apply();
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// The progress dialog is shown before the work and dismissed after it;
					// failures in either step are only logged.
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch (Exception e) {
						Crashlytics.logException(e.fillInStackTrace());
					}
				}

				protected void onPreExecute() {
					try {
						progressDialog = new ProgressDialog(context);
						progressDialog.setTitle("Final Step..");
						progressDialog.setMessage("Compressing your wallpaper..\n\n Let's us cook a chicken for you..");
						progressDialog.setCancelable(false);
						progressDialog.setIndeterminate(true);
						progressDialog.show();
					} catch (Exception e) {
						Crashlytics.logException(e.fillInStackTrace());
					}
				}
			}.execute();

		} else if ((requestCode == 802) && prefs.getBoolean("exitSetting", false)) {
			// exitSetting is cleared first, so the prompt appears once for each time the flag is
			// set.
			prefs.edit().putBoolean("exitSetting", false).apply();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(getString(R.string.alert_exit_message));

			builder.setPositiveButton(getString(R.string.alert_exit_free_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent playstore = new Intent(Intent.ACTION_VIEW);
					playstore.setData(Uri.parse("market://search?q=pub:Example+Publisher"));
					try {
						startActivity(playstore);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, "No Google Play Found", Toast.LENGTH_LONG).show();
					}
				}
			});
			builder.setNegativeButton(getString(R.string.alert_exit_rate_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent playstore = new Intent(Intent.ACTION_VIEW);
					playstore.setData(Uri.parse("market://details?id=" + context.getPackageName()));
					try {
						startActivity(playstore);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, "No Google Play Found", Toast.LENGTH_LONG).show();
					}
				}
			});
			builder.setNeutralButton(getString(R.string.alert_exit_button), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
			builder.setTitle(getString(R.string.alert_exit_title));
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			try {
				alert.show();
			} catch (Exception e) {
				// If the dialog cannot be shown, the activity falls back to its normal back
				// behaviour.
				getActivity().onBackPressed();
			}
		}
	}

	/**
	 * Looks for activities handling the camera CROP action on images. With none, the picked image
	 * is compressed straight to a JPEG and stored as the gallery wallpaper. Otherwise the first
	 * match is launched explicitly with code 999 and writes its result to a PNG on external
	 * storage.
	 */
	public void startCrop() {
		Log.i("start do crop", "starto");
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);

		if (list.size() == 0) {
			Log.i("no crop app", "starto");

			try {
				String wallpaper = saveWallpaper(wallpaperUri);
				if (!wallpaper.equals("")) {
					prefs.edit().putString("wallpaper", "gallery").apply();
					prefs.edit().putString("wallpaper_url", wallpaper).apply();
				}
			} catch (Exception e) {
				Toast.makeText(context, "Image too large to process. Please select another image.", Toast.LENGTH_SHORT).show();
			}
		} else {
			Log.i("opening crop app", "starto");
			Point point = getDisplaySize(getActivity().getWindowManager().getDefaultDisplay());
			int width = point.x;
			int height = point.y;
			Log.i(Integer.toString(width), Integer.toString(height));
			intent.setData(wallpaperUri);
			// The output is 1.3 times the screen width, for example 1080 gives 1404, passed as an
			// int extra, as crop apps read it.
			intent.putExtra("outputX", (int) (width * 1.3));
			// The aspect extras equal the output size, so the crop box keeps that shape; a 1080 by
			// 1920 display asks for 1404 by 1920.
			intent.putExtra("outputY", height);
			intent.putExtra("aspectX", (int) (width * 1.3));
			intent.putExtra("aspectY", height);
			intent.putExtra("scale", true);

			// crop output goes to a file on external storage
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExamplePublisher";
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File newFile = new File(dir, "temp.png");

			Log.i(newFile.getAbsolutePath(), newFile.getAbsolutePath());
			// The gallery mode, the output path and wallpaper_changed are all saved before the
			// crop activity starts.
			prefs.edit().putString("wallpaper", "gallery").apply();
			prefs.edit().putString("wallpaper_url", newFile.getAbsolutePath()).apply();
			prefs.edit().putBoolean("wallpaper_changed", true).apply();
			intent.putExtra("output", Uri.fromFile(newFile));
			intent.putExtra("output", Uri.fromFile(newFile));
			intent.putExtra("return-data", false);

			// Copy bound to the first resolved crop activity, so no chooser is shown.
			Intent i = new Intent(intent);
			ResolveInfo res = list.get(0);
			i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			Log.i("start to do crop", "starto");

			startActivityForResult(i, 999);
		}
	}

	/**
	 * Returns the path of the written JPEG, or an empty string when the image cannot be opened or
	 * compressed; callers store the path only when it is not empty. It also runs from a background
	 * task, so its toasts are posted through runOnUiThread.
	 */
	public String saveWallpaper(Uri uri) {

		Bitmap decodedBitmap;
		int inSampleSize = 1;

		InputStream inputStream;
		try {
			inputStream = getActivity().getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, "There is some issue with the photo, please do try again with another photo.", Toast.LENGTH_LONG).show();
				}
			});

			return "";
		} catch (NullPointerException e) {
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, "There is some issue with the photo, please do try again.", Toast.LENGTH_LONG).show();
				}
			});

			return "";
		}

		// Two-pass decode: this pass reads only outWidth and outHeight, then the stream is
		// reopened for the real decode with a power-of-two inSampleSize.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		// read only the image bounds first
		BitmapFactory.decodeStream(inputStream, null, options);

		try {
			inputStream.close();
		} catch (IOException e) {
			Crashlytics.logException(e);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Display display;
		Point size = new Point();
		WindowManager wm = getActivity().getWindowManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display = wm.getDefaultDisplay();
			display.getSize(size);

			screenTargetWidth = size.x + 200;
		} else {
			display = wm.getDefaultDisplay();
			screenTargetWidth = display.getWidth() + 200;
		}

		int widthTmp = options.outWidth;
		int heightTmp = options.outHeight;
		int scale = 1;

		// The width target is reused as the height floor, so both sides of the image are compared
		// against the same number.
		int screenHeight = screenTargetWidth;

		// double the sample size while both halved dimensions stay at or above the target
		while (true) {
			// Example: a 4000 by 3000 image on a 1080-wide screen has a target of 1280. Halving
			// once gives 2000 by 1500, both at least 1280; the next halving would give 1000 by
			// 750, which falls below, so scale stays 2.
			if (widthTmp / 2 < screenTargetWidth || heightTmp / 2 < screenHeight) {
				break;
			}
			widthTmp /= 2;
			heightTmp /= 2;
			scale *= 2;
		}

		// decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;

		Log.e("inSampleSize", o2.inSampleSize + " ");

		try {
			inputStream = getActivity().getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e1) {
			Crashlytics.logException(e1);
		}

		decodedBitmap = BitmapFactory.decodeStream(inputStream, null, o2);

		try {
			bytes.close();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String fname = "";

		try {
			// The JPEG is written at quality 100 to a fixed file on external storage, replacing
			// any earlier one. On success the path is the directory plus /temp.jpg; an IOException
			// before that returns the empty string.
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExampleApp";
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File file = new File(dir, "temp.jpg");
			FileOutputStream fOut = new FileOutputStream(file);

			Log.i(dir + "temp.png", "haha");

			try {
				// A compression error posts a toast on the UI thread, closes the file and returns
				// an empty path.
				decodedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

			} catch (Exception e) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, "Compression Failed. Please try again.", Toast.LENGTH_LONG).show();
					}
				});
				fOut.close();

				return "";
			}
			fOut.flush();
			fOut.close();

			fname = dir + "/temp.jpg";
		} catch (IOException e) {
			return fname;
		}

		return fname;
	}

	/**
	 * Using getSize() requires API level 13, so this method checks if it is
	 * available. If not, it just uses the old methods.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		try {
			display.getSize(point);
		} catch (java.lang.NoSuchMethodError ignore) { // Older device
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	/**
	 * Builds the keypad dialog from R.layout.keypad and wires every button in each row of
	 * pin_btn_container to btnListener, which pushes digits and acts on the fourth according to
	 * passcodeState. The stored code in preferences_pin_value_key is rewritten during the steps,
	 * not only at the end.
	 */
	Preference.OnPreferenceClickListener pinChangeClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			try {
				LayoutInflater li = getActivity().getLayoutInflater();

				final View promptsView = li.inflate(R.layout.keypad, null);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setView(promptsView);

				final TextView passcodeText = (TextView) promptsView.findViewById(R.id.enter_passcode);

				//initial padding
				int padding = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
				promptsView.setPadding(padding, padding, padding, padding);

				promptsView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An unconfirmed first entry is dropped, as on a mismatch. On cancel the
						// switch is then set to match whether a passcode is actually stored,
						// undoing the toggle that opened this dialog.
						if (passcodeState == PasscodeStep.RE_ENTER) {
							prefs.edit().remove("preferences_pin_value_key").apply();
						}
						if (prefs.getString("preferences_pin_value_key", null) == null) {
							((SwitchPreference) findPreference("preferences_pin_enabled_key")).setChecked(false);
						} else {
							((SwitchPreference) findPreference("preferences_pin_enabled_key")).setChecked(true);
						}

						// The change row is disabled only when a new code is cancelled mid-entry;
						// cancelling a removal or change leaves it as it was.
						if (passcodeState == PasscodeStep.NEW_PASSCODE || passcodeState == PasscodeStep.RE_ENTER) {
							findPreference("preferences_pin_change_key").setEnabled(false);
						}

						passcodeState = PasscodeStep.NONE;
						passcodeDialog.cancel();
						passcodeDigits.clear();
					}
				});

				passcodeDialog = alertDialogBuilder.create();

				View.OnClickListener btnListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Button btn = (Button) v;
						// Each digit is the clicked button's label parsed with Integer.parseInt,
						// so the buttons are expected to show integers.
						passcodeDigits.add(Integer.parseInt(btn.getText().toString()));

						if (passcodeDigits.size() >= 4) {
							// four digits entered
							if (joinDigits(passcodeDigits).length() == 4 && joinDigits(passcodeDigits).matches("([0-9]{4})")) {

								// NEW_PASSCODE saves the first entry at once and moves to
								// RE_ENTER. In RE_ENTER a match keeps it and closes the dialog,
								// while a mismatch deletes it and goes back to NEW_PASSCODE; for
								// example 1234 then 1243 removes the stored code and asks again.
								if (passcodeState == PasscodeStep.NEW_PASSCODE) {
									passcodeState = PasscodeStep.RE_ENTER;
									passcodeText.setText("Re-enter Passcode");
									prefs.edit().putString("preferences_pin_value_key", joinDigits(passcodeDigits)).apply();
									passcodeDigits.clear();
								} else if (passcodeState == PasscodeStep.RE_ENTER) { // Re-enter stage
									// if password matched
									if (joinDigits(passcodeDigits).equals(prefs.getString("preferences_pin_value_key", null))) {
										Toast.makeText(getActivity(), getString(R.string.pin_change_success), Toast.LENGTH_LONG).show();

										prefs.edit().putString("preferences_pin_value_key", joinDigits(passcodeDigits)).apply();
										passcodeDialog.cancel();
										passcodeState = PasscodeStep.NONE;
										passcodeDigits.clear();
									} else {
										passcodeText.setText("Not Matched. Try Again");
										passcodeState = PasscodeStep.NEW_PASSCODE;
										prefs.edit().remove("preferences_pin_value_key").apply();
										passcodeDigits.clear();
									}
								} else if (passcodeState == PasscodeStep.REMOVE_PASS) { // checking before removal
									// REMOVE_PASS deletes the stored code only after a correct
									// entry; a wrong one keeps the dialog open for another try.
									if (joinDigits(passcodeDigits).equals(prefs.getString("preferences_pin_value_key", null))) {
										Toast.makeText(getActivity(), "Passcode Removed", Toast.LENGTH_LONG).show();

										prefs.edit().remove("preferences_pin_value_key").apply();
										passcodeState = PasscodeStep.NONE;
										passcodeDigits.clear();

										passcodeDialog.cancel();
									} else {
										passcodeText.setText("Wrong Passcode. Try Again");
										passcodeDigits.clear();
									}
								} else {
									// checking the current passcode
									// if password matched
									if (joinDigits(passcodeDigits).equals(prefs.getString("preferences_pin_value_key", null))) {
										passcodeState = PasscodeStep.NEW_PASSCODE;
										passcodeText.setText("Enter New Passcode");
										prefs.edit().putString("preferences_pin_value_key", joinDigits(passcodeDigits)).apply();
										passcodeDigits.clear();
									} else {
										// if wrong
										passcodeText.setText("Wrong Passcode. Try Again");
										passcodeDigits.clear();
									}
								}
							}
						}

						((ImageView) promptsView.findViewById(R.id.pin_step_1)).setImageResource(R.drawable.pin_step_off);
						((ImageView) promptsView.findViewById(R.id.pin_step_2)).setImageResource(R.drawable.pin_step_off);
						((ImageView) promptsView.findViewById(R.id.pin_step_3)).setImageResource(R.drawable.pin_step_off);
						((ImageView) promptsView.findViewById(R.id.pin_step_4)).setImageResource(R.drawable.pin_step_off);

						// After the four dots are reset, one is lit per stacked digit; after a
						// completed step the stack is empty, so all four stay off.
						if (passcodeDigits.size() > 0) {
							((ImageView) promptsView.findViewById(R.id.pin_step_1)).setImageResource(R.drawable.pin_step_on);
						}
						if (passcodeDigits.size() > 1) {
							((ImageView) promptsView.findViewById(R.id.pin_step_2)).setImageResource(R.drawable.pin_step_on);
						}
						if (passcodeDigits.size() > 2) {
							((ImageView) promptsView.findViewById(R.id.pin_step_3)).setImageResource(R.drawable.pin_step_on);
						}
						if (passcodeDigits.size() > 3) {
							((ImageView) promptsView.findViewById(R.id.pin_step_4)).setImageResource(R.drawable.pin_step_on);
						}
					}
				};

				// Each child of the container is treated as a row ViewGroup whose children are all
				// Buttons; other view types would fail these casts.
				LinearLayout l = (LinearLayout) promptsView.findViewById(R.id.pin_btn_container);
				for (int i = 0; i < l.getChildCount(); i++) {
					View v = l.getChildAt(i);

					for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
						((Button) ((ViewGroup) v).getChildAt(j)).setOnClickListener(btnListener);
					}
				}

				// The dialog is rebuilt after being made non-cancelable, so the back key does not
				// close it; this second instance is the one shown and later cancelled through
				// passcodeDialog.
				alertDialogBuilder.setCancelable(false);

				// create alert dialog
				passcodeDialog = alertDialogBuilder.create();
				// show it
				passcodeDialog.show();
			} catch (Exception e) {
				// Any failure while building the keypad is logged and the click reports false.
				Crashlytics.logException(e.fillInStackTrace());
				return false;
			}

			return true;
		}
	};

	private String toHexColor(int color) {
		// Produces # plus uppercase hex for Color.parseColor. %06X pads to at least six digits,
		// and a colour with a non-zero alpha byte prints all eight, so opaque white 0xFFFFFFFF
		// becomes #FFFFFFFF and 0x00FF00 becomes #00FF00.
		return String.format("#%06X", (0xFFFFFFFF & color));
	}
}
