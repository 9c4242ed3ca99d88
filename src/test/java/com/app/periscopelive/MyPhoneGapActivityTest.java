/*
 * Checks the launcher activity from outside. A launch must start MyService, and a cold start from
 * a fence notification must load the fence's web link. An instance that is already running must
 * react to new notification intents by loading the internal link or the escaped message.
 */
package com.app.periscopelive;

import static com.cyrivan.geofence.GeofenceHost.PostedNotifications.posted;
import static com.cyrivan.geofence.MyServiceTest.fence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import com.cyrivan.geofence.GeofenceHost;
import com.cyrivan.geofence.MyService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MyPhoneGapActivityTest {

	@Test
	public void launchingStartsMyService() {
		MyPhoneGapActivity activity = Robolectric.buildActivity(MyPhoneGapActivity.class).setup().get();
		assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void openingANotificationShowsItsLink() throws Exception {
		ActivityController<MyPhoneGapActivity> launched = Robolectric.buildActivity(MyPhoneGapActivity.class).setup();
		// Starts the requested service through GeofenceHost, so it is created and polling before
		// it receives the fence and the position.
		GeofenceHost.startService(shadowOf(launched.get()).getNextStartedService());
		GeofenceHost.writeFences(new JSONArray().put(fence("linked", 51.5, -0.12, "100", "MTR").put("fenceMsgUrl", "https://example.com/fence")));
		GeofenceHost.putPosition(LocationManager.GPS_PROVIDER, 51.5, -0.12);
		GeofenceHost.runPasses(1);
		// Sending the last notification's content intent records an activity start on the
		// application, which the next line takes.
		posted.get(posted.size() - 1).contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A fresh activity built from that intent takes the onCreate path into showFence.
		MyPhoneGapActivity activity = Robolectric.buildActivity(MyPhoneGapActivity.class, opened).setup().get();
		assertEquals("https://example.com/fence", shadowOf(activity.webView).getLastLoadedUrl());
	}

	@Test
	public void anOpenInstanceShowsTheInternalLinkOrTheMessageOfANotification() {
		ActivityController<MyPhoneGapActivity> activity = Robolectric.buildActivity(MyPhoneGapActivity.class).setup();
		ShadowWebView webView = shadowOf(activity.get().webView);
		assertNull(webView.getLastLoadedUrl());

		// An empty web link falls through to the internal link.
		activity.newIntent(fromNotification("", "file:///android_asset/www/fence.html", "hello"));
		assertEquals("file:///android_asset/www/fence.html", webView.getLastLoadedUrl());

		// "noUrl" makes the page the escaped message; the internal link can be null here because
		// this branch never reads it.
		activity.newIntent(fromNotification("noUrl", null, "Tea & cake"));
		assertEquals("Tea &amp; cake", webView.getLastLoadData().data);
	}

	/**
	 * The marker goes in as the string "true", the only value showFence accepts.
	 */
	static Intent fromNotification(String webUrl, String internalUrl, String message) {
		return new Intent().putExtra("frompushnotification", "true").putExtra("webUrl", webUrl)
				.putExtra("internalUrl", internalUrl).putExtra("message", message);
	}
}
