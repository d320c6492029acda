// Stand-in for Google Play Services, which no registry we reach serves: just what this library calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class ActivityRecognition {
    public static final Api API = new Api("ActivityRecognition.API");
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
