/*
 * Checks the owner's vet list and a vet's detail screen. The single associated vet's row opens its
 * detail. The detail shows a clinic marker, a route drawn from the device's last known location to
 * the clinic, and the fee and timing text. Its call action confirms the number before starting a
 * call. Permissions are granted and a GPS fix is seeded before the detail activity is built, and
 * the map is fetched through getMapAsync and polled until the route is drawn.
 */
package com.tellanor.droid.owners;

import static com.tellanor.droid.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.tellanor.droid.R;
import com.tellanor.droid.StubServer;
import com.tellanor.droid.controller.petowner.PetOwnerVetDetailActivity;
import com.tellanor.droid.controller.petowner.PetOwnerVetListActivity;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** My vets, and a vet's detail with the clinic's marker, the route to it and a call. */
@RunWith(RobolectricTestRunner.class)
public class VetsTest {
    @BeforeClass
    public static void server() throws Exception {
        StubServer.ensureStarted();
    }

    @Test
    public void myVetsOpenTheirDetail() throws Exception {
        Fixture.owner(true);
        PetOwnerVetListActivity a = Robolectric.buildActivity(PetOwnerVetListActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rcVetList);
        // The owner from Fixture has exactly one associated vet, whose row shows its experience
        // text.
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(Fixture.texts(list).contains("6 Year's Experience"));
        list.getChildAt(0).findViewById(R.id.rlVetParent).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(PetOwnerVetDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the whole Vet object as a serializable extra keyed vet, and its
        // userId must equal Fixture.vetId.
        assertEquals(Fixture.vetId, ((Vet) detail.getSerializableExtra("vet")).userId);
    }

    @Test
    public void vetDetailShowsClinicRouteAndCalls() throws Exception {
        PetOwner owner = Fixture.owner(true);
        // CALL_PHONE is granted along with location, so the call action below may start a call
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.5);
        here.setLongitude(88.3);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The detail screen is given the first vet exactly as the server lists it, parsed by Gson
        // into the app's Vet class.
        Vet vet = new Gson().fromJson(Fixture.api("vet-associate-list", "pet_owner_id", owner.id)
                .getAsJsonObject("payload").getAsJsonArray("vet_list").get(0), Vet.class);
        PetOwnerVetDetailActivity a = Robolectric.buildActivity(PetOwnerVetDetailActivity.class,
                new Intent().putExtra("vet", vet)).setup().get();
        // A one-element array lets the callback lambda store the map, which it could not do with a
        // local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.mapClinicLocation)).getMapAsync(m -> map[0] = m);
        // The route is drawn after the map is ready, so the test waits until exactly one polyline
        // exists.
        waitFor(() -> map[0] != null && map[0].getPolylines().size() == 1);
        assertEquals(new LatLng(22.55, 88.35), map[0].getMarkers().get(0).getPosition());
        List<LatLng> route = map[0].getPolylines().get(0).getPoints();
        // The route runs from the seeded fix at 22.5, 88.3 to the clinic marker at 22.55, 88.35.
        assertEquals(new LatLng(22.5, 88.3), route.get(0));
        assertEquals(new LatLng(22.55, 88.35), route.get(route.size() - 1));
        String shown = Fixture.texts(a.getWindow().getDecorView());
        assertTrue(shown.contains(vet.clinicName) && shown.contains("\u20b9 300.00/consultation") && shown.contains("All Days"));

        shadowOf(a).clickMenuItem(R.id.actionCall);
        // The call menu item first shows an alert with the number, prefixed with +91.
        assertEquals("+91" + vet.mobileNo, Fixture.alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper is idled so work from the button click finishes before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+91" + vet.mobileNo, call.getDataString());
    }
}
