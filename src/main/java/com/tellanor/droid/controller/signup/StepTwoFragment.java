/*
 * Second signup step: it collects a vet's qualifications, education, password and years of
 * experience and hands them to the hosting SignUpActivity. onAttach must run first, because
 * onCreateView reads the host's qualification list and logged vet. It uses them to build the token
 * field and, for an existing vet, to prefill and lock fields. The Next button runs
 * validateInputFields, which stops at the first failing check. Only when every check passes does
 * it copy the values into the host and move the host's pager to page 2. The experience spinner
 * hides its prompt row in the dropdown through a custom ArrayAdapter.
 */
package com.tellanor.droid.controller.signup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.vet.adapter.QualificationAdapter;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Qualification;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.view.QualAutocompleteTextView;

public class StepTwoFragment extends Fragment implements ViewBinder, TokenCompleteTextView.TokenListener<Qualification> {
    private final String TAG = StepTwoFragment.class.getSimpleName();
    /**
     * Size of the experience list: index 0 is the prompt, indexes 1 to 50 read as that many years,
     * and index 51 reads "50+ Years", giving 52 entries.
     */
    private static final int EXP_ARRAY_LENGTH = 52;

    private View mInflatedView;
    private QualAutocompleteTextView editQualification;
    private EditText editEducation;
    private EditText editPassword, editConfirmPass;
    private RelativeLayout rlExperience;
    private Spinner spnExperience;
    private Button btnNext;
    private Context mContext;
    /**
     * Rebuilt on every onCreateView; its index doubles as the year count when a vet's experience
     * is restored into the spinner.
     */
    private String[] mExperience;

    /**
     * Set in onAttach by casting the context; the fragment reads the qualification list and logged
     * vet from it and writes its results back into it.
     */
    private SignUpActivity mHostActivity;
    private QualificationAdapter mQualificationAdapter;

    /**
     * Registered on the qualification field in setListenerOnViews; it looks up the tapped
     * suggestion by its position in the adapter.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Qualification qualification = mQualificationAdapter.getItem(position);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The cast throws ClassCastException if this fragment is attached to any activity other
        // than SignUpActivity.
        mHostActivity = (SignUpActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreate() method");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onCreateView() method");
        // Inflates with the attach-time context and attachToRoot false, because the fragment
        // manager adds the returned view to the container itself.
        mInflatedView = LayoutInflater.from(mContext).inflate(R.layout.layout_signup_step_2, container, false);
        // View lookups must come before setListenerOnViews and the adapter setup below, since both
        // dereference these fields.
        getViewReferences();
        setListenerOnViews();
        mExperience = new String[EXP_ARRAY_LENGTH];

        // Example with length 52: i=0 gives the prompt string and i=1 gives "1 Year". i=2 to 50
        // give "2 Years" to "50 Years". For i=51, 51-1 is evaluated before the concatenation,
        // giving "50+ Years".
        for(int i = 0; i < EXP_ARRAY_LENGTH; i++){
            if(i == 0){
                mExperience[i] = getString(R.string.select_experience);
            }
            else if(i == 1){
                mExperience[i] = i+" Year";
            }
            else if(i == EXP_ARRAY_LENGTH-1){
                mExperience[i] = i - 1+"+ Years";
            }
            else{
                mExperience[i] = i+" Years";
            }
        }

        setSpinnerAdapter(mContext, spnExperience, mExperience);
        // Suggestions are drawn from the host's qualification list as it stands when this view is
        // created.
        mQualificationAdapter = new QualificationAdapter(mContext, mHostActivity.mQualificationList);
        editQualification.setAdapter(mQualificationAdapter);
        editQualification.setTokenListener(this);
        // The Delete click style lets a tapped token be removed, and allowDuplicates(false) stops
        // the same qualification being added twice.
        editQualification.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        editQualification.allowDuplicates(false);
        editQualification.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.margin_5));
        Vet vet = mHostActivity.mLoggedVet;
        // When the host holds a logged vet, its education, password and experience are restored.
        // Both password fields are made non-focusable and non-clickable so they cannot be edited.
        if(vet != null){
            editEducation.setText(vet.education);
            editPassword.setText(vet.password);
            editConfirmPass.setText(vet.password);

            editConfirmPass.setFocusable(false);
            editConfirmPass.setFocusableInTouchMode(false);
            editConfirmPass.setClickable(false);
            editConfirmPass.setLongClickable(false);

            editPassword.setFocusable(false);
            editPassword.setFocusableInTouchMode(false);
            editPassword.setClickable(false);
            editPassword.setLongClickable(false);

            // The experience string is parsed as a float and truncated. For example, "3.5" becomes
            // 3, which selects "3 Years", because indexes 1 to 50 equal the years shown.
            Integer exp = Float.valueOf(vet.experience).intValue();
            spnExperience.setSelection(exp);
            // Names and ids are both comma-separated and paired by position, and the constructor
            // takes the id first. For example, "BVSc,MVSc" with "3,7" yields tokens (3, BVSc) and
            // (7, MVSc). If there are fewer ids than names, the index error is caught and the
            // tokens added before it stay.
            try {
                String[] qual = vet.qualification.split(",");
                String[] qualId = vet.qualificationId.split(",");
                for(int i = 0; i < qual.length; i++){
                    Qualification qualification = new Qualification(qualId[i], qual[i]);
                    editQualification.addObject(qualification);
                }

            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

        return mInflatedView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.debug(TAG, false, "Inside onActivityCreated() method");
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLogger.error(TAG, false, "Inside onStart() method.");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.error(TAG, false, "Inside onResume() method.");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.error(TAG, false, "Inside onPause() method.");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLogger.error(TAG, false, "Inside onStop() method.");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void getViewReferences() {
        editQualification = (QualAutocompleteTextView) mInflatedView.findViewById(R.id.editDoctorQualification);
        editEducation = (EditText) mInflatedView.findViewById(R.id.editDoctorEducation);
        editPassword = (EditText) mInflatedView.findViewById(R.id.editPassword);
        editConfirmPass = (EditText) mInflatedView.findViewById(R.id.editReEnterPassword);
        rlExperience = (RelativeLayout) mInflatedView.findViewById(R.id.rlExperience);
        spnExperience = (Spinner) mInflatedView.findViewById(R.id.spnExperience);
        btnNext = (Button) mInflatedView.findViewById(R.id.btnNext);
    }

    @Override
    public void setListenerOnViews() {
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values reach the host only when every validation check passes; otherwise the
                // alert shown by validateInputFields is the only effect.
                if(validateInputFields()){
                    mHostActivity.hideSoftKeyboard(mContext);
                    // The qualification string is the raw text of the token field, while the
                    // structured tokens are passed separately through mSelectedQualifications
                    // below.
                    mHostActivity.setQualification(editQualification.getText().toString().trim());
                    mHostActivity.setEducation(editEducation.getText().toString().trim());
                    mHostActivity.setPassword(editPassword.getText().toString().trim());
                    mHostActivity.setExperience(spnExperience.getSelectedItem().toString());
                    // addAll appends the current tokens to the host's list without clearing it
                    // first.
                    mHostActivity.mSelectedQualifications.addAll(editQualification.getObjects());
                    // Moves to the third page with smooth scrolling and then notifies the host
                    // directly through onPageSelected(2).
                    mHostActivity.getSignUpPager().setCurrentItem(2, true);
                    mHostActivity.onPageSelected(2);
                }
            }
        });

        // Tapping anywhere on the experience row opens the spinner's dropdown.
        rlExperience.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spnExperience.performClick();
            }
        });

        editQualification.setOnItemClickListener(mAutocompleteClickListener);
    }

    /**
     * This method validate all input field of step 2
     * @return boolean value
     */
    private boolean validateInputFields(){
        // Checks run in a fixed order and only the first failing one shows an alert, so counter
        // ends at 0 or 1. The method returns true only when every check passed. Example: with
        // experience, tokens and education filled and password "abc", the length check 3 < 6 shows
        // the minimum-length alert.
        int counter = 0;
        if(spnExperience.getSelectedItemPosition() == 0){
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.exp_alert_msg), "", 0);
            counter++;
        }

        else if(editQualification.getText().toString().length() == 0){
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.add_qualification_msg), "", 0);
        }

        else if(editQualification.getObjects().size() == 0){
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_add_valid_qualification), "", 0);
        }
        else if(editEducation.getText().toString().trim().length() == 0){
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.add_education_alert), "", 0);
        }
        else if(editPassword.getText().toString().trim().length() == 0){
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.empty_password_msg), "", 0);
        }
        else if(editPassword.getText().toString().trim().length() < 6){
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pass_min_length), "", 0);
        }
        else if(editConfirmPass.getText().toString().trim().length() == 0){
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.confirm_pass_empty), "", 0);
            counter++;
        }
        else if(!editConfirmPass.getText().toString().trim().equals(editPassword.getText().toString().trim())) {
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.password_not_matched_msg), "", 0);
        }
        return counter == 0;
    }

    @Override
    public void onTokenAdded(Qualification token) {
        AppLogger.error(TAG, false, "Inside onTokenAdded() method");
    }

    @Override
    public void onTokenRemoved(Qualification token) {
        AppLogger.error(TAG, false, "Inside onTokenRemoved() method");
    }

    /**
     * The mContext parameter shadows the field, so the dropdown branch reaches the field through
     * StepTwoFragment.this.mContext.
     */
    private void setSpinnerAdapter(Context mContext, Spinner spinnerView, final String[] dataSource){
        final Resources resources = mContext.getResources();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, dataSource) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                // Position 0 holds the prompt, so the dropdown replaces it with a zero-height
                // TextView set to GONE that never appears as a choice. getView below still shows
                // the prompt in the closed spinner until a year is picked.
                if (position == 0) {
                    TextView tv = new TextView(StepTwoFragment.this.mContext);
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }
                else {
                    // Pass convertView as null to prevent reuse of special case views
                    v = super.getDropDownView(position, null, parent);
                }
                if (v instanceof TextView) {
                    TextView txtView = (TextView) v;
                    txtView.setText(dataSource[position]);
                    txtView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX,resources.getDimension(R.dimen.spinner_text_size));
                }
                parent.setVerticalScrollBarEnabled(true);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Closed-spinner view: white text on a transparent background, no padding, and the
                // same text size as the dropdown rows.
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(Color.parseColor("#FFFFFF"));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,resources.getDimension(R.dimen.spinner_text_size));
                tv.setPadding(0,0,0,0);
                tv.setText(dataSource[position]);

                return tv;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(adapter);

    }
}
