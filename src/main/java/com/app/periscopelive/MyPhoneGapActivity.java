/*
 * Shows the app in a WebView and keeps the fence service running: every creation starts MyService,
 * and both a cold launch and a redelivered intent go through showFence, which acts only on intents
 * marked as coming from a notification.
 */
package com.app.periscopelive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.cyrivan.geofence.MyService;

/**
 * The app's launcher screen, a WebView. It starts the fence service, and shows the fence of the
 * notification that opened it.
 */
public class MyPhoneGapActivity extends Activity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
		startService(new Intent(this, MyService.class));
		showFence(getIntent());
	}

	/**
	 * A fence notification reaches an open instance here, as it uses CLEAR_TOP and SINGLE_TOP.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls return the notification, not
		// the launch intent.
		setIntent(intent);
		showFence(intent);
	}

	/**
	 * Loads the fence's web link, or its internal link when the web link is blank, or shows its
	 * message when the web link is "noUrl".
	 */
	void showFence(Intent intent) {
		// The marker is compared as the string "true", so a launcher intent without it leaves the
		// page as it is.
		if (!"true".equals(intent.getStringExtra("frompushnotification"))) {
			return;
		}
		String webUrl = intent.getStringExtra("webUrl");
		if (webUrl.equals("noUrl")) {
			// The message is HTML-escaped first, so "Tea & cake" loads as "Tea &amp; cake" and
			// shows as text.
			webView.loadData(TextUtils.htmlEncode(intent.getStringExtra("message")), "text/html", null);
		} else if (webUrl.trim().length() == 0) {
			webView.loadUrl(intent.getStringExtra("internalUrl"));
		} else {
			webView.loadUrl(webUrl);
		}
	}
}
