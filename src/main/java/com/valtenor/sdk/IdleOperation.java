package com.valtenor.sdk;

/**
 * The operation the upload manager holds while nothing runs; it has nothing to cancel.
 */
final class IdleOperation extends BCOperation {

    IdleOperation() {
    }

    @Override
    void perform() {
        setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
    }
}
