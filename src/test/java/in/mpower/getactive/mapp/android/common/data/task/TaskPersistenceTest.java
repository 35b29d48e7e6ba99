/*
 * Saves a queued task that wraps a GET request under a namespace, reads it back by that namespace,
 * and checks that the rebuilt request keeps its URL, method and output type. It also checks that
 * making a task record from a multipart upload request throws IllegalArgumentException.
 */
package in.mpower.getactive.mapp.android.common.data.task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.MultiPartUploadOptions;

import static org.junit.Assert.assertEquals;

/** A queued upload survives a restart as JSON: its request is rebuilt from the store; a multipart upload can't be queued. */
@RunWith(RobolectricTestRunner.class)
public class TaskPersistenceTest {

    @Test
    public void storedTaskRebuildsItsRequestAndMultipartIsRefused() {
        DataDownloadManager.DownloadRequest request = new DataDownloadManager.DownloadRequest
                .Builder("https://api.fitness-app.example/ud/bt?n=1", null).method(HTTP_METHOD.GET).outputDataType(String.class).build();
        // The record has to be saved before getForNameSpace can return it.
        TaskPersistence.from("steps", new Task(request, "upload"), "a", 1).save();

        List<TaskPersistence> steps = TaskPersistence.getForNameSpace("steps");
        // Takes the first record of the namespace as the one just saved. It builds a new request
        // from the stored builder, so the checks below test what came back from storage, not the
        // original object.
        DataDownloadManager.DownloadRequest rebuilt = steps.get(0).getDownloadRequestBuilder().build();
        assertEquals("https://api.fitness-app.example/ud/bt?n=1", rebuilt.getUrl());
        assertEquals(HTTP_METHOD.GET, rebuilt.getMethod());
        assertEquals(String.class, rebuilt.getOutputDataType());

        DataDownloadManager.DownloadRequest multipart = new DataDownloadManager.DownloadRequest.Builder("https://api.fitness-app.example/dres/images", null)
                .multiPartUpload(new MultiPartUploadOptions.Builder().addMultiPart("type", "text/plain", "icon").build()).build();
        try {
            // The exception has to come from from() itself, so save() is never reached. The
            // AssertionError on the next line is an Error, not an IllegalArgumentException, so the
            // catch does not swallow it and the test fails if nothing is thrown.
            TaskPersistence.from("steps", new Task(multipart, "upload"), "b", 2);
            throw new AssertionError("a multipart upload was queued");
        } catch (IllegalArgumentException expected) {
        }
    }
}
