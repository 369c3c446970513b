/*
 * Counts each fresh visit in preferences and opens the intro on top while isintrodone is unset.
 * PreferencesFragment fills the whole content. Results for request codes 11 and 23 are passed on
 * to that fragment. Codes 255 to 259 are answers from the app chooser: each stores a package into
 * one of five pinned-app slots and updates the matching icon button when that button exists.
 */
package com.calbelix.ioslocker15;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageButton;

import com.google.android.gms.ads.InterstitialAd;
import com.crashlytics.android.Crashlytics;

/**
 * The launcher: the settings screen, with the intro in front of it until the intro is done.
 */
public class SettingsActivity extends AppCompatActivity {

    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on every onCreate, recreation included, so showInterstitial always has an
        // object. It shows only an ad that has already loaded.
        interstitial = new InterstitialAd(this);
        // a recreated screen (e.g. on rotation) is the same visit and gets its fragment back
        if (savedInstanceState != null) {
            return;
        }
        SharedPreferences prefs = App.getPreferences();
        // A missing key reads as 0, so the first visit stores 1. The early return above keeps
        // rotation from counting again.
        prefs.edit().putInt("visit_count", prefs.getInt("visit_count", 0) + 1).apply();
        if (!prefs.getBoolean("isintrodone", false)) {
            startActivity(new Intent(this, IntroActivity.class));
        }
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
    }

    public void showInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 || requestCode == 23) {
            getFragmentManager().findFragmentById(android.R.id.content).onActivityResult(requestCode, resultCode, data);
        } else if (requestCode >= 255 && requestCode <= 259 && resultCode == RESULT_OK) {
            // slot 1 to 5 of the pinned apps
            String packageName = data.getStringExtra(AppShortcutChooseActivity.EXTRA_PACKAGE);
            // The slot number is requestCode - 254: 255 gives pinApp1 and 259 gives pinApp5.
            App.getPreferences().edit().putString("pinApp" + (requestCode - 254), packageName).apply();
            // Index requestCode - 255 picks one of the five static buttons, for example 257 gives
            // thirdIconButton. A null button only skips the icon update, because the preference is
            // already saved above.
            ImageButton slot = new ImageButton[]{IconsPreference.firstIconButton, IconsPreference.secondIconButton,
                    IconsPreference.thirdIconButton, IconsPreference.fourthIconButton,
                    IconsPreference.fifthIconButton}[requestCode - 255];
            try {
                if (slot != null) {
                    slot.setImageDrawable(getPackageManager().getApplicationIcon(packageName));
                }
            } catch (PackageManager.NameNotFoundException e) {
                Crashlytics.logException(e);
            }
        }
    }
}
