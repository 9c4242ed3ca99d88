/*
 * Tests MyService end to end through GeofenceHost. Each test stores fences as JSON, places the
 * device, runs polling passes and then reads the message of every posted notification. The fence
 * helpers fill in every schedule key, so a test overrides only what it checks. The cases cover
 * daily firing, link, sound, picture, binding, destroying, moving, provider state, radius units,
 * both schedule kinds and a fence that lacks a key.
 */
package com.cyrivan.geofence;

import static com.cyrivan.geofence.GeofenceHost.PostedNotifications.posted;
import static com.cyrivan.geofence.GeofenceHost.putPosition;
import static com.cyrivan.geofence.GeofenceHost.runPasses;
import static com.cyrivan.geofence.GeofenceHost.startService;
import static com.cyrivan.geofence.GeofenceHost.waitForChecks;
import static com.cyrivan.geofence.GeofenceHost.writeFences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.app.periscopelive.MyApplicationName;
import com.app.periscopelive.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	static final double LAT = 51.5, LON = -0.12;
	/** Metres in one degree of latitude on DistanceCalculator's sphere. */
	static final double METRES_PER_DEGREE = 6371000 * Math.PI / 180;

	/** An anyTime fence of the given radius around a point, with no link, picture or sound. */
	public static JSONObject fence(String message, double latitude, double longitude, String radius, String distanceType) throws Exception {
		JSONObject fence = new JSONObject();
		// Every schedule key is present but blank; the last test shows that one missing key cuts
		// the pass short.
		for (String key : new String[] {"fenceMsgInternalUrl", "pushTimeZone", "pushScheduleDate", "pushScheduleDateEnd",
				"pushScheduleMon", "pushScheduleTue", "pushScheduleWed", "pushScheduleThur", "pushScheduleFri",
				"pushScheduleSat", "pushScheduleSun"}) {
			fence.put(key, "");
		}
		// Coordinates are stored as strings, and "noUrl", "noImage" and "default" are the values
		// for no link, no picture and the default sound.
		return fence.put("fenceMessage", message).put("fenceMsgUrl", "noUrl").put("fenceMsgImage", "noImage")
				.put("fenceMsgSound", "default").put("latitudeFence", "" + latitude).put("longitudeFence", "" + longitude)
				.put("fenceRadius", radius).put("distanceType", distanceType).put("scheduleType", "anyTime");
	}

	/** A fence of 100 metres around the device. */
	static JSONObject fenceHere(String message) throws Exception {
		return fence(message, LAT, LON, "100", "MTR");
	}

	/** Starts MyService with the fences and the device at (LAT, LON), then lets it poll once. */
	static void runOnce(JSONObject... fences) throws Exception {
		// The order matches GeofenceHost: the service exists before the fences and the position
		// arrive, and one pass then checks them.
		startService(new Intent());
		writeFences(new JSONArray(fences));
		putPosition(LocationManager.GPS_PROVIDER, LAT, LON);
		runPasses(1);
	}

	static List<String> messages() {
		List<String> messages = new ArrayList<>();
		for (Notification notification : posted) {
			messages.add(notification.extras.getString(Notification.EXTRA_TEXT));
		}
		return messages;
	}

	@Before
	public void clearPosted() {
		// posted is static and shared, so it is emptied before every test; Notification_Count is
		// not reset, so tests compare against its value when they begin.
		posted.clear();
	}

	@Test
	public void anyTimeFenceAtTheGpsPositionNotifiesOncePerDay() throws Exception {
		int count = MyApplicationName.Notification_Count;
		// The fence at 0,0 lies thousands of kilometres from the device and must not fire.
		runOnce(fenceHere("here"), fence("at 0,0", 0, 0, "100", "MTR"));
		assertEquals(List.of("here"), messages());
		assertEquals("Geofence", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(count + 1, MyApplicationName.Notification_Count);
		// Two more passes on the same day post nothing new, so the fence that fired stays silent.
		runPasses(2);
		assertEquals(1, posted.size());
	}

	@Test
	public void webLinkFenceShowsTheLinkInTheCustomLayout() throws Exception {
		runOnce(fenceHere("linked").put("fenceMsgUrl", "https://example.com/fence"));
		Notification notification = posted.get(0);
		assertEquals(R.layout.customnotificationgeofence, notification.contentView.getLayoutId());
		// The RemoteViews are inflated to read the text the link view will show.
		TextView link = notification.contentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.textViewUrl);
		assertEquals("https://example.com/fence", link.getText().toString());
	}

	@Test
	public void soundFenceUsesTheRawResourceOfThatName() throws Exception {
		runOnce(fenceHere("chime").put("fenceMsgSound", "chime.mp3"));
		// The sound name "chime.mp3" resolves to the raw resource chime, addressed by its id under
		// the package's android.resource URI.
		assertEquals(Uri.parse("android.resource://com.app.periscopelive/" + R.raw.chime), posted.get(0).sound);
	}

	@Test
	public void pictureFencePostsTheDownloadedPicture() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		// Port 0 takes a free port on the loopback address, so the picture is served locally.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/fence.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fence.png";
			// runOnce waits for the AsyncTask downloads, so the picture is fetched before the
			// server stops in finally.
			runOnce(fenceHere("pictured").put("fenceMsgImage", url));
		} finally {
			server.stop(0);
		}
		assertEquals(List.of("pictured"), messages());
		// The picture arrives as EXTRA_PICTURE, the big-picture style's extra.
		assertNotNull(posted.get(0).extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void bindingRunsOneCheck() throws Exception {
		// The service is created but never started, so any notification must come from bind.
		ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
		writeFences(new JSONArray().put(fenceHere("bound")));
		putPosition(LocationManager.GPS_PROVIDER, LAT, LON);
		shadowOf(Looper.getMainLooper()).idle();
		service.bind();
		// No clock is advanced here, so the 2-second polling cannot be what posts the
		// notification.
		waitForChecks();
		assertEquals(List.of("bound"), messages());
	}

	@Test
	public void destroyingTheServiceStopsThePolling() throws Exception {
		ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
		writeFences(new JSONArray().put(fenceHere("after destroy")));
		putPosition(LocationManager.GPS_PROVIDER, LAT, LON);
		// The service is destroyed before any pass, so three passes, six seconds in all, must post
		// nothing.
		service.destroy();
		runPasses(3);
		assertTrue(posted.isEmpty());
	}

	@Test
	public void locationUpdateMovesTheDevice() throws Exception {
		MyService service = startService(new Intent());
		writeFences(new JSONArray().put(fence("moved", 48.85, 2.35, "100", "MTR")));
		putPosition(LocationManager.GPS_PROVIDER, LAT, LON);
		// First pass: the device is over 300 km from the fence, so nothing fires.
		runPasses(1);
		assertTrue(posted.isEmpty());
		putPosition(LocationManager.GPS_PROVIDER, 48.85, 2.35);
		// Idling lets the service receive the new fix; the fields must then hold it exactly, with
		// zero tolerance.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(48.85, service.latitudeAmritesh, 0);
		assertEquals(2.35, service.longitudeAmritesh, 0);
		runPasses(1);
		assertEquals(List.of("moved"), messages());
	}

	@Test
	public void withLocationOffNoFenceFiresAndTheSettingsAlertShows_networkServesWhenGpsIsOff() throws Exception {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, the fix on GPS is ignored, so nothing fires and the settings Toast shows
		// instead.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		putPosition(LocationManager.GPS_PROVIDER, LAT, LON);
		runOnce(fenceHere("gps off"));
		assertTrue(posted.isEmpty());
		assertNotNull(ShadowToast.getTextOfLatestToast());

		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		putPosition(LocationManager.NETWORK_PROVIDER, LAT, LON);
		ShadowToast.reset();
		runPasses(1);
		assertEquals(List.of("gps off"), messages());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fenceFiresJustInsideItsRadiusInEachUnit() throws Exception {
		// Each row holds the distanceType, the radius in that unit and the radius in metres, for
		// example 2 miles × 1609.344 = 3218.688.
		String[][] units = {{"MI", "2", "3218.688"}, {"KM", "1.5", "1500"}, {"MTR", "100", "100"}};
		List<JSONObject> fences = new ArrayList<>();
		List<String> inside = new ArrayList<>();
		for (String[] unit : units) {
			double degrees = Double.parseDouble(unit[2]) / METRES_PER_DEGREE;
			// The fences sit due north of the device at 99% and 101% of the radius; for MTR that
			// is about 99 m and 101 m.
			fences.add(fence("in " + unit[0], LAT + 0.99 * degrees, LON, unit[1], unit[0]));
			fences.add(fence("out " + unit[0], LAT + 1.01 * degrees, LON, unit[1], unit[0]));
			inside.add("in " + unit[0]);
		}
		runOnce(fences.toArray(new JSONObject[0]));
		assertEquals(inside, messages());
	}

	@Test
	public void scheduleDateTimeFiresOnItsStartDateInsideItsWindow() throws Exception {
		// today is in yyyy-MM-dd, the date part that the schedule strings carry before their time.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Only the first fires: the second starts on a fixed past date, and the third's one-second
		// window just after midnight has closed.
		runOnce(scheduled("today", today + " 00:00:00", today + " 23:59:59"),
				scheduled("other date", "2015-12-30 00:00:00", "2015-12-30 23:59:59"),
				scheduled("outside window", today + " 00:00:00", today + " 00:00:01"));
		assertEquals(List.of("today"), messages());
	}

	static JSONObject scheduled(String message, String start, String end) throws Exception {
		return fenceHere(message).put("scheduleType", "scheduleDateTime").put("pushScheduleDate", start).put("pushScheduleDateEnd", end);
	}

	/** A scheduleOpenCloseTime fence of 100 metres around the device, open in the window today. */
	static JSONObject openToday(String message, String window) throws Exception {
		// EEE in Locale.US yields Mon to Sun, but Thursday's key is spelled Thur, hence the
		// mapping.
		String today = new SimpleDateFormat("EEE", Locale.US).format(new Date());
		String key = "pushSchedule" + (today.equals("Thu") ? "Thur" : today);
		return fenceHere(message).put("scheduleType", "scheduleOpenCloseTime").put(key, window);
	}

	@Test
	public void scheduleOpenCloseTimeFiresInsideTodaysWindow() throws Exception {
		runOnce(openToday("open", "00:00:00-23:59:59"), openToday("closed", "00:00:00-00:00:01"));
		assertEquals(List.of("open"), messages());
	}

	@Test
	public void fenceThatFiredYesterdayAndIsEnteredBeforeItsWindowFiresOnceTheWindowOpens() throws Exception {
		// Yesterday is now minus 86400000 ms, that is 24 hours.
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
		// Seeds the GeoFance preferences with yesterday's date and ",0" under indexValue, the
		// state the test's name describes: fence 0 fired yesterday.
		RuntimeEnvironment.getApplication().getSharedPreferences("GeoFance", Context.MODE_PRIVATE).edit()
				.putString("date", yesterday).putString("indexValue", ",0").commit();
		runOnce(openToday("opens", "00:00:00-00:00:01"));
		// The device is inside the fence but outside its window, so nothing fires yet.
		assertTrue(posted.isEmpty());
		// Widening the window to the whole day and polling again makes the fence fire.
		writeFences(new JSONArray().put(openToday("opens", "00:00:00-23:59:59")));
		runPasses(1);
		assertEquals(List.of("opens"), messages());
	}

	@Test
	public void fenceLackingAKeyStopsThePassAfterTheFencesBeforeIt() throws Exception {
		JSONObject broken = fenceHere("broken");
		// pushScheduleSun is dropped from the middle fence only.
		broken.remove("pushScheduleSun");
		runOnce(fenceHere("before"), broken, fenceHere("after"));
		// The fence before it fires, while the broken fence and the one after it post nothing in
		// that pass.
		assertEquals(List.of("before"), messages());
	}
}
