/*
 * Runs the vet's screen for adding a pet to an owner or, when a Pet arrives in the intent, editing
 * that pet. On creation it loads all pet types with their breeds from the server. When they
 * arrive, the type spinner is rebuilt and, in edit mode, the form is filled from the pet. Choosing
 * a type swaps the breed autocomplete's adapter, and mSelectedPetBreed holds the chosen breed
 * until the breed text changes. Photos come from the camera or gallery and pass through
 * ImgCropActivity; they are uploaded at once when editing or sent with the new pet on save. Save
 * validates the form, then posts an insert or a basic-details update as multipart requests, all
 * sharing one mProgressDialog.
 */
package com.tellanor.droid.controller.vet;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.imgcrop.ImgCropActivity;
import com.tellanor.droid.controller.vet.adapter.PetBreedAdapter;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetBreed;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.pojo.PetType;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.PermissionManager;
import com.tellanor.droid.view.RoundedImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ViewBinder through getViewReferences and setListenerOnViews, which onCreate calls in
 * that order. It is also the single click listener for the form's views, dispatching on view id in
 * onClick.
 */
public class AddPetActivity extends BaseActivity implements ViewBinder, View.OnClickListener{

    private TextView txtAddPetTitle;
    private LinearLayout llContent;

    private RoundedImageView imgPetPic;
    private ProgressBar pbImageLoader;
    private TextView txtUpload;
    private RelativeLayout rlPetBreedType;
    private RelativeLayout rlPetType;

    /**
     * Owner the pet belongs to, read from the "pet_owner" extra. Its fields fill the header, its
     * id goes into the insert request, and it is handed back to PetListActivity after a successful
     * add.
     */
    private PetOwner mPetOwner;
    private RelativeLayout rlGender;
    private RelativeLayout rlBack;
    private RelativeLayout rlUploadPetPhoto;
    /**
     * The activity itself, set in onCreate and used by listeners and network callbacks for
     * dialogs, strings and resources.
     */
    private Context mContext;
    private final String TAG = AddPetActivity.class.getSimpleName();
    private EditText editName;
    private EditText editPetDob;
    private EditText editWeight;
    private Spinner spnGender;
    /**
     * Spinner entries: a placeholder at index 0, then "Male" and "Female". The selected entry is
     * lowercased when sent, and setPetDetail capitalizes the stored gender to find it here again.
     */
    private ArrayList<String> mGenderList;
    private Button btnSave;
    private AlertDialog mPermissionDialog;
    /**
     * Shared by all requests. Each request assigns its own dialog here after enqueueing, and its
     * callbacks hide whatever this field holds at that moment.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Pet types backing the type spinner. Index 0 always holds the placeholder added in
     * setSpinnerData and server types are appended after it, so a spinner position maps directly
     * onto this list.
     */
    private ArrayList<PetType> mPetTypeList;
    private Spinner spnPetType;
    private RadioGroup rgNeutered;

    private ArrayList<PetBreed> mPetBreedList;

    private TextView txtOwnerEmail;
    private TextView txtOwnerPhoneNo;
    private TextView txtOwnerName;
    private AutoCompleteTextView actPetBreed;
    /**
     * Breed the user has committed to, set by a dropdown pick or by name matching in
     * validateInputFields. Any change of the breed text, or any new pet type selection, sets it
     * back to null.
     */
    private PetBreed mSelectedPetBreed;
    /**
     * Adapter for the breed autocomplete, rebuilt on each type selection. The item click listener
     * reads the picked breed from it by position, so it must be the adapter of the current type.
     */
    private PetBreedAdapter mBreedAdapter;

    /**
     * Pet being edited, from the "pet" extra. Null means the screen adds a new pet. This choice
     * steers saving, the result returned on back, and whether a cropped photo is uploaded right
     * away.
     */
    private Pet mPet;

    /**
     * Local path of the photo to use: the camera output file, or the crop target for a gallery
     * pick. It is the file uploaded and later deleted after a successful upload.
     */
    private String mCapturedImageUrl;
    /**
     * Path held just before a camera capture starts. It is restored if the capture is cancelled,
     * so an earlier cropped photo stays selected.
     */
    private String mPreviousImageUrl;


    /**
     * Request codes for startActivityForResult, matched in onActivityResult. Camera and gallery
     * results both lead to a crop whose result returns under DP_CROPPED_IMAGE.
     */
    private final int PROFILE_CAMERA_IMAGE = 0;
    private final int PROFILE_GALLERY_IMAGE = 1;
    private final int DP_CROPPED_IMAGE = 121;

    /**
     * Reads the owner and optional pet, binds views and listeners, seeds the spinners with
     * placeholders and starts the type fetch. The form is filled for editing only when that fetch
     * succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pet);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContext = this;

        // Either extra may be missing; without "pet" mPet stays null and the screen works in add
        // mode.
        Intent intent = getIntent();
        if(intent != null ) {
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
            mPet = (Pet) intent.getSerializableExtra("pet");
        }

        // Views must be bound before listeners attach, and the three lists are created before
        // setSpinnerData fills them. The type spinner's listener reads mPetTypeList, but only once
        // an adapter is set and a selection is dispatched.
        getViewReferences();
        setListenerOnViews();

        mPetTypeList = new ArrayList<>();
        mGenderList = new ArrayList<>();
        mPetBreedList = new ArrayList<>();

        setSpinnerData();

        // The header shows the owner's email, the phone with the country code string in front, and
        // the name.
        if(mPetOwner != null){
            txtOwnerEmail.setText(mPetOwner.email);
            txtOwnerPhoneNo.setText(getString(R.string.country_code) + " " + mPetOwner.phoneNumber);
            txtOwnerName.setText(mPetOwner.name);
        }

        // Tints the image loading spinner white; setPetDetail shows and hides it around the load
        // of an existing pet photo.
        pbImageLoader.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);

    }

    @Override
    public void getViewReferences() {
        editPetDob = (EditText) findViewById(R.id.editPetDateOfBirth);

        editName = (EditText) findViewById(R.id.editPetName);
        editWeight = (EditText) findViewById(R.id.editPetWeight);
        spnGender = (Spinner)findViewById(R.id.spnGender);
        actPetBreed = (AutoCompleteTextView)findViewById(R.id.actPetBreed);
        spnPetType = (Spinner) findViewById(R.id.spnPetType);
        rgNeutered = (RadioGroup) findViewById(R.id.rgNeuteredSpayed);
        btnSave = (Button)findViewById(R.id.btnSavePet);

        rlUploadPetPhoto = (RelativeLayout)findViewById(R.id.rlUploadPetPhoto);

        rlGender = (RelativeLayout) findViewById(R.id.rlGender);

        rlPetType = (RelativeLayout) findViewById(R.id.rlPetType);
        rlPetBreedType = (RelativeLayout) findViewById(R.id.rlPetBreedType);
        rlBack = (RelativeLayout) findViewById(R.id.rlAddPetBack);

        txtOwnerEmail = (TextView) findViewById(R.id.txtOwnerEmail);
        txtOwnerPhoneNo = (TextView) findViewById(R.id.txtOwnerPhoneNo);
        txtOwnerName = (TextView) findViewById(R.id.txtOwnerName);

        imgPetPic = (RoundedImageView) findViewById(R.id.imgPetPic);
        txtUpload = (TextView) findViewById(R.id.txtUpload);
        pbImageLoader = (ProgressBar) findViewById(R.id.imgLoader);
        llContent = (LinearLayout) findViewById(R.id.content_add_pet);
        txtAddPetTitle = (TextView) findViewById(R.id.txtAddPetTitle);

    }

    @Override
    public void setListenerOnViews() {

        // Tapping the date field goes to onClick, which opens the date picker preset from the
        // field's text.
        editPetDob.setOnClickListener(this);
        rlUploadPetPhoto.setOnClickListener(this);

        rlPetBreedType.setOnClickListener(this);
        // The type and gender rows open the spinners they hold through performClick in onClick, so
        // a tap anywhere on the row opens the list.
        rlPetType.setOnClickListener(this);

        rlGender.setOnClickListener(this);
        rlBack.setOnClickListener(this);

        txtUpload.setOnClickListener(this);
        imgPetPic.setOnClickListener(this);

        btnSave.setOnClickListener(this);
        llContent.setOnClickListener(this); // Dummy listener to consume the tap event if tapped anywhere inside this layout except fields
        // Weight allows at most five characters: digits with a decimal point and no sign. The
        // override below further limits it to three digits before the point and one after, so
        // 123.4 is the longest value accepted.
        editWeight.setFilters(new InputFilter[] {new InputFilter.LengthFilter(5), new DigitsKeyListener(Boolean.FALSE, Boolean.TRUE) {
            int beforeDecimal = 3, afterDecimal = 1;
            int totalLength = beforeDecimal + afterDecimal + 1;
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The candidate text is dest with the range dstart to dend replaced by source. The
                // dstart check below confirms the insertion really falls after the point before rejecting it.
                String temp = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
                // With no point, decimalIndex is -1 and decimalPart becomes the whole text;
                // decimalPart is only read when a point exists.
                int decimalIndex = temp.indexOf(".");
                String decimalPart = temp.substring(decimalIndex + 1);
                // Returning the replaced slice of dest keeps the old text, which rejects the edit.
                // Typing 4 into 123 gives 1234, whose length 4 exceeds 3, so it is refused. In
                // 12.5 the point sits at index 2, so it passes.
                if ((decimalIndex == -1 ? temp.length() : decimalIndex) > beforeDecimal) {
                    return dest.subSequence(dstart, dend);
                }
                if (decimalIndex != -1) {
                    // Typing 4 after 12.3 gives 12.34: the point is at 2, the insert at 4, and two
                    // digits follow the point, so the edit is refused.
                    if (dstart > decimalIndex && decimalPart.length() > afterDecimal) {
                        return dest.subSequence(dstart, dend);
                    }
                }
                // Anything within both limits is left to the digit and decimal rules of
                // DigitsKeyListener.
                return super.filter(source, start, end, dest, dstart, dend);
            }
        }});


        // Item clicks store the picked breed. AutoCompleteTextView writes the chosen text before
        // calling this listener, so the selection outlives the watcher below, which clears it on
        // text change.
        actPetBreed.setOnItemClickListener(mAutocompleteClickListener);
        spnPetType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Every selection, including the placeholder, replaces the breed adapter. A
                    // type whose breeds list is null gets an empty adapter, so the autocomplete
                    // offers nothing.
                    if (mPetTypeList.get(position).breeds != null ) {
                        mBreedAdapter = new PetBreedAdapter(mContext, mPetTypeList.get(position).breeds);
                    } else
                        mBreedAdapter = new PetBreedAdapter(mContext, new ArrayList<PetBreed>());

                    actPetBreed.setAdapter(mBreedAdapter);
                    actPetBreed.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.margin_5));
                    AppLogger.debug(TAG, false, "Text is null inside on selection listener");
                    // A breed of the previous type must not stay selected, so both the text and
                    // mSelectedPetBreed are cleared.
                    actPetBreed.setText("");
                    mSelectedPetBreed = null;

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Blocks the breed field until a pet type is chosen. When the finger lifts with the
        // placeholder still selected, it shows a prompt and consumes the event, so the field does
        // not handle the tap. All other events pass through.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    if(spnPetType.getSelectedItemPosition() == 0){
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.please_choose_pet_type_first), "", 0);
                        return true;
                    }
                }
                return false;
            }
        };
        actPetBreed.setOnTouchListener(touchListener);

        actPetBreed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing, deleting or any setText drops the committed breed. Free text is
                // therefore never taken as a breed until validateInputFields matches it by name.
                mSelectedPetBreed = null;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            // Back hides the keyboard first, then runs onBackPressed, which in edit mode returns
            // mPet as the result.
            case R.id.rlAddPetBack:
                hideSoftKeyboard(mContext);
                onBackPressed();
                break;

            case R.id.content_add_pet:
                hideSoftKeyboard(mContext);
                break;


            case R.id.rlUploadPetPhoto:
            case R.id.txtUpload:
            case R.id.imgPetPic:
                showAlertDialogToGetPic();
                break;

            case R.id.rlPetType:
                spnPetType.performClick();
                break;

            case R.id.rlGender:
                spnGender.performClick();
                break;

            case R.id.editPetDateOfBirth:
                // An empty field opens the picker on today. Otherwise the shown text is parsed as
                // dd MMM yyyy with US month names, so the picker starts on that date. A parse
                // failure is only printed and opens no picker.
                if(editPetDob.getText().toString().trim().length() == 0)
                    openDatePickerDialog(editPetDob, Calendar.getInstance());
                else{
                    try{
                        SimpleDateFormat reqFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(reqFormat.parse(editPetDob.getText().toString().trim()));
                        openDatePickerDialog(editPetDob, calendar);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                break;

            case R.id.btnSavePet:
                // Nothing is sent unless validation passes. Passing also guarantees that
                // mSelectedPetBreed is set for the breedId reads below.
                if(validateInputFields()){
                    hideSoftKeyboard(mContext);

                    // If mPet updation is needed in this activity itself otherwise start PetListActivity
                    if(mPet != null){

                        String petDob;
                        // Both the empty field and the double-dash string count as no value and
                        // are sent as an empty string; any other shown date is converted by
                        // CommonUtils before sending.
                        if(editPetDob.getText().toString().trim().isEmpty() || editPetDob.getText().toString().trim().equals(getString(R.string.double_dash))){
                            petDob = "";
                        }
                        else{
                            petDob = CommonUtils.convertDateIntoyyyyMMddFormat(editPetDob.getText().toString().trim());
                        }

                        String petWeight = "";
                        if(editWeight.getText().toString().trim().isEmpty() || editWeight.getText().toString().trim().equals(getString(R.string.double_dash))){
                            petWeight = "";
                        }
                        else{
                            petWeight = editWeight.getText().toString().trim();
                        }

                        // Spinner items are cast back to the PetType and String objects put there
                        // in setSpinnerData, and gender is lowercased, so "Male" goes out as
                        // "male". Neutered is 1 when the first radio button is checked and 0
                        // otherwise. That includes no choice, because indexOfChild then gets no
                        // view and returns -1.
                        updatePetBasicDetails(
                                String.valueOf(mPet.petId),
                                editName.getText().toString().trim(),
                                petDob,
                                ((PetType) spnPetType.getSelectedItem()).typeId,
                                mSelectedPetBreed.breedId,
                                ((String) spnGender.getSelectedItem()).toLowerCase(Locale.US),
                                petWeight,
                                rgNeutered.indexOfChild(findViewById(rgNeutered.getCheckedRadioButtonId())) == 0 ? "1" : "0");

                    }
                    else{
                        // Adding sends the owner's id and the photo path, which is null when no
                        // photo was picked. It also sends the logged-in user's id, read as a Vet,
                        // as the creator.
                        insertPetIntoRemoteDb(
                                mPetOwner.id,
                                editName.getText().toString().trim(),
                                editPetDob.getText().toString().trim().isEmpty() ? "" : CommonUtils.convertDateIntoyyyyMMddFormat(editPetDob.getText().toString().trim()),
                                ((PetType) spnPetType.getSelectedItem()).typeId,
                                mSelectedPetBreed.breedId,
                                ((String) spnGender.getSelectedItem()).toLowerCase(Locale.US),
                                editWeight.getText().toString().trim(),
                                rgNeutered.indexOfChild(findViewById(rgNeutered.getCheckedRadioButtonId())) == 0 ? "1" : "0",
                                mCapturedImageUrl,
                                ((Vet)AppPrefManager.getInstance(mContext).getLoggedUserInstance()).userId);
                    }
                }
                break;


        }

    }

    /**
     *  Hides the soft keyboard when the window loses focus
     * @param hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(!hasFocus)
            hideSoftKeyboard(mContext);
    }

    /**
     * Set the text of various fields with the given orignal values
     */
    private void setPetDetail() {
        // Runs only after the pet types arrive, because the type and breed lookups search
        // mPetTypeList. Stored values are mapped back to the form. A gender such as "male" is
        // capitalized to find "Male", the inverse of save. A weight of "0.00" leaves the field
        // empty, and others show one decimal to fit the input filter, so "12.50" becomes "12.5".
        // Neutered "0" checks the second radio button and any other value checks the first. A
        // birth date of "0000-00-00" leaves the date empty.
        if(mPet != null){

            // Set the name
            editName.setText(mPet.name.toString().trim());
            // Places the cursor at the end of the filled name.
            editName.setSelection(mPet.name.toString().trim().length());

            // Set pet title
            txtAddPetTitle.setText(getString(R.string.edit_pet).toUpperCase(Locale.US));

            // Set pet type
            PetType petType = new PetType();
            petType.typeName = mPet.petType;
            // The probe carries only typeName, so this finds an entry only if PetType's equals
            // matches on that name. A result of -1 leaves the placeholder selected, and then no
            // breed is filled either.
            final int petIndex = mPetTypeList.indexOf(petType);
            if (petIndex != -1) {
                spnPetType.setSelection(petIndex);
            }

            // Set pet breed
            PetBreed petBreed = new PetBreed();
            petBreed.breedName = mPet.breedName;
            // Searches the matched type's breeds the same way, by breed name. A type that was not
            // found, or that has no breeds list, gives -1.
            final int breedIndex = (petIndex != -1 && mPetTypeList.get(petIndex).breeds != null) ? mPetTypeList.get(petIndex).breeds.indexOf(petBreed) : -1;
            // setSelection above dispatches onItemSelected later, and that listener clears the
            // breed text. The breed is therefore written after a short delay, so it lands after
            // the clearing.
            actPetBreed.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (breedIndex != -1) {
                        mSelectedPetBreed = mPetTypeList.get(petIndex).breeds.get(breedIndex);
                        actPetBreed.setText(mSelectedPetBreed.breedName);
                    }
                }
            }, 150);

            // Set the gender
            spnGender.setSelection(mGenderList.indexOf(CommonUtils.capitalizeWordFirstLetter(mPet.gender).trim()));

            // Set pet image
            if(mPet.profileImage != null ){
                // The progress bar is visible only while the remote photo loads and is hidden on
                // completion, failure or cancel. The upload prompt and background are then
                // cleared, as after a crop.
                imageLoader.displayImage(mPet.profileImage, imgPetPic, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        pbImageLoader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        pbImageLoader.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        pbImageLoader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        pbImageLoader.setVisibility(View.GONE);
                    }
                });
                txtUpload.setVisibility(View.INVISIBLE);
                rlUploadPetPhoto.setBackgroundColor(Color.TRANSPARENT);

            }

            // Set the weight
            if(!mPet.weight.equalsIgnoreCase("0.00"))
                editWeight.setText(String.format(Locale.US, "%.1f", Double.valueOf(mPet.weight)));

            // Set whether neutered or spayed
            ((RadioButton)rgNeutered.getChildAt(mPet.neuteredSpayed.equals("0") ? 1 : 0)).setChecked(true);

            // Set pet dob
            if(!mPet.dateOfBirth.equalsIgnoreCase("0000-00-00"))
                editPetDob.setText(CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(mPet.dateOfBirth));
        }
    }



    /**
     *  Fills the gender and pet type spinners with their placeholders and then calls the web service
     *  to get all pet types and their corresponding breeds
     *
     */
    private void setSpinnerData() {

        // Adding gender
        mGenderList.add("Enter Gender");
        // "Enter Gender" at index 0 is the placeholder that validation rejects and the dropdown
        // hides.
        mGenderList.add("Male");
        mGenderList.add("Female");

        // Adding pet type list
        PetType petTypePlaceHolder = new PetType();
        // Type id "0" and position 0 mark no choice. Validation and the breed touch guard test the
        // spinner position, not the id.
        petTypePlaceHolder.typeId = "0";
        petTypePlaceHolder.typeName = getString(R.string.enter_pet_type);
        mPetTypeList.add(petTypePlaceHolder);

        // Adding pet breed
        PetBreed placeHolderType = new PetBreed();
        placeHolderType.breedId = "0";
        placeHolderType.breedName = getString(R.string.enter_pet_breed);
        mPetBreedList.add(placeHolderType);

        // Setting pet type to spinner and breeds are handled along with pet type selection listener
        setSpinnerAdapter(mContext, spnPetType, mPetTypeList);
        // Both spinners start on their placeholders; the type spinner's adapter is replaced once
        // the server types are appended.
        setSpinnerAdapter(mContext, spnGender, mGenderList);

        // Calling api to update pet types and breeds
        getPetTypeAndTheirBreeds();


    }

    @Override
    public void onBackPressed() {
        // In edit mode this always returns RESULT_OK with mPet, which carries any new profile
        // image URL stored by updatePetProfileImage. In add mode it just closes. Both slide out to
        // the right.
        if(mPet != null){
            Intent intent = new Intent();
            intent.putExtra("pet", mPet);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        else{
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Checks the fields in a fixed order and shows only the first failure, so counter ends at 0 or
     * 1. Before checking, it tries to resolve typed breed text against the chosen type's breeds.
     */
    private boolean validateInputFields() {
        int counter = 0;

        // If the user typed a breed name without picking it from the dropdown, a matching breed is selected here
        if(spnPetType.getSelectedItemPosition() != 0 && actPetBreed.getText().toString().trim().length() != 0 && mSelectedPetBreed == null){
            ArrayList<PetBreed> breeds = mPetTypeList.get(spnPetType.getSelectedItemPosition()).breeds;
            PetBreed dummyBreed = new PetBreed();
            dummyBreed.breedName = actPetBreed.getText().toString().trim();
            // Matching uses PetBreed equality on a probe with only breedName set, as in
            // setPetDetail. An unmatched name leaves mSelectedPetBreed null, which triggers the
            // does-not-exist message below.
            int index = breeds != null ? breeds.indexOf(dummyBreed) : -1;
            if(index != -1)
                mSelectedPetBreed = breeds.get(index);
        }


        if(editName.getText().toString().trim().length() == 0){
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_write_pet_name), "", 0);
        }
        else if(spnPetType.getSelectedItemPosition() == 0){
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_select_pet_type), "", 0);
        }
        else if(actPetBreed.getText().toString().trim().length() != 0 && mSelectedPetBreed == null){
            // Text that matched no breed is reported apart from an empty breed field, which the
            // next branch catches.
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pet_breed_does_not_exist), "", 0);
        }
        else if(mSelectedPetBreed == null || actPetBreed.getText().toString().trim().length() == 0){
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_select_pet_breed), "", 0);
        }
        else if(spnGender.getSelectedItemPosition() == 0){
            counter++;
            CommonUtils.showAlertMessage(mContext, null, getString(R.string.pls_specify_pet_gender), "", 0);
        }

        return counter == 0 ? true : false;
    }

    /**
     * Reads the picked breed from the current breed adapter by its dropdown position.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            mSelectedPetBreed = mBreedAdapter.getItem(position);

            AppLogger.debug(TAG, false, "Selected breed name => " + mSelectedPetBreed.breedName);
        }

    };

    // Web service call
    private void getPetTypeAndTheirBreeds() {

        // Fetches all pet types with their breeds using an empty parameter map. On success they
        // are appended after the placeholder and the form is filled in edit mode. A server
        // refusal, an empty type list, or OK on the no-internet popup leaves the screen. Other
        // failures only show a message.
        final HashMap<String, String> map = new HashMap<>();

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        // The call is final so the progress dialog's cancel listener can cancel it.
        final Call<HttpResponse> call = apiService.petTypesAndBreedsApiCall(map);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if(mProgressDialog != null)
                        mProgressDialog.dismiss();
                    // A null body throws here and lands in the catch, which shows the
                    // server-unreachable message.
                    if (response.body().success) {
                        ArrayList<PetType> types = response.body().payload.petTypes;
                        if(types != null && types.size() != 0){
                            // Sorting uses PetType's natural order before appending, so the
                            // placeholder stays at index 0. The spinner then gets a new adapter
                            // over the grown list, and setPetDetail runs only at this point
                            // because it needs these types.
                            Collections.sort(types);

                            mPetTypeList.addAll(types);
                            // Setting pet type again to spinner
                            setSpinnerAdapter(mContext, spnPetType, mPetTypeList);

                            // Old values are filled in only when an existing pet is edited
                            if(mPet != null)
                                setPetDetail();
                        }
                        else{
                            // Without types the form cannot be completed, so OK on this message
                            // leaves the screen.
                            CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                                @Override
                                public void onOkClickListener(int reqCode) {
                                    onBackPressed();
                                }
                            }, getString(R.string.pet_type_and_breeds_missing), getString(R.string.oops), 0);
                        }

                    } else {
                        // A refusal from the server shows its own title and message and also
                        // leaves the screen on OK.
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                onBackPressed();
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle , 0);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if(mProgressDialog != null)
                    mProgressDialog.dismiss();
                // If error is regarding internet connection then show the popup of no internet
                if(!call.isCanceled()){
                    // A cancelled call shows nothing, because the dialog's cancel listener already
                    // leaves the screen. Connection, timeout, socket and unknown-host errors count
                    // as no internet and offer a retry. Retry repeats the whole request with a new
                    // progress dialog.
                    if(t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException){
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                                onBackPressed();
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                getPetTypeAndTheirBreeds();
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    } else {
                        CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                    }
                }
            }
        });

        // Cancelling the progress dialog cancels the call and leaves the screen
        mProgressDialog = ProgressDialog.show(mContext, "",
                getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(call != null)
                            call.cancel();
                        if(dialog != null)
                            dialog.dismiss();
                        onBackPressed();
                    }

                });
        // The dialog is created after enqueue. Retrofit delivers callbacks on the main thread
        // after this method returns, so mProgressDialog is already set when the callbacks dismiss
        // it. Back may cancel the dialog, but a tap outside may not.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();

    }

    // Web service call
    private void insertPetIntoRemoteDb(final String petOwnerId, final String name, final String dob, final String typeId,
                                       final String breedId,final String gender, final String weight, final String spayed,
                                       final String capturedImageUrl, final String vetId) {


        // Sends the new pet as a multipart request. Each text field becomes its own part, and the
        // image part is built only when a photo path is given. On success the local photo is
        // deleted and PetListActivity opens for the same owner. Retry resends the same arguments.
        MultipartBody.Part body = null;
        // Without a picked photo, body stays null and Retrofit leaves that part out of the
        // request.
        if(capturedImageUrl != null) {
            File file = new File(capturedImageUrl);
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

            body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);
        }

        // Every text field becomes a part of type multipart/form-data; an empty dob or weight is
        // sent as an empty part.
        RequestBody ownerId = RequestBody.create(MediaType.parse("multipart/form-data"), petOwnerId);
        RequestBody petName = RequestBody.create(MediaType.parse("multipart/form-data"), name);
        RequestBody petDob = RequestBody.create(MediaType.parse("multipart/form-data"), dob);
        RequestBody petTypeId = RequestBody.create(MediaType.parse("multipart/form-data"), typeId);
        RequestBody petBreedId = RequestBody.create(MediaType.parse("multipart/form-data"), breedId);
        RequestBody petWeight = RequestBody.create(MediaType.parse("multipart/form-data"), weight);
        RequestBody petSpayed = RequestBody.create(MediaType.parse("multipart/form-data"), spayed);
        RequestBody petGender = RequestBody.create(MediaType.parse("multipart/form-data"), gender);
        // The literal "vet" marks who created the pet, and vId carries the logged-in user's id.
        RequestBody createdByVet = RequestBody.create(MediaType.parse("multipart/form-data"), "vet");
        RequestBody vId = RequestBody.create(MediaType.parse("multipart/form-data"), vetId);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.addPetApiCall(ownerId, petName, petDob, petTypeId, petBreedId, petWeight, petSpayed, petGender, createdByVet, vId, body);

        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                // The dialog is hidden before anything else, so no outcome leaves it showing. A
                // null body throws inside the try and shows the server-unreachable message.
                CommonUtils.hideProgressDialog(mProgressDialog);
                try {
                    if (response.body().success) {
                        mCapturedImageUrl = capturedImageUrl;
                        hideSoftKeyboard(mContext);

                        try { // Delete the local copy of the uploaded image
                            // A failure while deleting is only printed, so the success flow still
                            // continues to the pet list.
                            if(mCapturedImageUrl != null){
                                File file = new File(mCapturedImageUrl);
                                if (file.exists())
                                    file.delete();
                                CommonUtils.deleteFileFromMediaStore(mContext.getContentResolver(), file);

                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }

                        Toast.makeText(mContext, R.string.pet_has_been_added, Toast.LENGTH_SHORT).show();

                        // Posting with zero delay lets this callback return before PetListActivity
                        // opens. CLEAR_TOP removes any activities above an existing
                        // PetListActivity, and this screen finishes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                Intent intent = new Intent(mContext, PetListActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("pet_owner", mPetOwner);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                finish();
                            }
                        }, 0);
                    }
                    else{
                        // A refusal from the server shows its own error text and keeps the form
                        // for correction.
                        CommonUtils.showAlertMessage(mContext, null, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception e) {
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }
                    }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }

            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                CommonUtils.hideProgressDialog(mProgressDialog);

                // If error is regarding internet connection then show the popup of no internet
                if(!call.isCanceled()) {
                    // Connection, timeout and socket errors offer a retry. Any other live failure
                    // shows the exception's message.
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retry resends the captured arguments, including the same photo
                                // path.
                                insertPetIntoRemoteDb(petOwnerId, name, dob, typeId, breedId, gender, weight, spayed, capturedImageUrl, vetId);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                    else{
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }
                        }, t.getMessage(), getString(R.string.oops), 0);
                    }
                }

            }
        });
        // The progress dialog is handed the call, and both callbacks hide it through
        // CommonUtils.hideProgressDialog.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    /**
     * Offers camera or gallery and matches the tapped label back to its action. Each path first
     * checks its storage permission under a request code: 76 for writing before capture, 75 for
     * reading before picking. onRequestPermissionsResult uses the same codes to resume the action.
     */
    private void showAlertDialogToGetPic() {

        final String [] items = new String[]{
                getString(R.string.take_photo), getString(R.string.pick_gallery)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (items[which].equals(getString(R.string.take_photo))) {
                    // When the permission is missing this returns, and onRequestPermissionsResult
                    // starts the capture if a grant comes back under code 76.
                    if(!PermissionManager.checkWriteStoragePermission(AddPetActivity.this, 76)){
                        return;
                    }
                    else
                        captureImage();
                } else if (items[which].equals(getString(R.string.pick_gallery))) {
                    if(!PermissionManager.checkReadStoragePermission(AddPetActivity.this, 75))
                        return;
                    else pickGalleryImage();
                }

            }
        });
        builder.show();
    }

    /**
     * Asks a camera app to write the photo to a new file built from the current time in
     * milliseconds. The path is stored before launching because onActivityResult reads it from
     * this field to start the crop.
     */
    private void captureImage() {

        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = CommonUtils.getCustomImagePath(mContext, (System.currentTimeMillis()) + "");
        // Keeps the earlier choice so that a cancelled capture can restore it.
        mPreviousImageUrl = mCapturedImageUrl;
        mCapturedImageUrl = file.getAbsolutePath();
        takePicture.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(file));
        startActivityForResult(takePicture, PROFILE_CAMERA_IMAGE);
    }

    private void pickGalleryImage() {

        // The picked image comes back as a Uri in the result data; onActivityResult resolves it to
        // a path.
        Intent openGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(openGallery, PROFILE_GALLERY_IMAGE);
    }

    /**
     * Opens the date picker on the given calendar's date and writes the picked date into editText
     * in display form.
     */
    private void openDatePickerDialog(final EditText editText, final Calendar calendar) {

        Calendar now = Calendar.getInstance();

        DatePickerDialog dpd = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so January arrives as 0 and goes into the
                        // day-month-year string as 1.
                        editText.setText(CommonUtils.convertDateIntoddMMMyyyyFormat(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year));

                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        // Caps the picker at today, so a future birth date cannot be picked.
        dpd.setMaxDate(now);
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }


    /**
     * Resumes the action whose request code came back: 76 resumes camera capture and 75 the
     * gallery pick once granted. On denial the custom dialog appears only when the system reports
     * that no rationale should be shown, as after the user chose not to be asked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 76:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    captureImage();
                } else {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if(!showRationale){
                        mPermissionDialog = PermissionManager.showCustomPermissionDialog(this, getString(R.string.external_storage_permission_msg), new PermissionManager.CustomPermissionDialogCallback() {
                            @Override
                            public void onCancelClick() {
                            }

                            @Override
                            public void onOpenSettingClick() {
                            }
                        });
                    }
                }
                break;

            case 75:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickGalleryImage();

                } else {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if(!showRationale){
                        mPermissionDialog = PermissionManager.showCustomPermissionDialog(this, getString(R.string.external_storage_permission_msg), new PermissionManager.CustomPermissionDialogCallback() {
                            @Override
                            public void onCancelClick() {
                            }

                            @Override
                            public void onOpenSettingClick() {
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Chains the photo flow. A camera or gallery result starts ImgCropActivity in square mode. The
     * crop result shows the image and, in edit mode, uploads it at once. In add mode the cropped
     * path waits in mCapturedImageUrl until save.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String sourceUrl;
        Intent intent;
        switch (requestCode) {

            case PROFILE_CAMERA_IMAGE:
                // A cancelled or failed capture restores the path held before capture, so the
                // earlier photo remains the one to upload.
                if (resultCode == RESULT_OK) {
                    // Camera output is cropped in place: the source and save paths are the same
                    // file.
                    if(mCapturedImageUrl != null) {
                        intent = new Intent(mContext, ImgCropActivity.class);
                        intent.putExtra("source_url", mCapturedImageUrl);
                        intent.putExtra("save_url", mCapturedImageUrl);
                        intent.putExtra("crop_mode", ImgCropActivity.CropMode.SQUARE);
                        startActivityForResult(intent, DP_CROPPED_IMAGE);
                    }
                } else
                    mCapturedImageUrl = mPreviousImageUrl;
                break;

            case PROFILE_GALLERY_IMAGE:
                if (resultCode == RESULT_OK) {
                    // data is read only on RESULT_OK. The gallery Uri is resolved to a file path,
                    // and the crop is saved to a separate file built from "temp", which becomes
                    // the upload path.
                    Uri selectedImage = data.getData();
                    sourceUrl = CommonUtils.getGalleryImagePath(mContext, selectedImage);
                    File file = CommonUtils.getCustomImagePath(mContext, "temp");
                    mCapturedImageUrl = file.getAbsolutePath();
                    intent = new Intent(mContext, ImgCropActivity.class);
                    intent.putExtra("source_url", sourceUrl);
                    intent.putExtra("save_url", mCapturedImageUrl);
                    intent.putExtra("crop_mode", ImgCropActivity.CropMode.SQUARE);
                    startActivityForResult(intent, DP_CROPPED_IMAGE);
                }
                break;

            case DP_CROPPED_IMAGE:
                if (resultCode == RESULT_OK) {
                    imageLoader.displayImage("file://" + mCapturedImageUrl, imgPetPic);
                    txtUpload.setVisibility(View.INVISIBLE);
                    rlUploadPetPhoto.setBackgroundColor(Color.TRANSPARENT);

                    // Editing uploads the photo immediately, while a new pet keeps the path for
                    // insertPetIntoRemoteDb.
                    if(mPet != null){
                        updatePetProfileImage(mCapturedImageUrl, String.valueOf(mPet.petId));
                    }
                }
                break;
        }

    }

    // Web service call
    private void updatePetProfileImage(final String capturedImageUrl, final String petId) {

        // Uploads one photo for an existing pet with action type "profile_image". On success the
        // server's image URL goes into mPet.profileImage, which onBackPressed returns to the
        // caller, and the local file is deleted. A refusal, a cancel, or OK on the no-internet
        // popup shows mPet.profileImage again.
        File file = new File(capturedImageUrl);
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

        MultipartBody.Part body =
                MultipartBody.Part.createFormData("image", file.getName(), requestFile);
        RequestBody petIdBody = RequestBody.create(MediaType.parse("multipart/form-data"), petId);
        RequestBody actionType = RequestBody.create(MediaType.parse("multipart/form-data"), "profile_image");


        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.updatePetImageApiCall(petIdBody, actionType, body);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                CommonUtils.hideProgressDialog(mProgressDialog);
                try {
                    if (response.body().success) {
                        mCapturedImageUrl = capturedImageUrl;
                        imageLoader.displayImage("file://" + mCapturedImageUrl, imgPetPic);
                        try { // Delete the local copy of the uploaded image
                            File file = new File(mCapturedImageUrl);
                            if (file.exists())
                                file.delete();
                            CommonUtils.deleteFileFromMediaStore(mContext.getContentResolver(), file);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        // The server's URL replaces the old one only after success, so the reset
                        // branches still show the last uploaded image.
                        mPet.profileImage = response.body().payload.petProfileImage;
                        Toast.makeText(mContext, response.body().message.msg, Toast.LENGTH_SHORT).show();
                    }
                    else{
                        imageLoader.displayImage(mPet.profileImage, imgPetPic); // Reset to old image
                        CommonUtils.showAlertMessage(mContext, null, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception e) {
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }
                    }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }

            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                CommonUtils.hideProgressDialog(mProgressDialog);
                // A cancelled call restores the previously stored image.
                if(call.isCanceled())
                    imageLoader.displayImage(mPet.profileImage, imgPetPic); // Reset to old image
                // If error is regarding internet connection then show the popup of no internet otherwise the error message
                if(!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException)) {
                    // Retry uploads the same file again, while OK restores the previous image.
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                            imageLoader.displayImage(mPet.profileImage, imgPetPic); // Reset to old image

                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            updatePetProfileImage(capturedImageUrl, petId);

                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
                else{
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }
                    }, t.getMessage(), getString(R.string.oops), 0);
                }



            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.uploading), true, call);
        mProgressDialog.show();
    }

    // Web service call
    private void updatePetBasicDetails(final String petId, final String name, final String dob, final String typeId,
                                       final String breedId,final String gender, final String weight, final String spayed) {


        // Sends the edited text fields of an existing pet with action type "basic_details". The
        // photo is not part of this request, because it was uploaded when cropped. Retry resends
        // the same values.
        RequestBody petid = RequestBody.create(MediaType.parse("multipart/form-data"), petId);
        RequestBody actionType = RequestBody.create(MediaType.parse("multipart/form-data"), "basic_details");

        RequestBody petName = RequestBody.create(MediaType.parse("multipart/form-data"), name);
        RequestBody petDob = RequestBody.create(MediaType.parse("multipart/form-data"), dob);
        RequestBody petTypeId = RequestBody.create(MediaType.parse("multipart/form-data"), typeId);
        RequestBody petBreedId = RequestBody.create(MediaType.parse("multipart/form-data"), breedId);
        RequestBody petWeight = RequestBody.create(MediaType.parse("multipart/form-data"), weight);
        RequestBody petSpayed = RequestBody.create(MediaType.parse("multipart/form-data"), spayed);
        RequestBody petGender = RequestBody.create(MediaType.parse("multipart/form-data"), gender);


        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        // Built from the values captured in onClick, so a retry sends exactly what was validated.
        final Call<HttpResponse> call = apiService.updatePetBasicDetailApiCall(petid, actionType, petName, petDob, petTypeId, petBreedId, petWeight, petSpayed, petGender);
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, final Response<HttpResponse> response) {
                CommonUtils.hideProgressDialog(mProgressDialog);
                try {
                    if (response.body().success) {
                        Toast.makeText(mContext, response.body().message.msg, Toast.LENGTH_SHORT).show();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The server's copy of the pet, first in the payload, becomes the
                                // RESULT_OK result, so the caller sees the saved values rather
                                // than mPet.
                                Pet pet = response.body().payload.pets.get(0);
                                Intent intent = new Intent();
                                intent.putExtra("pet", pet);
                                setResult(RESULT_OK, intent);
                                finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                            }
                        }, 0);
                    }
                    else{
                        CommonUtils.showAlertMessage(mContext, null, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception e) {
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }
                    }, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }

            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                CommonUtils.hideProgressDialog(mProgressDialog);
                // Only connection, timeout and socket errors on a call that was not cancelled
                // offer a retry. Cancellation and all other errors show the exception's message.
                if(!call.isCanceled() && (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException)) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {

                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            updatePetBasicDetails(petId, name, dob, typeId, breedId, gender, weight, spayed);

                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
                else{
                    CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }
                    }, t.getMessage(), getString(R.string.oops), 0);
                }


            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }




    /**
     * Builds an untyped ArrayAdapter over a list of PetType, PetBreed or String and labels each
     * row from typeName, breedName or the string itself. Position 0 holds a placeholder, which the
     * closed spinner shows but the dropdown hides.
     */
    private void setSpinnerAdapter(final Context context, Spinner spinnerView, final ArrayList dataSource) {

        final Resources resources = context.getResources();
        ArrayAdapter adapter = new ArrayAdapter(AddPetActivity.this, android.R.layout.simple_spinner_item, dataSource) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                // The placeholder at position 0 is hidden in the dropdown
                if (position == 0) {
                    // A zero-height, gone TextView hides the placeholder in the dropdown so it
                    // cannot be picked again.
                    TextView tv = new TextView(AddPetActivity.this.mContext);
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }
                else {
                    // Passing null instead of convertView stops a recycled hidden placeholder view
                    // from being reused for a real row.
                    v = super.getDropDownView(position, null, parent);
                }

                if(v instanceof TextView){
                    TextView txtView = (TextView)v;

                    txtView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

                    // The label is set by type because ArrayAdapter would otherwise show each
                    // object's toString.
                    Object object = dataSource.get(position);
                    if (object instanceof PetType) {
                        PetType petType = (PetType)object;
                        txtView.setText(petType.typeName);
                    }
                    else if(object instanceof PetBreed){
                        PetBreed breed = (PetBreed)object;
                        txtView.setText(breed.breedName);
                    }
                    else if (object instanceof String) {
                        txtView.setText((String)object);
                    }

                }

                // Turns off the scrollbar of the dropdown list.
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }

            // Called after selecting any item
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Styles the closed spinner's view: transparent background, white text, size from
                // spinner_text_size and no padding. The label is then set by type, as in the
                // dropdown.
                TextView tv = (TextView) super.getView(position, convertView, parent);

                tv.setBackgroundColor(Color.TRANSPARENT);
                tv.setTextColor(Color.parseColor("#FFFFFF"));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.spinner_text_size));
                tv.setPadding(0, 0, 0, 0);
                Object object = dataSource.get(position);
                if (object instanceof PetType) {
                    PetType petType = (PetType)object;
                    tv.setText(petType.typeName);
                }
                else if(object instanceof PetBreed){
                    PetBreed breed = (PetBreed)object;
                    tv.setText(breed.breedName);
                }
                else if (object instanceof String) {
                    tv.setText((String)object);
                }

                return tv;
            }
        };
        // Dropdown rows use the platform's dropdown item layout, which getDropDownView inflates
        // through super for every row but the placeholder.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(adapter);
    }

}
