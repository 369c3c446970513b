/*
 * Runs the intro screen: a swipeable pager of intro pages with a circle indicator. In the
 * background it fetches a wallpaper address for the current day and, once the image has loaded,
 * records it as the chosen wallpaper in preferences. The image loader is started here if needed,
 * both on the main thread and again inside the network callback. Network, parse and load errors
 * are only logged, leaving the stored wallpaper settings unchanged.
 */
package com.calbelix.ioslocker15;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.calbelix.ioslocker15.utils.AppLog;
import com.calbelix.ioslocker15.utils.StorageUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class IntroActivity extends FragmentActivity {

	IntroPagerAdapter pagerAdapter;

	ViewPager viewPager;
	PageIndicator pageIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intro);

		pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		pageIndicator = indicator;
		indicator.setViewPager(viewPager);
		// Snap makes the indicator jump to the new page when a swipe finishes, rather than sliding
		// along with it.
		indicator.setSnap(true);

        try {

                // Starts the image loader with the images directory under app storage when it is not
                // started yet. Any failure is reported and then ignored.
                if (!ImageLoader.getInstance().isInited()){
                    App.getInstance().initImageLoader(getApplicationContext(), new File(StorageUtils.getStoragePath(getApplicationContext())+ File.separator+ StoragePaths.imagesDir));

                }
        }catch (Exception e){
            Crashlytics.logException(e);
        }

        try {
            // The date is formatted as a four-digit year, a month and a day joined by hyphens, so
            // each request is tied to one calendar day.
            final String url = "https://api.example/wallpaper-today?date="+new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            HttpClientHelper.enqueueRequest(url, new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    Log.e("wallpaper","success");

                    try {
                        // Expects an array whose first object has an array c, whose first object
                        // holds the image address in v, like [{"c":[{"v":"..."}]}]. Any other
                        // shape throws JSONException, and nothing is saved.
                        JSONArray jsonArray = new JSONArray(response.body().string());
                        final String wallpaperUrl =jsonArray.getJSONObject(0).getJSONArray("c").getJSONObject(0).getString("v");
                        // Checked again here because the start in onCreate may have failed with
                        // its exception swallowed.
                        if (!ImageLoader.getInstance().isInited()){
                                App.getInstance().initImageLoader(IntroActivity.this, new File(StorageUtils.getStoragePath(IntroActivity.this)+ File.separator+ StoragePaths.imagesDir));

                        }
                        ImageLoader.getInstance().loadImage(wallpaperUrl, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {

                               AppLog.error("First Time");
                                // Only the address is stored, under wallpaper_url, with wallpaper
                                // set to web_download as the marker. The two values go through
                                // separate edits, so each apply writes one key.
                                App.getPreferences().edit().putString("wallpaper", "web_download").apply();
                                App.getPreferences().edit().putString("wallpaper_url", wallpaperUrl).apply();


                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.intro, menu);
		return true;
	}

}
