package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Sends an HTTP DELETE for the operation's identifier on a separate thread and reports the result
 * through callback2.
 */
final class DeleteOperation extends BCOperation {
    private DeleteOperationCallback taskCallback = new DeleteOperationCallback(this);

    Bundle params;

    OperationCallback callback2;

    private DeleteRequestTask task;

    public DeleteOperation() {}

    public final void start(OperationCallback t) {

        // callback2 must be set before the thread starts, because the task calls back into it from
        // that thread.
        this.callback2 = t;


        this.task = new DeleteRequestTask();
        this.task.setPath(getIdentifier());
        this.task.setCallback(taskCallback);

        DeleteRequestTask task = this.task;



        Thread currentThread = new Thread(task, "BCGetOperation");
        currentThread.start();
    }

    @Override
    public final synchronized void perform() {
        if (this.task != null) {
            DeleteRequestTask task = this.task;

            task.interruptThread();
        }
        setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}
