/*
 * Wraps user-mode GET and POST requests to DataDownloadManager in RxJava Singles. Each call builds
 * a request in base, turns it into an Observable, maps the DownloadStatus to a result and takes
 * its single item. The plain variants wrap the parsed body of the given class in a BaseAPIResponse
 * with code 200. The API variants expect the body itself to parse as a BaseAPIResponse of that
 * class. A failed download arrives as a reply carrying its code and an ApiAccessError.
 */
package in.mpower.getactive.mapp.android.common.data;

import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.lang.reflect.Type;

public class DDMRx {

    /**
     * Asks for the raw body. A failed download yields an empty array rather than an error.
     */
    public static Single<byte[]> doUserModeGet(String url) {
        return base(url, HTTP_METHOD.GET, null)
                .asObservable(DataDownloadManager.getInstance())
                .map(new Function<DataDownloadManager.DownloadStatus, byte[]>() {
                    @Override
                    public byte[] apply(DataDownloadManager.DownloadStatus downloadStatus) throws Exception {
                        return downloadStatus.isSuccess() ?
                                downloadStatus.dataAsBytes :
                                new byte[0];
                    }
                }).singleOrError();
    }

    public static <T> Single<BaseAPIResponse<T>> doUserModeGet(String url, Class<T> clazz) {
        return doUserModeGetInternal(
                url,
                clazz,
                DDMRx::toResponseNonAPI);
    }

    public static <T> Single<BaseAPIResponse<T>> doUserModePost(String url, Class<T> clazz, Object body) {
        return doUserModePostInternal(
                url,
                clazz,
                body,
                DDMRx::toResponseNonAPI);
    }

    /**
     * getParameterized builds the BaseAPIResponse type around clazz, so the JSON parses into the
     * envelope with a typed data field.
     */
    public static <T> Single<BaseAPIResponse<T>> doUserModeGetAPI(String url, Class<T> clazz) {
        return doUserModeGetInternal(
                url,
                TypeToken.getParameterized(BaseAPIResponse.class, clazz).getType(),
                DDMRx::toResponseAPI);
    }


    public static <T> Single<BaseAPIResponse<T>> doUserModeGetAPI(String url, Type type) {
        return doUserModeGetInternal(
                url,
                TypeToken.getParameterized(BaseAPIResponse.class, type).getType(),
                DDMRx::toResponseAPI);
    }

    public static <T> Single<BaseAPIResponse<T>> doUserModePostAPI(String url, Object body, Class<T> clazz) {
        return doUserModePostInternal(
                url,
                TypeToken.getParameterized(BaseAPIResponse.class, clazz).getType(),
                body,
                DDMRx::toResponseAPI);
    }

    private static <T> Single<BaseAPIResponse<T>> doUserModeGetInternal(String url, Type type, Function<DataDownloadManager.DownloadStatus, BaseAPIResponse<T>> fn) {
        return base(url, HTTP_METHOD.GET, type)
                .asObservable(DataDownloadManager.getInstance())
                .map(fn)
                .singleOrError();
    }

    private static <T> Single<BaseAPIResponse<T>> doUserModePostInternal(String url, Type type, Object body, Function<DataDownloadManager.DownloadStatus, BaseAPIResponse<T>> fn) {
        DataDownloadManager.DownloadRequest.Builder builder = base(url, HTTP_METHOD.POST, type);
        // Without a body, nothing is posted and no JSON content type is set.
        if (body != null) {
            builder.postData(PostData.with(body))
                   .contentType("application/json");
        }
        return builder
                .asObservable(DataDownloadManager.getInstance())
                .map(fn)
                .singleOrError();
    }

    private static DataDownloadManager.DownloadRequest.Builder base(String url, HTTP_METHOD method, Type type) {
        DataDownloadManager.DownloadRequest.Builder builder =
                new DataDownloadManager.DownloadRequest.Builder(url)
                    .asUserMode()
                    .method(method);

        // A null type, which the byte-array GET passes, skips asJSON.
        if (type != null) {
            builder.asJSON(type);
        }
        return builder;
    }

    /**
     * On success, the payload is cast to T without a check and wrapped with code 200.
     */
    public static <T> BaseAPIResponse<T> toResponseNonAPI(DataDownloadManager.DownloadStatus downloadStatus) {
        if (downloadStatus.isSuccess()) {
            return new BaseAPIResponse<>((T) downloadStatus.data);
        }

        return BaseAPIResponse.from(downloadStatus);
    }

    /**
     * On success, the parsed body is already the envelope and is returned as it is.
     */
    private static <T> BaseAPIResponse<T> toResponseAPI(DataDownloadManager.DownloadStatus downloadStatus) {
        if (downloadStatus.isSuccess()) {
            return (BaseAPIResponse<T>)downloadStatus.data;
        }

        return BaseAPIResponse.from(downloadStatus);
    }
}
