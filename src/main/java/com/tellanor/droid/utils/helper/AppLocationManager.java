package com.tellanor.droid.utils.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.tellanor.droid.utils.AppLogger;

/**
 * Wraps a GoogleApiClient (fused location and the Places geo data API) for an activity.
 * <p>
 * Use: set the intervals and the listener, init(), then onStart()/onResume()/onStop() from the
 * activity's lifecycle. Once connected the listener hears the last known location through
 * onGpsConnected. checkLocationSettings() asks whether the device settings suit the request;
 * when they do, location updates start and reach the listener through onLocationChanged; when
 * the user must change them, the system dialog is started for result with
 * {@link #REQUEST_CHECK_SETTINGS} (101) on the activity, whose onActivityResult calls
 * startLocationUpdates() on RESULT_OK. onStop() stops the updates and disconnects.
 */
public class AppLocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = AppLocationManager.class.getSimpleName();

    /**
     * Request code of the location settings resolution; callers handle it in onActivityResult.
     */
    public static final int REQUEST_CHECK_SETTINGS = 101;

    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private AppLocationChangeListener mLocationChangeListener;

    private long mUpdateInterval = 10000;
    private long mFastestUpdateInterval = 5000;
    private boolean mRequestingLocationUpdates = false;
    /**
     * A settings check asked for before the client was connected runs once it connects.
     */
    private boolean mSettingsCheckPending = false;

    public interface AppLocationChangeListener {
        void onLocationChanged(Location location);

        void onGpsConnected(Location location);
    }

    /**
     * @param context the activity that owns this manager; it starts the settings resolution.
     */
    public AppLocationManager(Context context) {
        this.mContext = context;
    }

    /**
     * @param interval desired interval of location updates in milliseconds.
     */
    public void setLocationUpdateFrequency(long interval) {
        this.mUpdateInterval = interval;
    }

    /**
     * @param interval fastest interval of location updates in milliseconds.
     */
    public void setLocFastestInterval(long interval) {
        this.mFastestUpdateInterval = interval;
    }

    public void setLocationChangeListener(AppLocationChangeListener listener) {
        this.mLocationChangeListener = listener;
    }

    /**
     * Builds the client, the location request and the settings request. Call once, before onStart.
     */
    public void init() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(mUpdateInterval);
        mLocationRequest.setFastestInterval(mFastestUpdateInterval);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest)
                .build();
    }

    public void onStart() {
        connect();
    }

    public void onResume() {
        connect();
    }

    /**
     * Stops the location updates and disconnects the client; onStart connects it again.
     */
    public void onStop() {
        stopLocationUpdates();
        mSettingsCheckPending = false;
        if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())) {
            mGoogleApiClient.disconnect();
        }
    }

    private void connect() {
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public boolean isRequestingLocationUpdates() {
        return mRequestingLocationUpdates;
    }

    /**
     * Checks the device's location settings against the request. On success the updates start;
     * when the user can fix the settings, the system dialog opens with request code 101.
     */
    public void checkLocationSettings() {
        if (mGoogleApiClient == null) {
            return;
        }
        if (!mGoogleApiClient.isConnected()) {
            mSettingsCheckPending = true;
            connect();
            return;
        }
        mSettingsCheckPending = false;
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest)
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                        final Status status = locationSettingsResult.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                AppLogger.debug(TAG, false, "All location settings are satisfied.");
                                if (!mRequestingLocationUpdates) {
                                    startLocationUpdates();
                                }
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                AppLogger.debug(TAG, false, "Location settings are not satisfied. Show the user a dialog to upgrade location settings");
                                if (mContext instanceof Activity) {
                                    try {
                                        status.startResolutionForResult((Activity) mContext, REQUEST_CHECK_SETTINGS);
                                    } catch (IntentSender.SendIntentException e) {
                                        AppLogger.error(TAG, false, "PendingIntent unable to execute request.");
                                    }
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                AppLogger.error(TAG, false, "Location settings are inadequate, and cannot be fixed here.");
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Starts the location updates when the client is connected and location permission is held.
     */
    public void startLocationUpdates() {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected() || !hasLocationPermission()) {
            return;
        }
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            mRequestingLocationUpdates = true;
        } catch (SecurityException e) {
            AppLogger.error(TAG, false, "Location permission missing: " + e.getMessage());
        }
    }

    private void stopLocationUpdates() {
        if (mRequestingLocationUpdates && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mRequestingLocationUpdates = false;
    }

    /**
     * @return the last known location of the device, or null when it is unknown, the client is
     * not connected or location permission is missing.
     */
    @Nullable
    public Location getDeviceCurrentLocation() {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected() || !hasLocationPermission()) {
            return null;
        }
        try {
            return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } catch (SecurityException e) {
            AppLogger.error(TAG, false, "Location permission missing: " + e.getMessage());
            return null;
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        AppLogger.debug(TAG, false, "Connected to GoogleApiClient");
        Location location = getDeviceCurrentLocation();
        if (location != null && mLocationChangeListener != null) {
            mLocationChangeListener.onGpsConnected(location);
        }
        if (mSettingsCheckPending) {
            checkLocationSettings();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null && mLocationChangeListener != null) {
            mLocationChangeListener.onLocationChanged(location);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AppLogger.debug(TAG, false, "Connection to GoogleApiClient suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        AppLogger.error(TAG, false, "Connection to GoogleApiClient failed: " + connectionResult.getErrorCode());
    }
}
