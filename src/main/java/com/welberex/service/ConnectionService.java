/*
 * Posts form-encoded parameters to a URL and hands back the response body as a stream, for clients
 * bound in the same process. A client binds, takes the service from LocalBinder, then calls
 * getInputStream with a map. In that map the "connection" entry holds the URL and the other
 * non-null entries become form fields. The URL is kept in a field that getInputStream sets and
 * connectToServer reads, so all calls share it. The request runs on the caller's thread, which the
 * log lines record.
 */
package com.welberex.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.welberex.core.exceptions.ServerConnectionException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ConnectionService extends Service {

	private final static String TAG = "ConnectionService";

	private static final String CONNECTION = "connection";

	private static final int CONNECTION_TIMEOUT = 5000;

	private static final int SOCKET_TIMEOUT = 5000;

	private final IBinder mBinder = new LocalBinder();

	private String postURL;

	/**
	 * Returns the service instance itself, so a bound client in the same process calls its methods
	 * directly.
	 */
	public class LocalBinder extends Binder {
		public ConnectionService getService() {
			return ConnectionService.this;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		Log.i("SERVICE", "CONFIGCHANGED");
		Configuration config = getResources().getConfiguration();

		super.onConfigurationChanged(config);

	}

	/**
	 * A fresh client with 5-second connect and read timeouts is built for every request. Any
	 * exception, timeouts included, is wrapped in ServerConnectionException.
	 */
	private InputStream connectToServer(List<NameValuePair> params) throws ServerConnectionException {
		Log.i("SERVICE",  Thread.currentThread().getName());
		HttpParams param = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(param, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(param, SOCKET_TIMEOUT);
		HttpClient client = new DefaultHttpClient(param);
		HttpPost post = new HttpPost(postURL);
		try {

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(ent);
			HttpResponse responsePost = client.execute(post);
			Log.i(TAG, "POST execution finished");
			HttpEntity resEntity = responsePost.getEntity();

			// The body stream is returned whatever the HTTP status, and the caller owns it from
			// here.
			return resEntity.getContent();
		} catch (Exception e) {
			Log.e(TAG, "Exeption during request execution", e);
			throw new ServerConnectionException(e);
		}

	}

	public InputStream getInputStream(Map<String, String> map) throws ServerConnectionException {
		Log.i("SERVICE_GET_INPUTSTREAM", Thread.currentThread().getName());
		postURL = map.get(CONNECTION);
		List<NameValuePair> nameValuePairs = prepareParametrs(map);

		return connectToServer(nameValuePairs);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("SERVICE_ON_BIND",  Thread.currentThread().getName());
		return mBinder;
	}

	/**
	 * Example: {connection: <url>, id: "5", lang: null} yields the single pair id=5. The URL key
	 * is matched ignoring case, so "CONNECTION" is left out too, and a null value is only logged.
	 */
	private List<NameValuePair> prepareParametrs(Map<String, String> map) {
		List<NameValuePair> parametrs = new ArrayList<NameValuePair>();
		Map.Entry<String, String> pairs;
		Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
		Log.i(TAG, "Request parametrs: ");
		while (iterator.hasNext()) {
			pairs = iterator.next();
			if (pairs.getValue() != null && !pairs.getKey().equalsIgnoreCase(CONNECTION)) {
				parametrs.add(new BasicNameValuePair(pairs.getKey(), pairs.getValue()));
				Log.i(TAG, pairs.getKey() + "=" + pairs.getValue() + ";");
			} else if (pairs.getKey().equalsIgnoreCase(CONNECTION)) {
				Log.i(TAG, "Connection: " + pairs.getValue());
			} else
				Log.w(TAG, pairs.getKey() + " is null");
		}
		return parametrs;
	}

}
