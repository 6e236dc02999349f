/*
 * Feeds medicine-name suggestions to an autocomplete field from an asynchronous server lookup,
 * showing a caller-supplied progress bar while a request is in flight. Each filter pass cancels
 * any earlier request and enqueues a new one. performFiltering itself returns at once with an
 * empty result, so the Filter's own publish only invalidates the view. When the response arrives,
 * the listener fills that same FilterResults object and calls publishResults directly, which
 * replaces mResultList and refreshes the rows. The context must be an Activity, because
 * progress-bar updates are posted through runOnUiThread.
 */
package com.tellanor.droid.controller.vet.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.OnMedicinePredictionListener;
import com.tellanor.droid.model.pojo.Medicine;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MedicinePredictiveAdapter extends ArrayAdapter<Medicine> implements Filterable{

    private static final String TAG = "MedicinePredictiveAdapter";

    private Context mContext;
    /**
     * Null until the first non-empty result is published; getCount treats null as zero rows.
     */
    private ArrayList<Medicine> mResultList;
    private ApiEndPoint mApiEndPoint;
    private LayoutInflater mLayoutInflater;
    /**
     * The latest outstanding request. The next query cancels it, so a stale response cannot
     * overwrite newer suggestions.
     */
    private Call<HttpResponse> mRequestCall;
    /**
     * May be null, in which case showing and hiding are simply skipped.
     */
    private ProgressBar pbLoader;
    private Resources resources;

    public MedicinePredictiveAdapter(Context context, ProgressBar pbLoader) {
        super(context, R.layout.row_suggested_medicine);
        this.resources = context.getResources();
        mContext = context;
        mLayoutInflater=LayoutInflater.from(context);
        // The endpoint is built once and reused for every query.
        mApiEndPoint= RestClient.getInstance().create(ApiEndPoint.class);
        this.pbLoader=pbLoader;
    }

    @Override
    public int getCount() {
        return mResultList == null ? 0 : mResultList.size();
    }

    @Override
    public Medicine getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row=convertView;
        if(row==null){
            row=mLayoutInflater.inflate(R.layout.row_suggested_medicine,null);
        }
        final Medicine suggestedMedicine=getItem(position);
        TextView txtMedicineName=(TextView) row.findViewById(R.id.txtMedicineName);
        txtMedicineName.setText(suggestedMedicine.medicineName);
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Shared between the immediate return below and the later callback. The callback's
                // results therefore land in the same list and FilterResults objects.
                final ArrayList<Medicine> filterData = new ArrayList<>();
                if(constraint != null){
                    // Results arrive asynchronously and are published from the callback
                    getAutocomplete(mApiEndPoint, constraint, new OnMedicinePredictionListener() {
                        @Override
                        public void predictionList(ArrayList<Medicine> medicineArrayList) {
                            // Appends the server's list to the shared list. An empty list gives
                            // count zero, and publishResults then invalidates the view instead of
                            // replacing mResultList.
                            filterData.addAll(medicineArrayList);
                            filterResults.values = filterData;
                            if (filterData != null) {
                                filterResults.count = filterData.size();
                            } else {
                                filterResults.count = 0;
                            }
                            publishResults(constraint,filterResults);
                        }
                    },pbLoader);
                }
                // Usually reached before any response, so the count here is zero and the Filter's
                // own publish invalidates the view. The real list arrives later through the
                // callback.
                filterResults.values = filterData;
                if (filterData != null) {
                    filterResults.count = filterData.size();
                } else {
                    filterResults.count = 0;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Zero-count results keep the previous mResultList and only mark the view invalid.
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<Medicine>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof Medicine) {
                    return ((Medicine)resultValue).medicineName;
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };
    }

    private void getAutocomplete(final ApiEndPoint apiEndPoint, CharSequence str, final OnMedicinePredictionListener listener,final ProgressBar pbLoader) {
        // Cancelling the previous request makes its onFailure return early, so only the newest
        // query publishes results.
        if(mRequestCall != null && !mRequestCall.isCanceled()){
            mRequestCall.cancel();
        }
        showProgressBar(mContext,pbLoader);
        HashMap<String,String> map = new HashMap<>();
        // The typed text is sent as the single parameter, text.
        map.put("text",str.toString());
        mRequestCall = apiEndPoint.medicinePredictiveApiCall(map);
        mRequestCall.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                hideProgressBar(mContext,pbLoader);
                // A missing response, body, payload or list is treated as no matches and publishes
                // an empty list.
                if(response != null && response.body() != null && response.body().payload != null
                        && response.body().payload.predictedMedicineList != null){
                    HttpResponse httpResponse = response.body();
                    listener.predictionList(httpResponse.payload.predictedMedicineList);
                } else {
                    listener.predictionList(new ArrayList<Medicine>());
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                // A cancelled call returns without hiding the bar. Hiding it here would hide the
                // bar that the replacing request has just shown.
                if(call.isCanceled()){
                    return;
                }
                t.printStackTrace();
                hideProgressBar(mContext,pbLoader);
                // Socket errors publish nothing, so the current suggestions stay. Any other
                // failure publishes an empty list.
                if(!(t instanceof SocketException)){
                    listener.predictionList(new ArrayList<Medicine>());
                }
            }
        });
    }

    /**
     * Posts the change to the UI thread, so it works whichever thread the callback runs on. The
     * context is cast to Activity for this.
     */
    private void hideProgressBar(final Context mContext, final ProgressBar pbLoader){
        if(mContext != null && pbLoader != null){
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pbLoader.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    private void showProgressBar(final Context mContext, final ProgressBar pbLoader){
        if(mContext != null && pbLoader != null){
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pbLoader.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
