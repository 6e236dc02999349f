/*
 * Backs an autocomplete list of deworming names with an in-memory filter. The constructor copies
 * the supplied names into a master list and an initially identical suggestion list. getCount,
 * getItem and getView read only the suggestion list, not the storage handed to the ArrayAdapter
 * superclass. Typing runs the filter, which matches the master list by case-insensitive substring.
 * On publish, the result becomes the new suggestion list and the view is refreshed.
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
import com.tellanor.droid.model.pojo.DewormingName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class DewormingNameAdapter extends ArrayAdapter<DewormingName> {

    private final String TAG = DewormingNameAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Master copy of every name. The filter always searches this list, so a narrowed result never
     * hides entries from a later, broader query.
     */
    private ArrayList<DewormingName> mDewormingList = new ArrayList<>();
    /**
     * What the dropdown currently shows. Each published filter result replaces it wholesale, and
     * after a blank query it becomes the master list object itself.
     */
    private ArrayList<DewormingName> mSuggestionList = new ArrayList<>();

    public DewormingNameAdapter(Context context, ArrayList<DewormingName> dewormingList) {
        super(context, R.layout.row_vaccination_name, dewormingList);
        mContext = context;
        this.mDewormingList.addAll(dewormingList);
        mSuggestionList.addAll(dewormingList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row=convertView;
        if(convertView== null){
            // Reuses the vaccination-name row layout, so the deworming name is written into that
            // layout's txtVaccinationName view.
            row= LayoutInflater.from(mContext).inflate(R.layout.row_vaccination_name,null);
        }
        final DewormingName dewormingList = getItem(position);
        TextView txtDewormingName = row.findViewById(R.id.txtVaccinationName);
        txtDewormingName.setText(dewormingList.name);

        return row;
    }

    @Override
    public int getCount(){return mSuggestionList != null ? mSuggestionList.size() : 0;}

    @Override
    public DewormingName getItem(int position) {
        return mSuggestionList.get(position);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Supplies the text placed in the input field when the user picks a suggestion.
                return ((DewormingName) resultValue).name;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null and count zero. publishResults then sets
                // the suggestion list to null, and getCount reports zero rows.
                if(constraint != null){
                    ArrayList<DewormingName> suggestions = filterDeworming(mDewormingList,constraint.toString());
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();

                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list is swapped before notifying. Both branches call notifyDataSetChanged,
                // so an empty result still redraws the dropdown.
                mSuggestionList = (ArrayList<DewormingName>) results.values;
                if(results != null && results.count > 0){
                    notifyDataSetChanged();
                }else{
                    notifyDataSetChanged();
                }
            }
        };
    }

    private ArrayList<DewormingName> filterDeworming(ArrayList<DewormingName> dewormingNameList, String data){

        // Whitespace-only input returns the master list object itself rather than a copy, so every
        // name is shown again.
        if(data.trim().length() != 0){
            ArrayList<DewormingName> nameArrayList = new ArrayList<>();
            Iterator<DewormingName> itr= dewormingNameList.iterator();
            // Both sides are lowercased with the default locale, so typing "PRA" matches any name
            // containing "pra" anywhere in it.
            String checkString = data.toLowerCase(Locale.getDefault());
            while(itr.hasNext()){
                DewormingName deworming = itr.next();
                if(deworming.name.toLowerCase(Locale.getDefault()).contains(checkString)){
                    nameArrayList.add(deworming);
                }
            }
            return nameArrayList;
        }else{
            return dewormingNameList;
        }
    }

}
