/*
 * Backs the walkathon screen. showData reads the cached walkathon from EventsDataManager and
 * publishes its dates and card data through LiveData, or a no-walkathon flag when there is none.
 * Once the map is ready, onMapReady publishes the trek menu data and loads the route in the
 * background. The route is then turned on a computation thread into three polylines (full route,
 * walked part, contributed part) plus marker data, which are posted back with postValue. Card taps
 * and stealth changes arrive through the two listener interfaces, and a stealth change redoes both
 * the card data and the route drawing. showData must run before onMapReady, because onMapReady
 * reads the trekData that showData stores.
 */
package in.mpower.getactive.mapp.android.events.walkathon;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import in.mpower.getactive.mapp.android.common.utils.Triplet;
import in.mpower.getactive.mapp.android.events.TrekMenuData;
import in.mpower.getactive.mapp.android.events.TrekPath;
import in.mpower.getactive.mapp.android.events.data.EventsData;
import in.mpower.getactive.mapp.android.events.data.EventsDataManager;
import in.mpower.getactive.mapp.android.events.groupathon.TrekDataLoader;
import in.mpower.getactive.mapp.android.events.groupathon.model.EventDate;
import in.mpower.getactive.mapp.android.events.walkathon.model.WalkathonUserAPIResponse;
import in.mpower.getactive.mapp.android.events.walkathon.my_details.StealthStateChangeListener;
import in.mpower.getactive.mapp.android.events.walkathon.walkathon_cards.WalkathonCardSelectionListener;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WalkathonDisplayViewModel extends ViewModel
        implements WalkathonCardSelectionListener, StealthStateChangeListener {

    private MutableLiveData<Boolean> noWalkathonLiveData = new MutableLiveData<>();
    private MutableLiveData<String> startDateLiveData = new MutableLiveData<>();
    private MutableLiveData<String> endDateLiveData = new MutableLiveData<>();
    /**
     * Pairs the walkathon with the spectator flag that handleWalkathonData computes.
     */
    private MutableLiveData<Pair<Walkathon, Boolean>> walkathonLiveData = new MutableLiveData<>();
    private MutableLiveData<Walkathon> myCardSelectedLiveData = new MutableLiveData<>();
    private MutableLiveData<Pair<Walkathon, Boolean>> leaderboardSelectedLiveData = new MutableLiveData<>();
    private MutableLiveData<TrekMenuData> prepareMapLiveData = new MutableLiveData<>();
    /**
     * The first element is the full route, the second the walked (actual) part and the third the
     * contributed part, as built in getPathPolyLines.
     */
    private MutableLiveData<Triplet<
            PolylineOptions,
            PolylineOptions,
            PolylineOptions
            >> displayTrekRouteLiveData = new MutableLiveData<>();
    private MutableLiveData<Pair<TrekPath, List<WalkathonUserAPIResponse.WalkInfo>>> placeMarkerLiveData =
            new MutableLiveData<>();
    /**
     * Stored by showData for onMapReady. trekPath is stored when the route loads, so a stealth
     * change can redraw it without loading it again.
     */
    private TrekMenuData trekData;
    private TrekPath trekPath;

    private final SimpleDateFormat walkathonDateFormat = new SimpleDateFormat("dd MMM yyyy");

    private Walkathon walkathon;

    /**
     * Set only when the walkathon has a user trek; otherwise it keeps its previous value, which
     * starts at false.
     */
    private Boolean isSpectator = false;

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    LiveData<Boolean> getNoWalkathonLiveData() {
        return noWalkathonLiveData;
    }

    LiveData<String> getStartDateLiveData() {
        return startDateLiveData;
    }

    LiveData<String> getEndDateLiveData() {
        return endDateLiveData;
    }

    LiveData<Pair<Walkathon, Boolean>> getWalkathonLiveData() {
        return walkathonLiveData;
    }

    LiveData<TrekMenuData> getPrepareMapLiveData() {
        return prepareMapLiveData;
    }

    LiveData<Triplet<PolylineOptions, PolylineOptions, PolylineOptions>> getDisplayTrekRouteLiveData() {
        return displayTrekRouteLiveData;
    }

    LiveData<Pair<TrekPath, List<WalkathonUserAPIResponse.WalkInfo>>> getPlaceMarkerLiveData() {
        return placeMarkerLiveData;
    }

    LiveData<Walkathon> getMyCardSelectedLiveData() {
        return myCardSelectedLiveData;
    }

    LiveData<Pair<Walkathon, Boolean>> getLeaderBoardSelectedLiveData() {
        return leaderboardSelectedLiveData;
    }

    /**
     * Reads the cached events data. When there is none, or it holds no walkathon, only the
     * no-walkathon signal is sent.
     * trekData is kept because onMapReady uses it later.
     */
    void showData(@NonNull TrekMenuData trekData) {
        // A null result takes the same branch as a result without a walkathon.
        EventsData data = EventsDataManager.getInstance().getData(null);
        Walkathon walkathon = null;
        if (data != null) {
            walkathon = data.getWalkathon();
        }
        // Assigned even when null, so a walkathon from an earlier call is not kept.
        this.walkathon = walkathon;
        this.trekData = trekData;
        if (walkathon == null) {
            noWalkathonLiveData.setValue(true);
        } else {
            handleWalkathonData();
        }
    }

    private void handleWalkathonData() {
        // Requires a non-null trek data and date on any walkathon that is present.
        setDates(walkathon.getTrekData().getDate());
        if (walkathon.getUserTrek() != null) {
            isSpectator = isSpectator(walkathon.getUserTrek().getRank());
        }
        setWalkathonCardData();
    }

    private void setDates(@NonNull EventDate date) {
        startDateLiveData.setValue(walkathonDateFormat.format(date.getStartDate()));
        endDateLiveData.setValue(walkathonDateFormat.format(date.getEndDate()));
    }

    private void setWalkathonCardData() {
        walkathonLiveData.setValue(new Pair<>(walkathon, isSpectator));
    }

    @Override
    public void onWalkathonCardSelected(@NonNull WalkathonCardType type) {
        // Any card type other than leaderboard is treated as the user's own card.
        if (WalkathonCardType.CARD_TYPE_LEADERBOARD.equals(type)) {
            leaderboardSelectedLiveData.setValue(new Pair<>(walkathon, isSpectator));
        } else {
            myCardSelectedLiveData.setValue(walkathon);
        }
    }

    @Override
    public void onStealthStateChange(@NonNull Walkathon walkathon) {
        this.walkathon = walkathon;
        // Repeats showData's walkathon branch so that the dates, spectator flag and card data
        // match the new object. It then redraws the route, because the walked and contributed
        // lengths come from the user trek. It uses the trekPath that onMapReady's loader stored.
        handleWalkathonData();
        handleTrekPath(trekPath);
    }

    public void onMapReady() {
        prepareMap(trekData);
        // The callback stores the route before drawing it, so later stealth changes can reuse it.
        TrekDataLoader.loadTrekPath(trekData.getTrekRouteId(), (trekPath) -> {
            this.trekPath = trekPath;
            handleTrekPath(trekPath);
        }, compositeDisposable);
    }

    private void prepareMap(@NonNull TrekMenuData trekData) {
        prepareMapLiveData.setValue(trekData);
    }

    private void handleTrekPath(@NonNull TrekPath trekPath) {
        // Single.create runs on the computation scheduler, so onSuccess is called off the main
        // thread. That is why the results are published with postValue.
        getPathPolyLines(trekPath)
                .subscribeOn(Schedulers.computation())
                .subscribe(new SingleObserver<Triplet<PolylineOptions, PolylineOptions, PolylineOptions>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so that onCleared cancels a computation that is still running.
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

    private void placeMarkers(@NonNull TrekPath path) {
        // Copies the rank-sorted list so that the walkathon's own list is not reordered. It then
        // sorts the copy by covered distance, ascending: covered values 300, 1200 and 800 become
        // 300, 800 and 1200.
        ArrayList<WalkathonUserAPIResponse.WalkInfo> treks = new ArrayList<>(walkathon.getAllTreksSortedByRank());
        Collections.sort(treks, (o1, o2) -> Integer.compare(o1.getSteps().getCovered().getDistance(),
                o2.getSteps().getCovered().getDistance()));
        placeMarkerLiveData.postValue(new Pair<>(path, treks));
    }

    // Builds the full route, the actually walked part and the contributed part of the route.
    private Single<Triplet<PolylineOptions, PolylineOptions, PolylineOptions>> getPathPolyLines(
            @NonNull TrekPath trekPath
    ) {
        return Single.create((e) -> {
            // Only the first route and its first leg are used. Each step carries an encoded
            // polyline that is decoded below.
            List<TrekPath.Step> steps = trekPath.routes.get(0).legs.get(0).steps;
            // Without a user trek there is no walked part, so only the full route is built.
            WalkathonUserAPIResponse.MyWalkInfo userTrek = walkathon.getUserTrek();
            // Both targets are compared with running totals in meters from SphericalUtil.
            int contributedDistance = userTrek == null ? 0 : userTrek.getCsteps().getContributedDistance();
            int actualDistance = userTrek == null ? 0 : userTrek.getCsteps().getActualDistance();
            PolylineOptions trek = new PolylineOptions();
            PolylineOptions actualAchieved = new PolylineOptions();
            PolylineOptions contributed = new PolylineOptions();
            double totalDistance = 0;
            boolean shouldShowContributedPolyLine = userTrek != null;
            // When actual equals contributed, the walked line would trace the same points as the
            // contributed line, so it is not built and stays empty.
            boolean shouldShowAchievedPolyLine = actualDistance != contributedDistance;
            for (int i = 0; i < steps.size(); i++) {
                final List<LatLng> latLngList = PolyUtil.decode(steps.get(i).polyline.points);
                for (int j = 0; j < latLngList.size(); j++) {
                    LatLng startPoint = latLngList.get(j);

                    // Segment math is skipped for spectators, once both partial lines are
                    // finished, and on a step's last point, which has no following point inside
                    // that step. The full route still gets every point.
                    if (!isSpectator
                            && (shouldShowContributedPolyLine || shouldShowAchievedPolyLine)
                            && j != latLngList.size() - 1) {

                        LatLng endPoint = latLngList.get(j + 1);

                        double heading = SphericalUtil.computeHeading(startPoint,
                                endPoint);

                        double distance = SphericalUtil.computeDistanceBetween(startPoint,
                                endPoint);

                        // totalDistance is now the route length from the start up to endPoint.
                        totalDistance += distance;

                        if (shouldShowContributedPolyLine) {

                            // While the target reaches past the end of the segment, the whole
                            // segment is covered and only its start is added. Once the target
                            // falls inside the segment, the line ends at a point cut along the
                            // segment's heading. For example, with segments of 100 and 100 meters
                            // and contributedDistance 150, the total reaches 200 on the second
                            // segment, and the offset is 150 - 200 + 100 = 50 meters past its
                            // start.
                            if (contributedDistance >= totalDistance) {
                                contributed.add(startPoint);
                            } else {
                                contributed.add(startPoint);
                                LatLng diffPoint = SphericalUtil.computeOffset
                                        (startPoint,
                                                contributedDistance
                                                        - totalDistance
                                                        + distance,
                                                heading);
                                contributed.add(diffPoint);
                                // Cleared so that later segments add nothing more to this line.
                                shouldShowContributedPolyLine = false;
                            }
                        }

                        if (shouldShowAchievedPolyLine) {

                            // Same cut as for the contributed line, but using actualDistance.
                            if (actualDistance >= totalDistance) {
                                actualAchieved.add(startPoint);
                            } else {
                                actualAchieved.add(startPoint);
                                LatLng diffPoint = SphericalUtil.computeOffset
                                        (startPoint,
                                                actualDistance
                                                        - totalDistance
                                                        + distance,
                                                heading);
                                actualAchieved.add(diffPoint);
                                shouldShowAchievedPolyLine = false;
                            }
                        }
                    }

                    // Added outside the branches above, so trek receives every decoded point of
                    // the route.
                    trek.add(startPoint);
                }
            }
            e.onSuccess(new Triplet<>(
                    trek,
                    actualAchieved,
                    contributed
            ));
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Cancels the subscriptions added to compositeDisposable, so no route results are posted
        // after clearing.
        compositeDisposable.dispose();
    }

    private boolean isSpectator(int rank) {
        // A rank of zero or below marks a spectator; any positive rank marks a participant.
        return rank <= 0;
    }
}
