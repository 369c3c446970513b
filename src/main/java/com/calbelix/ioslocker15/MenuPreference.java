/*
 * Shows a list preference's choices as a popup menu anchored to its own row instead of a dialog,
 * and saves the picked value the way the list dialog would.
 */
package com.calbelix.ioslocker15;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class MenuPreference extends ListPreference {

    private View anchorView;

    public MenuPreference(Context context) {
        super(context);
    }

    public MenuPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override protected View onCreateView(ViewGroup parent) {
        // Kept as the popup anchor, so showDialog relies on this having run first.
        anchorView = super.onCreateView(parent);
        return anchorView;
    }

    @Override protected void showDialog(Bundle state) {
        final PopupMenu popupMenu = new PopupMenu(getContext(), anchorView, Gravity.TOP);
        Menu menu = popupMenu.getMenu();
        for (int i = 0; i < getEntries().length; i++) {
            // The item id is the entry index, which the click handler uses to find the matching
            // entry value.
            MenuItem item = menu.add(1, i, 0, getEntries()[i]);
            item.setChecked(item.getTitle().equals(getEntry()));
        }
        // An exclusive checkable group makes the items act as radio choices, with the current
        // entry shown checked.
        menu.setGroupCheckable(1, true, true);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                popupMenu.dismiss();

                String value = getEntryValues()[item.getItemId()].toString();
                // A change listener that returns false vetoes the choice, and the stored value
                // stays as it was.
                if (callChangeListener(value)) {
                    setValue(value);
                }
                return true;
            }
        });

        popupMenu.show();
    }
}
