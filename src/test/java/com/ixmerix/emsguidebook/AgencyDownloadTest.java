/*
 * Drives the agency list and agency screens against the server's sample data. The cases are the
 * listing, a non-JSON list, previewing and downloading a free agency, a failed download, password
 * gating, and losing the connection mid-download. Each agency test starts the screen with the
 * NAME, ID, FILE and PASSWORD extras built by agency, and calls finishTasks so background
 * downloads and their posted results run. It then checks the screen, its result code, the unpacked
 * files and the agency records read back through Helper.
 */
package com.ixmerix.emsguidebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** The agencies the server offers, their preview, password and download. */
public class AgencyDownloadTest extends AppTestCase {

    @Test
    public void theServersAgenciesAreListedAndATapOpensOne() throws Exception {
        ShowProtocolListActivity list = start(ShowProtocolListActivity.class, new Intent());
        finishTasks();
        ListView view = list.findViewById(R.id.available_protocol_list);

        assertEquals(3, view.getAdapter().getCount());
        assertEquals("Free County EMS", view.getAdapter().getItem(0));
        assertEquals("Metro Ambulance", view.getAdapter().getItem(2));

        tap(view, 1);
        Intent agency = started(list, ShowAgencyActivity.class);
        assertEquals("Lakeside Fire Rescue", agency.getStringExtra("NAME"));
        // This agency has an empty ID. A non-empty ID, as in the purchasable case below, keeps the
        // download hidden even for the matching password.
        assertEquals("", agency.getStringExtra("ID"));
        assertEquals("Lakeside.zip", agency.getStringExtra("FILE"));
        assertEquals("lake2026", agency.getStringExtra("PASSWORD"));
    }

    @Test
    public void anAgencyListThatIsNotJsonListsNoAgencies() throws Exception {
        ShowProtocolListActivity list = start(ShowProtocolListActivity.class, new Intent());
        finishTasks();
        File page = new File(app.getFilesDir(), "Agencies.json");
        // Writes a non-JSON page under the agency list's file name and hands it to fileDownloaded
        // directly, so the parse failure is checked without going through the server.
        Files.write(page.toPath(), "<html>Sign in to this network</html>".getBytes());

        list.fileDownloaded(page);

        assertEquals(0, ((ListView) list.findViewById(R.id.available_protocol_list)).getAdapter().getCount());
    }

    @Test
    public void aFreeAgencyIsPreviewedThenDownloadedAndMadeActive() throws Exception {
        ShowAgencyActivity agency = start(ShowAgencyActivity.class, agency("Free County EMS", "", "FreeCounty.zip", "0000"));
        finishTasks();
        WebView preview = agency.findViewById(R.id.sampleView);
        String examples = "https://protocols.example/Protocols20/Examples/FreeCounty/";
        // The preview starts at the first example page. Next and previous step through the pages
        // and wrap around: with two pages, a second next returns to the first.
        assertEquals(examples + "CardiacArrest.html", shadowOf(preview).getLastLoadedUrl());
        agency.findViewById(R.id.next_button).performClick();
        assertEquals(examples + "Burns.html", shadowOf(preview).getLastLoadedUrl());
        agency.findViewById(R.id.next_button).performClick();
        assertEquals(examples + "CardiacArrest.html", shadowOf(preview).getLastLoadedUrl());
        agency.findViewById(R.id.prev_button).performClick();
        assertEquals(examples + "Burns.html", shadowOf(preview).getLastLoadedUrl());

        Button download = agency.findViewById(R.id.right_button);
        assertEquals("Download", download.getText().toString());
        download.performClick();
        finishTasks();

        assertTrue(agency.isFinishing());
        // A completed download finishes the screen with result code 5; the failure and disconnect
        // tests below expect 3.
        assertEquals(5, shadowOf(agency).getResultCode());
        assertTrue(new File(app.getFilesDir(), "FreeCounty/menus/MainMenu.json").exists());
        // The agency is recorded by name against the folder its archive unpacked into, and becomes
        // the active agency.
        assertEquals("FreeCounty", new Helper().getAvailableAgencies(app).get("Free County EMS"));
        assertEquals("Free County EMS", new Helper().getActiveAgency(app));
    }

    @Test
    public void aFailedDownloadRecordsNothingAndSaysSo() throws Exception {
        ShowAgencyActivity agency = start(ShowAgencyActivity.class, agency("Retired County EMS", "", "Retired.zip", "0000"));
        finishTasks();

        agency.findViewById(R.id.right_button).performClick();
        finishTasks();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The agency protocols could not be downloaded"));
        assertEquals(3, shadowOf(agency).getResultCode());
        // After a failed download no agency is recorded and the active agency name stays empty.
        assertTrue(new Helper().getAvailableAgencies(app).isEmpty());
        assertEquals("", new Helper().getActiveAgency(app));
    }

    @Test
    public void aPasswordAgencyOffersDownloadOnlyForItsPassword() throws Exception {
        ShowAgencyActivity agency = start(ShowAgencyActivity.class, agency("Lakeside Fire Rescue", "", "Lakeside.zip", "lake2026"));
        Button download = agency.findViewById(R.id.right_button);
        assertEquals(View.INVISIBLE, download.getVisibility());

        enterPassword(agency, "wrong");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The password you entered is incorrect"));
        assertEquals(View.INVISIBLE, download.getVisibility());

        enterPassword(agency, "lake2026");
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals("Download", download.getText().toString());
    }

    @Test
    public void aPasswordAgencyAlreadyOnTheDeviceOffersDownloadAtOnce() throws Exception {
        // With the agency already copied in and active, the screen shows the download button
        // without asking for a password.
        installAgency("Lakeside Fire Rescue", "Lakeside");

        ShowAgencyActivity agency = start(ShowAgencyActivity.class, agency("Lakeside Fire Rescue", "", "Lakeside.zip", "lake2026"));

        assertEquals(View.VISIBLE, agency.findViewById(R.id.right_button).getVisibility());
    }

    @Test
    public void aPurchasableAgencyStaysBehindItsPassword() throws Exception {
        ShowAgencyActivity agency = start(ShowAgencyActivity.class, agency("Metro Ambulance", "metro_protocols", "Metro.zip", "metro"));

        enterPassword(agency, "metro");

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The password you entered is incorrect"));
        assertEquals(View.INVISIBLE, agency.findViewById(R.id.right_button).getVisibility());
    }

    @Test
    public void losingTheConnectionDuringADownloadClosesTheScreen() throws Exception {
        ShowAgencyActivity agency = start(ShowAgencyActivity.class, agency("Free County EMS", "", "FreeCounty.zip", "0000"));
        finishTasks();
        // A task queued first on the serial executor blocks on this latch, so the download queued
        // by the click cannot start until the connection has dropped.
        CountDownLatch downloadMayRun = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                downloadMayRun.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });

        agency.findViewById(R.id.right_button).performClick();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The broadcast reaches the ConnectionReceiver the application registered, which finds no
        // active network and reports a disconnect to the current listener.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your device is no longer connected"));
        assertEquals(3, shadowOf(agency).getResultCode());
        assertTrue(agency.isFinishing());
        // Releasing the latch and draining the executor lets the held download run out, so it does
        // not carry over into later tests.
        downloadMayRun.countDown();
        finishTasks();
    }

    private static Intent agency(String name, String id, String file, String password) {
        return new Intent().putExtra("NAME", name).putExtra("ID", id).putExtra("FILE", file).putExtra("PASSWORD", password);
    }

    private static void enterPassword(ShowAgencyActivity agency, String password) {
        agency.findViewById(R.id.left_button).performClick();
        // The password field is taken as the first child of the dialog's custom view container.
        ViewGroup custom = latestDialog().findViewById(androidx.appcompat.R.id.custom);
        EditText input = (EditText) custom.getChildAt(0);
        input.setText(password);
        // click also idles the main looper, so the dialog's outcome is applied before the caller
        // asserts.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    }
}
