// Stand-in for Google Play services' ConnectionResult (a sign-in service): why a connection
// failed. The stand-in client always connects, so none is made.
package com.google.android.gms.common;

public final class ConnectionResult {
    /** What GooglePlayServicesUtil answers: the services are there. */
    public static final int SUCCESS = 0;
}
