/*
 * Adapter that feeds the installed-apps list from a list of InstalledAppsData. getView recycles
 * row views and fills each one with the app's icon, name and checked state. The shared click
 * listener finds out which row was clicked from the Integer tag, which it can then pass to
 * getItem. update swaps in a new list and asks the list view to redraw.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Model.InstalledAppsData;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.R;

/**
 * Rows of the apps list: icon, name and a check for the app's opt-in. Each row is tagged with its
 * Integer position and hands its clicks to the given listener.
 */
public class AdaptorInstalledApps extends BaseAdapter {

    Activity context;
    ArrayList<InstalledAppsData> list;
    View.OnClickListener listener;

    public AdaptorInstalledApps(Activity context, ArrayList<InstalledAppsData> list, View.OnClickListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
    }

    public void update(ArrayList<InstalledAppsData> list) {
        this.list = list;
        // The list is replaced, not copied, so later changes to the caller's list appear after the
        // next notifyDataSetChanged.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public InstalledAppsData getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is reordered or
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflation happens only when no recycled view is passed in; a recycled row has all of
            // its fields overwritten below.
            convertView = context.getLayoutInflater().inflate(R.layout.row_installed_app, parent, false);
        }
        InstalledAppsData app = list.get(position);
        ((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(app.getIcon());
        ((TextView) convertView.findViewById(R.id.app_name)).setText(app.getAppName());
        ((CheckBox) convertView.findViewById(R.id.app_selected)).setChecked(app.isSelected());
        // The tag is reset on every bind, so a recycled view always carries its current position
        // and never a stale one.
        convertView.setTag(position);
        convertView.setOnClickListener(listener);
        return convertView;
    }
}
