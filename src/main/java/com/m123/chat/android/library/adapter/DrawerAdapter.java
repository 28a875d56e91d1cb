/*
 * Fills the navigation drawer's rows, one per DrawerItem, with the item's icon, a transparent
 * background and an optional number badge. Badges are tied to fixed positions: positions 2 and 3
 * show the item's own count and position 5 shows the manager's count of new followers, so
 * reordering the item list changes which entries can carry a badge. Rows are recycled through a
 * ViewHolder stored in the view tag.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import java.util.List;
import java.util.Locale;

public class DrawerAdapter extends BaseAdapter {

    private final List<DrawerItem> listDrawerItem;
    private final LayoutInflater inflater;
    private final Manager manager;

    public DrawerAdapter(List<DrawerItem> theListDrawerItem,
                         Activity theActivity, Manager theAppManager) {
        this.inflater = LayoutInflater.from(theActivity);
        this.listDrawerItem = theListDrawerItem;
        this.manager = theAppManager;
    }

    @Override
    public int getCount() {
        // Assumes a non-null list; there is no null guard here.
        return listDrawerItem.size();
    }

    @Override
    public Object getItem(int i) {
        return listDrawerItem.get(i);
    }


    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder holder;
        // Child views are looked up only when a row is first inflated; a recycled row's holder
        // comes back from its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.drawer_item_list, parent, false);
            holder.linearlayout_drawer_item = v
                    .findViewById(R.id.linearlayout_drawer_item);
            holder.layoutViewBadge = v.findViewById(R.id.layoutViewBadge);
            holder.textViewBadge = v
                    .findViewById(R.id.textViewBadge);
            holder.imageViewIcon = v
                    .findViewById(R.id.imageViewIcon);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        DrawerItem drawerItem = listDrawerItem.get(position);

        // The drawable is resolved with the application's resources and theme, so themed
        // attributes in the icon follow the app theme.
        holder.imageViewIcon
                .setImageDrawable(ResourcesCompat.getDrawable(
                        ChatApplication.getInstance().getResources(), drawerItem
                                .getIconResID(),
                        ChatApplication.getInstance().getTheme()));

        holder.linearlayout_drawer_item
                .setBackgroundColor(ChatApplication.getInstance()
                        .getResources().getColor(R.color.transparent));

        // On cache tout dans les badges
        holder.layoutViewBadge.setVisibility(View.INVISIBLE);
        // Both badge views are hidden on every bind because rows are recycled: a row that showed a
        // badge at position 2, 3 or 5 would otherwise keep it at another position; INVISIBLE still
        // reserves the badge's space.
        holder.textViewBadge.setVisibility(View.INVISIBLE);

        // positions 2 et 3 : badge avec le compteur de l'item
        if (position == 2
                || position == 3) {
            // A count of 0 or less leaves the badge hidden; a count of 4, for example, shows "4"
            // formatted with the default locale.
            if (drawerItem.getCountBadge() > 0) {
                holder.textViewBadge.setText(String.format(Locale.getDefault(), "%d",
                        drawerItem.getCountBadge()));
                holder.layoutViewBadge.setVisibility(View.VISIBLE);
                holder.textViewBadge.setVisibility(View.VISIBLE);
            }
        } else if (position == 5) {
            // position 5 : badge avec le nombre de nouveaux followers

            if (manager.getNbNewFollowers() > 0) {
                // Read from the manager at bind time, so a changed follower count appears only
                // when this row is bound again.
                holder.textViewBadge.setText(String.format(Locale.getDefault(), "%d",
                        manager.getNbNewFollowers()));
                holder.layoutViewBadge.setVisibility(View.VISIBLE);
                holder.textViewBadge.setVisibility(View.VISIBLE);
            }
        }

        return v;
    }


    /**
     * Holds the four child views of a drawer row; instances are created only inside getView.
     */
    public static class ViewHolder {
        RelativeLayout linearlayout_drawer_item;
        RelativeLayout layoutViewBadge;
        TextView textViewBadge;
        ImageView imageViewIcon;

        private ViewHolder() {}
    }
}
