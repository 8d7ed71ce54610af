/*
 * Downloads one URI per queued intent into the file at TO_PATH. It checks the overwrite flag, HTTP
 * status and Content-Type first, then copies in 8 KB chunks and broadcasts each stage with
 * FROM_URI. A CANCEL intent is matched on the main thread against the URI in progress and sets a
 * flag that the copy loop checks between chunks. Intents run one after another on a single worker
 * thread, so only one download is ever in progress.
 */
package com.norvatro.lamchaheb;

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

/**
 * Fetches one URI over HTTP into a file per intent, on a worker thread, and reports DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR with the URI.
 */
public class FileDownloader extends IntentService {
    /**
     * URI of the copy in progress, and whether a CANCEL asked it to stop. Written on the main
     * thread by onStartCommand, read on the worker thread.
     */
    private volatile String downloading = "";
    private volatile boolean cancelled = false;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Extras are copied first and FROM_URI is put last, so the URI given here overrides any
     * FROM_URI inside the extras.
     */
    private void broadcast(String action, String fromUri, Intent extras) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory("android.intent.category.DEFAULT");
        if(extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("com.norvatro.lamchaheb.extra.FROM_URI", fromUri);
        this.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent extras = new Intent();
        extras.putExtra("com.norvatro.lamchaheb.extra.ERROR_MESSAGE", message);
        this.broadcast("com.norvatro.lamchaheb.FileDownloader.broadcast.ERROR", fromUri, extras);
    }

    /**
     * Nothing is kept at TO_PATH unless the whole body arrived: an HTTP error, an unacceptable
     * Content-Type, a failed copy or a cancel leaves no file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was already acted on in onStartCommand, so its queued copy is simply dropped
        // here.
        if(intent == null || "com.norvatro.lamchaheb.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra("com.norvatro.lamchaheb.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.norvatro.lamchaheb.extra.TO_PATH"));
        // An existing file without OVERWRITE fails before any connection is opened.
        if(file.exists() && !intent.getBooleanExtra("com.norvatro.lamchaheb.extra.OVERWRITE", false)) {
            this.broadcastError(fromUri, "File already exists: " + file.getPath());
            return;
        }

        // Resetting the flag keeps a cancel aimed at an earlier download from stopping this one.
        // Setting downloading lets onStartCommand match a CANCEL to this URI.
        this.cancelled = false;
        this.downloading = fromUri;
        HttpURLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, which is an IOException and ends in
            // the catch below.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.norvatro.lamchaheb.extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Sends the request. Only 2xx counts as success, so a 304 broadcasts an error such as
            // "HTTP 304 Not Modified".
            int code = connection.getResponseCode();
            if(code < 200 || code > 299) {
                this.broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.norvatro.lamchaheb.extra.UNACCEPTABLE_MIME_TYPES");
            // Matching is by prefix, so an entry "text/html" rejects "text/html; charset=utf-8",
            // and an entry "audio" rejects every audio type.
            if(contentType != null && unacceptable != null) {
                for(String mimeType : unacceptable) {
                    if(contentType.startsWith(mimeType)) {
                        this.broadcastError(fromUri, "Unacceptable content type: " + contentType);
                        return;
                    }
                }
            }

            // The same extras object is used again for DOWNLOADED, so that broadcast carries
            // TO_PATH too.
            Intent extras = new Intent();
            extras.putExtra("com.norvatro.lamchaheb.extra.TO_PATH", file.getPath());
            this.broadcast("com.norvatro.lamchaheb.FileDownloader.broadcast.DOWNLOADING", fromUri, extras);
            // FileOutputStream truncates an existing file, which is what OVERWRITE allows. Both
            // streams are closed before the cancelled check below.
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the body. The flag is checked once per chunk, so a
                // cancel stops the copy after at most one more chunk.
                for(int n = in.read(buffer); n >= 0 && !this.cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            if(this.cancelled) {
                // The partial file is removed before CANCELLED is sent.
                file.delete();
                this.broadcast("com.norvatro.lamchaheb.FileDownloader.broadcast.CANCELLED", fromUri, null);
            } else {
                // AUTOPLAY is passed through from the request, with false when it is absent.
                extras.putExtra("com.norvatro.lamchaheb.extra.AUTOPLAY", intent.getBooleanExtra("com.norvatro.lamchaheb.extra.AUTOPLAY", false));
                this.broadcast("com.norvatro.lamchaheb.FileDownloader.broadcast.DOWNLOADED", fromUri, extras);
            }
        } catch(IOException e) {
            e.printStackTrace();
            file.delete();
            this.broadcastError(fromUri, e.toString());
        } finally {
            // Also runs after the early returns above, so a CANCEL that arrives late finds no
            // matching URI.
            this.downloading = "";
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * CANCEL is handled here on the main thread, because onHandleIntent would reach it only after
     * the download in progress has finished. It stops only the running copy of its URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.norvatro.lamchaheb.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.norvatro.lamchaheb.extra.FROM_URI");
            if(fromUri != null && fromUri.equals(this.downloading)) {
                this.cancelled = true;
            }
        }
        // The CANCEL intent is still queued through super, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
