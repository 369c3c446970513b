/*
 * Binds a list owned outside the adapter to notification rows showing title, subtitle, time and
 * the posting app's icon. A swipe reported by the item-touch helper removes nothing by itself: it
 * is passed to the OnSwipeListener, which can then call remove(position) to drop the item and
 * animate the removal.
 */
package com.calbelix.ioslocker15.adapters;

import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelix.ioslocker15.R;
import com.calbelix.ioslocker15.models.AppNotification;
import com.marshalchen.ultimaterecyclerview.itemTouchHelper.ItemTouchHelperAdapter;

import java.util.ArrayList;

/**
 * Rows of the lock screen's notifications list. The list is shared with the controller, which
 * adds to it and then calls notifyItemChanged(position) and notifyDataSetChanged().
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder>
        implements ItemTouchHelperAdapter {

    public interface OnSwipeListener {
        void onItemSwiped(int position);
    }

    /**
     * The same list object the caller passed in, not a copy. Changes the caller makes show only
     * after it calls a notify method.
     */
    private final ArrayList<AppNotification> items;
    private OnSwipeListener onSwipeListener;

    public NotificationAdapter(ArrayList<AppNotification> items) {
        this.items = items;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    /**
     * Removes the item from the shared list and notifies just that position. Later items shift
     * down by one, so a position saved before the removal now points at the next item.
     */
    public void remove(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemDismiss(int position) {
        // With no listener set, a swipe leaves the data untouched.
        if (onSwipeListener != null) {
            onSwipeListener.onItemSwiped(position);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppNotification item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.subtitle.setText(item.getSubtitle());
        holder.time.setText(item.getTime());
        // The icon is looked up from the installed package on every bind. For an uninstalled
        // package the icon is cleared, so a recycled holder does not keep the previous row's icon.
        try {
            holder.icon.setImageDrawable(holder.itemView.getContext().getPackageManager()
                    .getApplicationIcon(item.getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            holder.icon.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the four views once per inflated row, so binding does no view lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final TextView time;

        ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.notification_icon);
            title = (TextView) view.findViewById(R.id.notification_title);
            subtitle = (TextView) view.findViewById(R.id.notification_subtitle);
            time = (TextView) view.findViewById(R.id.notification_time);
        }
    }
}
