/*
 * Shows a Glasgow Coma Score built from three spinners, one each for eye, verbal and motor
 * response. Each spinner's listener turns the chosen position into a component score, stores it in
 * its field and calls updateScore. updateScore sums the three fields and writes the total to the
 * label. The fields start at their top values, so the total is right before any selection arrives.
 * The options menu opens the app's other sections.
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

public class GCSCalculator extends AppCompatActivity {

    /**
     * Component scores start at their highest values, 4, 5 and 6, giving a starting total of 15;
     * each listener overwrites only its own field.
     */
    int eyes = 4;
    int verbal = 5;
    int motor = 6;

    Spinner eyeSpinner;
    Spinner verbalSpinner;
    Spinner motorSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gcscalculator);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        GCSCalculator.this.setTitle("Glasgow Coma Score");

        eyeSpinner = findViewById(R.id.eyeSpinner);
        verbalSpinner = findViewById(R.id.verbalSpinner);
        motorSpinner = findViewById(R.id.motorSpinner);

        eyeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // the first entry is the highest score
                eyes = 4 - position;
                // Positions count down from the top score: position 0 gives 4 and position 3 gives
                // 1, so the eye list must run from best to worst response.
                updateScore();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Create an ArrayAdapter using the string array and the GCS spinner layout
        ArrayAdapter<CharSequence> eyeAdapter = ArrayAdapter.createFromResource(this,
                R.array.eye_array, R.layout.gcs_spinner_textview);

        eyeSpinner.setAdapter(eyeAdapter);

        //repeat for verbal
        verbalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Same reversal with a top of 5: position 2 gives a verbal score of 3.
                verbal = 5 - position;
                updateScore();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<CharSequence> verbalAdapter = ArrayAdapter.createFromResource(this,
                R.array.verbal_array, R.layout.gcs_spinner_textview);

        verbalSpinner.setAdapter(verbalAdapter);

        //repeat for motor
        motorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Top of 6 for motor: position 0 gives 6 and position 5 gives 1.
                motor = 6 - position;
                updateScore();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<CharSequence> motorAdapter = ArrayAdapter.createFromResource(this,
                R.array.motor_array, R.layout.gcs_spinner_textview);

        motorSpinner.setAdapter(motorAdapter);

        // Shows the starting total of 15 right away, from the field defaults, without waiting for
        // any spinner callback.
        updateScore();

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
                // Every menu target is started with request code 1, so the request code does not
                // tell them apart.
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

        // Returns true even for an item not matched above, so no selection is passed on to the
        // superclass.
        return true;
    }

    protected void updateScore() {
        // Example: eyes 3, verbal 4 and motor 6 give 13.
        int score = eyes + verbal + motor;
        String gcsNumber = String.valueOf(score);
        TextView gcsTv = findViewById(R.id.gcsNumberTextView);
        gcsTv.setText(gcsNumber);

    }

}
