/*
 * Shared helpers for the update check, the stored agency list and menu navigation. Settings live
 * in default shared preferences: last check time, auto-update switch, active agency, a per-agency
 * last update time and the TimeToUpdate flag. setUpdateVariable looks up the active agency's
 * domain in the list from getAvailableAgencies, downloads that domain's date file in the
 * background, and sets TimeToUpdate when the server time is newer. saveAvailableAgencies writes
 * the list in the shape getAvailableAgencies reads. getResult turns a menu item id into a code
 * that getNextIntent turns into an intent.
 */
package com.ixmerix.emsguidebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.JsonWriter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

    /**
     * Does this device have a network connection?
     */
    public Boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // Any active network counts as online; the check does not test whether the server can be
        // reached.
        return netInfo != null;
    }

    /**
     * Don't run an update check every time the app is launched.  Only run it after a set time.
     * Currently set to 1 hour
     */
    public Boolean timeForAnotherCheck(Context context) {
        // Example: a stored check time of 1,000,000 ms and a current time of 4,700,000 ms differ
        // by 3,700,000 ms, more than the 3,600,000 ms in an hour, so it returns true and stores
        // 4,700,000; a call at 2,000,000 ms instead returns false and stores nothing.
        long currentTime = System.currentTimeMillis();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        long lastUpdateTime = sharedPref.getLong("LastTimeCheck", 0);

        // On the first call no time is stored, so it is seeded with now; lastUpdateTime stays 0
        // here, so the check below still passes and the first call always returns true.
        if (lastUpdateTime == 0) {
            // The value doesn't exist, so set it to now
            editor.putLong("LastTimeCheck", currentTime);
            editor.commit();
        }

        // The stored time is only reset when returning true, so calls within the hour do not push
        // the window back.
        if (currentTime - lastUpdateTime > DateUtils.HOUR_IN_MILLIS) {
            // more than 1 hour has passed
            // update and re-check for valid length
            editor.putLong("LastTimeCheck", currentTime);
            editor.commit();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Is the current settings preference set to allow auto updates?
     */
    public Boolean isAutoUpdateOn(Context context) {
        // Delegates to getAutoUpdateStatus, so both read the same AutoUpdate preference with a
        // false default.
        Boolean autoUpdateStatus = getAutoUpdateStatus(context);

        return autoUpdateStatus;
    }

    /**
     * Check server to see if there's an update available.
     * Sets the "TimeToUpdate" preference when the server date is newer than the last update.
     */
    public void setUpdateVariable(Context context) {

        // The list is read from the local file on the calling thread before the task starts; the
        // task only captures it.
        HashMap<String, String> agencyList = getAvailableAgencies(context);

        //start the AsyncTask to check for updates
        class AgencyDateDownloader extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... params) {
                String serverPath;
                String dateLine = "";
                // Maps the active agency name to the domain that names the server file.
                String agencyDomain = agencyList.get(getActiveAgency(context));

                // The file fetched is the server path, then the domain followed by ".date.txt";
                // only its first line is read.
                serverPath = context.getString(R.string.server_path) + File.separator + agencyDomain + ".date.txt";

                try {
                    URL remoteFileURL = new URL(serverPath);
                    // try-with-resources closes the reader, and with it the network stream, even
                    // when readLine throws.
                    try (BufferedReader read = new BufferedReader(new InputStreamReader(remoteFileURL.openStream()))) {
                        dateLine = read.readLine();
                    }
                } catch (IOException e) {
                    // ignored; an empty result means no update is flagged
                }

                // On any IOException this stays the empty starting text; readLine gives null for
                // an empty file. Both reach onPostExecute.
                return dateLine;
            }

            @Override
            protected void onPostExecute(String dateLine) {
                // Runs on the main thread after the download finishes, so the preference write
                // happens there.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                // Each agency keeps its own last update time under its name followed by
                // "LastUpdateMillis", defaulting to 0 when never set.
                String thisAgency = getActiveAgency(context) + "LastUpdateMillis";
                long lastUpdateMillis = sharedPref.getLong(thisAgency, 0);

                long currentDateInMillis = 0;

                if (dateLine != null) {
                    // Expects year-month-day followed by 24-hour time to the second, read in the
                    // device's default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        Date date = sdf.parse(dateLine);
                        currentDateInMillis = date.getTime();
                    } catch (ParseException e) {
                        // unparseable date leaves the update flag untouched
                    }
                }

                // A null, empty or unparseable line leaves currentDateInMillis at 0, which is not
                // greater than a stored time of 0 or more, so only a parsed server time newer than
                // the stored one sets the flag. This method never clears it.
                if (currentDateInMillis > lastUpdateMillis) {
                    // Collected date is newer than last update date, so set as TRUE
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("TimeToUpdate", true);
                    editor.commit();
                }
            }
        }

        AgencyDateDownloader getDates = new AgencyDateDownloader();
        // execute returns at once and the flag is written later, so a caller reading TimeToUpdate
        // right after this call may not see the result yet.
        getDates.execute();
    }

    protected HashMap<String, String> getAvailableAgencies(Context context) {

        JSONArray agencyArray = new JSONArray();
        JSONObject agencyObject = new JSONObject();
        HashMap<String, String> agencyList = new HashMap<>(0);
        // Same path as saveAvailableAgencies, so the two methods round-trip through one file.
        String agencyPath = context.getFilesDir().toString() + File.separator + context.getString(R.string.available_agency_filename);

        // Without the file the method returns an empty map.
        if (new File(agencyPath).exists()) {
            // Read file and decode json, set variable

            //read stored JSON file
            String json = "";

            try {
                FileInputStream fis = new FileInputStream(new File(agencyPath));
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are appended without their line breaks.
                    sb.append(line);
                }
                fis.close();
                json = sb.toString();
            } catch (FileNotFoundException e) {
                Log.e("Available Agency List: ", "File Not Found: " + e.toString());
            } catch (IOException e) {
                Log.e("Available Agency List: ", "Can not read file: " + e.toString());
            }

            // decode the JSON
            try {
                // If reading failed, json is still empty and parsing throws, leaving agencyArray
                // as the empty array from above, so the loop adds nothing.
                agencyArray = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Every key of each element becomes a map key with its value as text, so one element
            // may hold several agencies; a key seen again later overwrites the earlier value.
            for (int i = 0; i < agencyArray.length(); i++) {
                agencyObject = new JSONObject();
                Iterator<String> keyIterator;

                try {
                    agencyObject = (JSONObject) agencyArray.get(i);

                    keyIterator = agencyObject.keys();
                    String currentKey;
                    String currentValue;
                    while (keyIterator.hasNext()) {

                        //get the key
                        currentKey = keyIterator.next();

                        try {
                            //get the json object for the current key
                            currentValue = agencyObject.get(currentKey).toString();

                            // so we have a hashmap with <key, value>
                            agencyList.put(currentKey, currentValue);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        // Example: a file holding [{"County":"county-ems"},{"City":"city-ems"}] yields a map of
        // two entries from agency name to domain.
        return agencyList;

    }

    /**
     * Saves the agency list locally as a JSON array of single-entry objects.
     */
    protected void saveAvailableAgencies(Context context, HashMap<String, String> agencies) {

        try {
            new JSONArray(agencies);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new JSONObject(agencies);

        OutputStream outputStream;
        String localFilePath = context.getFilesDir().toString() + File.separator + context.getString(R.string.available_agency_filename);

        try
        {
            // FileOutputStream replaces any existing file, so the saved list holds exactly the
            // given map.
            outputStream = new FileOutputStream(localFilePath);
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.setIndent(" ");

            // Writes one object per entry, e.g. [{"A":"a"},{"B":"b"}], the shape
            // getAvailableAgencies reads back; entry order follows the HashMap and is not fixed.
            writer.beginArray();

            for (Map.Entry<String, String> agency : agencies.entrySet())
            {
                // loop through each agency and write to file
                writer.beginObject();
                writer.name(agency.getKey()).value(agency.getValue());
                writer.endObject();
            }
            writer.endArray();

            // Closing the writer flushes the buffered text and closes the file stream.
            writer.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Boolean getAutoUpdateStatus(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // Auto update reads as off until it has been set.
        Boolean autoUpdate = sharedPref.getBoolean("AutoUpdate", false);

        return autoUpdate;
    }

    public void setAutoUpdateStatus(Context context, Boolean status) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("AutoUpdate", status);
        // commit writes synchronously, blocking the calling thread until the value is saved.
        editor.commit();

    }

    public String getActiveAgency(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String agency = sharedPref.getString("ActiveAgency", "");

        return agency;
    }

    /**
     * Maps a menu choice code to the intent for the matching activity.
     */
    public static Intent getNextIntent(Context context, int choice) {

        // An unknown choice returns this empty intent, which names no activity.
        Intent intent = new Intent();

        // Codes match getResult: 1 settings, 2 medications, 3 references, 4 tools, 5 protocols;
        // e.g. the tools menu item gives 4 there and a ToolsActivity intent here.
        switch (choice) {
            case 1:
                intent =  new Intent(context, SettingsActivity.class);
                break;
            case 2:
                intent = new Intent(context, MedicationsActivity.class);
                break;
            case 3:
                intent = new Intent(context, ReferenceActivity.class);
                break;
            case 4:
                intent = new Intent(context, ToolsActivity.class);
                break;
            case 5:
                intent = new Intent(context, ProtocolActivity.class);
                break;
        }

        return intent;
    }

    public static int getResult(Context context, int choice) {

        // Any id other than the five menu items leaves 0, which getNextIntent turns into the empty
        // intent.
        int result = 0;

        switch (choice) {
            case R.id.action_settings:
                result = 1;
                break;

            case R.id.action_meds:
                result = 2;
                break;

            case R.id.action_refs:
                result = 3;
                break;
            case R.id.action_tools:
                result = 4;
                break;
            case R.id.action_protocols:
                result = 5;
                break;
        }

        return result;
    }

}
