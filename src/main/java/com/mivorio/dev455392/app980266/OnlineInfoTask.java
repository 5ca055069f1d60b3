/*
 * Fetches a stream server's 7.html status page in the background, strips its tags and parses the
 * seven comma-separated fields into an AudioResult for the listener. A lookup that fails goes
 * through failed, which records the uri and an error code and returns the empty result.
 * onPostExecute then reports that error before the inherited handler delivers the result, so the
 * listener hears onError followed by onResult.
 */
package com.mivorio.dev455392.app980266;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's Shoutcast status page, &lt;stream url&gt;/7.html, whose body is
 * "current listeners,stream status,peak,max,unique listeners,bitrate,song title"
 */
public class OnlineInfoTask extends InfoTask<String> {
    /**
     * Hears the result of a lookup
     */
    public interface ResultListener {
        void onResult(AudioResult result);

        /**
         * @param uri the stream that failed
         * @param code -1 when the server gave no valid answer, -3 when the answer was unreadable
         */
        void onError(String uri, int code);
    }

    /**
     * Stays null unless a lookup fails; a non-null value makes onPostExecute call onError.
     */
    private String failedUri;
    private int errorCode;

    public OnlineInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(String... uris) {
        String uri = uris[0];
        String body;
        try {
            String base = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // A non-200 answer and, below, any I/O error both map to code -1.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return failed(uri, -1);
                }
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                }
                body = text.toString();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return failed(uri, -1);
        }
        // The limit of 7 keeps commas in the song title inside the last field, e.g.
        // "5,1,9,100,4,128,Song, Part 2" gives the title "Song, Part 2".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, or a non-numeric count below, is code -3.
        if (fields.length < 7) {
            return failed(uri, -3);
        }
        try {
            AudioResult result = new AudioResult(fields[6].trim());
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException e) {
            return failed(uri, -3);
        }
    }

    private AudioResult failed(String uri, int code) {
        failedUri = uri;
        errorCode = code;
        return AudioResult.empty();
    }

    /**
     * A failure is reported first, then the empty result so the dialog still opens
     */
    @Override
    protected void onPostExecute(AudioResult result) {
        // The failure fields were set by failed on the background thread before this call.
        if (failedUri != null) {
            listener.onError(failedUri, errorCode);
        }
        super.onPostExecute(result);
    }
}
