package com.mivorio.dev455392.app980266;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress by chunks
 */
public final class HttpDownloader {
    /**
     * Hears the progress of a download
     */
    public interface ProgressListener {
        /**
         * @return bytes between two progress reports
         */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * @param bytesCompleted bytes written so far
         * @return true to stop the download
         */
        boolean onProgress(long bytesCompleted);
    }

    private HttpDownloader() {
    }

    /**
     * Downloads into a part file that becomes the file when complete; a stopped download leaves
     * no file
     * @throws IOException on an HTTP error, an unacceptable MIME type or a failed transfer
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Written beside the target, so an unfinished download never holds the target's name.
        File partFile = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            // Only the media type is compared, lower-cased: "Text/HTML; charset=utf-8" becomes
            // "text/html".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
            }
            // -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            long completed = 0;
            // Starts at -1 so even a zero-byte download gets its final report below.
            long reported = -1;
            long nextReport = listener.getChunkSize();
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    completed += count;
                    // With a 65536-byte chunk, a report comes once 65536 or more bytes have
                    // arrived since the last one.
                    if (completed >= nextReport) {
                        stopped = listener.onProgress(completed);
                        reported = completed;
                        nextReport = completed + listener.getChunkSize();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Final report for bytes written after the last one, unless the listener already
            // stopped the download.
            if (!stopped && reported != completed) {
                stopped = listener.onProgress(completed);
            }
            // Both a stopped download and a failed rename drop the part file; only the failed
            // rename is an error.
            if (stopped || !partFile.renameTo(file)) {
                partFile.delete();
                if (!stopped) {
                    throw new IOException("Unable to write " + file);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
