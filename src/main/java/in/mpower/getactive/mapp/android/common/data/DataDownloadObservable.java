package in.mpower.getactive.mapp.android.common.data;

import io.reactivex.Observable;
import io.reactivex.Observer;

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
        try {
            DataDownloadManager.DownloadStatus downloadStatus = ddm.download(downloadRequest);
            observer.onNext(downloadStatus);
            observer.onComplete();
        } catch (Throwable e) {
            observer.onError(e);
        }
    }
}
