/*
 * Computes a weight-based medication dose. On creation it picks a data source: the agency's
 * medications file when it exists, otherwise a bundled generic asset. It reads the source whole,
 * parses its "menu" array into drugCalcData, and fills the spinner with each entry's name. Patient
 * weight lives in two shared fields, ptLBS and ptKGS, which the two text fields' editor listeners
 * keep in step. Weight edits, spinner choices, adult/pediatric radio clicks and resumes all call
 * setDose. setDose finds the entry whose name equals currentMed and shows its dose, unit and note.
 */
package com.ixmerix.emsguidebook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicationCalculatorActivity extends AppCompatActivity {

    /**
     * Holds either a real file path or the marker "LoadGeneric", which returnFileString checks to
     * read the bundled asset instead.
     */
    String pathToFile = "";
    List<String> menuItems = new ArrayList<>();
    /**
     * Starts empty so setDose, which loops over it, does nothing until data is loaded.
     */
    JSONArray drugCalcData = new JSONArray();
    /**
     * Stays empty when no agency is active; the file check then tests a path starting at the
     * filesystem root.
     */
    String agencyRootDir = "";
    Double ptLBS, ptKGS;
    /**
     * Empty until the spinner reports a selection, so setDose matches no entry and changes nothing
     * before then.
     */
    String currentMed = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before any listener or setDose can read them, since setDose multiplies ptKGS.
        ptLBS = 0.0;
        ptKGS = 0.0;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medication_calculator);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String activeAgency = prefs.getString("ActiveAgency", "");

        setTitle("Medication Calculator");

        if (!activeAgency.equals("")) {  // an agency is active
            // set file root for agency
            HashMap<String, String> agencies = new Helper().getAvailableAgencies(this);
            agencyRootDir = this.getFilesDir().toString() + File.separator + agencies.get(activeAgency);
        }

        // check if agency has med calcs
        if (agencyHasMedCalcs()) {
            // The same fixed file name agencyHasMedCalcs tests, so the two must change together.
            pathToFile = agencyRootDir + File.separator + "EMSMedications" + File.separator + "2131755065";
        } else {
            pathToFile = "LoadGeneric";
            Toast.makeText(getApplicationContext(), "Your agency has not provided agency-specific medication dosing.  Generic dosing will be used", Toast.LENGTH_LONG).show();
        }

        // Read, parse, list names, fill spinner. If the agency file can't be read,
        // returnFileString returns an empty string, parsing fails, and the spinner is left empty.
        drugCalcData = getJSONArrayFromString(returnFileString(pathToFile));
        menuItems = getDrugCalcMenu(drugCalcData);
        loadAdapter(menuItems);

        final EditText ptLBSEditText = findViewById(R.id.ptLBSEditText);
        final EditText ptKGEditText = findViewById(R.id.ptKGEditText);

        // Touching the field clears it and zeroes the weight. Returning false lets the EditText
        // still handle the touch, for focus and cursor. The other field and the dose are not
        // refreshed until an editor action.
        ptLBSEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ptLBSEditText.setText("");
                ptLBS = 0.0;
                return false;
            }
        });

        ptKGEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ptKGEditText.setText("");
                ptKGS = 0.0;
                return false;
            }
        });

        ptLBSEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done action parses input; any other action skips to the lines below,
                // which rewrite both fields from the current values and recompute.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    try {
                        String inputStr = v.getText().toString();
                        ptLBS = round(Double.parseDouble(inputStr));
                        // Example: 154 lb is rounded to 154.0, and 154.0 / 2.2 gives 70.0 kg.
                        ptKGS = round(ptLBS / 2.2);
                    } catch (NumberFormatException ex) {
                        v.setText("0");
                        ptLBS = 0.0;
                        ptKGS = 0.0;
                    }
                }

                ptKGEditText.setText(ptKGS.toString());
                ptLBSEditText.setText(ptLBS.toString());
                setDose();
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        });

        ptKGEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE){
                    try {
                        String inputStr = v.getText().toString();
                        ptKGS = round(Double.parseDouble(inputStr));
                        // Example: 70 kg × 2.2 is 154.00000000000003, which round turns into 154.0
                        // lb.
                        ptLBS = round(ptKGS * 2.2);
                    } catch (NumberFormatException ex) {
                        v.setText("0");
                        ptLBS = 0.0;
                        ptKGS = 0.0;
                    }
                }

                ptKGEditText.setText(ptKGS.toString());
                ptLBSEditText.setText(ptLBS.toString());
                setDose();
                return false;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the shown dose with the current weight, selection and radio state on each
        // return to the screen.
        setDose();
    }

    // checks file system to determine if agency has medication calculator data to load
    protected boolean agencyHasMedCalcs() {
        // With no active agency, agencyRootDir is empty and this path begins with the separator
        // alone.
        if (new File(agencyRootDir + File.separator + "EMSMedications"
                + File.separator + "2131755065").exists()) {
            return true;
        } else {
            return false;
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

    protected void loadAdapter(final List<String> items) {

        final Spinner spinner = findViewById(R.id.spinner);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions index the same list the adapter shows, so the name picked is
                // the one displayed.
                currentMed = items.get(position);
                setDose();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
        spinner.setAdapter(dataAdapter);

    }

    private JSONArray getJSONArrayFromString(String jsonData) {
        // The parsed text must be a JSON object holding a "menu" array. Any JSON error leaves the
        // empty array, which yields an empty spinner.
        jsonData = jsonData.replace("\n", "");

        JSONArray ja = new JSONArray();

        try {
            JSONObject jObj = new JSONObject(jsonData);
            ja = jObj.getJSONArray("menu");
        } catch (JSONException err){
            err.printStackTrace();
        }

        return ja;
    }

    // Returns file as a string
    public String returnFileString(String file) {
        String str = "";
        // A failure reading the bundled asset throws a RuntimeException and stops onCreate, while
        // a failure reading an agency file is only logged and yields an empty string.
        if (file.equals("LoadGeneric")) {
            try {
                // read generic drug calc data from assets
                InputStream is = this.getAssets().open(this.getString(R.string.drug_calc_file));
                // The buffer is sized from available() and filled by a single read.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                // return string
                str = new String(buffer, "UTF-8");

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                FileInputStream fIn = new FileInputStream(new File(file));
                int size = fIn.available();
                byte[] buffer = new byte[size];
                fIn.read(buffer);
                fIn.close();
                str = new String(buffer, "UTF-8");
            } catch (IOException err) {
                err.printStackTrace();
            }
        }

        return str;
    }

    public List<String> getDrugCalcMenu(JSONArray mja) {
        ArrayList<String> menuItems = new ArrayList<>(1);

        if (mja.length() != 0){
            // Adds one name per array entry in the same order, keeping spinner positions aligned
            // with drugCalcData indexes.
            for (int i = 0; i < mja.length(); i++) {
                JSONObject obj = null;
                try {
                    obj = (JSONObject) mja.get(i);
                } catch (JSONException err) {
                    err.printStackTrace();
                }

                // An entry without a name is listed as an empty row.
                String name = "";
                try {
                    name = obj.getString("name");
                } catch (JSONException err) {
                    err.printStackTrace();
                }
                menuItems.add(name);
            }
        }
        return menuItems;
    }

    /**
     * Formats to two decimals and parses back, e.g. 68.1818 becomes "68.18" and then 68.18. The
     * format uses a decimal point whatever the device locale, since parseDouble reads only that.
     */
    public double round(Double num) {
        return Double.parseDouble(String.format(Locale.US, "%.2f", num));
    }

    public void setDose() {

        // Scans every entry. If several share currentMed's name, each match rewrites the views,
        // and the last one wins.
        for (int i = 0; i < drugCalcData.length(); i++) {
            JSONObject obj;
            String name;
            try {
                obj = drugCalcData.getJSONObject(i);
                name = obj.getString("name");
                if (name.equals(currentMed)) {
                    Double dose = 0.0;
                    // A missing key among these four throws a JSONException, which the catch below
                    // swallows, so that entry leaves the display unchanged.
                    Double min = Double.valueOf(obj.getString("min"));
                    Double max = Double.valueOf(obj.getString("max"));
                    Double adultMultiplier = Double.valueOf(obj.getString("adultMultiplier"));
                    Double pedMultiplier = Double.valueOf(obj.getString("pedMultiplier"));
                    // An entry without a unit or note shows them empty.
                    String medUnit = obj.optString("medUnit");
                    String note = obj.optString("note");

                    RadioButton radioButton = findViewById(R.id.adultRadioButton);
                    // Read on every call, so the radio click handlers need only call setDose.
                    Boolean isAdultRadioChecked = radioButton.isChecked();

                    if (isAdultRadioChecked) {
                        // Adult dose is kg × adultMultiplier, capped at max unless max is 0.
                        // Example: 70 kg × 0.1 gives 7.000000000000001; with max 5 the dose is
                        // 5.0, and with max 0 it stays uncapped.
                        if ((ptKGS * adultMultiplier > max) && max != 0) {
                            dose = max;
                        } else {
                            dose = ptKGS * adultMultiplier;
                        }
                    } else {
                        // A pediatric multiplier of 0 marks the drug as barred for children, so
                        // the dose is shown as 0.0 with a warning.
                        if (pedMultiplier == 0) {
                            dose = 0.0;
                            Toast.makeText(getApplicationContext(), "THIS MEDICATION IS NOT TO BE USED ON PEDIATRIC PATIENTS.  MEDICATION SETTINGS HAVE BEEN RESET.", Toast.LENGTH_LONG).show();

                        } else {
                            // Same cap rule as the adult case, using pedMultiplier instead.
                            if ((ptKGS * pedMultiplier > max) && max != 0) {
                                dose = max;
                            } else {
                                dose = ptKGS * pedMultiplier;
                            }
                        }
                    }

                    TextView textView = findViewById(R.id.doseTextView);
                    // Rounded to two decimals for display, so 7.000000000000001 shows as "7.0".
                    textView.setText(Double.valueOf(round(dose)).toString());

                    textView = findViewById(R.id.unitTypeTextView);
                    textView.setText(medUnit);

                    textView = findViewById(R.id.notesTextView);
                    textView.setText(note);

                }
            } catch (JSONException err) {
            }
        } // for loop

    }

    public void onAdultRadioButtonClicked(View view) {
        setDose();
    }

    public void onPedRadioButtonClicked(View view) {
        setDose();
    }
}
