package in.mpower.getactive.mapp.android.leaderboard.data;

/**
 * One row of a pinned list: its entry (null for a row not loaded yet) and position. The user's
 * own row is flagged pinned; containsOnClickListener tells whether the row is shown in the pinned
 * header, which handles the click itself.
 */
public class PinnedListViewItem<T> {
    private final T entry;
    private final int index;
    private boolean pinnedView = false;
    private boolean hasOnClickListener = false;

    public PinnedListViewItem(T entry, int index) {
        this.entry = entry;
        this.index = index;
    }

    public T getEntry() {
        return entry;
    }

    public int getIndex() {
        return index;
    }

    public boolean isPinnedView() {
        return pinnedView;
    }

    public void setPinnedView(boolean pinnedView) {
        this.pinnedView = pinnedView;
    }

    public boolean containsOnClickListener() {
        return hasOnClickListener;
    }

    public void containsOnClickListener(boolean hasOnClickListener) {
        this.hasOnClickListener = hasOnClickListener;
    }
}
