/*
 * Checks what MainActivity does at start: it opens settings when no agency is installed and
 * ProtocolActivity otherwise, removes the old external folder and old preference file, and acts on
 * the result codes its children send back. One test follows a toolbar choice made inside a menu as
 * its result code is passed up by hand from MenuActivity through ProtocolActivity to MainActivity,
 * which then opens the chosen screen.
 */
package com.ixmerix.emsguidebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The start and the result codes that unwind to MainActivity. */
public class StartTest extends AppTestCase {

    @Test
    public void withoutAgencyTheStartOpensSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        started(main, SettingsActivity.class);
        // The toast explains why settings opened instead of the protocols.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No protocols are loaded"));
    }

    @Test
    public void withAgencyTheStartOpensProtocolsAndACanceledChildClosesIt() throws Exception {
        installAgency("Free County EMS", "FreeCounty");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        started(main, ProtocolActivity.class);
        // A canceled result from the protocols finishes MainActivity as well.
        main.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theOldExternalFolderAndPreferencesAreRemoved() {
        // With write permission granted, the old data is removed and a toast asks for an update.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File old = new File(app.getExternalFilesDir(null), "EMSGuidebook/Agency");
        assertTrue(old.mkdirs());
        SharedPreferences oldPrefs = app.getSharedPreferences("EMSGuidebookPrefs", 0);
        oldPrefs.edit().putString("ActiveAgency", "Old").commit();

        Robolectric.buildActivity(MainActivity.class).create();

        // The check is on EMSGuidebook, the parent, so the whole old tree must go, not only the
        // Agency folder.
        assertFalse(old.getParentFile().exists());
        assertTrue(oldPrefs.getAll().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("It is necessary to update"));
    }

    @Test
    public void theOldFolderGoesAlsoWithoutStoragePermission() {
        // Without the permission the old folder is still removed; the preferences and toast are
        // not checked here.
        File old = new File(app.getExternalFilesDir(null), "EMSGuidebook/Agency");
        assertTrue(old.mkdirs());

        Robolectric.buildActivity(MainActivity.class).create();

        assertFalse(old.getParentFile().exists());
    }

    @Test
    public void aToolbarChoiceInAMenuUnwindsToMainWhichOpensIt() throws Exception {
        installAgency("Free County EMS", "FreeCounty");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        started(main.get(), ProtocolActivity.class);
        // Built only to receive the menu's result; nothing links these activities, so each result
        // code is handed on by hand.
        ProtocolActivity protocols = Robolectric.buildActivity(ProtocolActivity.class).create().get();
        Intent toMenu = new Intent().putExtra("PATH_TO_MENU", app.getFilesDir() + "/FreeCounty/menus/MainMenu.json");
        MenuActivity menu = start(MenuActivity.class, toMenu);

        // A canceled child does not finish a menu, unlike MainActivity.
        menu.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(menu.isFinishing());
        shadowOf(menu).clickMenuItem(R.id.action_tools);
        assertTrue(menu.isFinishing());
        int result = shadowOf(menu).getResultCode();
        // The menu's result code is passed up, and ProtocolActivity must finish and pass its own
        // code on in turn.
        protocols.onActivityResult(1, result, null);
        assertTrue(protocols.isFinishing());
        main.get().onActivityResult(1, shadowOf(protocols).getResultCode(), null);
        // Resuming after the result gives MainActivity its chance to act on it before the check
        // that ToolsActivity was started.
        main.pause().resume();

        started(main.get(), ToolsActivity.class);
    }

    @Test
    public void theToolbarTitleStandsOutFromTheBar() {
        Toolbar toolbar = start(GCSCalculator.class, new Intent()).findViewById(R.id.toolbar);
        // The title is expected as the toolbar's first child.
        TextView title = (TextView) toolbar.getChildAt(0);
        assertEquals("Glasgow Coma Score", title.getText().toString());

        int bar = ((ColorDrawable) toolbar.getBackground()).getColor();
        int text = title.getCurrentTextColor();
        // Alpha as a fraction from 0 to 1: a fully opaque title gives 1, so its brightness is its
        // own weighted sum, while at 0.5 it is half its own and half the bar's.
        float alpha = Color.alpha(text) / 255f;
        // brightness as the W3C weighs it, of the title drawn over the bar; 125 apart is readable
        float barBrightness = (299 * Color.red(bar) + 587 * Color.green(bar) + 114 * Color.blue(bar)) / 1000f;
        float textBrightness = alpha * (299 * Color.red(text) + 587 * Color.green(text) + 114 * Color.blue(text)) / 1000f
                + (1 - alpha) * barBrightness;
        assertTrue(Math.abs(barBrightness - textBrightness) > 125);
    }
}
