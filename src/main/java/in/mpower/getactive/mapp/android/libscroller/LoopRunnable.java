/*
 * Runnable that reports a LoopView's selected item to its loopListener, reading the selection when
 * it runs rather than when it is built.
 */
package in.mpower.getactive.mapp.android.libscroller;

final class LoopRunnable implements Runnable {

    LoopRunnable(LoopView loopView)
    {
        this.loopView = loopView;
    }

    public final void run()
    {
        loopView.loopListener.onItemSelect(LoopView.getSelectItem(loopView));
    }

    final LoopView loopView;
}
