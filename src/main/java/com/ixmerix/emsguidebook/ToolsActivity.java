/*
 * Shows a list of EMS tools and opens the screen for the one tapped, or an email chooser for
 * feedback. onCreate builds the list and adds Current Location only on devices that report GPS.
 * onResume binds the list to the view, routes taps by each item's text, and uses the active
 * agency's background image if that agency's folder holds one. The options menu opens the app's
 * other main screens, and Back sets result 5 before finishing.
 */
package com.ixmerix.emsguidebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ToolsActivity extends AppCompatActivity {

    //create a new arraylist to hold the menu items for the overall activity
    ArrayList<String> toolValues;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setTitle("EMS Tools");


        // A capacity of 6 covers the most items the list can hold, reached when GPS is present.
        toolValues = new ArrayList<String>(6);
        toolValues.add("Medication Calculator");
        toolValues.add("APGAR Calculator");
        toolValues.add("Parkland Burn Formula Calculator");
        toolValues.add("Glasgow Coma Scale Calculator");

        PackageManager pm = this.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            toolValues.add("Current Location");
        }

        toolValues.add("Leave Feedback");

    }

    @Override
    protected void onResume() {
        super.onResume();

        //Show the list of tools to the user
        final ListView toolsListView = findViewById(R.id.tools_listView);
        // The adapter is rebuilt on every resume from the list made in onCreate.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, toolValues);
        toolsListView.setAdapter(arrayAdapter);

        final Context context = this;
        toolsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes toolValues directly, because the adapter shows that list in the
                // same order.
                String tool = toolValues.get(position);
                int toolCode = -1;
                Intent activityToLaunch = null;

                // Text is mapped to a code and then the code to an intent. Any unknown text gives
                // -1, and nothing is launched.
                switch (tool){
                    case "Medication Calculator":
                        toolCode = 0;
                        break;
                    case "APGAR Calculator":
                        toolCode = 1;
                        break;
                    case "Parkland Burn Formula Calculator":
                        toolCode = 2;
                        break;
                    case "Glasgow Coma Scale Calculator":
                        toolCode = 3;
                        break;
                    case "Current Location":
                        toolCode = 4;
                        break;
                    case "Leave Feedback":
                        toolCode = 5;
                        break;
                    default:
                        toolCode = -1;
                        break;
                }

                switch (toolCode){
                    case 0:
                        // Medication Calculator
                        activityToLaunch = new Intent(context, MedicationCalculatorActivity.class);
                        break;
                    case 1:
                        // APGAR Calculator
                        activityToLaunch = new Intent(context, APGARCalculatorActivity.class);
                        break;
                    case 2:
                        // Parkland Burn Formula Calculator
                        activityToLaunch = new Intent(context, ParklandBurnCalculatorActivity.class);
                        break;
                    case 3:
                        // Glasgow Coma Scale Calculator
                        activityToLaunch = new Intent(context, GCSCalculator.class);
                        break;
                    case 4:
                        // Get Current Location of Device
                        activityToLaunch = new Intent(context, LocationActivity.class);
                        break;
                    case 5:
                        // Send feedback to the developer
                        Intent email = new Intent(Intent.ACTION_SEND);
                        // The email chooser is started directly, so activityToLaunch stays null
                        // and the launch below is skipped.
                        email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        email.setType("text/plain");
                        email.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@feedback.example"});
                        email.putExtra(Intent.EXTRA_SUBJECT, "EMS Guidebook Feedback");
                        email.putExtra(Intent.EXTRA_TEXT, "Feedback from the Android version of the EMS Guidebook App.\n\n");
                        startActivity(Intent.createChooser(email, "Send email..."));
                        break;
                    default:
                        break;
                }


                if(activityToLaunch != null) {
                    // Request code 1 is used for every tool. This activity does not override
                    // onActivityResult.
                    ToolsActivity.this.startActivityForResult(activityToLaunch, 1);
                }
            }
        });


        // Check to see if there is a background image set.  If so, use it for this view
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty string means no agency has been made active yet.
        String activeAgency = prefs.getString("ActiveAgency","");
        if(!activeAgency.equals("")){

            // There is an active agency.  Set it and move on
            HashMap<String, String> agencies = new Helper().getAvailableAgencies(this);
            // Looks up the folder that ShowAgencyActivity saved for this agency name. A name
            // missing from the map gives null, which joins as the text "null", so the file check
            // below fails.
            String agencyPath = agencies.get(activeAgency);

            // The path is the files directory, then the agency folder, then the background file
            // name from resources. For example, folder "County" gives <files dir>/County/<that
            // name>.
            String fileLoc = this.getFilesDir().toString() + File.separator +  agencyPath + File.separator + this.getString(R.string.agency_background);
            File file = new File(fileLoc);

            if(file.exists()){
                Drawable drawable = Drawable.createFromPath(fileLoc);

                // The image is used only if the file exists, and otherwise the default background
                // stays.
                toolsListView.setBackground(drawable);
            }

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

        // Each item opens a new screen with request code 1, even Tools, which opens another copy
        // of this activity.
        switch(id){
            case R.id.action_protocols:
                Intent intentProt = new Intent(this, ProtocolActivity.class);
                startActivityForResult(intentProt, 1);
                break;
            case R.id.action_refs:
                Intent intentRef = new Intent(this, ReferenceActivity.class);
                startActivityForResult(intentRef, 1);
                break;
            case R.id.action_meds:
                Intent intentMeds = new Intent(this, MedicationsActivity.class);
                startActivityForResult(intentMeds, 1);
                break;
            case R.id.action_tools:
                Intent intentTools = new Intent(this, ToolsActivity.class);
                startActivityForResult(intentTools, 1);
                break;
            case R.id.action_settings:
                Intent intentSettings = new Intent(this, SettingsActivity.class);
                startActivityForResult(intentSettings, 1);
                break;
            default:
                break;
        }

        // Returns true even for an unknown item id.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back sets result 5 and finishes, and the key is still passed on to the superclass
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(5);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
