package com.ixlerel.dev5820.app636799;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a remote file over HTTP.
 */
public final class FileTransfer {
    public interface ProgressCallback {
        /**
         * Bytes between two onProgress calls.
         */
        int getChunkSize();

        /**
         * The length the server gives, 0 if unknown. Called before any onProgress.
         */
        void setTotalBytes(long totalBytes);

        /**
         * @return true to cancel the transfer
         */
        boolean onProgress(long progressBytes);
    }

    private FileTransfer() {
    }

    /**
     * GETs fromUri into toFile. The body is written to a ".part" file beside toFile and renamed
     * only when complete, so a failed or cancelled transfer leaves no partial toFile. A cancel
     * returns normally.
     *
     * @throws IOException when the request fails, the answer is not 2xx, or its content type is
     *                     one of unacceptableMimeTypes (e.g. "text/html", an error page)
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback cb) throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean done = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            cb.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int chunkSize = cb.getChunkSize();

            boolean cancelled = false;
            long progress = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (progress - reported >= chunkSize) {
                        reported = progress;
                        cancelled = cb.onProgress(progress);
                    }
                }
                if (!cancelled && progress > reported) {
                    cancelled = cb.onProgress(progress);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!cancelled) {
                if (!partFile.renameTo(toFile)) {
                    throw new IOException("Unable to write " + toFile);
                }
                done = true;
            }
        } finally {
            if (!done) {
                partFile.delete();
            }
            connection.disconnect();
        }
    }
}
