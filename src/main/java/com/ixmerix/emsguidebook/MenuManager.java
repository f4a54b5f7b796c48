package com.ixmerix.emsguidebook;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Class to Manage Menu Views, read from a JSON file
*/

public class MenuManager {

    private List<String> originalMenu;
    private List<String> correctedMenu;
    private JSONArray jarray;



    /**
     * Reads a JSON array of items with a "name" field. It returns the names sorted and with their
     * first three characters removed, e.g. "02 Burns" becomes "Burns". The file is deleted after
     * reading, whether or not it parsed.
     */
    public List<String> returnMenu(File f) {
        String json = "";

        try {
            InputStream is = new FileInputStream(new File(f.toString()));
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while((line = bufferedReader.readLine()) != null){
                sb.append(line);
            }
            is.close();
            json = sb.toString();

        }
        catch (FileNotFoundException e) {
            Log.e("Agency List: ", "File Not Found: " + e.toString());
        }
        catch (IOException e) {
            Log.e("Agency List: ", "Can not read file: " + e.toString());
        }

        try {
            //create a JSON Array containing the data from the returned file
            jarray = new JSONArray(json);

        } catch (JSONException e1) {
            e1.printStackTrace();
            // a missing file or text that is not a JSON array lists no agencies
            jarray = new JSONArray();
        }


        f.delete();

        List<String> itemNames = new ArrayList<String>();

        //create the objects from JSON file containing file name and item name
        for(int t = 0; t < jarray.length(); t++){
            try {
                //get the individual json object that contains the document/item title and file name
                JSONObject menuItem = jarray.getJSONObject(t);
                //get the title from the JSON object
                String itemTitle = menuItem.getString("name");
                itemNames.add(itemTitle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // originalMenu refers to the same list that is sorted next, so returnOriginalMenu gives
        // the full sorted names. These line up index for index with the returned titles.
        originalMenu = itemNames;
        //Sort menu
        Collections.sort(itemNames);

        //Remove first 3 characters of each string for display
        List<String> processedTitles = new ArrayList<String>(itemNames.size());
        for (int i = 0; i < itemNames.size(); i++) {
            processedTitles.add(itemNames.get(i).substring(3));
        }

        correctedMenu = processedTitles;
        return processedTitles;
    }

    public List<String> returnOriginalMenu() {
        return originalMenu;
    }

    /**
     * The array keeps file order, unlike the sorted lists, so its indices need not match theirs.
     */
    public JSONArray returnJSONArray(){
        return jarray;
    }

    /**
     * A void method named like the class, not a constructor; the default constructor applies.
     */
    public void MenuManager() {}


}
