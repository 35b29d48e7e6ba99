/*
 * Connects the rewards backend and the local store for stamps and challenges, and returns results
 * as RxJava streams. Reads emit cached data first. getStampCount emits the local stamp count and,
 * when online, follows it with the count fetched from the server. fetchChallengeDetails emits the
 * stored challenge, or an empty one, followed by the server copy. Server results are written back
 * through StampInfo and UserEventResponse so that later local reads see them. Each request sends
 * the device's default time zone ID in an X-GA-TIMEZONE header.
 */
package in.mpower.getactive.mapp.android.rewards;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.PostData;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.rewards.model.StampInfo;
import in.mpower.getactive.mapp.android.rewards.model.UserStampInfo;
import in.mpower.getactive.mapp.android.rewards.model.event.UserEventResponse;
import in.mpower.getactive.mapp.android.rewards.model.reward.RewardClaimRequest;
import in.mpower.getactive.mapp.android.rewards.model.reward.RewardClaimResponse;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.List;
import java.util.TimeZone;

public class StampsRepository {
    private static final String BASE_URL_FOR_CHALLENGES = "https://rewards.example/api";
    private static final String GET_ALL_STAMPS_URL = BASE_URL_FOR_CHALLENGES + "/stamp";
    private static final String CHALLENGE_FETCH_URL_FORMAT = BASE_URL_FOR_CHALLENGES + "/challenge/%s";
    private static final String CHALLENGE_REWARD_URL = BASE_URL_FOR_CHALLENGES + "/challenge/reward";

    /**
     * Only claimTaskReward checks the response code against this value; the two fetch methods
     * accept any response whose data is non-null.
     */
    private static final int HTTP_SUCCESS_RESPONSE_CODE = 200;

    public static List<StampInfo> getAllStamps() {
        return StampInfo.getAllStamps();
    }

    /**
     * Emits one or two counts: the cached size at once, then the server's count when online.
     * concatWith subscribes to the server fetch only after the cached value is emitted, so a
     * subscriber might see 3 and then 5 if the server now holds five stamps. Offline, the stream
     * completes after the single cached value.
     */
    public static Observable<Integer> getStampCount(@NonNull Context context) {
        if (AndroidUtils.isOnline(context)) {
            return Observable.just(getAllStamps().size()).concatWith(fetchAllStampsFromServer());
        } else {
            return Observable.just(getAllStamps().size());
        }
    }

    /**
     * Downloads the user's stamps, saves them through StampInfo.saveAll and emits how many
     * arrived.
     */
    public static Observable<Integer> fetchAllStampsFromServer() {
        Type type = new TypeToken<BaseAPIResponse<UserStampInfo>>() {
        }.getType();
        return new DataDownloadManager.DownloadRequest.Builder(GET_ALL_STAMPS_URL, null)
                .method(HTTP_METHOD.GET)
                .asUserMode()
                .header("X-GA-TIMEZONE", TimeZone.getDefault().getID())
                .asJSON(type)
                .asObservable(DataDownloadManager.getInstance())
                .map(BaseAPIResponse::<UserStampInfo>from)
                .flatMap((Function<BaseAPIResponse<UserStampInfo>,
                        Observable<Integer>>) httpBaseAPIResponse -> {

                    // A missing data object or a missing stamp list yields 0 and saves nothing. An
                    // empty list is still saved and also yields 0.
                    if (httpBaseAPIResponse.getData() != null && httpBaseAPIResponse.getData().getStamps() != null) {
                        List<StampInfo> stampList = httpBaseAPIResponse.getData().getStamps();
                        saveStampsToRealm(stampList);
                        return Observable.just(stampList.size());
                    }

                    return Observable.just(0);
                });
    }

    /**
     * concat subscribes to the server Single only after the local one succeeds. If the server
     * request fails, subscribers have already received the local value when the error arrives.
     */
    public static Observable<UserEventResponse> fetchChallengeDetails(@NonNull String challengeId) {

        return Observable.concat(fetchSingleChallengeLocally(challengeId).toObservable(),
                fetchSingleChallengeFromServer(challengeId).toObservable());
    }

    private static Single<UserEventResponse> fetchSingleChallengeFromServer(@NonNull String challengeId) {
        Type type = new TypeToken<BaseAPIResponse<UserEventResponse>>() {
        }.getType();

        // Bridges the download Observable into a Single. Passing the download's Disposable to the
        // emitter means that disposing the Single also cancels the download subscription.
        return Single.create(emitter -> new DataDownloadManager.DownloadRequest.Builder(String.format(CHALLENGE_FETCH_URL_FORMAT, challengeId), null)
                .asUserMode()
                .header("X-GA-TIMEZONE", TimeZone.getDefault().getID())
                .method(HTTP_METHOD.GET)
                .asJSON(type)
                .asObservable(DataDownloadManager.getInstance())
                .map(BaseAPIResponse::<UserEventResponse>from)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<BaseAPIResponse<UserEventResponse>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        emitter.setDisposable(disposable);
                    }

                    @Override
                    public void onNext(BaseAPIResponse<UserEventResponse> reponse) {
                        UserEventResponse data = reponse.getData();
                        if (data != null) {
                            emitter.onSuccess(data);
                            // The stored record for this challenge ID is deleted before the new
                            // response is saved, so the fresh data takes its place.
                            removeAnyExistingData(challengeId);
                            saveStampDetailsToRealm(data);
                        } else {
                            // A response without data counts as a failure, which ends
                            // fetchChallengeDetails with an error after the local value.
                            emitter.onError(new Throwable("Challenge fetch returned no data"));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        emitter.onError(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * This Single never fails, because a missing record becomes an empty UserEventResponse; the
     * concat in fetchChallengeDetails therefore always goes on to the server request. It runs on
     * the subscribing thread.
     */
    private static Single<UserEventResponse> fetchSingleChallengeLocally(@NonNull String challengeId) {
        return Single.create(emitter -> {
            UserEventResponse response = UserEventResponse.getUserEventResponseByChallengeId(challengeId);
            if (response == null) {
                emitter.onSuccess(new UserEventResponse());
            } else {
                emitter.onSuccess(response);
            }
        });
    }

    private static void saveStampsToRealm(@NonNull List<StampInfo> stampList) {
        StampInfo.saveAll(stampList);
    }

    private static void removeAnyExistingData(@NonNull String challengeId) {
        UserEventResponse.deleteIfAvailable(challengeId);
    }

    private static void saveStampDetailsToRealm(@NonNull UserEventResponse eventResponse) {
        UserEventResponse.save(eventResponse);
    }

    /**
     * Posts the claim as JSON and emits the server's RewardClaimResponse. The outer
     * subscribeOn(Schedulers.io()) runs the create block on an IO thread. The inner
     * subscribeOn(AndroidSchedulers.mainThread()) moves the download subscription to the main
     * thread.
     */
    public static Single<RewardClaimResponse> claimTaskReward(@NonNull RewardClaimRequest taskRequest) {
        return Single.<RewardClaimResponse>create(emitter -> {

            Type type = new TypeToken<BaseAPIResponse<RewardClaimResponse>>() {
            }.getType();



            new DataDownloadManager.DownloadRequest.Builder(CHALLENGE_REWARD_URL, null)
                    .asUserMode()
                    .header("X-GA-TIMEZONE", TimeZone.getDefault().getID())
                    .method(HTTP_METHOD.POST)
                    .postData(PostData.with(taskRequest))
                    .asJSON(type)
                    .contentType("application/json")
                    .asObservable(DataDownloadManager.getInstance())
                    .map(BaseAPIResponse::<RewardClaimResponse>from)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseAPIResponse<RewardClaimResponse>>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            emitter.setDisposable(disposable);
                        }

                        @Override
                        public void onNext(BaseAPIResponse<RewardClaimResponse> response) {
                            // Only code 200 counts as success. Any other code fails with the
                            // server's message added to the error text, and that failure is sent
                            // only while the Single has not been disposed.
                            if (HTTP_SUCCESS_RESPONSE_CODE == response.getCode()) {

                                RewardClaimResponse data = response.getData();
                                if (data != null) {
                                    // The returned challenge state is saved before success is
                                    // emitted, so a subscriber reading the local store in
                                    // onSuccess already sees it. No existing record is deleted
                                    // first on this path.
                                    if (data.getUserChallengeResponse() != null) {
                                        saveStampDetailsToRealm(data.getUserChallengeResponse());
                                    }

                                    emitter.onSuccess(data);
                                } else {
                                    emitter.onError(new Throwable("Reward claim request returned no data"));
                                }
                            } else if (!emitter.isDisposed()) {
                                emitter.onError(new Throwable(String.format("Reward claim request failed due to %s",
                                        response.getMessage())));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            emitter.onError(e);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

        }).subscribeOn(Schedulers.io());
    }

}
