/*
 * Finds a device location by running the GPS and network provider listeners and a cell/Wi-Fi
 * locator side by side, then polling once a second on a Timer. The listeners and the cell/Wi-Fi
 * subclass only raise done flags. Each tick reads those flags, picks a fix through getLocation and
 * isBetterLocation, and stores it in the static bestLocation that all instances share. The search
 * ends when the flags meet the stop rule or after TRY_TIMES ticks, and the callback is then posted
 * through the Handler. Set the callback and options before start(); stop() tears everything down
 * without running the callback.
 */
package com.dalrivik.brand.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.dalrivik.brand.utils.wifi.CellInfoManager;
import com.dalrivik.brand.utils.wifi.CellLocationManager;
import com.dalrivik.brand.utils.wifi.WifiInfoManager;

import java.util.Timer;
import java.util.TimerTask;

public class GetGps {
	private final String TAG = "gps";
	/**
	 * Number of one-second ticks before the search is forced to end, so 20 gives about 20 seconds.
	 */
	private int TRY_TIMES=20;
	private int count=0;
	private final int PERIOD=1000;
	/**
	 * two min
	 */
	private final long DIFF_MINUTE = 2 * 60 * 1000;
 	/**
 	 * A cached bestLocation no older than this (15 minutes) lets start() finish at once.
 	 */
 	private final long MAX_DELTA_THRESHOLD = 15 * 60 * 1000;
 	private final long MIN_TIME = 60 * 1000;
	private final float MIN_DISTANCE = 200;
	/**
	 * Static, so every instance reads and writes the same last fix.
	 */
	public static Location bestLocation;
	private Location curLocationGps;
	private Location curLocationNetWork;
	/**
	 * Raised by the listeners, or forced true when tries run out; they gate both getLocation and
	 * the stop rule.
	 */
	private boolean flagGetNetWorkDone;
	private boolean flagGetGpsDone;
	private boolean cellWIFIGetGpsDone;
	public boolean gpsEnabled = true;
	
	private boolean flagGpsEnabled=true;
	private boolean flagNetWrokEnabled=true;
	private boolean immediateReturn=true;
	private LocationManager locationManager;
	public CellLocationManager locationManagerWIFI;
	/**
	 * Set only when tries run out before either platform provider has reported; it keeps
	 * bestLocation's own time from being overwritten.
	 */
	public boolean timeout;
	public boolean isRunning;
	private String gpsProvider = LocationManager.GPS_PROVIDER;
	private String netWorkProvider = LocationManager.NETWORK_PROVIDER;
	private Timer timer=new Timer();
	private Runnable callback;
	/**
	 * Bound to the constructing thread, which must have a Looper; stopAllUpdate posts the callback
	 * here, not on the Timer thread.
	 */
	private Handler handler=new Handler();
	private Context context;
	private boolean reLocate;
	
	public GetGps(Context context){
		this.context=context;
	}
	public GetGps(Context context, int TRY_TIMES){
		this.context=context;
		this.TRY_TIMES=TRY_TIMES;
	}
	
	public void setImmediateReturn(boolean immediateReturn){
		this.immediateReturn=immediateReturn;
	}
	
	public void setCallback(Runnable callback){
		this.callback=callback;
	}
	
	public void setReloccate(boolean reLocate){
		this.reLocate = reLocate;
	}
	
	public void start(){
		locationManager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		flagGpsEnabled=locationManager.isProviderEnabled(gpsProvider);
		flagNetWrokEnabled=locationManager.isProviderEnabled(netWorkProvider);
		// Fast path: a cached fix runs the callback directly on the calling thread and starts no
		// listeners. For example, a fix 10 minutes old qualifies, while one 16 minutes old starts
		// a full search.
		if (null!=bestLocation && !reLocate) {
			// use last best location
			long lastLocationUpdateDelta = System.currentTimeMillis()
					- bestLocation.getTime();
			AzkHelper.showLog(TAG,
					"last bestLocation is fresh:" + bestLocation);
			AzkHelper.showLog(TAG, "lastLocationUpdateDelta:"
					+ lastLocationUpdateDelta);
			AzkHelper.showLog(TAG, "MAX_DELTA_THRESHOLD:"
					+ MAX_DELTA_THRESHOLD);
			if (lastLocationUpdateDelta <= MAX_DELTA_THRESHOLD) {

				timer.cancel();
				if (null != callback){
					callback.run();
				}
				return;
			}

		}
		startAllUpdate();
		 timer.scheduleAtFixedRate(new TimerTask() {
			 
			@Override
			public void run() {
				count++;
				// Once tries are spent, both platform flags are forced true so the stop rule is
				// met on this tick.
				if(count>=TRY_TIMES){
					if(!flagGetGpsDone&&!flagGetNetWorkDone){
						timeout=true;
					}
					flagGetGpsDone=true;
					flagGetNetWorkDone=true;
				}
				AzkHelper.showLog(TAG,"try times:"+count);
				// getLocation() returns null until some source reports; the shared value keeps the
				// last fix until then.
				Location location=getLocation();
				if(location!=null){
					bestLocation=location;
				}
				// && binds tighter than ||, so this reads (immediateReturn and any source done) or
				// (GPS and network both done). With immediateReturn false, a network-only report
				// keeps polling until GPS reports or tries run out.
				if(immediateReturn&&(flagGetGpsDone||flagGetNetWorkDone||cellWIFIGetGpsDone)
						|| (flagGetGpsDone && flagGetNetWorkDone)){
					if(bestLocation!=null&&!timeout){
						// A fix that a source reported is stamped with the current time, so the
						// freshness check in start() counts from the end of this search. After a
						// timeout the fix keeps its own time.
						bestLocation.setTime(System.currentTimeMillis());
					}
					AzkHelper.showLog(TAG,"stop timer");
					stopExecute();
				}
			}
		}, PERIOD, PERIOD);
	}
	
	/**
	 * Returns null while no flag is raised. A cell/Wi-Fi result takes priority; otherwise the
	 * providers' last known fixes are compared, not the Locations the listeners received. GPS is
	 * chosen when isBetterLocation favours it, network otherwise.
	 */
	private Location getLocation(){
		Location retLocation=null;
		if(flagGetGpsDone||flagGetNetWorkDone||cellWIFIGetGpsDone){
			if(cellWIFIGetGpsDone&&locationManagerWIFI!=null){
				retLocation=toLocation(locationManagerWIFI);
			}else{
				curLocationGps=locationManager.getLastKnownLocation(gpsProvider);
				curLocationNetWork=locationManager.getLastKnownLocation(netWorkProvider);
				if(curLocationGps!=null){
					if(isBetterLocation(curLocationGps, curLocationNetWork)){
						retLocation=curLocationGps;
					}else{
						retLocation=curLocationNetWork;
					}
				}else if(curLocationNetWork!=null){
					retLocation=curLocationNetWork;
				}
				
			}
		}
		return retLocation;
	}
	
	/**
	 * True for a missing lastLocation, a lead over two minutes, better accuracy, a newer time with
	 * equal or better accuracy, or a newer same-provider fix at most 200 metres less accurate.
	 */
	private boolean isBetterLocation(Location location,Location lastLocation){
		if(lastLocation==null){
			return true;
		}
		long timeDelta=location.getTime()-lastLocation.getTime();
		boolean isSignificantNewer=timeDelta>DIFF_MINUTE;
		boolean isSignificantOlder=timeDelta<-DIFF_MINUTE;
		boolean isNewer=timeDelta>0;
		if(isSignificantNewer){
			return true;
		}
		if(isSignificantOlder){
			return false;
		}
		// Smaller accuracy radius is better, and the cast makes a 0.5 m gap count as equal.
		// Example: GPS 30 s newer at 80 m against network at 40 m gives 40, different provider, so
		// network wins.
		int accuracyDelta=(int)(location.getAccuracy()-lastLocation.getAccuracy());
		boolean isLessAccurate=accuracyDelta>0;
		boolean isMoreAccurate=accuracyDelta<0;
		boolean isSignificantLessAccurate=accuracyDelta>200;
		boolean isFromSameProvider=isSameProvider(location.getProvider(), lastLocation.getProvider());
		if(isMoreAccurate){
			return true;
		}else if(isNewer&&!isLessAccurate){
			return true;
		}
		else if(isNewer&&!isSignificantLessAccurate&&isFromSameProvider){
			return true;
		}
		return false;
	}
	
	private boolean isSameProvider(String provider1,String provider2){
		if(provider1==null){
			return provider2==null;
		}
		return provider1.equals(provider2);
	}
	
	private void startAllUpdate() {
		AzkHelper.showLog(TAG, "startAllUpdate");
		isRunning = true;
		// Only providers enabled when start() ran are registered; the cell/Wi-Fi locator starts
		// regardless.
		if (flagGpsEnabled) {
			locationManager.requestLocationUpdates(gpsProvider, MIN_TIME, MIN_DISTANCE, gpsListener);
		}

		if (flagNetWrokEnabled) {
			locationManager.requestLocationUpdates(netWorkProvider,MIN_TIME, MIN_DISTANCE, networkListener);
		}

		AzkHelper.showLog(TAG,"start cellmanager to get gps");
		CellInfoManager cim = new CellInfoManager(context);
		WifiInfoManager wim =new WifiInfoManager(context);
		// Its override only raises cellWIFIGetGpsDone; toLocation reads the coordinates later.
		locationManagerWIFI = new CellLocationManager(context,cim,wim){

			@Override
			public void onLocationChanged() {
				cellWIFIGetGpsDone=true;
				AzkHelper.showLog(TAG, "get gps through CellLocationManager: "+latitude()+","+longitude());
			}
			
		};
		locationManagerWIFI.start();
	}
	 /**
	  * The callback is posted before listeners are removed, and removal errors, such as null
	  * managers, are only logged.
	  */
	 private void stopAllUpdate(){
		 AzkHelper.showLog(TAG, "stopAllUpdate");
		 isRunning = false;
		 if(callback!=null){
			 handler.post(callback);
		 }
			try {
				AzkHelper.showLog(TAG, "removeUpdates listener");
				locationManager.removeUpdates(gpsListener);
				locationManager.removeUpdates(networkListener);
				locationManagerWIFI.stop();
			} catch (Exception e) {
				AzkHelper.showErrorLog(TAG, "stopAllUpdate exception:"
						+ e.getMessage());
			}
	    }

	public void stopExecute() {
		AzkHelper.showLog(TAG, "stopExecute");
		timer.cancel();
		stopAllUpdate();

	}
	 
	 /**
	  * Same teardown as stopExecute minus the callback; an exception, e.g. when start() never ran,
	  * is only logged.
	  */
	 public void stop(){
		 isRunning = false;
			 try {
				 AzkHelper.showLog(TAG, "ondestroy: try removeUpdates listener");
				 timer.cancel();
				 locationManager.removeUpdates(gpsListener);
				 locationManager.removeUpdates(networkListener);
				 locationManagerWIFI.stop();
			} catch (Exception e) {
				 AzkHelper.showErrorLog(TAG, "stop exception:"+e.getMessage());
			}
	 }
	private final LocationListener gpsListener=new LocationListener() {
		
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
		public void onLocationChanged(Location location) {
			AzkHelper.showLog(TAG, "get location from gps provider");
			// A GPS fix raises both flags, so it alone ends the search even with immediateReturn
			// false.
			flagGetGpsDone=true;
			flagGetNetWorkDone = true;
		}
	};
	private final LocationListener networkListener=new LocationListener() {
		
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
		public void onLocationChanged(Location location) {
			AzkHelper.showLog(TAG, "get location from network provider");
			flagGetNetWorkDone=true;
			// Unregisters itself after the first fix; the flag stays raised.
			locationManager.removeUpdates(networkListener);
		}
	};
	
	 


	/**
	 * Holder for accuracy, coordinates and time; toString joins only the first three, with no
	 * separators.
	 */
	public class MyLocation{
		private float accuracy;
		private double latitude;
		private double longitude;
		private long time;
		public float accuracy() {
			return accuracy;
		}
		public void setAccuracy(float accuracy) {
			this.accuracy = accuracy;
		}
		public double getLatitude() {
			return latitude;
		}
		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}
		public double getLongitude() {
			return longitude;
		}
		public void setLong(double lon) {
			this.longitude = lon;
		}
		
		public long getTime() {
			return time;
		}
		public void setTime(long time) {
			this.time = time;
		}
		@Override
		public String toString(){
			StringBuilder sb=new StringBuilder();
			sb.append("accuracy:"+accuracy);
			sb.append("latitude:"+latitude);
			sb.append("longitude:"+longitude);
			return sb.toString();
			
		}
		
		
	}
	
	/**
	 * Uses provider "network" and the current time, so a stored cell/Wi-Fi fix looks like a fresh
	 * network-provider fix.
	 */
	private Location toLocation(CellLocationManager cellLocationManager) {
		Location location = new Location("network");
		location.setLatitude(cellLocationManager.latitude());
		location.setLongitude(cellLocationManager.longitude());
		location.setAccuracy(cellLocationManager.accuracy());
		location.setTime(System.currentTimeMillis());
		return location;
			}

}
