/*
 * Lets the user search for people to act on within the tribe passed in the intent, and shows the
 * results and their loading state. Each edit of the search text goes to
 * SearchTribeUserViewModel.onTextChange, and the activity only reacts to the view model's LiveData
 * streams. One stream redraws the list, one opens a blocking ProgressDialog, one shows the top
 * progress bar, one hides both loaders, and one shows an error text. The RecyclerView is bound to
 * the view model's own user list, so the view model changes rows in place and the activity only
 * redraws them. initialiseView must run before initialiseViewModel because the observers use the
 * views it looks up.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Adapters.AddTribeUserAdapter;

public class AddTribeMemberActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    SearchTribeUserViewModel viewModel;
    ProgressBar progressBar;
    TextView errorTv;
    ProgressDialog dialog;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_member_activity_layout);
        initialiseView();
        initialiseViewModel();
    }

    void initialiseView() {
        SearchView searchView = (SearchView) findViewById(R.id.search_view);
        // The support SearchView keeps its text field internal, so the code fetches it by the
        // appcompat id to recolor the text and hint and to listen to every raw edit.
        EditText editText = (EditText) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        recyclerView = (RecyclerView) findViewById(R.id.searchuser_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        progressBar = (ProgressBar) findViewById(R.id.top_progressBar);
        errorTv = (TextView) findViewById(R.id.error_message_tv);
        editText.setTextColor(Color.WHITE);
        editText.setHintTextColor(getResources().getColor(R.color.half_transparent_color));
        editText.addTextChangedListener(textWatcher);
        // A single dialog is created here, reused by the loader-dialog observer and dismissed in
        // onDestroy.
        dialog = new ProgressDialog(this);
    }

    void initialiseViewModel() {
        // ViewModelProviders scopes the view model to this activity, so it and its result list
        // survive a configuration change; the tribe is still set again from the intent on each
        // onCreate.
        viewModel = ViewModelProviders.of(this).get(SearchTribeUserViewModel.class);
        // The tribe must arrive as a Serializable extra under the key "object", because every
        // search and action reads its id.
        Tribe tribe = (Tribe) getIntent().getSerializableExtra("object");
        viewModel.setTribe(tribe);
        // Only the fact of an emission matters here; the adapter is built on the first one with
        // the same list object the view model later clears and refills, so later emissions only
        // need notifyDataSetChanged.
        viewModel.getSearchResultLiveData().observe(this, aBoolean -> {
            if(aBoolean!=null){
                if(recyclerView.getAdapter()==null){
                    AddTribeUserAdapter adapter = new AddTribeUserAdapter(this, viewModel.getUserList(), viewModel);
                    recyclerView.setAdapter(adapter);
                }
                else {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        });

        viewModel.getShowLoaderDialogLiveData().observe(this, new android.arch.lifecycle.Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                if(s!=null){
                    // The same dialog instance is reused, so a new message replaces the text of
                    // one already showing.
                    dialog.setMessage(s);
                    dialog.show();
                }
            }
        });

        viewModel.getShowProgressBarLiveData().observe(this, new android.arch.lifecycle.Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {
                if(aBoolean!=null) {
                    // A new search hides any earlier error text before showing the bar.
                    errorTv.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        viewModel.getRemoveLoaderLiveData().observe(this, new android.arch.lifecycle.Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean aBoolean) {
                if(aBoolean!=null){
                    progressBar.setVisibility(View.INVISIBLE);
                    // This stream ends both kinds of loading, so the dialog is dismissed only when
                    // a user action had opened it.
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                }
            }
        });

        viewModel.getErrorMessage().observe(this, new android.arch.lifecycle.Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
               if(s!=null){
                   errorTv.setText(s);
                   errorTv.setVisibility(View.VISIBLE);
               }
            }
        });

    }



    /**
     * Built when the activity is constructed; afterTextChanged reads viewModel, which
     * initialiseViewModel sets in onCreate right after this watcher is registered, and forwards
     * the full text after every edit.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            viewModel.onTextChange(editable.toString());
        }
    };

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving its window when the activity is
        // destroyed during a request.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
