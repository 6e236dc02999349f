/*
 * Filters a fixed list of pet breeds in memory for an autocomplete field. The constructor copies
 * the breeds into a master list and a suggestion list. getCount, getItem and getView read only the
 * suggestion list, and each published filter result replaces it. Matching is a case-insensitive
 * substring test of each breed name against the master list. Blank input restores every breed.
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
import com.tellanor.droid.model.pojo.PetBreed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class PetBreedAdapter extends ArrayAdapter<PetBreed> {

    private final String TAG = PetBreedAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Master copy that every filter pass searches, so earlier narrowing never drops breeds from
     * later queries.
     */
    private ArrayList<PetBreed> mBreedList = new ArrayList<>();
    /**
     * The rows currently shown. After a blank query this becomes the same object as mBreedList.
     */
    private ArrayList<PetBreed> mSuggestionList = new ArrayList<>();

    public PetBreedAdapter(Context context, ArrayList<PetBreed> breedList) {
        super(context, R.layout.row_pet_breed, breedList);
        mContext = context;
        this.mBreedList.addAll(breedList);
        mSuggestionList.addAll(breedList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row=convertView;
        if(convertView== null){
            row= LayoutInflater.from(mContext).inflate(R.layout.row_pet_breed,null);
        }
        final PetBreed petBreed=getItem(position);
        TextView txtPetBreed=row.findViewById(R.id.txtPetBreed);
        txtPetBreed.setText(petBreed.breedName);

        return row;
    }
    @Override
    public int getCount(){return mSuggestionList != null ? mSuggestionList.size() : 0;}

    @Override
    public PetBreed getItem(int position) {
        return mSuggestionList.get(position);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Supplies the breed name as the text placed in the input when a suggestion is
                // chosen.
                return ((PetBreed) resultValue).breedName;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves values null, so publishResults sets mSuggestionList to
                // null and getCount falls back to zero.
                if(constraint != null){
                    ArrayList<PetBreed> suggestions = filterBreeds(mBreedList,constraint.toString());
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();

                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Assigned before notifying; both branches refresh identically, so an empty match
                // list still clears the dropdown.
                mSuggestionList = (ArrayList<PetBreed>) results.values;
                if(results != null && results.count > 0){
                    notifyDataSetChanged();
                }else{
                    notifyDataSetChanged();
                }
            }
        };
    }

    private ArrayList<PetBreed> filterBreeds(ArrayList<PetBreed> petBreeds, String data){

        // Whitespace-only input returns the master list object unchanged, so every breed
        // reappears.
        if(data.trim().length() != 0){
            ArrayList<PetBreed> breedArrayList = new ArrayList<>();
            Iterator<PetBreed> itr=petBreeds.iterator();
            // Lowercased with the default locale on both sides, so "LAB" matches a breed named
            // "Golden Labrador".
            String checkString = data.toLowerCase(Locale.getDefault());
            while(itr.hasNext()){
                PetBreed petBreed = itr.next();
                if(petBreed.breedName.toLowerCase(Locale.getDefault()).contains(checkString)){
                    breedArrayList.add(petBreed);
                }
            }
            return breedArrayList;
        }else{
            return petBreeds;
        }
    }
}
