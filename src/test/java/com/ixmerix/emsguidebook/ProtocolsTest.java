/*
 * Drives ProtocolActivity through the dialogs shown before the protocols menu and through the
 * protocol update paths, checking the shared preferences each step leaves behind. Each test
 * installs one agency, starts the activity, runs pending work with finishTasks and answers dialogs
 * by button. The preference keys ServerMessage, LastMessage, TimeToUpdate, LastTimeCheck and the
 * agency-prefixed LastUpdateMillis carry the state from one start to the next. Result code 1 marks
 * a finished update and 2 a failed one.
 */
package com.ixmerix.emsguidebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;

/** The messages before the protocols menu, and protocol updates. */
public class ProtocolsTest extends AppTestCase {

    /**
     * Compared both with a dialog's text and with the stored ServerMessage preference, so it must
     * match exactly the message fetched during the tasks.
     */
    static final String SERVER_MESSAGE = "Protocol server maintenance is planned for Sunday night.";
    static final String AGENCY = "Free County EMS";
    /**
     * Compared exactly, including the double space after the first sentence.
     */
    static final String UPDATE_PROMPT = "Updates are available for your current protocols.  You can download them now, download them later, or ignore this update";

    @Before
    public void install() throws Exception {
        // The folder name is what later paths are built from, as in
        // FreeCounty/menus/MainMenu.json.
        installAgency(AGENCY, "FreeCounty");
    }

    @Test
    public void theServerMessageThenTheAgencyMessageComeBeforeTheMainMenu() throws Exception {
        ProtocolActivity first = start(ProtocolActivity.class, new Intent());
        // On the first start the server message is only fetched and stored during these tasks, so
        // the agency's welcome is the dialog shown.
        finishTasks();
        assertEquals("Welcome to the Free County EMS protocols.\n", dialogMessage());
        assertEquals(SERVER_MESSAGE, prefs.getString("ServerMessage", ""));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent menu = started(first, MenuActivity.class);
        assertEquals(app.getFilesDir() + "/FreeCounty/menus/MainMenu.json", menu.getStringExtra("PATH_TO_MENU"));
        assertEquals(AGENCY, menu.getStringExtra("MENU_TITLE"));

        // From now on the stored server message is shown ahead of the welcome.
        start(ProtocolActivity.class, new Intent());
        assertEquals(SERVER_MESSAGE, dialogMessage());
        // The negative button closes the message but keeps it stored, so it shows again on the
        // next start.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Welcome to the Free County EMS protocols.\n", dialogMessage());
        assertEquals(SERVER_MESSAGE, prefs.getString("ServerMessage", ""));

        start(ProtocolActivity.class, new Intent());
        assertEquals(SERVER_MESSAGE, dialogMessage());
        // The positive button moves the message to LastMessage and clears ServerMessage, so it is
        // not shown again.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SERVER_MESSAGE, prefs.getString("LastMessage", ""));
        assertEquals("", prefs.getString("ServerMessage", ""));
        assertEquals("Welcome to the Free County EMS protocols.\n", dialogMessage());
    }

    @Test
    public void aDownloadedUpdateIsNotOfferedAgain() throws Exception {
        // A last update time of 0 makes the installed protocols count as out of date, so the check
        // run by the tasks sets TimeToUpdate.
        prefs.edit().putLong(AGENCY + "LastUpdateMillis", 0).commit();
        start(ProtocolActivity.class, new Intent());
        finishTasks();
        assertTrue(prefs.getBoolean("TimeToUpdate", false));
        // Even with TimeToUpdate set, this start shows no prompt; the prompt appears only after
        // LastTimeCheck is reset below.
        start(ProtocolActivity.class, new Intent());
        assertEquals(SERVER_MESSAGE, dialogMessage());

        // Zeroing LastTimeCheck lets the next start run its check and offer the update.
        prefs.edit().putLong("LastTimeCheck", 0).commit();
        ProtocolActivity second = start(ProtocolActivity.class, new Intent());
        assertEquals(UPDATE_PROMPT, dialogMessage());
        // the check started with the prompt ends while the prompt is open
        finishTasks();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        finishTasks();
        // 1 is the result code of a finished download.
        assertEquals(1, shadowOf(second).getResultCode());

        // With the check allowed again, the server message shows instead of the prompt, so the
        // update just downloaded is not offered.
        prefs.edit().putLong("LastTimeCheck", 0).commit();
        start(ProtocolActivity.class, new Intent());
        assertEquals(SERVER_MESSAGE, dialogMessage());
    }

    @Test
    public void anIgnoredUpdateIsNotOfferedAgain() throws Exception {
        // TimeToUpdate is set directly so that the prompt shows on this very start.
        prefs.edit().putLong(AGENCY + "LastUpdateMillis", 0).putBoolean("TimeToUpdate", true).commit();
        start(ProtocolActivity.class, new Intent());
        assertEquals(UPDATE_PROMPT, dialogMessage());
        finishTasks();
        // Ignoring with the negative button must stop the offer just as downloading does.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        finishTasks();

        prefs.edit().putLong("LastTimeCheck", 0).commit();
        start(ProtocolActivity.class, new Intent());
        assertEquals(SERVER_MESSAGE, dialogMessage());
    }

    @Test
    public void withAutoUpdateAFlaggedUpdateDownloadsAtOnce() throws Exception {
        new Helper().setAutoUpdateStatus(app, true);
        prefs.edit().putBoolean("TimeToUpdate", true).commit();
        File document = new File(app.getFilesDir(), "FreeCounty/CardiacArrest.html");
        // With auto update on there is no prompt; this deleted document shows whether the download
        // really replaced the agency's files.
        assertTrue(document.delete());

        ProtocolActivity protocols = start(ProtocolActivity.class, new Intent());
        finishTasks();

        assertTrue(document.exists());
        // The downloaded archive is removed once it has been unpacked.
        assertFalse(new File(app.getFilesDir(), "FreeCounty.zip").exists());
        assertEquals(1, shadowOf(protocols).getResultCode());
    }

    @Test
    public void aFailedUpdateIsNotReportedAsDoneAndStaysPending() throws Exception {
        HashMap<String, String> agencies = new HashMap<>();
        // Maps the agency to a value for which the download fails, as the toast below confirms.
        agencies.put(AGENCY, "Retired");
        new Helper().saveAvailableAgencies(app, agencies);
        new Helper().setAutoUpdateStatus(app, true);
        prefs.edit().putBoolean("TimeToUpdate", true).commit();

        ProtocolActivity protocols = start(ProtocolActivity.class, new Intent());
        finishTasks();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The protocol update could not be downloaded"));
        // 2 is the result code of a failed update, and TimeToUpdate stays set so that the update
        // is tried again.
        assertEquals(2, shadowOf(protocols).getResultCode());
        assertTrue(prefs.getBoolean("TimeToUpdate", false));
    }
}
