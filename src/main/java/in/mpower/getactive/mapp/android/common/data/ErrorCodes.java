/*
 * Names integer status codes, grouped by range, that callers compare with response statuses.
 */
package in.mpower.getactive.mapp.android.common.data;

public final class ErrorCodes
{

    // status : 200
    public static final int REQUEST_SUCCESS = 200;

    // statuses: 601, 602, 603, 604, 605, 606, 607
    public static final int AUTH_FAIL = 601;
    /**
     * Shares 601 with AUTH_FAIL, so a comparison with either name matches the same status.
     */
    public static final int OTP_DOESNT_MATCH = 601;
    public static final int USER_ALREADY_EXISTS = 602;
    public static final int SIGNIN_FAIL = 603;
    public static final int PERMISSON_DENIED_WITH_TOKEN = 604;
    public static final int ACCESS_DENIED = 605;
    public static final int INVALID_USER = 606;
    public static final int SUCCESS = 606;
    public static final int ACCOUNT_BLOCKED = 607;

    // statuses: 620, 621, 622
    public static final int INVALID_DEVICE = 620;
    public static final int NOT_THE_OWNER = 621;
    public static final int INVALID_DEVICE_ID = 622;

    // statuses: 650, 651, 652, 653, 654, 655, 656
    public static final int NO_DATA_FOUND = 650;
    public static final int DUPICATE_OR_CONFLICTING_DATA_FOUND = 651;
    public static final int NO_SPACE_TO_INSERT_DATA = 652;
    public static final int DEPENDENCY_VIOLATION = 653;
    public static final int INCOMPATIBLE_STATE_OF_DATA = 654;
    public static final int INVALID_DATA = 655;
    public static final int NOT_ENOUGH_SPACE_TO_INSERT_DATA = 656;

    // status: 701
    public static final int INVALID_PARAMS = 701;
    /**
     * These values lie in the 500s, outside the 701 group they follow.
     */
    public static final int AUTH_SCHEME_NOT_IMPLEMENTED = 511;
    public static final int INVALID_AUTH_SCHEME = 510;
    public static final int INSUFFICIENT_MEMORY = 571;
    public static final int INET_ERROR = 552;
    public static final int INET_LOCAL_ERROR = 561;
    public static final int INET_NOT_ENABLED = 550;
    public static final int INET_NOT_REACHABLE = 551;



}
