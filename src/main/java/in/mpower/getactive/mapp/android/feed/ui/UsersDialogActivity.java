/*
 * Displays a vertical list of users and their reactions, built from two serialized lists passed as
 * intent extras, plus an isComment flag that is forwarded to UserDialogAdapter. The back button
 * closes the screen.
 */
package in.mpower.getactive.mapp.android.feed.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;

import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.adapters.UserDialogAdapter;
import in.mpower.getactive.mapp.android.feed.ui.model.User;
import in.mpower.getactive.mapp.android.feed.ui.model.UserReacted;

import java.util.ArrayList;
import java.util.List;

public class UsersDialogActivity extends AppCompatActivity {

    private List<UserReacted> userReactedList;
    private List<User> userReactedArrayList;
    private RecyclerView _userRecyclerView;
    private boolean isComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        // Runs after setContentView because findViewById needs the inflated layout.
        initialize();
    }

    private void initialize() {
        ((ImageButton) findViewById(R.id.ibBack)).setOnClickListener(view -> finish());
        // These empty lists are replaced by the intent extras below. If an extra is absent,
        // getSerializableExtra returns null and the adapter receives null.
        userReactedArrayList = new ArrayList<>();
        userReactedList = new ArrayList<>();
        isComment = getIntent().getBooleanExtra("isComment", false);
        _userRecyclerView = (RecyclerView) findViewById(R.id.rvUsers);
        // The raw cast throws ClassCastException if the extra is a Serializable other than an
        // ArrayList.
        userReactedList = (ArrayList) getIntent().getSerializableExtra("userReactedList");
        userReactedArrayList = (ArrayList) getIntent().getSerializableExtra("userList");
        UserDialogAdapter _adapter = new UserDialogAdapter(UsersDialogActivity.this, userReactedArrayList, userReactedList, isComment);
        // Tells the RecyclerView that adapter content changes don't alter its own size, so it can
        // skip relayout.
        _userRecyclerView.setHasFixedSize(true);
        _userRecyclerView.setLayoutManager(new LinearLayoutManager(UsersDialogActivity.this, LinearLayoutManager.VERTICAL, false));
        _userRecyclerView.setAdapter(_adapter);
    }
}
