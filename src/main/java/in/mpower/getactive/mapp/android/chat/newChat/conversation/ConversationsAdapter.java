package in.mpower.getactive.mapp.android.chat.newChat.conversation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.chat.R;
import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.enums.MessageDeliveryStatus;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.chat.newChat.models.Participant;
import in.mpower.getactive.mapp.android.chat.newChat.task.FileDownloadTask;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a flat list mixing String items, drawn as section headers, with ConversationMeta items,
 * drawn as tiles.
 */
public class ConversationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_CONVERSATION = 1;

    private static final long UNKNOWN_LAST_MESSAGE_TIME = 0L;

    private ConversationSelectionListener conversationSelectionListener;

    private final List<Object> conversations = new ArrayList<>();

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than VIEW_TYPE_CONVERSATION gets a header holder.
        return (VIEW_TYPE_CONVERSATION == viewType ?
                new ConversationViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_conversation_tile, parent, false))
                :
                new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_conversation_header, parent, false)));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).setHeader((String)conversations.get(position));
        }
        else {
            ((ConversationViewHolder) holder).setConversationData((ConversationMeta) conversations.get(position), shouldShowDivider(position));
        }
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getAppropriateViewType(position);
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list are not
     * seen until setData runs again.
     */
    public void setData(@NonNull List<Object> conversations) {
        if (!this.conversations.isEmpty())
            this.conversations.clear();
        this.conversations.addAll(conversations);
        notifyDataSetChanged();
    }

    public void setConversationSelectionListener(@NonNull ConversationSelectionListener conversationSelectionListener) {
        this.conversationSelectionListener = conversationSelectionListener;
    }

    private int getAppropriateViewType(int position) {
        // Only String entries are headers; every other entry is cast to ConversationMeta when
        // bound.
        return (conversations.get(position) instanceof String ? VIEW_TYPE_HEADER : VIEW_TYPE_CONVERSATION);
    }

    /**
     * A tile shows a divider only when the next item is also a tile. For [header, A, B, header,
     * C], A shows one; B and C do not.
     */
    private boolean shouldShowDivider(int currentPosition) {
        return (currentPosition + 1) < conversations.size() && (conversations.get(currentPosition + 1) instanceof ConversationMeta);
    }

    class ConversationViewHolder extends RecyclerView.ViewHolder {
        final ImageView userImageIv;
        final ImageView deliveryStatusIv;
        final ImageView messageTypeIv;
        final View onlineIndicatorView;
        final TextView nameTv;
        final TextView lastMessageTimeTv;
        final TextView lastMessageTv;
        final TextView unreadMessageCountTv;
        final View dividerView;
        final View parentView;

        public ConversationViewHolder(View itemView) {
            super(itemView);
            this.parentView = itemView;
            this.userImageIv = itemView.findViewById(R.id.user_image_iv);
            this.deliveryStatusIv = itemView.findViewById(R.id.delivery_status_iv);
            this.messageTypeIv = itemView.findViewById(R.id.message_type_iv);
            this.onlineIndicatorView = itemView.findViewById(R.id.online_indicator_view);
            this.nameTv = itemView.findViewById(R.id.name_tv);
            this.lastMessageTimeTv = itemView.findViewById(R.id.last_message_time_tv);
            this.lastMessageTv = itemView.findViewById(R.id.last_message_tv);
            this.unreadMessageCountTv = itemView.findViewById(R.id.unread_message_count_tv);
            this.dividerView = itemView.findViewById(R.id.divider_view);
        }

        /**
         * Holders are recycled, so every view's visibility is set on each bind rather than left
         * from an earlier row.
         */
        void setConversationData(@NonNull ConversationMeta conversationMeta, boolean showDivider) {
            // unread message count.
            if (conversationMeta.getNumOfUnreadMessage() != null && (0 != conversationMeta.getNumOfUnreadMessage())) {
                unreadMessageCountTv.setVisibility(View.VISIBLE);
                unreadMessageCountTv.setText(conversationMeta.getNumOfUnreadMessage().toString());
            } else {
                unreadMessageCountTv.setVisibility(View.GONE);
            }

            //Last message
            Message lastMessage = conversationMeta.getLastMessage();
            if (null != lastMessage) {
                lastMessage.getHeader();
            }

            //Name
            nameTv.setText(ChatUtil.getConversationName(conversationMeta));

            // loading image
            loadImage(userImageIv, ChatUtil.getConversationImageUrl(conversationMeta));

            // An ordering value of 0 is treated as unknown, and the time label is hidden.
            long lastMessageTime = conversationMeta.getOrderingValue();
            if (UNKNOWN_LAST_MESSAGE_TIME == lastMessageTime) {
                lastMessageTimeTv.setVisibility(View.GONE);
            }
            else {
                lastMessageTimeTv.setVisibility(View.VISIBLE);
                lastMessageTimeTv.setText(ChatUtil.getLastMessageDuration(ChatUtil.getTimeDifferenceInSecondsWithRespectToCurrentSystemTime(lastMessageTime)));
            }

            dividerView.setVisibility(showDivider ? View.VISIBLE : View.GONE);

            // The listener field is read when the tile is clicked, so
            // setConversationSelectionListener must have been called before then.
            parentView.setOnClickListener((v) -> ConversationsAdapter.this.conversationSelectionListener.onConversationSelected(conversationMeta));
            showMessageTypeIfRequired(messageTypeIv, lastMessageTv, lastMessage);
        }
    }

    /**
     * Loads the bitmap for the given image url.
     * @param imageView The view on which the image to be loaded.
     * @param imageUrl The image to be loaded.
     */
    private void loadImage(@NonNull final ImageView imageView, @NonNull String imageUrl) {
        // set placeholder.
        imageView.setImageResource(R.drawable.default_user_image);

        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();


        ImageLoader.getInstance()
                .displayImage(CommonUtil.validateImageUrl(imageUrl), imageView, displayImageOptions);
    }

    /**
     * Shows the message status using the proper images sent / delivered / seen / sending etc.
     *
     * @param messageDeliveryStatusIv The imageview to show the message status image on.
     * @param messageDeliveryStatus  Provides information on the status of a mesage.
     */
    private void setDeliveryStatus(@NonNull ImageView messageDeliveryStatusIv, @NonNull MessageDeliveryStatus messageDeliveryStatus) {
        // Any status other than READ, DELIVERED or SENT shows the clock icon.
        switch (messageDeliveryStatus) {
            case READ:
                messageDeliveryStatusIv.setImageResource(R.drawable.double_tick_colored);
                break;

            case DELIVERED:
                messageDeliveryStatusIv.setImageResource(R.drawable.ic_double_tick_grey);
                break;

            case SENT:
                messageDeliveryStatusIv.setImageResource(R.drawable.ic_tick_grey);
                break;
            default:
                messageDeliveryStatusIv.setImageResource(R.drawable.ic_clock_grey);
                break;
        }
    }

    /**
     * Display the message type (image / video / doc) along with a suitable image if the last message
     * is of supported message type. Also sets the type name in the last message.
     * @param messageType The view to image to be displayed indicating the type of the last message.
     * @param lastMessage The view for the last message.
     * @param message The last message.
     */
    private void showMessageTypeIfRequired(@NonNull ImageView messageType, @NonNull TextView lastMessage, @Nullable Message message) {
        if (null != message) {
            lastMessage.setVisibility(View.VISIBLE);
            // showing proper image based on message type.
            String messageText = null;
            Context context = lastMessage.getContext();
            switch (message.getHeader().getContentType()) {
                case IMAGE:
                    showMessageType(messageType, R.drawable.ic_camera);
                    messageText = context.getString(R.string.photo);
                    break;

                case VIDEO:
                    showMessageType(messageType, R.drawable.ic_video);
                    messageText = context.getString(R.string.video);
                    break;

                case DOC:
                    String fileName = null;
                    showMessageType(messageType, R.drawable.ic_doc);
                    // When the download status is 2, the name of the downloaded file is used.
                    // Otherwise the name is taken from the content URL.
                    if (2 == FileDownloadTask.getDownloadStatus(message.getHeader().getMessageId())) {
                        fileName = FileDownloadTask.getDownloadedFileName(message.getHeader().getMessageId());
                    } else {
                        fileName = FileDownloadTask.getFileName(message.getContent().getUrl());
                    }
                    messageText = getFileType(fileName);
                    break;
                default:
                    messageType.setVisibility(View.GONE);
                    messageText = message.getContent().getText();
                    break;
            }
            lastMessage.setText(messageText);
        } else {
            lastMessage.setVisibility(View.GONE);
            messageType.setVisibility(View.GONE);
        }
    }

    private void showOnlineIndicatorIfUserIsOnline(@NonNull View onlineIndicatorView, @NonNull Participant participant) {
        onlineIndicatorView.setVisibility((null != participant && participant.isOnline()) ? View.VISIBLE : View.GONE);
    }

    private void showMessageType(@NonNull ImageView typeImageView, int imageResId) {
        typeImageView.setVisibility(View.VISIBLE);
        typeImageView.setImageResource(imageResId);
    }

    /**
     * Maps an extension to a label: "pdf" gives "PDF", "docx", "txt" or "html" give "DOC", and
     * "xlsx" gives "XLS". Others, such as "htm", give an empty string, so no label is shown.
     */
    private String getFileType(@NonNull String fileName) {
        String fileExtension = CommonUtil.getExtension(fileName);
        String fileType = "";
        if (fileExtension.equalsIgnoreCase("PDF")) {
            fileType = "PDF";
        } else if (fileExtension.toUpperCase().startsWith("DOC") || fileExtension.equalsIgnoreCase("TXT") || fileExtension.equalsIgnoreCase("HTML")) {
            fileType = "DOC";
        } else if (fileExtension.toUpperCase().startsWith("XLS")) {
            fileType = "XLS";
        }
        return fileType;
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView headerTv;
        /**
         * The header layout's root must itself be a TextView, because it is cast directly.
         */
        public HeaderViewHolder(View headerView) {
            super(headerView);
            headerTv = (TextView)headerView;
        }

        void setHeader(@NonNull String header) {
            headerTv.setText(header);
        }
    }
}
