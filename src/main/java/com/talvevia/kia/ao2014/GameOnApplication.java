/*
 * Sets up app-wide services when the process starts: a one-time database table creation guarded by
 * a preference flag, a reset of a stale registration flag, a sound-effect player loaded with every
 * Sfx resource, push and analytics setup, and beacon detection. Beacon detection is driven by one
 * receiver that starts or stops the SDK as Bluetooth and location providers change. SDK updates
 * are posted to the main-thread handler, which rebuilds mDetectedBeacons and calls
 * fireNotification. That method uses mNotifiedBeacons as per-beacon expiry times to throttle
 * notifications, and each beacon's "type" custom value picks a view, web or quiz notification. The
 * handler and both collections are created before the receivers are registered and detection
 * starts, because both use them.
 */
package com.talvevia.kia.ao2014;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.valtenor.sdk.BCBeacon;
import com.valtenor.sdk.BCCustomValue;
import com.valtenor.sdk.BCMicroLocation;
import com.valtenor.sdk.BCMicroLocationManager;
import com.valtenor.sdk.BCMicroLocationManagerCallback;
import com.valtenor.sdk.BCSite;
import com.valtenor.sdk.ValteNorSDK;
import com.facebook.Session;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lannetia.android.lib.audio.UiSfxPlayer;
import com.lannetia.android.lib.util.Log;
import com.talvevia.kia.ao2014.app.UrbanAirshipConfig;
import com.talvevia.kia.ao2014.audio.AudioPlayer;
import com.talvevia.kia.ao2014.notifications.Notifications;
import com.talvevia.kia.ao2014.object.Constants;
import com.talvevia.kia.ao2014.object.DatabaseManager;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GameOnApplication extends Application {

	private static final String TAG = GameOnApplication.class.getSimpleName();

	/**
	 * Private preference file that holds the first-run flag read in onCreate.
	 */
	public static final String PREFS_NAME = "game_on_2015";
	/**
	 * Set to true right after createTables, so the tables are only created while this flag is
	 * absent or false.
	 */
	public static final String PREFS_KEY_INIT = "init";

	/**
	 * Each constant maps to a raw audio resource. onCreate indexes the resource array by ordinal,
	 * so adding or reordering constants shifts those indices.
	 */
	public enum Sfx implements UiSfxPlayer.SfxAudio {

		START_UP(R.raw.startup),
		SWIPE(R.raw.swipe),
		RAQUET_SPIN(R.raw.raquet_spin_loop),
		GET_READY(R.raw.get_ready),
		RESULT_FULL(R.raw.result_full_length),
		RESULT_SOUNDBITE(R.raw.result_soundbite_loop),
		RESULT_WIN(R.raw.result_win),
		QUIZ(R.raw.quiz),
		QUIZ_CORRECT(R.raw.quiz_correct),
		QUIZ_INCORRECT(R.raw.quiz_incorrect),
		PANORAMA_CROWD(R.raw.panoramic_crowd_loop),
		PRIZE_BOARD(R.raw.prize_board),
		Return_Serve_1(R.raw.returnserve1),
		Return_Serve_2(R.raw.returnserve2),
		Return_Serve_3(R.raw.returnserve3),
		Return_Serve_4(R.raw.returnserve4),
		Return_Serve_5(R.raw.returnserve5),
		Return_Serve_6(R.raw.returnserve6),
		Return_Serve_7(R.raw.returnserve7),
		Return_Serve_8(R.raw.returnserve8),
		Return_Serve_9(R.raw.returnserve9),
		Return_Serve_10(R.raw.returnserve10),
		Return_Serve_11(R.raw.returnserve11),
		Return_Serve_12(R.raw.returnserve12),
		Return_Serve_13(R.raw.returnserve13),
		Return_Serve_14(R.raw.returnserve14),;

		private final int resId;

		Sfx(int resId) {
			this.resId = resId;
		}

		@Override
		public int audioId() {
			return resId;
		}
	}

	private UiSfxPlayer sfxPlayer;
	/**
	 * Maps each stream id returned by a looping play to its effect, so stopLoop can find and stop
	 * every running loop of one effect, even if it was started several times.
	 */
	private Hashtable<Integer, Sfx> loopStreams = new Hashtable<Integer, Sfx>();
	
	// Reference to the Google Analytics Tracker
	private Tracker gaTracker;

	@Override
	public void onCreate() {

		super.onCreate();

		Log.init(false);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		boolean initialised = prefs.getBoolean(PREFS_KEY_INIT, false);
		// First run, or the preference file was cleared.
		if (!initialised) {
			DatabaseManager database = DatabaseManager
					.getInstance(getApplicationContext());
			database.createTables();
			prefs.edit().putBoolean(PREFS_KEY_INIT, true).commit();
		}
		
		// Clear saved Registration data if app dosent find a saved username
		SharedPreferences prefs2014 = getSharedPreferences(getString(R.string.profile_name),Context.MODE_PRIVATE);
		boolean registered = prefs2014.getBoolean("registered", false);
		// The registered flag lives in a different preference file from the username read by
		// getUsername. If the flag is set but no username exists, the flag is cleared so
		// registration is treated as not done.
		if(registered && getUsername().isEmpty()){
			Log.i(TAG, "Registered in 2014 but not in 2015");
			prefs2014.edit().putBoolean("registered", false).commit();
		}

		// One slot per Sfx, indexed by ordinal. For example SWIPE has ordinal 1, so sounds[1]
		// holds R.raw.swipe.
		int[] sounds = new int[Sfx.values().length];
		for (Sfx s : Sfx.values()) {
			sounds[s.ordinal()] = s.resId;
		}
		sfxPlayer = new UiSfxPlayer(this, sounds);

		AudioPlayer.createPlayer(this);
		
		// Beacon init
		handler = new Handler();

		// Wrapped so that single calls from the SDK callback thread and the handler thread are
		// serialized. Loops over them are not covered by that lock.
		mDetectedBeacons = Collections
				.synchronizedList(new ArrayList<BCBeacon>());
		mNotifiedBeacons = Collections
				.synchronizedMap(new HashMap<String, Long>());

		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		// The same receiver is registered for both the Bluetooth and the location actions;
		// onReceive tells them apart by action.
		registerReceiver(mBeaconConnectivityUpdateReceiver, filter);
		
		IntentFilter locationFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
		locationFilter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(mBeaconConnectivityUpdateReceiver, locationFilter);

		// First attempt only. It does nothing if Bluetooth or both location providers are off, and
		// the receiver retries when they change.
		startBeaconDetect();

		// Urban Airship Config/Push setup
		AirshipConfigOptions airshipOptions = UrbanAirshipConfig.configure(this);

		// Create Airship object.
		UAirship.takeOff(this, airshipOptions, new UAirship.OnReadyCallback() {

			@Override
			public void onAirshipReady(UAirship airship) {
				Notifications.activate(GameOnApplication.this);

				// Enable user notifications
				airship.getPushManager().setUserNotificationsEnabled(true);

				// Logs the push channel id 5000 ms after the push service is ready, on the main
				// thread.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Log.i(TAG, "UA: "
								+ UAirship.shared().getPushManager()
										.getChannelId());

					}

				}, 5000);
			}
		});
		
		// GA tracker setup
        gaTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
        gaTracker.enableAdvertisingIdCollection(true);
        
        // Enable AdWord conversion tracking reporting
        AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(getApplicationContext(), "<ADWORDS_CONVERSION_ID>");

	}

	public void play(Sfx sfx) {
		sfxPlayer.play(sfx);
	}

	/**
	 * -1 asks the player to loop. The returned stream id is stored so the loop can be stopped
	 * later.
	 */
	public void playLoop(Sfx sfx) {
		int id = sfxPlayer.play(sfx.audioId(), -1 /* loop */);
		loopStreams.put(id, sfx);
	}

	/**
	 * Stops every stream registered for this effect and drops it through the iterator, which is
	 * the only way the map can be changed during the loop. Does nothing if no loop of the effect
	 * is running.
	 */
	public void stopLoop(Sfx sfx) {
		Iterator<Integer> keys = loopStreams.keySet().iterator();
		while (keys.hasNext()) {
			int key = keys.next();
			Sfx value = loopStreams.get(key);
			if (value == sfx) {
				sfxPlayer.stop(key);
				keys.remove();
			}
		}
	}

	public boolean splashShown = false;

	public void setSplashShown(boolean shown) {
		splashShown = shown;
	}

	public boolean getSplashShown() {
		return splashShown;
	}

	/**
	 * Returns true only if an active session exists, is not closed, and holds a non-empty access
	 * token.
	 */
	public boolean isLoggedIn() {
		
		Session session = Session.getActiveSession();
		
		// if Session is Open
		if ((session != null) && (!session.isClosed()) && hasAccessToken(session)){
			return true;
		}
		
		return false;

	}
	
	private boolean hasAccessToken(Session session){
		if (session == null) {
            return false;
        }
		
		if (session.getAccessToken() == null || session.getAccessToken().isEmpty()) {
            return false;
        }
		
		return true;
	}
	
	public String getUsername(){
		
		// Retrieve from 2015 prefs
		Preferences prefs2015 = Preferences.getInstance(this.getApplicationContext());
		
		return prefs2015.getRegPlayerUsername();
		
	}
	
	/**
	 * Closes and clears the token only for an existing session that is still open. A missing or
	 * closed session is only logged.
	 */
	public void logoutFromFacebook(){
		Session session = Session.getActiveSession();
		Log.i(TAG,String.format("Session is NULL: %b, SessionState: %s", (session == null), (session == null) ? "NULL": session.getState().name()));
		if(session != null && !session.isClosed()) {
			// clear the access token
			Log.i(TAG,"closeAndClearTokenInformation");
			session.closeAndClearTokenInformation();
		}
	}

	//----------------Beacon Detection
	private Handler handler;
	/**
	 * Beacons in range in the latest micro-location update. The list is cleared and refilled on
	 * each non-empty update.
	 */
	protected List<BCBeacon> mDetectedBeacons;
	/**
	 * Beacon id mapped to the epoch time in milliseconds after which that beacon may notify again.
	 */
	protected Map<String, Long> mNotifiedBeacons;

	/**
	 * True once the SDK has been started with the app token. It is reset by stopBeaconDetect so
	 * the next start calls the SDK again.
	 */
	private boolean mBeaconDetectInited = false;
	/**
	 * True while micro-location updates are requested from the manager.
	 */
	private boolean mBeaconDetectStarted = false;

	/**
	 * Only micro-location updates are acted on. Site entry, exit and ranging events are ignored.
	 */
	private BCMicroLocationManagerCallback mMicroLocationManagerCallback = new BCMicroLocationManagerCallback() {

		@Override
		public void onDidEnterSite(BCSite site) {

		}

		@Override
		public void onDidExitSite(BCSite site) {

		}

		@Override
		public void onDidUpdateNearbySites(List<BCSite> sites) {

		}

		@Override
		public void onDidRangeBeaconsForSiteID(BCSite site, List<BCBeacon> beacons) {
			// Ignore Ranging
		}

		@Override
		public void onDidUpdateMicroLocation(
				final List<BCMicroLocation> microLocations) {
			Log.i(TAG, "onDidUpdateMicroLocation called!");
			// Moves the list rebuild and notification work onto the handler's thread, the main
			// thread it was created on in onCreate.
			handler.post(new Runnable() {

				@Override
				public void run() {
					// An empty update leaves the detected list and notifications unchanged.
					if (microLocations.size() > 0) {
						// Take the most recent one
						BCMicroLocation microLocation = microLocations
								.get(microLocations.size() - 1);

						// Parsing the BCBeacon objet

						// Beacons that are no longer in range drop out here; every site's beacons in
						// this update are then added.
						mDetectedBeacons.clear();

						// Covers every site in the update, so beacons from all sites end up in one
						// list.
						Iterator<Map.Entry<String, List<BCBeacon>>> iterator = microLocation
								.getBeaconsForSiteID().entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, List<BCBeacon>> entry = iterator.next();
							List<BCBeacon> beaconList = entry.getValue();
							
							
							Iterator<BCBeacon> listIterator = beaconList.iterator();
							while(listIterator.hasNext()){
								BCBeacon beacon = listIterator.next();
								BCBeacon.BCProximity aBCProximity = beacon.getProximity();
								// If beacon is in range
								if (aBCProximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE
										|| aBCProximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR
										|| aBCProximity == BCBeacon.BCProximity.BC_PROXIMITY_FAR
										) {
									Log.i(TAG, "Beacon Found: " + beacon.getBeaconID()+"SerialNumber = "+beacon.getSerialNumber());
									mDetectedBeacons.add(beacon);
								}
							}
						}
						// and now lets fire
						fireNotification();

					}
				}
			});

		}

	};
	private final BroadcastReceiver mBeaconConnectivityUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If Bluetooth radio activated, start detect
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra reads as ERROR, which matches no case and is ignored.
				int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				// Waits 1000 ms before starting. startBeaconDetect still checks the location
				// providers itself.
				case BluetoothAdapter.STATE_ON:
					// Check that location services generally available
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							startBeaconDetect();

						}
					}, 1000);
					break;
				// Only STATE_ON and STATE_OFF are handled; turning-on and turning-off states are
				// ignored.
				case BluetoothAdapter.STATE_OFF:
					stopBeaconDetect();
				}
			}
			
			// If location services are activated (or deactivated)
			if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {

				// Check that bluetooth state available
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Reads the provider state again after 1000 ms. It starts detection if GPS
						// or network is enabled and stops it if both are off, so exactly one
						// branch runs.
						LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
								locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							startBeaconDetect();
						}
						if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
								!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							stopBeaconDetect();
						}
					}
				}, 1000);
			}
		}
	};

	/**
	 * Synchronized with stopBeaconDetect so the two flags change together. It does nothing when
	 * both flags are already set, or when the Bluetooth adapter is missing or off, or when neither
	 * location provider is enabled. The SDK token start runs only once until the next stop, but
	 * micro-location updates are requested on every pass that gets through.
	 */
	private synchronized void startBeaconDetect() {
		// Only if not started
		if (!mBeaconDetectInited || !mBeaconDetectStarted) {
			// Only if Bluetooth turned on, and location services start
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if ((btAdapter != null)
					&& (btAdapter.isEnabled())
					&& (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) 
							|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
				// Start detect
				if (!mBeaconDetectInited) {
					ValteNorSDK.startPurringWithAppToken(
							getApplicationContext(),
							"<VALTENOR_APP_TOKEN>");
					mBeaconDetectInited = true;
				}
				BCMicroLocationManager.getInstance()
						.startUpdatingMicroLocation(
								mMicroLocationManagerCallback);
				BCMicroLocationManager.getInstance().didEnterBackground();

				mBeaconDetectStarted = true;
			}
		}
	}
	
	/**
	 * Acts only when detection is fully running. It stops the SDK and updates, then clears both
	 * flags.
	 */
	private synchronized void stopBeaconDetect(){

		if(mBeaconDetectInited && mBeaconDetectStarted){

			ValteNorSDK.stopPurring();
			
			BCMicroLocationManager.getInstance().stopUpdatingMicroLocation(mMicroLocationManagerCallback);
			
			// The SDK is stopped, so the next start purrs again.
			mBeaconDetectInited = false;
			mBeaconDetectStarted = false;
			
		}
	}

	/**
	 * Notifies each detected beacon that has no entry or whose stored expiry has passed, and
	 * stores the new expiry returned for it. A beacon seen again before its expiry is skipped.
	 */
	private void fireNotification() {

		for (int i = 0; i < mDetectedBeacons.size(); i++) {
			BCBeacon beacon = mDetectedBeacons.get(i);
			Long timeoutTimeLong = mNotifiedBeacons.get(beacon.getBeaconID());
			if (timeoutTimeLong == null) {
				// not notified yet
				mNotifiedBeacons.put(beacon.getBeaconID(), fireNotification(beacon));
			} else {
				if (timeoutTimeLong < System.currentTimeMillis()) {
					// notified, but timeout expired
					mNotifiedBeacons.put(beacon.getBeaconID(), fireNotification(beacon));
				}
			}
		}
	}

	/**
	 * Builds a key-value map from the beacon's custom values; a later duplicate key overwrites an
	 * earlier one. The "type" value is matched case-insensitively. An unknown or missing type
	 * shows nothing and sends no event, but still returns an expiry, so the beacon is throttled
	 * anyway. An exception while notifying sends a "busy" event only if the type was recognized.
	 */
	private Long fireNotification(BCBeacon beacon) {

		// Get the custom values for the beacon and create fancy notification
		BCCustomValue[] bcvs = beacon.getCustomValues();

		Map<String, String> vMap = new HashMap<String, String>();
		if (bcvs != null) {
			for (BCCustomValue bcv : bcvs) {
				vMap.put(bcv.getKey(), bcv.getValue());
			}
		}
		
		String gaTrackingAction = null;
		try {

			if (vMap.containsKey("type")) {
				String type = vMap.get("type");
				if (type.equalsIgnoreCase("view")) {
					gaTrackingAction = "Local";
					fireViewNotification(vMap, beacon);
				} else if (type.equalsIgnoreCase("web")) {
					gaTrackingAction = "Web";
					fireWebNotification(vMap, beacon);
				} else if (type.equalsIgnoreCase("quiz")) {
					gaTrackingAction = "Quiz";
					fireQuizNotification(vMap, beacon);
				}
				
				if (gaTrackingAction != null) {
					getGaTracker().send(
						new HitBuilders.EventBuilder()
						.setCategory("Beacon")
						.setAction(gaTrackingAction)
						.setLabel("success")
						.build());
		        }
			}
		} catch(Exception ex) {
			if (gaTrackingAction != null) {
				getGaTracker().send(
					new HitBuilders.EventBuilder()
					.setCategory("Beacon")
					.setAction(gaTrackingAction)
					.setLabel("busy")
					.build());
	        }
		}
		
		// Time until this beacon may notify again, in minutes
		String timeout = vMap.get("timeout");
		// The default applies when "timeout" is absent or not a whole number.
		int minutes = 120;
		if (timeout != null) {
			try {
				minutes = Integer.parseInt(timeout);
			} catch (Exception ex) {

			}
		}
		// For example "30" gives now + 30*60*1000 = now + 1,800,000 ms. The product is computed as
		// an int, so values above 35791 minutes wrap around.
		return System.currentTimeMillis() + (minutes * 60 * 1000);
	}

	/**
	 * Collects the heading, the url, the url text and numbered "paragraphN" keys, which are sorted
	 * by number through the TreeMap. Only the "paragraph" prefix is case-sensitive. A non-numeric
	 * suffix throws, and the caller catches it. The body is each paragraph followed by a blank
	 * line, then the link text, then the link. For example paragraph2="B", paragraph1="A",
	 * urltext="More" gives "A\n\nB\n\nMore\n".
	 */
	private void fireViewNotification(Map<String, String> values, BCBeacon beacon) {

		String heading = "";
		TreeMap<Integer, String> paragraphMap = new TreeMap<Integer, String>();
		String link = "";
		String linkname = "";

		for (String key : values.keySet()) {
			if (key.equalsIgnoreCase("heading")) {
				heading = values.get(key);
			} else if (key.startsWith("paragraph")) {
				paragraphMap.put(Integer.valueOf(key.replaceAll("paragraph", "")),
						values.get(key));
			} else if (key.equalsIgnoreCase("url")) {
				link = values.get(key);
			} else if (key.equalsIgnoreCase("urltext")) {
				linkname = values.get(key);
			}
		}

		StringBuilder sb = new StringBuilder();
		for (String pString : paragraphMap.values()) {
			sb.append(pString).append("\n\n");
		}
		if (!linkname.equals(""))
			sb.append(linkname + "\n");
		if (!link.equals(""))
			sb.append(link + "\n");

		// Notification id; allows the notification to be updated later on
		int mId = beacon.getMajor().intValue() * 100000
				+ beacon.getMinor().intValue();

		// Major 3 and minor 42 give id 300042. The id is stable per beacon, so a repeat
		// notification replaces the earlier one. It is also the PendingIntent request code, which
		// keeps different beacons' intents apart.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getResources().getText(R.string.app_name))
				.setContentText(heading).setAutoCancel(true);

		// Creates an Intent for the Activity
		Intent beaconIntent = new Intent(this,
				BeaconNotificationActivity.class);
		beaconIntent.putExtra(Constants.BEACON_TRIGGERED,
				true);
		beaconIntent.putExtra("content",
				sb.toString());
		beaconIntent.putExtra("heading",
				heading);

		// Creates the PendingIntent with PlayActivity as parent
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// The back stack is built from the manifest parents declared for PlayActivity, and the
		// beacon activity is pushed on top.
		stackBuilder.addParentStack(PlayActivity.class);
		stackBuilder.addNextIntent(beaconIntent);
		PendingIntent beaconPendingIntent = stackBuilder.getPendingIntent(
				mId, PendingIntent.FLAG_ONE_SHOT);

		mBuilder.setContentIntent(beaconPendingIntent);

		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(mId, mBuilder.build());

	}

	/**
	 * Uses only the heading and url keys. With no url nothing is shown, yet the caller still logs
	 * success.
	 */
	private void fireWebNotification(Map<String, String> values, BCBeacon beacon) {
		String heading = "";
		TreeMap<Integer, String> paragraphMap = new TreeMap<Integer, String>();
		String link = "";

		for (String key : values.keySet()) {
			if (key.equalsIgnoreCase("heading")) {
				heading = values.get(key);
			} else if (key.equalsIgnoreCase("url")) {
				link = values.get(key);
			}
		}

		if (!link.equals("")) {
			int mId = beacon.getMajor().intValue() * 100000
					+ beacon.getMinor().intValue();

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(
							getResources().getText(R.string.app_name))
					.setContentText(heading).setAutoCancel(true);

			// Creates an Intent that opens the link
			Intent beaconIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

			// Creates the PendingIntent
			PendingIntent beaconPendingIntent = PendingIntent.getActivity(this, mId, beaconIntent, PendingIntent.FLAG_ONE_SHOT);

			mBuilder.setContentIntent(beaconPendingIntent);

			// Gets an instance of the NotificationManager service
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Builds the notification and issues it.
			mNotificationManager.notify(mId, mBuilder.build());
		}
	}

	/**
	 * Only the heading is read. Tapping opens QuizActivity flagged as beacon-triggered.
	 */
	private void fireQuizNotification(Map<String, String> values, BCBeacon beacon) {

		String heading = "";

		for (String key : values.keySet()) {
			if (key.equalsIgnoreCase("heading")) {
				heading = values.get(key);
			}
		}

		int mId = beacon.getMajor().intValue() * 100000
				+ beacon.getMinor().intValue();

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getResources().getText(R.string.app_name))
				.setContentText(heading).setAutoCancel(true);

		// Creates an Intent for the Activity
		Intent beaconIntent = new Intent(this,
				QuizActivity.class);
		beaconIntent.putExtra(Constants.BEACON_TRIGGERED, true);

		// Creates the PendingIntent with PlayActivity as parent
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(PlayActivity.class);
		stackBuilder.addNextIntent(beaconIntent);
		PendingIntent beaconPendingIntent = stackBuilder.getPendingIntent(
				mId, PendingIntent.FLAG_ONE_SHOT);

		mBuilder.setContentIntent(beaconPendingIntent);

		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(mId, mBuilder.build());

	}

	/**
	 * Drops from mDetectedBeacons every beacon not contained in the given list, compared with
	 * equals.
	 */
	private void removeExpiredBeacons(List<BCBeacon> thisBeaconList) {
		// Check if immediate beacons have gone out of range
		Iterator<BCBeacon> iteratorImmediate = mDetectedBeacons.iterator();

		while (iteratorImmediate.hasNext()) {
			if (!thisBeaconList.contains(iteratorImmediate.next())) {
				iteratorImmediate.remove();
			}
		}
	}
	
	/**
	   * Returns the Google Analytics tracker
	   */
    public Tracker getGaTracker(){
        return gaTracker;
    }	

}
