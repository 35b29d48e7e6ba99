/*
 * Asks the signed-in user to confirm a tribe membership action in an AlertDialog and, when a
 * button is pressed, sends that action through TribeService. displayAlert either confirms one
 * given action text or derives one or two button labels from a MembersStatus. onTribeJoin then
 * turns the pressed label back into a TribeActionRequest by comparing it with the same string
 * resources. On success the returned tribe is stored with TribeListPersistence and passed to the
 * callback; on failure an error alert is shown.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.async.TribeService;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.model.TribeActionRequest;
import in.mpower.getactive.mapp.android.feed.ui.model.TribeListPersistence;
import in.mpower.getactive.mapp.android.feed.ui.tribes.enums.MembersStatus;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.UserTribeActionCallback;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class UserConfirmation {

    /**
     * With isSingleAction the given action text becomes the label directly, so it must equal one
     * of the join, leave, follow, unfollow, accept or reject strings, ignoring case, for
     * onTribeJoin to build a request; otherwise the label comes from status.
     */
    public static void displayAlert(Context context, MembersStatus status, String id, boolean isSingleAction, String action, UserTribeActionCallback userTribeActionCallback) {
         if (isSingleAction){
             displaySignleOptionAlert(context, action, id, userTribeActionCallback);
         }
        else {
             handleUserAction(status, context, id, userTribeActionCallback);
         }
    }

    private static void handleUserAction(MembersStatus status, Context context, String id, UserTribeActionCallback userTribeActionCallback) {

        // Statuses that need one choice get a yes/no dialog, while INVITED, JOIN_FOLLOW and
        // JOIN_UNFOLLOW get two action buttons; a status matching none of these branches shows
        // nothing, and a null status throws here.
        if (status.equals(MembersStatus.JOIN)){
            String joinStatus = context.getResources().getString(R.string.join);
            displaySignleOptionAlert(context, joinStatus, id, userTribeActionCallback);
        }else if (status.equals(MembersStatus.LEAVE)){
            String leaveStatus = context.getResources().getString(R.string.leave);
            displaySignleOptionAlert(context, leaveStatus, id, userTribeActionCallback);
        }else if (status.equals(MembersStatus.INVITED)) {
            String acceptStatus = context.getResources().getString(R.string.accept);
            String rejectStatus = context.getResources().getString(R.string.reject);
            displayMultiOptionAlert(context, acceptStatus, rejectStatus, id, userTribeActionCallback);
        }else if (status.equals(MembersStatus.FOLLOW)) {
            String followStatus = context.getResources().getString(R.string.follow);
            displaySignleOptionAlert(context, followStatus, id, userTribeActionCallback);
        } else if (status.equals(MembersStatus.JOIN_FOLLOW)) {
            String joinStatus = context.getResources().getString(R.string.join);
            String followStatus = context.getResources().getString(R.string.follow);
            displayMultiOptionAlert(context, joinStatus, followStatus, id, userTribeActionCallback);
        } else if(status.equals(MembersStatus.JOIN_UNFOLLOW)) {
            String joinStatus = context.getResources().getString(R.string.join);
            String unFollowStatus = context.getResources().getString(R.string.unfollow);
            displayMultiOptionAlert(context, joinStatus, unFollowStatus, id, userTribeActionCallback);
        }else if(status.equals(MembersStatus.UNFOLLOW)) {
            String unFollowStatus = context.getResources().getString(R.string.unfollow);
            displaySignleOptionAlert(context, unFollowStatus, id, userTribeActionCallback);
        }
    }

    private static void displaySignleOptionAlert(Context context, String status, String id, UserTribeActionCallback userTribeActionCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The label is placed between "want to" and "this Tribe?", so the question reads with
        // whatever text the resource holds.
        builder.setMessage("Are you sure you want to "+status+ " this Tribe?");
        builder.setPositiveButton("YES", (dialog, id1) -> {
            // The request starts before the dialog is cancelled, and its result arrives later
            // through the Observer, independent of the dialog.
            onTribeJoin(context, status, id, userTribeActionCallback);
            dialog.cancel();
        });
        builder.setNegativeButton("NO", (dialog, id12) -> dialog.cancel());

        builder.show();
    }

    private static void displayMultiOptionAlert(Context context, String status1, String status2, String id, UserTribeActionCallback userTribeActionCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Choose options to proceed.");
        // Both buttons send an action, the first label on the positive button and the second on
        // the negative one, so pressing either is a choice rather than a dismissal.
        builder.setPositiveButton(status1, (dialog, id1) -> {
            onTribeJoin(context, status1, id, userTribeActionCallback);
            dialog.cancel();
        });
        builder.setNegativeButton(status2, (dialog, id12) -> {
            onTribeJoin(context, status2, id, userTribeActionCallback);
            dialog.cancel();
        });

        builder.show();
    }

    // Maps the chosen button label to the matching membership action and sends it
    private static void onTribeJoin(Context context, String status, String tribeId, UserTribeActionCallback userTribeActionCallback) {
        // Uses the model package's TribeActionRequest, compared case-insensitively against the
        // same resources handleUserAction used, so its labels match; a label matching none of the
        // six yields a null request. Results are observed on the main thread because the callbacks
        // update persistence, call back into the screen and may build an AlertDialog.
        new TribeService().manageMembership(AuthManager.getInstance().getCurrentLoggedInUser(),
                (status.equalsIgnoreCase(context.getResources().getString(R.string.join))?
                        new TribeActionRequest(tribeId, TribeActionRequest.UserTribeAction.JOIN) :
                        status.equalsIgnoreCase(context.getResources().getString(R.string.leave))?
                                new TribeActionRequest(tribeId, TribeActionRequest.UserTribeAction.LEAVE) :
                                status.equalsIgnoreCase(context.getResources().getString(R.string.follow))?
                                        new TribeActionRequest(tribeId, TribeActionRequest.UserTribeAction.FOLLOW) :
                                        status.equalsIgnoreCase(context.getResources().getString(R.string.unfollow))?
                                                new TribeActionRequest(tribeId, TribeActionRequest.UserTribeAction.UNFOLLOW):
                                                        status.equalsIgnoreCase(context.getResources().getString(R.string.accept))?
                                                                new TribeActionRequest(tribeId, TribeActionRequest.UserTribeAction.ACCEPT_INVITATION):
                                                                        status.equalsIgnoreCase(context.getResources().getString(R.string.reject))?
                                                                                new TribeActionRequest(tribeId, TribeActionRequest.UserTribeAction.REJECT_INVITATION):
                                                                                null
                )
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Tribe>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Tribe tribe) {
                        // The returned tribe is stored before the callback is told, in that order.
                        TribeListPersistence.update(tribe);
                        userTribeActionCallback.onUserTribeActionComplete(tribe);
                    }

                    @Override
                    public void onError(Throwable e) {

                        // Appending an empty string turns a null message into the text "null"
                        // instead of passing null to the logger.
                        GALogger.info("UserConfirmation", e.getMessage() + "");
                        // The context must still be able to show a dialog when the failure
                        // arrives, since the alert is built from it.
                        displayServerErrorAlert(context);

                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Both buttons only close the dialog; nothing is retried.
     */
    private static void displayServerErrorAlert(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Unable to process your request please try later.");
        builder.setPositiveButton("Ok", (dialog, id1) -> dialog.cancel());
        builder.setNegativeButton("Cancel", (dialog, id12) -> dialog.cancel());

        builder.show();
    }
}
