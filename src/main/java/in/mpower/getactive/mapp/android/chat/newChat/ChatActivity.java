/*
 * Hosts the chat screens in one activity: it reads the launch intent and decides whether to show
 * the conversation list, a single chat, or a chat stacked over the list, swapping fragments in
 * R.id.container. A ChatActivityViewModel, created in onCreate before any intent is handled,
 * carries the conversation picked in the list back to the activity through LiveData. The same view
 * model relays start, stop and destroy to ChatManager's online, offline and cleanup calls. The
 * isNewIntent flag links onNewIntent to handleIntent, so a notification arriving while the
 * activity already exists is added to the back stack.
 */
package in.mpower.getactive.mapp.android.chat.newChat;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import in.mpower.getactive.mapp.android.GaAnalytics;
import in.mpower.getactive.mapp.android.chat.R;
import in.mpower.getactive.mapp.android.chat.newChat.chatEngine.ChatManager;
import in.mpower.getactive.mapp.android.chat.newChat.chats.ChatContainerFragment;
import in.mpower.getactive.mapp.android.chat.newChat.conversation.ConversationsFragment;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ChatType;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;
import in.mpower.getactive.mapp.android.common.ActivityUtils;
import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.api.AppAnalyticEventBuilder;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.ContentEventType;
import in.mpower.getactive.mapp.android.common.enums.FeatureType;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import java.util.Map;

@GaAnalytics(feature = AppFeature.CHAT)
public class ChatActivity extends AppCompatActivity {

    /**
     * Value of the "source" extra from the last handled intent; it is null when the intent had
     * none, which selects the non-notification path.
     */
    private String source = "";

    /**
     * Set by onNewIntent and cleared after a notification chat is shown. Only a notification
     * delivered to an already running activity pushes that chat onto the back stack through the
     * last branch of handleIntent.
     */
    private boolean isNewIntent = false;

    private ChatActivityViewModel chatActivityViewModel;

    @Override
    protected void onStop() {
        super.onStop();
        // Each stop marks chat offline and each start marks it online, so presence follows whether
        // the screen is visible.
        chatActivityViewModel.goOffline();
    }

    @Override
    protected void onStart() {
        super.onStart();
        chatActivityViewModel.goOnline();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Offline is set again here before the chat data is cleared on final teardown.
        chatActivityViewModel.goOffline();
        GALogger.info("CHATDATAHANDLER","ChatActivity => onDestroy()");
        chatActivityViewModel.clearDataOnExit();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * App Event publish for Chat
         */
        AnalyticApi.publishEvent(AppAnalyticEventBuilder.builder().withEventType(ContentEventType.OPEN).withName("chat_open"), ChatActivity.class);
        setContentView(R.layout.activity_chat_new);
        // Must run before handleIntent, since showConversations hands the view model to the list
        // fragment, and every lifecycle callback calls it.
        initializeViewModel();
        GALogger.info("CHATDATAHANDLER","ChatActivity => onCreate()");
        // Runs the same ChatManager cleanup that onDestroy reaches through the view model.
        ChatManager.clearChatDataOnLogout();
        // On recreation the fragment manager restores the shown fragments itself, so the intent is
        // handled only on first creation; handling it again would stack a second copy.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The flag must be set before handleIntent, which reads it in the notification branch.
        isNewIntent = true;
        handleIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // When a screen was pushed over another, the fragment in chat_container_fl is removed and
        // the back stack popped, returning to the screen below.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .remove(fragmentManager.findFragmentById(R.id.chat_container_fl))
                    .commit();
            fragmentManager.popBackStack();

        } else if (isTaskRoot()) {
            // As the root of its task, pressing back would leave the app, so the home screen is
            // opened through CommunicationHandler before finishing.
            CommunicationHandler.getInstance().navigate("NAV_HOME", null, this);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void handleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }

        // A source other than "notification" is read here but leads to no fragment change.
        this.source = intent.getStringExtra("source");

        if (this.source != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && this.source != null && this.source.equals("notification")) {
                ConversationMeta conversationMeta = (ConversationMeta) bundle.getSerializable("selectedConversation");
                if (conversationMeta != null) {
                    // Three cases: with a chat already on the back stack it is popped and the new
                    // one pushed; a conversation owned by the CHAT feature opens the list with the
                    // chat over it; any other owner shows only the chat, back-stacked only when
                    // delivered by onNewIntent.
                    if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                        getSupportFragmentManager().popBackStack();
                        showChat(conversationMeta, true);
                    } else if (FeatureType.CHAT.equals(conversationMeta.getHeader().getOwner())) {
                        showOnChatNotification(conversationMeta);
                    } else {
                        showChat(conversationMeta, isNewIntent);
                        isNewIntent = false;
                    }
                }
            }
        } else {
            // Without a source, a passed conversation opens directly as the root screen with no
            // back-stack entry; otherwise the list is shown.
            ConversationMeta conversation = (ConversationMeta) intent.getSerializableExtra("extra_conversation");

            if (conversation != null) {
                showChat(conversation, false);
            } else {
                showConversations();
            }
        }
    }

    private void showConversations() {
        showFragment(ConversationsFragment.getInstance(chatActivityViewModel), false);
    }

    private void showChat(@NonNull ConversationMeta conversationMeta, boolean addToBackStack) {
        showFragment(ChatContainerFragment.getInstance(conversationMeta), addToBackStack);
    }

    private void showChat(@NonNull Map<ChatType, ConversationMeta> conversations) {
        showFragment(ChatContainerFragment.getInstance(conversations), true);
    }

    /**
     * Every screen goes into R.id.container; addToBackStack decides whether back returns to the
     * previous one.
     */
    private void showFragment(@NonNull Fragment fragment, boolean addToBackStack) {
        ActivityUtils.replaceFragmentInActivity(
                getSupportFragmentManager(),
                fragment,
                R.id.container,
                addToBackStack
        );
    }

    private void showOnChatNotification(@NonNull ConversationMeta conversationMeta) {
        // Order matters: the list is placed first without a back-stack entry, then the chat on top
        // with one, so back lands on the list.
        showConversations();
        showChat(conversationMeta, true);
    }

    private void initializeViewModel() {
        // Observers are bound to this activity's lifecycle, so selections arriving while stopped
        // are delivered on restart. A shown selection is cleared, so an activity recreated with
        // this ViewModel does not stack the same chat again. Null values are ignored.
        chatActivityViewModel = ViewModelProviders.of(this).get(ChatActivityViewModel.class);
        chatActivityViewModel.getNonExpertConversationSelectedLiveData()
                .observe(this, conversationMeta -> {
                    if (conversationMeta != null) {
                        showChat(conversationMeta, true);
                        chatActivityViewModel.clearConversationSelection();
                    }
                });

        // An expert pick is a map keyed by ChatType, shown together in one ChatContainerFragment
        // pushed on the back stack.
        chatActivityViewModel.getExpertConversationSelectedLiveData()
                .observe(this, conversations -> {
                    if (conversations != null) {
                        showChat(conversations);
                        chatActivityViewModel.clearConversationSelection();
                    }
                });
    }

}
