/*
 * Reads a JSON module list from the app's assets, registers a communicator for each listed module
 * with the shared CommunicationHandler, and records which modules expose a navigation key.
 * createModules must run first, because it rebuilds the static modules map that getBottomMenuItems
 * and getMoreMenuItems check to decide which menu entries appear. getConfigFromFile joins the
 * asset's lines and maps the text onto ModuleFileData. createModuleInterface picks a communicator
 * by module name. getHomeItemKey turns the user profile's default page into a navigation key and
 * falls back to the feed key.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

import android.content.Context;

import in.mpower.getactive.mapp.android.activity.ActivityCommunicator;
import in.mpower.getactive.mapp.android.badges.BadgesCommunicator;
import in.mpower.getactive.mapp.android.buddies.BuddyCommunicator;
import in.mpower.getactive.mapp.android.chat.ChatCommunicator;
import in.mpower.getactive.mapp.android.common.CommonCommunicator;
import in.mpower.getactive.mapp.android.common.MenuItem;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.EventsCommunicator;
import in.mpower.getactive.mapp.android.feed.FeedCommunicator;
import in.mpower.getactive.mapp.android.feed.TribeCommunicator;
import in.mpower.getactive.mapp.android.feed.ui.bookmark.BookmarkCommunicator;
import in.mpower.getactive.mapp.android.leaderboard.LeaderboardCommunicator;
import in.mpower.getactive.mapp.android.notification.NotificationCommunicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleConfigHandler {

    /**
     * Opened through the AssetManager, so it is read from the packaged app assets and not from
     * device storage.
     */
    private static final String CONFIG_FILENAME = "config.txt";

    /**
     * Value type for the entries of Module.navKeys; its fields are set once in the constructor and
     * are only read afterwards.
     */
    class NavKey {
        private int menuType;
        private String label;
        private String navKey;
        public NavKey(int menuType, String label, String navKey) {
            this.menuType = menuType;
            this.label = label;
            this.navKey = navKey;
        }

        public int getMenuType() {
            return menuType;
        }

        public String getLabel() {
            return label;
        }

        public String getNavKey() {
            return navKey;
        }
    }

    /**
     * One module entry of the config; no constructor or setters are shown, so its fields are
     * filled when JSONAdapter maps the config text onto ModuleFileData.
     */
    class Module {
        private String moduleName;
        private List<NavKey> navKeys;
        private List<String> exposedKeys;

        public String getModuleName() {
            return moduleName;
        }

        public List<String> getExposedKeys() {
            return exposedKeys;
        }
    }

    class ModuleFileData {
        List<Module> modules;

        public List<Module> getModules() {
            return modules;
        }
    }

    /**
     * Maps a module name to its first exposed key, kept only when that key starts with "NAV". It
     * is null until createModules runs, and the menu builders call containsKey on it, so they need
     * createModules to have run first.
     */
    static Map<String, String> modules;

    public static void createModules(Context context) {
        ModuleFileData moduleFileData = getConfigFromFile(context);
        // The map is replaced before the null check, so a failed load leaves an empty map rather
        // than the previous contents.
        modules = new HashMap<>();
        // getConfigFromFile returns null for a missing asset, an unreadable asset, text that fails
        // Assert.isValid and text that fails to parse, and each of these ends in this exception.
        if (moduleFileData == null) {
            throw new RuntimeException("No modules configured to run on this device");
        }
        // Modules are registered in file order; a later entry with the same name overwrites the
        // earlier one in modules.
        for (Module module : moduleFileData.getModules()) {
            createModuleInterface(module.getModuleName(), module.getExposedKeys());
        }
    }

    /**
     * I/O errors are printed and swallowed. If the open fails, sb stays null; if a read fails
     * partway, the partial text is still handed to the parser.
     */
    private static ModuleFileData getConfigFromFile(Context context) {
        BufferedReader reader = null;
        StringBuilder sb = null;
        try {
            // InputStreamReader uses the platform default charset, which is UTF-8 on Android;
            // readLine drops line terminators, so the lines are concatenated with no separator.
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(CONFIG_FILENAME)));
            String line;
            sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        ModuleFileData moduleFileData = null;
        try {
            // The text is parsed only when the asset was opened and its text passes
            // Assert.isValid; otherwise the result stays null.
            moduleFileData = (sb != null && Assert.isValid(sb.toString())) ? JSONAdapter.toObject(sb.toString(), ModuleFileData.class) : null;
        } catch (DataAdapterException e) {
            e.printStackTrace();
        }
        return moduleFileData;
    }

    private static void createModuleInterface(String moduleName, List<String> exposedKeys) {
        // Names are compared case-sensitively with equals, so "FEED" selects FeedCommunicator
        // while "Feed" matches no branch and yields null.
        CommunicationInterface communicationInterface = moduleName.equals("LEADERBOARD") ? new LeaderboardCommunicator() : moduleName.equals("NOTIFICATIONS") ?
                new NotificationCommunicator() : moduleName.equals("BADGES") ? new BadgesCommunicator() : moduleName.equals("BUDDIES") ? new BuddyCommunicator() :
                moduleName.equals("EVENTS") ? new EventsCommunicator() : moduleName.equals("ACTIVITY") ? new ActivityCommunicator() : moduleName.equals("COMMON") ?
                new CommonCommunicator() : moduleName.equals("MAIN_APP") ? new ApplicationCommunicator() : moduleName.equals("CHAT") ? new ChatCommunicator() :
                moduleName.equals("FEED") ? new FeedCommunicator() : moduleName.equals("TRIBE") ? new TribeCommunicator() : moduleName.equals("BOOKMARK") ? new BookmarkCommunicator() : null;
        CommunicationHandler.getInstance().registerCommunicationInterface(communicationInterface, moduleName, exposedKeys);
        // Only the first exposed key is checked. For example, FEED with ["NAV_FEED", ...] stores
        // FEED → "NAV_FEED", while a module whose first key lacks the prefix is registered for
        // communication but gets no menu entry.
        if(Assert.isNonEmpty(exposedKeys) && exposedKeys.get(0).startsWith("NAV"))
            modules.put(moduleName, exposedKeys.get(0));
    }

    /**
     * Entries come in a fixed order, and MENU is always last. For example, modules {LEADERBOARD,
     * FEED} gives FEED, LEADERBOARD, MENU. Only the map's keys matter here, because the nav keys
     * are written as literals.
     */
    public static List<MenuItem> getBottomMenuItems() {
        List<MenuItem> bottomMenuItems = new ArrayList<>();
        if(modules.containsKey("FEED"))
            bottomMenuItems.add(new MenuItem("FEED", R.mipmap.feed_icon, "NAV_FEED"));
        if(modules.containsKey("ACTIVITY"))
            bottomMenuItems.add(new MenuItem("ACTIVITY", R.mipmap.card_icon, "NAV_ACTIVITY"));
        if(modules.containsKey("EVENTS"))
            bottomMenuItems.add(new MenuItem("CHALLENGES", R.mipmap.challenge_icon, "NAV_EVENTS"));
        if(modules.containsKey("LEADERBOARD"))
            bottomMenuItems.add(new MenuItem("LEADERBOARD", R.mipmap.leaderboard_icon_new, "NAV_LEADERBOARD"));
        bottomMenuItems.add(new MenuItem("MENU", R.mipmap.menu_icon_new, "NAV_ACCOUNT"));
        return bottomMenuItems;
    }

    /**
     * PROFILE is always first and GET IN TOUCH always last. PROFILE opens NAV_ACCOUNT, the same
     * key as the bottom MENU item.
     */
    public static List<MenuItem> getMoreMenuItems() {
        List<MenuItem> moreMenuItems = new ArrayList<>();
        moreMenuItems.add(new MenuItem("PROFILE", R.drawable.menu_icon_profile,"NAV_ACCOUNT" ));
        if(modules.containsKey("BUDDIES"))
            moreMenuItems.add(new MenuItem("BUDDIES", R.drawable.menu_icon_buddies,"NAV_BUDDIES" ));
        if(modules.containsKey("BADGES"))
            moreMenuItems.add(new MenuItem("BADGES", R.drawable.menu_icon_badges,"NAV_BADGES" ));
        if(modules.containsKey("TRIBE"))
            moreMenuItems.add(new MenuItem("TRIBE", R.drawable.menu_icon_badges,"NAV_TRIBE" ));

        // DEVICE SETTINGS depends on the ACTIVITY module being present, not on a module of its
        // own.
        if(modules.containsKey("ACTIVITY"))
            moreMenuItems.add(new MenuItem("DEVICE SETTINGS", R.drawable.menu_icon_device,"NAV_DEVICE" ));
        moreMenuItems.add(new MenuItem("GET IN TOUCH", R.drawable.menu_icon_chat, "NAV_CHAT"));
        return moreMenuItems;
    }

    /**
     * Any page id other than the four listed, a missing profile, or missing page settings all fall
     * through to "NAV_FEED".
     */
    static String getHomeItemKey() {
        UserProfile profile = ProfileDataManager.getInstance().getData(null);
        if(profile != null && profile.getDefaultPageSettings() != null) {
            switch(profile.getDefaultPageSettings().getPageId()) {
                case "EVENTS" :
                    return "NAV_EVENTS";
                case "FEED" :
                    return "NAV_FEED";
                case "LEADERBOARD" :
                    return "NAV_LEADERBOARD";
                case "ACTIVITY" :
                    return "NAV_ACTIVITY";
            }
        }
        return "NAV_FEED";
    }
}
