/*
 * Keeps the slot-to-fragment map for the three stat containers and swaps two fragments between
 * containers. initialorder must be called first: it creates the map, puts speed, pace and time in
 * slots 1 to 3 and returns it. changeorder only moves the fragments; updating the map is left to
 * the caller.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.Utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import in.mpower.getactive.mapp.android.events.runriot.marvel.fragments.DatachangeListener;
import in.mpower.getactive.mapp.android.events.runriot.marvel.fragments.PaceFragment;
import in.mpower.getactive.mapp.android.events.runriot.marvel.fragments.SpeedFragment;
import in.mpower.getactive.mapp.android.events.runriot.marvel.fragments.TimeFragment;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;

import java.util.HashMap;
import java.util.Map;

public class OrderChanging {
    private Map<Integer, Fragment> order;

    public OrderChanging() {
    }

    public Map<Integer, Fragment> initialorder(SpeedFragment fragment1, PaceFragment fragment2, TimeFragment fragment3) {
        order = new HashMap<Integer, Fragment>();
        order.put(1, fragment1);
        order.put(2, fragment2);
        order.put(3, fragment3);
        return order;
    }

    public void changeorder(RunData runData2, FragmentManager fragmentManager, int container1, int container2, Fragment fragment1, Fragment fragment2) {
        // Clearing the back stack and removing both fragments, executed at once, detaches them so
        // they can be added again in swapped containers; the fragment manager rejects moving a
        // fragment that is still added to another container id.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .remove(fragment1).remove(fragment2)
                .commit();
        fragmentManager.executePendingTransactions();
        FragmentTransaction transaction1 = fragmentManager.beginTransaction();
        transaction1.replace(container1, fragment1);
        transaction1.replace(container2, fragment2);
        // commit only schedules the swap, so the onDataChanged calls below reach the fragments
        // before this transaction runs; both fragments must implement DatachangeListener, or the
        // casts throw ClassCastException.
        transaction1.commit();
        ((DatachangeListener) fragment1).onDataChanged(40, runData2);
        ((DatachangeListener) fragment2).onDataChanged(20, runData2);
    }

}
