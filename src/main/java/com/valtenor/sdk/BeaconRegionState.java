package com.valtenor.sdk;

import java.util.Date;

/**
 * Monitoring state of one beacon region: when the state last changed and whether the device is
 * inside.
 */
final class BeaconRegionState {

    Date stateChangedAt;
    boolean inside;

    BeaconRegionState(Date stateChangedAt, boolean inside) {
        this.stateChangedAt = stateChangedAt;
        this.inside = inside;
    }
}
