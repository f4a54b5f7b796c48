/*
 * Exercises menu browsing on an installed sample agency. Before each test it copies the agency in,
 * makes it active, and opens the main menu from MainMenu.json in the agency folder under the
 * Protocols stack. The tests tap rows by position and check what each row starts or shows: a
 * nested menu, an HTML document, a missing document, a PDF sent through the file provider, and a
 * phone item. They also check that the medications and references screens open the agency's own
 * menu files.
 */
package com.ixmerix.emsguidebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

/** Menu browsing, the document viewer, medications and references. */
public class MenuTest extends AppTestCase {

    String agencyDir;
    MenuActivity menu;
    ListView list;

    @Before
    public void openTheMainMenu() throws Exception {
        installAgency("Free County EMS", "FreeCounty");
        // The files folder path is joined by hand, because the menu paths and file URLs asserted
        // below are built from it.
        agencyDir = app.getFilesDir() + "/FreeCounty";
        menu = start(MenuActivity.class, new Intent()
                .putExtra("MENU_TITLE", "Free County EMS")
                .putExtra("PATH_TO_MENU", agencyDir + "/menus/MainMenu.json")
                .putExtra("CURRENT_STACK", "Protocols"));
        list = menu.findViewById(R.id.menu_list_view);
    }

    @Test
    public void theMenuShowsItsTitlesAndTheAgencyBackground() {
        // Five rows, each tapped by position below: a document, a nested menu, a missing document,
        // a PDF and a phone item.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Cardiac Arrest", list.getAdapter().getItem(0));
        assertEquals("Medical Control", list.getAdapter().getItem(4));
        assertNotNull(list.getBackground());
    }

    @Test
    public void aJsonItemOpensTheNestedMenu() {
        tap(list, 1);

        Intent nested = started(menu, MenuActivity.class);
        assertEquals("Trauma", nested.getStringExtra("MENU_TITLE"));
        assertEquals(agencyDir + "/menus/Trauma.json", nested.getStringExtra("PATH_TO_MENU"));
        // The nested menu keeps the stack it was opened from.
        assertEquals("Protocols", nested.getStringExtra("CURRENT_STACK"));
        MenuActivity trauma = start(MenuActivity.class, nested);
        assertEquals("Burns", ((ListView) trauma.findViewById(R.id.menu_list_view)).getAdapter().getItem(0));
    }

    @Test
    public void aDocumentOpensInTheViewer() {
        tap(list, 0);

        Intent document = started(menu, HTMLViewerActivity.class);
        assertEquals("Cardiac Arrest", document.getStringExtra("TITLE"));
        HTMLViewerActivity viewer = start(HTMLViewerActivity.class, document);
        WebView page = viewer.findViewById(R.id.web_view);
        // The viewer loads the document as a file URL inside the agency folder.
        assertEquals("file://" + agencyDir + "/CardiacArrest.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theViewerOpensMedicationsEachTimeItIsChosenAndKeepsItsOwnStack() {
        tap(list, 0);
        HTMLViewerActivity viewer = start(HTMLViewerActivity.class, started(menu, HTMLViewerActivity.class));

        shadowOf(viewer).clickMenuItem(R.id.action_meds);
        assertEquals("Medications", started(viewer, MedicationsActivity.class).getStringExtra("CURRENT_STACK"));
        // Medications opens again on a second choice, but protocols, the stack the viewer was
        // opened in, starts nothing.
        shadowOf(viewer).clickMenuItem(R.id.action_meds);
        started(viewer, MedicationsActivity.class);
        shadowOf(viewer).clickMenuItem(R.id.action_protocols);
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void aMissingDocumentShowsTheBundledErrorPage() {
        tap(list, 2);

        HTMLViewerActivity viewer = start(HTMLViewerActivity.class, started(menu, HTMLViewerActivity.class));
        WebView page = viewer.findViewById(R.id.web_view);
        // A document missing from the agency folder falls back to the error page bundled in the
        // app's assets.
        assertEquals("file:///android_asset/error_page_not_found.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aPdfGoesToAViewerThroughTheFileProvider() throws Exception {
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        pdfs.addDataType("application/pdf");
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        // Registers a viewer activity with a filter for viewing application/pdf, so the PDF intent
        // has an activity to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);

        tap(list, 3);

        Intent view = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri pdf = view.getData();
        assertEquals("content", pdf.getScheme());
        assertEquals(app.getString(R.string.file_provider_authority), pdf.getAuthority());
        // The PDF is copied into the cache as EMSGuidebook.pdf before it is shared, and equal
        // lengths show the copy is complete.
        assertEquals(new File(agencyDir, "Triage.pdf").length(), new File(app.getCacheDir(), "EMSGuidebook.pdf").length());
    }

    @Test
    public void aPdfWithoutAViewerExplainsWhy() {
        // With no activity registered for PDFs, the tap shows an explanatory dialog.
        tap(list, 3);

        assertEquals("A PDF viewer is required to view this guideline. Please download a viewer and try again.", dialogMessage());
    }

    @Test
    public void aPhoneItemShowsTheNumberOrDialsIt() {
        // Three taps on the same row cover three cases. Without telephony the number is only
        // shown. With telephony but no call permission, the user is told to dial by hand. With the
        // permission, the tap starts a call.
        tap(list, 4);
        assertEquals("5555550100", dialogMessage());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        tap(list, 4);
        assertTrue(dialogMessage().contains("Medical Control at 5555550100 must be dialed manually"));

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(list, 4);
        Intent call = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5555550100", call.getDataString());
    }

    @Test
    public void medicationsAndReferencesOpenTheirAgencyMenus() {
        // MedicationsActivity and ReferenceActivity each hand off to a MenuActivity for the active
        // agency's matching menu file.
        Intent medications = started(start(MedicationsActivity.class, new Intent()), MenuActivity.class);
        assertEquals(agencyDir + "/menus/Medications.json", medications.getStringExtra("PATH_TO_MENU"));
        assertEquals("Medications", medications.getStringExtra("CURRENT_STACK"));
        MenuActivity medicationsMenu = start(MenuActivity.class, medications);
        assertEquals("Epinephrine", ((ListView) medicationsMenu.findViewById(R.id.menu_list_view)).getAdapter().getItem(0));

        Intent references = started(start(ReferenceActivity.class, new Intent()), MenuActivity.class);
        assertEquals(agencyDir + "/menus/References.json", references.getStringExtra("PATH_TO_MENU"));
        MenuActivity referencesMenu = start(MenuActivity.class, references);
        assertEquals("Hospital List", ((ListView) referencesMenu.findViewById(R.id.menu_list_view)).getAdapter().getItem(0));
    }
}
