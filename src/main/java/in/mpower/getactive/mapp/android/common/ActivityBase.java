/*
 * Wraps every subclass screen in a shared layout that holds a bottom navigation bar plus chat and
 * notification icons, built from menu items that CommunicationHandler supplies. Both
 * setContentView overloads inflate that layout, put the subclass content into its mainContent
 * frame, install it, and then call setupNavView to fill the bar and keep the badge views. Each
 * resume registers for unseen-count broadcasts until the next pause, hides the chat badge, and
 * refreshes the notification badge and the icon of the current item. setSelectedMenuItem finds bar
 * items by the ids setupNavView assigned, so content must be set before the first resume.
 * Subclasses name their own screen through getMenuKey.
 */
package in.mpower.getactive.mapp.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;


public abstract class ActivityBase extends AbstractBaseActivity {

    private static final String LOG_TAG = ActivityBase.class.getSimpleName();
    /**
     * Holds one child per menu item, with ids 0, 1, 2 and so on in list order.
     */
    private LinearLayout bottomMenu;

    /**
     * Walked again by setSelectedMenuItem in the same order, so a position here matches a child id
     * in bottomMenu.
     */
    private ArrayList<MenuItem> menuArray;

    /**
     * Stays null until setupNavView runs, which is why setUnseenMessages checks it.
     */
    private TextView chatUnseenTotal;

    private TextView tvNotification;

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Inflating with no parent makes the shell the root view that goes to
        // super.setContentView.
        RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.bottom_nav_activity_base, null);
        FrameLayout layout = (FrameLayout) view.findViewById(R.id.mainContent);
        // With attachToRoot set to true, the subclass layout is added straight into the content
        // frame.
        getLayoutInflater().inflate(layoutResID, layout, true);
        super.setContentView(view);
        // Runs after super.setContentView because setupNavView looks up chatIconArea through the
        // activity, which needs the view installed.
        setupNavView(view);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void setContentView(View view) {
        FrameLayout frameLayout;
        RelativeLayout relativeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.bottom_nav_activity_base, null);
        frameLayout = (FrameLayout) relativeLayout.findViewById(R.id.mainContent);
        frameLayout.addView(view);
        super.setContentView(relativeLayout);
        setupNavView(relativeLayout);
    }

    protected void setupNavView(View parentView) {
        this.bottomMenu = (LinearLayout) parentView.findViewById(R.id.navigation);
        // The cast expects an ArrayList of MenuItem for this key; a null result would throw in the
        // loop below.
        menuArray = (ArrayList<MenuItem>) CommunicationHandler.getInstance().fetchData("CREATE_BOTTOM_MENU");
        ActivityBase activity = ActivityBase.this;
        int i = 0;
        int count = i;
        for (final MenuItem item : menuArray) {
            final View menu = getLayoutInflater().inflate(R.layout.bottom_menu_item, bottomMenu, false);
            // The position doubles as tag and view id, so the third item gets id 2, which
            // setSelectedMenuItem later passes to findViewById.
            menu.setTag(count);
            menu.setId(count);
            count++;
            menu.setOnClickListener(v -> {
                // Tapping the item for the screen already showing does nothing, so the screen does
                // not open itself again.
                if (getMenuKey().equals(item.getNavKey())) {
                    return;
                }
                CommunicationHandler.getInstance().navigate(item.getNavKey(), null, activity);
            });
            TextView textView = (TextView) menu.findViewById(R.id.menuTitle);
            textView.setText(item.getTitle());
            ImageView imageView = (ImageView) menu.findViewById(R.id.menuIcon);
            imageView.setImageResource(item.getIcon());

            bottomMenu.addView(menu);

        }



        // The activity lookup works here because super.setContentView has already installed the
        // shell.
        findViewById(R.id.chatIconArea).setOnClickListener(v -> {
            CommunicationHandler.getInstance().navigate("NAV_CHAT_BE", null, activity);
        });
        findViewById(R.id.notificationIconArea).setOnClickListener(view -> CommunicationHandler.getInstance().navigate("NAV_NOTIFICATIONS", null, activity));
        chatUnseenTotal = (TextView) parentView.findViewById(R.id.chatUnseen);
        tvNotification = (TextView) parentView.findViewById(R.id.notificationUnseen);
        // Fonts are applied after all items are added, so every inflated item gets the Cabin font.
        AndroidUtils.changeFontsWithTags(this, bottomMenu, AndroidUtils.Font.CABIN);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This registration is paired with the unregister in onPause, so badge broadcasts are
        // handled only while the screen is in the foreground.
        registerReceiver(unseenMessageReceiver, new IntentFilter("ACTION_UNSEEN_UPDATED"));
        setUnseenMessages();
        setSelectedMenuItem();
    }

    /**
     * Re-runs setUnseenMessages on each ACTION_UNSEEN_UPDATED broadcast while registered.
     */
    private BroadcastReceiver unseenMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setUnseenMessages();
        }
    };

    /**
     * Refreshes the connection dot through toggleConnState whenever it receives a broadcast.
     */
    private BroadcastReceiver chatConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            toggleConnState();
        }
    };

    /**
     * Inflates the given header into llHeaderView and shows it; each call appends one more header.
     */
    protected void setUpTopHeader(int headerLayout) {
        ViewGroup view = (ViewGroup) getLayoutInflater().inflate(headerLayout, null);
        LinearLayout llView = (LinearLayout) findViewById(R.id.llHeaderView);
        llView.addView(view);
        llView.setVisibility(View.VISIBLE);
    }

    protected void setUpTopHeader(int headerLayout, boolean isChatVisible) {
        ViewGroup view = (ViewGroup) getLayoutInflater().inflate(headerLayout, null);

        LinearLayout llView = (LinearLayout) findViewById(R.id.llHeaderView);
        if (isChatVisible) {
            // When the chat icon is shown, the header fills the width and llHeaderView is laid out
            // to the left of chatIconArea so the two do not overlap; the cast expects llHeaderView
            // to sit in a RelativeLayout.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) llView.getLayoutParams();
            relativeParams.addRule(RelativeLayout.LEFT_OF, R.id.chatIconArea);
            llView.setLayoutParams(relativeParams);
        }
        llView.addView(view);
        llView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the nav key of the current screen, compared with each MenuItem nav key to mark the
     * current item and to ignore taps on it.
     */
    protected abstract String getMenuKey();

    /**
     * Only stops the chat badge animation and hides the badge; it stays hidden after every call.
     */
    private void setUnseenMessages() {
        if (chatUnseenTotal != null) {
            chatUnseenTotal.clearAnimation();
            chatUnseenTotal.setVisibility(View.GONE);
        }

    }

    /**
     * Hides every item title, and for the item matching getMenuKey refreshes the notification
     * badge and sets a key-specific icon.
     */
    protected void setSelectedMenuItem() {
        int count = 0;
        for (final MenuItem item : menuArray) {
            // findViewById(count) depends on the ids set in setupNavView, so both loops must walk
            // menuArray in the same order.
            TextView page = (TextView) bottomMenu.findViewById(count).findViewById(R.id.menuTitle);
            page.setVisibility(View.GONE);
            ImageView imageView = (ImageView) bottomMenu.findViewById(count).findViewById(R.id.menuIcon);
            count++;

            if (item.getNavKey().equals(getMenuKey())) {
                // The value is unboxed, so fetchData must return a non-null Integer for this key.
                int unreadCount = (Integer) CommunicationHandler.getInstance().fetchData("NOTIFICATION_UNREAD_COUNT");
                // A count of 3 shows "3" and bounces the badge from 70% to full size over 500 ms;
                // zero or less hides it but keeps its space.
                if (unreadCount > 0) {
                    tvNotification.setText(String.valueOf(unreadCount));
                    tvNotification.setVisibility(View.VISIBLE);
                    ScaleAnimation scale = new ScaleAnimation(0.7f, 1f, 0.7f, 1f);
                    scale.setDuration(500);
                    scale.setInterpolator(new BounceInterpolator());
                    tvNotification.startAnimation(scale);
                }
                else{
                    tvNotification.setVisibility(View.INVISIBLE);
                }
                // The keys compare without regard to case here, unlike the exact match above;
                // NAV_NOTIFICATIONS and keys not listed keep the icon from setupNavView.
                if (getMenuKey().equalsIgnoreCase("NAV_ACTIVITY")) {
                    imageView.setImageResource(R.drawable.card_icon);
                } else if (getMenuKey().equalsIgnoreCase("NAV_EVENTS")) {
                    imageView.setImageResource(R.drawable.challenge_icon_new);
                } else if (getMenuKey().equalsIgnoreCase("NAV_FEED")) {
                    imageView.setImageResource(R.drawable.feed_icon);
                } else if (getMenuKey().equalsIgnoreCase("NAV_LEADERBOARD")) {
                    imageView.setImageResource(R.drawable.leaderboard_icon_new);
                } else if (getMenuKey().equalsIgnoreCase("NAV_NOTIFICATIONS")) {

                } else if (getMenuKey().equalsIgnoreCase("NAV_ACCOUNT")) {
                    imageView.setImageResource(R.drawable.menu_icon_new);
                }

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 and 0 turns off the transition animation when the screen is left.
        unregisterReceiver(unseenMessageReceiver);
        overridePendingTransition(0, 0);
    }

    private void toggleConnState() {
        TextView connState = (TextView) findViewById(R.id.connectionState);
        // The result is unboxed as a Boolean: true shows a green dot and false a yellow one.
        if ((Boolean) CommunicationHandler.getInstance().fetchData("CHAT_CONN_STATE")) {
            connState.setBackgroundResource(R.drawable.g2_circle_green);
        } else {
            connState.setBackgroundResource(R.drawable.g2_circle_yellow);
        }
        connState.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
