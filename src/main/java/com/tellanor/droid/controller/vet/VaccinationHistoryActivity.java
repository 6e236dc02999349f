/*
 * Shows the doses of one vaccination type for a pet and lets a logged-in vet edit or delete them
 * through the server. onCreate reads the owner, pet and RxVaccination from the intent, then fills
 * an inner RecyclerView adapter through showDoses. A vet's tap on a row opens an action sheet.
 * Edit loads the vaccination types once, opens VaccinationDialogFragment and sends the change.
 * Delete asks for confirmation and then calls the server. Both answers go through updateDoses,
 * which replaces mRxVaccination.vaccinationNames, the single list that showDoses sorts in place,
 * numbers and copies into the adapter.
 */
package com.tellanor.droid.controller.vet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.vet.fragment.VaccinationDialogFragment;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.OnVaccinationResponseListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vaccination.RxVaccination;
import com.tellanor.droid.model.vaccination.RxVaccinationName;
import com.tellanor.droid.model.vaccination.VaccinationHandler;
import com.tellanor.droid.model.vaccination.VaccinationType;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.ActionSheetPopup;

import java.util.ArrayList;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the doses of one vaccination type of a pet, latest first. A vet can edit a dose through
 * VaccinationDialogFragment or delete it; both answers carry the pet's vaccinations again, and the
 * list is rebuilt from this type's entry. The screen that opened it reloads on return.
 */
public class VaccinationHistoryActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

    private final String TAG = VaccinationHistoryActivity.class.getSimpleName();

    private Context mContext;
    private RelativeLayout rlBack;
    private TextView txtTitle, txtNoDataFound;
    private RecyclerView rcVaccinationHistory;
    private DoseListAdapter mAdapter;

    private PetOwner mPetOwner;
    private Pet mPet;
    /**
     * Holds the type's name for the title and the dose list that every refresh sorts, renumbers
     * and replaces, so the edit dialog always receives the current doses.
     */
    private RxVaccination mRxVaccination;
    /**
     * Null unless a vet is logged in; only a vet may change doses.
     */
    private Vet mLoggedVet;
    /**
     * Types for the edit dialog, with the "0" placeholder first.
     */
    private ArrayList<VaccinationType> mVaccinationTypeList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vaccination_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's own title is hidden because txtTitle shows the vaccination type name
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mContext = this;

        Intent intent = getIntent();
        if (intent != null) {
            // The keys must match the extras the opening screen puts. The third extra carries the
            // whole RxVaccination with its doses, not just a type id.
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
            mPet = (Pet) intent.getSerializableExtra("pet");
            mRxVaccination = (RxVaccination) intent.getSerializableExtra("rx_vaccination_type");
        }

        // Only when the stored user type is vet is the logged user cast to Vet. For any other user
        // mLoggedVet stays null, and rows then get no click listener.
        if (AppPrefManager.getInstance(mContext).getLoggedUserType() == UserType.vet) {
            mLoggedVet = (Vet) AppPrefManager.getInstance(mContext).getLoggedUserInstance();
        }

        // Views must be found before listeners are set and before the title and adapter below use
        // them.
        getViewReferences();
        setListenerOnViews();

        txtTitle.setText(mRxVaccination.vaccinationType);
        rcVaccinationHistory.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter must exist before showDoses, which hands it the list through setData.
        mAdapter = new DoseListAdapter();
        rcVaccinationHistory.setAdapter(mAdapter);
        showDoses();
    }

    @Override
    public void getViewReferences() {
        rlBack = (RelativeLayout) findViewById(R.id.rlVaccinationHistoryBack);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtNoDataFound = (TextView) findViewById(R.id.txtNoDataFound);
        rcVaccinationHistory = (RecyclerView) findViewById(R.id.rcVaccinationHistory);
    }

    @Override
    public void setListenerOnViews() {
        rlBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlVaccinationHistoryBack:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the slide animation replaces the default transition of the finishing
        // activity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Orders this type's doses by vaccination date, latest first, and numbers them: only the
     * latest (position 0) may change its next due date in the edit dialog.
     */
    private void showDoses() {
        // A null list is swapped for a local empty one that is not stored back, so the screen
        // simply shows no doses.
        ArrayList<RxVaccinationName> doses = mRxVaccination.vaccinationNames != null
                ? mRxVaccination.vaccinationNames : new ArrayList<RxVaccinationName>();
        // Lists of zero or one dose need no sorting, and this guard also keeps doses.get(0) from
        // running on an empty list.
        if (doses.size() > 1) {
            try {
                // The comparator is an inner class of RxVaccinationName, so it needs an enclosing
                // instance; any element serves. Sorting happens in place on
                // mRxVaccination.vaccinationNames.
                Collections.sort(doses, Collections.reverseOrder(doses.get(0).new RxVaccinationEnterDateComparator()));
            } catch (Exception e) {
                // A dose without a readable date keeps the server's order.
                e.printStackTrace();
            }
        }
        // Positions are renumbered after every sort. For example, three doses get 0, 1 and 2;
        // after the first is deleted, the other two become 0 and 1, so the new latest dose may
        // edit its due date.
        for (int i = 0; i < doses.size(); i++) {
            doses.get(i).positionInVaccinationList = i;
        }
        // setData copies the doses into the adapter's own list, so later changes to mRxVaccination
        // show only after showDoses runs again.
        mAdapter.setData(doses);
        txtNoDataFound.setVisibility(doses.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes this type's entry from the pet's vaccinations that the server sent back. With no entry
     * left for this type (its last dose was deleted or moved to another type) the list is empty.
     */
    private void updateDoses(ArrayList<RxVaccination> vaccinations) {
        // Starting empty means that no matching entry, or a null list, leaves this type with no
        // doses.
        ArrayList<RxVaccinationName> doses = new ArrayList<>();
        if (vaccinations != null) {
            for (RxVaccination vaccination : vaccinations) {
                // The match is by type id. If this screen's type has a null id, nothing matches.
                // Calling equals on this side tolerates a null id in the server's entry.
                if (mRxVaccination.vaccinationTypeId != null
                        && mRxVaccination.vaccinationTypeId.equals(vaccination.vaccinationTypeId)
                        && vaccination.vaccinationNames != null) {
                    // The first entry with this type id wins, and the loop stops there.
                    doses = vaccination.vaccinationNames;
                    break;
                }
            }
        }
        // Stored back so that a later delete removes from this list and the edit dialog gets the
        // new doses.
        mRxVaccination.vaccinationNames = doses;
        showDoses();
    }

    private void showActionPopup(final RxVaccinationName dose) {
        // Only Edit and Delete are offered, and Cancel does nothing.
        ActionSheetPopup.buildDialog(mContext, new ActionSheetPopup.ActionSheetListener() {
            @Override
            public void onEditClick() {
                showEditDialog(dose);
            }

            @Override
            public void onDeleteClick() {
                showDeleteAlert(dose);
            }

            @Override
            public void onCancelClick() {

            }
        }, ActionSheetPopup.Actions.EDIT, ActionSheetPopup.Actions.DELETE);
    }

    /**
     * The dialog needs the vaccination types; they are loaded once, on the first edit.
     */
    private void showEditDialog(final RxVaccinationName dose) {
        // A non-empty list means the types were already loaded, with the placeholder included.
        if (mVaccinationTypeList.size() != 0) {
            openEditDialog(dose);
        } else {
            // If the loader returns null or an empty list, no dialog opens and the list stays
            // empty, so the next edit tries to load again.
            VaccinationHandler.getInstance(mContext).loadVaccinationList(new OnVaccinationResponseListener() {
                @Override
                public void onResponseComplete(ArrayList<VaccinationType> vaccinationList) {
                    if (vaccinationList != null && vaccinationList.size() != 0) {
                        // The list is cleared before it is filled, then the placeholder goes
                        // first. For example, three server types give four entries, with the "0"
                        // placeholder at index 0.
                        mVaccinationTypeList.clear();
                        VaccinationType vacciTypePlaceHolder = new VaccinationType();
                        vacciTypePlaceHolder.typeId = "0";
                        vacciTypePlaceHolder.typeName = getString(R.string.select_type);
                        mVaccinationTypeList.add(vacciTypePlaceHolder);
                        mVaccinationTypeList.addAll(vaccinationList);
                        openEditDialog(dose);
                    }
                }
            });
        }
    }

    private void openEditDialog(RxVaccinationName dose) {
        Bundle bundle = new Bundle();
        // The types travel as a parcelable list under "vaccination_type", which the dialog reads
        // from its arguments.
        bundle.putParcelableArrayList("vaccination_type", mVaccinationTypeList);
        VaccinationDialogFragment vdf = new VaccinationDialogFragment();
        vdf.setArguments(bundle);
        // The dialog runs in EDIT mode, so only onVaccinationEdit is used here, and the add
        // callback stays empty.
        vdf.setVaccinationListener(VaccinationHandler.ACTION.EDIT_VACCINATION, new VaccinationHandler.VaccinationEventListener() {
            @Override
            public void onVaccinationAdd(Dialog dialog, String vacTypeId, String vacNameId, String enterDate, String dueDate) {

            }

            @Override
            public void onVaccinationEdit(Dialog dialog, String prescribeVaccinationId, String vacTypeId, String vacNameId, String enterDate, String dueDate) {
                editVaccination(dialog, prescribeVaccinationId, vacTypeId, vacNameId, enterDate, dueDate);
            }
        });
        // Gives the dialog the type and the chosen dose so it can fill in its fields.
        vdf.setPrescribedVaccination(mRxVaccination, dose);
        vdf.show(getSupportFragmentManager(), VaccinationDialogFragment.TAG);
    }

    private void editVaccination(Dialog dialog, String prescribeVaccinationId, String vacTypeId, String vacNameId, String enterDate, String dueDate) {
        // mLoggedVet is non-null here because only a vet's rows have a click listener that leads
        // to this call. The owner id comes from getPetOwnerId, and the pet id is sent as text.
        VaccinationHandler.getInstance(mContext).editVaccinationWebServiceCall(mLoggedVet.userId, getPetOwnerId(),
                String.valueOf(mPet.petId), dialog, prescribeVaccinationId, vacTypeId, vacNameId, enterDate, dueDate,
                new Callback<HttpResponse>() {
                    @Override
                    public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                        // When the payload is absent, updateDoses receives null and the list shows
                        // empty.
                        updateDoses(response.body().payload != null ? response.body().payload.rxVaccinationsList : null);
                    }

                    @Override
                    public void onFailure(Call<HttpResponse> call, Throwable t) {

                    }
                });
    }

    private void showDeleteAlert(final RxVaccinationName dose) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Back or a tap outside the alert dismisses it without deleting.
        builder.setCancelable(true);
        builder.setMessage(getString(R.string.delete_vaccination_alert));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The alert is closed before the server call starts.
                dialog.dismiss();
                deleteVaccination(dose);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void deleteVaccination(final RxVaccinationName dose) {
        // Only the vet id and the dose id are sent; neither the owner nor the pet goes with this
        // request.
        VaccinationHandler.getInstance(mContext).deleteVaccinationWebServiceCall(mLoggedVet.userId, String.valueOf(dose.id),
                new Callback<HttpResponse>() {
                    @Override
                    public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                        // The answer may carry the pet's full vaccination list, and updateDoses
                        // then takes this type's entry from it.
                        ArrayList<RxVaccination> vaccinations = response.body().payload != null
                                ? response.body().payload.rxVaccinationsList : null;
                        if (vaccinations != null) {
                            updateDoses(vaccinations);
                        } else {
                            // Without a list in the answer, only the deleted dose goes.
                            mRxVaccination.vaccinationNames.remove(dose);
                            showDoses();
                        }
                    }

                    @Override
                    public void onFailure(Call<HttpResponse> call, Throwable t) {

                    }
                });
    }

    /**
     * The opening screen may pass no owner; the pet names its owner too.
     */
    private String getPetOwnerId() {
        // When no owner came in the intent, the owner id stored on the pet is sent instead.
        return mPetOwner != null ? mPetOwner.id : mPet.petOwnerId;
    }

    /**
     * One row per dose: name, vaccination date and next due date. A vet's tap opens Edit/Delete.
     */
    private class DoseListAdapter extends RecyclerView.Adapter<DoseListAdapter.DoseViewHolder> {

        /**
         * The adapter's own copy of the doses, filled only through setData.
         */
        private ArrayList<RxVaccinationName> mDoseList = new ArrayList<>();

        public void setData(ArrayList<RxVaccinationName> doses) {
            // The list is cleared before adding so that a refresh never keeps stale rows.
            // notifyDataSetChanged redraws every row, since a sort may move every dose.
            mDoseList.clear();
            mDoseList.addAll(doses);
            notifyDataSetChanged();
        }

        @Override
        public DoseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_vaccination_dose, parent, false);
            final DoseViewHolder holder = new DoseViewHolder(v);
            // The listener is set once per holder at creation, not in onBindViewHolder, so
            // rebinding never stacks listeners. mLoggedVet is read here, when each holder is
            // created.
            if (mLoggedVet != null) {
                holder.rlVaccinationCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Read at click time, so the row acts on its current dose.
                        int position = holder.getAdapterPosition();
                        // A row that is being removed or relaid out reports NO_POSITION, and a tap
                        // on it is ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            showActionPopup(mDoseList.get(position));
                        }
                    }
                });
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(DoseViewHolder holder, int position) {
            RxVaccinationName dose = mDoseList.get(position);
            holder.txtVaccinationName.setText(dose.vaccinationName);
            // Each date is reformatted by CommonUtils and shown after its label with a single
            // space between them.
            holder.txtEnterDate.setText(getString(R.string.vaccinated_on) + " " + CommonUtils.convertDateIntoddMMMyyyyDashSeparatorFormat(dose.enterDate));
            holder.txtDueDate.setText(getString(R.string.next_due) + " " + CommonUtils.convertDateIntoddMMMyyyyDashSeparatorFormat(dose.nextDueDate));
        }

        @Override
        public int getItemCount() {
            // The count follows the adapter's copied list, not mRxVaccination, so both agree only
            // after setData.
            return mDoseList.size();
        }

        public class DoseViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout rlVaccinationCell;
            private TextView txtVaccinationName, txtEnterDate, txtDueDate;

            public DoseViewHolder(View v) {
                super(v);
                // The ids come from row_vaccination_dose; rlVaccinationCell is the part of the row
                // that takes the vet's tap.
                rlVaccinationCell = (RelativeLayout) v.findViewById(R.id.rlVaccinationCell);
                txtVaccinationName = (TextView) v.findViewById(R.id.txtVaccinationName);
                txtEnterDate = (TextView) v.findViewById(R.id.txtEnterDate);
                txtDueDate = (TextView) v.findViewById(R.id.txtDueDate);
            }
        }
    }
}
