package com.valtenor.sdk;

/**
 * Interface to be used by the ValteNorSDKService to inform the ServiceDelegates
 * about certain results as they become available.
 *
 */
interface IValteNorSDKServiceCallback {
	/**
	 * The scan operation is starting.
	 * @param operationType The type of operation.
	 * @param timestamp Time of the scan
	 */
	void onScanStart(String operationType, long timestamp);

	/**
	 * The scan operation is stopping.
	 * @param operationType The type of operation.
	 * @param timestamp Time of the scan
	 */
	void onScanStop(String operationType, long timestamp);

	/**
	 * A scan result is available.
	 * @param data The result data.
	 */
	void onScanResult(String data);

	/**
	 * Any error or exception is pushed to this method when present.
	 * @param error The error.
	 */
	void onDidFailWithError(BCError error);

	/**
	 * Called when the ValteNorSDKService starts.
	 */
	void onDidStartService();

	/**
	 * Called when the Application enters Background.
	 */
	void onDidEnterBackground();

	/**
	 * Called when the Application enters Foreground.
	 */
	void onDidEnterForeground();

	/**
	 * Called when the Application enters any Site.
	 */
	void onDidEnterASite();

	/**
	 * Called when the Application exits all Sites.
	 */
	void onDidExitAllSites();
}
