package com.ixmerix.emsguidebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows a local HTML file named by the launching intent, and passes the caller's navigation stack
 * on to any activity it starts.
 */
public class HTMLViewerActivity extends AppCompatActivity {

    private String fileTitle;
    private String currentStack;
    private String pathToFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_htmlviewer);

        //Pull all variables from the launching intent
        fileTitle = getIntent().getStringExtra("TITLE");
        // PATH_TO_FILE and CURRENT_STACK must be present in the intent, since both are
        // dereferenced below.
        pathToFile = getIntent().getStringExtra("PATH_TO_FILE");
        // get the calling stack and pass forward
        currentStack = getIntent().getStringExtra("CURRENT_STACK");

        setTitle(fileTitle);

        // set up the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        WebView webView = findViewById(R.id.web_view);

        // Any path containing the marker name MiSsInG.html is swapped for the bundled error page,
        // and the fit-to-screen settings apply only to that page.
        if (pathToFile.contains("MiSsInG.html")) {
            // file not found, so show the 404 error page
            pathToFile = "/android_asset/error_page_not_found.html";
            // make the page fit the screen
            webView.setInitialScale(1);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
        }

        webView.loadUrl("file://" + pathToFile);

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
                // Nothing is started when this viewer already belongs to the chosen stack, so the
                // menu does not open a second copy of it.
                if (!currentStack.equals("Medications")) {
                    Intent intent = new Intent(this, MedicationsActivity.class);
                    // Set before launching, so the override below passes "Medications" forward,
                    // then set back, since this viewer stays in its own stack.
                    String ownStack = currentStack;
                    currentStack = "Medications";
                    startActivityForResult(intent, 1);
                    currentStack = ownStack;
                }

                break;

            case R.id.action_refs:
                if (!currentStack.equals("References")) {
                    startActivityForResult(new Intent(this, ReferenceActivity.class), 1);
                }
                break;
            case R.id.action_tools:
                startActivityForResult(new Intent(this, ToolsActivity.class), 1);
                break;
            case R.id.action_protocols:
                if (!currentStack.equals("Protocols")) {
                    startActivityForResult(new Intent(this, ProtocolActivity.class), 1);
                }
                break;
        }

        return true;
    }

    /**
     * Every activity launched from here, Settings and Tools included, receives the current stack
     * under CURRENT_STACK.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        intent.putExtra("CURRENT_STACK", currentStack);

        super.startActivityForResult(intent, requestCode);
    }
}
