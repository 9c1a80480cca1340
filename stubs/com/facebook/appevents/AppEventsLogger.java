// Stand-in for the Facebook SDK's AppEventsLogger: each logged event is printed and waits in
// `pending`; flush moves the waiting ones to `flushed`. A run reads the prints or the lists.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.TreeMap;

public class AppEventsLogger {

	public static final List<String> pending = new ArrayList<String>();
	public static final List<String> flushed = new ArrayList<String>();

	private final String packageName;

	private AppEventsLogger(Context context) {
		this.packageName = context.getPackageName();
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger(context);
	}

	public static void activateApp(Application application) {
		record(application.getPackageName(), "fb_mobile_activate_app", new Bundle());
	}

	/**
	 * A null parameters Bundle throws in record here, while the real SDK accepts null and logs the
	 * event without parameters.
	 */
	public void logEvent(String eventName, Bundle parameters) {
		record(packageName, eventName, parameters);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		Bundle params = new Bundle();
		params.putString("fb_currency", currency.getCurrencyCode());
		params.putString("_valueToSum", purchaseAmount.toPlainString());
		record(packageName, "fb_mobile_purchase", params);
	}

	public void flush() {
		synchronized (pending) {
			System.out.println("AppEventsLogger flushed " + pending.size() + " event(s)");
			flushed.addAll(pending);
			pending.clear();
		}
	}

	private static void record(String packageName, String eventName, Bundle parameters) {
		TreeMap<String, Object> values = new TreeMap<String, Object>();
		for (String key : parameters.keySet()) {
			values.put(key, parameters.get(key));
		}
		String event = packageName + " " + eventName + " " + values;
		System.out.println("AppEventsLogger logged: " + event);
		synchronized (pending) {
			pending.add(event);
		}
	}
}
