/*
 * Lists stored panels in a swipe-menu list, where swiping a row offers Modify and Delete and
 * tapping a row makes that panel the default and closes the screen. onStart reads the Panel table
 * into installationViewValuesArr, which backs the wrapped InstallationListAdapter, so each change
 * to that list is followed by notifyDataSetChanged on the wrapped adapter. Modify and the add
 * button both open PanelActivity, with or without the Panel as an extra, and coming back runs
 * onStart again, which reloads the list.
 */
package se.evleno.pvsimulator;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuAdapter;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;

import se.evleno.pvsimulator.models.Panel;

public class InstallationsActivity extends Activity {
    private SwipeMenuListView swipeListView;
    private ImageButton newPanelButton;
    private SwipeMenuAdapter swipeMenuAdapter;
    private DatabaseOpenHelper dboh;

    /**
     * A list position is used directly as an index here by the menu and item click handlers, so
     * its order must match the rows shown.
     */
    public ArrayList<Panel> installationViewValuesArr = new ArrayList<Panel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installations);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Used by delete and set-default; loadInstallations opens its own helper instead.
        dboh = new DatabaseOpenHelper(getApplicationContext());

        newPanelButton = findViewById(R.id.addNewButton);

        newPanelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewPanel();
            }
        });

        swipeListView = findViewById(R.id.installationListView);

        // Builds the same two items for each row. Their order fixes the index seen in
        // onMenuItemClick: 0 is Modify and 1 is Delete.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "open" item
                SwipeMenuItem openItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(201,
                        201, 206)));
                // set item width
                openItem.setWidth(dp2px(100));
                // set item title
                openItem.setTitle("{fa-pencil} Modify");

                // The size and colour are set on each item separately; the two items share no
                // style object.
                openItem.setTitleSize(18);
                openItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(openItem);

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249,
                        63, 37)));
                // set item width
                deleteItem.setWidth(dp2px(100));
                // set title color
                deleteItem.setTitleColor(Color.WHITE);
                // set item title
                deleteItem.setTitleSize(18);
                deleteItem.setTitle("{fa-recycle} Delete");
                // add to menu
                menu.addMenuItem(deleteItem);
                }
        };

        swipeListView.setMenuCreator(creator);
        // The wrapped adapter is given installationViewValuesArr, and the handlers below notify
        // the wrapped adapter, not the SwipeMenuAdapter, after changing that list.
        swipeMenuAdapter = new SwipeMenuAdapter(getApplicationContext(),
                new InstallationListAdapter(this, installationViewValuesArr, getResources()));

        swipeListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {

            }

            @Override
            public void onSwipeEnd(int position) {

            }
        });

        swipeListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // position comes from the swiped row, and index is the menu item order set by the
                // creator.
                Panel panel = installationViewValuesArr.get(position);
                switch (index) {
                    case 0:
                        showEditPanel(panel);
                        break;
                    case 1:
                        if (panel != null) {
                            // The row is deleted from storage first, then removed from the
                            // in-memory list at the same position, so the shown rows match the
                            // table.
                            SQLiteDatabase db = dboh.getReadableDatabase();
                            panel.deleteDb(db);
                            db.close();
                            installationViewValuesArr.remove(position);
                            ((BaseAdapter) swipeMenuAdapter.getWrappedAdapter()).notifyDataSetChanged();
                        }
                        break;
                }

                // Returning false lets the swipe menu close after the tap.
                return false;
            }
        });

        swipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View listRow, int position, long id) {
                try {
                    Panel panel = installationViewValuesArr.get(position);
                    // Marks the tapped panel as the default and finishes, returning to the
                    // previous screen.
                    trySetDefaultPanel(panel);
                } catch (IndexOutOfBoundsException e) {
                    // a position beyond the loaded panels opens the new panel screen
                    showNewPanel();
                }
            }
        });
    }

    public void showNewPanel() {
        Intent intent = new Intent(this, PanelActivity.class);
        startActivity(intent);
    }

    public void showEditPanel(Panel panel) {
        Intent intent = new Intent(this, PanelActivity.class);
        // The Panel travels as a Serializable extra, and PanelActivity reads it back under the
        // same "panel" key.
        intent.putExtra("panel", panel);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loading here rather than in onCreate makes the list show saves and deletes done in
        // PanelActivity once the user returns.
        loadInstallations();

        swipeListView.setAdapter(swipeMenuAdapter);
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel: at density 2.625, 100 dp gives 262.5 +
     * 0.5 = 263.0, which is cast to 263.
     */
    private int dp2px(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private void loadInstallations() {
        DatabaseOpenHelper dboh = new DatabaseOpenHelper(getApplicationContext());
        SQLiteDatabase db = dboh.getReadableDatabase();
        String orderBy = null;
        String groupBy = null;
        String having = null;
        String selection = null;
        Cursor cursor = db.query(DatabaseOpenHelper.PANEL_TABLE_NAME,
                DatabaseOpenHelper.PANEL_TABLE_COLS, selection,
                null, groupBy, having, orderBy);
        // The list is cleared only when rows exist, so with an empty table the earlier contents
        // stay and the adapter is not notified.
        if (cursor.getCount() > 0) {
            installationViewValuesArr.clear();
            while (cursor.moveToNext()) {
                Panel panel = new Panel(cursor);
                installationViewValuesArr.add(panel);
            }
            ((BaseAdapter) swipeMenuAdapter.getWrappedAdapter()).notifyDataSetChanged();
        }
        cursor.close();
        db.close();
    }

    /**
     * A null panel changes nothing and the screen stays open; otherwise the default is written and
     * the activity finishes.
     */
    private void trySetDefaultPanel(Panel p) {
        if (p != null) {
            SQLiteDatabase db = dboh.getWritableDatabase();
            p.setDefault(db);
            db.close();
            finish();
        }
    }
}
