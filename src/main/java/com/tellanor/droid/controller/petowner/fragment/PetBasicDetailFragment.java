/*
 * Collects a pet's basic details (name, birth date, type, breed, gender, weight and
 * neutered/spayed state) inside AddPetHostActivity, then either creates the pet or updates an
 * existing one. onCreateView binds the views and listeners, and takes the logged owner, the pet
 * being edited and the pet types from the host. It then fills the spinners and, when a pet is
 * held, prefills the fields from it. The save button runs validateInputFields and then sends a
 * multipart Retrofit request: an insert when no pet is held, otherwise an update. On success the
 * returned pet goes back to the host and its pager moves to page 1. The chosen breed lives in
 * mSelectedPetBreed, which is cleared on every breed text change and on every type change, and is
 * found again by name during validation.
 */
package com.tellanor.droid.controller.petowner.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.petowner.AddPetHostActivity;
import com.tellanor.droid.controller.vet.adapter.PetBreedAdapter;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetBreed;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.PetType;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ViewBinder, whose getViewReferences and setListenerOnViews are called in that order
 * from onCreateView, and handles clicks for the views registered in setListenerOnViews.
 */
public class PetBasicDetailFragment extends Fragment implements ViewBinder, View.OnClickListener
{
    private final String                TAG             = PetBasicDetailFragment.class.getSimpleName();
    private View                        mInflatedView;
    private Context                     mContext;
    private ProgressDialog              mProgressDialog;
    private AddPetHostActivity          mHostActivity;
    /**
     * Null while creating a pet. Otherwise it holds the pet being edited, and it is replaced by
     * the server's copy after a successful save.
     */
    private Pet                         mPet;
    private PetOwner                    mPetOwner;
    private EditText                    editPetDob, editName, editWeight;
    private Spinner                     spnGender, spnPetType;
    /**
     * Index 0 is a placeholder and the host's types follow it, so an index here equals the same
     * position in spnPetType.
     */
    private ArrayList<PetType>          mPetTypeList;
    /**
     * Index 0 is the "Enter Gender" placeholder; "Male" and "Female" follow at positions 1 and 2.
     */
    private ArrayList<String>           mGenderList;
    private PetBreedAdapter             mBreedAdapter;
    private AutoCompleteTextView        actPetBreed;
    private RadioGroup                  rgNeutered;
    private Button                      btnNext;
    private RelativeLayout              rlGender, rlPetType, rlPetBreedType;
    /**
     * The breed whose breedId is sent on save; null means the breed text has not been matched to a
     * known breed of the selected type.
     */
    private PetBreed                    mSelectedPetBreed;
    private ArrayList<PetBreed> 		mPetBreedList;
    private LinearLayout                llContent;
    private TextView                    txtDobRequiredMark;
    private TextView                    txtWeightRequiredMark;

    /**
     * The text watcher clears mSelectedPetBreed on every text change, so this listener is where a
     * pick from the dropdown sets it; typed text is matched by name later in validateInputFields.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            mSelectedPetBreed = mBreedAdapter.getItem(position);
            AppLogger.debug(TAG, false, "Selected breed name => " + mSelectedPetBreed.breedName);
        }
    };


    /**
     * The host must be an AddPetHostActivity; the cast throws ClassCastException for any other
     * context.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mContext = context;
        // Kept for the host's shared state (mLoggedPetOwner, mPet, mPetTypeList, mCallingActivity)
        // and for keyboard, pager and fragment manager access.
        mHostActivity = (AddPetHostActivity) context;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreate() method");
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreateView() method");

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        mInflatedView = LayoutInflater.from(mContext).inflate(R.layout.fragment_add_pet_basic_detail, container, false);

        // Must run first, since the listener setup and everything after it use the view fields
        // assigned here.
        getViewReferences();
        setListenerOnViews();

        // The lists are built fresh on each view creation, so setSpinnerData, which only appends,
        // never adds its placeholders twice.
        mPetTypeList = new ArrayList<>();
        mGenderList = new ArrayList<>();
        mPetBreedList = new ArrayList<>();
        mPetOwner = mHostActivity.mLoggedPetOwner;
        mPet = mHostActivity.mPet; // holding Pet object while editing(not on creating)

        // Must come before setPetDetail, which looks up the pet's type and gender by index in the
        // lists filled here.
        setSpinnerData();
        if (mPet != null)
        {
            setPetDetail(mPet);
        }

        // Marks date of birth and weight as required when the calling activity's name contains
        // "MMPetListActivity"; validateInputFields enforces the same condition.
        if (mHostActivity != null && mHostActivity.mCallingActivity != null && mHostActivity.mCallingActivity.contains("MMPetListActivity"))
        {
            txtWeightRequiredMark.setVisibility(View.VISIBLE);
            txtDobRequiredMark.setVisibility(View.VISIBLE);
        }

        return mInflatedView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onActivityCreated() method");
    }


    @Override
    public void onStart()
    {
        super.onStart();
        AppLogger.error(TAG, false, "Inside onStart() method.");
    }


    @Override
    public void onResume()
    {
        super.onResume();
        AppLogger.error(TAG, false, "Inside onResume() method.");
    }


    @Override
    public void onPause()
    {
        super.onPause();
        AppLogger.error(TAG, false, "Inside onPause() method.");
    }


    @Override
    public void onStop()
    {
        super.onStop();
        AppLogger.error(TAG, false, "Inside onStop() method.");
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    
    @Override
    public void getViewReferences()
    {
        // Every lookup goes through mInflatedView, so this is only valid after onCreateView has
        // inflated it.
        editPetDob = (EditText) mInflatedView.findViewById(R.id.editPetDateOfBirth);
        editName = (EditText) mInflatedView.findViewById(R.id.editPetName);
        editWeight = (EditText) mInflatedView.findViewById(R.id.editPetWeight);
        spnGender = (Spinner) mInflatedView.findViewById(R.id.spnGender);
        actPetBreed = (AutoCompleteTextView) mInflatedView.findViewById(R.id.actPetBreed);
        spnPetType = (Spinner) mInflatedView.findViewById(R.id.spnPetType);
        rgNeutered = (RadioGroup) mInflatedView.findViewById(R.id.rgNeuteredSpayed);
        btnNext = (Button) mInflatedView.findViewById(R.id.btnSavePet);

        rlGender = (RelativeLayout) mInflatedView.findViewById(R.id.rlGender);
        rlPetType = (RelativeLayout) mInflatedView.findViewById(R.id.rlPetType);
        rlPetBreedType = (RelativeLayout) mInflatedView.findViewById(R.id.rlPetBreedType);

        llContent = (LinearLayout) mInflatedView.findViewById(R.id.content_add_pet);

        txtDobRequiredMark = (TextView) mInflatedView.findViewById(R.id.txtDobMandatoryMark);
        txtWeightRequiredMark = (TextView) mInflatedView.findViewById(R.id.txtWeightMandatoryMark);
    }


    @Override
    public void setListenerOnViews()
    {
        editPetDob.setOnClickListener(this);
        rlPetBreedType.setOnClickListener(this);
        rlPetType.setOnClickListener(this);
        rlGender.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        llContent.setOnClickListener(this);

        // The filters run in array order, and each one receives the output of the filter before
        // it.
        editWeight.setFilters(new InputFilter[]
                { new InputFilter.LengthFilter(5), new DigitsKeyListener(false, true)
        {
            // With three digits before the point and one after it, the largest accepted value is
            // "999.9".
            int beforeDecimal = 3, afterDecimal = 1, totalLength = 5;


            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // Builds the text as it would read after the edit. For example, dest "12" with the
                // caret at 2 and source "3" gives "123".
                String temp = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());

                int decimalIndex = temp.indexOf(".");
                // For example, "1234" has no point and a length of 4, which is more than 3, so the
                // replaced span (empty for a plain insertion) is returned and the keystroke is
                // dropped.
                if ((decimalIndex == -1 ? temp.length() : decimalIndex) > beforeDecimal) {
                    return dest.subSequence(dstart, dend);
                }
                // When there is no '.', decimalIndex is -1 and this keeps the whole text, but the
                // result is then used only under the decimalIndex != -1 check below.
                temp = temp.substring(decimalIndex + 1);

                // Rejects the keystroke by returning the replaced span unchanged when more than
                // three digits would stand before the point, or when a '.' is already present, the
                // insertion point lies after it, and more than one digit would follow it. The check
                // puts the new input in place of the replaced span, so "12.3" plus "4" is seen as
                // "12.34", with two digits after the point, and is refused.
                // Any other input goes to DigitsKeyListener, which allows only unsigned digits and
                // one decimal point. LengthFilter runs first and caps the field at five
                // characters, such as "123.4".
                return decimalIndex != -1 && dstart > decimalIndex && temp.length() > afterDecimal ? dest.subSequence(dstart, dend) : super.filter(source, start, end, dest, dstart, dend);
            }
        } });

        // Registers the breed listener declared above.
        actPetBreed.setOnItemClickListener(mAutocompleteClickListener); // stores the breed picked from the suggestions

        // Each type change rebuilds the breed suggestions from that type's breeds list. A type
        // with a null breeds list, such as the placeholder, gets an empty adapter.
        spnPetType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l)
            {
                if (mPetTypeList.get(position).breeds != null)
                {
                    mBreedAdapter = new PetBreedAdapter(mContext, mPetTypeList.get(position).breeds);
                }
                else
                {
                    mBreedAdapter = new PetBreedAdapter(mContext, new ArrayList<PetBreed>());
                }

                // Set the adapter
                actPetBreed.setAdapter(mBreedAdapter);
                actPetBreed.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.margin_5));

                AppLogger.debug(TAG, false, "Text is null inside on selection listener");
                actPetBreed.setText(""); // must reset in order to remove old selecting state
                // Cleared so that a breed from the previous type can never be sent with the newly
                // chosen type.
                mSelectedPetBreed = null;
            }


            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Consumes the touch and shows a popup on the breed field until a pet type is chosen
        View.OnTouchListener touchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                boolean bool = false;
                // Only the finger-up event is checked. Returning true then keeps the field from
                // handling that release while the type spinner is still on placeholder position 0.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    if (spnPetType.getSelectedItemPosition() == 0)
                    {
                        bool = true;
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.please_choose_pet_type_first), "", 0);
                    }
                }
                return bool;
            }
        };

        actPetBreed.setOnTouchListener(touchListener);
        actPetBreed.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                
            }

            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // This also fires for setText calls made in code, so a breed assigned just before
                // such a call is cleared again. validateInputFields restores it by matching the
                // text against the selected type's breeds.
                mSelectedPetBreed = null;
            }

            
            @Override
            public void afterTextChanged(Editable s)
            {
            	
            }
        });
    }

    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // A tap on the background hides the soft keyboard.
            case R.id.content_add_pet:
                mHostActivity.hideSoftKeyboard(mContext);
                break;

            // The surrounding layouts forward taps to their spinners, so tapping anywhere in the
            // row opens the list.
            case R.id.rlPetType:
                spnPetType.performClick();
                break;

            case R.id.rlGender:
                spnGender.performClick();
                break;

            case R.id.editPetDateOfBirth:
                // An empty field opens the picker at today's date. Otherwise the picker opens at
                // the date already shown.
                if (editPetDob.getText().toString().trim().length() == 0)
                {
                    openDatePickerDialog(editPetDob, Calendar.getInstance());
                }
                else
                {
                    try
                    {
                        // Parses text such as "05 Mar 2020". If parsing fails, the exception is
                        // caught and no picker opens.
                        SimpleDateFormat reqFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(reqFormat.parse(editPetDob.getText().toString().trim()));
                        openDatePickerDialog(editPetDob, calendar);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.btnSavePet:
                // Validation can also set mSelectedPetBreed by matching typed text, and it returns
                // true only when mSelectedPetBreed is non-null. That guarantees the breedId
                // dereferences below.
                if (validateInputFields())
                {
                    mHostActivity.hideSoftKeyboard(mContext);

                    if (mPet != null)
                    {
                        // An empty date, or one shown as the double-dash string, is sent as "";
                        // any other date is converted with
                        // CommonUtils.convertDateIntoyyyyMMddFormat. Weight is treated the same
                        // way on the next line.
                        String dob = (!editPetDob.getText().toString().trim().isEmpty() && !editPetDob.getText().toString().trim().equals(getString(R.string.double_dash))) ? CommonUtils.convertDateIntoyyyyMMddFormat(editPetDob.getText().toString().trim()) : "";
                        String weight = (!editWeight.getText().toString().trim().isEmpty() && !editWeight.getText().toString().trim().equals(getString(R.string.double_dash))) ? editWeight.getText().toString().trim() : "";

                        // Gender is lower-cased, so "Male" becomes "male". The first radio button
                        // sends "1" and any other child sends "0". With no button checked the id
                        // is -1, findViewById returns null, indexOfChild gives -1, and "0" is
                        // sent.
                        updatePetBasicDetails(String.valueOf(mPet.petId), editName.getText().toString().trim(), dob, ((PetType) spnPetType.getSelectedItem()).typeId,
                                mSelectedPetBreed.breedId, ((String) spnGender.getSelectedItem()).toLowerCase(Locale.US),
                                weight, rgNeutered.indexOfChild(mInflatedView.findViewById(rgNeutered.getCheckedRadioButtonId())) == 0 ? "1" : "0");
                    }
                    else
                    {
                        // The create path applies no double-dash check to weight and passes null
                        // for both the image path and the vet id.
                        insertPetIntoRemoteDb(mPetOwner.id, editName.getText().toString().trim(), (editPetDob.getText().toString().trim().isEmpty() ? "" : CommonUtils.convertDateIntoyyyyMMddFormat(editPetDob.getText().toString().trim())),
                                ((PetType) spnPetType.getSelectedItem()).typeId, mSelectedPetBreed.breedId, ((String) spnGender.getSelectedItem()).toLowerCase(Locale.US),
                                editWeight.getText().toString().trim(),
                                rgNeutered.indexOfChild(mInflatedView.findViewById(rgNeutered.getCheckedRadioButtonId())) == 0 ? "1" : "0", null, null);
                    }
                }
                break;
        }
    }


    /**
     * Set the data to respective fields if pet object is not null
     *
     * @param pet holds the object of {@link Pet}
     */
    private void setPetDetail(Pet pet)
    {
        if (pet != null)
        {
            editName.setText(pet.name);
            editName.setSelection(pet.name.trim().length());

            // A probe object carrying only the type name. indexOf finds a match only if
            // PetType.equals compares typeName; otherwise petIndex stays -1 and the spinner keeps
            // the placeholder.
            PetType petType = new PetType();
            petType.typeName = pet.petType;
            final int petIndex = mPetTypeList.indexOf(petType);
            if (petIndex != -1)
            {
                spnPetType.setSelection(petIndex);
            }

            PetBreed petBreed = new PetBreed();
            petBreed.breedName = pet.breedName;
            // -1 when the type was not found or that type has no breeds list, in which case the
            // breed field stays empty.
            final int breedIndex = (petIndex != -1 && mPetTypeList.get(petIndex).breeds != null) ? mPetTypeList.get(petIndex).breeds.indexOf(petBreed) : -1;
            // setSelection on the type spinner leads to the type listener, which blanks the breed
            // text and clears mSelectedPetBreed. The breed is therefore filled in a post 200 ms
            // later so that it follows that reset.
            actPetBreed.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (breedIndex != -1)
                    {
                        mSelectedPetBreed = mPetTypeList.get(petIndex).breeds.get(breedIndex);
                        actPetBreed.setText(mSelectedPetBreed.breedName);
                    }
                }
            }, 200);

            // The stored gender is capitalized to match the list entries, so "male" selects "Male"
            // at position 1.
            spnGender.setSelection(mGenderList.indexOf(CommonUtils.capitalizeWordFirstLetter(pet.gender).trim()));

            // "0.00" means no weight. Any other value is shown with one decimal, the same
            // precision the input filter allows, so "12.50" becomes "12.5".
            if (!pet.weight.equalsIgnoreCase("0.00"))
            {
                editWeight.setText(String.format(Locale.US, "%.1f", Double.valueOf(pet.weight)));
            }

            // "0" checks the second button (index 1) and any other value checks the first. This
            // mirrors the save mapping, where index 0 sends "1".
            RadioButton radioButton = (RadioButton) rgNeutered.getChildAt(pet.neuteredSpayed.equals("0") ? 1 : 0);
            radioButton.setChecked(true);

            // "0000-00-00" means no birth date, so the field is left empty.
            if (!pet.dateOfBirth.equalsIgnoreCase("0000-00-00"))
            {
                editPetDob.setText(CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(pet.dateOfBirth));
            }
        }
    }


    /**
     * Call the Date picker dialog.
     */
    private void openDatePickerDialog(final EditText editText, Calendar calendar)
    {
        // Used only as the upper limit, so no date after today can be picked.
        Calendar now = Calendar.getInstance();
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth)
            {
                // monthOfYear is zero-based, so 5 March 2020 arrives as (2020, 2, 5) and is passed
                // on as "5-3-2020".
                editText.setText(CommonUtils.convertDateIntoddMMMyyyyFormat(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        dpd.setMaxDate(now);
        dpd.show(mHostActivity.getFragmentManager(), "Datepickerdialog");
    }


    /**
     * Set the data to the different spinners.
     */
    private void setSpinnerData()
    {
        // Index 0 of each list is a placeholder. The adapter hides it in the dropdown, and
        // validation treats a selection at position 0 as nothing chosen.
        mGenderList.add("Enter Gender");
        mGenderList.add("Male");
        mGenderList.add("Female");

        PetType petTypePlaceHolder = new PetType();
        petTypePlaceHolder.typeId = "0";
        petTypePlaceHolder.typeName = getString(R.string.enter_pet_type);
        mPetTypeList.add(petTypePlaceHolder);

        // This placeholder goes only into mPetBreedList. The breed field's suggestions come from
        // PetBreedAdapter, which the type listener builds.
        PetBreed placeHolderType = new PetBreed();
        placeHolderType.breedId = "0";
        placeHolderType.breedName = getString(R.string.enter_pet_breed);
        mPetBreedList.add(placeHolderType);

        // Appended after the placeholder, so a host type at index n appears at spinner position n
        // + 1.
        mPetTypeList.addAll(mHostActivity.mPetTypeList);

        setSpinnerAdapter(mContext, spnPetType, mPetTypeList);
        setSpinnerAdapter(mContext, spnGender, mGenderList);
    }


    /**
     * Check whether all input field are validate or not.
     *
     * @return true if all input fields are validated else false
     */
    private boolean validateInputFields()
    {
        // Counts failures. The chain below is a single if/else-if, so at most one alert is shown
        // per save.
        int counter = 0;

        // Resolves a breed that was typed rather than picked, by matching the trimmed text against
        // the selected type's breeds. This depends on PetBreed.equals comparing breedName.
        if (spnPetType.getSelectedItemPosition() != 0 && actPetBreed.getText().toString().trim().length() != 0 && mSelectedPetBreed == null)
        {
            ArrayList<PetBreed> breeds = mPetTypeList.get(spnPetType.getSelectedItemPosition()).breeds;

            PetBreed dummyBreed = new PetBreed();
            dummyBreed.breedName = actPetBreed.getText().toString().trim();
            int index = breeds != null ? breeds.indexOf(dummyBreed) : -1;
            if (index != -1)
            {
                mSelectedPetBreed = breeds.get(index);
            }
        }

        // Checks run in this order: name, type, unknown breed text, gender, then date of birth and
        // weight. Only the first failure is reported.
        if (editName.getText().toString().trim().length() == 0)
        {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_write_pet_name), "", 0);
            counter++;
        }
        else if (spnPetType.getSelectedItemPosition() == 0)
        {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_select_pet_type), "", 0);
            counter++;
        }

        // If the typed pet breed is not in the list
        else if (actPetBreed.getText().toString().trim().length() != 0 && mSelectedPetBreed == null)
        {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pet_breed_does_not_exist), "", 0);
            counter++;
        }
        else if (mSelectedPetBreed != null && actPetBreed.getText().toString().trim().length() != 0)
        {
            if (spnGender.getSelectedItemPosition() == 0)
            {
                CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_specify_pet_gender), "", 0);
                counter++;
            }
            else if (mHostActivity != null && mHostActivity.mCallingActivity != null && mHostActivity.mCallingActivity.contains("MMPetListActivity"))
            {
                // Date of birth and weight are also required when opened from MMPetListActivity
                if (editPetDob.getText().toString().trim().length() == 0)
                {
                    counter++;
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.please_specify_dob), "", 0);
                }
                else if (editWeight.getText().toString().trim().length() == 0)
                {
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_enter_pet_weight), "", 0);
                    counter++;
                }
            }
        }
        else
        {
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_select_pet_breed), "", 0);
            counter++;
        }
        return counter == 0;
    }


    /**
     * insert the pet detail into remote database with all input detail provided by the pet owner.
     */
    private void insertPetIntoRemoteDb(final String petOwnerId, final String name, final String dob, final String typeId, final String breedId, final String gender,
                                       final String weight, final String spayed, final String capturedImageUrl, final String vetId)
    {
        // The image part is added only when a path is given. onClick passes null, so no image is
        // sent from this screen.
        MultipartBody.Part body = null;
        if (capturedImageUrl != null)
        {
            File file = new File(capturedImageUrl);

            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);
        }

        // Each form value becomes a separate multipart part with the same media type. A null value
        // would fail here, so the callers pass "" for missing optional fields.
        RequestBody ownerId   = RequestBody.create(MediaType.parse("multipart/form-data"), petOwnerId);
        RequestBody petName   = RequestBody.create(MediaType.parse("multipart/form-data"), name);
        RequestBody petDob    = RequestBody.create(MediaType.parse("multipart/form-data"), dob);
        RequestBody petTypeId = RequestBody.create(MediaType.parse("multipart/form-data"), typeId);
        RequestBody petBreedId = RequestBody.create(MediaType.parse("multipart/form-data"), breedId);
        RequestBody petWeight = RequestBody.create(MediaType.parse("multipart/form-data"), weight);
        RequestBody petSpayed = RequestBody.create(MediaType.parse("multipart/form-data"), spayed);
        RequestBody petGender = RequestBody.create(MediaType.parse("multipart/form-data"), gender);
        // The logged user's type is read from AppPrefManager and sent with the pet.
        RequestBody createdByVet = RequestBody.create(MediaType.parse("multipart/form-data"), AppPrefManager.getInstance(mContext).getLoggedUserType().getType());
        RequestBody vId = RequestBody.create(MediaType.parse("multipart/form-data"), (vetId != null ? vetId : ""));

        // enqueue runs the request in the background. Retrofit on Android then delivers onResponse
        // or onFailure on the main thread.
        Call<HttpResponse> call = RestClient.getInstance().create(ApiEndPoint.class).addPetApiCall(ownerId, petName, petDob, petTypeId, petBreedId, petWeight, petSpayed, petGender, createdByVet, vId, body);
        call.enqueue(new Callback<HttpResponse>()
        {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response)
            {
                CommonUtils.hideProgressDialog(mProgressDialog);

                try
                {
                    // A non-2xx reply has a null body. The resulting NullPointerException lands in
                    // the catch block, as does any other exception here, and shows the
                    // server-unreachable message.
                    if (response.body().success)
                    {
                        Payload payload = response.body().payload;

                        // If the payload has no pet, the earlier mPet (null on this path) is
                        // passed to the host.
                        if (payload.pet != null)
                        {
                            mPet = payload.pet;
                        }

                        mHostActivity.setPetObject(mPet);
                        mHostActivity.hideSoftKeyboard(mContext);
                        // The pager moves to page 1, and onPageSelected is also called directly on
                        // the host.
                        mHostActivity.getAddPetPager().setCurrentItem(1, true);
                        mHostActivity.onPageSelected(1);
                    }
                    else
                    {
                        CommonUtils.showAlertMessage(mContext, null, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                }
                catch (Exception e)
                {
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener()
                    {
                        @Override
                        public void onOkClickListener(int reqCode) {}
                    }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }


            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t)
            {
                CommonUtils.hideProgressDialog(mProgressDialog);

                // Only connection, timeout and socket failures on a call that was not canceled get
                // the retry popup. Any other failure just closes the progress dialog.
                if (!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException))
                {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener()
                    {
                        @Override
                        public void onOkClickListener(int reqCode)
                        {

                        }


                        @Override
                        public void onRetryClickListener(int reqCode)
                        {
                            // Retry sends a new request with the same arguments, and therefore
                            // creates a new progress dialog.
                            insertPetIntoRemoteDb(petOwnerId, name, dob, typeId, breedId, gender, weight, spayed, capturedImageUrl, vetId);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
            }
        });

        // Created after enqueue. The callback runs on the main thread only after this method
        // returns, so mProgressDialog is already set when the callback hides it.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }


    /**
     * update the pet detail into remote database with all input detail provided by the pet owner.
     */
    private void updatePetBasicDetails(final String petId, final String name, final String dob, final String typeId, final String breedId, final String gender,
                                       final String weight, final String spayed)
    {
        RequestBody petid        = RequestBody.create(MediaType.parse("multipart/form-data"), petId);
        // The fixed value "basic_details" is sent as the action type part along with the fields.
        RequestBody actionType   = RequestBody.create(MediaType.parse("multipart/form-data"), "basic_details");
        RequestBody petName      = RequestBody.create(MediaType.parse("multipart/form-data"), name);
        RequestBody petDob       = RequestBody.create(MediaType.parse("multipart/form-data"), dob);
        RequestBody petTypeId    = RequestBody.create(MediaType.parse("multipart/form-data"), typeId);
        RequestBody petBreedId   = RequestBody.create(MediaType.parse("multipart/form-data"), breedId);
        RequestBody petWeight    = RequestBody.create(MediaType.parse("multipart/form-data"), weight);
        RequestBody petSpayed    = RequestBody.create(MediaType.parse("multipart/form-data"), spayed);
        RequestBody petGender    = RequestBody.create(MediaType.parse("multipart/form-data"), gender);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);

        Call<HttpResponse> call = apiService.updatePetBasicDetailApiCall(petid, actionType, petName, petDob, petTypeId, petBreedId, petWeight, petSpayed, petGender);
        call.enqueue(new Callback<HttpResponse>()
        {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response)
            {
                CommonUtils.hideProgressDialog(mProgressDialog);

                try
                {
                    if (response.body().success)
                    {
                        Payload payload = response.body().payload;

                        // Unlike the insert path, the update reply carries a pets list, and its
                        // first element becomes mPet. An empty or missing list keeps the pet being
                        // edited.
                        if (payload.pets != null && payload.pets.size() != 0)
                        {
                            mPet = payload.pets.get(0);
                        }

                        // The same hand-off as after an insert: the pet goes to the host and the
                        // pager moves to page 1.
                        mHostActivity.setPetObject(mPet);
                        mHostActivity.hideSoftKeyboard(mContext);
                        mHostActivity.getAddPetPager().setCurrentItem(1, true);
                        mHostActivity.onPageSelected(1);
                    }
                    else
                    {
                        CommonUtils.showAlertMessage(mContext, null, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                }
                catch (Exception e)
                {
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener()
                    {
                        @Override
                        public void onOkClickListener(int reqCode)
                        {
                        }
                    }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }


            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t)
            {
                CommonUtils.hideProgressDialog(mProgressDialog);

                // The same failure rule as in insertPetIntoRemoteDb, with the retry resending the
                // update.
                if (!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException))
                {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener()
                    {
                        @Override
                        public void onOkClickListener(int reqCode)
                        {
                        }


                        @Override
                        public void onRetryClickListener(int reqCode)
                        {
                            updatePetBasicDetails(petId, name, dob, typeId, breedId, gender, weight, spayed);
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
            }
        });

        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }


    /**
     * To set the adapter to the {@link Spinner}
     */
    private void setSpinnerAdapter(Context context, Spinner spinnerView, final ArrayList dataSource)
    {
        // Read once and captured by the adapter for the text size in getView.
        final Resources resources = context.getResources();
        ArrayAdapter adapter = new ArrayAdapter(mContext, android.R.layout.simple_spinner_item, dataSource)
        {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                /**
                 * Hiding first item from the list.
                 */
                View v;
                // Position 0 becomes a zero-height, GONE TextView, so the placeholder never shows
                // in the dropdown but remains the spinner's initial selection.
                if (position == 0)
                {
                    TextView tv = new TextView(mContext);
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }
                else
                {
                    // convertView is not passed, so the hidden zero-height placeholder view can
                    // never be recycled into a visible row.
                    v = super.getDropDownView(position, null, parent);
                }

                if (v instanceof TextView)
                {
                    TextView txtView = ((TextView) v);
                    txtView.setGravity(Gravity.CENTER);

                    // The text is set from typeName or breedName rather than from the adapter's
                    // default text, which relies on toString.
                    Object object = dataSource.get(position);
                    if (object instanceof PetType) // prevent 'ClassCastException'
                    {
                        PetType petType = (PetType) object;
                        txtView.setText(petType.typeName);
                    }
                    else if (object instanceof PetBreed) // prevent 'ClassCastException'
                    {
                        PetBreed breed = (PetBreed) object;
                        txtView.setText(breed.breedName);
                    }
                    else if (object instanceof String)
                    {
                        txtView.setText((String) object);
                    }
                }
                // Turns off the dropdown list's vertical scroll bar each time a row is built.
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }


            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Styles the closed spinner's selected item: transparent background, white text, a
                // size read in pixels from the dimension resource, and no padding.
                TextView tv = (TextView) super.getView(position, convertView, parent);

                /* ListView items TextView styling */
                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(Color.parseColor("#FFFFFF"));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.spinner_text_size));
                tv.setPadding(0, 0, 0, 0);

                // The same type checks as the dropdown, so the closed spinner shows the type name,
                // the breed name or the plain string.
                Object object = dataSource.get(position);
                if (object instanceof PetType) // prevent 'ClassCastException'
                {
                    PetType petType = (PetType) object;
                    tv.setText(petType.typeName);
                }
                else if (object instanceof PetBreed) // prevent 'ClassCastException'
                {
                    PetBreed breed = (PetBreed) object;
                    tv.setText(breed.breedName);
                }
                else if (object instanceof String) // prevent 'ClassCastException'
                {
                    tv.setText((String) object);
                }
                return tv;
            }
        };

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinnerView.setAdapter(adapter);
    }
}
