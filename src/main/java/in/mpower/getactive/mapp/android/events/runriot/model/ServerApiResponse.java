package in.mpower.getactive.mapp.android.events.runriot.model;

import in.mpower.getactive.mapp.android.common.enums.FeatureType;

import lombok.Data;

@Data
abstract public class ServerApiResponse {

    public enum Action {
        // Just notify user
        NOTIFY,
        // Warn User
        WARN,
        // Navigate to different page in App
        SWITCH_PAGE,
        // Silently ignore, if possible
        IGNORE

    }

    /**
     * Used by target below when no screen is chosen, it stays null.
     */
    public enum Page {
        // Show Activity Summary Page
        ACTIVITY,
        // Push user to feed screen
        FEED,
        EVENT,
        // Push User to profile screen
        PROFILE,
        // Push user to Leadership board screen
        LEADERNBOARD,
        // push User to Chat screen
        CHAT
    }
    // Whether the response is an error
    private boolean isError = false;
    // Display message to User
    private String userDisplayMsg;
    // HTTP status code of the response
    private Integer httpCode;
    // Which server API was called to get this response
    private FeatureType type;
    // Error Message from server's perspective. For logging
    private String errorMsg;
    // Default is IGNORE
    private Action action = Action.IGNORE;

    // Default is null ==> Screen has to know how to handle error
    // and where to navigate to
    private Page target;



}
