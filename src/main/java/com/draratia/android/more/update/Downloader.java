package com.draratia.android.more.update;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Streams one URL to a file for UpdateHelper. A partial file that an earlier run of the same
 * download left (UpdateHelper's saved size and etag) is resumed with a Range request tied to that
 * etag; when the server's file has changed it answers in full and the file starts over.
 */
class Downloader {
    static final String TAG = "Downloader";

    private final UpdateHelper mHelper;
    /**
     * Written by cancel() on another thread, so both fields are volatile.
     */
    private volatile boolean mCanceled = false;
    /**
     * Set only while downloadFile runs, so that cancel() can abort the blocking read.
     */
    private volatile HttpGet mRequest;

    Downloader(UpdateHelper helper, Context ctx) {
        mHelper = helper;
    }

    /**
     * Stops a running downloadFile, which then returns false; the partial file stays for a resume.
     */
    void cancel() {
        mCanceled = true;
        // Copied to a local first, because the finally block may null the field between the check
        // and abort().
        HttpGet request = mRequest;
        if (request != null) {
            request.abort();
        }
    }

    /**
     * Blocking. True when destPath holds the whole file (all of the announced length, or the whole
     * stream when no length was given); false on an HTTP error, a network error or timeout, a file
     * over MAX_APK_SIZE, or cancel.
     */
    boolean downloadFile(String url, String destPath) {
        File file = new File(destPath);
        long have = file.isFile() ? file.length() : 0;
        int savedSize;
        String savedEtag;
        // Read together under the helper's lock, so that size and etag come from the same
        // saveDownloadInfo call.
        synchronized (mHelper) {
            savedSize = mHelper.mDownloadSize;
            savedEtag = mHelper.mDownloadEtag;
        }
        // Resume needs a partial file smaller than the saved size and a non-empty etag. Example:
        // have 300000 of savedSize 1000000 sends "bytes=300000-".
        boolean resume = have > 0 && have < savedSize && savedEtag != null && savedEtag.length() > 0;

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, UpdateHelper.TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(params, UpdateHelper.TIMEOUT);
        DefaultHttpClient client = new DefaultHttpClient(params);
        HttpGet get = new HttpGet(url);
        if (resume) {
            get.addHeader("Range", "bytes=" + have + "-");
            // The server sends 206 only while the etag still matches; otherwise it replies 200
            // with the whole file.
            get.addHeader("If-Range", savedEtag);
        }
        // Published before the cancel check. A cancel before this line is caught by the check, and
        // one after it aborts execute().
        mRequest = get;
        OutputStream out = null;
        try {
            if (mCanceled) {
                return false;
            }
            HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            long total;
            boolean append;
            // A 206 counts only when a range was asked for; the expected total is the full saved
            // size, not the remaining part.
            if (resume && status == HttpStatus.SC_PARTIAL_CONTENT) {
                append = true;
                total = savedSize;
            } else if (status == HttpStatus.SC_OK) {
                append = false;
                // A 200 is the whole file, so the count restarts and the file is overwritten.
                have = 0;
                // An unknown length is -1, which passes the size check; the final check then
                // accepts the whole stream.
                total = entity == null ? 0 : entity.getContentLength();
                if (total > UpdateHelper.MAX_APK_SIZE) {
                    return false;
                }
                Header etag = response.getFirstHeader("ETag");
                // Saved before any bytes are written, so an interrupted download can resume. With
                // no ETag, "" is saved, which disables resume next time.
                mHelper.saveDownloadInfo((int) total, etag == null ? "" : etag.getValue());
            } else {
                Log.w(TAG, "download status " + status);
                return false;
            }
            mHelper.updateProgress((int) have, (int) total);
            if (entity == null) {
                // A reply with no body counts as complete only when no length was announced, or
                // the length was zero.
                return total <= 0;
            }
            InputStream in = entity.getContent();
            out = new FileOutputStream(file, append);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (mCanceled) {
                    return false;
                }
                out.write(buf, 0, n);
                have += n;
                // The count includes resumed bytes, so the limit applies to the whole file.
                if (have > UpdateHelper.MAX_APK_SIZE) {
                    return false;
                }
                mHelper.updateProgress((int) have, (int) total);
            }
            // A stream that ends short of the announced total returns false, and the partial file
            // is kept.
            return !mCanceled && (total < 0 || have == total);
        } catch (IOException e) {
            Log.w(TAG, "download error: " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            mRequest = null;
            // The client is per call; shutdown frees its connections even after abort().
            client.getConnectionManager().shutdown();
        }
    }
}
