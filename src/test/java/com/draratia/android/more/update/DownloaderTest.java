/*
 * Tests a resumable file downloader against two local routes: one serves a fixed 1000-byte file
 * with an ETag and honours a ranged request only when If-Range matches, the other stalls after its
 * first 1000 bytes. An UpdateHelper holds the size, ETag and progress the downloader records. The
 * tests cover a full download, resuming from a partial file, starting over when the stored ETag
 * differs, and cancelling a stalled transfer.
 */
package com.draratia.android.more.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.util.LocalHttpServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final String ETAG = "\"v1\"";
    private final byte[] mContent = new byte[1000];
    /**
     * Records each Range the server honoured; copy-on-write because handlers run on server threads
     * while the test reads it.
     */
    private final List<String> mRanges = new CopyOnWriteArrayList<String>();
    /**
     * Holds the stalling route open; tearDown releases it so the server can stop.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private LocalHttpServer mServer;
    private UpdateHelper mHelper;
    private File mDest;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < mContent.length; i++) {
            // Byte i holds i mod 256, so any misplaced chunk changes the file contents.
            mContent[i] = (byte) i;
        }
        mServer = new LocalHttpServer();
        // Serves mContent with an etag and honours a Range whose If-Range matches it.
        mServer.handle("/apk", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String range = ex.getRequestHeaders().getFirst("Range");
                ex.getResponseHeaders().add("ETag", ETAG);
                if (range != null && ETAG.equals(ex.getRequestHeaders().getFirst("If-Range"))) {
                    mRanges.add(range);
                    // Parses an open range such as "bytes=400-" by dropping the prefix and the
                    // trailing dash, giving 400.
                    int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                    ex.getResponseHeaders().add("Content-Range",
                            "bytes " + from + "-" + (mContent.length - 1) + "/" + mContent.length);
                    LocalHttpServer.send(ex, 206, Arrays.copyOfRange(mContent, from, mContent.length));
                } else {
                    LocalHttpServer.send(ex, 200, mContent);
                }
            }
        });
        // Announces a large file, sends its first bytes and then stalls.
        mServer.handle("/slow", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // Announces 1000000 bytes but sends only 1000, leaving the client blocked waiting
                // for the rest.
                ex.sendResponseHeaders(200, 1000000);
                OutputStream out = ex.getResponseBody();
                out.write(new byte[1000]);
                out.flush();
                try {
                    mRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                // Closes the exchange without sending the remaining bytes.
                ex.close();
            }
        });
        final Context ctx = RuntimeEnvironment.getApplication();
        mHelper = new UpdateHelper(new AppContext() {
            public Context getContext() { return ctx; }
            public String getStringAppName() { return "test"; }
            public void log(String tag, String msg) { }
            public String getAppName() { return "test"; }
            public String getVersion() { return "1"; }
        }, 0);
        mDest = new File(ctx.getCacheDir(), "update.apk.part");
        // Removes a partial file left by an earlier run.
        mDest.delete();
    }

    @After
    public void tearDown() {
        mRelease.countDown();
        mServer.stop();
    }

    @Test
    public void downloadsResumesByEtagAndStartsOverWhenTheFileChanged() throws IOException {
        assertTrue(new Downloader(mHelper, null).downloadFile(mServer.url("/apk"), mDest.getPath()));
        assertArrayEquals(mContent, Files.readAllBytes(mDest.toPath()));
        // The completed download's size and ETag are stored in the helper, which the resume below
        // relies on.
        assertEquals(1000, mHelper.mDownloadSize);
        assertEquals(ETAG, mHelper.mDownloadEtag);
        DownloadInfo progress = new DownloadInfo();
        mHelper.getProgress(progress);
        assertEquals(1000, progress.byteSoFar);
        assertEquals(1000, progress.contentLength);

        // An earlier run stopped after 400 bytes of the same file.
        Files.write(mDest.toPath(), Arrays.copyOf(mContent, 400));
        assertTrue(new Downloader(mHelper, null).downloadFile(mServer.url("/apk"), mDest.getPath()));
        // Exactly one ranged request was made, starting at the 400 bytes already on disk.
        assertEquals(Arrays.asList("bytes=400-"), mRanges);
        assertArrayEquals(mContent, Files.readAllBytes(mDest.toPath()));

        // The partial file belongs to another version of the file: the server sends it whole.
        Files.write(mDest.toPath(), Arrays.copyOf(mContent, 400));
        // The stored ETag no longer matches, so the server ignores the Range and sends the whole
        // file with 200; the downloader must replace the 400 bytes rather than append to them.
        mHelper.saveDownloadInfo(1000, "\"v0\"");
        assertTrue(new Downloader(mHelper, null).downloadFile(mServer.url("/apk"), mDest.getPath()));
        // Still one: no new ranged request was honoured.
        assertEquals(1, mRanges.size());
        assertArrayEquals(mContent, Files.readAllBytes(mDest.toPath()));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final Downloader downloader = new Downloader(mHelper, null);
        // An array so the thread can store its result; it starts true so a false proves
        // downloadFile returned false.
        final boolean[] result = {true};
        Thread t = new Thread() {
            @Override
            public void run() {
                result[0] = downloader.downloadFile(mServer.url("/slow"), mDest.getPath());
            }
        };
        t.start();
        DownloadInfo progress = new DownloadInfo();
        // Polls progress for about five seconds until the 1000 bytes the stalling route sent have
        // been counted.
        for (int i = 0; i < 500 && progress.byteSoFar < 1000; i++) {
            Thread.sleep(10);
            mHelper.getProgress(progress);
        }
        assertEquals(1000, progress.byteSoFar);
        // Cancel comes from another thread while the read is blocked; the download thread must end
        // within three seconds and report failure.
        downloader.cancel();
        t.join(3000);
        assertFalse(t.isAlive());
        assertFalse(result[0]);
    }
}
