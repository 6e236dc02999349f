/*
 * Supplies vaccination-name suggestions to an autocomplete-style view by filtering a fixed list of
 * vaccinations. The constructor fills mVaccinationList with the full list and mSuggestionList with
 * an identical copy; the filter builds matches from the full list and publishResults makes them
 * the new mSuggestionList. getCount, getItem and getView read only mSuggestionList, so the rows
 * shown track the most recent published result.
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
import com.tellanor.droid.model.vaccination.Vaccination;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class VaccinationNameAdapter extends ArrayAdapter<Vaccination> {

    private final String TAG = VaccinationNameAdapter.class.getSimpleName();

    /**
     * Left unchanged after construction, so every filter pass searches all vaccinations rather
     * than the previous matches.
     */
    private ArrayList<Vaccination> mVaccinationList = new ArrayList<>();
    private ArrayList<Vaccination> mSuggestionList = new ArrayList<>();
    private Context mContext;

    public VaccinationNameAdapter(Context context, ArrayList<Vaccination> vaccinations) {
        super(context, R.layout.row_vaccination_name, vaccinations);
        mContext = context;
        mVaccinationList.addAll(vaccinations);
        mSuggestionList.addAll(vaccinations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.row_vaccination_name, null);
        }

        Vaccination item = getItem(position);
        TextView txtName = (TextView) convertView
                .findViewById(R.id.txtVaccinationName);
        txtName.setText(item.name);

        return convertView;
    }

    @Override
    public int getCount() {
        // With a null constraint results.values stays null and is stored here by publishResults,
        // so the check yields zero rows.
        return null != mSuggestionList ? mSuggestionList.size() : 0;
    }

    @Override
    public Vaccination getItem(int position) {
        return mSuggestionList.get(position);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Puts the selected vaccination's name into the input field.
                return ((Vaccination) resultValue).name;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter calls this on a worker thread and delivers its result to publishResults
                // on the main thread.
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    ArrayList<Vaccination> matches = filterVaccination(mVaccinationList, constraint.toString());
                    filterResults.values = matches;
                    filterResults.count = matches.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list is redrawn on either branch, so zero matches empties the shown
                // suggestions.
                mSuggestionList = (ArrayList<Vaccination>) results.values;
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetChanged();
                }
            }
        };
    }

    private ArrayList<Vaccination> filterVaccination(ArrayList<Vaccination> vaccinations, String data) {
        // A whitespace-only query hands back the full list object itself, so all vaccinations are
        // suggested.
        if (data.trim().length() == 0) {
            return vaccinations;
        }

        final ArrayList<Vaccination> filteredList = new ArrayList<>();
        Iterator<Vaccination> itr = vaccinations.iterator();
        // Lower-casing both sides with the default locale makes this a case-insensitive substring
        // match: "rab" matches "Rabies" and "Anti-Rabies".
        String s = data.toLowerCase(Locale.getDefault());
        while (itr.hasNext()) {
            Vaccination vaccination = itr.next();
            if (vaccination.name.toLowerCase(Locale.getDefault()).contains(s)) {
                filteredList.add(vaccination);
            }
        }
        return filteredList;
    }
}
