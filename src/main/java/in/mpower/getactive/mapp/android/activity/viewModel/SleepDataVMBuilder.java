/*
 * Collects the fields of one day's sleep record step by step. It then produces either a
 * DaySleepDataViewModel holding all of them or a SleepCardViewModel holding only the three
 * duration totals. Each with* method stores its value and returns the same builder, so calls can
 * be chained in any order before build or buildSleepCard. Unset numbers stay 0 and unset lists
 * stay null.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import java.util.List;

public class SleepDataVMBuilder {

    private long startTime;
    private long endTime;
    private long timeStamp;
    private int totalDeepSleep;
    private int totalLightSleep;
    private int totalAwakeDuaration;
    private int totalSleepDuration;
    private List<Integer> sleepData;
    private List<Integer> sleepDataColor;

    public SleepDataVMBuilder(long timeStamp) {
        this.timeStamp = timeStamp;
        totalDeepSleep = 0;
        totalLightSleep = 0;
        totalAwakeDuaration = 0;
        totalSleepDuration = 0;
    }
    /**
     * Leaves the timestamp at 0, which build then copies unchanged.
     */
    public SleepDataVMBuilder() {
        totalDeepSleep = 0;
        totalLightSleep = 0;
        totalAwakeDuaration = 0;
        totalSleepDuration = 0;
    }

    public SleepDataVMBuilder withStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public SleepDataVMBuilder withEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public SleepDataVMBuilder withTotalDeepSleep(int totalDeepSleep) {
        this.totalDeepSleep = totalDeepSleep;
        return this;
    }

    public SleepDataVMBuilder withTotalLightSleep(int totalLightSleep) {
        this.totalLightSleep = totalLightSleep;
        return this;
    }

    public SleepDataVMBuilder withTotalAwakeDuaration(int totalAwakeDuaration) {
        this.totalAwakeDuaration = totalAwakeDuaration;
        return this;
    }

    public SleepDataVMBuilder withTotalSleepDuration(int totalSleepDuration) {
        this.totalSleepDuration = totalSleepDuration;
        return this;
    }

    /**
     * Keeps the caller's list reference; the builder makes no copy of it.
     */
    public SleepDataVMBuilder withSleepData(List<Integer> sleepData) {
        this.sleepData = sleepData;
        return this;
    }
    public SleepDataVMBuilder withSleepDataColor(List<Integer> sleepDataColor) {
        this.sleepDataColor = sleepDataColor;
        return this;
    }
    /**
     * Can be called more than once; each call makes a new view model, but all of them get the same
     * list references held by the builder.
     */
    public DaySleepDataViewModel build() {
        DaySleepDataViewModel dataViewModel = new DaySleepDataViewModel();
        dataViewModel.setTimeStamp(timeStamp);
        dataViewModel.setStartTime(startTime);
        dataViewModel.setEndTime(endTime);
        dataViewModel.setTotalDeepSleep(totalDeepSleep);
        dataViewModel.setTotalLightSleep(totalLightSleep);
        dataViewModel.setTotalAwakeDuaration(totalAwakeDuaration);
        dataViewModel.setTotalSleepDuration(totalSleepDuration);
        dataViewModel.setSleepData(sleepData);
        dataViewModel.setSleepDataColor(sleepDataColor);
        return dataViewModel;
    }

    /**
     * Times, total sleep duration and both lists are not passed on; the card starts with its
     * default minimum progress height.
     */
    public SleepCardViewModel buildSleepCard() {
        SleepCardViewModel cardVM = new SleepCardViewModel();
        cardVM.setTotalDeepSleep(totalDeepSleep);
        cardVM.setTotalAwakeDuaration(totalAwakeDuaration);
        cardVM.setTotalLightSleep(totalLightSleep);
        return cardVM;
    }

}
