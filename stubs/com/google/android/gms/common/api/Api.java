// Stand-in for Google Play Services, which no registry we reach serves: just what this library calls.
package com.google.android.gms.common.api;

// A named API that a GoogleApiClient is built with.
public final class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
