/*
 * Shows one vet's profile screen, with a map from the device's position to the clinic. The summary
 * fields come from the Vet in the launching intent, and the full record comes from a Retrofit
 * detail call that fills the clinic, fee, days and hours and then geocodes the clinic address. The
 * geocoding result places the clinic marker. A route is drawn once both the destination and a
 * device location fix exist. The location callbacks start a route only while neither
 * isPathBeingDrawn nor isPathDrawn is set. Calling the vet from the menu or the marker's info
 * window goes through permission request code 77, and location permission uses code 73.
 */
package com.tellanor.droid.controller.petowner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.BusinessHour;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.AppLocationManager;
import com.tellanor.droid.utils.helper.PermissionManager;
import com.tellanor.droid.utils.helper.route.OnRouteParsingCallback;
import com.tellanor.droid.utils.helper.route.RouteParserTask;
import com.tellanor.droid.view.AutoResizeTextView;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PetOwnerVetDetailActivity extends BaseActivity implements ViewBinder, View.OnClickListener, OnMapReadyCallback,
        AppLocationManager.AppLocationChangeListener {

    /**
     * Log tag passed to every AppLogger call in this screen.
     */
    private final String TAG = PetOwnerVetDetailActivity.class.getSimpleName();
    /**
     * Full vet record from the detail response. It stays null until that response arrives, and
     * onResume, the call-permission result and the menu call action all check it before use.
     */
    private Vet mVet;

    //UI
    private RelativeLayout rlBack;
    private TextView txtVetName, txtClinicName, txtClinicAddress, txtOperationHours, txtConsultationFee, txtOpenDaysKey, txtOpenDays;
    private AutoResizeTextView txtExp, txtMobileNo, txtVetDetailTitle, txtVetQualification;
    private LinearLayout llPathLoader;
    private ImageView imgStartTracking;
    /**
     * Its measured width is subtracted from the toolbar width in setToolbar to place the title.
     */
    private RelativeLayout rlToolbarChild;
    private Toolbar mToolBar;

    //context
    private Context mContext;

    /**
     * isPathBeingDrawn is set when a directions download starts and cleared on download failure or
     * when parsing completes. isPathDrawn is set only when parsing completes. The two location
     * callbacks read both flags before starting a route.
     */
    private boolean isPathBeingDrawn, isPathDrawn;
    /**
     * Labels for closed days, indexed directly by the closeDay value from the detail response.
     */
    private String[] closeDays;

    //MAPS
    private SupportMapFragment mMapFragment;
    /**
     * Null until onMapReady runs, which happens asynchronously after getMapAsync.
     */
    private GoogleMap mMap;
    /**
     * mDestination comes from geocoding the clinic address and mSource from the latest device fix.
     * drawRouteBetweenPoints does nothing until both are non-null.
     */
    private LatLng mDestination, mSource;
    /**
     * Blocking dialog for the detail request. Both Retrofit callbacks dismiss it.
     */
    private ProgressDialog mProgressDialog;
    private ProgressBar mMapProgressBar;
    private AppLocationManager mAppLocationManager;
    /**
     * Kept so that a repeated location denial dismisses the previous dialog before showing a new
     * one.
     */
    private AlertDialog locPermissionDialog;

    /**
     * Builds the screen from the intent's Vet. Views are looked up before listeners are attached,
     * because setListenerOnViews uses the map fragment and image view fields. The location manager
     * is configured before init() and then started. The summary fields are filled immediately, and
     * the rest waits on getVetDetail.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_petowner_vet_detail);

        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        // Installing the toolbar as the action bar makes onCreateOptionsMenu inflate the call
        // action into it.
        setSupportActionBar(mToolBar);

        mContext = PetOwnerVetDetailActivity.this;
        Intent intent = getIntent();
        Vet vet = null;

        if (intent != null) {
            // The extra must hold a Vet under the key "vet". Without it, vet stays null and both
            // the summary fields and the detail request are skipped.
            vet = (Vet) intent.getSerializableExtra("vet");
        }
        getViewReferences();
        setListenerOnViews();
        mAppLocationManager = new AppLocationManager(PetOwnerVetDetailActivity.this);
        // Both intervals and the listener are set before init(), so init() sees them.
        mAppLocationManager.setLocationUpdateFrequency(0);
        mAppLocationManager.setLocFastestInterval(0);
        mAppLocationManager.setLocationChangeListener(PetOwnerVetDetailActivity.this);
        mAppLocationManager.init();
        mAppLocationManager.onStart();
        // Loaded here because the detail response later indexes into this array.
        closeDays = getResources().getStringArray(R.array.close_day);

        if (vet != null) {
            txtVetName.setText(CommonUtils.putDrKeywordBeforeVetName(vet.name).trim());
            txtVetQualification.setText(CommonUtils.getSpaceCommaSeparatedQualification(CommonUtils.capitalizeWordFirstLetter(vet.qualification)));
            // The experience value goes through Float and is truncated to an int, so 4.8 displays
            // as "4 Year's Experience".
            txtExp.setText(Float.valueOf(vet.experience).intValue() + " Year's Experience");
            txtMobileNo.setText(getString(R.string.country_code) + " " + vet.mobileNo);

            // The detail request is keyed by the vet's userId, not by any other id field.
            getVetDetail(vet.userId);
        }
    }

    /**
     * Each cast must match the view type declared in activity_petowner_vet_detail. The map is a
     * support fragment, so it is found through getSupportFragmentManager.
     */
    @Override
    public void getViewReferences() {
        rlBack = (RelativeLayout) findViewById(R.id.rlVetListBack);
        txtVetName = (TextView) findViewById(R.id.txtVetName);
        txtExp = (AutoResizeTextView) findViewById(R.id.txtVetExp);
        txtMobileNo = (AutoResizeTextView) findViewById(R.id.txtVetMobNo);
        txtVetQualification = (AutoResizeTextView) findViewById(R.id.txtVetQualification);
        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapClinicLocation);
        mMapProgressBar = (ProgressBar) findViewById(R.id.mapLoader);
        llPathLoader = (LinearLayout) findViewById(R.id.llPathLoader);
        rlToolbarChild = (RelativeLayout) findViewById(R.id.rlToolbarChild);
        imgStartTracking = (ImageView) findViewById(R.id.imgStartTracking);
        txtVetDetailTitle = (AutoResizeTextView) findViewById(R.id.txtVetDetailTitle);
        txtClinicName = (TextView) findViewById(R.id.txtClinicName);
        txtClinicAddress = (TextView) findViewById(R.id.txtClinicAddress);
        txtOpenDaysKey = (TextView) findViewById(R.id.txtOpenDaysKey);
        txtOpenDays = (TextView) findViewById(R.id.txtOpenDays);
        txtOperationHours = (TextView) findViewById(R.id.txtOperationHours);
        txtConsultationFee = (TextView) findViewById(R.id.txtConsultationFee);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
        // Returns at once. onMapReady fires later, so mMap can still be null when early location
        // or response callbacks arrive.
        mMapFragment.getMapAsync(this);
        imgStartTracking.setOnClickListener(this);
    }

    /**
     * Routes clicks for the back area and the start-tracking icon.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlVetListBack:
                onBackPressed();
                break;

            case R.id.imgStartTracking:
                // The tracking icon is made visible only inside onRouteParsingCompleted, which can
                // run only after mDestination was set.
                startNavigateActivity(this, mDestination.latitude, mDestination.longitude);
                break;

            default:
                break;

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            hideSoftKeyboard(mContext);
        }
    }

    /**
     * The slide animation is applied after the back press so it overrides the default transition
     * of the finishing activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle callback is forwarded to the location manager so it can follow the
        // activity's state.
        mAppLocationManager.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAppLocationManager.onResume();

        // Location settings are re-checked on resume only after the detail response has filled
        // mVet and both location permissions are held. Before that, onResponse performs the same
        // check.
        if (mVet != null && ActivityCompat.checkSelfPermission(PetOwnerVetDetailActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(PetOwnerVetDetailActivity.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            AppLogger.error(TAG, false, "Inside onResume() method");
            mAppLocationManager.checkLocationSettings();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mAppLocationManager.onStop();
    }

    /**
     * Code 73 belongs to the location permission check and code 77 to the phone-call check. Only
     * the first grant result is inspected in each branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 73:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppLogger.error(TAG, false, "Inside onRequestPermissionsResult");
                    // On grant, the my-location layer is enabled first and then the device's
                    // location settings are checked.
                    makeMyLocationEnabled();
                    mAppLocationManager.checkLocationSettings();
                } else {
                    AppLogger.error(TAG, false, "Permission denied: Inside onRequestPermissionsResult() method");
                    // shouldShowRequestPermissionRationale returns false once the user has chosen
                    // not to be asked again. So the custom dialog appears whenever either
                    // permission is in that state, and a plain denial of both passes silently.
                    boolean showFineLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(PetOwnerVetDetailActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    boolean showCoarseLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(PetOwnerVetDetailActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (showFineLocationRationale && showCoarseLocationRationale) {
                       /* No operation when denied without opting never ask again.*/
                    } else {
                       /* Show popup to ask permission*/
                        if (locPermissionDialog != null && locPermissionDialog.isShowing()) {
                            // Dismissing the previous dialog stops repeated denials from stacking
                            // several copies on screen.
                            locPermissionDialog.dismiss();
                        }
                        locPermissionDialog = PermissionManager.showCustomPermissionDialog(PetOwnerVetDetailActivity.this, getString(R.string.location_permission_msg),
                                new PermissionManager.CustomPermissionDialogCallback() {
                                    @Override
                                    public void onOpenSettingClick() {
                                        /* No operation needed*/
                                    }

                                    @Override
                                    public void onCancelClick() {
                               /* No operation needed*/
                                    }
                                });
                    }
                }
                break;

            case 77:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mVet != null) {
                        // The call is placed only if the detail response has already filled mVet.
                        makePhoneCall(mVet.mobileNo);
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.phone_call_permission_msg), Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles the result of the location-settings resolution that AppLocationManager starts under
     * REQUEST_CHECK_SETTINGS.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.error(TAG, false, "Location setting onActivityResult");
        switch (requestCode) {
            // REQUEST_CHECK_SETTINGS is handled as the location settings result.
            case AppLocationManager.REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        if (mAppLocationManager.getGoogleApiClient().isConnected() && !mAppLocationManager.isRequestingLocationUpdates()) {
                            mAppLocationManager.startLocationUpdates();
                        }
                        break;

                    case Activity.RESULT_CANCELED:
                        AppLogger.error(TAG, false, "User decline to enable device location.");
                       /* Dont do anything if User decline to enable device location*/
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * A null number shows a toast instead of the dialog. Any exception from building the dialog is
     * printed and swallowed.
     */
    private void makePhoneCall(String contactNo) {
        try {
            if (contactNo != null) {
                showPhoneCallPopup(mContext, contactNo);
            } else {
                Toast.makeText(mContext, R.string.no_contact_available, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Confirms before dialling. The Call button re-checks CALL_PHONE at the moment of the click,
     * because ACTION_CALL needs it. Without the permission, the click only closes the dialog.
     */
    private void showPhoneCallPopup(Context context, final String phoneNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("+91" + phoneNo);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+91" + phoneNo));

                if (ActivityCompat.checkSelfPermission(PetOwnerVetDetailActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        AlertDialog dialog = builder.create();
        // The dialog stays open on outside touches but can still be cancelled with back, because
        // setCancelable(true) was set above.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Queues the detail request first and shows the progress dialog afterwards. This works because
     * Retrofit on Android delivers callbacks on the main thread after this method returns, so
     * mProgressDialog is already assigned when a callback dismisses it. The call is final so the
     * dialog's cancel listener can cancel it.
     */
    private void getVetDetail(final String vetId) {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("vet_id", vetId);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.vetDetailApiCall(paramsMap);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                try {
                    // A null body throws here. The outer catch then shows the generic
                    // server-unreachable alert.
                    if (response.body().success) {

                        Payload payload = response.body().payload;
                        if (payload.vet != null) {
                            mVet = payload.vet;
                            txtClinicName.setText(CommonUtils.capitalizeWordFirstLetter(mVet.clinicName).trim());
                            String addrKey = "Address: ";
                            String addrVal = mVet.userAddress.address;
                            Spannable spannable = new SpannableString(addrKey + addrVal);
                            // The key and value get separate colours. "Address: " is 9 characters,
                            // so the first span covers 0 to 9 and the second covers 9 to 9 plus
                            // the address length.
                            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#383838")), 0, addrKey.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#0D7698")), addrKey.length(), addrKey.length() + addrVal.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            txtClinicAddress.setText(spannable);

                            // Only the exact string "0.00" counts as no fee. Values such as "0" or
                            // "0.0" reach the else branch and are shown as amounts.
                            if (mVet.consultationFee != null && mVet.consultationFee.equals("0.00")) {
                                txtConsultationFee.setText(R.string.not_applicable);
                            } else {
                                txtConsultationFee.setText("\u20b9 " + mVet.consultationFee + "/consultation");
                            }

                            // A closeDay of 0 means open every day. Any other value is used
                            // directly as the index into closeDays.
                            if (mVet.closeDay == 0) {
                                txtOpenDaysKey.setText("Open: ");
                                txtOpenDays.setText("All Days");
                            } else {
                                txtOpenDaysKey.setText("Closed on: ");
                                txtOpenDays.setText(closeDays[mVet.closeDay]);
                            }

                            // Only the slots of the first listed day are shown
                            ArrayList<BusinessHour> businessHours = new ArrayList<>();
                            // Collects only the leading run of entries that share the first
                            // entry's day and stops at the first different day. For days Mon, Mon,
                            // Tue, Mon, only the first two slots are shown.
                            if (mVet.businessHours != null && mVet.businessHours.size() != 0) {
                                BusinessHour firstSlot = mVet.businessHours.get(0);
                                for (int i = 0; i < mVet.businessHours.size(); i++) {
                                    BusinessHour businessHour = mVet.businessHours.get(i);
                                    if (businessHour.day.equals(firstSlot.day)) {
                                        businessHours.add(businessHour);
                                    } else {
                                        break;
                                    }
                                }
                                Iterator<BusinessHour> itr = businessHours.iterator();
                                StringBuilder builder = new StringBuilder();
                                BusinessHour bh;
                                while (itr.hasNext()) {
                                    bh = itr.next();
                                    // Each slot becomes one "start - end" line. The final trim
                                    // removes the trailing newline before the text is upper-cased.
                                    builder.append(CommonUtils.convertTimeIntoHHMMSSFormat(bh.startHour)).append(" - ").append(CommonUtils.convertTimeIntoHHMMSSFormat(bh.endHour)).append("\n");
                                }
                                txtOperationHours.setText(builder.toString().trim().toUpperCase(Locale.US));
                            } else {
                                txtOperationHours.setText(R.string.not_available);
                            }

                            // Request code 73 matches the location branch of
                            // onRequestPermissionsResult, which continues the setup when the
                            // permission is granted there.
                            if (PermissionManager.checkAccessFineLocationPermission(PetOwnerVetDetailActivity.this, 73)) {
                                mAppLocationManager.checkLocationSettings();
                            }
                            // The address is UTF-8 encoded so that spaces and commas survive as a
                            // single query value. Any encoding exception falls to the outer catch.
                            String encodedAddress = URLEncoder.encode(mVet.userAddress.address, "UTF-8");
                            StringBuilder builder = new StringBuilder();
                            // The geocoding host can be overridden with the tellanor.maps.url
                            // system property and otherwise defaults to the public Maps API host.
                            // The key comes from the google_maps_key string resource.
                            builder.append(System.getProperty("tellanor.maps.url", "https://maps.googleapis.com")).append("/maps/api/geocode/json?").append("address=").append(encodedAddress).append("&key=").append(getString(R.string.google_maps_key));
                            geoCodingApiCall(builder.toString());
                        }
                    } else {
                        // On success=false, the server's own error title and message are shown,
                        // and the OK button does nothing else.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                t.printStackTrace();
                // Only network-type failures on calls that were not cancelled get the retry popup.
                // Other failures are only printed. A cancel from the progress dialog also lands
                // here, with isCanceled true.
                if (!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException
                        || t instanceof SocketException || t instanceof UnknownHostException)) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {

                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            // Retry runs the whole request again with the same id, including a new
                            // progress dialog.
                            getVetDetail(vetId);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
            }
        });
        // The progress dialog is cancelable. Cancelling it cancels the call, which then reaches
        // onFailure as cancelled and shows no popup, and leaves the screen through onBackPressed.
        mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.loading), true,
                true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (call != null) {
                            call.cancel();
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        PetOwnerVetDetailActivity.this.onBackPressed();
                    }
                });
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /***
     * Menu Option Area
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // setToolbar runs after the menu is inflated, so the width it measures includes the menu
        // items.
        getMenuInflater().inflate(R.menu.activity_po_vet_detail_menu_option, menu);
        setToolbar(mToolBar);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.actionCall:
                // If the check fails, a later grant under code 77 arrives in
                // onRequestPermissionsResult, which then calls makePhoneCall itself.
                if (PermissionManager.checkPhoneCallPermission(PetOwnerVetDetailActivity.this, 77)) {
                    makePhoneCall(mVet != null ? mVet.mobileNo : null);
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The measurement is posted so it runs after layout, when the widths are real. With a toolbar
     * 1080 px wide and a child of 900 px, the title's left margin becomes 180.
     */
    public void setToolbar(final Toolbar toolbar) {
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                int width = toolbar.getWidth();
                int toolbarChildWidth = rlToolbarChild.getWidth();
                RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) txtVetDetailTitle.getLayoutParams();
                titleParam.leftMargin = width - toolbarChildWidth;
                txtVetDetailTitle.setLayoutParams(titleParam);
            }
        });
    }

    /**
     * Hides the built-in my-location and map toolbar buttons. The camera starts at 0,0 at zoom 16
     * until geocoding moves it to the clinic.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        /*Hiding my location button*/
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0.0, 0.0), 16));
        }
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (PermissionManager.checkPhoneCallPermission(PetOwnerVetDetailActivity.this, 77)) {
                    // The only marker is added after geocoding, when mVet is already filled, so an
                    // info-window click has a vet to call.
                    makePhoneCall(mVet.mobileNo);
                }
            }
        });
        // Covers the case where location permission was granted before the map became ready.
        makeMyLocationEnabled();
    }

    /**
     * Needs both the map and both location permissions. It is called from several places because
     * either one can arrive last.
     */
    private void makeMyLocationEnabled() {
        if (mMap != null && ActivityCompat.checkSelfPermission(PetOwnerVetDetailActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(PetOwnerVetDetailActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Every new fix replaces the route's start point. A route is requested only if none is drawn
     * and none is in progress.
     */
    @Override
    public void onLocationChanged(Location location) {
        AppLogger.error(TAG, false, "Inside onLocationChanged() method => " + location.getAccuracy());
        mSource = new LatLng(location.getLatitude(), location.getLongitude());
        makeMyLocationEnabled();
        if (!isPathDrawn && !isPathBeingDrawn) {
            drawRouteBetweenPoints();
        }
    }

    /**
     * The same handling as onLocationChanged, applied to the first fix after the location client
     * connects.
     */
    @Override
    public void onGpsConnected(Location location) {
        AppLogger.error(TAG, false, "Inside onGpsConnected() method => " + location.getAccuracy());
        mSource = new LatLng(location.getLatitude(), location.getLongitude());
        makeMyLocationEnabled();
        if (!isPathDrawn && !isPathBeingDrawn) {
            drawRouteBetweenPoints();
        }
    }

    /**
     * Double.toString always uses a dot as the decimal separator, so the daddr coordinates stay
     * parseable whatever the device locale. If no app can open the URL, a toast is shown.
     */
    private void startNavigateActivity(Activity mActivity, double lat, double lon) {
        try {
            String uri = String.format("http://maps.google.com/maps?daddr=%s,%s", Double.toString(lat), Double.toString(lon));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            /*No app available to handle the navigation */
            Toast.makeText(mContext, "No app found.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads the geocoding JSON off the main thread and applies it on the main thread. Whatever
     * the outcome, it then tries a route from the last known location and checks the location
     * settings again.
     */
    public void geoCodingApiCall(final String address) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mMapProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                String s;
                try {
                    s = CommonUtils.downloadUrl(address);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failed download yields null. new JSONObject(null) then throws in
                    // onPostExecute, which is caught, so no marker is placed, but the location
                    // steps below still run.
                    s = null;
                }
                return s;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    String status = jsonObj.getString("status");
                    // Only status OK places a marker, using the first result. ZERO_RESULTS and any
                    // other status leave the map at its placeholder position.
                    if (status.equalsIgnoreCase("OK")) {
                        JSONObject locationObj = jsonObj.getJSONArray("results").getJSONObject(0)
                                .getJSONObject("geometry").getJSONObject("location");

                        // lat and lng are read as strings and parsed, so numeric JSON values are
                        // also accepted.
                        mDestination = new LatLng(Double.valueOf(locationObj.getString("lat")),
                                Double.valueOf(locationObj.getString("lng")));
                        // Replaces the 0,0 placeholder camera with the clinic at the same zoom of
                        // 16.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mDestination, 16));
                        mMap.addMarker(new MarkerOptions()
                                .position(mDestination)
                                .title(getString(R.string.country_code) + " " + mVet.mobileNo)
                                .snippet(mVet.email)
                                .icon(BitmapDescriptorFactory.defaultMarker()));
                    } else if (status.equalsIgnoreCase("ZERO_RESULTS")) {
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (ActivityCompat.checkSelfPermission(PetOwnerVetDetailActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(PetOwnerVetDetailActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // A null last-known location skips the route here. The route then waits for
                    // onGpsConnected or onLocationChanged.
                    Location location = mAppLocationManager.getDeviceCurrentLocation();
                    if (location != null) {
                        mSource = new LatLng(location.getLatitude(), location.getLongitude());
                        // Called directly, without checking the two path flags that the location
                        // callbacks use.
                        drawRouteBetweenPoints();
                    }
                }
                if (PermissionManager.checkAccessFineLocationPermission(PetOwnerVetDetailActivity.this, 73)) {
                    mAppLocationManager.checkLocationSettings();
                }
            }
        }.execute();
    }

    /**
     * Does nothing until both points exist. Otherwise it marks a route as in progress, shows the
     * path loader and downloads the directions through FetchUrl.
     */
    private void drawRouteBetweenPoints() {
        if (mSource != null && mDestination != null) {
            try {
                isPathBeingDrawn = true;
                llPathLoader.setVisibility(View.VISIBLE);
                // Getting URL to the Google Directions API
                String url = CommonUtils.getDirectionApiUrl(mSource, mDestination, null);
                AppLogger.debug(TAG, false, url.toString());
                FetchUrl fetchUrl = new FetchUrl();
                fetchUrl.execute(url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Downloads the directions response in the background and passes the text to RouteParserTask,
     * whose callback updates the map on completion.
     */
    private class FetchUrl extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMapProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... url) {
            // On a download failure the string stays empty and isPathBeingDrawn is cleared, so the
            // location callbacks may start another route.
            String data = "";
            try {
                data = CommonUtils.downloadUrl(url[0]);
                AppLogger.debug(TAG, false, "Background Task data => " + data.toString());
            } catch (Exception e) {
                AppLogger.error(TAG, false, "Background Task => " + e.toString());
                isPathBeingDrawn = false;
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                // The parser receives a pixel size from the margin_3 dimension resource together
                // with the completion callback.
                RouteParserTask parserTask = new RouteParserTask(mContext.getResources().getDimensionPixelOffset(R.dimen.margin_3),
                        new OnRouteParsingCallback() {
                            @Override
                            public void onRouteParsingCompleted(PolylineOptions routePolyline) {
                                mMapProgressBar.setVisibility(View.GONE);
                                // Marks the route as finished, swaps the loader for the tracking
                                // icon and stops location updates, because no further route will
                                // be drawn.
                                isPathDrawn = true;
                                isPathBeingDrawn = false;
                                llPathLoader.setVisibility(View.INVISIBLE);
                                imgStartTracking.setVisibility(View.VISIBLE);
                                mAppLocationManager.onStop();
                                // The bounds start from both endpoints and then take every route
                                // point, so the camera fits the whole path and not only the two
                                // ends.
                                LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
                                latLngBounds.include(mSource);
                                latLngBounds.include(mDestination);

                                if (routePolyline != null) {
                                    if (mMap != null) {
                                        mMap.addPolyline(routePolyline);
                                    }
                                    List<LatLng> latLngList = routePolyline.getPoints();
                                    for (int i = 0; i < latLngList.size(); i++) {
                                        latLngBounds.include(latLngList.get(i));
                                    }
                                    moveCameraInsideLatLangBounds(latLngBounds.build(), mMap);
                                } else {
                                    // With no route, a toast is shown and the camera still fits
                                    // the two endpoints.
                                    llPathLoader.setVisibility(View.INVISIBLE);
                                    Toast.makeText(mContext, R.string.no_route_found, Toast.LENGTH_LONG).show();
                                    moveCameraInsideLatLangBounds(latLngBounds.build(), mMap);
                                }
                            }
                        });
                parserTask.execute(result);
            }
        }

        /**
         * newLatLngBounds with padding throws IllegalStateException while the map view has no size
         * yet. In that case the camera move waits for the next global layout. The listener removes
         * itself first, so it fires once, using the older removal method below Jelly Bean.
         */
        private void moveCameraInsideLatLangBounds(final LatLngBounds latLngBounds, GoogleMap googleMap) {
            try {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds,
                        (int) getResources().getDimension(R.dimen.margin_40)));
            } catch (IllegalStateException e) {
                // Map not laid out yet: retry once the layout is done
                final View mapView = mMapFragment.getView();
                if (mapView.getViewTreeObserver().isAlive()) {
                    mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds,
                                    (int) getResources().getDimension(R.dimen.margin_40)));
                        }
                    });
                }
            }
        }
    }
}
