/*
 * Binds a list of chat messages to RecyclerView rows, where each row holds both a sent and a
 * received layout and shows only one, chosen by the message's source. Each bind rebuilds a
 * per-position flag array that decides whether a date header appears above the row, then fills
 * text, location, image, video or audio content. It then sets progress, play, upload and download
 * indicators from the message's isUpload and isResend values, and attaches click listeners. Those
 * listeners open a map or an attachment viewer, or hand the work back to the screen through the
 * audio-play and re-upload/download callbacks. The adapter and its click listeners share one
 * message list, which updateMessageList can swap out.
 */
package com.tellanor.droid.controller.chatactivities.chatroom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.tellanor.droid.R;
import com.tellanor.droid.chat.helper.ImageOperations;
import com.tellanor.droid.chat.model.chatroom.ChatMessage;
import com.tellanor.droid.chat.utils.ChatLogUtils;

import java.util.ArrayList;

/**
 * The adapter keeps no per-row state of its own beyond the separator flags, so every visible
 * detail must be set again in onBindViewHolder, because RecyclerView reuses row views for other
 * positions.
 */
public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.ViewHolder> {
    private final String TAG = getClass().getSimpleName();
    /**
     * The list passed to the constructor or to updateMessageList is stored by reference, so later
     * changes the caller makes to that list are seen by getItemCount, the bind code and the click
     * listeners.
     */
    private ArrayList<ChatMessage> messageList = new ArrayList<>();
    private Context context;
    /**
     * One flag per message position: true means the row shows its tag as a date header. The array
     * is rebuilt in onBindViewHolder before addSeparator fills it, so its length always matches
     * the list size at bind time.
     */
    private boolean[] isSeparator = null;
    private DisplayImageOptions displayImageOptions;
    private com.nostra13.universalimageloader.core.ImageLoader imageDownloader;
    private ImageOperations.AnimateFirstDisplayListener loadingListenerSlider;
    /**
     * Receives (isUpload, position) when a failed attachment row is tapped. The flag is true when
     * the message has a local file to upload again, and false when it must be downloaded.
     */
    private ReUploadDownloadCallBack reUploadDownloadCallBack;
    /**
     * Receives the local file path when a finished audio attachment is tapped.
     */
    private AudioPlayCallBack audioPlayCallBack;

    /**
     * The context is kept for resource lookups, the progress-bar tint in ViewHolder, and starting
     * activities from the click listeners.
     */
    public ChatMessageAdapter(Context context, ArrayList<ChatMessage> messageList,
                              AudioPlayCallBack audioPlayCallBack, ReUploadDownloadCallBack reUploadDownloadCallBack) {
        this.context = context;
        this.messageList = messageList;
        this.imageDownloader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        displayImageOptions = ImageOperations.getChatImageDisplayOption();
        this.audioPlayCallBack = audioPlayCallBack;
        this.reUploadDownloadCallBack = reUploadDownloadCallBack;
    }

    /**
     * Walks the whole list in order, keeping the last tag seen. A message with a non-null tag
     * starts a header when its tag differs from that previous tag. For example, tags
     * "Mon","Mon","Tue" give false, false, true. The first message is compared with the empty
     * string, so it gets a header when it has a non-empty tag.
     */
    private void addSeparator() {
        try {
            String tag = "";
            for (int i = 0; i < messageList.size(); i++) {
                // For a message without a usable tag, its flag is false and the running tag is
                // reset from the list's tail rather than from this message.
                if (messageList.get(i).tag == null || messageList.get(i).tag.equals("null") || messageList.get(i).tag.equals(null)) {
                    isSeparator[i] = false;
                    if (messageList.size() > 1) {
                        tag = messageList.get(messageList.size() - 2).tag;
                    } else if (messageList.size() == 1) {
                        tag = messageList.get(0).tag;
                    } else {
                        tag = "";
                    }
                } else {
                    // A duplicate tag next to the previous one never repeats the header. Only a
                    // change in tag value sets the flag.
                    if (messageList.get(i).tag.equals(tag)) {
                        isSeparator[i] = false;
                    } else {
                        isSeparator[i] = true;
                    }
                    // The running tag is updated only after the comparison, so the next message is
                    // compared with this one.
                    tag = messageList.get(i).tag;
                }
            }
        } catch (Exception e) {
            // Any failure, such as an array shorter than the list, is only logged. Flags not yet
            // written stay false, so those rows show no header.
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception:" + e);
        }
    }

    /**
     * Every row uses the same layout whatever the message type, which is why onBindViewHolder
     * toggles the visibility of each part instead of using view types.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_message_list_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Swaps in a new list without notifying RecyclerView. The caller has to trigger a notify call
     * afterwards for rows and the item count to refresh.
     */
    public void updateMessageList(ArrayList<ChatMessage> messageList) {
        this.messageList = messageList;
    }

    /**
     * The order matters: the separator flags are rebuilt first because the header choice reads
     * them, and listeners are set last. Any exception anywhere in the bind is caught and logged,
     * which leaves the row partly filled from its previous use.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        try {
            // The flags are recomputed over the full list on each bind, so they stay correct after
            // updateMessageList or list edits. The cost is a pass over all messages per row bound.
            isSeparator = new boolean[messageList.size()];
            addSeparator();
            holder.selectedPosition = position;
            final ChatMessage chatMessage = messageList.get(position);

            // The flag is looked up by the holder's adapter position while the message comes from
            // the position argument. The two normally name the same row.
            if (isSeparator[holder.getAdapterPosition()]) {
                holder.rLayoutDateHeader.setVisibility(View.VISIBLE);
                holder.txtViewDate.setText(chatMessage.tag);
            } else {
                holder.rLayoutDateHeader.setVisibility(View.GONE);
            }

            // Only the sent layout is used when source is "sent", and only the received layout
            // when it is "received". For any other source value neither layout is changed, so the
            // row keeps whatever a previous bind left.
            if (chatMessage.source.equals("sent")) {
                holder.rLayoutSendMessage.setVisibility(View.VISIBLE);
                if (chatMessage.type.equals("text")) {
                    holder.rLayoutSenderAttachment.setVisibility(View.GONE);
                    holder.txtViewSenderMessage.setVisibility(View.VISIBLE);
                    holder.imgViewSenderLocation.setVisibility(View.GONE);
                    holder.txtViewSenderMessage.setText(chatMessage.message);
                    holder.txtViewMessageOutTime.setText(chatMessage.messageTime);
                    // A read indicator appears only on sent messages. A null isSeen hides it, "1"
                    // shows the green opened-mail icon, and any other value shows the grey icon.
                    if(chatMessage.isSeen!=null) {
                        holder.imgViewReadBox.setVisibility(View.VISIBLE);
                        if(chatMessage.isSeen.equals("1")) {
                            holder.imgViewReadBox.setBackgroundResource(R.drawable.open_green_email_icon);
                        } else {
                            holder.imgViewReadBox.setBackgroundResource(R.drawable.grey_email_icon);
                        }
                    } else {
                        holder.imgViewReadBox.setVisibility(View.GONE);
                    }
                } else if (chatMessage.type.equals("location")) {
                    holder.rLayoutSenderAttachment.setVisibility(View.GONE);
                    holder.txtViewSenderMessage.setVisibility(View.GONE);
                    holder.imgViewSenderLocation.setVisibility(View.VISIBLE);
                    holder.txtViewMessageOutTime.setText(chatMessage.messageTime);

                    if(chatMessage.isSeen!=null) {
                        holder.imgViewReadBox.setVisibility(View.VISIBLE);
                        if(chatMessage.isSeen.equals("1")) {
                            holder.imgViewReadBox.setBackgroundResource(R.drawable.open_green_email_icon);
                        } else {
                            holder.imgViewReadBox.setBackgroundResource(R.drawable.grey_email_icon);
                        }
                    } else {
                        holder.imgViewReadBox.setVisibility(View.GONE);
                    }

                } else if (chatMessage.type.equals("image") || chatMessage.type.equals("video") || chatMessage.type.equals("audio")) {
                    // Image, video and audio share one attachment box: the text and location views
                    // are hidden and the thumbnail image view is shown.
                    holder.txtViewSenderMessage.setVisibility(View.GONE);
                    holder.imgViewSenderLocation.setVisibility(View.GONE);
                    holder.rLayoutSenderAttachment.setVisibility(View.VISIBLE);
                    holder.imgViewSenderImage.setVisibility(View.VISIBLE);
                    holder.txtViewMessageOutTime.setText(chatMessage.messageTime);

                    if(chatMessage.isSeen!=null) {
                        holder.imgViewReadBox.setVisibility(View.VISIBLE);
                        if(chatMessage.isSeen.equals("1")) {
                            holder.imgViewReadBox.setBackground(context.getResources().getDrawable(R.drawable.open_green_email_icon));
                        } else {
                            holder.imgViewReadBox.setBackground(context.getResources().getDrawable(R.drawable.grey_email_icon));
                        }
                    } else {
                        holder.imgViewReadBox.setVisibility(View.GONE);
                    }

                    // Audio always shows the default music icon. Otherwise a stored thumbnail byte
                    // array is decoded and shown. If there is no thumbnail, a remote attachment
                    // URL gets the grey placeholder. With neither, the image view keeps its
                    // previous content.
                    if (chatMessage.type.equals("audio")) {
                        holder.imgViewSenderImage.setImageDrawable(context.getResources().getDrawable(R.drawable.gray_default_music));
                    }else if (chatMessage.thumbnail!= null && chatMessage.thumbnail.length > 0) {
                        Bitmap bitmap = ImageOperations.convertByteArrayToBitmap(chatMessage.thumbnail);
                        holder.imgViewSenderImage.setImageBitmap(bitmap);
                    } else if (chatMessage.attachmentUrl != null) {
                        holder.imgViewSenderImage.setImageDrawable(context.getResources().getDrawable(R.drawable.gray_default_image_video));
                    }
                }

                // The received half is hidden so a recycled row that last showed a received
                // message does not show both sides.
                holder.rLayoutReceiveMessage.setVisibility(View.GONE);
            } else if (chatMessage.source.equals("received")) {
                // Received messages follow the same text, location and attachment choices as sent
                // ones, but have no read indicator.
                holder.rLayoutReceiveMessage.setVisibility(View.VISIBLE);
                if (chatMessage.type.equals("text")) {
                    holder.rLayoutReceiverAttachment.setVisibility(View.GONE);
                    holder.txtViewReceiverMessage.setVisibility(View.VISIBLE);
                    holder.imgViewReceiverLocation.setVisibility(View.GONE);
                    holder.txtViewReceiverMessage.setText(chatMessage.message);
                    holder.txtViewMessageInTime.setText(chatMessage.messageTime);
                } else if (chatMessage.type.equals("location")) {
                    // The location row shows only a tappable location image. The coordinates are
                    // read from the message text in setWidgetListener.
                    holder.rLayoutReceiverAttachment.setVisibility(View.GONE);
                    holder.txtViewReceiverMessage.setVisibility(View.GONE);
                    holder.imgViewReceiverLocation.setVisibility(View.VISIBLE);
                    holder.txtViewMessageInTime.setText(chatMessage.messageTime);
                } else if (chatMessage.type.equals("image") || chatMessage.type.equals("video") || chatMessage.type.equals("audio")) {
                    holder.rLayoutReceiverAttachment.setVisibility(View.VISIBLE);
                    holder.txtViewReceiverMessage.setVisibility(View.GONE);
                    holder.imgViewReceiverLocation.setVisibility(View.GONE);
                    holder.txtViewMessageInTime.setText(chatMessage.messageTime);
                    // Same thumbnail precedence as the sent side: audio icon first, then decoded
                    // thumbnail bytes, then the placeholder when only a URL exists.
                    if (chatMessage.type.equals("audio")) {
                        holder.imgViewReceiverImage.setImageDrawable(context.getResources().getDrawable(R.drawable.gray_default_music));
                    } else if (chatMessage.thumbnail != null && chatMessage.thumbnail.length > 0) {
                        Bitmap bitmap = ImageOperations.convertByteArrayToBitmap(chatMessage.thumbnail);
                        holder.imgViewReceiverImage.setImageBitmap(bitmap);
                    } else if (chatMessage.attachmentUrl != null) {
                        holder.imgViewReceiverImage.setImageDrawable(context.getResources().getDrawable(R.drawable.gray_default_image_video));
                    }
                }

                // Hides the sent half so only the received layout is visible for this row.
                holder.rLayoutSendMessage.setVisibility(View.GONE);
            }


            ChatLogUtils.printLog(Log.WARN, TAG, "isUpload:" + chatMessage.isUpload + " isResend:" + chatMessage.isResend);
            // An isUpload value of 1 marks a transfer in progress. Media rows then show both
            // spinners and hide the play icons. Both the sender and receiver views are set because
            // only one half of the row is visible anyway.
            if (chatMessage.isUpload == 1) {
                if (chatMessage.type.equals("image") || chatMessage.type.equals("video") || chatMessage.type.equals("audio")) {
                    holder.pBarSenderImageUpload.setVisibility(View.VISIBLE);
                    holder.pBarReceiverImageDownload.setVisibility(View.VISIBLE);
                    holder.imgViewSenderPlayVideoIcon.setVisibility(View.GONE);
                    holder.imgViewReceiverPlayVideoIcon.setVisibility(View.GONE);
                } else {
                    holder.imgViewSenderPlayVideoIcon.setVisibility(View.GONE);
                    holder.imgViewReceiverPlayVideoIcon.setVisibility(View.GONE);
                }
            } else {
                // With no transfer running, spinners are hidden and the play overlay is shown only
                // for video. Text and location rows fall through both branches, so their spinners
                // keep their previous state.
                if (chatMessage.type.equals("image") || chatMessage.type.equals("audio")) {
                    holder.pBarSenderImageUpload.setVisibility(View.GONE);
                    holder.pBarReceiverImageDownload.setVisibility(View.GONE);
                    holder.imgViewSenderPlayVideoIcon.setVisibility(View.GONE);
                    holder.imgViewReceiverPlayVideoIcon.setVisibility(View.GONE);
                } else if (chatMessage.type.equals("video")) {
                    // Video is the only type that gets the play overlay once its transfer is
                    // finished.
                    holder.pBarSenderImageUpload.setVisibility(View.GONE);
                    holder.pBarReceiverImageDownload.setVisibility(View.GONE);
                    holder.imgViewSenderPlayVideoIcon.setVisibility(View.VISIBLE);
                    holder.imgViewReceiverPlayVideoIcon.setVisibility(View.VISIBLE);
                }
            }

            // An isResend value of 1 marks a failed transfer and runs after the upload block, so
            // it overrides the spinner and play icon set above. A local file path means the
            // message is ours to upload, and it shows the upload icon on the sender side. No path
            // means a download is needed, and it shows the download icon on the receiver side.
            if (chatMessage.isResend == 1) {
                ChatLogUtils.printLog(Log.WARN, TAG, "inside if, isresend is true, source:" + chatMessage.source);
                if (chatMessage.localAttachmentPath != null) {
                    holder.pBarSenderImageUpload.setVisibility(View.GONE);
                    holder.imgViewSenderPlayVideoIcon.setVisibility(View.GONE);
                    holder.imgViewUpload.setVisibility(View.VISIBLE);
                } else {
                    holder.pBarReceiverImageDownload.setVisibility(View.GONE);
                    holder.imgViewReceiverPlayVideoIcon.setVisibility(View.GONE);
                    holder.imgViewDownload.setVisibility(View.VISIBLE);
                }
            } else {
                ChatLogUtils.printLog(Log.WARN, TAG, "inside else, isresend is false");
                // Both retry icons are cleared for messages that need no retry, so a recycled row
                // does not keep an old upload or download icon.
                holder.imgViewUpload.setVisibility(View.GONE);
                holder.imgViewDownload.setVisibility(View.GONE);
            }

            // Listeners are attached after the views are set. They capture this position and read
            // the message again from messageList when clicked.
            setWidgetListener(holder, position);
        } catch (Exception e) {
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }

    /**
     * The count comes straight from the current list reference, so it changes only after
     * updateMessageList swaps the list or the caller edits that list.
     */
    @Override
    public int getItemCount() {
        return messageList.size();
    }

    /**
     * The holder is an inner, non-static class because its constructor uses the adapter's context
     * to read the tint colour.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Written on every bind with the bound position. It is not read anywhere in this adapter.
         */
        public int selectedPosition;
        private RelativeLayout rLayoutSenderAttachment, rLayoutSendMessage, rLayoutReceiverAttachment, rLayoutReceiveMessage, rLayoutDateHeader;
        private TextView txtViewMessageOutTime, txtViewSenderMessage, txtViewMessageInTime, txtViewReceiverMessage, txtViewDate;
        private ImageView imgViewSenderLocation, imgViewReceiverLocation, imgViewDownload, imgViewUpload,imgViewReadBox;
        private ImageView imgViewSenderImage, imgViewReceiverImage, imgViewSenderPlayVideoIcon, imgViewReceiverPlayVideoIcon;
        private ProgressBar pBarSenderImageUpload, pBarReceiverImageDownload;

        /**
         * Looks up every child view once, so binding only changes visibility and content. All ids
         * must exist in chat_message_list_item, because the tint calls below dereference the
         * progress bars.
         */
        public ViewHolder(View view) {
            super(view);
            txtViewMessageOutTime = (TextView) view.findViewById(R.id.txtViewMessageOutTime);
            txtViewSenderMessage = (TextView) view.findViewById(R.id.txtViewSenderMessage);
            imgViewSenderLocation = (ImageView) view.findViewById(R.id.imgViewSenderLocation);
            imgViewReadBox = (ImageView) view.findViewById(R.id.imgViewReadBox);
            imgViewSenderImage = (ImageView) view.findViewById(R.id.imgViewSenderImage);
            imgViewSenderPlayVideoIcon = (ImageView) view.findViewById(R.id.imgViewSenderPlayVideoIcon);
            pBarSenderImageUpload = (ProgressBar) view.findViewById(R.id.pBarSenderImageUpload);
            rLayoutSenderAttachment = (RelativeLayout) view.findViewById(R.id.rLayoutSenderAttachment);
            rLayoutSendMessage = (RelativeLayout) view.findViewById(R.id.rLayoutSendMessage);
            txtViewMessageInTime = (TextView) view.findViewById(R.id.txtViewMessageInTime);
            txtViewReceiverMessage = (TextView) view.findViewById(R.id.txtViewReceiverMessage);
            imgViewReceiverLocation = (ImageView) view.findViewById(R.id.imgViewReceiverLocation);
            rLayoutReceiverAttachment = (RelativeLayout) view.findViewById(R.id.rLayoutReceiverAttachment);
            imgViewReceiverImage = (ImageView) view.findViewById(R.id.imgViewReceiverImage);
            imgViewReceiverPlayVideoIcon = (ImageView) view.findViewById(R.id.imgViewReceiverPlayVideoIcon);
            pBarReceiverImageDownload = (ProgressBar) view.findViewById(R.id.pBarReceiverImageDownload);
            rLayoutReceiveMessage = (RelativeLayout) view.findViewById(R.id.rLayoutReceiveMessage);
            rLayoutDateHeader = (RelativeLayout) view.findViewById(R.id.rLayoutDateHeader);
            txtViewDate = (TextView) view.findViewById(R.id.txtViewDate);
            imgViewDownload = (ImageView) view.findViewById(R.id.imgViewDownload);
            imgViewUpload = (ImageView) view.findViewById(R.id.imgViewUpload);

            // Both spinners are tinted with the chat green colour using MULTIPLY, which mixes the
            // colour into the spinner drawable's own shading.
            pBarSenderImageUpload.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.color_green_chat), android.graphics.PorterDuff.Mode.MULTIPLY);
            pBarReceiverImageDownload.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.color_green_chat), android.graphics.PorterDuff.Mode.MULTIPLY);
            imgViewSenderImage.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Attaches tap handlers that depend on the message type. Text messages get none. Listeners are
     * only set, never cleared, so a recycled row can keep a handler from a previous message of
     * another type.
     */
    private void setWidgetListener(final ViewHolder viewHolder, final int position) {
        try {
            ChatLogUtils.printLog(Log.WARN, TAG, "message type:" + messageList.get(position).type);
            if (messageList.get(position).type.equals("location")) {
                // The message text of a location must be "latitude,longitude". For example
                // "12.5,77.25" gives latitude 12.5 and longitude 77.25. A missing comma or a
                // non-numeric part throws, the catch below logs it, and no listener is attached.
                String[] latLong = messageList.get(position).message.split(",");
                final Double latitude = Double.parseDouble(latLong[0]);
                final Double longitude = Double.parseDouble(latLong[1]);
                // The sender and receiver location views open the same coordinates. They differ
                // only in the label added to the map query, "(You)" or "(Sender)".
                viewHolder.imgViewSenderLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChatLogUtils.printLog(Log.WARN, TAG, "on click imgViewSenderLocation");
                        String strUri = "http://maps.google.com/maps?q=loc:" + latitude + "," + longitude + "(You)";
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(strUri));
                        // Setting an explicit class name makes the intent open only that maps
                        // activity instead of letting the system choose a handler.
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        context.startActivity(intent);
                    }
                });
                viewHolder.imgViewReceiverLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String strUri = "http://maps.google.com/maps?q=loc:" + latitude + "," + longitude + "(Sender)";
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(strUri));
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        context.startActivity(intent);
                    }
                });
            } else if (messageList.get(position).type.equals("image") || messageList.get(position).type.equals("video")) {
                // Image and video share one click handler, which either retries a failed transfer
                // or opens the full-screen attachment view.
                ChatLogUtils.printLog(Log.WARN, TAG, "local path for expend image:" + messageList.get(position).localAttachmentPath);
                viewHolder.imgViewSenderImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The decision runs on the current message at click time. When isResend is
                        // 1, the retry callback fires whatever the value of isUpload, with true
                        // when a local file exists (re-upload) and false when it does not
                        // (download). With no retry pending, the viewer opens only when isUpload
                        // is 0 and a local file path exists. Otherwise the tap does nothing.
                        if (messageList.get(position).isUpload == 0) {
                            if (messageList.get(position).isResend == 1) {
                                if (messageList.get(position).localAttachmentPath != null) {
                                    reUploadDownloadCallBack.reUploadDownload(true, position);
                                } else {
                                    reUploadDownloadCallBack.reUploadDownload(false, position);
                                }
                            } else {
                                if (messageList.get(position).localAttachmentPath != null) {
                                    // The viewer gets the local path plus the message type as
                                    // "mimeType", which is the plain type string such as "image"
                                    // or "video" rather than a full MIME type.
                                    Intent intentExpandImg = new Intent(context, ExpandAttachmentActivity.class);
                                    intentExpandImg.putExtra("filePath", messageList.get(position).localAttachmentPath);
                                    intentExpandImg.putExtra("mimeType", messageList.get(position).type);
                                    context.startActivity(intentExpandImg);
                                }
                            }
                        } else {
                            if (messageList.get(position).isResend == 1) {
                                if (messageList.get(position).localAttachmentPath != null) {
                                    reUploadDownloadCallBack.reUploadDownload(true, position);
                                } else {
                                    reUploadDownloadCallBack.reUploadDownload(false, position);
                                }
                            }
                        }
                    }
                });

                // The receiver-side image follows exactly the same rules as the sender side, so
                // either visible half of the row reacts the same way.
                viewHolder.imgViewReceiverImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (messageList.get(position).isUpload == 0) {
                            if (messageList.get(position).isResend == 1) {
                                if (messageList.get(position).localAttachmentPath != null) {
                                    reUploadDownloadCallBack.reUploadDownload(true, position);
                                } else {
                                    reUploadDownloadCallBack.reUploadDownload(false, position);
                                }
                            } else {
                                if (messageList.get(position).localAttachmentPath != null) {
                                    Intent intentExpandImg = new Intent(context, ExpandAttachmentActivity.class);
                                    intentExpandImg.putExtra("filePath", messageList.get(position).localAttachmentPath);
                                    intentExpandImg.putExtra("mimeType", messageList.get(position).type);
                                    context.startActivity(intentExpandImg);
                                }
                            }
                        } else {
                            if (messageList.get(position).isResend == 1) {
                                if (messageList.get(position).localAttachmentPath != null) {
                                    reUploadDownloadCallBack.reUploadDownload(true, position);
                                } else {
                                    reUploadDownloadCallBack.reUploadDownload(false, position);
                                }
                            }
                        }
                    }
                });
            } else if (messageList.get(position).type.equals("audio")) {
                // Audio uses the same retry rules as images, but a finished transfer with a local
                // file is passed to the audio-play callback instead of opening a viewer.
                ChatLogUtils.printLog(Log.WARN, TAG, "local path for audio:" + messageList.get(position).localAttachmentPath);
                viewHolder.imgViewSenderImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (messageList.get(position).isUpload == 0) {
                            if (messageList.get(position).isResend == 1) {
                                if (messageList.get(position).localAttachmentPath != null) {
                                    reUploadDownloadCallBack.reUploadDownload(true, position);
                                } else {
                                    reUploadDownloadCallBack.reUploadDownload(false, position);
                                }
                            } else {
                                if (messageList.get(position).localAttachmentPath != null) {
                                    // Only the local path is passed, so playback depends on the
                                    // file already being on the device. A message without a path
                                    // does nothing here.
                                    audioPlayCallBack.playAudio(messageList.get(position).localAttachmentPath);
                                }
                            }
                        } else {
                            if (messageList.get(position).isResend == 1) {
                                if (messageList.get(position).localAttachmentPath != null) {
                                    reUploadDownloadCallBack.reUploadDownload(true, position);
                                } else {
                                    reUploadDownloadCallBack.reUploadDownload(false, position);
                                }
                            }
                        }
                    }
                });

                // The receiver-side audio thumbnail mirrors the sender-side handler, so a finished
                // received audio file is played the same way.
                viewHolder.imgViewReceiverImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (messageList.get(position).isUpload == 0) {
                            if (messageList.get(position).isResend == 1) {
                                if (messageList.get(position).localAttachmentPath != null) {
                                    reUploadDownloadCallBack.reUploadDownload(true, position);
                                } else {
                                    reUploadDownloadCallBack.reUploadDownload(false, position);
                                }
                            } else {
                                if (messageList.get(position).localAttachmentPath != null) {
                                    audioPlayCallBack.playAudio(messageList.get(position).localAttachmentPath);
                                }
                            }
                        } else {
                            if (messageList.get(position).isResend == 1) {
                                if (messageList.get(position).localAttachmentPath != null) {
                                    reUploadDownloadCallBack.reUploadDownload(true, position);
                                } else {
                                    reUploadDownloadCallBack.reUploadDownload(false, position);
                                }
                            }

                        }
                    }
                });
            }
        } catch (Exception e) {
            // Parsing or lookup failures while attaching listeners are logged only. The row still
            // shows, but it may have no listener or a stale one.
            ChatLogUtils.printLog(Log.WARN, TAG, "Exception e:" + e);
        }
    }
}
