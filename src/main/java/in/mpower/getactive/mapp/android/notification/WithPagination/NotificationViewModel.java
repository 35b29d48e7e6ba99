/*
 * Keeps a newest-first notification list read from the local store, and pages more notifications
 * in from the server while publishing list, error and loader state through LiveData. loadData
 * shows the stored list and then fetches from offset 1. loadMore fetches the next page unless a
 * load is running or totalCount is reached. Pages that are all newer than the newest stored
 * notification pile up in tempList, and the next page is requested. Once a page reaches back that
 * far, unseen notifications are marked seen and the list is re-read from the store. Each Rx
 * subscription joins one CompositeDisposable, which is disposed in onCleared.
 */
package in.mpower.getactive.mapp.android.notification.WithPagination;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationViewModel extends AndroidViewModel implements NotificationActionInterface {

    private MutableLiveData<List<Notification>> notificationListMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<String> popupErrorMessageMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showTopLoaderMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showBottomLoaderMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showLoaderMutableLiveData = new MutableLiveData<>();
    private CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Cached notifications, sorted newest first by processData, so index 0 is the newest. isValid
     * compares against that entry, and loadMore uses the size as its next offset.
     */
    private List<Notification> notifications = new ArrayList<>();
    /**
     * Pages fetched while they are still newer than the cache. processData reassigns it to the
     * list just read from the store, so pages collected after that are appended to that list.
     */
    private List<Notification> tempList = new ArrayList<>();
    /**
     * Guard set by loadMore and cleared only by hideLoaders, so a second loadMore is ignored until
     * the running fetch succeeds or fails.
     */
    private Boolean isLoading = false;
    /**
     * Total size reported by the server; -1 means no non-empty page has arrived yet, and
     * isAllLoaded then reports false.
     */
    private long totalCount = -1;
    private static int PAGE_SIZE = 50;
    public NotificationViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Sends the chosen status as a lowercase string. Only a successful response updates the
     * notification in place, triggers the "BUDDY_LIST_UPDATE" fetch and republishes the list. A
     * failed response or an error posts a message and leaves the notification as it was.
     */
    @Override
    public void Onclick(final Notification notification, final Notification.NOTIFICATION_STATUS status) {
        showLoaderMutableLiveData.postValue(true);
        NotificationAPIHandler
                .updateNotificationWith(new InviteResponseRequest(notification.getNotificationid(),status.toString().toLowerCase()))
                .subscribe(new Observer<BaseAPIResponse<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                        disposable.add(d);
                    }

                    @Override
                    public void onNext(BaseAPIResponse<Object> objectBaseAPIResponse) {

                        showLoaderMutableLiveData.postValue(false);
                        if(!objectBaseAPIResponse.isSuccess())
                        {
                            popupErrorMessageMutableLiveData.postValue(objectBaseAPIResponse.getErrorMessage());
                            return;
                        }
                        notification.update(status);
                        CommunicationHandler.getInstance().fetchData("BUDDY_LIST_UPDATE");
                        // Posts the same list object, which now holds the updated notification.
                        notificationListMutableLiveData.postValue(notifications);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoaderMutableLiveData.postValue(false);
                        popupErrorMessageMutableLiveData.postValue(e.getLocalizedMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public MutableLiveData<List<Notification>> getNotificationListMutableLiveData() {
        return notificationListMutableLiveData;
    }

    public MutableLiveData<String> getPopupErrorMessageMutableLiveData() {
        return popupErrorMessageMutableLiveData;
    }

    public MutableLiveData<Boolean> getShowTopLoaderMutableLiveData() {
        return showTopLoaderMutableLiveData;
    }

    public MutableLiveData<Boolean> getShowBottomLoaderMutableLiveData() {
        return showBottomLoaderMutableLiveData;
    }

    public MutableLiveData<Boolean> getShowLoaderMutableLiveData() {
        return showLoaderMutableLiveData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        disposable.dispose();
    }

    /**
     * Publishes whatever the store holds first, so the list can show before the network reply,
     * then starts a fresh fetch at offset 1.
     */
    void loadData(){
        processData();
        if(notifications.isEmpty()) {
            showTopLoaderMutableLiveData.postValue(true);
        }
        else
        {
            showTopLoaderMutableLiveData.postValue(true);
        }
        loadFromServer(1);
    }

    /**
     * Called on both success and error of a page fetch, so isLoading is always released and each
     * loader is hidden.
     */
    private void hideLoaders()
    {
        isLoading = false;
        showLoaderMutableLiveData.postValue(false);
        showTopLoaderMutableLiveData.postValue(false);
        showBottomLoaderMutableLiveData.postValue(false);
    }

    /**
     * Rebuilds notifications from Notification.getNotifications, sorts it with
     * NotificationComparotor, and posts it.
     */
    private void processData()
    {
        tempList = Notification.getNotifications();
        notifications.clear();
        notifications.addAll(tempList);
        // With an empty store nothing is posted, so observers keep their previous value.
        if(notifications.isEmpty())
        {
            return;
        }
        Collections.sort(notifications,new NotificationComparotor());
        notificationListMutableLiveData.postValue(notifications);
    }


    /**
     * Early returns keep overlapping fetches out and stop paging once totalCount is reached; the
     * offset equals the current cached count.
     */
    void loadMore(){
        if(isLoading)
        {
            return;
        }
        if(isAllLoaded())
        {
            return;
        }
        isLoading = true;
        showBottomLoaderMutableLiveData.postValue(true);
        loadFromServer(notifications.size());
    }

    /**
     * For example, with totalCount 120 and 120 cached items it returns true, and with 119 items it
     * returns false.
     */
    private Boolean isAllLoaded()
    {
        if(totalCount <=0 )
        {
            return false;
        }
        return notifications.size() >= totalCount ? true : false;
    }

    /**
     * Fetches PAGE_SIZE items from start. It calls itself with start advanced by the page size
     * until a page overlaps the cache in time, and only then re-reads the store.
     */
    private void loadFromServer(final int start){

        NotificationAPIHandler
                .getNotifications(start,PAGE_SIZE)
                .subscribe(new SingleObserver<BaseAPIResponse<NotificationResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                        disposable.add(d);
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<NotificationResponse> notificationResponseBaseAPIResponse) {
                        // Loaders are cleared before the response is checked, so every exit path
                        // below leaves them hidden.
                        hideLoaders();
                        if(!notificationResponseBaseAPIResponse.isSuccess())
                        {
                            popupErrorMessageMutableLiveData.postValue(notificationResponseBaseAPIResponse.getErrorMessage());
                            return;
                        }

                        NotificationResponse response = notificationResponseBaseAPIResponse.getData();
                        List<Notification> responseList = response.getNotifications();

                        // An empty page ends the fetch without touching totalCount or tempList.
                        if(responseList.isEmpty())
                        {
                            return;
                        }

                        totalCount = response.getTotalSize().intValue();

                        // The page does not yet reach back to the cache. It is kept in tempList,
                        // and the next start offset follows on from this page.
                        if(!isValid(responseList))
                        {
                            tempList.addAll(responseList);
                            loadFromServer(start + responseList.size());
                            return;
                        }

                        // The page reaches the cache, so the collected pages are discarded, unseen
                        // items are marked, and the list is rebuilt from the store.
                        tempList.clear();
                        markAllAsSeen();
                        processData();
                    }

                    @Override
                    public void onError(Throwable e) {

                        hideLoaders();
                        popupErrorMessageMutableLiveData.postValue(e.getLocalizedMessage());
                    }
                });

    }

    // The fetched page is accepted once its oldest entry is not newer than the newest cached notification.
    private Boolean isValid(List<Notification> notifications)
    {
        // Sorts the caller's list in place, newest first, so the last element is the oldest. The
        // list must be non-empty, and the caller checks this first.
        Collections.sort(notifications, new NotificationComparotor());
        int count = notifications.size();
        Notification n = notifications.get(count -1);
        if(this.notifications.isEmpty())
        {
            return true;
        }

        // For example, with the newest cached date 100, a page dated 150 and 120 gives false, and
        // a page dated 110 and 90 gives true, since 90 is not newer than 100.
        return this.notifications.get(0).getCreationdate() < n.getCreationdate() ? false : true ;

    }

    /**
     * Orders by creation date descending: the later date sorts first, and equal dates compare as
     * 0.
     */
    public class NotificationComparotor implements Comparator<Notification>
    {
        @Override
        public int compare(Notification notification, Notification t1) {

            if( notification.getCreationdate() > t1.getCreationdate())
            {
                return -1;
            }
            else if (notification.getCreationdate() < t1.getCreationdate())
            {
                return 1;
            }
            return  0;
        }
    }

    /**
     * Reads the unseen notifications from the store, sets each to seen and saves them, then
     * reports their IDs to the server. Nothing happens if none are unseen.
     */
    private void markAllAsSeen(){
        List<Notification> notifications=  Notification.getUnseenNotifications();
        if(notifications.isEmpty())
        {
            return;
        }
        List<Long> notificationsIDs = new ArrayList<>();
        for(Notification n : notifications)
        {
           n.setSeen(1L);
           notificationsIDs.add(n.getNotificationid());
        }
        // The local save happens before the request, so the store shows them as seen whatever the
        // server replies.
        Notification.save(notifications);
        NotificationAPIHandler
                .markAllAsSeen(new UnseenNotification(notificationsIDs))
                .subscribe(new Observer<BaseAPIResponse<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                        disposable.add(d);
                    }

                    @Override
                    public void onNext(BaseAPIResponse<Object> objectBaseAPIResponse) {

                        if(!objectBaseAPIResponse.isSuccess())
                        {

                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


}
