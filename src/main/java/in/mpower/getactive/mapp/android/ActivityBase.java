/*
 * Shared base for the app's screens. On create it puts a notification icon and unseen count into
 * the support action bar, builds the slide menu with the user's name and picture, and sends menu,
 * header and home-button clicks to the other activities. The header picture comes from the image
 * cache under its relative URI. On a miss, a background task fetches it from the server, rounds
 * it, shows it and stores it under that same URI, so later screens find it cached. Logout runs as
 * a background task that covers the content with a progress view, signs the user out, and then
 * either restores the screen or restarts at login in a fresh task.
 */
package in.mpower.getactive.mapp.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrorix.slidemenu.SlideMenu;
import com.lorrorix.slidemenu.SlideMenuInterface;

import in.mpower.getactive.mapp.android.backend.auth.AuthManager;
import in.mpower.getactive.mapp.android.backend.data.Constants;
import in.mpower.getactive.mapp.android.backend.data.DataManagerFactory;
import in.mpower.getactive.mapp.android.backend.data.DataStoreManager;
import in.mpower.getactive.mapp.android.buddies.BuddyActivity;
import in.mpower.getactive.mapp.android.data.DataActivity;
import in.mpower.getactive.mapp.android.leaderboard.LeaderboardActivity;
import in.mpower.getactive.mapp.android.login.LoginActivity;
import in.mpower.getactive.mapp.android.notification.NotificationActivity;
import in.mpower.getactive.mapp.android.profile.ProfileActivity;
import in.mpower.getactive.mapp.android.treks.TreksActivity;
import in.mpower.getactive.mapp.android.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.utils.DataException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Base Activity. Implements the actions available from the Navigation slide
 * and handles the common actionbar configuration on create. It also creates the slide menu. This has to be
 * inherited by the other activities to handle the slide out menu
 * 
 * 
 */
@SuppressLint("NewApi")
public abstract class ActivityBase extends DebuggerBase implements SlideMenuInterface.OnSlideMenuItemClickListener{
	
	/**
	 * Passed to the SlideMenu constructor as its last argument when the menu is built in onCreate.
	 */
	private static final int SLIDE_DURATION = 111;
	protected boolean _ShowingNotification = false;
	protected SlideMenu _slidemenu;
	/**
	 * Set to the application context on every onCreate, so it stays null until the first subclass
	 * activity has been created.
	 */
	private static Context gContext;
	
	
	// Called when the Activity is first created. protected so that derived
	// activities can override
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gContext = getApplicationContext();
		
		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setCustomView(R.layout.notification);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		
		// The count badge lives in the custom notification layout; with 3 unseen it shows "3", and
		// with 0 it is removed from its parent so only the icon remains.
		TextView notificationCount = (TextView) actionBar.getCustomView().findViewById(R.id.notification_count);
		// If the dashboard data holds no notifications, the count stays 0 and the badge is
		// removed.
		int unseenCount = 0;
		if (DataManagerFactory.getDataManager().getDashboardData().getNotifications() != null)
			unseenCount = DataManagerFactory.getDataManager().getDashboardData().getNotifications()._Unseen;
		
		if (unseenCount > 0)
			notificationCount.setText("" + unseenCount);
		else 
			((ViewManager)notificationCount.getParent()).removeView(notificationCount);
		
		ImageView ivNotification = (ImageView) actionBar.getCustomView().findViewById(R.id.notification);
		// The listener gets this activity so it can tell whether the notification screen itself
		// was tapped.
		ivNotification.setOnClickListener(new NotificationOnClickListener(this));
		
		_slidemenu = new SlideMenu(this, R.menu.slide, this, SLIDE_DURATION);
		
		String displayName = DataManagerFactory.getDataManager().getDashboardData().getUnderlyingJSONAdapterObject().getUserProfile().getPersonalDetails().getDisplayName();
		_slidemenu.setHeaderText(displayName);
		
		// The default picture is set first, so the header has an image while the cache lookup or
		// download is pending.
		_slidemenu.setHeaderImage(getResources().getDrawable(R.drawable.default_user_image));
		String userImageUri = DataManagerFactory.getDataManager().getDashboardData().getUnderlyingJSONAdapterObject().getUserProfile().getImageURI();
		// The URI is relative: it is the cache key as it stands, and the download URL once
		// prefixed with the server address.
		if (userImageUri != null) {
			Bitmap image = DataStoreManager.getImageForKey(userImageUri);
			if (image != null) {
				// Half the width is passed to the rounding helper, e.g. 60 for a 120-pixel-wide
				// bitmap.
				image = AndroidUtils.getRoundedCornerBitmap(image, image.getWidth()/2);
				BitmapDrawable profileImage = new BitmapDrawable(getResources(), image);
				_slidemenu.setHeaderImage(profileImage);
				
			} else {
				DownloadHeaderImageTask imageTask = new DownloadHeaderImageTask();
				// The task keeps the relative URI so its result is cached under the same key
				// looked up above.
				imageTask._imageUrl = userImageUri;
				imageTask.execute(new String[]{"http://www.appserver.example/" + userImageUri});
			}
		}
        // Lets the home icon deliver android.R.id.home, which onOptionsItemSelected uses to open
        // the slide menu.
        getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	private class DownloadHeaderImageTask extends AsyncTask<String, Void, Bitmap> {

		String _imageUrl = null;

		public DownloadHeaderImageTask() {
		}

	     /**
	      * Runs off the UI thread and returns null for no argument, a null URL, or any failure to
	      * open or decode the stream; the stream is closed in every case.
	      */
	     protected Bitmap doInBackground(String... urls) {
	    	 
	    	 if ((null == urls) || (urls.length == 0))
	    		 return null;
	         
	         String urldisplay = urls[0];
	         
	         if (urldisplay == null)
	        	 return null;
	         
	         Bitmap mIcon11 = null;
	         InputStream in = null;
	         try {
	             in = new URL(urldisplay).openStream();
	             mIcon11 = BitmapFactory.decodeStream(in);
	         } catch (Exception e) {
	             e.printStackTrace();
	         } finally {
	             if (in != null) {
	                 try {
	                     in.close();
	                 } catch (IOException e) {
	                 }
	             }
	         }
	         
	         return mIcon11;
	     }
	     
	     /**
	      * Runs on the UI thread, so the menu header can be changed here; a null result leaves the
	      * default picture in place.
	      */
	     protected void onPostExecute(Bitmap result) {
	    	 if (result != null) {
	    		 // Round the image, show it in the menu header and cache it
	    		 Bitmap clippedImage = AndroidUtils.getRoundedCornerBitmap(result, result.getWidth()/2);
		    	 BitmapDrawable profileImage = new BitmapDrawable(getResources(), clippedImage);
		    	 _slidemenu.setHeaderImage(profileImage);
		    	 DataStoreManager.storeImageForKey(_imageUrl, clippedImage);
	    	 }
	     }
	 }
	
	/**
	 * Returns the application context saved by the latest onCreate, or null before any has run.
	 */
	public static Context getCustomAppContext()
	{
		return gContext;
	}
	
	public class NotificationOnClickListener implements View.OnClickListener {
		Activity _act = null;
		public NotificationOnClickListener (Activity act) {
			_act = act;
		}

		@Override
		public void onClick(View v) {
			// On any other screen a tap opens the notification list; on the notification screen a
			// tap marks notifications seen and closes it, returning to the screen below.
			if (!(_act instanceof NotificationActivity)) {
				v.setTag("TRUE");
				
				Intent intent = new Intent();
				intent.setClass(_act, NotificationActivity.class);
				startActivity(intent);
				
			}
			else {  // Dismiss the activity and revert back to the original 
				v.setTag(null);
				DataManagerFactory.getDataManager().getDashboardData().getNotifications().clearSeen();
				finish();
			}
		}
		
	}
	
	/**
	 * Recomputes the badge from the current dashboard data whenever the activity comes back into
	 * view.
	 */
	protected void onRestart() {
		super.onRestart();
		ActionBar actionBar = getSupportActionBar();
		
		TextView notificationCount = (TextView) actionBar.getCustomView().findViewById(R.id.notification_count);
		int unseenCount = 0;
		if (DataManagerFactory.getDataManager().getDashboardData().getNotifications() != null)
			unseenCount = DataManagerFactory.getDataManager().getDashboardData().getNotifications()._Unseen;
		
		if (unseenCount > 0) {
			// The count view is gone once it was removed for a zero count
			if (notificationCount != null)
				notificationCount.setText("" + unseenCount);
		}
		else if(notificationCount != null) 
			((ViewManager)notificationCount.getParent()).removeView(notificationCount);
	}
	
	@Override
	public void onHeaderClick() {
		// Exact class comparison, so only ProfileActivity itself counts as the current screen, not
		// a subclass of it; the menu items use the same test.
		boolean isCurrentActivity = getClass().equals(ProfileActivity.class);
		if(!isCurrentActivity)
		{
			Intent localIntent = new Intent();
			// Brings an existing instance of the target forward instead of stacking a new one, if
			// the task already holds one.
			localIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			localIntent.setClass(ActivityBase.this,ProfileActivity.class);
			startActivity(localIntent);
		}
	}
	
	// Opens the activity of the selected slide menu item unless it is the current one
	@Override
	public void onSlideMenuItemClick(int itemId) {
		switch(itemId)
		{
			case R.id.item_data:
			{
				boolean isCurrentActivity = getClass().equals(DataActivity.class);
				if(!isCurrentActivity)
				{
					Intent localIntent = new Intent();
					localIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					localIntent.setClass(ActivityBase.this,DataActivity.class);
					// Tells the data screen which sample type to show, here steps.
					localIntent.putExtra("in.mpower.dataactivity.datatype", Constants.SAMPLE_TYPE.STEPS.name());
					startActivity(localIntent);
				}
				break;
			}
			
			case R.id.item_treks:
			{
				boolean isCurrentActivity = getClass().equals(TreksActivity.class);
				if(!isCurrentActivity)
				{
					Intent localIntent = new Intent();
					localIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					localIntent.setClass(ActivityBase.this,TreksActivity.class);
					startActivity(localIntent);
				}
				break;
			}
			
			case R.id.item_buddy:
			{
				boolean isCurrentActivity = getClass().equals(BuddyActivity.class);
				if(!isCurrentActivity)
				{
					Intent localIntent = new Intent();
					localIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					localIntent.setClass(ActivityBase.this,BuddyActivity.class);
					startActivity(localIntent);
				}
				break;
			}
			
			case R.id.item_leaderboard:
			{
				boolean isCurrentActivity = getClass().equals(LeaderboardActivity.class);
				if(!isCurrentActivity)
				{
					Intent localIntent = new Intent();
					localIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					localIntent.setClass(ActivityBase.this, LeaderboardActivity.class);
					startActivity(localIntent);
				}
				break;
			}
			
			case R.id.item_logout:
			{
				boolean isCurrentActivity = getClass().equals(LoginActivity.class);
				if(!isCurrentActivity)
				{
					// No user name is passed; the task looks up the logged-in user itself.
					new SignoutTask(null).execute((Void)null);
				}
				break;
			}
		}
	}
	

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens the slide menu; the item is then still passed to the superclass and its
        // result returned.
        switch (item.getItemId()) {
        case android.R.id.home:    // Home was selected 
            _slidemenu.show();
            break;
        default:
        	break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    
    public class SignoutTask extends AsyncTask<Void, Void, Boolean> {
		
		String _user = null;
		View _signoutIntermediate = null;
		View _originalContentView = null;
		
		public SignoutTask(String user) {
			_user = user;
		}
		
		
		
		@Override
		protected void onPreExecute() {
			getSupportActionBar().hide();
			
			ViewGroup container = (ViewGroup)findViewById(android.R.id.content);
			// The first child of the content frame is the activity's own layout; it is hidden, not
			// removed, so a failed logout can show it again.
			_originalContentView = container.getChildAt(0);
			_originalContentView.setVisibility(View.GONE);
			
			// Show an intermediate view while logging out
			_signoutIntermediate = getLayoutInflater().inflate(R.layout.activity_main, null);
			
			TextView loginStatus = (TextView) _signoutIntermediate.findViewById(R.id.login_status_message);
			loginStatus.setText("Logging out...");
			// The progress view fills the content frame on top of the hidden layout.
			container.addView(_signoutIntermediate, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
			
			container.requestLayout();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// A DataException while looking up or logging out the user yields false; a failure
			// while resetting stored user details is ignored and still counts as success.
			try {
				// Get the current logged in user from the backend
				String currentUSer = AuthManager.instance().getCurrentLoggedInUser();
				AuthManager.instance().doLogout(currentUSer);
				DataManagerFactory.removeDataManager(currentUSer);
				
				try {
					DataStoreManager.instance(false).resetUserDetails();
				} catch (DataException d) {}
				
				return true;
			} catch (DataException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// On failure the progress view is removed and the layout and action bar come back,
			// undoing onPreExecute.
			if (!success) {
				// Show the original content back again
				ViewGroup container = (ViewGroup)findViewById(android.R.id.content);
				container.removeView(_signoutIntermediate);
				_originalContentView.setVisibility(View.VISIBLE);
				getSupportActionBar().show();
			} else {
				// Start the login activity in a new task, discarding the current one
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), LoginActivity.class);
				// CLEAR_TASK together with NEW_TASK empties the back stack, so Back from login
				// cannot return to the signed-in screens.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
		
	}
    
    /**
     * These lifecycle overrides only call through to the superclass.
     */
    @Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
