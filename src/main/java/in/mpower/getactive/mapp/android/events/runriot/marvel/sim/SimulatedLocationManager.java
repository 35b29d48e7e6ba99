/*
 * Downloads a recorded track of simulation points and replays them one by one to a Play services
 * LocationCallback, on a handler thread. The GPS simulator creates the shared instance, sets the
 * callback and last recorded location, then calls start. The download result is handled on an io
 * thread: it sorts and stores the points, picks a starting index and posts the first point. Each
 * produced point writes its activity mode to shared preferences and may toast a distance
 * deviation. It then schedules the next point after the scaled time gap.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.sim;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.events.runriot.marvel.RunProgressEvent;
import in.mpower.getactive.mapp.android.events.runriot.model.Mode;
import in.mpower.getactive.mapp.android.events.runriot.model.UserState;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

public class SimulatedLocationManager {

    /**
     * Holds the most recently created manager; newInstace replaces it, and instance() returns null
     * until the first call.
     */
    private static SimulatedLocationManager instance ;

    private Context context ;
    private final RunProgressEvent event;
    private final float timeCrunchFactor ;
    /**
     * Runs point production on the caller's looper. uiHandler posts toasts to the main looper,
     * because the download result arrives on an io thread.
     */
    private final Handler handler;
    private final Handler uiHandler;
    /**
     * Position of the point last produced; it is -1 before the first, and each step increments it
     * before produce reads it.
     */
    private int index = -1;
    private long lastDeviationDisplayTimestamp = -1;

    private List<SimulatedLocation> locationList = null;

    private com.google.android.gms.location.LocationCallback locationCallback = null ;

    private Location lastRecordedLocation;


    private SimulatedLocationManager(Context context, RunProgressEvent event, float timeCrunchFactor
                ,Looper looper) {
        this.context = context ;
        this.event = event;
        this.timeCrunchFactor = timeCrunchFactor;
        this.handler = new Handler(looper);
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    public static SimulatedLocationManager newInstace(Context context, RunProgressEvent event,
                                                      float timeCrunchFactor, Looper looper) {

        instance = new SimulatedLocationManager(context, event,  timeCrunchFactor ,looper);
        return instance;
    }

    public static SimulatedLocationManager instance() {
        return instance;
    }

    public final void start(){
        downloadPoints();
    }



    private void downloadPoints(){
        // By default asks for a random point set for the event distance.
        String url ="https://sim-points.example/api/m1/user/data/runriotsim/points/rand/" + event.getEventDistance() ;

        DownloadedLocation downloadedLocation =DownloadedLocation.get();
        if(downloadedLocation !=null){
            // A stored record for this same run switches to fetching that exact set by id, so a
            // restarted run replays the same track; a record from another run is deleted.
            if(event.getRunId().equals(downloadedLocation.getRunID())) {
                url = "https://sim-points.example/api/m1/user/data/runriotsim/points/id/" + downloadedLocation.getDownloadID();
            }else{
                DownloadedLocation.delete();
            }
        }

        showToast("Downloading simulation points",Toast.LENGTH_SHORT);

        DataDownloadManager.newDownloadRequestBuilder(
                        url, null
                ).asUserMode()
                .asJSON(SimLocationListResponse.class)
                .method(HTTP_METHOD.GET)
                .asObservable(DataDownloadManager.getInstance())
                .map(status -> (DataDownloadManager.DownloadStatus<SimLocationListResponse>) status)
                .observeOn(Schedulers.io())
                .subscribe(new Observer<DataDownloadManager.DownloadStatus<SimLocationListResponse>>() {

                    Disposable dis = null;

                    @Override
                    public void onSubscribe(Disposable d) {
                        dis = d;
                    }

                    @Override
                    public void onNext(DataDownloadManager.DownloadStatus<SimLocationListResponse> status) {
                        if(status.isSuccess()){
                            SimulatedLocationManager.this.onLocationDownloaded(status.data);
                            showToast("Finishing downloading simulation points ",Toast.LENGTH_SHORT);
                        }else{
                            showToast("Failed to download sim locs : errorCode="+status.responseCode,Toast.LENGTH_SHORT);
                            GALogger.warning("SimLoc" , "Failed to download sim locs : errorCode=%d" , status.responseCode);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("Failed to download simulation points error="+e.getMessage(), Toast.LENGTH_LONG);
                        GALogger.error("SimLoc" , "Failed to download sim locs :error" , e);
                    }

                    @Override
                    public void onComplete() {
                        dis.dispose();
                    }
                });
    }

    private void onLocationDownloaded(SimLocationListResponse response) {
       List<SimulatedLocation> locList = response.getData();
       // With no points there is nothing to replay, so production never starts and no download id
       // is saved.
       if(locList == null || locList.isEmpty()){
           GALogger.warning("SimLoc" , "Downloaded sim locs contain no points");
           return;
       }
       Collections.sort(locList);//sort the list by time ascending
       locationList = locList;

       //save the downloaded id for future reference
        DownloadedLocation.create(event.getRunId(), response.getMessage()).save(); //message contained the id

       // Order matters: the index search needs the stored sorted list, and production reads the
       // index.
       setStartingIndex();

       startProducing();
    }

    /**
     * Finds the first point whose time equals the last recorded location's time and sets index one
     * before it, so that the increment in startProducing re-emits that point. For example, a match
     * at position 3 gives index 2, then 3. With no last location, or no exact match, playback
     * starts from position 0.
     */
    private void setStartingIndex() {
        long ts = -1;
        if(lastRecordedLocation != null){
            ts = lastRecordedLocation.getTime();
            int i = -1;
            for (SimulatedLocation location : locationList) {
                i++;
                if(ts == location.getTime() ){
                    index= i-1;
                    return;
                }
            }
        }

        index = -1;
    }

    public void setLocationCallback(com.google.android.gms.location.LocationCallback locationCallback){
        this.locationCallback = locationCallback;
    }

    protected void startProducing() {
        // Posting moves production onto the handler thread, where every later point is also
        // produced.
        handler.post(() -> {
            index++;
            produce();
        });
    }


    /**
     * Emits the point at index and, if it is not the last, posts the next one after getDelay.
     * After the last point nothing more is scheduled and index stays there.
     */
    private void produce() {
        SimulatedLocation currentLocation = get(index);
        updateMode(currentLocation.getMode());

        LocationResult result = LocationResult.create(Collections.singletonList((currentLocation.toLocation())));

        // With no callback, as after stopLocationUpdate, the point is skipped but scheduling
        // continues.
        if(locationCallback != null ){
            locationCallback.onLocationResult(result);
        }

        displayDeviation(currentLocation);


        if(index < locationList.size() - 1) {
            long delay = getDelay();
            GALogger.info("SimLoc" , "producing next point at index %d after %d millisecs" , index+1 , delay);
            handler.postDelayed(() -> {
                index++;
                produce();
            }, delay);
        }
    }

    private void displayDeviation(SimulatedLocation currentLocation) {
        //show deviation every 5 secs
        if(lastDeviationDisplayTimestamp > -1 && System.currentTimeMillis() - lastDeviationDisplayTimestamp < 5000 ){
            return ;
        }

        // Compares the distance stored for the run in UserState with the distance recorded for
        // this point, as a percentage of the simulated value: calculated 950 and simulated 1000
        // give |950-1000|*100/1000 = 5.00.
        UserState userState = UserState.getUserState(event.getRunId());
        if(userState != null ){
            int distanceCalculated = (int) Math.round(userState.getDistCovered());
            int distanceSimulated = currentLocation.getDistanceCovered();

            // A simulated distance of zero would divide by zero, so it is skipped without updating
            // the timestamp, and the next point tries again.
            if(distanceSimulated > 0){
                float dev = Math.abs(distanceCalculated-distanceSimulated)*100f/(1f*distanceSimulated);
                showToast(String.format("dist:Calculated=%d, Simulated=%d, deviation=%.2f", distanceCalculated, distanceSimulated, dev) , Toast.LENGTH_SHORT);

                lastDeviationDisplayTimestamp = System.currentTimeMillis();
            }
        }
    }

    private void updateMode(String modeStr) {
        // Null, or "EMPTY" in any letter case, means no mode; any other string must name a Mode
        // constant exactly, or valueOf throws IllegalArgumentException.
        Mode mode = (modeStr == null || "EMPTY".equalsIgnoreCase(modeStr)) ? null : Mode.valueOf(modeStr);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt(".DETECTED_ACTIVITY", toInt(mode)).apply();
    }

    private int toInt(Mode mode) {
        if(mode == null) return DetectedActivity.UNKNOWN;

        switch(mode){
            case ON_BICYCLE : return DetectedActivity.ON_BICYCLE;
            case ON_FOOT : return DetectedActivity.ON_FOOT;
            case STILL : return DetectedActivity.STILL;
            case TILTING : return DetectedActivity.TILTING;
            case WALKING : return DetectedActivity.WALKING;
            case IN_VEHICLE : return DetectedActivity.IN_VEHICLE;
            case RUNNING : return DetectedActivity.RUNNING;
            case UNKNOWN : return DetectedActivity.UNKNOWN;
        }
        return DetectedActivity.UNKNOWN;
    }

    private SimulatedLocation get(int i) {
        return locationList.get(i);
    }

    private long getDelay() {
        // Gap to the next point in milliseconds, scaled by timeCrunchFactor: times 10000 and 13000
        // with factor 0.05 give 3000*0.05 = 150 ms.
        float diff = get(index+1).getTime() - get(index).getTime();

        diff *=timeCrunchFactor;

        return Math.round(diff);
    }

    /**
     * Valid only after a point has been produced; at index -1, or before the download, the lookup
     * fails.
     */
    public String getCurrentMode() {
        return get(index).getMode();
    }

    /**
     * Must be set before the download completes to affect the starting index.
     */
    public void setLastRecordedLocation(Location lastRecordedLocation) {
        this.lastRecordedLocation = lastRecordedLocation;
    }

    private void showToast(String msg, int toastType) {
        uiHandler.post(()->{
            Toast.makeText(context, msg, toastType).show();
        });
    }
}
