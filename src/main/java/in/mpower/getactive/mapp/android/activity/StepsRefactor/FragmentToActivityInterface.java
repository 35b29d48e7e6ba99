/*
 * Lets a steps fragment ask its host to toggle a loader or jump to a date.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor;

public interface FragmentToActivityInterface {
    public void showOrHideLoader(Boolean shouldShow);
    public void moveToDate(String date, STEPS_DATA_TYPE stepsDataType);
}
