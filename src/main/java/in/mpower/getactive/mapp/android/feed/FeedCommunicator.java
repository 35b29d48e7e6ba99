/*
 * Exposes the feed to other modules through the CommunicationInterface contract, with callers
 * choosing a behaviour by a type or navigation key string matched without regard to case. It can
 * hand out a launch intent for the feed screen, count fresh posts for the logged-in user
 * asynchronously, and wipe the feed's local Realm store. It also routes feed navigation through a
 * version gate that sends builds that are too old to a disabled screen. No state is kept between
 * calls; everything comes from the auth, profile and Realm singletons.
 */
package in.mpower.getactive.mapp.android.feed;

import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.dataModel.FeatureGate;
import in.mpower.getactive.mapp.android.feed.firebase.service.NewFeedCountService;
import in.mpower.getactive.mapp.android.feed.ui.FeedActivity;
import in.mpower.getactive.mapp.android.feed.ui.FeedDisableActivity;
import in.mpower.getactive.mapp.android.feed.ui.model.FeedRealmModule;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.Map;

/**
 * Handles Cross module Data/functionality sharing for Feed Module
 */
public class FeedCommunicator implements CommunicationInterface {

	@Override
	public Object fetchData(String type, Map<String, Object> input) {
		// Only FEED_INTENT is answered, and the caller must put a Context under DATA; any other
		// type yields null.
		if (type.equalsIgnoreCase("FEED_INTENT")){
			Context ctx = (Context)input.get("DATA");
			//Build an intent for FeedActivity
			Intent activity = new Intent(ctx, FeedActivity.class);
			// REORDER_TO_FRONT brings an already running feed activity forward instead of stacking
			// a second one.
			activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			return activity;
		}
		return null;
	}

	/**
	 * Lets every result path accept a null callback.
	 */
	private void doCallback(CommunicationCallback callback, int errorCode, Object retVal){
		if (callback==null)
			return;
		callback.done(errorCode, retVal);
	}

	@Override
	public Object fetchData(String type, Map<String, Object> input, CommunicationCallback callback) {
		// The return value is always 0 and carries no result. The count arrives later through the
		// callback as (1, count), or as (-1, -1) when no user is logged in or the lookup fails.
		// Unknown types get no callback at all.
		if (type.equalsIgnoreCase("POSTS_COUNT")){
			String userId = AuthManager.getInstance().getCurrentLoggedInUser();
			if (userId==null){
				doCallback(callback, -1, -1);
				return 0;
			}
			Long fromTimeStamp = (Long)input.get("TS");

			GALogger.info("NewFeedCountService", "fetchData()");
			// The lookup runs on the IO scheduler and the callback fires on the main thread, so
			// callers may update views from it.
			NewFeedCountService.getFreshTileCount(userId, fromTimeStamp)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new SingleObserver<Integer>() {
				@Override
				public void onSubscribe(Disposable d) {

				}

				@Override
				public void onSuccess(Integer tileCount) {
					doCallback(callback, 1, tileCount);
				}

				@Override
				public void onError(Throwable e) {
					doCallback(callback, -1, -1);
				}
			});
		}
		return 0;
	}

	@Override
	public boolean performAction(String action) {
		return false;
	}

	@Override
	public boolean clearData() {
		//Delete All Realm data!
		Realm realm = Realm.getInstance(FeedRealmModule.getRealmConfig());
		// Deleting all objects in one transaction empties every table under the feed Realm
		// configuration at once; the instance is closed afterwards to release it.
		realm.beginTransaction();
		realm.deleteAll();
		realm.commitTransaction();
		realm.close();
		return true;
	}

	public static String navKey = "NAV_FEED";

	@Override
	public void navigate(Context ctx, String id, Intent navIntent) {
		if (id.equalsIgnoreCase(navKey)){
			//call navigate for FeedActivity
			checkIfFeedEnabled(navIntent, ctx);
		}
	}

	/**
	 * Picks the screen: with no profile nothing opens, and with no feed gate or an unknown app
	 * version the feed opens. Otherwise the build must reach the gate's minimum, so version 40
	 * against a minimum of 42 opens the disabled screen, while 42 opens the feed.
	 */
	private void checkIfFeedEnabled(Intent navIntent, Context ctx){
		UserProfile userProfile = ProfileDataManager.getInstance().getData(null);
		if (userProfile==null)
			return;
		FeatureGate featureGate = userProfile.getFeatureGate(AppFeature.FEED);
		if (featureGate==null){
			startFeedActivity(navIntent, ctx);
			return;
		}
		Integer currentVersionNumber = CommonUtil.getVersionNumber(ctx);
		if (currentVersionNumber==null){
			startFeedActivity(navIntent, ctx);
			return;
		}
		if (currentVersionNumber < featureGate.getMinSupportedVersion()){
			startFeedDisabledActivity(navIntent, ctx);
		} else{
			startFeedActivity(navIntent, ctx);
		}
	}

	private void startFeedActivity(Intent navIntent, Context ctx){
		Intent feedIntent = new Intent(ctx, FeedActivity.class);
		feedIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		ctx.startActivity(feedIntent);
	}

	private void startFeedDisabledActivity(Intent navIntent, Context ctx){
		Intent feedIntent = new Intent(ctx, FeedDisableActivity.class);
		feedIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		ctx.startActivity(feedIntent);
	}
}
