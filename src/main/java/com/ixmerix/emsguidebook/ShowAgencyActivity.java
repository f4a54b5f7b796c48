/*
 * Shows one agency picked from the server list, previews its example files in a web view, and
 * downloads and unpacks its protocol archive. onCreate reads name, id, file and password from the
 * launching intent. setButtons then decides whether Download is offered at once or a password is
 * asked for first, and LoadPreview is started to fetch the example file names that the prev and
 * next buttons cycle through. DownloadHelper streams the archive into the files directory, and its
 * onPostExecute unzips it, records the agency in the saved agency map and preferences, and
 * finishes. It finishes with result 5 on success, or 3 on failure or a lost connection.
 */
package com.ixmerix.emsguidebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.vending.billing.IInAppBillingService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ShowAgencyActivity extends AppCompatActivity {

    /////////////////////////////////////////////////////
    // Class Variable Declarations
    /////////////////////////////////////////////////////
    String name = "";
    String id = "";
    String file = "";
    String password = "";
    /**
     * Index into fileList of the example shown in the web view. The prev and next buttons wrap it
     * around both ends.
     */
    Integer currentPosition = 0;
    /**
     * Example file names for the preview, as read from the server's list. LoadPreview replaces it
     * through setFileList.
     */
    ArrayList fileList;

    Button leftButton;
    Button rightButton;

    /**
     * Created in DownloadHelper.onPreExecute, updated by onProgressUpdate and dismissed in
     * onPostExecute.
     */
    ProgressDialog progressDialog;
    Helper helper = new Helper();

    /**
     * The activity itself, kept so the inner tasks can pass it to Toast and Helper.
     */
    Context context = this;



    IInAppBillingService mService;
    /////////////////////////////////////////////////////
    // Class Constructor
    /////////////////////////////////////////////////////
    public ShowAgencyActivity() {
        super();
        // Starts empty, so updatePreviewWindow loads nothing until LoadPreview has filled the
        // list.
        fileList = new ArrayList(1);
    }

    /////////////////////////////////////////////////////
    // ***********  ACTIVITY COMPOSITION CONTROLS  *****
    /////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_agency);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // ShowProtocolListActivity puts all four extras, using an empty string for any that no
        // JSON record supplied.
        name = intent.getStringExtra("NAME");
        id = intent.getStringExtra("ID");
        file = intent.getStringExtra("FILE");
        password = intent.getStringExtra("PASSWORD");

        // A non-empty id replaces the password with this fixed word. That word matches neither
        // case of the first switch in setButtons, so bCode stays 1, and the password dialog
        // compares input against it.
        if(!id.equals(""))
            password = "purchasable";

        // Set the appropriate buttons and their actions
        setButtons();

        // Update the preview window
        LoadPreview lp = new LoadPreview();
        // Runs off the UI thread; the argument is ignored. The prev and next buttons get their
        // listeners only in LoadPreview.onPostExecute, so they do nothing until the list has been
        // fetched.
        lp.execute("");

        setTitle(name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /////////////////////////////////////////////////////
    // ***********  ** PRIVATE METHODS  *****
    /////////////////////////////////////////////////////

    /**
     * Extracts the given zip file from the files directory into the files directory.
     *
     * @param zipFileName name of the zip file inside the files directory
     * @return true if the archive was read completely, false on an I/O error
     */
    private boolean unzip(String zipFileName) {
        boolean unzipped = false;
        int BUFFER = 1024;
        // Passed through new File in resolveEntry, so the trailing slash does not affect the path
        // checks.
        String outputFolder = this.getFilesDir() + "/";

        try {
            FileInputStream fis = new FileInputStream(getFilesDir()
                    + "/" + zipFileName);
            ZipInputStream zis = new ZipInputStream(
                    new BufferedInputStream(fis));
            ZipEntry entry;

            // Read each zipped entry and write out its files
            while ((entry = zis.getNextEntry()) != null) {
                int size;
                byte[] data = new byte[BUFFER];

                String strEntry = entry.getName();

                // Every entry name is checked before anything is created. An entry that resolves
                // outside the folder throws an IOException, which is caught below, so unzip
                // returns false and the entries already written stay on disk.
                File target = resolveEntry(new File(outputFolder), strEntry);

                // If the entry is a directory, create it
                if (entry.isDirectory()) {
                    target.mkdirs();

                } else {
                    // If the entry is a file or the file's parent directory
                    // doesn't exist, create it
                    File fd = target.getParentFile();
                    // An archive may list a file without a separate entry for its folder, so the
                    // parent is created here before writing.
                    if (fd != null && !fd.exists()) {
                        fd.mkdirs();
                    }

                    // Set up the output stream and output the file
                    FileOutputStream fos = new FileOutputStream(target);
                    // read returns -1 at the end of the current entry, not the end of the whole
                    // archive.
                    while ((size = zis.read(data)) != -1) {
                        fos.write(data, 0, size);
                    }
                    fos.close();
                    zis.closeEntry();
                }
            }
            // Close the file
            zis.close();
            // Set only after every entry has been read without an exception.
            unzipped = true;

        } catch (IOException e) {
            unzipped = false;
            e.printStackTrace();
        }

        return unzipped;
    }

    /**
     * Resolves a zip entry name against the output folder, requiring it to stay inside that folder.
     */
    private File resolveEntry(File baseDir, String entryName) throws IOException {
        // Both paths are made canonical, so ".." parts and symbolic links are resolved before the
        // comparison.
        File target = new File(baseDir, entryName);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Adding the separator stops a sibling folder with the same prefix from passing. With base
        // /files, an entry "a/b.htm" gives /files/a/b.htm and passes, "../x" gives /x and fails,
        // and /files2/x also fails. An entry that resolves to the folder itself is allowed.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target folder: " + entryName);
        }
        return target;
    }

    /**
     * Sets up the left and right buttons depending on whether the agency is free or password protected.
     */
    private void setButtons(){

        // Any password other than the two cases below keeps this default of 1, the
        // password-protected path.
        int bCode = 1;

        leftButton = findViewById(R.id.left_button);
        rightButton = findViewById(R.id.right_button);
        // Placeholder text that is replaced or hidden by whichever branch below runs.
        leftButton.setText("Left Button");
        rightButton.setText("Right Button");

        // "0000" marks a free agency. Empty text and any other value take the password path.
        switch (password) {
            case "":
                bCode = 1;
                break;
            case "0000":
                bCode = 0;
                break;
        }


        switch (bCode){
            // Free Agency
            case 0:
                authorizeDownload();
                break;
            // Password Protected Agency.  Need to check for password first
            case 1:
                // Check to see if protocols are already on the device
                if(areProtocolsOnDevice()){
                    // Good to go
                    authorizeDownload();
                }else{

                    // The user has to enter the password.
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setText("Enter Password");
                    rightButton.setVisibility(View.INVISIBLE);
                    // Made unclickable as well as invisible, so only the password button responds.
                    rightButton.setClickable(false);

                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getPassword();
                        }
                    });
                }
                break;

            default:
                break;
        }

    }

    /**
     * Shows the download button and hides the password button.
     */
    private void authorizeDownload(){

        // Also called from the password dialog after a correct entry. It swaps which button is
        // shown and replaces any earlier right-button listener.
        rightButton.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setText("Download");

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadFile();
            }
        });
    }

    /**
     * Asks the user for the agency password and authorizes the download if it matches.
     */
    private void getPassword(){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle("Password Required");
        dialogBuilder.setMessage("Enter you agency password");

        // The dialog body is a single text field built in code and centred in both directions.
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setGravity(Gravity.CENTER_HORIZONTAL |  Gravity.CENTER_VERTICAL);
        dialogBuilder.setView(input);
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String enteredPassword = input.getText().toString();
                // Compared against the password field, which for agencies with an id holds the
                // word set in onCreate. A wrong entry only shows a toast, and the Enter Password
                // button stays for another try.
                if(enteredPassword.equals(password)){
                    authorizeDownload();
                }
                else{
                    Toast toast = Toast.makeText(getApplicationContext(),
                            "The password you entered is incorrect.  Please check your password and try again.", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }).show();
    }

    /**
     * @return true if this agency is already stored on the device
     */
    private boolean areProtocolsOnDevice(){

        // The map's keys are agency names, since DownloadHelper.onPostExecute stores each agency
        // as name to folder.
        HashMap<String, String> agencies = new Helper().getAvailableAgencies(this);


        Iterator<String> names = agencies.keySet().iterator();
        while (names.hasNext()) {
            String currentName = names.next().toString();
            // The name must match exactly, including case.
            if(currentName.equals(name)) {
               return true;
            }
        }
        return false;
    }

    // Utility functions
    private Integer getCurrentPosition() {
        return currentPosition;
    }

    private void setCurrentPosition(Integer currentPosition) {
        this.currentPosition = currentPosition;
    }

    private void setFileList(ArrayList fileList) {
        // Copies each element into a new list, so this field does not share a list object with
        // LoadPreview's list. It is called from doInBackground, on a worker thread.
        this.fileList = new ArrayList(fileList.size());
        for (int i = 0; i < fileList.size(); i++) {
            this.fileList.add(fileList.get(i));
        }
    }

    private void updatePreviewWindow() {
        WebView wv = findViewById(R.id.sampleView);

        if(!this.fileList.isEmpty()) {
            // The URL is the server path with "Agencies" replaced by "Examples", then the archive
            // name without ".zip", then the current file name. For example, file "County.zip" and
            // entry "p1.htm" give .../Examples/County/p1.htm.
            String path = getString(R.string.server_path).toString().replace("Agencies", "Examples") + File.separator + file.replace(".zip", "") + File.separator + fileList.get(getCurrentPosition()).toString();
            wv.loadUrl(path);
        }
    }







    private void downloadFile() {

        // The archive is saved under its bare name in the files directory, where unzip(file) looks
        // for it later.
        String  url = getString(R.string.server_path) + "/" + file;
        String  outPath = (this.getFilesDir() + "/" + file);
        new DownloadHelper().execute(url,outPath);

        // After this, everything else should happen in onPostExecute()
    }

    /////////////////////////////////////////////////////
    // ***********  ASYNC TASKS  *****
    /////////////////////////////////////////////////////
    private class LoadPreview extends AsyncTask<String, Boolean, Boolean> {



        /**
         * Filled in doInBackground and then copied into the activity's fileList.
         */
        ArrayList aList;


        public LoadPreview(){
            super();
            aList = new ArrayList(1);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... names) {

            //need to parse the plain text file from the server path location
            String pathLoc = getString(R.string.server_path).replace("Agencies", "") + "Examples" + File.separator + file.replace(".zip", "");
            try {
                // One name per line is expected, and commas are stripped from each line. For
                // example, "p1.htm," becomes "p1.htm".
                URL fileExtract = new URL(pathLoc + File.separator + "DemoFileList.txt");
                try (BufferedReader in = new BufferedReader(new InputStreamReader(fileExtract.openStream()))) {
                    String inputLine;
                    while ((inputLine = in.readLine()) != null)
                        aList.add(inputLine.replace(",", ""));
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //remove any PDF files from the list
            for (int i = aList.size() - 1; i >= 0; i--) {
                // Any name containing ".pdf" anywhere is dropped. The match is case-sensitive.
                if (aList.get(i).toString().contains(".pdf"))
                    aList.remove(i);
            }

            setFileList(aList);

            // The result is always true, and onPostExecute does not read it.
            return true;

        }


        @Override
        protected void onPostExecute(Boolean result) {

            Button prevButton = findViewById(R.id.prev_button);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wraps from the first entry to the last; with 3 files the position goes 0 to
                    // 2. On an empty list it becomes -1, but updatePreviewWindow loads nothing
                    // while the list is empty.
                    if (getCurrentPosition() == 0)
                        setCurrentPosition(fileList.size() - 1);
                    else
                        setCurrentPosition(getCurrentPosition() - 1);

                    updatePreviewWindow();
                }
            });


            Button nextButton = findViewById(R.id.next_button);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wraps from the last entry back to the first; with 3 files the position goes
                    // 2 to 0.
                    if (getCurrentPosition() == fileList.size() - 1)
                        setCurrentPosition(0);
                    else
                        setCurrentPosition(getCurrentPosition() + 1);

                    updatePreviewWindow();
                }
            });


            // Shows the entry at the current position, 0 unless it has been changed, as soon as
            // the list arrives.
            updatePreviewWindow();

        }
    }




    /**
     * The progress dialog lives in an activity field, so this task and the activity share it.
     */
    class DownloadHelper extends AsyncTask<String, Integer, String> implements ConnectionReceiver.ConnectionReceiverListener {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(ShowAgencyActivity.this);
            progressDialog.setTitle("EMS Guidebook");
            progressDialog.setMessage("Downloading agency protocols.  Please wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The dialog cannot be dismissed by the user. It reports progress from 0 to 100 and
            // closes only in onPostExecute.
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.show();

            // Registers this task as the connection listener on the application-wide instance, so
            // onNetworkConnectionChanged below can close the screen.
            EMSGuidebook.getInstance().setConnectionListener(this);
        }

        @Override
        protected String doInBackground(String... params) {

            int count;

            String fileName = params[1];
            try {
                URL url = new URL(params[0]);
                Log.i("FILE_NAME", "File name is " + fileName);
                Log.i("FILE_URLLINK", "File URL is " + url);
                URLConnection conexion = url.openConnection();
                conexion.connect();


                // This first connection is used only for the content length, which is -1 when the
                // server does not send one. The data itself is read through the second stream
                // opened by url.openStream.
                int lenghtOfFile = conexion.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(fileName);
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;

                    // an unknown length (-1) or 0 shows no progress
                    if (lenghtOfFile > 0) {
                        // total is a long, so total * 100 does not overflow for large files. For
                        // example, 512000 of 1024000 bytes gives 50.
                        publishProgress((int) (total * 100 / lenghtOfFile));
                    }
                    output.write(data, 0, count);
                }
                output.flush();

                //close streams
                output.close();
                input.close();
                // Returns the output path that onPostExecute deletes once the archive has been
                // extracted.
                return fileName;

            } catch (FileNotFoundException e) {
                // All four caught types are IOException subclasses, and each is only logged.
                e.printStackTrace();
            } catch (OptionalDataException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // null tells onPostExecute that the download failed
            return null;

        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread with the percentage published above.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(values[0]);
        }


        @Override
        protected void onPostExecute(String zipFileName) {


            // Extract the zip file. A failed download or extraction records nothing, removes the
            // archive and closes the screen with a message, as a lost connection does.
            if (zipFileName == null || !unzip(file)) {
                // Deleting the archive means a retry starts from a fresh download.
                new File(getFilesDir(), file).delete();
                progressDialog.dismiss();
                Toast.makeText(context, "The agency protocols could not be downloaded.  Please check your connection and try again.", Toast.LENGTH_LONG).show();
                // A result of 3 is ignored by ShowProtocolListActivity, which stays open and
                // fetches its list again when resumed.
                setResult(3);
                finish();
                return;
            }

            // Stores the name and directory in the shared preferences
            HashMap<String,String> theList = helper.getAvailableAgencies(context);
            // The value is the archive name without ".zip", for example "County.zip" becomes
            // "County". ToolsActivity joins this value onto the files directory to find the
            // agency's folder.
            theList.put(name,file.replace(".zip",""));
            helper.saveAvailableAgencies(context, theList);


            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            // The key is built from the agency name, so each agency keeps its own time of last
            // download.
            prefs.putLong(name+"LastUpdateMillis", System.currentTimeMillis());
            // Makes this agency the active one, which ToolsActivity reads to pick a background
            // image.
            prefs.putString("ActiveAgency",name);
            // commit writes the preferences before returning, so they are stored before the screen
            // finishes.
            prefs.commit();

            // Delete the zip file
            File file = new File(zipFileName);
            file.delete();

            progressDialog.dismiss();

            // Result 5 makes ShowProtocolListActivity finish with 5 too.
            setResult(5);
            // The processes are complete.  Close up shop
            finish();
        }

        @Override
        public void onNetworkConnectionChanged(boolean isConnected) {

            // Only a lost connection is acted on. A returned connection does nothing.
            if(!isConnected){
                // We no longer have an internet connection
                Toast toast = Toast.makeText(context, "Your device is no longer connected to the internet.  Please check your connection and try again.", Toast.LENGTH_LONG);
                toast.show();
                setResult(3);
                finish();
            }
        }
    }
}
