/*
 * Shows the user's team in a groupathon: team name and rank, total, pending and completed
 * distance, a team progress bar with a stealth portion, one row per member, and a stealth-mode
 * switch. getInstance serializes the groupathon into the arguments. onCreateView builds the views,
 * then registers LiveData observers on a fragment-scoped MyTeamDetailsViewModel, and finally hands
 * the view model the deserialized groupathon, so every emission finds views and observers ready.
 * Tapping the switch opens a confirmation dialog whose action asks the view model to change
 * stealth mode. The success and failure LiveData close the dialog and either notify the shared
 * StealthStateChangeListener or show an error and restore the switch.
 */
package in.mpower.getactive.mapp.android.events.groupathon.my_team_details;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.GaAnalytics;
import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.api.AppAnalyticEventBuilder;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.ContentEventType;
import in.mpower.getactive.mapp.android.common.analytics.models.UIEventType;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.events.EventAnalyticConstant;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.data.Groupathon;
import in.mpower.getactive.mapp.android.events.groupathon.GroupathonDisplayViewModel;
import in.mpower.getactive.mapp.android.events.groupathon.custom_view.SingleToneProgressBarWithPositionMarkerAndSecondaryProgress;
import in.mpower.getactive.mapp.android.events.groupathon.custom_view.StealthProgressBar;
import in.mpower.getactive.mapp.android.events.groupathon.model.GroupathonUserAPIResponse;

import java.util.List;

@GaAnalytics(feature = AppFeature.GROUPATHON)
public class MyTeamDetailsFragment extends Fragment {
    /**
     * getInstance keeps the groupathon in the fragment's arguments as JSON, so each instance shows
     * its own groupathon, also when the system recreates it.
     */
    private static final String ARG_GROUPATHON = "groupathon";

    /**
     * Static, so it holds the distance of the last groupathon passed to getInstance, whichever
     * instance is showing.
     */
    @NonNull
    private static Integer totalDistance = -1;

    /**
     * Shared by every instance. getInstance is always given the host's GroupathonDisplayViewModel,
     * which onCreate takes again when the fragment is recreated in a new process.
     */
    private static StealthStateChangeListener stealthStateChangeListener;

    private TextView teamNameAndRankTv;
    /**
     * Both start empty, so whichever of the rank and name observers fires first concatenates with
     * an empty other half.
     */
    private CharSequence rankText = "";
    private CharSequence teamNameText = "";
    private TextView totalDistanceValueTv;
    private TextView distancePendingValueTv;
    private TextView trekCompletedValueTv;
    private TextView totalDistanceValueForProgressBarTv;
    private TextView totalDistanceUnitView;
    private TextView distancePendingUnitView;
    private ImageView stealthWatermarkIv;
    private ImageView stealthModeIndicatorIv;

    private Switch stealthModeSwitch;

    private StealthProgressBar teamProgressSpb;

    private AlertDialog stealthDialog;

    private LinearLayout myTeamDetailsContainerLl;

    private MyTeamDetailsViewModel myTeamDetailsViewModel;

    /**
     * True from the moment a toggle request is sent until dismissStealthDialog closes the dialog;
     * while true, the dialog's cancel button does nothing.
     */
    private boolean isAlreadyToggling = false;

    public MyTeamDetailsFragment() {

    }

    /**
     * The groupathon goes into the arguments, because onCreateView later passes it to the view
     * model.
     */
    public static MyTeamDetailsFragment getInstance(
            @NonNull Groupathon data,
            @NonNull StealthStateChangeListener stealthStateChangeListener) {
        // Updates the static shared by all instances before the new fragment exists.
        totalDistance = data.getGroupathonDistance();
        MyTeamDetailsFragment.stealthStateChangeListener = stealthStateChangeListener;
        MyTeamDetailsFragment fragment = new MyTeamDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GROUPATHON, new Gson().toJson(data));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Statics are reset when the process is recreated, so the listener is null then. The
        // activity-scoped GroupathonDisplayViewModel, which implements the listener interface, is
        // fetched instead. getActivity is non-null here because onCreate runs after attach.
        if (null == stealthStateChangeListener) {
            stealthStateChangeListener = ViewModelProviders.of(getActivity()).get(GroupathonDisplayViewModel.class);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_my_team_details, container, false);
        // Views must be looked up before the view model is wired, because initializeViewModel ends
        // by feeding data that observers immediately write into these views.
        initializeViews(view);
        initializeViewModel();
        return view;
    }

    private void initializeViews(@NonNull View view) {
        teamNameAndRankTv = view.findViewById(R.id.team_name_and_rank_tv);
        totalDistanceValueTv = view.findViewById(R.id.total_distance_value_tv);
        trekCompletedValueTv = view.findViewById(R.id.trek_completed_value_tv);
        distancePendingValueTv = view.findViewById(R.id.distance_pending_value_tv);
        stealthWatermarkIv = view.findViewById(R.id.stealth_watermark_iv);
        stealthModeIndicatorIv = view.findViewById(R.id.stealth_indicator_iv);
        stealthModeSwitch = view.findViewById(R.id.stealth_mode_switch);
        totalDistanceValueForProgressBarTv = view.findViewById(R.id.total_distance_value_for_progressbar_tv);
        teamProgressSpb = view.findViewById(R.id.team_progress_dtpb);
        myTeamDetailsContainerLl = view.findViewById(R.id.my_team_details_container_ll);
        totalDistanceUnitView = view.findViewById(R.id.total_distance_qualifier_tv);
        distancePendingUnitView = view.findViewById(R.id.distance_pending_qualifier_tv);

        ImageView backIv = view.findViewById(R.id.back_iv);
        backIv.setOnClickListener(v -> getActivity().onBackPressed());

        // A Switch flips its checked state before its click listener runs, so negating isChecked
        // gives the state before the tap. For example, tapping an off switch makes isChecked true
        // and passes false, meaning "currently not stealth".
        stealthModeSwitch.setOnClickListener(v -> showStealthDialog(!stealthModeSwitch.isChecked()));
    }

    private void initializeViewModel() {
        // Scoped to this fragment, so the view model outlives configuration changes. Observers use
        // the view lifecycle owner, so they are dropped when the view is destroyed and are not
        // duplicated when the view is rebuilt.
        myTeamDetailsViewModel = ViewModelProviders.of(this).get(MyTeamDetailsViewModel.class);

        // Both this observer and the team name observer rebuild the whole line from the latest
        // rank and team name, so it always reads rank then name.
        myTeamDetailsViewModel.getRankLiveData().observe(getViewLifecycleOwner(), (rank) -> {
            if (rank != null) {
                SpannableString spannableString = new SpannableString(rank);
                // The size and colour spans cover the whole rank string, from 0 to its length, so
                // the rank stands out against the smaller white team name that follows.
                spannableString.setSpan(
                        new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_32)),
                        0,
                        rank.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.rank_text_color_in_my_team_card)),
                        0,
                        rank.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                rankText = spannableString;
                teamNameAndRankTv.setText(TextUtils.concat(rankText, teamNameText));
            }
        });

        myTeamDetailsViewModel.getTeamNameLiveData().observe(getViewLifecycleOwner(), (teamName) -> {
            if (teamName != null) {
                // Uppercased with the default locale before styling, so the span ranges use the
                // uppercased length.
                teamName = teamName.toUpperCase();
                SpannableString spannableString = new SpannableString(teamName);
                spannableString.setSpan(
                        new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_24)),
                        0,
                        teamName.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.white)),
                        0,
                        teamName.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                teamNameText = spannableString;
                teamNameAndRankTv.setText(TextUtils.concat(rankText, teamNameText));
            }
        });

        myTeamDetailsViewModel.getUserInStealthModeLiveData().observe(getViewLifecycleOwner(), (isUserInStealthMode) -> {
            if (isUserInStealthMode != null) {
                stealthWatermarkIv.setVisibility(isUserInStealthMode ? View.VISIBLE : View.GONE);
                // Keeps the indicator icon and switch in line with the latest known state. The
                // failure observer reads the same value to undo a tap.
                toggleStealthStatus(isUserInStealthMode);
            }
        });

        myTeamDetailsViewModel.getTotalDistanceLiveData().observe(getViewLifecycleOwner(), (totalDistance) -> {
            if (totalDistance != null) {
                // The same text feeds three views: the bare value, the value with its unit under
                // the progress bar, and a separate unit label.
                totalDistanceValueTv.setText(totalDistance);
                totalDistanceValueForProgressBarTv.setText(String.format("%s %s", totalDistance, UnitSystemUtils.getDistanceUnit()));
                // The leading space separates the unit label from the value drawn in the
                // neighbouring view.
                totalDistanceUnitView.setText(" " + UnitSystemUtils.getDistanceUnit());
            }
        });

        myTeamDetailsViewModel.getCompletionPercentageLiveData().observe(getViewLifecycleOwner(), (completionPercentageText) -> {
            if (completionPercentageText != null) {
                trekCompletedValueTv.setText(completionPercentageText);
            }
        });

        myTeamDetailsViewModel.getDistancePendingLiveData().observe(getViewLifecycleOwner(), (distancePending) -> {
            if (distancePending != null) {
                distancePendingValueTv.setText(distancePending);
                distancePendingUnitView.setText(" " + UnitSystemUtils.getDistanceUnit());
            }
        });

        myTeamDetailsViewModel.getTeamProgressLiveData().observe(getViewLifecycleOwner(), (teamProgress) -> {
            if (teamProgress != null) {
                // Resetting first clears any earlier stealth progress. This observer and the
                // stealth-progress observer below both write this bar, so the later emission
                // decides what is drawn.
                teamProgressSpb.reset();
                teamProgressSpb.setProgress(teamProgress);
            }
        });

        myTeamDetailsViewModel.getGroupMembersLiveData().observe(getViewLifecycleOwner(), (members) -> {
            if (members != null) {
                populateMembersDataInView(members);
            }
        });

        // The pair's first value is the team's visible progress, and its second is the stealth
        // portion drawn on top.
        myTeamDetailsViewModel.getActualProgressWithStealthProgressLiveData().observe(getViewLifecycleOwner(), (progressValues) -> {
            if (progressValues != null) {
                teamProgressSpb.reset();
                teamProgressSpb.setProgress(progressValues.first);
                teamProgressSpb.setStealthProgress(progressValues.second);
            }
        });

        myTeamDetailsViewModel.getSuccessfullyToggledStealthStateLiveData().observe(getViewLifecycleOwner(), (joinGroupathonResponse) -> {
            if (joinGroupathonResponse != null) {
                // Closing the dialog also clears isAlreadyToggling, which lets cancel work again
                // on the next dialog.
                dismissStealthDialog();
                // The listener is the static shared field, so it reaches whichever host was
                // registered last, or the activity view model after recreation.
                stealthStateChangeListener.onStealthStateChange(joinGroupathonResponse);
            }
        });

        // The switch was already flipped by the tap, so after the error it is set back to the last
        // state the view model reported.
        myTeamDetailsViewModel.getFailureStealthToggleLiveData().observe(getViewLifecycleOwner(), (errorMessage) -> {
            if (errorMessage != null) {
                dismissStealthDialog();
                showErrorDialog(errorMessage);
                Boolean isUserInStealthMode = myTeamDetailsViewModel.getUserInStealthModeLiveData().getValue();
                if (isUserInStealthMode != null) {
                    toggleStealthStatus(isUserInStealthMode);
                }
            }
        });

        // Runs last, so every observer above is registered before the first values are posted. It
        // needs the arguments set by getInstance; a fragment built any other way has no arguments,
        // and this line throws.
        myTeamDetailsViewModel.handleData(new Gson().fromJson(getArguments().getString(ARG_GROUPATHON), Groupathon.class));
    }

    private void populateMembersDataInView(@NonNull List<GroupathonUserAPIResponse.MyGroupMember> members) {
        // Rows are rebuilt from scratch on each emission, so repeated updates do not stack
        // duplicates.
        myTeamDetailsContainerLl.removeAllViews();
        int index = 1;

        for (GroupathonUserAPIResponse.MyGroupMember member : members) {
            myTeamDetailsContainerLl.addView(
                    populateAndAddSingleMemberRowToTheView(
                            member,
                            index,
                            index != members.size()
                    )
            );
            index++;
        }
    }

    @SuppressLint("SetTextI18n")
    private View populateAndAddSingleMemberRowToTheView(
            @NonNull GroupathonUserAPIResponse.MyGroupMember member,
            int index,
            boolean showDivider) {
        // Inflated with the container for layout params but not attached;
        // populateMembersDataInView adds it.
        View view = getLayoutInflater().inflate(R.layout.layout_my_team_details_row, myTeamDetailsContainerLl, false);

        TextView personRankTv = view.findViewById(R.id.person_rank_tv);
        TextView personNameTv = view.findViewById(R.id.person_name_tv);
        TextView completionValueTv = view.findViewById(R.id.completion_value_tv);
        ImageView stealthIndicatorIv = view.findViewById(R.id.stealth_indicator_iv);
        SingleToneProgressBarWithPositionMarkerAndSecondaryProgress completionProgressSpb = view.findViewById(R.id.completion_progress_stpb);
        View divider = view.findViewById(R.id.my_team_card_data_divider);

        // The rank shown is the 1-based position in the list, not a value from the data.
        personRankTv.setText(String.valueOf(index));
        personNameTv.setText(CommonUtil.getFormattedUserName(member.getUser().getName()));

        // The cast truncates, so 66.9 becomes 66 and the text reads "66% completed".
        int completionPercentage = (int) member.getContributionPercentage();
        completionValueTv.setText(String.format("%s%% completed", completionPercentage));

        stealthIndicatorIv.setVisibility(member.isOnStealth() ? View.VISIBLE : View.GONE);

        // Only members in stealth get a stealth portion. Other rows show contribution progress
        // alone.
        if (member.isOnStealth()) {
            completionProgressSpb.setStealthProgress((int) member.getActualPercentage());
        }

        completionProgressSpb.setProgress(completionPercentage);
        completionProgressSpb.showMarker(false);

        if (showDivider) {
            divider.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the last row keeps the same height as the others.
            divider.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private void toggleStealthStatus(boolean isUserInStealthMode) {
        stealthModeIndicatorIv.setImageResource(isUserInStealthMode ? R.drawable.ic_anonymous_mode_enabled : R.drawable.ic_anonymous_mode_disabled);
        // setChecked does not fire the OnClickListener, so syncing the switch here never reopens
        // the dialog.
        stealthModeSwitch.setChecked(isUserInStealthMode);
    }

    /**
     * The argument is the stealth state before the tap, so the dialog offers the opposite action.
     * Nothing happens when the fragment has no context.
     */
    private void showStealthDialog(boolean isCurrentStateStealth) {
        Context context = getContext();

        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View view = LayoutInflater.from(context).inflate(R.layout.layout_stealth_dialog, null);

            TextView stealthToggleTv = view.findViewById(R.id.stealth_toggle_tv);
            TextView cancelTv = view.findViewById(R.id.cancel_tv);
            FloatingActionButtonWithProgressBar dataLoaderFabp = view.findViewById(R.id.data_loader_fabp);

            // Offers "Off" when stealth is currently on, and "On" otherwise.
            stealthToggleTv.setText(String.format(getString(R.string.stealth_action_text_format), isCurrentStateStealth ? "Off" : "On"));

            // Not cancelable, so back presses and outside taps cannot close it; only cancel or a
            // toggle result can.
            builder.setCancelable(false);
            final AlertDialog stealthDialog = builder.create();

            Window window = stealthDialog.getWindow();

            if (window != null) {
                // A transparent window lets the inflated layout's own background define the
                // dialog's shape.
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }

            stealthDialog.setView(view);
            stealthDialog.show();
            // Kept so that the success and failure observers can close it. Each call replaces the
            // field, so only the latest dialog is tracked.
            this.stealthDialog = stealthDialog;

            stealthToggleTv.setOnClickListener(v -> {
                String mode = isCurrentStateStealth ? "OFF" : "ON";
                // When offline, only a toast appears. The dialog stays open and the switch stays
                // flipped until the user cancels.
                if (AndroidUtils.isOnline(context)) {
                    // The action button is hidden and a loader shown, so the request cannot be
                    // sent twice while it is pending.
                    isAlreadyToggling = true;
                    stealthToggleTv.setVisibility(View.INVISIBLE);
                    dataLoaderFabp.setVisibility(View.VISIBLE);
                    dataLoaderFabp.showLoader();
                    AnalyticApi.publishEvent(AppAnalyticEventBuilder.builder().withEventType(UIEventType.TOGGLE)
                                    .withName("stealth_mode")
                                    .withParam(EventAnalyticConstant.USER_ACTION, mode),
                            MyTeamDetailsFragment.class);
                    // Normally set by onCreateView before the switch can be tapped.
                    if (myTeamDetailsViewModel != null) {
                        myTeamDetailsViewModel.handleStealthModeToggling(isCurrentStateStealth);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.no_internet_message), Toast.LENGTH_SHORT).show();
                }
            });

            cancelTv.setOnClickListener(v -> {
                // Ignored while a request is pending, so the switch is not reverted under a result
                // that is still coming.
                if (!isAlreadyToggling) {
                    stealthDialog.dismiss();
                    // Restores the switch to the state it had before the tap.
                    toggleStealthStatus(isCurrentStateStealth);
                    AnalyticApi.publishEvent(AppAnalyticEventBuilder.builder().withEventType(ContentEventType.UPDATE)
                                    .withName("stealth_mode")
                                    .withParam(EventAnalyticConstant.USER_ACTION, "CANCEL"),
                            MyTeamDetailsFragment.class);
                }
            });
        }
    }

    private void dismissStealthDialog() {
        // The flag is cleared only together with closing a dialog that is still showing.
        if (stealthDialog != null && stealthDialog.isShowing()) {
            stealthDialog.dismiss();
            isAlreadyToggling = false;
        }
    }

    /**
     * Not cancelable and not stored in a field, so only its own action button closes it.
     */
    private void showErrorDialog(@NonNull String errorMessage) {
        Context context = getContext();

        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View view = LayoutInflater.from(context).inflate(R.layout.layout_error_dialog, null);

            TextView dialogMessageTv = view.findViewById(R.id.dialog_message_tv);
            TextView dialogActionTv = view.findViewById(R.id.dialog_action_tv);
            dialogMessageTv.setText(errorMessage);

            builder.setCancelable(false);
            final AlertDialog errorDialog = builder.create();

            Window window = errorDialog.getWindow();

            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }

            // The listener is set before show, so the button works as soon as the dialog appears.
            dialogActionTv.setOnClickListener(v -> errorDialog.dismiss());

            errorDialog.setView(view);
            errorDialog.show();
        }
    }
}
