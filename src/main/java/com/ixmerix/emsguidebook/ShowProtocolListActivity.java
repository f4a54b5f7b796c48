/*
 * Lists the agencies offered by the server and opens ShowAgencyActivity for the one the user taps.
 * onResume shows a blocking progress dialog and hands the agency list URL and the files directory
 * to FileDownloader. fileDownloaded builds the list from the downloaded file through MenuManager
 * and then dismisses the dialog. A tap maps the shown text back to the menu's original entry and
 * its JSON record, and launches the agency screen with name, id, file and password. A result of 5
 * from that screen closes this one with 5 as well.
 */
package com.ixmerix.emsguidebook;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowProtocolListActivity extends AppCompatActivity {

    // Class Variable Declarations
    private MenuManager manager;
    /**
     * Re-read from the manager on each tap.
     */
    private JSONArray jarray;
    private ProgressDialog dialog;
    private FileDownloader fileDownloader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_protocol_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("Available Agencies");

        dialog = new ProgressDialog(this);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Runs on every resume, including a return from the agency screen, so the list is fetched
        // again each time.
        dialog.setMessage("Fetching available agencies list from the server.  Please wait.");
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        // Dismissed only in fileDownloaded.
        dialog.show();

        // The URI to the file
        String serverFileName = "https://protocols.example/Protocols20/Agencies.json";
        String localStorage = getFilesDir().toString();
        fileDownloader = new FileDownloader();
        fileDownloader.downloadAFile(this, this, serverFileName, localStorage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Request code 1 matches the launch in fileDownloaded. Any other result, such as 3,
            // leaves this list open.
            if (requestCode == 1) {

                if(resultCode == 5){
                    //close out
                    setResult(5);
                    finish();
                }
            }
    }// onActivityResult()


    private List<String> loadMenu(File fileLoc) {

        // Kept in a field because the click handler later reads the original menu and the JSON
        // array from the same manager.
        manager = new MenuManager();
        return manager.returnMenu(fileLoc);
    }


    /**
     * Display the list of available protocols that are listed in the Agency.json record on the host server.
     *
     * @param fileResults the downloaded agency list
     */
    public void fileDownloaded(File fileResults) {

        // If the file is missing, no list is shown, but the dialog is still dismissed below.
        if (fileResults.exists()) {
            // The file exists.  Load the menu and show the results to the user
            Log.i("Info: ", "The file exists");
            final List menuArray = loadMenu(fileResults);

            ListView lv = findViewById(R.id.available_protocol_list);
            ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, menuArray);
            lv.setAdapter(arrayAdapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    TextView textView = (TextView) view;
                    String text = textView.getText().toString();


                    List origMenu = manager.returnOriginalMenu();
                    String originalName = "";
                    String choice = "";

                    // Indexes both lists with the same counter, so the original menu is expected
                    // to be at least as long as the shown one. If several entries match, the last
                    // one wins.
                    for(int i=0; i<menuArray.size(); i++){

                        originalName = origMenu.get(i).toString();
                        // the whole shown name, so a name inside another picks only itself
                        if(originalName.substring(3).equals(text)){
                            choice = originalName;
                        }
                    }

                    Intent intent;
                    JSONObject jObj;

                    // This will give us the information that we need to set up the data files
                    // Protocols are then loaded when the user presses the right button to download
                    jarray = manager.returnJSONArray();


                    // Empty defaults mean every extra is a non-null string, even when no record
                    // matches.
                    String name="";
                    String id="";
                    String file="";
                    String password="";

                    for (int i = 0; i < jarray.length(); i++) {

                        try {
                            jObj = jarray.getJSONObject(i);

                            if (jObj.get("name") == choice){
                                name = text;
                                id = jObj.getString("id");
                                file = jObj.getString("file");
                                password = jObj.getString("password");
                            }

                        }catch(JSONException j){
                            // A record that cannot be read is logged and skipped, and the loop
                            // goes on.
                            j.printStackTrace();
                        }
                    }// End of for loop


                    // Launch the activity
                    intent = new Intent(getApplicationContext(), ShowAgencyActivity.class);
                    intent.putExtra("NAME",name);
                    intent.putExtra("ID",id);
                    intent.putExtra("FILE",file);
                    intent.putExtra("PASSWORD",password);

                    // Request code 1 is checked in onActivityResult above.
                    startActivityForResult(intent, 1);

                }
            });


        } else {
            Log.i("Info: ", "File not found");


        }

        dialog.dismiss();

    }




}
