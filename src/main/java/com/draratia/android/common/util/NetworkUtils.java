package com.draratia.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetworkUtils {
	/**
	 * Used for both the connect and the socket read timeout, in milliseconds (20 s).
	 */
	private static final int TIMEOUT = 20 * 1000;

	/**
	 * True when there is an active network that is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * True when the active network is Wi-Fi.
	 */
	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated the same as having no active network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * Posts form as a UTF-8 form body, without following redirects. Returns the body of an HTTP 200
	 * reply (in the charset it declares, else UTF-8); any other status, or a body longer than
	 * maxBytes, gives null. Connect and read timeouts (20 s) and other network errors are thrown,
	 * so callers can retry them.
	 */
	public static String executePost(int maxBytes, String url, List<BasicNameValuePair> form)
			throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(form, HTTP.UTF_8));
		// Redirects are off for POSTs, so a 3xx reply is a non-200 status and gives null.
		DefaultHttpClient client = newClient(false);
		try {
			HttpEntity entity = execute(client, post);
			if (entity == null) {
				return null;
			}
			byte[] body = readLimited(entity, maxBytes);
			if (body == null) {
				return null;
			}
			ContentType type = ContentType.get(entity);
			// Without a declared charset, the body is decoded as UTF-8.
			Charset charset = type == null ? null : type.getCharset();
			return new String(body, charset == null ? Charset.forName(HTTP.UTF_8) : charset);
		} finally {
			// Each call builds its own client, so shutting it down here ends all of its
			// connections.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * The raw bytes of the image at url (redirects followed). A status other than 200 and every
	 * network error or timeout is thrown as an IOException.
	 */
	public static byte[] downLoadImage(String url) throws IOException {
		DefaultHttpClient client = newClient(true);
		try {
			HttpEntity entity = execute(client, new HttpGet(url));
			if (entity == null) {
				throw new IOException("HTTP error for " + url);
			}
			return EntityUtils.toByteArray(entity);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Built fresh for every request; nothing is shared between calls.
	 */
	private static DefaultHttpClient newClient(boolean redirecting) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpClientParams.setRedirecting(params, redirecting);
		return new DefaultHttpClient(params);
	}

	/**
	 * The entity of a 200 reply, or null for any other status.
	 */
	private static HttpEntity execute(DefaultHttpClient client, HttpUriRequest request)
			throws IOException {
		HttpResponse response = client.execute(request);
		// A non-200 body is never read; the caller's shutdown releases the connection.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			return null;
		}
		return response.getEntity();
	}

	/**
	 * The whole body, or null when it is longer than maxBytes (the rest is not read).
	 */
	private static byte[] readLimited(HttpEntity entity, int maxBytes) throws IOException {
		// An unknown length is -1, which never exceeds maxBytes, so the counted read below still
		// enforces the limit.
		if (entity.getContentLength() > maxBytes) {
			return null;
		}
		InputStream in = entity.getContent();
		if (in == null) {
			// With no content stream the reply counts as an empty body, so executePost returns "".
			return new byte[0];
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				// Checked before writing, so out never grows past maxBytes. With maxBytes 8192,
				// 8000 bytes read and a further 4096 gives 12096, so the result is null.
				if (out.size() + n > maxBytes) {
					return null;
				}
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
