/*
 * Shows a chat conversation in a RecyclerView, one row per message, with separate layouts for sent
 * and received text, image, video, document and link messages plus a system row for messages from
 * an admin participant. The row layout is chosen from the sender and the content type, and binding
 * fills in the day header, time, delivery ticks, sender name, text and thumbnails. Attachment
 * downloads go through a runtime storage permission check on newer Android versions and are then
 * handed to the download request listener. When a download completes, its callback finds the
 * message's current position by id and rebinds that row. The context is only taken from the parent
 * in onCreateViewHolder, so every helper that uses it relies on a holder having been created
 * first.
 */
package in.mpower.getactive.mapp.android.chat.newChat.chats;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.chat.R;
import in.mpower.getactive.mapp.android.chat.attachment.ImageDisplayActivity;
import in.mpower.getactive.mapp.android.chat.attachment.PermissionUtils;
import in.mpower.getactive.mapp.android.chat.attachment.UploadListener;
import in.mpower.getactive.mapp.android.chat.attachment.VideoPlayActivity;
import in.mpower.getactive.mapp.android.chat.newChat.ChatMediaUtil;
import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.enums.MessageDeliveryStatus;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ParticipantType;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.chat.newChat.models.Participant;
import in.mpower.getactive.mapp.android.chat.newChat.task.FileDownloadTask;
import in.mpower.getactive.mapp.android.chat.ui.ChatRecyclerView;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.CustomImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatAdapter extends RecyclerView.Adapter {

    /**
     * The day header pattern gives the full month name, a two-digit day and a four-digit year.
     */
    private static final String DAY_FORMAT = "MMMM dd, yyyy";
    /**
     * The time pattern gives a 12-hour clock with minutes and an AM/PM marker.
     */
    private static final String TIME_FORMAT = "h:mm a";
    /**
     * Both formatters are static, so every adapter instance shares them. They use the default
     * locale.
     */
    private static final SimpleDateFormat dayFormatter = new SimpleDateFormat(DAY_FORMAT);
    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat(TIME_FORMAT);
    private final String TAG = ChatAdapter.class.getSimpleName();
    /**
     * Taken from the parent of the first holder created and kept from then on. It is used to
     * inflate layouts, look up colors, start activities and, cast to Activity, to request
     * permissions.
     */
    private Context _mContext;
    /**
     * Sent by playVideo as the "FileName" extra. The video thumbnail clicks set it just before
     * each call.
     */
    private String fileName;
    /**
     * Keyed by the sender id that message headers return from getFrom. It is used to decide which
     * rows are system rows and to look up sender names in group chats.
     */
    private Map<String, Participant> participantMap = new HashMap<>();
    private UploadListener uploadListener;
    /**
     * Receives every download request issued from the attachment rows; the adapter does no network
     * work itself.
     */
    private ChatAttachmentDownloadRequestListener downloadRequestListener;
    /**
     * Kept in display order, with adapter positions equal to list indexes. Older pages are
     * inserted at index 0 and new messages are appended at the end.
     */
    private List<Message> listOfMessages = new ArrayList<>();
    /**
     * Decides whether received rows show the sender's name.
     */
    private boolean isGroupChat;
    /**
     * Non-null only while the adapter is attached. It is used to auto-scroll when a new message
     * arrives.
     */
    private ChatRecyclerView recyclerView;

    /**
     * putAll copies the caller's entries into this adapter's own HashMap, so later changes to the
     * caller's map are not seen here.
     */
    ChatAdapter(@NonNull ChatAttachmentDownloadRequestListener downloadRequestListener, boolean isGroupChat, @NonNull Map<String, Participant> participantMap) {
        this.downloadRequestListener = downloadRequestListener;
        this.isGroupChat = isGroupChat;
        this.participantMap.putAll(participantMap);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The cast means this adapter can only be attached to a ChatRecyclerView; any other
        // RecyclerView throws ClassCastException. The subclass supplies getLastPosition for
        // isLastMessageVisible.
        this.recyclerView = (ChatRecyclerView) recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Clearing the reference makes addNewMessageAndScrollToIt skip scrolling while detached.
        this.recyclerView = null;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        // Only the first parent's context is kept. Later calls reuse it even if a different parent
        // is passed.
        if(_mContext == null) {
            _mContext = parent.getContext();
        }

        final LayoutInflater mInflater = LayoutInflater.from(_mContext);
        // A viewType outside the ChatView constants matches no branch, so null is returned. An
        // example is 0, which getViewTypeForMessage gives for an unmatched content type.
        RecyclerView.ViewHolder msgView = null;

        if (viewType == ChatView.MSG_RECEIVED_DOC) {
            View v = mInflater.inflate(R.layout.message_received_doc, parent, false);
            msgView = new MsgReceivedDocViewHolder(v);
        } else if (viewType == ChatView.MSG_RECEIVED_VIDEO) {
            View v = mInflater.inflate(R.layout.message_received_video, parent, false);
            msgView = new MsgReceivedVideoViewHolder(v);
        } else if (viewType == ChatView.MSG_RECEIVED_IMAGE) {
            View v = mInflater.inflate(R.layout.message_received_image, parent, false);
            msgView = new MsgReceivedImageViewHolder(v);
        } else if (viewType == ChatView.MSG_RECEIVED) {
            View v = mInflater.inflate(R.layout.message_received, parent, false);
            msgView = new MsgReceivedViewHolder(v);
        } else if (viewType == ChatView.MSG_SENT) {
            View v = mInflater.inflate(R.layout.message_sent, parent, false);
            msgView = new MsgSentViewHolder(v);
        } else if (viewType == ChatView.MSG_SENT_IMAGE) {
            View v = mInflater.inflate(R.layout.message_sent_image, parent, false);
            msgView = new MsgSentImageViewHolder(v);
        } else if (viewType == ChatView.MSG_SENT_DOC) {
            View v = mInflater.inflate(R.layout.message_sent_doc, parent, false);
            msgView = new MsgSentDocViewHolder(v);
        } else if (viewType == ChatView.MSG_SENT_VIDEO) {
            View v = mInflater.inflate(R.layout.message_sent_video, parent, false);
            msgView = new MsgSentVideoViewHolder(v);
        } else if (viewType == ChatView.MSG_SENT_LINK) {
            View v = mInflater.inflate(R.layout.message_sent_link, parent, false);
            msgView = new MsgSentLinkViewHolder(v);
        } else if (viewType == ChatView.MSG_RECEIVED_LINK) {
            View v = mInflater.inflate(R.layout.message_received_link, parent, false);
            msgView = new MsgReceivedLinkViewHolder(v);
        } else if (viewType == ChatView.SYSTEM_MESSAGE) {
            View v = mInflater.inflate(R.layout.layout_system_message, parent, false);
            msgView = new SystemMessageViewHolder(v);
        }

        return msgView;
    }

    @Override
    public int getItemViewType(int position) {
        // The type is recomputed from the message at each call, so it follows any replacement made
        // by updateMessageIfAlreadyExistedElseAdd.
        return getViewTypeForMessage(listOfMessages.get(position));
    }

    @Override
    public int getItemCount() {
        return listOfMessages.size();
    }

    /**
     * With isOlderMessages false, the whole list is replaced. With true, the given page goes in
     * front of the current rows. For example, with 20 rows shown and 10 older ones added,
     * positions 0 to 9 are inserted and the old position 0 moves to 10.
     */
    void setData(@NonNull List<Message> listOfMessages, boolean isOlderMessages) {
        if(!isOlderMessages) {
            if (!this.listOfMessages.isEmpty()) {
                this.listOfMessages.clear();
            }
            this.listOfMessages.addAll(listOfMessages);
            // Every position may have changed, so a full refresh is used instead of range
            // notifications.
            notifyDataSetChanged();
        } else {
            this.listOfMessages.addAll(0, listOfMessages);
            // The count comes from the incoming list, which matches the number of items just
            // inserted at index 0. Rows already on screen are not rebound by this call.
            notifyItemRangeInserted(0, listOfMessages.size());
        }
    }

    /**
     * Returns true when the message was appended as new, and false when it replaced a row with the
     * same message id.
     */
    boolean setNewMessage(@NonNull Message message) {
        return updateMessageIfAlreadyExistedElseAdd(message);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        Message message = listOfMessages.get(position);
        Message previousMessage = null;
        Message nextMessage = null;

        // Only the previous row is needed for the decision below, which shows the day header at
        // the start of each day.
        if (position>0)
            previousMessage = listOfMessages.get(position -1);
        if (position >=0 && (position+1)<listOfMessages.size())
            nextMessage = listOfMessages.get(position+1);

        boolean showDay = false;

        // The first row always shows the day header. Any other row shows it only when ChatUtil
        // reports a different day from the row above. The ordering value is the same number that
        // setDayAndTimestamp formats as a Date.
        if(previousMessage==null || !ChatUtil.isSameDay(previousMessage.getOrderingValue(), message.getOrderingValue()))
            showDay = true;

        String messageId = message.getHeader().getMessageId();
        String text = message.getContent().getText();
        final Message.Content content = message.getContent();
        // These values are read once per bind and captured by the click lambdas below. A click
        // therefore uses the download state from the last bind, and updateMessageAfterDownload
        // rebinds the row to refresh them.
        String filePath = FileDownloadTask.getDownloadedFileUri(messageId);
        final String url = message.getContent().getUrl();
        // Status 1 means in progress, 2 means downloaded, and any other value means not
        // downloaded, as handled in setDownloadStatus.
        final int downloadStatus = FileDownloadTask.getDownloadStatus(messageId);

        // The holder's own type is used here. It was produced by getItemViewType for this
        // position, so it matches the cast in each case.
        switch(holder.getItemViewType()) {

            // A system row shows only its text, with no day header, time, status or sender name.
            case ChatView.SYSTEM_MESSAGE:
                ((SystemMessageViewHolder)holder).setSystemMessageText(message.getContent().getText());
                break;

            case ChatView.MSG_SENT: {
                // Message is sent,

                MsgSentViewHolder sentViewHolder = (MsgSentViewHolder) holder;

                // The timestamp flag is true in every case, so every row shows its time and only
                // the day header varies.
                setDayAndTimestamp(sentViewHolder, showDay, true, message);

                // set sent message text
                sentViewHolder.messageView.setText(text);
                setSentMessageStatus(sentViewHolder, message);
            }
            break;

            case ChatView.MSG_SENT_DOC: {
                // message is a document, so set the document icon and filename
                MsgSentDocViewHolder docViewHolder = (MsgSentDocViewHolder) holder;

                setDayAndTimestamp(docViewHolder, showDay, true, message);

                setSentMessageStatus(docViewHolder, message);

                // A downloaded message uses the name stored by FileDownloadTask; otherwise the
                // name is derived from the url.
                String fileName = getFileNameForTheContent(messageId, url, downloadStatus);

                setFilenameAndType(docViewHolder.filename, docViewHolder.fileType, fileName);

                ((ViewGroup) docViewHolder.fileType.getParent()).setOnClickListener(view -> {
                    // Unlike the received document row, this checks only for null, so an empty
                    // path still goes on to build a file name.
                    if (filePath != null) {
                        // check if the file exists, open it if it does
                        File clickedFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Getactive/" + CommonUtil.getFileName(_mContext, Uri.parse(filePath)));

                        if (clickedFile.exists())
                            openDocument(clickedFile.getPath());
                        else
                            PermissionUtils.showPermissionDeniedToast(_mContext, "File doesn't exist");
                    } else {
                        PermissionUtils.showPermissionDeniedToast(_mContext, "There seems some problem, please try later.");
                    }
                });
                docViewHolder.retryButton.setOnClickListener(v -> {
                    if (AndroidUtils.isOnline(_mContext)) {
                        docViewHolder.progressBar.setVisibility(View.VISIBLE);
                        docViewHolder.retryButton.setVisibility(View.INVISIBLE);
                    } else {
                        PermissionUtils.showPermissionDeniedToast(_mContext, "No internet connection.");
                    }
                });
            }
            break;

            case ChatView.MSG_SENT_LINK: {

                final MsgSentLinkViewHolder linkViewHolder = (MsgSentLinkViewHolder) holder;

                setDayAndTimestamp(linkViewHolder, showDay, true, message);

                linkViewHolder.messageView.setText(text);
                linkViewHolder.linkDescriptionTv.setText(content.getLinkDesc());
                linkViewHolder.linkTitleTv.setText(content.getLinkTitle());

                // The else branch is needed because holders are recycled. Without clearing, a row
                // with no preview would keep the previous row's image.
                if (Assert.isValid(message.getContent().getPreview())) {
                    Bitmap bitmap = getBitmapFromThumb(content.getPreview());
                    linkViewHolder.linkPreviewIv.setImageBitmap(bitmap);
                } else {
                    linkViewHolder.linkPreviewIv.setImageBitmap(null);
                }

                // The whole row is clickable and hands the content url to whatever app handles an
                // ACTION_VIEW intent.
                linkViewHolder.parentView.setOnClickListener(view -> openUrl(content.getUrl()));

                setSentMessageStatus(linkViewHolder, message);
            }
            break;

            case ChatView.MSG_RECEIVED: {
                //message received, just set the text
                MsgReceivedViewHolder receivedViewHolder = (MsgReceivedViewHolder) holder;
                setDayAndTimestamp(receivedViewHolder, showDay, true, message);
                // Received text rows show the sender name only in group chats, and only when the
                // sender is known; see setSenderName.
                setSenderName(receivedViewHolder, message.getHeader().getFrom(), isGroupChat);
                receivedViewHolder.messageView.setText(text);
            }
            break;

            case ChatView.MSG_RECEIVED_DOC: {
                // message received is a document, so set icon and filename
                MsgReceivedDocViewHolder docViewHolder = (MsgReceivedDocViewHolder) holder;

                setDayAndTimestamp(docViewHolder, showDay, true, message);
                setSenderName(docViewHolder, message.getHeader().getFrom(), isGroupChat);

                String fileName = getFileNameForTheContent(messageId, url, downloadStatus);

                setFilenameAndType(docViewHolder.filename, docViewHolder.fileType, fileName);

                // When offline the click returns early, leaving the button and spinner as they
                // were, with no message to the user.
                docViewHolder.downloadButton.setOnClickListener(view -> {
                    if (!AndroidUtils.isOnline(_mContext)) {
                        return;
                    }

                    docViewHolder.progressBar.setVisibility(View.VISIBLE);
                    docViewHolder.downloadButton.setVisibility(View.INVISIBLE);

                    // check if we have file read write permission
                    // check if permission is already granted
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        if (Assert.isValid(message.getContent().getUrl()))
                            checkReadWritePermissionAndStartDownload(messageId, url, false, onDownloadSuccessListener -> updateMessageAfterDownload(getPositionOfMessage(messageId)));
                        else {
                            docViewHolder.progressBar.setVisibility(View.INVISIBLE);
                            PermissionUtils.showPermissionDeniedToast(_mContext, "There seems some problem, please try later.");
                        }
                    }
                    else {

                        if (Assert.isValid(message.getContent().getUrl()))
                            startDownload(messageId, url, successListener -> updateMessageAfterDownload(getPositionOfMessage(messageId)));
                        else {
                            docViewHolder.progressBar.setVisibility(View.INVISIBLE);
                            PermissionUtils.showPermissionDeniedToast(_mContext, "There seems some problem, please try later.");
                        }
                    }

                    // Marks the row as in progress right after a request is issued; with no valid
                    // URL the stored status is applied again.
                    setDownloadStatus(docViewHolder, Assert.isValid(url) ? 1 : downloadStatus);
                });

                // setup click listener on the ViewGroup to handle click
                ((ViewGroup) docViewHolder.fileType.getParent()).setOnClickListener(view -> {
                    // Nothing happens when there is no valid path or the file is missing from the
                    // Getactive folder.
                    if (Assert.isValid(filePath)) {
                        // check if the file exists, open it if it does
                        File clickedFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Getactive/" + CommonUtil.getFileName(_mContext, Uri.parse(filePath)));

                        if (clickedFile.exists())
                            openDocument(clickedFile.getPath());
                    }
                });
                // Sets the spinner and button from the stored status. For example, status 2 hides
                // both, because the file is already on the device.
                setDownloadStatus(docViewHolder, downloadStatus);
            }
            break;

            case ChatView.MSG_RECEIVED_LINK: {
                MsgReceivedLinkViewHolder linkViewHolder = (MsgReceivedLinkViewHolder) holder;

                setDayAndTimestamp(linkViewHolder, showDay, true, message);
                setSenderName(linkViewHolder, message.getHeader().getFrom(), isGroupChat);

                linkViewHolder.messageView.setText(text);
                linkViewHolder.linkDescriptionTv.setText(content.getLinkDesc());
                linkViewHolder.linkTitleTv.setText(content.getLinkTitle());

                // Received link rows mirror sent link rows, except that they show the sender name
                // and have no delivery status.
                if (Assert.isValid(content.getPreview())) {
                    Bitmap bitmap = getBitmapFromThumb(content.getPreview());
                    linkViewHolder.linkPreviewIv.setImageBitmap(bitmap);
                } else {
                    linkViewHolder.linkPreviewIv.setImageBitmap(null);
                }

                linkViewHolder.parentView.setOnClickListener(view -> openUrl(content.getUrl()));
            }
            break;

            case ChatView.MSG_SENT_IMAGE: {
                MsgSentImageViewHolder imgViewHolder = (MsgSentImageViewHolder) holder;

                setDayAndTimestamp(imgViewHolder, showDay, true, message);
                setSentMessageStatus(imgViewHolder, message);

                // The text is cleared explicitly because a recycled holder would otherwise keep
                // the caption of another message.
                if (Assert.isValid(text))
                    imgViewHolder.messageView.setText(text);
                else
                    imgViewHolder.messageView.setText(null);


                // show the preview thumbnail if there is one
                if (Assert.isValid(message.getContent().getPreview())) {
                    Bitmap bitmap = getBitmapFromThumb(message.getContent().getPreview());
                    imgViewHolder.thumbnailView.setImageBitmap(bitmap);
                } else {
                    imgViewHolder.thumbnailView.setImageBitmap(null);
                }

                // when the thumbnail is clicked, open an activity showing the full view of the file
                imgViewHolder.thumbnailView.setOnClickListener(v -> {
                    Intent i = null;
                    // FileName comes from the local path when there is one, and from the url
                    // otherwise. LocalUrl passes filePath as it is, which may be null or empty.
                    if (Assert.isValid(filePath))
                        i = new Intent(_mContext, ImageDisplayActivity.class).putExtra("FileName", CommonUtil.getFileName(_mContext, Uri.parse(filePath))).putExtra("URL", url).putExtra("LocalUrl", filePath);
                    else {
                        i = new Intent(_mContext, ImageDisplayActivity.class).putExtra("FileName", CommonUtil.getFileName(_mContext, Uri.parse(url))).putExtra("URL", url).putExtra("LocalUrl", filePath);
                    }

                    _mContext.startActivity(i);
                });
                imgViewHolder.retryButton.setOnClickListener(view -> {
                    if (AndroidUtils.isOnline(_mContext)) {
                        imgViewHolder.progressBar.setVisibility(View.VISIBLE);
                        imgViewHolder.retryButton.setVisibility(View.INVISIBLE);
                    } else {
                        PermissionUtils.showPermissionDeniedToast(_mContext, "No internet connection.");
                    }
                });

                // With no local file, the full image is fetched from the url by the Universal
                // Image Loader singleton. The url is passed both as the view's tag and to the
                // listener.
                if (!Assert.isValid(filePath)) {
                    imgViewHolder.thumbnailView.setTag(url);
                    ImageLoader.getInstance().displayImage(url, imgViewHolder.thumbnailView, new CustomImageLoadingListener(imgViewHolder.thumbnailView, url, false));
                } else {
                    // A downloaded file is shown straight from its stored uri.
                    imgViewHolder.thumbnailView.setImageURI(Uri.parse(filePath));

                }
            }
            break;

            case ChatView.MSG_RECEIVED_IMAGE: {
                // Received message is an image so display the image thumbnail and click listener

                MsgReceivedImageViewHolder imgViewHolder = (MsgReceivedImageViewHolder) holder;

                setDayAndTimestamp(imgViewHolder, showDay, true, message);

                if (Assert.isValid(text))
                    imgViewHolder.messageView.setText(text);
                else
                    imgViewHolder.messageView.setText(null);

                // This flag is set once a downloaded file was found, even if decoding it then
                // fails. In that case the catch block leaves the thumbnail empty instead of
                // falling back to the preview.
                boolean isThumbnailSet = false;

                // if the message was downloaded , the content will be set

                if (2 == FileDownloadTask.getDownloadStatus(messageId) && Assert.isValid(filePath)) {

                    // Only the file name is taken from filePath. The readable copy is expected in
                    // the Getactive folder at the root of external storage.
                    String fileUri = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Getactive/" + CommonUtil.getFileName(_mContext, Uri.parse(filePath));
                    File file = new File(fileUri);

                    // check if the file exists, if it does, set the bitmap in the view
                    // else display the previewImage
                    if (file.exists()) {
                        try {
                            Uri imageUri = Uri.fromFile(file);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Decoding happens in two passes. The first pass, with
                            // inJustDecodeBounds, reads only the image size. calculateInSampleSize
                            // then picks a reduction factor for a target of about 180dp square,
                            // and the second pass decodes the smaller bitmap. For example, a
                            // factor of 4 turns a 4000x3000 photo into a 1000x750 bitmap.
                            options.inJustDecodeBounds = true;
                            int REQUIRED_SIZE = AndroidUtils.dpToPx(180, _mContext);

                            // Each pass opens its own stream because the first decode consumes it.
                            // try-with-resources closes both streams even if decoding throws.
                            try (InputStream boundsStream = _mContext.getContentResolver().openInputStream(imageUri)) {
                                // The Rect only receives padding output from the decoder and is
                                // not read afterwards.
                                BitmapFactory.decodeStream(boundsStream, new Rect(-1, -1, -1, -1), options);
                            }
                            options.inSampleSize = AndroidUtils.calculateInSampleSize(options, REQUIRED_SIZE, REQUIRED_SIZE);
                            options.inJustDecodeBounds = false;
                            Bitmap bitmap;
                            try (InputStream imageStream = _mContext.getContentResolver().openInputStream(imageUri)) {
                                bitmap = BitmapFactory.decodeStream(imageStream, new Rect(-1, -1, -1, -1), options);
                            }
                            imgViewHolder.thumbnailView.setImageBitmap(bitmap);
                        } catch (IOException e) {
                            imgViewHolder.thumbnailView.setImageBitmap(null);
                            e.printStackTrace();
                        }
                        isThumbnailSet = true;

                    }
                }

                // The Base64 preview is used only when no downloaded file was found. It is also
                // cleared here when absent, so a recycled row cannot keep an old image.
                if (!isThumbnailSet) {
                    if (Assert.isValid(message.getContent().getPreview())) {
                        Bitmap bitmap = getBitmapFromThumb(message.getContent().getPreview());
                        imgViewHolder.thumbnailView.setImageBitmap(bitmap);
                    } else {
                        imgViewHolder.thumbnailView.setImageBitmap(null);
                    }
                }

                // Same download flow as the received document row, using the url captured at bind
                // time.
                imgViewHolder.downloadButton.setOnClickListener(view -> {
                    if (!AndroidUtils.isOnline(_mContext))
                        return;

                    imgViewHolder.progressBar.setVisibility(View.VISIBLE);
                    imgViewHolder.downloadButton.setVisibility(View.INVISIBLE);

                    // check if we have file read write permission
                    // check if permission is already granted

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Assert.isValid(url))
                            checkReadWritePermissionAndStartDownload(messageId, url, false, successListener -> updateMessageAfterDownload(getPositionOfMessage(messageId)));
                        else {
                            PermissionUtils.showPermissionDeniedToast(_mContext, "There seems some problem, please try later.");
                        }
                    }
                    else {
                        if (Assert.isValid(url))
                            startDownload(messageId, url, successListener -> updateMessageAfterDownload(getPositionOfMessage(messageId)));
                        else {
                            PermissionUtils.showPermissionDeniedToast(_mContext, "There seems some problem, please try later.");
                        }
                    }

                    // Reapplying the stored status when there is no url brings the button back,
                    // because the stored status is not 1 for a message that was never requested.
                    setDownloadStatus(imgViewHolder, Assert.isValid(url) ? 1 : downloadStatus);
                });

                imgViewHolder.thumbnailView.setOnClickListener(view -> {
                    Intent i;
                    // Unlike the sent image row, LocalUrl here is always a path inside the
                    // Getactive folder. When there is no local file it is built from the url's
                    // file name, whether or not such a file exists.
                    if (Assert.isValid(filePath))
                        i = new Intent(_mContext, ImageDisplayActivity.class).putExtra("FileName", CommonUtil.getFileName(_mContext, Uri.parse(filePath))).putExtra("URL", url).putExtra("LocalUrl", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Getactive/" + CommonUtil.getFileName(_mContext, Uri.parse(filePath)));
                    else {
                        i = new Intent(_mContext, ImageDisplayActivity.class).putExtra("FileName", CommonUtil.getFileName(_mContext, Uri.parse(url))).putExtra("URL", url).putExtra("LocalUrl", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Getactive/" + CommonUtil.getFileName(_mContext, Uri.parse(url)));
                    }

                    _mContext.startActivity(i);
                });
                // Status visibility is applied after the listeners are set. The sender name is set
                // last and only matters in group chats.
                setDownloadStatus(imgViewHolder, downloadStatus);
                setSenderName(imgViewHolder, message.getHeader().getFrom(), isGroupChat);
            }
            break;

            case ChatView.MSG_SENT_VIDEO: {
                // sent message is a video, so display the preview thumbnail and the click listener
                MsgSentVideoViewHolder videoViewHolder = (MsgSentVideoViewHolder) holder;

                setDayAndTimestamp(videoViewHolder, showDay, true, message);
                //Set the message status
                setSentMessageStatus(videoViewHolder, message);

                if (Assert.isValid(text))
                    videoViewHolder.messageView.setText(text);
                else
                    videoViewHolder.messageView.setText(null);

                if (Assert.isValid(message.getContent().getPreview())) {
                    Bitmap bitmap = getBitmapFromThumb(message.getContent().getPreview());
                    videoViewHolder.thumbnailView.setImageBitmap(bitmap);
                } else {
                    videoViewHolder.thumbnailView.setImageBitmap(null);
                }

                // Chooses between playing a local copy and streaming. A local copy is used only
                // when filePath is valid and the file exists in the Getactive folder.
                videoViewHolder.thumbnailView.setOnClickListener(view -> {
                    File fileToBePlayed = null;

                    if (Assert.isValid(filePath))
                        fileToBePlayed = new File(Environment.getExternalStorageDirectory() + "/Getactive/" + CommonUtil.getFileName(_mContext, Uri.parse(filePath)));

                    // A missing local file falls back to streaming the content url. fileName is
                    // cleared so the player gets no stale name from an earlier click.
                    if (fileToBePlayed == null || !fileToBePlayed.exists()) {
                        // if the file to be played is not downloaded or does not exist
                        // stream the content from the server
                        fileName = null;
                        playVideo(message.getContent().getUrl());
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // playVideo sends this field as the "FileName" extra. Only these
                            // local-file branches assign it; a streamed play clears it first.
                            fileName = CommonUtil.getFileName(_mContext, Uri.parse(filePath));
                            String downloadedFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Getactive/" + CommonUtil.getFileName(_mContext, Uri.parse(filePath));

                            // With playVideo set to true, a grant plays downloadedFilePath instead
                            // of downloading it. In this mode
                            // checkReadWritePermissionAndStartDownload never calls the callback.
                            checkReadWritePermissionAndStartDownload(messageId, downloadedFilePath, true, successListener -> updateMessageAfterDownload(position));
                        }
                        else {
                            // Before Android M no runtime permission is needed, so the local file
                            // is played directly.
                            fileName = CommonUtil.getFileName(_mContext,Uri.parse(filePath));
                            String downloadedFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() +"/Getactive/"+CommonUtil.getFileName(_mContext,Uri.parse(filePath));
                            playVideo(downloadedFilePath);
                        }
                    }
                });
                videoViewHolder.retryButton.setOnClickListener(v -> {
                    if (AndroidUtils.isOnline(_mContext)) {
                        videoViewHolder.progressBar.setVisibility(View.VISIBLE);
                        videoViewHolder.retryButton.setVisibility(View.INVISIBLE);
                    } else {
                        PermissionUtils.showPermissionDeniedToast(_mContext, "No internet connection.");
                    }
                });
            }
            break;

            case ChatView.MSG_RECEIVED_VIDEO: {
                // received message is a video, so display the thumbnail preview with click listener to play it
                MsgReceivedVideoViewHolder videoViewHolder = (MsgReceivedVideoViewHolder) holder;

                setDayAndTimestamp(videoViewHolder, showDay, true, message);
                setSenderName(videoViewHolder, message.getHeader().getFrom(), isGroupChat);

                if (Assert.isValid(text))
                    videoViewHolder.messageView.setText(text);
                else
                    videoViewHolder.messageView.setText(null);

                if (Assert.isValid(message.getContent().getPreview())) {
                    Bitmap bitmap = getBitmapFromThumb(message.getContent().getPreview());
                    videoViewHolder.thumbnailView.setImageBitmap(bitmap);
                } else {
                    videoViewHolder.thumbnailView.setImageBitmap(null);
                }

                // Same download flow as the other received attachment rows; offline clicks return
                // without any feedback.
                videoViewHolder.downloadButton.setOnClickListener(view -> {
                    if (!AndroidUtils.isOnline(_mContext)) {
                        return;
                    }

                    videoViewHolder.progressBar.setVisibility(View.VISIBLE);
                    videoViewHolder.downloadButton.setVisibility(View.INVISIBLE);

                    // check if we have file read write permission
                    // check if permission is already granted

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Assert.isValid(url))
                            checkReadWritePermissionAndStartDownload(messageId, url, false, successListener -> updateMessageAfterDownload(getPositionOfMessage(messageId)));
                        else
                            PermissionUtils.showPermissionDeniedToast(_mContext, "There seems some problem, please try later.");
                    }
                    else {
                        if (Assert.isValid(url))
                            startDownload(messageId, url, successListener -> updateMessageAfterDownload(getPositionOfMessage(messageId)));
                        else
                            PermissionUtils.showPermissionDeniedToast(_mContext, "There seems some problem, please try later.");
                    }

                    // Shows the spinner right after a request. With no url, the stored status is
                    // applied again, which brings the download button back.
                    setDownloadStatus(videoViewHolder, Assert.isValid(url) ? 1 : downloadStatus);
                });

                // Same choice between local play and streaming as the sent video row, so a
                // received video can be played before it is downloaded.
                videoViewHolder.thumbnailView.setOnClickListener(view -> {
                    // check if the file to be player exists
                    File fileToBePlayed = null;

                    if (Assert.isValid(filePath))
                        fileToBePlayed = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Getactive/" + CommonUtil.getFileName(_mContext, Uri.parse(filePath)));

                    if (fileToBePlayed == null || !fileToBePlayed.exists()) {
                        // if the file to be played is not downloaded or does not exist
                        // stream the content from the server
                        fileName = null;
                        playVideo(message.getContent().getUrl());
                    }
                    else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            fileName = CommonUtil.getFileName(_mContext, Uri.parse(filePath));
                            String downloadedFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Getactive/" + CommonUtil.getFileName(_mContext, Uri.parse(filePath));
                            checkReadWritePermissionAndStartDownload(messageId, downloadedFilePath, true, successListener -> updateMessageAfterDownload(position));
                        }
                        else {
                            fileName = CommonUtil.getFileName(_mContext, Uri.parse(filePath));
                            String downloadedFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Getactive/" + CommonUtil.getFileName(_mContext, Uri.parse(filePath));
                            playVideo(downloadedFilePath);
                        }
                    }
                });
                // Applied on every bind, so a completed download rebound by
                // updateMessageAfterDownload hides both the spinner and the button.
                setDownloadStatus(videoViewHolder, downloadStatus);
            }
            break;
        }
    }

    /**
     * The extension is upper-cased before matching, so colours depend only on its letters. For
     * example, docx becomes DOCX and matches the DOC prefix, giving the light blue colour. XLSX
     * matches XLS and gives green, PDF gives red, and anything else gives black.
     */
    private void setFilenameAndType(TextView filename, TextView fileType, @NonNull String fileName) {

        if(Assert.isValid(fileName)) {
            String extension = CommonUtil.getExtension(fileName).toUpperCase();
            filename.setText(fileName);
            fileType.setText(extension);

            if(extension.equalsIgnoreCase("PDF")) {
                fileType.setTextColor(ContextCompat.getColor(_mContext, R.color.g2_red));
            } else if(extension.startsWith("DOC") || extension.equalsIgnoreCase("TXT") ||
                    extension.equalsIgnoreCase("HTML")) {
                fileType.setTextColor(ContextCompat.getColor(_mContext, R.color.g2_blue_light));
            } else if(extension.startsWith("XLS")) {
                fileType.setTextColor(ContextCompat.getColor(_mContext, R.color.g2_green));
            } else {
                fileType.setTextColor(ContextCompat.getColor(_mContext, R.color.g2_list_black));
            }
        } else {

            // An invalid name gets placeholder labels in the default colour, so a recycled row
            // never keeps another file's name.
            filename.setText("Unknown file");
            fileType.setText("FILE");
            fileType.setTextColor(ContextCompat.getColor(_mContext, R.color.g2_list_black));
        }
    }

    private void setSentMessageStatus(@NonNull SentMsgView sentViewHolder, @NonNull Message message) {

        // READ gets the coloured double tick, DELIVERED the plain double tick and SENT a single
        // tick. Any other status falls to the default and shows the clock.
        final MessageDeliveryStatus messageDeliveryStatus = ChatUtil.getMessageDeliveryStatus(message);

        switch(messageDeliveryStatus) {
            case READ:
                sentViewHolder.status.setBackgroundResource(R.drawable.double_tick_colored);
                break;

            case DELIVERED:
                sentViewHolder.status.setBackgroundResource(R.drawable.double_tick);
                break;

            case SENT:
                sentViewHolder.status.setBackgroundResource(R.drawable.tick);
                break;

            default:
                sentViewHolder.status.setBackgroundResource(R.drawable.clock);
        }
    }

    /**
     * In a group chat the name is shown only when the sender is in participantMap. An unknown
     * sender hides the name. In a one-to-one chat the name is always hidden.
     */
    private void setSenderName(@NonNull ReceivedMsgView receivedMsgView, @NonNull String senderId, boolean isGroupChat) {

        if(isGroupChat) {
            Participant senderDetail = participantMap.get(senderId);

            if(senderDetail != null) {
                String senderName = senderDetail.getName();
                // A known sender with a null name still gets a visible but empty label. Otherwise
                // the name is passed through CommonUtil.getFormattedUserName.
                receivedMsgView.senderName.setText((senderName != null ? CommonUtil.getFormattedUserName(senderName) : ""));
                receivedMsgView.senderName.setVisibility(View.VISIBLE);
            } else {
                receivedMsgView.senderName.setVisibility(View.GONE);
            }
        } else {
            receivedMsgView.senderName.setVisibility(View.GONE);
        }
    }

    // download status 1: in progress, 2: downloaded, anything else: not downloaded
    private void setDownloadStatus(@NonNull AttachMsgView receivedView, int downloadStatus) {

        // Shows the spinner and hides the button while the download is in progress.
        if(1 == downloadStatus) {
            receivedView.progressBar.setVisibility(View.VISIBLE);
            receivedView.downloadButton.setVisibility(View.GONE);

        } else if(2 == downloadStatus) {
            receivedView.progressBar.setVisibility(View.GONE);
            receivedView.downloadButton.setVisibility(View.GONE);

        } else {
            receivedView.progressBar.setVisibility(View.GONE);
            receivedView.downloadButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The ordering value is passed to new Date, so it is read as milliseconds since the epoch. The
     * same value decides the day header in onBindViewHolder.
     */
    private void setDayAndTimestamp(@NonNull MsgView msgView, boolean showDayInfo, boolean showTimestamp, @NonNull Message message) {

        if(showDayInfo) {
            msgView.dayInfo.setVisibility(View.VISIBLE);
            msgView.dayInfo.setText(dayFormatter.format(new Date(message.getOrderingValue())));
        } else {
            msgView.dayInfo.setVisibility(View.GONE);
        }

        if(showTimestamp) {
            msgView.timestamp.setVisibility(View.VISIBLE);
            msgView.timestamp.setText(timeFormatter.format(new Date(message.getOrderingValue())));
        } else {
            msgView.timestamp.setVisibility(View.GONE);
        }
    }

    private void openDocument(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(filePath);
        // The extension is read from the file uri string, and MimeTypeMap returns null for
        // extensions it does not know.
        String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
        Uri path = Uri.fromFile(file);

        if (!fileExtensionFromUrl.equalsIgnoreCase("") && mimeTypeFromExtension != null) {
            String mime = ChatMediaUtil.getMimeTypeFromFileExtension(fileExtensionFromUrl);

            // check if there is an app on the device to handle the intent for the file
            if(isCurrentUserDeviceCapableOfHandlingSelectedMimeType(path, mime))
                intent.setDataAndType(path, mime);
            else
                intent.setDataAndType(path, "application/*");

        } else {
            intent.setDataAndType(path, "text/*");
        }

        // A chooser is shown even when only one app matches, so the user always picks the viewer.
        _mContext.startActivity(Intent.createChooser(intent, "Choose an application to view this file."));
    }

    private void playVideo(String videoPlayUri) {
        // The uri may be a remote url or a local path. fileName is null when streaming, so the
        // player gets a null name in that case.
        if (Assert.isValid(videoPlayUri)) {
            Intent intent = new Intent(_mContext, VideoPlayActivity.class);
            intent.putExtra("FileName", fileName);
            intent.putExtra("VideoURL", videoPlayUri);
            _mContext.startActivity(intent);
        } else
            PermissionUtils.showPermissionDeniedToast(_mContext, "Problem with streaming video.");
    }

    /**
     * onPermissionsChecked runs the action only when all permissions were granted, and otherwise
     * shows a toast. When playVideo is true, fileUrl is a local path that is
     * played rather than downloaded.
     */
    private void checkReadWritePermissionAndStartDownload(@NonNull final String messageId, @NonNull final String fileUrl, final boolean playVideo, final @NonNull OnAttachmentDownloadListener onAttachmentDownloadListener) {

        // _mContext is the parent view's context and must be an Activity; any other Context type
        // makes this cast throw ClassCastException.
        Dexter.withActivity((Activity) _mContext)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)

                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (!report.areAllPermissionsGranted()) {
                            // Both storage permissions must be granted. A partial grant counts as
                            // a denial.
                            PermissionUtils.showPermissionDeniedToast(_mContext, "Storage Permission was not granted.");
                            // Rebinds the row, so the download button shows again instead of the spinner.
                            if (!playVideo)
                                onAttachmentDownloadListener.onAttachmentDownloaded("");
                        } else if (playVideo)
                            playVideo(fileUrl);
                        else
                            startDownload(messageId, fileUrl, onAttachmentDownloadListener);
                    }

                    // When Android asks for a rationale, the request is cancelled with the same
                    // toast instead of asking again.
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        PermissionUtils.showPermissionDeniedToast(_mContext, "Storage Permission was not granted.");
                        token.cancelPermissionRequest();
                    }
                }).check();
    }
    private void startDownload(@NonNull final String messageId, @NonNull final String fileUrl, @NonNull final OnAttachmentDownloadListener onAttachmentDownloadListener) {
        // The same OnAttachmentDownloadListener is passed through. The owner of the download is
        // expected to call it when done, and that call rebinds the row.
        downloadRequestListener.onAttachmentDownloadRequest(messageId, fileUrl, onAttachmentDownloadListener);
    }

    private void updateMessageAfterDownload(int position) {
        // NO_POSITION comes from getPositionOfMessage when the id is no longer in the list, for
        // example after setData replaced it. In that case nothing is notified.
        if (position != RecyclerView.NO_POSITION)
            notifyItemChanged(position);
    }

    private int getPositionOfMessage(@NonNull String messageId) {
        // Searching from the end finds recent messages in few steps. If two rows share an id, the
        // later one is returned.
        for (int index = listOfMessages.size() - 1; index >= 0; index--) {
            if (listOfMessages.get(index).getHeader().getMessageId().equals(messageId))
                return index;
        }
        return RecyclerView.NO_POSITION;
    }

    private Bitmap getBitmapFromThumb(String previewBase64) {
        //Decode the previewBase64 to bytes
        try {
            // Flag 0 is Base64.DEFAULT. A malformed string throws IllegalArgumentException and
            // yields null. Valid Base64 that is not an image makes decodeByteArray return null as
            // well, so both cases leave the image empty.
            byte[] decode = Base64.decode(previewBase64, 0);
            //Decode the bytes to Bitmap
            return BitmapFactory.decodeByteArray(decode, 0, decode.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private int getViewTypeForMessage(@NonNull Message message) {

        // 0 is left when the content type matches none of the five cases, and no ChatView constant
        // uses 0.
        int viewType = 0;

        Participant participant = participantMap.get(message.getHeader().getFrom());
        // A message from an admin participant becomes a system row before the sender check, even
        // if the admin is the current user. Calling equals on the constant also handles a null
        // participant type.
        if(participant != null && (ParticipantType.ADMIN).equals(participant.getParticipantType())) {
            viewType = ChatView.SYSTEM_MESSAGE;
        } else if(ChatUtil.isSameUser(message.getHeader().getFrom(), ChatUtil.getCurrentUserId())) {
            // current user is the sender of the message
            switch (message.getHeader().getContentType()) {

                case TEXT:
                    viewType = ChatView.MSG_SENT;
                    break;

                case VIDEO:
                    viewType = ChatView.MSG_SENT_VIDEO;
                    break;

                case IMAGE:
                    viewType = ChatView.MSG_SENT_IMAGE;
                    break;

                case DOC:
                    viewType = ChatView.MSG_SENT_DOC;
                    break;

                case LINK:
                    viewType = ChatView.MSG_SENT_LINK;
                    break;
            }
        } else {
            switch (message.getHeader().getContentType()) {

                case TEXT:
                    viewType = ChatView.MSG_RECEIVED;
                    break;

                case VIDEO:
                    viewType = ChatView.MSG_RECEIVED_VIDEO;
                    break;

                case IMAGE:
                    viewType = ChatView.MSG_RECEIVED_IMAGE;
                    break;

                case DOC:
                    viewType = ChatView.MSG_RECEIVED_DOC;
                    break;

                case LINK:
                    viewType = ChatView.MSG_RECEIVED_LINK;
                    break;
            }
        }

        return viewType;
    }

    /**
     * The search runs from the newest row back. The first row with the same id is replaced in
     * place and rebound. For example, with five rows and a match at index 3, index 3 is set and
     * changed and false is returned. With no match, the message is appended and true is returned.
     */
    private boolean updateMessageIfAlreadyExistedElseAdd(@NonNull Message message) {

        boolean isUpdated = false;

        // An empty list skips the search and goes straight to appending.
        if (Assert.isNonEmpty(listOfMessages)) {
            for (int index = listOfMessages.size() - 1; index >= 0; index --) {
                if (listOfMessages.get(index).getHeader().getMessageId().equals(message.getHeader().getMessageId())) {
                    listOfMessages.set(index, message);
                    notifyItemChanged(index);
                    isUpdated = true;
                    break;
                }
            }
        }

        if (!isUpdated) {
            addNewMessageAndScrollToIt(message);
        }

        return !isUpdated;
    }

    private void addNewMessageAndScrollToIt(@NonNull Message message) {

        listOfMessages.add(message);

        // The new message is always the last index, because messages are only appended here.
        int lastIndexPostInsertion = listOfMessages.size() - 1;
        notifyItemInserted(lastIndexPostInsertion);

        // The list scrolls to the new row when the current user sent it, or when the user was
        // already viewing the bottom of the list. The null check comes first, so
        // isLastMessageVisible only runs while attached.
        if (recyclerView != null && (isMessageFromCurrentUser(message.getHeader().getFrom()) || isLastMessageVisible())) {
            recyclerView.scrollToPosition(lastIndexPostInsertion);
        }
    }

    private boolean isMessageFromCurrentUser(@NonNull String from) {
        return ChatUtil.isSameUser(from, ChatUtil.getCurrentUserId());
    }

    private boolean isLastMessageVisible() {
        // This runs after the append, so size minus 2 is the row that was last before the insert.
        // For example, with 10 rows before, the size is now 11. If getLastPosition reports 9, the
        // user was at the bottom and the list scrolls to 10.
        return recyclerView.getLastPosition() == (listOfMessages.size() - 2);
    }

    private String getFileNameForTheContent(@NonNull String messageId, @NonNull String url, int downloadStatus) {
        // Status 2 means downloaded, so the name saved by FileDownloadTask is used. Any other
        // status derives the name from the url.
        return ((2 == downloadStatus) ? FileDownloadTask.getDownloadedFileName(messageId) :
                FileDownloadTask.getFileName(url));
    }

    private boolean isCurrentUserDeviceCapableOfHandlingSelectedMimeType(@NonNull Uri path, @NonNull String mime) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, mime);

        // MATCH_DEFAULT_ONLY limits the query to activities that accept the default category,
        // which is what an implicit startActivity can reach.
        List<ResolveInfo> foundActivities = _mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (!foundActivities.isEmpty());
    }

    private void openUrl(@NonNull String urlString) {

        // Used by both link row types with the content url, which the caller passes in at click
        // time.
        Uri uri = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        _mContext.startActivity(intent);
    }

    class MsgSentLinkViewHolder extends SentMsgView {

        /**
         * parentView is the whole item view, so a click anywhere on the row opens the link.
         */
        View parentView;
        ImageView linkPreviewIv;
        TextView linkTitleTv, linkDescriptionTv;

        MsgSentLinkViewHolder(View itemView) {
            super(itemView);

            this.parentView = itemView;
            this.linkPreviewIv = (ImageView) itemView.findViewById(R.id.link_preview_iv);
            this.linkTitleTv = (TextView) itemView.findViewById(R.id.link_title_tv);
            this.linkDescriptionTv = (TextView) itemView.findViewById(R.id.link_description_tv);
        }
    }

    class MsgReceivedLinkViewHolder extends ReceivedMsgView {

        View parentView;
        ImageView linkPreviewIv;
        TextView linkTitleTv, linkDescriptionTv;

        MsgReceivedLinkViewHolder(View itemView) {
            super(itemView);

            this.parentView = itemView;
            this.linkPreviewIv = (ImageView) itemView.findViewById(R.id.link_preview_iv);
            this.linkTitleTv = (TextView) itemView.findViewById(R.id.link_title_tv);
            this.linkDescriptionTv = (TextView) itemView.findViewById(R.id.link_description_tv);
        }
    }

    class MsgSentDocViewHolder extends SendAttachMsgView {

        TextView filename, fileType;

        MsgSentDocViewHolder(View itemView) {
            super(itemView);
            filename = (TextView) itemView.findViewById(R.id.filename);
            fileType = (TextView) itemView.findViewById(R.id.fileType);
        }
    }

    class MsgSentImageViewHolder extends SendAttachMsgView {

        ImageView thumbnailView;

        MsgSentImageViewHolder(View itemView) {
            super(itemView);
            this.thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
        }
    }

    /**
     * Extends the sent image holder, so it reuses the thumbnail, retry button and progress bar,
     * and adds only the play button.
     */
    class MsgSentVideoViewHolder extends MsgSentImageViewHolder {

        ImageView playButton;

        MsgSentVideoViewHolder(View itemView) {
            super(itemView);
            playButton = (ImageView) itemView.findViewById(R.id.playButton);
        }
    }

    class MsgReceivedVideoViewHolder extends AttachMsgView {

        ImageView thumbnailView, playButton;

        MsgReceivedVideoViewHolder(View itemView) {
            super(itemView);
            thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
            playButton = (ImageView) itemView.findViewById(R.id.playButton);
        }
    }

    class MsgReceivedDocViewHolder extends AttachMsgView {

        TextView filename, fileType;

        MsgReceivedDocViewHolder(View itemView) {
            super(itemView);
            filename = (TextView) itemView.findViewById(R.id.filename);
            fileType = (TextView) itemView.findViewById(R.id.fileType);
        }
    }

    class MsgReceivedImageViewHolder extends AttachMsgView {

        ImageView thumbnailView;

        MsgReceivedImageViewHolder(View itemView) {
            super(itemView);
            this.thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
        }
    }

    class MsgReceivedViewHolder extends ReceivedMsgView {

        MsgReceivedViewHolder(View itemView) {
            super(itemView);
        }
    }

    class MsgSentViewHolder extends SentMsgView {

        MsgSentViewHolder(View itemView) {
            super(itemView);
        }
    }

    abstract class SendAttachMsgView extends SentMsgView {

        ImageView retryButton;
        TextView failedUploadStatus;
        ProgressBar progressBar;

        SendAttachMsgView(View itemView) {
            super(itemView);
            retryButton = (ImageView) itemView.findViewById(R.id.retryButton);
            failedUploadStatus = (TextView) itemView.findViewById(R.id.failedUploadStatus);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        }
    }

    abstract class AttachMsgView extends ReceivedMsgView {

        ImageView downloadButton;
        ProgressBar progressBar;
        /**
         * This field has the same name as one in ReceivedMsgView. Both look up R.id.sender_name,
         * so they refer to the same view, and setSenderName uses the ReceivedMsgView one.
         */
        TextView senderName;

        AttachMsgView(View itemView) {
            super(itemView);
            // The three attachment rows that download from a url share this holder base, which is
            // what setDownloadStatus needs.
            downloadButton = (ImageView) itemView.findViewById(R.id.downloadButton);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            senderName = (TextView) itemView.findViewById(R.id.sender_name);
        }
    }

    abstract class SentMsgView extends MsgView {

        TextView status;

        SentMsgView(View itemView) {
            super(itemView);
            // Holds the delivery tick; setSentMessageStatus sets its background drawable, not its
            // text.
            status = (TextView) itemView.findViewById(R.id.status);
        }
    }

    abstract class ReceivedMsgView extends MsgView {

        TextView senderName;

        ReceivedMsgView(View itemView) {
            super(itemView);
            senderName = (TextView) itemView.findViewById(R.id.sender_name);
        }
    }

    /**
     * Base of every row type except the system row. Each subclass layout is expected to contain
     * txtMsg, timestamp and dayInfoView, which the bind code uses.
     */
    abstract class MsgView extends RecyclerView.ViewHolder {

        TextView messageView;
        TextView timestamp;
        TextView dayInfo;

        MsgView(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.txtMsg);
            timestamp = (TextView) itemView.findViewById(R.id.timestamp);
            dayInfo = (TextView) itemView.findViewById(R.id.dayInfoView);
        }
    }

    /**
     * The system holder does not extend MsgView, so system rows have no day header or timestamp.
     */
    class SystemMessageViewHolder extends RecyclerView.ViewHolder {

        private TextView systemMessageTextTv;

        SystemMessageViewHolder(View itemView) {
            super(itemView);

            systemMessageTextTv = (TextView)itemView.findViewById(R.id.system_message_text);
        }

        void setSystemMessageText(@NonNull String systemMessageText) {

            systemMessageTextTv.setText(systemMessageText);
        }
    }

    /**
     * The constants are the view type ids, with values 1 to 11. None is 0, so the fallback 0 from
     * getViewTypeForMessage matches no branch in onCreateViewHolder.
     */
    class ChatView {

        static final int MSG_RECEIVED = 1;
        static final int MSG_SENT = 2;
        static final int MSG_RECEIVED_IMAGE = 3;
        static final int MSG_RECEIVED_VIDEO = 4;
        static final int MSG_RECEIVED_DOC = 5;
        static final int MSG_SENT_IMAGE = 6;
        static final int MSG_SENT_DOC = 7;
        static final int MSG_SENT_VIDEO = 8;
        static final int MSG_SENT_LINK = 9;
        static final int MSG_RECEIVED_LINK = 10;
        static final int SYSTEM_MESSAGE = 11;
    }
}
