/*
 * Supplies qualification suggestions to an autocomplete-style view by filtering a fixed list by
 * name. The constructor fills mQualificationList with the full list and mSuggestionList with an
 * identical copy; the filter computes matches from the full list and publishResults swaps them in
 * as mSuggestionList. getCount, getItem and getView all read mSuggestionList, so the rows shown
 * follow the latest published result.
 */
package com.tellanor.droid.controller.vet.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.model.pojo.Qualification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class QualificationAdapter extends ArrayAdapter<Qualification> {

    private final String TAG = QualificationAdapter.class.getSimpleName();

    /**
     * Never changed after construction; each filter pass starts from this full list, so narrowing
     * does not compound across keystrokes.
     */
    private ArrayList<Qualification> mQualificationList = new ArrayList<>();
    private ArrayList<Qualification> mSuggestionList = new ArrayList<>();
    private Context mContext;

    public QualificationAdapter(Context context, ArrayList<Qualification> qualifications) {
        super(context, R.layout.row_qualification, qualifications);
        mContext = context;
        mQualificationList.addAll(qualifications);
        mSuggestionList.addAll(qualifications);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.row_qualification, null);
        }

        Qualification item = getItem(position);
        TextView txtName = (TextView) convertView.findViewById(R.id.txtQualification);
        txtName.setText(item.name);

        return convertView;
    }

    @Override
    public int getCount() {
        // A null constraint leaves results.values null, which publishResults stores here, so the
        // check reports zero rows.
        return null != mSuggestionList ? mSuggestionList.size() : 0;
    }

    @Override
    public Qualification getItem(int position) {
        return mSuggestionList.get(position);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The picked item's name is the text placed into the input field.
                return ((Qualification) resultValue).name;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Filter runs this on a worker thread and publishResults on the main thread.
                if (constraint != null) {
                    ArrayList<Qualification> filtered = filterBreeds(mQualificationList, constraint.toString());
                    filterResults.values = filtered;
                    filterResults.count = filtered.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Both branches redraw, so an empty result clears the shown suggestions.
                mSuggestionList = (ArrayList<Qualification>) results.values;
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetChanged();
                }
            }
        };
    }

    private ArrayList<Qualification> filterBreeds(ArrayList<Qualification> qualifications, String data) {
        // A whitespace-only query returns the full list object itself, so every qualification is
        // suggested.
        if (data.trim().length() == 0) {
            return qualifications;
        }

        final ArrayList<Qualification> filteredList = new ArrayList<>();
        Iterator<Qualification> itr = qualifications.iterator();
        // Query and names are both lower-cased with the default locale, making this a
        // case-insensitive substring test: "sur" matches "Surgery" and "BSc Surgery".
        String s = data.toLowerCase(Locale.getDefault());
        while (itr.hasNext()) {
            Qualification qualification = itr.next();
            if (qualification.name.toLowerCase(Locale.getDefault()).contains(s)) {
                filteredList.add(qualification);
            }
        }
        return filteredList;
    }
}
