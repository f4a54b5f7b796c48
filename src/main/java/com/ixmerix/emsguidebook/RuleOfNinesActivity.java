/*
 * Shows a fixed rule of nines reference layout under a toolbar titled Rule Of Nines Reference. Its
 * options menu starts the other sections with request code 1, but this class overrides no
 * onActivityResult, so their results are not acted on here.
 */
package com.ixmerix.emsguidebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class RuleOfNinesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule_of_nines);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setTitle("Rule Of Nines Reference");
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
        switch (item.getItemId()) {
            // Each section opens as a new activity on top of this one, and this screen stays on
            // the back stack below it.
            case R.id.action_protocols:
                Intent protocolIntent = new Intent(this, ProtocolActivity.class);
                startActivityForResult(protocolIntent,1);
                return true;
            case R.id.action_meds:
                Intent medsIntent = new Intent(this, MedicationsActivity.class);
                startActivityForResult(medsIntent,1);
                return true;
            case R.id.action_refs:
                Intent referencesIntent = new Intent(this, ReferenceActivity.class);
                startActivityForResult(referencesIntent,1);
                return true;
            case R.id.action_tools:
                Intent toolsIntent = new Intent(this, ToolsActivity.class);
                startActivityForResult(toolsIntent,1);
                return true;
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent,1);
                return true;
            default:
                break;
        }
        // Items that match no case are still reported as handled.
        return true;
    }

}
