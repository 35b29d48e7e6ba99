package in.mpower.getactive.mapp.android.common;

/**
 * One entry of the bottom or more menu: its label, icon resource and the navigation key it opens.
 */
public class MenuItem {
    private final String title;
    private final int icon;
    private final String navKey;

    public MenuItem(String title, int icon, String navKey) {
        this.title = title;
        this.icon = icon;
        this.navKey = navKey;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getNavKey() {
        return navKey;
    }
}
