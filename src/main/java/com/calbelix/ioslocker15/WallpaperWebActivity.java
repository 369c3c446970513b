package com.calbelix.ioslocker15;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

/**
 * The wallpaper site in a web view. Following a link to an image picks it: its URL goes back as
 * the extra "result".
 */
public class WallpaperWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.toLowerCase(Locale.ENGLISH).matches(".*\\.(jpe?g|png|webp)(\\?.*)?")) {
                    return false;
                }
                setResult(RESULT_OK, new Intent().putExtra("result", url));
                finish();
                return true;
            }
        });
        webView.loadUrl(getString(R.string.wallpaper_site_url));
        setContentView(webView);
    }
}
