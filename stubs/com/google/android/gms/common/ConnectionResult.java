// Stand-in for Google Play Services, which no registry we reach serves: just what this library calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
