/*
 * Drives SettingsActivity's list of downloaded agencies, its delete context action and its auto
 * update switch, checking the stored active agency, the map of available agencies and the files
 * left on disk. Deletes are sent straight to onContextItemSelected with a menu item built by
 * contextItem, without a long press on the list.
 */
package com.ixmerix.emsguidebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

/** The downloaded agencies and the auto update switch. */
public class SettingsTest extends AppTestCase {

    @Test
    public void withoutAgenciesTheListSaysSoAndDownloadOpensTheAgencyList() {
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        ListView list = settings.findViewById(R.id.loaded_protocols_list);

        // With nothing installed the list holds one placeholder row, and deleting that row changes
        // nothing.
        assertEquals("No Agencies Loaded", list.getAdapter().getItem(0));
        settings.onContextItemSelected(contextItem(R.id.popup_delete, row(list, 0)));
        assertEquals("No Agencies Loaded", list.getAdapter().getItem(0));
        // The screen's last child is the download control; clicking it must open the agency list.
        ViewGroup screen = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        started(settings, ShowProtocolListActivity.class);
    }

    @Test
    public void aTapMakesAnAgencyActiveAndDeleteRemovesItsWholeFolder() throws Exception {
        installAgency("Lakeside Fire Rescue", "Lakeside");
        installAgency("Free County EMS", "FreeCounty");
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        ListView list = settings.findViewById(R.id.loaded_protocols_list);
        int free = position(list, "Free County EMS");
        int lakeside = position(list, "Lakeside Fire Rescue");
        // Free County EMS, installed second, starts checked as the active agency.
        assertTrue(list.isItemChecked(free));

        // A tap alone makes an agency active; no dialog or other step is needed.
        tap(list, lakeside);
        assertEquals("Lakeside Fire Rescue", prefs.getString("ActiveAgency", ""));
        assertTrue(list.isItemChecked(lakeside));

        // Deleting the now active Lakeside agency must also make the remaining agency active.
        settings.onContextItemSelected(contextItem(R.id.popup_delete, row(list, lakeside)));

        assertFalse(new File(app.getFilesDir(), "Lakeside").exists());
        assertFalse(new Helper().getAvailableAgencies(app).containsKey("Lakeside Fire Rescue"));
        assertEquals("Free County EMS", prefs.getString("ActiveAgency", ""));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void deletingTheLastAgencyLeavesNoneActive() throws Exception {
        installAgency("Free County EMS", "FreeCounty");
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        ListView list = settings.findViewById(R.id.loaded_protocols_list);

        settings.onContextItemSelected(contextItem(R.id.popup_delete, row(list, 0)));

        // With no agency left, the active agency is the empty string and the placeholder row
        // returns.
        assertEquals("", new Helper().getActiveAgency(app));
        assertFalse(new File(app.getFilesDir(), "FreeCounty").exists());
        assertEquals("No Agencies Loaded", list.getAdapter().getItem(0));
    }

    @Test
    public void theSwitchFlipsTheStoredAutoUpdate() {
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        Switch autoUpdate = settings.findViewById(R.id.auto_update_switch);

        // The stored auto update starts off, so the first click turns it on and the second turns
        // it off.
        autoUpdate.performClick();
        assertTrue(new Helper().getAutoUpdateStatus(app));
        autoUpdate.performClick();
        assertFalse(new Helper().getAutoUpdateStatus(app));
    }

    /**
     * The menu info carries the row view but position and id both 0, so only the view tells the
     * activity which row is meant; deleting the Lakeside row, which need not sit at position 0,
     * depends on that.
     */
    private static RoboMenuItem contextItem(int id, final View row) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
            }
        };
    }
}
