// Stand-in for Google Mobile Ads' InterstitialAd (ad service, not served): plain stand-in showing a placeholder dialog, no real ad.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public class InterstitialAd {

    private final Context context;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public boolean isLoaded() {
        return true;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setMessage("Advertisement")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
