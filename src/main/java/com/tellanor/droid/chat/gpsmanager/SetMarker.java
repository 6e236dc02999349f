/*
 * Centres a Google map on one stored coordinate, zooms in, and drops a default pin titled with the
 * stored address. The constructor only keeps the values, and setMarkerToMap does the map work,
 * which the Maps API requires on the main thread.
 */
package com.tellanor.droid.chat.gpsmanager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tellanor.droid.chat.utils.ChatLogUtils;

public class SetMarker{
	private final String TAG = "SetMarker";
	private Context context;
	private GoogleMap googleMap;
	private double latitude;
	private double longitude;
	private String address;

	public SetMarker(Context context, GoogleMap googleMap, double latitude, double longitude, String address) {
		this.context = context;
		this.googleMap = googleMap;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
	}

	public void setMarkerToMap(){
		ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setMarkerToMap()");
		CameraUpdate center =
				CameraUpdateFactory.newLatLng(new LatLng(latitude,
						longitude));
		CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
		// Jumps to the centre first, then animates only the zoom to level 15 around it.
		googleMap.moveCamera(center);
		googleMap.animateCamera(zoom);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		
		// Each call adds another marker, and earlier ones stay on the map.
		googleMap.addMarker(new MarkerOptions()
       .position(new LatLng(latitude, longitude))
       .title(address)
       .icon(BitmapDescriptorFactory.defaultMarker())
       .anchor(0.5f, 1));
		
		ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setMarkerToMap()");
	}
}
