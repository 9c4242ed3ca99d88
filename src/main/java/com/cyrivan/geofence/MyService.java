/*
 * Watches the device position against a list of fences stored as JSON in preferences and posts a
 * notification when the device is inside a fence whose schedule matches. A main-thread Handler
 * tick every 2 seconds, and each bind, refreshes the shared coordinates from GPSTracker and starts
 * a fence pass on a new worker thread. Location updates refresh the coordinates too but start no
 * pass. Each pass holds the service's lock because all passes read and write the same fields. A
 * fence that fires has its index appended to a per-day handled list in preferences, and that list
 * is checked before the fence is evaluated again. Notifications go through generateNotification,
 * directly or after sendNotification downloads the fence image.
 */
package com.cyrivan.geofence;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;

import com.app.periscopelive.MyApplicationName;
import com.app.periscopelive.MyPhoneGapActivity;
import com.app.periscopelive.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

/**
 * Background service that every 2 seconds refreshes the device position and checks each fence
 * stored under "data" in the "MyPrefs" preferences. Per-fence progress is kept in the "GeoFance"
 * preferences. There, "date" holds the last processed day and "indexValue" a comma list of the fence
 * indexes handled on that day. "currentDate" holds the day an anyTime fence last fired.
 */
public class MyService extends Service implements LocationListener{
	public static int status = 1;
	GPSTracker gps;
	/**
	 * Current device position in degrees. The 2-second tick and onLocationChanged write it, and
	 * every fence check reads it. Both values stay 0 until a first fix arrives.
	 */
	double latitudeAmritesh=0,longitudeAmritesh=0;
	RemoteViews remoteViews;
	/**
	 * Counts notifications built since the process started. It only grows and is printed;
	 * notification ids do not come from it.
	 */
	static int count_notification=0;
	/**
	 * Values of the fence being checked, copied from its JSON object at the top of each loop step.
	 * Because they are shared fields, the next fence overwrites them, which is why
	 * sendNotification takes its values as constructor arguments.
	 */
	String fenceMessage="",fenceMsgUrl="",fenceMsgInternalUrl="",fenceMsgImage="",
			fenceMsgSound="",pushTimeZone="", pushScheduleDate="",pushScheduleDateEnd="",
			pushScheduleMon="",pushScheduleTue="",pushScheduleWed="",pushScheduleThur="",
			pushScheduleFri="",pushScheduleSat="",pushScheduleSun="",latitudeFence="",
			longitudeFence="",fenceRadius="",scheduleType="",distanceType="";
	Runnable r=null;
	Handler h=null;
	Calendar c = null;
	/**
	 * Distance from the fence centre, compared with radius in the fence's own unit. The test is a
	 * strict less-than, so a device exactly on the edge counts as outside.
	 */
	double distanceRadious=0;
	SimpleDateFormat time=null;SimpleDateFormat date=null;
	String formattedtime=null;String formatteddate=null;
	String days[];String day="";
	/**
	 * currentTime comes from reparsing HH:mm:ss text, so it carries a time of day with no real
	 * date. It can therefore be compared with window times parsed the same way.
	 */
	Date currentTime;Date currentDate;Date defaultDate;String geofanceBeginTime="",geofanceEndTime="";
	
	/**
	 * Per-fence flag sized from datalength. Every entry is only ever set to 1, so the check before
	 * reading indexValue always passes.
	 */
	int[] statusFence;
	/**
	 * chekIndexvalue is the split form of the stored handled list. It is a field, so a pass that
	 * builds no list leaves it as it was, possibly null.
	 */
	ArrayList<String> chekIndexvalue; String indexval="";
	SharedPreferences pref = null;
	SharedPreferences.Editor editor = null;
    /**
     * firstTime is false only for the first in-radius fence that is not yet handled in this
     * service instance. Both of its branches store today as date, and the later branch also
     * empties chekIndexvalue when the stored day has changed.
     */
    boolean firstTime=false;double radius=0;
	String latitudeAmrit="",longitudeAmrit="";
	/**
	 * Binding runs one fence pass and returns null, so a client gets no interface to call.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.v("amriteshlatlong", "onBind");
		getCurrentLocation("1",getApplicationContext());
		
		return null;
	}

	@Override
	public void onCreate() {

		Log.v("amriteshlatlong", "onCreate");
		
		
		// Updates from the providers that GPSTracker reads reach onLocationChanged.
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		for (String provider : locationManager.getAllProviders()) {
			if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.NETWORK_PROVIDER)) {
				// Uses a 2000 ms minimum interval and no minimum distance, so updates can arrive
				// even while the device stands still.
				locationManager.requestLocationUpdates(provider, 2000, 0, this);
			}
		}

		// The Handler is created in onCreate, so it posts to the main thread's looper. The tick
		// and the start of each pass run on the main thread, and the fence checks run on their own
		// thread.
		h = new Handler();
		
		r = new Runnable() {
			public void run() {

		  	    // A new GPSTracker is built on every tick. Without a fix the coordinates keep
		  	    // their last values, and the pass below still runs against them.
		  	    gps = new GPSTracker(getApplicationContext());
		  	    
		  	    if(gps.canGetLocation()){
		  	       latitudeAmritesh = gps.getLatitude();
		  	     longitudeAmritesh = gps.getLongitude();
		  	   Log.v("amriteshlatlong",""+gps.getLatitude());
					Log.v("amriteshlatlong",""+gps.getLongitude());
					Log.v("amriteshlatlong",""+latitudeAmritesh);
					Log.v("amriteshlatlong",""+longitudeAmritesh);
			  }else{
				   // The settings alert is requested again on every tick for as long as no fix is
				   // available.
				   gps.showSettingsAlert();
					}
		  	    	getCurrentLocation("2",getApplicationContext());
		  	  	   // Reposting from inside run keeps the tick going every 2000 ms until onDestroy
		  	  	   // removes the callback. The next tick does not wait for the previous pass's
		  	  	   // thread to finish.
		  	  	   h.postDelayed(this, 2000);
			}
		};
		
			// The first tick runs 2000 ms after creation, not immediately.
			h.postDelayed(r, 2000);
		
	   }
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("amriteshlatlong", "onStartCommand");
		// Starting does nothing beyond the default. The tick loop and the location updates are set
		// up in onCreate.
		return super.onStartCommand(intent, flags, startId);
		
	}

	/**
	 * Starts one fence pass on a new thread and returns at once. con is the context that every
	 * notification of this pass is built with.
	 */
	public void getCurrentLocation(String source, Context con) {
		Log.v("amriteshlatlong", "getCurrentLocation");
		
		SharedPreferences mySharedPreferences = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		
		// parseInt throws NumberFormatException when datalength is missing, because the default is
		// an empty string, or when it is not a number. This line sits outside the try below, so
		// the exception reaches the caller. The array is indexed by fence position, so it must be
		// at least as long as the data array.
		statusFence=new int[Integer.parseInt(mySharedPreferences.getString("datalength", ""))];
		for(int i=0;i<statusFence.length;i++)
		{
			statusFence[i] = 1;
		}
		
		try {
			 // The checks run off the main thread. The handler keeps posting on its own schedule,
			 // so passes can overlap; they share the fields of this service, so each holds its lock.
			 Thread thread = new Thread()
			  {
			     @Override
			     public void run() {
			    	 // The lock is the service object itself. A pass started while another is
			    	 // running blocks here, so passes run one after another over the shared
			    	 // fields.
			    	 synchronized (MyService.this) {
			    	 
			    	 try{
			    		 // Formatting and then reparsing strips the date from currentTime and the
			    		 // time from currentDate. At 14:30:05, currentTime is 14:30:05 on a fixed
			    		 // base day, which lets window bounds parsed from HH:mm:ss compare by time
			    		 // of day alone.
			    		 c = Calendar.getInstance();
			    		   time = new SimpleDateFormat("HH:mm:ss");
			    		   date = new SimpleDateFormat("yyyy-MM-dd");
			    		 formattedtime = time.format(c.getTime());
			    		formatteddate=date.format(c.getTime());
			    		 Log.v("amriteshgeogance","After : Calender ");
			    	    	currentTime = time.parse(formattedtime);
			    	    	currentDate = date.parse(formatteddate);
			    	    	defaultDate = date.parse("2015-12-01");
			    	    	Log.v("amriteshgeogance","After : Date ");
			    	    	// The day name follows the default locale. The weekday branches below
			    	    	// compare it with English names, ignoring case.
			    	    	day = (String)DateFormat.format("EEEE", currentDate);
							Log.v("amriteshgeogance","day : " + day);
			    	    	
			    	 }catch(Exception ex){
			    		 ex.printStackTrace();
			    		 // Any failure while building the time values ends the pass before a
			    		 // single fence is read.
			    		 return;
			    	 }
			    	 
			    	 try {
			    		 String formattedDate2 = "2016-06-01";
			    		  
			    		 pref = getApplicationContext().getSharedPreferences("GeoFance", Context.MODE_PRIVATE); 
						     // Seeds the stored day when none is present, so the comparison with
						     // today below always has a stored value to work with.
						     if(pref.getString("date", "") == "")
						     {	 
						    	 editor = pref.edit();
							    editor.putString("date",formattedDate2);
							    editor.apply();
						     }
						     
						    // amrit is read once, before any fence writes date, so every fence in
						    // this pass is judged against the day stored when the pass began.
						    final String amrit = pref.getString("date", "");
						    Log.v("amriteshgeogance"," : " + amrit);
						    // The handled list holds the stored day's fences only, so a new day starts it empty.
						    if(!amrit.equalsIgnoreCase(formatteddate))
						    {
						    	editor = pref.edit();
						    	editor.remove("indexValue");
						    	editor.apply();
						    }
						    
								// A missing data key yields an empty string, and the JSONArray
								// constructor throws on it. That error, and any uncaught one
								// inside the loop, lands in the outer catch, which ends the pass
								// for all remaining fences.
								JSONArray jsonArray=new JSONArray(mySharedPreferences.getString("data", ""));
								
									for(int i=0;i<jsonArray.length();i++)
									{
										// getString throws when a key is absent, so each fence
										// object needs all twenty keys. A single missing key stops
										// the pass at this fence and skips every later one.
										fenceMessage=jsonArray.getJSONObject(i).getString("fenceMessage");
										fenceMsgUrl=jsonArray.getJSONObject(i).getString("fenceMsgUrl");
										fenceMsgInternalUrl=jsonArray.getJSONObject(i).getString("fenceMsgInternalUrl");
										fenceMsgImage=jsonArray.getJSONObject(i).getString("fenceMsgImage");
										fenceMsgSound=jsonArray.getJSONObject(i).getString("fenceMsgSound");
										pushTimeZone=jsonArray.getJSONObject(i).getString("pushTimeZone");
										pushScheduleDate=jsonArray.getJSONObject(i).getString("pushScheduleDate");
										pushScheduleDateEnd=jsonArray.getJSONObject(i).getString("pushScheduleDateEnd");
										pushScheduleMon=jsonArray.getJSONObject(i).getString("pushScheduleMon");
										pushScheduleTue=jsonArray.getJSONObject(i).getString("pushScheduleTue");
										pushScheduleWed=jsonArray.getJSONObject(i).getString("pushScheduleWed");
										pushScheduleThur=jsonArray.getJSONObject(i).getString("pushScheduleThur");
										pushScheduleFri=jsonArray.getJSONObject(i).getString("pushScheduleFri");
										pushScheduleSat=jsonArray.getJSONObject(i).getString("pushScheduleSat");
										pushScheduleSun=jsonArray.getJSONObject(i).getString("pushScheduleSun");
										latitudeFence=jsonArray.getJSONObject(i).getString("latitudeFence");
										longitudeFence=jsonArray.getJSONObject(i).getString("longitudeFence");
										fenceRadius=jsonArray.getJSONObject(i).getString("fenceRadius");
										distanceType=jsonArray.getJSONObject(i).getString("distanceType");
										scheduleType=jsonArray.getJSONObject(i).getString("scheduleType");
										
								
								 // The radius and the distance are compared in the fence's unit:
								 // miles for "MI", kilometers for "KM", and meters for any other
								 // distanceType. A parse failure is only logged. Because radius and
								 // distanceRadious are fields, they then keep the values from the
								 // previous fence or pass.
								 try{
									 
									 if("MI".equals(distanceType)){
										 radius=Double.parseDouble(fenceRadius);
										 distanceRadious=DistanceCalculator.distance(Double.parseDouble(latitudeFence),Double.parseDouble(longitudeFence),latitudeAmritesh ,longitudeAmritesh, "M");
									 }
									 else
									 if("KM".equals(distanceType)){
										 radius=Double.parseDouble(fenceRadius);
										 distanceRadious=DistanceCalculator.distance(Double.parseDouble(latitudeFence),Double.parseDouble(longitudeFence),latitudeAmritesh ,longitudeAmritesh, "K");
									 }
									 else
									 {
										 radius=Double.parseDouble(fenceRadius);
										 distanceRadious=DistanceCalculator.distance(Double.parseDouble(latitudeFence),Double.parseDouble(longitudeFence),latitudeAmritesh ,longitudeAmritesh, "MTR");

									 }
								 }catch(Exception ex){
									
									ex.printStackTrace();
								}
								 
									// The device counts as inside only when strictly closer than
									// the radius. While both values are still 0, before any parse
									// has succeeded, no fence counts as entered.
									if(distanceRadious < radius ){
										Log.v("amriteshgeogance","fenceMessage : " +fenceMessage);
										Log.v("amriteshgeogance","jsonArray : " + jsonArray.getJSONObject(i).getString("fenceMessage"));
										
								if(statusFence[i] == 1)
								{
								     // The handled list is reread from preferences for each fence,
								     // so indexes stored earlier in this same pass are already
								     // visible.
								     indexval = pref.getString("indexValue", "");
								}
								
								 // Only text that contains a comma is split. Entries are appended
								 // as a comma plus the index, so after fences 2 and 5 fire the
								 // text is ,2,5, which splits into an empty entry, 2 and 5.
								 // Matching uses whole entries, so index 1 does not match 10.
								 if(indexval.contains(","))
								  {	 
								 chekIndexvalue=new ArrayList<String>();
								 String [] elements = indexval.split(",");
								 for(String element :elements){
									  chekIndexvalue.add(element.trim());
								 }
								}
								 Log.v("sharedPred",indexval);
								 
									// A fence is skipped only when the day stored at pass start is
									// today and its index is in the list. On the first pass of a
									// new day amrit still holds the old day, so every fence inside
									// its radius is evaluated again.
									if(amrit.equalsIgnoreCase(formatteddate) && chekIndexvalue != null && chekIndexvalue.contains(i+""))
										{
										
										Log.v("amriteshgeogance","if amrit:" +amrit);
											
										}
										else
										{
											try{
												Log.v("amriteshgeogance","else amrit:" +amrit);
												if(firstTime == false)
												{
													firstTime = true;
													editor = pref.edit();
												    editor.remove("date");
												    editor.putString("date",formatteddate);
												    editor.apply();	
												}else
												{	
													String dateForCheck = pref.getString("date", "");
															
													Date date = new Date();
													String currentdateForCheck = new SimpleDateFormat("yyyy-MM-dd").format(date);
													 
												     if(!dateForCheck.equals(currentdateForCheck) && chekIndexvalue != null)
												     {
												    	 chekIndexvalue.clear();
												     }
												     // date is set to this pass's day whether or not the
												     // fence then fires, so the next pass sees today as
												     // the stored day.
												     editor = pref.edit();
												    editor.remove("date");
												    editor.putString("date",formatteddate);
												    editor.apply();	
												}
												
												 // scheduleDateTime expects both bounds as a day and
												 // a time joined by one space. Text without a space
												 // makes the [1] lookup throw, and the catch below
												 // then skips this fence.
												 if(scheduleType.equalsIgnoreCase("scheduleDateTime"))
													 {	 
													 Log.v("amriteshgeogance","scheduleDateTime : ");
												     
												// A blank start fires nothing for a dated fence.
												if((pushScheduleDate != null) &&(pushScheduleDate != "") && (pushScheduleDate.trim().length()) > 0){
													Log.v("day","pushScheduleDate : " + pushScheduleDate);
												try{
													 //2015-12-30 21:40:00
													 String schedule = pushScheduleDate;
													 String[] scheduleTiming = schedule.split(" ");
													 String scheduleDate = scheduleTiming[0];
													   String beginTime = scheduleTiming[1];
													 Log.v("amriteshgeogance","scheduleDate : " + scheduleDate);
													 Log.v("amriteshgeogance","beginTime : " + beginTime);
													 
													 // A blank or space-free end also throws at the [1]
													 // lookup, and the fence is skipped.
													 String scheduleEnd = pushScheduleDateEnd;
													 String[] scheduleTimingEnd = scheduleEnd.split(" ");
													 String scheduleDate2 = scheduleTimingEnd[0];
													   String endTime = scheduleTimingEnd[1];

													 Log.v("amriteshgeogance","scheduleDate2 : " + scheduleDate2);
													 Log.v("amriteshgeogance","endTime : " + endTime);
												
										// Only the start's day is compared with today, and the end
										// contributes only its time. A start of 09:00:00 on one
										// day with an end of 17:00:00 on a later day therefore
										// fires only on the start day, between those two times.
										String modifiedDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
										Log.v("amriteshgeogance","modifiedDate " +modifiedDate);
										        c = Calendar.getInstance();
								    		   time = new SimpleDateFormat("HH:mm:ss");
											Date beginningTime=time.parse(beginTime);
											Date endTime1=time.parse(endTime);
											 
												    // The index is recorded only when the fence fires, so a
												    // fence entered before its window still fires inside it.
												    String indexFenceMessage = pref.getString("indexValue","");
												    indexFenceMessage = indexFenceMessage + ","+i;
												    try{
												    	Log.v("amriteshgeogance","currentDate 11 " + currentDate.toString());
												    	if(modifiedDate.equalsIgnoreCase(scheduleDate))
												    	{
												    		Log.v("amriteshgeogance","currentDate amritesh" + currentDate.toString());
												    		// Both bounds are strict, so nothing fires at
												    		// exactly the begin or end second. A window whose
												    		// end time is earlier than its begin time never
												    		// matches.
												    		if(currentTime.after(beginningTime) && currentTime.before(endTime1))
												    		{
												    			Log.v("amriteshgeogance","date amritesh");
												    try{
												    	// The index is stored before the notification is
												    	// started. A failure while building the notification
												    	// therefore still marks the fence as handled for
												    	// today.
												    	editor = pref.edit();
												    	editor.putString("indexValue",""+indexFenceMessage);
												    editor.apply();
												    
												    }catch(Exception ex){
													    	 
													    	 ex.printStackTrace();
													     }
										// An image other than noImage is downloaded on an
										// AsyncTask, which posts the notification from
										// onPostExecute. Otherwise the notification is posted
										// right away from this worker thread, without a picture.
										if(fenceMsgImage != null && !fenceMsgImage.equals("noImage")){
											new sendNotification(con, fenceMsgSound,fenceMessage,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage).execute(fenceMsgImage);
											}else{
												generateNotification(con, fenceMessage,fenceMsgSound,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage,null);
											 }
												    		}
												    	}
												    }catch(Exception ex){
												    	
												    	ex.printStackTrace();
												    }
												
												}catch(Exception ex){
													
													ex.printStackTrace();
												}
												}
													 }
												 else
												 if(scheduleType.equalsIgnoreCase("scheduleOpenCloseTime"))
												 {	 
												//monday
												 if(day.equalsIgnoreCase("MONDAY") && pushScheduleMon != "" && (pushScheduleMon.trim().length()) > 0)
												 {
													 Log.v("amriteshgeogance","pushScheduleMon : ");
													 
													     try{
														
													// scheduleOpenCloseTime uses only today's weekday
													// entry, written as begin-end: 09:00:00-18:00:00
													// splits into 09:00:00 and 18:00:00. An empty entry,
													// or one without a dash, fires nothing, and text
													// with nothing after the dash makes the [1] lookup
													// throw into the catch below.
													if(pushScheduleMon.contains("-")){
													
													     c = Calendar.getInstance();
											    		   
											    		 time = new SimpleDateFormat("HH:mm:ss");
										    		
										    		  String[] geofanceDate= pushScheduleMon.split("-");
										    		  geofanceBeginTime = geofanceDate[0];
										    		  geofanceEndTime = geofanceDate[1];
										    		  
										    		  Log.v("day","geofanceBeginTime : " + geofanceBeginTime);
										    		  Log.v("day","geofanceEndTime : " + geofanceEndTime);
										    		  	
										    		  Date beginningTime1 = time.parse(geofanceBeginTime);
										    		  Date endTime1 = time.parse(geofanceEndTime);
										    		  
										    		  Log.v("day","beginningTime2 : " + beginningTime1);
										    		  Log.v("day","endTime2 : " + endTime1);
											
								     // This local shadows the indexval field. It holds the stored
								     // list plus this fence's index and is written only when the
								     // window matches.
								     String indexval = pref.getString("indexValue", "");
								    
									 String append = indexval +","+i;
									 
										    
										    	 try{
													     	// The bounds are strict, as in the dated window.
													     	// With the window above, nothing fires at exactly
													     	// 09:00:00.
													     	if(currentTime.after(beginningTime1) && currentTime.before(endTime1))
													     	{
								    try{
								    	editor = pref.edit();
									 editor.putString("indexValue",""+append);
									 editor.apply();
										     
										     }catch(Exception ex){
										    	 
										    	 ex.printStackTrace();
										     }
												    	 if(fenceMsgImage != null && !fenceMsgImage.equals("noImage")){
																new sendNotification(con, fenceMsgSound,fenceMessage,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage).execute(fenceMsgImage);
													    	 }else{
																generateNotification(con, fenceMessage,fenceMsgSound,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage,null);
																 }
																
														}
														}catch(Exception ex){
								    		 
								    		 ex.printStackTrace();
								    	 }
											    	
										}
													     
													     }catch(Exception ex){
													    	 
													    	 ex.printStackTrace();
													     }
												 }
												//tuesday
												 else if(day.equalsIgnoreCase("TUESDAY") && pushScheduleTue != "" && (pushScheduleTue.trim().length()) > 0)
												 {
													 // Each weekday branch repeats the Monday steps with
													 // its own field. A change to the window rules has to
													 // be made in all seven branches.
													 Log.v("amriteshgeogance","pushScheduleTue : ");
												     try{
													
													if(pushScheduleTue.contains("-")){
														Log.v("day", "contains : " + pushScheduleFri);
													    	 
													    	 c = Calendar.getInstance();
											    		   
											    		 time = new SimpleDateFormat("HH:mm:ss");
											    		 
											    		  String[] geofanceDate= pushScheduleTue.split("-");
											    		  geofanceBeginTime = geofanceDate[0];
											    		  geofanceEndTime = geofanceDate[1];
											    		  
											    		  Log.v("day","geofanceBeginTime : " + geofanceBeginTime);
											    		  Log.v("day","geofanceEndTime : " + geofanceEndTime);
											    		  	
											    		  Date beginningTime2 = time.parse(geofanceBeginTime);
											    		  Date endTime2 = time.parse(geofanceEndTime);
											    		  
											    		  Log.v("day","beginningTime2 : " + beginningTime2);
											    		  Log.v("day","endTime2 : " + endTime2);
												
													     String indexval3 = pref.getString("indexValue", "");
													    
														 String append3 = indexval3 +","+i;
														 
												
														     	try{
														     	if(currentTime.after(beginningTime2) && currentTime.before(endTime2))
														     	{
													    try{
													    	editor = pref.edit();
														 editor.putString("indexValue",""+append3);
														 editor.apply();
															     
															     }catch(Exception ex){
															    	 
															    	 ex.printStackTrace();
															     }
														     		
									if(fenceMsgImage != null && !fenceMsgImage.equals("noImage")){
														new sendNotification(con, fenceMsgSound,fenceMessage,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage).execute(fenceMsgImage);
														}else{
															generateNotification(con, fenceMessage,fenceMsgSound,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage,null);
														 }
															
														}
														}catch(Exception ex){
										    		 
										    		 ex.printStackTrace();
										    	 }
													}
													     
													     }catch(Exception ex){
													    	 
													    	 ex.printStackTrace();
													     }
													
												} 
												 //wednesday
												 else if(day.equalsIgnoreCase("WEDNESDAY") && pushScheduleWed != "" && (pushScheduleWed.trim().length()) > 0)
												 {
													 Log.v("amriteshgeogance","pushScheduleWed : ");
												     try{
													     
													if(pushScheduleWed.contains("-")){
														Log.v("day", "contains : " + pushScheduleFri);
													
													     c = Calendar.getInstance();
											    		   
											    		 time = new SimpleDateFormat("HH:mm:ss");
											    		 
											    		  String[] geofanceDate= pushScheduleWed.split("-");
											    		  geofanceBeginTime = geofanceDate[0];
											    		  geofanceEndTime = geofanceDate[1];
											    		  
											    		  Log.v("amriteshgeogance","geofanceBeginTime : " + geofanceBeginTime);
											    		  Log.v("amriteshgeogance","geofanceEndTime : " + geofanceEndTime);
										    		  	
										    		  Date beginningTime3 = time.parse(geofanceBeginTime);
										    		  Date endTime3 = time.parse(geofanceEndTime);
										    		  
										    		  Log.v("amriteshgeogance","beginningTime2 : " + beginningTime3);
										    		  Log.v("amriteshgeogance","endTime2 : " + endTime3);
											
											     String indexval4 = pref.getString("indexValue", "");
											    
												 String append4 = indexval4 +","+i;
												 
											    
											    try{
													     	if(currentTime.after(beginningTime3) && currentTime.before(endTime3))
													     	{
											    try{
											    	editor = pref.edit();
												 editor.putString("indexValue",""+append4);
												 editor.apply();
													     
													     }catch(Exception ex){
													    	 
													    	 ex.printStackTrace();
													     }
													     		Log.v("amriteshgeogance","pushScheduleWed : time");
												if(fenceMsgImage != null && !fenceMsgImage.equals("noImage")){
													
														Log.v("amriteshgeogance","pushScheduleWed : sendNotification");
														new sendNotification(con, fenceMsgSound,fenceMessage,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage).execute(fenceMsgImage);
													}else{
														
														Log.v("amriteshgeogance","pushScheduleWed : generateNotification");
														generateNotification(con, fenceMessage,fenceMsgSound,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage,null);
													 }
														
													}
													}catch(Exception ex){
									    		 
									    		 ex.printStackTrace();
									    	 }
													}
													   
													     }catch(Exception ex){
													    	 
													    	 ex.printStackTrace();
													     }
													
												} 
												 //thursday
												 else if(day.equalsIgnoreCase("THURSDAY") && pushScheduleThur != "" && (pushScheduleThur.trim().length()) > 0)
												 {
													 Log.v("amriteshgeogance","pushScheduleThur : ");
												     try{
													
												if(pushScheduleThur.contains("-")){
													Log.v("day", "contains : " + pushScheduleFri);
											    	 
											    	 c = Calendar.getInstance();
									    		   
									    		    time = new SimpleDateFormat("HH:mm:ss");
									    		 
									    		  String[] geofanceDate= pushScheduleThur.split("-");
									    		  geofanceBeginTime = geofanceDate[0];
									    		  geofanceEndTime = geofanceDate[1];
									    		  
									    		  Log.v("day","geofanceBeginTime : " + geofanceBeginTime);
									    		  Log.v("day","geofanceEndTime : " + geofanceEndTime);
									    		  	
									    		  Date beginningTime4 = time.parse(geofanceBeginTime);
									    		  Date endTime4 = time.parse(geofanceEndTime);
									    		  
									    		  Log.v("day","beginningTime2 : " + beginningTime4);
									    		  Log.v("day","endTime2 : " + endTime4);
									    		  
												     String indexval5 = pref.getString("indexValue", "");
												    
													 String append5 = indexval5 +","+i;
													 
												    
												    try{
													     	
													     if(currentTime.after(beginningTime4) && currentTime.before(endTime4))
													     	{
												    try{
												    	editor = pref.edit();
													 editor.putString("indexValue",""+append5);
													 editor.apply();
														     
														     }catch(Exception ex){
														    	 
														    	 ex.printStackTrace();
														     }
									if(fenceMsgImage != null && !fenceMsgImage.equals("noImage")){
														new sendNotification(con, fenceMsgSound,fenceMessage,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage).execute(fenceMsgImage);
														}else{
															generateNotification(con, fenceMessage,fenceMsgSound,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage,null);
														 }
															
														}
														}catch(Exception ex){
										    		 
										    		 ex.printStackTrace();
										    	 }
												}
												     
												     }catch(Exception ex){
												    	 
												    	 ex.printStackTrace();
												     }
													
												} 
												 //FRIDAY
												 else if(day.equalsIgnoreCase("FRIDAY") && pushScheduleFri != "" && (pushScheduleFri.trim().length()) > 0)
												 {
													 Log.v("amriteshgeogance","pushScheduleFri : ");
												     try{
													
												if(pushScheduleFri.contains("-")){
													Log.v("day", "contains : " + pushScheduleFri);
											    	 
											    	 c = Calendar.getInstance();
									    		   
									    		    time = new SimpleDateFormat("HH:mm:ss");
									    		 
									    		  String[] geofanceDate= pushScheduleFri.split("-");
									    		  geofanceBeginTime = geofanceDate[0];
									    		  geofanceEndTime = geofanceDate[1];
									    		  
									    		  Log.v("day","geofanceBeginTime : " + geofanceBeginTime);
									    		  Log.v("day","geofanceEndTime : " + geofanceEndTime);
									    		  	
									    		  Date beginningTime5 = time.parse(geofanceBeginTime);
									    		  Date endTime5 = time.parse(geofanceEndTime);
									    		  
									    		  Log.v("day","beginningTime2 : " + beginningTime5);
									    		  Log.v("day","endTime2 : " + endTime5);
									    		  
												     String indexval5 = pref.getString("indexValue", "");
												    
													 String append5 = indexval5 +","+i;
													 
												    
												    try{
													     	
													     if(currentTime.after(beginningTime5) && currentTime.before(endTime5))
													     	{
												    try{
												    	editor = pref.edit();
													 editor.putString("indexValue",""+append5);
													 editor.apply();
														     
														     }catch(Exception ex){
														    	 
														    	 ex.printStackTrace();
														     }
													     	 Log.v("day", "after : " + currentTime);
									if(fenceMsgImage != null && !fenceMsgImage.equals("noImage")){
														new sendNotification(con, fenceMsgSound,fenceMessage,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage).execute(fenceMsgImage);
														}else{
															generateNotification(con, fenceMessage,fenceMsgSound,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage,null);
														 }
															
														}
														}catch(Exception ex){
										    		 
										    		 ex.printStackTrace();
										    	 }
												}
												     
												     }catch(Exception ex){
												    	 
												    	 ex.printStackTrace();
												     }
													
												} 
												 //SATURDAY
												 else if(day.equalsIgnoreCase("SATURDAY") && pushScheduleSat != "" && (pushScheduleSat.trim().length()) > 0)
												 {
													 Log.v("amriteshgeogance","pushScheduleSat : ");
												     try{
													
												if(pushScheduleSat.contains("-")){
													Log.v("day", "contains : " + pushScheduleFri);
											    	 
											    	 c = Calendar.getInstance();
									    		   
									    		    time = new SimpleDateFormat("HH:mm:ss");
									    		 
									    		  String[] geofanceDate= pushScheduleSat.split("-");
									    		  geofanceBeginTime = geofanceDate[0];
									    		  geofanceEndTime = geofanceDate[1];
									    		  
									    		  Log.v("day","geofanceBeginTime : " + geofanceBeginTime);
									    		  Log.v("day","geofanceEndTime : " + geofanceEndTime);
									    		  	
									    		  Date beginningTime5 = time.parse(geofanceBeginTime);
									    		  Date endTime5 = time.parse(geofanceEndTime);
									    		  
									    		  Log.v("day","beginningTime2 : " + beginningTime5);
									    		  Log.v("day","endTime2 : " + endTime5);
									    		  
												     String indexval5 = pref.getString("indexValue", "");
												    
													 String append5 = indexval5 +","+i;
													 
												    
												    try{
													     	
													     if(currentTime.after(beginningTime5) && currentTime.before(endTime5))
													     	{
												    try{
												    	editor = pref.edit();
													 editor.putString("indexValue",""+append5);
													 editor.apply();
														     
														     }catch(Exception ex){
														    	 
														    	 ex.printStackTrace();
														     }
									if(fenceMsgImage != null && !fenceMsgImage.equals("noImage")){
														new sendNotification(con, fenceMsgSound,fenceMessage,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage).execute(fenceMsgImage);
														}else{
															generateNotification(con, fenceMessage,fenceMsgSound,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage,null);
														 }
															
														}
														}catch(Exception ex){
										    		 
										    		 ex.printStackTrace();
										    	 }
												}
												     
												     }catch(Exception ex){
												    	 
												    	 ex.printStackTrace();
												     }
													
												} 
												 //Sunday
												 else if(day.equalsIgnoreCase("Sunday") && pushScheduleSun != "" && (pushScheduleSun.trim().length()) > 0)
												 {
													 Log.v("amriteshgeogance","pushScheduleSun : ");
												     try{
													
													if(pushScheduleSun.contains("-")){
													Log.v("day", "contains : " + pushScheduleFri);
											    	 
											    	 c = Calendar.getInstance();
									    		   
									    		    time = new SimpleDateFormat("HH:mm:ss");
									    		 
									    		  String[] geofanceDate= pushScheduleSun.split("-");
									    		  geofanceBeginTime = geofanceDate[0];
									    		  geofanceEndTime = geofanceDate[1];
									    		  
									    		  Log.v("day","geofanceBeginTime : " + geofanceBeginTime);
									    		  Log.v("day","geofanceEndTime : " + geofanceEndTime);
									    		  	
									    		  Date beginningTime5 = time.parse(geofanceBeginTime);
									    		  Date endTime5 = time.parse(geofanceEndTime);
									    		  
									    		  Log.v("day","beginningTime2 : " + beginningTime5);
									    		  Log.v("day","endTime2 : " + endTime5);
									    		  
												     String indexval5 = pref.getString("indexValue", "");
												    
													 String append5 = indexval5 +","+i;
													 
												    
												    try{
													     	
													     if(currentTime.after(beginningTime5) && currentTime.before(endTime5))
													     	{
												    try{
												    	editor = pref.edit();
													 editor.putString("indexValue",""+append5);
													 editor.apply();
														     
														     }catch(Exception ex){
														    	 
														    	 ex.printStackTrace();
														     }
									if(fenceMsgImage != null && !fenceMsgImage.equals("noImage")){
														new sendNotification(con, fenceMsgSound,fenceMessage,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage).execute(fenceMsgImage);
														}else{
															generateNotification(con, fenceMessage,fenceMsgSound,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage,null);
														 }
															
														}
														}catch(Exception ex){
										    		 
										    		 ex.printStackTrace();
										    	 }
												}
												     
												     }catch(Exception ex){
												    	 
												    	 ex.printStackTrace();
												     }
													
												}
												 }
												 
												 //any time
												 else if(scheduleType.equalsIgnoreCase("anyTime"))
												 {
												    	// anyTime fires as soon as the fence is entered, at
												    	// any hour. The handled-list check above is what
												    	// stops a second firing while today stays the stored
												    	// day.
												    	try{
													 
													 if(pref.getString("currentDate", "") != "" && pref.getString("currentDate", "") == ("" + currentDate) )
									  			     { }else{
												     // indexValue and currentDate are written in a single
												     // apply. currentDate stores the toString text of
												     // this pass's Date.
												     String indexval1 = pref.getString("indexValue", "");
													 String append1 = indexval1 +","+i;
													 
												    try{
												    	editor = pref.edit();
												    	editor.putString("indexValue",""+append1);
												    editor.putString("currentDate", ""+currentDate);
												    editor.apply();
												    
												    }catch(Exception ex){
													    	 
													    	 ex.printStackTrace();
													     }
												    try{
											    	 if(fenceMsgImage != null && !fenceMsgImage.equals("noImage")){
															new sendNotification(con, fenceMsgSound,fenceMessage,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage).execute(fenceMsgImage);
												    	 	}else{
															generateNotification(con, fenceMessage,fenceMsgSound,fenceMsgUrl,fenceMsgInternalUrl,fenceMsgImage,null);
														 }
												    }catch(Exception ex){
												    	
												    	ex.printStackTrace();
												    }
											    	 }
													     
													     }catch(Exception ex){
													    	 
													    	 ex.printStackTrace();
													     }
													
												}
												
												// date was stored from formatteddate earlier in this
												// step. This check therefore clears the list only
												// when the clock has passed midnight since the pass
												// began.
												String dateForCheck = pref.getString("date", "");
												
												Date date = new Date();
												String currentdateForCheck = new SimpleDateFormat("yyyy-MM-dd").format(date);
												
												if(!dateForCheck.equals(currentdateForCheck) && chekIndexvalue != null)
												{
													chekIndexvalue.clear();
												}
												
											}catch(Exception ex){
												
												ex.printStackTrace();
											}
										}
									}
									else
									{
										// Leaving the radius writes nothing to preferences. A
										// fence that has already fired today is still listed, so
										// re-entering does not fire it again.
										statusFence[i] = 1;
									}
									}
			    		 }catch(Exception ex){
			    		 
			    		 ex.printStackTrace();
			    	 }
			    	 }
			     }
			  };
			  // start returns at once, so the pass keeps running on the new thread after
			  // getCurrentLocation has returned.
			  thread.start();
			 
			} catch (Exception e) {
				
			}
		
	}
	/**
	 * Builds and posts the notification for one fence. It is called from the worker thread when
	 * there is no image, and from onPostExecute on the main thread after a download. bitmap is
	 * null when no picture is shown.
	 */
	private static void generateNotification(Context context, String message, String alertSound,String webUrl,String internalUrl,String fenceMsgImage,Bitmap bitmap) {
		count_notification=count_notification+1;/*To count notification no. */
		System.out.println("notification count>>>>>"+count_notification);
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("Set Notification Message="+message);
		
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.customnotificationgeofence);
		
		String title = context.getString(R.string.app_name);
		// Tapping the notification opens MyPhoneGapActivity with the fence's message and links as
		// extras. internalUrl is added only when webUrl is blank.
		Intent notificationIntent = new Intent(context,
				MyPhoneGapActivity.class);
		notificationIntent.putExtra("message", message);
		notificationIntent.putExtra("webUrl", webUrl);
		notificationIntent.putExtra("geofance", "geofanceAmritesh");
		notificationIntent.putExtra("fenceMsgImage", fenceMsgImage);
		if(webUrl.trim().length()==0){notificationIntent.putExtra("internalUrl", internalUrl);}
		notificationIntent.putExtra("frompushnotification", "true");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
		// PendingIntent. Its extras are replaced by those of the latest fence.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder notification = new Notification.Builder(context);
		notification.setSmallIcon(R.drawable.icon);
		notification.setAutoCancel(true);
		notification.setContentTitle(title);
		notification.setContentText(message);
		notification.setContentIntent(contentIntent);
		
		// Any webUrl other than noUrl, even a blank one, switches to the custom layout with the
		// link, title and message. A downloaded bitmap adds the big picture in both branches.
		if (!webUrl.equals("noUrl")) {

			System.out.println("weburl to display>>>>>>>>>>>>"+webUrl);
			
			notification.setContent(remoteViews);
			
			remoteViews.setTextViewText(R.id.textViewUrl, Html.fromHtml("<a href='"+webUrl+"'>"+webUrl+"</a>"));
			
			remoteViews.setImageViewResource(R.id.imageSmall, R.drawable.icon);
			remoteViews.setTextViewText(R.id.textViewTitle, title);
			remoteViews.setTextViewText(R.id.textViewMessage, message);
			
			if(bitmap != null){
				remoteViews.setImageViewBitmap(R.id.imageBig, bitmap);
				notification.setLargeIcon(bitmap);
				notification.setSmallIcon(R.drawable.icon);
				notification.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap));
			}
			 
		} else {
			
			if(bitmap!=null) {
				notification.setSmallIcon(R.drawable.icon);
				notification.setLargeIcon(bitmap);
				notification.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap));
			}
		}
		
		if(alertSound.trim().length()>0 && !alertSound.equals("default")){
			// The sound name is cut at its first dot, so chime.mp3 looks up R.raw.chime. A name
			// with no matching raw resource makes getId throw, and no notification is posted.
			String alertSoundArr[] = alertSound.split("\\.");

			int ressId = getId(alertSoundArr[0], R.raw.class);

			Uri pathUri = Uri.parse("android.resource://"
					+ context.getPackageName() + "/" + ressId);

			notification.setSound(pathUri);

		} else{

			// With a blank or default sound, the ringer mode picks one default: lights when
			// silent, vibration in vibrate mode, and the default sound in normal mode.
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT){ 
				// SILENT MODE
				notification.setDefaults(Notification.DEFAULT_LIGHTS);
			}
			
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
				// VIBRATE MODE
				notification.setDefaults(Notification.DEFAULT_VIBRATE);
			}
			
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
				// NORMAL MODE
				notification.setDefaults(Notification.DEFAULT_SOUND);
			}
			
		}

		MyApplicationName.Notification_Count++;

		// Every notification uses id 0, so a new fence notification replaces the one shown before
		// it.
		notificationManager.notify(0, notification.build());

	}

	/**
	 * Finds a resource id by field name on a generated R class, using reflection. R fields are
	 * static, so getInt ignores its argument. An unknown name is rethrown as a RuntimeException
	 * naming both the field and the class.
	 */
	public static int getId(String resourceName, Class<?> c) {

		try {
			Field idField = c.getDeclaredField(resourceName);
			return idField.getInt(idField);
		} catch (Exception e) {
			throw new RuntimeException("No resource ID found for: "+ resourceName + " / " + c, e);
		}

	}

	/**
	 * Only refreshes the shared coordinates, which it takes from a new GPSTracker. Fence checks
	 * run on the handler tick, not here.
	 */
	@Override
	public void onLocationChanged(Location location) {
		gps = new GPSTracker(getApplicationContext());

		// check if GPS enabled
		if (gps.canGetLocation()) {

			latitudeAmritesh = gps.getLatitude();
			longitudeAmritesh = gps.getLongitude();

			  Log.v("amriteshlatlong",""+gps.getLatitude());
			    Log.v("amriteshlatlong",""+gps.getLongitude());
			    Log.v("amriteshlatlong",""+latitudeAmritesh);
			    Log.v("amriteshlatlong",""+longitudeAmritesh);
		} else {
			// can't get location
			// GPS or Network is not enabled
			// Ask user to enable GPS/network in settings
			gps.showSettingsAlert();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	
	@Override
	public void onDestroy() {
		// Removing the callback stops further ticks. killProcess then ends the app's whole
		// process, not only this service.
		h.removeCallbacks(r);
		new Thread(r).interrupt();
	    android.os.Process.killProcess(android.os.Process.myPid());
		
		super.onDestroy();
	}
	
	/**
	 * Downloads the fence image off the main thread, then posts the notification from
	 * onPostExecute. The notification values are copied at construction because the worker thread
	 * overwrites the service fields for the next fence.
	 */
	private class sendNotification extends AsyncTask<String, Void, Bitmap>{
		
		Context ctx;
		String message,alertSound,webUrl,internalUrl,fenceMsgImage,imageUrl;
		
		/**
		 * The sound comes before the message here, the reverse of generateNotification's order.
		 * onPostExecute passes them back in that method's order.
		 */
		public sendNotification(Context context,String alertSound,String message,String webUrl,String internalUrl,String fenceMsgImage){
			System.out.println("message11>>>"+message);
			System.out.println("alertSound11>>>>"+alertSound);
			System.out.println("webUrl11>>>"+webUrl);
			System.out.println("internalUrl11>>>"+internalUrl);
			ctx=context;
			this.alertSound=alertSound;
			this.message=message;
			this.webUrl=webUrl;
			this.internalUrl=internalUrl;
			this.fenceMsgImage=fenceMsgImage;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			// A malformed URL or an I/O failure leaves result null, and decodeStream returns null
			// for data it cannot decode. In both cases the notification is still posted, without a
			// picture.
			Bitmap result = null;
			URL url;
			try {
				url = new URL(params[0]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream in = connection.getInputStream();
				result = BitmapFactory.decodeStream(in);
				in.close();
				connection.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			// Runs on the main thread once the download ends. A null result gives a plain
			// notification.
			generateNotification(ctx, message,alertSound,webUrl,internalUrl,fenceMsgImage,result);
			
		}
		
	}

}
