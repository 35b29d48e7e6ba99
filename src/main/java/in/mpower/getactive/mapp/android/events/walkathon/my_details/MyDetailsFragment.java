/*
 * Shows the current user's walkathon details and lets the user switch stealth mode on or off. The
 * details are rank and name, total and pending distance, completion, and a progress bar that can
 * show a stealth segment. getInstance stores the walkathon as JSON in the arguments and the
 * listener in a static field. onCreateView inflates the layout, finds the views, registers
 * observers on a fragment-scoped MyDetailsViewModel, and then hands it the decoded walkathon.
 * Tapping the switch opens a confirmation dialog whose action asks the ViewModel to send the
 * request. The success or failure LiveData then closes the dialog and either notifies the listener
 * or restores the switch and shows an error dialog.
 */
package in.mpower.getactive.mapp.android.events.walkathon.my_details;

import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.groupathon.custom_view.StealthProgressBar;
import in.mpower.getactive.mapp.android.events.walkathon.Walkathon;
import in.mpower.getactive.mapp.android.events.walkathon.WalkathonDisplayViewModel;

public class MyDetailsFragment extends Fragment {
    /**
     * getInstance keeps the walkathon in the fragment's arguments as JSON and onCreateView passes
     * it to the ViewModel, so each instance shows its own walkathon, also when the system
     * recreates it.
     */
    private static final String ARG_WALKATHON = "walkathon";
    /**
     * Static and shared by all instances; it stays -1 until getInstance stores the route length
     * from km2Meters. The observer parameter of the same name in initializeViewModel is the
     * ViewModel's formatted string and does not touch this field.
     */
    private static Integer totalDistance = -1;

    /**
     * Shared by every instance. getInstance is always given the host's WalkathonDisplayViewModel,
     * which onCreate takes again when the fragment is recreated without it.
     */
    private static StealthStateChangeListener stealthStateChangeListener;

    private TextView teamNameAndRankTv;
    private TextView totalDistanceValueTv;
    private TextView totalDistanceUnit;
    private TextView trekCompletedValueTv;
    private TextView distancePendingValueTv;
    private TextView distancePendingUnit;
    private ImageView stealthWatermarkIv;
    private ImageView stealthModeIndicatorIv;
    private Switch stealthModeSwitch;
    private TextView totalDistanceValueForProgressBarTv;
    private StealthProgressBar teamProgressSpb;

    private AlertDialog stealthDialog;
    private MyDetailsViewModel myDetailsViewModel;

    private boolean isAlreadyToggling = false;

    /**
     * Captured when the instance is constructed. getInstance sets the static field before calling
     * new, so this equals the listener passed in. onDestroy compares against it so an instance
     * clears only the listener it was built with, not one set later for another instance.
     */
    private final StealthStateChangeListener ownStealthStateChangeListener = stealthStateChangeListener;

    public static MyDetailsFragment getInstance(@NonNull Walkathon walkathon,
                                                @NonNull StealthStateChangeListener stealthStateChangeListener) {
        // intValue truncates the meter value, e.g. 5000.8 becomes 5000. This requires the trek
        // data and its route to be non-null.
        totalDistance = (UnitSystemUtils.km2Meters(walkathon.getTrekData().getTrekRoute().getDistance())).intValue();
        // Overwrites the shared static, so the most recently built instance decides which listener
        // every instance notifies.
        MyDetailsFragment.stealthStateChangeListener = stealthStateChangeListener;
        MyDetailsFragment fragment = new MyDetailsFragment();
        Bundle args = new Bundle();
        // Serialized with Gson so the walkathon can live in the Bundle. initializeViewModel
        // decodes it with the same library.
        args.putString(ARG_WALKATHON, new Gson().toJson(walkathon));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static is null after process restart, or after the instance that owned it was
        // destroyed. The fallback is the activity-scoped WalkathonDisplayViewModel; the assignment
        // compiles, so that class implements StealthStateChangeListener.
        if (null == stealthStateChangeListener) {
            stealthStateChangeListener = ViewModelProviders.of(getActivity()).get(WalkathonDisplayViewModel.class);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.layout_my_team_details, container, false);
        // Views are found before the ViewModel is wired. The observers write into these fields,
        // and handleData at the end of initializeViewModel can deliver values immediately.
        initializeViews(view);
        initializeViewModel();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null activity counts as not changing configuration. On rotation this is true, so the
        // static listener is kept for the recreated instance. On final removal it is false, so the
        // listener is cleared if it is still this instance's own.
        boolean changingConfigurations = getActivity() != null && getActivity().isChangingConfigurations();
        if (!changingConfigurations && stealthStateChangeListener == ownStealthStateChangeListener) {
            stealthStateChangeListener = null;
        }
    }

    private void initializeViews(@NonNull View view) {
        teamNameAndRankTv = view.findViewById(R.id.team_name_and_rank_tv);

        totalDistanceValueTv = view.findViewById(R.id.total_distance_value_tv);
        totalDistanceUnit = view.findViewById(R.id.total_distance_qualifier_tv);

        trekCompletedValueTv = view.findViewById(R.id.trek_completed_value_tv);

        distancePendingValueTv = view.findViewById(R.id.distance_pending_value_tv);
        distancePendingUnit = view.findViewById(R.id.distance_pending_qualifier_tv);

        stealthWatermarkIv = view.findViewById(R.id.stealth_watermark_iv);
        stealthModeIndicatorIv = view.findViewById(R.id.stealth_indicator_iv);
        stealthModeSwitch = view.findViewById(R.id.stealth_mode_switch);

        totalDistanceValueForProgressBarTv = view.findViewById(R.id.total_distance_value_for_progressbar_tv);

        teamProgressSpb = view.findViewById(R.id.team_progress_dtpb);

        ((TextView) view.findViewById(R.id.rank_title_tv)).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.team_title_tv)).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.completion_title_tv)).setVisibility(View.GONE);
        // The team-card titles, divider and card title are hidden, leaving only the values and the
        // back button.
        view.findViewById(R.id.my_team_card_data_title_divider).setVisibility(View.GONE);
        view.findViewById(R.id.my_team_card_title_tv).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.back_iv)).setOnClickListener((e) -> getActivity().onBackPressed());

        // The Switch flips its checked state before the click listener runs, so !isChecked() is
        // the state before the tap. Example: stealth is off and the user taps; isChecked is true,
        // so the dialog receives false and offers "On". The switch stays flipped until cancel, a
        // refresh or a failure resets it.
        stealthModeSwitch.setOnClickListener(v -> showStealthDialog(!stealthModeSwitch.isChecked()));
    }

    private void initializeViewModel() {
        // Scoped to the fragment, so the ViewModel and any in-flight request survive view
        // recreation. Observers use the view lifecycle, so each new view registers fresh ones
        // without duplicates.
        myDetailsViewModel = ViewModelProviders.of(MyDetailsFragment.this).get(MyDetailsViewModel.class);

        myDetailsViewModel.getRankLiveData().observe(getViewLifecycleOwner(), (rank) -> {
            if (rank != null) {
                SpannableString spannableString = new SpannableString(rank);
                // This observer uses setText, which replaces everything in teamNameAndRankTv. A
                // new rank value therefore also drops any name appended earlier.
                spannableString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_32)), 0, rank.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.rank_text_color_in_my_team_card)), 0, rank.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                teamNameAndRankTv.setText(spannableString);
            }
        });

        myDetailsViewModel.getNameLiveData().observe(getViewLifecycleOwner(), (name) -> {
            if (name != null) {
                // Uppercased before the span range is taken, so both spans cover the whole string.
                // The name is appended after existing text, so the line reads rank then name only
                // when the rank is delivered first.
                name = name.toUpperCase();
                SpannableString spannableStringName = new SpannableString(name);
                spannableStringName.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_24)), 0, name.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannableStringName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, name.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                teamNameAndRankTv.append(spannableStringName);
            }
        });

        myDetailsViewModel.getUserInStealthModeLiveData().observe(getViewLifecycleOwner(), (inStealthMode) -> {
            if (inStealthMode != null) {
                stealthWatermarkIv.setVisibility(inStealthMode ? View.VISIBLE : View.GONE);
                // Keeps the indicator icon and switch in step with the ViewModel value. This also
                // undoes a switch tap that was never confirmed.
                toggleStealthStatus(inStealthMode);
            }
        });

        myDetailsViewModel.getTotalDistanceLiveData().observe(getViewLifecycleOwner(), (totalDistance) -> {
            if (totalDistance != null) {
                totalDistanceValueTv.setText(totalDistance);
                totalDistanceUnit.setText(" " + UnitSystemUtils.getDistanceUnit());
                // The progress-bar label repeats the value with its unit, e.g. value 12.5 and unit
                // km give "12.5 km".
                totalDistanceValueForProgressBarTv.setText(String.format("%s %s", totalDistance,
                        UnitSystemUtils.getDistanceUnit()));
            }
        });

        myDetailsViewModel.getCompletionPercentageLiveData().observe(getViewLifecycleOwner(), (completionPercentage) -> {
            if (completionPercentage != null) {
                trekCompletedValueTv.setText(completionPercentage);
            }
        });

        myDetailsViewModel.getDistancePendingLiveData().observe(getViewLifecycleOwner(), (distancePending) -> {
            if (distancePending != null) {
                distancePendingValueTv.setText(distancePending);
                distancePendingUnit.setText(" " + UnitSystemUtils.getDistanceUnit());
            }
        });

        myDetailsViewModel.getMyProgressLiveData().observe(getViewLifecycleOwner(), (myProgress) -> {
            if (myProgress != null) {
                // Each progress observer resets the bar before setting it. handleData sets this
                // value before the pair, so for a stealth user the pair observer runs last and
                // leaves both segments drawn.
                teamProgressSpb.reset();
                teamProgressSpb.setProgress(myProgress);
            }
        });

        myDetailsViewModel.getActualProgressWithStealthProgressLiveData().observe(getViewLifecycleOwner(), (data) -> {
            if (data != null) {
                // first is the contribution shown as normal progress; second is the actual
                // percentage drawn as the stealth segment.
                teamProgressSpb.reset();
                teamProgressSpb.setProgress(data.first);
                teamProgressSpb.setStealthProgress(data.second);
            }
        });

        // The walkathon in the arguments is not updated here. The listener receives the refreshed
        // object.
        myDetailsViewModel.getSuccessfullyToggledStealthStateLiveData().observe(getViewLifecycleOwner(), (walkathon) -> {
            if (walkathon != null) {
                // Dismissing first also clears isAlreadyToggling. The listener then receives the
                // refreshed walkathon.
                dismissStealthDialog();
                stealthStateChangeListener.onStealthStateChange(walkathon);
            }
        });

        myDetailsViewModel.getFailureStealthToggleLiveData().observe(getViewLifecycleOwner(), (errorMessage) -> {
            if (errorMessage != null) {
                dismissStealthDialog();
                // Restores the switch to the last confirmed state. Example: stealth was off, the
                // user tapped to turn it on, and the request failed; the LiveData still holds
                // false, so the switch goes back to off.
                Boolean currentStealthMode = myDetailsViewModel.getUserInStealthModeLiveData().getValue();
                if (currentStealthMode != null) {
                    toggleStealthStatus(currentStealthMode);
                }
                showErrorDialog(errorMessage);
            }
        });

        // Runs on every view creation, so each new view re-derives all LiveData values from the
        // JSON in the arguments.
        myDetailsViewModel.handleData(new Gson().fromJson(getArguments().getString(ARG_WALKATHON), Walkathon.class));
    }

    private void toggleStealthStatus(final boolean inStealthMode) {
        // Updates only the icon and switch; the watermark is set by the stealth-mode observer.
        stealthModeIndicatorIv.setImageResource(inStealthMode ? R.drawable.ic_anonymous_mode_enabled : R.drawable.ic_anonymous_mode_disabled);
        stealthModeSwitch.setChecked(inStealthMode);
    }

    /**
     * inStealthMode is the state before the tap. When it is true, the dialog offers "Off" and the
     * request asks to turn stealth off.
     */
    private void showStealthDialog(final boolean inStealthMode) {
        Context context = getContext();

        // Nothing is shown when the fragment has no context.
        if (context != null) {

            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            View stealthDialog = LayoutInflater.from(context).inflate(R.layout.layout_stealth_dialog, null);

            TextView stealthActionTv = stealthDialog.findViewById(R.id.stealth_toggle_tv);
            TextView cancelActionTv = stealthDialog.findViewById(R.id.cancel_tv);
            TextView stealthDetailTv = stealthDialog.findViewById(R.id.stealth_mode_detail_1_tv);
            FloatingActionButtonWithProgressBar dataLoaderFABP = stealthDialog.findViewById(R.id.data_loader_fabp);

            stealthDetailTv.setText(getResources().getString(R.string.stealth_mode_detail_walkthon));

            stealthActionTv.setText(String.format(getString(R.string.stealth_action_text_format), inStealthMode ? "Off" : "On"));

            // Not cancelable, so back presses and outside taps do not close it. Only cancel, or
            // the result observers through dismissStealthDialog, can close it.
            dialogBuilder.setCancelable(false);

            final AlertDialog alertDialog = dialogBuilder.create();

            Window alertDialogWindow = alertDialog.getWindow();

            if (alertDialogWindow != null) {
                // A transparent window background leaves only the inflated layout's own background
                // visible.
                alertDialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            alertDialog.setView(stealthDialog);
            alertDialog.show();

            // this. is needed because the local View named stealthDialog shadows the field. The
            // field is what lets the result observers dismiss this dialog.
            this.stealthDialog = alertDialog;


            stealthActionTv.setOnClickListener(e -> {
                // When offline, a tap only shows a toast and the dialog stays open for another
                // try. When online, the action is made INVISIBLE so it takes no further taps, and
                // the flag blocks cancel until dismissStealthDialog resets it.
                if (AndroidUtils.isOnline(context)) {
                    isAlreadyToggling = true;
                    stealthActionTv.setVisibility(View.INVISIBLE);
                    dataLoaderFABP.setVisibility(View.VISIBLE);
                    dataLoaderFABP.showLoader();
                    if (myDetailsViewModel != null) {
                        myDetailsViewModel.handleStealthModeToggling(inStealthMode);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.no_internet_message), Toast.LENGTH_SHORT).show();
                }
            });

            cancelActionTv.setOnClickListener(e -> {
                // Ignored while a request is in flight. Otherwise it closes the dialog and puts
                // the switch back, e.g. the switch was off and tapped on, so cancel sets it to
                // false.
                if (!isAlreadyToggling) {
                    alertDialog.dismiss();
                    toggleStealthStatus(inStealthMode);
                }
            });

        }

    }

    private void dismissStealthDialog() {
        if (stealthDialog != null && stealthDialog.isShowing()) {
            stealthDialog.dismiss();
            // This is the only place isAlreadyToggling is reset, and only when the stored dialog
            // is still showing.
            isAlreadyToggling = false;
        }
    }

    /**
     * Not stored in the stealthDialog field despite the local name, so only its own action view
     * closes it.
     */
    private void showErrorDialog(@NonNull String errorMessage) {
        Context context = getContext();

        if (context != null) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            View stealthDialog = LayoutInflater.from(context).inflate(R.layout.layout_error_dialog, null);

            TextView dialogErrorMessageTV = stealthDialog.findViewById(R.id.dialog_message_tv);
            TextView dialogDismissActionTV = stealthDialog.findViewById(R.id.dialog_action_tv);

            dialogErrorMessageTV.setText(errorMessage);

            dialogBuilder.setCancelable(false);

            final AlertDialog alertDialog = dialogBuilder.create();

            Window alertDialogWindow = alertDialog.getWindow();

            if (alertDialogWindow != null) {
                alertDialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            dialogDismissActionTV.setOnClickListener(e -> alertDialog.dismiss());

            alertDialog.setView(stealthDialog);
            alertDialog.show();

        }

    }

}
