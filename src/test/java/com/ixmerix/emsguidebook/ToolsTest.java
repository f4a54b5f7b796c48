/*
 * Exercises ToolsActivity's list and the calculators it opens, APGAR, Glasgow Coma Scale,
 * medication dosing and the Parkland burn formula, by setting spinners and typing into fields the
 * way a user would, then reading back the shown text. The static helpers are shared: pick and
 * enter fire the same callbacks a selection or a Done key would, and tapTool taps a named row and
 * returns the intent it started. The medication tests cover an agency-supplied dosing file, the
 * generic dosing used when no agency is installed, and a comma-decimal locale.
 */
package com.ixmerix.emsguidebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The tools list and its calculators. */
public class ToolsTest extends AppTestCase {

    /**
     * Reads a view's current text as a plain String for equality checks.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void pick(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Spinner selection callbacks are delivered through the main looper, so idling it lets the
        // calculator recompute before the caller reads a result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void enter(Activity activity, int editTextId, String value) {
        EditText field = activity.findViewById(editTextId);
        field.setText(value);
        // Firing Done runs the field's editor action handling, as a user finishing entry would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    static Intent tapTool(ToolsActivity tools, String name) {
        ListView list = tools.findViewById(R.id.tools_listView);
        tap(list, position(list, name));
        // getNextStartedActivity takes the intent off Robolectric's queue, so consecutive calls
        // each see the intent of their own tap.
        return shadowOf(tools).getNextStartedActivity();
    }

    @Test
    public void theToolsAreListedOverTheAgencyBackgroundAndFeedbackOpensAnEmailChooser() throws Exception {
        installAgency("Free County EMS", "FreeCounty");
        ToolsActivity tools = start(ToolsActivity.class, new Intent());
        ListView list = tools.findViewById(R.id.tools_listView);

        // The list holds five rows, four of which are tapped below; the installed agency supplies
        // the list's background.
        assertEquals(5, list.getAdapter().getCount());
        assertNotNull(list.getBackground());
        assertEquals(MedicationCalculatorActivity.class.getName(), tapTool(tools, "Medication Calculator").getComponent().getClassName());
        assertEquals(ParklandBurnCalculatorActivity.class.getName(), tapTool(tools, "Parkland Burn Formula Calculator").getComponent().getClassName());
        assertEquals(GCSCalculator.class.getName(), tapTool(tools, "Glasgow Coma Scale Calculator").getComponent().getClassName());

        // Feedback goes through a chooser that wraps an ACTION_SEND email intent rather than
        // sending directly.
        Intent chooser = tapTool(tools, "Leave Feedback");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@feedback.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void apgarOpensFromTheToolsListAndTotalsThePicks() {
        Intent apgar = tapTool(start(ToolsActivity.class, new Intent()), "APGAR Calculator");
        APGARCalculatorActivity calculator = start(APGARCalculatorActivity.class, apgar);
        // With no picks made, the total starts at its maximum of 10.
        assertEquals("10", text(calculator, R.id.apgarNumberTextView));

        pick(calculator, R.id.appearanceSpinner, 2);
        pick(calculator, R.id.pulseSpinner, 1);
        pick(calculator, R.id.respirationSpinner, 2);

        // The three picks lower the total from 10 to 5.
        assertEquals("5", text(calculator, R.id.apgarNumberTextView));
    }

    @Test
    public void theMedicationCalculatorDosesFromTheAgencyFile() throws Exception {
        installAgency("Free County EMS", "FreeCounty");
        MedicationCalculatorActivity calculator = start(MedicationCalculatorActivity.class, new Intent());
        Spinner drugs = calculator.findViewById(R.id.spinner);
        // The spinner lists the drugs from the agency's dosing file, with Adenosine first.
        assertEquals("Adenosine", drugs.getAdapter().getItem(0));

        enter(calculator, R.id.ptLBSEditText, "154");
        // 154 lb divided by 2.2 gives 70.0 kg, and the dose at 70 kg is 7.0 mg.
        assertEquals("70.0", text(calculator, R.id.ptKGEditText));
        assertEquals("7.0", text(calculator, R.id.doseTextView));
        assertEquals("mg", text(calculator, R.id.unitTypeTextView));

        enter(calculator, R.id.ptKGEditText, "150");
        assertEquals("330.0", text(calculator, R.id.ptLBSEditText));
        // 150 kg times 2.2 gives 330.0 lb; a dose linear at 7.0 per 70 kg would be 15.0, but 12.0
        // shows because it is held at the drug's maximum.
        assertEquals("12.0", text(calculator, R.id.doseTextView));
    }

    @Test
    public void theGenericDosingHasNoCapAtMaxZeroAndNothingForChildrenAtZero() {
        MedicationCalculatorActivity calculator = start(MedicationCalculatorActivity.class, new Intent());
        // Without an agency the generic dosing is used, and a toast says so.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your agency has not provided agency-specific medication dosing"));
        enter(calculator, R.id.ptKGEditText, "heavy");
        // A weight that is not a number counts as 0.
        assertEquals("0.0", text(calculator, R.id.ptLBSEditText));
        enter(calculator, R.id.ptKGEditText, "100");

        pick(calculator, R.id.spinner, 5);
        assertEquals("Normal Saline bolus", calculator.currentMed);
        // 2000.0 at 100 kg is 20 per kg, with no cap applied.
        assertEquals("2000.0", text(calculator, R.id.doseTextView));

        pick(calculator, R.id.spinner, 6);
        assertEquals("50.0", text(calculator, R.id.doseTextView));
        calculator.findViewById(R.id.pedRadioButton).performClick();
        // This drug has no dose for children: the pediatric button sets the dose to 0.0 and shows
        // a warning toast.
        assertEquals("0.0", text(calculator, R.id.doseTextView));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("THIS MEDICATION IS NOT TO BE USED ON PEDIATRIC PATIENTS"));
    }

    @Test
    public void aDrugWithoutANoteShowsItsOwnDoseUnitAndNote() throws Exception {
        installAgency("Free County EMS", "FreeCounty");
        // Overwrites the agency's dosing file with two drugs; Dextrose has a max of 0 and no note.
        Files.write(new File(app.getFilesDir(), "FreeCounty/EMSMedications/2131755065").toPath(), ("{\"menu\":["
                + "{\"name\": \"Adenosine\", \"min\": \"0\", \"max\": \"12\", \"adultMultiplier\": \"0.1\", \"pedMultiplier\": \"0.1\", \"medUnit\": \"mg\", \"note\": \"Rapid IV push.\"},"
                + "{\"name\": \"Dextrose\", \"min\": \"0\", \"max\": \"0\", \"adultMultiplier\": \"0.5\", \"pedMultiplier\": \"0.5\", \"medUnit\": \"g\"}]}").getBytes());
        MedicationCalculatorActivity calculator = start(MedicationCalculatorActivity.class, new Intent());
        enter(calculator, R.id.ptKGEditText, "70");
        // Adenosine's note shows while it is the chosen drug.
        assertEquals("Rapid IV push.", text(calculator, R.id.notesTextView));

        pick(calculator, R.id.spinner, 1);

        // 70 kg times 0.5 gives 35.0 g; the max of 0 leaves it uncapped, and the missing note
        // clears the notes field instead of keeping Adenosine's.
        assertEquals("35.0", text(calculator, R.id.doseTextView));
        assertEquals("g", text(calculator, R.id.unitTypeTextView));
        assertEquals("", text(calculator, R.id.notesTextView));
    }

    @Test
    @Config(qualifiers = "de")
    public void withACommaDecimalLocaleTheWeightsStillGiveDosesAndFluids() {
        MedicationCalculatorActivity medication = start(MedicationCalculatorActivity.class, new Intent());
        enter(medication, R.id.ptLBSEditText, "154");
        assertEquals("70.0", text(medication, R.id.ptKGEditText));
        // 50.0 is the generic first drug's dose at 70 kg.
        assertEquals("50.0", text(medication, R.id.doseTextView));

        ParklandBurnCalculatorActivity parkland = start(ParklandBurnCalculatorActivity.class, new Intent());
        enter(parkland, R.id.poundsEditText, "154");
        enter(parkland, R.id.burnAreaEditText, "20");
        assertEquals("70.0", text(parkland, R.id.kilogramsEditText));
        // 4 mL times 70 kg times 20 percent burn area gives 5600 mL.
        assertEquals("5600", text(parkland, R.id.totalFluidTextView));
    }

    @Test
    public void parklandGivesTheFluidsAndDripRate() {
        ParklandBurnCalculatorActivity calculator = start(ParklandBurnCalculatorActivity.class, new Intent());
        // Runs work posted while the screen was built, such as the spinners' first selections,
        // before any entry.
        shadowOf(Looper.getMainLooper()).idle();

        // The burn area goes in before the weight, so the totals are computed once the weight
        // arrives.
        enter(calculator, R.id.burnAreaEditText, "20");
        enter(calculator, R.id.poundsEditText, "154");

        assertEquals("70.0", text(calculator, R.id.kilogramsEditText));
        assertEquals("5600", text(calculator, R.id.totalFluidTextView));
        // Half the total is given in the first 8 hours: 2800 mL over 480 minutes is about 5.83 a
        // minute, shown rounded as 6.
        assertEquals("2800", text(calculator, R.id.firstEightHoursTextView));
        assertEquals("6", text(calculator, R.id.dripRateTextView));

        pick(calculator, R.id.dripSizeSpinner, 1);
        // Choosing another drip set changes the rate from 6 to 1 for the same volume.
        assertEquals("1", text(calculator, R.id.dripRateTextView));

        enter(calculator, R.id.kilogramsEditText, "10");
        assertEquals("22.0", text(calculator, R.id.poundsEditText));
        // 10 kg gives 22.0 lb, and 4 times 10 times 20 gives 800 mL.
        assertEquals("800", text(calculator, R.id.totalFluidTextView));
    }

    @Test
    public void parklandOpensTheRuleOfNines() {
        ParklandBurnCalculatorActivity calculator = start(ParklandBurnCalculatorActivity.class, new Intent());

        calculator.findViewById(R.id.ruleOfNinesButton).performClick();

        // The captured intent is used to start the reference screen itself.
        RuleOfNinesActivity ruleOfNines = start(RuleOfNinesActivity.class, started(calculator, RuleOfNinesActivity.class));
        assertEquals("Rule Of Nines Reference", ruleOfNines.getTitle().toString());
    }

    @Test
    public void glasgowTotalsTheThreePicks() {
        GCSCalculator calculator = start(GCSCalculator.class, new Intent());
        // With no picks made, the total starts at 15.
        assertEquals("15", text(calculator, R.id.gcsNumberTextView));

        pick(calculator, R.id.eyeSpinner, 3);
        pick(calculator, R.id.verbalSpinner, 1);
        pick(calculator, R.id.motorSpinner, 5);

        // The three picks bring the total from 15 down to 6.
        assertEquals("6", text(calculator, R.id.gcsNumberTextView));
    }
}
