/*
 * Lets the user find people to invite as buddies and send each one an invitation. Typing three
 * characters fetches suggestions for that prefix from NewBuddySearchService, and each later
 * keystroke narrows the cached results locally by name or email. Submitting a full email address
 * fetches by that address instead. _currentKey marks the fetch whose reply is still wanted, so
 * late replies for an older key are dropped. Tapping a row or its button either shows an
 * already-member notice for rejected emails or runs InviteBuddyTask, which posts the invite and
 * then clears the search box, and clearing the box resets the list.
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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.buddies.data.JBuddySearchList;
import in.mpower.getactive.mapp.android.buddies.data.NewBuddySearchService;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.CustomImageLoadingListener;
import in.mpower.getactive.mapp.android.common.views.ImageViewRounded;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewBuddySearchFragment extends Fragment implements  SearchView.OnQueryTextListener {

    private SearchView _searchView;

    private ListView _listView;

    private View _loadingViewContainer;
    private View _loadingSpinner;

    private TextView _loadingMessage;

    private InvitationListFragment inviteListFragment;
    /**
     * Submitted text must match this whole pattern before it is used as an email lookup.
     */
    private String emailRegex = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9]*[a-zA-Z0-9-.]+[a-zA-Z0-9]+$";

    /**
     * Text the pending or cached results were fetched for; null means no fetch is held, which is
     * what lets the next three-character text start one.
     */
    private String _currentKey;
    /**
     * Current search box text of at least three characters, used to filter _searchResults; null
     * when the text is shorter.
     */
    private String _currentQuery;
    /**
     * Full sorted result set for _currentKey; the adapter only ever shows a filtered subset of it.
     */
    private List<JBuddySearchList.SearchEntry> _searchResults = new ArrayList<JBuddySearchList.SearchEntry>();

    ContentListAdapter _adapter;

    /**
     * Latest invite task, kept so onDestroy can close its dialog and cancel it.
     */
    private InviteBuddyTask inviteBuddyTask = null;

    /**
     * Holds every search subscription so all of them can be dropped in onDestroy.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Emails loaded in onStart; tapping any of them gives an already-member notice instead of
     * sending a request.
     */
    private Set<String> _rejectionList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.buddy_fragment_search, null);
        _searchView = (SearchView) view.findViewById(R.id.searchView);
        _searchView.setOnQueryTextListener(this);

        _listView = (ListView) view.findViewById(R.id.buddySearchList);
        _adapter = new ContentListAdapter(getActivity());
        _listView.setAdapter(_adapter);

        _loadingViewContainer = view.findViewById(R.id.loadingContainer);
        _loadingSpinner = _loadingViewContainer.findViewById(R.id.buddies_progress_bar);
        _loadingMessage = (TextView) _loadingViewContainer.findViewById(R.id.buddy_status_message);
        // Hidden until a search starts or finds nothing.
        _loadingViewContainer.setVisibility(View.GONE);

        ImageButton ibBack = (ImageButton) view.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the whole hosting activity, not only this fragment.
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloaded on every start, so a change made while the fragment was stopped is picked up.
        _rejectionList = BuddyUtils.getBuddyRejectedEmails();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption keeps onPostExecute from running, so no dialog or search
        // view is touched after destruction; the progress dialog is dismissed here because the
        // task will no longer do it.
        if (inviteBuddyTask != null) {
            if (inviteBuddyTask._progressDialog != null && inviteBuddyTask._progressDialog.isShowing()) {
                inviteBuddyTask._progressDialog.dismiss();
            }
            inviteBuddyTask.cancel(true);
            inviteBuddyTask = null;
        }
        // Disposing drops pending search replies so onSuccess and onError never update destroyed
        // views.
        disposable.dispose();
    }



    /**
     * The invitation list fragment is handed over by direct field assignment, not through the
     * fragment arguments.
     */
    public static NewBuddySearchFragment newInstance(InvitationListFragment inviteListFragment) {
        NewBuddySearchFragment searchFragment = new NewBuddySearchFragment();
        searchFragment.inviteListFragment = inviteListFragment;

        return searchFragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Email
        if (Assert.isValid(query)) {
            query = query.trim().replace(" ", "");

            if (query.matches(emailRegex)) {
                _currentQuery = query;
                _currentKey = query;
                loadNewBuddySuggestions(_currentQuery);
            }
        }

        return false;
    }

    /**
     * Returns to the idle state with no key, no results, an empty list and no message, so a later
     * three-character text fetches again.
     */
    private void resetSearch() {
        _currentKey = null;
        _currentQuery = null;
        _searchResults.clear();
        _adapter.clearDataList();
        _loadingViewContainer.setVisibility(View.GONE);
    }

    /**
     * Typing "r" and "ra" does nothing, "ram" fetches with key "ram", and "rame" filters the
     * cached "ram" results locally; deleting back to "ra" resets. A fetch starts only when the
     * text is exactly three characters and no key is held, so later keystrokes never refetch.
     * Returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText != null && newText.length() >= 3) {
            String newKey = newText;

            _currentQuery = newText;
            if (newKey.length() == 3 && _currentKey == null) {
                _currentKey = newKey;
                loadNewBuddySuggestions(newKey);
            }

            // Before the first reply arrives the cache is empty, and filtering waits until
            // addResults calls parseSuperList.
            if (_searchResults != null && !_searchResults.isEmpty()) {
                parseSuperList();
            }
        } else {
            _currentQuery = null;
            if (_currentKey != null) {
                resetSearch();
            }
        }
        return true;
    }

    /**
     * Keeps, in the comparator's order, entries whose name (when present) or email contains
     * _currentQuery case-insensitively; with no match it shows the no-buddy message with the
     * spinner hidden. _currentQuery must be non-null whenever the cache is non-empty.
     */
    private void parseSuperList() {
        if (_searchResults != null && !_searchResults.isEmpty()) {
            List<JBuddySearchList.SearchEntry> filteredList = new ArrayList<>();
            for (int i = 0 ; i < _searchResults.size(); i++) {
                //Filter based on name or email
                if ((_searchResults.get(i).name != null && _searchResults.get(i).name.toLowerCase().contains(_currentQuery.toLowerCase())) || _searchResults.get(i).emailID.toLowerCase().contains(_currentQuery.toLowerCase())) {
                    filteredList.add(_searchResults.get(i));
                }
            }
            if (filteredList.size()==0){
                _adapter.clearDataList();
                _loadingViewContainer.setVisibility(View.VISIBLE);
                _loadingSpinner.setVisibility(View.GONE);
                _loadingMessage.setText(R.string.buddy_search_no_buddy);
                _loadingMessage.setVisibility(View.VISIBLE);
            } else {
                _adapter.setDataList(filteredList);
                _loadingViewContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the spinner and loading message, then fetches suggestions and handles the reply on the
     * main thread, since both callbacks touch views.
     */
    private void loadNewBuddySuggestions(final String query) {
        _loadingViewContainer.setVisibility(View.VISIBLE);
        _loadingSpinner.setVisibility(View.VISIBLE);
        _loadingMessage.setText(R.string.buddy_search_loading);
        _loadingMessage.setVisibility(View.VISIBLE);

        NewBuddySearchService.getNewBuddySuggestions(query).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new SingleObserver<BaseAPIResponse<JBuddySearchList>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<JBuddySearchList> response) {
                        // A reply for a key that is no longer current, because the search was
                        // reset or replaced by an email submit, is ignored and leaves the UI
                        // alone.
                        if (!query.equals(_currentKey)) {
                            return;
                        }
                        _loadingViewContainer.setVisibility(View.GONE);
                        if (response.isSuccess()) {
                            addResults(response.getData().users, query);
                        } else {
                            int message = R.string.buddy_search_error;

                            // Network access errors get their own message; every other failure
                            // uses the generic one.
                            if (response.isAccessError() && response.getAccessError().isNetworkError()) {
                                message = R.string.buddy_search_no_network;
                            }
                            showBuddyFetchError(message);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (!query.equals(_currentKey)) {
                            return;
                        }
                        _loadingViewContainer.setVisibility(View.GONE);
                        // Clearing the key lets a later text of exactly three characters retry the
                        // fetch.
                        _currentKey = null;
                        showBuddyFetchError(R.string.buddy_search_error);
                    }
                }
        );
    }

    /**
     * Builds on getActivity(), so the fragment must still be attached when a reply arrives.
     */
    private void showBuddyFetchError(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Error").setMessage(message)
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * An empty or null reply shows the no-buddy message and clears both the cache and the list.
     * Otherwise the reply list is sorted in place for query, the fetch key, kept as the cache, and
     * then filtered by the current text.
     */
    private void addResults(List<JBuddySearchList.SearchEntry> newResults, String query) {
        if (newResults == null || newResults.size() == 0) {
            _loadingViewContainer.setVisibility(View.VISIBLE);
            _loadingSpinner.setVisibility(View.GONE);
            _loadingMessage.setText(R.string.buddy_search_no_buddy);
            _loadingMessage.setVisibility(View.VISIBLE);

            _searchResults.clear();
            _adapter.clearDataList();
        } else {
            _loadingViewContainer.setVisibility(View.GONE);
            Collections.sort(newResults, new SearchEntryComparator(query));
            _searchResults =  newResults;
            parseSuperList();
        }
    }

    Bitmap defaultUserImage;

    /**
     * Builds the circular placeholder once on first use and reuses that bitmap for every row; the
     * first call needs an attached activity.
     */
    private Bitmap getDefaultUserImage() {
        if (defaultUserImage == null) {
            defaultUserImage = ((BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.default_user_image)).getBitmap();
            defaultUserImage = AndroidUtils.getCircularBitmapWithBorder(defaultUserImage,0, Color.WHITE);
        }

        return defaultUserImage;
    }

    /**
     * Shows rows from its own _entries list rather than ArrayAdapter's internal storage, which is
     * why getCount and getItem are overridden; setDataList and clearDataList swap that list and
     * refresh the ListView.
     */
    private class ContentListAdapter extends ArrayAdapter<JBuddySearchList.SearchEntry> {

        private DisplayImageOptions options;
        private List<JBuddySearchList.SearchEntry> _entries;
        Activity _act;

        public ContentListAdapter(Activity activity) {
            super(activity, 0);
            _act = activity;
            options = AndroidUtils.initImageLoader(getContext());
        }

        public void setDataList(List<JBuddySearchList.SearchEntry> List) {
            this._entries = List;
            notifyDataSetChanged();
        }

        public void clearDataList() {
            this._entries = null;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A cleared list counts as zero rows, so getView and getItem are only asked for valid
            // positions.
            return _entries == null ? 0 : _entries.size();
        }


        /**
         * Inflates a fresh row on every call and ignores convertView, so nothing carries over
         * between rows. The placeholder is set first and the tag cleared; when the entry has an
         * image, the tag is set to its URL and the same URL is passed to the image loader's
         * listener.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            LayoutInflater inflater = _act.getLayoutInflater();
            view = inflater.inflate(R.layout.buddy_search_list_item_new, null);

            JBuddySearchList.SearchEntry entry = _entries.get(position);
            TextView textView = (TextView) view.findViewById(R.id.buddy_name);
            textView.setText(entry.name);
            ImageViewRounded imageView = (ImageViewRounded) view.findViewById(R.id.buddy_image);

            imageView.setImageBitmap(getDefaultUserImage());
            imageView.setTag(null);
            if (Assert.isValid(entry.image)) {
                imageView.setTag(CommonUtil.getImageUrl(entry.image));
                ImageLoader.getInstance().loadImage(CommonUtil.getImageUrl(entry.image), options, new CustomImageLoadingListener(imageView, CommonUtil.getImageUrl(entry.image)));
            }

            Button addBuddy = (Button) view.findViewById(R.id.addBuddyButton);
            // The button and the whole row both invite the same address.
            addBuddy.setOnClickListener(new AddBuddyClickListener(entry.emailID));
            view.setOnClickListener(new AddBuddyClickListener(entry.emailID));

            AndroidUtils.changeFonts(_act, (ViewGroup) view, AndroidUtils.Font.CABIN);

            return view;
        }

        @Override
        public JBuddySearchList.SearchEntry getItem(int position) {
            return _entries.get(position);
        }

        /**
         * Captures one row's email so that a tap invites that address.
         */
        public class AddBuddyClickListener implements View.OnClickListener {

            private String emailId;

            AddBuddyClickListener(String emailId) {
                this.emailId = emailId;
            }

            @Override
            public void onClick(View v) {
                if (_rejectionList != null && _rejectionList.contains(emailId)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Success").setMessage(R.string.buddy_invite_buddy_already_member)
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    return;
                }

                // A new task replaces the stored reference, so onDestroy cancels only the newest
                // one.
                inviteBuddyTask = new InviteBuddyTask(emailId);
                inviteBuddyTask.execute();
            }

        }
    }

    /**
     * Sends one invitation off the main thread: onPreExecute shows a blocking spinner,
     * doInBackground posts the request and yields a response code, and onPostExecute turns that
     * code into a message dialog and clears the search.
     */
    private class InviteBuddyTask extends AsyncTask<Void, Void, Integer> {

        ProgressDialog _progressDialog;

        String _emailId;

        public InviteBuddyTask(String emailID) {
            this._emailId = emailID;
        }

        @Override
        protected void onPreExecute() {
            _progressDialog = new ProgressDialog(getActivity());
            // Not cancellable, so the user waits for the outcome.
            _progressDialog.setCancelable(false);
            _progressDialog.setCanceledOnTouchOutside(false);
            _progressDialog.setIndeterminate(true);
            _progressDialog.setMessage(getResources().getString(R.string.buddy_invite_in_progress_message));
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            _progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // -1 marks being offline; it is checked before any request is built and later becomes
            // the no-network message.
            if (!AndroidUtils.isOnline(getActivity())) {
                return -1;
            }

            // The body sends the recipients under "to" as a list holding the single address.
            Map<String, Object> invitationParams = new HashMap<>();
            List<String> addresses = new ArrayList<>(1);
            addresses.add(_emailId);
            invitationParams.put("to", addresses);

            DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder("https://www.buddyapp.example/api/m1/user/data/buddy2/invite", null);
            builder.asUserMode().method(HTTP_METHOD.POST).postUserDataParameter(invitationParams);

            DataDownloadManager.DownloadRequest request = builder.build();

            // Only the response code is used; the response body is ignored.
            return DataDownloadManager.getInstance().download(request).responseCode;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            _progressDialog.dismiss();

            int message = R.string.buddy_invite_success;

            // Codes map to messages: -1 no network, -2 connection error, 650 not registered, 651
            // or 657 already a member, 652 limit reached, and any other non-200 code the server
            // error.
            if(responseCode == HttpURLConnection.HTTP_OK) {
                message = R.string.buddy_invite_success;
            } else if (responseCode == -1) {
                message = R.string.buddy_invite_no_network;
            } else if(responseCode == -2) {
                message = R.string.buddy_invite_inet_error;
            } else if(responseCode == 650) {
                message = R.string.buddy_invite_buddy_not_registered;
            } else if (responseCode == 651 || responseCode == 657) {
                message = R.string.buddy_invite_buddy_already_member;
            } else if (responseCode == 652) {
                message = R.string.buddy_invite_max_limit_reached;
            } else {
                message = R.string.buddy_invite_inet_error_server;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Only a 200 response gets the "Success" title.
            builder.setTitle(responseCode == HttpURLConnection.HTTP_OK ? "Success" : "Error").setMessage(message)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
            // Clearing the text fires onQueryTextChange with an empty string, which resets the
            // search when a key is held; false keeps the empty query from being submitted.
            _searchView.setQuery("", false);
            _searchView.requestFocus();
        }

    }

    /**
     * Comparison ignores case; entries without a name go last, names starting with the query come
     * first in alphabetical order, and the rest are ordered by where the query appears, earlier
     * first, ties alphabetical. For query "an", "Andy" precedes "Dan" (index 1), which precedes
     * "Ryan" (index 2). A null or invalid query becomes the empty string, so every name counts as
     * a prefix match and the order is plain alphabetical.
     */
    private class SearchEntryComparator implements Comparator<JBuddySearchList.SearchEntry> {

        private String _query;

        public SearchEntryComparator(String query) {
            _query = Assert.isValid(query) ? query.toLowerCase() : "";
        }

        @Override
        public int compare(JBuddySearchList.SearchEntry entry1, JBuddySearchList.SearchEntry entry2) {
            if (entry1.name == null) {
                return (entry2.name == null) ? 0 : 1;
            } else if (entry2.name == null) {
                return -1;
            }

            String name1 = entry1.name.toLowerCase();
            String name2 = entry2.name.toLowerCase();

            if (name1.startsWith(_query)) {
                return name2.startsWith(_query) ? name1.compareTo(name2) : -1;
            } else if (name2.startsWith(_query)) {
                return 1;   // name1 does not start with query
            } else {
                // i1 is the position in name2 and i2 the position in name1, so i2 < i1 puts entry1
                // first.
                int i1 = name2.indexOf(_query);
                int i2 = name1.indexOf(_query);

                if (i1 == i2) {
                    return name1.compareTo(name2);
                } else {
                    return (i2 < i1) ? -1 : 1;
                }
            }
        }
    }
}
