package com.milelix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.FacebookSdk;
import com.milelix.activity.LoginActivity;
import com.milelix.activity.StartActivity;
import com.milelix.google.AbstractGetNameTask;
import com.milelix.jdsy.MainActivity;
import com.milelix.tools.FParame;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.unity3d.player.UnityPlayer;

import backend.Backend;

/**
 * The host's part, as Unity on Android and a browser would play it: the backend stand-in on this machine, the main
 * looper, the activities that the SDK starts, and the pages that its web views load.
 */
public final class SdkHost {

	public static Backend backend;
	/** The activities that startNext built and that live on. */
	private static final List<ActivityController<?>> living = new ArrayList<ActivityController<?>>();

	private SdkHost() {
	}

	/** Starts the backend stand-in once and points the Google userinfo and Graph addresses at it. */
	public static Backend backend() throws Exception {
		if (backend == null) {
			backend = new Backend(Integer.getInteger("milelix.port", Backend.DEFAULT_PORT), FParame.defCooperKey).start();
		}
		AbstractGetNameTask.USERINFO_URL = backend.baseUrl() + "/oauth2/v2/userinfo?";
		FacebookSdk.graphBaseUrl = backend.baseUrl() + "/graph";
		return backend;
	}

	/**
	 * Unity's part and a new player's, as the start plays them: MainActivity with the storage permissions granted,
	 * Login(), the login page's form, then START_GAME until Unity hears LoginResultCallback.
	 */
	public static MainActivity unityLogsIn(String user) throws Exception {
		backend();
		UnityPlayer.messages.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity unity = Robolectric.buildActivity(MainActivity.class).setup().get();
		unity.Login();
		startNext(StartActivity.class);
		LoginActivity login = startNext(LoginActivity.class);
		WebView page = webView(login);
		navigate(page, submitForm(lastLoaded(page), "username", user, "password", "pw-" + user));
		idleUntil("the game page", () -> FParame.BasicUrl.equals(lastLoaded(page)));
		navigate(page, link(lastLoaded(page), "START_GAME"));
		idleUntil("LoginResultCallback", () -> UnityPlayer.messages.toString().contains("LoginResultCallback"));
		idleUntil("the login page's end", login::isDestroyed);
		return unity;
	}

	/** Runs the main looper, clock and all, until the condition holds; a finished activity is destroyed as Android would. */
	public static void idleUntil(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (ActivityController<?> c : new ArrayList<ActivityController<?>>(living)) {
				if (c.get().getApplication() != RuntimeEnvironment.getApplication()) {
					living.remove(c); // an earlier test's
				} else if (c.get().isFinishing()) {
					living.remove(c);
					c.pause().stop().destroy();
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A retry pass of MilelixService (started by start, running while running holds) while the device is offline. */
	public static void offlinePass(Runnable start, BooleanSupplier running) {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		idleUntil("no pass running", () -> !running.getAsBoolean());
		shadowOf(cm).setActiveNetworkInfo(null);
		start.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		idleUntil("the offline pass's end", () -> !running.getAsBoolean());
		shadowOf(cm).setActiveNetworkInfo(online);
	}

	/** Waits for the SDK to start an activity and builds it as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNext(Class<T> type) {
		Intent[] next = new Intent[1];
		idleUntil("the start of " + type.getSimpleName(), () -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(type.getName()))) {
				i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			next[0] = i;
			return i != null;
		});
		ActivityController<T> c = Robolectric.buildActivity(type, next[0]).setup();
		living.add(c);
		return c.get();
	}

	/** The first web view in the activity's window. */
	public static WebView webView(Activity activity) {
		WebView found = find(activity.getWindow().getDecorView());
		assertNotNull("no web view in " + activity, found);
		return found;
	}

	private static WebView find(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = find(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	public static String lastLoaded(WebView view) {
		return shadowOf(view).getLastLoadedUrl();
	}

	/** The page navigates: the web view's client is asked about the address, as a browser would ask it. */
	public static void navigate(WebView view, String url) {
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fetches a page as the web view would. */
	public static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return read(in);
		}
	}

	/** Submits the page's first form with the given name/value pairs; returns where the reply redirects. */
	public static String submitForm(String pageUrl, String... fields) throws Exception {
		String page = get(pageUrl);
		Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]+)\"").matcher(page);
		if (!form.find()) {
			fail("no form on " + pageUrl + ": " + page);
		}
		StringBuilder body = new StringBuilder();
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
		while (hidden.find()) {
			body.append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8")).append('&');
		}
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8")).append('&');
		}
		HttpURLConnection c = (HttpURLConnection) new URL(form.group(1)).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		String to = c.getHeaderField("Location");
		if (to == null) {
			fail("the form on " + pageUrl + " did not redirect: " + read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()));
		}
		return to;
	}

	/** The address of the first link on the page whose address holds the text. */
	public static String link(String pageUrl, String holding) throws Exception {
		Matcher a = Pattern.compile("href=\"([^\"]*" + Pattern.quote(holding) + "[^\"]*)\"").matcher(get(pageUrl));
		if (!a.find()) {
			fail("no link with " + holding + " on " + pageUrl);
		}
		return a.group(1).replace("&amp;", "&");
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}
}
