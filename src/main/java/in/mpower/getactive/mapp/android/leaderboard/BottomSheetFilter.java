/*
 * Shows a bottom sheet where the leaderboard user picks a scope (global or buddies), a period
 * (week, month or overall), a metric (points or steps) and extra filters taken from the user
 * profile. Each choice is written straight into LeaderboardActivity's static fields and reported
 * to the host activity through BottomSheetSelectedListener, which onAttach requires the host to
 * implement. setupDialog inflates the layout, and initializeView sets the radio states from those
 * static fields and wires the listeners. updateFilters marks each extra filter from the host's
 * current LBFilters. The three onSelect callbacks from LBFilterAdapter edit that same LBFilters
 * object and send it back to the host.
 */
package in.mpower.getactive.mapp.android.leaderboard;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import in.mpower.getactive.mapp.android.common.profile.LBAdditionalFilter;
import in.mpower.getactive.mapp.android.common.profile.LabelListData;
import in.mpower.getactive.mapp.android.common.profile.LeaderboardFilterType;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.leaderboard.data.LBFilters;
import in.mpower.getactive.mapp.android.leaderboard.filter.LBAdditionalFilterInterface;
import in.mpower.getactive.mapp.android.leaderboard.filter.LBFilterAdapter;

import java.util.List;

public class BottomSheetFilter extends BottomSheetDialogFragment implements LBAdditionalFilterInterface {
    /**
     * The host activity, cast in onAttach; every scope, period and filter change is forwarded
     * here.
     */
    private BottomSheetSelectedListener bottomSheetListener;
    RecyclerView filterRv;
    Button closeButton;
    /**
     * This list object is handed to the adapter, so the flags that updateFilters changes appear
     * once notifyDataSetChanged runs.
     */
    List<LBAdditionalFilter> filterList;
    /**
     * Holds the host's current LBFilters, or a fresh one when the host returns null. It is
     * reassigned on each updateFilters, and the onSelect methods mutate it in place and pass the
     * same object back.
     */
    private LBFilters filters;

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        GALogger.d("BottomSheetFilter", " cancelled");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        GALogger.d("BottomSheetFilter", " dismiss");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            bottomSheetListener = (BottomSheetSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement BottomSheetSelectedListener");
        }
    }


    /**
     * setupDialog is a restricted support-library API, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        //Here we link our custom view to the bottomSheetDialog
        View contentView = View.inflate(getContext(), R.layout.leaderboard_filter, null);
        dialog.setContentView(contentView);
        initializeView(contentView);

        // The dialog places the content's parent, the sheet container, inside a CoordinatorLayout,
        // so the parent's layout params carry the sheet's Behavior.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();

        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            BottomSheetBehavior mBottomSheetBehavior= (BottomSheetBehavior) behavior;
            // The measured height is only known after the first layout pass, so the peek height is
            // set then. Setting it to the full content height opens the sheet showing all of the
            // content; the listener removes itself so this runs once.
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int height = contentView.getMeasuredHeight();
                    mBottomSheetBehavior.setPeekHeight(height);
                }
            });
        }
    }

    /*
    initializing our views
    and assigning the click listeners
    on the sheet buttons
     */
    private void initializeView(View contentView) {
        final RadioGroup rgPeople = (RadioGroup) contentView.findViewById(R.id.rgPeople);
        final RadioGroup rgTime = (RadioGroup) contentView.findViewById(R.id.rgTime);
        final RadioGroup rgPoints = (RadioGroup) contentView.findViewById(R.id.rgPoints);

        final RadioButton rbGlobal = (RadioButton) contentView.findViewById(R.id.rbGlobal);
        final RadioButton rbFriends = (RadioButton) contentView.findViewById(R.id.rbFriends);

        final RadioButton rbWeek = (RadioButton) contentView.findViewById(R.id.rbWek);
        final RadioButton rbMonth = (RadioButton) contentView.findViewById(R.id.rbMonth);

        final RadioButton rbSteps = contentView.findViewById(R.id.rbSteps);
        final RadioButton rbPoints = contentView.findViewById(R.id.rbPoints);

        final RadioButton rbOverall = (RadioButton) contentView.findViewById(R.id.rbOverall);

        filterRv = (RecyclerView) contentView.findViewById(R.id.filter_rv);
        closeButton = (Button) contentView.findViewById(R.id.lb_close_btn);
        closeButton.setOnClickListener(view -> this.dismiss());
        filterRv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        filterList = ProfileDataManager.getInstance().getData(null).getFilterList();
        // Flags are computed before the adapter is created, so the first bind already shows the
        // current selections.
        updateFilters();

        LBFilterAdapter adapter = new LBFilterAdapter(getContext(), filterList, this);
        filterRv.setAdapter(adapter);
        // Radio buttons start from the activity's static state; any scope other than ACTIVITY
        // checks Friends.
        if (LeaderboardActivity.globalOrBuddy.equals(FilterTypeActivityOrBuddy.ACTIVITY)) {
            rbGlobal.setChecked(true);
            rbGlobal.setTextColor(getResources().getColor(R.color.common_blue));
        } else {
            rbFriends.setChecked(true);
            rbFriends.setTextColor(getResources().getColor(R.color.common_blue));
        }

        // Monthly and weekly are matched explicitly; any other period, including O, checks
        // Overall.
        if (LeaderboardActivity.filterTypeTime.equals(FilterTypeTime.M)) {
            rbMonth.setChecked(true);
            rbMonth.setTextColor(getResources().getColor(R.color.common_blue));
        } else if (LeaderboardActivity.filterTypeTime.equals(FilterTypeTime.W)) {
            rbWeek.setChecked(true);
            rbWeek.setTextColor(getResources().getColor(R.color.common_blue));
        } else {
            rbOverall.setChecked(true);
            rbOverall.setTextColor(getResources().getColor(R.color.common_blue));
        }

        if (LeaderboardActivity.isPoints) {
            rbPoints.setChecked(true);
            rbPoints.setTextColor(getResources().getColor(R.color.common_blue));
        } else {
            rbSteps.setChecked(true);
            rbSteps.setTextColor(getResources().getColor(R.color.common_blue));
        }

        // Scope is decided by label text: only a checked button reading "Global" (ignoring case),
        // which is ACTIVITY's name, selects ACTIVITY. Any other label, including a renamed global
        // button, selects BUDDY. The text colours, by contrast, follow view identity.
        rgPeople.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton checkedRadioButton = radioGroup.findViewById(i);
                if (checkedRadioButton.isChecked()) {
                    if (checkedRadioButton.getText().toString().equalsIgnoreCase(FilterTypeActivityOrBuddy.ACTIVITY.getName())) {
                        LeaderboardActivity.globalOrBuddy = FilterTypeActivityOrBuddy.ACTIVITY;
                        bottomSheetListener.selectedOptionListener("ACTIVITY");
                    } else {
                        LeaderboardActivity.globalOrBuddy = FilterTypeActivityOrBuddy.BUDDY;
                        bottomSheetListener.selectedOptionListener("BUDDY");
                    }
                    // Refreshes the extra filters so the list shows whatever LBFilters the host
                    // returns after the scope change.
                    reloadAdditionalTests();

                }
                if (checkedRadioButton == rbGlobal) {
                    rbGlobal.setTextColor(getResources().getColor(R.color.common_blue));
                    rbFriends.setTextColor(getResources().getColor(R.color.rb_unselected));
                } else {
                    rbFriends.setTextColor(getResources().getColor(R.color.common_blue));
                    rbGlobal.setTextColor(getResources().getColor(R.color.rb_unselected));
                }
            }
        });

        // The period is chosen by view identity, and the codes sent ("W", "M", "O") match the
        // FilterTypeTime constant names.
        rgTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton checkedRadioButton = radioGroup.findViewById(i);
                if (checkedRadioButton.isChecked()) {
                    checkedRadioButton.setTextColor(getResources().getColor(R.color.common_blue));
                    String selectedText = checkedRadioButton.getText().toString();
                    if (checkedRadioButton == rbWeek) {
                        LeaderboardActivity.filterTypeTime = FilterTypeTime.W;
                        bottomSheetListener.selectedOptionListener("W");
                    } else if (checkedRadioButton == rbMonth) {
                        LeaderboardActivity.filterTypeTime = FilterTypeTime.M;
                        bottomSheetListener.selectedOptionListener("M");
                    } else {
                        LeaderboardActivity.filterTypeTime = FilterTypeTime.O;
                        bottomSheetListener.selectedOptionListener("O");
                    }

                    reloadAdditionalTests();
                }
                if (checkedRadioButton == rbWeek) {
                    rbWeek.setTextColor(getResources().getColor(R.color.common_blue));
                    rbMonth.setTextColor(getResources().getColor(R.color.rb_unselected));
                    rbOverall.setTextColor(getResources().getColor(R.color.rb_unselected));
                } else if (checkedRadioButton == rbMonth) {
                    rbMonth.setTextColor(getResources().getColor(R.color.common_blue));
                    rbWeek.setTextColor(getResources().getColor(R.color.rb_unselected));
                    rbOverall.setTextColor(getResources().getColor(R.color.rb_unselected));
                } else {
                    rbOverall.setTextColor(getResources().getColor(R.color.common_blue));
                    rbMonth.setTextColor(getResources().getColor(R.color.rb_unselected));
                    rbWeek.setTextColor(getResources().getColor(R.color.rb_unselected));
                }
            }
        });


        rgPoints.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton checkedRadioButton = radioGroup.findViewById(i);
                if (checkedRadioButton.isChecked()) {

                }
                // The metric is stored only in LeaderboardActivity.isPoints. The host is then sent
                // the current period's constant name, for example "M", rather than a points or
                // steps code.
                if (checkedRadioButton == rbPoints) {
                    LeaderboardActivity.isPoints = true;
                    rbPoints.setTextColor(getResources().getColor(R.color.common_blue));
                    rbSteps.setTextColor(getResources().getColor(R.color.rb_unselected));
                } else {
                    LeaderboardActivity.isPoints = false;
                    rbSteps.setTextColor(getResources().getColor(R.color.common_blue));
                    rbPoints.setTextColor(getResources().getColor(R.color.rb_unselected));
                }
                reloadAdditionalTests();
                bottomSheetListener.selectedOptionListener(LeaderboardActivity.filterTypeTime.toString());
            }
        });
    }

    /**
     * Recomputes each extra filter's flags from the host's filters. AGE_RANGE and GENDER are
     * enabled when a value is set. LABEL and LABEL_CATEGORY are enabled when their code is among
     * the labels. Types not listed keep their flags.
     */
    void updateFilters() {
        filters = bottomSheetListener.getCurrentFilter();
        if (filters == null) {
            filters = new LBFilters();
        }
        for (LBAdditionalFilter filter : filterList) {
            switch (filter.getType()) {
                case AGE_RANGE:
                    filter.setEnabled(filters.getAge() != null);
                    break;
                case GENDER:
                    filter.setEnabled(filters.getGender() != null);
                    break;
                case LABEL:
                case LABEL_CATEGORY:
                    filter.setEnabled(filters.getLabels().contains(filter.getCode()));
                    break;
                // For a label list, each option is selected when its code is among the labels, and
                // an option whose code fails Assert.isValid acts as the blank choice. For example,
                // options [blank, "A", "B"] with labels ["B"] selects only B, and with labels []
                // selects only blank. If several codes fail the check, the last one wins.
                case LABEL_LIST:
                    boolean optionSelected = false;
                    LabelListData blankOption = null;
                    for (LabelListData listData : filter.getLabelListData()) {
                        listData.setSelected(filters.getLabels().contains(listData.getCode()));
                        optionSelected = optionSelected || filters.getLabels().contains(listData.getCode());
                        if (!Assert.isValid(listData.getCode())) {
                            blankOption = listData;
                        }
                    }
                    if (blankOption != null) {
                        blankOption.setSelected(!optionSelected);
                    }
                    break;
            }
        }
    }

    /**
     * Re-reads the host's filters and redraws the list; each radio listener calls it after a
     * change.
     */
    private void reloadAdditionalTests() {
        updateFilters();
        if (filterRv.getAdapter() != null) {
            filterRv.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Single-choice label list: every option code of this list is removed from the labels and
     * those options are deselected, then the chosen code is added unless it fails Assert.isValid.
     * For example, labels ["A", "X"] with options [blank, "A", "B"]: choosing "B" gives ["X",
     * "B"], and choosing blank gives ["X"].
     */
    @Override
    public void onSelect(String code, List<LabelListData> labelListData) {
        List<String> labelList = filters.getLabels();
        for (LabelListData data : labelListData) {
            if (labelList.contains(data.getCode())) {
                labelList.remove(data.getCode());
                data.setSelected(false);
            }
        }
        if (Assert.isValid(code)) {
            labelList.add(code);
        }
        bottomSheetListener.selectedFilterListener(filters);
    }

    @Override
    public void onSelect(String code, boolean selected) {
        List<String> labelList = filters.getLabels();
        if (selected && !labelList.contains(code)) {
            labelList.add(code);
        } else {
            labelList.remove(code);
        }
        bottomSheetListener.selectedFilterListener(filters);
    }

    @Override
    public void onSelect(String code, LeaderboardFilterType type, boolean selected) {
        switch (type) {
            case GENDER:
                filters.setGender(selected ? code : null);
                break;
            case AGE_RANGE:
                filters.setAge(selected ? code : null);
                break;
        }
        bottomSheetListener.selectedFilterListener(filters);
    }
}
