/*
 * Turns a Groupathon record into the LiveData a team-details screen observes: the team progress
 * percentage, members sorted by contributed distance, and a contribution/actual progress pair
 * while any member is in stealth mode. handleData derives all of these from one Groupathon.
 * handleStealthModeToggling posts a stealth on/off request, publishes the parsed response and then
 * feeds it back through handleData, so every derived value refreshes after a toggle. Request
 * subscriptions are gathered in a CompositeDisposable that onCleared clears.
 */
package in.mpower.getactive.mapp.android.events.groupathon.my_team_details;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.events.data.Groupathon;
import in.mpower.getactive.mapp.android.events.data.JGroupTrekSet;
import in.mpower.getactive.mapp.android.events.groupathon.BaseViewModelForMyTeamData;
import in.mpower.getactive.mapp.android.events.groupathon.model.GroupathonUserAPIResponse;
import in.mpower.getactive.mapp.android.events.groupathon.util.GroupathonUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MyTeamDetailsViewModel extends BaseViewModelForMyTeamData {
    private MutableLiveData<Integer> teamProgressLiveData = new MutableLiveData<>();
    private MutableLiveData<List<GroupathonUserAPIResponse.MyGroupMember>> groupMembersLiveData = new MutableLiveData<>();
    /**
     * First is the contribution percentage and second the actual percentage, both truncated to
     * int; this is only set while some member is in stealth mode.
     */
    private MutableLiveData<Pair<Integer, Integer>> actualProgressWithStealthProgressLiveData = new MutableLiveData<>();
    private MutableLiveData<Groupathon> successfullyToggledStealthStateLiveData = new MutableLiveData<>();
    private MutableLiveData<String> failureStealthToggleLiveData = new MutableLiveData<>();
    /**
     * Holds the stealth-toggle request subscriptions so onCleared can dispose any still in flight.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    LiveData<Integer> getTeamProgressLiveData() {
        return teamProgressLiveData;
    }

    LiveData<List<GroupathonUserAPIResponse.MyGroupMember>> getGroupMembersLiveData() {
        return groupMembersLiveData;
    }

    LiveData<Pair<Integer, Integer>> getActualProgressWithStealthProgressLiveData() {
        return actualProgressWithStealthProgressLiveData;
    }

    LiveData<Groupathon> getSuccessfullyToggledStealthStateLiveData() {
        return successfullyToggledStealthStateLiveData;
    }

    LiveData<String> getFailureStealthToggleLiveData() {
        return failureStealthToggleLiveData;
    }

    @Override
    protected void onCleared() {
        // Clearing here stops pending toggle callbacks from running after the ViewModel is
        // cleared.
        compositeDisposable.clear();
        super.onCleared();
    }

    /**
     * Runs the base-class initial handling first, then sets progress, the sorted members and
     * finally the stealth pair, all from the same Groupathon.
     */
    public void handleData(@NonNull Groupathon dataFromDB) {
        handleInitialData(dataFromDB);
        setTeamProgress(dataFromDB);
        setTeamData(dataFromDB);
        setTeamStealthProgressIfInStealthMode(dataFromDB.getUnderlyingJSONAdapterObject().getGroup().getUsers(), dataFromDB.getUnderlyingJSONAdapterObject().getGroup().getCsteps());
    }

    void handleStealthModeToggling(boolean currentlyInStealthMode) {
        // The suffix is the opposite of the current state: true sends /off and false sends /on.
        String url = "https://www.fitness-app.example/api/m1/user/data/grouptrek/groupathon/stealth" + (currentlyInStealthMode ? "/off" : "/on");
        Type typeToUse = new TypeToken<JGroupTrekSet>() {
        }.getType();
        // A POST in user mode with a groupathon API version header of 2; the JSON response is
        // parsed into a JGroupTrekSet using the TypeToken type.
        Observable<DataDownloadManager.DownloadStatus> downloadRequest = new DataDownloadManager.DownloadRequest.Builder(url, null).asUserMode().header("X-GA-API-VERSION-GROUPATHON", "2").method(HTTP_METHOD.POST).asJSON(typeToUse).asObservable(DataDownloadManager.getInstance());
        // The request runs on the IO scheduler, but results are delivered on the main thread,
        // which LiveData.setValue requires.
        downloadRequest.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<DataDownloadManager.DownloadStatus>() {
            @Override
            public void onSubscribe(Disposable d) {
                compositeDisposable.add(d);
            }

            @Override
            public void onNext(DataDownloadManager.DownloadStatus downloadStatus) {
                if (downloadStatus.isSuccess()) {
                    JGroupTrekSet getactiveApiResponse = (JGroupTrekSet) downloadStatus.data;
                    // Rebuilds a Groupathon from the response for the logged-in user. It is
                    // published first and then passed to handleData, so progress, members and
                    // stealth values match the new state.
                    Groupathon groupathon = new Groupathon(getactiveApiResponse.getGroupathon(), AuthManager.getInstance().getCurrentLoggedInUser());
                    successfullyToggledStealthStateLiveData.setValue(groupathon);
                    handleData(groupathon);
                } else {
                    // A completed but unsuccessful download reports the message carried in the
                    // status, while a thrown error below reports a fixed text.
                    failureStealthToggleLiveData.setValue(downloadStatus.message);
                }
            }

            @Override
            public void onError(Throwable e) {
                failureStealthToggleLiveData.setValue("Some error occurred. Please try again");
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void setTeamProgress(Groupathon dataFromDB) {
        GroupathonUserAPIResponse.StepsAndDistanceX cStepsObject = dataFromDB.getTrekData().getGroup().getCsteps();
        Float contributionPercentage = cStepsObject.getContributionPercentage();
        // getContributionPercentage gives a Float and intValue truncates it, so 42.9 becomes 42.
        teamProgressLiveData.setValue(contributionPercentage.intValue());
    }

    private void setTeamData(@NonNull Groupathon dataFromDb) {
        GroupathonUserAPIResponse.MyGroupInfo group = dataFromDb.getUnderlyingJSONAdapterObject().getGroup();
        // getUsers gives a Set, so its members are copied into a new list that can be sorted
        // without touching the group's own collection.
        List<GroupathonUserAPIResponse.MyGroupMember> users = new ArrayList<>(group.getUsers());
        sortGroupMemberDataByCoveredDistance(users);
        groupMembersLiveData.setValue(users);
    }

    private void sortGroupMemberDataByCoveredDistance(@NonNull List<GroupathonUserAPIResponse.MyGroupMember> teamDataToBeSorted) {
        // The arguments are swapped in the comparison to sort in descending order: contributed
        // distances of 300 and 500 end up as 500 then 300.
        Collections.sort(teamDataToBeSorted, (GroupathonUserAPIResponse.MyGroupMember my1, GroupathonUserAPIResponse.MyGroupMember my2) -> Integer.compare(my2.getSteps().getContributedDistance(), my1.getSteps().getContributedDistance()));
    }

    private void setTeamStealthProgressIfInStealthMode(@NonNull Set<GroupathonUserAPIResponse.MyGroupMember> users, @NonNull GroupathonUserAPIResponse.StepsAndDistanceX cstepsObject) {
        // When no member is in stealth mode the pair LiveData is not updated, so it keeps any
        // earlier value.
        if(GroupathonUtil.isGroupInStealthMode(users)){
            //Publish contribution and actual progress while any member is in stealth mode
            actualProgressWithStealthProgressLiveData.setValue(new Pair<>(cstepsObject.getContributionPercentage().intValue(), cstepsObject.getActualPercentage().intValue()));
        }
    }

}
