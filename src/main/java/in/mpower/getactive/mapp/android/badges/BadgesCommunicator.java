/*
 * Connects the badges feature to the app's shared communication interface. navigate opens
 * BadgesDisplayActivity for the NAV_BADGES key, clearData hands off to BadgesDataManager.shutDown,
 * and the data-fetch and action methods return null or false.
 */
package in.mpower.getactive.mapp.android.badges;

import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.badges.data.BadgesDataManager;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;

import java.util.Map;

public class BadgesCommunicator implements CommunicationInterface
{
	 /**
	  * Also returned by BadgesDisplayActivity.getMenuKey.
	  */
	 public static String navKey = "NAV_BADGES";

	 @Override
	 public void navigate(Context context, String key, Intent intent)
	 {
		 // Other keys are ignored, and the passed intent is not used; a fresh intent is built
		 // instead.
		 if(key.equals(navKey))
		 {
			 Intent i = new Intent(context, BadgesDisplayActivity.class);
			 context.startActivity(i);
		 }
	 }

	 @Override
	 public boolean clearData()
	 {
		 return BadgesDataManager.shutDown();
	 }
	 
	 /* unsupported */
	@Override
	public Object fetchData(String key,	Map<String, Object> param) 
	{
		return null;
	}

	/* unsupported */
	@Override
	public boolean performAction(String key) 
	{
		return false;
	}

	/* unsupported */
	@Override
	public Object fetchData(String key, Map<String, Object> param, CommunicationCallback callback) 
	{
		return null;
	}
}
