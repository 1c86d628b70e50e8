// Stand-in for the swipe menu list: a ListView whose rows show their menus through
// SwipeMenuAdapter. A tap on a row itself still reaches the list's OnItemClickListener.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {
    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    SwipeMenuCreator menuCreator;
    OnMenuItemClickListener menuItemClickListener;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    /**
     * The listener is dropped and never called, unlike the library's list, which calls it when a
     * row's swipe starts and ends.
     */
    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        SwipeMenuAdapter swipeMenuAdapter = adapter instanceof SwipeMenuAdapter
                ? (SwipeMenuAdapter) adapter : new SwipeMenuAdapter(getContext(), adapter);
        swipeMenuAdapter.listView = this;
        super.setAdapter(swipeMenuAdapter);
    }
}
