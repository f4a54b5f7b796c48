/*
 * Checks the location screen against Robolectric's location manager. The cases are opening it from
 * the tools list, showing the last known GPS fix and then each simulated one, waiting with a toast
 * when no fix exists, dropping its requests after destroy, and closing when the permission is
 * refused. Before each test the device is given the GPS feature, and the shadow location manager
 * is kept for feeding fixes.
 */
package com.ixmerix.emsguidebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The location viewer. */
public class LocationTest extends AppTestCase {

    ShadowLocationManager locations;

    @Before
    public void gps() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Builds a GPS-provider fix at the given coordinates, time-stamped with the current time.
     */
    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void theToolsListOpensItAndItShowsTheLastFixThenEachNewOne() {
        Intent viewer = ToolsTest.tapTool(start(ToolsActivity.class, new Intent()), "Current Location");
        // Permission is granted after the tools list is used and before the screen starts, so it
        // is already held when the screen asks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(39.7392358, -104.990251));

        LocationActivity location = start(LocationActivity.class, viewer);
        // Coordinates are shown rounded to five decimals: 39.7392358 shows as 39.73924 and
        // -104.990251 as -104.99025.
        assertEquals("39.73924", ToolsTest.text(location, R.id.latitude_label));
        assertEquals("-104.99025", ToolsTest.text(location, R.id.longitude_label));

        // Idling on both sides of the simulated fix lets the update reach the screen before its
        // labels are read.
        shadowOf(Looper.getMainLooper()).idle();
        locations.simulateLocation(fix(40.0150000, -105.2705000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("40.01500", ToolsTest.text(location, R.id.latitude_label));
        assertEquals("-105.27050", ToolsTest.text(location, R.id.longitude_label));
        assertFalse(location.isFinishing());
    }

    @Test
    public void withoutALastFixItWaitsForTheFirstOneAndLeavingStopsTheUpdates() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // Built with no intent and no last known location, so the screen has nothing to show until
        // a fix arrives.
        ActivityController<LocationActivity> location = Robolectric.buildActivity(LocationActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(location.get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Waiting for your location"));
        locations.simulateLocation(fix(40.0150000, -105.2705000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("40.01500", ToolsTest.text(location.get(), R.id.latitude_label));

        location.pause().stop().destroy();
        // After pause, stop and destroy, the GPS provider holds no requests, so the screen's
        // listener was removed along the way.
        assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aRefusedPermissionClosesIt() {
        LocationActivity location = start(LocationActivity.class, new Intent());
        // With no permission granted, the screen asks for fine location when it starts.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(location).getLastRequestedPermission().requestedPermissions[0]);

        // Calls the result callback directly with a denial, as the system does after the user
        // refuses.
        location.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});

        assertTrue(location.isFinishing());
    }
}
