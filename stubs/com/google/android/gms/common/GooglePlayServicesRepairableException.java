/* Stand-in for Google Play services' GooglePlayServicesRepairableException (not rebuilt): a plain checked exception. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
