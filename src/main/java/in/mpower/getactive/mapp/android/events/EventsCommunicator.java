/*
 * Routes string-keyed requests from other modules into the events feature. fetchData hands back
 * launch intents for two keys, navigate starts the events list or one of four survey and contest
 * screens, performAction forces an events refresh, and clearData stops run tracking and wipes
 * stored event data. Keys are compared ignoring case, and an unknown key yields null, false or no
 * action. When navigation comes from a notification, the target screen replaces the whole task;
 * otherwise an existing instance is brought to the front.
 */
package in.mpower.getactive.mapp.android.events;

import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;
import in.mpower.getactive.mapp.android.events.contest.QuizContestActivity;
import in.mpower.getactive.mapp.android.events.contest.StoryContestActivity;
import in.mpower.getactive.mapp.android.events.data.EventsData;
import in.mpower.getactive.mapp.android.events.data.EventsDataManager;
import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.HealthCheckupActivity;
import in.mpower.getactive.mapp.android.events.runriot.marvel.RunManager;
import in.mpower.getactive.mapp.android.events.selfieContest.selfieContestActivity.SelfieContestActivityV2;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveyActivity;

import java.util.Map;

public class EventsCommunicator implements CommunicationInterface {

    /**
     * Key that opens the events list screen in navigate; matched ignoring case like every other
     * key here.
     */
    public static final String navKey = "NAV_EVENTS";

    @Override
    public Object fetchData(String forKey, Map<String, Object> data) {
        // The caller must put a Context under "DATA"; any other value type makes the cast throw
        // ClassCastException.
        if (forKey.equalsIgnoreCase("EVENT_INTENT")) {
            Context context = (Context) data.get("DATA");

            Intent intent = new Intent(context, TreksActivity.class);
            // REORDER_TO_FRONT brings an already running TreksActivity forward instead of stacking
            // a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            return intent;
        } else if (forKey.equalsIgnoreCase("HEALTH_CHECKUP_INTENT")) {
            Context context = (Context) data.get("DATA");
            return new Intent(context, HealthCheckupActivity.class);
        }
        // Unrecognized keys return null, so callers must check the result before using it as an
        // Intent.
        return null;
    }

    @Override
    public Object fetchData(String forKey, Map<String, Object> data, CommunicationCallback callback) {
        // The callback variant is not served: it returns null and never invokes the callback.
        return null;
    }

    @Override
    public void navigate(Context context, String targetKey, Intent data) {
        if (targetKey.equalsIgnoreCase(navKey)) {
            Intent intent = new Intent(context, TreksActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        } else if (targetKey.equalsIgnoreCase("NAV_HRA") && data != null) {
            data.setClass(context, SurveyActivity.class);
            if (data.hasExtra("IS_FROM_NOTIFICATION")) {
                // NEW_TASK together with CLEAR_TASK discards the existing task and starts the
                // screen as its only entry, so Back leaves the app instead of returning to earlier
                // screens.
                data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                data.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            context.startActivity(data);
        } else if (targetKey.equalsIgnoreCase("NAV_SELFIE") && data != null) {
            data.setClass(context, SelfieContestActivityV2.class);
            if (data.hasExtra("IS_FROM_NOTIFICATION")) {
                data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                data.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            context.startActivity(data);
        } else if (targetKey.equalsIgnoreCase("NAV_STORY") && data != null) {
            data.setClass(context, StoryContestActivity.class);
            if (data.hasExtra("IS_FROM_NOTIFICATION")) {
                data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                data.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            context.startActivity(data);
        } else if (targetKey.equalsIgnoreCase("NAV_QUIZ") && data != null) {
            data.setClass(context, QuizContestActivity.class);
            if (data.hasExtra("IS_FROM_NOTIFICATION")) {
                data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                data.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            context.startActivity(data);
        }
    }

    @Override
    public boolean performAction(String targetKey) {
        if (targetKey.equalsIgnoreCase("REFRESH_EVENTS")) {
            // The request is fired without waiting for data; returning true only means the key was
            // recognized, not that the refresh succeeded.
            EventsDataManager.getInstance().getData(RefreshPolicy.builder(EventsData.class)
                    .withRefreshAlways(true)
                    .build());
            return true;
        }
        return false;
    }

    @Override
    public boolean clearData() {
        // Any run in progress is stopped before the event Realm is wiped; the null check covers
        // the case where no run manager exists.
        RunManager runManager = RunManager.getRunManager();
        if (runManager != null) {
            runManager.stop();
        }

        EventsRealmModule.clearData();
        // The returned value reflects only the data manager shutdown, because the Realm wipe above
        // returns nothing.
        return EventsDataManager.shutDown();
    }
}
