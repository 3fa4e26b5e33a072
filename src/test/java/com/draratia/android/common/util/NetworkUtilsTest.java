/*
 * Exercises the POST and image-download helpers against local routes: an echo of the method and
 * raw form body plus a non-ASCII character, a 500 reply, a 100-byte body and a three-byte image.
 * The tests check form encoding, status handling, the response size limit and which failures
 * throw.
 */
package com.draratia.android.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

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

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private LocalHttpServer mServer;

    @Before
    public void setUp() throws IOException {
        mServer = new LocalHttpServer();
        mServer.handle("/echo", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
                // The trailing Chinese character and the UTF-8 content type check that the reply
                // is decoded as UTF-8.
                LocalHttpServer.send(ex, 200, (ex.getRequestMethod() + " " + form + " 好").getBytes(StandardCharsets.UTF_8));
            }
        });
        mServer.reply("/err", 500, "busy".getBytes());
        mServer.reply("/big", 200, new byte[100]);
        mServer.reply("/img", 200, new byte[] {1, 2, 3});
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void executePostSendsUtf8FormAndReturnsOnly200BodiesWithinLimit() throws IOException {
        List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
        form.add(new BasicNameValuePair("city", "北京"));
        form.add(new BasicNameValuePair("offset", "0"));
        // Form values are expected URL-encoded from UTF-8: the two characters become six
        // percent-escaped bytes, and pairs are joined with "&".
        assertEquals("POST city=%E5%8C%97%E4%BA%AC&offset=0 好",
                NetworkUtils.executePost(1024, mServer.url("/echo"), form));
        assertNull(NetworkUtils.executePost(1024, mServer.url("/err"), form));
        // The first argument caps the body size: the 100-byte body with a limit of 99 gives null,
        // with a limit of 100 the whole body.
        assertNull(NetworkUtils.executePost(99, mServer.url("/big"), form));
        assertEquals(100, NetworkUtils.executePost(100, mServer.url("/big"), form).length());
    }

    @Test
    public void networkErrorsAreThrownForRetry() throws IOException {
        try {
            // A refused connection throws IOException, while a non-200 reply returns null.
            NetworkUtils.executePost(1024, LocalHttpServer.closedUrl(), new ArrayList<BasicNameValuePair>());
            fail("no exception");
        } catch (IOException expected) {
        }
    }

    @Test
    public void downLoadImageReturnsBytesAndThrowsOnHttpError() throws IOException {
        assertArrayEquals(new byte[] {1, 2, 3}, NetworkUtils.downLoadImage(mServer.url("/img")));
        try {
            // downLoadImage throws on an HTTP error status instead of returning the body.
            NetworkUtils.downLoadImage(mServer.url("/err"));
            fail("no exception");
        } catch (IOException expected) {
        }
    }
}
