/*
 * Finds a street address for a coordinate pair on a new thread and reports it to the caller's
 * Handler. The worker builds a lookup URL, fetches candidate addresses and keeps the first line of
 * the first one. It then posts one Message with what set to 1 and the text under the "address"
 * key, or, if nothing was found, a note quoting the coordinates.
 */
package com.tellanor.droid.chat.gpsmanager;

import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.chat.utils.ChatUtils;

import java.util.List;

public class LocationAddress {
	private static final String TAG = "LocationAddress";
	private static String result = null;

	public static void getAddressFromLocation(final double latitude,
			final double longitude, final Handler handler) {
		ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside getAddressFromLocation()");
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Holds the address of this lookup only
				String result = null;
				try {
					String stringUrl = ChatUtils.getLocationInfo(latitude, longitude);
					List<Address> address = ChatUtils.getAddrByWeb(stringUrl);
					if (address != null) {
						if(address.size() > 0){
							Address location = address.get(0);
							// Appending "" turns a null address line into the text "null", so that
							// case still counts as found.
							result = location.getAddressLine(0) + "";
						}
					}
				} finally {
					// Because this is in finally, the handler still gets a message if the lookup
					// throws; the exception then ends the thread.
					Message msg = Message.obtain();
					msg.setTarget(handler);
					if (result != null) {
						msg.what = 1;
						Bundle bundle = new Bundle();

						bundle.putString("address", result);
						msg.setData(bundle);
					} else {
						msg.what = 1;
						Bundle bundle = new Bundle();
						result = "Latitude: " + latitude + " Longitude: "
								+ longitude
								+ "\n Unable to get address for this lat-long.";
						ChatLogUtils.printLog(Log.VERBOSE, TAG, "result: Latitude: "
										+ latitude + " Longitude: " + longitude
										+ "\n Unable to get address for this lat-long.");
						bundle.putString("address", result);
						msg.setData(bundle);
					}
					msg.sendToTarget();
				}
			}
		};
		// Returns at once; the result arrives later through the Handler.
		thread.start();
		ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside getAddressFromLocation()");
	}
}
