/*
 * Acts as a pass-through with no content of its own. It builds the active agency's medications
 * menu path and opens MenuActivity with it. When that screen returns, it finishes and forwards
 * MenuActivity's result code, or 5 on cancel, to the activity that started it.
 */
package com.ixmerix.emsguidebook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.HashMap;

public class MedicationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medications);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        loadMenu();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Rebuilds and relaunches the menu when this activity is reused with a new intent rather
        // than recreated.
        loadMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {

            // Pass the result on unless the request was canceled
            if (resultCode != RESULT_CANCELED) {
                setResult(resultCode);
            } else {
                // A canceled menu is reported as 5 rather than canceled, so MainActivity records a
                // code instead of finishing itself.
                setResult(5);
            }
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key reports cancel, which MainActivity answers by finishing.
            this.setResult(RESULT_CANCELED);
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadMenu() {
        // path of the medications menu
        String pathToMenu = "";

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String activeAgency = settings.getString("ActiveAgency", "");
        String agencyRootDir;

        HashMap<String, String> agencies = new Helper().getAvailableAgencies(this);
        // The agency folder name comes from Helper's map, keyed by the stored ActiveAgency value.
        agencyRootDir = this.getFilesDir().toString() + File.separator + agencies.get(activeAgency);

        pathToMenu = agencyRootDir + File.separator + "menus" + File.separator + this.getString(R.string.medications_menu);

        Intent intent = new Intent(this, MenuActivity.class);
        intent.putExtra("MENU_TITLE", "Medications");
        intent.putExtra("PATH_TO_MENU", pathToMenu);
        intent.putExtra("CURRENT_STACK", "Medications");
        // Request code 1 matches the check in onActivityResult, which is what lets this activity
        // finish when the menu returns.
        startActivityForResult(intent, 1);
    }


}
