/*
 * Runs a repeating BLE scan cycle: a schedule thread alternates 3-second scans with idle sleeps
 * whose length comes from the current scan mode, and each advertisement is wrapped with the
 * current scan id and passed to the listener. Modes change through applyScanMode and
 * requestScanMode, driven by screen broadcasts and by main-looper timers that step mode 1 down to
 * slower modes. A mode change sets interruptRequested, which the restart processor polls to
 * replace the schedule thread. Cross-thread state sits in volatile boxed fields whose accessors
 * lock on the field's value.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Date;
import java.util.UUID;

/**
 * Scans for BLE devices on a schedule that depends on the current scan mode.
 */
final class BleScanner {

    //
    // scan interval & mode handling

    static public final int SCREEN_ON_SCAN_MODE = 1;

    /**
     * Idle sleep lengths used by getScanDelay: 29400 ms for mode 0 or any unlisted mode, and 700
     * ms for modes 1 and 2.
     */
    static public final long SCAN_DELAY_LONG = 29400L; // total LE scan/idle interval duration in ms
    static public final long SCAN_DELAY_IMMEDIATE = 700L; // total LE scan/idle interval duration in ms

    // Handler and Runnable for applying various scan delay
    private Handler handler;
    private Runnable stateRunnable;

    // current scan mode
    private volatile Integer scanMode;

    /**
     * The instance initializer block has already built the runnables and receivers when this body
     * runs. Each boxed flag is given a value here because its accessors synchronize on it and
     * would throw NullPointerException on null.
     */
    public BleScanner(ValteNorBLEScannerCallback scannerCallback) {
        scanListener = scannerCallback;
        scanMode = SCREEN_ON_SCAN_MODE;
        handler = new Handler(Looper.getMainLooper());
        scanActive = false;
        processorRunning = false;
        restartRequested = false;
        interruptRequested = false;
        screenOff = false;
        scanId = UUID.randomUUID();
        inBackground = false;
        backoffLevel = 0;
    }

    int getScanMode () {
        synchronized (scanMode) {
            return scanMode;
        }
    }

    /**
     * With the 3000 ms scan window, one pass lasts about 3700 ms in modes 1 and 2, 12800 ms in
     * modes 3 and 4, and 32400 ms otherwise.
     */
    long getScanDelay() {
        synchronized (scanMode) {
            switch (scanMode) {
                case SCREEN_ON_SCAN_MODE:
                case 2:
                    return SCAN_DELAY_IMMEDIATE;
                case 3:
                case 4:
                    return 9800L;
                default: return SCAN_DELAY_LONG;
            }
        }
    }

    /**
     * The constructor overwrites this initial true, so a new scanner starts in the foreground.
     */
    private volatile Boolean inBackground = true;

    public final boolean isInBackground() {
        synchronized (inBackground) {
            return inBackground;
        }
    }

    public final void setInBackground(boolean flag) {
        synchronized (inBackground) {
            inBackground = flag;
        }
    }

    private volatile boolean started;

    boolean isStarted() {
        return started;
    }

    void setStarted(boolean flag) {
        started = flag;
    }

    private volatile Boolean scanActive;

    boolean isScanActive() {
        synchronized (scanActive) {
            return scanActive;
        }
    }

    void setScanActive(boolean flag) {
        synchronized (scanActive) {
            scanActive = flag;
        }
    }

    private volatile Boolean screenOff;

    private volatile Boolean processorRunning;

    boolean isProcessorRunning() {
        synchronized (processorRunning) {
            return processorRunning;
        }
    }

    void setProcessorRunning(boolean flag) {
        synchronized (processorRunning) {
            processorRunning = flag;
        }
    }

    // scanning/scanning-restart handling
    private volatile Boolean restartRequested;

    boolean isRestartRequested() {
        synchronized (restartRequested) {
            return restartRequested;
        }
    }

    void setRestartRequested(boolean flag) {
        synchronized (restartRequested) {
            restartRequested = flag;
        }
    }

    private volatile Boolean interruptRequested;

    boolean isInterruptRequested() {
        synchronized (interruptRequested) {
            return interruptRequested;
        }
    }

    void setInterruptRequested(boolean flag) {
        synchronized (interruptRequested) {
            interruptRequested = flag;
        }
    }

    private boolean isScreenOff() {
        synchronized (screenOff) {
            return screenOff;
        }
    }

    private volatile UUID scanId;

    UUID getScanId() {
        synchronized (scanId) {
            return scanId;
        }
    }

    // backoff level used when choosing the scan mode
    private volatile Integer backoffLevel;

    int getBackoffLevel() {
        synchronized (backoffLevel) {
            return backoffLevel;
        }
    }

    void setBackoffLevel(int i) {
        synchronized (backoffLevel) {
            backoffLevel = i;
        }
    }

    // LE scanning variables
    ValteNorBLEScannerCallback scanListener;
    BluetoothAdapter bluetoothAdapter;
    LocationManagerClient checker;

    Runnable scanRestartProcessor;

    /**
     * If the mode is already 1, this only restarts its 19.6 s timer and requests no change. Any
     * other mode is replaced by the one chooseScanMode derives from background state and backoff.
     */
    public final void scheduleScan() {
        // launch scan at screen on rate, or go through a proper backoff scheme
        if (getScanMode() == SCREEN_ON_SCAN_MODE) {
            applyScanMode(SCREEN_ON_SCAN_MODE);
        } else {
            chooseScanMode();
        }
    }

    /**
     * Any pending timer is removed first, so only the latest mode's timeout can fire. Mode 1
     * expires after 28 × 700 = 19600 ms and mode 3 after 39200 ms, both handled by stateRunnable.
     * Re-applying the current mode skips requestScanMode, so the schedule thread is not restarted
     * for nothing.
     */
    void applyScanMode(int mode) {
        handler.removeCallbacks(stateRunnable);
        // check if this mode is time-limited
        if (mode == SCREEN_ON_SCAN_MODE) {
            handler.postDelayed(stateRunnable, 28 * SCAN_DELAY_IMMEDIATE);
        } else if (mode == 3) {
            handler.postDelayed(stateRunnable, 39200L);
        }
        // only request a change of mode
        if (getScanMode() != mode) {
            requestScanMode(mode);
        }
    }

    /**
     * While screenOff is set, the request is dropped and both the mode and the interrupt flag stay
     * unchanged. Otherwise the mode is stored and the restart processor is told to recreate the
     * schedule thread.
     */
    void requestScanMode(int mode) {
        // ignore mode requests while the screen is off
        if (!isScreenOff()) {
            synchronized (scanMode) {
                scanMode = mode;
            }
            setInterruptRequested(true);
        }
    }

    /**
     * In the background the scanner picks mode 4 with backoff, else mode 0. In the foreground it
     * picks mode 2 with backoff, else mode 3.
     */
    void chooseScanMode() {
        if (isInBackground()) {
            if (getBackoffLevel() > 0) {
                applyScanMode(4);
            } else {
                applyScanMode(0);
            }
        } else {
            if (getBackoffLevel() > 0) {
                applyScanMode(2);
            } else {
                applyScanMode(3);
            }
        }
    }

    /**
     * Called for each advertisement while a scan runs. getScanId ties the packet to the window
     * startScan opened, and the Date records its arrival.
     */
    final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (scanListener != null) {
                scanListener.processAdvertisement(new AdvertisementPacket(getScanId(), new Date(), device, rssi, scanRecord));
            }
        }
    };

    {

        // Fires on the main looper when a timed mode expires. Leaving mode 1 goes through
        // chooseScanMode, and leaving mode 3 drops to mode 0. If the mode has meanwhile become
        // something else, for example 0 after screen-off, it does nothing.
        stateRunnable = new Runnable() {
            @Override
            public void run() {
                if (getScanMode() == SCREEN_ON_SCAN_MODE) {
                    chooseScanMode();
                } else if (getScanMode() == 3) {
                    applyScanMode(0);
                }
            }
        };

        // Body of the schedule thread, which loops while processorRunning holds. Each pass needs
        // location services on and a successful startScan, and otherwise waits 3 s and retries. It
        // then scans for 3 s, stops, and sleeps getScanDelay(). An interrupt from the restart
        // processor ends the loop and restores the interrupt status.
        scheduleQueueProcessor = new Runnable() {

            public void run() {
                while (isProcessorRunning()) {

                    // before we even try to start a scan, check that location services are enabled
                    if (!checker.isLocationServicesEnabled()) {
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            setProcessorRunning(false);
                            Thread.currentThread().interrupt();
                            break;
                        }
                        continue;
                    }

                    // attempt to start scan
                    if (!startScan()) {
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            setProcessorRunning(false);
                            Thread.currentThread().interrupt();
                            break;
                        }
                        continue;
                    }

                    // scan for a fixed period
                    long sleepDuration = 3000L;
                    try {
                        Thread.sleep(sleepDuration);
                    } catch (InterruptedException e) {
                        // Interrupted while scanning, so stopScan is called before returning,
                        // because the replacement thread starts its own scan.
                        stopScan();
                        setProcessorRunning(false);
                        Thread.currentThread().interrupt();
                        return;
                    }

                    // stop the scan
                    if (!stopScan()) {
                        // A failed stop, for example with Bluetooth off, waits 3 s and begins a
                        // new pass, which starts with a fresh startScan.
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            setProcessorRunning(false);
                            Thread.currentThread().interrupt();
                            break;
                        }
                        continue;
                    }

                    // If location services went off during the scan, the idle sleep is skipped and
                    // the next pass waits on the location check instead.
                    if (!checker.isLocationServicesEnabled()) {
                        continue;
                    }

                    // wait before the next scan
                    try {
                        // The delay is read after each scan, so a new mode would take effect at
                        // the next idle period even without a restart.
                        sleepDuration = getScanDelay();
                        Thread.sleep(sleepDuration);
                    } catch (InterruptedException e) {
                        setProcessorRunning(false);
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

        };

        // Runs while restartRequested holds and polls every 100 ms. On an interrupt request it
        // stops the schedule loop, interrupts its thread and waits for it to end before starting a
        // replacement, so the old and new loops do not run together.
        scanRestartProcessor = new Runnable() {
            public void run() {
                while (isRestartRequested()) {
                    // handle request for interruption
                    if (isInterruptRequested()) {
                        // Cleared before the interrupt so the old loop's while condition fails
                        // even if the interrupt lands outside a sleep.
                        setProcessorRunning(false);

                        if (scanScheduleThread != null) {
                            scanScheduleThread.interrupt();

                            // need to wait for thread to actually die before creating new one
                            while (scanScheduleThread.isAlive()) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    Log.e("ValteNorBLEScanner", "mScanScheduleRestartProcessor interrupted");
                                }
                            }

                            scanScheduleThread = null;
                        }

                        // Also reached when no schedule thread exists yet, which is how the first
                        // one starts. processorRunning is set before start() so the new loop's
                        // condition holds on entry.
                        if (scanScheduleThread == null) {
                            setProcessorRunning(true);

                            scanScheduleThread = new Thread(scheduleQueueProcessor, "ScanScheduleQueueProcessor");
                            scanScheduleThread.setPriority(Thread.MIN_PRIORITY);
                            scanScheduleThread.start();
                        }
                        // Cleared last, so a request made during the swap is absorbed rather than
                        // causing a second restart; the new thread reads the current mode anyway.
                        setInterruptRequested(false);
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        setInterruptRequested(false);
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };

        //Define a BroadcastReceiver for Intent.ACTION_SCREEN_ON and Intent.ACTION_SCREEN_OFF
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Mode 0 is requested before screenOff is set, because requestScanMode ignores
                // requests once the flag is true. Later requests are dropped until the screen
                // turns on.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    requestScanMode(0);
                    synchronized (screenOff) {
                        screenOff = true;
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    // The flag is cleared first so the mode 1 request from applyScanMode is not
                    // dropped.
                    synchronized (screenOff) {
                        screenOff = false;
                    }
                    applyScanMode(SCREEN_ON_SCAN_MODE);
                }
            }
        };

        // Restarts scanning as soon as BLE is enabled again.
        bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any state broadcast that arrives while the adapter reports enabled requests a
                // restart, so a fresh schedule thread can start scanning.
                if (bluetoothAdapter.isEnabled()) {
                    setInterruptRequested(true);
                }
            }
        };
    }

    // Receiver that requests a scan restart when the Bluetooth state changes.
    final BroadcastReceiver bluetoothStateReceiver;

    // Receiver that listens for the devices screen to turn on and off.
    final BroadcastReceiver screenReceiver;

    /**
     * Static, so one slot is shared by every BleScanner instance.
     */
    static volatile Thread scanScheduleThread;
    static volatile Thread restartThread;

    // Alternates scanning and idle periods while the processor is running
    Runnable scheduleQueueProcessor;

    // starts a LE scan under a new scan id
    boolean startScan() {
        // check for support then bluetooth ready
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        }
        boolean started;
        try {
            // calculate UUID for these results
            UUID newScanId = UUID.randomUUID();
            // The new id is stored before onScanStarted and startLeScan, so this scan's
            // advertisements carry the same id that the listener was given.
            synchronized (scanId) {
                scanId = newScanId;
            }

            if (scanListener != null) {
                scanListener.onScanStarted(newScanId.toString(), new Date().getTime());
            }

            started = bluetoothAdapter.startLeScan(leScanCallback);
            if (!started) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        } catch (Exception e) {
                Log.e("ValteNorBLEScanner", "Could not start scanning: " + e.toString());
            started = false;
        }
        return started;
    }

    boolean stopScan() {
        boolean success = false;
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            try {
                if (scanListener != null) {
                    // Reports the id of the scan being stopped. With the adapter missing or
                    // disabled, nothing is reported and false sends the schedule loop into its 3 s
                    // retry.
                    scanListener.onScanStopped(getScanId().toString(), new Date().getTime());
                }
                bluetoothAdapter.stopLeScan(leScanCallback);
                success = true;
            } catch (Exception e) {
                Log.e("ValteNorBLEScanner", "Could not stop scanning: " + e.toString());
            }
        }
        return success;
    }

}
