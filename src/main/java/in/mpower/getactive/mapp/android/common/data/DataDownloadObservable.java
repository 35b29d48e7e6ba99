/*
 * Observable that runs one blocking download on the subscribing thread, emits its DownloadStatus
 * and completes. Checks for disposal between steps stop later signals, but they do not interrupt a
 * download that is running. A thrown exception goes to onError unless the observer has disposed.
 */
package in.mpower.getactive.mapp.android.common.data;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

@Deprecated
public class DataDownloadObservable extends Observable<DataDownloadManager.DownloadStatus> {

    private DataDownloadManager ddm;
    private DataDownloadManager.DownloadRequest downloadRequest;

    DataDownloadObservable(DataDownloadManager ddm, DataDownloadManager.DownloadRequest downloadRequest) {
        this.ddm = ddm;
        this.downloadRequest = downloadRequest;
    }

    @Override
    protected void subscribeActual(Observer<? super DataDownloadManager.DownloadStatus> observer) {
        // The empty disposable serves only as the flag the observer can set; nothing else watches
        // it.
        Disposable disposable = Disposables.empty();
        observer.onSubscribe(disposable);
        try {
            DataDownloadManager.DownloadStatus downloadStatus = ddm.download(downloadRequest);
            if (disposable.isDisposed()) return;
            observer.onNext(downloadStatus);
            if (disposable.isDisposed()) return;
            observer.onComplete();
        } catch (Throwable e) {
            if (!disposable.isDisposed()) observer.onError(e);
        }
    }
}
