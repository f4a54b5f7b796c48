/*
 * Runs a single download on an AsyncTask. The background part copies the URL's stream into a file
 * named after the text following the URL's last slash, inside the given folder. The main-thread
 * part then passes that File to the activity's fileDownloaded, whether or not the copy succeeded.
 */
package com.ixmerix.emsguidebook;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads one file off the main thread into a local folder under the URL's own file name, then
 * hands it to the activity on the main thread, also when the download failed.
 */
public class FileDownloader {

    public void downloadAFile(Context context, final ShowProtocolListActivity activity, String url, String localFolder) {

        class DownloadTask extends AsyncTask<String, Void, File> {

            @Override
            protected File doInBackground(String... params) {
                // params[0] is the URL and params[1] the folder, in the order execute passes them.
                // A URL with no slash gives lastIndexOf -1, so the whole URL becomes the file
                // name.
                File localFile = new File(params[1], params[0].substring(params[0].lastIndexOf('/') + 1));
                try {
                    InputStream input = new BufferedInputStream(new URL(params[0]).openStream());
                    OutputStream output = new FileOutputStream(localFile);
                    byte[] data = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.close();
                    input.close();
                } catch (IOException e) {
                    Log.e("FileDownloader", "Download failed: " + e.toString());
                    // The partly written file is deleted, so the File still returned below names a
                    // path with nothing behind it.
                    localFile.delete();
                }
                return localFile;
            }

            @Override
            protected void onPostExecute(File file) {
                activity.fileDownloaded(file);
            }
        }

        new DownloadTask().execute(url, localFolder);
    }
}
