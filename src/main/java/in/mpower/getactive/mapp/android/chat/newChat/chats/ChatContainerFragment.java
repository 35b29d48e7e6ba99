/*
 * Runs one chat screen: a toolbar, a message box with a link preview, an attachment menu, and a
 * frame that shows a ChatsFragment. onCreate reads the arguments and registers the view model
 * observer. onCreateView then finds the views, loads the chat fragment(s) and fills the toolbar.
 * Typed text, links and picked or captured media all go to chatContentHandler, which is whichever
 * ChatsFragment is showing. In expert mode, a radio group swaps between the PTE and ATE
 * conversations. fileUri carries the media location from the method that launches a camera or
 * picker intent to onActivityResult, which checks the type or size and hands the content on.
 */
package in.mpower.getactive.mapp.android.chat.newChat.chats;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.chat.R;
import in.mpower.getactive.mapp.android.chat.attachment.AttachmentOptionDialog;
import in.mpower.getactive.mapp.android.chat.attachment.BottomSheetSelectedListener;
import in.mpower.getactive.mapp.android.chat.attachment.Constants;
import in.mpower.getactive.mapp.android.chat.attachment.PermissionUtils;
import in.mpower.getactive.mapp.android.chat.newChat.ChatMediaUtil;
import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ChatDocType;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ChatType;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ContentType;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;
import in.mpower.getactive.mapp.android.chat.newChat.models.Participant;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This container fragment hosts ChatsFragment instances:
 * 1. A single ChatsFragment for a regular conversation
 * 2. Anonymous and non-anonymous ChatsFragments for expert conversations
 */
@SuppressWarnings("FieldCanBeLocal")
public class ChatContainerFragment extends Fragment implements BottomSheetSelectedListener {
    /**
     * Counted in decimal bytes: 5 * 1000 * 1000 = 5,000,000. onActivityResult compares it with the
     * length of the whole document read into memory using <=, so a file of exactly 5,000,000 bytes
     * is accepted.
     */
    private static final int MAX_FILE_SIZE_FOR_DOCUMENTS = 5 * 1000 * 1000; // 5MB
    /**
     * Private request code used for both launches of ACTION_VIDEO_CAPTURE. onActivityResult
     * matches it in the same branch as Constants.GALLERY_REQUEST_VIDEO, so captured and picked
     * videos share the size check.
     */
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    /**
     * 30 * 1000 * 1000 = 30,000,000 bytes, compared inclusively with the byte length of the
     * captured or copied video.
     */
    private static final int MAX_FILE_SIZE_FOR_VIDEOS = 30 * 1000 * 1000; // 30MB
    /**
     * Bundle keys written by the getInstance methods and read back in onCreate; the two sides must
     * use the same constants.
     */
    private static final String ARG_SELECTED_CONVERSATION = "selectedConversation";
    private static final String ARG_EXPERT_CONVERSATION_MAP = "expertConversationMap";
    /**
     * These three fields are read in onCreate from the arguments getInstance set, so each
     * instance shows its own conversation, also when the system recreates it. They must be set
     * before onCreateView runs, because initializeViews and setUpToolbar read them there.
     */
    private ConversationMeta selectedConversation;
    /**
     * Null for a regular conversation, and that null is what makes isCurrentChatOfTypeExpert
     * false. In expert mode it is keyed by PTE and ATE, and either key may be missing.
     */
    private Map<ChatType, ConversationMeta> expertConversationMap;
    private boolean isCurrentChatOfTypeExpert;
    private Toolbar toolbar;
    private TextView nameTv;
    private TextView statusTv;
    private ImageView chatImageIv;
    private ImageView backIv;
    private EditText messageInputEt;
    private View onlineIndicatorView;
    private ImageView sendIv;
    private ImageView attachIv;
    private TextView numberOfSelectedMessageTv;
    private ImageView copyIv, deleteIv;
    private RelativeLayout linkPreviewLayout;
    /**
     * Kept in a field so that selectedOptionListener can dismiss the sheet that reported the
     * choice; it is replaced each time the attach icon is tapped.
     */
    private AttachmentOptionDialog attachmentOptionDialog;
    /**
     * Shared between the code that launches a camera or picker intent and onActivityResult. For
     * camera captures it is the only record of where the output was asked to go, so it must not
     * change between launch and result. When ChatMediaUtil.getOutputMediaFile returns null, it
     * keeps its previous value.
     */
    private Uri fileUri;
    /**
     * Set to true only by showLinkPreview, and cleared by hideLinkPreview and the preview's close
     * button; sendMessage reads it to choose between a link and plain text.
     */
    private boolean isCurrentTextALink = false;
    private ChatContainerViewModel chatContainerViewModel;
    /**
     * Map from the last preview shown, with the keys image, title, url and description. It is not
     * cleared on hide, but sendMessage reads it only while isCurrentTextALink is true.
     */
    private Map<String, String> linkData;
    /**
     * Both chat fragment fields are set only in expert mode, and each stays null when the map has
     * no conversation for its type.
     */
    private ChatsFragment nonAnonymousChatFragment;
    private ChatsFragment anonymousChatFragment;
    /**
     * Destination for every outgoing text, link and media item. It always points at the
     * ChatsFragment most recently shown through loadChats or the radio group.
     */
    private ChatContentHandler chatContentHandler;
    /**
     * Made visible only in expert mode, and hidden again by loadExpertChats unless both expert
     * conversations exist.
     */
    RadioGroup expertChatChoicesRg;

    /**
     * The framework recreates fragments through this no-argument constructor, so all input arrives
     * through the arguments Bundle set by getInstance.
     */
    public ChatContainerFragment() {
        // No input required
    }

    /**
     * Stores only the selected conversation. With no expert map in the Bundle, onCreate sees null
     * and treats the chat as a regular one.
     */
    public static ChatContainerFragment getInstance(@NonNull ConversationMeta inputConversation) {
        ChatContainerFragment fragment = new ChatContainerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SELECTED_CONVERSATION, inputConversation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The selected conversation is the PTE entry when present, otherwise the ATE entry. For a map
     * holding only ATE, the toolbar therefore shows the ATE conversation. The map is copied into a
     * HashMap because putSerializable needs a Serializable object, and the Map interface does not
     * guarantee one.
     */
    public static ChatContainerFragment getInstance(@NonNull Map<ChatType, ConversationMeta> inputExpertConversationMap) {
        ConversationMeta pteConversation = inputExpertConversationMap.get(ChatType.PTE);
        ChatContainerFragment fragment = new ChatContainerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SELECTED_CONVERSATION, pteConversation == null ? inputExpertConversationMap.get(ChatType.ATE) : pteConversation);
        args.putSerializable(ARG_EXPERT_CONVERSATION_MAP, new HashMap<>(inputExpertConversationMap));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must return the Bundle from getInstance, so the fragment has to be
        // created through one of those factories rather than the bare constructor.
        selectedConversation = (ConversationMeta) getArguments().getSerializable(ARG_SELECTED_CONVERSATION);
        // Unchecked cast of the HashMap stored by the expert factory; it yields null for fragments
        // made by the single-conversation factory.
        expertConversationMap = (Map<ChatType, ConversationMeta>) getArguments().getSerializable(ARG_EXPERT_CONVERSATION_MAP);
        isCurrentChatOfTypeExpert = expertConversationMap != null;
        // The observer is registered with this fragment as lifecycle owner, so it receives values
        // only while the fragment is started. By then onCreateView has assigned messageInputEt,
        // which the observer reads.
        initializeViewModel();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // initializeViews must run before setUpToolbar, because it assigns nameTv, chatImageIv and
        // toolbar, which setUpToolbar uses; it also starts loading the chat fragment.
        View view = inflater.inflate(R.layout.layout_chat_container, container, false);
        initializeViews(view);
        setUpToolbar();
        return view;
    }

    /**
     * Find ids of views and initialize them
     * Add appropriate listeners to those views
     *
     * @param view
     */
    private void initializeViews(@NonNull View view) {
        backIv = view.findViewById(R.id.back_iv);
        copyIv = view.findViewById(R.id.copy_message_iv);
        deleteIv = view.findViewById(R.id.delete_message_iv);
        chatImageIv = view.findViewById(R.id.chat_image_iv);
        attachIv = view.findViewById(R.id.attach_iv);
        sendIv = view.findViewById(R.id.send_iv);
        nameTv = view.findViewById(R.id.name_tv);
        statusTv = view.findViewById(R.id.status_tv);
        numberOfSelectedMessageTv = view.findViewById(R.id.number_of_selected_message_tv);
        messageInputEt = view.findViewById(R.id.message_input_et);
        onlineIndicatorView = view.findViewById(R.id.online_indicator_view);
        toolbar = view.findViewById(R.id.toolbar);
        linkPreviewLayout = view.findViewById(R.id.link_preview_layout);
        expertChatChoicesRg = view.findViewById(R.id.expert_chat_choices_rg);

        // The chat fragment is removed from the container before the activity handles back, so the
        // ChatsFragment does not stay in the shared fragment manager after this screen is left.
        backIv.setOnClickListener(v -> {
            removeFragment();
            getActivity().onBackPressed();
        });

        attachIv.setOnClickListener(view1 -> showBottomSheetFragment());

        sendIv.setOnClickListener(view12 -> sendMessage());

        // Only expert chats show the radio group; loadExpertChats, called at the end of this
        // method, may hide it again.
        if (isCurrentChatOfTypeExpert) {
            expertChatChoicesRg.setVisibility(View.VISIBLE);
        }

        // The anonymous button selects anonymousChatFragment and any other checked id selects
        // nonAnonymousChatFragment. The handler is switched together with the visible fragment, so
        // messages go to the conversation on screen.
        expertChatChoicesRg.setOnCheckedChangeListener((radioGroup, i) -> {
            if (R.id.anonymous_rb == i) {
                showFragment(anonymousChatFragment);
                updateChatContentHandler(anonymousChatFragment);
            } else {
                showFragment(nonAnonymousChatFragment);
                updateChatContentHandler(nonAnonymousChatFragment);
            }
        });

        messageInputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The text is lowercased before the link check and before it is passed on for a
                // preview, so the view model receives the lowercased URL. Every edit that still
                // holds a valid link requests a new preview, and every other edit hides the
                // preview.
                String text = editable.toString().toLowerCase();
                if (ChatUtil.isValidLink(text)) {
                    fetchLinkPreview(text);
                } else {
                    hideLinkPreview();
                }
            }
        });

        // Called last because loadExpertChats changes the visibility of expertChatChoicesRg, which
        // must already have been found above.
        loadChats();
    }


    /**
     * Initialize view model
     * Call observers for obtaining LiveData responses from the view model
     */
    private void initializeViewModel() {
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it survives
        // configuration changes while the fragment exists.
        chatContainerViewModel = ViewModelProviders.of(this).get(ChatContainerViewModel.class);
        chatContainerViewModel.getFetchLinkResultLiveData().observe(this, linkData -> {
            // A result is dropped when it is null or when the input no longer holds a valid link,
            // which keeps a late answer from showing a preview for text the user has since
            // changed. This check trims the text; afterTextChanged does not.
            if (linkData != null) {
                if (ChatUtil.isValidLink(messageInputEt.getText().toString().trim().toLowerCase()))
                    showLinkPreview(linkData);
            }
        });
    }

    /**
     * Show given fragment in the container
     *
     * @param fragment
     */
    private void showFragment(@NonNull Fragment fragment) {
        // getFragmentManager is the manager that hosts this fragment, not its child manager, so
        // the chat fragments sit beside this one in the activity's manager.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment is in chat_container_fl and adds the given one; commit
        // is applied asynchronously.
        fragmentTransaction.replace(R.id.chat_container_fl, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Remove existing fragment from chat container
     */
    private void removeFragment() {
        // Removes the fragment currently in the container, found by id in the same manager that
        // showFragment used.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().
                remove(fragmentManager.findFragmentById(R.id.chat_container_fl)).commit();
    }

    /**
     * Update current Chat Content Handler
     *
     * @param contentHandler
     */
    private void updateChatContentHandler(@NonNull ChatContentHandler contentHandler) {
        // The only place the handler changes; every path that shows a ChatsFragment calls it so
        // that sending and media results follow the visible chat.
        this.chatContentHandler = contentHandler;
    }

    /**
     * Load messages of either expert chats or non-expert chats
     */
    private void loadChats() {
        // Fixed for the life of the instance, since isCurrentChatOfTypeExpert is derived once in
        // onCreate from the presence of the expert map.
        if (isCurrentChatOfTypeExpert) {
            loadExpertChats();
        } else {
            loadNonExpertChat();
        }
    }

    /**
     * Instantiate non-expert chat and show the same
     */
    private void loadNonExpertChat() {
        // Regular mode creates one ChatsFragment, points the handler at it, then shows it; the
        // handler is set before the asynchronous commit so an early send still has a target.
        ChatsFragment chatsFragment = ChatsFragment.getInstance();
        chatsFragment.setConversation(selectedConversation);
        updateChatContentHandler(chatsFragment);
        showFragment(chatsFragment);
    }

    /**
     * Instantiate expert chat fragments. Will show non-anonymous expert chat first.
     * If non-anonymous chat is not available, then anonymous chat will be shown
     */
    private void loadExpertChats() {
        // Example: a map with only PTE hides the radio group, creates only the non-anonymous
        // fragment and shows it. A map with both keys keeps the group visible and shows the
        // non-anonymous fragment first.
        ConversationMeta anonymousChatConversation = expertConversationMap.get(ChatType.ATE);
        ConversationMeta nonAnonymousChatConversation = expertConversationMap.get(ChatType.PTE);

        if (anonymousChatConversation == null || nonAnonymousChatConversation == null) {
            expertChatChoicesRg.setVisibility(View.GONE);
        }
        if (nonAnonymousChatConversation != null) {
            nonAnonymousChatFragment = ChatsFragment.getInstance();
            // selectedConversation is used here instead of the PTE entry; getInstance set it to
            // that same entry whenever PTE exists.
            nonAnonymousChatFragment.setConversation(selectedConversation);
        }

        if (anonymousChatConversation != null) {
            anonymousChatFragment = ChatsFragment.getInstance();
            anonymousChatFragment.setConversation(expertConversationMap.get(ChatType.ATE));
        }
        // The non-anonymous fragment takes priority; with only ATE, the anonymous fragment becomes
        // both the handler and the shown fragment.
        updateChatContentHandler(nonAnonymousChatFragment == null ? anonymousChatFragment : nonAnonymousChatFragment);
        showFragment(nonAnonymousChatFragment == null ? anonymousChatFragment : nonAnonymousChatFragment);
    }

    /**
     * Set up the toolbar with conversation name and image
     */
    private void setUpToolbar() {
        // The cast requires the host activity to be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        // The name and image come from selectedConversation. In expert mode that is the entry
        // picked in getInstance, and the toolbar does not change when the radio group switches
        // fragments.
        nameTv.setText(ChatUtil.getConversationName(selectedConversation));
        loadImage(chatImageIv, ChatUtil.getConversationImageUrl(selectedConversation));
    }

    /**
     * Load the image from given url into given image view
     *
     * @param imageView
     * @param url
     */
    private void loadImage(@NonNull ImageView imageView, @NonNull String url) {
        // The image is cached in memory and on disk, so a repeated URL is served without a new
        // download.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Loading is asynchronous, and the bitmap is set only in onLoadingComplete. If loading
        // fails, the view keeps whatever it was already showing, such as the decoded thumbnail in
        // showLinkPreview.
        ImageLoader.getInstance().loadImage(CommonUtil.validateImageUrl(url),
                options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageView.setImageBitmap(loadedImage);
                    }
                });
    }

    /**
     * Show current online status of a customer with an "online" indicator
     */
    private void showOnlineIndicatorIfUserIsOnline() {
        // Only PTP conversations get an indicator. Its visibility follows
        // isOtherParticipantOnline, while statusTv is made visible with the online text in either
        // case.
        if(isCurrentChatOfTypeP2P()) {
            onlineIndicatorView.setVisibility(isOtherParticipantOnline() ? View.VISIBLE : View.GONE);
            statusTv.setVisibility(View.VISIBLE);
            statusTv.setText(getString(R.string.online));
        }
    }

    /**
     * Returns true if current conversation is of type P2P chat, else false
     *
     * @return
     */
    private boolean isCurrentChatOfTypeP2P() {
        // Reads the type from the conversation header, so selectedConversation and its header must
        // be non-null.
        return ChatType.PTP.equals(selectedConversation.getHeader().getType());
    }

    /**
     * Check if other participant from conversation is online
     *
     * @return
     */
    private boolean isOtherParticipantOnline() {
        // Group conversations always count as offline; otherwise the result is the other
        // participant's own online flag.
        return isNotAGroupChat() && isParticipantOnline(ChatUtil.getOtherParticipant(selectedConversation));
    }

    /**
     * Return true if conversation is not a group type, else false
     *
     * @return
     */
    private boolean isNotAGroupChat() {
        return !ChatType.GROUP.equals(selectedConversation.getHeader().getType());
    }

    /**
     * Returns true if participant is online, else false
     *
     * @param participant
     * @return
     */
    private boolean isParticipantOnline(@NonNull Participant participant) {
        // A null participant counts as offline rather than failing.
        return participant != null && participant.isOnline();
    }

    /**
     * Show current status of other participant in a p2p conversation if available
     * User status right now is "last seen.." or "Online" depending on last login
     * of the participant
     */
    private void showUserStatusIfAvailable() {
        if(isCurrentChatOfTypeP2P()) {
            // Example: a last-seen timestamp of 0 hides statusTv. A non-zero timestamp shows
            // "online" when the participant is online, otherwise the last-seen format filled with
            // ChatUtil.getLastSeenDuration.
            boolean shouldShowUserStatus = isLastTimeStampAvailableForParticipant(ChatUtil.getOtherParticipant(selectedConversation));
            statusTv.setVisibility(shouldShowUserStatus ? View.VISIBLE : View.GONE);
            if(shouldShowUserStatus) {
                statusTv.setText(isOtherParticipantOnline() ? getString(R.string.online) :
                        String.format(getString(R.string.last_seen_text_format), ChatUtil.getLastSeenDuration(selectedConversation)));
            }
        }
    }

    /**
     * Return true if a valid timestamp is available for given participant, else false
     *
     * @param participant
     * @return
     */
    private boolean isLastTimeStampAvailableForParticipant(@NonNull Participant participant) {
        // A timestamp of 0 is treated as having no last-seen value, as is a null participant.
        return participant != null && 0 != participant.getLastSeenTimestamp();
    }

    /**
     * Show bottom sheet fragment for attachment options
     */
    private void showBottomSheetFragment() {
        // A new sheet is created on every tap, with this fragment as its listener, so the chosen
        // option comes back through selectedOptionListener.
        attachmentOptionDialog = AttachmentOptionDialog.getInstance(this);
        attachmentOptionDialog.show(getActivity().getSupportFragmentManager(), "BottomSheet Fragment");
    }

    /**
     * Read current text from EditText and send it as either link or text
     */
    private void sendMessage() {
        // The text is trimmed before sending, so text that is only spaces reaches handleText as an
        // empty string.
        String message = messageInputEt.getText().toString().trim();
        // isCurrentTextALink becomes true only after a preview has been shown, and hiding or
        // closing the preview clears it. When true, the text is sent together with the linkData of the
        // last preview shown.
        if (isCurrentTextALink) {
            // Sends the current text together with the preview map stored when the preview was
            // shown.
            chatContentHandler.handleLink(message, linkData);
        } else {
            chatContentHandler.handleText(message);
        }
        // Clearing the input fires afterTextChanged. hideLinkPreview is still called so that the
        // preview and isCurrentTextALink are reset whatever the link check says about empty text.
        clearInput();
        hideLinkPreview();
    }

    /**
     * Request details of link through the view model
     *
     * @param inputLink
     */
    private void fetchLinkPreview(@NonNull String inputLink) {
        // The activity is passed to the view model, and the result arrives asynchronously through
        // the LiveData observer registered in initializeViewModel.
        chatContainerViewModel.handleLinkInput(inputLink, getActivity());
    }

    /**
     * Show link preview on UI
     *
     * @param linkData
     */
    private void showLinkPreview(@NonNull Map<String, String> linkData) {
        linkPreviewLayout.setVisibility(View.VISIBLE);
        ImageView imageView = linkPreviewLayout.findViewById(R.id.image_post_set);
        ImageView close = linkPreviewLayout.findViewById(R.id.close);
        close.bringToFront();
        // Closing the preview clears the flag but keeps linkData, so the next send goes out as
        // plain text unless another preview is shown.
        close.setOnClickListener(view -> {
            linkPreviewLayout.setVisibility(View.GONE);
            isCurrentTextALink = false;
        });
        // The image value is first tried as a Base64 thumbnail for an immediate bitmap, then
        // passed to loadImage as a URL. A successful download replaces the thumbnail.
        imageView.setImageBitmap(getBitmapFromThumb(linkData.get("image")));
        loadImage(imageView, linkData.get("image"));
        ((TextView) linkPreviewLayout.findViewById(R.id.title)).setText(linkData.get("title"));
        ((TextView) linkPreviewLayout.findViewById(R.id.url)).setText(linkData.get("url"));
        ((TextView) linkPreviewLayout.findViewById(R.id.description)).setText(linkData.get("description"));

        // The map is stored and the flag set only after the views are filled, which pairs
        // sendMessage's link branch with the data on screen.
        this.linkData = linkData;
        isCurrentTextALink = true;
    }

    /**
     * Returns null when the string is not valid Base64, since Base64.decode then throws
     * IllegalArgumentException. BitmapFactory also returns null for bytes it cannot decode, and
     * setImageBitmap(null) clears the view.
     */
    private Bitmap getBitmapFromThumb(String imageString){
        try {
            byte[] encodeByte = Base64.decode(imageString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Hide link preview from UI
     */
    private void hideLinkPreview() {
        // Visibility and the flag are reset together so that a hidden preview is never sent as a
        // link.
        linkPreviewLayout.setVisibility(View.GONE);
        isCurrentTextALink = false;
    }

    /**
     * Callback listener for attachment options
     *
     * @param option
     */
    @Override
    public void selectedOptionListener(int option) {
        // Options map as 1 for camera photo, 2 for gallery photo, 3 for the video dialog and 4 for
        // a document; any other value only dismisses the sheet. From Android M, permissions are
        // requested at runtime first; below M they are granted at install, so the intent is
        // launched directly.
        attachmentOptionDialog.dismiss();
        if (option == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkCameraReadWritePermission(1, "Camera");
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The output file is prepared before launch so that the camera writes to fileUri,
                // which onActivityResult then sends.
                File file = ChatMediaUtil.getOutputMediaFile(1);
                if (file != null) {
                    fileUri = Uri.fromFile(file);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(intent, Constants.CAMERA_REQUEST);
            }
        } else if (option == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkCameraReadWritePermission(1, "Gallery");
            } else {
                // A gallery pick returns its Uri in the result Intent, which onActivityResult
                // copies with CommonUtil.copySelectedMedia.
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, Constants.GALLERY_REQUEST);
            }
        } else if (option == 3) {
            imagePickerDialogVideo();
        } else if (option == 4) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Document picking waits for the storage permission request on Android M and
                // above.
                checkStoragePermission();
            } else {
                performFileSearch();
            }
        }
    }

    /**
     * Clear input field
     */
    private void clearInput() {
        messageInputEt.setText("");
    }

    /**
     * Request camera and storage permissions through Dexter, then open the camera or gallery
     *
     * @param requestType
     * @param option
     */
    private void checkCameraReadWritePermission(final int requestType, final String option) {
        // requestType 1 selects the photo branches and 2 the video branches. The option string is
        // compared ignoring case, since callers pass both "Camera" and "camera".
        Dexter.withActivity(getActivity())
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Only the camera option stops when CAMERA is denied; the gallery branches
                        // continue whatever the storage permissions returned.
                        if (option.equalsIgnoreCase("camera") && isCameraDenied(report)) return;
                        if (requestType == 1) {
                            if (option.equalsIgnoreCase("Camera")) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                File file = null;
                                file = ChatMediaUtil.getOutputMediaFile(1);
                                if (file != null) {
                                    fileUri = Uri.fromFile(file);
                                }
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(intent, Constants.CAMERA_REQUEST);
                            } else if (option.equalsIgnoreCase("Gallery")) {
                                Intent intent = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                File file = ChatMediaUtil.getOutputMediaFile(1);
                                if (file != null) {
                                    fileUri = Uri.fromFile(file);
                                }
                                startActivityForResult(intent, Constants.GALLERY_REQUEST);
                            }
                        } else if (requestType == 2) {
                            if (option.equalsIgnoreCase("camera")) {
                                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                File file = ChatMediaUtil.getOutputMediaFile(3);
                                file = ChatMediaUtil.getOutputMediaFile(3);
                                if (file != null) {
                                    fileUri = Uri.fromFile(file);
                                }
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                            } else {
                                File file = ChatMediaUtil.getOutputMediaFile(3);
                                if (file != null) {
                                    fileUri = Uri.fromFile(file);
                                }
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                                startActivityForResult(intent, Constants.GALLERY_REQUEST_VIDEO);
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(
                            List<PermissionRequest> permissions, PermissionToken token) {
                        // Instead of explaining and asking again, the toast is shown and the
                        // request is cancelled.
                        PermissionUtils.showPermissionDeniedToast(getContext(),
                                "Camera, Storage Permission was not granted.");
                        token.cancelPermissionRequest();
                    }
                }).check();
    }

    /**
     * Returns true only when CAMERA is among the denied responses; storage denials are not checked
     * here.
     */
    private boolean isCameraDenied(MultiplePermissionsReport report) {
        for (PermissionDeniedResponse response : report.getDeniedPermissionResponses()) {
            if (Manifest.permission.CAMERA.equals(response.getPermissionName())) return true;
        }
        return false;
    }

    /**
     * This method displays a dialog with options for selecting a video
     */
    public void imagePickerDialogVideo() {

        // The lambda compares the chosen item by its label text, so renaming an item also means
        // changing the matching equals check.
        final CharSequence[] items = {"Camera", "Gallery", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Choose video option");
        builder.setItems(items, (dialog, item) -> {
            if (items[item].equals("Camera")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // requestType 2 with the lowercase option picks the video branches of
                    // checkCameraReadWritePermission.
                    checkCameraReadWritePermission(2, "camera");
                } else {
                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    File file = ChatMediaUtil.getOutputMediaFile(3);
                    if (file != null) {
                        fileUri = Uri.fromFile(file);
                    }
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    startActivityForResult(takeVideoIntent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
                }
            } else if (items[item].equals("Gallery")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkCameraReadWritePermission(2, "gallery");
                } else {
                    File file = ChatMediaUtil.getOutputMediaFile(3);
                    if (file != null) {
                        fileUri = Uri.fromFile(file);
                    }
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setType("video/*");
                    startActivityForResult(intent, Constants.GALLERY_REQUEST_VIDEO);
                }
            } else if (items[item].equals("Cancel")) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Check storage permission and then open the document picker
     */
    private void checkStoragePermission() {
        // onPermissionsChecked opens the picker whatever the report says, so a denial still
        // reaches performFileSearch.
        Dexter.withActivity(getActivity())
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        performFileSearch();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(
                            List<PermissionRequest> permissions, PermissionToken token) {
                        PermissionUtils.showPermissionDeniedToast(getContext(),
                                "Storage Permission was not granted.");
                        token.cancelPermissionRequest();
                    }
                }).check();
    }

    /**
     * This method opens the picker for choosing a file
     */
    private void performFileSearch() {
        // The intent comes from ChatMediaUtil, and its result is handled under
        // Constants.PICKFILE_RESULT_CODE in onActivityResult.
        Intent intent = ChatMediaUtil.getFileSearchIntent();
        startActivityForResult(intent, Constants.PICKFILE_RESULT_CODE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored entirely, leaving fileUri as it was set at
        // launch.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.CAMERA_REQUEST || requestCode == Constants.GALLERY_REQUEST) {
                if (Constants.GALLERY_REQUEST == requestCode) {
                    // Gallery picks replace fileUri with a copy made by
                    // CommonUtil.copySelectedMedia; camera captures keep the fileUri chosen at
                    // launch. Images get no size check.
                    fileUri = CommonUtil.copySelectedMedia(data.getData(), getActivity());
                }
                chatContentHandler.handleMediaContent(fileUri.toString(), ContentType.IMAGE);
            } else if (requestCode == Constants.GALLERY_REQUEST_VIDEO || requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
                if (Constants.GALLERY_REQUEST_VIDEO == requestCode) {
                    fileUri = CommonUtil.copySelectedMedia(data.getData(), getActivity());
                }
                // The whole video is read into memory to measure it. Example: 31,000,000 bytes is
                // over 30,000,000, so a toast is shown and nothing is sent.
                if (ChatMediaUtil.getBytesFromUri(fileUri, getContext()).length <= MAX_FILE_SIZE_FOR_VIDEOS) {
                    chatContentHandler.handleMediaContent(fileUri.toString(), ContentType.VIDEO);
                } else {
                    PermissionUtils.showPermissionDeniedToast(getContext(), "Video size is exceeding the maximum limit of 10MB.");
                }
            } else if (requestCode == Constants.PICKFILE_RESULT_CODE) {
                GALogger.i("FILE_DEBUG", "uristring: " + data.getDataString());
                // Documents are always copied first, and the file name used for the extension
                // check comes from that copy.
                fileUri = CommonUtil.copySelectedMedia(data.getData(), getActivity());
                String fileName = CommonUtil.getFileName(getContext(), fileUri);

                String fileExtension = ChatMediaUtil.getFileExtension(fileName);
                // The extension is compared ignoring case against the toString of DOC, DOCX, PDF,
                // XLS and XLSX, so "Pdf" passes. The empty branch means accepted, and any other
                // extension returns before the file is read.
                if (fileExtension.equalsIgnoreCase(ChatDocType.DOC.toString()) || fileExtension.equalsIgnoreCase(ChatDocType.DOCX.toString()) || fileExtension.equalsIgnoreCase(ChatDocType.PDF.toString()) || fileExtension.equalsIgnoreCase(ChatDocType.XLS.toString()) || fileExtension.equalsIgnoreCase(ChatDocType.XLSX.toString())) {

                } else {
                    PermissionUtils.showPermissionDeniedToast(getContext(), "Only PDF, DOC, DOCX file type are allowed to share.");
                    return;
                }
                // Example: 4,800,000 bytes is within 5,000,000 and is sent as DOC; 6,000,000 bytes
                // is rejected with a toast.
                byte[] documentData = ChatMediaUtil.getBytesFromUri(fileUri, getContext());
                if (documentData.length <= MAX_FILE_SIZE_FOR_DOCUMENTS) {
                    chatContentHandler.handleMediaContent(fileUri.toString(), ContentType.DOC);
                } else {
                    PermissionUtils.showPermissionDeniedToast(getContext(), "File size is exceeding the maximum limit of 3MB.");
                }
            }
        }
    }
}
