package com.talvevia.kia.ao2014.app;

import android.content.Context;

import com.urbanairship.AirshipConfigOptions;

/**
 * Builds the push service's options for UAirship.takeOff at application start.
 */
public class UrbanAirshipConfig {

    public static AirshipConfigOptions configure(Context context) {
        return new AirshipConfigOptions();
    }
}
