/*
 * Converts a non-null selection item into its RunRiotData run level.
 */
package in.mpower.getactive.mapp.android.events.runriot.ui.ioslikeselectionview;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.events.data.RunRiotData;

public interface ItemMapper {
    RunRiotData.RunLevel map(@NonNull Object item);
}
