package com.tellanor.droid.chat.helper;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.tellanor.droid.controller.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission Dispatcher checks and requests runtime permissions: Camera,
 * Storage, Audio and Location. Requesting shows the system permission prompt.
 */
public abstract class PermissionDispatcher extends BaseActivity {

	/** Camera Permission for send image Chat feature **/
	protected static final int REQUEST_CAMERA_PERMISSION = 1;

	/** Storage Permission for send image Chat feature **/
	protected static final int REQUEST_WRITE_STORAGE_PERMISSION = 2;

	/** Location Permission request ID **/
	protected static final int REQUEST_FINE_LOCATION_PERMISSION = 3;

	/** This request ID for send sound message Chat feature **/
	protected static final int REQUEST_RECORD_AUDIO_PERMISSIONS = 4;

	/**
	 * Request ID for asking several permissions at once.
	 **/
	protected static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 5;

	/**
	 * Check and Request Permission for Location, Storage Write and Record
	 * Audio permission
	 */
	public boolean checkAndRequestPermissions() {
		// Each check uses ContextCompat, so it also works on older platform versions.
		int locationPermission = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION);
		int storagePermission = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int recordAudioPermission = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.RECORD_AUDIO);

		List<String> listPermissionsNeeded = new ArrayList<String>();

		if (locationPermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded
					.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
		}

		if (storagePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded
					.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded
					.add(android.Manifest.permission.RECORD_AUDIO);
		}

		// Only the missing permissions are requested. When all are already granted, no prompt is
		// shown and true is returned.
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded
					.toArray(new String[listPermissionsNeeded.size()]),
					REQUEST_ID_MULTIPLE_PERMISSIONS);

			// false means a prompt was shown. The user's answer comes later through the permission
			// result callback with this request code.
			return false;
		}

		return true;
	}

	/**
	 * Check and Request Permission for fine and coarse Location
	 * 
	 */
	public boolean checkAndRequestLocationPermission() {
		boolean hasFineAndCoarseLocation = true;

		String locationFine = Manifest.permission.ACCESS_FINE_LOCATION;
		String locationCoarse = Manifest.permission.ACCESS_COARSE_LOCATION;
		String[] permission = { locationFine, locationCoarse };

		// These call the Activity methods directly, which exist only from API level 23.
		int hasLocationCoarsePermission = checkSelfPermission(locationCoarse);
		int hasLocationFinePermission = checkSelfPermission(locationFine);
		// Both permissions are requested together if either one is missing, so true means both are
		// granted.
		if ((hasLocationCoarsePermission != PackageManager.PERMISSION_GRANTED)
				|| (hasLocationFinePermission != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(permission, REQUEST_FINE_LOCATION_PERMISSION);
			hasFineAndCoarseLocation = false;
		}

		return hasFineAndCoarseLocation;
	}

	/**
	 * Check and Request Permission for Storage Write permission for attachment
	 * option
	 */
	public boolean checkWriteStoragePermission() {
		boolean hasWriteStorage = false;

		String writeStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int hasWriteStoragePermission = checkSelfPermission(writeStorage);
		String[] permission = { writeStorage };
		// Returns false whenever a prompt is shown, and true only if the permission was already
		// granted.
		if ((hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(permission, REQUEST_WRITE_STORAGE_PERMISSION);
		} else {
			hasWriteStorage = true;
		}
		return hasWriteStorage;
	}

	/**
	 * Check and Request Permission for Camera Capture permission for attachment
	 * option
	 */
	public boolean checkCameraPermission() {
		boolean hasCameraAccess = false;
		String camera = Manifest.permission.CAMERA;
		int hasCameraPermission = checkSelfPermission(camera);
		String[] permission = { camera };
		if ((hasCameraPermission != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(permission, REQUEST_CAMERA_PERMISSION);
		} else {
			hasCameraAccess = true;
		}
		return hasCameraAccess;
	}

	/**
	 * Check and Request Permission for Record Audio permission for Chat Feature
	 * - Send Message
	 */
	public boolean checkRecordAudioPermission() {
		boolean hasAudioRecordAccess = false;
		String recordAudio = Manifest.permission.RECORD_AUDIO;
		int hasRecordAudioPermission = checkSelfPermission(recordAudio);
		String[] permission = { recordAudio };
		if ((hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(permission, REQUEST_RECORD_AUDIO_PERMISSIONS);
		} else {
			hasAudioRecordAccess = true;
		}
		return hasAudioRecordAccess;
	}

}
