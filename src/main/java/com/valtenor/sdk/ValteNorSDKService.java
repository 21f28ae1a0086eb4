package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The ValteNorSDKService class is used to bind to the singleton application service that runs the ValteNor SDK.
 * It contains various singletons that can be queried for specific SDK functionality.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ValteNorSDKService extends Service {
	/**
	 * Classname for LogCat filtering
	 */
	protected static final String TAG = "ValteNorSDKService";

	/**
	 * Assigned in onCreate under the write lock; getServiceContext returns null until the service
	 * has been created.
	 */
	private static Context mServiceContext;
	private static final ReentrantReadWriteLock mServiceContextLock = new ReentrantReadWriteLock();
	private static final Lock mServiceContextReadLock = mServiceContextLock.readLock();
	private static final Lock mServiceContextWriteLock = mServiceContextLock.writeLock();

	private static UUID mValteNorSDKServiceID;
	private static final ReentrantReadWriteLock mValteNorSDKServiceIDLock = new ReentrantReadWriteLock();
	private static final Lock mValteNorSDKServiceIDReadLock = mValteNorSDKServiceIDLock.readLock();

	/**
	 * Weak references, so a registered callback does not keep its owner alive. Cleared entries are
	 * pruned by register and unregister. The list is created lazily as a synchronized list.
	 */
	private static List<WeakReference<IValteNorSDKServiceCallback>> mValteNorSDKServiceCallbacks;

	private static BleScanner mValteNorBLEScanner;
	private static final ReentrantReadWriteLock mValteNorBLEScannerLock = new ReentrantReadWriteLock();
	private static final Lock mValteNorBLEScannerReadLock = mValteNorBLEScannerLock.readLock();
	private static final Lock mValteNorBLEScannerWriteLock = mValteNorBLEScannerLock.writeLock();

	private static BeaconApiClient mDownloadOperationManager;
	private static UploadManager mUploadOperationManager;
	private static LocationManagerClient mLocationManagerClient;

	private static boolean mIsRunning;

	private static BCBeaconRegionManager mBeaconRegionManager;
	private static SdkOptions mConfigurator;
	private static BCBeaconManager mBeaconManager;
	private static BCMicroLocationManager mMicroLocationManager;
	private static BCLocalNotificationManager mLocalNotificationManager;

	/**
	 * Handler for the looper of the thread that loads this class; the delayed visit post runs
	 * there.
	 */
	private static Handler mBeaconVisitHandler = new Handler();

	/**
	 * Posted 10 s after the app enters the background and cancelled when it returns to the
	 * foreground, so a quick return drops the post.
	 */
	private static Runnable mPostAllBeaconVisits = new Runnable() {
		@Override
		public void run() {
			ServiceLocator.InstanceHolder.INSTANCE.getBeaconSightingCache().flushAll();
		}
	};

	/**
	 * One shared callback instance, handed to the scanner that onCreate builds.
	 */
	private static final ValteNorBLEScannerCallback mValteNorBLEScannerCallback = new ValteNorBLEScannerCallback();

	/**
	 * Get the service context
	 *
	 * @return service context object
	 */
	public static Context getServiceContext() {
		mServiceContextReadLock.lock();
		try {
			return mServiceContext;
		} finally {
			mServiceContextReadLock.unlock();
		}
	}

	/**
	 * Get the ValteNor service ID
	 *
	 * @return the uuid of the service
	 */
	public static UUID getValteNorSDKServiceID() {
		// The ID is generated on first request; later calls in the same process return the same
		// value.
		mValteNorSDKServiceIDReadLock.lock();
		try {
			if (mValteNorSDKServiceID == null) {
				mValteNorSDKServiceID = UUID.randomUUID();
			}

			return mValteNorSDKServiceID;
		} finally {
			mValteNorSDKServiceIDReadLock.unlock();
		}
	}

	/**
	 * All reads of the callback list go through here, so the list exists before first use.
	 */
	private static List<WeakReference<IValteNorSDKServiceCallback>> getValteNorSDKServiceCallbacks() {
		if (mValteNorSDKServiceCallbacks == null) {
			mValteNorSDKServiceCallbacks = Collections.synchronizedList(new ArrayList<WeakReference<IValteNorSDKServiceCallback>>());
		}

		return mValteNorSDKServiceCallbacks;
	}

	/**
	 * Get the instance of the object that features the low level Bluetooth scanner
	 *
	 * @return instance of the ble scanner
	 */
	public static BleScanner getValteNorBLEScanner() {
		mValteNorBLEScannerReadLock.lock();
		try {
			return mValteNorBLEScanner;
		} finally {
			mValteNorBLEScannerReadLock.unlock();
		}
	}

	/**
	 * Get the download operation manager
	 *
	 * @return instance of the beacon api client
	 */
	public static BeaconApiClient getDownloadOperationManager() {
		// The first call caches the singleton's instance; later calls return the cached reference
		// without asking the singleton again. The getters below follow the same pattern.
		if (mDownloadOperationManager == null) {
			mDownloadOperationManager = ServiceLocator.InstanceHolder.INSTANCE.getBeaconApiClient();
		}

		return mDownloadOperationManager;
	}

	/**
	 * Get the upload operation manager
	 *
	 * @return instance of the upload manager
	 */
	public static UploadManager getUploadOperationManager() {
		if (mUploadOperationManager == null) {
			mUploadOperationManager = ServiceLocator.InstanceHolder.INSTANCE.getTaskExecutor();
		}

		return mUploadOperationManager;
	}

	/**
	 * Get the instance of the location manager client
	 *
	 * @return instance of the location manager client
	 */
	public static LocationManagerClient getLocationManagerClient() {
		if (mLocationManagerClient == null) {
			mLocationManagerClient = ServiceLocator.InstanceHolder.INSTANCE.getLocationManagerClient();
		}

		return mLocationManagerClient;
	}

	/**
	 * Get the instance of the beacon region manager
	 *
	 * @return instance of the beacon region manager
	 */
	public static BCBeaconRegionManager getBeaconRegionManager() {
		if (mBeaconRegionManager == null) {
			mBeaconRegionManager = ServiceLocator.InstanceHolder.INSTANCE.getBeaconRegionManager();
		}

		return mBeaconRegionManager;
	}

	/**
	 * Get the instance of the configuration object
	 *
	 * @return instance of the configuration object
	 */
	public static SdkOptions getConfigurator() {
		if (mConfigurator == null) {
			mConfigurator = ServiceLocator.InstanceHolder.INSTANCE.getSdkConfig();
		}

		return mConfigurator;
	}

	/**
	 * Get the instance of the beacon manager
	 *
	 * @return instance of the beacon manager
	 */
	public static BCBeaconManager getBeaconManager() {
		if (mBeaconManager == null) {
			mBeaconManager = ServiceLocator.InstanceHolder.INSTANCE.getBeaconManager();
		}

		return mBeaconManager;
	}

	/**
	 * Registered through LocalBroadcastManager in onCreate, so only broadcasts sent inside this
	 * process reach it.
	 */
	private BroadcastReceiver didCacheSite = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BCSite bcSite = intent.getParcelableExtra("ValteNorSDK_SITE");
			// Intents without the site extra are ignored.
			if (bcSite != null) {
				getBeaconManager().refreshSite(bcSite.getSiteID());
			}
		}
	};

	private BroadcastReceiver didRemoveCachedSite = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If the extra is missing, siteID is null and is passed on unchanged.
			String siteID = intent.getStringExtra("ValteNorSDK_SITE_ID");
			getBeaconManager().removeSiteBeacons(siteID);
		}
	};

	/**
	 * Get the instance of the object that manages micro locations
	 *
	 * @return instance of the micro location manager
	 */
	public static BCMicroLocationManager getMicroLocationManager() {
		if (mMicroLocationManager == null) {
			mMicroLocationManager = BCMicroLocationManager.getInstance();
		}

		return mMicroLocationManager;
	}

	/**
	 * Get the instance of the object that manages local notifications
	 *
	 * @return instance of the local notification manager
	 */
	public static BCLocalNotificationManager getLocalNotificationManager() {
		if (mLocalNotificationManager == null) {
			mLocalNotificationManager = BCLocalNotificationManager.getInstance();
		}

		return mLocalNotificationManager;
	}

	private final BroadcastReceiver mScreenStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only ACTION_SCREEN_ON is registered; the check ignores any other action that
			// arrives.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				getMicroLocationManager().requestStateForSites();
			}
		}
	};

	private final BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fires on every connectivity change, including loss of the network; work runs only
			// while a network is available.
			if (BCAccountManagerHelper.isNetworkAvailable(getServiceContext())) {
				getUploadOperationManager().queueUploads();
				getMicroLocationManager().requestStateForSites();
			}
		}
	};

	/**
	 * Handle the creation of the service upon initialization
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// The context must be published before anything below calls getServiceContext, including
		// the local broadcast registration.
		mServiceContextWriteLock.lock();
		try {
			mServiceContext = this;
		} finally {
			mServiceContextWriteLock.unlock();
		}

		registerReceiver(mScreenStatusReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		registerReceiver(mNetworkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		LocalBroadcastManager.getInstance(getServiceContext()).registerReceiver(didCacheSite, new IntentFilter("com.valtenor.sdk.ACTION_DID_CACHE_SITE"));
		LocalBroadcastManager.getInstance(getServiceContext()).registerReceiver(didRemoveCachedSite, new IntentFilter("com.valtenor.sdk.ACTION_DID_REMOVE_CACHED_SITE"));

		// The scanner is static and outlives a recreated service, so it is built only if none
		// exists yet.
		BleScanner bluetoothScanner = getValteNorBLEScanner();
		if (bluetoothScanner == null) {
			mValteNorBLEScannerWriteLock.lock();
			try {
				// Below this level the scanner stays null, and every method that checks for it
				// skips its scanner work.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					mValteNorBLEScanner = new BleScanner(mValteNorBLEScannerCallback);
				}
			} finally {
				mValteNorBLEScannerWriteLock.unlock();
			}
		}

		// Reset so that the next onStartCommand runs the full start sequence.
		mIsRunning = false;
	}

	/**
	 * This is the method that is triggered when the service is started
	 *
	 * @param intent  the intent used to create the service
	 * @param flags   the start flags for the service
	 * @param startId the id of the service
	 * @return value indicating modifications to the default behavior
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// The start sequence runs once per created service; later start commands only return
		// START_STICKY.
		if (!mIsRunning) {
			String appToken = null;
			// Token precedence: a non-blank intent extra, then the configured app ID, then the
			// encrypted token saved by an earlier start. The intent can be null when the system
			// restarts a sticky service.
			if (intent != null && !BCAccountManagerHelper.isBlank(intent.getStringExtra("ValteNorSDK_APP_TOKEN"))) {
				appToken = intent.getStringExtra("ValteNorSDK_APP_TOKEN");
			} else if (!BCAccountManagerHelper.isBlank(getConfigurator().getAppId())) {
				appToken = getConfigurator().getAppId();
			} else {
				// With nothing saved, the empty default is passed to decryptAes.
				SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
				String encryptedToken = prefs.getString("ValteNorSDK_APP_TOKEN", "");
				appToken = BCAccountManagerHelper.decrypt(encryptedToken);
			}

			// The token must be applied before startRunning, which returns early while the app ID
			// is blank or the configurator is not initialized.
			startPurringWithAppToken(appToken);
			retrieveLocalNotifications();
			startRunning();

			// Callbacks whose referents were collected are skipped here, not removed.
			for (WeakReference<IValteNorSDKServiceCallback> callbackRef : getValteNorSDKServiceCallbacks()) {
				IValteNorSDKServiceCallback callback = callbackRef.get();
				if (callback != null) {
					callback.onDidStartService();
				}
			}

			getValteNorBLEScanner();
			mIsRunning = true;
		}

		// START_STICKY asks the system to recreate the service after it is killed. Such a restart
		// can deliver a null intent, which the token lookup above handles.
		return Service.START_STICKY;
	}

	/**
	 * Handle the service being destroyed
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Mirrors the registrations in onCreate; both receivers are removed here.
		unregisterReceiver(mScreenStatusReceiver);
		unregisterReceiver(mNetworkStatusReceiver);

		LocalBroadcastManager.getInstance(getServiceContext()).unregisterReceiver(didCacheSite);
		LocalBroadcastManager.getInstance(getServiceContext()).unregisterReceiver(didRemoveCachedSite);

		// Visits are posted once more after all components have been stopped.
		stopRunning();

		ServiceLocator.InstanceHolder.INSTANCE.getBeaconSightingCache().flushAll();
	}

	/**
	 * Register a callback with this service
	 *
	 * @param serviceCallback callback to register
	 */
	public static void registerValteNorSDKServiceCallback(IValteNorSDKServiceCallback serviceCallback) {

		// Registering the same instance twice keeps a single entry. The match is by identity, not
		// equals. Cleared references found before a match are removed along the way.
		boolean alreadyExists = false;
		for (Iterator<WeakReference<IValteNorSDKServiceCallback>> callbackIterator = getValteNorSDKServiceCallbacks().iterator(); callbackIterator.hasNext(); ) {
			WeakReference<IValteNorSDKServiceCallback> callbackRef = callbackIterator.next();
			IValteNorSDKServiceCallback callback = callbackRef.get();
			if (callback == null) {
				callbackIterator.remove();
			} else if (callback == serviceCallback) {
				alreadyExists = true;
				break;
			}
		}

		if (!alreadyExists) {
			getValteNorSDKServiceCallbacks().add(new WeakReference<IValteNorSDKServiceCallback>(serviceCallback));
		}
	}

	/**
	 * Unregister a callback from the service
	 *
	 * @param serviceCallback callback to unregister
	 */
	public static void unregisterValteNorSDKServiceCallback(IValteNorSDKServiceCallback serviceCallback) {
		// Removes every entry for this instance and every cleared entry; the loop does not stop at
		// the first match.
		for (Iterator<WeakReference<IValteNorSDKServiceCallback>> callbackIterator = getValteNorSDKServiceCallbacks().iterator(); callbackIterator.hasNext(); ) {
			WeakReference<IValteNorSDKServiceCallback> callbackRef = callbackIterator.next();
			IValteNorSDKServiceCallback callback = callbackRef.get();
			if (callback == null) {
				callbackIterator.remove();
			} else if (callback == serviceCallback) {
				callbackIterator.remove();
			}
		}
	}

	/**
	 * Triggered when application enters the background
	 */
	public static void didEnterBackground() {
		// Background mode is signalled to the scanner. Nothing happens if it is already in the
		// background or no scanner exists.
		BleScanner bluetoothScanner = getValteNorBLEScanner();
		if (bluetoothScanner != null && !bluetoothScanner.isInBackground()) {
			bluetoothScanner.setInBackground(true);
			bluetoothScanner.scheduleScan();
			// 10 * 1000 ms = 10 s before visits are posted.
			mBeaconVisitHandler.postDelayed(mPostAllBeaconVisits, 10 * 1000);
		}
	}

	/**
	 * Triggered when the application enters the foreground
	 */
	public static void didEnterForeground() {
		BleScanner bluetoothScanner = getValteNorBLEScanner();
		// Counterpart of didEnterBackground: acts only while the scanner is in the background,
		// that is, after a background switch.
		if (bluetoothScanner != null && bluetoothScanner.isInBackground()) {
			bluetoothScanner.setInBackground(false);
			bluetoothScanner.scheduleScan();
			mBeaconVisitHandler.removeCallbacks(mPostAllBeaconVisits);
			getBeaconRegionManager().refresh();
		}
	}

	/**
	 * Triggered when the user enters a site - modifies the back off level of the bluetooth scanner
	 */
	public static void didEnterSite() {
		// The backoff level counts site entries, and each entry raises it by one.
		BleScanner bluetoothScanner = getValteNorBLEScanner();
		if (bluetoothScanner != null) {
			int backoffLevel = bluetoothScanner.getBackoffLevel();
			bluetoothScanner.setBackoffLevel(backoffLevel + 1);

			// Reschedules only on the step from 0 to a positive level. For example, 1 -> 2 on
			// entering a second site does not reschedule. The level is read again, so if the
			// scanner does not take the new value, no reschedule happens.
			if (backoffLevel == 0 && bluetoothScanner.getBackoffLevel() > 0) {
				bluetoothScanner.scheduleScan();
			}
		}
	}

	/**
	 * Triggered when the user exits a site - modifies the back off level of the bluetooth scanner
	 */
	public static void didExitSite() {
		BleScanner bluetoothScanner = getValteNorBLEScanner();
		if (bluetoothScanner != null) {
			int backoffLevel = bluetoothScanner.getBackoffLevel();
			// The level is never lowered below 0 here; an exit with no recorded entry is ignored.
			if (backoffLevel > 0) {
				backoffLevel--;
				bluetoothScanner.setBackoffLevel(backoffLevel);
				// Reschedules only when the last site is left, e.g. 1 -> 0; 2 -> 1 leaves scanning
				// as it is.
				if (bluetoothScanner.getBackoffLevel() == 0) {
					bluetoothScanner.scheduleScan();
				}
			}
		}
	}

	/**
	 * A binder used to expose an instance of the service
	 */
	public class LocalBinder extends Binder {
		/**
		 * Get an instance of the service object
		 *
		 * @return instance of the ValteNorSDKService object
		 */
		public ValteNorSDKService getService() {
			return ValteNorSDKService.this;
		}
	}

	/**
	 * Triggers the Bluetooth le scanner to schedule its scanning again
	 */
	public static void refreshApplicationState() {
		BleScanner bluetoothScanner = getValteNorBLEScanner();
		if (bluetoothScanner != null) {

			bluetoothScanner.scheduleScan();
		}
	}

	private final IBinder mValteNorSDKServiceBinder = new LocalBinder();

	/**
	 * Retrieve the binder object when the service is bound
	 *
	 * @param intent the intent used to bind the service
	 * @return binder object
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mValteNorSDKServiceBinder;
	}

	/**
	 * When not yet initialized, a non-blank token is verified and a blank one leads to plain
	 * initialization. Once initialized, the token replaces the app ID, even if blank.
	 */
	private void startPurringWithAppToken(String appToken) {
		if (!getConfigurator().isInitialized()) {
			if (!BCAccountManagerHelper.isBlank(appToken)) {
				getConfigurator().verifyApp(appToken);
			} else {
				getConfigurator().initialize();
			}
		} else {
			getConfigurator().setAppId(appToken);
		}

		// The token is saved encrypted on every start, so the prefs fallback in onStartCommand can
		// recover it later.
		String encryptedToken = BCAccountManagerHelper.encrypt(appToken);
		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		prefs.edit().putString("ValteNorSDK_APP_TOKEN", encryptedToken).commit();
	}

	/**
	 * Nothing starts without an app ID and an initialized configurator. onDestroy still calls
	 * stopRunning in either case.
	 */
	private void startRunning() {
		if (BCAccountManagerHelper.isBlank(getConfigurator().getAppId())) {
			return;
		}

		if (!getConfigurator().isInitialized()) {
			return;
		}

		BleScanner bluetoothScanner = getValteNorBLEScanner();
		if (bluetoothScanner != null) {
			Context serviceContext = getServiceContext();
			// The started flag keeps receivers and threads from being registered twice.
			if (!bluetoothScanner.isStarted()) {
				bluetoothScanner.bluetoothAdapter = ((BluetoothManager) serviceContext.getApplicationContext()
						.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
				bluetoothScanner.checker = ServiceLocator.InstanceHolder.INSTANCE.getLocationManagerClient();

				IntentFilter screenFilter = new IntentFilter();
				screenFilter.addAction(Intent.ACTION_SCREEN_ON);
				screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
				serviceContext.registerReceiver(bluetoothScanner.screenReceiver, screenFilter);
				serviceContext.registerReceiver(bluetoothScanner.bluetoothStateReceiver,
						new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

				// The processor threads are static on BleScanner, and an existing thread is not
				// replaced. The running flag is set before start, so the thread sees it as true
				// from its first pass.
				if (BleScanner.scanScheduleThread == null) {
					bluetoothScanner.setProcessorRunning(true);
					BleScanner.scanScheduleThread = new Thread(bluetoothScanner.scheduleQueueProcessor, "ScanScheduleQueueProcessor");
					BleScanner.scanScheduleThread.setPriority(Thread.MIN_PRIORITY);
					BleScanner.scanScheduleThread.start();
				}

				if (BleScanner.restartThread == null) {
					bluetoothScanner.setRestartRequested(true);
					BleScanner.restartThread = new Thread(bluetoothScanner.scanRestartProcessor, "ScanScheduleRestartProcessor");
					BleScanner.restartThread.setPriority(Thread.MIN_PRIORITY);
					BleScanner.restartThread.start();
				}

				// Marked started only after receivers and threads are in place; stopRunning checks
				// this flag before it unregisters them.
				bluetoothScanner.setStarted(true);
			}
		}

		getBeaconManager().startScanning();

		// The same flags are read in stopRunning, so a stop undoes only what these flags started.
		if (getConfigurator().isMonitorValteNorRegionOnStartup()) {
			getBeaconManager().startRegionMonitoring();
		}

		if (getConfigurator().isMonitorAllRegionsOnStartup()) {
			getBeaconManager().enableMonitoring();
		}

		getDownloadOperationManager().start();
		getUploadOperationManager().start();

		getLocationManagerClient().startUpdates();

		getBeaconRegionManager().refresh();
	}

	/** Waits until the scan processor thread has finished. */
	private static void awaitEnd(Thread thread) {
		while (thread.isAlive()) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				Log.e("ValteNorBLEScanner", "stopScanning interrupted");
			}
		}
	}

	private void stopRunning() {
		BleScanner bluetoothScanner = getValteNorBLEScanner();
		if (bluetoothScanner != null) {
			Context serviceContext = getServiceContext();
			if (bluetoothScanner.isStarted()) {
				serviceContext.unregisterReceiver(bluetoothScanner.screenReceiver);
				serviceContext.unregisterReceiver(bluetoothScanner.bluetoothStateReceiver);

				// The restart thread ends first: a restart under way still starts a new schedule
				// thread, and that one must be the thread stopped below.
				bluetoothScanner.setRestartRequested(false);

				if (BleScanner.restartThread != null) {
					BleScanner.restartThread.interrupt();
				}

				awaitEnd(BleScanner.restartThread);

				// The running flags are cleared and the thread interrupted before the wait, so
				// its loop can see the flags and leave blocking calls.
				bluetoothScanner.setProcessorRunning(false);
				bluetoothScanner.setScanActive(false);

				if (BleScanner.scanScheduleThread != null) {
					BleScanner.scanScheduleThread.interrupt();
				}

				awaitEnd(BleScanner.scanScheduleThread);

				// Cleared so the next startRunning creates fresh threads.
				BleScanner.scanScheduleThread = null;
				BleScanner.restartThread = null;

				if (bluetoothScanner.bluetoothAdapter != null) {
					// stopLeScan is called only while the adapter is on.
					if (bluetoothScanner.bluetoothAdapter.isEnabled()) {
						bluetoothScanner.bluetoothAdapter.stopLeScan(bluetoothScanner.leScanCallback);
					}
					bluetoothScanner.bluetoothAdapter = null;
				}

				bluetoothScanner.setStarted(false);
			}
		}

		getBeaconManager().stopScanning();

		if (getConfigurator().isMonitorValteNorRegionOnStartup()) {
			getBeaconManager().stopRegionMonitoring();
		}

		if (getConfigurator().isMonitorAllRegionsOnStartup()) {
			getBeaconManager().disableMonitoring();
		}

		getDownloadOperationManager().stop();
		getUploadOperationManager().stop();

		getLocationManagerClient().stopUpdates();

		getMicroLocationManager().stopUpdatingMicroLocation(null);

		// Pending notifications are cancelled on stop; retrieveLocalNotifications reschedules them
		// from prefs on the next start.
		getLocalNotificationManager().clearScheduledLocalNotifications();
	}

	/**
	 * Rebuilds notifications from prefs. Each ID in the set has its own keys; ID 7, for example,
	 * keeps its title under "BCLocalNotification_7_AlertContentTitle". A blank or missing value
	 * leaves that field unset.
	 */
	private void retrieveLocalNotifications() {
		List<BCLocalNotification> localNotifications = getLocalNotificationManager().getScheduledLocalNotifications();

		SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		Set<String> localNotificationsSet = prefs.getStringSet("BCLocalNotification_LocalNotificationsSet", new HashSet<String>());
		for (String notificationIdString : localNotificationsSet) {
			// A non-numeric ID throws NumberFormatException and aborts the whole restore.
			int notificationId = Integer.parseInt(notificationIdString);
			BCLocalNotification localNotification = new BCLocalNotification(notificationId);

			String fireInSiteID = prefs.getString(String.format("BCLocalNotification_%s_FireInSiteID", notificationIdString), "");
			String fireInSiteName = prefs.getString(String.format("BCLocalNotification_%s_FireInSiteName", notificationIdString), "");
			// A site is attached when either the site ID or the site name is present.
			if (!(BCAccountManagerHelper.isBlank(fireInSiteID) && BCAccountManagerHelper.isBlank(fireInSiteName))) {
				BCSite bcSite = localNotification.getFireInSite();
				if (bcSite == null) {
					bcSite = new BCSite();
				}

				if (!BCAccountManagerHelper.isBlank(fireInSiteID)) {
					bcSite.setSiteID(fireInSiteID);
				}

				if (!BCAccountManagerHelper.isBlank(fireInSiteName)) {
					bcSite.setName(fireInSiteName);
				}

				localNotification.setFireInSite(bcSite);
			}

			long fireAfterMs = prefs.getLong(String.format("BCLocalNotification_%s_FireAfter", notificationIdString), 0);
			// 0, the default, means no time condition.
			if (fireAfterMs > 0) {
				localNotification.setFireAfter(new Date(fireAfterMs));
			}

			Set<String> fireInCategorySet = prefs.getStringSet(String.format("BCLocalNotification_%s_FireInCategories", notificationIdString), new HashSet<String>());
			List<BCCategory> categories = new ArrayList<BCCategory>();
			for (String category : fireInCategorySet) {
				BCCategory bcCategory = new BCCategory();
				bcCategory.setName(category);
				categories.add(bcCategory);
			}
			if (categories.size() > 0) {
				localNotification.setFireInCategories(categories);
			}

			String fireInProximity = prefs.getString(String.format("BCLocalNotification_%s_FireInProximity", notificationIdString), "");
			if (!BCAccountManagerHelper.isBlank(fireInProximity)) {
				// valueOf throws on a name that is not a BCProximity constant.
				localNotification.setFireInProximity(BCBeacon.BCProximity.valueOf(fireInProximity));
			}

			String alertContentTitle = prefs.getString(String.format("BCLocalNotification_%s_AlertContentTitle", notificationIdString), "");
			if (!BCAccountManagerHelper.isBlank(alertContentTitle)) {
				localNotification.setAlertContentTitle(alertContentTitle);
			}

			String alertContentText = prefs.getString(String.format("BCLocalNotification_%s_AlertContentText", notificationIdString), "");
			if (!BCAccountManagerHelper.isBlank(alertContentText)) {
				localNotification.setAlertContentText(alertContentText);
			}

			String alertSmallIcon = prefs.getString(String.format("BCLocalNotification_%s_AlertSmallIcon", notificationIdString), "");
			if (!BCAccountManagerHelper.isBlank(alertSmallIcon)) {
				// Stored as the decimal string of the icon resource ID.
				localNotification.setAlertSmallIcon(Integer.parseInt(alertSmallIcon));
			}

			String alertSound = prefs.getString(String.format("BCLocalNotification_%s_AlertSound", notificationIdString), "");
			if (!BCAccountManagerHelper.isBlank(alertSound)) {
				localNotification.setAlertSound(Uri.parse(alertSound));
			}

			String contentIntentClassName = prefs.getString(String.format("BCLocalNotification_%s_ContentIntentClassName", notificationIdString), "");
			if (!BCAccountManagerHelper.isBlank(contentIntentClassName)) {
				try {
					localNotification.setContentIntent(new Intent(getServiceContext(), Class.forName(contentIntentClassName)));
				} catch (ClassNotFoundException e) {
					Log.e(TAG, e.toString());
				}
			}

			// List.contains uses equals; a matching notification already in the list is kept as it
			// is.
			if (!localNotifications.contains(localNotification)) {
				localNotifications.add(localNotification);
			}
		}

		// Clearing before rescheduling the merged list keeps any notification from being
		// scheduled twice.
		getLocalNotificationManager().clearScheduledLocalNotifications();

		for (BCLocalNotification localNotification : localNotifications) {
			getLocalNotificationManager().scheduleLocalNotification(localNotification, false);
		}
	}
}
