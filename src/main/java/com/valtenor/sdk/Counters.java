package com.valtenor.sdk;

/**
 * Simple data model for pending, sent and failed items
 */
final class Counters {

     int pendingCount;
     int sentCount;
     int failedCount;
     int totalCount;
     int lastCount;

    /**
     * All counts start at zero.
     */
    public Counters() {
        pendingCount = 0;
        sentCount = 0;
        failedCount = 0;
        totalCount = 0;
        lastCount = 0;
    }

    public Counters(Counters previous) {
        pendingCount = 0;
        sentCount = 0;
        failedCount = 0;
        totalCount = 0;
        lastCount = 0;

        // A null previous leaves every count at zero.
        if (previous != null) {

            sentCount = previous.failedCount;
            pendingCount = sentCount;
        }
    }

}
