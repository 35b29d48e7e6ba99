/*
 * Fetches link-preview metadata for a URL through ChatManager and hands the resulting key/value
 * map to the UI through a LiveData. handleLinkInput runs the fetch on an IO thread and delivers
 * the result on the main thread. Each subscription joins one CompositeDisposable, which onCleared
 * disposes, so results that arrive later are dropped instead of posted.
 */
package in.mpower.getactive.mapp.android.chat.newChat.chats;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.chat.newChat.chatEngine.ChatManager;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class ChatContainerViewModel extends ViewModel {

    // A RxJava collection of disposables
    private CompositeDisposable compositeDisposable;

    // Live Data for notifying the UI about the result after fetching metadata for Link
    private MutableLiveData<Map<String, String>> fetchLinkResultLiveData;

    private ChatManager chatManager;

    public ChatContainerViewModel() {
        this.compositeDisposable = new CompositeDisposable();
        this.fetchLinkResultLiveData = new MutableLiveData<>();
        this.chatManager = ChatManager.getInstance();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // To clear all the subscription
        compositeDisposable.dispose();
    }

    LiveData<Map<String, String>> getFetchLinkResultLiveData() {
        return fetchLinkResultLiveData;
    }

    /**
     * Each call starts its own fetch and earlier ones are not cancelled, so the LiveData ends up
     * holding whichever result arrives last.
     */
    void handleLinkInput(@NonNull String url, Activity activity) {
        chatManager
                .fetchLinkPreview(url, activity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Map<String, String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(Map<String, String> data) {
                        // setValue requires the main thread, which observeOn provides; the
                        // isDisposed check skips the update once onCleared has run.
                        if (!compositeDisposable.isDisposed()) {
                            fetchLinkResultLiveData.setValue(data);
                        }
                    }

                    // Failures are ignored, so observers keep the previous map and are not
                    // notified.
                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }
}
