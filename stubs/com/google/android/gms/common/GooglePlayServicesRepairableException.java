// Stand-in for Google Play services' GooglePlayServicesRepairableException (a device service,
// not rebuilt): thrown when the services need an update the user can make.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
