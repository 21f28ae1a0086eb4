// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesRepairableException:
// thrown when Google Play services is present but needs repair (never thrown by this stand-in).
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
