package in.mpower.getactive.mapp.android.chat.newChat.chats;

import android.app.NotificationManager;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.chat.R;
import in.mpower.getactive.mapp.android.chat.newChat.constants.ChatConstants;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ChatType;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ContentType;
import in.mpower.getactive.mapp.android.chat.newChat.models.Conversation;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.chat.ui.ChatRecyclerView;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatsFragment extends Fragment implements ChatContentHandler {

    //Fetch more message when first fully visible item reached the this threshold whilst scrolling.
    private static final int FETCH_MESSAGE_THRESHOLD = ChatConstants.NO_OF_MESSAGES_TO_FETCH.intValue() / 2;

    private ChatViewModel chatViewModel;
    // View to check the loader state
    private ProgressBar loadingPb;
    private TextView loadingMessageTv;
    private ChatRecyclerView chatContainerRv;
    private ImageView anonymousChatBackgroundIv;
    private ChatAdapter chatAdapter;
    // List to store current conversation messages in a single collection
    private List<Message> messages;
    private ConversationMeta selectedConversation;
    //Boolean to track ongoing msg fetch request.
    private boolean isAlreadyFetchingMessages;

    public ChatsFragment() {
        this.isAlreadyFetchingMessages = false;
    }

    public static ChatsFragment getInstance() {
        return new ChatsFragment();
    }

    public void setConversation(@NonNull ConversationMeta conversationMeta) {
        this.selectedConversation = conversationMeta;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreates gets no setConversation call; it reads back the
        // conversation saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            selectedConversation = (ConversationMeta) savedInstanceState.getSerializable("selectedConversation");
        }
        initializeViewModel();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectedConversation", selectedConversation);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_chat, container, false);
        initializeViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        chatViewModel.getNoMessagesLiveData().removeObservers(this);
        chatViewModel.getListOfMessagesLiveData().removeObservers(this);
        chatViewModel.getEmptyMessageContentLiveData().removeObservers(this);
        chatViewModel.getNewMessageLiveData().removeObservers(this);
        chatViewModel.getMoreMessagesLiveData().removeObservers(this);
        chatViewModel.getDismissExistingNotificationLiveData().removeObservers(this);
    }

    // Method to initialize the views after on create view is called
    private void initializeViews(@NonNull View rootView) {
        chatContainerRv = rootView.findViewById(R.id.chat_container_rv);
        loadingPb = rootView.findViewById(R.id.loading_pb);
        loadingMessageTv = rootView.findViewById(R.id.loading_message_tv);
        anonymousChatBackgroundIv = rootView.findViewById(R.id.anonymous_chat_background_iv);
        // Set adapter and layout manager to the recycler view
        chatContainerRv.setAdapter(chatAdapter);
        LinearLayoutManager chatContainerRvLayoutManager = new LinearLayoutManager(getContext());
        //Default scroll from bottom.
        chatContainerRvLayoutManager.setStackFromEnd(true);
        chatContainerRv.setLayoutManager(chatContainerRvLayoutManager);
        chatContainerRv.setItemAnimator(null);

        //Add scroll listeners to recycler view for fetching more messages.
        chatContainerRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // Using MSG_COUNT/2 as threshold value around to check fetch the more message
                if (!isAlreadyFetchingMessages &&
                        FETCH_MESSAGE_THRESHOLD >= chatContainerRv.getLastPosition()
                        && messages != null
                        && !messages.isEmpty()) {
                    //Obtain the oldest loaded msg object.
                    final Message message = messages.get(0);

                    //Assign as in progress.
                    isAlreadyFetchingMessages = true;

                    chatViewModel.fetchMoreMessages(selectedConversation.getHeader().getConversationId(),
                            message.getHeader().getMessageId(), message.getOrderingValue());
                }
            }
        });

        hideLoaderAndLoadDataIfExist();

        // Make sure there is one observer per view per lifecycle
        // Observe via lambda expression for boolean
        subscribeLiveData();

        showAnonymousChatBackgroundIfCurrentChatTypeOfA2E();
    }

    private void initializeViewModel() {
        chatViewModel = ViewModelProviders.of(this).get(ChatViewModel.class);
        chatAdapter = new ChatAdapter(
                chatViewModel,
                ChatType.GROUP.equals(selectedConversation.getHeader().getType()),
                selectedConversation.getHeader().getParticipantsMap()
        );

        Conversation.Header header = selectedConversation.getHeader();
        chatViewModel.loadMessagesIfConversationExists(header.getConversationId(), header.isConvAvailable());
    }

    private void subscribeLiveData() {
        chatViewModel.getNoMessagesLiveData().observe(this, noMessages -> {
            if (noMessages != null && noMessages) {
                hideLoaderAndLoadingMessage();
                initializeMessagesIfRequired();
            }
        });

        chatViewModel.getListOfMessagesLiveData().observe(this, listOfMessages -> {
            // Hide loader first if messages are coming from the database
            hideLoaderAndLoadingMessage();
            if (listOfMessages != null) {
                initializeMessagesIfRequired();
                // If user has reopened the chat incremental messages should be added not appended with existing
                if (Assert.isNonEmpty(messages)) {
                    messages.clear();
                }
                // Add all the messages to the messages of current chat
                messages.addAll(listOfMessages);
                // Update the adapter to load new messages
                // Send false if all the messages were loaded and moved to list of messages
                chatAdapter.setData(listOfMessages, false);
            }
        });

        chatViewModel.getEmptyMessageContentLiveData().observe(this, emptyMessageContent -> {
            if (emptyMessageContent != null && emptyMessageContent) {
                Toast.makeText(getContext(), "Please enter a message", Toast.LENGTH_SHORT).show();
            }
        });

        chatViewModel.getNewMessageLiveData().observe(this, newMessage -> {
            // Dispatching notifyDataSetChanged will allow the data count to change if adapter set a new message data
            if (newMessage != null && chatAdapter.setNewMessage(newMessage)) {
                // Add the new message to the message that needs to be stored
                messages.add(newMessage);
            }
        });


        chatViewModel.getMoreMessagesLiveData().observe(this, listOfMoreMessages -> {
            if (listOfMoreMessages != null) {
                // Add the inc. messages to the list of former messages so that their index can be found while rendering the delivered receipts
                messages.addAll(0, listOfMoreMessages);

                // adjustCount by listOfMoreMessages.size() while adding messages on the top so that there is no jerk while scrolling up
                // Send true if more messages were loaded from server and added in the list of messages
                chatAdapter.setData(listOfMoreMessages, true);

                isAlreadyFetchingMessages = false;
            }
        });

        chatViewModel.getDismissExistingNotificationLiveData().observe(this, dismissExistingNotification -> {
            if (dismissExistingNotification != null) {
                NotificationManager notificationManager =
                        (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(selectedConversation.getHeader().getConversationId().hashCode());
                }
            }
        });
    }

    private void hideLoaderAndLoadingMessage() {
        loadingPb.setVisibility(View.GONE);
        loadingMessageTv.setVisibility(View.GONE);
    }


    @Override
    public void handleText(@NonNull String messageText) {
        chatViewModel.handleTextSendOperation(messageText, selectedConversation);
    }

    @Override
    public void handleMediaContent(@NonNull String mediaUrl, @NonNull ContentType contentType) {
        chatViewModel.handleMediaSendOperation(mediaUrl, contentType, selectedConversation, getActivity());
    }

    @Override
    public void handleLink(@NonNull String messageText, @NonNull Map<String, String> linkPreviewData) {
        chatViewModel.handleLinkSendOperation(messageText, linkPreviewData, selectedConversation, getActivity());
    }


    private void initializeMessagesIfRequired() {
        if (messages == null) {
            messages = new ArrayList<>();
        }
    }

    // Method that hides the loading progress and loads the available data if conversation was restored

    private void hideLoaderAndLoadDataIfExist() {
        if (messages != null) {
            hideLoaderAndLoadingMessage();
            // Send false if loading data all the messages were loaded so data count can remain the same
            chatAdapter.setData(messages, false);
        }
    }

    private void showAnonymousChatBackgroundIfCurrentChatTypeOfA2E() {
        if (ChatType.ATE.equals(selectedConversation.getHeader().getType())) {
            anonymousChatBackgroundIv.setVisibility(View.VISIBLE);
        }
    }
}
