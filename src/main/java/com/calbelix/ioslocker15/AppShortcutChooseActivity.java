/*
 * Builds a plain list of every launchable activity, sorted by display name. A tap returns that
 * entry's package to the caller as EXTRA_PACKAGE with RESULT_OK and closes the screen. Leaving
 * with back sets no result, so the caller gets the default cancelled result and no package.
 */
package com.calbelix.ioslocker15;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the apps that the launcher can start; the chosen app's package goes back as the result.
 */
public class AppShortcutChooseActivity extends Activity {
    public static final String EXTRA_PACKAGE = "package";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        // Matches activities that answer MAIN with category LAUNCHER, the ones a home screen
        // shows. An app with two launcher activities therefore appears twice.
        final List<ResolveInfo> apps = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // Sorting apps itself, before the labels are built, keeps labels index-aligned with apps.
        // onItemClick relies on that alignment to map a list position back to a package.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        List<CharSequence> labels = new ArrayList<>();
        for (ResolveInfo app : apps) {
            labels.add(app.loadLabel(pm));
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PACKAGE, apps.get(position).activityInfo.packageName));
                finish();
            }
        });
        setContentView(list);
    }
}
