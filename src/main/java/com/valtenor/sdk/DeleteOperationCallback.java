/*
 * Passes a DeleteRequestTask's result to the owning DeleteOperation's listener. On success it
 * creates the owner's params Bundle if needed and adds the operation type before handing it on; on
 * failure it forwards the BCError unchanged.
 */
package com.valtenor.sdk;

import android.os.Bundle;

class DeleteOperationCallback {
    private final DeleteOperation owner;

    DeleteOperationCallback(DeleteOperation owner) {
        this.owner = owner;
    }

    public void notifyCompleted() {
        if (this.owner.params == null) {
            this.owner.params = new Bundle();
        }
        this.owner.params.putSerializable("ValteNorSDK_OPERATION_TYPE", this.owner.getOperationType());

        this.owner.listener.onResult(this.owner.params);
    }

    public void notifyFailed(BCError error) {

        this.owner.listener.onFailure(error);
    }
}
