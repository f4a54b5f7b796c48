package com.ixmerix.emsguidebook;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu Activity will display dynamic lists from a JSON menu file
 */
public class MenuActivity extends AppCompatActivity {

    /**
     * Path of the JSON menu file for this screen. It is read again on every onResume, so the list
     * is rebuilt from the file each time this activity comes to the front.
     */
    private String pathToMenu;                              //file path to the menu json file
    JSONArray jsonArray;                                  //array of the nested menus
    String agencyRootDir = "";                              //directory path for where all of the agency's files are installed
    private String currentStack;                            //current stack path for returning views
    private Context thisContext = this;                     //this context for calling intent

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        //set the toolbar as the ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //set the name of the menu button that was pushed to get to this menu and path to the menu file
        //the names pull the titles from the last menu displayed or the title listed in the JSON file
        String menuTitle = getIntent().getStringExtra("MENU_TITLE");
        pathToMenu = getIntent().getStringExtra("PATH_TO_MENU");

        //capture the calling activity path
        currentStack = getIntent().getStringExtra("CURRENT_STACK");

        setTitle(menuTitle);

    }

    /**
     * The list, the click handler and the background are all rebuilt here on every resume. A
     * change of ActiveAgency made in another screen therefore shows up when the user returns.
     */
    @Override
    public void onResume(){
        super.onResume();


        //check for a selected agency in the preferences
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no agency saved, jsonArray becomes null and the list is empty. agencyRootDir then
        // keeps its previous value, which starts as "".
        String currentAgency = sharedPrefs.getString("ActiveAgency", "");  //empty is none saved

        //null catcher for activity created without an agency selected
        if(!currentAgency.equals("")){

            //get reference to helper class functions
            Helper helpFuncs = new Helper();

            //get array of the agencies (agency name, folder id)
            HashMap<String, String> agencies = helpFuncs.getAvailableAgencies(this);
            //build the base path to files for the current agency
            agencyRootDir = getFilesDir().toString() + File.separator + agencies.get(currentAgency);
            //get the json information file listing the menu files
            String menuJSONString = returnFileString(pathToMenu);
            // getJSONArrayFromString gives an empty array, not null, when the text does not parse.
            // An unreadable file therefore shows an empty list.
            jsonArray = getJSONArrayFromString(menuJSONString);
        } else {
            jsonArray = null;
        }

        //create empty array
        ArrayList<String> filteredMenuTitles = new ArrayList<>(1);

        //collect the titles of all menu items
        if(jsonArray != null && jsonArray.length() != 0){

            // Titles keep the order they have in the file; nothing here sorts them.
            for(int i = 0; i < jsonArray.length(); i++){
                //get the individual json object that contains the document/item title and file name
                JSONObject menuItem = null;
                try {
                    menuItem = (JSONObject) jsonArray.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //get the title from the JSON object
                String itemTitle = null;
                try {
                    itemTitle = menuItem.getString("title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                filteredMenuTitles.add(itemTitle);
            }

        }

        //remove the first 3 characters of each string
        List<String> processedTitles = new ArrayList<>(filteredMenuTitles.size());
        for(int j = 0; j < filteredMenuTitles.size(); j++){
            // The first three characters of every title are dropped for display, e.g. "01 Airway"
            // becomes "Airway". The click handler strips the same three characters when it matches
            // a title back to its item.
            processedTitles.add(filteredMenuTitles.get(j).substring(3));
        }

        ListView lv = findViewById(R.id.menu_list_view);
        //create a basic adapter to hold the array items for display in the list view
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, processedTitles);

        lv.setAdapter(arrayAdapter);

        //capture clicks on the ListView items
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

                //get the text value from the textlabel
                String value = ((TextView)view).getText().toString();

                // The clicked row is matched to its JSON item by its shown text. If two titles
                // match, the last one wins. If none match, fileToOpen stays empty and none of the
                // branches below run.
                String fileToOpen = "";

                //iterate through the json object to get the corresponding file value
                for(int i = 0; i < jsonArray.length(); i++){

                    //get the individual json object that contains the document/item title and file name
                    try {
                        JSONObject menuItem = (JSONObject) jsonArray.get(i);

                        //capture if this item has a title matching the one on the list
                        if(menuItem.getString("title").substring(3).contentEquals(value)){
                            //get the file name listed in the item
                            fileToOpen = menuItem.getString("file");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }//end try
                }//end for each displayed item

                //check if the selected item is a menu
                if(fileToOpen.contains(".json")) {
                     //set the file path to this menu file
                    String menuPath =  agencyRootDir + File.separator + "menus" + File.separator + fileToOpen;
                    //check if this menu file exists
                    File newMenuFile = new File(menuPath);
                    // Nested menus are looked up under agencyRootDir/menus. A missing one is
                    // renamed to MiSsInG.html so the HTML branch that follows shows the missing
                    // page. That branch must therefore stay after this one.
                    if (newMenuFile.exists()) {
                        //launch the menu activity again
                        Intent intent = new Intent(thisContext, MenuActivity.class);
                        //add the name values to the intent so the title displays properly
                        intent.putExtra("MENU_TITLE", value);
                        // Request code 1 lets onActivityResult pass the child's result up the
                        // chain. CURRENT_STACK is added by the overridden startActivityForResult.
                        intent.putExtra("PATH_TO_MENU", menuPath);
                        //start the view and return to calling activity onActivityResult
                        startActivityForResult(intent, 1);
                    } else {
                        //set the file being viewed to the missing file for error display
                        fileToOpen = "MiSsInG.html";
                    }

                }//end if menu check

                //check if the item has an HTML file to display next
                if(fileToOpen.contains(".html") || fileToOpen.contains(".htm") || fileToOpen.contains(".pdf")){

                    // Documents sit directly under agencyRootDir, not under menus. A missing file
                    // is replaced by MiSsInG.html in the same folder. A missing PDF then no longer
                    // contains ".pdf" and opens in HTMLViewerActivity instead of a PDF viewer.
                    String fileToDisplay = agencyRootDir + File.separator + fileToOpen;

                    //check if the file referenced actually is downloaded to the device
                    File newMenuFile = new File(fileToDisplay);

                    //check if this menu file does not exist
                    if(!newMenuFile.exists()){
                        //replace the file to display with missing file
                        fileToDisplay = fileToDisplay.replace(fileToOpen, "MiSsInG.html");
                        //replace the file to open (file to check) with missing file
                        fileToOpen = "MiSsInG.html";
                    }

                    //check to open in PDF or browser
                    if(fileToOpen.contains(".pdf")) {

                        // This checks that some app can view PDFs before building the intent.
                        // ActivityNotFoundException is still caught below, and shows the same
                        // dialog.
                        if(canDisplayPDF(getApplicationContext())){
                            //set the intent to ACTION_VIEW
                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            // Every PDF is copied over the same cache file, EMSGuidebook.pdf, so
                            // only the most recently opened one is kept there. If the copy throws,
                            // fileToDisplay keeps the path under agencyRootDir.
                            Uri pdfPath = null;

                            //copy the pdf file to the cache directory
                            try{

                                //create cache file / assign the original folder path if for some reason this fails
                                String cacheFile = getCacheDir().toString() + "/EMSGuidebook.pdf";
                                //actual file that will be opened
                                File file = new File(fileToDisplay);

                                //check that this exists
                                if(file.exists()){
                                    //read in the file to copy
                                    FileInputStream inputStream = new FileInputStream(fileToDisplay);
                                    //create the cache directory file
                                    FileOutputStream outputStream = new FileOutputStream(cacheFile);

                                    //create a fixed size copy buffer
                                    byte[] buffer = new byte[1444];

                                    //copy the existing data in chunks
                                    int length;
                                    while((length = inputStream.read(buffer)) != -1 ) {
                                        // Only the bytes actually read are written, so a short
                                        // final chunk is not padded from the 1444-byte buffer.
                                        outputStream.write(buffer, 0, length);
                                    }

                                    //close the input stream
                                    inputStream.close();
                                    //close the output stream
                                    outputStream.close();
                                }

                                //set the expected path to the cache version
                                fileToDisplay = cacheFile;

                            } catch(Exception e){
                                //if the cache directory copy fails the original path will be used
                            }//end try

                            // Check if device SDK is API 23 or higher and use FileProvider
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                pdfPath = FileProvider.getUriForFile(MenuActivity.this, getString(R.string.file_provider_authority), new File(fileToDisplay));
                            } else {
                                pdfPath = Uri.fromFile(new File(fileToDisplay));
                            }

                            //set activity's data as the pdf to open
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The read grant lets the outside viewer open the content URI.
                            // CLEAR_TOP affects only the viewer's task handling.
                            intent.setDataAndType(pdfPath, "application/pdf");
                            try {
                                //start the activity
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                //display alert dialog
                                new AlertDialog.Builder(thisContext)
                                        .setTitle("No PDF viewer is Available")
                                        .setMessage("A PDF viewer is required to view this guideline. Please download a viewer and try again.")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //do nothing on OK click
                                            }
                                        }).show();

                            }

                        } else {
                            //display alert dialog
                            new AlertDialog.Builder(thisContext)
                                    .setTitle("No PDF viewer is Available")
                                    .setMessage("A PDF viewer is required to view this guideline. Please download a viewer and try again.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //do nothing on OK click
                                        }
                                    }).show();
                        }

                    } else {

                        //allow opening in browser
                        // Start the HTML DOM view (intent) with the name of the menu selected
                        Intent intent = new Intent(thisContext, HTMLViewerActivity.class);

                        // Give HTML view menu item value from listview
                        intent.putExtra("TITLE", value);

                        // Give HTML view file to open
                        intent.putExtra("PATH_TO_FILE", fileToDisplay);

                        // Start the activity
                        startActivityForResult(intent, 1);

                    }//pdf check

                }//end HMTL file check

                //check if the selected item is an telephone number
                if(fileToOpen.contains("tel:")){
                    //pull the phone call number from the URL
                    String phoneNumber = fileToOpen.replace("phone/", "");

                    //check if the device has phone capabilities
                    if(thisContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {


                        // The item's "file" value carries the number. For example,
                        // "phone/tel:5551234" becomes "tel:5551234", which Uri.parse reads as a
                        // tel URI. ACTION_CALL needs CALL_PHONE to be granted at run time.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));

                        // only display the number when this permission check passes
                        if (ContextCompat.checkSelfPermission(thisContext, "Manifest.permission.READ_PHONE_STATE")
                                == PackageManager.PERMISSION_GRANTED) {

                            //remove tel: from the title
                            phoneNumber = phoneNumber.replace("tel:", "");

                            // When the first permission check passes, the number is only shown and
                            // no call is placed. The dialog cannot be cancelled, so the user must
                            // press OK.
                            AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
                            builder.setTitle(value)
                                    .setMessage(phoneNumber)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", null);

                            AlertDialog alert = builder.create();
                            alert.show();

                        }else if (ContextCompat.checkSelfPermission(thisContext, Manifest.permission.CALL_PHONE)
                                == PackageManager.PERMISSION_GRANTED) {
                            // call permission granted, do the phone call action
                            startActivity(intent);

                        } else {

                            //remove tel: from the title
                            phoneNumber = phoneNumber.replace("tel:", "");

                            //create a dialog to display no permission and just display the number
                            AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
                            // With no call permission, the number is shown so it can be dialled by
                            // hand.
                            builder.setTitle("Permission Denied to Make Calls")
                                    .setMessage("You have not granted this App permission to make calls. \n\n" +
                                            value + " at " + phoneNumber + " must be dialed manually")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", null);

                            AlertDialog alert = builder.create();
                            alert.show();

                        }

                    } else {
                        //create a dialog to display that no telephone was found
                        AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
                        // A device without telephony only shows the number; this dialog can be
                        // cancelled.
                        builder.setTitle(value)
                                .setMessage(phoneNumber.replace("tel:", ""))
                                .setCancelable(true)
                                .setPositiveButton("OK", null);

                        AlertDialog alert = builder.create();
                        alert.show();

                    }//if the device IS a phone

                }//end if the item is a telephone

            }//@override onItemClick
        });//end setOnItemClickListener


        //check for an existing background image downloaded
        String backgroundFilePath = agencyRootDir + File.separator + getString(R.string.agency_background);

        // The background is set only when the file exists. Because this runs on every resume, an
        // earlier background is not cleared when the file is gone.
        File backgroundFile = new File(backgroundFilePath);

        //check if the background file already exists
        if(backgroundFile.exists()){

            //set the background to the drawable
            lv.setBackground(Drawable.createFromPath(backgroundFilePath));
        }


    }//end ON RESUME

    /**
     * Override back button
     * @param keyCode key code
     * @param event the event
     * @return default handler
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // RESULT_CANCELED is 0, so a MenuActivity parent keeps itself open on back (see
        // onActivityResult). super.onKeyDown still runs after finish().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only when at least one activity answers ACTION_VIEW for application/pdf under
     * MATCH_DEFAULT_ONLY.
     */
    public static boolean canDisplayPDF(Context context){
        boolean canDisplay = true;

        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");

        //check if there is a PDF Viewer Intent to use to open this file
        if(packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() <= 0){
            canDisplay = false;
        }

        return canDisplay;
    }

    /**
     * Returns an array of JSON objects from a string containing a root object of "menu" that
     * contains an array of menu and document objects.
     *
     * @param JSONstring The string containing a root object for "menu" and that contains an array of objects.
     * @return The JSONArray of menu and document objects.
     */
    private JSONArray getJSONArrayFromString(String JSONstring){

        //String with all the new lines removed
        String singleLine = JSONstring.replace("\n", "");

        //create empty array
        JSONArray jsonArray = new JSONArray();

        // On a parse error or a missing "menu" key, the empty array made above is returned.
        try {
            //create a JSON Object with the "menu" wrapper around the array
            JSONObject initialObject = new JSONObject(singleLine);

            //set the json array to the objects under the menu wrapper
            jsonArray = initialObject.getJSONArray("menu");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }//end convert string to json

    /**
     * Reads the whole file in a single read, sized by available(), and decodes it as UTF-8. On
     * IOException it returns "", which then parses to an empty menu.
     */
    public String returnFileString(String path) {

        //empty string for updating
        String text = "";

        try {
            //The FileInputStream is created by passing the path variable.
            InputStream is = new FileInputStream(new File(path));
            //byte array called "buffer" which holds the whole file
            byte[] buffer = new byte[is.available()];
            //Read the file and load into a buffer
            is.read(buffer);
            //Close the stream to avoid any unexpected file locks
            is.close();
            //decode the buffer as a UTF-8 string
            text = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        //return file contents as string
        return text;
    }//end get file to string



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
        //get the ID of the item that was pressed
        int intID = item.getItemId();

        //return code
        int requestCode = Helper.getResult(this, intID);

        // The code from Helper.getResult goes back to the parent. A MenuActivity parent also
        // finishes when the code is non-zero, so the whole menu stack unwinds back to the first
        // screen.
        setResult(requestCode);

        finish();

        //return this result for code
        return true;
    }//END On Options item selected

    /**
     * Capture calls to this activity needing a result code
     * override call to add the current stack extra to every started activity.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        //pass the stored stack path for the previous activity activities
        intent.putExtra("CURRENT_STACK", currentStack);

        // Every child started from here receives this screen's CURRENT_STACK, whether it is a
        // nested MenuActivity or HTMLViewerActivity.
        super.startActivityForResult(intent, requestCode);
    }//end startActivityForResult / persistant calling values

    /**
     * Called when returning from a child activity.
     * @param requestCode the request code that determines which activity is returning
     * @param resultCode The resultcode that is returned from the child activity.
     * @param data The data intent sent as an argument.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //check if this is being closed for a large menu
        if (requestCode == 1) {
            // Results for request code 1 are passed on to this activity's own parent. Any non-zero
            // code closes this screen too; RESULT_OK is -1, so it counts. Only RESULT_CANCELED
            // (0), as sent by back, leaves it open.
            setResult(resultCode);
            //end this activity
            if (resultCode != RESULT_CANCELED) {
                finish();
            }
        }
    }

}//end MenuActivity
