/*
 * Shows five image buttons for five pinned-app slots in a preference screen and lets the user pick
 * an app for each slot. onBindView wires each button to open AppShortcutChooseActivity for a
 * result. Request codes 255 to 259 tell the hosting activity which slot was chosen. It then fills
 * each button with the icon of the package name saved under pinApp1 to pinApp5. The buttons are
 * kept in public static fields, so they point at the views of the most recent bind and code
 * outside this class can reach them.
 */
package com.calbelix.ioslocker15;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

public class IconsPreference extends Preference {
    /**
     * Reassigned on every bind, so after a rebind these refer to the new row's buttons, not to
     * earlier ones.
     */
    public  static ImageButton firstIconButton ;
    public  static ImageButton secondIconButton ;
    public  static ImageButton thirdIconButton ;
    public  static ImageButton fourthIconButton ;
    public  static ImageButton fifthIconButton ;
    public IconsPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        // The layout must contain iconButton1 to iconButton5, because onBindView looks them up and
        // uses them with no null check.
        setLayoutResource(R.layout.icons_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        firstIconButton = (ImageButton) view.findViewById(R.id.iconButton1);
        firstIconButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Log.i("esgsdg","Sdgsdg");
                // getContext() must be an Activity for the cast below. The result arrives in that
                // activity's onActivityResult with request code 255 for the first slot.
                Intent intent = new Intent(getContext(), AppShortcutChooseActivity.class);
                // isAdd false is passed the same way for all five slots; only the request code
                // differs.
                intent.putExtra("isAdd",false);
                ((Activity) getContext()).startActivityForResult(intent,255);
            }
        });
        secondIconButton = (ImageButton) view.findViewById(R.id.iconButton2);
        secondIconButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                    Log.i("esgsdg","Sdgsdg");
                // Request code 256 marks the second slot, and the codes step by one up to 259 for
                // the fifth.
                Intent intent = new Intent(getContext(), AppShortcutChooseActivity.class);
                intent.putExtra("isAdd",false);
                ((Activity) getContext()).startActivityForResult(intent,256);
            }
        });
        thirdIconButton = (ImageButton) view.findViewById(R.id.iconButton3);
        thirdIconButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Log.i("esgsdg","Sdgsdg");
                Intent intent = new Intent(getContext(), AppShortcutChooseActivity.class);
                intent.putExtra("isAdd",false);
                ((Activity) getContext()).startActivityForResult(intent,257);
            }
        });
        fourthIconButton = (ImageButton) view.findViewById(R.id.iconButton4);
        fourthIconButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Log.i("esgsdg","Sdgsdg");
                Intent intent = new Intent(getContext(), AppShortcutChooseActivity.class);
                intent.putExtra("isAdd",false);
                ((Activity) getContext()).startActivityForResult(intent,258);
            }
        });
        fifthIconButton = (ImageButton) view.findViewById(R.id.iconButton5);
        fifthIconButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Log.i("esgsdg","Sdgsdg");
                Intent intent = new Intent(getContext(), AppShortcutChooseActivity.class);
                intent.putExtra("isAdd",false);
                ((Activity) getContext()).startActivityForResult(intent,259);
            }
        });
        // Each saved value is a package name. The empty-string default means the slot has no app,
        // and the button then keeps the image from the layout.
        SharedPreferences prefs = App.getPreferences();
        try {

                if (!prefs.getString("pinApp1", "").equals("")) {

                    // Throws NameNotFoundException when the saved package is not installed. The
                    // catch below logs it and leaves this button unchanged, and the other slots
                    // still load because each slot has its own try.
                    Drawable icon = getContext().getPackageManager().getApplicationIcon(prefs.getString("pinApp1", ""));
                    firstIconButton.setImageDrawable(icon);
                }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {

            if (!prefs.getString("pinApp2", "").equals("")) {

                Drawable icon = getContext().getPackageManager().getApplicationIcon(prefs.getString("pinApp2", ""));
                secondIconButton.setImageDrawable(icon);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
            try {

                if (!prefs.getString("pinApp3", "").equals("")) {

                    Drawable icon = getContext().getPackageManager().getApplicationIcon(prefs.getString("pinApp3", ""));
                    thirdIconButton.setImageDrawable(icon);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            try {

                if (!prefs.getString("pinApp4", "").equals("")) {

                    Drawable icon = getContext().getPackageManager().getApplicationIcon(prefs.getString("pinApp4", ""));
                    fourthIconButton.setImageDrawable(icon);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            try {

                if (!prefs.getString("pinApp5", "").equals("")) {

                    Drawable icon = getContext().getPackageManager().getApplicationIcon(prefs.getString("pinApp5", ""));
                    fifthIconButton.setImageDrawable(icon);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
    }
}
