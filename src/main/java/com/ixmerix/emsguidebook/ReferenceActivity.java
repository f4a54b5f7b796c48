/*
 * Opens the active agency's references menu in MenuActivity as soon as it is created, and mainly
 * passes that menu's outcome back to its own caller. When the menu returns, its result is
 * forwarded, with RESULT_CANCELED turned into 5, and this activity closes. An options menu choice
 * is turned into a result code by Helper.getResult and also closes it.
 */
package com.ixmerix.emsguidebook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.HashMap;

public class ReferenceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reference);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The menu is started only on create; onActivityResult closes this activity when the menu
        // returns.
        loadMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode != RESULT_CANCELED) {
                setResult(resultCode);
            } else {
                // A plain back from the menu is reported as 5 rather than RESULT_CANCELED.
                setResult(5);
            }
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar.
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        setResult(Helper.getResult(this, item.getItemId()));
        finish();
        return true;
    }

    private void loadMenu() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the active agency straight from the key that SettingsActivity writes.
        String activeAgency = sharedPref.getString("ActiveAgency","");
        HashMap<String,String> agencyHashmap = new Helper().getAvailableAgencies(this);
        String agencyDir = agencyHashmap.get(activeAgency);
        String baseDir = getFilesDir().toString();
        // The path has the form <files>/<agency dir>/menus/<references menu name>, in the same
        // folder as the protocols main menu.
        String menuPath = baseDir + File.separator + agencyDir + File.separator + "menus" + File.separator + getString(R.string.references_menu);
        final Intent intent = new Intent(this, MenuActivity.class);
        intent.putExtra("MENU_TITLE", "References");
        intent.putExtra("PATH_TO_MENU", menuPath);
        intent.putExtra("CURRENT_STACK", "References");
        startActivityForResult(intent,1);
    }
}
