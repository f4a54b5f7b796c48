package com.ixmerix.emsguidebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Parkland formula: total fluid in mL = 4 × burn percent × weight in kg, with half given in the
 * first eight hours.
 */
public class ParklandBurnCalculatorActivity extends AppCompatActivity {

    String currentDrip = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parkland_burn_calculator);

        //set the toolbar as the ActionBar
        Toolbar mytoolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mytoolbar);
        setTitle("Parkland Burn Formula");
    }

    /**
     * Every resume resets all inputs and results to 0, including on return from the Rule of Nines
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        final Context c = this;

        final TextView totalFluidTV = findViewById(R.id.totalFluidTextView);
        final TextView firstEightHrsTV = findViewById(R.id.firstEightHoursTextView);
        final TextView dripRateTV = findViewById(R.id.dripRateTextView);

        final EditText burnAreaEditText = findViewById(R.id.burnAreaEditText);
        final EditText ptLBSEditText = findViewById(R.id.poundsEditText);
        final EditText ptKGsEditText = findViewById(R.id.kilogramsEditText);

        //Reset data
        burnAreaEditText.setText("0");
        ptLBSEditText.setText("0");
        ptKGsEditText.setText("0");
        firstEightHrsTV.setText(String.valueOf(0));
        totalFluidTV.setText(String.valueOf(0));
        dripRateTV.setText(String.valueOf(0));

        //Watch button to launch rule of 9s diagram
        Button ruleOfNinesButton = findViewById(R.id.ruleOfNinesButton);
        ruleOfNinesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //we have to call Rule of Nines activity
                Intent intent = new Intent(c, RuleOfNinesActivity.class);
                startActivityForResult(intent, 5);
            }
        });

        //Populate spinner
        final ArrayList<String> drips = new ArrayList<String>(1);
        // These labels must match the case strings in calculateNumbers exactly, or the drop factor
        // becomes 0.
        drips.add("60 gtts/mL");
        drips.add("15 gtts/mL");
        drips.add("10 gtts/mL");

        Spinner spin = findViewById(R.id.dripSizeSpinner);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // A drip set change recalculates with "", so both weight fields are kept as read
                // and neither is converted. Until a selection is reported, currentDrip is "" and
                // the drip rate shows 0.
                currentDrip = drips.get(pos);

                calculateNumbers("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                currentDrip = drips.get(0);

                calculateNumbers("");
            }
        });
        //Setup Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, drips);
        spin.setAdapter(adapter);

        //Burn area editText change
        burnAreaEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                //action on enter
                if(actionId == EditorInfo.IME_ACTION_DONE){

                    // The "area" key recalculates without converting either weight.
                    calculateNumbers("area");

                    //hide the keyboard
                    InputMethodManager imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(burnAreaEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    //change return value
                    handled = true;
                }


                return handled;
            }
        });

        //Enter LBS
        ptLBSEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                //action on enter
                if(actionId == EditorInfo.IME_ACTION_DONE){

                    calculateNumbers("lbs");

                    //hide the keyboard
                    InputMethodManager imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ptLBSEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    //change return value
                    handled = true;
                }


                return handled;
            }
        });

        //for Kilograms
        ptKGsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                //action on enter
                if(actionId == EditorInfo.IME_ACTION_DONE){

                    calculateNumbers("kgs");

                    //hide the keyboard
                    InputMethodManager imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ptKGsEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    //change return value
                    handled = true;
                }


                return handled;
            }
        });

    }

    //setup the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mainmenu, menu);

        return true;
    }//end onCreateOptionsMenu

    //watch the toolbar menu items to handle clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //create switch to handle button presses
        switch (item.getItemId()) {

            case R.id.action_protocols:
                //launch the protocols menu
                Intent protIntent = new Intent(this, ProtocolActivity.class);
                //start the view and return to calling activity onActivityResult
                startActivityForResult(protIntent, 1);
                break;

            case R.id.action_meds:
                //launch the medications menu
                Intent medIntent = new Intent(this, MedicationsActivity.class);
                //start the view and return to calling activity onActivityResult
                startActivityForResult(medIntent, 1);
                break;

            case R.id.action_refs:
                //launch the references menu
                Intent referenceIntent = new Intent(this, ReferenceActivity.class);
                //start the view and return to calling activity onActivityResult
                startActivityForResult(referenceIntent, 1);
                break;
            case R.id.action_tools:
                //launch the tools menu
                Intent toolIntent = new Intent(this, ToolsActivity.class);
                //start the view and return to calling activity onActivityResult
                startActivityForResult(toolIntent, 1);
                break;
            case R.id.action_settings:
                //launch the settings menu
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                //start the view and return to calling activity onActivityResult
                startActivityForResult(settingsIntent, 1);
                break;

        }
        return true;
    }//END On Options item selected

    /**
     * whatAreWeConverting names the field just edited: "lbs" recomputes kg, "kgs" recomputes lbs,
     * and anything else keeps both as entered.
     */
    private void calculateNumbers(String whatAreWeConverting){

        //localize the text entry fields
        final EditText burnAreaEditText = findViewById(R.id.burnAreaEditText);
        final EditText ptKGsEditText = findViewById(R.id.kilogramsEditText);
        final EditText ptLBSEditText = findViewById(R.id.poundsEditText);

        //get the burn area percentage from the text field
        String burnAreaText = burnAreaEditText.getText().toString();
        int burnAreaInt = 0;
        // An empty burn area counts as 0 percent.
        if(!burnAreaText.isEmpty()){
            burnAreaInt = Integer.valueOf(burnAreaText);
        }

        String ptKgText = ptKGsEditText.getText().toString();
        Double ptKg = 0.0;
        if(ptKgText != ""){
            //get the weight input as a double
            try {
                ptKg = Double.parseDouble(ptKgText);
            } catch (NumberFormatException e){
                //catch parse error
            }
        }

        String ptLbsText = ptLBSEditText.getText().toString();
        Double ptLBS = 0.0;
        if(ptLbsText != ""){
            //get the weight input as a double
            try {
                ptLBS = Double.parseDouble(ptLbsText);
            } catch (NumberFormatException e){
                //catch parse error
            }
        }

        // Only the field the user edited is trusted. For example, 154 lb gives 154 / 2.2 = 70.0
        // kg, and 70 kg gives 154.0 lb.
        switch (whatAreWeConverting){
            case "area":
                //User made changes to area, keep the current weight values
                break;
            case "lbs":
                //User made changes to lbs, adjust kg based on change and pound value
                ptKg = ptLBS / 2.2;
                break;

            case "kgs":
                //User made chages to kgs, adjust lbs based on change and kilogram value
                ptLBS = ptKg * 2.2;
                break;
            default:
                //Recalculate on drip set change
                break;


        }

        //set to one decimal place
        // with a decimal point whatever the locale, so the next calculation can parse them back
        ptKGsEditText.setText(String.format(Locale.US, "%.1f", ptKg));
        ptLBSEditText.setText(String.format(Locale.US, "%.1f", ptLBS));

        //calculate and display conversions
        double totalFluid = (burnAreaInt * 4) * ptKg ;
        double firstEightHours = totalFluid / 2;

        //Localize Labels in layout
        TextView totalFluidTV = findViewById(R.id.totalFluidTextView);
        TextView firstEightTV = findViewById(R.id.firstEightHoursTextView);

        //update view
        totalFluidTV.setText(String.format("%.0f", totalFluid)); //No decimal places
        firstEightTV.setText(String.format("%.0f", firstEightHours)); //No decimal places

        //getting drip rate
        double dripRate;
        double gttsPermL;
        // Continuing the example: 2800 / 8 = 350 mL/h, 5.83 mL/min, 0.0972 mL/s. The drip rate is
        // in drops per second; with 60 gtts/mL that is 5.83, shown as "6".
        double mlperHR = firstEightHours / 8;
        double mlPerMin = mlperHR/60;
        double mlPerSec = mlPerMin/60;

        switch (currentDrip){
            case "60 gtts/mL":
                gttsPermL = 60;
                break;
            case "15 gtts/mL":
                gttsPermL = 15;
                break;
            case  "10 gtts/mL":
                gttsPermL = 10;
                break;
            default:
                gttsPermL = 0;
        }

        // With no matching drip label, gttsPermL is 0 and the rate shows 0.
        dripRate = gttsPermL * mlPerSec;

        TextView droprateTV = findViewById(R.id.dripRateTextView);
        droprateTV.setText(String.format("%.0f", dripRate));



    }
}//END Parkland Burn Calculator Activity
