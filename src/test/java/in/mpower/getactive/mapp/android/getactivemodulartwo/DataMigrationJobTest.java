/*
 * Checks two start-up housekeeping jobs under Robolectric. A profile saved under the old key
 * ga_local_store_key_pofile must end up under ga_local_store_key_profile and be gone from the old
 * key. Error lines logged while remote logging is on must reach the stub backend's
 * CoreRoutes.LOGS. Each test starts a fresh session and ends by signing out. Log shipping is
 * asynchronous, so each log check first counts the stored records, then logs, then waits for the
 * count to grow.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.provider.Settings;


import in.mpower.getactive.mapp.android.common.FreshSession;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import stub.backend.CoreRoutes;

import static in.mpower.getactive.mapp.android.SignedIn.await;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** APP-08: start-up housekeeping (old local-store profile key migrated, debug logs shipped to /dbg/dump). */
@RunWith(RobolectricTestRunner.class)
public class DataMigrationJobTest {

    @Before
    public void setUp() throws Exception {
        FreshSession.start();
        // Set before every test so a record with no user id has a known phone id; the second test
        // expects it upper-cased, as APP08PHONE.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "app08phone"); // as every phone has
    }

    @After
    public void tearDown() throws Exception {
        FreshSession.signOut();
    }

    @Test
    public void startMigratesTheOldProfileKeyAndShipsLogs() throws Exception {
        FreshSession.user("app08@acme.example", "App Eight");
        // Seeding the old key before the job runs gives it something to move.
        DataStoreManager.saveToFile("ga_data_local_store_v2", "ga_local_store_key_pofile", "{\"profile\":{\"id\":\"app08@acme.example\"}}");
        DataMigrationJob.dataTransferJob(RuntimeEnvironment.getApplication());
        // A null read from the old key shows the job removed the entry there, not only wrote the
        // new one.
        assertNull(DataStoreManager.getFromFile("ga_data_local_store_v2", "ga_local_store_key_pofile").getData());
        assertTrue(((String) DataStoreManager.getFromFile("ga_data_local_store_v2", "ga_local_store_key_profile").getData()).contains("app08@acme.example"));

        // LOGS may already hold records from earlier tests, so only a count above this baseline
        // proves that this test's lines were shipped.
        int shipped = CoreRoutes.LOGS.size();
        GALogger.enableRemoteLogging(true, "app08@acme.example");
        for (int i = 0; i < 25; i++) GALogger.error("AppSessionTest", "line " + i);
        // Polls until at least one new record arrives; the newest one must name the signed-in
        // user.
        await(() -> CoreRoutes.LOGS.size() > shipped);
        assertTrue(CoreRoutes.LOGS.get(CoreRoutes.LOGS.size() - 1).toString().contains("app08@acme.example"));
    }

    /** Remote logging turned on without a user id (the old login's plain "dbg") sends the phone's id as both ids. */
    @Test
    public void logsWithoutAUserIdCarryThePhoneId() throws Exception {
        // Turns logging off first, so whatever the other test left on is reset before the baseline
        // count is taken.
        GALogger.enableRemoteLogging(false, null);
        try {
            int shipped = CoreRoutes.LOGS.size();
            GALogger.enableRemoteLogging(true, null);
            for (int i = 0; i < 25; i++) GALogger.error("AppSessionTest", "line " + i);
            await(() -> CoreRoutes.LOGS.size() > shipped);
            String record = CoreRoutes.LOGS.get(CoreRoutes.LOGS.size() - 1).toString();
            assertTrue(record, record.contains("\"userID\":\"APP08PHONE\"") && record.contains("\"sysid\":\"APP08PHONE\""));
        } finally {
            // Turning logging off in finally runs even when an assertion fails, so later tests do
            // not keep shipping lines.
            GALogger.enableRemoteLogging(false, null);
        }
    }
}
