package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Sends an HTTP DELETE for the operation's identifier on a separate thread and reports the result
 * through its listener.
 */
final class DeleteOperation extends BCOperation {
    private DeleteOperationCallback taskCallback = new DeleteOperationCallback(this);

    Bundle params;

    OperationCallback listener;

    private DeleteRequestTask task;

    public DeleteOperation() {}

    public final void start(OperationCallback listener) {

        // listener must be set before the thread starts, because the task calls back into it from
        // that thread.
        this.listener = listener;


        this.task = new DeleteRequestTask();
        this.task.setPath(getIdentifier());
        this.task.setCallback(taskCallback);

        new Thread(this.task, "BCGetOperation").start();
    }

    @Override
    public final synchronized void perform() {
        if (this.task != null) {
            this.task.interruptThread();
        }
        setState(BCOperation.BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}
