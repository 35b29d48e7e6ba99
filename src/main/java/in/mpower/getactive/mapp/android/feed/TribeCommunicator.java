/*
 * Lets other modules open the tribes screen: only navigate does anything, and only for the
 * NAV_TRIBE key matched without regard to case. Every data, action and clear request is declined
 * with null or false.
 */
package in.mpower.getactive.mapp.android.feed;

import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribesActivity;

import java.util.Map;

/**
 * Handles Cross module Data/functionality sharing for Tribe Module
 */
public class TribeCommunicator implements CommunicationInterface {
	@Override
	public Object fetchData(String type, Map<String, Object> input) {
		return null;
	}

	@Override
	public Object fetchData(String type, Map<String, Object> input, CommunicationCallback callback) {
		return null;
	}

	@Override
	public boolean performAction(String action) {
		return false;
	}

	@Override
	public boolean clearData() {
		return false;
	}

	public static String navKey = "NAV_TRIBE";

	@Override
	public void navigate(Context ctx, String id, Intent navIntent) {
		if (id.equalsIgnoreCase(navKey)){
			//call navigate for TribesActivity
			Intent feedIntent = new Intent(ctx, TribesActivity.class);
			// REORDER_TO_FRONT reuses a running tribes activity instead of stacking a new one.
			feedIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			ctx.startActivity(feedIntent);
		}
	}

}
