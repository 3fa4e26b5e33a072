/*
 * Base for worker threads that fetch the URL set through setUrl over HTTP. executeGet and
 * executePost each build a new DefaultHttpClient, give it the TIMEOUT value as both connect and
 * socket timeout, and turn redirects off. They shut its connection manager down after the request.
 * executeGet also stores the status in httpCode and, while sendHttpLog is true, reports each
 * request and each failed one through MobClickCombiner; executePost throws its errors to the
 * caller. The abstract getMessageByContent and isSuccessful turn response text into a Handler
 * Message and a success flag.
 */
package com.draratia.android.common.thread;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Abstract thread.
 */
public abstract class AbsThread extends Thread {

	/**
	 * Milliseconds, 20 000 (20 s) by default; setTimeout changes it only for requests that start
	 * after the call.
	 */
	private int						TIMEOUT						= 20 * 1000;
	private String					url							= null;

	protected AppContext				mAppContext;
	protected final Handler			mHandler;
	/**
	 * Stays -1 until executeGet ends with a non-empty URL; then it holds the response status or
	 * the 504/503 put in its place on failure.
	 */
	protected int					httpCode					= -1;
	/**
	 * When false, executeGet and sendHttpErrorLog send no analytics events.
	 */
	protected boolean				sendHttpLog					= true;

	public AbsThread(final AppContext appContext, final Handler handler) {
		this.mAppContext = appContext;
		this.mHandler = handler;
	}

	public void setTimeout(int timeout) {
		this.TIMEOUT = timeout;
	}

	protected void setUrl(final String url) {
		this.url = url;
	}

	protected String getUrl() {
		return this.url;
	}

	/**
	 * Returns the body only for a 200 status, and null for any other status or an empty URL;
	 * protocol and I/O errors are not caught here.
	 */
	protected String executePost(final List<BasicNameValuePair> params)
			throws ClientProtocolException, IOException {
		String result = null;
		if (!StringUtils.isEmpty(this.getUrl())) {
			HttpPost httppost = new HttpPost(this.getUrl());
			// Parameters go as a URL-encoded form body in UTF-8.
			httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpParams httpParameters = new BasicHttpParams();
			// 设置连接超时和 Socket 超时
			HttpConnectionParams.setSoTimeout(httpParameters, this.TIMEOUT);
			HttpConnectionParams
					.setConnectionTimeout(httpParameters, this.TIMEOUT);
			// With redirects off, a 3xx answer is not followed; its status is not 200, so the
			// result stays null.
			HttpClientParams.setRedirecting(httpParameters, false);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse response = httpClient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// No charset is passed, so the entity's declared charset is used, unlike
				// executeGet, which forces UTF-8.
				result = EntityUtils.toString(response.getEntity());
			}
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Catches every exception and returns null on failure, yet returns the body for any status,
	 * error codes included; callers can read httpCode to tell them apart.
	 */
	protected String executeGet() {
		String result  = null;
		// Local copy of the status, written to the field only at the end so subclasses see the
		// final value.
		int httpCode = -1;
		if (!StringUtils.isEmpty(this.getUrl())) {
			HttpParams httpParameters = new BasicHttpParams();
			// 设置连接超时和 Socket 超时
			HttpConnectionParams.setSoTimeout(httpParameters, this.TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					this.TIMEOUT);
			HttpClientParams.setRedirecting(httpParameters, false);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(getUrl());
			
			HttpResponse response = null;
			// The request event carries the device model and OS release and is sent before every
			// request.
			if(sendHttpLog){
				StringBuilder messageBuilder = new StringBuilder();
			    messageBuilder.append("MobleMode: ").append(Build.MODEL +",  ");
			    messageBuilder.append("Version: ").append(Build.VERSION.RELEASE +",  ");
			    messageBuilder.append("Message: Http Request");
			    MobClickCombiner.onEvent(mAppContext.getContext(), "HttpRequest",
			    		messageBuilder.toString());
			}

			httpCode = -1;
			// Used both for the logged duration and as the time stamped on any error event.
			long startTime = System.currentTimeMillis();
			try {
				response = httpClient.execute(httpGet);

				httpCode = response.getStatusLine().getStatusCode();
				long endTime = System.currentTimeMillis();
				Log.d("AbsThread", "== http request end time " + endTime
						+ "\n and http request used time "
						+ String.valueOf((endTime - startTime) / 1000.0));
				
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			} catch (ConnectTimeoutException e) {
				// A connect timeout is thrown by execute before any status is read, so -1 becomes
				// 504, which sendHttpErrorLog reports as "Timeout".
				if (httpCode == -1) {
					httpCode = HttpStatus.SC_GATEWAY_TIMEOUT;
				}
				sendHttpErrorLog(httpCode, startTime);
				Log.d("AbsThread", "== http request error: time out ");
				result = null;
				e.printStackTrace();
			} catch (Exception e) {
				// If no status was read, the code uses the response's own status when one exists,
				// else 503, and sends an "HttpError" event; a failure after the status was read
				// only logs.
				if(httpCode == -1){
					if(response != null){
						httpCode = response.getStatusLine().getStatusCode();
					}else{
						httpCode = HttpStatus.SC_SERVICE_UNAVAILABLE;
					}	
					sendHttpErrorLog(httpCode, startTime);
					result = null;
					
				}
				Log.d("AbsThread", "== http request other error ");
				e.printStackTrace();
			}
			// Runs on both success and failure, since every exception is caught above.
			httpClient.getConnectionManager().shutdown();
			Log.d("AbsThread", "== http code : " + httpCode);
			this.httpCode = httpCode;
		}
		return result;
	}
	
	/**
	 * Sends "HttpTimeout" for 504 and "HttpError" for any other code, with device, Wi-Fi or mobile
	 * network and the request start time.
	 */
	private void sendHttpErrorLog(int httpCode, long httpTime){
		if(this.sendHttpLog){
			String logEventName = "HttpTimeout";
			StringBuilder messageBuilder = new StringBuilder();
			messageBuilder.append("MobleMode: ").append(Build.MODEL +",  ");
			messageBuilder.append("Version: ").append(Build.VERSION.RELEASE +",  ");
			messageBuilder.append("HttpErrorState: ");
			switch (httpCode) {
				
				case HttpStatus.SC_GATEWAY_TIMEOUT:messageBuilder.append("Timeout,  ");break;
				default:
					logEventName = "HttpError";
					messageBuilder.append("OtherError,  ");
			}
			
			messageBuilder.append("NetworkType:  ");
			if(NetworkUtils.isWifi(mAppContext.getContext())){
				messageBuilder.append("WIFI,  ");
			}else{
				messageBuilder.append("MOBILE,  ");
			}
			// "SSSS" pads milliseconds to four digits, so 45 ms prints as "0045".
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSSS");
			String startTimeStr = format.format(new Date(httpTime));
			messageBuilder.append("Date: ").append(startTimeStr);
			
			MobClickCombiner.onEvent(mAppContext.getContext(), logEventName,
					messageBuilder.toString());
		}
	}

	/**
	 * Builds the Message for mHandler from response text, which executeGet leaves null after a
	 * failure.
	 */
	protected abstract Message getMessageByContent(String content);

	protected abstract boolean isSuccessful(String content) throws JSONException;

}
