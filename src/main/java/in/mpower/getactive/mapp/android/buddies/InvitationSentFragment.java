/*
 * Shows the invitations the user has sent as a searchable list, and lets each one be cancelled.
 * onStart calls doRefetch, which runs GetInviteListAsyncTask to download the invites. The task
 * fills two lists: invites, sorted newest first, is what the adapter draws, and duplicateList is
 * the full unfiltered copy that ValueFilter searches. Search text arrives through onSearch from
 * the host activity and replaces invites with the filtered result. A row's cancel button runs
 * CancelInviteTask, whose result dialog can start a new fetch.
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

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvitationSentFragment extends Fragment implements SearchSentListener {
    private final String TAG = InvitationSentFragment.class.getSimpleName();

    /**
     * Cached round placeholder bitmap, built once by getDefaultUserImage and shared by every row.
     */
    Bitmap defaultUserImage;
    private InvitesListAdapter adapter;
    /**
     * Rows currently drawn by the adapter. It is null while loading or when there is nothing to
     * show, and getCount then returns 0.
     */
    private List<InviteEntryDisplay> invites;
    private TextView _msgTxtView;
    private BuddyListFragment buddyListFragment;
    private CancelInviteTask cancelInviteTask = null;
    private DisplayImageOptions options;
    private Activity act;
    private GetInviteListAsyncTask getInvitesListTask = null;
    /**
     * Time of the last completed fetch; -1 means no fetch has finished yet, which forces one in
     * onStart.
     */
    private long lastFetchTime = -1;
    /**
     * Unfiltered source for ValueFilter, rebuilt on each fetch in server order, so filtered
     * results are not re-sorted.
     */
    private List<InviteEntryDisplay> duplicateList = new ArrayList<>();
    private boolean isFirst = true;

    public InvitationSentFragment() {

    }

    /**
     * The fragment keeps the BuddyListFragment passed here only in a field. An instance re-created
     * through the empty constructor has that field null.
     */
    public static InvitationSentFragment newInstance(BuddyListFragment fragment) {

        InvitationSentFragment f = new InvitationSentFragment();
        f.buddyListFragment = fragment;
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so layout params from the container are not applied to the
        // root.
        View view = inflater.inflate(R.layout.invite_fragment, null);
        options = AndroidUtils.initImageLoader(getContext());

        // act must be set before the adapter is built, because the InvitesListAdapter constructor
        // passes it to ArrayAdapter.
        act=getActivity();
        _msgTxtView = (TextView) view.findViewById(R.id.msgTextView);
        adapter = new InvitesListAdapter();
        final ListView invitesList = (ListView) view.findViewById(R.id.invitesList);
        invitesList.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 15 * 60 * 1000 = 900000 ms. Returning to the screen 10 minutes after a fetch reuses the
        // shown data; 16 minutes after, it fetches again. lastFetchTime is stamped whatever the
        // status, so a failed fetch also starts this window.
        if (lastFetchTime == -1 || System.currentTimeMillis() - lastFetchTime > 15 * 60 * 1000)
            doRefetch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling and clearing both tasks stops their callbacks from touching views and
        // resources of a destroyed fragment.
        if (getInvitesListTask != null){
            getInvitesListTask.cancel(true);
            getInvitesListTask = null;
        }
        if (cancelInviteTask != null) {
            // The blocking progress dialog cannot be dismissed by the user, so it is closed here
            // so it does not outlive the fragment.
            if (cancelInviteTask._progressDialog != null)
                cancelInviteTask._progressDialog.dismiss();
            cancelInviteTask.cancel(true);
            cancelInviteTask = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registers this fragment as the receiver of search text; the cast requires the host to be
        // a BuddyRequestActivity.
        if(getActivity() != null) {
            ((BuddyRequestActivity) getActivity()).searchSentListener = this;
        }
    }

    @Override
    public void onSearch(String text) {
        // getFilter builds a new ValueFilter on every call, so each search runs on a fresh filter
        // instance.
        adapter.getFilter().filter(text);
    }

    /**
     * Pairs a server invite entry with an invitor flag; this fragment only ever creates entries
     * with the flag true.
     */
    public class InviteEntryDisplay {

        JFetchInviteResp.InviteEntry entry = null;
        private boolean isInvitor = false;

        public InviteEntryDisplay(JFetchInviteResp.InviteEntry entry, boolean isInvitor) {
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

        public void setInvitor(boolean invitor) {
            isInvitor = invitor;
        }
    }

    private class GetInviteListAsyncTask extends AsyncTask<Void, Void, Integer> {
        JFetchInviteResp _resultData = null;

        public GetInviteListAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            // Empties the list and hides the message before loading. duplicateList keeps the
            // previous data until the new result arrives.
            toggleLoadingProgress(true, R.id.loadingProgress);
            _msgTxtView.setVisibility(View.GONE);
            invites = null;
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            // Result codes used by this task: -1 offline, -2 for a DataException, otherwise the
            // HTTP response code.
            if (!AndroidUtils.isOnline(getActivity()))
                return -1;

            Map<String,String> params=new HashMap<>();
            // The filter parameters are serialized to JSON and passed URL-encoded in the userdata
            // query parameter of a GET request.
            params.put("target","all");
            params.put("status","1");   //Sent request

            try {
                String postParamsJson = JSONAdapter.toJSON((Object) params);
                DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder(
                        "https://www.app.example/api/m1/user/data/buddy2/fetchinvite?userdata="
                                + URLEncoder.encode(postParamsJson), null);
                builder.asJSON(JFetchInviteResp.class).asUserMode().method(HTTP_METHOD.GET);
                DataDownloadManager.DownloadRequest req = builder.build();
                DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(req);
                // Data is stored and saved through BuddyUtils only when the download succeeded and
                // parsed. _resultData stays null otherwise, which makes addInvites show a message.
                if (status.isSuccess() && status.data != null) {
                    _resultData = (JFetchInviteResp) status.data;
                    BuddyUtils.saveBuddyInvites(_resultData);
                }
                return status.responseCode;
            } catch (DataException e) {

                return -2;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            lastFetchTime = System.currentTimeMillis();
            int msg = -1;
            toggleLoadingProgress(false, R.id.loadingProgress);
            // -1, 550 and 551 all map to the no-network message. -1 in msg is the sentinel for no
            // error.
            if (status == -1 || status == 550 || status == 551)
                msg = R.string.buddy_requests_no_network;
            else if (status == -2)
                msg = R.string.buddy_requests_inet_error;
            else if (status == HttpURLConnection.HTTP_OK) {
                msg = -1;
            } else
                msg = R.string.buddy_requests_inet_error_server;
            addInvites(msg);
            // Clearing the reference lets doRefetch start a new fetch later.
            getInvitesListTask = null;
        }

        private void addInvites(int msg) {

            // Only invitor entries are turned into rows and decide whether this branch runs.
            if (_resultData != null && _resultData.invitor.size() > 0) {
                invites = new ArrayList<>();
                duplicateList=new ArrayList<>();
                for (JFetchInviteResp.InviteEntry invite : _resultData.invitor) {
                    invites.add(new InviteEntryDisplay(invite, true));
                    duplicateList.add(new InviteEntryDisplay(invite,true));
                }

                // Sorts by created descending, so an entry created at 200 comes before one at 100;
                // equal times keep their relative order, since Collections.sort is stable.
                Collections.sort(invites, new Comparator<InviteEntryDisplay>() {
                    @Override
                    public int compare(InviteEntryDisplay lhs, InviteEntryDisplay rhs) {

                        if (rhs.getEntry().created < lhs.getEntry().created)
                            return -1;
                        else if (rhs.getEntry().created == lhs.getEntry().created)
                            return 0;
                        else
                            return 1;
                    }
                });


            } else {

                // With no error, an empty or missing invitor list shows the no-pending text;
                // otherwise the mapped error string is shown.
                if (msg == -1)
                    _msgTxtView.setText(getResources().getString(R.string.no_pending));
                else
                    _msgTxtView.setText(msg);
                _msgTxtView.setVisibility(View.VISIBLE);
                invites = null;
                duplicateList = new ArrayList<>();
            }
            // Redraws in both branches; on success the message view stays hidden from
            // onPreExecute.
            adapter.notifyDataSetChanged();
        }
    }

    public void doRefetch() {
        // Prevents two fetches at once; a new task starts only when none is running or the current
        // one was cancelled.
        if (getInvitesListTask == null || getInvitesListTask.isCancelled()) {
            getInvitesListTask = new GetInviteListAsyncTask();
            getInvitesListTask.execute();
        }
    }

    /**
     * ArrayAdapter's own item storage is never filled. getCount and getView read the fragment's
     * invites list instead, so only that list decides what is drawn.
     */
    private class InvitesListAdapter extends ArrayAdapter<InviteEntryDisplay> implements Filterable{
        private final LayoutInflater inflater;
        private ImageView cancelButton;

        public InvitesListAdapter() {
            // Resource id 0 is never inflated by ArrayAdapter, because getView is overridden and
            // inflates its own row layout.
            super(act, 0);
            this.inflater = getActivity().getLayoutInflater();
        }
        @NonNull
        @Override
        public Filter getFilter() {
            return new ValueFilter();
        }
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return invites != null ? invites.size() : 0;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            InvitationSentFragment.InvitesListAdapter.ViewHolder holder = null;
            // position comes from getCount, so it is always within invites when the list is
            // non-null.
            final InviteEntryDisplay entry = invites.get(position);

            // The view-holder pattern finds child views once per inflated row and reuses them when
            // a row is recycled.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sent_invites_list_item, null);
                holder = new InvitationSentFragment.InvitesListAdapter.ViewHolder();
                holder.buddyName = (TextView) convertView.findViewById(R.id.buddy_name);
                holder.buddyImage = (ImageViewRounded) convertView.findViewById(R.id.buddy_image);
                holder.prettyTime = (TextView) convertView.findViewById(R.id.prettyTime);
                convertView.setTag(holder);
            } else {
                holder = (InvitationSentFragment.InvitesListAdapter.ViewHolder) convertView.getTag();
            }
            // An entry older than one minute gets a relative string at minute resolution, so one
            // created 5 minutes ago shows a five-minute span; anything newer shows the just-now
            // text.
            if (System.currentTimeMillis() - entry.getEntry().created > 60 * 1000) {
                holder.prettyTime.setText(DateUtils.getRelativeTimeSpanString(entry.getEntry().created, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
            } else {
                holder.prettyTime.setText(getResources().getString(R.string.just_now));
            }

            final long notificationId = entry.getEntry().notifID;
            // The placeholder is set and the tag cleared first, so a recycled row never keeps the
            // previous user's photo when this entry has no image.
            holder.buddyImage.setImageBitmap(getDefaultUserImage());
            holder.buddyImage.setTag(null);
            // to[2] is used as the image key and to[1] as the displayed name. The tag records the
            // URL being loaded into this view.
            if (Assert.isValid(entry.getEntry().to[2])) {
                holder.buddyImage.setTag(CommonUtil.getImageUrl(entry.getEntry().to[2]));
                ImageLoader.getInstance().displayImage(CommonUtil.getImageUrl(entry.getEntry().to[2]), holder.buddyImage, options);
            }
            holder.buddyName.setText(entry.getEntry().to[1]);
            // The button is looked up on each bind rather than held in ViewHolder. The shared
            // field ends up pointing at the last bound row.
            cancelButton = (ImageView) convertView.findViewById(R.id.sent_invite_cancel_button);
            cancelButton.bringToFront();
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notificationId is captured per row, so each button cancels its own invite.
                    // The field holds only the latest task for onDestroy.
                    cancelInviteTask = new CancelInviteTask(notificationId);
                    cancelInviteTask.execute();
                }
            });

            // Fonts are reapplied on every bind, including recycled rows.
            AndroidUtils.changeFontsWithTags(getActivity(), (ViewGroup) convertView, AndroidUtils.Font.CABIN);
            return convertView;
        }

        class ViewHolder {
            ImageViewRounded buddyImage;
            TextView buddyName;
            TextView prettyTime;
        }
    }
    protected void toggleLoadingProgress(boolean show, int viewId) {
        ProgressBar loadingProgress = null;
        // Does nothing when the fragment has no view, for example once it is gone.
        if (getView() != null)
            loadingProgress = (ProgressBar) getView().findViewById(viewId);
        if (loadingProgress != null) {
            if (show)
                loadingProgress.setVisibility(View.VISIBLE);
            else
                loadingProgress.setVisibility(View.GONE);
        }
    }

    private class CancelInviteTask extends AsyncTask<Void, Void, Integer> {
        long _notificationId;
        ProgressDialog _progressDialog;

        public CancelInviteTask(long notificationId) {
            _notificationId = notificationId;
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled by back or outside touches, so the user waits until
            // onPostExecute dismisses it.
            _progressDialog = new ProgressDialog(getActivity());
            _progressDialog.setCancelable(false);
            _progressDialog.setCanceledOnTouchOutside(false);
            _progressDialog.setIndeterminate(true);
            _progressDialog.setMessage(getResources().getString(R.string.cancel_invite_in_progress));
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            if (!AndroidUtils.isOnline(getActivity()))
                return -1;

            // The request body is a one-field JSON object built by string concatenation,
            // URL-encoded as UTF-8 into the query string of a POST.
            String postParamsJson = "{\"notificationid\": " + _notificationId + "}";

            try {
                DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder(
                        "https://www.app.example/api/m1/user/data/buddy2/cancelinvite?userdata="
                                + URLEncoder.encode(postParamsJson, "UTF-8"), null);
                builder.asUserMode().method(HTTP_METHOD.POST);
                DataDownloadManager.DownloadRequest req = builder.build();
                DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(req);
                return status.responseCode;
            } catch (UnsupportedEncodingException e) {
                // An encoding failure is reported with the same -1 code as being offline.
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            _progressDialog.dismiss();

            String title = result == HttpURLConnection.HTTP_OK? "    Success": "    Error";
            int msg = R.string.cancel_invite_success;
            final boolean reload;

            // A refetch is scheduled on success or when the server says the invite was already
            // accepted, since the list is stale in both cases. Other errors keep the current list.
            if (result == HttpURLConnection.HTTP_OK) {
                reload = true;
            } else {
                if (result == -1) {
                    msg = R.string.cancel_invite_no_network;
                    reload = false;
                } else if (result == -2) {
                    msg = R.string.cancel_invite_inet_error;
                    reload = false;
                } else if (result == 654) { //654 = Buddy request has already been accepted
                    msg = R.string.cancel_invite_already_accepted;
                    reload = true;
                } else {
                    msg = R.string.cancel_invite_inet_error_server;
                    reload = false;
                }
            }

            new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(msg)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // The refetch waits until the user taps OK, not until the dialog
                            // appears.
                            if (reload) {
                                doRefetch();
                            }
                            arg0.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }


    private Bitmap getDefaultUserImage() {
        if (defaultUserImage == null) {
            // The drawable is assumed to be a BitmapDrawable; it is cropped to a circle with a
            // zero-width white border.
            defaultUserImage = ((BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.default_user_image)).getBitmap();
            defaultUserImage = AndroidUtils.getCircularBitmapWithBorder(defaultUserImage, 0, Color.WHITE);
        }
        return defaultUserImage;
    }



    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<InviteEntryDisplay> filterBuddies = new ArrayList<>();
            if (constraint != null&&constraint.length()>0){
                for(int i=0;i<duplicateList.size();i++){
                    if(duplicateList.get(i).getEntry().to[1].toUpperCase().contains(constraint.toString().toUpperCase())){
                        filterBuddies.add(duplicateList.get(i));
                    }
                }
                results.count = filterBuddies.size();
                results.values = filterBuddies;
            }
            else{
                // A null or empty query returns duplicateList itself, so invites then shares that
                // list and shows every entry in server order.
                results.count = duplicateList.size();
                results.values = duplicateList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and swaps the list the adapter reads before redrawing.
            invites = (ArrayList<InviteEntryDisplay>) results.values;
            adapter.notifyDataSetChanged();
        }
    }

}
