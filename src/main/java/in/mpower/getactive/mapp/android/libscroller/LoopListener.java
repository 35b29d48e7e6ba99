package in.mpower.getactive.mapp.android.libscroller;

/**
 * Receives the item index that LoopRunnable reads from LoopView.getSelectItem.
 */
public interface LoopListener {

    void onItemSelect(int item);
}
