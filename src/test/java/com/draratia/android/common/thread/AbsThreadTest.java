/*
 * Drives the HTTP helpers of an abstract network thread against a local test server, using a
 * subclass whose message building returns null and which treats any content as a success. Each
 * test points the thread at a server path with setUrl and checks the returned body and the status
 * code it records.
 */
package com.draratia.android.common.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.util.LocalHttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbsThreadTest {
    private LocalHttpServer mServer;
    private TestThread mThread;

    static class TestThread extends AbsThread {
        TestThread(AppContext appContext) {
            // Replies are posted through a handler on the main looper.
            super(appContext, new Handler(Looper.getMainLooper()));
        }

        @Override
        protected Message getMessageByContent(String content) {
            return null;
        }

        @Override
        protected boolean isSuccessful(String content) {
            return true;
        }
    }

    @Before
    public void setUp() throws IOException {
        mServer = new LocalHttpServer();
        // Two fixed routes: a JSON body with status 200 and a plain body with status 404.
        mServer.reply("/ok", 200, "{\"message\":\"success\"}".getBytes(StandardCharsets.UTF_8));
        mServer.reply("/missing", 404, "gone".getBytes(StandardCharsets.UTF_8));
        // Minimal AppContext that supplies the Robolectric application and fixed names.
        mThread = new TestThread(new AppContext() {
            public Context getContext() { return RuntimeEnvironment.getApplication(); }
            public String getStringAppName() { return "test"; }
            public void log(String tag, String msg) { }
            public String getAppName() { return "test"; }
            public String getVersion() { return "1"; }
        });
    }

    @After
    public void tearDown() {
        // Stops the server so each test starts with a fresh port and set of routes.
        mServer.stop();
    }

    @Test
    public void executeGetRecordsStatusAndRefusedConnectionAs503() throws IOException {
        mThread.setUrl(mServer.url("/ok"));
        assertEquals("{\"message\":\"success\"}", mThread.executeGet());
        assertEquals(200, mThread.httpCode);

        mThread.setUrl(mServer.url("/missing"));
        // executeGet returns the body even for a 404, leaving the status in httpCode.
        assertEquals("gone", mThread.executeGet());
        assertEquals(404, mThread.httpCode);

        // Nothing listens on this port, so the connection is refused; the test expects a null body
        // and httpCode 503 instead of an exception.
        mThread.setUrl(LocalHttpServer.closedUrl());
        assertNull(mThread.executeGet());
        assertEquals(503, mThread.httpCode);
    }

    @Test
    public void executePostReturnsBodyOnlyOn200() throws IOException {
        List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
        form.add(new BasicNameValuePair("q", "1"));
        mThread.setUrl(mServer.url("/ok"));
        assertEquals("{\"message\":\"success\"}", mThread.executePost(form));
        mThread.setUrl(mServer.url("/missing"));
        // Unlike executeGet, executePost gives null for any non-200 reply.
        assertNull(mThread.executePost(form));
        // An empty URL also gives null rather than an exception.
        mThread.setUrl("");
        assertNull(mThread.executePost(form));
    }
}
