package com.valtenor.sdk;

import java.util.Date;
import java.util.UUID;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement heard during a scan, tagged with the id of that scan.
 */
final class AdvertisementPacket {

    final UUID identifier;
    final Date receivedAt;
    final BluetoothDevice device;
    final int rssi;
    final byte[] scanRecord;

    AdvertisementPacket(UUID identifier, Date receivedAt, BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.identifier = identifier;
        this.receivedAt = receivedAt;
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
