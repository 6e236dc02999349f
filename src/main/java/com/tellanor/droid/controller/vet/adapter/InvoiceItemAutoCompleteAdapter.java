/*
 * Supplies billing-item suggestions for an autocomplete field by querying the server on every
 * filter pass. The vet id and item type given to the constructor are sent with the typed text.
 * performFiltering, which the Android Filter runs on its worker thread, blocks on a synchronous
 * Retrofit call and returns the server's list. publishResults installs a non-empty list as the
 * data read by getCount, getItem and getView. An empty or missing result only invalidates the view
 * and keeps the previous list.
 */
package com.tellanor.droid.controller.vet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.pojo.BillingItem;
import com.tellanor.droid.utils.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;

public class InvoiceItemAutoCompleteAdapter extends ArrayAdapter<BillingItem> implements Filterable {

    private static final String TAG = "InvoiceItemAutoCompleteAdapter";

    private Context mContext;
    /**
     * Sent as the vet_id and type parameters on every lookup; both are fixed for the adapter's
     * lifetime.
     */
    private String mVetId;
    private String mType;
    /**
     * This stays null until the first non-empty result is published; getCount treats null as empty
     * and getView reads it directly.
     */
    private ArrayList<BillingItem> mResultList;

    public InvoiceItemAutoCompleteAdapter(Context context, String vet_id, String type) {
        // No backing list is passed to the superclass, so every row comes from mResultList.
        super(context, R.layout.row_vaccination_name);
        mVetId=vet_id;
        mType=type;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mResultList == null ? 0 : mResultList.size();
    }

    @Override
    public BillingItem getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row=convertView;
        if(convertView== null){
            row= LayoutInflater.from(mContext).inflate(R.layout.row_vaccination_name,null);
        }
        TextView txtInvoiceItem = row.findViewById(R.id.txtVaccinationName);
        txtInvoiceItem.setText(mResultList.get(position).name);
        return row;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<BillingItem> filterData = new ArrayList<>();
                if(constraint != null){
                    // A blocking network call. It runs here because performFiltering executes off
                    // the UI thread.
                    filterData = getAutocomplete(mVetId,mType,constraint);
                    filterResults.values = filterData;
                    // A null list from the server counts as zero matches.
                    if (filterData != null) {
                        filterResults.count = filterData.size();
                    } else {
                        filterResults.count = 0;
                    }
                }
                AppLogger.error(TAG,false,"Constraint"+constraint);
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                AppLogger.error(TAG,false,"Publish result => "+results.count);
                // Zero-count results leave mResultList unchanged and only mark the dropdown
                // invalid. These include a null constraint, an I/O failure and a null list from
                // the server.
                if (results != null && results.count > 0) {
                    AppLogger.error(TAG,false,"data set size => "+results.count);
                    mResultList = (ArrayList<BillingItem>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Values that are not BillingItem fall back to the Filter's default string
                // conversion.
                if (resultValue instanceof BillingItem) {
                    return ((BillingItem)resultValue).name;
                }
                else {
                    return super.convertResultToString(resultValue);
                }
            }
        };
        return filter;
    }

    private interface PredictiveListener {
        void onComplete(ArrayList<BillingItem> billingItemArrayList);
    }

    private ArrayList<BillingItem> getAutocomplete(String vet_id, String type, CharSequence str) {
        AppLogger.error(TAG,false,"Inside getAutocomplete() method");
        ArrayList<BillingItem> resultList=null;
        HttpResponse httpResponse;
        Call<HttpResponse> mRequestCall;
        // Query parameters are the vet id, the typed text under the key name, and the item type.
        HashMap<String,String> map=new HashMap<>();
        map.put("vet_id",vet_id);
        map.put("name",str.toString());
        map.put("type",type);
        ApiEndPoint apiService= RestClient.getInstance().create(ApiEndPoint.class);
        mRequestCall=apiService.predictiveBillingItemApi(map);
        try {
            // execute() runs the request on the calling thread, which is the filter's worker
            // thread, and waits for the body.
            httpResponse=mRequestCall.execute().body();
            resultList=httpResponse.payload.predictiveBillingItem;
        } catch (IOException e) {
            e.printStackTrace();
            resultList=new ArrayList<>();
        }
        return resultList;
    }
}
