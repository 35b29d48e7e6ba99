/*
 * Shows one feedback question as a bottom sheet and submits the answer through
 * FeedbackPopupViewModel. The payload JSON from the arguments is parsed to find
 * FollowUpEventDetails, by refId lookup or from embedded eventDetails, and handed to the view
 * model with the check-in id; missing or expired details dismiss the sheet. The view model then
 * drives the screen through LiveData: question, points, up to five option slots, star rating, text
 * box, loader, and error or success panels. Cancels and dismissals go to a PopupStateListener, and
 * views must be bound before the view model so the observers find them.
 */
package in.mpower.getactive.mapp.android.survey.ui.popUpQuestions;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.followUpEvent.FollowUpEventDetails;
import in.mpower.getactive.mapp.android.common.more.PopupStateListener;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.survey.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedbackPopupBottomSheet extends BottomSheetDialogFragment {

    /**
     * Parent of the option slots; disabled while a submit is pending and re-enabled by tryAgain.
     */
    LinearLayout itemsContainer;
    LinearLayout firstItemContainer;
    LinearLayout secondItemContainer;
    LinearLayout thirdItemContainer;
    LinearLayout forthItemContainer;
    LinearLayout fifthItemContainer;
    ConstraintLayout errorContainer;
    ConstraintLayout successContainer;
    EditText editText;
    TextView submitButton;
    FloatingActionButtonWithProgressBar progressBar;
    TextView questionTv;
    TextView pointsTv;
    RatingBar starRating;
    /**
     * Holds at most one image, that of the selected option, so the next tap can revert it.
     */
    List<ImageView> imageViews = new ArrayList<>();
    FeedbackPopupViewModel viewModel;
    /**
     * Null until an option is tapped; set together with imageViews in itemSelected.
     */
    FeedbackPopupViewModel.FeedbackType itemSelected;
    /**
     * Set only by getInstance, so both it and stateListener are null when the framework recreates
     * the fragment through its no-argument constructor.
     */
    private Context context;
    PopupStateListener stateListener;

    /**
     * Stores the listener in a field rather than in arguments; after recreation the callers fall
     * back to the host activity.
     */
    public static FeedbackPopupBottomSheet getInstance(Context context, PopupStateListener stateListener) {
        FeedbackPopupBottomSheet feedbackPopupBottomSheet = new FeedbackPopupBottomSheet();
        feedbackPopupBottomSheet.context = context;
        feedbackPopupBottomSheet.stateListener = stateListener;
        return feedbackPopupBottomSheet;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initialiseView runs first because the observers registered in initialiseViewModel write
        // to these views.
        View view = inflater.inflate(R.layout.feedback_with_image_layout, container, false);
        initialiseView(view);
        initialiseViewModel();
        return view;
    }

    /**
     * Falls back to the host activity when the listener was lost, so a FeedbackPopupActivity host
     * still finishes on back or an outside tap.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (stateListener == null && getActivity() instanceof PopupStateListener) {
            stateListener = (PopupStateListener) getActivity();
        }
        if (stateListener != null) {
            stateListener.onCancel();
        }
        super.onCancel(dialog);
    }

    void initialiseView(View view) {
        questionTv = view.findViewById(R.id.question_tv);
        pointsTv = view.findViewById(R.id.point_tv);
        itemsContainer = view.findViewById(R.id.items_container);
        starRating = view.findViewById(R.id.rbAns);
        firstItemContainer = view.findViewById(R.id.first_item_container);
        secondItemContainer = view.findViewById(R.id.second_item_container);
        thirdItemContainer = view.findViewById(R.id.third_item_container);
        forthItemContainer = view.findViewById(R.id.forth_item_container);
        fifthItemContainer = view.findViewById(R.id.fifth_item_container);
        progressBar = view.findViewById(R.id.data_loader_fabp);
        editText = view.findViewById(R.id.feedback_tv);
        submitButton = view.findViewById(R.id.submit_button);
        // Clicks on submit, try again and dismiss are wired here; the error and success panels
        // hold their own buttons.
        submitButton.setOnClickListener(view1 -> didPressSubmit());
        errorContainer = view.findViewById(R.id.error_container);
        successContainer = view.findViewById(R.id.success_container);
        View button = errorContainer.findViewById(R.id.try_again_btn);
        button.setOnClickListener(view1 -> tryAgain());
        View button2 = successContainer.findViewById(R.id.dismiss_btn);
        button2.setOnClickListener(view1 -> dismissBottomSheet());
    }

    /**
     * Undoes the locks set by didPressSubmit and hides the error panel; it does not resend, so the
     * user presses submit again.
     */
    void tryAgain() {
        errorContainer.setVisibility(View.GONE);
        setCancelable(true);
        editText.setEnabled(true);
        itemsContainer.setEnabled(true);
    }

    void initialiseViewModel() {
        // Scoped to this fragment, so the view model and its LiveData survive a configuration
        // change.
        viewModel = ViewModelProviders.of(this).get(FeedbackPopupViewModel.class);
        // Runs before the observers are added; LiveData still hands its latest value to an
        // observer once the owner is active, so values set in setDetails reach the views.
        handleIntentData();

        viewModel.getQuestionStringLiveData().observe(this, s -> {
            if (s != null) {
                questionTv.setText(s);
            }
        });

        viewModel.getPointsLiveData().observe(this, integer -> {
            if (integer != null) {
                pointsTv.setVisibility(View.VISIBLE);
                // For example a value of 10 shows as "10 Points".
                pointsTv.setText(String.format("%s Points", integer));
            }
        });

        viewModel.getIsEditTextAvailable().observe(this, aBoolean -> {
            if (aBoolean != null) {
                editText.setVisibility(aBoolean ? View.VISIBLE : View.GONE);
            }
        });

        viewModel.getShowStarRatingLiveData().observe(this, aBoolean -> {
            if (aBoolean != null) {
                starRating.setVisibility(aBoolean ? View.VISIBLE : View.GONE);
            }
        });

        // A non-null type shows the slot with its deselected image and label, and a tap selects
        // it; null leaves the slot as it is. The other four slots follow the same steps.
        viewModel.getFirstItemLiveData().observe(this, feedbackType -> {
            if (feedbackType != null) {
                firstItemContainer.setVisibility(View.VISIBLE);
                ImageView imageView = firstItemContainer.findViewById(R.id.image_iv);
                imageView.setImageResource(getDrawable(feedbackType, false));
                TextView textView = firstItemContainer.findViewById(R.id.text_tv);
                textView.setText(feedbackType.getString());
                firstItemContainer.setOnClickListener(view -> itemSelected(feedbackType, imageView));
            }
        });

        viewModel.getSecondItemLiveData().observe(this, feedbackType -> {
            if (feedbackType != null) {
                secondItemContainer.setVisibility(View.VISIBLE);
                ImageView imageView = secondItemContainer.findViewById(R.id.image_iv);
                imageView.setImageResource(getDrawable(feedbackType, false));
                TextView textView = secondItemContainer.findViewById(R.id.text_tv);
                textView.setText(feedbackType.getString());
                secondItemContainer.setOnClickListener(view -> itemSelected(feedbackType, imageView));
            }
        });

        viewModel.getThirdItemLiveData().observe(this, feedbackType -> {
            if (feedbackType != null) {
                thirdItemContainer.setVisibility(View.VISIBLE);
                ImageView imageView = thirdItemContainer.findViewById(R.id.image_iv);
                imageView.setImageResource(getDrawable(feedbackType, false));
                TextView textView = thirdItemContainer.findViewById(R.id.text_tv);
                textView.setText(feedbackType.getString());
                thirdItemContainer.setOnClickListener(view -> itemSelected(feedbackType, imageView));
            }
        });

        viewModel.getForthItemLiveData().observe(this, feedbackType -> {
            if (feedbackType != null) {
                forthItemContainer.setVisibility(View.VISIBLE);
                ImageView imageView = forthItemContainer.findViewById(R.id.image_iv);
                imageView.setImageResource(getDrawable(feedbackType, false));
                TextView textView = forthItemContainer.findViewById(R.id.text_tv);
                textView.setText(feedbackType.getString());
                forthItemContainer.setOnClickListener(view -> itemSelected(feedbackType, imageView));
            }
        });

        viewModel.getFifthItemLiveData().observe(this, feedbackType -> {
            if (feedbackType != null) {
                fifthItemContainer.setVisibility(View.VISIBLE);
                ImageView imageView = fifthItemContainer.findViewById(R.id.image_iv);
                imageView.setImageResource(getDrawable(feedbackType, false));
                TextView textView = fifthItemContainer.findViewById(R.id.text_tv);
                textView.setText(feedbackType.getString());
                fifthItemContainer.setOnClickListener(view -> itemSelected(feedbackType, imageView));
            }
        });

        viewModel.getResetUIMutableLiveData().observe(this, aBoolean -> {
            // Only true resets; it hides the five slots, the text box and points but leaves the
            // question and star rating.
            if (aBoolean != null && aBoolean) {
                resetUI();
            }

        });

        viewModel.getShowErrorMessageLiveData().observe(this, s -> {
            if (s != null) {
                TextView errorTv = errorContainer.findViewById(R.id.error_message_tv);
                errorTv.setText(s);
                // The panel stays until tryAgain hides it.
                errorContainer.setVisibility(View.VISIBLE);
            }
        });

        viewModel.getShowSuccessMessageLiveData().observe(this, s -> {
            if (s != null) {
                TextView successTv = successContainer.findViewById(R.id.success_message_tv);
                successTv.setText(s);
                // Its dismiss button closes the sheet through dismissBottomSheet.
                successContainer.setVisibility(View.VISIBLE);
            }
        });

        viewModel.getShowLoaderLiveData().observe(this, aBoolean -> {
            if (aBoolean != null) {
                progressBar.setVisibility(aBoolean ? View.VISIBLE : View.GONE);
                // INVISIBLE rather than GONE keeps the button's space in the layout while the
                // loader shows.
                submitButton.setVisibility(aBoolean ? View.INVISIBLE : View.VISIBLE);
                if (aBoolean) {
                    progressBar.showLoader();
                } else progressBar.hideLoader();
            }
        });

    }


    private void resetUI() {
        firstItemContainer.setVisibility(View.GONE);
        secondItemContainer.setVisibility(View.GONE);
        thirdItemContainer.setVisibility(View.GONE);
        forthItemContainer.setVisibility(View.GONE);
        fifthItemContainer.setVisibility(View.GONE);
        editText.setVisibility(View.GONE);
        pointsTv.setVisibility(View.GONE);
    }

    @DrawableRes
    private int getDrawable(FeedbackPopupViewModel.FeedbackType feedbackType, Boolean isSelected) {
        switch (feedbackType) {
            case GOOD:
                return isSelected ? R.drawable.good_selected : R.drawable.good_deselected;
            case HAPPY:
                return isSelected ? R.drawable.happy_selected : R.drawable.happy_deselected;
            case OKAY:
                return isSelected ? R.drawable.okay_selected : R.drawable.okay_deselected;
            case SAD:
                return isSelected ? R.drawable.sad_selected : R.drawable.sad_deselected;
        }
        return 0;
    }

    void didPressSubmit() {
        // The cast drops the fraction, so a rating of 3.5 is sent as 3.
        int rating = (int) starRating.getRating();
        // Needs an option or at least one star; with neither, the phone vibrates for 100 ms and
        // nothing is sent.
        if (itemSelected == null && rating<=0) {
            Vibrator vibrator = (Vibrator) starRating.getContext().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.vibrate(100);
            return;
        }
        // Locks cancelling and input while the request runs; tryAgain undoes this after an error.
        setCancelable(false);
        editText.setEnabled(false);
        itemsContainer.setEnabled(false);
        // Either the option or the rating may be empty: itemSelected may be null and rating may be
        // 0. The text is passed only when Assert.isValid accepts it, otherwise null.
        viewModel.didPressSubmit(itemSelected,
                Assert.isValid(editText.getText().toString()) ? editText.getText().toString() : null, rating);
    }

    void itemSelected(FeedbackPopupViewModel.FeedbackType feedbackType, ImageView imageView) {
        // Reverts the old image using the old itemSelected, so the field must be updated after
        // this loop. Example: with OKAY chosen, tapping SAD resets OKAY to okay_deselected, then
        // shows sad_selected.
        for (ImageView view : imageViews) {
            view.setImageResource(getDrawable(itemSelected, false));
        }
        imageViews.clear();
        imageViews.add(imageView);
        itemSelected = feedbackType;
        imageView.setImageResource(getDrawable(feedbackType, true));
    }


    private void handleIntentData() {
        // Without arguments nothing is set on the view model, so no question or options appear.
        Bundle arguments = getArguments();
        if (arguments != null) {
            String dataString = arguments.getString("FEEDBACK_NOTIF");
            Gson gson = new Gson();
            // Gson reads a JSON object as a map and a null string as null, so a missing payload
            // gives null data.
            Map<String, Object> data = (Map<String, Object>) gson.fromJson(dataString, Object.class);
            String eventId = getEventId(data);
            String eventDetailString = getEventDetails(data);
            FollowUpEventDetails details = null;
            // A refId takes precedence; embedded eventDetails are used only when refId is absent.
            if (eventId != null) {
                details = FollowUpEventDetails.get(eventId);
            } else if (eventDetailString != null) {
                details = (new Gson()).fromJson(eventDetailString, FollowUpEventDetails.class);
            }
            // Missing or expired details close the sheet before setDetails, so nothing is shown or
            // submitted.
            if (details == null || details.isExpired()) {
                dismissBottomSheet();
                return;
            }
            viewModel.setDetails(details,  getCheckInId(data));
        }
    }

    /**
     * Expects refId to be a JSON string when present; null data closes the sheet here and yields
     * null.
     */
    String getEventId(Map<String, Object> data) {
        if (data == null) {
            dismissBottomSheet();
            return null;
        } else {
            return (String) data.get("refId");
        }

    }

    /**
     * Notifies the listener, falling back to the host activity, before dismissing, so a
     * FeedbackPopupActivity host finishes too.
     */
    void dismissBottomSheet() {
        if (stateListener == null && getActivity() instanceof PopupStateListener) {
            stateListener = (PopupStateListener) getActivity();
        }
        if (stateListener != null) {
            stateListener.onCancel();
        }
        dismiss();
    }

    /**
     * Nested JSON was parsed as maps, so eventDetails is written back to JSON for a second parse
     * into FollowUpEventDetails. When the key is absent, Gson writes the text null, which parses
     * back to null details and closes the sheet.
     */
    String getEventDetails(Map<String, Object> data) {
        if (data == null) {
            return null;
        }
        Object object = data.get("eventDetails");
        Gson gson = new Gson();
        return gson.toJson(object, Object.class);
    }

    /**
     * Called only once details were found, which needs non-null data; an absent checkInId gives
     * null.
     */
    String getCheckInId(Map<String, Object> data) {
       return (String) data.get("checkInId");
    }
}
