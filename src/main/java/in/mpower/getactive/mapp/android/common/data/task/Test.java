/*
 * Builds a GET request to an echo endpoint, wraps it in a Task tagged "TEST" and queues it on the
 * default DataUploadTaskManager. The outcome reaches two handlers: the inline callback shows a
 * toast, and the PersistableCallback points the task at testCallback, found through its matching
 * annotation id "Test1", which logs the result.
 */
package in.mpower.getactive.mapp.android.common.data.task;

import android.content.Context;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.PersistableCallback;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

public final class Test {

    public static void test(String s, final Context context) {

        // The caller's string is appended as the last path segment, so "abc" requests
        // ".../echo/abc".
        final String url = "https://www.service-host.example/echo/" + s;

        final String taskId = "TEST";

        // Runs with the download's outcome: on success it shows the URL and the response body,
        // otherwise the URL and the HTTP response code.
        final DataDownloadManager.Callback callback = new DataDownloadManager.Callback() {
            @Override
            public void handleResult(DataDownloadManager.DownloadStatus result) {
                String status = result.isSuccess() ? (url + "->Succcess->" + result.data.toString()) : (url + "->Fail code->" + result.responseCode);
                Toast.makeText(context, status, Toast.LENGTH_LONG).show();
            }
        };

        // Asking for String output means result.data holds the body as text, which the callback
        // prints with toString().
        DataDownloadManager.DownloadRequest request = DataDownloadManager.newDownloadRequestBuilder(url, callback)
                .method(HTTP_METHOD.GET)
                .outputDataType(String.class)
                .asUserMode()
                .build();

        // The id must equal the one in the @PersistableCallback.Callback annotation on
        // testCallback.
        PersistableCallback persistableCallback = new PersistableCallback(Test.class, "Test1");

        Task task = new Task(request, taskId, persistableCallback);

        DataUploadTaskManager.getDefaultInstance().addTask(task, PUT_POLICY.ADD);
    }

    @PersistableCallback.Callback(id = "Test1")
    private static void testCallback(DataDownloadManager.DownloadStatus result) {
        GALogger.info("TaskUploadTest", result.isSuccess() ? ("Succcess->" + result.data.toString()) : ("Fail code->" + result.responseCode));
    }
}
