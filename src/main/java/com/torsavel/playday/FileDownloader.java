/*
 * Downloads a URI to a path on the IntentService's worker thread, handling requests in the order
 * they were sent. Cancel intents are caught in onStartCommand on the main thread, so they are
 * recorded in cancelTimes while a download is running; the worker checks that map before
 * connecting, after each chunk and after the copy. Each stage is sent as a local broadcast that
 * carries the request's extras: DOWNLOADING, PROGRESS, and then DOWNLOADED, CANCELLED or ERROR.
 * Data goes to a temporary file that is renamed to the target only on success.
 */
package com.torsavel.playday;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads a URI into a file, one download at a time.
 */
public class FileDownloader extends IntentService {
    // a server that stops answering for this long fails the download, so that the next one can start
    static final int TIMEOUT_MILLIS = 10000;

    // time of the last cancel of each URI; downloads requested before it are cancelled
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The name given to the worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel intent still goes to super and into the queue; onHandleIntent ignores it
        // because it has an action.
        if (intent != null && "com.torsavel.playday.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.torsavel.playday.extra.FROM_URI");
            if (fromUri != null) {
                // A cancel without a timestamp uses the current time, so it cancels every request
                // for that URI sent up to now.
                cancelTimes.put(fromUri, intent.getLongExtra("com.torsavel.playday.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent, String fromUri) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request is cancelled if its timestamp is not after the cancel time; for example, a
        // request at 1000 with a cancel at 1500 is cancelled, and a request at 2000 is not. A
        // request without a timestamp counts as 0, so any recorded cancel covers it.
        return cancelTime != null && intent.getLongExtra("com.torsavel.playday.extra.TIMESTAMP", 0) <= cancelTime;
    }

    private void broadcast(String name, Intent intent) {
        AudioCacheSaver.broadcast(this, "com.torsavel.playday.FileDownloader.broadcast." + name, intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are download requests.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.torsavel.playday.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.torsavel.playday.extra.TO_PATH");
        if (fromUri == null || toPath == null) {
            return;
        }
        // Checked before connecting, so a request cancelled while it was queued opens no
        // connection.
        if (isCancelled(intent, fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        File file = new File(toPath);
        // An existing target counts as downloaded unless OVERWRITE is set; no connection is made.
        if (file.exists() && !intent.getBooleanExtra("com.torsavel.playday.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        // The partial data never sits at toPath, so an existing target is replaced only by a
        // complete download.
        File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // The connect and read timeouts fail a stalled server within TIMEOUT_MILLIS.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra("com.torsavel.playday.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torsavel.playday.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared; for example, "text/html;
            // charset=utf-8" is checked as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(fromUri + ": unacceptable content type " + type);
            }
            // -1 when the server sends no length; it is forwarded unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // A cancel during the copy stops it at the next chunk; the check below then
                    // deletes the partial file.
                    if (isCancelled(intent, fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // One PROGRESS broadcast per chunk of up to 8192 bytes, on a copy of the
                    // request so that the extras do not build up on it.
                    broadcast("PROGRESS", new Intent(intent)
                            .putExtra("com.torsavel.playday.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.torsavel.playday.extra.TOTAL_BYTES", total));
                }
            }
            if (isCancelled(intent, fromUri)) {
                tempFile.delete();
                broadcast("CANCELLED", intent);
            } else if (tempFile.renameTo(file)) {
                broadcast("DOWNLOADED", intent);
            } else {
                throw new IOException(toPath + ": unable to rename " + tempFile);
            }
        } catch (IOException e) {
            // Every failure, including HTTP status, content type and rename errors, removes the
            // temporary file before ERROR is sent with the message.
            tempFile.delete();
            broadcast("ERROR", new Intent(intent).putExtra("com.torsavel.playday.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }
}
