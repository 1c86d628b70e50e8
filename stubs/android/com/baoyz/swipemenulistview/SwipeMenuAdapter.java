// Stand-in for the swipe menu list's adapter: it wraps the list's adapter and shows each row with
// the menu that the list's creator makes for it, its items always open. The swipe gesture and its
// animation are not rebuilt.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

public class SwipeMenuAdapter implements WrapperListAdapter {
    private final Context context;
    private final ListAdapter adapter;
    SwipeMenuListView listView;

    public SwipeMenuAdapter(Context context, ListAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        // convertView is ignored and null is passed on, so each row and item view is built anew;
        // the library's adapter reuses a recycled row and hands its content view to the wrapped
        // adapter.
        View item = adapter.getView(position, null, row);
        row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (listView == null || listView.menuCreator == null) {
            return row;
        }
        final SwipeMenu menu = new SwipeMenu(context);
        listView.menuCreator.create(menu);
        for (int i = 0; i < menu.getMenuItems().size(); i++) {
            SwipeMenuItem menuItem = menu.getMenuItems().get(i);
            TextView view = new TextView(context);
            view.setText(menuItem.getTitle());
            view.setBackground(menuItem.getBackground());
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, menuItem.getTitleSize());
            view.setTextColor(menuItem.getTitleColor());
            view.setGravity(Gravity.CENTER);
            final int index = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listView.menuItemClickListener != null) {
                        listView.menuItemClickListener.onMenuItemClick(position, menu, index);
                    }
                }
            });
            row.addView(view, new LinearLayout.LayoutParams(menuItem.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return row;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    /**
     * There is one fixed view type here, whatever the wrapped adapter reports; the library's
     * adapter passes the wrapped adapter's types on.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }
}
