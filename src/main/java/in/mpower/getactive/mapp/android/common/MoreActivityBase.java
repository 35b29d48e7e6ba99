/*
 * Builds "More" screens on top of ActivityBase: the subclass content goes into activity_menu
 * beside a left menu built from CREATE_MORE_MENU items, and that layout is then wrapped in
 * ActivityBase's bottom navigation. getMenuKey is fixed to NAV_ACCOUNT, so the bottom bar marks
 * that item. Subclasses supply getLeftMenukey, and the matching left item is recolored on each
 * resume.
 */
package in.mpower.getactive.mapp.android.common;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import java.util.ArrayList;

public abstract class MoreActivityBase extends ActivityBase {

    /**
     * Holds one child per item, with ids 0, 1, 2 and so on in list order.
     */
    private LinearLayout leftMenu;

    /**
     * A separate list from ActivityBase's private menuArray.
     */
    private ArrayList<MenuItem> menuArray;

    private ArrayAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_menu, null);
        FrameLayout layout = (FrameLayout) view.findViewById(R.id.contentView);
        getLayoutInflater().inflate(layoutResID, layout, true);
        // super.setContentView(View) places this layout inside the bottom navigation shell and
        // builds the bottom bar before the left menu is filled.
        super.setContentView(view);
        leftMenu = (LinearLayout) view.findViewById(R.id.moreMenuItems);
        // The cast expects an ArrayList of MenuItem; a null result would throw in the loop.
        menuArray = (ArrayList<MenuItem>) CommunicationHandler.getInstance().fetchData("CREATE_MORE_MENU");
        int count = 0;
        for (final MenuItem item : menuArray) {
            final View menu = getLayoutInflater().inflate(R.layout.left_menu_item, leftMenu, false);
            // The position is used as tag and id for setLeftMenuItem; lookups are scoped to
            // leftMenu, so the bottom bar's matching ids do not clash.
            menu.setTag(count);
            menu.setId(count);
            count++;
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the left item for the current screen does nothing.
                    if (getLeftMenukey().equals(item.getNavKey())) {
                        return;
                    }
                    CommunicationHandler.getInstance().navigate(item.getNavKey(), null, MoreActivityBase.this);
                }
            });
            TextView textView = (TextView) menu.findViewById(R.id.menuTitle);
            textView.setText(item.getTitle());
            ImageView iconView = (ImageView) menu.findViewById(R.id.menuIcon);
            iconView.setImageResource(item.getIcon());

            leftMenu.addView(menu);
        }
        AndroidUtils.changeFontsWithTags(this, leftMenu, AndroidUtils.Font.CABIN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after ActivityBase has refreshed the bottom bar for this resume.
        setLeftMenuItem();
    }

    private void setLeftMenuItem() {
        String menuKey = getLeftMenukey();
        int count = 0;
        for (final MenuItem item : menuArray) {
            // The post-increment looks up id 0 first; the cast expects left_menu_item to have a
            // LinearLayout root.
            LinearLayout menu = (LinearLayout) leftMenu.findViewById(count++);
            if (item.getNavKey().equals(menuKey)) {
                // If getLeftMenukey matches the second item, child 1 gets g2_login_bg and every
                // other child gets g2_orange.
                menu.setBackgroundColor(ContextCompat.getColor(this, R.color.g2_login_bg));
            } else {
                menu.setBackgroundColor(ContextCompat.getColor(this, R.color.g2_orange));
            }
        }
    }

    private int getMenuItem() {
        return 0;
    }

    protected abstract String getLeftMenukey();

    /**
     * These screens do nothing on a data refresh.
     */
    @Override
    protected void handleDataRefresh() {

    }

    /**
     * Fixing the key to NAV_ACCOUNT also means that tapping NAV_ACCOUNT in the bottom bar does
     * nothing from these screens.
     */
    @Override
    protected String getMenuKey() {
        return "NAV_ACCOUNT";
    }
}
