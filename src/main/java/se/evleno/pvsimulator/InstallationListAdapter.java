/*
 * Adapts a list of Panel objects to a list view. Each row reuses the given view or inflates the
 * platform's two-line item layout. The first line gets the panel's name and the second gets a
 * string resource filled with the panel's size, roof angle and south angle. The item id is the
 * panel's database id, so a click handler receives the stored row id directly.
 */
package se.evleno.pvsimulator;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.evleno.pvsimulator.models.Panel;

/**
 * Shows each panel of the list with its name and figures. The list is the caller's own, so a
 * change to it shows after notifyDataSetChanged.
 */
public class InstallationListAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<Panel> panels;
    private final Resources resources;

    public InstallationListAdapter(Activity activity, ArrayList<Panel> panels, Resources resources) {
        this.activity = activity;
        this.panels = panels;
        this.resources = resources;
    }

    @Override
    public int getCount() {
        return panels.size();
    }

    @Override
    public Object getItem(int position) {
        return panels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A panel that has never been saved still has id -1, so every unsaved panel reports the
        // same item id.
        return panels.get(position).getDbId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        Panel panel = panels.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(panel.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(resources.getString(R.string.panel_figures,
                panel.getSizeKw(), Math.round(panel.getRoofAngle()), Math.round(panel.getSouthAngle())));
        return row;
    }
}
