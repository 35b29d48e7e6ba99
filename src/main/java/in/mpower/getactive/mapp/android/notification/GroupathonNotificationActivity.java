/*
 * Shows a congratulations screen or a start screen for a walkathon or a groupathon, choosing the
 * layout from the intent's boolean extras and filling its views from the other extras. onCreate
 * routes to handleWalkathon or handleGroupathon by KEY_IS_WALKATHON, and then restyles fonts
 * across the content root. Walkathon screens read rank, percentage, name and date directly as
 * extras. Groupathon screens also decode a JSON string extra into TeamDetails, which supplies the
 * team name, rank or percentage, and member list. onResume reports the screen to analytics with
 * the same walkathon/groupathon split.
 */
package in.mpower.getactive.mapp.android.notification;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.Serializable;
import java.util.List;

public class GroupathonNotificationActivity extends AbstractBaseActivity {


    public static final String KEY_IS_WALKATHON = "KEY_IS_WALKATHON";
    public static final String KEY_IS_ENDED = "KEY_IS_ENDED";

    public static final String KEY_EVENT_NAME = "KEY_EVENT_NAME";
    public static final String KEY_EVENT_START_DATE = "KEY_EVENT_START_DATE";

    public static final String KEY_TEAM_DETAILS = "KEY_TEAM_DETAILS";
    public static final String KEY_POSITION = "KEY_POSITION";
    public static final String KEY_PERCENTAGE = "KEY_PERCENTAGE";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra(KEY_IS_WALKATHON, false)) {
            // Walkathon
            handleWalkathon();

        } else {
            // Groupathon
            handleGroupathon();
        }


        // This must run after either handler, because the handlers call setContentView and the
        // views it walks only exist after that.
        AndroidUtils.changeFontsWithTags(this, (ViewGroup) findViewById(android.R.id.content), AndroidUtils.Font.MONT_B);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so returning to this screen logs another
        // analytics screen view.
        if (getIntent().getBooleanExtra(KEY_IS_WALKATHON, false)) {
            analyticsScreenOpened("Walkathon Notification");
        } else {
            analyticsScreenOpened("Groupathon Notification");
        }
    }

    private void handleWalkathon() {
        if (getIntent().getBooleanExtra(KEY_IS_ENDED, false)) {
             /* handle walkathon end */
            setContentView(R.layout.event_notification_groupathon_congrats);

            // A missing extra gives -1. For example, position 3 shows "3" with the ordinal "rd"
            // and the message "YOU HAVE FINISHED".
            int teamPosition = getIntent().getIntExtra(KEY_POSITION, -1);
            int teamPercentage;
            String message;

            // Zero, a negative value or a missing position falls to the individual branch. There a
            // missing percentage shows as "0%".
            if (teamPosition > 0) {
                // teamwise
                ((TextView) findViewById(R.id.rankValue)).setText(teamPosition + "");
                ((TextView) findViewById(R.id.rankOrdinal)).setText(getOrdinalForRank(teamPosition));
                message = "YOU HAVE " + "FINISHED";
            } else {
                // individual
                teamPercentage = getIntent().getIntExtra(KEY_PERCENTAGE, 0);
                message = "YOU HAVE " + "COMPLETED";

                // The ordinal view is hidden because a percentage takes no "st"/"nd"/"rd"/"th"
                // suffix.
                findViewById(R.id.rankOrdinal).setVisibility(View.GONE);

                ((TextView) findViewById(R.id.rankValue)).setText(teamPercentage + "%");
            }
            ((TextView) findViewById(R.id.teamInfo)).setText(message);

        } else {
            /* handle walkathon start */
            setContentView(R.layout.event_notification_groupathon_start);
            String startDate = getIntent().getStringExtra(KEY_EVENT_START_DATE);
            // When the date or name fails Assert.isValid, the layout's own text stays in place.
            if (Assert.isValid(startDate)) {
                ((TextView) findViewById(R.id.groupathonStartDate)).setText(startDate);
            }

            String eventName = getIntent().getStringExtra(KEY_EVENT_NAME);
            if (Assert.isValid(eventName)) {
                ((TextView) findViewById(R.id.groupathonName)).setText(eventName.toUpperCase());
            }

            ((TextView) findViewById(R.id.groupathonStartText)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            ((TextView) findViewById(R.id.groupathonStartText)).setText(getString(R.string.walkathon_start_text));
            // Only the walkathon start screen hides the dotted line and centres the start text.
            // The groupathon start screen lists members instead.
            findViewById(R.id.dottedLine).setVisibility(View.GONE);
        }
    }


    private void handleGroupathon() {
        String team = getIntent().getStringExtra(KEY_TEAM_DETAILS);
        TeamDetails teamDetails = null;

        // If parsing fails, the stack trace is printed and teamDetails stays null. The end screen
        // then shows the bare layout, and the start screen skips the team text and members.
        try {
            teamDetails = JSONAdapter.toObject(team, TeamDetails.class);
        } catch (DataAdapterException e) {
            e.printStackTrace();
        }

        if (getIntent().getBooleanExtra(KEY_IS_ENDED, false)) {
            /* Handle groupathon End */
            setContentView(R.layout.event_notification_groupathon_congrats);

            String message;
            if (teamDetails != null) {
                // For example, a team "Falcons" at position 2 yields "YOUR TEAM FALCONS HAS
                // FINISHED", rank "2" and ordinal "nd".
                message = "YOUR TEAM " + teamDetails.getName().toUpperCase() + " HAS ";
                int teamPosition = teamDetails.getPosition();
                // A positive position is shown as a team rank. Anything else shows the team's
                // percentage in the same rankValue view, followed by "%".
                if (teamPosition > 0) {
                    // teamwise
                    ((TextView) findViewById(R.id.rankValue)).setText(teamPosition + "");
                    ((TextView) findViewById(R.id.rankOrdinal)).setText(getOrdinalForRank(teamPosition));
                    message += "FINISHED";
                } else {
                    // individual
                    teamPosition = teamDetails.getPercentage();
                    message += "COMPLETED";
                    ((TextView) findViewById(R.id.rankValue)).setText(teamPosition + "%");
                }

                ((TextView) findViewById(R.id.teamInfo)).setText(message);
            }
        } else {
            /* Handle groupathon Start */
            setContentView(R.layout.event_notification_groupathon_start);

            String startDate = getIntent().getStringExtra(KEY_EVENT_START_DATE);
            if (Assert.isValid(startDate)) {
                ((TextView) findViewById(R.id.groupathonStartDate)).setText(startDate);
            }

            String eventName = getIntent().getStringExtra(KEY_EVENT_NAME);
            if (Assert.isValid(eventName)) {
                ((TextView) findViewById(R.id.groupathonName)).setText(eventName.toUpperCase());
            }

            // The start text is formatted with the team name. Members are listed only when
            // decoding succeeded.
            if (teamDetails != null) {
                ((TextView) findViewById(R.id.groupathonStartText)).setText(getString(R.string.groupathon_start_text, teamDetails.getName()));

                // The members layout becomes visible only when the list is non-empty. Each name
                // gets its own TextView, numbered from 1.
                if (Assert.isNonEmpty(teamDetails.getMembers())) {
                    LinearLayout parent = (LinearLayout) findViewById(R.id.teamMembersLayout);
                    parent.setVisibility(View.VISIBLE);
                    int sno = 1;
                    for (String member : teamDetails.getMembers()) {

                        TextView tv = new TextView(this);
                        // The post-increment numbers the entries in order. For example,
                        // ["Asha","Ravi"] becomes "1.Asha" and "2.Ravi".
                        tv.setText(sno++ + "." + member);

                        parent.addView(tv);
                    }
                }
            }
        }
    }

    /**
     * Nothing on this screen reloads on a data refresh.
     */
    @Override
    protected void handleDataRefresh() {

    }

    /**
     * Picks the English suffix for a rank. For example, 11, 12 and 113 give "th" because their
     * tens digit is 1, while 21 gives "st", 102 "nd" and 103 "rd".
     */
    private String getOrdinalForRank(int rank) {
        String ordinal;

        int mod100 = rank % 100;
        int mod10 = rank % 10;
        // This is true exactly when the tens digit is 1. For 112, 12 - 2 = 10.
        if (mod100 - mod10 == 10) {
            ordinal = "th";
        } else {
            switch (mod10) {
                case 1:
                    ordinal = "st";
                    break;
                case 2:
                    ordinal = "nd";
                    break;
                case 3:
                    ordinal = "rd";
                    break;
                default:
                    ordinal = "th";
            }
        }
        return ordinal;
    }


    /**
     * Target type for the KEY_TEAM_DETAILS JSON decoded in handleGroupathon. It is Serializable so
     * it can also travel in an intent or bundle.
     */
    public class TeamDetails extends JSONAdapter implements Serializable {
        private String name = null;
        private int position = -1;
        private int percentage = 0;
        private List<String> members = null;

        public String getName() {
            return name;
        }

        public int getPosition() {
            return position;
        }

        public int getPercentage() {
            return percentage;
        }

        public List<String> getMembers() {
            return members;
        }

        @Override
        public boolean isValid() {
            return true;
        }
    }
}
