package com.tellanor.droid.controller.matemaking;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tellanor.droid.R;
import com.tellanor.droid.chat.database.DatabaseOperations;
import com.tellanor.droid.chat.helper.ChatHelper;
import com.tellanor.droid.chat.helper.DateOperations;
import com.tellanor.droid.chat.helper.ImageOperations;
import com.tellanor.droid.chat.model.chatroom.ChatMessage;
import com.tellanor.droid.chat.utils.ChatLogUtils;
import com.tellanor.droid.controller.base.BaseActivity;
import com.tellanor.droid.controller.chatactivities.chatlist.UnreadCountCallBack;
import com.tellanor.droid.controller.webservice.ApiEndPoint;
import com.tellanor.droid.controller.webservice.HttpResponse;
import com.tellanor.droid.controller.webservice.RestClient;
import com.tellanor.droid.model.interfaces.MessageEventListener;
import com.tellanor.droid.model.interfaces.NetworkPopupEventListener;
import com.tellanor.droid.model.interfaces.ViewBinder;
import com.tellanor.droid.model.pojo.Pet;
import com.tellanor.droid.model.pojo.PetOwner;
import com.tellanor.droid.utils.AppLogger;
import com.tellanor.droid.utils.AppPrefManager;
import com.tellanor.droid.utils.CommonUtils;
import com.tellanor.droid.utils.helper.DividerItemDecoration;
import com.tellanor.droid.utils.helper.UTFHandler;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AcceptedPetReqListActivity extends  BaseActivity implements ViewBinder {
    private final String TAG = AcceptedPetReqListActivity.class.getSimpleName();
    private Context mContext;
    private String petOwnerId;
    private ProgressDialog mProgressDialog;
    private RequestListAdapter mReqListAdapter;
    private RecyclerView rcAcceptedList;
    private TextView txtNoAcceptedRequest;
    private RelativeLayout rlPetListBack;
    private ArrayList<Pet> mPetList;
    private UnreadCountCallBack unreadCountCallBack;
    private String receiveMessage, receiverMessageType, receiveMessageId, senderId, senderName, receiverId, receiverMessageTime,
            receiveServerAttachPath, receiveThumbnail, receivePetOwnerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accepted_pet_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContext = this;
        petOwnerId = ((PetOwner) AppPrefManager.getInstance(mContext).getLoggedUserInstance()).id;

        getViewReferences();
        setListenerOnViews();

        Intent intent = getIntent();
        if (intent != null) {
            mPet = (Pet) intent.getSerializableExtra("pet");
        }

        rcAcceptedList.setHasFixedSize(true);
        rcAcceptedList.setLayoutManager(new LinearLayoutManager(mContext));
        rcAcceptedList.addItemDecoration(new DividerItemDecoration(mContext, R.drawable.req_divider_bg));
        setDataOnActivity();
    }

    private void setDataOnActivity() {
        mPetList = new ArrayList<>();
        mReqListAdapter = new RequestListAdapter(mContext);
        rcAcceptedList.setAdapter(mReqListAdapter);
        getAcceptedRequestList();
    }

    @Override
    protected void onStart() {
        super.onStart();

        registerReceiver(reqAcceptedReceiver, new IntentFilter("mate_making_req_accepted"));

        if (refreshDataOnBack)
            getLastMessageOfPetFromDatabase();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        refreshChatData = true;
        unregisterReceiver(reqAcceptedReceiver);
    }

    @Override
    public void getViewReferences() {
        rcAcceptedList = (RecyclerView) findViewById(R.id.rcAcceptedPetList);
        rlPetListBack = (RelativeLayout) findViewById(R.id.rlPetListBack);
        txtNoAcceptedRequest = (TextView) findViewById(R.id.txtNoAcceptedRequest);
    }

    @Override
    public void setListenerOnViews() {
        rlPetListBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public class RequestListAdapter extends RecyclerView.Adapter<RequestListAdapter.ViewHolder> {
        private Context context;
        private Resources resources;
        private List<Pet> mItems = new ArrayList<>();
        private DisplayImageOptions displayImageOptions;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView txtPetName;
            private ImageView imgPet;
            private ProgressBar pbLoader;
            private RelativeLayout rlParent;
            private EditText txtLastMessage;
            private TextView txtMessageTimeStamp, txtChatUnreadCount;

            public ViewHolder(View v) {
                super(v);
                txtPetName = (TextView) v.findViewById(R.id.txtPetName);
                imgPet = (ImageView) v.findViewById(R.id.imgPetPic);
                pbLoader = (ProgressBar) v.findViewById(R.id.imgLoader);
                rlParent = (RelativeLayout) v.findViewById(R.id.rlParent);
                txtLastMessage = (EditText) v.findViewById(R.id.txtLastMessage);
                txtMessageTimeStamp = (TextView) v.findViewById(R.id.txtMessageTimeStamp);
                txtChatUnreadCount = (TextView) v.findViewById(R.id.txtUnreadCount);
            }
        }

        public RequestListAdapter(Context cnxt) {
            context = cnxt;
            resources = context.getResources();
            displayImageOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                    .displayer(new RoundedBitmapDisplayer(resources.getDimensionPixelOffset(R.dimen.pet_profile_dimension)))
                    .build();
        }

        public void setData(ArrayList<Pet> data) {
            mItems = new ArrayList<>();
            mItems.addAll(data);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_accepted_pet_list, parent, false);
            final ViewHolder vh = new ViewHolder(v);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (vh.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Pet pet = mItems.get(vh.getAdapterPosition());
                    Intent intent = new Intent(mContext, ChatActivity.class);
                    intent.putExtra("recipient", pet);
                    intent.putExtra("sender", mPet);
                    startActivity(intent);
                    AcceptedPetReqListActivity.this.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                    refreshDataOnBack = true;
                }
            };
            vh.rlParent.setOnClickListener(clickListener);
            vh.txtLastMessage.setOnClickListener(clickListener);

            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            Pet pet = mItems.get(position);
            holder.txtPetName.setText(CommonUtils.capitalizeWordFirstLetter(pet.name).trim());
            holder.txtLastMessage.setText(UTFHandler.decodeData(pet.lastMessage));

            if (pet.unreadMessageCount != null) {
                if (!pet.unreadMessageCount.equals("0")) {
                    int count = Integer.parseInt(pet.unreadMessageCount);

                    holder.txtChatUnreadCount.setText(count > 99 ? "99+" : pet.unreadMessageCount);
                    holder.txtChatUnreadCount.setVisibility(View.VISIBLE);
                } else
                    holder.txtChatUnreadCount.setVisibility(View.GONE);
            } else {
                holder.txtChatUnreadCount.setVisibility(View.GONE);
            }

            if (pet.lastMessageDate == null || pet.lastMessageTime == null) {
                holder.txtMessageTimeStamp.setText("");
            } else {
                String timeStamp = CommonUtils.formatToYesterdayOrToday(pet.lastMessageDate + " " + pet.lastMessageTime);
                if (timeStamp != null) {
                    holder.txtMessageTimeStamp.setText(timeStamp);
                } else {
                    holder.txtMessageTimeStamp.setText("");
                }
            }

            if (pet.profileImage != null && !pet.profileImage.trim().isEmpty()) {
                holder.imgPet.setBackgroundResource(0);
                imageLoader.displayImage(pet.profileImage, holder.imgPet, displayImageOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                holder.pbLoader.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                                holder.pbLoader.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                holder.pbLoader.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                super.onLoadingCancelled(imageUri, view);
                                holder.pbLoader.setVisibility(View.GONE);
                            }
                        });
            } else {
                holder.imgPet.setImageResource(0);
                holder.pbLoader.setVisibility(View.GONE);
                if (pet.petType.toLowerCase(Locale.US).contains("cat"))
                    holder.imgPet.setBackgroundResource(R.drawable.cat_icon);
                else holder.imgPet.setBackgroundResource(R.drawable.dogt_icon);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

    }

    public void getAcceptedRequestList() {
        HashMap<String, String> map = new HashMap<>();
        map.put("pet_id", String.valueOf(mPet.petId));
        ApiEndPoint apiService = RestClient.getInstance().create(ApiEndPoint.class);
        Call<HttpResponse> call = apiService.acceptedRequestApiCall(map);
        call.enqueue(new retrofit2.Callback<HttpResponse>() {
            @Override
            public void onResponse(Call<HttpResponse> call, Response<HttpResponse> response) {
                try {
                    if (response.body().success) {
                        ArrayList<Pet> pets = response.body().payload.pets;
                        if (pets == null || (pets != null && pets.size() == 0)) {
                            CommonUtils.hideProgressDialog(mProgressDialog);
                            txtNoAcceptedRequest.setVisibility(View.VISIBLE);
                            rcAcceptedList.setVisibility(View.GONE);
                            return;
                        }
                        txtNoAcceptedRequest.setVisibility(View.GONE);
                        rcAcceptedList.setVisibility(View.VISIBLE);
                        mPetList.clear();
                        mPetList.addAll(pets);
                        //fetching last message of this pet from database...
                        getLastMessageOfPetFromDatabase();
                    } else {
                        CommonUtils.hideProgressDialog(mProgressDialog);
                        CommonUtils.showAlertMessage(mContext, new MessageEventListener() {
                            @Override
                            public void onOkClickListener(int reqCode) {
                            }
                        }, response.body().error.errorMessage, response.body().error.errorTitle, 0);
                    }
                } catch (Exception ex) {
                    CommonUtils.hideProgressDialog(mProgressDialog);
                    ex.printStackTrace();
                    CommonUtils.showAlertMessage(mContext, null, getString(R.string.server_unreachable), getString(R.string.oops), 0);
                }
            }

            @Override
            public void onFailure(Call<HttpResponse> call, Throwable t) {
                t.printStackTrace();
                CommonUtils.hideProgressDialog(mProgressDialog);
                if (call.isCanceled()) {
                } else if (t instanceof ConnectException || t instanceof SocketTimeoutException
                        || t instanceof SocketException || t instanceof UnknownHostException) {
                    CommonUtils.showNoInternetPopup(mContext, new NetworkPopupEventListener() {
                        @Override
                        public void onOkClickListener(int reqCode) {
                        }

                        @Override
                        public void onRetryClickListener(int reqCode) {
                            getAcceptedRequestList();
                        }
                    }, getString(R.string.no_internet_msg), getString(R.string.oops), 0);
                }
            }
        });
        mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, call);
        mProgressDialog.show();
    }

    public void getLastMessageOfPetFromDatabase() {
        AppLogger.debug(TAG, false, "Inside getLastMessageOfPetFromDatabase() method");
        new AsyncTask<Void, Void, ArrayList<Pet>>() {
            // Taken on the main thread, so the background loop never reads mPetList while it is refilled.
            private final ArrayList<Pet> petsToRead = new ArrayList<>(mPetList);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (refreshChatData) {
                    mProgressDialog = CommonUtils.getProgressDialog(mContext, "", getString(R.string.please_wait), true, null);
                    mProgressDialog.show();
                }
            }

            @Override
            protected ArrayList<Pet> doInBackground(Void... params) {
                DatabaseOperations databaseOperations = new DatabaseOperations(mContext);
                databaseOperations.open();
                ArrayList<Pet> pets = new ArrayList<Pet>();
                for (int i = 0, size = petsToRead.size(); i < size; i++) {
                    pets.add(databaseOperations.fetchLastMessageOfUser(petsToRead.get(i), mPet));
                }
                databaseOperations.close();
                return pets;
            }

            @Override
            protected void onPostExecute(ArrayList<Pet> pets) {
                super.onPostExecute(pets);
                CommonUtils.hideProgressDialog(mProgressDialog);
                refreshChatData = refreshDataOnBack = false;
                mPetList.clear();
                mPetList.addAll(pets);
                mReqListAdapter.setData(pets);
                mReqListAdapter.notifyDataSetChanged();
                DatabaseOperations dbOperations = new DatabaseOperations(mContext);
                dbOperations.open();
                int count = dbOperations.fetchUnreadCountOfUser(mPet);
                dbOperations.close();
                AppLogger.error(TAG, false, "Msg Count " + count);
            }
        }.execute();
        AppLogger.debug(TAG, false, "Outside getLastMessageOfPetFromDatabase() method");
    }

    /**
     * this is to show the status in Toast
     *
     * @param message
     */
    public void showAToast(String message) {
        try {
            if (mToast != null)
                mToast.cancel();

            mToast = Toast.makeText(AcceptedPetReqListActivity.this, message, Toast.LENGTH_SHORT);
            mToast.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean refreshDataOnBack, refreshChatData;
    private Pet mPet;
    private Toast mToast;

    private BroadcastReceiver reqAcceptedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                mPet = (Pet) intent.getSerializableExtra("pet");
                setDataOnActivity();
            }
        }
    };

    /**
     * Parse a received message and, if it is a text or location message for the logged in owner,
     * add it to the receiver list
     *
     * @param chatId - message data as a JSON string
     */
    public void setNewMessage(String chatId) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setNewMessage");
        //parse the received message
        try {
            unreadCountCallBack = unreadCountCallBack;

            parseMessageData(chatId);

            if (petOwnerId != null) {
                if (receivePetOwnerId.equals(petOwnerId)) {
                    if (receiverMessageType.equals("text") || receiverMessageType.equals("location")) {
                        String createdDate = DateOperations.getCurrentTime();
                        setNewMessageInReceiverList(receiveMessage, receiverMessageType, receiveMessageId, null,
                                receiveServerAttachPath, null, senderId, senderName,
                                receiverId, createdDate, 0, 0);
                    }
                } else {
                    ChatLogUtils.printLog(Log.VERBOSE, TAG, "user id is not same");
                }
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setNewMessage");
    }

    /**
     * to convert the string into json objects and get the string values
     *
     * @param chatId - message data as a JSON string
     */
    private void parseMessageData(String chatId) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside parseMessageData");
        //to convert string into json objects and getting the string values
        try {
            JSONObject jsonObject = new JSONObject(chatId);
            receiveMessageId = jsonObject.getString("message_id");
            receiveMessage = jsonObject.getString("message");
            receiverId = jsonObject.getString("receiver_id");
            senderId = jsonObject.getString("sender_id");
            receivePetOwnerId = jsonObject.getString("pet_owner_id");
            senderName = jsonObject.getString("sender_name");
            receiverMessageType = jsonObject.getString("message_type");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside parseMessageData");
    }

    /**
     * Set New Message for the users in Receiver List
     *
     * @param receiveMessage    - received message
     * @param messageType       - message Type
     * @param messageId         - message id
     * @param messageComment    - local attachment path
     * @param receiverImagePath - server attachment path
     * @param thumbnailImage    - thumbnail image
     * @param senderId          - sender id
     * @param senderName        - sender name
     * @param receiverId        - receiver id
     */

    public void setNewMessageInReceiverList(String receiveMessage, String messageType,
                                            String messageId, String messageComment,
                                            String receiverImagePath, Bitmap thumbnailImage,
                                            String senderId, String senderName,
                                            String receiverId, String createdDate, int isUploadSuccess, int isResendFinished) {
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside setNewMessageInReceiverList");
        try {
            byte[] attachmentByte = new byte[0];
            if (thumbnailImage != null)
                attachmentByte = ImageOperations.convertBitmapToByteArray(thumbnailImage);

            String time = DateOperations.convertUTCToLocalTimeZone(createdDate);
            String date = DateOperations.convertFormat(createdDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd/MM/yyyy");
            DatabaseOperations databaseOperations = new DatabaseOperations(mContext);
            databaseOperations.open();
            try {
                databaseOperations.insertMessage(messageId, receiveMessage, messageType,
                        createdDate, senderName, Integer.parseInt(senderId), 0, Integer.parseInt(receiverId), "received",
                        time, date, messageComment, receiverImagePath, attachmentByte, isUploadSuccess, isResendFinished);
            } finally {
                databaseOperations.close();
            }
            // callback function to inform about the unread message
            if (unreadCountCallBack != null)
                unreadCountCallBack.messageSaved(true);


            Pet searchPet = new Pet();
            searchPet.petId = Integer.parseInt(senderId);
            int k = mPetList.indexOf(searchPet);

            AppLogger.error(TAG, false, "sender id => " + senderId + "pet size => " + mPetList.size() + " searched index => " + k);
            if (k != -1) {
                final Pet petReceiver = mPetList.get(k);
                petReceiver.lastMessageTime = time;
                petReceiver.lastMessageDate = date;
                petReceiver.lastMessage = receiveMessage;
                petReceiver.lastMessageId = messageId;
                petReceiver.messageCreatedDate = createdDate;
                petReceiver.unreadMessageCount = String.valueOf((petReceiver.unreadMessageCount == null ? 0 : Integer.parseInt(petReceiver.unreadMessageCount)) + 1);
                petReceiver.lastMsgFormattedDate = DateOperations.getDateForChat(createdDate, DateOperations.convertFormat(petReceiver.lastMessageDate, "dd/MM/yyyy", "dd MMM yyyy"));
                mPetList.set(k, petReceiver);
                Collections.sort(mPetList, new Comparator<Pet>() {
                    @Override
                    public int compare(Pet lhs, Pet rhs) {
                        String date1 = lhs.messageCreatedDate != null ? lhs.messageCreatedDate : "";
                        String date2 = rhs.messageCreatedDate != null ? rhs.messageCreatedDate : "";

                        return date2.compareTo(date1);
                    }
                });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mReqListAdapter.setData(mPetList);
                        mReqListAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                //New User
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatHelper.fetchUserList(mContext);
                    }
                });
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
        ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside setNewMessageInReceiverList");
    }

    /**
     * Add multiple messages to the message list.
     * <p>
     * Use for message sync
     *
     * @param messageList - list of messages
     */
    public void setNewMessageListAfterSync(List<ChatMessage> messageList) {
        try {
            if (messageList.size() > 0) {
                for (int i = 0; i < messageList.size(); i++) {
                    ChatMessage chatMessage = messageList.get(i);
                    receiveMessage = chatMessage.message;
                    receiverMessageType = chatMessage.type;
                    receiveMessageId = chatMessage.messageId;
                    senderId = chatMessage.senderId;
                    senderName = chatMessage.senderName;
                    receiverId = chatMessage.receiverId;
                    receiverMessageTime = chatMessage.createdDate;
                    setNewMessageInReceiverList(receiveMessage, receiverMessageType, receiveMessageId, null,
                            null, null, senderId, senderName, receiverId, receiverMessageTime,
                            0, 0);
                }
            }
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }


}
