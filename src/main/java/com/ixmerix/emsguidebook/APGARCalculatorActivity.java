/*
 * Builds an APGAR total from five spinners, one per sign. onCreate sets the layout, then
 * setUpSpinner wires each spinner to one slot of scores; each selection rewrites that slot and
 * calls updateScore, which adds up all five slots and writes the sum to the text view. The options
 * menu opens the app's other screens.
 */
package com.ixmerix.emsguidebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Totals the five APGAR signs picked in the spinners and shows the sum.
 */
public class APGARCalculatorActivity extends AppCompatActivity {

    /**
     * Each sign starts at its top score of 2, so the total reads 10 until a selection arrives.
     */
    int[] scores = {2, 2, 2, 2, 2};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apgarcalculator);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        APGARCalculatorActivity.this.setTitle("APGAR Score");

        // The first argument is the slot in scores that this spinner writes; indices 0 to 4 each
        // appear once, matching the array's five slots.
        setUpSpinner(0, R.id.appearanceSpinner, R.array.appearance_array);
        setUpSpinner(1, R.id.pulseSpinner, R.array.pulse_array);
        setUpSpinner(2, R.id.grimaceSpinner, R.array.grimace_array);
        setUpSpinner(3, R.id.activitySpinner, R.array.activity_array);
        setUpSpinner(4, R.id.respirationSpinner, R.array.respiration_array);

        // Shows the starting total at once rather than waiting for a spinner callback.
        updateScore();
    }

    /**
     * Fills one sign's spinner from its array, best finding first, so position 0 scores 2.
     */
    private void setUpSpinner(final int sign, int spinnerId, int arrayId) {
        Spinner spinner = findViewById(spinnerId);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position maps to points by subtraction: the first entry (position 0) gives 2,
                // the second gives 1 and the third gives 0.
                scores[sign] = 2 - position;
                updateScore();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The order of entries in each array resource therefore fixes the scores, so reordering an
        // array changes the points.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                arrayId, R.layout.gcs_spinner_textview);

        spinner.setAdapter(adapter);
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
                // Every menu choice starts its screen with the same request code, 1.
                startActivityForResult(new Intent(this, SettingsActivity.class), 1);
                break;

            case R.id.action_meds:
                startActivityForResult(new Intent(this, MedicationsActivity.class), 1);
                break;

            case R.id.action_refs:
                startActivityForResult(new Intent(this, ReferenceActivity.class), 1);
                break;
            case R.id.action_tools:
                startActivityForResult(new Intent(this, ToolsActivity.class), 1);
                break;
            case R.id.action_protocols:
                startActivityForResult(new Intent(this, ProtocolActivity.class), 1);
                break;

        }

        // Returns true even for ids that no case matches, so every item counts as handled here.
        return true;
    }

    /**
     * Recomputes the whole sum on each call.
     */
    protected void updateScore() {
        int score = 0;
        for (int sign : scores) {
            score += sign;
        }
        // The view is looked up on each call, so this needs setContentView to have run first, as
        // onCreate ensures.
        TextView apgarTv = findViewById(R.id.apgarNumberTextView);
        apgarTv.setText(String.valueOf(score));
    }

}
