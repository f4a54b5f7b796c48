/*
 * Lists the agencies whose protocols are installed and lets the user pick the active one, delete
 * one, toggle automatic updates or open the download list. onResume rebuilds the whole list from
 * Helper's agency map each time, checks the row that matches ActiveAgency in preferences, and
 * wires up the switch and click handlers; deleteAgency calls onResume again to refresh. Choices
 * are written to shared preferences at once. The caller only receives result 5, on back or when
 * the download list returns 5.
 */
package com.ixmerix.emsguidebook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SettingsActivity extends AppCompatActivity {

    private ListView protocolListView;
    private ArrayAdapter<String> adapter;
    /**
     * Row of the checked agency; ArrayAdapter.getPosition gives -1 when the name is not in the
     * list.
     */
    private Integer currentAgencyPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setTitle("Settings");
    }

    @Override
    public void onResume() {
        super.onResume();
        final Helper helper = new Helper();
        final String currentAgencyName = getActiveAgencyName();
        final ArrayList<String> menuItems = loadMenu();
        protocolListView = findViewById(R.id.loaded_protocols_list);
        protocolListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_checked,menuItems);
        protocolListView.setAdapter(adapter);
        registerForContextMenu(protocolListView);

        // Clears any checks left from before, since the list is rebuilt on every resume.
        for (int z=0; z < menuItems.size(); z++) {
            protocolListView.setItemChecked(z, false);
        }

        currentAgencyPosition = adapter.getPosition(currentAgencyName);

        // With no active agency, no row is checked.
        if (!currentAgencyName.equals("")) {
            protocolListView.setItemChecked(currentAgencyPosition,true);
        }

        Switch updateSwitch = findViewById(R.id.auto_update_switch);
        Boolean updateStatus = helper.getAutoUpdateStatus(this);
        updateSwitch.setChecked(updateStatus);
        updateSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Boolean newStatus;
                // The new value is the stored value inverted, not read from the switch; e.g. a
                // stored true becomes false.
                Boolean currentStatus = helper.getAutoUpdateStatus(v.getContext());
                if (currentStatus) {
                    newStatus = false;
                } else {
                    newStatus = true;
                }
                helper.setAutoUpdateStatus(v.getContext(), newStatus);
            }
        });

        protocolListView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int selectedAgencyPosition, long id) {
                // The row's text is the agency name itself, because the adapter shows the names
                // directly.
                TextView tvValue = (TextView) view;
                String clickedAgencyName = tvValue.getText().toString();
                changeTheAgency(clickedAgencyName);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Only 5 is passed on. Any other result leaves this screen open, and the following
            // onResume rebuilds the list.
            if (resultCode == 5) {
                setResult(5);
                finish();
            }
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.protocol_popup_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        TextView tvValue = (TextView) info.targetView;
        String chosenAgencyName = tvValue.getText().toString();
        switch (item.getItemId()) {
            case R.id.popup_delete:
                deleteAgency(chosenAgencyName);
                return true;
            case R.id.popup_select:
                changeTheAgency(chosenAgencyName);
                return true;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(5);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void changeTheAgency(String selectedAgencyName) {
        // The "No Agencies Loaded" row names no agency, so it is never saved as the active one.
        if (!new Helper().getAvailableAgencies(this).containsKey(selectedAgencyName)) {
            return;
        }
        protocolListView.setItemChecked(currentAgencyPosition,false);
        currentAgencyPosition = adapter.getPosition(selectedAgencyName);
        protocolListView.setItemChecked(currentAgencyPosition,true);
        // Saved at once; ReferenceActivity reads this same key the next time it loads.
        setActiveAgencyName(selectedAgencyName);
    }

    public void downloadButtonPressed(View view) {
        Intent intent = new Intent(this, ShowProtocolListActivity.class);
        startActivityForResult(intent,1);
    }

    /**
     * Names come in HashMap key order, so the list on screen is not sorted. With no agencies, a
     * single placeholder row is returned.
     */
    private ArrayList loadMenu() {
        Helper helper = new Helper();
        HashMap<String,String> agencyHashmap = helper.getAvailableAgencies(this);
        ArrayList listOfAgencyNames = new ArrayList(1);
        if (agencyHashmap.size() != 0) {
            for (String agencyName: agencyHashmap.keySet()) {
                listOfAgencyNames.add(agencyName);
            }
        } else {
            listOfAgencyNames = new ArrayList(1);
            listOfAgencyNames.add("No Agencies Loaded");
        }
        return listOfAgencyNames;
    }

    public String getActiveAgencyName () {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sharedPref.getString("ActiveAgency","");
    }

    public void setActiveAgencyName (String agencyShortName) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        // An empty name removes the key, so getActiveAgencyName falls back to "".
        if (agencyShortName.equals("")) {
            editor.remove("ActiveAgency");
        } else {
            editor.putString("ActiveAgency", agencyShortName);
        }
        editor.apply();
    }

    public void deleteAgency (String selectedAgencyName) {
        getActiveAgencyName();
        Helper helper = new Helper();
        HashMap<String, String> agencyHashmap = helper.getAvailableAgencies(this);
        // Looked up before the map is changed, because the entry is removed below. The "No
        // Agencies Loaded" row has none, so there is nothing to delete.
        String agencyDirectory = agencyHashmap.get(selectedAgencyName);
        if (agencyDirectory == null) {
            return;
        }
        // e.g. with A, B and C listed, deleting A makes B active, and deleting B or C makes A
        // active, whether or not the deleted agency was the active one.
        if (agencyHashmap.size() != 1) {
            // to keep the list in the same order as shown on screen
            ArrayList<String> listOfAgencyNames = new ArrayList<String>(1);
            for (String agencyName: agencyHashmap.keySet()) {
                listOfAgencyNames.add(agencyName);
            }
            // make the first remaining agency the active one
            if (listOfAgencyNames.get(0).equals(selectedAgencyName)) {
                setActiveAgencyName(listOfAgencyNames.get(1).toString());
            } else {
                setActiveAgencyName(listOfAgencyNames.get(0).toString());
            }
            agencyHashmap.remove(selectedAgencyName);
            helper.saveAvailableAgencies(this, agencyHashmap);
        } else {
            // Deleting the last agency removes the saved agency list file itself and clears the
            // active agency.
            String filePath = getFilesDir().toString() + File.separator + getString(R.string.available_agency_filename);
            File fileToDelete = new File(filePath);
            fileToDelete.delete();
            setActiveAgencyName("");
        }
        // agency directories live under the app's files directory
        File dirToDelete = new File(getFilesDir(), agencyDirectory);
        removeDirectory(dirToDelete);
        // Rebuilds the list so the deleted row disappears and the new active agency is checked.
        onResume();
    }

    /**
     * Walks subdirectories recursively and deletes each file and folder it reaches.
     */
    public void removeDirectory (File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                removeDirectory(file);
            }
        }
        // Children are removed first, because File.delete fails on a directory that is not empty.
        dir.delete();
    }

}
