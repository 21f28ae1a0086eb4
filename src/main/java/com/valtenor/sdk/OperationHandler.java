package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Defines a callback used by the upload manager to feed and track operations.
 */
interface OperationHandler {

    /**
     *
     * @return the number of items present in the queue that is bound to the given {@link BCOperation.BCOperationType}
     */
     int getPendingItemCount(BCOperation.BCOperationType operationType);

    /**
     * Takes items from the backing item queue for the given {@link BCOperation.BCOperationType}, building a payload
     * @param itemCt the number of items to be taken from the operation's given queue
     * @return a {@link Bundle} carrying the operation's payload
     */
     Bundle buildPayload(int itemCt, BCOperation.BCOperationType operationType);

    /**
     * @param operation the {@link BCOperation} that just completed execution.
     */
     void onOperationCompleted(BCOperation operation);

}
