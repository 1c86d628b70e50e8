/*
 * Draws a bar chart of energy produced by one panel in the current UTC day, month or year. The
 * period key and panel id arrive as intent extras; onCreate sets up the chart axes and then
 * updateBarChart sums kwh from the production table, grouped by hour, day or month of updated_at.
 * The sums are written into a fixed row of zero bars (24 hours, 31 days or 12 months), so periods
 * without production still appear as empty slots. When the query returns no rows, no data is set
 * on the chart. Year totals are labelled as whole numbers, the other periods with one decimal.
 */
package se.evleno.pvsimulator;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class StatsActivity extends Activity {

	/**
	 * Found once in onCreate; updateBarChart only replaces its data.
	 */
	private BarChart barChart = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_stats);
		barChart = this.findViewById(R.id.statsChart);
		
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		String statsType = intent.getStringExtra("what");
		// -1 is used when the extra is absent, and it is then bound into the query like any other
		// id.
		int panelId = intent.getIntExtra("panel", -1);
		
		getActionBar().setTitle("Energy produced, "+statsType);
		
		// Positioning and grid
		// no description text
		barChart.getDescription().setEnabled(false);
	
		// Both y axes get the same settings: no grid, about 8 labels without forcing the count, 15
		// % headroom above the tallest bar, and a floor of zero.
		YAxis rightAxis = barChart.getAxisRight();
		// draw no grid lines on right y axis
		rightAxis.setDrawGridLines(false);
		rightAxis.setLabelCount(8, false);
		rightAxis.setSpaceTop(15f);
		// start at zero
		rightAxis.setAxisMinimum(0f);
	
		YAxis leftAxis = barChart.getAxisLeft();
		// draw no grid lines on left y axis
		leftAxis.setDrawGridLines(false);
		leftAxis.setLabelCount(8, false);
		leftAxis.setSpaceTop(15f);
		// start at zero
		leftAxis.setAxisMinimum(0f);
	
		final XAxis xAxis = barChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		// A granularity of 1 keeps x labels on whole numbers, matching the integer hour, day or
		// month used as each bar's x value.
		xAxis.setGranularity(1f);
		xAxis.setLabelCount(8);

		updateBarChart(statsType, panelId);
	}
	
	private void updateBarChart(String what, int panelId) {
		DatabaseOpenHelper dboh = new DatabaseOpenHelper(this.getApplicationContext());
		ArrayList<BarEntry> energy = new ArrayList<>();
		SQLiteDatabase db = dboh.getReadableDatabase();
		// The order does not affect the chart, because each row is placed into its slot by its
		// hour, day or month, not by position.
		String orderBy = "updated_at DESC";
		String groupBy = null;
		String having = null;
		String where = "panel=?";
		String[] args = {String.valueOf(panelId)};
		// The date strings come from the date helpers below and have the same shape as the
		// strftime output, so the filter is an exact text match; the panel id alone goes through a
		// bound argument.
		if (what.equals("today")) {
			where = where+" and strftime('%Y-%m-%d',updated_at) = '"+dateToday()+"'";
			groupBy = "hour";
		}
		if (what.equals("month")) {
			where = where+" and strftime('%Y-%m',updated_at) = '"+dateThisMonth()+"'";
			groupBy = "day";
		}
		if (what.equals("year")) {
			where = where+" and strftime('%Y',updated_at) = '"+dateThisYear()+"'";
			groupBy = "month";
		}
		// Within a group the grouped strftime column has a single value, so the hour, day or month
		// read back from a row is that group's key.
		Cursor cursor = db.query(DatabaseOpenHelper.PRODUCTION_TABLE_NAME,
				// SELECT
				new String[]{"SUM(kwh) as kwh",
							"strftime('%Y',updated_at) as year",
							"strftime('%m',updated_at) as month",
							"strftime('%d',updated_at) as day",
							"strftime('%H',updated_at) as hour"}, 
				// WHERE
				where,			
				// args
				args,
				// groupBy, having									
				groupBy, having,
				// orderBy
				orderBy);						
		// With grouping, a period without matching rows returns no rows at all, and the chart
		// keeps no data.
		if (cursor.getCount() < 1) {
			Log.i("StatsActivity", "No data for "+panelId);
			cursor.close();
			db.close();
		} else {
			// prepare for hours
			if (what.equals("today")) {
				// The loop makes 24 slots, for hours 0 to 23. The index equals the hour, so "00"
				// through "23" from strftime all fit.
				for (int h=0; h < 24; h++) {
					energy.add(new BarEntry(h, 0));
				}
				while (cursor.moveToNext()) {
					if (cursor.getColumnIndex("kwh") > -1 && cursor.getColumnIndex("hour") > -1)  {
						int hour = Integer.parseInt(cursor.getString(cursor.getColumnIndex("hour")));
						energy.set(hour, new BarEntry(hour, cursor.getFloat(cursor.getColumnIndex("kwh"))));
					}
				}
			}
			// prepare days in month (maximum 31)
			if (what.equals("month")) {
				// Slot index is day minus one: a "day" value of "07" parses to 7 and replaces the
				// bar at index 6, keeping x = 7.
				for (int d=1; d < 32; d++) {
					energy.add(new BarEntry(d, 0));
				}
				while (cursor.moveToNext()) {
					if (cursor.getColumnIndex("kwh") > -1 && cursor.getColumnIndex("day") > -1)  {
						int day = Integer.parseInt(cursor.getString(cursor.getColumnIndex("day")));
						energy.set((day-1), new BarEntry(day, cursor.getFloat(cursor.getColumnIndex("kwh"))));
					}
				}
			}
			// prepare months in year (12)
			if (what.equals("year")) {
				// Same scheme as the days: a "month" value of "03" becomes x = 3 at index 2.
				for (int m=1; m < 13; m++) {
					energy.add(new BarEntry(m, 0));
				}
				while (cursor.moveToNext()) {
					if (cursor.getColumnIndex("kwh") > -1 && cursor.getColumnIndex("month") > -1)  {
						int month = Integer.parseInt(cursor.getString(cursor.getColumnIndex("month")));
						energy.set((month-1), new BarEntry(month, cursor.getFloat(cursor.getColumnIndex("kwh"))));
					}
				}				}
			
			// "KWh" is the legend label for the single data set.
			BarDataSet set = new BarDataSet(energy, "KWh");
	
			ArrayList<IBarDataSet> dataSets = new ArrayList<>();
			dataSets.add(set);
	
			BarData data = new BarData(dataSets);
			
			// Styling
			set.setColor(Color.rgb(0, 200, 0));
			data.setValueTextSize(10f);
			// Year bars are labelled without decimals, so 412.7 shows as "413"; the other periods
			// keep one decimal, so 3.46 shows as "3.5".
			if (what.equals("year")) {
				data.setValueFormatter(new NoDecimalAxisValueFormatter());
			} else {
				data.setValueFormatter(new OneDecimalAxisValueFormatter());
			}
			
			barChart.setData(data);
			// Cursor and database are closed in both branches, here only after the chart has its
			// data.
			cursor.close();		
			db.close();
		}
	}
	
	/**
	 * setTimeZone after setTime keeps the same instant and recomputes the fields in UTC, so near
	 * midnight the date returned can differ from the local date.
	 */
	private String dateToday() {
	    Calendar calendar = GregorianCalendar.getInstance();	// creates a new calendar instance
	    calendar.setTime(new Date());							// assigns calendar to given date 
	    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));		// UTC
	    return String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH));
	  	}
	
	private String dateThisMonth() {
	    Calendar calendar = GregorianCalendar.getInstance();	// creates a new calendar instance
	    calendar.setTime(new Date());							// assigns calendar to given date 
	    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));		// UTC
	    return String.format(Locale.US, "%04d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1);
	}
	
	private String dateThisYear() {
	    Calendar calendar = GregorianCalendar.getInstance();	// creates a new calendar instance
	    calendar.setTime(new Date());							// assigns calendar to given date 
	    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));		// UTC
	    return String.format(Locale.US, "%04d", calendar.get(Calendar.YEAR));
	}
	
	protected class NoDecimalAxisValueFormatter implements IValueFormatter {
		
        /**
         * The trailing 0 forces at least one digit, so a value of 0.4 still prints "0".
         */
        private DecimalFormat mFormat;
        
        public NoDecimalAxisValueFormatter() {
            mFormat = new DecimalFormat("#######0");
        }

		@Override
		public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
			 return mFormat.format(value);
		}
    }

	protected class OneDecimalAxisValueFormatter implements IValueFormatter {
		
        /**
         * The pattern always prints one decimal, so an empty bar is labelled "0.0".
         */
        private DecimalFormat mFormat;

        public OneDecimalAxisValueFormatter() {
            mFormat = new DecimalFormat("######0.0");
        }

		@Override
		public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
			 return mFormat.format(value);
		}
    }

}
