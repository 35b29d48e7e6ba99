/*
 * Keeps the selfie-contest screen's data: two in-memory lists of SelfiePost (all contest posts and
 * the current user's own posts), a map of participants by creator id, and a styled status message,
 * each published through MutableLiveData. Initial pages come from FirebaseSelfieDataFetchers as
 * Singles. The start-observing methods subscribe to FirebaseSelfieDataListeners streams for added,
 * changed and removed posts and fold each event into the matching list. Every callback here is
 * observed on the main thread, so the shared lists are mutated there. oldestRelScore is the paging
 * cursor shared by the contest fetch, the contest change listener and the add/remove handlers, and
 * setParentActivity must run before updateSelfieMessageTextView because the message builders load
 * typefaces from it.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.selfieContestActivity;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;

import in.mpower.getactive.mapp.android.chat.newChat.models.Participant;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.CustomTypeFaceSpan;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.events.selfieContest.FirebaseUtils.FirebaseSelfieDataFetchers;
import in.mpower.getactive.mapp.android.events.selfieContest.FirebaseUtils.FirebaseSelfieDataListeners;
import in.mpower.getactive.mapp.android.events.selfieContest.FirebaseUtils.FirebaseSelfieUtils;
import in.mpower.getactive.mapp.android.events.selfieContest.models.SelfiePost;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SelfieContestViewModel extends AndroidViewModel {
    /**
     * Used only as the context for AndroidUtils.getTypeFace in the message builders; it stays null
     * until setParentActivity is called.
     */
    private Activity parentActivity;
    /**
     * Contest posts, kept sorted by relScore with the highest first. The same instance is posted
     * to contestSelfiePostLiveData on every change, so observers receive this live list rather
     * than a copy.
     */
    private List<SelfiePost> listOfContestSelfies = new ArrayList<>();
    /**
     * Current user's posts, kept sorted by createdAt with the newest first, and posted as the same
     * instance to mySelfiePostLiveData.
     */
    private List<SelfiePost> listOfMySelfies = new ArrayList<>();
    /**
     * Cache of Participant by creator id. It grows across startFetchingParticipantInfo calls and
     * decides which creators still need fetching.
     */
    private HashMap<String, Participant> participantHashMap = new HashMap<>();

    private MutableLiveData<List<SelfiePost>> contestSelfiePostLiveData = new MutableLiveData<>();
    private MutableLiveData<List<SelfiePost>> mySelfiePostLiveData = new MutableLiveData<>();
    private MutableLiveData<HashMap<String, Participant>> participantPair = new MutableLiveData<>();
    /**
     * Single-post change events for contest and own posts. Each is emitted after the matching list
     * entry has been handled, so observers can refresh one row instead of the whole list.
     */
    private MutableLiveData<SelfiePost> updatedContestSelfieLiveData = new MutableLiveData<>();
    private MutableLiveData<SelfiePost> updatedMySelfieLiveData = new MutableLiveData<>();
    /**
     * Paging cursor. It starts at Long.MAX_VALUE for the first fetch, then holds getCreatedAt of
     * the last post in the relScore-sorted contest list. startFetchingContestSelfieFromLiveData
     * and startObservingUpdatesOnContestSelfie read it at call time.
     */
    private Long oldestRelScore = Long.MAX_VALUE;
    /**
     * True when a contest fetch brought nothing new, either an empty page or only ids already
     * held. False when a fetch added at least one post.
     */
    private MutableLiveData<Boolean> isOnLastPage = new MutableLiveData<>();
    private MutableLiveData<SpannableString> uploadTextMessageLiveData = new MutableLiveData<>();

    public SelfieContestViewModel(@NonNull Application application) {
        super(application);
    }

    MutableLiveData<List<SelfiePost>> getContestSelfiePostLiveData() {
        return contestSelfiePostLiveData;
    }

    MutableLiveData<SpannableString> getUploadTextMessageLiveData() {
        return uploadTextMessageLiveData;
    }

    public void setParentActivity(Activity parentActivity) {
        this.parentActivity = parentActivity;
    }

    MutableLiveData<Boolean> getIsOnLastPage() {
        return isOnLastPage;
    }

    MutableLiveData<HashMap<String, Participant>> getParticipantPair() {
        return participantPair;
    }

    MutableLiveData<List<SelfiePost>> getMySelfiePostLiveData() {
        return mySelfiePostLiveData;
    }

    MutableLiveData<SelfiePost> getUpdatedContestSelfieLiveData() {
        return updatedContestSelfieLiveData;
    }

    MutableLiveData<SelfiePost> getUpdatedMySelfieLiveData() {
        return updatedMySelfieLiveData;
    }

    /**
     * Subscribes to change events for the user's own posts. The returned CompositeDisposable holds
     * the subscription, which onSubscribe adds, and disposing it stops the updates. Each event
     * replaces the matching entry in listOfMySelfies. The post is then emitted through
     * updatedMySelfieLiveData even when no entry matched or the replacement was skipped.
     */
    CompositeDisposable startObservingUpdatesOnMySelfie(String eventId) {
        Observable<SelfiePost> observable = FirebaseSelfieDataListeners.addMySelfieChangeListener(eventId);
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SelfiePost>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(SelfiePost selfiePost) {
                        updateSelfieInMyList(selfiePost);
                        updatedMySelfieLiveData.postValue(selfiePost);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

        return compositeDisposable;
    }

    /**
     * Same pattern for contest posts, but the listener is built with the value oldestRelScore has
     * at this moment. Later reassignments of the field do not reach an existing subscription.
     */
    CompositeDisposable startObservingUpdatesOnContestSelfie(String eventId) {
        Observable<SelfiePost> observable = FirebaseSelfieDataListeners.addOnPublicSelfieChangeListener(
                eventId, oldestRelScore);
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SelfiePost>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(SelfiePost selfiePost) {
                        updateSelfieInContestList(selfiePost);
                        updatedContestSelfieLiveData.postValue(selfiePost);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                    }
                });

        return compositeDisposable;
    }

    /**
     * Each newly created own post is appended, the list is resorted newest first, and the whole
     * list is reposted.
     */
    CompositeDisposable startObservingNewMySelfieAdded(String eventId) {
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        FirebaseSelfieDataListeners.addOnNewMySelfieCreatedListener(eventId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SelfiePost>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(SelfiePost selfiePost) {
                        listOfMySelfies.add(selfiePost);
                        sortSelfiePostsByCreatedAtDescendingOrder(listOfMySelfies);
                        mySelfiePostLiveData.postValue(listOfMySelfies);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

        return compositeDisposable;
    }

    /**
     * Each new contest post is appended, the list is resorted by relScore, and the cursor is moved
     * before the list is posted.
     */
    CompositeDisposable startObservingContestNewSelfieAdded(String eventId) {
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        FirebaseSelfieDataListeners.addOnNewPublicSelfieCreatedListener(eventId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SelfiePost>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(SelfiePost selfiePost) {
                        listOfContestSelfies.add(selfiePost);
                        sortSelfiePostsByRelscoreDescendingOrder(listOfContestSelfies);
                        // After the sort, the last element has the lowest relScore, and its
                        // createdAt becomes the cursor. For example, with relScores 9, 5, 2 the
                        // post scored 2 supplies the value. The list cannot be empty here because
                        // an element was just added.
                        oldestRelScore = listOfContestSelfies.get(listOfContestSelfies.size() - 1).getHeader().getCreatedAt();
                        contestSelfiePostLiveData.postValue(listOfContestSelfies);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

        return compositeDisposable;
    }

    /**
     * Removal events carry only the post id. The matching entry is dropped and the list reposted.
     * An unknown id leaves the list unchanged but still reposts it.
     */
    CompositeDisposable startObservingMySelfieRemoved(String eventId) {
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        FirebaseSelfieDataListeners.addOnMySelfieRemovedListener(eventId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(String s) {
                        removeSelfieFromMyList(s);
                        sortSelfiePostsByCreatedAtDescendingOrder(listOfMySelfies);
                        mySelfiePostLiveData.postValue(listOfMySelfies);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

        return compositeDisposable;
    }

    /**
     * Contest removal works the same way, and the cursor is also recomputed from the new last
     * element. When the list becomes empty, the cursor keeps its previous value.
     */
    CompositeDisposable startObservingContestSelfieRemoved(String eventId) {
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        FirebaseSelfieDataListeners.addOnPublicSelfieRemovedListener(eventId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(String s) {
                        removeSelfieFromContestList(s);
                        sortSelfiePostsByRelscoreDescendingOrder(listOfContestSelfies);
                        // the list may be empty once its last selfie is removed
                        if (!listOfContestSelfies.isEmpty()) {
                            oldestRelScore = listOfContestSelfies.get(listOfContestSelfies.size() - 1).getHeader().getCreatedAt();
                        }
                        contestSelfiePostLiveData.postValue(listOfContestSelfies);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

        return compositeDisposable;
    }

    void startFetchingMySelfieFromLiveData(String eventId) {
        // Loads the user's own posts, passing the current user's id through
        // FirebaseSelfieUtils.maskIt with Long.MAX_VALUE as the starting bound. The result is
        // appended to whatever listOfMySelfies already holds, then sorted and posted. Failures are
        // only logged.
        FirebaseSelfieDataFetchers.getMySelfieList(eventId, FirebaseSelfieUtils.maskIt(AuthManager.getInstance().getCurrentLoggedInUser()), Long.MAX_VALUE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<SelfiePost>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(List<SelfiePost> selfiePostList) {
                        listOfMySelfies.addAll(selfiePostList);
                        sortSelfiePostsByCreatedAtDescendingOrder(listOfMySelfies);
                        mySelfiePostLiveData.postValue(listOfMySelfies);
                    }

                    @Override
                    public void onError(Throwable e) {
                        GALogger.error("Error while fetching my selfies", e.getMessage());
                    }
                });
    }

    void startFetchingParticipantInfo(List<SelfiePost> listOfContestSelfies) {
        // Fetches Participant data only for posts whose creator is not cached yet.
        // getNewUserSeflie filters the list and wraps it in a Single, which is handed to
        // getParticipantListFromMaskIdList.
        FirebaseSelfieDataFetchers.getParticipantListFromMaskIdList(getNewUserSeflie(listOfContestSelfies))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<Pair<String, Participant>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(List<Pair<String, Participant>> participantList) {
                        // Each returned pair is keyed by its first element, and an existing key is
                        // overwritten. The whole accumulated map, not just the new entries, is
                        // posted.
                        for (Pair<String, Participant> participantPairs : participantList) {
                            participantHashMap.put(participantPairs.first, participantPairs.second);
                        }
                        participantPair.postValue(participantHashMap);
                    }

                    @Override
                    public void onError(Throwable e) {
                        GALogger.error("Error while fetching participant data", e.getMessage());
                    }
                });
    }

    /**
     * Collects the posts whose getCreatedBy is not a key of participantHashMap. Several posts by
     * one uncached creator all stay in the result. An empty input, or one whose creators are all
     * cached, gives an empty list.
     */
    private Single<List<SelfiePost>> getNewUserSeflie(List<SelfiePost> selfiePostList) {
        List<SelfiePost> emptyList = new ArrayList<>();
        for (SelfiePost post : selfiePostList) {
            if (!participantHashMap.containsKey(post.getHeader().getCreatedBy())) {
                emptyList.add(post);
            }
        }
        return Single.just(emptyList);
    }

    void startFetchingContestSelfieFromLiveData(String eventId) {
        // Fetches the next page of contest posts, passing the current oldestRelScore.
        FirebaseSelfieDataFetchers.getContestSelfieList(eventId, oldestRelScore)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<SelfiePost>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(List<SelfiePost> selfiePostList) {
                        // An empty page marks the end of paging. Otherwise addContestSelfiesToList
                        // merges the new ids and sets isOnLastPage itself. The list is then
                        // resorted, and the cursor moves to the createdAt of the lowest-relScore
                        // post, so the following call passes that value. A page made only of known
                        // ids still leads to a repost.
                        if (selfiePostList.size() > 0) {
                            addContestSelfiesToList(selfiePostList);
                            sortSelfiePostsByRelscoreDescendingOrder(listOfContestSelfies);
                            oldestRelScore = listOfContestSelfies.get(listOfContestSelfies.size() - 1).getHeader().getCreatedAt();
                            contestSelfiePostLiveData.postValue(listOfContestSelfies);
                        } else {
                            isOnLastPage.postValue(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        GALogger.error("Error while fetching contest selfies", e.getMessage());
                    }
                });
    }


    private void sortSelfiePostsByCreatedAtDescendingOrder(List<SelfiePost> selfiePostList) {
        try {
            // Sorts in place with the newest createdAt first.
            Collections.sort(selfiePostList, (selfiePost, t1) -> {
                long isGreaterThan = selfiePost.getHeader().getCreatedAt();
                long isLesserThan = t1.getHeader().getCreatedAt();
                // The inner ternary is an ascending three-way compare that yields only -1, 0 or 1,
                // so negating it cannot overflow and reverses the order. For createdAt 100 vs 200
                // it gives -1, negated to 1, so the 200 post sorts first.
                return -(isGreaterThan < isLesserThan ? -1 : (isGreaterThan == isLesserThan ? 0 : 1));
            });
        } catch (Exception e) {
            // Any exception from the getters or the sort is logged and swallowed. Callers then
            // post the list in whatever order it was left.
            GALogger.error("Data corrupt: ", e.getMessage());
        }
    }

    /**
     * Same scheme as the createdAt sort, keyed on getRelScore, with the highest first.
     */
    private void sortSelfiePostsByRelscoreDescendingOrder(List<SelfiePost> selfiePostList) {
        try {
            Collections.sort(selfiePostList, (selfiePost, t1) -> {
                long isGreaterThan = selfiePost.getHeader().getRelScore();
                long isLesserThan = t1.getHeader().getRelScore();
                return -(isGreaterThan < isLesserThan ? -1 : (isGreaterThan == isLesserThan ? 0 : 1));
            });
        } catch (Exception e) {
            GALogger.error("Data corrupt: ", e.getMessage());
        }
    }

    /**
     * Appends only posts whose id is not yet in listOfContestSelfies. They are collected first, so
     * every containment check runs against the list as it stood before this page. A null page
     * changes nothing and posts nothing.
     */
    private void addContestSelfiesToList(List<SelfiePost> selfiePostList) {
        if (selfiePostList != null) {
            List<SelfiePost> tempList = new ArrayList<>();
            for (SelfiePost temp : selfiePostList) {
                // Containment is a linear id scan, so merging a page costs page size times list
                // size comparisons.
                if (!listOfContestSelfieContains(temp)) {
                    tempList.add(temp);
                }
            }
            // isOnLastPage becomes false if anything was added and true if the page held only
            // known ids. For example, a page of 3 posts with 1 unseen adds that 1 post and posts
            // false.
            if (tempList.size() > 0) {
                listOfContestSelfies.addAll(tempList);
                isOnLastPage.postValue(false);
            } else {
                isOnLastPage.postValue(true);
            }
        }
    }

    /**
     * Removes the first entry whose header id equals selfieId. The break ends the loop right after
     * remove shifts later elements down, so no index is skipped or read past the end. An id that
     * is not present leaves the list unchanged.
     */
    private void removeSelfieFromMyList(String selfieId) {
        for (int i = 0; i < listOfMySelfies.size(); i++) {
            if (listOfMySelfies.get(i).getHeader().getId().equals(selfieId)) {
                listOfMySelfies.remove(i);
                break;
            }
        }
    }

    /**
     * Same first-match removal for the contest list; the caller then resorts and moves the cursor.
     */
    private void removeSelfieFromContestList(String selfieId) {
        for (int i = 0; i < listOfContestSelfies.size(); i++) {
            if (listOfContestSelfies.get(i).getHeader().getId().equals(selfieId)) {
                listOfContestSelfies.remove(i);
                break;
            }
        }
    }

    /**
     * Replaces the entry with the same id only when the incoming post is valid and not deleted;
     * otherwise the old entry stays. Either way the loop stops at the first id match, and a post
     * with no match is ignored.
     */
    void updateSelfieInMyList(SelfiePost selfiePost) {
        for (int i = 0; i < listOfMySelfies.size(); i++) {
            if (listOfMySelfies.get(i).getHeader().getId().equals(selfiePost.getHeader().getId())) {
                if (selfiePost.isValid() && !selfiePost.getHeader().isDeleted()) {
                    listOfMySelfies.set(i, selfiePost);
                }
                break;
            }
        }
    }

    /**
     * Same replacement rule for the contest list, called from the contest change listener.
     * Replacing an entry does not resort the list, even if its relScore changed.
     */
    void updateSelfieInContestList(SelfiePost selfiePost) {
        for (int i = 0; i < listOfContestSelfies.size(); i++) {
            if (listOfContestSelfies.get(i).getHeader().getId().equals(selfiePost.getHeader().getId())) {
                if (selfiePost.isValid() && !selfiePost.getHeader().isDeleted()) {
                    listOfContestSelfies.set(i, selfiePost);
                }
                break;
            }
        }
    }

    private boolean listOfContestSelfieContains(SelfiePost post) {
        for (SelfiePost temp : listOfContestSelfies) {
            if (temp.getHeader().getId().equals(post.getHeader().getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the status message from the latest own post. Null means there is no post, so the
     * upload prompt is shown.
     */
    void updateSelfieMessageTextView(SelfiePost myLatestSelfie) {
        if (myLatestSelfie == null) {
            showUploadSelfieMessage();
        } else {
            switch (myLatestSelfie.getHeader().getStatus()) {
                // UPLOADED and INITIATED share the waiting message.
                case UPLOADED:
                    showSelfieWaitingStatusMessage();
                    break;
                case INITIATED:
                    showSelfieWaitingStatusMessage();
                    break;
                case APPROVED:
                    showSelfieAcceptedMessage();
                    break;
                case REJECTED:
                    showSelfieRejectedMessage();
                    break;
                // Any other status falls back to the upload prompt.
                default:
                    showUploadSelfieMessage();
                    break;
            }
        }
    }

    private void showSelfieAcceptedMessage() {
        // The text has 41 characters. "Congrats!" spans 0..9, the newline sits at 9, and the
        // sentence fills 10..41, so the typeface span at 0..41 covers all of it. Changing the
        // wording means recounting these offsets, because setSpan throws IndexOutOfBoundsException
        // for an end past the length.
        SpannableString spannableString = new SpannableString("Congrats!\n" +
                "Your latest selfie is approved.");
        Typeface tf = AndroidUtils.getTypeFace(parentActivity, AndroidUtils.Font.MONT_B);
        spannableString.setSpan(new CustomTypeFaceSpan("", tf), 0, 41, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // spannablestring for congrats text
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#9ccd66")), 0, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Size and centring apply only to the first line. The colour span at 9..41 starts at the
        // newline and covers the second line.
        spannableString.setSpan(new RelativeSizeSpan(1.2f), 0, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // spannablestring for remaining text
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#070707")), 9, 41, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        uploadTextMessageLiveData.postValue(spannableString);
    }

    private void showSelfieRejectedMessage() {
        SpannableString selfieRejectedMessage = new SpannableString("Your latest selfie has been rejected.");
        Typeface tf1 = AndroidUtils.getTypeFace(parentActivity, AndroidUtils.Font.MONT_B);
        // 37 is the full length of the rejected sentence, so the typeface and colour spans cover
        // the whole text.
        selfieRejectedMessage.setSpan(new CustomTypeFaceSpan("", tf1), 0, 37, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        selfieRejectedMessage.setSpan(new ForegroundColorSpan(Color.parseColor("#BFE64A19")), 0, 37, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        uploadTextMessageLiveData.postValue(selfieRejectedMessage);
    }

    private void showSelfieWaitingStatusMessage() {
        SpannableString updateMessage = new SpannableString(
                "We will let you know once\n" +
                        "your selfies are approved");

        // 51 covers the whole two-line text: 25 characters, the newline at 25, then 25 more.
        // Colour, centring and typeface therefore apply to both lines.
        updateMessage.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, 51, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        updateMessage.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, 51, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Typeface tf = AndroidUtils.getTypeFace(parentActivity, AndroidUtils.Font.CABIN);
        updateMessage.setSpan(new CustomTypeFaceSpan("", tf), 0, 51, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        uploadTextMessageLiveData.postValue(updateMessage);

    }

    private void showUploadSelfieMessage() {
        // The text has 23 characters. 0..16 is "Upload your best" in the CABIN face and 17..23 is
        // "selfie" in the MONT_B face, so the space at 16 gets neither typeface span.
        SpannableString spannableString = new SpannableString("Upload your best selfie");
        Typeface tf = AndroidUtils.getTypeFace(parentActivity, AndroidUtils.Font.CABIN);
        spannableString.setSpan(new CustomTypeFaceSpan("", tf), 0, 16, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Typeface tf1 = AndroidUtils.getTypeFace(parentActivity, AndroidUtils.Font.MONT_B);
        spannableString.setSpan(new CustomTypeFaceSpan("", tf1), 17, 23, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        uploadTextMessageLiveData.postValue(spannableString);
    }


    /**
     * Delegates to FirebaseSelfieDataListeners.removeListeners. The CompositeDisposables returned
     * by the start methods are not disposed here.
     */
    public void removeSelfieListeners() {
        FirebaseSelfieDataListeners.removeListeners();
    }

}
