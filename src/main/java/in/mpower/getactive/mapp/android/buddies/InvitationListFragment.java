/*
 * Shows the user's pending buddy invitations and lets them accept or reject each one. On start, a
 * background task fetches the invites if they were never fetched or the last fetch is older than
 * 15 minutes. The task saves the response through BuddyUtils, merges the invitee and invitor
 * entries into the shared invites list sorted newest first, and notifies the adapter, which reads
 * that field directly. Accept and reject buttons start a RespondToInviteTask, whose result dialog
 * can trigger a refetch and, after an acceptance, a refetch of the buddy list fragment. onDestroy
 * cancels the running tasks and dismisses their dialogs.
 */
package in.mpower.getactive.mapp.android.buddies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.ImageButton;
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
import in.mpower.getactive.mapp.android.common.utils.CustomImageLoadingListener;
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

public class InvitationListFragment extends Fragment  {

    /**
     * Round default avatar, built once by getDefaultUserImage and then reused for every row.
     */
    Bitmap defaultUserImage;
    /**
     * This is the only place buddyListFragment is assigned, and RespondToInviteTask calls refetch
     * on it after an accepted invite, so the fragment is expected to come from here.
     */
    public static InvitationListFragment newInstance(BuddyListFragment buddyListFragment) {
        InvitationListFragment f = new InvitationListFragment();
        f.buddyListFragment = buddyListFragment;
        return f;
    }

    /**
     * Shared by the fetch task and the adapter. Null means nothing to show, and getCount then
     * reports 0. It is cleared at the start of each fetch.
     */
    private List<InviteEntryDisplay> invites;

    private InvitesListAdapter adapter;
    /**
     * Non-null while a fetch is running. onPostExecute clears it so that doRefetch can start the
     * next fetch.
     */
    private GetInviteListAsyncTask getInvitesListTask = null;

    /**
     * -1 means never fetched. It is set at the end of every fetch, successful or not.
     */
    private long lastFetchTime = -1;
    private boolean isFirst = true;

    private TextView _msgTxtView;
    private Activity act;
    private BuddyListFragment buddyListFragment;
    private CancelInviteTask cancelInviteTask = null;
    private RespondToInviteTask respondToInviteTask = null;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.invite_fragment, null);
        // options is read by the adapter's image loading, so it must be set before any row is
        // bound.
        options = AndroidUtils.initImageLoader(getContext());
        // act must be assigned before the adapter is created, because the InvitesListAdapter
        // constructor passes it to ArrayAdapter.
        act=getActivity();

        _msgTxtView = (TextView) view.findViewById(R.id.msgTextView);
        adapter = new InvitesListAdapter();

        ListView listView = (ListView) view.findViewById(R.id.invitesList);
        listView.setAdapter(adapter);
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // refetch when never fetched or the last fetch is older than 15 minutes
        if ((lastFetchTime == -1) || (System.currentTimeMillis() - lastFetchTime > 900000L)) {
            doRefetch();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the progress dialogs
        // are dismissed here or they would stay on screen.
        if (getInvitesListTask != null) {
            getInvitesListTask.cancel(true);
            getInvitesListTask = null;
        }
        if (cancelInviteTask != null) {
            if (cancelInviteTask._progressDialog != null)
                cancelInviteTask._progressDialog.dismiss();
            cancelInviteTask.cancel(true);
            cancelInviteTask = null;
        }
        if (respondToInviteTask != null) {
            if (respondToInviteTask._progressDialog != null)
                respondToInviteTask._progressDialog.dismiss();
            respondToInviteTask.cancel(true);
            respondToInviteTask = null;
        }
    }

    /**
     * A call made while a fetch is still running is ignored. A new task starts only when none
     * exists or the previous one was cancelled.
     */
    public void doRefetch() {
        if (getInvitesListTask == null || getInvitesListTask.isCancelled()) {
            getInvitesListTask = new GetInviteListAsyncTask();
            getInvitesListTask.execute();
        }
    }

    private class GetInviteListAsyncTask extends AsyncTask<Void, Void, Integer> {

        JFetchInviteResp _resultData = null;

        @Override
        protected void onPreExecute() {
            // Clearing invites and notifying the adapter empties the list while loading, so stale
            // rows don't show next to the spinner.
            toggleLoadingProgress(true, R.id.loadingProgress);
            _msgTxtView.setVisibility(View.GONE);
            invites = null;
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            if (!AndroidUtils.isOnline(getActivity())) {
                // -1 is mapped to the no-network message in onPostExecute.
                return -1;
            }

            final String URL = "https://buddies.example/api/m1/user/data/buddy2/fetchinvite?userdata=";

            //serialize reqData
            Map<String, String> jsonReq = new HashMap<String, String>();
            jsonReq.put("target", "all");
            jsonReq.put("status", "1");

            try {
                String userData = JSONAdapter.toJSON((Object) jsonReq);
                DataDownloadManager.DownloadRequest.Builder requestBuilder =
                        new DataDownloadManager.DownloadRequest.Builder(URL + URLEncoder.encode(userData), null);
                requestBuilder.asJSON(JFetchInviteResp.class)
                        .asUserMode()
                        .method(HTTP_METHOD.GET);
                DataDownloadManager.DownloadRequest dq = requestBuilder.build();

                DataDownloadManager.DownloadStatus downloadStatus = DataDownloadManager.getInstance().download(dq);

                // _resultData stays null unless the download succeeded with a parsed body.
                // addInvites then shows a message instead of a list.
                if (downloadStatus.isSuccess() && downloadStatus.data != null) {
                    _resultData = (JFetchInviteResp) downloadStatus.data;
                    BuddyUtils.saveBuddyInvites(_resultData);
                }

                // The raw response code is returned even on failure so onPostExecute can choose
                // the matching message.
                return downloadStatus.responseCode;
            } catch (DataException e) {
                // -2 marks a serialization or parsing failure and maps to the generic
                // internet-error message.
                return -2;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Stamping the time even after a failed fetch means onStart will not retry on its own
            // until 15 minutes have passed.
            lastFetchTime = System.currentTimeMillis();
            toggleLoadingProgress(false, R.id.loadingProgress);
            int msgResourceId = -1;

            // Codes -1, 550 and 551 show the no-network message, -2 shows the internet error, and
            // any other non-200 code shows the server error. A 200 leaves msgResourceId at -1,
            // meaning no error.
            if ((result == -1) || (result == 550) || (result == 551)) {
                msgResourceId = R.string.buddy_requests_no_network;
            } else if (result == -2) {
                msgResourceId = R.string.buddy_requests_inet_error;
            } else if (result != HttpURLConnection.HTTP_OK) {
                msgResourceId = R.string.buddy_requests_inet_error_server;
            }

            addInvites(msgResourceId);

            getInvitesListTask = null;
        }

        /**
         * When there is no data, or both lists are empty, the message view shows no_pending after
         * a clean fetch or the error text otherwise. When entries exist, the message view stays
         * hidden.
         */
        private void addInvites(int msgResourceId) {
            //Construct the array
            if ((_resultData == null) || ((_resultData.invitee.size() <= 0) && (_resultData.invitor.size() <= 0))) {

                if (msgResourceId == -1) {
                    _msgTxtView.setText(getResources().getString(R.string.no_pending));
                } else {
                    _msgTxtView.setText(msgResourceId);
                }
                _msgTxtView.setVisibility(View.VISIBLE);
                invites = null;

            } else {
                // Entries from invitee are flagged false and entries from invitor are flagged
                // true, both through the isInvitor field of InviteEntryDisplay.
                invites = new ArrayList<>();
                for (JFetchInviteResp.InviteEntry entry : _resultData.invitee) {
                    invites.add(new InviteEntryDisplay(entry, false));
                }
                for (JFetchInviteResp.InviteEntry entry : _resultData.invitor) {
                    invites.add(new InviteEntryDisplay(entry, true));
                }

                // The arguments are swapped, so the sort is descending by created. Example: for
                // entries created at 300 and 100, compare(300-entry, 100-entry) sets ts1=100 and
                // ts2=300 and returns -1, so the 300 entry comes first.
                Collections.sort(invites, new Comparator<InviteEntryDisplay>() {
                    public int compare(InviteEntryDisplay obj1, InviteEntryDisplay obj2) {
                        long ts1 = obj2.getEntry().created;
                        long ts2 = obj1.getEntry().created;
                        return (ts1 < ts2 ? -1 : (ts1 == ts2 ? 0 : 1));
                    }

                });
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts a cancellation for one notification id behind a modal spinner, then reports the
     * outcome in a dialog.
     */
    private class CancelInviteTask extends AsyncTask<Void, Void, Integer> {

        long _notificationId;
        ProgressDialog _progressDialog;


        public CancelInviteTask(long notificationId) {
            super();
            _notificationId = notificationId;
        }

        @Override
        protected void onPreExecute() {
            // Neither back nor an outside touch can close the dialog, so it stays up until
            // onPostExecute or onDestroy dismisses it.
            _progressDialog = new ProgressDialog(getActivity());
            _progressDialog.setCancelable(false);
            _progressDialog.setCanceledOnTouchOutside(false);
            _progressDialog.setIndeterminate(true);
            _progressDialog.setMessage(getResources().getString(R.string.cancel_invite_in_progress));
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            if (!AndroidUtils.isOnline(getActivity())) {
                return -1;
            }

            final String URL = "https://buddies.example/api/m1/user/data/buddy2/cancelinvite?userdata=";
            try {
                // The JSON is built by hand. The id is a long, so no escaping is needed, and the
                // string is URL-encoded as UTF-8 into the query.
                String jsonStr = "{\"notificationid\": " + _notificationId + "}";
                DataDownloadManager.DownloadRequest.Builder requestBuilder =
                        new DataDownloadManager.DownloadRequest.Builder(URL + URLEncoder.encode(jsonStr, "UTF-8"), null);
                requestBuilder.asUserMode()
                        .method(HTTP_METHOD.POST);
                DataDownloadManager.DownloadRequest dq = requestBuilder.build();
                DataDownloadManager.DownloadStatus downloadStatus = DataDownloadManager.getInstance().download(dq);


                return downloadStatus.responseCode;
            } catch (UnsupportedEncodingException e) {
                // An encoding failure returns -1, the same as being offline, so it shows the
                // no-network message.
                return -1;
            }

        }

        @Override
        protected void onPostExecute(Integer result) {

            _progressDialog.dismiss();

            int msgResourceId = -1;
            boolean doRefresh = false;


            // A 200 and code 654 (already accepted) both reload the list, since the invite's state
            // has changed on the server side.
            if (result == HttpURLConnection.HTTP_OK) {
                msgResourceId = R.string.cancel_invite_success;
                doRefresh = true;
            } else if (result == -1) {
                msgResourceId = R.string.cancel_invite_no_network;
            } else if (result == -2) {
                msgResourceId = R.string.cancel_invite_inet_error;
            } else if (result == 654) {
                msgResourceId = R.string.cancel_invite_already_accepted;
                doRefresh = true;
            } else {
                msgResourceId = R.string.cancel_invite_inet_error_server;
            }

            // The flag is copied into a final local for the anonymous listener. The reload happens
            // only when the user presses OK.
            final boolean reload = doRefresh;
            new AlertDialog.Builder(getActivity())
                    .setTitle(result == HttpURLConnection.HTTP_OK ? "    Success" : "    Error")
                    .setMessage(msgResourceId)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            if (reload)
                                doRefetch();
                            dialog.dismiss();
                        }
                    })
                    .create().show();


        }
    }

    /**
     * Sends an accept or reject for one notification id. buddyName is only used to fill in the
     * success message.
     */
    private class RespondToInviteTask extends AsyncTask<Void, Void, Integer> {

        long _notificationId;
        boolean _accepted;
        ProgressDialog _progressDialog;
        String buddyName;
        public RespondToInviteTask(long notificationId, boolean accepted, String name) {
          _notificationId = notificationId;
            _accepted = accepted;
            buddyName = name;
        }

        @Override
        protected void onPreExecute() {
            _progressDialog = new ProgressDialog(getActivity());
            _progressDialog.setCancelable(false);
            _progressDialog.setCanceledOnTouchOutside(false);
            _progressDialog.setIndeterminate(true);
            _progressDialog.setMessage(getResources().getString(_accepted ? R.string.response_accept_in_progress : R.string.response_reject_in_progress));
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            if (!AndroidUtils.isOnline(getActivity())) {
                return -1;
            }

            // BuddyUtils.respondToInvite returns a code that onPostExecute compares against
            // HTTP_OK and the custom codes below.
            return BuddyUtils.respondToInvite(_notificationId, _accepted);
        }

        @Override
        protected void onPostExecute(Integer result) {

            _progressDialog.dismiss();

            int msgResourceId = -1;
            boolean doRefresh = false;

            if (result == HttpURLConnection.HTTP_OK) {
                msgResourceId = _accepted ? R.string.response_accept_success : R.string.response_reject_success;
                doRefresh = true;
            } else if (result == -1) {
                msgResourceId = R.string.response_invite_no_network;
            } else if (result == -2) {
                msgResourceId = R.string.response_invite_inet_error;
            } else if (result == 652) {
                msgResourceId = R.string.response_invite_max_limit;
                doRefresh = true;
            } else if (result == 654) {
                msgResourceId = R.string.response_invite_already_responded;
                doRefresh = true;
            } else {
                msgResourceId = R.string.response_invite_inet_error_server;
            }

            // The success message is a format string filled with buddyName through getString(id,
            // args). The error message is used as is.
            if (result == HttpURLConnection.HTTP_OK) {
                final boolean reload = doRefresh;
                new AlertDialog.Builder(getActivity())
                        .setTitle("    Success")
                        .setMessage(getString(msgResourceId, buddyName))
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // After a reload, an accepted response also refetches the buddy
                                // list fragment, so this needs buddyListFragment to be non-null.
                                if (reload) {
                                    doRefetch();
                                    if (_accepted)
                                        buddyListFragment.refetch();
                                }
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            } else {
                final boolean reload = doRefresh;
                new AlertDialog.Builder(getActivity())
                        .setTitle("    Error")
                        .setMessage(msgResourceId)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Same reload rule as the success branch, reached here only for
                                // codes 652 and 654.
                                if (reload) {
                                    doRefetch();
                                    if (_accepted)
                                        buddyListFragment.refetch();
                                }
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }

        }
    }

    /**
     * Pairs a fetched entry with whether it came from the invitor list rather than the invitee
     * list.
     */
    public class InviteEntryDisplay {
        JFetchInviteResp.InviteEntry entry = null;

        public InviteEntryDisplay(JFetchInviteResp.InviteEntry entry, boolean invitor) {
            this.entry = entry;
            this.isInvitor = invitor;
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

        private boolean isInvitor = false;

    }

    /**
     * Built with no backing items. getCount and getView read the fragment's invites field, so
     * updates appear only through notifyDataSetChanged after invites changes.
     */
    private class InvitesListAdapter extends ArrayAdapter<InviteEntryDisplay> {

        private final LayoutInflater inflater;
        /**
         * These are reassigned on every getView, so they hold only the most recently bound row's
         * buttons.
         */
        private ImageButton acceptButton;
        private ImageButton rejectButton;

        public InvitesListAdapter() {
            super(act, 0);
            inflater = getActivity().getLayoutInflater();
        }

        /**
         * Every row uses the same layout, so a single view type lets ListView recycle any row for
         * any position.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getCount() {
            if (invites != null) {
                return invites.size();
            } else {
                return 0;
            }
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // ListView only asks for positions below getCount, which is 0 while invites is null,
            // so this get does not see a null list.
            final InviteEntryDisplay invite = invites.get(position);
            ViewHolder holder;
            // ViewHolder is stored as the view's tag so recycled rows skip the findViewById
            // lookups.
            if(convertView == null) {
                //time to inflate
                convertView = inflater.inflate(R.layout.recieved_invites_list_item, null);
                holder = new ViewHolder();
                holder.buddyName = ((TextView) convertView.findViewById(R.id.buddy_name));
                holder.buddyImage = ((ImageViewRounded) convertView.findViewById(R.id.buddy_image));
                holder.prettyTime= ((TextView) convertView.findViewById(R.id.prettyTime));
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            // Anything older than 60000 ms (one minute) shows a relative span at minute
            // resolution, for example "5 minutes ago". Anything newer, such as 30 seconds, shows
            // just_now.
            if((System.currentTimeMillis()-invite.getEntry().created)>(60000)) {
                holder.prettyTime.setText(DateUtils.getRelativeTimeSpanString(invite.getEntry().created, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
            }else{
                holder.prettyTime.setText(getResources().getString(R.string.just_now));
            }
            // Captured as final for the button listeners below.
            final long notificationId = invite.getEntry().notifID;

            // The image and tag are reset before loading because convertView may be a recycled row
            // still showing another buddy's picture.
            holder.buddyImage.setImageBitmap(getDefaultUserImage());
            holder.buddyImage.setTag(null);
            // from[2] is passed to CommonUtil.getImageUrl. The resulting URL is stored as the tag
            // and handed to the loading listener together with the view.
            if (Assert.isValid(invite.getEntry().from[2])) {
                holder.buddyImage.setTag(CommonUtil.getImageUrl(invite.getEntry().from[2]));
                ImageLoader.getInstance().displayImage(CommonUtil.getImageUrl(invite.getEntry().from[2]), holder.buddyImage, options, new CustomImageLoadingListener(holder.buddyImage, CommonUtil.getImageUrl(invite.getEntry().from[2])));
            }

            // from[1] is shown as the name and is also passed to RespondToInviteTask for the
            // success message.
            holder.buddyName.setText(invite.getEntry().from[1]);

            acceptButton = (ImageButton) convertView.findViewById(R.id.recd_invite_accept_button);
            // Listeners are replaced on every bind so a recycled row acts on its current invite.
            // Each tap starts a new task and overwrites respondToInviteTask, so onDestroy can
            // cancel only the latest one.
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    respondToInviteTask = new RespondToInviteTask(notificationId, true, invite.getEntry().from[1]);
                    respondToInviteTask.execute();
                }
            });
            rejectButton = (ImageButton) convertView.findViewById(R.id.recd_invite_reject_button);
            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    respondToInviteTask = new RespondToInviteTask(notificationId, false, invite.getEntry().from[1]);
                    respondToInviteTask.execute();
                }
            });


            // The font is applied on every bind, to recycled views as well as newly inflated ones.
            AndroidUtils.changeFontsWithTags(getActivity(), (ViewGroup) convertView, AndroidUtils.Font.CABIN);

            return convertView;

        }
        class ViewHolder{
            TextView buddyName;
            ImageViewRounded buddyImage;
            TextView prettyTime;
        }
    }

    private DisplayImageOptions options;

    /**
     * Built on first use from the default_user_image drawable, made circular with a border width
     * of 0 in white, then cached in defaultUserImage.
     */
    private Bitmap getDefaultUserImage() {
        if (defaultUserImage == null) {
            defaultUserImage = ((BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.default_user_image)).getBitmap();
            defaultUserImage = AndroidUtils.getCircularBitmapWithBorder(defaultUserImage, 0, Color.WHITE);
        }
        return defaultUserImage;
    }

    /**
     * Does nothing when the fragment has no view yet or no ProgressBar has that id.
     */
    protected void toggleLoadingProgress(boolean flag, int id) {
        ProgressBar progressBar = null;
        if (getView() != null) {
            progressBar = (ProgressBar) getView().findViewById(id);
        }
        if (progressBar != null) {
            if (flag) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
