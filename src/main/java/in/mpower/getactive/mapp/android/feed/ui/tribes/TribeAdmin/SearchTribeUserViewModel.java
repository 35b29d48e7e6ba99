/*
 * Holds the state of the user search screen and runs its two network calls: a user search within
 * the current tribe and an action on one found user. Results live in one list that the screen's
 * adapter shares, and each change is announced through LiveData with postValue, which works from
 * whichever thread the Observables emit on. setTribe must be called before onTextChange or
 * performUserAction, since both read the tribe id. removeLoaderLiveData is the common signal that
 * ends either loader after a search, an action or an error.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.model.User;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data.TribeSearchResponse;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data.UserActionRequest;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchTribeUserViewModel extends AndroidViewModel implements TribeMemberProcessInterface {

    /**
     * Changed only in place (clear, addAll, iterator removal) because the adapter holds this exact
     * list; assigning a new list would leave the screen showing old rows.
     */
    private List<TribeSearchResponse.SearchUser> userList = new ArrayList<>();
    private MutableLiveData<Boolean> searchResultLiveData = new MutableLiveData<>();
    private MutableLiveData<String> errorMessage = new MutableLiveData<>();
    private MutableLiveData<String> showLoaderDialogLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> removeLoaderLiveData = new MutableLiveData<>();

    private Tribe tribe;
    private String previousText;
    /**
     * The query whose answer is still wanted, or null when none is; volatile because it is written
     * by onTextChange and read in onNext, which may run on another thread.
     */
    private volatile String currentSearchText;
    private MutableLiveData<Boolean> showProgressBarLiveData = new MutableLiveData<>();


    public SearchTribeUserViewModel(@NonNull Application application) {
        super(application);
    }

    public void onTextChange(String value) {
        // Below three characters no request is sent and the list is emptied and redrawn; for
        // example, deleting "abc" back to "ab" clears the results and marks any pending "abc"
        // answer as unwanted.
        if(value.length()<3){
            currentSearchText = null;
            userList.clear();
            searchResultLiveData.postValue(true);
            return;
        }
        if(previousText!=null){
            if(previousText.equals(value)){
                return;
            }
        }
        // Hidden again by removeLoaderLiveData once the search answers.
        showProgressBarLiveData.postValue(true);
        currentSearchText = value;
        TribeAPIHandler.searchUser(tribe.getId(), value)
                .subscribe(new Observer<BaseAPIResponse<TribeSearchResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseAPIResponse<TribeSearchResponse> baseAPIResponse) {
                        // Drops answers to outdated queries: if "abc" and then "abcd" were typed,
                        // the "abc" reply no longer matches and is ignored, leaving the bar for
                        // the "abcd" reply. If the text was cut below three characters no reply
                        // can match, so the first such reply hides the bar.
                        if(!value.equals(currentSearchText)){
                            if(currentSearchText == null){
                                removeLoaderLiveData.postValue(true);
                            }
                            return;
                        }
                        if(baseAPIResponse.getCode() == HttpURLConnection.HTTP_OK){
                            List<TribeSearchResponse.SearchUser> result = baseAPIResponse.getData().getResult();
                            // A successful but empty result is shown as the "No users found" error
                            // instead of an empty list.
                            if(!result.isEmpty()){
                                updateUserList(result);
                            }
                            else{
                                clearAndShowError();
                            }
                        }
                        else {
                            // Falls back from getMessage to getErrorMessage when the first is null
                            // or empty, then to a generic text if that is null too; the list keeps
                            // whatever it showed before.
                            String message = baseAPIResponse.getMessage();
                            if(TextUtils.isEmpty(message)){
                                message = baseAPIResponse.getErrorMessage();
                            }

                            if(message == null){
                                message = "Some error occurred. Please try again";
                            }

                            errorMessage.postValue(message);
                            removeLoaderLiveData.postValue(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network or parsing failures leave the list untouched and show only the
                        // generic text.
                        errorMessage.postValue("Some error occurred. Please try again");
                        removeLoaderLiveData.postValue(true);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Empties and redraws the shared list before ending the loader and posting the message, so no
     * rows from an earlier query stay under the error.
     */
    void clearAndShowError(){
        userList.clear();
        searchResultLiveData.postValue(true);
        removeLoaderLiveData.postValue(true);
        errorMessage.postValue("No users found");
    }

    /**
     * Swaps the contents of the shared list rather than the list itself, then redraws the screen
     * and ends the loader.
     */
    void updateUserList(List<TribeSearchResponse.SearchUser> userList){
        this.userList.clear();
        this.userList.addAll(userList);
        searchResultLiveData.postValue(true);
        removeLoaderLiveData.postValue(true);
    }

    void removeUser(User user){
        // The iterator lets matching entries be removed during the walk without a
        // ConcurrentModificationException, and every entry with the user's id is removed, not just
        // the first.
        Iterator<TribeSearchResponse.SearchUser> iterator = userList.iterator();
        while (iterator.hasNext()) {
            TribeSearchResponse.SearchUser searchedUser = iterator.next();
            if(user.getId().equals(searchedUser.getUser().getId())){
                iterator.remove();
            }
        }

        // Posting removeLoader here also closes the dialog that performUserAction opened.
        searchResultLiveData.postValue(true);
        removeLoaderLiveData.postValue(true);
    }

    public MutableLiveData<Boolean> getSearchResultLiveData() {
        return searchResultLiveData;
    }

    public void setTribe(Tribe tribe) {
        this.tribe = tribe;
    }

    public List<TribeSearchResponse.SearchUser> getUserList() {
        return userList;
    }

    @Override
    public void performUserAction(User user, UserActionRequest.OwnerUserAction action) {
        // The dialog message is posted first, so a blocking dialog stays up until
        // removeLoaderLiveData ends it.
        showLoaderDialogLiveData.postValue(String.format("Inviting %s", user.getName()));
        TribeAPIHandler.performAdminAction(tribe.getId(), action, user.getId())
                .subscribe(new Observer<BaseAPIResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseAPIResponse baseAPIResponse) {
                        // On success the user is dropped from the results, which redraws the list
                        // and closes the dialog.
                        if(baseAPIResponse.getCode() == HttpURLConnection.HTTP_OK){
                            removeUser(user);
                        }
                        else {
                            // Access errors show the server's own error text; other failures show
                            // the generic text.
                            if(baseAPIResponse.isAccessError()){
                                errorMessage.postValue(baseAPIResponse.getErrorMessage());
                                removeLoaderLiveData.postValue(true);
                            }
                            else {
                                errorMessage.postValue("Some error occurred. Please try again");
                                removeLoaderLiveData.postValue(true);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        removeLoaderLiveData.postValue(true);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public MutableLiveData<String> getShowLoaderDialogLiveData() {
        return showLoaderDialogLiveData;
    }

    public MutableLiveData<Boolean> getRemoveLoaderLiveData() {
        return removeLoaderLiveData;
    }

    public MutableLiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public MutableLiveData<Boolean> getShowProgressBarLiveData() {
        return showProgressBarLiveData;
    }
}
