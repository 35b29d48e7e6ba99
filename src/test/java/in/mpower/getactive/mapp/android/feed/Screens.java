package in.mpower.getactive.mapp.android.feed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers for the feed area: routes, screens, rows, dialogs and the feed database, as a user meets them. */
final class Screens {
    private Screens() {
    }

    /** Signs the user in; another user signed in before is signed out first through the app's LOGOUT route, as a device would. */
    static void signIn(String email) {
        String before = AuthManager.getInstance().getCurrentLoggedInUser();
        if (before != null && !before.equals(email)) {
            CommunicationHandler.getInstance().navigate("LOGOUT", null, RuntimeEnvironment.getApplication());
            long until = System.currentTimeMillis() + 2000; // the modules clear their data on a thread of their own
            await(() -> System.currentTimeMillis() > until);
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        }
        SignedIn.user(email, email.substring(0, email.indexOf('@')));
        await(() -> ProfileDataManager.getInstance().getData(null) != null && ProfileDataManager.getInstance().getData(null).getPersonalDetails() != null);
    }

    /** Follows a NAV_* route from a screen, as the menus do, and opens the activity it starts. */
    static <T extends Activity> T nav(String key, Class<T> type) {
        CommunicationHandler.getInstance().navigate(key, null, Robolectric.buildActivity(Activity.class).setup().get());
        return open(type);
    }

    static <T extends Activity> T open(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static void await(BooleanSupplier done) {
        SignedIn.await(done);
    }

    /** Runs the main looper (its frame lays the screen out) and looks for a text view showing the text. */
    static boolean shows(Activity a, String text) {
        ShadowLooper.idleMainLooper();
        return find(a.getWindow().getDecorView(), text);
    }

    /** The text shown in row n of a list as the list lays it out, scrolled to as a user would: shown, not collapsed, reachable. */
    static boolean row(RecyclerView list, int n, String text) {
        if (list.getAdapter() == null || list.getAdapter().getItemCount() <= n) return false;
        list.scrollToPosition(n);
        ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(n);
        return h != null && h.itemView.isShown() && h.itemView.getHeight() > 0 && find(SignedIn.reachable(h.itemView), text);
    }

    static boolean find(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (find(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The value at a path of the feed database, as the app's listeners would read it. */
    static Object fb(String path) {
        Object[] value = {null};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { value[0] = s.getValue(); }
            public void onCancelled(DatabaseError e) { }
        });
        ShadowLooper.idleMainLooper();
        return value[0];
    }

    /** The first list on the screen whose adapter is of the given type. */
    static RecyclerView list(View v, Class<?> adapter) {
        if (v instanceof RecyclerView && adapter.isInstance(((RecyclerView) v).getAdapter())) return (RecyclerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = list(((ViewGroup) v).getChildAt(i), adapter);
                if (r != null) return r;
            }
        return null;
    }

    /** The screen's own view with the id, not one inside a list row. */
    static View outsideLists(View v, int id) {
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup && !(v instanceof RecyclerView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = outsideLists(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    /** Row n of a list, bound as the list binds it. */
    static RecyclerView.ViewHolder holder(RecyclerView list, int n) {
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(n));
        list.getAdapter().bindViewHolder(h, n);
        return h;
    }

    /** Row n of a list as the screen shows it, scrolled to as a user would, once the list has laid it out. */
    static RecyclerView.ViewHolder shown(RecyclerView list, int n) {
        RecyclerView.ViewHolder[] row = {null};
        await(() -> {
            list.scrollToPosition(n);
            ShadowLooper.idleMainLooper();
            return (row[0] = list.findViewHolderForAdapterPosition(n)) != null;
        });
        return row[0];
    }

    /** Presses a button of the dialog shown last. */
    static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        SignedIn.tap(((AlertDialog) d).getButton(which));
        ShadowLooper.idleMainLooper();
    }
}
