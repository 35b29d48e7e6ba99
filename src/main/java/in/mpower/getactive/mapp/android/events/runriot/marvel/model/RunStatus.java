package in.mpower.getactive.mapp.android.events.runriot.marvel.model;

public enum RunStatus {

    /**
     * Declared before REGISTER. The inline comments trace the states from local registration to a
     * finished, abandoned or timed-out run.
     */
    NOT_REGISTERED ,
    REGISTER , // user registered locally not synced to server
    NOT_STARTED, //user registered at server
    START, //user started the run
    FINISH, //user completed run
    ABANDON, //user chose to abort run
    IN_PROGRESS , //run is in progress
    TIMED_OUT; //user running but reached beyond allowed maxTimeForRun
}
