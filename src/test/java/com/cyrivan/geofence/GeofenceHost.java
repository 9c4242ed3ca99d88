/*
 * Drives MyService under Robolectric with no device. It starts the service as Android would and
 * stores the fences in the shared preferences the app reads. It then places positions on the
 * location providers and advances the main looper in 2-second steps, waiting for worker threads
 * and picture downloads after each step. PostedNotifications keeps every notification, so repeats
 * can be seen. Both start and the tests call these steps in this order: start the service, write
 * the fences, put the position, run the passes.
 */
package com.cyrivan.geofence;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.app.periscopelive.MyApplicationName;
import com.app.periscopelive.MyPhoneGapActivity;
import com.app.periscopelive.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of the README's start command; not a test, and the test command does not run it:
 * mvn -q test -Dtest=GeofenceHost -Dfences=FILE -Dposition=LAT,LON
 * It launches the app, gives MyService the fences and the position, lets it poll, prints each
 * notification posted and opens the last one. The tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceHost {

	/** Records every notification posted, in order; Robolectric keeps only the latest for an id. */
	@Implements(NotificationManager.class)
	public static class PostedNotifications extends ShadowNotificationManager {
		/**
		 * The list is static, so it lasts across tests in one JVM; MyServiceTest clears it before
		 * each test.
		 */
		public static final List<Notification> posted = Collections.synchronizedList(new ArrayList<>());

		@Implementation
		@Override
		protected void notify(String tag, int id, Notification notification) {
			// Each notification is recorded before the call is passed on, so one that replaces an
			// earlier notification with the same id still stays in the list.
			posted.add(notification);
			super.notify(tag, id, notification);
		}
	}

	@Test
	public void start() throws Exception {
		ActivityController<MyPhoneGapActivity> activity = Robolectric.buildActivity(MyPhoneGapActivity.class).setup();
		startService(shadowOf(activity.get()).getNextStartedService());
		// The fences property names a file holding a JSON array of fence objects, which is read
		// whole.
		JSONArray fences = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("fences")))));
		writeFences(fences);
		// The position property has the form "LAT,LON"; "51.5,-0.12" gives latitude 51.5 and
		// longitude -0.12.
		String[] position = System.getProperty("position").split(",");
		putPosition(LocationManager.GPS_PROVIDER, Double.parseDouble(position[0]), Double.parseDouble(position[1]));
		runPasses(3);
		System.out.println(fences.length() + " fences, device at " + position[0] + "," + position[1]);
		for (Notification notification : PostedNotifications.posted) {
			// The custom layout is inflated to read its link view; a layout without textViewUrl
			// prints "none".
			View link = notification.contentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.textViewUrl);
			System.out.println("notification: title=" + notification.extras.getString(Notification.EXTRA_TITLE)
					+ " text=" + notification.extras.getString(Notification.EXTRA_TEXT)
					+ " link=" + (link == null ? "none" : ((TextView) link).getText())
					+ " picture=" + (notification.getLargeIcon() != null)
					+ " sound=" + notification.sound);
		}
		System.out.println("Notification_Count=" + MyApplicationName.Notification_Count);
		if (!PostedNotifications.posted.isEmpty()) {
			PostedNotifications.posted.get(PostedNotifications.posted.size() - 1).contentIntent.send();
			// The intent is delivered to the running activity through newIntent, as the
			// notification's CLEAR_TOP and SINGLE_TOP flags would make Android do.
			activity.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			// The WebView is the only child of the content frame, because onCreate sets it as the
			// whole content view.
			ShadowWebView webView = shadowOf((WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0));
			System.out.println("opened: url=" + webView.getLastLoadedUrl()
					+ (webView.getLastLoadData() == null ? "" : " data=" + webView.getLastLoadData().data));
		}
	}

	/** Creates MyService from the intent that started it, as Android would, with location granted. */
	public static MyService startService(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions are granted before the service is created, so its location calls are allowed
		// from the start.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		return Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1).get();
	}

	/** Stores the fences as the rest of the app does: the array under "data", its length under "datalength". */
	public static void writeFences(JSONArray fences) {
		// commit writes synchronously, so the service's next pass already reads these values; the
		// length is stored as a string.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
				.putString("data", fences.toString())
				.putString("datalength", "" + fences.length())
				.commit();
	}

	/** Puts a position on a provider, as a fix from the device would. */
	public static void putPosition(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Robolectric makes this fix the provider's last known location and passes it to any
		// registered listeners.
		shadowOf(locationManager).simulateLocation(location);
	}

	/** Lets the 2-second polling run, waiting each time for the checks and the picture downloads. */
	public static void runPasses(int passes) throws InterruptedException {
		for (int pass = 0; pass < passes; pass++) {
			// Advances the main looper's clock by two seconds and runs whatever falls due, such as
			// the next poll.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			waitForChecks();
		}
	}

	/** Waits for the service's worker threads, then runs what they posted to the main thread. */
	public static void waitForChecks() throws InterruptedException {
		// Joins every live thread whose class is declared inside MyService; joining a thread that
		// has already finished returns at once, and plain Thread objects never match.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getEnclosingClass() == MyService.class) {
				thread.join();
			}
		}
		ThreadPoolExecutor downloads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Polls every 10 ms until the AsyncTask pool has nothing running or queued.
		while (downloads.getActiveCount() > 0 || !downloads.getQueue().isEmpty()) {
			Thread.sleep(10);
		}
		// This runs last, so results the workers posted to the main thread, such as notifications,
		// are handled only after every worker has finished.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
