/*
 * Routes string-keyed requests from other screens to buddy data and screens. fetchData maps each
 * key to a BuddyDataManager or BuddyUtils call, navigate opens NewBuddyActivity, performAction
 * saves rejections or invites, and clearData wipes local buddy stores before shutting the manager
 * down. Unrecognised keys return null and unrecognised actions return false.
 */
package in.mpower.getactive.mapp.android.buddies;

import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.buddies.data.BuddyDataManager;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.Map;

/**
 * Communication controller for buddy screens.
 */
public class BuddyCommunicator implements CommunicationInterface
{
  /**
   * This field is public, static and mutable; navigate reaches it by class name because its own
   * parameter of the same name shadows it.
   */
  public static String navKey = "NAV_BUDDIES";

  @Override public Object fetchData(String key, Map<String, Object> hash)
  {
    if(key.equals("BUDDY_OBJECT_LIST"))
    {
      try
      {
        // getData(null) is called twice, and null is handed to toJSON when no data is held; a
        // DataAdapterException is only printed, and the method then returns null.
        return  JSONAdapter.toJSON(BuddyDataManager.getInstance().getData(null) != null
            ? BuddyDataManager.getInstance().getData(null).getBuddyList() : null);
      }
      catch (DataAdapterException e)
      {
        e.printStackTrace();
      }
    }
    else if(key.equals("BUDDY_LIST"))
    {
      return BuddyUtils.getBuddyEmailsListFromLocal();
    }
    else if(key.equals("BUDDY_LIST_REJECTIONS"))
    {
      return BuddyUtils.getBuddyRejectedEmails();
    }
    else if(key.equals("BUDDY_LIST_INVITES"))
    {
      return BuddyUtils.getBuddyInvitesEmails();
    }
    else if(key.equals("BUDDY_INVITE_RESPOND"))
    {
      // For a null or empty map the branch falls through to return null; a value of another type
      // makes the cast throw ClassCastException.
      if(Assert.isNonEmpty(hash))
      {
        Long notificationId = (Long)hash.get("notificationId");
        Boolean isAccepted = (Boolean)hash.get("status");
        return BuddyUtils.respondToInvite(notificationId, isAccepted);
      }
    }
    else if(key.equals("BUDDY_LIST_UPDATE"))
    {
      // Forces a synchronous refresh and returns the data object itself rather than JSON.
      return BuddyDataManager.getInstance().getData(RefreshPolicy.REFRESH_SYNCHRONOUSLY);
    }
    return null;
  }

  @Override public Object fetchData(String key, Map<String, Object> hash,
      CommunicationCallback communicationCallback)
  {
    // The callback variant always returns null and never invokes the callback.
    return null;
  }

  @Override public void navigate(Context context, String navKey, Intent extras)
  {
    // The match ignores case, and the extras are not forwarded to the new activity.
    if(navKey.equalsIgnoreCase(BuddyCommunicator.navKey))
    {
      Intent intent = new Intent(context, NewBuddyActivity.class);
      context.startActivity(intent);
    }
  }

  @Override public boolean performAction(String action)
  {
    if(action.equals("BUDDY_UPDATE_REJECTIONS"))
    {
      BuddyUtils.saveBuddyRejections();
      return true;
    }
    else if(action.equals("BUDDY_UPDATE_INVITES"))
    {
      BuddyUtils.saveBuddyInvites();
      return true;
    }
    return false;
  }

  @Override public boolean clearData()
  {
    // Local stores are cleared first; the result is whatever BuddyDataManager.shutDown reports.
    BuddyUtils.removeBuddyDataFromLocal();
    BuddyUtils.removeBuddyRejectionsDataFromLocal();
    BuddyUtils.removeBuddyInvitesDataFromLocal();
    return BuddyDataManager.shutDown();
  }
}
