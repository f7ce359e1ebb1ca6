/*
 * Adapts a list of DrawerItem to a ListView: for each position it reuses or inflates a
 * drawer_list_item row, then sets its icon and title from the item there. The list is kept by
 * reference, and getCount and getView read it on every call.
 */
package com.fennotia.migrant.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotia.migrant.R;

import java.util.ArrayList;

/**
 * Shows each DrawerItem as a row of layout drawer_list_item: its icon and its title.
 */
public class DrawerListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<DrawerItem> drawerItems;

    public DrawerListAdapter(Context context, ArrayList<DrawerItem> drawerItems) {
        this.context = context;
        this.drawerItems = drawerItems;
    }

    @Override
    public int getCount() {
        return drawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return drawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes if items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; a new one is inflated with attachToRoot false, so the
        // ListView attaches it itself while parent supplies the layout params.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(drawerItems.get(position).getIcon());
        ((TextView) convertView.findViewById(R.id.title)).setText(drawerItems.get(position).getTitle());
        return convertView;
    }
}
