// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (a device service,
// not rebuilt): thrown when the services are missing.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
