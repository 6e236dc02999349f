package com.tellanor.droid.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.tellanor.droid.model.enums.UserType;

/**
 * Keeps the logged user's type and instance and the push device token in one preference file.
 * The instance is stored as JSON together with its class name, so it comes back as the class it
 * was saved as (Vet or PetOwner), password included. Saving null clears a value.
 */
public class AppPrefManager {
    private static final String TAG = AppPrefManager.class.getSimpleName();

    private static final String PREF_NAME = "AppPreferences";
    private static final String KEY_LOGGED_USER_TYPE = "logged_user_type";
    private static final String KEY_LOGGED_USER_INSTANCE = "logged_user_instance";
    private static final String KEY_LOGGED_USER_CLASS = "logged_user_class";
    private static final String KEY_DEVICE_TOKEN = "device_token";

    private static AppPrefManager mInstance;

    private Context mAppContext;
    private SharedPreferences mPreferences;
    private Gson mGson = new Gson();

    private AppPrefManager(Context appContext) {
        mAppContext = appContext;
        mPreferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Safe to call from any thread. Callers share one instance bound to the application context;
     * a new one is made only when the application itself is a new one.
     */
    public static synchronized AppPrefManager getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (mInstance == null || mInstance.mAppContext != appContext) {
            mInstance = new AppPrefManager(appContext);
        }
        return mInstance;
    }

    public void saveLoggedUserType(UserType userType) {
        if (userType == null) {
            mPreferences.edit().remove(KEY_LOGGED_USER_TYPE).commit();
        } else {
            mPreferences.edit().putString(KEY_LOGGED_USER_TYPE, userType.name()).commit();
        }
    }

    /**
     * Returns null when no type is saved.
     */
    public UserType getLoggedUserType() {
        String type = mPreferences.getString(KEY_LOGGED_USER_TYPE, null);
        if (type == null) {
            return null;
        }
        try {
            return UserType.valueOf(type);
        } catch (IllegalArgumentException ex) {
            AppLogger.error(TAG, false, "Unknown saved user type => " + type);
            return null;
        }
    }

    /**
     * Takes a Vet, a PetOwner or null (logout).
     */
    public void saveLoggedUserInstance(Object user) {
        if (user == null) {
            mPreferences.edit().remove(KEY_LOGGED_USER_INSTANCE).remove(KEY_LOGGED_USER_CLASS).commit();
        } else {
            mPreferences.edit()
                    .putString(KEY_LOGGED_USER_INSTANCE, mGson.toJson(user))
                    .putString(KEY_LOGGED_USER_CLASS, user.getClass().getName())
                    .commit();
        }
    }

    /**
     * Returns a new copy of the saved user as its own class, or null when none is saved.
     */
    public Object getLoggedUserInstance() {
        String json = mPreferences.getString(KEY_LOGGED_USER_INSTANCE, null);
        String className = mPreferences.getString(KEY_LOGGED_USER_CLASS, null);
        if (json == null || className == null) {
            return null;
        }
        try {
            return mGson.fromJson(json, Class.forName(className));
        } catch (Exception ex) {
            AppLogger.error(TAG, false, "Saved user unreadable => " + ex.toString());
            return null;
        }
    }

    public void saveDeviceTokenInPreferences(String deviceToken) {
        if (deviceToken == null) {
            mPreferences.edit().remove(KEY_DEVICE_TOKEN).commit();
        } else {
            mPreferences.edit().putString(KEY_DEVICE_TOKEN, deviceToken).commit();
        }
    }

    /**
     * Returns "" rather than null while no token is saved, because a null form value makes
     * Retrofit fail the call.
     */
    public String getDeviceTokenForPushNotification() {
        return mPreferences.getString(KEY_DEVICE_TOKEN, "");
    }
}
