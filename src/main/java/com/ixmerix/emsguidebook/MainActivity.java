/*
 * Serves as the launching hub of the app. On creation it checks for a legacy folder under the
 * app's external files; if it exists, it deletes it and clears a named preference store. Each time
 * it resumes, it opens either the settings screen (when no agency is stored in the default
 * preferences) or the screen Helper.getNextIntent picks from the last result code. Every child is
 * started with request code 1. onActivityResult either records a child's non-canceled result for
 * the next resume or, on cancel, finishes this activity.
 */
package com.ixmerix.emsguidebook;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private String activeAgency;
    /**
     * Handed to Helper.getNextIntent on the first resume, before any child has returned a code of
     * its own.
     */
    private int lastResultCode = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The store cleared below is the named "EMSGuidebookPrefs" file, not the default
        // preferences that onResume reads for the active agency.
        if (doOldFilesExist()) {
            // Remove files from the old storage location and reset stored preferences
            Toast.makeText(getApplicationContext(), "It is necessary to update and re-download your protocols.  Sorry for the inconvenience", Toast.LENGTH_LONG).show();
            // Built the same way as in doOldFilesExist, so the folder deleted is the one that was
            // found.
            String agencyDir = getExternalFilesDir(null) + "/EMSGuidebook";
            deleteDir(new File(agencyDir));
            SharedPreferences sharedPref = getSharedPreferences("EMSGuidebookPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.clear();
            // commit writes synchronously, so the store is empty before onCreate returns.
            editor.commit();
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
        int id = item.getItemId();

        switch(id) {
            case R.id.action_protocols:
                // All five menu targets use request code 1, so onActivityResult treats their
                // results alike.
                startActivityForResult( new Intent(this, ProtocolActivity.class), 1);
                break;
            case R.id.action_meds:
                startActivityForResult( new Intent(this, MedicationsActivity.class), 1);
                break;
            case R.id.action_refs:
                startActivityForResult( new Intent(this, ReferenceActivity.class), 1);
                break;
            case R.id.action_tools:
                startActivityForResult(new Intent(this, ToolsActivity.class), 1);
                break;
            case R.id.action_settings:
                startActivityForResult( new Intent(this, SettingsActivity.class), 1);
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When a child returns, Android delivers onActivityResult before onResume, so
        // lastResultCode is already updated when it is used here.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        activeAgency = prefs.getString("ActiveAgency", "");
        // The empty-string default stands for a missing key, meaning no agency has been downloaded
        // yet.
        if (activeAgency.equals("")) {
            Toast.makeText(this, "No protocols are loaded.  You will now be taken to the settings menu to download your protocols.", Toast.LENGTH_SHORT).show();
            startActivityForResult( new Intent(this, SettingsActivity.class), 1);
        } else {
            startActivityForResult(Helper.getNextIntent(this, lastResultCode)   , 1);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            // A canceled child ends this activity; any other code is kept and decides which screen
            // the next onResume opens.
            if (resultCode != Activity.RESULT_CANCELED) {
                lastResultCode = resultCode;
            } else {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean deleteDir(File dir) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The request returns at once and does not wait for the user; the answer arrives later
            // in onRequestPermissionsResult with request code 1.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        // The folder lies under the app's own external files, which need no permission to delete,
        // so it goes children first whether or not the permission is granted.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // Depth-first: each child, and for folders their contents, is removed before the
            // parent. The first failure stops the walk and leaves the remaining entries in place.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // A directory is deleted only once it is empty, which the loop above ensures on success.
        return dir.delete();
    }

    private boolean doOldFilesExist() {
        File externalDir = new File(getExternalFilesDir(null), "");
        String agencyDir = externalDir.toString() + "/EMSGuidebook";
        if (new File(agencyDir).exists()){
            return true;
        } else {
            return false;
        }
    }
}
