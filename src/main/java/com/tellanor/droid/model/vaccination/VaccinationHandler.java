/*
 * Runs the vaccination network requests (load the type list, add, edit and delete a prescribed
 * vaccination) through Retrofit, reads cached types back from the local database, and sorts
 * prescribed vaccinations by due date. Each network method builds a parameter map and enqueues the
 * call. It then shows a progress dialog stored in mProgressDialog, which the callbacks dismiss. A
 * successful body goes to the caller's listener or callback, a server error becomes an alert, and
 * a connection-type exception brings a no-internet popup whose Retry runs the same method again
 * with the same arguments. loadVaccinationList also stores fetched types in the database on a
 * separate thread, and getVaccinationFromDB reads them from there.
 */
package com.tellanor.droid.model.vaccination;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.database.VaccinationImple;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.OnVaccinationResponseListener;
import com.tellanor.droid.utils.CommonUtils;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VaccinationHandler {
    /**
     * Supplies resources, dialogs and the database helper for every method of this instance.
     */
    private Context mContext;
    /**
     * Holds the progress dialog of the latest operation started on this instance; each callback
     * dismisses whatever dialog it holds at that moment.
     */
    private ProgressDialog mProgressDialog;

    private VaccinationHandler(Context context) {
        mContext = context;
    }

    /**
     * Not a singleton: every call builds a new handler with its own progress-dialog field.
     */
    public static VaccinationHandler getInstance(Context context) {
        return new VaccinationHandler(context);
    }

    public void loadVaccinationList(final OnVaccinationResponseListener responseListener) {
        final Resources resources = mContext.getResources();
        // Left empty, so the list request carries no parameters.
        final HashMap<String, String> map = new HashMap<>();

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.getVaccinationListApiCall(map);
        // On Android, Retrofit delivers these callbacks on the main thread, which is why they can
        // dismiss dialogs and show alerts directly.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(final Call<HttpResponse> call, final Response<HttpResponse> response) {
                // Any exception thrown while reading the response ends in the generic
                // server-unreachable alert. On a non-2xx response Retrofit's body() is null, so
                // such responses also end there.
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    if (response.body().success) {
                        // When success is reported but the payload or its type list is missing,
                        // the server's message.msg is shown in an alert with an empty title, and
                        // the listener is not called.
                        if (response.body().payload != null && response.body().payload.vaccinationTypes != null) {
                            // Cache the fetched vaccination types in the local database off the main thread
                            Thread th = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each thread opens its own connection; the finally block
                                    // closes it even if writing the entries throws.
                                    VaccinationImple vaccinationImple = new VaccinationImple(mContext);
                                    vaccinationImple.openConnection();
                                    try {
                                        vaccinationImple.makeVaccinationEntries(response.body().payload.vaccinationTypes);
                                    } finally {
                                        vaccinationImple.closeConnection();
                                    }
                                }
                            });
                            th.start();
                            // The listener gets the fetched list at once and does not wait for the
                            // database write started above to finish.
                            responseListener.onResponseComplete(response.body().payload.vaccinationTypes);
                        } else {
                            CommonUtils.showAlertMessage(mContext, null, response.body().message.msg, "", 0);
                        }

                    } else {
                        // The listener's OK handler is empty, so pressing OK only closes the
                        // alert.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, resources.getString(R.string.server_unreachable),
                            resources.getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(final Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                t.printStackTrace();

                // A cancelled call shows no popup. Only the four connection and socket exception
                // types get the no-internet popup; any other failure just dismisses the progress
                // dialog.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException
                            || t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retry runs the whole method again, creating a new call and a new
                                // progress dialog.
                                loadVaccinationList(responseListener);
                            }
                        }, resources.getString(R.string.no_internet_msg),
                                resources.getString(R.string.oops), 0);
                    }
                }
            }
        });
        // The dialog is created after enqueue. When this method runs on the main thread, the
        // callbacks are posted to the same thread and cannot run before this assignment, so the
        // dialog they dismiss is this one.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "",
                resources.getString(R.string.loading), true, call);
        mProgressDialog.show();
    }

    /**
     * Shows a progress dialog, reads all cached vaccination types on a background thread, then
     * dismisses the dialog and hands the list to the listener on the main thread.
     */
    public void getVaccinationFromDB(final OnVaccinationResponseListener responseListener) {
        AsyncTask<Void, Void, ArrayList<VaccinationType>> task = new AsyncTask<Void, Void, ArrayList<VaccinationType>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // No call is passed here, because nothing is sent over the network.
                mProgressDialog = CommonUtils.getProgressDialog(mContext, "",
                        mContext.getString(R.string.loading), true, null);
                mProgressDialog.show();
            }

            @Override
            protected ArrayList<VaccinationType> doInBackground(Void... params) {
                // A new list is filled with the database rows, so the caller gets its own
                // ArrayList.
                ArrayList<VaccinationType> vaccinationTypes = new ArrayList<>();
                VaccinationImple vaccinationImple = new VaccinationImple(mContext);
                vaccinationImple.openConnection();
                vaccinationTypes.addAll(vaccinationImple.getVaccinationTypes());
                vaccinationImple.closeConnection();
                return vaccinationTypes;
            }

            @Override
            protected void onPostExecute(ArrayList<VaccinationType> vaccinationTypes) {
                super.onPostExecute(vaccinationTypes);
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                responseListener.onResponseComplete(vaccinationTypes);
            }
        };
        task.execute();

    }

    /**
     * Copies each entry's first due date into nextDueDate, flags whether that date has passed, and
     * returns the same list sorted by that due date (RxVaccination.compareTo).
     */
    public static ArrayList<RxVaccination> sortVaccinationAccordingToTheirDueDate(ArrayList<RxVaccination> vaccinationList) {
        // Locale.US fixes how the pattern is parsed, so the result does not depend on the device's
        // locale.
        SimpleDateFormat reqFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        // Today's date rebuilt at midnight local time, with the time of day dropped, so a due date
        // that falls today parses to an equal Date.
        Date currentDate = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).getTime();
        Date dueDate = null;
        for (int i = 0; i < vaccinationList.size(); i++) {
            RxVaccination rxVaccination = vaccinationList.get(i);
            ArrayList<RxVaccinationName> vaccinationNameList = rxVaccination.vaccinationNames;

            // Uses only the first vaccination-name entry. Each element must therefore have a
            // non-null, non-empty vaccinationNames list, or this line throws and the sort never
            // runs.
            rxVaccination.nextDueDate = vaccinationNameList.get(0).nextDueDate;
            try {
                // A null or unparsable due-date String throws here; the catch turns it into a null
                // dueDate.
                dueDate = reqFormat.parse(rxVaccination.nextDueDate);
            } catch (Exception e) {
                e.printStackTrace();
                dueDate = null;
            }
            // Null, today and future dates count as not expired. For example, a due date of
            // yesterday parses to a Date before currentDate and is flagged expired, while today's
            // equals currentDate and is not.
            if (dueDate == null || dueDate.after(currentDate) || dueDate.equals(currentDate)) {
                rxVaccination.isDueDateExpired = false;
            } else {
                rxVaccination.isDueDateExpired = true;
            }
            vaccinationList.set(i, rxVaccination);
        }
        // Collections.sort is stable, so entries with equal due-date Strings keep their input
        // order.
        Collections.sort(vaccinationList);
        return vaccinationList;
    }

    /**
     * Sends a new vaccination entry for the given pet and reports the result through the caller's
     * Retrofit callback. The caller's form dialog is closed only when the server reports success.
     */
    public void addVaccinationWebServiceCall(final String vetId, final String petOwnerId, final String petId, final Dialog dialog, final String vacTypeId,
                                             final String vacNameId, final String enterDate, final String dueDate, final Callback<HttpResponse> responseCallback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("vet_id", vetId);
        map.put("pet_owner_id", petOwnerId);
        map.put("pet_id", petId);
        // Sent as the fixed value exist on every add request.
        map.put("action_type", "exist");
        map.put("vaccination_type_id", vacTypeId);
        map.put("vaccination_name_id", vacNameId);
        map.put("enter_date", enterDate);
        map.put("due_date", dueDate);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.addVaccinationApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {

            @Override
            public void onResponse(final Call<HttpResponse> call, final Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // On a server-side failure the caller's dialog stays open and its callback's
                    // onResponse is not called; only the error alert appears.
                    if (response.body().success) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        responseCallback.onResponse(call, response);
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, mContext.getString(R.string.server_unreachable),
                            mContext.getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                // The caller's onFailure runs before the cancellation check, so it is called for
                // cancelled calls as well as for network errors.
                responseCallback.onFailure(call, t);
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException
                            || t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                addVaccinationWebServiceCall(vetId, petOwnerId, petId, dialog, vacTypeId, vacNameId,
                                        enterDate, dueDate, responseCallback);
                            }
                        }, mContext.getString(R.string.no_internet_msg),
                                mContext.getString(R.string.oops), 0);
                    }
                }
            }
        });
        // Shown with please_wait instead of the loading text used for the list request.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", mContext.getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Updates an existing prescribed vaccination. It follows the same flow as
     * addVaccinationWebServiceCall and adds prescribe_vaccination_id to name the entry to change.
     */
    public void editVaccinationWebServiceCall(final String vetId, final String petOwnerId, final String petId, final Dialog dialog,
                                              final String prescribedVaccinationId, final String vacTypeId, final String vacNameId,
                                              final String enterDate, final String dueDate, final Callback<HttpResponse> responseCallback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("vet_id", vetId);
        map.put("prescribe_vaccination_id", prescribedVaccinationId);
        map.put("pet_owner_id", petOwnerId);
        map.put("pet_id", petId);
        map.put("action_type", "exist");
        map.put("vaccination_type_id", vacTypeId);
        map.put("vaccination_name_id", vacNameId);
        map.put("enter_date", enterDate);
        map.put("due_date", dueDate);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.editVaccinationApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {

            @Override
            public void onResponse(final Call<HttpResponse> call, final Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    if (response.body().success) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // The caller's callback receives the original call and response objects
                        // unchanged.
                        responseCallback.onResponse(call, response);
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, mContext.getString(R.string.server_unreachable),
                            mContext.getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                // As with add, the caller is told of every failure, cancelled ones included,
                // before any popup appears.
                responseCallback.onFailure(call, t);

                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException
                            || t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                editVaccinationWebServiceCall(vetId, petOwnerId, petId, dialog, prescribedVaccinationId,
                                        vacTypeId, vacNameId, enterDate, dueDate, responseCallback);
                            }
                        }, mContext.getString(R.string.no_internet_msg),
                                mContext.getString(R.string.oops), 0);
                    }
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "",
                mContext.getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Deletes one prescribed vaccination by its id for the given vet. It takes no form dialog, so
     * success only closes the progress dialog and calls the caller's callback.
     */
    public void deleteVaccinationWebServiceCall(final String vetId, final String rxVaccinationId, final Callback<HttpResponse> responseCallback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("vet_id", vetId);
        map.put("prescribe_vaccination_id", rxVaccinationId);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.deleteVaccinationApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {


            @Override
            public void onResponse(final Call<HttpResponse> call, final Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    // Read once and reused; a null body makes the next line throw into the generic
                    // alert below.
                    HttpResponse httpResponse = response.body();

                    if (httpResponse.success) {
                        responseCallback.onResponse(call, response);
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }
                        }, httpResponse.error.errorMessage, httpResponse.error.errorTitle, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null,
                            mContext.getString(R.string.server_unreachable), mContext.getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null)
                    mProgressDialog.dismiss();
                // The caller's onFailure runs before the cancellation check, so it is reached even
                // when the call was cancelled.
                responseCallback.onFailure(call, t);

                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException
                            || t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retry repeats the delete with the same vet id and entry id.
                                deleteVaccinationWebServiceCall(vetId, rxVaccinationId, responseCallback);
                            }
                        }, mContext.getString(R.string.no_internet_msg),
                                mContext.getString(R.string.oops), 0);
                    }
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "",
                mContext.getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }


    /**
     * Callbacks from a vaccination form: add carries no prescribed-vaccination id because the
     * entry does not exist yet, while edit carries the id of the entry being changed.
     */
    public interface VaccinationEventListener {
        public void onVaccinationAdd(Dialog dialog, String vacTypeId, String vacNameId, String enterDate,
                                     String dueDate);

        public void onVaccinationEdit(Dialog dialog, String prescribeVaccinationId, String vacTypeId, String vacNameId, String enterDate,
                                      String dueDate);
    }

    /**
     * The three vaccination operations this handler performs over the network.
     */
    public enum ACTION {
        ADD_VACCINATION,
        EDIT_VACCINATION,
        DELETE_VACCINATION
    }

}
