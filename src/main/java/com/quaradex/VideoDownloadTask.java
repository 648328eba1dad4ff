/*
 * Downloads one video on a background thread into the cache directory, naming the file by the
 * URL's last path segment. The listener gets the saved path on the main thread only after a
 * complete, successful download. doInBackground returns null on success and an error text
 * otherwise. onPostExecute uses that result and the name kept in videoName either to notify the
 * listener or to delete a partial file. Only the first URL passed to execute is used.
 */
package com.quaradex;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoDownloadTask extends AsyncTask<String, Integer, String> {

    private static final String LOG_TAG = VideoDownloadTask.class.getSimpleName() + "_LOG";
    private final File cacheDirectory;
    private final OnVideoCachingCompleteListener listener;
    /**
     * Set in doInBackground after a 200 response; stays null when the request fails before that,
     * which tells onPostExecute that no file was written.
     */
    private String videoName;

    public VideoDownloadTask(File cacheDirectory, OnVideoCachingCompleteListener listener) {
        this.cacheDirectory = cacheDirectory;
        this.listener = listener;
    }

    public interface OnVideoCachingCompleteListener {
        void onComplete(String filePath);
    }

    @Override
    protected String doInBackground(String... urls) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            Log.i(LOG_TAG, "HttpURLConnection made");

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 response ends the task before any file is opened, and its message
                // becomes the error result.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();

            videoName = FileUtils.getVideoNameFromUrl(urls[0]);

            if (!cacheDirectory.exists()) {
                Log.i(LOG_TAG, "cacheDirectory created: " + cacheDirectory.getAbsolutePath());
                cacheDirectory.mkdirs();
            }

            File outputFile = new File(cacheDirectory, videoName);

            Log.i(LOG_TAG, "file created: " + outputFile.getAbsolutePath());

            output = new FileOutputStream(outputFile);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            // Copies in 4096-byte chunks. On cancel the task stops writing and returns, and
            // AsyncTask then calls onCancelled instead of onPostExecute, so the listener is not
            // called.
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any failure becomes a non-null result, which makes onPostExecute delete what was
            // written.
            return e.toString();
        } finally {
            // Both streams are closed on every path, output before input, and close errors are
            // ignored.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // nothing was cached if the download failed before the file name was known
        if (videoName == null) {
            return;
        }
        File outputFile = new File(cacheDirectory, videoName);
        // a failed download is not cached: drop what was written of it
        if (result != null) {
            outputFile.delete();
            return;
        }
        // Reached only with a null result, so the listener gets the path of a fully written file,
        // on the main thread.
        listener.onComplete(outputFile.getAbsolutePath());
    }
}
