/*
 * Runs the protocols section: on each resume it may update the active agency's protocols, and it
 * then opens that agency's main menu. When Helper reports the device online and due for a check, a
 * pending TimeToUpdate flag in shared preferences leads either to an automatic download or to a
 * Download/Later/Ignore prompt; in every other case it goes straight to loadProtocols.
 * updateAgency starts DownloadHelper, which fetches the agency zip into the files directory,
 * unzips it there and calls loadProtocols again. loadProtocols runs a chain of optional dialogs,
 * first a stored server message and then the agency's AgencyMessage.txt, before loadTheMenu starts
 * MenuActivity. A result from any child started with request code 1 is passed up to this
 * activity's caller, and this activity then finishes.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;

public class ProtocolActivity extends AppCompatActivity {

    /**
     * Root folder of the active agency under the files directory. loadProtocols sets it and
     * checkAgencyMessage reads it, so it stays empty until loadProtocols has run.
     */
    String agencyRootDir = "";
    JSONArray jsonArray;
    /**
     * Created in DownloadHelper.onPreExecute and dismissed in its onPostExecute; progress updates
     * write to it in between.
     */
    ProgressDialog progressDialog;
    /**
     * Bare archive name, set by updateAgency and read by DownloadHelper.onPostExecute to unzip and
     * delete the download; e.g. an agency directory named North gives North.zip.
     */
    String file;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        // The caller receives 2 unless an update (1), a back press (RESULT_CANCELED) or a
        // forwarded child result replaces it.
        setResult(2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch delivered to this same instance resets the result to the same default.
        setResult(2);
    }

    @Override
    public void onResume () {
        super.onResume();
        // Kept for the Ignore handler, where this refers to the listener, not the activity.
        final ProtocolActivity context = this;
        Helper helper = new Helper();
        if (helper.isOnline(this)) {
            if (helper.timeForAnotherCheck(this)) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Starts Helper's update check; the TimeToUpdate value read on the next line
                // decides whether an update is offered on this pass.
                helper.setUpdateVariable(this);
                Boolean updateAvailable = sharedPreferences.getBoolean("TimeToUpdate", false);
                if (updateAvailable) {
                    // The flag is cleared before the user chooses. The check started above may set
                    // it again while the prompt is open, so Download and Ignore clear it once more
                    // when they stamp the update time; after Later, that check offers it again.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("TimeToUpdate", false);
                    editor.apply();
                    Boolean autoUpdateStatus = helper.isAutoUpdateOn(this);

                    // With auto update on, no prompt is shown; loadProtocols then runs from
                    // DownloadHelper.onPostExecute, not from here.
                    if (autoUpdateStatus) {
                        updateAgency();
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("Updates Are Available")
                                .setMessage("Updates are available for your current protocols.  You can download them now, download them later, or ignore this update")
                                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        updateAgency();
                                    }
                                })
                                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Later writes nothing and only loads the protocols
                                        // already on disk.
                                        loadProtocols();
                                    }
                                })
                                .setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                        Helper helper = new Helper();
                                        String agencyName = helper.getActiveAgency(context);
                                        // Ignore stamps a per-agency key, e.g. agency "North"
                                        // writes "NorthLastUpdateMillis", and clears the flag,
                                        // as updateAgency does.
                                        editor.putLong(agencyName + "LastUpdateMillis", System.currentTimeMillis());
                                        editor.putBoolean("TimeToUpdate", false);
                                        editor.apply();
                                        loadProtocols();
                                    }
                                })
                                .show();
                    }
                } else {
                    loadProtocols();
                }
            } else {
                loadProtocols();
            }
        } else {
            loadProtocols();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar.
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_protocols:
                // Each section starts with request code 1, so whatever it returns is forwarded by
                // onActivityResult, and this activity closes.
                Intent protocolIntent = new Intent(this, ProtocolActivity.class);
                startActivityForResult(protocolIntent,1);
                return true;
            case R.id.action_meds:
                Intent medsIntent = new Intent(this, MedicationsActivity.class);
                startActivityForResult(medsIntent,1);
                return true;
            case R.id.action_refs:
                Intent referencesIntent = new Intent(this, ReferenceActivity.class);
                startActivityForResult(referencesIntent,1);
                return true;
            case R.id.action_tools:
                Intent toolsIntent = new Intent(this, ToolsActivity.class);
                startActivityForResult(toolsIntent,1);
                return true;
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent,1);
                return true;
            default:
                break;
        }
        // Items that match no case are still reported as handled.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is forwarded; MenuActivity and every options menu target use it.
        if (requestCode == 1) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
        }
        // super still runs after finish(), so the framework's own back handling also sees the key.
        return super.onKeyDown(keyCode, event);
    }

    public void updateAgency() {
        Helper helper = new Helper();
        String agencyName = helper.getActiveAgency(this);
        HashMap<String,String> agencies = helper.getAvailableAgencies(this);
        // The agency map turns the active agency's name into its directory name, and the archive
        // on the server carries that name plus .zip.
        String serverFilename = agencies.get(agencyName).toString() + ".zip";
        file = serverFilename;
        // e.g. directory North is fetched from <server_path>/North.zip and saved as
        // <files>/North.zip.
        String fileToGet= getString(R.string.server_path) + "/" + serverFilename;
        String newFileDir = getFilesDir() + "/" + serverFilename;
        new ProtocolActivity.DownloadHelper().execute(fileToGet, newFileDir);
        // The update time is stamped as soon as the download is started, not when it completes,
        // and the flag that a running check may have set again is cleared. commit writes
        // synchronously.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putLong(agencyName + "LastUpdateMillis", System.currentTimeMillis());
        editor.putBoolean("TimeToUpdate", false);
        editor.commit();
    }

    /**
     * Params are [0] the remote URL and [1] the local path. The result passed to onPostExecute is
     * the local path, or null when the download failed.
     */
    class DownloadHelper extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(ProtocolActivity.this);
            progressDialog.setTitle("EMS Guidebook");
            progressDialog.setMessage("Downloading agency protocols.  Please wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... aurl) {
            String newFilename = aurl[1];
            try {
                URL url = new URL(aurl[0]);
                Log.i("FILE_NAME", "File name is " + newFilename);
                Log.i("FILE_URLLINK", "File URL is " + url);
                URLConnection connection = url.openConnection();
                connection.connect();
                // Body length as the server reports it, or -1 when unknown.
                int fileLength = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream());
                // Overwrites any earlier archive of the same name in the files directory.
                OutputStream output = new FileOutputStream(newFilename);
                byte data[] = new byte[1024];
                long total=0;
                int count;
                while((count=input.read(data))!=-1) {
                    total+=count;
                    // Percent of bytes received, e.g. 512 of 2048 bytes gives 25. total is a long,
                    // so total*100 does not overflow int on large files. An unknown length
                    // (-1) or 0 shows no progress.
                    if (fileLength > 0) {
                        publishProgress((int)((total*100)/fileLength));
                    }
                    output.write(data,0,count);
                }
                output.flush();
                output.close();
                input.close();
                // Reached only after every byte is written and both streams are closed.
                return newFilename;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (OptionalDataException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // null after a caught exception, so onPostExecute reports the failure.
            return null;
        }

        protected void onProgressUpdate(Integer... progress){
            super.onProgressUpdate(progress);
            // Values are percentages from 0 to 100, which matches the max set in onPreExecute.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }

        /**
         * Unzips using the bare name kept in `file`, deletes the archive, and reloads. Result 1
         * tells the caller that an update ran. A failed download or unzip sets no result, flags
         * the update again so it is offered later, and says so.
         */
        protected void onPostExecute(String filename) {
            // With a null filename, unzip is never called, so a partly written archive is not
            // extracted.
            boolean updated = filename != null && unzip(file);
            // The archive is deleted whether or not the update succeeded; the extracted files
            // stay.
            File fileToDelete = new File(getFilesDir(), file);
            fileToDelete.delete();
            progressDialog.dismiss();
            if (updated) {
                setResult(1);
            } else {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ProtocolActivity.this).edit();
                editor.putBoolean("TimeToUpdate", true);
                editor.commit();
                Toast.makeText(ProtocolActivity.this, "The protocol update could not be downloaded.  It will be offered again later.", Toast.LENGTH_LONG).show();
            }
            // Runs in both cases, so the menu opens with the new protocols or with the ones
            // already on disk.
            loadProtocols();
        }
    }

    /**
     * Extracts each entry of <files>/<name> straight into the files directory. For loadProtocols
     * to find the menu, entries must therefore start with the agency folder, e.g.
     * North/menus/MainMenu.json. Returns false on any IOException, including an entry rejected by
     * resolveZipEntry; entries written before the failure stay on disk.
     */
    private boolean unzip (String fileToUnzip) {
        String zippedFile = getFilesDir() + "/" + fileToUnzip;
        String unzipDirectory = getFilesDir() + "/";
        try {
            FileInputStream fis = new FileInputStream(zippedFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            byte[] buffer = new byte[1024];
            int length;
            ZipEntry checkEntry;
            while((checkEntry = zis.getNextEntry())!=null) {
                String subFilename = checkEntry.getName();
                File entryFile = resolveZipEntry(new File(unzipDirectory), subFilename);
                if(checkEntry.isDirectory()) {
                    entryFile.mkdirs();
                } else {
                    // An existing file at the same path is overwritten, which is how an update
                    // replaces older protocol files.
                    FileOutputStream fos = new FileOutputStream(entryFile);
                    // read returns -1 at the end of the current entry, not at the end of the whole
                    // archive.
                    while((length = zis.read(buffer)) != -1){
                        fos.write(buffer, 0, length);
                    }
                    fos.close();
                    zis.closeEntry();
                }
            }
            zis.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rejects any entry whose canonical path leaves baseDir. With base /files, the entry
     * menus/a.json resolves to /files/menus/a.json and passes, while ../a.json resolves to /a.json
     * and throws. The trailing separator keeps a sibling such as /files2/a.json from matching the
     * prefix /files.
     */
    private File resolveZipEntry(File baseDir, String entryName) throws IOException {
        File target = new File(baseDir, entryName);
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Zip entry is outside the target directory: " + entryName);
        }
        return target;
    }

    /**
     * With an empty active agency it does nothing, so no menu opens. Otherwise it points
     * agencyRootDir at the agency's directory and runs the message chain, which opens the menu
     * either directly or from a dialog button.
     */
    public void loadProtocols() {
        Helper helper = new Helper();
        String activeAgency = helper.getActiveAgency(this);
        jsonArray = null;

        if (!activeAgency.equals("")) {
            HashMap<String,String> agencyHashmap = helper.getAvailableAgencies(this);
            String agencyDirectory = agencyHashmap.get(activeAgency);
            // Must be set before the message checks, because checkAgencyMessage builds its file
            // path from this field.
            agencyRootDir = getFilesDir().toString() + File.separator + agencyDirectory;
            String menuPath = agencyRootDir + File.separator + "menus" + File.separator + "MainMenu.json";
            // True means a server message dialog is showing, and its buttons continue the chain.
            // checkAgencyMessage opens the menu itself in each of its branches and returns true.
            if (!checkServerMessage(this, activeAgency, menuPath)) {
                if (!checkAgencyMessage(this, activeAgency, menuPath)) {
                    loadTheMenu(activeAgency, menuPath);
                }
            }
        }
    }

    /**
     * Request code 1 makes the menu's result pass through onActivityResult to this activity's
     * caller.
     */
    void loadTheMenu (String activeAgency, String menuPath) {
        final Intent intent = new Intent(this, MenuActivity.class);
        intent.putExtra("MENU_TITLE", activeAgency);
        intent.putExtra("PATH_TO_MENU", menuPath);
        intent.putExtra("CURRENT_STACK", "Protocols");
        startActivityForResult(intent,1);
    }

    /**
     * Returns true only when a pending server message is shown; the dialog's buttons then move on
     * to the agency message. With no message pending, it starts DownloadServerMessage and returns
     * false; whatever that download stores is seen only on a later call.
     */
    Boolean checkServerMessage (final Context context, final String activeAgency,
                                final String menuPath) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        final String serverMessage = sharedPref.getString("ServerMessage","");
        if (!serverMessage.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Server Message")
                    .setMessage(serverMessage)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK records the message as seen and clears it, so it is not shown
                            // again. IGNORE leaves it pending, so it shows again on the next load.
                            addMessageToList(serverMessage);
                            checkAgencyMessage(context, activeAgency, menuPath);
                            return;
                        }
                    })
                    .setNegativeButton("IGNORE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            checkAgencyMessage(context, activeAgency, menuPath);
                            return;
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            // when dismissed, check the agency message
            return true;
        } else {
            // Every "/Agencies" is removed from the server path before the message file name is
            // appended, so the message file sits one level above the agency archives.
            String urlToDownload = getString(R.string.server_path).replace("/Agencies","") + File.separator + getString(R.string.server_message_file);
            new ProtocolActivity.DownloadServerMessage().execute(urlToDownload);
            return false;
        }
    }

    /**
     * Only the latest message is kept; LastMessage lets DownloadServerMessage skip a message that
     * was already acknowledged.
     */
    private void addMessageToList(final String lastMessage) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("LastMessage", lastMessage);
        editor.remove("ServerMessage");
        editor.apply();
    }

    /**
     * A non-empty AgencyMessage.txt is shown, and the menu opens on OK. A missing, empty or
     * unreadable file opens the menu at once. It returns true in every case.
     */
    private Boolean checkAgencyMessage (Context context, final String activeAgency, final String menuPath) {
        String messageFile = agencyRootDir + File.separator + "AgencyMessage.txt";
        File file = new File(messageFile);
        if (file.exists()) {
            StringBuilder contents = new StringBuilder();
            BufferedReader br;
            String message = "";
            try {
                br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    contents.append(line);
                    // The newline is added back because readLine strips it; a one-line file
                    // becomes "text\n".
                    contents.append("\n");
                }
                br.close();
                message = contents.toString();
            } catch (IOException e) {
                // couldn't read the file, nothing to show
            }
            if (!message.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Agency Message")
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                loadTheMenu(activeAgency, menuPath);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // nothing read, no message to show
                loadTheMenu(activeAgency, menuPath);
            }
        } else {
            loadTheMenu(activeAgency, menuPath);
        }
        return true;
    }

    /**
     * Fetches only the first line of the server message file. It stores that line as ServerMessage
     * when it differs from LastMessage, so checkServerMessage shows it on a later load. A failed
     * fetch leaves the preferences unchanged.
     */
    class DownloadServerMessage extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String urlToDownload = params[0];
            URL url = null;
            BufferedReader bufferedReader = null;

            try {
                url = new URL(urlToDownload);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));
                String currentLine = bufferedReader.readLine();
                bufferedReader.close();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String lastMessage = sharedPref.getString("LastMessage","");
                // e.g. with LastMessage "Welcome", a served "Welcome" stores nothing and a served
                // "Maintenance" is stored; an empty file reads as null and stores nothing.
                if (currentLine != null && !currentLine.equals(lastMessage)) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("ServerMessage", currentLine);
                    editor.apply();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }
}
