/*
 * Shows one pet's reminders in an expandable list with four fixed groups (medication, vaccination,
 * follow-up, deworming), loaded from the server by pet id. Fetched lists are stored in a shared
 * insertion-ordered map; the adapter reads that same map and a per-group boolean array that
 * mirrors which group's checkbox is ticked. Group clicks, checkbox clicks and the expand listener
 * together keep at most one group open. Add, edit and a "reminder_notification" broadcast all lead
 * back to a fresh fetch, with an optional index naming the group to reopen. Delete removes the row
 * from the local map after the server confirms, without refetching.
 */
package com.tellanor.droid.controller.reminder;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellanor.droid.R;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.Payload;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.enums.UserType;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.model.reminders.MedicationReminder;
import com.tellanor.droid.model.reminders.NonMedicationReminder;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.ActionSheetPopup;
import com.tellanor.droid.utils.helper.FloatingButtonManager;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RemindersActivity extends BaseActivity implements ViewBinder {
    private final String TAG = RemindersActivity.class.getSimpleName();

    // Local Variables
    private Context mContext;
    /**
     * Single progress dialog shared by the list fetch and the delete call; each callback dismisses
     * whatever dialog is current, and a new request replaces it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Last toast shown, kept so showAToast can cancel it before showing the next one.
     */
    private Toast mToast;
    private Pet mPet;
    public PetOwner mPetOwner;
    /**
     * Index of the group to open after the next successful fetch; -1 opens none. With the map's
     * insertion order, 0 is Medication, 1 Vaccination, 2 Follow Up and 3 Deworming.
     */
    private int mExpandedGroupPosition = -1;
    private ReminderListAdapter mListAdapter;
    /**
     * Group title to reminder list; the values are MedicationReminder or NonMedicationReminder
     * objects. The adapter holds this same instance, so changes here are visible to it after
     * setData.
     */
    private LinkedHashMap<String, ArrayList<Object>> mReminderMap;

    // Medicine, Vaccination, Deworming, Follow Up
    private final int ADD_REMINDER = 1, EDIT_REMINDER = 2;
    /**
     * These keys double as the group titles shown in each group row and as the lookup tags in
     * showNoReminderAvailableMessage.
     */
    public static final String MEDICATION_KEY = "Medication";
    public static final String VACCINATION_KEY = "Vaccination";
    public static final String DEWORMING_KEY = "Deworming";
    public static final String FOLLOW_UP_KEY = "Follow Up";

    // Layout oriented variables.
    private ExpandableListView exListView;
    private RelativeLayout rlBack;
    private View imgAddReminder;
    /**
     * Row view of the most recently clicked group, set by the group click listener and read by the
     * expand listener to untick its checkbox.
     */
    private View groupView;

    // Floating button.
    private Handler mFloatingButtonHandler;
    /**
     * Re-shows the add button; posted with a delay when scrolling stops and removed when scrolling
     * starts.
     */
    private Runnable mFloatBtnRunnable;

    /**
     * Views must be looked up before listeners are attached, and the adapter must exist before the
     * fetch, because the fetch callback writes into it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminders);

        mContext = this;

        // Set toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get all views.
        getViewReferences();

        // Set listener for various views.
        setListenerOnViews();

        // Pet, owner and group index come from the launching intent; the fetch at the end of
        // onCreate reads mPet's id.
        Intent intent = getIntent();
        if (intent != null) {
            mPet = (Pet) intent.getSerializableExtra("pet");
            mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
            mExpandedGroupPosition = intent.getIntExtra("reminder_group_index", -1);
        }

        // The map starts empty so the list shows no groups until the first response fills it.
        mReminderMap = new LinkedHashMap<>();
        mListAdapter = new ReminderListAdapter(this);
        exListView.setAdapter(mListAdapter);

        mFloatingButtonHandler = new Handler();
        mFloatBtnRunnable = new Runnable() {
            @Override
            public void run() {
                FloatingButtonManager.showFloatingButton(mContext, imgAddReminder);
            }
        };

        // The response arrives asynchronously; the progress dialog opened inside this call covers
        // the wait.
        getReminderListFromServer();

    }


    @Override
    public void getViewReferences() {

        // Exandable list view
        exListView = (ExpandableListView) findViewById(R.id.expReminderList);

        // Image view add reminder
        imgAddReminder = findViewById(R.id.imgAddReminder);

        // Relative layout back
        rlBack = (RelativeLayout) findViewById(R.id.rlReminderListBack);

    }


    /* methods called on click event of Layout views*/
    @Override
    public void setListenerOnViews() {
        // The back row uses the same exit animation as the system back button through
        // onBackPressed.
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Adding uses request code ADD_REMINDER, so onActivityResult refetches when the add screen
        // returns RESULT_OK.
        imgAddReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddReminderActivity.class);
                intent.putExtra("pet", mPet);
                intent.putExtra("pet_owner", mPetOwner);
                startActivityForResult(intent, ADD_REMINDER);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // Keeps the adapter's groupExpanded flag and the row checkbox in step with the click
        // before the list applies its default toggle.
        exListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                AppLogger.debug(TAG, false, "Group is clicked.");
                CheckBox ck = (CheckBox) v.findViewById(R.id.checkbox);
                groupView = v;

                // Group positions map to keys by the map's insertion order, the same order the
                // adapter uses.
                ArrayList<String> mKeyList = getKeyList(mReminderMap);
                String tag = mKeyList.get(groupPosition);


                // A click on a collapsed group is about to open it: the checkbox is ticked only if
                // the group has reminders.
                if (!parent.isGroupExpanded(groupPosition)) {
                    // An empty group is forced shut and a per-category "no reminders" toast is
                    // shown instead.
                    if (mReminderMap.get(tag).size() != 0) {
                        ((ReminderListAdapter) exListView.getExpandableListAdapter()).groupExpanded[groupPosition] = true;
                        ck.setChecked(true);
                    } else {
                        ((ReminderListAdapter) exListView.getExpandableListAdapter()).groupExpanded[groupPosition] = false;
                        ck.setChecked(false);
                        exListView.collapseGroup(groupPosition);
                        showNoReminderAvailableMessage(tag);
                    }
                } else {
                    ((ReminderListAdapter) exListView.getExpandableListAdapter()).groupExpanded[groupPosition] = false;
                    ck.setChecked(false);
                }
                // Returning false lets ExpandableListView run its own expand/collapse handling
                // after this bookkeeping.
                return false;
            }
        });

        exListView.setOnGroupExpandListener(groupExpandListener);

        exListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return false;
            }
        });

        // The floating add button hides while the list moves and comes back only after the list
        // has been idle for the delay.
        exListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Each idle state posts a new delayed show; any earlier pending one is removed
                // when scrolling resumes.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // If the user has stopped scrolling for 800ms, then the add button will reappear
                    mFloatingButtonHandler.postDelayed(mFloatBtnRunnable, 800);
                } else {
                    if (imgAddReminder.getVisibility() == View.VISIBLE) {
                        FloatingButtonManager.hideFloatingButton(mContext, imgAddReminder);
                    }
                    // Removing the pending runnable stops a show queued by an earlier idle period
                    // from firing mid-scroll.
                    mFloatingButtonHandler.removeCallbacks(mFloatBtnRunnable);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Keeps a single group open: when a different group expands, the one opened before it is
     * collapsed and its flag cleared.
     */
    private ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
        // Position of the last expanded group; -1 until a group has been expanded. Also advanced
        // when the checkbox handler calls onGroupExpand directly for an empty group.
        int previousGroup = -1;

        @Override
        public void onGroupExpand(int groupPosition) {
            AppLogger.debug(TAG, false, "Inside onGroupExpand()");
            // Re-expanding the same group changes nothing, so no collapse happens.
            if (groupPosition != previousGroup) {
                exListView.collapseGroup(previousGroup);
                // The flag array is only indexed for a real previous group; -1 means nothing was
                // open.
                if (previousGroup != -1) {
                    ((ReminderListAdapter) exListView.getExpandableListAdapter()).groupExpanded[previousGroup] = false;
                    // groupView is null until a group row has been clicked, so a checkbox-driven
                    // expand before any group click skips this.
                    if (groupView != null) {
                        CheckBox ckBox = (CheckBox) groupView.findViewById(R.id.checkbox);
                        ckBox.setChecked(false);
                    }
                }
            }
            previousGroup = groupPosition;
        }
    };


    /**
     * The receiver is live only between onStart and onStop, so broadcasts sent while the screen is
     * stopped are not delivered here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter reminderFilter = new IntentFilter("reminder_notification");
        // From Android 13 (API 33) the not-exported flag is passed, so the receiver does not take
        // broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(reminderReceiver, reminderFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(reminderReceiver, reminderFilter);
        }
    }

    /**
     * Unregisters the receiver registered in onStart; the pair must stay balanced.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(reminderReceiver);
    }

    /**
     * A reminder notification may concern another pet, so pet, owner and target group are all
     * replaced from the broadcast before refetching.
     */
    private BroadcastReceiver reminderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                mPet = (Pet) intent.getSerializableExtra("pet");
                mPetOwner = (PetOwner) intent.getSerializableExtra("pet_owner");
                mExpandedGroupPosition = intent.getIntExtra("reminder_group_index", -1);
                // The list is emptied at once so old reminders are not shown while the new fetch
                // is running.
                mReminderMap.clear();
                mListAdapter.setData(mReminderMap);
                getReminderListFromServer();
            }
        }
    };


    /**
     * Returns the map's keys in insertion order; a null map gives an empty list.
     */
    private ArrayList<String> getKeyList(LinkedHashMap<String, ArrayList<Object>> map) {
        ArrayList<String> list = new ArrayList<>();
        if (map != null)
            list.addAll(map.keySet());

        return list;
    }


    /**
     * Tags are matched ignoring case; a tag that matches none of the four keys shows an empty-text
     * toast.
     */
    private void showNoReminderAvailableMessage(String tag) {
        String msg = "";
        if (tag.equalsIgnoreCase(MEDICATION_KEY)) {
            msg = getString(R.string.no_medication_reminder_available);
        } else if (tag.equalsIgnoreCase(VACCINATION_KEY)) {
            msg = getString(R.string.no_vaccination_reminder_available);
        } else if (tag.equalsIgnoreCase(DEWORMING_KEY)) {
            msg = getString(R.string.no_deworming_reminder_available);
        } else if (tag.equalsIgnoreCase(FOLLOW_UP_KEY)) {
            msg = getString(R.string.no_follow_up_reminder_available);
        }
        showAToast(msg);
    }


    /**
     * Reads group titles from keyList and children from items; both are replaced together in
     * setData, and groupExpanded is resized there to match.
     */
    private class ReminderListAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;
        /**
         * Holds the same map object as the activity's mReminderMap once setData is called, not a
         * copy.
         */
        private LinkedHashMap<String, ArrayList<Object>> items = new LinkedHashMap<>();
        private ArrayList<String> keyList = new ArrayList<>();
        /**
         * One flag per group, true when that group's checkbox should show ticked; getGroupView
         * rebinds the checkbox from it on every redraw.
         */
        public boolean[] groupExpanded;
        /**
         * Pixel inset applied to a child row while its action sheet is open, read from a dimension
         * resource.
         */
        private int padding;

        public ReminderListAdapter(Context context) {

            inflater = LayoutInflater.from(context);
            // keyList is still empty here, so the array has length zero until the first setData.
            groupExpanded = new boolean[keyList.size()];
            padding = (int) context.getResources().getDimension(R.dimen.reminder_cell_padding);

        }


        /**
         * Every call rebuilds keyList from the map and resets all expansion flags to false, so
         * callers that want a group shown ticked must set its flag after this.
         */
        public void setData(LinkedHashMap<String, ArrayList<Object>> items) {
            this.items = items;
            this.keyList = new ArrayList<>(this.items.keySet());
            groupExpanded = new boolean[keyList.size()];

            notifyDataSetChanged();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Looks up the key for the group position, then the child in that key's list.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return items.get(keyList.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * A new row is inflated each time and convertView is not reused, because medication and
         * other reminders use different layouts.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final Object item = getChild(groupPosition, childPosition);

            // Medication reminders come from the medication list; every other list holds
            // NonMedicationReminder objects and takes the second branch.
            if (item instanceof MedicationReminder) {

                convertView = inflater.inflate(R.layout.row_medication_reminder_list, parent, false);

                TextView txtStartEndDate = (TextView) convertView.findViewById(R.id.txtStartNEndDate);
                TextView txtMedicineName = (TextView) convertView.findViewById(R.id.txtMedicineName);
                TextView txtDosages = (TextView) convertView.findViewById(R.id.txtDosages);
                TextView txtFrequency = (TextView) convertView.findViewById(R.id.txtFrequency);
                TextView txtMedDescription = (TextView) convertView.findViewById(R.id.txtMedicineDescription);
                ImageView imgVetIcon = (ImageView) convertView.findViewById(R.id.imgCreatedByVet);
                ImageView imgEditReminder = (ImageView) convertView.findViewById(R.id.imgEditReminder);
                RelativeLayout rlDescription = (RelativeLayout) convertView.findViewById(R.id.rlMedicineDescription);
                TextView txtDividerBottomSpace = (TextView) convertView.findViewById(R.id.txtDividerBottomSpace);
                final RelativeLayout rlMedReminderCell = (RelativeLayout) convertView.findViewById(R.id.rlMedReminderCell);

                final MedicationReminder medReminder = (MedicationReminder) item;
                txtMedicineName.setText(CommonUtils.capitalizeWordFirstLetter(medReminder.medicineName));
                // Unit is "Tab" when doses equals "tablet" ignoring case, else "ml"; for example
                // doseQuantity 2 with doses "Tablet" shows "2 Tab".
                txtDosages.setText(medReminder.doseQuantity + " " + (medReminder.doses.equalsIgnoreCase("tablet") ? "Tab" : "ml"));
                String startDate = CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(medReminder.startDate);
                String endDate = CommonUtils.convertDateIntoddMMMyyyyFromyyyyMMddFormat(medReminder.endDate);

                txtStartEndDate.setText(startDate + " - " + endDate);
                txtMedDescription.setText(medReminder.description);

                // The vet icon is hidden, but still takes up its space, for reminders created by
                // the pet owner; any other creator shows it.
                if (medReminder.createdBy.equalsIgnoreCase("pet_owner")) {
                    imgVetIcon.setVisibility(View.INVISIBLE);
                } else {
                    imgVetIcon.setVisibility(View.VISIBLE);
                }

                StringBuilder freqBuilder = new StringBuilder();
                String timeArray[] = medReminder.time.split(",");
                // Frequency "1" gives "1 Time"; any other value, such as "3", gives "3 Times".
                if (medReminder.frequency.equalsIgnoreCase("1")) {
                    freqBuilder.append("1 Time");
                } else {
                    freqBuilder.append(medReminder.frequency + " " + "Times");
                }
                txtFrequency.setText(freqBuilder.toString());

                // A blank or whitespace-only description hides the description block and shows the
                // bottom spacer instead.
                if (medReminder.description != null && medReminder.description.trim().length() != 0) {
                    txtMedDescription.setText(medReminder.description);
                    rlDescription.setVisibility(View.VISIBLE);
                    txtDividerBottomSpace.setVisibility(View.GONE);
                } else {
                    rlDescription.setVisibility(View.GONE);
                    txtDividerBottomSpace.setVisibility(View.VISIBLE);
                }

                // Reset visual view (on every reload).
                rlMedReminderCell.setBackgroundColor(Color.WHITE);
                rlMedReminderCell.setPadding(0, 0, 0, 0);

                // The edit icon highlights the row with the accent color and padding, then opens
                // the action sheet; the listener passed in undoes the highlight.
                imgEditReminder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rlMedReminderCell.setPadding(padding, padding, padding, padding);
                        rlMedReminderCell.setBackgroundColor(getResources().getColor(R.color.colorAccent));

                        // Group and child positions are passed through so a delete can remove
                        // exactly this row from the map.
                        showActionPopup(medReminder, groupPosition, childPosition, new ActionSheetPopup.EventListener() {
                            @Override
                            public void onClick() {
                                rlMedReminderCell.setPadding(0, 0, 0, 0);
                                rlMedReminderCell.setBackgroundColor(Color.WHITE);
                            }
                        });
                    }
                });

            } else if (item instanceof NonMedicationReminder) {
                convertView = inflater.inflate(R.layout.row_non_medication_reminder_list, parent, false);

                TextView txtStartDate = (TextView) convertView.findViewById(R.id.txtStartDateTime);
                TextView txtReminderName = (TextView) convertView.findViewById(R.id.txtReminderName);
                TextView txtDesc = (TextView) convertView.findViewById(R.id.txtMedicineDescription);
                RelativeLayout rlDescription = (RelativeLayout) convertView.findViewById(R.id.rlMedicineDescription);
                ImageView imgVetIcon = (ImageView) convertView.findViewById(R.id.imgCreatedByVet);
                ImageView imgEditReminder = (ImageView) convertView.findViewById(R.id.imgEditReminder);
                TextView txtDividerBottomSpace = (TextView) convertView.findViewById(R.id.txtDividerBottomSpace);
                final RelativeLayout rlNonMedReminderCell = (RelativeLayout) convertView.findViewById(R.id.rlNonMedReminderCell);

                final NonMedicationReminder nonMedicationReminder = (NonMedicationReminder) item;
                txtStartDate.setText(nonMedicationReminder.startDate);
                txtReminderName.setText(nonMedicationReminder.name);

                // Time is read as "HH:mm"; the hour is parsed as a number so it can be shifted,
                // while the minutes stay as text.
                String splittedTime[] = nonMedicationReminder.time.split(":");
                int hour = Integer.parseInt(splittedTime[0]);
                String min = splittedTime[1];
                // When alertBefore is "1" the displayed hour is one later; for example time
                // "09:30" is formatted as "10:30" on the start date.
                if (nonMedicationReminder.alertBefore.equals("1")) {
                    hour = hour + 1;
                }
                // Start date and adjusted time are joined as "yyyy-MM-dd HH:mm" and reformatted
                // for display, overwriting the raw start date set just above.
                String reminderDate = CommonUtils.convertDateInReqFormat("yyyy-MM-dd HH:mm", "dd MMM yyyy, hh:mm a", nonMedicationReminder.startDate + " " + hour + ":" + min);
                txtStartDate.setText(reminderDate);

                if (nonMedicationReminder.description != null && nonMedicationReminder.description.trim().length() != 0) {
                    txtDesc.setText(nonMedicationReminder.description);
                    rlDescription.setVisibility(View.VISIBLE);
                    txtDividerBottomSpace.setVisibility(View.GONE);
                } else {
                    rlDescription.setVisibility(View.GONE);
                    txtDividerBottomSpace.setVisibility(View.VISIBLE);
                }

                if (nonMedicationReminder.createdBy.equalsIgnoreCase("pet_owner")) {
                    imgVetIcon.setVisibility(View.INVISIBLE);
                } else {
                    imgVetIcon.setVisibility(View.VISIBLE);
                }

                // Reset visual view (on every reload).
                rlNonMedReminderCell.setBackgroundColor(Color.WHITE);
                rlNonMedReminderCell.setPadding(0, 0, 0, 0);

                // Same highlight-then-action-sheet flow as the medication row, using this layout's
                // cell.
                imgEditReminder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rlNonMedReminderCell.setPadding(padding, padding, padding, padding);
                        rlNonMedReminderCell.setBackgroundColor(getResources().getColor(R.color.colorAccent));

                        showActionPopup(nonMedicationReminder, groupPosition, childPosition, new ActionSheetPopup.EventListener() {
                            @Override
                            public void onClick() {
                                rlNonMedReminderCell.setPadding(0, 0, 0, 0);
                                rlNonMedReminderCell.setBackgroundColor(Color.WHITE);
                            }
                        });
                    }
                });
            }

            // Items of neither reminder type leave convertView as it was passed in.
            return convertView;
        }

        /**
         * Counts the children in the list stored under this group's key; every group from a fetch
         * has a list, possibly empty.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return items.get(keyList.get(groupPosition)).size();
        }

        @Override
        public String getGroup(int groupPosition) {
            return keyList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return keyList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Uses a holder so a recycled group row skips the view lookups; title and checkbox are
         * bound again on every call.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String str_title = getGroup(groupPosition);
            GroupHolder holder;
            if (convertView == null) {
                holder = new GroupHolder();
                convertView = inflater.inflate(R.layout.layout_reminder_group_item, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.txtGroupName);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            // A final copy is needed so the click listener below can reach this row's checkbox.
            final GroupHolder capturedHolder = holder;

            // The listener is replaced on every bind because a recycled row may now stand for a
            // different group position.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = keyList.get(groupPosition);
                    if (capturedHolder.checkBox.isChecked()) {
                        // Ticking a group with reminders expands it and records the flag; the
                        // expand listener then closes any other open group.
                        if (items.get(tag).size() != 0) {
                            exListView.expandGroup(groupPosition);
                            groupExpanded[groupPosition] = true;
                        } else {
                            capturedHolder.checkBox.setChecked(false);
                            // For an empty group the tick is undone, and the expand listener is
                            // called directly so it collapses the previously open group and
                            // records this position as the last one.
                            groupExpandListener.onGroupExpand(groupPosition);
                            showNoReminderAvailableMessage(tag);
                        }
                    } else {
                        // Unticking collapses the group and clears its flag.
                        exListView.collapseGroup(groupPosition);
                        groupExpanded[groupPosition] = false;
                    }
                }
            });

            holder.title.setText(str_title);
            // The checkbox state comes from groupExpanded, not from isExpanded, so the flags
            // decide what a redrawn row shows.
            holder.checkBox.setChecked(groupExpanded[groupPosition]);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Cached views of one group row, stored as the row's tag.
     */
    private static class GroupHolder {
        TextView title;
        CheckBox checkBox;
    }


    /**
     * Cancelling the previous toast first means rapid messages replace each other instead of
     * queueing.
     */
    public void showAToast(String st) {
        try {
            if (mToast != null) {
                mToast.cancel();
            }

            mToast = Toast.makeText(this, st, Toast.LENGTH_SHORT);
            mToast.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Each call sends a new request and opens a fresh cancelable progress dialog; the response
     * fills mReminderMap and reopens the group at mExpandedGroupPosition.
     */
    private void getReminderListFromServer() {
        HashMap<String, String> map = new HashMap<>();
        // mPet must be set before this runs, from the launching intent or a broadcast, because its
        // id is the only request parameter.
        map.put("pet_id", String.valueOf(mPet.petId));

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.getReminderListApiCall(map);
        // The request runs in the background; Retrofit on Android delivers these callbacks on the
        // main thread, so the views can be touched directly.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // A null body throws here and ends in the catch block, which shows the generic
                    // server-unreachable alert.
                    if (response.body().success) {
                        Payload payload = response.body().payload;
                        // Null or empty lists become new empty lists, so all four keys are always
                        // present and group positions stay fixed. The put order sets the display
                        // order: Medication, Vaccination, Follow Up, Deworming.
                        mReminderMap.put(MEDICATION_KEY, (payload.medicationReminders == null || payload.medicationReminders.size() == 0) ? new ArrayList<Object>() : new ArrayList<Object>(payload.medicationReminders));
                        mReminderMap.put(VACCINATION_KEY, (payload.vaccinationReminders == null || payload.vaccinationReminders.size() == 0) ? new ArrayList<Object>() : new ArrayList<Object>(payload.vaccinationReminders));
                        mReminderMap.put(FOLLOW_UP_KEY, (payload.followupReminders == null || payload.followupReminders.size() == 0) ? new ArrayList<Object>() : new ArrayList<Object>(payload.followupReminders));
                        mReminderMap.put(DEWORMING_KEY, (payload.dewormingReminders == null || payload.dewormingReminders.size() == 0) ? new ArrayList<Object>() : new ArrayList<Object>(payload.dewormingReminders));

                        // setData clears every expansion flag, so the loop below sets the flag
                        // again for the group that should open.
                        mListAdapter.setData(mReminderMap);

                        // Update expansion.
                        for (int i = 0; i < mReminderMap.size(); i++) {
                            // Only the requested index is expanded and flagged; every other group
                            // is collapsed. For example, index 2 opens Follow Up, and -1 collapses
                            // all four.
                            if (mExpandedGroupPosition == i) {
                                mListAdapter.groupExpanded[i] = true;
                                exListView.expandGroup(i);
                            } else {
                                exListView.collapseGroup(i);
                            }
                        }

                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    // Any exception while handling the response, including a missing body or error
                    // object, is reported with the same generic alert.
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            // A call cancelled from the progress dialog still ends here; the cancel check keeps
            // that from showing an error.
            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (!call.isCanceled()) {
                    // Only these connection-level failures show the no-internet popup; other
                    // failures just dismiss the dialog with no message.
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retry runs the whole fetch again, with a new call and a new
                                // progress dialog.
                                getReminderListFromServer();
                            }
                        }, mContext.getString(R.string.no_internet_msg), mContext.getString(R.string.oops), 0);
                    }
                }
            }
        });

        // An earlier dialog still showing is closed before a new one replaces the field.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // The dialog is cancelable; cancelling it cancels the pending call, so onFailure sees
        // isCanceled and shows nothing.
        mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (call != null) {
                    call.cancel();
                }
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                }
            }
        });

        // Only back cancels the dialog; touches outside it are ignored.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }


    /**
     * Pairs the system back action with the reverse slide animation used when this screen was
     * opened.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both add and edit results lead to a full refetch, but only when the child screen returns
        // RESULT_OK.
        if ((requestCode == ADD_REMINDER || requestCode == EDIT_REMINDER) && resultCode == RESULT_OK) {
            // The returned index chooses which group opens once the new list arrives; -1 if the
            // extra is absent.
            mExpandedGroupPosition = data.getIntExtra("expanded_gp_position", -1);
            getReminderListFromServer();
        }
    }

    /**
     * This method builds the action popup menu with provided actions based on the
     * object type such as medication and non medication reminder.
     *
     * @param reminder
     * @param eventListener
     */
    private void showActionPopup(final Object reminder, final int groupPosition,
                                 final int childPosition, final ActionSheetPopup.EventListener eventListener) {

        // Edit and Cancel clear the row highlight right away; Delete leaves it until
        // deleteReminder's request finishes.
        ActionSheetPopup.ActionSheetListener callback = new ActionSheetPopup.ActionSheetListener() {
            @Override
            public void onEditClick() {
                // The reminder is passed under a key chosen by its type, so the same add screen
                // can open in edit mode for either kind.
                Intent intent = new Intent(mContext, AddReminderActivity.class);
                if (reminder instanceof MedicationReminder) {
                    intent.putExtra("medication_reminder", (MedicationReminder) reminder);
                } else if (reminder instanceof NonMedicationReminder) {
                    intent.putExtra("non_medication_reminder", (NonMedicationReminder) reminder);
                }
                intent.putExtra("pet", mPet);
                intent.putExtra("pet_owner", mPetOwner);
                startActivityForResult(intent, EDIT_REMINDER);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                // Reset the cell highlight.
                eventListener.onClick();
            }

            @Override
            public void onDeleteClick() {
                // Both reminder types are deleted by their id; the positions are kept so the local
                // map can be updated without a refetch.
                if (reminder instanceof MedicationReminder) {
                    deleteReminder(((MedicationReminder) reminder).id, groupPosition, childPosition, eventListener);
                } else if (reminder instanceof NonMedicationReminder) {
                    deleteReminder(((NonMedicationReminder) reminder).id, groupPosition, childPosition, eventListener);
                }
            }

            @Override
            public void onCancelClick() {
                eventListener.onClick();
            }
        };

        // The sheet offers exactly two actions, edit and delete, besides cancel.
        ActionSheetPopup.buildDialog(mContext, callback, ActionSheetPopup.Actions.EDIT, ActionSheetPopup.Actions.DELETE);
    }

    /**
     * This method calls webservice to perform the deletion of specific reminder based on the given id.
     *
     * @param reminderId
     * @param groupPosition
     * @param childPosition
     */
    private void deleteReminder(final String reminderId, final int groupPosition, final int childPosition,
                                final ActionSheetPopup.EventListener eventListener) {
        // Sends the reminder id and records the pet owner, by user type and owner id, as the one
        // deleting it.
        HashMap<String, String> map = new HashMap<>();
        map.put("reminder_id", reminderId);
        map.put("deleted_by", UserType.petOwner.getType());
        map.put("deleted_by_id", mPetOwner.id);

        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        final Call<HttpResponse> call = apiService.deleteReminderApiCall(map);

        // Both callbacks dismiss the dialog and clear the row highlight before anything else.
        call.enqueue(new Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    eventListener.onClick();

                    // On success the row is removed locally by position instead of refetching the
                    // list.
                    if (response.body().success) {
                        Toast.makeText(mContext, response.body().message.msg, Toast.LENGTH_SHORT).show();

                        // Positions are turned back into a key through the map's insertion order,
                        // the same order the adapter shows.
                        ArrayList<String> keyList = new ArrayList<String>(mReminderMap.keySet());
                        ArrayList<Object> childList = mReminderMap.get(keyList.get(groupPosition));
                        // Removes by index; for example, group 0 and child 2 drop the third
                        // medication reminder. This assumes the list has not changed since the row
                        // was drawn.
                        childList.remove(childPosition);
                        mReminderMap.put(keyList.get(groupPosition), childList);
                        // Rebuilding the adapter redraws the list but also resets every
                        // groupExpanded flag to false.
                        mListAdapter.setData(mReminderMap);
                    } else {
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }

                // The highlight is cleared even when the request fails or was cancelled.
                eventListener.onClick();

                t.printStackTrace();
                // A cancelled delete shows no popup; only the four connection-level errors offer a
                // retry.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof SocketTimeoutException
                            || t instanceof SocketException || t instanceof UnknownHostException) {
                        CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {

                            }

                            @Override
                            public void onRetryClickListener(int reqCode) {
                                // Retry repeats the delete with the same id, positions and
                                // highlight listener.
                                deleteReminder(reminderId, groupPosition, childPosition, eventListener);
                            }
                        }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                    }
                }
            }
        });

        // The call is handed to the dialog helper, which builds the wait dialog for this delete;
        // it is then shown.
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

}
