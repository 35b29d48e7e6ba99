/*
 * Holds one tribe's user list for a single membership status and keeps it in step with the server.
 * setTribe picks the status and starts loading; loadMore fetches pages from the current list size
 * through TribeAPIHandler, while refreshData reloads from index 0 and replaces the list. Per-user
 * admin actions go through performUserAction, which posts a dialog message, calls the API, then on
 * success updates the list, the Tribe and TribeListPersistence. The list object is shared with the
 * adapters, so each change is followed by a LiveData event telling the observing fragment which
 * rows changed, and postValue lets the API callbacks post from any thread.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.model.TribeListPersistence;
import in.mpower.getactive.mapp.android.feed.ui.model.User;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data.TribeUserListResp;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data.UserActionRequest;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class TribeMembersViewModel extends AndroidViewModel implements TribeMemberProcessInterface {
    /**
     * isLoadingInProgress blocks a second paged request until the first answers; isRefresh marks
     * that the next non-empty page replaces the list instead of extending it.
     */
    private Boolean isLoadingInProgress = false, isRefresh = false;
    /**
     * Server-reported total, null until the first successful page; loadMore stops once the list
     * holds this many users.
     */
    private Integer totalCount;
    Tribe tribe;
    private Tribe.MembershipStatus status;
    /**
     * Set by showOptions and cleared by removeFromMembership after it starts the removal.
     */
    private User seleltedUser;
    /**
     * getUserList hands out this list itself and the fragments give it to their adapters, so every
     * add or remove here needs the matching notify event.
     */
    List<User> userList = new ArrayList<>();
    /**
     * One LiveData per view event; the fragments skip null values, and each post carries only what
     * the view needs, such as a removed row index or an inserted range.
     */
    private MutableLiveData<Integer> removedDataIndexLiveData = new MutableLiveData<>();
    private MutableLiveData<DataAdded> memberUpdatedLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> removeLoaderLiveData = new MutableLiveData<>();
    private MutableLiveData<String> showPopUpLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> refreshListLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showBottomSheet = new MutableLiveData<>();
    private MutableLiveData<String> errorMessageLiveData = new MutableLiveData<>();
    private MutableLiveData<String> showLoaderDialogLiveData = new MutableLiveData<>();

    /**
     * Each %s takes the user's name through String.format.
     */
    private static String REMOVING_MSG = "Removing %s";
    private static String INVITING_MSG = "Inviting %s";
    private static String ACCEPTING_REQUEST_MSG = "Accepting %s's request";
    private static String REJECTING_REQUEST_MSG = "Rejecting %s's request";
    private static String CANCELLING_INVITE_MSG = "Cancelling invite to %s";
    private static String MEMBER_REMOVED = "%s has been successfully removed from tribe";
    private static String MEMBER_INVITED = "%s has been successfully invited to the tribe";
    private static String UNABLE_TO_PROCESS = "Unable to process you request. Please try again";
    private static String NO_MEMBERS = "No members available";
    private static String NO_REQUESTS = "No pending requests";
    /**
     * Response codes are compared with this value.
     */
    public static final int REQUEST_SUCCESS = 200;

    public TribeMembersViewModel(@NonNull Application application) {
        super(application);
    }

    public List<User> getUserList() {
        return userList;
    }

    public MutableLiveData<Boolean> getShowBottomSheet() {
        return showBottomSheet;
    }

    /**
     * JOINED shows the Tribe's own member list at once and then reloads page 0 to replace it; any
     * other status only calls loadMore, which asks for the page after the users already held.
     */
    public void setTribe(Tribe tribe, Tribe.MembershipStatus status) {
        this.tribe = tribe;
        this.status = status;
        if (status == Tribe.MembershipStatus.JOINED) {
            updateList(tribe.getMembers());
            refreshData();
        } else {
            loadMore();
        }
    }

    void refreshData() {
        isRefresh = true;
        loadMore(0);
    }


    private void updateList(List<User> users) {
        // The range is taken before the add: with 20 users held and 10 arriving, the event covers
        // positions 20 to 29.
        DataAdded add = new DataAdded(userList.size(), users.size());
        userList.addAll(users);
        memberUpdatedLiveData.postValue(add);
    }

    private void refreshWith(List<User> users) {
        userList.clear();
        userList.addAll(users);
        isRefresh = false;
        refreshListLiveData.postValue(true);
    }


    private void removeUser(User user) {
        // The index is read before the removal so the fragment removes the matching row.
        int index = userList.indexOf(user);
        userList.remove(user);
        removedDataIndexLiveData.postValue(index);
    }

    MutableLiveData<Integer> getRemovedDataIndexLiveData() {
        return removedDataIndexLiveData;
    }

    MutableLiveData<Boolean> getRemoveLoaderLiveData() {
        return removeLoaderLiveData;
    }

    MutableLiveData<DataAdded> getMemberUpdatedLiveData() {
        return memberUpdatedLiveData;
    }

    MutableLiveData<String> getErrorMessageLiveData() {
        return errorMessageLiveData;
    }

    MutableLiveData<String> getShowPopUpLiveData() {
        return showPopUpLiveData;
    }

    void loadMore() {
        // Once every page is held, e.g. totalCount 45 with 45 users, it only hides loaders;
        // otherwise the next page starts at the list size unless a load is running.
        if (totalCount != null && totalCount <= userList.size()) {
            removeLoader();
            return;
        }
        if (!isLoadingInProgress)
            loadMore(userList.size());
    }

    private void clearAndReload() {
        // Used after the whole-tribe action succeeds: the list is emptied, redrawn and the
        // empty-state text shown without a reload.
        userList.clear();
        refreshListLiveData.postValue(true);
        errorMessageLiveData.postValue(getNoDataMessage());
    }

    void removeFromMembership() {
        // Does nothing unless showOptions chose a user first.
        if (seleltedUser == null) return;
        performUserAction(seleltedUser, UserActionRequest.OwnerUserAction.REMOVE);
        seleltedUser = null;
    }

    private void loadMore(int startIndex) {
        // Set before the request so scroll events during it do not start another; onNext and
        // onError clear it.
        isLoadingInProgress = true;
        TribeAPIHandler.loadMoreUsers(startIndex, tribe.getId(), status)
                .subscribe(new Observer<BaseAPIResponse<TribeUserListResp>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BaseAPIResponse<TribeUserListResp> response) {
                        isLoadingInProgress = false;
                        // A non-200 code ends the load without changing the list; if the list is
                        // empty, the empty-state text appears.
                        if (response.getCode() != REQUEST_SUCCESS) {
                            removeLoader();
                            return;
                        }
                        TribeUserListResp userListResp = response.getData();
                        List<User> users = userListResp.getUsers();
                        // The total is refreshed from every successful page, so the stop check in
                        // loadMore follows the server's latest count.
                        totalCount = userListResp.getTotal();
                        if (users.isEmpty()) {
                            removeLoader();
                        } else {
                            // During a refresh the first non-empty page replaces the list;
                            // otherwise it is appended.
                            if (isRefresh) refreshWith(users);
                            else updateList(users);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        isLoadingInProgress = false;
                        removeLoader();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private void removeLoader() {
        // Hides loaders in the fragment and, when no users are held, also shows the status's
        // empty-state text.
        if (userList.isEmpty()) errorMessageLiveData.postValue(getNoDataMessage());
        removeLoaderLiveData.postValue(true);
    }

    private String getNoDataMessage() {
        // RECEIVED_INVITATION, JOINED and REQUEST_SENT get their own text; any other status gets a
        // general error text.
        switch (status) {
            case RECEIVED_INVITATION:
                return "No pending invitation";
            case JOINED:
                return NO_MEMBERS;
            case REQUEST_SENT:
                return NO_REQUESTS;
            default:
                return "Some error occurred. Please try again";
        }
    }

    private void showPopUp(String msg) {
        showPopUpLiveData.postValue(msg);
    }

    @Override
    public void performUserAction(User user, UserActionRequest.OwnerUserAction action) {
        // The dialog opens before the request. It is closed through removeLoaderLiveData once the
        // request succeeds or fails.
        showLoaderDialogLiveData.postValue(getDialogMessage(user, action));
        TribeAPIHandler.performAdminAction(tribe.getId(), action, user.getId())
                .subscribe(new Observer<BaseAPIResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(BaseAPIResponse response) {
                        // On success the list is updated first and the loaders hidden after, so
                        // removing the last user also shows the empty-state text.
                        if (response.getCode() == REQUEST_SUCCESS) {
                            onSucess(user, action);
                            removeLoader();
                        } else {
                            // Only an access error can mark the failure as a network one, which
                            // picks the no-connection text in onFailure.
                            if (response.isAccessError()) {
                                onFailure(user, action, response.getAccessError().isNetworkError());
                            } else {
                                onFailure(user, action, false);
                            }

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        onFailure(user, action, false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Sends one action for the whole tribe through respondToAllRequest; on success the list is
     * cleared rather than reloaded, and on failure a toast shows the server's message or a general
     * one.
     */
    public void respondToAll(UserActionRequest.OwnerUserAction action) {
        TribeAPIHandler.respondToAllRequest(tribe.getId(), action).subscribe(new Observer<BaseAPIResponse>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(BaseAPIResponse response) {
                if (response.getCode() == REQUEST_SUCCESS) {
                    clearAndReload();
                } else {
                    String errroMsg = response.getErrorMessage() == null ? "Some error occurred. Please try again" : response.getErrorMessage();
                    showPopUp(errroMsg);
                }
            }

            @Override
            public void onError(Throwable e) {
                showPopUp("Some error occurred. Please try again");
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * REMOVE and ACCEPT_REQUEST also change the Tribe's own member list and store the Tribe
     * through TribeListPersistence, so a later JOINED setTribe starts from the updated members;
     * INVITE only shows a toast and leaves the list as is.
     */
    void onSucess(User user, UserActionRequest.OwnerUserAction action) {
        switch (action) {
            case REMOVE:
                showPopUp(String.format(MEMBER_REMOVED, user.getName()));
                tribe.getMembers().remove(user);
                TribeListPersistence.update(tribe);
                removeUser(user);
                break;
            case INVITE:
                showPopUp(String.format(MEMBER_INVITED, user.getName()));
                break;
            case ACCEPT_REQUEST:
                removeUser(user);
                tribe.getMembers().add(user);
                TribeListPersistence.update(tribe);
                break;
            case REJECT_REQUEST:
                removeUser(user);
                break;
            case CANCEL_INVITE:
                removeUser(user);
                break;

        }
    }

    @Override
    public void showOptions(User user) {
        seleltedUser = user;
        showBottomSheet.postValue(true);
    }

    /**
     * For a user whose name is N, REMOVE gives Removing N and ACCEPT_REQUEST gives Accepting N's
     * request.
     */
    String getDialogMessage(User user, UserActionRequest.OwnerUserAction action) {
        String message = "";
        switch (action) {
            case REMOVE:
                message = REMOVING_MSG;
                break;
            case INVITE:
                message = INVITING_MSG;
                break;
            case ACCEPT_REQUEST:
                message = ACCEPTING_REQUEST_MSG;
                break;
            case REJECT_REQUEST:
                message = REJECTING_REQUEST_MSG;
                break;
            case CANCEL_INVITE:
                message = CANCELLING_INVITE_MSG;
                break;
        }
        return String.format(message, user.getName());
    }


    boolean isAdmin() {
        return tribe.isAdmin();
    }


    void onFailure(User user, UserActionRequest.OwnerUserAction action, Boolean isNetworkError) {
        // Hides the loaders and dialog first, then picks the toast text from isNetworkError.
        removeLoader();
        if (isNetworkError) {
            showPopUp("No Internet Connection. Please make sure you have an active internet connection");
        } else {
            showPopUp(UNABLE_TO_PROCESS);
        }
    }

    public MutableLiveData<Boolean> getRefreshListLiveData() {
        return refreshListLiveData;
    }

    public MutableLiveData<String> getShowLoaderDialogLiveData() {
        return showLoaderDialogLiveData;
    }
}
