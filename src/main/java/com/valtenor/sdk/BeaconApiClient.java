package com.valtenor.sdk;

import static com.valtenor.sdk.BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE;
import static com.valtenor.sdk.BCOperation.BCOperationState.BC_OPERATION_READY_STATE;

import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import android.location.Location;

/**
 * The download manager: keeps the caches of sites, beacons and beacon regions in step with the
 * cloud API. Each request becomes one operation (PaginatedOperation for lists, AppRequestOperation
 * for one site), queued and run one at a time on its own thread, the twin of UploadManager. An
 * operation that its own needsExecution finds unnecessary is cancelled instead. A request equal to
 * one still queued or running is not queued again; the operation's on*Finished hook releases it.
 */
class BeaconApiClient implements Runnable {

    private static volatile Location cachedLocation;

    private final Queue<BCOperation> operationQueue = new ConcurrentLinkedQueue<>();
    private final List<BCOperation> inFlight = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private Thread downloadThread;

    BeaconApiClient() {
    }

    /** The location the nearby sites were last fetched for. */
    static Location getCachedLocation() {
        return cachedLocation;
    }

    static void setCachedLocation(Location location) {
        cachedLocation = location;
    }

    public final synchronized void start() {
        if (!running) {
            running = true;
            downloadThread = new Thread(this, "DownloadOperationManagerThread");
            downloadThread.setPriority(Thread.MIN_PRIORITY);
            downloadThread.start();
        }
    }

    /**
     * Stops the thread and cancels every queued operation.
     */
    public final synchronized void stop() {
        if (running) {
            running = false;
            downloadThread.interrupt();
            downloadThread = null;
            for (BCOperation op : operationQueue) {
                op.perform();
            }
            operationQueue.clear();
            inFlight.clear();
        }
    }

    @Override
    public void run() {
        // Polls every 200 ms, like the upload manager, and ends when stopped or interrupted.
        while (running && !Thread.currentThread().isInterrupted()) {
            BCOperation op = operationQueue.poll();
            if (op != null && op.getState() == BC_OPERATION_READY_STATE) {
                if (op.needsExecution()) {
                    op.setState(BC_OPERATION_EXECUTING_STATE);
                    // No completion listener: a sync fetches and caches every page (ResponseHandler).
                    op.dispatch(null);
                } else {
                    op.perform();
                    inFlight.remove(op);
                }
            }
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /** Fetches the app's beacons, only those modified after the date when one is given. */
    public final void syncBeacons(Date modifiedAfter) {
        PaginatedOperation op = newListOperation(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_BEACONS_FOR_APP, "beacons");
        putModifiedAfter(op, modifiedAfter);
        enqueue(op);
    }

    /** Fetches the beacons of one site, only those modified after the date when one is given. */
    public final void syncSiteBeacons(String siteId, Date modifiedAfter) {
        PaginatedOperation op = newListOperation(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_IN_SITE_WITH_SITE_ID, "sites/" + siteId + "/beacons");
        op.siteId = siteId;
        putModifiedAfter(op, modifiedAfter);
        enqueue(op);
    }

    /** Fetches the beacon of that Bluetooth address together with the beacons near it. */
    public final void requestBeaconByAddress(String bluetoothAddress) {
        PaginatedOperation op = newListOperation(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_BLUETOOTH_ADDRESS, "beacons");
        op.bluetoothAddress = bluetoothAddress;
        op.params.put("bluetoothAddress", bluetoothAddress);
        enqueue(op);
    }

    /** Fetches the beacon of that iBeacon key (UUID, major and minor) together with the beacons near it. */
    public final void requestBeaconByIBeaconKey(String iBeaconKey) {
        PaginatedOperation op = newListOperation(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACONS_NEARBY_BEACON_WITH_IBEACON_KEY, "beacons");
        op.ibeaconKey = iBeaconKey;
        op.params.put("iBeaconKey", iBeaconKey);
        enqueue(op);
    }

    /** Fetches one site. */
    public final void refreshSite(String siteID) {
        AppRequestOperation op = new AppRequestOperation();
        op.setOperationType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITE_WITH_SITE_ID);
        op.setIdentifier("sites/" + siteID);
        op.lookupKey = siteID;
        enqueue(op);
    }

    /** Fetches the app's sites, only those modified after the date when one is given. */
    public final void refreshSitesModifiedSince(Date modifiedAfter) {
        PaginatedOperation op = newListOperation(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_ALL_SITES_FOR_APP, "sites");
        putModifiedAfter(op, modifiedAfter);
        enqueue(op);
    }

    /** Fetches the sites near a new location (skipped while within 250 m of the last one). */
    public final void updateLocation(Location location) {
        if (location == null) {
            return;
        }
        PaginatedOperation op = newListOperation(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_SITES_NEARBY_LOCATION, "sites");
        op.location = location;
        op.params.put("latitude", String.valueOf(location.getLatitude()));
        op.params.put("longitude", String.valueOf(location.getLongitude()));
        enqueue(op);
    }

    /** Fetches the beacon regions of the app with that key. */
    public final void requestBeaconRegions(String sdkKey) {
        enqueue(newListOperation(BCOperation.BCOperationType.BC_OPERATION_TYPE_CACHE_BEACON_REGIONS, "apps/" + sdkKey + "/beaconregions"));
    }

    public final void onBeaconOperationFinished(BCOperation operation, boolean cancelled) {
        inFlight.remove(operation);
    }

    public final void onSiteOperationFinished(BCOperation operation, boolean cancelled) {
        inFlight.remove(operation);
    }

    public final void onBeaconRegionOperationFinished(BCOperation operation, boolean cancelled) {
        inFlight.remove(operation);
    }

    private static PaginatedOperation newListOperation(BCOperation.BCOperationType type, String path) {
        PaginatedOperation op = new PaginatedOperation();
        op.setOperationType(type);
        op.setIdentifier(path);
        return op;
    }

    private static void putModifiedAfter(PaginatedOperation op, Date modifiedAfter) {
        if (modifiedAfter != null) {
            op.params.put("modifiedAfter", BCAccountManagerHelper.formatUtcDate(modifiedAfter));
        }
    }

    private void enqueue(BCOperation op) {
        for (BCOperation pending : inFlight) {
            if (pending.getOperationType() == op.getOperationType() && pending.getIdentifier().equals(op.getIdentifier())
                    && String.valueOf(paramsOf(pending)).equals(String.valueOf(paramsOf(op)))) {
                return;
            }
        }
        inFlight.add(op);
        operationQueue.add(op);
    }

    private static Object paramsOf(BCOperation op) {
        return op instanceof PaginatedOperation ? ((PaginatedOperation) op).params : null;
    }
}
