/*
 * Runs background location tracking as an Android Service, driven by Google Play Services location
 * and activity-recognition callbacks that reach it through EventBus. onStartCommand registers for
 * events, loads Settings, checks the license hash, opens the SQLite location store and the Volley
 * queue, then connects a GoogleApiClient whose onConnected callback sets up PendingIntents,
 * restores geofences and starts activity updates. Each ActivityRecognitionResult can switch the
 * service between moving, with continuous fused updates, and stationary, with one last single fix,
 * through setMoving. Each incoming Location or GeofencingEvent is persisted and, when a URL is
 * configured, uploaded one record at a time or in batches, with pendingRequestCount and
 * pendingResponse tracking outstanding requests. Bundle events carry client commands and are
 * dispatched by action; every handler returns early until verifyLicense has succeeded.
 */
package com.dorbefen.locationmanager;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.data.sqlite.SqliteLocationStore;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundGeolocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set on each onStartCommand and cleared in cleanup, so isInstanceCreated reports whether a
     * started instance has not yet been torn down.
     */
    private static BackgroundGeolocationService instance;
    /**
     * Codes passed to launchActivity and placed in the launch Intent's extras, telling the opened
     * app whether a location change, a motion change or a geofence event caused the launch.
     */
    public static final int FORCE_RELOAD_LOCATION_CHANGE = 1;
    public static final int FORCE_RELOAD_MOTION_CHANGE = 2;
    public static final int FORCE_RELOAD_GEOLOCATION = 3;
    public static final String ACTION_START = TSGeofence.Settings.decrypt("");
    public static final String ACTION_STOP = TSGeofence.Settings.decrypt("");
    public static final String ACTION_SET_CONFIG = TSGeofence.Settings.decrypt("");
    public static final String ACTION_GET_LOCATIONS = TSGeofence.Settings.decrypt("");
    public static final String ACTION_CHANGE_PACE = TSGeofence.Settings.decrypt("");
    public static final String ACTION_ON_MOTION_CHANGE = TSGeofence.Settings.decrypt("");
    public static final String ACTION_ON_GEOFENCE = TSGeofence.Settings.decrypt("");
    public static final String ACTION_GET_ODOMETER = TSGeofence.Settings.decrypt("");
    public static final String ACTION_RESET_ODOMETER = TSGeofence.Settings.decrypt("");
    public static final String ACTION_ADD_GEOFENCE = TSGeofence.Settings.decrypt("");
    public static final String ACTION_GET_GEOFENCES = TSGeofence.Settings.decrypt("");
    public static final String ACTION_REMOVE_GEOFENCE = TSGeofence.Settings.decrypt("");
    public static final String ACTION_PLAY_SOUND = TSGeofence.Settings.decrypt("");
    public static final String ACTION_GET_CURRENT_POSITION = TSGeofence.Settings.decrypt("");
    public static final String ACTION_GOOGLE_PLAY_SERVICES_CONNECT_ERROR = TSGeofence.Settings.decrypt("");
    public static final String ACTION_LOCATION_ERROR = TSGeofence.Settings.decrypt("");
    public static final String ACTION_HTTP_RESPONSE = TSGeofence.Settings.decrypt("");
    public static final String ACTION_CLEAR_DATABASE = TSGeofence.Settings.decrypt("");
    public static final String ACTION_BEGIN_BACKGROUND_TASK = TSGeofence.Settings.decrypt("");
    public static final String ACTION_SYNC = TSGeofence.Settings.decrypt("");
    public static final String GEOFENCE_ACTION_ENTER = TSGeofence.Settings.decrypt("");
    public static final String GEOFENCE_ACTION_EXIT = TSGeofence.Settings.decrypt("");
    public static final String GEOFENCE_ACTION_DWELL = TSGeofence.Settings.decrypt("");
    /**
     * Integer error codes carried in failure responses; checkLocationEnabled assigns
     * LOCATION_ERROR_DENIED when neither provider is enabled.
     */
    public static final Integer LOCATION_ERROR_UNKNOWN = 0;
    public static final Integer LOCATION_ERROR_DENIED = 1;
    public static final Integer LOCATION_ERROR_NETWORK = 2;
    public static final Integer LOCATION_ERROR_MINIMUM_ACCURACY = 100;
    public static final Integer LOCATION_ERROR_TIMEOUT = 408;
    /**
     * In seconds; requestSingleLocation multiplies it by 1000, so the default gives a 60000 ms
     * expiration and watchdog delay.
     */
    public static final int DEFAULT_LOCATION_TIMEOUT = 60; // Default timeout when requesting location in seconds.

    private static final String LOG_TAG = TSGeofence.Settings.decrypt("");
    private static final String CONFIG_PREFS_NAME = TSGeofence.Settings.decrypt("");
    private static final String GEOFENCE_PREFS_NAME = TSGeofence.Settings.decrypt("");
    public static final String DATE_FORMAT = TSGeofence.Settings.decrypt("");

    /**
     * True from the first onStartCommand until cleanup runs in onDestroy.
     */
    public static boolean isInstanceCreated() {
        return instance != null;
    }

    /**
     * Null after a successful provider check, otherwise the last error code; the activity handler
     * compares it before and after checkLocationEnabled to detect that location has been turned
     * back on or off.
     */
    private Integer locationError = null;

    /**
     * Both must be true for isAuthorized; verifyLicense sets the checked flag at once and sets the
     * valid flag only when a computed hash matches the stored one.
     */
    private Boolean licenseChecked = false;
    private Boolean licenseValid = false;

    /**
     * Response held by handleInitialRequest while sync requests are outstanding; onRequestFinished
     * posts and clears it once the pending count drops to zero, and while it is set any new
     * initial request gets an immediate stopped event instead.
     */
    private Bundle pendingResponse;

    // Google API Client
    GoogleApiClient googleApiClient;

    // Google Places Geofencing Api result
    private GeofencingEvent geofencingEvent = null;
    // Geofences managed by this plugin.
    private Map<String, TSGeofence> geofences = new HashMap<>();
    // PendingIntents
    private PendingIntent locationIntent;
    private PendingIntent activityIntent;
    /**
     * Uses request code 1 while locationIntent uses 0 for the same LocationService Intent, so the
     * two PendingIntents stay distinct and removing single-fix updates leaves continuous updates
     * registered.
     */
    PendingIntent singleLocationIntent;
    // Intent used to start this service.
    private Intent startIntent;

    /**
     * Created in onStartCommand after the license check, so every handler that touches it relies
     * on onStartCommand having passed that check.
     */
    private LocationStore locationStore;
    // Whether the user has enabled background tracking.
    private Boolean enabled             = false;
    // Current state of whether device is moving.
    private Boolean moving              = null;
    // Boolean indicating whether the device is changing moving / stationary state.
    private Boolean motionChanged       = false;
    // Whether we're currently launching the activity.  Message received during launch typically come all at once (from queue).
    // Only allow 1 attempt to launch activity during the launch queue.
    private Boolean launchingActivity   = false;
    // Tracks the state of location updates.
    private Boolean locationUpdatesActive   = false;
    // Boolean indicating we're waiting for a one-time location, for example, to send-back to "single-location" request.
    private Boolean awaitingLocation        = false;
    // Boolean indicating we're waiting for 1 location to send-back to client, then return to motionless state.
    private Boolean awaitingMotionLocation  = false;
    // Whether a single location request is in progress.
    Boolean singleLocationRequested = false;
    // List of pending Location HTTP requests.
    private List pendingLocations;
    // Count of pending http requests (Batch or POSTs)
    private int pendingRequestCount = 0;
    // Last recorded position, used for getCurrentPosition()
    private Location lastLocation;
    // Last recorded location when stopped.
    private Location stationaryLocation;
    // Last detected activity for update publishing with lat/lng
    private DetectedActivity mostProbableActivity;
    // Options provided to getCurrentPosition
    private Bundle locationOptions;

    private int maxRetries = 5;
    private int retryCount = 0;

    /**
     * Created in onStartCommand only when sound is enabled then; playTone and playSoundForEvent
     * create it lazily if it is still null.
     */
    private ToneGenerator toneGenerator;
    private Boolean soundEnabled        = false;

    // HTTP request queue
    private RequestQueue requestQueue;

    // Total travelled distance since last getOdometer reset.
    private float distanceTravelled = 0;

    // Daily cleanup handler
    private Calendar lastPruneDate;
    private Handler cleanupHandler = null;

    // Scheduling
    private Handler handler = null;

    // Watchdog task:  when requesting current position, this task waits
    // until the timeout elapses before stopping the location request
    private Runnable timeoutTask = null;

    // Timestamp when we received Activity Recognition exit.
    private long activityChangeTime = 0;

    // Geofence stop-date
    private Date stopDate;

    /**
     * Each start command re-saves the start Intent, re-registers with EventBus, reloads settings
     * and rebuilds the store, handler and Google client; an initial-request command is handled
     * before the client connects, and a disabled service returns without connecting at all.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Kept so onConnected can read the same extras later and decide whether this start only
        // asks for the current position.
        startIntent = intent;

        instance = this;
        // Register EventBus listener.
        EventBus bus = EventBus.getDefault();
        // onStartCommand runs for every startService call, and EventBus rejects registering the
        // same subscriber twice, so registration happens only once per instance.
        if (bus.isRegistered(this) == false) {
            bus.register(this);
        }
        // Settings must be bound to its preferences before loadSettings calls Settings.load and
        // before any getter reads Settings.values.
        Settings.init(getSharedPreferences(LocationService.TSGeofence.decrypt(""), Context.MODE_PRIVATE));
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));

        // Load config state.
        loadSettings();
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));

        // A failed license check stops the service and returns START_NOT_STICKY so the system does
        // not recreate it; isAuthorized stays false, so no later event is handled.
        if (!verifyLicense()) {
            stopWithError();
            return START_NOT_STICKY;
        }

        if (soundEnabled) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        // Instantiate db helper
        locationStore = new SqliteLocationStore(getApplicationContext());
        // The store is initialised and pruned to getMaxDaysToPersist days right away;
        // lastPruneDate then becomes the reference for the at-most-daily prune in the location
        // handler.
        locationStore.init();

        locationStore.prune(getMaxDaysToPersist());

        lastPruneDate = Calendar.getInstance();

        // HTTP request queue
        if (requestQueue == null) {
            // Created once per instance and kept across further start commands, so queued HTTP
            // requests survive a reconfiguring start.
            requestQueue = Volley.newRequestQueue(this);
        }

        // Created on the thread running onStartCommand, which for a Service is the main thread, so
        // the watchdog posted by requestSingleLocation runs there.
        handler = new Handler();
        timeoutTask = new LocationUpdatesStopper(this);

        // A start Intent carrying the matching extra handles the initial request first.
        if (startIntent != null && startIntent.hasExtra(LocationService.TSGeofence.decrypt(""))) {
            // Only when the start Intent carries this extra with the matching value is the initial
            // request handled here; with tracking disabled the service returns START_NOT_STICKY
            // without creating a Google client, leaving handleInitialRequest or onRequestFinished
            // to stop it.
            if (startIntent.getStringExtra(LocationService.TSGeofence.decrypt("")).equalsIgnoreCase(LocationService.TSGeofence.decrypt(""))) {
                handleInitialRequest();
                if (!enabled) {
                    return Service.START_NOT_STICKY;
                }
            }
        }

        // A Google client is built only when Play Services reports SUCCESS; otherwise the error
        // code is posted and onConnected never runs for this start.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int errorCode = googleAPI.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == errorCode) {
            Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
            // Disconnects a client left from an earlier start command, so repeated starts do not
            // keep two clients delivering callbacks.
            if (googleApiClient != null) {
                googleApiClient.disconnect();
            }
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            googleApiClient.connect();
        } else {
            // Availability is checked again with the application context and that code is what
            // gets logged and posted to listeners.
            int deviceErrorCode = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
            Log.e(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt("") + deviceErrorCode);
            postErrorCode(deviceErrorCode);
        }
        // START_STICKY lets the system restart tracking after the process is killed, unless the
        // stop-on-exit setting is true.
        return (shouldStopOnExit()) ? START_NOT_STICKY : START_STICKY;
    }

    /**
     * Shows a long toast, logs the package name with the failure, then calls stopSelf; callers
     * must still return from onStartCommand themselves.
     */
    private void stopWithError() {
        Toast.makeText(getApplicationContext(), LocationService.TSGeofence.decrypt(""), Toast.LENGTH_LONG).show();
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt("") + getPackageName());
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
        stopSelf();
    }

    /**
     * Location counts as enabled if either of the two providers checked is on; as a side effect
     * locationError becomes LOCATION_ERROR_DENIED when both are off and null otherwise.
     */
    private Boolean checkLocationEnabled() {
        LocationManager locationManager    = (LocationManager) getSystemService(LocationService.TSGeofence.decrypt(""));
        boolean isGPSEnabled        = locationManager.isProviderEnabled(LocationService.TSGeofence.decrypt(""));
        boolean isNetworkEnabled    = locationManager.isProviderEnabled(LocationService.TSGeofence.decrypt(""));

        if (!isGPSEnabled && !isNetworkEnabled) {
            locationError = LOCATION_ERROR_DENIED;
            return false;
        }
        locationError = null;

        return true;
    }

    /**
     * Sets licenseChecked, then digests the key with fixed text around it, first prefixed by the
     * package name and then without it, and compares each formatted result case-insensitively to
     * the stored hash; the first match sets licenseValid and returns true.
     */
    private Boolean verifyLicense() {
        licenseChecked = true;
        String hash = getLicenseHash();
        String key = getLicenseKey();

        // A missing hash or key fails at once, leaving licenseValid false.
        if ((key == null) || (hash == null)) {
            return false;
        }
        MessageDigest digest;
        // Looks like we have a hash to check-- verify it against the license key.
        try {
            digest = MessageDigest.getInstance(TSGeofence.Settings.decrypt(""));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + e);
            return false;
        }
        try {
            // digest(byte[]) resets the MessageDigest after finishing, so the same instance can be
            // reused for the second attempt below.
            byte[] bytes = digest.digest((getPackageName() + TSGeofence.Settings.decrypt("") + key + TSGeofence.Settings.decrypt("")).getBytes(TSGeofence.Settings.decrypt("")));
            // The format width is twice the digest length, and BigInteger with signum 1 reads the
            // bytes as non-negative, so a high first byte cannot give a minus sign or a shorter
            // string.
            String verifyHash = String.format(TSGeofence.Settings.decrypt("") + (bytes.length * 2) + TSGeofence.Settings.decrypt(""), new BigInteger(1, bytes));
            if (verifyHash.equalsIgnoreCase(hash)) {
                licenseValid = true;
                return true;
            }
            // Check without the package name.
            bytes = digest.digest((TSGeofence.Settings.decrypt("") + key + TSGeofence.Settings.decrypt("")).getBytes(TSGeofence.Settings.decrypt("")));
            // Second attempt without the package name, so a key issued independently of the app id
            // also matches.
            verifyHash = String.format(TSGeofence.Settings.decrypt("") + (bytes.length * 2) + TSGeofence.Settings.decrypt(""), new BigInteger(1, bytes));
            if (verifyHash.equalsIgnoreCase(hash)) {
                licenseValid = true;
                return true;
            }

        } catch (UnsupportedEncodingException e) {
            Log.e(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + e);
        }
        // Reached when neither digest matches or the encoding is unsupported; licenseValid stays
        // false.
        return false;
    }

    /**
     * Gate used by every EventBus handler, onConnected, setMoving and startLocationUpdates; false
     * before verifyLicense runs.
     */
    boolean isAuthorized() {
        return (licenseChecked && licenseValid);
    }

    /**
     * Posts the Play Services availability error code on EventBus so listeners can show a
     * resolution.
     */
    void postErrorCode(int deviceErrorCode) {
        Bundle response = new Bundle();
        response.putString(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));
        response.putInt(TSGeofence.Settings.decrypt(""), deviceErrorCode);

        EventBus.getDefault().post(response);
    }

    /**
     * Reloads Settings from preferences and derives enabled, soundEnabled and stopDate from them;
     * reconfigure calls it between stopping and restarting updates so new options take effect.
     */
    final void loadSettings() {
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));

        Settings.load();
        Bundle values = Settings.values;

        // Missing key means disabled, so a fresh install neither persists locations nor enters
        // moving mode.
        enabled = values.getBoolean(LocationService.TSGeofence.decrypt(""), false);
        // Without the key, soundEnabled keeps its previous value instead of falling back to false.
        if (values.containsKey(LocationService.TSGeofence.decrypt(""))) {
            soundEnabled = values.getBoolean(LocationService.TSGeofence.decrypt(""), soundEnabled);
        }
        if (values.containsKey(LocationService.TSGeofence.decrypt(""))) {
            int minutes = values.getInt(LocationService.TSGeofence.decrypt(""), 0);
            if (minutes > 0) {
                // A positive minute count sets an absolute stop time from now, for example 30
                // minutes gives now plus 1,800,000 ms, which the activity handler compares against
                // each result's time.
                stopDate = new Date(System.currentTimeMillis() + (minutes * 60 * 1000));
            }
        }
        Settings.print();
    }

    /**
     * Returns null for a missing or zero-length URL; callers treat null as no HTTP sync at all.
     */
    @Nullable private String getUrl() {
        if (Settings.values.containsKey(LocationService.TSGeofence.decrypt(""))) {
            String url = Settings.values.getString(LocationService.TSGeofence.decrypt(""));
            if (url.length() > 0) {
                return url;
            }
        }
        return null;
    }
    /**
     * Three method names are matched case-insensitively to Volley constants; any other value is
     * logged and, like a missing value, yields POST.
     */
    private int getHttpMethod() {
        if (Settings.values.containsKey(TSGeofence.Settings.decrypt(""))) {
            String method = Settings.values.getString(TSGeofence.Settings.decrypt(""));
            if (method != null) {
                if (method.equalsIgnoreCase(TSGeofence.Settings.decrypt(""))) {
                    return Request.Method.POST;
                } else if (method.equalsIgnoreCase(TSGeofence.Settings.decrypt(""))) {
                    return Request.Method.PUT;
                } else if (method.equalsIgnoreCase(TSGeofence.Settings.decrypt(""))) {
                    return Request.Method.OPTIONS;
                }
                Log.e(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + method);
            }
        }
        return Request.Method.POST;
    }
    /**
     * Missing key means false, so by default the service is restarted sticky and keeps geofences
     * on destroy.
     */
    private boolean shouldStopOnExit() {
        if (Settings.values.containsKey(LocationService.TSGeofence.decrypt(""))) {
            return Settings.values.getBoolean(LocationService.TSGeofence.decrypt(""));
        }
        return false;
    }

    /**
     * Falls back to a built-in type list when nothing is configured, so some activity types always
     * count as tracking by default.
     */
    private ArrayList getActivityTypes() {
        if (Settings.values.containsKey(TSGeofence.Settings.decrypt(""))) {
            return parseActivityTypes(Settings.values.getString(TSGeofence.Settings.decrypt("")));
        }
        return parseActivityTypes(TSGeofence.Settings.decrypt(""));
    }

    /**
     * Defaults to 1 day; a value of 0 makes persistLocation store nothing.
     */
    private int getMaxDaysToPersist() {
        return Settings.values.getInt(TSGeofence.Settings.decrypt(""), 1);
    }

    /**
     * Parses a fresh JSONObject on every call, so callers may add keys to it without altering the
     * stored settings; malformed JSON is logged and replaced by an empty object.
     */
    private JSONObject getHttpParams() {
        JSONObject params;
        try {
            if (Settings.values.containsKey(TSGeofence.Settings.decrypt(""))) {
                params = new JSONObject(Settings.values.getString(TSGeofence.Settings.decrypt("")));
            } else {
                params = new JSONObject();
            }
        } catch (JSONException e) {
            Log.w(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));
            params = new JSONObject();
        }
        return params;
    }
    /**
     * Same parsing rule as getHttpParams: a new object each call, empty when missing or malformed.
     */
    private JSONObject getHeaders() {
        JSONObject headers;
        try {
            if (Settings.values.containsKey(TSGeofence.Settings.decrypt(""))) {
                headers = new JSONObject(Settings.values.getString(TSGeofence.Settings.decrypt("")));
            } else {
                headers = new JSONObject();
            }
        } catch (JSONException e) {
            Log.w(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));
            headers = new JSONObject();
        }
        return headers;
    }
    /**
     * Null when the key is missing, which makes verifyLicense fail.
     */
    private String getLicenseHash() {
        return (Settings.values.containsKey(TSGeofence.Settings.decrypt(""))) ? Settings.values.getString(TSGeofence.Settings.decrypt("")) : null;
    }
    private String getLicenseKey() {
        return (Settings.values.containsKey(LocationService.TSGeofence.decrypt(""))) ? Settings.values.getString(LocationService.TSGeofence.decrypt("")) : null;
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Runs after googleApiClient.connect succeeds; it creates the three PendingIntents with
     * FLAG_CANCEL_CURRENT, replacing any from an earlier connection, before anything can request
     * updates with them.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));
        // An unlicensed service connects but never creates PendingIntents or requests any updates.
        if (!isAuthorized()) {
            return;
        }
        // Setup PendingIntents here
        activityIntent = PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionService.class), PendingIntent.FLAG_CANCEL_CURRENT);
        Intent locationServiceIntent = new Intent(this, LocationService.class);

        locationIntent        = PendingIntent.getService(this, 0, locationServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        singleLocationIntent  = PendingIntent.getService(this, 1, locationServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        SharedPreferences state = getSharedPreferences(TSGeofence.Settings.decrypt(""), Context.MODE_PRIVATE);

        // A start Intent carrying the matching extra only requests the current position.
        if ((startIntent != null) && startIntent.hasExtra(TSGeofence.Settings.decrypt(""))) {
            // A start Intent asking only for the current position gets one fix request, with an
            // optional extra copied into the event, and returns before activity updates start or
            // geofences are restored.
            if (startIntent.getStringExtra(TSGeofence.Settings.decrypt("")).equalsIgnoreCase(TSGeofence.Settings.decrypt(""))) {
                Bundle event = new Bundle();

                if (startIntent.hasExtra(TSGeofence.Settings.decrypt(""))) {
                    event.putString(TSGeofence.Settings.decrypt(""), startIntent.getStringExtra(TSGeofence.Settings.decrypt("")));
                }
                // When location is off nothing is requested and no failure is posted from this
                // path.
                if (checkLocationEnabled()) {
                    requestCurrentPosition(event);
                }
                return;

            }
        }
        // The stored moving flag is reapplied only when the service does not stop on exit;
        // setMoving then restarts continuous updates or requests a final stationary fix.
        if (shouldStopOnExit() == false && state.contains(TSGeofence.Settings.decrypt(""))) {
            moving = state.getBoolean(TSGeofence.Settings.decrypt(""), false);
            // Restore the persisted motion state.
            setMoving(moving);
        }

        // Start updates only while the client is connected.
        if (googleApiClient.isConnected()) {
            // Activity updates must start before geofences are restored, and both need the client
            // that isConnected has just confirmed.
            startActivityUpdates();
            restoreGeofences();

            // If the stored state says moving, a fresh position is requested at once instead of
            // waiting for the next activity result.
            if (isStoredMoving()) {
                requestCurrentPosition(new Bundle());
            }

            // Posts a startup event so listeners know the service is connected and running.
            Bundle event = new Bundle();
            event.putBoolean(TSGeofence.Settings.decrypt(""), true);
            event.putString(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));
            event.putBoolean(TSGeofence.Settings.decrypt(""), true);

            EventBus.getDefault().post(event);
        }
    }

    /**
     * Initiates service.  If the service has been stopped, first sync any pending records to server.  If there is no pending
     * records, then stop service entirely.
     */
    private void handleInitialRequest() {
        // If we have a pending request from initializing, just send an event that we're stopped and ignore this request.
        if (pendingResponse != null) {
            // A sync from an earlier initial request is still running, so this one gets a stopped
            // response and does not start another sync.
            Bundle event = new Bundle();
            event.putString(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));
            event.putBoolean(TSGeofence.Settings.decrypt(""), true);
            event.putBoolean(TSGeofence.Settings.decrypt(""), false);
            event.putString(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));

            EventBus.getDefault().post(event);
            return;
        }

        // Base response; the branches below add the location JSON and the success flag before
        // posting or holding it.
        Bundle response = new Bundle();
        response.putString(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));
        response.putBoolean(TSGeofence.Settings.decrypt(""), true);
        response.putBoolean(TSGeofence.Settings.decrypt(""), false);
        response.putString(TSGeofence.Settings.decrypt(""), "");

        // If an HTTP url is configured, do an initial HTTP sync of pending records
        if (getUrl() != null) {
            // Without a network the response is posted with an error string and no records, and
            // the service is not stopped.
            if (isNetworkConnected()) {
                // Build an empty array response.
                JSONArray json = new JSONArray();
                response.putString(TSGeofence.Settings.decrypt(""), json.toString());
                // syncPendingLocations returns null when a sync is already in progress, and then
                // this falls into the else branch and posts an empty success response at once.
                pendingLocations = syncPendingLocations();
                // Non-empty list means requests were queued; the response waits in pendingResponse
                // until onRequestFinished sees the count reach zero, for example 3 single-record
                // requests must all finish.
                if ((pendingLocations != null) && !pendingLocations.isEmpty())  {
                    // Store the response until the pending Http requests finish
                    pendingResponse = response;
                } else {
                    response.putBoolean(TSGeofence.Settings.decrypt(""), true);
                    EventBus.getDefault().post(response);
                    if (!enabled) {
                        stopSelf();
                    }
                }
            } else {
                response.putString(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));
                EventBus.getDefault().post(response);
            }
        } else {
            // No Http URL configured.  Send all stored records to the callback.
            List records = locationStore.getAll();
            // Without a URL the records are deleted from the store before being returned, so each
            // record is handed to the callback once.
            locationStore.delete(records);

            JSONArray json = new JSONArray();
            if (!records.isEmpty()) {
                LocationRecord record;
                Iterator it = records.iterator();
                while (it.hasNext()) {
                    record = (LocationRecord) it.next();
                    json.put(record.json);
                }
            }

            response.putString(TSGeofence.Settings.decrypt(""), json.toString());
            response.putBoolean(TSGeofence.Settings.decrypt(""), true);
            EventBus.getDefault().post(response);
            if (!enabled) {
                stopSelf();
            }
        }
    }

    /**
     * Stopping both update kinds first resets locationUpdatesActive, so the later
     * startLocationUpdates is not skipped by its already-active guard.
     */
    private void reconfigure(Bundle event) {
        // Ensure location/activity updates turned off.
        stopActivityUpdates();
        stopLocationUpdates();
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
        loadSettings();
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));

        // Restart activity updates with the new configuration.
        startActivityUpdates();

        // If the service is moving mode, restart location updates with newly-configured options.
        if (Boolean.TRUE.equals(moving)) {
            // Location updates restart only when moving is TRUE; a null or false state leaves them
            // off until the next motion change.
            startLocationUpdates();
        }
    }

    /**
     * Registers a geofence from a command Bundle, replacing any existing one with the same
     * identifier, and persists the full set before handing it to the Geofencing API.
     */
    private void addGeofence(Bundle params) {
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt("") + params);

        String identifier = params.getString(LocationService.TSGeofence.decrypt(""));

        // Removing first unregisters the old PendingIntent, so a re-added identifier is not
        // registered twice.
        if (geofences.containsKey(identifier)) {
            removeGeofence(identifier);
        }
        boolean notifyOnEntry = false;
        if (params.containsKey(LocationService.TSGeofence.decrypt(""))) {
            notifyOnEntry = params.getBoolean(LocationService.TSGeofence.decrypt(""));
        }
        boolean notifyOnExit = false;
        if (params.containsKey(LocationService.TSGeofence.decrypt(""))) {
            notifyOnExit = params.getBoolean(LocationService.TSGeofence.decrypt(""));
        }
        // Built from the identifier, one float and two doubles read from params, and the two
        // notify flags, each of which defaults to false when absent.
        TSGeofence geofence = new TSGeofence(identifier,
                params.getFloat(LocationService.TSGeofence.decrypt("")),
                params.getDouble(LocationService.TSGeofence.decrypt("")),
                params.getDouble(LocationService.TSGeofence.decrypt("")),
                notifyOnEntry,
                notifyOnExit
        );
        geofences.put(geofence.requestId, geofence);
        // Saved before the API call, so the persisted list includes the geofence even if
        // registration later fails.
        saveGeofences();
        LocationServices.GeofencingApi.addGeofences(googleApiClient, geofence.buildGeofencingRequest(), geofence.createPendingIntent(this));
    }
    /**
     * Replies with the persisted geofence JSON rather than the in-memory map, echoing a field from
     * the request so the caller can match the reply.
     */
    private void sendGeofences(Bundle params) {
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt("") + params);

        Bundle response = new Bundle();
        response.putBoolean(LocationService.TSGeofence.decrypt(""), true);
        response.putString(LocationService.TSGeofence.decrypt(""), params.getString(LocationService.TSGeofence.decrypt("")));

        JSONArray json = new JSONArray();

        SharedPreferences settings = getSharedPreferences(LocationService.TSGeofence.decrypt(""), Context.MODE_PRIVATE);
        if (settings.contains(LocationService.TSGeofence.decrypt(""))) {
            try {
                // Malformed stored JSON is printed and the reply falls back to an empty array.
                json = new JSONArray(settings.getString(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt("")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        response.putString(LocationService.TSGeofence.decrypt(""), json.toString());

        EventBus.getDefault().post(response);
    }

    /**
     * Switches moving state on command when location is enabled; otherwise it both posts a
     * separate failure result and marks this response unsuccessful with LOCATION_ERROR_DENIED.
     */
    private void handleSetMoving(Bundle event) {
        Bundle response = new Bundle();
        response.putString(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));
        response.putBoolean(TSGeofence.Settings.decrypt(""), true);

        if (checkLocationEnabled()) {
            Boolean value = event.getBoolean(TSGeofence.Settings.decrypt(""));
            setMoving(value);
            response.putBoolean(TSGeofence.Settings.decrypt(""), true);
            response.putBoolean(TSGeofence.Settings.decrypt(""), value);
        } else {
            response.putBoolean(TSGeofence.Settings.decrypt(""), false);
            response.putInt(TSGeofence.Settings.decrypt(""), LOCATION_ERROR_DENIED);
            postFailureResult(LOCATION_ERROR_DENIED);
        }
        EventBus.getDefault().post(response);
    }

    /**
     * Echoes a field from the request and reports whether the store holds any location.
     */
    private void handleHasLocations(Bundle params) {
        boolean hasLocations    = locationStore.hasLocations();
        Bundle response         = new Bundle();

        response.putString(TSGeofence.Settings.decrypt(""), params.getString(TSGeofence.Settings.decrypt("")));
        response.putBoolean(TSGeofence.Settings.decrypt(""), hasLocations);

        EventBus.getDefault().post(response);
    }

    /**
     * Returns every stored record without deleting it, unlike the no-URL path of
     * handleInitialRequest.
     */
    private void sendAllLocations() {
        Bundle response = new Bundle();
        response.putString(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
        response.putBoolean(LocationService.TSGeofence.decrypt(""), true);

        List records = locationStore.getAll();

        JSONArray json = new JSONArray();
        LocationRecord record;
        Iterator it = records.iterator();

        while (it.hasNext()) {
            record = (LocationRecord) it.next();
            json.put(record.json);
        }

        response.putString(LocationService.TSGeofence.decrypt(""), json.toString());

        EventBus.getDefault().post(response);
    }

    private void sendOdometer() {
        Bundle response = new Bundle();
        response.putString(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
        response.putBoolean(LocationService.TSGeofence.decrypt(""), true);
        response.putBoolean(LocationService.TSGeofence.decrypt(""), true);
        // distanceTravelled is the sum of Location.distanceTo between consecutive fixes, in
        // meters.
        response.putFloat(LocationService.TSGeofence.decrypt(""), distanceTravelled);
        EventBus.getDefault().post(response);
    }

    /**
     * Plays the error sound when enabled, then posts an unsuccessful response carrying the error
     * code.
     */
    private void postFailureResult(Integer errorCode) {
        if (soundEnabled) {
            playSoundForEvent(LocationService.TSGeofence.decrypt(""));
        }
        Bundle response = new Bundle();
        response.putString(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
        response.putBoolean(LocationService.TSGeofence.decrypt(""), true);
        response.putBoolean(LocationService.TSGeofence.decrypt(""), false);
        response.putInt(LocationService.TSGeofence.decrypt(""), errorCode);

        EventBus.getDefault().post(response);
    }

    /**
     * Fills locationOptions from the JSON options, picks the timeout, and either answers from
     * lastLocation when it is recent enough or starts a one-shot high-accuracy request.
     */
    private void requestCurrentPosition(Bundle params) {
        if (!checkLocationEnabled()) {
            postFailureResult(LOCATION_ERROR_DENIED);
            return;
        }

        // Set before any delivery so the location handler treats the next fix, including a cached
        // one delivered below, as the answer to this request.
        singleLocationRequested = true;

        locationOptions = new Bundle();
        // Up to four typed options are copied; a JSONException stops copying, keeping the options
        // read before the failing one.
        if (params.containsKey(TSGeofence.Settings.decrypt(""))) {
            try {
                JSONObject options = new JSONObject(params.getString(TSGeofence.Settings.decrypt("")));

                if (options.has(TSGeofence.Settings.decrypt(""))) {
                    locationOptions.putInt(TSGeofence.Settings.decrypt(""), options.getInt(TSGeofence.Settings.decrypt("")));
                }
                if (options.has(TSGeofence.Settings.decrypt(""))) {
                    locationOptions.putLong(TSGeofence.Settings.decrypt(""), options.getLong(TSGeofence.Settings.decrypt("")));
                }
                if (options.has(TSGeofence.Settings.decrypt(""))) {
                    locationOptions.putBoolean(TSGeofence.Settings.decrypt(""), options.getBoolean(TSGeofence.Settings.decrypt("")));
                }
                if (options.has(TSGeofence.Settings.decrypt(""))) {
                    locationOptions.putString(TSGeofence.Settings.decrypt(""), options.getString(TSGeofence.Settings.decrypt("")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Timeout in seconds from settings, default DEFAULT_LOCATION_TIMEOUT, overridden by the
        // int option when given.
        int timeout = Settings.values.getInt(TSGeofence.Settings.decrypt(""), DEFAULT_LOCATION_TIMEOUT);
        if (locationOptions.containsKey(TSGeofence.Settings.decrypt(""))) {
            timeout = locationOptions.getInt(TSGeofence.Settings.decrypt(""));
        }
        // If a maximum age of allowable cached location has been provided, check the age of latest recorded location.
        // If available and fulfills maximum age criteria, fire success.  Otherwise start active location request.
        if (locationOptions.containsKey(TSGeofence.Settings.decrypt("")) && (lastLocation != null)) {
            // The long option is a maximum age in milliseconds for reusing lastLocation.
            long maximumAge             = locationOptions.getLong(TSGeofence.Settings.decrypt(""));
            long timestampMillis        = System.currentTimeMillis();
            // This is the negative of the age, so the check below means age at most maximumAge.
            long locationAgeInMillis   = lastLocation.getTime() - timestampMillis;

            // Example: maximumAge 5000 and a fix 3000 ms old gives 5000 + (-3000) = 2000, which is
            // valid; a fix 6000 ms old gives -1000 and triggers a new request.
            boolean isLocationValid = (maximumAge + locationAgeInMillis) >= 0;

            if (isLocationValid) {
                // Delivers the cached fix synchronously through the normal location handler, which
                // clears the single-request state and persists it if allowed.
                onEventMainThread(lastLocation);
                return;
            }
        }
        // Quietly does nothing when location is off or the client is not connected.
        requestSingleLocation(timeout);
    }

    /**
     * Zeroes the odometer and posts a success response.
     */
    private void resetOdometer() {
        distanceTravelled = 0;
        Bundle response = new Bundle();
        response.putString(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
        response.putBoolean(LocationService.TSGeofence.decrypt(""), true);
        response.putBoolean(LocationService.TSGeofence.decrypt(""), true);

        EventBus.getDefault().post(response);
    }

    /**
     * Creates the generator on demand even when sound is disabled and plays the tone for 1000 ms.
     */
    private void playTone(int tone) {
        int durationMs = 1000;
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(tone, durationMs);
    }

    /**
     * Sends one request to the configured URL with the settings params and headers, using the
     * settings-specific response and error listeners.
     */
    private void sendSingleRequest() {
        String url = Settings.values.getString(LocationService.TSGeofence.decrypt(""));
        HttpRequest request = new HttpRequest(
                getHttpMethod(),
                url,
                getHttpParams(),
                getHeaders(),
                new SettingsResponseListener(this),
                new VolleyErrorLogger(this)
        );
        requestQueue.add(request);
    }

    /**
     * {@link EventBus} Bridge handlers.  Listen for events from native
     */
    @Subscribe public void onEventMainThread(Bundle event) {
        // Any Bundle containing the marker key, and every event before the license is verified, is
        // dropped; the service posts Bundles itself and also receives them here.
        if (event.containsKey(TSGeofence.Settings.decrypt("")) || !isAuthorized()) {
            return;
        }
        Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + event);
        String action = event.getString(TSGeofence.Settings.decrypt(""));

        // Actions are matched case-insensitively; a Bundle whose action matches none of the
        // branches is ignored.
        if (TSGeofence.Settings.decrypt("").equalsIgnoreCase(action)) {
            reconfigure(event);
        } else if (TSGeofence.Settings.decrypt("").equalsIgnoreCase(action)) {
            sendAllLocations();
        } else if (TSGeofence.Settings.decrypt("").equalsIgnoreCase(action)) {
            handleSetMoving(event);
        } else if (TSGeofence.Settings.decrypt("").equalsIgnoreCase(action)) {
            handleInitialRequest();
        } else if (TSGeofence.Settings.decrypt("").equalsIgnoreCase(action)) {
            sendOdometer();
        } else if (TSGeofence.Settings.decrypt("").equalsIgnoreCase(action)) {
            resetOdometer();
        } else if (TSGeofence.Settings.decrypt("").equalsIgnoreCase(action)) {
            addGeofence(event);
        } else if (TSGeofence.Settings.decrypt("").equalsIgnoreCase(action)) {
            removeGeofence(event.getString(TSGeofence.Settings.decrypt("")));
        } else if (TSGeofence.Settings.decrypt("").equalsIgnoreCase(action)) {
            sendGeofences(event);
        } else if (TSGeofence.Settings.decrypt("").equalsIgnoreCase(action)) {
            playTone(event.getInt(TSGeofence.Settings.decrypt("")));
        } else if (TSGeofence.Settings.decrypt("").equalsIgnoreCase(action)) {
            requestCurrentPosition(event);
        } else if (TSGeofence.Settings.decrypt("").equalsIgnoreCase(action)) {
            handleHasLocations(event);
        }
    }

    // This is more or less the "mainLooper" callback.
    // Changes in detected activity can start or stop the location-services from tracking.
    @Subscribe public void onEventMainThread(ActivityRecognitionResult result) {
        // Entry point for activity-recognition results, decides when to enter or leave moving
        // mode, applying the stop-detection delay and the confidence threshold.
        if (!isAuthorized()) {
            return;
        }
        // Captured before checkLocationEnabled overwrites locationError, to tell a recovery from a
        // new failure.
        Boolean wasLocationError = locationError != null;

        Boolean locationEnabled = checkLocationEnabled();
        // Location was off and is now on: reapplying the known moving state restarts the updates
        // that could not start while it was off.
        if (wasLocationError && locationEnabled && moving != null) {
            setMoving(moving.booleanValue());
        } else if ((wasLocationError == false) && (locationEnabled == false)) {
            // Location has just been turned off: the failure is reported once, since later results
            // will see wasLocationError true.
            postFailureResult(locationError);
        }

        // Stored so locationToJson can attach the latest activity to every recorded location.
        mostProbableActivity = result.getMostProbableActivity();

        String name = getActivityName(mostProbableActivity.getType());
        int confidence = mostProbableActivity.getConfidence();

        Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + name + TSGeofence.Settings.decrypt("") + confidence);

        // Is current date beyond the configured stop-date?  If so, shut it all down.
        if ((stopDate != null) && new Date(result.getTime()).after(stopDate)) {
            // The result's own timestamp is compared with stopDate; once past it, the stop date is
            // cleared and the service stops.
            Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));
            stopDate = null;
            stopSelf();
            return;
        }

        // Stop the service when not moving and configured to stop on exit.
        if (!isStoredMoving() && shouldStopOnExit()) {
            // With stop-on-exit set, a service that is not stored as moving stops itself on the
            // next activity result.
            stopSelf();
            return;
        }

        // A null moving state counts as not moving.
        boolean isMoving = (moving != null) ? moving : false;

        // Whether the detected type is in the configured tracking list; parseActivityTypes
        // rebuilds that list on every result.
        boolean isTrackingActivityType = getActivityTypes().contains(mostProbableActivity.getType());

        // Start only on a transition into a tracked type and stop only on a transition out of one.
        boolean shouldStart = !isMoving && isTrackingActivityType;
        boolean shouldStop  =  isMoving && !isTrackingActivityType;
        // forceStart lets a non-tracked activity still go through setMoving(false) when no
        // stationary fix exists yet, so the service obtains one.
        boolean forceStart  = !isTrackingActivityType && (stationaryLocation == null);

        // Stop-detection delay in minutes; 0 makes a stop happen on the first qualifying result.
        long stopDetectionDelay = Settings.values.getLong(TSGeofence.Settings.decrypt(""), 0);

        // CASE:  start the stop-detection timer and wait.
        if (shouldStop && (stopDetectionDelay > 0) && (activityChangeTime == 0)) {
            // First non-tracked result while moving records its elapsed-realtime time and waits; 0
            // marks the timer as not running.
            activityChangeTime = result.getElapsedRealtimeMillis();
            return;

            // CASE:  We were waiting for a pending stop-detection to finish.
        } else if (!isTrackingActivityType && activityChangeTime > 0) {
            // Elapsed time is truncated to whole minutes, for example start at 100000 ms and now
            // 400000 ms gives 300000 ms, 5 minutes, enough for a delay of 5.
            long elapsedTime = result.getElapsedRealtimeMillis() - activityChangeTime;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime);

            Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + stopDetectionDelay + TSGeofence.Settings.decrypt("") + minutes);
            // If pending state-change has met-or-exceeded stopTimeout, stop tracking now
            if (minutes >= stopDetectionDelay) {
                // The delay has passed, so a stop is forced even if moving was already false.
                shouldStop = true;

                // Pending stop didn't reach stopTimeout yet.
            } else {
                // Still inside the delay: the timer keeps running and nothing changes.
                return;
            }
        }

        // Reset the stop-detection timer.
        activityChangeTime = 0;
        // Default threshold 80; a result below it cannot change the moving state.
        int minimumActivityRecognitionConfidence = Settings.values.getInt(TSGeofence.Settings.decrypt(""), 80);

        // setMoving receives true for a tracked type and false otherwise, covering start, stop and
        // the forced stationary fix.
        if ((shouldStart || shouldStop || forceStart) && (confidence >= minimumActivityRecognitionConfidence)) {
            setMoving(isTrackingActivityType);
        }
    }

    /**
     * Handles every delivered fix: plays sounds, updates the odometer, persists, prunes at most
     * daily, finishes single-fix requests and forwards motion changes or launches the app.
     */
    @Subscribe public void onEventMainThread(Location location) {
        if (!isAuthorized()) {
            return;
        }
        locationError = null;
        Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + location.toString());

        // playSoundForEvent plays nothing unless sound is enabled, so these calls are harmless
        // when sound is off.
        playSoundForEvent(TSGeofence.Settings.decrypt(""));

        if (awaitingLocation) {
            playSoundForEvent(TSGeofence.Settings.decrypt(""));
        } else if (awaitingMotionLocation) {
            playSoundForEvent(TSGeofence.Settings.decrypt(""));
            awaitingMotionLocation = false;
        }
        // Compute odometer distance
        if (lastLocation != null) {
            // Distance accumulates from the previous fix; the first fix after start adds nothing
            // because lastLocation is null.
            distanceTravelled += location.distanceTo(lastLocation);
        }
        // Cache the lastLocation
        lastLocation = location;


        /**
         * If this is a single-location-request or command#getCurrentPosition, only persist if "persist" option is set to true.
         * Set persist to default value of true if it is unspecified.
         */
        boolean persist = true;

        // For a single-location request the boolean option decides persisting, and it defaults to
        // true when absent.
        if (singleLocationRequested && (locationOptions != null)) {
            persist = (!locationOptions.containsKey(TSGeofence.Settings.decrypt("")) || locationOptions.getBoolean(TSGeofence.Settings.decrypt(""), true));
        }

        // Nothing is persisted while tracking is disabled, even for explicit position requests.
        if (enabled && persist) {
            persistLocation(location);
        }

        /**
         * Daily cleanup routine
         */
        Calendar now = Calendar.getInstance();
        // Whole days since the last prune, truncated; 36 hours gives 1 and prunes, 23 hours gives
        // 0 and does not.
        long msDiff = now.getTimeInMillis() - lastPruneDate.getTimeInMillis();

        // Determine days since last prune event.
        long daysSince = msDiff / (1000 * 60 * 60 * 24);

        // Prune old records at most once a day.
        if (daysSince >= 1) {
            // Also resets the reference, so pruning happens at most once per day of elapsed time.
            locationStore.prune(getMaxDaysToPersist());
            lastPruneDate = now;
        }
        /**
         * If a single-location is requested, kill the single-location updates.
         */
        if (singleLocationRequested) {
            Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));
            // Stop the watchdog
            handler.removeCallbacks(timeoutTask);

            // Single-request state is cleared before the updates are removed, so the next fix is
            // treated as an ordinary update.
            singleLocationRequested    = false;
            locationOptions         = null;
            // Only the single-fix PendingIntent is removed; continuous updates through
            // locationIntent keep running.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, singleLocationIntent);

            // The service has been stopped and we've received a location.
            if (!enabled) {
                // A disabled service stops itself once this fix has arrived.
                stopSelf();
                return;
            }

            // A fix for an explicit position request ends here; only the fix requested by
            // setMoving(false) becomes the stationary location.
            if (!awaitingLocation) {
                return;
            }

            Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));
            // Recording the stationary fix disables forceStart in later activity results.
            stationaryLocation = location;
            awaitingLocation = false;
        }

        // Must run before the launching check because isStoredMoving clears launchingActivity when
        // the stored state is moving.
        Boolean storedMoving = isStoredMoving();
        if (launchingActivity) {
            return;
        }

        // A motion change is forwarded with this fix; otherwise the app may be launched for a
        // plain location change when the related setting is on and the stored state is not moving.
        if (motionChanged) {
            sendLocationUpdate(location);
        } else if (Settings.values.getBoolean(TSGeofence.Settings.decrypt(""), false) && !storedMoving) {
            // The location JSON travels in the launch Intent's extras with
            // FORCE_RELOAD_LOCATION_CHANGE.
            Bundle bundle = new Bundle();
            bundle.putString(TSGeofence.Settings.decrypt(""), locationToJson(location, mostProbableActivity, moving).toString());
            launchActivity(FORCE_RELOAD_LOCATION_CHANGE, bundle);
        }
    }

    @Subscribe public void onEventMainThread(GeofencingEvent event) {
        if (!isAuthorized()) {
            return;
        }
        // Handles a geofence transition: tags the triggering location with the geofence identifier
        // and transition, persists it, and may launch the app.
        geofencingEvent = event;
        // Attach the geofence details as extras to the triggering location.
        Location triggeringLocation = event.getTriggeringLocation();
        // Reuses existing extras when present so the added geofence keys sit beside any provider
        // extras.
        Bundle extras = triggeringLocation.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        String action = null;
        // Enter, exit and dwell each map to an action label; any other transition leaves the
        // action null.
        switch (geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = LocationService.TSGeofence.decrypt("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = LocationService.TSGeofence.decrypt("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = LocationService.TSGeofence.decrypt("");
                break;
        }
        // Only the first triggering geofence is recorded, even when several fire together.
        Geofence geofence = event.getTriggeringGeofences().get(0);

        extras.putString(LocationService.TSGeofence.decrypt(""), geofence.getRequestId());
        extras.putString(LocationService.TSGeofence.decrypt(""), action);
        triggeringLocation.setExtras(extras);

        // Persisted regardless of the enabled flag, unlike ordinary fixes.
        persistLocation(triggeringLocation);

        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt("") + event);

        // The app is launched only when the related setting is on, the stored state is not moving
        // and no launch is in progress.
        if (Settings.values.getBoolean(LocationService.TSGeofence.decrypt(""), false) && !isStoredMoving()) {
            if (!launchingActivity) {
                Bundle bundle = new Bundle();
                bundle.putString(LocationService.TSGeofence.decrypt(""), geofencingEventToJson(geofencingEvent, mostProbableActivity, moving).toString());
                launchActivity(FORCE_RELOAD_GEOLOCATION, bundle);
            }
        }
        // The geofence sound plays after persisting and launching, and only when sound is enabled.
        playSoundForEvent(LocationService.TSGeofence.decrypt(""));
    }

    /**
     * Central switch between modes, persisting the new moving value and flagging a change, then
     * starting continuous updates or requesting one final stationary fix.
     */
    private void setMoving(Boolean value) {
        // Disabled or unlicensed services ignore every motion change, so moving keeps its previous
        // value.
        if (!enabled || !isAuthorized()) {
            return;
        }
        // Always update the #moving state / event whenever it changes from previous state.
        Boolean oldValue    = moving;
        // Assigned before persisting, so the stored flag and the field agree.
        moving              = value;

        // Reset first, so the flag reflects only this call's comparison.
        motionChanged = false;

        // Persist the #moving value (value may get lost if device reboots)
        SharedPreferences state = getSharedPreferences(TSGeofence.Settings.decrypt(""), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = state.edit();
        editor.putBoolean(TSGeofence.Settings.decrypt(""), moving);
        // apply writes asynchronously, but later reads from the same SharedPreferences object see
        // the new value at once.
        editor.apply();

        // If the state in moving has changed from previous state, flag motionchenged onLocationChanged Event.
        if (oldValue != moving) {
            // The next fix in the location handler will be sent as a motion-change update.
            motionChanged = true;
        }

        Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + motionChanged + TSGeofence.Settings.decrypt("") + moving + TSGeofence.Settings.decrypt("") + oldValue);

        // Entering moving mode waits for the first fix and clears the stationary fix, so
        // forceStart can fire again after a later stop.
        if (moving) {
            // Wait for the first location while moving.
            awaitingMotionLocation  = true;
            stationaryLocation      = null;
            // Skipped by its own guards when location is off, the service is disabled, or updates
            // are already active.
            startLocationUpdates();
        } else {
            // Stop listening to location updates
            stopLocationUpdates();
            // Fetch one last location before going into stationary mode (within 1 minute)
            awaitingLocation = true;
            // Leaving moving mode stops continuous updates and requests one high-accuracy fix
            // within DEFAULT_LOCATION_TIMEOUT seconds.
            requestSingleLocation(DEFAULT_LOCATION_TIMEOUT);
        }
    }

    /**
     * Builds the motion-change event; it is posted when the stored state is moving, or passed to
     * the launched app when it is not and launching is enabled.
     */
    private void sendLocationUpdate(Location location) {
        Bundle params = new Bundle();
        params.putString(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
        params.putBoolean(LocationService.TSGeofence.decrypt(""), true);
        params.putBoolean(LocationService.TSGeofence.decrypt(""), true);
        params.putBoolean(LocationService.TSGeofence.decrypt(""), moving);
        params.putString(LocationService.TSGeofence.decrypt(""), locationToJson(location, mostProbableActivity, moving).toString());

        // When the stored state is not moving and launching is off, no motion-change event is sent
        // at all.
        if (!isStoredMoving()) {
            if (Settings.values.getBoolean(LocationService.TSGeofence.decrypt(""), false)) {
                launchActivity(FORCE_RELOAD_MOTION_CHANGE, params);
            }
        } else {
            EventBus.getDefault().post(params);
        }
        // Cleared after sending, so only the first fix after a change is reported as a motion
        // change.
        motionChanged = false;
    }

    /**
     * Convert DesiredAccuracy -> Android LocationRequest priority.
     */
    private Integer toPriority(Integer desiredAccuracy) {
        // Maps accuracy values to LocationRequest priorities: -1 and 0 give high accuracy, 10
        // balanced, 100 low power, 1000 no power; any other value, for example 5, gives balanced.
        int priority = 0;

        switch(desiredAccuracy) {
            case -1:
            case 0:
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            case 10:
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case 100:
                priority = LocationRequest.PRIORITY_LOW_POWER;
                break;
            case 1000:
                priority = LocationRequest.PRIORITY_NO_POWER;
                break;
            default:
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;

        }
        return priority;
    }

    /**
     * Configured location update interval.
     */
    private Integer getUpdateInterval() {
        // Interval in milliseconds, default 60000, passed to setInterval.
        return Settings.values.getInt(TSGeofence.Settings.decrypt(""), 60000);
    }

    private Integer getFastestUpdateInterval() {
        // Fastest interval in milliseconds, default 30000, passed to setFastestInterval.
        return Settings.values.getInt(LocationService.TSGeofence.decrypt(""), 30000);
    }

    /**
     * Converts a delimited list of type names into DetectedActivity constants; characters matching
     * the cleanup pattern are removed before splitting.
     */
    private ArrayList parseActivityTypes(String types) {
        ArrayList activityTypes = new ArrayList();
        // Names are matched case-insensitively after splitting; an empty list means no activity
        // counts as tracking.
        List<String> elements = Arrays.asList(types.replaceAll(LocationService.TSGeofence.decrypt(""), "").split(LocationService.TSGeofence.decrypt("")));
        for (String elem : elements) {
            if (elem.equalsIgnoreCase(LocationService.TSGeofence.decrypt(""))) {
                activityTypes.add(DetectedActivity.IN_VEHICLE);
            } else if (elem.equalsIgnoreCase(LocationService.TSGeofence.decrypt(""))) {
                activityTypes.add(DetectedActivity.ON_BICYCLE);
            } else if (elem.equalsIgnoreCase(LocationService.TSGeofence.decrypt(""))) {
                activityTypes.add(DetectedActivity.ON_FOOT);
            } else if (elem.equalsIgnoreCase(LocationService.TSGeofence.decrypt(""))) {
                activityTypes.add(DetectedActivity.RUNNING);
            } else if (elem.equalsIgnoreCase(LocationService.TSGeofence.decrypt(""))) {
                activityTypes.add(DetectedActivity.WALKING);
            } else {
                // Unknown names are logged and skipped rather than failing the whole list.
                Log.w(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt("") + elem);
            }
        }
        return activityTypes;
    }

    /**
     * Used for logging and in locationToJson; types not listed fall to the default label.
     */
    public static String getActivityName(int detectedActivityType) {
        switch (detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                return LocationService.TSGeofence.decrypt("");
            case DetectedActivity.ON_BICYCLE:
                return LocationService.TSGeofence.decrypt("");
            case DetectedActivity.ON_FOOT:
                return LocationService.TSGeofence.decrypt("");
            case DetectedActivity.STILL:
                return LocationService.TSGeofence.decrypt("");
            case DetectedActivity.UNKNOWN:
                return LocationService.TSGeofence.decrypt("");
            case DetectedActivity.TILTING:
                return LocationService.TSGeofence.decrypt("");
            case DetectedActivity.WALKING:
                return LocationService.TSGeofence.decrypt("");
            case DetectedActivity.RUNNING:
                return LocationService.TSGeofence.decrypt("");
            default:
                return LocationService.TSGeofence.decrypt("");
        }
    }

    /**
     * Geofence-persistance
     */
    private void restoreGeofences() {
        // Rebuilds the in-memory map from the persisted JSON and re-registers each geofence with
        // the API, since registrations do not outlive a new client connection.
        SharedPreferences prefs = getSharedPreferences(LocationService.TSGeofence.decrypt(""), Context.MODE_PRIVATE);

        if (prefs.contains(LocationService.TSGeofence.decrypt(""))) {
            try {
                // A JSONException stops the loop; geofences already restored stay registered and
                // the rest are skipped.
                JSONArray locations = new JSONArray(prefs.getString(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt("")));
                JSONObject location;

                for (int i=0; i<locations.length(); i++) {
                    location = locations.getJSONObject(i);
                    boolean notifyOnEntry = false;
                    if (location.has(LocationService.TSGeofence.decrypt(""))) {
                        notifyOnEntry = location.getBoolean(LocationService.TSGeofence.decrypt(""));
                    }
                    boolean notifyOnExit = false;
                    if (location.has(LocationService.TSGeofence.decrypt(""))) {
                        notifyOnExit = location.getBoolean(LocationService.TSGeofence.decrypt(""));
                    }
                    // The float argument is read as a double and cast, matching how saveGeofences
                    // stores it through toJSON.
                    TSGeofence geofence = new TSGeofence(
                            location.getString(LocationService.TSGeofence.decrypt("")),
                            (float) location.getDouble(LocationService.TSGeofence.decrypt("")),
                            location.getDouble(LocationService.TSGeofence.decrypt("")),
                            location.getDouble(LocationService.TSGeofence.decrypt("")),
                            notifyOnEntry,
                            notifyOnExit
                    );
                    geofences.put(geofence.requestId, geofence);
                    Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt("") + geofence.requestId + LocationService.TSGeofence.decrypt("") + notifyOnEntry + LocationService.TSGeofence.decrypt("") + notifyOnExit + LocationService.TSGeofence.decrypt("") + geofence);
                    LocationServices.GeofencingApi.addGeofences(googleApiClient, geofence.buildGeofencingRequest(), geofence.createPendingIntent(this));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites the whole persisted list from the map, so the stored JSON always mirrors the
     * current in-memory set.
     */
    private void saveGeofences() {
        SharedPreferences prefs = getSharedPreferences(TSGeofence.Settings.decrypt(""), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray locations = new JSONArray();
        Iterator<Map.Entry<String, TSGeofence>> it = geofences.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TSGeofence> pair = it.next();
            locations.put(pair.getValue().toJSON());
        }
        editor.putString(TSGeofence.Settings.decrypt(""), locations.toString());
        editor.apply();
        // Reading back right after apply shows the new value because the in-memory preferences are
        // updated synchronously.
        Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + prefs.getString(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("")));
    }

    /**
     * Unknown identifiers are ignored; a known one is unregistered through its stored
     * PendingIntent, removed from the map and the list is saved again.
     */
    private void removeGeofence(String identifier) {
        if (geofences.containsKey(identifier)) {
            TSGeofence geofence = geofences.get(identifier);
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofence.pendingIntent);
            geofences.remove(identifier);
            saveGeofences();
        }
    }

    private boolean isNetworkConnected() {
        // Connected only when an active network exists and reports isConnected.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(LocationService.TSGeofence.decrypt(""));
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Persist the given location to SQLite
     */
    private boolean persistLocation(Location l) {
        // Nothing is persisted when max days is 0.
        if (getMaxDaysToPersist() == 0) {
            // A max-days setting of 0 disables persistence entirely, so no sync is started either.
            return false;
        }

        JSONObject params = null;
        // For a single-location request, the string option is parsed as extra params merged into
        // the record; malformed JSON leaves params null.
        if (singleLocationRequested && (locationOptions != null) && locationOptions.containsKey(LocationService.TSGeofence.decrypt(""))) {
            try {
                params = new JSONObject(locationOptions.getString(LocationService.TSGeofence.decrypt("")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only a successful insert can trigger a sync, which also needs a URL, the auto-sync
        // setting (default true) and a network.
        if (locationStore.persist(locationToJson(l, mostProbableActivity, moving, params))) {
            if (getUrl() != null) {
                if (Settings.values.getBoolean(LocationService.TSGeofence.decrypt(""), true) && isNetworkConnected()) {
                    syncPendingLocations();
                }
            }
        } else {
            // A failed insert is logged and reported as false with no sync attempted.
            Log.w(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt("") + l);
            return false;
        }
        return true;
    }

    private List syncPendingLocations() {
        // Queues HTTP uploads for stored records and returns the records fetched, or null when a
        // sync is already in progress and overlapping syncs are disallowed.
        Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + pendingRequestCount + TSGeofence.Settings.decrypt(""));

        // If we're already syncing records, ignore the request.
        if (pendingRequestCount > 0) {
            // With requests outstanding, the setting (default true) makes this call return null;
            // when false, new requests are added on top of the outstanding ones.
            if (Settings.values.getBoolean(TSGeofence.Settings.decrypt(""), true)) {
                return null;
            }
        // Reset count
        } else {
            // Normalises a count that may have gone below zero back to 0 before counting new
            // requests.
            pendingRequestCount = 0;
        }

        List records = locationStore.fetchForSync();

        // Upload to server
        if (!records.isEmpty()) {
            // Batch-sync when enabled, otherwise sync 1 at a time.
            boolean batchSync = Settings.values.getBoolean(TSGeofence.Settings.decrypt(""), false);
            // Per-record mode sets the count to the number of records and queues one request each.
            if (!batchSync) {
                pendingRequestCount = records.size();
                HttpRequest request;
                LocationRecord record;
                Iterator it = records.iterator();
                while (it.hasNext()) {
                    record = (LocationRecord) it.next();
                    request = buildRecordRequest(record);
                    requestQueue.add(request);
                }
            } else {
                int numIds = records.size();
                // Batch size defaults to the record count, giving a single batch.
                int batchSize = Settings.values.containsKey(TSGeofence.Settings.decrypt("")) ? Settings.values.getInt(TSGeofence.Settings.decrypt("")) : numIds;
                int idx = 0;
                ArrayList batch = new ArrayList();

                while (idx < numIds) {
                    batch.add(records.get(idx));
                    // Example: 7 records with batch size 3 send batches of 3, 3 and 1, adding 3 to
                    // the count; a batch size of 0 never matches, so all records go in the final
                    // batch.
                    if ((batch.size() == batchSize) || (idx + 1 == numIds)) {
                        pendingRequestCount++;
                        // Make deep-copy of batch for building the HTTPRequest and clear the batch.
                        requestQueue.add(buildBatchRequest(new ArrayList(batch)));
                        // Each request gets its own copy, so clearing the working list does not
                        // empty a request's records.
                        batch.clear();
                    }
                    idx++;
                }
            }
        } else {
            // Nothing to sync.
            pendingRequestCount = 0;
        }

        // Returned so handleInitialRequest can hold them in pendingLocations for its final
        // response.
        return records;
    }

    /**
     * Handles the HTTP result of syncing a batch of Location-records.
     * On success, delete all the records we POSTed.
     * @param success Whether the request succeeded
     * @param records List of persisted location-records
     */
    void onBatchResult(Boolean success, List records) {
        // The listeners built in buildBatchRequest receive this service and the same list; success
        // deletes those records from the store, failure marks each one failed.
        if (success) {
            locationStore.delete(records);
        } else {
            LocationRecord record;
            Iterator it = records.iterator();
            while (it.hasNext()) {
                record = (LocationRecord) it.next();
                Log.d(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt("") + record.id);
                record.onSyncFailed();
            }
        }
        onRequestFinished(success);
    }

    /**
     * We've receieved a HTTP response from server after attempting to sync a single Location.
     */
    void onRecordResult(Boolean success, LocationRecord record) {
        // Single-record counterpart of onBatchResult; both end in onRequestFinished, which updates
        // the pending count.
        if (success) {
            record.onSyncSucceeded();
        } else {
            Log.d(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + record.id);
            record.onSyncFailed();
        }
        onRequestFinished(success);
    }

    private void onRequestFinished(Boolean success) {
        // Every finished request lowers the count, including failures.
        pendingRequestCount--;
        Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + pendingRequestCount);

        // All Http requests completed
        if ((pendingRequestCount <= 0) && (pendingResponse != null)) {
            // The success flag reflects only the request that finished last.
            pendingResponse.putBoolean(TSGeofence.Settings.decrypt(""), success);
            // On success the held response carries the JSON of every record the initial sync
            // fetched.
            if (success) {
                JSONArray json = new JSONArray();
                Iterator it = pendingLocations.iterator();
                while (it.hasNext()) {
                    LocationRecord record = (LocationRecord) it.next();
                    json.put(record.json);
                }
             pendingResponse.putString(TSGeofence.Settings.decrypt(""), json.toString());
            }
            // Posted once, then cleared so later initial requests can start a new sync, and a
            // disabled service stops itself.
            EventBus.getDefault().post(pendingResponse);
            pendingResponse = null;
            if (!enabled) {
                stopSelf();
            }
        // Not all http requests completed.  On success, sync the remaining records.
        } else if (success) {
            // With requests still outstanding this usually returns null; when the count has
            // reached zero it fetches and uploads records stored meanwhile, for example after the
            // last of 3 requests succeeds.
            syncPendingLocations();
        }
    }

    void onRequestError(VolleyError error) {
        // Logs the status code, message and response body; it does not change the pending count or
        // any record.
        String message = error.getMessage();

        int statusCode = 0;
        String responseString = null;
        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
            responseString = new String(error.networkResponse.data);
            // The body is cut to its first 500 characters to keep log entries bounded.
            if (responseString.length() > 500) {
                responseString = responseString.substring(0, 500);
            }
        }
        // Print the error response from server
        Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));
        Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + statusCode);
        if (message != null) {
            Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + message);
        } else {
            Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + error.toString());
        }
        if (responseString != null) {
            Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + responseString);
        }
        Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));
    }

    /**
     * Builds an HttpRequest for a single Location
     */
    private HttpRequest buildRecordRequest(LocationRecord record) {
        // Wraps one record's JSON into the settings params; a JSONException returns null instead
        // of a request.
        Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt("") + record.id);

        HttpRequest request = null;
        try {
            JSONObject params = getHttpParams();
            params.put(TSGeofence.Settings.decrypt(""), record.json);
            request = new HttpRequest(
                    getHttpMethod(),
                    getUrl(),
                    params,
                    getHeaders(),
                    new DataSyncResponseListener (this, record),
                    new RecordErrorListener (this, record)
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Builds an HttpRequest for a collection of Locations.
     */
    private HttpRequest buildBatchRequest(List records) {
        // Collects each record's JSON into one array placed under a key in the settings params; a
        // JSONException returns null.
        Log.i(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));

        JSONArray json = new JSONArray();
        LocationRecord record;
        Iterator it = records.iterator();
        while (it.hasNext()) {
            record = (LocationRecord) it.next();
            json.put(record.json);
        }

        HttpRequest request = null;
        try {
            JSONObject params = getHttpParams();
            params.put(TSGeofence.Settings.decrypt(""), json);
            request = new HttpRequest(
                    getHttpMethod(),
                    getUrl(),
                    params,
                    getHeaders(),
                    new BatchSuccessListener(this, records),
                    new BatchErrorListener(this, records)
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    private Boolean isStoredMoving() {
        // Reads a stored boolean, default false, from the state preferences rather than the
        // in-memory moving field.
        SharedPreferences state = getSharedPreferences(TSGeofence.Settings.decrypt(""), Context.MODE_PRIVATE);
        Boolean storedMoving    = state.getBoolean(TSGeofence.Settings.decrypt(""), false);
        // Side effect: a stored moving value lifts the launch guard, so the location and geofence
        // handlers may launch the app again.
        if (launchingActivity && storedMoving) {
            launchingActivity = false;
        }
        return storedMoving;
    }

    private void launchActivity(int forceReload, Bundle params) {
        // Set before starting the activity so further events arriving in the same burst do not
        // launch it again.
        launchingActivity = true;

        Log.w(TSGeofence.Settings.decrypt(""), TSGeofence.Settings.decrypt(""));

        // Uses the package's own launch Intent, adds a marker flag and the force-reload code to
        // the supplied extras, and starts it as a background launch without animation or
        // user-action callbacks.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());

        params.putBoolean(TSGeofence.Settings.decrypt(""), true);
        params.putInt(TSGeofence.Settings.decrypt(""), forceReload);
        launchIntent.putExtras(params);

        launchIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(launchIntent);
    }

    private void startActivityUpdates() {
        long repeatInterval = Settings.values.getLong(LocationService.TSGeofence.decrypt(""), 10000);
        Log.i(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt("") + repeatInterval);

        // Interval in milliseconds, default 10000, sent with activityIntent so results come back
        // through ActivityRecognitionService.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, repeatInterval, activityIntent);
    }

    private void stopActivityUpdates() {
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityIntent);
        // Also clears locationUpdatesActive, so a following startLocationUpdates call is not
        // skipped by its guard.
        locationUpdatesActive = false;
    }

    private void requestSingleLocation(int timeout) {
        // Quietly returns when location is off or the client is missing or not connected.
        if (!checkLocationEnabled() || (googleApiClient == null) || !googleApiClient.isConnected()) {
            return;
        }

        singleLocationRequested = true;
        // High accuracy, one update, expiring after the timeout; zero intervals and displacement
        // deliver the first fix as soon as it is available.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(1)
                .setExpirationDuration(timeout * 1000)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0);

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, singleLocationIntent);

        // Set a watchdog to stop supplying location updates after timeout if we don't receive an update
        handler.removeCallbacks(timeoutTask);
        // Any earlier watchdog is removed first so only one is pending, for example 60 seconds
        // posts it 60000 ms later.
        handler.postDelayed(timeoutTask, timeout * 1000);
    }
    private void startLocationUpdates() {
        // locationUpdatesActive prevents registering locationIntent twice; stopLocationUpdates and
        // stopActivityUpdates reset it.
        if (!checkLocationEnabled() || !enabled || locationUpdatesActive || !isAuthorized()) {
            return;
        }

        Bundle config                 = Settings.values;
        // desiredAccuracy defaults to 0, which toPriority maps to high accuracy.
        Integer desiredAccuracy       = config.getInt(TSGeofence.Settings.decrypt(""), 0);
        Integer locationPriority      = toPriority(desiredAccuracy);
        Integer updateInterval        = getUpdateInterval();
        Integer fastestUpdateInterval = getFastestUpdateInterval();
        // Smallest displacement in meters, default 0, meaning fixes are delivered by interval
        // alone.
        Float   smallestDisplacement  = config.getFloat(TSGeofence.Settings.decrypt(""), 0);

        LocationRequest request = LocationRequest.create()
                .setPriority(locationPriority)
                .setInterval(updateInterval)
                .setFastestInterval(fastestUpdateInterval)
                .setSmallestDisplacement(smallestDisplacement);

        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, locationIntent);
        // Set after the request is issued so later calls skip re-registering until updates are
        // stopped.
        locationUpdatesActive = true;
    }

    private void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationIntent);
        locationUpdatesActive = false;
    }

    private void playSoundForEvent(String event) {
        // Maps an event name to a ToneGenerator tone and plays it for 1000 ms only when sound is
        // enabled; unmatched names keep tone 0.
        int tone = 0;
        int duration = 1000;

        if (event.equals(TSGeofence.Settings.decrypt(""))) {
            tone = ToneGenerator.TONE_PROP_BEEP;
        } else if (event.equals(TSGeofence.Settings.decrypt(""))) {
            tone = ToneGenerator.TONE_CDMA_CONFIRM;
        } else if (event.equals(TSGeofence.Settings.decrypt(""))) {
            tone = ToneGenerator.TONE_CDMA_ABBR_ALERT;
        } else if (event.equals(TSGeofence.Settings.decrypt(""))) {
            tone = ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE;
        } else if (event.equals(TSGeofence.Settings.decrypt(""))) {
            tone = ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD;
        } else if (event.equals(TSGeofence.Settings.decrypt(""))) {
            tone = ToneGenerator.TONE_SUP_RINGTONE;
        } else if (event.equals(TSGeofence.Settings.decrypt(""))) {
            tone = ToneGenerator.TONE_SUP_INTERCEPT_ABBREV;
        }
        if (soundEnabled) {
            // Sound may have been enabled by a later configuration.
            if (toneGenerator == null) {
                // Sound may have been enabled after onStartCommand, so the generator is created on
                // first use.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
            toneGenerator.startTone(tone, duration);
        }
    }

    @Override
    public void onConnectionSuspended(int n) {
    }

    @Override public void onDestroy () {
        // Drops any pending cleanup-handler messages, then tears down registrations and resources
        // in cleanup before the framework finishes destruction.
        Log.w(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
        if (cleanupHandler != null) {
            cleanupHandler.removeCallbacksAndMessages(null);
        }
        cleanup();
        super.onDestroy();
    }

    private void cleanup() {
        // Clean up.
        instance = null;
        EventBus bus = EventBus.getDefault();
        // Unregistering stops further EventBus deliveries to this destroyed instance.
        bus.unregister(this);

        // Clear the persisted state.
        SharedPreferences state = getSharedPreferences(TSGeofence.Settings.decrypt(""), Context.MODE_PRIVATE);
        // Removes one key from the state preferences; commit writes synchronously, so it is gone
        // before the process may be killed.
        SharedPreferences.Editor editor = state.edit();
        editor.remove(TSGeofence.Settings.decrypt(""));
        editor.commit();

        // Updates and geofences are removed only through a connected client; if it is not
        // connected they are left as they are.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            stopActivityUpdates();
            stopLocationUpdates();

            // Destroy geofences on termination if so configured.
            if (shouldStopOnExit()) {
                // Identifiers are copied to an array first because removeGeofence removes entries
                // from the map during the loop.
                Object[] identifiers = geofences.keySet().toArray();
                for (int i = 0; i < identifiers.length; i++) {
                    String identifier = identifiers[i].toString();
                    removeGeofence(identifier);
                }
            }
            // Disconnecting after the removals lets them go through the connected client.
            googleApiClient.disconnect();
        }
        if (requestQueue != null) {
            // Stops the queue's worker threads; requests still queued are not sent.
            requestQueue.stop();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
        }
    }

    /**
     * Builds a JSON object representing the Activity / geolocation state of the plugin at time activity is received.
     */
    public static JSONObject locationToJson(Location location, DetectedActivity activity, Boolean isMoving) {
        // Passes an empty params object, so the result always includes a params entry, possibly
        // empty.
        return locationToJson(location, activity, isMoving, new JSONObject());
    }

    /**
     * Serialises a fix with coordinates, activity, geofence extras, merged params, moving flag, a
     * random id and a formatted timestamp; returns null if JSON building fails.
     */
    public static JSONObject locationToJson(Location location, DetectedActivity activity, Boolean isMoving, JSONObject requestParams) {
        // The formatter is rebuilt on each call with a fixed time zone and the device locale,
        // which keeps this static method free of shared formatter state.
        TimeZone tz = TimeZone.getTimeZone(LocationService.TSGeofence.decrypt(""));
        SimpleDateFormat dateFormatter = new SimpleDateFormat(LocationService.TSGeofence.decrypt(""), Locale.getDefault());
        dateFormatter.setTimeZone(tz);

        // Extras may be null, in which case no geofence details are added.
        Bundle bundle = location.getExtras();
        JSONObject json;
        try {
            json        = new JSONObject();
            JSONObject loc         = new JSONObject();
            JSONObject activityJSON = new JSONObject();

            loc.put(LocationService.TSGeofence.decrypt(""), location.getLatitude());
            loc.put(LocationService.TSGeofence.decrypt(""), location.getLongitude());
            loc.put(LocationService.TSGeofence.decrypt(""), location.getAccuracy());
            loc.put(LocationService.TSGeofence.decrypt(""), location.getSpeed());
            loc.put(LocationService.TSGeofence.decrypt(""), location.getBearing());
            loc.put(LocationService.TSGeofence.decrypt(""), location.getAltitude());

            // A null activity, as before the first recognition result, omits the activity object.
            if (activity != null) {
                activityJSON.put(LocationService.TSGeofence.decrypt(""), getActivityName(activity.getType()));
                activityJSON.put(LocationService.TSGeofence.decrypt(""), activity.getConfidence());
                json.put(LocationService.TSGeofence.decrypt(""), activityJSON);
            }
            // Two optional groups of extras each become a nested object when their key is present,
            // such as the geofence identifier and action added by the geofence handler.
            if (bundle != null) {
                if (bundle.containsKey(LocationService.TSGeofence.decrypt(""))) {
                    JSONObject geofenceExtras = new JSONObject();
                    geofenceExtras.put(LocationService.TSGeofence.decrypt(""), bundle.getBoolean(LocationService.TSGeofence.decrypt("")));
                    geofenceExtras.put(LocationService.TSGeofence.decrypt(""), bundle.getFloat(LocationService.TSGeofence.decrypt("")));
                    json.put(LocationService.TSGeofence.decrypt(""), geofenceExtras);
                }
                if (bundle.containsKey(LocationService.TSGeofence.decrypt(""))) {
                    JSONObject geofenceExtras = new JSONObject();
                    geofenceExtras.put(LocationService.TSGeofence.decrypt(""), bundle.getString(LocationService.TSGeofence.decrypt("")));
                    geofenceExtras.put(LocationService.TSGeofence.decrypt(""), bundle.getString(LocationService.TSGeofence.decrypt("")));
                    json.put(LocationService.TSGeofence.decrypt(""), geofenceExtras);
                }
            }
            // Params from settings are merged first, then requestParams, so a request value
            // overrides a setting with the same key.
            JSONObject params       = new JSONObject();
            List paramsSources      = new ArrayList();

            if (Settings.values.containsKey(LocationService.TSGeofence.decrypt(""))) {
                paramsSources.add(new JSONObject(Settings.values.getString(LocationService.TSGeofence.decrypt(""))));
            }
            // A null requestParams, as persistLocation passes outside single requests, leaves only
            // the settings params, and with neither source no params entry is written.
            if (requestParams != null) {
                paramsSources.add(requestParams);
            }
            // Iterate 1 or more of the params sources, write them to params.
            if (!paramsSources.isEmpty()) {
                Iterator it = paramsSources.iterator();
                while (it.hasNext()) {
                    JSONObject p = (JSONObject) it.next();
                    Iterator keys = p.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        params.put(key, p.get(key));
                    }
                }
                json.put(LocationService.TSGeofence.decrypt(""), params);
            }
            json.put(LocationService.TSGeofence.decrypt(""), isMoving);
            // A new random UUID is generated on each call, so serialising the same fix twice
            // yields two different ids.
            json.put(LocationService.TSGeofence.decrypt(""), UUID.randomUUID());
            json.put(LocationService.TSGeofence.decrypt(""), loc);
            // Formats the fix's epoch-millisecond time with the configured pattern in the fixed
            // time zone.
            json.put(LocationService.TSGeofence.decrypt(""), dateFormatter.format(location.getTime()));

            return json;
        } catch (JSONException e) {
            Log.e(LocationService.TSGeofence.decrypt(""), LocationService.TSGeofence.decrypt(""));
        }
        // Reached only after a JSONException; callers passing the result to the store or to
        // toString receive null.
        return null;
    }

    /**
     * Creates a compatible JSON-object containing both the triggered location and geofence-event-transition
     * @param {GeofencingEvent} event
     * @return plugin-compatible JSONObject
     */
    public static JSONObject geofencingEventToJson(GeofencingEvent event, DetectedActivity activity, Boolean isMoving) {
        // Wraps the triggering location JSON with the first triggering geofence's identifier and a
        // transition label.
        JSONObject data = new JSONObject();

        Location location = event.getTriggeringLocation();
        Geofence geofence = event.getTriggeringGeofences().get(0);
        String transitionType = "";
        // Enter and exit get their own labels; dwell and any other transition fall to the default
        // label.
        switch(event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transitionType = TSGeofence.Settings.decrypt("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transitionType = TSGeofence.Settings.decrypt("");
                break;
            default:
                transitionType = TSGeofence.Settings.decrypt("");
        }

        try {
            data.put(TSGeofence.Settings.decrypt(""), locationToJson(location, activity, isMoving));
            data.put(TSGeofence.Settings.decrypt(""), geofence.getRequestId());
            data.put(TSGeofence.Settings.decrypt(""), transitionType);
        } catch (JSONException e) {
            // A JSONException is printed and the partly filled object is still returned.
            e.printStackTrace();
        }

        return data;
    }
}
