/*
 * Treats a run as over when its status is FINISH, TIMED_OUT or ABANDON; any other status,
 * including null, is not done.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;

public class RunStatusChecker {

    public static boolean isRaceDone(RunStatus runStatus) {
        return RunStatus.FINISH == runStatus || RunStatus.TIMED_OUT == runStatus || RunStatus.ABANDON == runStatus;
    }
}
