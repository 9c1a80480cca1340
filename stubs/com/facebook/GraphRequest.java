// Stand-in for the Facebook SDK's GraphRequest: sends GET/POST graphPath with its parameters and
// access_token over HTTP to FacebookSdk.graphBaseUrl (the backend stand-in) on a background
// thread, and hands the parsed GraphResponse to the callback on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final String method;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, String graphPath, String method, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.method = method;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", "GET", new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (callback != null) {
					callback.onCompleted(response.getJSONObject(), response);
				}
			}
		});
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, "GET", callback);
	}

	public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback) {
		GraphRequest request = new GraphRequest(accessToken, graphPath, "POST", callback);
		if (graphObject != null) {
			Iterator<String> keys = graphObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				request.parameters.putString(key, String.valueOf(graphObject.opt(key)));
			}
		}
		return request;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
	}

	/**
	 * Returns nothing here, whereas the real SDK's executeAsync returns the GraphRequestAsyncTask
	 * it started.
	 */
	public void executeAsync() {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final GraphResponse response = executeAndWait();
				if (callback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onCompleted(response);
						}
					});
				}
			}
		}, "GraphRequest").start();
	}

	private GraphResponse executeAndWait() {
		Bundle params = new Bundle(parameters);
		if (accessToken != null && !params.containsKey("access_token")) {
			params.putString("access_token", accessToken.getToken());
		}
		StringBuilder query = new StringBuilder();
		try {
			for (String key : params.keySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
			}
			String path = graphPath.startsWith("/") ? graphPath : "/" + graphPath;
			// No API version enters the URL here, unlike the real SDK, which puts the version
			// before the graph path.
			String url = FacebookSdk.graphBaseUrl + path;
			if ("GET".equals(method) && query.length() > 0) {
				url += "?" + query;
			}
			if (FacebookSdk.isDebugEnabled()) {
				System.out.println("GraphRequest " + method + " " + url);
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					body.write(buf, 0, n);
				}
				in.close();
			}
			conn.disconnect();
			return GraphResponse.fromBody(body.toString("UTF-8"));
		} catch (IOException e) {
			return new GraphResponse(null, null, new FacebookRequestError(-1, e.getClass().getSimpleName(), e.getMessage()));
		}
	}
}
