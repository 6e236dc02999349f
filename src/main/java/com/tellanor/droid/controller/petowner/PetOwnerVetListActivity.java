/*
 * Shows the logged-in pet owner's vets in a list and opens a detail screen for a tapped row.
 * onCreate reads the stored pet owner, wires the back control, installs an empty adapter and then
 * calls getVetList. getVetList posts the owner id through Retrofit while a progress dialog is
 * shown. The response callback either replaces the adapter's data or shows an alert, and network
 * failures offer a retry that repeats the whole request. The nested adapter keeps its own list and
 * binds each vet into a row.
 */
package com.tellanor.droid.controller.petowner;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.vet.Vet;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.VerticalSpaceItemDecoration;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PetOwnerVetListActivity extends BaseActivity implements ViewBinder, View.OnClickListener {

	private final String		TAG	= PetOwnerVetListActivity.class.getSimpleName();

	private Context				mContext;

	private PetOwner			mPetOwner;
	private RecyclerView		rcVetList;
	private RelativeLayout		rlBack;
	private VetListAdapter		mAdapter;
	private ProgressDialog		mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_petowner_vet_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mContext = this;
		// The stored user is cast to PetOwner, so this screen expects the logged-in account to be
		// a pet owner; its id is what getVetList sends.
		mPetOwner = (PetOwner) AppPrefManager.getInstance(mContext).getLoggedUserInstance();
		getViewReferences();
		setListenerOnViews();

		// use a linear layout manager
		rcVetList.setHasFixedSize(true);
		rcVetList.setLayoutManager(new LinearLayoutManager(mContext));
		rcVetList.addItemDecoration(new VerticalSpaceItemDecoration(getResources().getDimensionPixelOffset(
				R.dimen.pet_list_act_listview_divider_height)));
		// Starting with an empty list lets the RecyclerView lay out at once, before the request
		// returns.
		mAdapter = new VetListAdapter(new ArrayList<Vet>());
		rcVetList.setAdapter(mAdapter);
		getVetList();
	}

	@Override
	public void getViewReferences() {
		rlBack = (RelativeLayout) findViewById(R.id.rlVetListBack);
		rcVetList = (RecyclerView) findViewById(R.id.rcVetList);
	}

	@Override
	public void setListenerOnViews() {
		rlBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rlVetListBack:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Hides the soft keyboard whenever the window loses focus, for example when the progress
		// dialog or an alert appears on top.
		if (hasFocus == false)
			hideSoftKeyboard(mContext);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Slides in the reverse direction of the slide_in_right transition used when a row opens
		// the detail screen.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private void getVetList() {
		HashMap<String, String> map = new HashMap<>();
		// The request carries a single pet_owner_id field taken from the stored owner.
		map.put("pet_owner_id", mPetOwner.id);
		ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
		final Call<HttpResponse> call = apiService.petOwnerVetListApiCall(map);

		call.enqueue(new Callback<HttpResponse>() {

			@Override
			public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
				// The dialog field is assigned only after enqueue returns, so it is checked before
				// being dismissed.
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				try {

					// A null body, or a null error object on a false status, throws here and falls
					// to the catch, which shows the server-unreachable alert.
					if (response.body().success) { // status=true

						Payload payload = response.body().payload;
						// A null or empty vet list leaves the adapter unchanged, so the screen
						// keeps its previous rows, or none.
						if (payload != null && payload.vetList != null && payload.vetList.size() != 0) {
							mAdapter.setData(payload.vetList);
							mAdapter.notifyDataSetChanged();
						}
					} else // if status=false
					{
						CommonUtils.showAlertMessage(mContext, new MessageEventListener() {

							@Override
							public void onOkClickListener(int nRequestCode) {

							}

						}, response.body().error.errorMessage, response.body().error.errorTitle, 0);
					}
				}

				catch (Exception e) {
					e.printStackTrace();
					CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);

				}
			}

			@Override
			public void onFailure(Call<HttpResponse> call, Throwable t) {
				
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				t.printStackTrace();
				// A cancelled call ends without any popup.
				if (!call.isCanceled()) {
					// Only these connection errors show the no-internet popup; any other throwable
					// is printed and nothing is shown.
					if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException
							|| t instanceof UnknownHostException) {
						CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {

							@Override
							public void onOkClickListener(int nRequestCode) {
							}
							
							@Override
							public void onRetryClickListener(int nRequestCode) {
								// Retry reissues the whole request, which builds a new call and a
								// new progress dialog.
								getVetList();
								
							}
						}, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
					}
				}

			}

		});
		// The call is handed to the dialog helper, and mProgressDialog is replaced on each
		// request, retries included.
		mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
		mProgressDialog.show();
	}

	public class VetListAdapter extends RecyclerView.Adapter<VetListAdapter.ViewHolder> {

		/**
		 * Backing list: the ArrayList constructor keeps the caller's list itself, while setData
		 * swaps in a fresh copy.
		 */
		private List<Vet>	mItems;
		private Resources	resources;

		public VetListAdapter() {
			resources = getResources();
		}

		public VetListAdapter(ArrayList<Vet> vets) {
			mItems = vets;
			resources = getResources();
		}

		/**
		 * Copies into a new list so that later changes to the payload list do not alter the rows;
		 * the caller must notify the adapter afterwards.
		 */
		public void setData(ArrayList<Vet> data) {
			mItems = new ArrayList<>();
			mItems.addAll(data);
		}

		public class ViewHolder extends RecyclerView.ViewHolder {

			private TextView		txtVetName;
			private TextView		txtQualification;
			private RelativeLayout	rlVetParent;
			private TextView		txtExperience;
			private TextView		txtMobNo;

			public ViewHolder(View v) {
				super(v);

				txtVetName = (TextView) v.findViewById(R.id.txtVetName);
				txtQualification = (TextView) v.findViewById(R.id.txtVetQualification);
				txtExperience = (TextView) v.findViewById(R.id.txtVetExp);
				txtMobNo = (TextView) v.findViewById(R.id.txtVetMobNo);
				rlVetParent = (RelativeLayout) v.findViewById(R.id.rlVetParent);
			}
		}

		@Override
		public VetListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_petowner_vet_list, parent, false);

			final ViewHolder vh = new ViewHolder(v);
			vh.rlVetParent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position is read at click time rather than at bind time, so a recycled
					// holder opens the right vet; NO_POSITION means the row is being removed or
					// laid out again, and the click is dropped.
					if (vh.getAdapterPosition() == RecyclerView.NO_POSITION) {
						return;
					}
					Intent intent = new Intent(mContext, PetOwnerVetDetailActivity.class);
					// The whole Vet object travels as an extra, so Vet has to be Serializable or
					// Parcelable for putExtra to accept it.
					intent.putExtra("vet", mItems.get(vh.getAdapterPosition()));
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});

			return vh;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			final Vet vet = mItems.get(position);
			holder.txtVetName.setText(CommonUtils.putDrKeywordBeforeVetName(vet.name).trim());
			holder.txtQualification
					.setText(CommonUtils.getSpaceCommaSeparatedQualification(CommonUtils.capitalizeWordFirstLetter(vet.qualification)));

			// Experience is truncated to whole years; for example, 4.5 becomes 4.
			holder.txtExperience.setText(Float.valueOf(vet.experience).intValue() + " Year's Experience");
			holder.txtMobNo.setText(resources.getString(R.string.country_code) + " " + vet.mobileNo);
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}

	}
}
