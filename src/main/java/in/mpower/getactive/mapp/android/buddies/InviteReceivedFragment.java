/*
 * Shows the invites the user has received, lets the user accept or reject each one, and narrows
 * the list by sender name on search. doRefetch starts GetInviteListAsyncTask, which clears the
 * list, downloads the invites, saves them through BuddyUtils and fills two lists: invites, which
 * the adapter shows, and duplicateList, the unfiltered copy the search filter reads from. The
 * accept and reject buttons in each row start RespondToInviteTask, and its result dialog may call
 * doRefetch again. The host must be a BuddyRequestActivity, because onAttach casts it to register
 * this fragment for search, and onDestroy cancels any running task.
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
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.buddies.data.JFetchInviteResp;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.common.views.ImageViewRounded;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteReceivedFragment extends Fragment implements SearchListener {

	private final String TAG = InviteReceivedFragment.class.getSimpleName();
	private BuddyListFragment buddyListFragment;
	private TextView _msgTxtView;
	private InvitesListAdapter adapter;
	private RespondToInviteTask respondToInviteTask = null;
	private GetInviteListAsyncTask getInvitesListTask = null;
	/**
	 * Time in milliseconds when the last fetch finished. -1 means no fetch has finished yet, which
	 * forces a fetch on the first onStart.
	 */
	private long lastFetchTime = -1;
	/**
	 * invites is what the adapter shows and may be replaced by a filtered subset, while
	 * duplicateList keeps every fetched invite. Both are set to null when a fetch starts.
	 */
	private List<InviteEntryDisplay> invites, duplicateList;
	private Activity act;
	private DisplayImageOptions options;
	Bitmap defaultUserImage;
	private boolean isFirst = true;

	public static InviteReceivedFragment newInstance(BuddyListFragment buddyListFragment) {
		InviteReceivedFragment fragment = new InviteReceivedFragment();
		fragment.buddyListFragment = buddyListFragment;
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.invite_fragment, null);
		// These image options are reused for every row's picture load in getView.
		options = AndroidUtils.initImageLoader(getContext());
		// Cached before the adapter is built, because the InvitesListAdapter constructor passes
		// act to ArrayAdapter.
		act = getActivity();
		this._msgTxtView = (TextView) view.findViewById(R.id.msgTextView);
		this.adapter = new InvitesListAdapter();
		ListView invitesList = (ListView) view.findViewById(R.id.invitesList);
		invitesList.setAdapter(adapter);
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the host is any other activity type.
		if (getActivity() != null) {
			((BuddyRequestActivity) getActivity()).searchListener = this;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// refetch at most every 15 minutes
		if (lastFetchTime == -1 || ((System.currentTimeMillis() - lastFetchTime) > 900000L)){
			doRefetch();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption makes AsyncTask skip onPostExecute, so a cancelled task
		// does not touch this fragment's views.
		if (getInvitesListTask != null) {
			getInvitesListTask.cancel(true);
			getInvitesListTask = null;
		}
		if (respondToInviteTask != null) {
			// The dialog is dismissed here because it was made non-cancelable and nothing else
			// would close it once the task is cancelled.
			if (respondToInviteTask._progressDialog != null) {
				respondToInviteTask._progressDialog.dismiss();
			}
			respondToInviteTask.cancel(true);
			respondToInviteTask = null;
		}
	}


	/**
	 * ArrayAdapter's own storage stays empty: getCount and getView read the fragment's invites
	 * field. Showing new data only takes reassigning invites and calling notifyDataSetChanged.
	 */
	private class InvitesListAdapter extends ArrayAdapter<InviteEntryDisplay> implements Filterable {

		private final LayoutInflater inflater;
		private ImageView acceptButton, rejectButton;

		public InvitesListAdapter() {
			super(act, 0);
			inflater = getActivity().getLayoutInflater();
		}

		@NonNull
		public Filter getFilter() {
			// Each call returns a new filter, and every instance works on the fragment's shared
			// lists.
			return new InviteReceivedFragment.ValueFilter();
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getCount() {
			// A null list shows as an empty list.
			return invites != null ? invites.size() : 0;
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final InviteEntryDisplay invite = invites.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.recieved_invites_list_item, null);
				holder = new ViewHolder();
				holder.buddyName = (TextView) convertView.findViewById(R.id.buddy_name);
				holder.buddyImage = (ImageViewRounded) convertView.findViewById(R.id.ivBuddyImageRecvd);
				holder.prettyTime = (TextView) convertView.findViewById(R.id.prettyTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A row more than one minute old shows a relative span rounded to minutes, such as
			// three minutes ago. Anything newer, or with a created time in the future, shows the
			// just-now string.
			if (System.currentTimeMillis() - invite.getEntry().created>60*1000) {
				holder.prettyTime.setText(DateUtils.getRelativeTimeSpanString(invite.getEntry().created,
						System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
			} else {
				holder.prettyTime.setText(getResources().getString(R.string.just_now));
			}
			final long notificationId = invite.getEntry().notifID;
			// Every row first gets the default picture and a null tag, so a recycled view does not
			// keep the previous invite's photo when this sender has none.
			holder.buddyImage.setImageBitmap(getDefaultUserImage());
			holder.buddyImage.setTag(null);
			// ImageLoader replaces the default picture asynchronously only when the sender's
			// picture value passes Assert.isValid.
			if (Assert.isValid(invite.getEntry().from[2])) {

				holder.buddyImage.setTag(CommonUtil.getImageUrl(invite.getEntry().to[2]));
				ImageLoader.getInstance().displayImage(CommonUtil.getImageUrl(invite.getEntry().from[2]), holder.buddyImage, options);

			}
			holder.buddyName.setText(invite.getEntry().from[1]);
			acceptButton = (ImageView) convertView.findViewById(R.id.recd_invite_accept_button);
			acceptButton.bringToFront();
			// The listeners are set again on every bind and capture this row's notification id and
			// invite, so a tap answers the invite currently shown in the row.
			acceptButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each tap replaces respondToInviteTask, so onDestroy can only cancel the most
					// recent response task.
					respondToInviteTask = new RespondToInviteTask(notificationId, true, invite.getEntry().from[1]);
					respondToInviteTask.execute();
				}
			});

			rejectButton = (ImageView) convertView.findViewById(R.id.recd_invite_reject_button);
			rejectButton.bringToFront();
			rejectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					respondToInviteTask = new RespondToInviteTask(notificationId, false, invite.getEntry().from[1]);
					respondToInviteTask.execute();
				}
			});

			AndroidUtils.changeFontsWithTags(getActivity(), (ViewGroup) convertView, AndroidUtils.Font.CABIN);
			return convertView;
		}


		class ViewHolder {
			ImageViewRounded buddyImage;
			TextView buddyName;
			TextView prettyTime;
		}

	}

	/* An task class for getting the Buddy Invites list*/
	private class GetInviteListAsyncTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Stays null when offline, on a failed download or on a DataException. addInvites treats
		 * that the same as having no invites.
		 */
		JFetchInviteResp _resultData = null;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread. Clearing both lists removes stale rows and leaves the search
			// filter nothing to match while loading.
			toggleLoadingProgress(true, R.id.loadingProgress);
			_msgTxtView.setVisibility(View.GONE);
			invites = null;
			duplicateList = null;
			adapter.notifyDataSetChanged();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int _responseCode;
			// -1 marks offline and -2 a DataException. Any other value is the HTTP status returned
			// by the download.
			if (!AndroidUtils.isOnline(getActivity())) {
				_responseCode = -1;
			} else {

				try {

					//prepare target entity and the user data to be set
					Map<String, Object> targreq2 = new HashMap<String, Object>();
					// This map is serialized to JSON and URL-encoded into the userdata query
					// parameter below.
					targreq2.put("target", "all");
					targreq2.put("status", "1");
					String targetMapUserData = JSONAdapter.toJSON(targreq2);
					DataDownloadManager.DownloadRequest.Builder req = new DataDownloadManager.DownloadRequest.Builder(
							"https://www.app-service.example/api/m1/user/data/buddy2/fetchinvite?userdata="+URLEncoder.encode(targetMapUserData), null);
					// The response body is parsed into JFetchInviteResp and requested with GET.
					req.asJSON(JFetchInviteResp.class).asUserMode().method(HTTP_METHOD.GET);
					DataDownloadManager.DownloadRequest request = req.build();

					DataDownloadManager.DownloadStatus response = DataDownloadManager.getInstance().download(request);
					_responseCode = response.responseCode;

					if (response.isSuccess() && response.data != null) {

						_resultData = (JFetchInviteResp) response.data;
						// Successful data is saved through BuddyUtils before the UI shows it.
						BuddyUtils.saveBuddyInvites(_resultData);
					}

				} catch (DataException e) {

					_responseCode = -2;
				}
			}
			return _responseCode;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			// The time is stamped even on failure, so onStart waits the full interval before
			// fetching again. doRefetch can still start a fetch at once.
			lastFetchTime = System.currentTimeMillis();
			toggleLoadingProgress(false, R.id.loadingProgress);

			int resourceId = -1;

			// Offline and statuses 550 and 551 share the no-network text, and -2 gets the
			// connection-error text. Any other non-200 status gets the server-error text, so
			// resourceId stays -1 only for 200.
			if (result == -1 || result == 550 || result == 551) {
				resourceId = R.string.buddy_requests_no_network;
			} else if (result == -2) {
				resourceId = R.string.buddy_requests_inet_error;
			} else if (result != HttpURLConnection.HTTP_OK) {
				resourceId = R.string.buddy_requests_inet_error_server;
			}

			addInvites(resourceId);
			// Clearing the field lets doRefetch start a new task.
			getInvitesListTask = null;
		}

		private void addInvites(int resourceId) {
			// Missing data and an empty invitee list both show a message: the chosen error text if
			// there is one, otherwise the no-pending text.
			if (_resultData != null && _resultData.invitee.size() > 0) {

				invites = new ArrayList<InviteEntryDisplay>();
				duplicateList = new ArrayList<>();
				// Each invite gets two separate wrappers, one per list, both with isInvitor false.
				for (JFetchInviteResp.InviteEntry invite : _resultData.invitee) {
					invites.add(new InviteEntryDisplay(invite, false));
					duplicateList.add(new InviteEntryDisplay(invite, false));
				}
				// Only invites is sorted. duplicateList keeps the server's order, and an empty
				// search shows that list directly.
				Collections.sort(invites, new Comparator<InviteEntryDisplay>() {

					@Override
					public int compare(InviteEntryDisplay lhs, InviteEntryDisplay rhs) {
						// Newest first. For example, if lhs was created at 200 and rhs at 100, rhs
						// < lhs gives -1 and lhs comes first. Equal times give 0.
						return rhs.getEntry().created < lhs.getEntry().created ? -1 : (rhs.getEntry().created == lhs.getEntry().created ? 0 : 1);
					}

				});
				// Recent invites come first.
			} else {
				if (resourceId == -1) {
					_msgTxtView.setText(getResources().getString(R.string.no_pending));
				} else {
					_msgTxtView.setText(resourceId);
				}
				_msgTxtView.setVisibility(View.VISIBLE);
				// duplicateList remains null from onPreExecute, so a later search also yields an
				// empty list.
				invites = null;
			}

			adapter.notifyDataSetChanged();
		}

	}

	/*An task class for processing a invite acceptance or rejection by the user*/
	private class RespondToInviteTask extends AsyncTask<Void, Void, Integer> {

		long _notificationId;
		boolean _accepted;
		ProgressDialog _progressDialog;
		String buddyName;

		public RespondToInviteTask(long notificationId, boolean accepted, String buddyName) {
			super();
			_notificationId = notificationId;
			_accepted = accepted;
			this.buddyName = buddyName;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is modal and cannot be dismissed by the user. Only onPostExecute or
			// onDestroy closes it.
			_progressDialog = new ProgressDialog(getActivity());
			_progressDialog.setCancelable(false);
			_progressDialog.setCanceledOnTouchOutside(false);
			_progressDialog.setIndeterminate(true);
			_progressDialog.setMessage(getResources().getString(_accepted
					? R.string.response_accept_in_progress
					: R.string.response_reject_in_progress));
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDialog.show();
		}


		@Override
		protected Integer doInBackground(Void... params) {
			// -1 means offline. Otherwise the status from BuddyUtils.respondToInvite is mapped in
			// onPostExecute.
			if (!AndroidUtils.isOnline(getActivity())) {
				return -1;
			}
			return BuddyUtils.respondToInvite(_notificationId, _accepted);
		}

		@Override
		protected void onPostExecute(final Integer result) {
			_progressDialog.dismiss();

			int resourceId = -1;
			boolean reload = false;
			// 200 picks the accept or reject success text, and 200, 652 and 654 all reload the
			// list. -1, -2 and any other status show an error without reloading.
			if (result == HttpURLConnection.HTTP_OK) {
				resourceId = _accepted ? R.string.response_accept_success : R.string.response_reject_success;
				reload = true;
			} else if (result == -1) {
				resourceId = R.string.response_invite_no_network;
			} else if (result == -2) {
				resourceId = R.string.response_invite_inet_error;
			} else if (result == 652) {
				resourceId = R.string.response_invite_max_limit;
				reload = true;
			} else if (result == 654) {
				resourceId = R.string.response_invite_already_responded;
				reload = true;
			} else {
				resourceId = R.string.response_invite_inet_error_server;
			}

			// Only the success text is formatted with the buddy name. The reload runs when OK is
			// pressed, not when the task ends.
			if (result == HttpURLConnection.HTTP_OK) {
				final boolean fReload = reload;
				new AlertDialog.Builder(getActivity()).setTitle("    Success").setMessage(getString(resourceId, buddyName))
						.setNeutralButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (fReload) {
									doRefetch();
								}
								dialog.dismiss();
							}
						}).create().show();
			} else {
				final boolean fReload = reload;
				new AlertDialog.Builder(getActivity()).setTitle("    Error")
						.setMessage(resourceId).setNeutralButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (fReload) {
							doRefetch();
						}
						dialog.dismiss();
					}
				}).create().show();
			}
		}

	}

	@Override
	public void onSearch(String query) {
		// Filtering runs off the UI thread, and publishResults then replaces invites with a list
		// drawn from duplicateList.
		this.adapter.getFilter().filter(query);
	}

	private class ValueFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// Before any fetch has filled duplicateList, these empty results have null values, so
			// publishResults sets invites to null and the list shows empty.
			if (duplicateList == null) {
				return results;
			}
			ArrayList<InviteEntryDisplay> filterList = new ArrayList<>();
			// Matching is a case-insensitive substring test on the sender name; for example, the
			// query ann matches Joanna. An empty or null query returns the whole duplicateList.
			if (constraint != null && constraint.length() > 0) {
				for (int indexOfInvites=0; indexOfInvites<duplicateList.size(); indexOfInvites++) {
					if (duplicateList.get(indexOfInvites).getEntry().from[1].toUpperCase().contains(constraint.toString().toUpperCase())) {
						filterList.add(duplicateList.get(indexOfInvites));
					}
				}
				results.count=filterList.size();
				results.values=filterList;
			} else {
				results.count=duplicateList.size();
				results.values=duplicateList;
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// This assigns the same list object, so after an empty query invites and duplicateList
			// are one list.
			invites= (ArrayList<InviteEntryDisplay>) results.values;
			adapter.notifyDataSetChanged();
		}
	}

	public void doRefetch() {
		// A new fetch starts only when no task is held or the held one was cancelled, so repeated
		// calls do not stack requests.
		if (getInvitesListTask == null || getInvitesListTask.isCancelled()) {
			getInvitesListTask = new GetInviteListAsyncTask();
			getInvitesListTask.execute();
		}
	}

	private Bitmap getDefaultUserImage() {
		// Built once per fragment and reused for every row. The cast assumes the drawable is a
		// BitmapDrawable, and AndroidUtils then makes it circular.
		if(defaultUserImage == null) {
			Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.default_user_image);
			defaultUserImage = ((BitmapDrawable) d).getBitmap();
			defaultUserImage = AndroidUtils.getCircularBitmapWithBorder(defaultUserImage, 0, Color.WHITE);
		}
		return defaultUserImage;
	}

	protected void toggleLoadingProgress(boolean status, int id) {
		// Does nothing when the fragment has no view or no view with that id, for example when a
		// task finishes after the view is gone.
		ProgressBar bar = getView() != null ? (ProgressBar) getView().findViewById(id) : null;
		if (bar != null) {
			if (status) {
				bar.setVisibility(View.VISIBLE);
			} else {
				bar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Wraps one fetched invite for display. Every wrapper built in this class passes false for
	 * isInvitor.
	 */
	public class InviteEntryDisplay {
		JFetchInviteResp.InviteEntry entry = null;
		private boolean isInvitor = false;

		public InviteEntryDisplay(JFetchInviteResp.InviteEntry entry, boolean isInvitor) {
			super();
			this.entry = entry;
			this.isInvitor = isInvitor;
		}

		public JFetchInviteResp.InviteEntry getEntry() {
			return entry;
		}

		public void setEntry(JFetchInviteResp.InviteEntry entry) {
			this.entry = entry;
		}

		public boolean isInvitor() {
			return isInvitor;
		}

		public void setInvitor(boolean isInvitor) {
			this.isInvitor = isInvitor;
		}



	}

}
