/*
 * Turns one check-in result and the stored recent check-ins into LiveData values for a success
 * screen. The caller hands over a CheckInResponse with setCheckInResponse and then calls loadData,
 * which posts the image, name, points, duration and point-cap message, followed by up to three
 * recent check-ins. Each value has its own LiveData, and each getter returns that same object.
 * Observers see only the fields that were posted, because several of them are posted only under a
 * condition.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.viewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInResponse;

import java.util.List;

public class CheckInSuccessViewModel extends AndroidViewModel {

    private MutableLiveData<String> imageUrlLiveData = new MutableLiveData<>() ;
    private MutableLiveData<String> pointsLiveData = new MutableLiveData<>() ;
    private MutableLiveData<String> durationLiveData = new MutableLiveData<>() ;
    private MutableLiveData<String> checkInNameLiveData = new MutableLiveData<>();
    private MutableLiveData<String> pointsExceededLiveData = new MutableLiveData<>();
    private MutableLiveData<CheckInData> firstRecentCheckInLiveData = new MutableLiveData<>();
    private MutableLiveData<CheckInData> secondRecentCheckInLiveData = new MutableLiveData<>();
    private MutableLiveData<CheckInData> thirdRecentCheckInLiveData = new MutableLiveData<>();
    /**
     * Must be set before loadData runs, because processCheckInResponse reads it without a null
     * check.
     */
    private CheckInResponse checkInResponse ;

    public CheckInSuccessViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<String> getImageUrlLiveData() {
        return imageUrlLiveData;
    }

    public MutableLiveData<String> getPointsLiveData() {
        return pointsLiveData;
    }

    public MutableLiveData<String> getDurationLiveData() {
        return durationLiveData;
    }

    public MutableLiveData<String> getCheckInNameLiveData(){
        return checkInNameLiveData;
    }

    public MutableLiveData<CheckInData> getFirstRecentCheckInLiveData() {
        return firstRecentCheckInLiveData;
    }

    public MutableLiveData<CheckInData> getSecondRecentCheckInLiveData() {
        return secondRecentCheckInLiveData;
    }

    public MutableLiveData<CheckInData> getThirdRecentCheckInLiveData() {
        return thirdRecentCheckInLiveData;
    }

    public MutableLiveData<String> getPointsExceededLiveData() {
        return pointsExceededLiveData;
    }

    /**
     * The response fields are posted first, then the recent list. Since postValue hands values to
     * the main thread, a background caller may also use this method.
     */
    public void loadData(){
        processCheckInResponse();
        processLastThreeCheckIns();
    }

    public void setCheckInResponse(CheckInResponse checkInResponse) {
        this.checkInResponse = checkInResponse;
    }

    private void processCheckInResponse(){

        // Image and name are always posted, even when null, so an observer can receive null here.
        imageUrlLiveData.postValue(checkInResponse.getUserCheckInResponse().getImage());
        checkInNameLiveData.postValue(checkInResponse.getUserCheckInResponse().getName());
        // Points are posted only when positive. With 0 points, pointsLiveData keeps whatever it
        // held before, so the view can hide the points line.
        if(checkInResponse.getUserCheckInResponse().getPoints()>0)
            pointsLiveData.postValue(checkInResponse.getUserCheckInResponse().getPoints()+"");
        // A null duration is skipped rather than turned into the text "null".
        if(checkInResponse.getDuration()!=null)
            durationLiveData.postValue(checkInResponse.getDuration().toString());

        // The message is shown as the cap notice only when isPointCapReached is true. Otherwise
        // the LiveData is never posted.
        if(checkInResponse.isPointCapReached()) {
            pointsExceededLiveData.postValue(checkInResponse.getMsg());
        }
    }

    private void processLastThreeCheckIns(){

        // The list must be non-null, because isEmpty is called on it directly.
        List<CheckInData> recentCheckIns = CheckInData.getLastThreeCheckIns();

        if(recentCheckIns.isEmpty())
            return;

        // Slots fill in order by list size. With two items, first and second are posted and third
        // stays untouched.
        firstRecentCheckInLiveData.postValue(recentCheckIns.get(0));

        if(recentCheckIns.size() > 1){
            secondRecentCheckInLiveData.postValue(recentCheckIns.get(1));
        }

        if(recentCheckIns.size() > 2){
            thirdRecentCheckInLiveData.postValue(recentCheckIns.get(2));
        }
    }

}
