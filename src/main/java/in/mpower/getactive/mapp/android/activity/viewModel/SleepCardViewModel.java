/*
 * Holds a day's deep sleep, light sleep and awake minutes for a card and turns them into display
 * values. The string getters give text of the form hours:minutes followed by " Hrs" and always
 * show the true amount. The integer getters give progress bar sizes and replace a zero amount with
 * a minimum progress height, so an empty segment still gets a visible size. Sleep totals count
 * deep plus light only; awake time is kept apart.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

public class SleepCardViewModel implements CardDataViewModel {

    /**
     * Value returned by the *InMin getters when an amount is zero; it starts from
     * ActivityVMConstants.minProgressHeight and can be changed through setMinimumProgressHeight.
     */
    private int minimumProgressHeight;
    private  int totalDeepSleep;
    private  int totalLightSleep;
    private int totalAwakeDuaration;

    public SleepCardViewModel() {
        this.minimumProgressHeight =  ActivityVMConstants.minProgressHeight;
        totalDeepSleep = 0;
        totalLightSleep = 0;
        totalAwakeDuaration = 0;
    }

    public void setMinimumProgressHeight(int minValue) {
        this.minimumProgressHeight = minValue;
    }

    public void setTotalAwakeDuaration(int totalAwakeDuaration) {
        this.totalAwakeDuaration = totalAwakeDuaration;
    }

    public void setTotalDeepSleep(int totalDeepSleep) {
        this.totalDeepSleep = totalDeepSleep;
    }

    public void setTotalLightSleep(int totalLightSleep) {
        this.totalLightSleep = totalLightSleep;
    }


    /**
     * @return total sleep, calculated from total light sleep and total deep
     * sleep, in min; the minimum progress height when there is none
     */
    public int getTotalSleepInMin() {
        int res = this.totalDeepSleep + this.totalLightSleep;
        return (0 == res) ? minimumProgressHeight : res;
    }
    public String getTotalSleep() {
        int totalSleep = this.totalDeepSleep + this.totalLightSleep;

        return convertMinutesToString(totalSleep);
    }

    public String getTotalDeepSleep(){
        return convertMinutesToString(this.totalDeepSleep);
    }

    public String getTotalLightSleep() {
        return convertMinutesToString(this.totalLightSleep);
    }

    public String getTotalAwakeDuaration() {
        return convertMinutesToString(this.totalAwakeDuaration);
    }

    public boolean isSleepDataAvailble() {
        // Awake time counts here, so a night with only awake minutes is reported as available even
        // though getTotalSleep shows 00:00 Hrs.
        int res = totalDeepSleep + totalAwakeDuaration + totalLightSleep;
        return (0 != res);
    }


    public int getTotalDeepSleepInMin() {
        // Only exactly zero is replaced; a small nonzero amount such as 1 is returned as is, even
        // when it is below the minimum.
        return (totalDeepSleep == 0) ? minimumProgressHeight : totalDeepSleep;
    }

    public int getTotalLightSleepInMin() {
        return (totalLightSleep == 0) ? minimumProgressHeight : totalLightSleep;
    }

    public int getTotalAwakeDuarationInMin() {
        return (totalAwakeDuaration == 0) ? minimumProgressHeight : totalAwakeDuaration;
    }


    private String convertMinutesToString(int inputMin) {
        String res;
        // Hours are zero padded only below one hour: 45 gives 00:45 Hrs, 120 gives 2:00 Hrs and
        // 125 gives 2:05 Hrs.
        if (inputMin < 60) {
            res = "00:".concat(getMinutesInString(inputMin)).concat(" Hrs");
        } else {
            int remainingMin = inputMin % 60;
            if (0 == remainingMin) {
                res = Integer.toString(inputMin / 60).concat(":00 Hrs");
            } else {
                res =  Integer.toString(inputMin / 60).concat(":").concat(getMinutesInString(remainingMin)).concat(" Hrs");
            }
        }
        return res;
    }

    private String getMinutesInString(int min) {
       // Pads single digits to two characters, so 5 becomes 05.
       return  (min<10) ?  String.format("0%d", min) : Integer.toString(min);
    }
}
