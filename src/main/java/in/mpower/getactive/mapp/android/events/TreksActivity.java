/*
 * Builds the events screen: a vertical list of tiles, one for each event object in EventsData, for
 * walkathons, groupathons, step countdowns, badge challenges, bounty hunters, personal treks, Run
 * Riot events, health checkups, tiled contests and Q&A events. onResume asks EventsDataManager for
 * data under a refresh-always policy, and the policy callback, with fresh or stale data, posts to
 * the UI thread, stores eventsData and calls renderGroupTrek. renderGroupTrek cancels live timers,
 * removes every tile and rebuilds the list by dispatching each event on its runtime type to a
 * process or render method that inflates a layout, fills it and appends it. Countdown tiles use
 * CounterClass timers, which register in the shared counters list so pauses and re-renders can
 * stop them, and a finished timer triggers a fresh data request. Most tiles carry a TrekMenuData
 * tag that TrekOnClickListener reads to choose the next screen; the rest install their own
 * listeners.
 */
package in.mpower.getactive.mapp.android.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import in.mpower.getactive.mapp.android.common.ActivityBase;
import in.mpower.getactive.mapp.android.common.data.Callback;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.badge.BadgeChallengeDisplayActivity;
import in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge.BadgeChallenge;
import in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge.JBadgeChallengeInfoResp;
import in.mpower.getactive.mapp.android.events.bountyhunter.BHInfoJSON;
import in.mpower.getactive.mapp.android.events.bountyhunter.BountyHunterActivity;
import in.mpower.getactive.mapp.android.events.contest.TiledEventData;
import in.mpower.getactive.mapp.android.events.data.EventsData;
import in.mpower.getactive.mapp.android.events.data.EventsDataManager;
import in.mpower.getactive.mapp.android.events.data.Groupathon;
import in.mpower.getactive.mapp.android.events.data.JTrekData;
import in.mpower.getactive.mapp.android.events.data.JTrekRoute;
import in.mpower.getactive.mapp.android.events.data.QnAData;
import in.mpower.getactive.mapp.android.events.groupathon.GroupathonDisplayActivity;
import in.mpower.getactive.mapp.android.events.groupathon.TrekDataLoader;
import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.HealthCheckupActivity;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.HealthCheckupData;
import in.mpower.getactive.mapp.android.events.runriot.RunriotUtils;
import in.mpower.getactive.mapp.android.events.runriot.marvel.RunRiotActivity;
import in.mpower.getactive.mapp.android.events.runriot.ui.RunRiotEvent;
import in.mpower.getactive.mapp.android.events.stepsCountdown.StepsCountdownMainActivity;
import in.mpower.getactive.mapp.android.events.stepsCountdown.datamodel.StepsCountdownEventResponse;
import in.mpower.getactive.mapp.android.events.treks.CreateNewTrekActivity;
import in.mpower.getactive.mapp.android.events.treks.PersonalTrek;
import in.mpower.getactive.mapp.android.events.treks.PersonalTrekActivity;
import in.mpower.getactive.mapp.android.events.walkathon.Walkathon;
import in.mpower.getactive.mapp.android.events.walkathon.WalkathonDisplayActivity;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveyActivity;

import io.reactivex.disposables.CompositeDisposable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Handles clicks on the header's back, chat and notification icons itself. Taps on tiles go to
 * TrekOnClickListener or to per-tile anonymous listeners instead.
 */
public class TreksActivity extends ActivityBase implements OnClickListener {
    /**
     * Intent extra keys shared with the display screens; each STATUS key carries that event type's
     * scheduled flag to the screen that opens.
     */
    public static final String BADGE_CHALLENGE_STATUS = "challenge_status";
    public static final String GROUPATHON_STATUS = "groupathon_status";
    public static final String INTENT_EXTRA_TREK_DETAILS = "trek_details";
    /**
     * Type strings stored in TrekMenuData.trekType. TrekOnClickListener compares them
     * case-insensitively to choose the destination, so adding a type means adding a branch there
     * as well.
     */
    public static final String TREK_TYPE_GROUPATHON = "GROUPATHON";
    public static final String TREK_TYPE_WALKATHON = "WALKATHON";
    public static final String TREK_TYPE_COUNTDOWN = "COUNTDOWN";
    public static final String TREK_TYPE_BADGE_CHALLENGE = "BADGE_CHALLENGE";
    public static final String TREK_TYPE_BOUNTY_HUNTER = "BOUNTY_HUNTER";
    public static final String ACTION_FINISH_ACTIVITY_ON_ABANDON = "in.mpower.ga.action.FINISH_ON_ABANDON";
    private static final String LOG_TAG = "Treks-Activity";
    /**
     * Extra key under which TrekOnClickListener sends isWalkathonScheduled to
     * WalkathonDisplayActivity; the receiving screen must read the same literal.
     */
    public static final String WALKATHON_STATUS = "valkathon_status";
    /**
     * Private type for personal trek tiles, matched first in TrekOnClickListener.
     */
    private static final String TREK_TYPE_PERSONAL = "PERSONAL";
    /**
     * Parent of every tile. renderGroupTrek empties it before each rebuild, so tiles appear in the
     * order processAndAddTreksTiles adds them.
     */
    LinearLayout _listContainer;
    /**
     * Scratch values shared by the process methods while one event is built. resetFields clears
     * them before most events so values from one tile don't carry into the next.
     */
    TrekMenuData.TrekRouteDetails routeDetails;
    String trekLabel;

    /**
     * True until the first onResumeImpl finishes its direct render. While it is true,
     * renderGroupTrek keeps the spinner visible and processAndAddTreksTiles leaves the no-events
     * message as it is, so an empty first pass doesn't announce "no events" before the callback
     * arrives.
     */
    private boolean isFirst = true;
    /**
     * Holds first whatever getData returns and then each callback's data. The personal trek click
     * handler reads it again when a tile is tapped, not when the tile was built.
     */
    private EventsData eventsData;
    /**
     * Collects the map-image subscriptions started by TrekDataLoader so onDestroy can dispose of
     * them together.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Scheduled flags per event type, written while tiles are built and read later by the click
     * gating and TrekOnClickListener. Each holds the value from the last event of its type that
     * was processed.
     */
    private boolean isWalkathonScheduled;
    private boolean isGroupathonScheduled;
    private boolean isBadgeChallengeScheduled;
    private boolean isStepsCountdownScheduled;
    private DisplayImageOptions options;
    private GoogleApiClient client;
    /**
     * Scratch progress value for walkathons, zeroed by resetFields and filled from the user trek
     * when one exists.
     */
    double distanceCovered = 0;
    /**
     * Handle on the latest timer of each kind. Every CounterClass constructor also adds the timer
     * to counters, so cancelCounters reaches these timers too.
     */
    private CounterClass walkathonCounter;
    private CounterClass groupathonCounter;
    private CounterClass badgeChallengeCounter;
    private CounterClass stepsCountdownCounter;
    private CounterClass runriotCounter;
    private CounterClass bountyHunterCounter;
    /**
     * Registry of all timers created since the last clear. Timers keep a reference to their tile
     * views, so this list must be cancelled and cleared before the tiles are rebuilt.
     */
    private final ArrayList<CounterClass> counters = new ArrayList<>();
    /**
     * Menu data for the latest tile of each kind; each object is attached as its tile's view tag
     * and read back on click.
     */
    private TrekMenuData _walkathonTrekMenuData;
    private TrekMenuData _groupathonTrekMenuData;
    private TrekMenuData _personalTrekMenuData;
    private TrekMenuData _badgeChallengeTrekMenuData;
    private TrekMenuData _stepsCountdownTrekMenuData;
    private ProgressBar progressBar;
    /**
     * Scratch rank used by the walkathon and groupathon tiles. A value of 0 makes those tiles hide
     * their rank section.
     */
    int rank = 0;
    int stepsCompleted = 0;
    private Context mContext;

    /**
     * Sets up the window and layout, then hands off to initView. Data is not loaded here; onResume
     * loads it.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window.requestFeature must be called before content is added, so it has to come before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        setContentView(R.layout.trek_active_list_main);

        initView();
    }

    /**
     * Wires the header icons and the back button to this activity's onClick, finds the tile
     * container and spinner, hides the chat bar and shows the current badge counts. onResume
     * refreshes the counts again later.
     */
    private void initView() {
        ImageView icon = findViewById(R.id.ivChat);
        icon.setOnClickListener(this);
        icon = findViewById(R.id.ivNotification);
        icon.setOnClickListener(this);
        _listContainer = findViewById(R.id.treks_container);
        progressBar = findViewById(R.id.progressBar);
        // Indeterminate because the data request reports no usable progress; the policy's
        // onRefreshProgress is empty.
        progressBar.setIndeterminate(true);
        View chatBar = findViewById(R.id.chatbar);
        chatBar.setVisibility(View.GONE);
        ImageButton backButton = findViewById(R.id.ibBack);
        backButton.setOnClickListener(this);
        setNotificationCount();
        setUnseenMessages();
        // Image options with memory and disk caching that reset each view before it loads.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(true)
                .cacheOnDisk(true).build();
    }

    /**
     * Shows the unread notification count from CommunicationHandler's shared store on the header
     * badge with a bounce-in animation. A count of zero or less hides the badge.
     */
    private void setNotificationCount() {
        TextView e = findViewById(R.id.tvBadge);
        // Leaves the method if the inflated layout has no badge view.
        if (e == null) return;

        // The store must hold a non-null Integer under this key, because the cast is followed by
        // unboxing to int.
        final int NotificationsCount = (Integer) CommunicationHandler.getInstance().fetchData("NOTIFICATION_UNREAD_COUNT");
        if (NotificationsCount > 0) {
            e.setText(String.valueOf(NotificationsCount));
            e.setVisibility(View.VISIBLE);


            // Scales from 70% to full size on both axes over 500 ms. The bounce interpolator makes
            // the badge overshoot and settle on each refresh.
            Animation anim = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f);
            anim.setDuration(500);
            anim.setInterpolator(new BounceInterpolator());
            e.startAnimation(anim);

        } else {
            e.setVisibility(View.GONE);
        }
    }
    /**
     * Clears any running animation on the chat badge and hides it whenever the view exists; no
     * unseen-message count is read here.
     */
    private void setUnseenMessages() {
        TextView e = findViewById(R.id.tvBadgeChat);
        if (e == null) return;

        e.clearAnimation();
        e.setVisibility(View.GONE);
    }



    /**
     * On each resume, requests data, which leads to a re-render through the policy callback, logs
     * the screen opening, and refreshes the header badges, which may have changed while the screen
     * was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        onResumeImpl();
        analyticsScreenOpened("Events Screen");
        setNotificationCount();
        setUnseenMessages();
    }

    /**
     * Shows the spinner and requests data with a refresh-always policy. The returned value is
     * stored immediately and the callback delivers newer or stale data later.
     * CounterClass.onFinish also calls this method to refetch when a countdown reaches zero.
     */
    private void onResumeImpl() {

        progressBar.setVisibility(View.VISIBLE);
        //Obtain the singleton.
        eventsData = EventsDataManager.getInstance().getData(createGroupTrekRefreshpolicy());

        // Only the first call renders directly, from whatever getData returned. Later calls leave
        // the current tiles on screen until the callback redraws them.
        if (isFirst) {
            //Trigger render
            renderGroupTrek();
            isFirst = false;
        }
    }

    /**
     * Stops every countdown, because onPause leaves timers without a visible screen. The next
     * resume's data callback rebuilds the tiles with new timers.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (walkathonCounter != null) {
            walkathonCounter.cancel();
        }

        if (groupathonCounter != null) {
            groupathonCounter.cancel();
        }

        if (badgeChallengeCounter != null) {
            badgeChallengeCounter.cancel();
        }

        if (stepsCountdownCounter != null) {
            stepsCountdownCounter.cancel();
        }
        if (bountyHunterCounter != null) {
            bountyHunterCounter.cancel();
        }
        if (runriotCounter != null) {
            runriotCounter.cancel();
        }
        // Cancels every registered timer, including the ones cancelled one by one above, and
        // empties the list.
        cancelCounters();
    }

    /**
     * Cancels each timer in the registry and clears it. Cancelling does not add timers back, so
     * iterating while cancelling is safe from concurrent modification here.
     */
    private void cancelCounters() {
        for (CounterClass c : counters) {
            c.cancel();
        }
        counters.clear();
    }

    /**
     * Success and failure both lead to the same render path. On failure the stale copy is
     * rendered, so the list still shows the last known events instead of an empty screen.
     */
    private RefreshPolicy<EventsData> createGroupTrekRefreshpolicy() {
        return RefreshPolicy.builder(EventsData.class)
                .withRefreshAlways(true)
                .withCallback(new Callback<EventsData>() {

                    // Refresh failed: renders the stale data handed over with the failure,
                    // ignoring the refresh state and TTL.
                    @Override
                    public void onRefreshFail(int refreshState, EventsData staleData, long ttl) {
                        //Show stale data.
                        renderGroupTrekImpl(staleData);
                    }

                    // Fresh data arrived: renders it, ignoring the timestamp.
                    @Override
                    public void onData(EventsData data, long timestamp) {
                        renderGroupTrekImpl(data);
                    }

                    // The callback may run off the main thread, so both the assignment and the
                    // view work are posted with runOnUiThread. eventsData therefore changes only
                    // on the UI thread, where renderGroupTrek and the click handlers read it.
                    private void renderGroupTrekImpl(final EventsData data) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                eventsData = data;
                                renderGroupTrek();
                            }
                        });
                    }

                    // Progress updates are ignored; the spinner stays indeterminate.
                    @Override
                    public void onRefreshProgress(int progress) {

                    }

                })
                .build();
    }

    /**
     * Full redraw of the list from eventsData. Once isFirst is false, calling it also hides the
     * spinner.
     */
    private void renderGroupTrek() {
        //Hide progress spin
        if (!isFirst) {
            progressBar.setVisibility(View.GONE);
        }

        // Timers must stop before their tiles are removed. Otherwise they keep ticking and writing
        // into detached views, and a finishing timer would start another data request.
        cancelCounters();
        if (_listContainer != null) {
            if (_listContainer.getChildCount() > 0) {
                _listContainer.removeAllViews();
            }
        }

        // Rebuilds all tiles; the no-events message is decided inside from the number of
        // recognised events.
        processAndAddTreksTiles();

    }


    /**
     * Walks getAllEvents in order and dispatches each object by instanceof. Every branch
     * increments actualEventCount before handing the object to its process method, so the count
     * reflects recognised objects, not tiles actually added.
     */
    private void processAndAddTreksTiles() {
        // For example, a list with one Walkathon and one unrecognised object gives a count of 1,
        // so the no-events message is hidden.
        int actualEventCount = 0;
        if (eventsData != null && eventsData.getAllEvents() != null) {
            // A null eventsData or a null event list skips the loop, leaving the count at 0.
            for (Object group : eventsData.getAllEvents()) {

                if (group instanceof HealthCheckupData) { //health checkup tile
                    actualEventCount++;
                    processCheckup((HealthCheckupData) group);
                    //Walkathon
               } else if (group instanceof Walkathon) {
                    actualEventCount++;
                    processWalkathon((Walkathon) group);
                    //Groupathon
                } else if (group instanceof Groupathon) {
                    actualEventCount++;
                    processGroupathon((Groupathon) group);
                    //Steps Countdown
                } else if (group instanceof StepsCountdownEventResponse) {
                    actualEventCount++;
                    processStepsChallenge((StepsCountdownEventResponse) group);
                    //Badge Challenges
                } else if (group instanceof BadgeChallenge) {
                    actualEventCount++;
                    processBadgeChallenge((BadgeChallenge) group);
                    //Bounty Hunter
                } else if (group instanceof BHInfoJSON) {
                    actualEventCount++;
                    processBountyHunter((BHInfoJSON) group);
                    //Personal Treks
                } else if (group instanceof PersonalTrek) {
                    actualEventCount++;
                    processPersonalTreks((PersonalTrek) group);
                    //Run Riot
                } else if (group instanceof RunRiotEvent) {

                    actualEventCount++;
                    processRunRiotEvent((RunRiotEvent) group);

                } else if (group instanceof TiledEventData) {
                    actualEventCount++;
                    processTiledEvent((TiledEventData) group);
                } else if (group instanceof QnAData) {
                    actualEventCount++;
                    processQnA((QnAData) group);
                }

            }
        }
        // Skipped on the first pass, when the data may not have arrived yet. Later passes show the
        // message only if no recognised object was found.
        if (!isFirst) {
            if (actualEventCount > 0) {
                // Hiding no events text..
                findViewById(R.id.noEventsMsg).setVisibility(View.GONE);
            } else {
                findViewById(R.id.noEventsMsg).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Disposes the pending map loads before teardown so they don't write into an image view of a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        disposable.dispose();

        super.onDestroy();

    }

    /**
     * Resets the scratch fields before an event is processed. trekLabel becomes an empty string,
     * not null.
     */
    private void resetFields() {
        rank = 0;
        stepsCompleted = 0;
        routeDetails = null;
        trekLabel = "";
        distanceCovered = 0;
    }


    /**
     * HRA events get their own tile; SURVEY, FEEDBACK and QUIZ share the quiz tile. Any other type
     * adds no tile, although the caller has already counted the event.
     */
    private void processQnA(QnAData e) {
        switch (e.getType()) {
            case HRA:
                processAndRenderHRA(e);
                break;

            case SURVEY:
            case FEEDBACK:
            case QUIZ:
                processAndRenderQuiz(e);
                break;

        }
    }

    /**
     * Chooses the tile layout from the contest subtype. Subtypes not listed here add nothing,
     * although the caller has already counted the event.
     */
    private void processTiledEvent(TiledEventData e) {
        switch (e.getSubtype()) {
            case STORY:
                processAndRenderStory(e);
                break;
            case SELFIE:
                processAndRenderSelfie(e);
                break;
            case TEAM_FORMATION:
                processAndRenderTeamFormation(e);
                break;
        }

    }

    /**
     * Starts from a "Start booking" card. Depending on the current status it either swaps the icon
     * and text on that card or, for BOOKED and RESCHEDULED with a parseable time, replaces the
     * card with the confirmed layout that shows the date and time. Tapping the card opens
     * HealthCheckupActivity with the checkup event id.
     */
    private void processCheckup(HealthCheckupData checkupData) {

        // Server times are parsed in the device's default time zone because the pattern has no
        // zone. In an English locale, a time part of 14:30:00 shows as "02:30 PM" under the "hh:mm
        // a" format.
        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

        LayoutInflater inflater = getLayoutInflater();
        ConstraintLayout healthCheckupCard =
                (ConstraintLayout) inflater.inflate(R.layout.checkup_tile_layout, null);
        ImageView statusIcon = healthCheckupCard.findViewById(R.id.status_iv);
        statusIcon.setImageResource(R.drawable.appointment);
        TextView status = healthCheckupCard.findViewById(R.id.status_tv);
        status.setText("Start booking");

        TextView patientName = healthCheckupCard.findViewById(R.id.patient_name_header_tv);
        patientName.setText(checkupData.getName());

        // The name is set on the default card before this check, but the method returns here
        // without adding the card when there is no card data.
        HealthCheckupData.UserCardResponse cardData = checkupData.getData();
        if (cardData == null)
            return;
        // Statuses not listed here fall to the default branch and keep the "Start booking" card.
        switch (cardData.getCurrentStatus()) {
            case BOOKED:
            case RESCHEDULED:
                String scheduledAt = cardData.getScheduledAt();
                // Without a scheduled time, the booked status keeps the default booking card.
                if (scheduledAt == null)
                    break;
                try {
                    Date date = serverDateFormat.parse(scheduledAt);
                    // The card is re-inflated only after parsing succeeds, so a malformed
                    // timestamp leaves the default booking card in place.
                    healthCheckupCard = (ConstraintLayout) inflater.inflate(R.layout.checkup_confirmed_tile_layout, null);
                    patientName = healthCheckupCard.findViewById(R.id.patient_name_header_tv);
                    patientName.setText(checkupData.getName());

                    statusIcon = healthCheckupCard.findViewById(R.id.status_iv);
                    statusIcon.setImageResource(R.drawable.medical_insurance);

                    TextView dateTV = healthCheckupCard.findViewById(R.id.date_value_tv);
                    dateTV.setText(dateFormat.format(date));
                    TextView timeTV = healthCheckupCard.findViewById(R.id.time_value_tv);
                    timeTV.setText(timeFormat.format(date));

                } catch (ParseException e) {
                    // A parse failure is only logged, and the default card is still styled and
                    // added below.
                    e.printStackTrace();
                }
                break;
            // These statuses keep the booking layout and change only its icon and status text.
            case ASSIGNED:
                statusIcon = healthCheckupCard.findViewById(R.id.status_iv);
                statusIcon.setImageResource(R.drawable.phlebo_assigned);
                status = healthCheckupCard.findViewById(R.id.status_tv);
                status.setText("Lab technician assigned");
                break;
            case SAMPLE_COLLECTED:
                statusIcon = healthCheckupCard.findViewById(R.id.status_iv);
                statusIcon.setImageResource(R.drawable.sample_collected_icon);
                status = healthCheckupCard.findViewById(R.id.status_tv);
                status.setText("Sample collected");
                break;
            case REPORT_RECEIVED:
                statusIcon = healthCheckupCard.findViewById(R.id.status_iv);
                statusIcon.setImageResource(R.drawable.report_recieved);
                status = healthCheckupCard.findViewById(R.id.status_tv);
                status.setText("Report Recieved");
                break;
            default:
                //do nothing
        }

        // Fonts are applied after the final card is chosen, so a swapped-in confirmed card gets
        // the font as well.
        AndroidUtils.changeFontsWithTags(this, healthCheckupCard, AndroidUtils.Font.MONT_B);
        healthCheckupCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TreksActivity.this, HealthCheckupActivity.class);
                // The activity receives only the checkup event id; it has to load the details
                // itself.
                intent.putExtra("HEALTH_CHECKUP", checkupData.getCheckUpEventId());
                startActivity(intent);
            }
        });
        _listContainer.addView(healthCheckupCard);

    }

    /**
     * Chooses a layout from the status, compared without case. SCHEDULED, CREATED and any
     * unrecognised status get the start card and count down to the start date; ACTIVE gets the
     * progress card and counts down to the end date; ENDED and COMPLETED get the end card with the
     * end date. The tile is added only while the current time is before the event's end-display
     * date.
     */
    private void processRunRiotEvent(RunRiotEvent e) {
        long millisUntilStart = 0L;
        String evandt="";
        RelativeLayout runRiot;
        LayoutInflater inflater = getLayoutInflater();
        // Each status comparison needs a non-null status string from the event data.
        if(e.getData().getStatus().equalsIgnoreCase("SCHEDULED")){
            runRiot = (RelativeLayout) inflater.inflate(
                    R.layout.run_riot_start_card, null);
            evandt   = e.getData().getStartDate();

        }else if(e.getData().getStatus().equalsIgnoreCase("CREATED")){
            evandt   = e.getData().getStartDate();
            runRiot = (RelativeLayout) inflater.inflate(
                    R.layout.run_riot_start_card, null);
        }else if(e.getData().getStatus().equalsIgnoreCase("ACTIVE")){
            evandt   = e.getData().getEndDate();
            runRiot = (RelativeLayout) inflater.inflate(
                    R.layout.run_riot_progress_card, null);

        }else if(e.getData().getStatus().equalsIgnoreCase("ENDED")){
            evandt   = e.getData().getEndDate();
            runRiot = (RelativeLayout) inflater.inflate(
                    R.layout.run_riot_end_card, null);
        }else   if(e.getData().getStatus().equalsIgnoreCase("COMPLETED")){
            evandt   = e.getData().getEndDate();
            runRiot = (RelativeLayout) inflater.inflate(
                    R.layout.run_riot_end_card, null);
        }else{
            // Unrecognised statuses are treated like upcoming ones: start card and start date.
            evandt   = e.getData().getStartDate();
            runRiot = (RelativeLayout) inflater.inflate(
                    R.layout.run_riot_start_card, null);
        }

        // Shows the description only when Assert.isValid accepts it. bringToFront raises the text
        // above overlapping siblings in the RelativeLayout.
        if (Assert.isValid(e.getData().getDescription()))
            if(runRiot!=null) {
                TextView tv = runRiot.findViewById(R.id.tvDes);
                tv.bringToFront();
                tv.setText(e.getData().getDescription());
            }

        if (Assert.isValid(e.getData().getName()))
            if(runRiot!=null) {
                ((TextView) runRiot.findViewById(R.id.tvRunRiot)).setText(e.getData().getName());
            }

        // Example: an event one hour ahead gives about 3,600,000 ms, so a one-second timer starts.
        // A date already passed gives a negative value, no timer starts, and tvStartTime keeps
        // whatever it held.
        millisUntilStart = DateUtils.getDateInMilliSecondFromDate(evandt) - System.currentTimeMillis();
        if (millisUntilStart > 0) {
            // The Run Riot constructor leaves rootView null, so only setTimerDisplayRunRiot runs
            // on each tick.
            runriotCounter = new CounterClass(millisUntilStart, 1000, true, runRiot);
            runriotCounter.start();
        }
        // Tapping opens RunRiotActivity with the event's name and id.
        if(runRiot!=null) {
            runRiot.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    startActivity(new Intent(TreksActivity.this, RunRiotActivity.class)
                            .putExtra("name", e.getData().getName())
                            .putExtra("eventId", e.getData().getId()));
                }
            });
        }

        // Once the end-display date has passed, the tile is not added. A timer started above still
        // sits in counters and is cancelled at the next render or pause.
        if (System.currentTimeMillis() < DateUtils.getDateInMilliSecondFromDate(e.getData().getEndDisplayDate()))
            _listContainer.addView(runRiot);

    }

    /**
     * Team formation contest tile: shows the title in upper case and the start and end dates. A
     * tap sends the event URL to the promo dialog through CommunicationHandler's NAV_PROMO_DIALOG
     * route.
     */
    private void processAndRenderTeamFormation(final TiledEventData e) {
        RelativeLayout teamFormationEvent;
        LayoutInflater inflater = getLayoutInflater();
        teamFormationEvent = (RelativeLayout) inflater.inflate(
                R.layout.trek_team_formation_tile, null);




        if (Assert.isValid(e.getTitle())) {
            TextView title = teamFormationEvent.findViewById(R.id.title);
            title.setText(e.getTitle().toUpperCase());
        }

        TextView startDate = teamFormationEvent.findViewById(R.id.startDate);
        // new Date(long) treats the start value as epoch milliseconds. The formatter uses the
        // device's default locale and time zone, so the displayed day can differ across zones.
        startDate.setText(new SimpleDateFormat("dd MMM yyyy").format(new Date(e.getStartDate())));

        TextView endDate = teamFormationEvent.findViewById(R.id.endDate);
        endDate.setText(new SimpleDateFormat("dd MMM yyyy").format(new Date(e.getEndDate())));

        teamFormationEvent.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("KEY_PROMO_URL", e.getUrl());

                // Routed by string key through CommunicationHandler instead of an explicit
                // activity class.
                CommunicationHandler.getInstance().navigate("NAV_PROMO_DIALOG", intent, TreksActivity.this);
            }


        });
        AndroidUtils.changeFontsWithTags(TreksActivity.this,teamFormationEvent,AndroidUtils.Font.MONT_B);
        _listContainer.addView(teamFormationEvent);
    }

    /**
     * Story contest tile. A tap converts the optional "prizes" and "winners" lists from the
     * event's data map to JSON strings and sends them, with the title, URL and long message, to
     * the NAV_QUIZ route.
     */
    private void processAndRenderStory(final TiledEventData e) {
        RelativeLayout storyEvent;
        LayoutInflater inflater = getLayoutInflater();
        storyEvent = (RelativeLayout) inflater.inflate(
                R.layout.trek_story_tile, null);




        if (Assert.isValid(e.getTitle())) {
            TextView title = storyEvent.findViewById(R.id.title);
            title.setText(e.getTitle().toUpperCase());
        }


        TextView startDate = storyEvent.findViewById(R.id.startDate);
        startDate.setText(new SimpleDateFormat("dd MMM yyyy").format(new Date(e.getStartDate())));

        TextView endDate = storyEvent.findViewById(R.id.endDate);
        endDate.setText(new SimpleDateFormat("dd MMM yyyy").format(new Date(e.getEndDate())));

        storyEvent.setOnClickListener(new OnClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                String prizes = null, winners = null;
                try {
                    // Unchecked cast: getData must return a map of string keys to lists, or this
                    // cast throws. A missing key leaves that extra null.
                    Map<String, ArrayList<Object>> d = (Map<String, ArrayList<Object>>) e.getData();
                    if (d != null) {
                        if (d.containsKey("prizes"))
                            prizes = JSONAdapter.toJSON(d.get("prizes"));
                        if (d.containsKey("winners"))
                            winners = JSONAdapter.toJSON(d.get("winners"));
                    }
                } catch (DataAdapterException e1) {
                    // If JSON conversion fails, values already converted stay set, the rest stay
                    // null, and navigation still happens.
                    e1.printStackTrace();
                }
                intent.putExtra("KEY_TITLE", e.getTitle());
                intent.putExtra("KEY_URL", e.getUrl());
                intent.putExtra("KEY_PRIZES", prizes);
                intent.putExtra("KEY_WINNERS", winners);
                intent.putExtra("KEY_DESCRIPTION", e.getLongmsg());

                CommunicationHandler.getInstance().navigate("NAV_QUIZ", intent, TreksActivity.this);
            }


        });
        AndroidUtils.changeFontsWithTags(TreksActivity.this,storyEvent,AndroidUtils.Font.MONT_B);
        _listContainer.addView(storyEvent);
    }

    /**
     * Quiz, survey and feedback tile: shows the upper-cased name and the dates. A tap opens
     * SurveyActivity with the survey id and the event id converted to a string.
     */
    private void processAndRenderQuiz(final QnAData e) {
        RelativeLayout quizEvent;
        LayoutInflater inflater = getLayoutInflater();
        quizEvent = (RelativeLayout) inflater.inflate(
            R.layout.trek_quiz_tile, null);


        if (Assert.isValid(e.getName())) {
            TextView title = quizEvent.findViewById(R.id.title);
            title.setText(e.getName().toUpperCase());
        }

        TextView startDate = quizEvent.findViewById(R.id.startDate);
        startDate.setText(new SimpleDateFormat("dd MMM yyyy").format(new Date(e.getStartDate())));

        TextView endDate = quizEvent.findViewById(R.id.endDate);
        endDate.setText(new SimpleDateFormat("dd MMM yyyy").format(new Date(e.getEndDate())));

        quizEvent.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TreksActivity.this, SurveyActivity.class);
                // SurveyActivity gets the survey id under "ID" and the event id as a string under
                // "EVENT_ID", so both extras must keep these key names.
                intent.putExtra("ID", e.getSurveyid());
                intent.putExtra("EVENT_ID", String.valueOf(e.getId()));
                startActivity(intent);
            }


        });
        AndroidUtils.changeFontsWithTags(TreksActivity.this,quizEvent,AndroidUtils.Font.MONT_B);
        _listContainer.addView(quizEvent);
    }

    /**
     * Selfie contest tile, filled like the story tile. A tap sends the title, prizes, winners,
     * long message and contest id, with no URL, to the NAV_SELFIE route.
     */
    private void processAndRenderSelfie(final TiledEventData e) {
        RelativeLayout selfieEvent;
        LayoutInflater inflater = getLayoutInflater();
        selfieEvent = (RelativeLayout) inflater.inflate(
                R.layout.trek_selfie_tile, null);




        if (Assert.isValid(e.getTitle())) {
            TextView title = selfieEvent.findViewById(R.id.title);
            title.setText(e.getTitle().toUpperCase());
        }


        TextView startDate = selfieEvent.findViewById(R.id.startDate);
        startDate.setText(new SimpleDateFormat("dd MMM yyyy").format(new Date(e.getStartDate())));

        TextView endDate = selfieEvent.findViewById(R.id.endDate);
        endDate.setText(new SimpleDateFormat("dd MMM yyyy").format(new Date(e.getEndDate())));

        selfieEvent.setOnClickListener(new OnClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                String prizes = null, winners = null;
                try {
                    // Same unchecked cast and per-key JSON conversion as the story tile; a missing
                    // key or a failed conversion leaves that extra null.
                    Map<String, ArrayList<Object>> d = (Map<String, ArrayList<Object>>) e.getData();
                    if (d != null) {
                        if (d.containsKey("prizes"))
                            prizes = JSONAdapter.toJSON(d.get("prizes"));
                        if (d.containsKey("winners"))
                            winners = JSONAdapter.toJSON(d.get("winners"));
                    }
                } catch (DataAdapterException e1) {
                    e1.printStackTrace();
                }

                intent.putExtra("KEY_TITLE", e.getTitle());
                intent.putExtra("KEY_PRIZES", prizes);
                intent.putExtra("KEY_WINNERS", winners);
                intent.putExtra("KEY_DESCRIPTION", e.getLongmsg());
                // The contest id lets the selfie screen find the contest; the story tile sends a
                // URL instead.
                intent.putExtra("CONTEST_ID", e.getId());
                CommunicationHandler.getInstance().navigate("NAV_SELFIE", intent, TreksActivity.this);
            }


        });
        AndroidUtils.changeFontsWithTags(TreksActivity.this,selfieEvent,AndroidUtils.Font.MONT_B);
        _listContainer.addView(selfieEvent);
    }

    /**
     * Health risk assessment tile: the same filling and SurveyActivity launch as the quiz tile,
     * with the HRA layout.
     */
    private void processAndRenderHRA(QnAData e) {
        RelativeLayout hraEvent;
        LayoutInflater inflater = getLayoutInflater();
        hraEvent = (RelativeLayout) inflater.inflate(
            R.layout.trek_hra_tile, null);




        if (Assert.isValid(e.getName())) {
            TextView title = hraEvent.findViewById(R.id.title);
            title.setText(e.getName().toUpperCase());
        }

        TextView startDate = hraEvent.findViewById(R.id.startDate);
        startDate.setText(new SimpleDateFormat("dd MMM yyyy").format(new Date(e.getStartDate())));

        TextView endDate = hraEvent.findViewById(R.id.endDate);
        endDate.setText(new SimpleDateFormat("dd MMM yyyy").format(new Date(e.getEndDate())));

        hraEvent.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TreksActivity.this, SurveyActivity.class);
                intent.putExtra("ID", e.getSurveyid());
                intent.putExtra("EVENT_ID", String.valueOf(e.getId()));
                startActivity(intent);
            }


        });
        AndroidUtils.changeFontsWithTags(TreksActivity.this,hraEvent,AndroidUtils.Font.MONT_B);

        _listContainer.addView(hraEvent);
    }


    /**
     * Builds the walkathon's menu data from its trek route and computes the target distance in
     * metres. It takes progress and rank from the user trek when one exists, then renders the
     * tile.
     */
    private void processWalkathon(Walkathon e) {

        //Single walkathons
        if (e != null) {
            resetFields();

            e.getTrekRouteId();

            // The event must carry trek data with a route; getName and getRouteID are called on it
            // without checks.
            JTrekRoute parentTrekRoute = e.getTrekData().getTrekRoute();
            routeDetails = TrekMenuData.TrekRouteDetails.getTrekRouteDetails(parentTrekRoute);
            trekLabel = parentTrekRoute.getName();

            _walkathonTrekMenuData = new TrekMenuData(parentTrekRoute.getRouteID(), routeDetails, TREK_TYPE_WALKATHON, trekLabel);

            // True only for the SCHEDULED status. renderWalkathon also requires a future start
            // date before it shows the timer.
            isWalkathonScheduled = e.getTrekData().getStatus().equals(JTrekData.STATUS.SCHEDULED);

            // longValue truncates the converted value to whole units, so a result of 5250.7
            // becomes 5250, which is then widened back to double.
            double targetDistance = UnitSystemUtils.km2Meters(parentTrekRoute.getDistance()).longValue();


            // Without a user trek, distanceCovered and rank keep the zeros set by resetFields.
            // Rank 0 makes renderWalkathon hide the position and completed-distance sections.
            if (e.getUserTrek() != null) {
                distanceCovered = e.getUserTrek().getDistanceCovered();
                rank = e.getUserTrek().getRank();
            }



            renderWalkathon(e.getName(), _walkathonTrekMenuData, isWalkathonScheduled,
                    e.getStartDate(), targetDistance, distanceCovered, rank);

        }
    }

    /**
     * Like processWalkathon, but the target comes from the groupathon's own distance, not the
     * route's, and the start date comes from the trek data's date block.
     */
    private void processGroupathon(Groupathon e) {
        if (e != null) {
            resetFields();
            e.getTrekRouteId();
            JTrekRoute parentTrekRoute = e.getTrekData().getTrekRoute();
            routeDetails = TrekMenuData.TrekRouteDetails.getTrekRouteDetails(parentTrekRoute);
            trekLabel = parentTrekRoute.getName();
            _groupathonTrekMenuData = new TrekMenuData(parentTrekRoute.getRouteID(), routeDetails, TREK_TYPE_GROUPATHON, trekLabel);
            isGroupathonScheduled = e.getTrekData().getStatus().equals(JTrekData.STATUS.SCHEDULED);

            // intValue truncates the converted distance to whole units before it is passed on as
            // the target.
            Integer targetDistanceInM = UnitSystemUtils.km2Meters(e.getGroupathonDistance()).intValue();

            int currentProgress = 0;
            // Progress is read only when a user trek exists; otherwise the tile shows 0 covered
            // and rank 0.
            if (e.getUserTrek() != null) {
                rank = e.getUserTrek().getRank();
                currentProgress = e.getDistanceCovered();
            }

            renderGroupathon(e.getName(), _groupathonTrekMenuData,
                    isGroupathonScheduled, e.getTrekData().getDate().getStartDate(),
                    targetDistanceInM, currentProgress,
                    rank);
        }
    }

    /**
     * Countdown events need no route data; all rendering happens in renderCountdown.
     */
    private void processStepsChallenge(StepsCountdownEventResponse e) {
        if (e != null) {
            resetFields();
            renderCountdown(e);
        }
    }

    /**
     * Shows only the first entry of a non-empty challenge list. A null, CREATED or COMPLETED
     * status adds no tile, although the caller has already counted the event. SCHEDULED renders as
     * upcoming; any other status renders as running.
     */
    private void processBadgeChallenge(BadgeChallenge e) {

        if (e != null && Assert.isNonEmpty(e.getData())) {
            resetFields();

            trekLabel = "Challenge";

            //Badge Challenge for now supports only a single challenge
            JBadgeChallengeInfoResp bc = e.getData().get(0);

            // The status from the challenge info decides whether a tile appears. The progress
            // status passed below separately decides whether the tile shows the won layout.
            JBadgeChallengeInfoResp.STATUS status = bc.getStatusEnum();

            if (status == null ||
                    status == JBadgeChallengeInfoResp.STATUS.CREATED ||
                    status == JBadgeChallengeInfoResp.STATUS.COMPLETED) {
                //don't work the remaining logic if the challenge isn't active or scheduled
            } else {

                trekLabel = bc.getName();
                isBadgeChallengeScheduled = status == JBadgeChallengeInfoResp.STATUS.SCHEDULED;

                // Badge challenges have no trek route, so the id is -1 and the route details are
                // null.
                _badgeChallengeTrekMenuData = new TrekMenuData(-1, null, TREK_TYPE_BADGE_CHALLENGE, trekLabel);

                // The target comes from the "dailyAvg" key in the target settings. Achieved value
                // and percent fall back to 0, and the progress status to null, when the challenge
                // has no progress object yet.
                renderBadgeChallenge(_badgeChallengeTrekMenuData, isBadgeChallengeScheduled,
                        bc.getStartDate(), bc.getEndDate(),
                        bc.getTargetSettings().getInt("dailyAvg"),
                        (bc.getProgress() != null) ? bc.getCurentAchieved() : 0,
                        (bc.getProgress() != null) ? bc.getProgress().getCompletePercentage() : 0,
                        bc.getType(),
                        (bc.getProgress() != null) ? bc.getProgress().getStatus() : null);

            }

        }
    }

    /**
     * Skips CREATED and COMPLETED bounty hunts; every other status, including a null status, goes
     * to renderBountyHunter.
     */
    private void processBountyHunter(BHInfoJSON e) {
        if (e != null) {
            resetFields();
            if (e.getStatus() == BHInfoJSON.STATUS.CREATED ||
                    e.getStatus() == BHInfoJSON.STATUS.COMPLETED) {
                //don't process the bounty hunter challenge if challenge yet to be active or challenge has ended
            } else {
                renderBountyHunter(e);
            }
        }
    }

    /**
     * Handles the same PersonalTrek in two steps. The first step fills routeDetails and trekLabel
     * from the active trek's route. The second chooses a start tile when there is no active trek,
     * or an active tile with a progress meter, distance texts and a static map.
     */
    private void processPersonalTreks(PersonalTrek e) {
        // With no active trek, resetFields is not called, so the start tile's menu data carries
        // the scratch values as they currently stand.
        if (e != null && e.getActivePersonalTrek() != null) {
            resetFields();
            final long personalTrekRouteId = e.getActivePersonalTrek().getTrekRouteID();
            // The active trek's route must be present in eventsData, since getName is called on
            // the result without a null check.
            JTrekRoute trekRoute = eventsData.getTrekRoute(personalTrekRouteId);
            routeDetails = TrekMenuData.TrekRouteDetails.getTrekRouteDetails(trekRoute);
            trekLabel = trekRoute.getName();
        }


        if (e != null) {

            LayoutInflater inflater = getLayoutInflater();
            RelativeLayout personalTrekActiveOrPending = null;
            // Route id -1 marks the start tile; its click opens CreateNewTrekActivity instead of
            // the trek screen.
            if (e.getActivePersonalTrek() == null) {
                _personalTrekMenuData = new TrekMenuData(-1, routeDetails,
                        TREK_TYPE_PERSONAL, trekLabel);
                personalTrekActiveOrPending = (RelativeLayout) inflater.inflate(
                        R.layout.trek_personal_start_tile, null);

            } else {
                final long personalTrekRouteId = e.getActivePersonalTrek().getTrekRouteID();
                JTrekRoute trekRoute = eventsData.getTrekRoute(personalTrekRouteId);

                _personalTrekMenuData = new TrekMenuData(trekRoute.getRouteID(), routeDetails,
                        TREK_TYPE_PERSONAL, trekLabel);
                personalTrekActiveOrPending = (RelativeLayout) inflater.inflate(
                        R.layout.trek_personal_active_tile, null);

                // The route's distance is converted to metres and truncated by longValue, the same
                // way as in processWalkathon.
                double targetDistance = UnitSystemUtils.km2Meters(eventsData.getTrekRoute(
                        e.getActivePersonalTrek().getTrekRouteID()).getDistance()).longValue();
                double distanceCovered = e.getActivePersonalTrek().getDistanceCovered();
                ImageView iv = personalTrekActiveOrPending.findViewById(R.id.staticMap);

// Set Distance Covered
                ProgressMeterHorizontalView distanceProgressMeter = personalTrekActiveOrPending
                        .findViewById(R.id.trek_active_list_progress);
                distanceProgressMeter.setColor(R.color.g2_blue_light);
                distanceProgressMeter.setParameters(targetDistance,
                        distanceCovered);

                TextView distanceCompletedTV = personalTrekActiveOrPending
                        .findViewById(R.id.distanceCompleted);
                // Covered distance is formatted with the user's distance unit, for example a value
                // followed by a space and the unit text.
                String distanceCompletedString = UnitSystemUtils
                        .distanceToString(distanceCovered) + " " + UnitSystemUtils.getDistanceUnit();
                distanceCompletedTV.setText(distanceCompletedString + " ");
                TextView distanceRemainingTV = personalTrekActiveOrPending
                        .findViewById(R.id.distanceRemaining);
                // Remaining is target minus covered; 10000 and 2500 give 7500 before formatting.
                // If covered exceeds the target, the value passed is negative.
                String distanceRemainingString = UnitSystemUtils
                        .distanceToString((targetDistance - distanceCovered))
                        + " "
                        + UnitSystemUtils.getDistanceUnit();
                distanceRemainingTV.setText(distanceRemainingString + " ");

                    // Loads a 384x128 static map of the route into the tile's image. The
                    // subscription goes into disposable so onDestroy can cancel it.
                    TrekDataLoader.loadTrekMap(_personalTrekMenuData.getTrekRouteId(), "384x128", iv, disposable);
            }
            // The tag is what TrekOnClickListener reads. It then checks eventsData again to choose
            // between creating a trek and opening the active one.
            personalTrekActiveOrPending.setTag(_personalTrekMenuData);
            personalTrekActiveOrPending.setOnClickListener(new TrekOnClickListener(this));
            AndroidUtils.changeFontsWithTags(TreksActivity.this,personalTrekActiveOrPending,AndroidUtils.Font.MONT_B);
            _listContainer.addView(personalTrekActiveOrPending);
        }
    }

    /**
     * Builds the bounty hunter tile in one of three forms. If scheduled and not yet started, it
     * shows a countdown to the start. Otherwise it shows the collected bounty, and then either a
     * countdown to the end with questions left (ACTIVE) or the final rank with start and end times
     * (ENDED).
     */
    private void renderBountyHunter(BHInfoJSON e) {
        LinearLayout bhTile = (LinearLayout) getLayoutInflater().inflate(R.layout.new_bounty_hunter_tile, null);

        if (Assert.isValid(e.getName())) {
            ((TextView) bhTile.findViewById(R.id.eventName)).setText(e.getName());
        }

        ((TextView) bhTile.findViewById(R.id.tvTotalBounty)).setText("" + e.getTotalPoints());

        // The call-to-action row, hidden for ACTIVE and ENDED events.
        LinearLayout bountyHunterCTA = bhTile.findViewById(R.id.llBountyChallenge);

        // Uses the server-supplied "now" instead of the device clock. For a start 90,000 ms after
        // now, the first tick shows 00 days, 00 hours, 01 minute and 30 seconds.
        if (e.isScheduled() && e.getStartDate() > e.getNow()) {
            ((LinearLayout) bhTile.findViewById(R.id.timerLayout)).setVisibility(View.VISIBLE);
            ((LinearLayout) bhTile.findViewById(R.id.dateLayout)).setVisibility(View.GONE);
            // The bounty color selects the default timer drawable and the bounty background tint
            // in setColorToTimerViews.
            bountyHunterCounter = new CounterClass(e.getStartDate() - e.getNow(), 1000, bhTile, R.color.bounty_color);
            bountyHunterCounter.start();
        } else {
            //set share position layout
            LinearLayout challengePositionLayout = bhTile.findViewById(R.id.challengePositionLayout);
            // Position layout for started hunts; the collected total is filled only when the user
            // has a bounty record.
            challengePositionLayout.setVisibility(View.VISIBLE);
            if (e.getUserBounty() != null)
                ((TextView) challengePositionLayout.findViewById(R.id.bountyCollectedValue)).setText("" + e.getUserBounty().getTotal());

            LinearLayout datesLayout = bhTile.findViewById(R.id.dateLayout);

                // The ACTIVE branch replaces the dates with a live countdown to the end date.
                if (e.getStatus() == BHInfoJSON.STATUS.ACTIVE) {
                bountyHunterCTA.setVisibility(View.GONE);
                datesLayout.setVisibility(View.GONE);

                //set timer
                LinearLayout timerLayout = bhTile.findViewById(R.id.timerLayout);
                timerLayout.setVisibility(View.VISIBLE);

                TextView tvRemaining = bhTile.findViewById(R.id.leftHandLabel);

                // No timer when the end has already passed by the server's clock; the timer layout
                // then stays visible with its digits unset.
                if ((e.getEndDate() - e.getNow()) > 0) {
                    bountyHunterCounter = new CounterClass((e.getEndDate() - e.getNow()), 1000,
                            bhTile, R.color.bounty_color);
                    bountyHunterCounter.start();
                }

                // Remaining segments are shown as questions left.
                if (e.getUserBounty() != null) {
                    ((TextView) challengePositionLayout.findViewById(R.id.questionsLeftValue)).setText("" + e.getUserBounty().getSegmentsRemaining());
                }
            } else if (e.getStatus() == BHInfoJSON.STATUS.ENDED) {
                // ENDED replaces the timer and questions left with the rank and its ordinal, such
                // as "2" and "nd", then shows start and end times as "hh:mm a".
                bountyHunterCTA.setVisibility(View.GONE);

                //hide timer layout
                LinearLayout timerLayout = bhTile.findViewById(R.id.timerLayout);
                timerLayout.setVisibility(View.GONE);

                //hide questions left layout
                LinearLayout questionsLeftLayout = bhTile.findViewById(R.id.questionsLeftLayout);
                questionsLeftLayout.setVisibility(View.GONE);

                //show "Your Rank"
                LinearLayout rankLayout = bhTile.findViewById(R.id.rankLayout);
                rankLayout.setVisibility(View.VISIBLE);
                if (e.getUserBounty() != null) {
                    ((TextView) rankLayout.findViewById(R.id.rankValue)).setText("" + e.getUserBounty().getRank());
                    ((TextView) rankLayout.findViewById(R.id.rankOrdinal)).setText(getOrdinalForRank(e.getUserBounty().getRank()));
                }

                //show challenge details
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                ((TextView) bhTile.findViewById(R.id.startTime)).setText(sdf.format(new Date(e.getStartDate())));
                ((TextView) bhTile.findViewById(R.id.endTime)).setText(sdf.format(new Date(e.getEndDate())));

            }
            // Only started hunts get a click listener; a scheduled tile stays inert.
            bhTile.setOnClickListener(new TrekOnClickListener(this));
        }

        // Font, tag and addition apply to all three forms. The tag is read only at click time, so
        // setting it after the listener is fine.
        AndroidUtils.changeFontsWithTags(TreksActivity.this, bhTile, AndroidUtils.Font.MONT_B);
        bhTile.setTag(new TrekMenuData(-1, null, TREK_TYPE_BOUNTY_HUNTER, "Bounty Hunter"));
        _listContainer.addView(bhTile);
    }

    /**
     * Colors the tile by type: 1 is daily, anything else average. An upcoming challenge gets a
     * timer to its start. A running one shows current and target values, then either the won
     * layout for a COMPLETED progress status or the progress text, plus a meter scaled to 100.
     */
    private void renderBadgeChallenge(TrekMenuData trekMenuData, boolean isUpcomingChallenge,
                                      long startDate, long endDate, int avg,
                                      int currentProgress, int currentPercent, int typeDailyOrAverage,
                                      JBadgeChallengeInfoResp.STATUS status) {

        /** Show badge layout details*/
        LinearLayout challengeTile =
                (LinearLayout) getLayoutInflater().inflate(R.layout.new_badge_challenge_layout, null);

        /** Process Challenge icon and heading title*/
        ImageView badgeChallengeIcon = challengeTile.findViewById(R.id.ivBadgeBasedChallenge);
        TextView titleTV = challengeTile.findViewById(R.id.badgeChallengeTitle);
        // The label comes from the challenge name that processBadgeChallenge placed in the menu
        // data.
        titleTV.setText(trekMenuData.getTrekLabel());

        /*** Setting challenge Start point and Bg colors of timer based on daily or avg rule*/
        LinearLayout startChallengeLayout = challengeTile.findViewById(R.id.startChallenge);
        TextView tvStartPoint = challengeTile.findViewById(R.id.tvStartPoint);
        // The target value appears on the start row before the challenge begins and again as the
        // target during the challenge.
        tvStartPoint.setText("" + avg);

        LinearLayout timerLayout = challengeTile.findViewById(R.id.timerLayout);
        AppCompatImageView clockRedIcon = (AppCompatImageView) findViewById(R.id.timerClock);

        // Daily and average challenges differ only in colors and icons in this block.
        if (typeDailyOrAverage == 1) { //Daily challenge
            timerLayout.setBackgroundColor(getResources().getColor(R.color.daily_opacity_ten));
            tvStartPoint.setTextColor(getResources().getColor(R.color.new_progress_daily));
            badgeChallengeIcon.setImageResource(R.drawable.daily_badge_based_challenges_icon);
            titleTV.setBackgroundColor(getResources().getColor(R.color.new_progress_daily));
        } else { //Avg Challenge
            timerLayout.setBackgroundColor(getResources().getColor(R.color.avg_opacity_ten));
            titleTV.setBackgroundColor(getResources().getColor(R.color.new_progress_avg));
            badgeChallengeIcon.setImageResource(R.drawable.badge_based_challenges_icon);
            tvStartPoint.setTextColor(getResources().getColor(R.color.new_progress_avg));
        }

        /** Process upcoming and running badge challenge layout */
        if (isUpcomingChallenge && startDate > System.currentTimeMillis()) {
            //Timer Layout
            timerLayout.setVisibility(View.VISIBLE);
            // The timer color passed in selects the matching drawable and background inside
            // setColorToTimerViews.
            if (typeDailyOrAverage == 1) {
                badgeChallengeCounter = new CounterClass(startDate - System.currentTimeMillis(), 1000, challengeTile, R.color.new_progress_daily);

            } else {
                badgeChallengeCounter = new CounterClass(startDate - System.currentTimeMillis(), 1000, challengeTile, R.color.new_progress_avg);
            }
            badgeChallengeCounter.start();
        } else { //Process running Challenge layout
            // Running challenge: the start row is replaced by the progress block.
            startChallengeLayout.setVisibility(View.GONE);
            LinearLayout progressBadgeChallengeLayout = (LinearLayout) challengeTile.findViewById(R.id.progressBadgeChallengeLayout);
            progressBadgeChallengeLayout.setVisibility(View.VISIBLE);

            /** Set current and target average */
            TextView currentAverageTV = progressBadgeChallengeLayout.findViewById(R.id.currentAverage);
            currentAverageTV.setText("" + currentProgress);

            TextView targetAverageTV = progressBadgeChallengeLayout.findViewById(R.id.targetAverage);
            targetAverageTV.setText("" + avg);

            if (typeDailyOrAverage == 1)//For daily ruleType
            {
                //Set steps completed and target text
                currentAverageTV.setTextColor(getResources().getColor(R.color.new_progress_daily));
                targetAverageTV.setTextColor(getResources().getColor(R.color.new_progress_daily));

            } else {
                currentAverageTV.setTextColor(getResources().getColor(R.color.new_progress_avg));
                targetAverageTV.setTextColor(getResources().getColor(R.color.new_progress_avg));

            }

            /** To set Complete/Error view in challenge title*/
            LinearLayout badgeChallengeStatusLayout = challengeTile.findViewById(R.id.badgeChallengeStatusLayout);
            badgeChallengeStatusLayout.setVisibility(View.VISIBLE);

            // COMPLETED here is the progress status, not the challenge status, so a running
            // challenge whose target is met shows the won layout.
            if (status != null && status.equals(JBadgeChallengeInfoResp.STATUS.COMPLETED)) {
                //Hide progress layout and show complete layout
                LinearLayout challengeProgressLayout = challengeTile.findViewById(R.id.challengeProgressLayout);
                challengeProgressLayout.setVisibility(View.GONE);
                LinearLayout challengeCompleteLayout = (LinearLayout) challengeTile.findViewById(R.id.challengeWonLayout);
                challengeCompleteLayout.setVisibility(View.VISIBLE);

            } else {
                /** progress view at percentage on left */
                TextView percentageCompleteTV = badgeChallengeStatusLayout.findViewById(R.id.percentageCompleted);
                TextView daysColoredTV = badgeChallengeStatusLayout.findViewById(R.id.tvProgressStatus);

                // Daily challenges show a percentage such as "40%"; average challenges show a days
                // fraction.
                if (typeDailyOrAverage == 1) //For daily ruleType
                {
                    //Set # percentage complete and color
                    percentageCompleteTV.setText(currentPercent + "%");
                    percentageCompleteTV.setTextColor(getResources().getColor(R.color.new_progress_daily));
                    daysColoredTV.setText(getResources().getString(R.string.daily_complete));

                } else {
                    /* Show days completed d/D format */
                    Date today = new Date();
                    long currentDate = today.getTime();

                    // Both offsets are computed in the Asia/Calcutta zone. If getDaysOffset
                    // returns 4 and 29, the text reads "5/30". A first value of -3 gives -2, which
                    // is shown as 0.
                    int daysElapsed = DateUtils.getDaysOffset(currentDate, endDate, "Asia/Calcutta");
                    int totalDays = DateUtils.getDaysOffset(startDate, endDate, "Asia/Calcutta");

                    percentageCompleteTV.setText(new StringBuilder().append(daysElapsed + 1 > 0 ? daysElapsed + 1 : 0).append("/").append(totalDays + 1).toString());

                    daysColoredTV.setText(getResources().getString(R.string.days_remain));
                    percentageCompleteTV.setTextColor(getResources().getColor(R.color.new_progress_avg));
                }
            }

            /** Set meter progress */
            ProgressMeterHorizontalView progressMeterHorizontalView = progressBadgeChallengeLayout.findViewById(R.id.trek_active_list_progress_badge_challenge);
            // The meter's maximum is 100 because the value passed is already a percentage.
            progressMeterHorizontalView.setParameters(100, currentPercent);

            if (typeDailyOrAverage == 1) //For daily ruleType
            {
                progressMeterHorizontalView.setOverlayPaint(R.color.new_progress_daily);
                progressMeterHorizontalView.setBasePaint(R.color.new_progress_daily, 60);
            } else {
                progressMeterHorizontalView.setOverlayPaint(R.color.new_progress_avg);
                progressMeterHorizontalView.setBasePaint(R.color.new_progress_avg, 60);
            }
        }

        AndroidUtils.changeFontsWithTags(TreksActivity.this, challengeTile, AndroidUtils.Font.MONT_B);
        // The tag feeds TrekOnClickListener, which ignores taps while the challenge is scheduled.
        challengeTile.setTag(trekMenuData);
        challengeTile.setOnClickListener(new TrekOnClickListener(this));
        _listContainer.addView(challengeTile);
    }

    /**
     * Treats the event as upcoming when its start is after the device clock; the tile then hides
     * the details, runs a yellow countdown to the start and gets no click listener. Otherwise it
     * shows the end date, the organisation's step count and a meter of that count against the
     * target, and a tap opens the countdown screen.
     */
    private void renderCountdown(final StepsCountdownEventResponse e) {
        trekLabel = e.getName();

        _stepsCountdownTrekMenuData = new TrekMenuData(-1, null, TREK_TYPE_COUNTDOWN, trekLabel);
        // The organisation-wide step count, shown as the completed steps and used as the meter's
        // current value.
        long targetSteps = e.getOrgSteps();
        // Uses the device clock, unlike the bounty hunter tile, which uses the server's "now".
        isStepsCountdownScheduled = e.getDate().getStartDate().getTime() > System
                .currentTimeMillis();

        RelativeLayout countdownChallengeTile = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.trek_step_countdown_tile_new, null);

        ((TextView) countdownChallengeTile.findViewById(R.id.countdownEventName))
                .setText(trekLabel);

        //checker for upcoming event
        if (isStepsCountdownScheduled) {
            // Upcoming events show only the timer; the progress details are hidden.
            countdownChallengeTile.findViewById(R.id.progressDetailsLayout).setVisibility(View.GONE);
            LinearLayout timerLayout = (LinearLayout) countdownChallengeTile.findViewById(R.id.timerLayout);
            timerLayout.setVisibility(View.VISIBLE);
            // Timer to the start date; when it finishes, onFinish fetches the data again and the
            // tile redraws as running.
            stepsCountdownCounter = new CounterClass(e.getDate().getStartDate().getTime()
                    - System.currentTimeMillis(), 1000, timerLayout, R.color.g2_yellow_light);
            stepsCountdownCounter.start();
        } else {
            /** Showing Countdown challenge details */
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
            TextView targetDate = (TextView) countdownChallengeTile.findViewById(R.id.targetDate);
            // Formats the end date in DateUtils' default zone, so the date shown doesn't shift
            // with the device's time zone.
            sdf.setTimeZone(DateUtils.DEFAULT_TIME_ZONE);
            targetDate.setText(
                    sdf.format(e.getDate().getEndDate()));
            ((TextView) countdownChallengeTile.findViewById(R.id.completedSteps))
                    .setText(targetSteps + "");
            LinearLayout progressLayout = countdownChallengeTile.findViewById(R.id.progressLayout);
            progressLayout.setVisibility(View.VISIBLE);

            ProgressMeterHorizontalView progressMeterHorizontalView = progressLayout.findViewById(R.id.trek_active_list_progress);
            // The meter's maximum is the event target and its current value is the organisation's
            // step count.
            progressMeterHorizontalView.setParameters(e.getTarget(), targetSteps);
            progressMeterHorizontalView.setOverlayPaint(R.color.g2_yellow_light);
            progressMeterHorizontalView.setBasePaint(R.color.g2_yellow_light, 60);

            countdownChallengeTile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(TreksActivity.this, StepsCountdownMainActivity.class);
                    // The whole event is serialised with Gson so the next screen can rebuild it
                    // without fetching it again.
                    i.putExtra("STEPS_COUNTDOWN", new Gson().toJson(e));
                    startActivity(i);
                }
            });
        }

        AndroidUtils.changeFontsWithTags(TreksActivity.this, countdownChallengeTile, AndroidUtils.Font.MONT_B);

        _listContainer.addView(countdownChallengeTile);
    }

    /**
     * Groupathon tile. With the scheduled flag and a future target date it shows a green countdown
     * with the target distance; otherwise it shows a progress meter, the target and completed
     * distances, and the rank when known.
     */
    private void renderGroupathon(String groupathonLabel,
                                  TrekMenuData trekMenuData, boolean isUpcomingGroupathon,
                                  long targetDate, Integer targetDistance, double distanceCovered, int myRank) {

        // The target is formatted once and used by both branches.
        String targetDistanceText = UnitSystemUtils.distanceToString(targetDistance);
        RelativeLayout groupathonTile = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.trek_groupathon_tile_new, null);
        if (Assert.isValid(groupathonLabel)) {
            ((TextView) groupathonTile.findViewById(R.id.title)).setText(groupathonLabel
                    .toUpperCase());
        }

        // Needs both the flag and a future date; a scheduled groupathon whose date has already
        // passed shows the progress view.
        if (isUpcomingGroupathon && targetDate > System.currentTimeMillis()) {
            LinearLayout timerLayout = (LinearLayout) groupathonTile.findViewById(R.id.timerLayout);
            timerLayout.setVisibility(View.VISIBLE);
            groupathonTile.findViewById(R.id.challengeLayout).setVisibility(View.VISIBLE);
            groupathonTile.findViewById(R.id.challengePositionLayout).setVisibility(View.GONE);

            TextView TV = (TextView) groupathonTile.findViewById(R.id.targetInBanner);
            TV.setText(targetDistanceText);
            TextView TVUnit = (TextView) groupathonTile.findViewById(R.id.targetDistanceUnit);
            TVUnit.setText(" " + UnitSystemUtils.getDistanceUnit());
            // The green color selects the green timer drawable and faded green background in
            // setColorToTimerViews.
            groupathonCounter = new CounterClass(targetDate - System.currentTimeMillis(), 1000,
                    timerLayout, R.color.g2_green);
            groupathonCounter.start();
        } else {//if the challenge is not upcoming
            // Formatted from the covered distance, which processGroupathon passes as whole units.
            String completedSteps = UnitSystemUtils.distanceToString(distanceCovered);

            LinearLayout progressLayout = (LinearLayout) groupathonTile.findViewById(R.id.progressLayout);
            progressLayout.setVisibility(View.VISIBLE);

            ProgressMeterHorizontalView multieDayProgressMeter = progressLayout.findViewById(R.id.trek_active_list_progress);
            // Meter of covered distance against the target in the same units, such as 2500 of
            // 10000.
            multieDayProgressMeter.setParameters(targetDistance, distanceCovered);
            multieDayProgressMeter.setOverlayPaint(R.color.g2_green);
            multieDayProgressMeter.setBasePaint(R.color.g2_green, 60);

            TextView TVUnit = groupathonTile.findViewById(R.id.targetDistanceUnit);
            TVUnit.setText(" " + UnitSystemUtils.getDistanceUnit());

            TextView distanceTV = groupathonTile.findViewById(R.id.targetDistance);
            distanceTV.setText(targetDistanceText);

            // A rank of 0 or less means no standing yet, so both the position and the
            // completed-distance sections are hidden.
            if (myRank > 0) {
                ((TextView) groupathonTile.findViewById(R.id.rankValue)).setText("" + myRank);
                ((TextView) groupathonTile.findViewById(R.id.rankOrdinal)).setText(getOrdinalForRank(myRank));
            } else {
                groupathonTile.findViewById(R.id.challengePositionLayout).setVisibility(View.GONE);
                groupathonTile.findViewById(R.id.distanceCompletedLayout).setVisibility(View.GONE);
            }


            TextView TV = (TextView) progressLayout.findViewById(R.id.completedDistance);
            TV.setText(completedSteps);

            TextView completedDistanceUnit = groupathonTile.findViewById(R.id.completedDistanceUnit);
            completedDistanceUnit.setText(" " + UnitSystemUtils.getDistanceUnit());
        }

        AndroidUtils.changeFontsWithTags(TreksActivity.this, groupathonTile, AndroidUtils.Font.MONT_B);

        groupathonTile.setTag(trekMenuData);

        // Reads the field, which processGroupathon set just before this call; a scheduled
        // groupathon's tile gets no click listener.
        if (!isGroupathonScheduled) {
            groupathonTile.setOnClickListener(new TrekOnClickListener(this));
        }

        _listContainer.addView(groupathonTile);
    }

    /**
     * Walkathon tile, laid out like the groupathon tile but in light blue. The banner unit goes to
     * targetInBannerUnit and the target comes from the route's distance.
     */
    private void renderWalkathon(String walkathonEventName,
                                 TrekMenuData trekMenuData,
                                 boolean isUpcomingWalkathon, long startDate,
                                 double targetDistance, double distanceCovered, int myRank) {

        String targetDistanceText = UnitSystemUtils.distanceToString(targetDistance);
        RelativeLayout walkathonTile = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.trek_walkathon_tile_new, null);

        if (Assert.isValid(walkathonEventName)) {
            ((TextView) walkathonTile.findViewById(R.id.title)).setText(walkathonEventName
                    .toUpperCase());
        }

        // A timer is shown only when the walkathon is scheduled and its start is still ahead of
        // the device clock.
        if ((isUpcomingWalkathon) && (startDate > System.currentTimeMillis())) {
            LinearLayout timerLayout = (LinearLayout) walkathonTile.findViewById(R.id.timerLayout);
            timerLayout.setVisibility(View.VISIBLE);
            walkathonTile.findViewById(R.id.challengeLayout).setVisibility(View.VISIBLE);
            walkathonTile.findViewById(R.id.challengePositionLayout).setVisibility(View.GONE);

            TextView TV = (TextView) walkathonTile.findViewById(R.id.targetInBanner);
            TV.setText(targetDistanceText);

            TextView TVUnit = (TextView) walkathonTile.findViewById(R.id.targetInBannerUnit);
            TVUnit.setText(" " + UnitSystemUtils.getDistanceUnit());

            // The light blue color selects the blue timer drawable and faded blue background.
            walkathonCounter = new CounterClass(startDate - System.currentTimeMillis(), 1000,
                    timerLayout, R.color.g2_blue_light);
            walkathonCounter.start();
        } else {//if the challenge is not upcoming
            String distanceCompleted = UnitSystemUtils.distanceToString(distanceCovered);

            LinearLayout progressLayout = (LinearLayout) walkathonTile.findViewById(R.id.progressLayout);
            progressLayout.setVisibility(View.VISIBLE);

            ProgressMeterHorizontalView multieDayProgressMeter = progressLayout.findViewById(R.id.trek_active_list_progress);
            // Meter of covered distance against the route target, both in the units produced by
            // processWalkathon.
            multieDayProgressMeter.setParameters(targetDistance, distanceCovered);
            multieDayProgressMeter.setOverlayPaint(R.color.g2_blue_light);
            multieDayProgressMeter.setBasePaint(R.color.g2_blue_light, 60);

            TextView distanceTV = (TextView) walkathonTile.findViewById(R.id.targetDistance);
            distanceTV.setText(targetDistanceText);

            TextView distanceUnitTV = (TextView) walkathonTile.findViewById(R.id.targetDistanceUnit);
            distanceUnitTV.setText(" " + UnitSystemUtils.getDistanceUnit());

            // Rank 0, as left by resetFields when there is no user trek, hides the position and
            // completed-distance sections.
            if (myRank > 0) {
                ((TextView) walkathonTile.findViewById(R.id.rankValue)).setText("" + myRank);
                ((TextView) walkathonTile.findViewById(R.id.rankOrdinal)).setText(getOrdinalForRank(myRank));
            } else {
                walkathonTile.findViewById(R.id.challengePositionLayout).setVisibility(View.GONE);
                walkathonTile.findViewById(R.id.distanceCompletedLayout).setVisibility(View.GONE);
            }


            TextView distanceCompletedTV = (TextView) progressLayout.findViewById(R.id.completedDistance);
            distanceCompletedTV.setText(distanceCompleted);

            TextView distanceCompletedUnitTV = (TextView) walkathonTile.findViewById(R.id.completedDistanceUnit);
            distanceCompletedUnitTV.setText(" " + UnitSystemUtils.getDistanceUnit());
        }

        AndroidUtils.changeFontsWithTags(TreksActivity.this, walkathonTile, AndroidUtils.Font.MONT_B);

        walkathonTile.setTag(trekMenuData);

        // Scheduled walkathon tiles get no listener, so taps on them do nothing.
        if (!isWalkathonScheduled) {
            walkathonTile.setOnClickListener(new TrekOnClickListener(this));
        }

        _listContainer.addView(walkathonTile);
    }


    /**
     * Opens the screen for a tile from the TrekMenuData in its view tag. Scheduled flags are read
     * from the activity's fields at tap time, not stored in the tag.
     */
    private class TrekOnClickListener implements OnClickListener {
        Activity _act;

        public TrekOnClickListener(Activity activity) {
            _act = activity;
        }

        /**
         * Every tile that uses this listener must carry a TrekMenuData tag, because the cast and
         * the trekType comparison need one.
         */
        @Override
        public void onClick(View v) {
            TrekMenuData trekMenuData = (TrekMenuData) v.getTag();
            // Personal treks are checked against the current eventsData. With no active trek, the
            // create screen opens even if the tile was built as an active one.
            if (trekMenuData.trekType.equalsIgnoreCase(TREK_TYPE_PERSONAL)) {
                PersonalTrek personalTrekData = eventsData.getPersonalTrek();
                if (personalTrekData == null) {
                    return;
                }
                if (personalTrekData.getActivePersonalTrek() == null) {

                    //The user might tap on the create new trek tile
                    Intent i = new Intent(_act,
                            CreateNewTrekActivity.class);
                    startActivity(i);
                    return;
                } else {
                    Intent i = new Intent();
                    i.setClass(_act, PersonalTrekActivity.class);
                    i.putExtra(INTENT_EXTRA_TREK_DETAILS, trekMenuData);
                    startActivity(i);
                    return;
                }
            } else if (trekMenuData.trekType.equalsIgnoreCase(TREK_TYPE_WALKATHON)) {
                Intent i = new Intent();
                i.setClass(_act, WalkathonDisplayActivity.class);
                i.putExtra(WALKATHON_STATUS, isWalkathonScheduled);
                i.putExtra(INTENT_EXTRA_TREK_DETAILS, trekMenuData);
                startActivity(i);
                return;
            } else if (trekMenuData.trekType.equalsIgnoreCase(TREK_TYPE_GROUPATHON)) {
                Intent i = new Intent();
                i.setClass(_act, GroupathonDisplayActivity.class);
                i.putExtra(GROUPATHON_STATUS, isGroupathonScheduled);
                i.putExtra(INTENT_EXTRA_TREK_DETAILS, trekMenuData);
                startActivity(i);
                return;
            } else if (trekMenuData.trekType.equalsIgnoreCase(TREK_TYPE_BADGE_CHALLENGE)) {
                Intent i = new Intent();
                i.setClass(_act, BadgeChallengeDisplayActivity.class);
                // A scheduled badge challenge opens nothing, so the status extra below is false
                // whenever the screen opens.
                if (isBadgeChallengeScheduled) {
                    return;
                }
                i.putExtra(BADGE_CHALLENGE_STATUS, isBadgeChallengeScheduled);
                i.putExtra(INTENT_EXTRA_TREK_DETAILS, trekMenuData);
                startActivity(i);
                return;
            } else if (trekMenuData.trekType.equalsIgnoreCase(TREK_TYPE_BOUNTY_HUNTER)) {
                // The bounty hunter screen needs no extras; it loads its own data.
                goToBountyHunter();
                return;
            } else {
                // Unknown types only show their label in a short toast.
                Toast.makeText(_act, trekMenuData.trekLabel, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Countdown timer that adds itself to counters when built, so renderGroupTrek and onPause can
     * cancel it. The two LinearLayout constructors drive the digit display; the Run Riot
     * constructor drives a single text line.
     */
    public class CounterClass extends CountDownTimer {
        private LinearLayout rootView = null;
        private RelativeLayout runriotView1;

        /**
         * No color is applied, so the timer views keep their layout styling.
         */
        public CounterClass(long millisInFuture, long countDownInterval,
                            LinearLayout ll) {
            super(millisInFuture, countDownInterval);
            // Registration happens in every constructor, before start, so even a timer that never
            // starts is cancelled on the next clear.
            counters.add(this);
            rootView = ll;
        }


        /**
         * Colors the timer views once, when constructed; onTick only rewrites digits.
         */
        public CounterClass(long millisInFuture, long countDownInterval,
                            LinearLayout ll,
                            int colorId) {
            super(millisInFuture, countDownInterval);
            counters.add(this);
            rootView = ll;
            // A null root skips coloring, and onTick skips the digit display for it as well.
            if (rootView != null)
                setColorToTimerViews(colorId);
        }

        /**
         * Leaves rootView null, so ticks update only the Run Riot text.
         */
        public CounterClass(long l, long m, boolean runRiot,
                            RelativeLayout relativeLayout) {
            super(l, m);
            counters.add(this);
            isRunRiot = runRiot;
            runriotView1 = relativeLayout;
        }

        private boolean isRunRiot;

        /**
         * Maps the color id to an underline drawable, a faded background and a text color. An
         * unlisted id keeps the default drawable and leaves the background unchanged. It then
         * gives all eight digit views white text on that drawable and colors the label and the
         * clock tint with the id itself.
         */
        @SuppressLint("RestrictedApi")
        private void setColorToTimerViews(int colorId) {
            TextView tempTV;
            AppCompatImageView timerClock;

            // Default underline, used when no branch below matches.
            int timerUnderlineColor = R.drawable.ga_rounded_timer;
            tempTV = (TextView) rootView.findViewById(R.id.tvRemaining);

            // Compares resource ids, so callers must pass one of these exact color resources to
            // get a matching background.
            if (colorId == R.color.g2_green) {
                timerUnderlineColor = R.drawable.ga_rounded_timer_green;
                rootView.setBackgroundResource(R.color.g2_green_faded);
                tempTV.setTextColor(getResources().getColor(R.color.g2_green));
            } else if (colorId == R.color.g2_blue_light) {
                timerUnderlineColor = R.drawable.ga_rounded_timer_blue;
                rootView.setBackgroundResource(R.color.g2_menu_blue_faded);
                tempTV.setTextColor(getResources().getColor(R.color.g2_blue_light));
            } else if (colorId == R.color.g2_yellow_light) {
                timerUnderlineColor = R.drawable.ga_rounded_timer_yellow;
                rootView.setBackgroundResource(R.color.g2_yellow_light_faded);
                tempTV.setTextColor(getResources().getColor(R.color.g2_yellow_light));
            } else if (colorId == R.color.bounty_color) {
                timerUnderlineColor = R.drawable.ga_rounded_timer;
                rootView.setBackgroundResource(R.color.bounty_opacity);
                tempTV.setTextColor(getResources().getColor(R.color.bounty_color));
            } else if (colorId == R.color.new_progress_daily) { // challenge
                // based on new ui
                timerUnderlineColor = R.drawable.ga_timer_daily_based_challenge;
                rootView.setBackgroundResource(R.color.daily_opacity_ten);
                tempTV.setTextColor(getResources().getColor(R.color.new_progress_daily));
            } else if (colorId == R.color.new_progress_avg) { // challenge
                // based on new ui
                timerUnderlineColor = R.drawable.ga_round_timer_badger_avg_challenge;
                rootView.setBackgroundResource(R.color.avg_opacity_ten);
                tempTV.setTextColor(getResources().getColor(R.color.new_progress_avg));
            }

            // The digit views must exist under rootView; their text color is set directly with no
            // null checks.
            TextView daysLeftTensDigit = (TextView) rootView.
                    findViewById(R.id.daysLeftTensDigit);
            daysLeftTensDigit.setTextColor(ContextCompat.getColor(TreksActivity.this, R.color.white));
            daysLeftTensDigit.setBackgroundResource(timerUnderlineColor);

            TextView daysLeftUnitsDigit = (TextView) rootView
                    .findViewById(R.id.daysLeftUnitsDigit);
            daysLeftUnitsDigit.setTextColor(ContextCompat.getColor(TreksActivity.this, R.color.white));
            daysLeftUnitsDigit.setBackgroundResource(timerUnderlineColor);

            TextView hoursLeftTensDigit = (TextView) rootView
                    .findViewById(R.id.hoursLeftTensDigit);
            hoursLeftTensDigit.setTextColor(ContextCompat.getColor(TreksActivity.this, R.color.white));
            hoursLeftTensDigit.setBackgroundResource(timerUnderlineColor);

            TextView hoursLeftUnitsDigit = (TextView) rootView
                    .findViewById(R.id.hoursLeftUnitsDigit);
            hoursLeftUnitsDigit.setTextColor(ContextCompat.getColor(TreksActivity.this, R.color.white));
            hoursLeftUnitsDigit.setBackgroundResource(timerUnderlineColor);

            TextView minsLeftTensDigit = (TextView) rootView
                    .findViewById(R.id.minsLeftTensDigit);
            minsLeftTensDigit.setTextColor(ContextCompat.getColor(TreksActivity.this, R.color.white));
            minsLeftTensDigit.setBackgroundResource(timerUnderlineColor);

            TextView minsLeftUnitsDigit = (TextView) rootView
                    .findViewById(R.id.minsLeftUnitsDigit);
            minsLeftUnitsDigit.setTextColor(ContextCompat.getColor(TreksActivity.this, R.color.white));
            minsLeftUnitsDigit.setBackgroundResource(timerUnderlineColor);

            TextView secLeftTensDigit = (TextView) rootView
                    .findViewById(R.id.secLeftTensDigit);
            secLeftTensDigit.setTextColor(ContextCompat.getColor(TreksActivity.this, R.color.white));
            secLeftTensDigit.setBackgroundResource(timerUnderlineColor);

            TextView secLeftUnitsDigit = (TextView) rootView
                    .findViewById(R.id.secLeftUnitsDigit);
            secLeftUnitsDigit.setTextColor(ContextCompat.getColor(TreksActivity.this, R.color.white));
            secLeftUnitsDigit.setBackgroundResource(timerUnderlineColor);

            TextView leftHandLabelTV = (TextView) rootView
                    .findViewById(R.id.leftHandLabel);

            // The label uses the raw color id, so unlisted colors still tint it.
            leftHandLabelTV.setTextColor(ContextCompat.getColor(TreksActivity.this, colorId));

            timerClock = (AppCompatImageView) rootView.findViewById(R.id.timerClock);
            // Tints the clock icon through the support API, which is why lint's restricted-API
            // warning is suppressed above.
            timerClock.setSupportBackgroundTintList(ContextCompat.getColorStateList(TreksActivity.this, colorId));

        }

        /**
         * Refetches data when a countdown reaches zero so the tile is rebuilt from the event's
         * next state instead of sitting at zero.
         */
        @Override
        public void onFinish() {
            //Force a challenge data refresh
            onResumeImpl();
        }

        /**
         * A timer updates the Run Riot text, the digit display, or both, depending on which fields
         * its constructor set.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (isRunRiot)
                setTimerDisplayRunRiot(runriotView1, millisUntilFinished);
            if (rootView != null)
                TreksActivity.this.setTimerDisplay(rootView, millisUntilFinished);


        }
    }

    /**
     * Splits the remaining milliseconds into days, hours, minutes and seconds, then splits each
     * into tens and units digits. For example, 93,784,000 ms is 1 day, 2 hours, 3 minutes and 4
     * seconds, shown as 0 1, 0 2, 0 3, 0 4.
     */
    private void setTimerDisplay(LinearLayout rootView, long millisUntilFinished) {
        // The products are int constants but the division uses the long input, so there is no
        // overflow; a whole day, 86,400,000 ms, also fits in an int.
        long seconds = (millisUntilFinished / 1000) % 60;
        long minute = ((millisUntilFinished / (1000 * 60)) % 60);
        long hours = ((millisUntilFinished / (1000 * 60 * 60)) % 24);
        // Days are not wrapped, so 100 or more days makes the tens text "10" or larger.
        long days = millisUntilFinished / (24 * 1000 * 60 * 60);

        long daysTens = days / 10;
        long daysUnits = days % 10;
        long hoursTens = hours / 10;
        long hoursUnits = hours % 10;
        long minuteTens = minute / 10;
        long minuteUnits = minute % 10;
        long secondsTens = seconds / 10;
        long secondsUnits = seconds % 10;

        ((TextView) rootView.findViewById(R.id.daysLeftTensDigit)).setText(""
                + daysTens);
        ((TextView) rootView.findViewById(R.id.daysLeftUnitsDigit)).setText(""
                + daysUnits);
        ((TextView) rootView.findViewById(R.id.hoursLeftTensDigit))
                .setText("" + hoursTens);
        ((TextView) rootView.findViewById(R.id.hoursLeftUnitsDigit))
                .setText("" + hoursUnits);
        ((TextView) rootView.findViewById(R.id.minsLeftTensDigit)).setText(""
                + minuteTens);
        ((TextView) rootView.findViewById(R.id.minsLeftUnitsDigit)).setText(""
                + minuteUnits);
        ((TextView) rootView.findViewById(R.id.secLeftTensDigit)).setText(""
                + secondsTens);
        ((TextView) rootView.findViewById(R.id.secLeftUnitsDigit)).setText(""
                + secondsUnits);
    }

    /**
     * Returns the English suffix for a rank. For 11, 12 and 13 (and 111, 212 and so on) j minus k
     * is 10, giving "th". For example, 22 gives 20 and then "nd", and 101 gives 0 and then "st".
     */
    private String getOrdinalForRank(int rank) {
        int j = rank % 100;
        int k = rank % 10;
        // j minus k is the tens digit times ten, so exactly 10 means the teens.
        if (j - k == 10) {
            return "th";
        }
        // Negative ranks give a negative k, which falls to "th".
        switch (k) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * Key by which the base activity identifies this screen in its navigation menu.
     */
    @Override
    protected String getMenuKey() {
        return "NAV_EVENTS";
    }



    /**
     * Refreshing is driven through onResumeImpl and the policy callback, so this hook does nothing
     * here.
     */
    @Override
    protected void handleDataRefresh() {

    }

    /**
     * Three independent checks on the view id; only the back button ends the activity, and the
     * other two navigate by route key.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ibBack)
            finish();

        if (id == R.id.ivChat) {
            CommunicationHandler.getInstance().navigate("NAV_CHAT_BE", null, this);
        }

        if (id == R.id.ivNotification) {
            CommunicationHandler.getInstance().navigate("NAV_NOTIFICATIONS", null, this);
        }
    }

    /**
     * The Run Riot layout shows the remaining time as one string, formatted by RunriotUtils, in
     * tvStartTime.
     */
    private void setTimerDisplayRunRiot(RelativeLayout runrIotRL, long l) {
        String timerText = RunriotUtils.convertMillisToString(l);
        ((TextView) runrIotRL.findViewById(R.id.tvStartTime)).setText(
                timerText);
    }




    /**
     * Opens the bounty hunter screen with no extras.
     */
    private void goToBountyHunter() {
        Intent intent = new Intent(this, BountyHunterActivity.class);
        startActivity(intent);
    }
}
