/*
 * Shows the user's buddies as a scrolling list and lets the user search it and remove a buddy.
 * Each onStart calls refetch, which asks BuddyDataManager for buddy data with a refresh policy.
 * That policy's callback, on the UI thread, stores the list in mBuddyData and duplicateBuddyData
 * and rerenders, while the adapter draws rows from mBuddyData only. A search collects matches from
 * duplicateBuddyData into mBuddyData, and an empty search puts duplicateBuddyData back. Removing a
 * buddy asks for confirmation, posts the request from an AsyncTask and refetches on HTTP 200.
 */
package in.mpower.getactive.mapp.android.buddies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.buddies.data.BuddyData;
import in.mpower.getactive.mapp.android.buddies.data.BuddyDataManager;
import in.mpower.getactive.mapp.android.buddies.data.JBuddyList;
import in.mpower.getactive.mapp.android.common.data.Callback;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.common.views.ImageViewRounded;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class BuddyListFragment extends Fragment implements SearchListener{

	/**
	 * The list the adapter draws; search replaces it with the filtered list or with null, so it
	 * can differ from duplicateBuddyData.
	 */
	private JBuddyList mBuddyData;
	private BuddyListAdapter adapter;
	private Activity act;
	private ListView listView;
	/**
	 * True until the first refetch has rendered; it lets that first render keep the loading
	 * spinner visible.
	 */
	private boolean isFirst = true;

	Bitmap defaultUserImage;
	private RemoveBuddyAsyncTask removeBuddyAsyncTask = null;
	private DisplayImageOptions options;
	/**
	 * The full, unfiltered list from the last load; search reads from it, and an empty search
	 * restores mBuddyData from it.
	 */
	private JBuddyList duplicateBuddyData;
	private TextView _msgTxtView;
	private SearchListener searchListener;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		final View v = inflater.inflate(R.layout.buddy_fragment, null);

		options = AndroidUtils.initImageLoader(getContext());

		act = getActivity();

		_msgTxtView = (TextView)v.findViewById(R.id.msgTextView);

		adapter = new BuddyListAdapter();
		listView = (ListView)v.findViewById(R.id.buddyList);
		listView.setAdapter(adapter);
		setScrollList();
		return v;
	}

	private void setScrollList() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			// First visible position seen at the previous scroll event, starting at the top.
			private int mLastFirstVisibleItem = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (view.getId() == listView.getId()) {

					final int currentFirstVisibleItem = listView.getFirstVisiblePosition();
					// Moving the first visible row from 3 to 4 (scrolling down) hides the action
					// bar, and going from 4 back to 3 shows it; an equal position leaves it as it
					// is. The casts need an AppCompatActivity host with a support action bar.
					if (currentFirstVisibleItem > mLastFirstVisibleItem) {
						((AppCompatActivity) getActivity()).getSupportActionBar().hide();
					} else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
						((AppCompatActivity) getActivity()).getSupportActionBar().show();
					}

					mLastFirstVisibleItem = currentFirstVisibleItem;
				}
			}
		});
	}

	private RefreshPolicy<BuddyData> createRefreshPolicy() {
		// The policy asks for a refresh every time, and the callback treats onData and
		// onRefreshFail alike: it stores the returned BuddyData's list in both fields and
		// rerenders.
		return RefreshPolicy.builder(BuddyData.class).withRefreshAlways(true).withCallback(new Callback<BuddyData>() {
			@Override
			public void onRefreshProgress(int totalItems) {
			}

			@Override
			public void onData(final BuddyData data, long timestamp) {

				// runOnUiThread runs at once on the UI thread and posts otherwise, so the adapter's
				// data and the views change on the UI thread only.
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mBuddyData = data.getBuddyList();
						duplicateBuddyData = data.getBuddyList();
						renderBuddyList();
					}
				});
			}

			@Override
			public void onRefreshFail(int error, final BuddyData data, long timestamp) {

				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mBuddyData = data.getBuddyList();
						duplicateBuddyData = data.getBuddyList();
						renderBuddyList();
					}
				});
			}
		}).build();
	}

	@Override
	public void onStart() {
		super.onStart();
		refetch();
	}

	/**
	 * Reset-all and load the buddy data
	 */
	public void refetch() {
		// Both lists are cleared and the adapter notified first, so the old rows vanish while the
		// spinner shows.
		toggleLoadingProgress(true, R.id.loadingProgress);
		mBuddyData = null;
		duplicateBuddyData = null;
		adapter.notifyDataSetChanged();

		// Requests data twice, each time with its own policy and callback, and uses what each call
		// returns right away as the current list; later results arrive through the callbacks.
		duplicateBuddyData = BuddyDataManager.getInstance().getData(createRefreshPolicy()).getBuddyList();
		mBuddyData = BuddyDataManager.getInstance().getData(createRefreshPolicy()).getBuddyList();

		// Only the first call renders here. Because isFirst is still true inside that render, the
		// spinner stays on until a callback's render hides it; later refetches leave rendering to
		// the callbacks alone.
		if(isFirst){
			renderBuddyList();
			isFirst = false;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A pending removal's dialog is dismissed and the task cancelled, so neither outlives the
		// fragment.
		if (removeBuddyAsyncTask != null) {
			if (removeBuddyAsyncTask._progressDialog != null) {
				removeBuddyAsyncTask._progressDialog.dismiss();
			}
			removeBuddyAsyncTask.cancel(true);
			removeBuddyAsyncTask = null;
		}
	}

	/**
	 * Renders buddy-leaderboard list
	 */
	private void renderBuddyList() {

		if(!isFirst) {
			toggleLoadingProgress(false, R.id.loadingProgress);
		}

		// Callbacks can arrive after the fragment is detached, when getResources would throw, so
		// nothing is drawn then.
		if(!isAdded()){
			GALogger.d("BuddyListFragment"," fragment is not added yet");
			return;
		}

		// A null list, null buddies or zero buddies all show the no-buddies message, and a
		// non-empty list hides it.
		if ((mBuddyData != null && mBuddyData.getBuddies() != null)){
			if (mBuddyData.getBuddies().size() == 0){
				_msgTxtView.setText(getResources().getString(R.string.no_buddies));
				_msgTxtView.setVisibility(View.VISIBLE);
			} else {
				_msgTxtView.setVisibility(View.GONE);
			}
		}else{
			if (mBuddyData == null || mBuddyData.getBuddies() == null || mBuddyData.getBuddies().size() == 0){
				_msgTxtView.setText(getResources().getString(R.string.no_buddies));
				_msgTxtView.setVisibility(View.VISIBLE);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only Yes starts a RemoveBuddyAsyncTask for this email; the task is kept in
	 * removeBuddyAsyncTask so onDestroy can cancel it.
	 */
	private void showConfirmPrompt(final String buddyEmail) {

		new AlertDialog.Builder(act).setTitle("Confirm").setMessage("Do you want to remove this buddy?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeBuddyAsyncTask = new RemoveBuddyAsyncTask(buddyEmail);
						removeBuddyAsyncTask.execute();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * Adapter class for the list-view.
	 */
	private class BuddyListAdapter extends ArrayAdapter<BuddyData> implements Filterable{

		private final LayoutInflater inflater;

		/**
		 * Built with no backing items, because getCount and getView read mBuddyData directly;
		 * notifyDataSetChanged after changing mBuddyData redraws the list.
		 */
		public BuddyListAdapter() {
			super(act, 0);
			inflater = act.getLayoutInflater();
		}

		@Override
		@NonNull
		public Filter getFilter() {
			// Each call returns a new ValueFilter over duplicateBuddyData.
			return new ValueFilter();
		}

		@Override
		public int getCount() {

			// Zero rows while mBuddyData or its buddies list is null, as during refetch or after a
			// search with no matches.
			int count = 0;

			if (mBuddyData != null && mBuddyData.getBuddies() != null){
				count = mBuddyData.getBuddies().size();
			}

			return count;

		}

		@Override
		@NonNull
		public View getView(int position, View convertView, ViewGroup parent) {

			JBuddyList.BuddyData buddyData;
			ViewHolder holder;

			try {
				// New rows are inflated once and their views cached in a ViewHolder on the tag,
				// and recycled rows reuse that holder.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.new_buddy_list_item, null);
					holder = new ViewHolder();
					holder.ibCancel = (ImageView) convertView.findViewById(R.id.ibCancel);
					holder.ibCancel.bringToFront();
					holder.buddyName = (TextView) convertView.findViewById(R.id.tvUserName);
					holder.buddyImage = (ImageViewRounded) convertView.findViewById(R.id.ivUserImage);
					holder.buddySteps = (TextView) convertView.findViewById(R.id.tvDistance);

					AndroidUtils.changeFonts(act, (ViewGroup) convertView, AndroidUtils.Font.MONT_B);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Labelled block: a step-formatting failure breaks out of it and leaves a recycled
				// row's image and remove button as they were. Any other failure is logged by the
				// outer catch, and the row is still returned.
				exit:{

					buddyData = mBuddyData.getBuddies().get(position);
					// Each buddy's user list holds the email at index 0 (used for removal), the
					// name at 1 and an optional image URL at 2.
					holder.buddyName.setText(buddyData.getUser().get(1));

					String buddySteps;

					try {

						long steps = buddyData.getTotalSteps();
						double dsteps = (double) steps;

						// Steps are shown in millions: 1,500,000 gives 1.5 and shows "1.5 M",
						// while 45,600 gives 0.0456, below the 0.1 cut-off, so it shows "45.6 K".
						// From 100,000 steps up the M form is used.
						double sval = dsteps/1000000;

						if (sval >= 0.1) {
							buddySteps = String.format("%1$,.1f", sval) + " M";
						} else {

							buddySteps = String.format("%1$,.1f", dsteps / 1000) + " K";
						}

						holder.buddySteps.setText(buddySteps);

					} catch (Exception e) {
						GALogger.d("BuddyListAdapter", "Error in displaying buddy list.");
						e.printStackTrace();
						break exit;
					}

					String bImageUrl = "";

					if ((buddyData.getUser().size() > 2) && (buddyData.getUser().get(2) != null)) {
						bImageUrl = buddyData.getUser().get(2);
					}

					// The default image and a null tag are set first so a recycled row never keeps
					// the previous buddy's picture, even when this buddy has no URL.
					holder.buddyImage.setImageBitmap(getDefaultUserImage());
					holder.buddyImage.setTag(null);

					final ImageViewRounded iv = holder.buddyImage;

					if (Assert.isValid(bImageUrl)) {
						// The tag holds the full URL being loaded into this row.
						holder.buddyImage.setTag(CommonUtil.getImageUrl(bImageUrl));
						ImageLoader.getInstance().displayImage(CommonUtil.getImageUrl(bImageUrl), iv,
								options);
					}


					// A listener is set on every bind so the cancel button always removes the
					// buddy the row shows now.
					holder.ibCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showConfirmPrompt(buddyData.getUser().get(0));
						}
					});
				}

			} catch (Exception e) {

				GALogger.d("BuddyListAdapter", "Error in displaying buddy list.");
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			TextView buddyName;
			ImageViewRounded buddyImage;
			TextView buddySteps;
			ImageView ibCancel;
		}
	}

	private class RemoveBuddyAsyncTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Email of the buddy to remove, sent as the "buddy" field.
		 */
		String _emailId;
		/**
		 * Shown from onPreExecute to onPostExecute; onDestroy dismisses it if the fragment goes
		 * first.
		 */
		ProgressDialog _progressDialog;

		public RemoveBuddyAsyncTask(String emailId) {
			_emailId = emailId;
		}

		@Override
		protected void onPreExecute() {
			_progressDialog = new ProgressDialog(getActivity());
			// Not cancellable, so the user waits for the request to finish.
			_progressDialog.setCancelable(false);
			_progressDialog.setCanceledOnTouchOutside(false);
			_progressDialog.setIndeterminate(true);
			_progressDialog.setMessage("Removing buddy...");
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Returns -1 when offline and -2 when the body cannot be turned into JSON; otherwise
			// it returns the server's HTTP response code.
			if (AndroidUtils.isOnline(getActivity()) == false) {
				return -1;
			}

			Map<String, String> post = new HashMap<>();

			post.put("buddy", _emailId);

			try {
				DataDownloadManager.DownloadRequest.Builder rBuilder = new DataDownloadManager.DownloadRequest.Builder(
						"https://www.buddyapp.example/api/m1/user/data/buddy2/removebuddy", null);
				// The body is the map {buddy: email} as JSON, URI-encoded and sent by POST in user
				// mode.
				rBuilder.asUserMode().method(HTTP_METHOD.POST)
								.postUserDataParameter(Uri.encode(JSONAdapter.toJSON((Object) post)));

				DataDownloadManager.DownloadRequest request = rBuilder.build();
				return DataDownloadManager.getInstance().download(request).responseCode;
			} catch (DataAdapterException e) {
				return -2;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			_progressDialog.dismiss();

			// 200 maps to the success text, -1 to no internet, -2 to the request error, and any
			// other code, such as 404, to the server error text.
			int messageId = (result == HttpURLConnection.HTTP_OK) ? R.string.buddy_remove_success : ((result == -1) ? R.string.no_internet_connection
					: ((result == -2) ? R.string.buddy_requests_inet_error : R.string.buddy_requests_inet_error_server));

			// Only a successful removal reloads the list, so the removed buddy disappears.
			if (result == HttpURLConnection.HTTP_OK) {
				refetch();
			}

			new AlertDialog.Builder(getActivity()).setTitle(result == HttpURLConnection.HTTP_OK ? "Success" : "Error").setMessage(messageId)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// Registers this fragment as the host activity's search listener; the cast needs a
		// NewBuddyActivity host and throws ClassCastException on any other.
		if(getActivity() != null ) {
			((NewBuddyActivity)this.getActivity()).searchListener = this;
		}
		else{
			GALogger.d("BuddyListFragment", "activity attaching " + this.getActivity());
		}
	}

	@Override
	public void onSearch(String query) {
		// A non-empty query filters asynchronously; an empty one restores the full list at once.
		if(query.length()>0){
			adapter.getFilter().filter(query);
		}else{
			mBuddyData = null;
			mBuddyData = duplicateBuddyData;
			adapter.notifyDataSetChanged();
		}
	}
	/*
	 * Class to serve as filter
	 */
	private class ValueFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();
			JBuddyList filterList = new JBuddyList();

			// Runs off the UI thread and matches a case-insensitive substring of the name at user
			// index 1, so the query "an" keeps "Anita" and "Dan".
			if (constraint != null && constraint.length() > 0) {

				for (int i = 0; i < duplicateBuddyData.getBuddies().size(); i++) {
					String buddyName = duplicateBuddyData.getBuddies().get(i).getUser().get(1).toUpperCase();
					if (buddyName.contains(constraint.toString().toUpperCase())) {

						filterList.getBuddies().add(duplicateBuddyData.getBuddies().get(i));
					}
				}
				results.count = filterList.getBuddies().size();
				results.values = filterList;
			} else {
				results.count = mBuddyData.getBuddies().size();
				results.values = mBuddyData.getBuddies();
			}
			return results;

		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// Zero matches set mBuddyData to null, so getCount returns 0 and the list empties.
			if (results.count > 0) {
				mBuddyData = (JBuddyList) results.values;
				adapter.notifyDataSetChanged();

			} else {
				mBuddyData = null;
				adapter.notifyDataSetChanged();
			}
		}

	}

	private Bitmap getDefaultUserImage() {
		// Built once from the drawable as a circular bitmap with a white border and reused for
		// every row.
		if (defaultUserImage == null) {
			defaultUserImage = ((BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.default_user_image)).getBitmap();
			defaultUserImage = AndroidUtils.getCircularBitmapWithBorder(defaultUserImage, 0, Color.WHITE);
		}

		return defaultUserImage;
	}

	protected void toggleLoadingProgress(boolean show, int resId) {
		ProgressBar progress = null;

		// Does nothing before the view exists or when resId is not in it.
		if(getView() !=null) {
			progress = (ProgressBar)getView().findViewById(resId);
		}

		if (progress != null) {
			if (show) {
				progress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.GONE);
			}
		}
	}

}
