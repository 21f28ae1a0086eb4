/*
 * Holds beacon visits, markers and events waiting to be sent, and queues upload operations for
 * them that run one at a time on a low-priority background thread. Enqueuing an item adds it to
 * its queue and, when the network is up and no unfinished upload of that type is waiting, adds a
 * PostObjectsOperation. The run loop polls operations every 200 ms and dispatches ready ones with
 * the inner OperationHandler. That handler reports capped item counts and moves items out of the
 * queues into a Bundle payload. start must be called for anything to run, and stop ends the loop
 * and performs whatever remains queued.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.os.Parcelable;

import com.valtenor.sdk.BCOperation.BCOperationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import static com.valtenor.sdk.BCOperation.BCOperationState.BC_OPERATION_EXECUTING_STATE;
import static com.valtenor.sdk.BCOperation.BCOperationState.BC_OPERATION_READY_STATE;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_BEACON_VISITS;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_EVENTS;
import static com.valtenor.sdk.BCOperation.BCOperationType.BC_OPERATION_TYPE_POST_MARKERS;

class UploadManager implements Runnable {

    private volatile BCOperation currentOperation;
    private Queue<BCOperation> operationQueue;
    private static Thread uploadThread;
    private volatile Boolean running;

    private boolean isRunning() {
        synchronized (running) {
            return running;
        }
    }

    private void setRunning(boolean b) {
        synchronized (running) {
            running = b;
        }
    }

    private BCOperation getCurrentOperation() {
        synchronized (currentOperation) {
            return currentOperation;
        }
    }

    private void setCurrentOperation(BCOperation op) {
        synchronized (currentOperation) {
            currentOperation = op;
        }
    }

    public UploadManager() {

        operationHandler = new OperationHandler() {

            @Override
            public int getPendingItemCount(BCOperationType operationType) {
                // Caps a batch at 5 beacon visits or 10 markers or events. With 12 events queued
                // this returns 10, and with 3 it returns 3. An empty queue or any other type gives
                // 0.
                if (operationType == BC_OPERATION_TYPE_POST_BEACON_VISITS) {
                    if (hasBeaconVisits()) {
                        return Math.min(beaconVisitQueue.size(), 5);
                    }
                } else if (operationType == BC_OPERATION_TYPE_POST_MARKERS) {
                    if (hasMarkers()) {
                        return Math.min(markerQueue.size(), 10);
                    }
                } else if (operationType == BC_OPERATION_TYPE_POST_EVENTS) {
                    if (hasEvents()) {
                        return Math.min(eventQueue.size(), 10);
                    }
                }
                return 0;
            }

            @Override
            public Bundle buildPayload(int itemCt, BCOperationType operationType) {
                Bundle params = new Bundle();
                // Items are polled only when the queue holds at least itemCt, so a payload carries
                // exactly itemCt items or none. Asking for 10 with 7 queued returns an empty
                // Bundle and leaves the queue untouched. Items leave their queue here, when the
                // payload is built, not when the upload finishes.
                if (operationType == BC_OPERATION_TYPE_POST_BEACON_VISITS && beaconVisitQueue != null && beaconVisitQueue.size() >= itemCt) {
                    List<BeaconSighting> beaconVisits = new ArrayList<>();
                    for (int i = 0; i < itemCt; i++) {
                        beaconVisits.add(beaconVisitQueue.poll());
                    }
                    params.putParcelableArrayList("ValteNorSDK_BEACON_VISITS", (ArrayList<? extends Parcelable>) beaconVisits);
                } else if (operationType == BC_OPERATION_TYPE_POST_MARKERS && markerQueue != null && markerQueue.size() >= itemCt) {
                    List<BeaconMarker> markers = new ArrayList<>();
                    for (int i = 0; i < itemCt; i++) {
                        markers.add(markerQueue.poll());
                    }
                    params.putParcelableArrayList("ValteNorSDK_MARKERS", (ArrayList<? extends Parcelable>) markers);
                } else if (operationType == BC_OPERATION_TYPE_POST_EVENTS && eventQueue != null && eventQueue.size() >= itemCt) {
                    List<BCEvent> events = new ArrayList<>();
                    for (int i = 0; i < itemCt; i++) {
                        events.add(eventQueue.poll());
                    }
                    params.putParcelableArrayList("ValteNorSDK_EVENTS", (ArrayList<? extends Parcelable>) events);
                }
                return params;
            }

            @Override
            public void onOperationCompleted(BCOperation operation) {
            }

        };

        operationQueue = new ConcurrentLinkedQueue<>();
        // Starts as an IdleOperation rather than null, because the accessors synchronize on this
        // value.
        currentOperation = new IdleOperation();
        beaconVisitQueue = new ConcurrentLinkedQueue<>();
        markerQueue = new ConcurrentLinkedQueue<>();
        eventQueue = new ConcurrentLinkedQueue<>();
        running = false;
    }

    /**
     * Each pass polls at most one operation and then sleeps 200 ms, so at most five operations
     * start per second. Operations not in the ready state are taken off the queue without further
     * action here.
     */
    public void run() {
        while (isRunning() && !Thread.currentThread().isInterrupted()) {
            BCOperation op = operationQueue.poll();
            if (op != null) {
                setCurrentOperation(op);
                if (getCurrentOperation().getState() == BC_OPERATION_READY_STATE) {
                    // ensure that we actually have items to pop from the  queue
                    BCOperation operation = getCurrentOperation();
                    // The network and the matching item queue are checked again because either may
                    // have changed since the operation was queued.
                    boolean okayToPerform = BCAccountManagerHelper.isNetworkAvailable(ValteNorSDKService.getServiceContext()) && operation != null && (
                        (operation.getOperationType() == BC_OPERATION_TYPE_POST_BEACON_VISITS && hasBeaconVisits()) ||
                        (operation.getOperationType() == BC_OPERATION_TYPE_POST_MARKERS && hasMarkers()) ||
                        (operation.getOperationType() == BC_OPERATION_TYPE_POST_EVENTS && hasEvents())
                    );
                    // Dispatched operations are marked executing first. An operation with no
                    // network, nothing to send, or no need to execute gets perform() instead.
                    if (okayToPerform && getCurrentOperation().needsExecution()) {
                        getCurrentOperation().setState(BC_OPERATION_EXECUTING_STATE);
                        getCurrentOperation().dispatch(operationHandler);
                    } else {
                        getCurrentOperation().perform();
                    }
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

    /**
     * Guarded by the running flag. A thread is created only when none is recorded, and
     * uploadThread is static, so all UploadManager instances share one slot.
     */
    public final void start() {
        if (!isRunning()) {
            setRunning(true);

            if (uploadThread == null) {
                uploadThread = new Thread(this, "UploadOperationManagerThread");
                uploadThread.setPriority(Thread.MIN_PRIORITY);
                uploadThread.start();
            }
        }
    }

    /**
     * The interrupt ends the loop at its next sleep or condition check. Every waiting operation
     * and the current one are then performed and the queue emptied, so nothing stays queued for a
     * later start.
     */
    public final void stop() {
        if (isRunning()) {
            setRunning(false);

            if (uploadThread != null) {
                uploadThread.interrupt();
                uploadThread = null;
            }

            for (BCOperation op : operationQueue) {
                op.perform();
            }
            operationQueue.clear();
            if (getCurrentOperation() != null) {
                getCurrentOperation().perform();
            }
        }
    }

    // BeaconSighting queue
    private Queue<BeaconSighting> beaconVisitQueue;

    // Markers queue
    private Queue<BeaconMarker> markerQueue;

    // Events queue
    private Queue<BCEvent> eventQueue;

    // Defines a callback for handling operation execution within the context of the operation manager
    private OperationHandler operationHandler;

    public final void enqueueBeaconVisit(BeaconSighting beaconVisit) {
        beaconVisitQueue.add(beaconVisit);
        // If the upload cannot be queued now, for example with no network, the visit stays in its
        // queue until a later enqueue or queueUploads call succeeds.
        queueBeaconVisitUpload();
    }

    public final void enqueueEvent(BCEvent event) {
        eventQueue.add(event);
        queueEventsUpload();
    }

    /**
     * Only operations still waiting in operationQueue are checked. The one the run loop has
     * already polled is not, so a new upload of that type can be queued while it executes. An
     * empty queue gives true.
     */
    private boolean isTypeIdle(BCOperationType value) {
        boolean result = true;
        for (BCOperation op : operationQueue) {
            if (op != null && op.getOperationType() == value && !op.isFinished() && !op.isCancelled()) {
              result = false;
              break;
            }
        }
        return result;
    }

    public final boolean hasBeaconVisits() {
        return beaconVisitQueue != null && (beaconVisitQueue.size() > 0);
    }

    public final boolean hasMarkers() {
        return markerQueue != null && (markerQueue.size() > 0);
    }

    public final boolean hasEvents() {
        return eventQueue != null && (eventQueue.size() > 0);
    }

    public final void queueBeaconVisitUpload() {
        // The isTypeIdle check keeps a second waiting upload of this type from being added, and
        // nothing is queued without network or items.
        if (BCAccountManagerHelper.isNetworkAvailable(ValteNorSDKService.getServiceContext()) && isTypeIdle(BC_OPERATION_TYPE_POST_BEACON_VISITS) && hasBeaconVisits()) {
            PostObjectsOperation op = PostObjectsOperation.createBeaconVisitsPost();
            operationQueue.add(op);
        }
    }

    public final void queueMarkersUpload() {
        if (BCAccountManagerHelper.isNetworkAvailable(ValteNorSDKService.getServiceContext()) && isTypeIdle(BC_OPERATION_TYPE_POST_MARKERS) && hasMarkers()) {
            PostObjectsOperation op = PostObjectsOperation.createMarkersPost();
            operationQueue.add(op);
        }
    }

    public final void queueEventsUpload() {
        if (BCAccountManagerHelper.isNetworkAvailable(ValteNorSDKService.getServiceContext()) && isTypeIdle(BC_OPERATION_TYPE_POST_EVENTS) &&  hasEvents()) {
            PostObjectsOperation op = PostObjectsOperation.createEventsPost();
            operationQueue.add(op);
        }
    }

    /**
     * Covers beacon visits and markers only; event uploads are queued from enqueueEvent.
     */
    public final void queueUploads() {
        queueBeaconVisitUpload();
        queueMarkersUpload();
    }

}
