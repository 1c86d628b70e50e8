/*
 * Edit screen for one panel. It loads the Panel passed under the "panel" extra, or starts a new
 * one. Seek bars set the south angle, roof angle and size, and a button copies the device's fused
 * location into the panel. The private setters each change currentPanel and refresh the matching
 * text or image together, so the screen shows the model value after every change. The Google API
 * client connects in onStart and onResume and disconnects in onPause and onStop, and the position
 * button gets its listener only once the client reports it is connected.
 */
package se.evleno.pvsimulator;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Locale;

import se.evleno.pvsimulator.models.Panel;

public class PanelActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest = null;

    private EditText panelNameText = null;
    private Button positionHereButton;
    private ImageView panelImageView;
    private ImageButton saveButton;
    private TextView panelSizeText;
    private TextView roofAngleText;
    private TextView southAngleText;
    private TextView positionText;
    /**
     * Holds the last known or latest updated location. It stays null until the client supplies
     * one, and the position button ignores taps while it is null.
     */
    private Location mLocation;
    private DatabaseOpenHelper dboh = null;
    /**
     * The one Panel that every setter and the save button write to: the deserialized extra when
     * editing, otherwise a fresh Panel().
     */
    private Panel currentPanel = null;

    private SeekBar southAngleSeekBar;
    private SeekBar roofAngleSeekBar;
    private SeekBar sizeKwSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panel);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        panelNameText = findViewById(R.id.editPanelNameText);

        Panel panel = (Panel) getIntent().getSerializableExtra("panel");
        if (panel != null) {
            currentPanel = panel;
            panelNameText.setText(panel.getName());
        } else {
            currentPanel = new Panel();
        }

        panelSizeText = findViewById(R.id.panelSizeText);
        roofAngleText = findViewById(R.id.roofAngleText);
        southAngleText = findViewById(R.id.southAngleText);
        positionText = findViewById(R.id.positionText);
        panelSizeText.setText(String.format(Locale.getDefault(), "%.1f kW", currentPanel.getSizeKw()));
        roofAngleText.setText(String.format(Locale.getDefault(), "%d°", Math.round(currentPanel.getRoofAngle())));
        southAngleText.setText(String.format(Locale.getDefault(), "%d°", Math.round(currentPanel.getSouthAngle())));
        positionText.setText(String.format(Locale.getDefault(), "%.6f, %.6f", currentPanel.getPoslat(), currentPanel.getPoslon()));

        positionHereButton = findViewById(R.id.positionHereButton);
        panelImageView = findViewById(R.id.panelImageView);

        southAngleSeekBar = findViewById(R.id.southAngleSeekBar);

        // South angle maps to progress at 3.6 degrees per step with -180 at progress 0: an angle
        // of 90 gives (90 + 180) / 3.6 = 75.
        int southAngleSeekBarProgress = (int)Math.round((currentPanel.getSouthAngle() + 180)/3.6);

        // Progress is set before the listener is attached, so this initial value does not run
        // onProgressChanged and overwrite the stored angle; the other two bars follow the same
        // order.
        southAngleSeekBar.setProgress(southAngleSeekBarProgress);

        southAngleSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Inverse of the mapping above: progress 75 gives -180 + round(270.0) = 90
                        // degrees.
                        setSouthAngle(-180 + Math.round(progress*3.6));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // setRoofAngle may have left a roof-profile drawable in place, so dragging
                        // starts by showing the 0-degree image that setSouthAngle then rotates.
                        panelImageView.setImageDrawable(getApplicationContext().getDrawable(R.drawable.rotate_0deg));

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );

        roofAngleSeekBar = findViewById(R.id.roofAngleSeekBar);

        // 0.9 degrees per step: a 30-degree roof gives round(33.33) = 33, which reads back as
        // round(29.7) = 30.
        int roofAngleSeekBarProgress = (int)Math.round(currentPanel.getRoofAngle()/0.9);

        roofAngleSeekBar.setProgress(roofAngleSeekBarProgress);

        roofAngleSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        setRoofAngle(Math.round(progress*0.9));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Starting a drag reapplies the stored angle, so the image switches from
                        // the rotated south view back to the roof drawable with rotation 0.
                        setRoofAngle(Math.round(currentPanel.getRoofAngle()));
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );

        sizeKwSeekBar = findViewById(R.id.sizeKwSeekBar);

        // Size uses a square-root scale, truncated: 4 kW gives progress 20, and the listener
        // squares it back to 2.0² = 4.0 kW, while 5 kW gives 22 and reads back as 4.84 kW once the
        // bar moves. Steps are finer at small sizes: progress 1 is 0.01 kW.
        int sizeKwSeekBarProgress = (int)(Math.sqrt(currentPanel.getSizeKw())*10);

        sizeKwSeekBar.setProgress(sizeKwSeekBarProgress);

        sizeKwSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        setSizeKw(Math.pow(progress/10.0, 2));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Touch start rewrites the stored size unchanged and redisplays it before
                        // the first progress change.
                        setSizeKw(currentPanel.getSizeKw());
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );

        saveButton = findViewById(R.id.savePanelButton);

        dboh = new DatabaseOpenHelper(getApplicationContext());

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                // Update location every minute, at most every 5 seconds
                .setInterval(60000)
                .setFastestInterval(5000);
    }

    @Override
    public void onStart() {
        super.onStart();

        mGoogleApiClient.connect();
        // Runs on each start so the image and roof text match the loaded angle; it also resets the
        // image rotation to 0.
        setRoofAngle(Math.round(currentPanel.getRoofAngle()));

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read only at save time, because the setters have already written the
                // other fields into currentPanel.
                currentPanel.setName(panelNameText.getText().toString());
                SQLiteDatabase db = dboh.getWritableDatabase();
                currentPanel.saveDb(db);
                db.close();

                // Do a one-time update of panels production data
                AlarmReceiver.updatePanelsProductionData(getApplicationContext());

                // Schedule periodic production updates every 15 minutes
                BootReceiver.setPeriodicProductionUpdate(getApplicationContext());

                // Finishing returns to the panel list, whose onStart reloads from the database and
                // so shows the saved panel.
                finish();
            }
        });
    }

    @Override
    protected void onStop() {
        // onPause already disconnects before onStop in the normal lifecycle, and this check skips
        // a second disconnect.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mGoogleApiClient.isConnected()) {
            // Updates are removed before disconnecting, because FusedLocationApi calls need a
            // connected client.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reconnects after onPause dropped the connection; onStart also calls connect, and
        // GoogleApiClient ignores connect while it is already connecting or connected.
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("SolarStatus", "Connection failed: " + connectionResult.getErrorMessage());
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // getLastLocation throws SecurityException without location permission; the exception
            // is logged, and mLocation keeps its earlier value, which may be null.
            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } catch (SecurityException e) {
            Log.i("SolarStatus", "SecurityException: " + e.getMessage());
        }
        if (mLocation == null) {
            // With no location yet, this asks for updates. The position button does nothing until
            // onLocationChanged gives one.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
        // Setting the listener here, not in onCreate, means the button does nothing before the
        // first connection; each reconnect replaces the listener with an identical one.
        positionHereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLocation != null)
                    setPanelPosition(mLocation);
            }
        });
    }

    /**
     * Writes the angle, rotates the image by the same number of degrees, and shows the stored
     * value rounded.
     */
    private void setSouthAngle(long degreesFromSouth) {
        currentPanel.setSouthAngle(degreesFromSouth);
        panelImageView.setRotation(degreesFromSouth);
        southAngleText.setText(String.format(Locale.getDefault(), "%d°", Math.round(currentPanel.getSouthAngle())));
    }

    /**
     * Picks the image by range: below 15 degrees is roof_5deg, 15 up to 35 is roof_25deg, and 35
     * and above is roof_45deg, while a negative angle leaves the image as it is. The rotation is
     * reset to 0 so that a rotation set by setSouthAngle does not tilt the roof picture.
     */
    private void setRoofAngle(long degrees) {
        currentPanel.setRoofAngle(degrees);
        panelImageView.setRotation(0);

        if (degrees >= 0 && degrees < 15) {
            panelImageView.setImageDrawable(getApplicationContext().getDrawable(R.drawable.roof_5deg));
        }

        if (degrees >= 15 && degrees < 35) {
            panelImageView.setImageDrawable(getApplicationContext().getDrawable(R.drawable.roof_25deg));
        }

        if (degrees >= 35) {
            panelImageView.setImageDrawable(getApplicationContext().getDrawable(R.drawable.roof_45deg));
        }

        roofAngleText.setText(String.format(Locale.getDefault(), "%d°", Math.round(currentPanel.getRoofAngle())));
    }

    /**
     * Stores the size and shows it with one decimal, as in onCreate.
     */
    private void setSizeKw(double sizeKw) {
        currentPanel.setSizeKw(sizeKw);
        panelSizeText.setText(String.format(Locale.getDefault(), "%.1f kW", currentPanel.getSizeKw()));
    }

    /**
     * Copies latitude and longitude into the panel and shows them with six decimals; the panel is
     * only written to the database on save.
     */
    private void setPanelPosition(Location location) {
        currentPanel.setPoslat(location.getLatitude());
        currentPanel.setPoslon(location.getLongitude());
        positionText.setText(String.format(Locale.getDefault(), "%.6f, %.6f", currentPanel.getPoslat(), currentPanel.getPoslon()));
    }
}
