package in.mpower.getactive.mapp.android.common.data.task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The queued upload tasks the app keeps in Realm: ordered per namespace, replaced by key, deleted by key. */
@RunWith(RobolectricTestRunner.class)
public class TaskPersistenceTest {

    private static TaskPersistence task(String nameSpace, String id, int seqNo, String url) {
        DataDownloadManager.DownloadRequest request = new DataDownloadManager.DownloadRequest.Builder(url, null).build();
        return TaskPersistence.from(nameSpace, new Task(request, "upload"), id, seqNo);
    }

    @Test
    public void tasksComeBackInSequenceOrderPerNamespaceAndAreReplacedAndDeletedByKey() {
        task("steps", "b", 2, "https://api.fitness-app.example/ud/bt?n=2").save();
        task("steps", "a", 1, "https://api.fitness-app.example/ud/bt?n=1").save();
        task("other", "c", 0, "https://api.fitness-app.example/other").save();

        List<TaskPersistence> steps = TaskPersistence.getForNameSpace("steps");
        assertEquals(2, steps.size());
        assertEquals("a", steps.get(0).getId());
        assertEquals("b", steps.get(1).getId());

        task("steps", "a", 3, "https://api.fitness-app.example/ud/bt?n=3").save();
        steps = TaskPersistence.getForNameSpace("steps");
        assertEquals(2, steps.size());
        assertEquals("a", steps.get(1).getId());
        assertEquals(3, steps.get(1).getSeqNo());

        assertTrue(TaskPersistence.deleteByPrimaryKey("b"));
        assertEquals(1, TaskPersistence.getForNameSpace("steps").size());
        assertEquals(1, TaskPersistence.getForNameSpace("other").size());
    }
}
