package com.valtenor.sdk;

/**
 * RSSI statistics of one beacon in one region: the smoothed RSSI, the previous region's average,
 * the average, and the count and sum of the samples.
 */
final class RssiStats {

     int smoothedRssi;
     int previousRssi;
     int averageRssi;
     int sampleCount;
     int rssiSum;

    /**
     * All values start at zero.
     */
    public RssiStats() {
        smoothedRssi = 0;
        previousRssi = 0;
        averageRssi = 0;
        sampleCount = 0;
        rssiSum = 0;
    }

    public RssiStats(RssiStats previous) {
        smoothedRssi = 0;
        previousRssi = 0;
        averageRssi = 0;
        sampleCount = 0;
        rssiSum = 0;

        // A null previous leaves every value at zero.
        if (previous != null) {

            previousRssi = previous.averageRssi;
            smoothedRssi = previousRssi;
        }
    }

}
