/*
 * Callback for list items: performUserAction runs an admin action on a user, and showOptions,
 * empty by default, asks for that user's options.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin;

import in.mpower.getactive.mapp.android.feed.ui.model.User;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data.UserActionRequest;

public interface TribeMemberProcessInterface {

    void performUserAction(User user, UserActionRequest.OwnerUserAction ownerUserAction);
     default void showOptions(User user) {};
}
