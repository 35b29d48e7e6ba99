/*
 * Shows the user's badges as a vertical list, each row with a short description, a completion date
 * and an image loaded by Universal Image Loader. BadgesDataManager supplies the data under a
 * RefreshPolicy: onCreate asks for an immediate refresh, and onResume asks again with a policy
 * that refreshes only data older than five minutes. Data returned directly is rendered once, on
 * the first resume. Later results arrive through the callback, which hops to the UI thread and
 * rebuilds the list through renderData.
 */
package in.mpower.getactive.mapp.android.badges;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import in.mpower.getactive.mapp.android.badges.data.BadgesData;
import in.mpower.getactive.mapp.android.badges.data.BadgesDataManager;
import in.mpower.getactive.mapp.android.badges.data.JUserBadge;
import in.mpower.getactive.mapp.android.common.ActivityBase;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BadgesDisplayActivity extends ActivityBase implements AdapterView.OnItemClickListener
{
	private LinearLayout _listView;
	
	private BadgesData badgesData;
	
	private in.mpower.getactive.mapp.android.common.data.Callback<BadgesData> callback = new in.mpower.getactive.mapp.android.common.data.Callback<BadgesData>()
    {
		// Posts the failure, with whatever data is still available, to the UI thread.
		@Override
		public void onRefreshFail(final int errCode,	final BadgesData availabledata,	final long lastRefreshTime)
		{
			// Async results after destroy/finish should not be dealt with
			int sdk = Build.VERSION.SDK_INT;

			// isDestroyed is only checked from JELLY_BEAN_MR2 up; on older versions only
			// isFinishing guards against late results.
			if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				boolean destoryed = isDestroyed();
				if (destoryed)
					return;
			}

			if (BadgesDisplayActivity.this.isFinishing())
				return;

			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					onRewardsAndNotifRefreshFail(errCode, availabledata, lastRefreshTime);
				}
			});
		}
		
		@Override
		public void onData(final BadgesData data, final long lastRefreshTime)
		{
			// Async results after destroy/finish should not be dealt with
			int sdk = Build.VERSION.SDK_INT;

			if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				boolean destoryed = isDestroyed();
				if (destoryed)
					return;
			}
			
			if (BadgesDisplayActivity.this.isFinishing())
				return;
			
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					onRewardsAndNotifData(data, lastRefreshTime);
				}
			});
		}
		
		// Progress is not shown.
		@Override
		public void onRefreshProgress(int percentage)
		{
			
		}
    };
    
	private RefreshPolicy<BadgesData> refreshpolicy;
	
	/**
	 * True until the first resume has rendered the directly returned data; it also controls
	 * whether renderData hides the loading indicator.
	 */
	private boolean isFirst = true;
	
	/**
	 * Badges in display order, rebuilt by createUserBadgeArray on each render; never null once
	 * renderData gets past its null check.
	 */
	private Badge[] _userBadges = null;
	
	/**
	 * Formats completion times, read as epoch milliseconds, for the date line of each row.
	 */
	SimpleDateFormat _sdf = new SimpleDateFormat("dd MMM, yyyy");
	
	/**
	 *  inner class to encapsulate information about badges collected
	 */
	private class Badge
	{
		Bitmap imageBitmap = null;
		
		String imageUri;
		
		String shortDesc;
		
		String longDesc;
		
		long completionDate;
		
		public Badge(String image, String shortDescription, String longDescription, long date)
		{
			this.imageUri = image;
			shortDesc = shortDescription;
			longDesc = longDescription;
			completionDate = date;
		}
		
		public void setImageBitmap(Bitmap bitmap)
		{
			this.imageBitmap = bitmap;
		}
	}
	
	private class ListItemTag
	{
		private boolean clicked = false;
		
		public void setClicked(boolean val)
		{
			this.clicked = val;
		}
		
		public boolean isClicked()
		{
			return clicked;
		}
	}
	
	private DisplayImageOptions options;
	
	private void createUserBadgeArray(List<JUserBadge> b)
	{
		// A list that Assert.isNonEmpty rejects leaves an empty array, which renderData shows as
		// the no-badge message.
		if(!Assert.isNonEmpty(b))
		{
			_userBadges = new Badge[0];
			return;
		}
		
		int length = b.size();

		_userBadges = new Badge[length];
		
		// Fills from the end, so the list order is reversed: badges A, B, C are shown as C, B, A.
		int i = length-1;
		for(JUserBadge badge : b)
		{
			_userBadges[i] = new Badge(badge.getImage_hr(), badge.getDescr_short(), badge.getDescr_long(), badge.getCompletiondate());
			i--;
		}
	}
	
	private List<Bitmap>  bitMapList = new ArrayList<Bitmap>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		

		setContentView(R.layout.profile_badges_main);
		
		// Must run before any row is built, since getBadgeListItem passes these options to the
		// image loader.
		initImageLoader();
		
		// Hides the horizontal divider, navigation menu and chat bar views of the layout.
		findViewById(R.id.viewHorizontal).setVisibility(View.GONE);

		LinearLayout menu = (LinearLayout) findViewById(R.id.navigation);
		menu.setVisibility(View.GONE);

		RelativeLayout statusChatBar = (RelativeLayout) findViewById(R.id.chatbar);
		statusChatBar.setVisibility(View.GONE);
	
		_listView = (LinearLayout)findViewById(R.id.badges_ll);

		RefreshPolicy.Builder builder = RefreshPolicy.builder(BadgesData.class);
		refreshpolicy = builder.withRefreshAlways(true).withCallback(callback).build();
		// Requests a refresh regardless of data age; the result arrives through the callback.
		badgesData = BadgesDataManager.getInstance().getData(refreshpolicy);
		// subsequent loads refresh only data older than five minutes
		refreshpolicy = builder.withRefreshIfOlderThan(5*60*1000L).withCallback(callback).build();
		
		ImageButton back = (ImageButton) findViewById(R.id.ibBack);
		
		back.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		analyticsScreenOpened("Badges Screen");

		// Shown on every resume; once a callback arrives it is hidden by renderData or by the
		// failure handler.
		toggleLoadingProgress(true, R.id.loadingProgress);
		badgesData = BadgesDataManager.getInstance().getData(refreshpolicy);

		// first time only; later updates arrive through the callback
		if(isFirst == true)
		{
			// isFirst is still true during this call, so the loading indicator stays on until a
			// callback renders or fails.
			renderData();
			isFirst = false;
		}
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Wraps the context with Calligraphy so its font settings apply to this activity's views.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	@Override
	protected String getMenuKey()
	{
		return BadgesCommunicator.navKey;
	}
	
	private void renderData()
	{
		if(isFirst == false)
		{
			toggleLoadingProgress(false, R.id.loadingProgress);
		}

		if(badgesData == null)
		{
			return;
		}

		createUserBadgeArray(badgesData.getBadges());

		TextView tv = new TextView(this);
		tv.setText(getResources().getString(R.string.no_badge));
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(20);
		
		// Clears earlier rows so repeated renders from callbacks do not stack lists.
		_listView.removeAllViews();
		if(_userBadges.length == 0) _listView.addView(tv);
		
		for(int i=0; i<_userBadges.length; i++)
		{
			View v = getBadgeListItem(_userBadges[i]);
			_listView.addView(v);
		}
		View parent = findViewById(R.id.badges_sl);
		if(parent != null)
		{
			// Asks the badges_sl view, when present, to lay out again for the new rows.
			parent.requestLayout();
		}
	}

	protected void onRewardsAndNotifData(BadgesData result, long lastRefreshTime) 
	{
		badgesData = result;
		renderData();
	}

	protected void onRewardsAndNotifRefreshFail(int errCode,	BadgesData availabledata, long lastRefreshTime)
	{
		// Compares by reference: the list is redrawn only when the manager hands back a different
		// object than the one on screen, though after the first resume the loading indicator is
		// hidden either way.
		boolean renderDataHasChanged = badgesData != availabledata;
		badgesData = availabledata;

		if(isFirst == false)
		{
			toggleLoadingProgress(false, R.id.loadingProgress);
		}

		if (renderDataHasChanged)
		{
			renderData();
		}
	}
	
	public View getBadgeListItem(Badge badge)
	{
		RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.profile_badges_listitem,null);
		TextView shortDesc = (TextView) view.findViewById(R.id.profile_badge_short_desc);
		String name = badge.shortDesc;
		shortDesc.setText(name);
		
		TextView datedesc = (TextView) view.findViewById(R.id.profile_badge_completion_date);
		String date = _sdf.format(new Date(badge.completionDate));
		datedesc.setText(date);	
		
		ImageView imageUri = (ImageView) view.findViewById(R.id.profile_badge_image);


		// Spaces are encoded as %20 before CommonUtil.getImageUrl builds the final address.
		String url = badge.imageUri.replaceAll(" ", "%20");
		url = CommonUtil.getImageUrl(url);
		ImageLoader.getInstance().displayImage(url, imageUri, options);


		// Each row gets its own tag holding a clicked flag that onItemClick toggles.
		view.setTag(new ListItemTag());
		
		AndroidUtils.changeFontsWithTags(BadgesDisplayActivity.this, view,  AndroidUtils.Font.CABIN);

		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		ListItemTag tag = (ListItemTag) view.getTag();
		
		if(tag.isClicked() == false)
		{
			tag.setClicked(true);
		}
		else
		{
			tag.setClicked(false);
		}
	}
	
	@Override
	protected void handleDataRefresh() {

	}
	public void initImageLoader()
	{
	
		// The badge placeholder drawable shows while loading, for an empty URI and on failure;
		// images are cached in memory and on disk and scaled with ImageScaleType.EXACTLY.
		options = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.postProcessor(null)// processing for bitmap after it was loaded
		.delayBeforeLoading(0)// delay before loading
		.imageScaleType(ImageScaleType.EXACTLY)
		.showImageOnLoading(R.drawable.image_badges)
		.showImageForEmptyUri(R.drawable.image_badges)// shown for an empty URI
		.showImageOnFail(R.drawable.image_badges)// shown if the image could not be loaded
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.build();
	}
}
