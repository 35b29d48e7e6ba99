/*
 * Static helpers that run a single fragment transaction on a given FragmentManager, either putting
 * a fragment into a container or adding it by tag, and optionally recording the transaction on the
 * back stack. When the manager or the fragment is null they do nothing, even though the parameters
 * are marked NonNull.
 */
package in.mpower.getactive.mapp.android.common;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * This provides methods to help Activities load their UI.
 */
public class ActivityUtils {

    /**
     * The {@code fragment} replaces the content of the container view with id {@code frameId}.
     */
    public static void replaceFragmentInActivity(@NonNull FragmentManager fragmentManager,
                                                  @NonNull Fragment fragment,
                                                  int frameId,
                                                  boolean shouldAddToBackStack) {
        if (fragmentManager != null && fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(frameId, fragment);
            if (shouldAddToBackStack) {
                // With a null name, pressing back reverses this transaction.
                transaction.addToBackStack(null);
            }
            // commit schedules the transaction to run later, and it throws if the activity state
            // has already been saved.
            transaction.commit();
        }
    }

    /**
     * The {@code fragment} is added with tag {@code tag}.
     */
    public static void replaceFragmentInActivity(@NonNull FragmentManager fragmentManager,
                                                  @NonNull Fragment fragment,
                                                  String tag,
                                                  boolean shouldAddToBackStack) {
        if (fragmentManager != null && fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // This overload adds rather than replaces: the fragment gets no container, and
            // findFragmentByTag with the same tag returns it.
            transaction.add(fragment, tag);
            if (shouldAddToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }
    }
}
