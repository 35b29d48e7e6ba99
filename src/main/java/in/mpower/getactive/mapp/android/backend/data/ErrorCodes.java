package in.mpower.getactive.mapp.android.backend.data;

public final class ErrorCodes {
	/*
	 * Generic Authentication Errors
	 * 
	 */
	/** authentication invalid due of requested scheme being not implemented **/
	public static final int AUTH_SCHEME_NOT_IMPLEMENTED = 511;
	/** Invalid Authentication Scheme - GA api is not defined accordingly **/
	public static final int INVALID_AUTH_SCHEME = 510;
	/** Authentication Failed - No Specified reason **/
	public static final int AUTH_FAIL = 601;
	/** Username and password combination is not valid **/
	public static final int SIGNIN_FAIL = 603;
	/** User already exists **/
	public static final int USER_ALREADY_EXISTS = 602;
	/**
	 * Permission was denied with token - Specific for apis which allow access
	 * based on token
	 **/
	public static final int PERMISSON_DENIED_WITH_TOKEN = 604;
	/** Access to the user data denied **/
	public static final int ACCESS_DENIED = 605;
	/** Invalid User - No such user or is a scraper user **/
	public static final int INVALID_USER = 606;

	/**
	 * 
	 * Device related Errors
	 * 
	 **/
	/** Invalid Device - Generic **/
	public static final int INVALID_DEVICE = 620;
	/** Invalid Device Id **/
	public static final int INVALID_DEVICE_ID = 622;
	/** Checked Device is not owned by this user **/
	public static final int NOT_THE_OWNER = 621;

	/***
	 * User Data Manipulation Errors
	 * 
	 */
	/** No Data Found **/
	public static final int NO_DATA_FOUND = 650;
	/** Data is not suitable for insert - Duplicated or Conflicting Data Found **/
	public static final int DUPICATE_OR_CONFLICTING_DATA_FOUND = 651;
	/** No Empty Slot Found for data insert **/
	public static final int NO_SPACE_TO_INSERT_DATA = 652;
	/** Data is not complete - Dependencies not met **/
	public static final int DEPENDENCY_VIOLATION = 653;
	/** Data is not in compatible state **/
	public static final int INCOMPATIBLE_STATE_OF_DATA = 654;
	/** Data does not look valid - Checked by logic **/
	public static final int INVALID_DATA = 655;
	/** Not enough slots available to insert all of the data **/
	public static final int NOT_ENOUGH_SPACE_TO_INSERT_DATA = 656;

	/*
	 * Parameters Errors
	 */
	/** Some or all parameters are not valid or have invalid values **/
	public static final int INVALID_PARAMS = 701;
}
