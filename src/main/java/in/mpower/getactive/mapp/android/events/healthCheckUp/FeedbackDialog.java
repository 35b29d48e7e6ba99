/*
 * Builds and runs a feedback dialog for a health checkup order, binding inflated views to a
 * FeedbackViewModel whose LiveData supplies the title, the questions, the rating style, the
 * reasons and the reaction items. Setup is chained: getInstance stores the inputs, initViews
 * inflates the layout, setupViewModel and observerViewModel start the view model and bind its
 * LiveData, and setUpDialog creates the AlertDialog around the inflated view. initViews must run
 * before the others because they use the views it finds. setUpDialog must run before the view
 * model asks for dismissal, because that handler dismisses the stored alertDialog.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.adapters.FeedbackReasonAdapter;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.ReasonItem;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.FeedbackReasonListener;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.FeedbackSubmitInterface;
import in.mpower.getactive.mapp.android.survey.ui.model.MCQAnswerType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class FeedbackDialog implements FeedbackReasonListener {


    private View view;
    private TextView feedbackTitleTextView;
    private TextView reasonQuestionTextView;
    private RatingBar ratingBar;
    private TextView ratingQuestionTextView;
    private EditText comment;
    private LinearLayout reactionContainer;
    /**
     * Holds at most the one reaction image currently shown as selected, so the next selection can
     * reset it.
     */
    private List<ImageView> imageViews = new ArrayList<>();
    private FeedbackReasonAdapter feedbackReasonAdapter;

    private FeedbackViewModel feedbackViewModel;
    private String checkupEventId;
    private Long orderId;
    private AlertDialog alertDialog;
    private Context context;
    private Button submitButton;
    private FloatingActionButtonWithProgressBar floatingActionButtonWithProgressBar;

    private LinearLayout firstItemContainer;
    private LinearLayout secondItemContainer;
    private LinearLayout thirdItemContainer;
    private LinearLayout forthItemContainer;
    private LinearLayout fifthItemContainer;
    private LifecycleOwner owner;
    /**
     * The reaction last tapped; it stays null until the first tap.
     */
    private FeedbackViewModel.FeedbackType reactionSelected;

    public static FeedbackDialog getInstance(Long orderId, Context context, LifecycleOwner owner, FeedbackViewModel feedbackViewModel, String checkupEventId, FeedbackSubmitInterface feedbackSubmitInterface) {
        FeedbackDialog feedbackDialog = new FeedbackDialog();
        feedbackDialog.orderId = orderId;
        // The context must be an Activity, because showFloatingLoader casts it to reach the
        // window.
        feedbackDialog.context = context;
        feedbackDialog.owner = owner;
        feedbackDialog.feedbackViewModel = feedbackViewModel;
        // The submit callback is handed to the view model; the dialog keeps no reference to it.
        feedbackDialog.feedbackViewModel.setFeedbackSubmitInterface(feedbackSubmitInterface);
        feedbackDialog.checkupEventId = checkupEventId;
        return feedbackDialog;
    }

    public FeedbackDialog initViews() {
        // Inflated with no parent; setUpDialog later sets this view as the dialog content.
        view = View.inflate(context, R.layout.health_checkup_feedback_layout, null);
        feedbackTitleTextView = view.findViewById(R.id.feedback_title);
        reasonQuestionTextView = view.findViewById(R.id.reason_question);
        ratingBar = view.findViewById(R.id.rating_container);
        ratingQuestionTextView = view.findViewById(R.id.rate_our_service_tv);
        comment = view.findViewById(R.id.comment_et);
        reactionContainer = view.findViewById(R.id.reaction_container);
        // The five reaction slots use ids from the survey module's resources, and each slot holds
        // an image_iv and a text_tv child.
        firstItemContainer = view.findViewById(in.mpower.getactive.mapp.android.survey.R.id.first_item_container);
        secondItemContainer = view.findViewById(in.mpower.getactive.mapp.android.survey.R.id.second_item_container);
        thirdItemContainer = view.findViewById(in.mpower.getactive.mapp.android.survey.R.id.third_item_container);
        forthItemContainer = view.findViewById(in.mpower.getactive.mapp.android.survey.R.id.forth_item_container);
        fifthItemContainer = view.findViewById(in.mpower.getactive.mapp.android.survey.R.id.fifth_item_container);
        floatingActionButtonWithProgressBar = view.findViewById(R.id.data_loader_fabp);
        submitButton = view.findViewById(R.id.feedback_submit_button);
        // Attaches an adapter with an empty reason list, so the list exists before any reasons
        // arrive.
        initReasonRecyclerView(view);
        return this;
    }

    public FeedbackDialog setupViewModel() {
        feedbackViewModel.startObservingFeedbackFields();
        return this;
    }

    private void showFloatingLoader(Boolean showLoader) {
        // While loading, the activity window is made untouchable so no input reaches it; hiding
        // the loader clears the flag again.
        if (showLoader) {
            floatingActionButtonWithProgressBar.showLoader();
            ((Activity) context).getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        floatingActionButtonWithProgressBar.setVisibility(showLoader ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the submit button's space in the layout.
        submitButton.setVisibility(showLoader ? View.INVISIBLE : View.VISIBLE);
    }

    public FeedbackDialog observerViewModel() {
        FeedbackDialog dialog = this;
        feedbackViewModel.getFeedbackTitleMutableLiveData().observe(owner, title -> feedbackTitleTextView.setText(title));
        feedbackViewModel.getRatingQuestionMutableLiveData().observe(owner, rating -> ratingQuestionTextView.setText(rating));
        // The rating type decides whether star or reaction input is shown and which extra view
        // model stream is started.
        feedbackViewModel.getRatingTypeMutableLiveData().observe(owner, ratingType -> initRatingType(ratingType));
        feedbackViewModel.getCommentHintMutableLiveData().observe(owner, commentHint -> comment.setHint(commentHint));
        feedbackViewModel.getReasonQuestionMutableLiveData().observe(owner, reasonQuestion -> {
            // A null or blank question hides the question text entirely.
            if (reasonQuestion != null && reasonQuestion.trim().length() > 0) {
                reasonQuestionTextView.setVisibility(View.VISIBLE);
                reasonQuestionTextView.setText(reasonQuestion);
            } else {
                reasonQuestionTextView.setVisibility(View.GONE);
            }

        });
        feedbackViewModel.getStarRatingNumberMutableLiveData().observe(owner, starRatingNumber -> {
            if (starRatingNumber != null) {
                // The star count comes from the view model, and a step size of 1 limits ratings to
                // whole stars before the change listener is attached.
                ratingBar.setNumStars(starRatingNumber);
                ratingBar.setStepSize(1);
                setStarRatingListener();
            }
        });
        feedbackViewModel.getShowLoaderMutableLiveData().observe(owner, showLoader -> {
            if (showLoader != null) {
                showFloatingLoader(showLoader);
            }
        });
        feedbackViewModel.getReasonsMutableLiveData().observe(owner, list -> {
            // initViews has already created an adapter; this only guards against a null one.
            if (feedbackReasonAdapter == null) {
                feedbackReasonAdapter = new FeedbackReasonAdapter(this, context);
            }
            if (list != null) {
                // Sorts in place with the longest reason text first, so reasons of length 10 and 4
                // are shown as 10 then 4. This reorders the very list the LiveData holds.
                Collections.sort(list, (it1, it2) -> (-1) * Integer.compare(it1.getReason().length(), it2.getReason().length()));
                feedbackReasonAdapter.setReasonList(list);
                feedbackReasonAdapter.notifyDataSetChanged();
                // An empty list hides the reason question even if the question observer has shown
                // it.
                if (list.size() == 0) {
                    reasonQuestionTextView.setVisibility(View.GONE);
                }
            }
        });
        feedbackViewModel.getFirstItemLiveData().observe(dialog.owner, firstItem -> {
            // A slot becomes visible only for a non-null item. It starts with the deselected
            // image, and a click marks it as selected.
            if (firstItem != null) {
                firstItemContainer.setVisibility(View.VISIBLE);
                ImageView imageView = firstItemContainer.findViewById(in.mpower.getactive.mapp.android.survey.R.id.image_iv);
                imageView.setImageResource(getDrawable(firstItem, false));
                TextView textView = firstItemContainer.findViewById(in.mpower.getactive.mapp.android.survey.R.id.text_tv);
                textView.setText(firstItem.getString());
                firstItemContainer.setOnClickListener(view -> dialog.itemSelected(firstItem, imageView));
            }
        });
        feedbackViewModel.getSecondItemLiveData().observe(dialog.owner, secondItem -> {
            if (secondItem != null) {
                secondItemContainer.setVisibility(View.VISIBLE);
                ImageView imageView = secondItemContainer.findViewById(in.mpower.getactive.mapp.android.survey.R.id.image_iv);
                imageView.setImageResource(getDrawable(secondItem, false));
                TextView textView = secondItemContainer.findViewById(in.mpower.getactive.mapp.android.survey.R.id.text_tv);
                textView.setText(secondItem.getString());
                secondItemContainer.setOnClickListener(view -> dialog.itemSelected(secondItem, imageView));
            }
        });
        feedbackViewModel.getThirdItemLiveData().observe(dialog.owner, thirdItem -> {
            if (thirdItem != null) {
                thirdItemContainer = view.findViewById(in.mpower.getactive.mapp.android.survey.R.id.third_item_container);
                thirdItemContainer.setVisibility(View.VISIBLE);
                ImageView imageView = thirdItemContainer.findViewById(in.mpower.getactive.mapp.android.survey.R.id.image_iv);
                imageView.setImageResource(getDrawable(thirdItem, false));
                TextView textView = thirdItemContainer.findViewById(in.mpower.getactive.mapp.android.survey.R.id.text_tv);
                textView.setText(thirdItem.getString());
                thirdItemContainer.setOnClickListener(view -> dialog.itemSelected(thirdItem, imageView));
            }
        });
        feedbackViewModel.getForthItemLiveData().observe(dialog.owner, forthItem -> {
            if (forthItem != null) {
                LinearLayout forthItemContainer = dialog.forthItemContainer;
                forthItemContainer.setVisibility(View.VISIBLE);
                ImageView imageView = forthItemContainer.findViewById(in.mpower.getactive.mapp.android.survey.R.id.image_iv);
                imageView.setImageResource(getDrawable(forthItem, false));
                TextView textView = forthItemContainer.findViewById(in.mpower.getactive.mapp.android.survey.R.id.text_tv);
                textView.setText(forthItem.getString());
                forthItemContainer.setOnClickListener(view -> dialog.itemSelected(forthItem, imageView));
            }
        });
        feedbackViewModel.getFifthItemLiveData().observe(dialog.owner, fifthItem -> {
            if (fifthItem != null) {
                LinearLayout fifthItemContainer = dialog.fifthItemContainer;
                fifthItemContainer.setVisibility(View.VISIBLE);
                ImageView imageView = fifthItemContainer.findViewById(in.mpower.getactive.mapp.android.survey.R.id.image_iv);
                imageView.setImageResource(getDrawable(fifthItem, false));
                TextView textView = fifthItemContainer.findViewById(in.mpower.getactive.mapp.android.survey.R.id.text_tv);
                textView.setText(fifthItem.getString());
                fifthItemContainer.setOnClickListener(view -> dialog.itemSelected(fifthItem, imageView));
            }
        });
        feedbackViewModel.getFeedbackDismissDialogMutableLiveData().observe(owner, dismissDialog -> {
            // Only a true value dismisses. alertDialog is set by setUpDialog, so that must already
            // have run.
            if (dismissDialog != null && dismissDialog) {
                alertDialog.dismiss();
            }
        });
        return this;
    }

    private void pressSubmitButton() {
        // The comment EditText is handed over as a view, together with the checkup event id and
        // the order id.
        feedbackViewModel.submitButtonPressed(context, comment, checkupEventId, orderId);
    }

    public AlertDialog setUpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        // requireNonNull throws if the dialog has no window; the transparent background leaves
        // only the inflated layout drawn.
        Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        FeedbackDialog dialog = this;
        // The close button dismisses without submitting, while submit goes through the view model.
        view.findViewById(R.id.close_cross_button).setOnClickListener(view -> dialog.alertDialog.dismiss());
        submitButton.setOnClickListener(view -> dialog.pressSubmitButton());
        return alertDialog;
    }

    private void initRatingType(MCQAnswerType ratingType) {
        // STAR starts the star-count stream and shows the bar, and REACTION starts the reaction
        // stream and shows the slots; null or any other type changes nothing.
        if (ratingType != null && ratingType.equals(MCQAnswerType.STAR)) {
            feedbackViewModel.startObservingStarRatingNumber();
            ratingBar.setVisibility(View.VISIBLE);
            reactionContainer.setVisibility(View.GONE);
        } else if (ratingType != null && ratingType.equals(MCQAnswerType.REACTION)) {
            feedbackViewModel.startObservingReaction();
            ratingBar.setVisibility(View.GONE);
            reactionContainer.setVisibility(View.VISIBLE);
        }
    }

    private void setStarRatingListener() {
        FeedbackDialog dialog = this;
        // fromUser is not checked, so programmatic changes also reach the view model; floor turns
        // a rating of 3.0 into 3.
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> dialog.feedbackViewModel.setRating((int) Math.floor(rating)));
    }

    private void initReasonRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.feedback_mcq_rv);
        FlexboxLayoutManager manager = new FlexboxLayoutManager(context);
        // Flexbox lays the reason items out in wrapping rows from the start edge, each stretched
        // to its row's height.
        manager.setAlignItems(AlignItems.STRETCH);
        manager.setJustifyContent(JustifyContent.FLEX_START);
        recyclerView.setLayoutManager(manager);
        feedbackReasonAdapter = new FeedbackReasonAdapter(this, context);
        List<ReasonItem> list = new ArrayList<>();
        feedbackReasonAdapter.setReasonList(list);
        recyclerView.setAdapter(feedbackReasonAdapter);
    }

    private int getDrawable(FeedbackViewModel.FeedbackType feedbackType, Boolean active) {
        // Maps a reaction to its selected or deselected drawable. Any type not listed returns 0,
        // and a null type throws on the switch.
        switch (feedbackType) {
            case SAD:
                return active ? in.mpower.getactive.mapp.android.survey.R.drawable.sad_selected : in.mpower.getactive.mapp.android.survey.R.drawable.sad_deselected;
            case OKAY:
                return active ? in.mpower.getactive.mapp.android.survey.R.drawable.okay_selected : in.mpower.getactive.mapp.android.survey.R.drawable.okay_deselected;
            case GOOD:
                return active ? in.mpower.getactive.mapp.android.survey.R.drawable.good_selected : in.mpower.getactive.mapp.android.survey.R.drawable.good_deselected;
            case HAPPY:
                return active ? in.mpower.getactive.mapp.android.survey.R.drawable.happy_selected : in.mpower.getactive.mapp.android.survey.R.drawable.happy_deselected;
        }
        return 0;
    }

    private void itemSelected(FeedbackViewModel.FeedbackType feedBackType, ImageView imageView) {
        // Resets the previous pick using the old reactionSelected. On the first tap the list is
        // empty, so the null value is never used. Tapping OKAY and then HAPPY turns the OKAY image
        // back to okay_deselected and shows happy_selected.
        for (ImageView iv : imageViews) {
            iv.setImageResource(getDrawable(reactionSelected, false));
        }
        imageViews.clear();
        imageViews.add(imageView);
        reactionSelected = feedBackType;
        imageView.setImageResource(getDrawable(feedBackType, true));
    }

    @Override
    public void didReasonPressed(ReasonItem reasonItem) {
        feedbackViewModel.updateSelectedReasons(reasonItem);
        // For SINGLE-answer questions the adapter keeps only the pressed reason selected; other
        // answer types skip this step.
        if (feedbackViewModel.getReasonAnswerType().equals(MCQAnswerType.SINGLE)) {
            feedbackReasonAdapter.selectOnly(reasonItem);
        }
    }
}
