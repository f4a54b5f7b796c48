package com.ixmerix.emsguidebook;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Shows the device position on a map and as latitude and longitude text, asking for fine location
 * permission first.
 */
public class LocationActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    /**
     * One zoom level is used both for the first fix and for every later update.
     */
    private static final int MAP_ZOOM = 15;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Marker currentLocationMarker;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        // get the map
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady arrives later on the main thread, so when permission was already granted,
        // permissionGranted below has set locationManager by then.
        mapFragment.getMapAsync(this);

        context = this;

        // set title on the activity
        LocationActivity.this.setTitle("Location Viewer");

        // check if we have permission to use location services
        int isAllowed = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);

        switch (isAllowed) {
            case PackageManager.PERMISSION_DENIED:
                // not granted, so request permission from the user
                permissionDenied();
                break;
            case PackageManager.PERMISSION_GRANTED:
                // permission granted, so do the location lookup
                permissionGranted();
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivityForResult(new Intent(this, SettingsActivity.class), 1);
                break;

            case R.id.action_meds:
                startActivityForResult(new Intent(this, MedicationsActivity.class), 1);
                break;

            case R.id.action_refs:
                startActivityForResult(new Intent(this, ReferenceActivity.class), 1);
                break;

            case R.id.action_tools:
                startActivityForResult(new Intent(this, ToolsActivity.class), 1);
                break;
            case R.id.action_protocols:
                startActivityForResult(new Intent(this, ProtocolActivity.class), 1);
                break;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Matches the request code passed in permissionDenied.
            case 0:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // the location manager is only set up once permission has been granted
                    if (locationManager == null) {
                        permissionGranted();
                    }

                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {

                        // The gps provider delivers updates at most every 5000 ms, and only after
                        // a move of 10 m.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10.0f, locationListener);
                    }

                    // permission granted, so reload the map
                    mMap = null;
                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map);
                    mapFragment.getMapAsync(this);

                } else {
                    // permission denied
                    // dismiss activity and return user to main screen
                    LocationActivity.this.finish();
                }
                return;
            }
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Centers the map on the last known GPS location.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mMap.setMyLocationEnabled(true);

            // Needs locationManager, which permissionGranted creates before this point.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10.0f, locationListener);

            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (lastKnownLocation != null) {
                LatLng currentLocation = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());

                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, MAP_ZOOM));
            }
            else {
                // Without a cached fix the activity stays open, and the listener shows the first
                // fix when it arrives.
                Toast.makeText(this,
                        "Waiting for your location.  It is shown as soon as the GPS finds it.",
                        Toast.LENGTH_LONG).show();
            }


        }
        else {
            // The activity stays open here, and the permission result reloads the map once
            // granted.
            Toast.makeText(this,
                    "Location Services are not authorized for this app.  Please enable Location Services to use this feature.",
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Stops the location updates, which would otherwise keep the GPS running after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Opens the system permission prompt. The answer arrives in onRequestPermissionsResult with
     * request code 0.
     */
    public void permissionDenied() {
        String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION };
        ActivityCompat.requestPermissions(this,
                permissions, 0);
    }

    /**
     * Creates the manager and listener that onMapReady and the permission result use.
     */
    public void permissionGranted() {

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Define a listener that responds to location updates
        locationListener = new LocationListener() {

            public void onLocationChanged(Location location) {
                // Called when a new location is found.
                updateData(location);

                LatLng newLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                // Recentres on every fix at the fixed zoom, so panning by the user is undone by
                // the next update.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, MAP_ZOOM));
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10.0f, locationListener);
            // Get last known location
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            updateData(lastLocation);
        }
    }

    /**
     * A null location shows 0.00000 for both values. Five decimals is about 1.1 m of latitude. The
     * decimal separator follows the default locale.
     */
    public void updateData(Location location) {
        double lat = 0.0;
        double lng = 0.0;

        if (location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
        }

        TextView latTv = findViewById(R.id.latitude_label);
        TextView lngTv = findViewById(R.id.longitude_label);

        String latFormatted = String.format("%.5f", lat);
        String lngFormatted = String.format("%.5f", lng);

        latTv.setText(String.valueOf(latFormatted));
        lngTv.setText(String.valueOf(lngFormatted));


    }
}
