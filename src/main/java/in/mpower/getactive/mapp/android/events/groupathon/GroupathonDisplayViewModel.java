package in.mpower.getactive.mapp.android.events.groupathon;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import in.mpower.getactive.mapp.android.chat.newChat.chatEngine.ChatManager;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;
import in.mpower.getactive.mapp.android.common.enums.FeatureType;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.Triplet;
import in.mpower.getactive.mapp.android.events.TrekMenuData;
import in.mpower.getactive.mapp.android.events.TrekPath;
import in.mpower.getactive.mapp.android.events.data.EventsData;
import in.mpower.getactive.mapp.android.events.data.EventsDataManager;
import in.mpower.getactive.mapp.android.events.data.Groupathon;
import in.mpower.getactive.mapp.android.events.groupathon.groupathon_cards.GroupathonCardSelectionListener;
import in.mpower.getactive.mapp.android.events.groupathon.model.EventDate;
import in.mpower.getactive.mapp.android.events.groupathon.model.GroupathonUserAPIResponse;
import in.mpower.getactive.mapp.android.events.groupathon.my_team_details.StealthStateChangeListener;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the groupathon shown on screen (from the cached events data) and publishes it as
 * LiveData: dates, cards, the route drawn up to the team's actual and contributed distance, the
 * top teams' markers and the team chat. Card taps and stealth changes land here.
 */
public class GroupathonDisplayViewModel extends ViewModel
        implements GroupathonCardSelectionListener, StealthStateChangeListener {

    private MutableLiveData<Boolean> noGroupathonLiveData = new MutableLiveData<>();
    private MutableLiveData<String> startDateLiveData = new MutableLiveData<>();
    private MutableLiveData<String> endDateLiveData = new MutableLiveData<>();
    private MutableLiveData<Pair<Groupathon, Boolean>> groupathonLiveData = new MutableLiveData<>();
    private MutableLiveData<Groupathon> myTeamCardSelectedLiveData = new MutableLiveData<>();
    private MutableLiveData<Pair<Groupathon, Boolean>> leaderBoardSelectedLiveData = new MutableLiveData<>();
    private MutableLiveData<TrekMenuData> prepareMapLiveData = new MutableLiveData<>();
    private MutableLiveData<Triplet<PolylineOptions, PolylineOptions, PolylineOptions>> displayTrekRouteLiveData = new MutableLiveData<>();
    private MutableLiveData<Pair<TrekPath, List<GroupathonUserAPIResponse.GroupInfo>>> placeMarkerLiveData = new MutableLiveData<>();
    private MutableLiveData<ConversationMeta> gropathonConversationLiveData = new MutableLiveData<>();
    private MutableLiveData<String> updateUnreadMessageCountLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> hideUnreadMessageCountLiveData = new MutableLiveData<>();

    private final SimpleDateFormat groupathonDateFormat = new SimpleDateFormat("dd MMM yyyy");
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private TrekMenuData trekData;
    private TrekPath trekPath;
    private Groupathon groupathon;
    private Boolean isSpectator = false;
    private boolean isChatListened;
    private boolean isConversationPosted;

    LiveData<Boolean> getNoGroupathonLiveData() {
        return noGroupathonLiveData;
    }

    LiveData<String> getStartDateLiveData() {
        return startDateLiveData;
    }

    LiveData<String> getEndDateLiveData() {
        return endDateLiveData;
    }

    LiveData<Pair<Groupathon, Boolean>> getGroupathonLiveData() {
        return groupathonLiveData;
    }

    LiveData<Groupathon> getMyTeamCardSelectedLiveData() {
        return myTeamCardSelectedLiveData;
    }

    LiveData<Pair<Groupathon, Boolean>> getLeaderBoardSelectedLiveData() {
        return leaderBoardSelectedLiveData;
    }

    LiveData<TrekMenuData> getPrepareMapLiveData() {
        return prepareMapLiveData;
    }

    LiveData<Triplet<PolylineOptions, PolylineOptions, PolylineOptions>> getDisplayTrekRouteLiveData() {
        return displayTrekRouteLiveData;
    }

    LiveData<Pair<TrekPath, List<GroupathonUserAPIResponse.GroupInfo>>> getPlaceMarkerLiveData() {
        return placeMarkerLiveData;
    }

    LiveData<ConversationMeta> getGropathonConversationLiveData() {
        return gropathonConversationLiveData;
    }

    LiveData<String> getUpdateUnreadMessageCountLiveData() {
        return updateUnreadMessageCountLiveData;
    }

    LiveData<Boolean> getHideUnreadMessageCountLiveData() {
        return hideUnreadMessageCountLiveData;
    }

    void showData(@NonNull TrekMenuData trekData) {
        this.trekData = trekData;
        EventsData data = EventsDataManager.getInstance().getData(null);
        groupathon = data == null ? null : data.getGroupathon();
        if (groupathon == null) {
            noGroupathonLiveData.setValue(true);
            return;
        }
        handleGroupathonData();
        listenToTeamChat();
    }

    private void handleGroupathonData() {
        EventDate date = groupathon.getTrekData().getDate();
        startDateLiveData.setValue(groupathonDateFormat.format(date.getStartDate()));
        endDateLiveData.setValue(groupathonDateFormat.format(date.getEndDate()));
        // A team without a rank yet only watches.
        Integer rank = groupathon.getUserTrek().getRank();
        isSpectator = rank == null || rank <= 0;
        groupathonLiveData.setValue(new Pair<>(groupathon, isSpectator));
    }

    /**
     * The first emission brings the conversation; later ones only update the unread badge.
     */
    private void listenToTeamChat() {
        String chatId = groupathon.getUserTrek().getChatID();
        if (isChatListened || !Assert.isValid(chatId)) {
            return;
        }
        isChatListened = true;
        compositeDisposable.add(ChatManager.getInstance()
                .listenToAConversationMap(FeatureType.GROUPATHON, chatId)
                .subscribeOn(Schedulers.io())
                .subscribe(conversationMeta -> {
                    if (!isConversationPosted) {
                        isConversationPosted = true;
                        gropathonConversationLiveData.postValue(conversationMeta);
                    } else if (conversationMeta.getNumOfUnreadMessage() != null && conversationMeta.getNumOfUnreadMessage() > 0) {
                        updateUnreadMessageCountLiveData.postValue(conversationMeta.getNumOfUnreadMessage().toString());
                    } else {
                        hideUnreadMessageCountLiveData.postValue(true);
                    }
                }, Throwable::printStackTrace));
    }

    @Override
    public void onGroupathonCardSelected(@NonNull GroupathonCardType groupathonCardType) {
        if (GroupathonCardType.CARD_TYPE_LEADERBOARD.equals(groupathonCardType)) {
            leaderBoardSelectedLiveData.setValue(new Pair<>(groupathon, isSpectator));
        } else {
            myTeamCardSelectedLiveData.setValue(groupathon);
        }
    }

    @Override
    public void onStealthStateChange(@NonNull Groupathon groupathonUpdatedWithStealthState) {
        groupathon = groupathonUpdatedWithStealthState;
        handleGroupathonData();
        if (trekPath != null) {
            handleTrekPath(trekPath);
        }
    }

    public void onMapReady() {
        prepareMapLiveData.setValue(trekData);
        TrekDataLoader.loadTrekPath(trekData.getTrekRouteId(), trekPath -> {
            this.trekPath = trekPath;
            handleTrekPath(trekPath);
        }, compositeDisposable);
    }

    private void handleTrekPath(@NonNull TrekPath trekPath) {
        getPathPolyLines(trekPath)
                .subscribeOn(Schedulers.computation())
                .subscribe(new SingleObserver<Triplet<PolylineOptions, PolylineOptions, PolylineOptions>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(Triplet<PolylineOptions, PolylineOptions, PolylineOptions> trek) {
                        displayTrekRouteLiveData.postValue(trek);
                        placeMarkers(trekPath);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * The activity walks the route once, so the teams go in ascending covered distance.
     */
    private void placeMarkers(@NonNull TrekPath path) {
        List<GroupathonUserAPIResponse.GroupInfo> groups = new ArrayList<>();
        for (GroupathonUserAPIResponse.GroupInfo group : groupathon.getAllTreksSortedByRank()) {
            if (group.getSteps() != null && group.getSteps().getCovered() != null) {
                groups.add(group);
            }
        }
        Collections.sort(groups, (o1, o2) -> Integer.compare(o1.getSteps().getCovered().getDistance(),
                o2.getSteps().getCovered().getDistance()));
        placeMarkerLiveData.postValue(new Pair<>(path, groups));
    }

    /**
     * The full route, the part the team actually walked and the part it contributed (the two
     * differ while members are in stealth mode). Spectators get the full route only.
     */
    private Single<Triplet<PolylineOptions, PolylineOptions, PolylineOptions>> getPathPolyLines(@NonNull TrekPath trekPath) {
        return Single.create(e -> {
            List<TrekPath.Step> steps = trekPath.routes.get(0).legs.get(0).steps;
            GroupathonUserAPIResponse.StepsAndDistanceX csteps = groupathon.getUserTrek().getCsteps();
            int contributedDistance = csteps == null || csteps.getContributedDistance() == null ? 0 : csteps.getContributedDistance();
            int actualDistance = csteps == null || csteps.getActualDistance() == null ? 0 : csteps.getActualDistance();
            PolylineOptions trek = new PolylineOptions();
            PolylineOptions actualAchieved = new PolylineOptions();
            PolylineOptions contributed = new PolylineOptions();
            boolean showContributed = !isSpectator;
            boolean showAchieved = !isSpectator && actualDistance != contributedDistance;
            double totalDistance = 0;
            for (TrekPath.Step step : steps) {
                List<LatLng> latLngList = PolyUtil.decode(step.polyline.points);
                for (int j = 0; j < latLngList.size(); j++) {
                    LatLng startPoint = latLngList.get(j);
                    if ((showContributed || showAchieved) && j != latLngList.size() - 1) {
                        LatLng endPoint = latLngList.get(j + 1);
                        double heading = SphericalUtil.computeHeading(startPoint, endPoint);
                        double distance = SphericalUtil.computeDistanceBetween(startPoint, endPoint);
                        totalDistance += distance;
                        if (showContributed) {
                            if (contributedDistance < totalDistance) contributed.add(startPoint);
                            contributed.add(contributedDistance >= totalDistance ? startPoint
                                    : SphericalUtil.computeOffset(startPoint, contributedDistance - totalDistance + distance, heading));
                            showContributed = contributedDistance >= totalDistance;
                        }
                        if (showAchieved) {
                            if (actualDistance < totalDistance) actualAchieved.add(startPoint);
                            actualAchieved.add(actualDistance >= totalDistance ? startPoint
                                    : SphericalUtil.computeOffset(startPoint, actualDistance - totalDistance + distance, heading));
                            showAchieved = actualDistance >= totalDistance;
                        }
                    }
                    trek.add(startPoint);
                }
            }
            e.onSuccess(new Triplet<>(trek, actualAchieved, contributed));
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        compositeDisposable.dispose();
    }
}
