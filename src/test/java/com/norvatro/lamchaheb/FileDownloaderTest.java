/*
 * Runs real HTTP downloads against a loopback HttpServer: setUp registers four paths that differ
 * in content type, chunk count and pacing, download sends DOWNLOAD to the service and runs the
 * downloader service it starts, and each test waits on cache state or broadcasts. Downloads finish
 * on worker threads, so checks go through Broadcasts.until or await rather than reading state at
 * once.
 */
package com.norvatro.lamchaheb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Downloads through AudioCacheService's DOWNLOAD action from a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String FROM_URI = "com.norvatro.lamchaheb.extra.FROM_URI";

    private final Broadcasts broadcasts = Broadcasts.listen(
            "com.norvatro.lamchaheb.AudioCache.broadcast.DOWNLOADED",
            "com.norvatro.lamchaheb.AudioCache.broadcast.ALREADY_IN_CACHE",
            "com.norvatro.lamchaheb.AudioCache.broadcast.ERROR");
    private HttpServer server;
    private AudioCacheService service;

    /** Serves a body of the given type; 404 for a path it does not know. */
    private void serve(String path, String type, int chunks, long pause) {
        server.createContext(path, exchange -> {
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // Length 0 makes the response chunked, with no size known in advance.
            exchange.sendResponseHeaders(200, 0);
            try(OutputStream out = exchange.getResponseBody()) {
                for(int i = 0; i < chunks; i++) {
                    out.write(body);
                    out.flush();
                    // The pause between chunks paces the body; /slow.mp3 at 200 chunks and 50 ms
                    // takes about ten seconds, long enough for a cancel to land mid-download.
                    Thread.sleep(pause);
                }
            } catch(InterruptedException | IOException e) {
                // the client went away
            }
        });
    }

    private String uri(String path) {
        // The port is read back from the server because it was bound to port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends DOWNLOAD to the service and starts the downloader it asks for. */
    private ServiceController<Service> download(String uri) throws Exception {
        Intent intent = new Intent("com.norvatro.lamchaheb.AudioCache.action.DOWNLOAD");
        intent.putExtra(FROM_URI, uri).putExtra("com.norvatro.lamchaheb.extra.AUTOPLAY", true);
        // DOWNLOAD only records a start of the downloader service, so startNext must run it before
        // any bytes are fetched.
        service.onStartCommand(intent, 0, 1);
        return Broadcasts.startNext();
    }

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow handler run alongside the other requests instead of blocking
        // them.
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/one.mp3", "audio/mpeg", 1, 0);
        serve("/two.mp3", "audio/mpeg", 3, 0);
        serve("/page.mp3", "text/html", 1, 0);
        serve("/slow.mp3", "audio/mpeg", 200, 50);
        server.start();
        // Built without an intent; each test sends its own actions through onStartCommand.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void tracksAreDownloadedIntoTheCache() throws Exception {
        download(uri("/one.mp3"));
        download(uri("/two.mp3"));
        // The two downloads run concurrently and can finish in either order, so the test waits
        // until both are in the cache.
        Broadcasts.until(() -> service.isDownloaded(uri("/one.mp3")) && service.isDownloaded(uri("/two.mp3")));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri("/two.mp3")));
        assertArrayEquals("/one.mp3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(service.getFilePath(uri("/one.mp3"))).toPath()));
        assertArrayEquals("/two.mp3/two.mp3/two.mp3".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(service.getFilePath(uri("/two.mp3"))).toPath()));
        // The first DOWNLOADED may belong to either track, so the expected path is looked up from
        // the URI carried by the broadcast.
        Intent downloaded = broadcasts.await("com.norvatro.lamchaheb.AudioCache.broadcast.DOWNLOADED");
        assertEquals(service.getFilePath(downloaded.getStringExtra(FROM_URI)), downloaded.getStringExtra("com.norvatro.lamchaheb.extra.TO_PATH"));
        // The AUTOPLAY flag passed by download comes back on the DOWNLOADED broadcast.
        assertTrue(downloaded.getBooleanExtra("com.norvatro.lamchaheb.extra.AUTOPLAY", false));

        // Once on disk, a track is not fetched again; an empty URI is refused.
        service.onStartCommand(new Intent("com.norvatro.lamchaheb.AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri("/one.mp3")), 0, 2);
        assertEquals(uri("/one.mp3"), broadcasts.await("com.norvatro.lamchaheb.AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(FROM_URI));
        // No downloader start is recorded for a track that is already cached.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(service.enqueueDownload("", false, false));
    }

    @Test
    public void htmlAndHttpErrorsEndInError() throws Exception {
        // /page.mp3 is served as text/html and /missing.mp3 has no handler, so it gets a 404; both
        // must end in ERROR.
        for(String path : new String[]{"/page.mp3", "/missing.mp3"}) {
            broadcasts.received.clear();
            download(uri(path));
            Intent error = broadcasts.await("com.norvatro.lamchaheb.AudioCache.broadcast.ERROR");
            assertEquals(uri(path), error.getStringExtra("com.norvatro.lamchaheb.extra.FILE"));
            assertTrue(error.getStringExtra("com.norvatro.lamchaheb.extra.ERROR_MESSAGE").length() > 0);
            assertEquals(CacheStatus.ERROR, service.getStatus(uri(path)));
            // The failed download leaves no file at the item's path.
            assertFalse(new File(service.getFilePath(uri(path))).exists());
        }
    }

    @Test
    public void cancelStopsADownloadAndRemovesItsFile() throws Exception {
        ServiceController<Service> downloader = download(uri("/slow.mp3"));
        // Waiting for DOWNLOADING ensures the cancel reaches a transfer that is already in
        // progress.
        Broadcasts.until(() -> service.getStatus(uri("/slow.mp3")) == CacheStatus.DOWNLOADING);
        service.cancelDownload(uri("/slow.mp3"));
        // The intent that cancelDownload started is handed to the running downloader instance with
        // startId 2, not to a new instance, so that it can stop its own transfer.
        downloader.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        Broadcasts.until(() -> service.getStatus(uri("/slow.mp3")) == CacheStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(uri("/slow.mp3"))).exists());
    }
}
