/*
 * Shows the user's chat conversations. In onCreate it gets a ConversationsViewModel, makes it the
 * adapter's selection listener, hands it a delegator and asks it for existing CHAT conversations.
 * The view model's live data then drives the screen: a non-empty list hides the loader and fills
 * the adapter, and an empty list hides the loader and shows the no-data text. The observer touches
 * views that are inflated only in onCreateView. This works because LiveData delivers to its owner
 * only once it is started, which comes after its views exist.
 */
package in.mpower.getactive.mapp.android.chat.newChat.conversation;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.chat.R;
import in.mpower.getactive.mapp.android.chat.newChat.ChatActivityViewModel;
import in.mpower.getactive.mapp.android.common.enums.FeatureType;

import java.util.ArrayList;
import java.util.List;

public class ConversationsFragment extends Fragment {

    /**
     * Static because the fragment is built with its no-arg constructor. Every instance uses the
     * delegator from the most recent getInstance call, which is always the host's
     * ChatActivityViewModel; a fragment recreated in a new process takes that view model again.
     */
    private static ConversationDelegator conversationDelegator;

    private ImageView backIv, searchIv, notificationIv;
    private ProgressBar conversationLoaderPb;
    private TextView conversationLoadingMessageTv, noChatDataTv;
    private Toolbar toolbar;
    private RecyclerView conversationsRv;

    /**
     * Created in the constructor rather than with the view, so a recreated RecyclerView gets the
     * same adapter and keeps its items.
     */
    private ConversationsAdapter conversationsAdapter;
    private ConversationsViewModel conversationsViewModel;

    /**
     * Grows by addAll with each non-empty delivery and is never replaced; only its emptiness is
     * read, to choose what a new view shows.
     */
    private List<Object> conversations;
    /**
     * Set once an empty list arrives. While conversations is still empty, this flag makes a
     * rebuilt view show the no-data text instead of the loader.
     */
    private boolean emptyConversationListReceived;

    /**
     * Stores the delegator in the static field before constructing, so initializeViewModel finds
     * it and skips the fallback.
     */
    public static ConversationsFragment getInstance(@NonNull ConversationDelegator conversationDelegator) {
        ConversationsFragment.conversationDelegator = conversationDelegator;
        return new ConversationsFragment();
    }

    public ConversationsFragment() {
        conversationsAdapter = new ConversationsAdapter();
        conversations = new ArrayList<>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done in onCreate, so it runs once per fragment instance and not again each time the view
        // is rebuilt.
        initializeViewModel();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentLayout = inflater.inflate(R.layout.layout_conversations, container, false);
        initializeViews(parentLayout);
        showLoaderAndLoadingMessageIfDataIsNotAvailableAlready();
        setUpActionBar();
        return parentLayout;
    }

    private void initializeViews(@NonNull View parentLayout) {
        backIv = parentLayout.findViewById(R.id.back_iv);
        searchIv = parentLayout.findViewById(R.id.search_iv);
        notificationIv = parentLayout.findViewById(R.id.notification_iv);
        conversationLoaderPb = parentLayout.findViewById(R.id.loading_pb);
        conversationLoadingMessageTv = parentLayout.findViewById(R.id.loading_message_tv);
        noChatDataTv = parentLayout.findViewById(R.id.no_chat_data_tv);
        toolbar = parentLayout.findViewById(R.id.toolbar);
        conversationsRv = parentLayout.findViewById(R.id.conversations_rv);

        conversationsRv.setAdapter(conversationsAdapter);
        conversationsRv.setLayoutManager(new LinearLayoutManager(getContext()));

        // Back arrow routes through the activity's own back handling.
        backIv.setOnClickListener(v -> getActivity().onBackPressed());
    }

    private void setUpActionBar() {
        // The host must be an AppCompatActivity for this cast to succeed.
        AppCompatActivity compatActivity = (AppCompatActivity)getActivity();
        compatActivity.setSupportActionBar(toolbar);
    }

    private void initializeViewModel() {
        // Scoped to this fragment, so the same view model and its data survive configuration
        // changes.
        conversationsViewModel = ViewModelProviders.of(this).get(ConversationsViewModel.class);
        conversationsAdapter.setConversationSelectionListener(conversationsViewModel);
        // Fallback when no delegator was set through getInstance: use the activity-scoped
        // ChatActivityViewModel, which the assignment shows is a ConversationDelegator.
        if (null == conversationDelegator) {
            conversationDelegator = ViewModelProviders.of(getActivity()).get(ChatActivityViewModel.class);
        }
        conversationsViewModel.setConversationDelegator(conversationDelegator);
        // Null deliveries are ignored. A list of three hides the loader, adds three items to
        // conversations and passes the list to the adapter.
        conversationsViewModel.getConversationListLiveData().observe(this, (conversationList) -> {
            if (null != conversationList && !conversationList.isEmpty()) {
                hideLoaderAndLoadingMessage();
                conversations.addAll(conversationList);
                conversationsAdapter.setData(conversationList);
            }
            else if (null != conversationList && 0 == conversationList.size()) {
                emptyConversationListReceived = true;
                hideLoaderAndLoadingMessage();
                noChatDataTv.setVisibility(View.VISIBLE);
            }
        });
        // Requested after the observer is registered, so the result reaches it.
        conversationsViewModel.getExistingConversationList(FeatureType.CHAT);
    }

    private void hideLoaderAndLoadingMessage() {
        conversationLoaderPb.setVisibility(View.GONE);
        conversationLoadingMessageTv.setVisibility(View.GONE);
    }

    /**
     * Picks one of three states for a fresh view. With no data and no empty result yet, the loader
     * shows. After an empty result, the no-data text shows. Once data has arrived, nothing
     * changes, because the retained adapter already holds the items.
     */
    private void showLoaderAndLoadingMessageIfDataIsNotAvailableAlready() {
        if (conversations.isEmpty() && !emptyConversationListReceived) {
            conversationLoaderPb.setVisibility(View.VISIBLE);
            conversationLoadingMessageTv.setVisibility(View.VISIBLE);
        }
        else if (conversations.isEmpty()) {
            noChatDataTv.setVisibility(View.VISIBLE);
        }
    }
}
