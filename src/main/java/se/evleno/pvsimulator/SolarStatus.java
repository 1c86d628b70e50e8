/*
 * Shows the sun's angles, current power and cloud cover for the panel marked as default, and opens
 * the statistics or installations screens. onCreate binds the views, wires the three statistics
 * buttons, prepares the solar database helper, creates the weather API, starts the periodic
 * production update and loads an ad. Every onStart reads the default panel from the panel table;
 * its position drives the angle texts, one weather lookup whose result scales the panel's current
 * power, and a second lookup that shows cloud cover. Both weather callbacks hand their view
 * changes to runOnUiThread, and currentPanel holds the loaded panel for the statistics buttons.
 */
package se.evleno.pvsimulator;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

import se.evleno.pvsimulator.api.OpenWeatherMapAPI;
import se.evleno.pvsimulator.models.Panel;
import se.evleno.pvsimulator.models.Position;
import se.evleno.pvsimulator.models.WeatherObservation;
import se.evleno.pvsimulator.models.WeatherObservationInterface;
import se.evleno.pvsimulator.models.WeatherObservationManager;

public class SolarStatus extends Activity {
	private Locale locale;
	private AdView adView;	
	private TextView elevationText = null;
	private TextView azimuthText = null;
	private TextView currentPowerText = null;
	private TextView currentPowerBeam = null;
	private TextView currentPowerDiff = null;
	private TextView currentPowerRefl = null;
	private TextView panelNameText = null;
	private Button statsTodayBtn = null;
	private Button statsMonthBtn = null;
	private Button statsYearBtn = null;
	/**
	 * Built once in onCreate and passed into the panel's power calculation so it can read the
	 * irradiation and clearness tables.
	 */
	private SolarDatabaseHelper solarDatabaseHelper = null;
	/**
	 * Reassigned on every onStart, and null when no default panel exists, in which case the
	 * statistics buttons do nothing.
	 */
	private Panel currentPanel = null;
	private OpenWeatherMapAPI weatherAPI = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.locale = Locale.getDefault();
		setContentView(R.layout.activity_solar_status);
		this.elevationText = this.findViewById(R.id.elevationText);
		this.azimuthText = this.findViewById(R.id.azimuthText);
		this.currentPowerText = this.findViewById(R.id.currentPowerText);
		this.currentPowerBeam = this.findViewById(R.id.currentPowerBeam);
		this.currentPowerDiff = this.findViewById(R.id.currentPowerDiffuse);
		this.currentPowerRefl = this.findViewById(R.id.currentPowerReflected);
		this.statsTodayBtn = this.findViewById(R.id.statsTodayButton);
		// Each button sends its period key, which StatsActivity reads as the "what" extra to
		// choose hourly, daily or monthly bars.
		this.statsTodayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStatsActivity("today");				
			}
		});
		this.statsMonthBtn = this.findViewById(R.id.statsMonthButton);
		this.statsMonthBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStatsActivity("month");				
			}
		});
		this.statsYearBtn = this.findViewById(R.id.statsYearButton);
		this.statsYearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStatsActivity("year");				
			}
		});
				
		
		this.panelNameText = this.findViewById(R.id.panelNameText);
		// Initialize database
		this.solarDatabaseHelper = new SolarDatabaseHelper(this);
		// Copies the bundled database when the helper reports a create or an upgrade; this happens
		// in onCreate, so the tables exist before onStart computes power.
		this.solarDatabaseHelper.initializeDataBase();
		
		// Initialize weather api
		this.weatherAPI = new OpenWeatherMapAPI(this);
		
		// start periodic production update
		BootReceiver.setPeriodicProductionUpdate(this);
		
		// Create an ad			
		this.adView = this.findViewById(R.id.adView);
	    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
	    // Submit ad request
	    adView.loadAd(adRequestBuilder.build());
	}
	
	@Override
	protected void onStart() {
		// Load panel
		this.loadDefaultPanel();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		adView.pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
	}
	
	@Override
	public void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}
	
	/**
	 * The angle texts are set at once, while the power texts wait for a weather observation; the
	 * power shown is getCurrentPower scaled by weatherFactor of that observation.
	 */
	private void updateSolarAngle(final Panel panel) {
		final Position position = new Position(panel.getPoslat(), panel.getPoslon(), null);

		// The angles are converted from radians to degrees. The azimuth is measured from south.
		this.elevationText.setText(String.format(locale, "%f\u00B0", position.getElevation()*180/Math.PI));
		// "%f" prints six decimals, so an azimuth of 0.5236 rad shows as 30.000070°, with the
		// decimal separator of the default locale.
		this.azimuthText.setText(String.format(locale, "%f\u00B0", position.getAzimuth()*180/Math.PI));
		// Weather
		WeatherObservationManager.find(getApplicationContext(), position, new WeatherObservationInterface() {
			@Override
			public void found(final WeatherObservation w) {
					// The corrected power is computed inside the callback, and only the finished
					// number is handed to the UI thread.
					final double correctedPower = panel.getCurrentPower(position, solarDatabaseHelper) * panel.weatherFactor(w);
					// Recalculate on UI thread
					runOnUiThread(new Runnable() { 
						@Override
						public void run() {
							// Power
							currentPowerText.setText(String.format(locale, "%.1f", correctedPower));
							// Ratios of solar irradiance
							currentPowerBeam.setText(String.format(locale, "%d %%", Math.round(panel.getBeamIrrRatio()*100)));
							// Diffuse is the remainder after the rounded beam and reflected
							// shares, so the three figures always add up to 100; for example beam
							// 0.624 gives 62, reflected 0.047 gives 5, diffuse 33.
							currentPowerDiff.setText(String.format(locale, "%d %%", 100-Math.round(panel.getBeamIrrRatio()*100)-Math.round(panel.getReflIrrRatio()*100)));
							currentPowerRefl.setText(String.format(locale, "%d %%", Math.round(panel.getReflIrrRatio()*100)));
							
						}
					});
			}
		});
	}
	
	private void updateStatistics(Panel panel) {
		statsTodayBtn.setText("Today");
		statsMonthBtn.setText("Month");
		statsYearBtn.setText("Year");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar_main, menu);
		return true;
	}

	public void showInstallations() {
		Intent intent = new Intent(this, InstallationsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Only the first row with isDefault=1 is used. The database is closed before any weather
	 * lookup starts, and currentPanel is assigned even when null so stale panels are not kept.
	 */
	private void loadDefaultPanel() {
		Cursor cursor;
		DatabaseOpenHelper dboh = new DatabaseOpenHelper(this.getApplicationContext());
		SQLiteDatabase db = dboh.getReadableDatabase();
		cursor = db.query(DatabaseOpenHelper.PANEL_TABLE_NAME, DatabaseOpenHelper.PANEL_TABLE_COLS, "isDefault=?", new String[]{"1"}, null, null, null);
		Panel defaultPanel = null;
		if (cursor.getCount() > 0) {
			cursor.moveToNext();
			defaultPanel = new Panel(cursor);
			this.panelNameText.setText(defaultPanel.getName());
			this.updateSolarAngle(defaultPanel);
			this.updateStatistics(defaultPanel);
		}
		cursor.close();
		db.close();
		// With no default panel the installations screen opens, and no weather is requested.
		if (defaultPanel == null)
			this.showInstallations(); 
		this.currentPanel = defaultPanel;
		if (defaultPanel != null)
			this.showWeatherForLocation(defaultPanel.getPoslat(), defaultPanel.getPoslon());
	}
	
	/**
	 * Clicks are ignored until a panel is loaded; the panel's database id is sent as the "panel"
	 * extra that StatsActivity passes into its query.
	 */
	private void showStatsActivity(String what) {
		if (currentPanel!=null) {
			Intent intent = new Intent(this, StatsActivity.class);
			intent.putExtra("what", what);
			intent.putExtra("panel", this.currentPanel.getDbId());
			startActivity(intent);
		}
	}
		
	/**
	 * A lookup separate from the one in updateSolarAngle, used only for the cloud display.
	 */
	private void showWeatherForLocation(double poslat, double poslon) {
		final Position p = new Position(poslat, poslon, null);
		// Weather
		WeatherObservationManager.find(this, p, new WeatherObservationInterface() {
			@Override
			public void found(WeatherObservation w) {
				showWeather(w, p);
			}
		});
	}
	
	private void showWeather(final WeatherObservation w, final Position p) {
		// Weather. With no observation (the service failed or gave no answer) nothing is shown.
		if (w == null)
			return;
		final int cloudPercent = w.getClouds();
		
		// Recalculate on UI thread
		runOnUiThread(new Runnable() { 
			@Override
			public void run() {
				// Clouds
				final String cloud = "\u2601 ";	// Unicode cloud sign
				final String sun = "\u263C ";	// Unicode sunshine sign
				final String moon = "\u263D ";	// Unicode moon sign
				TextView cloudPercentText = findViewById(R.id.cloudPercent);
				// Any cloud cover shows the cloud sign; at 0 % the sun sign is shown while the
				// position's elevation is above zero and the moon sign otherwise, so a clear sky
				// after sunset reads as moon plus "0 %".
				if (cloudPercent > 0) {
					cloudPercentText.setText(cloud + cloudPercent + " %"); 		
				} else {
					if (p.getElevation() > 0) {
						cloudPercentText.setText(sun + cloudPercent + " %");
					} else {
						cloudPercentText.setText(moon + cloudPercent + " %");
					}
				}
			}
		});
			
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the installations item is handled here; every other item goes to the base class and
		// its answer is returned.
		boolean ret = false;	// failed
		switch (item.getItemId()) {
		case R.id.action_installations:
			ret = true;
			this.showInstallations();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
}
