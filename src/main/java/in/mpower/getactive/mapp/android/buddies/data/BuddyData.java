/*
 * Contract for buddy-list data, adding one getter to the shared Data type.
 */
package in.mpower.getactive.mapp.android.buddies.data;

import in.mpower.getactive.mapp.android.common.data.Data;

public interface BuddyData extends Data<BuddyData> {

    JBuddyList getBuddyList();

}
