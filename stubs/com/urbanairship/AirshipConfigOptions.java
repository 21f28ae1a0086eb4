// Stand-in for the Urban Airship SDK (com.urbanairship.AirshipConfigOptions): the options handed to UAirship.takeOff;
// the stand-in reads none of them.
package com.urbanairship;

public class AirshipConfigOptions {
}
