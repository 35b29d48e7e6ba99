/*
 * Shows the reward screens' dialogs. showChallengeInfoDialog builds a rules dialog from a
 * StampChallengeEventInfo, sized to 80% by 70% of the screen and closed only from its close icon.
 * The three reward dialogs (times up, missed, target achieved) each pack an image, a title, a
 * message and an action text into DialogResources and pass a type string to
 * showGenericRewardDialog. Two static fields, shared by every call, hold that type and the dialog
 * currently shown. As a result, a repeat of the shown type is ignored, another type replaces the
 * shown dialog, and both fields are cleared when that dialog's view leaves its window.
 */
package in.mpower.getactive.mapp.android.rewards;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.FormatterUtil;

public class RewardDialogHelper {

    /**
     * Immutable bundle of what one generic dialog shows, plus the context used to inflate and
     * build it.
     */
    private static class DialogResources {

        private int dialogImageResourceId;

        private String dialogMessageTitleText;

        private String dialogMessageText;

        private String dialogActionText;

        private Context context;

        public DialogResources(int dialogImageResourceId, String dialogMessageTitleText, String dialogMessageText,
                               String dialogActionText, Context context) {
            this.dialogImageResourceId = dialogImageResourceId;
            this.dialogMessageTitleText = dialogMessageTitleText;
            this.dialogMessageText = dialogMessageText;
            this.dialogActionText = dialogActionText;
            this.context = context;
        }

        public int getDialogImageResourceId() {
            return dialogImageResourceId;
        }

        public String getDialogMessageTitleText() {
            return dialogMessageTitleText;
        }

        public String getDialogMessageText() {
            return dialogMessageText;
        }

        public String getDialogActionText() {
            return dialogActionText;
        }

        public Context getContext() {
            return context;
        }
    }

    //Type of the dialog currently shown, so the same dialog is not shown twice
    private static String currentDialogType = "";

    /**
     * The generic dialog shown last, kept so that a request of a different type can dismiss it; it
     * is set to null when that dialog's view detaches.
     */
    private static AlertDialog currentlyDisplayedDialog;

    /* Show challenge info with rules
     */
    @SuppressLint("InflateParams")
    public static void showChallengeInfoDialog(@NonNull Context context, @NonNull StampChallengeEventInfo challengeInfo) {
        // Fills the three value fields, then adds one row for each entry of the rules string
        // array, and only after that builds the dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        @SuppressLint("InflateParams") View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_challenge_rules_dialog, null);

        ((TextView) dialogView.findViewById(R.id.daily_target_value_tv)).setText(String.valueOf(challengeInfo.getDailyTarget()));
        ((TextView) dialogView.findViewById(R.id.duration_value_tv)).setText(String.valueOf(challengeInfo.getDuration()));
        ((TextView) dialogView.findViewById(R.id.total_points_value_tv)).setText(String.valueOf(challengeInfo.getTotalPoints()));

        LinearLayout rewardChallengeRulesContainerLL = dialogView.findViewById(R.id.challenge_rules_container_ll);
        // Each entry is a format string whose arguments depend on its index: 0 gets the daily
        // target, 1 the tile count, 2 the duration and total points, and 3 the penalty points. An
        // entry past index 3 gets an empty row, and reordering the array would feed the wrong
        // values.
        String[] challengeRulesText = context.getResources().getStringArray(R.array.challenge_rules_text_format);
        for (int index = 0; index < challengeRulesText.length; index++) {
            // The row is inflated with the container as parent but not attached, so it gets the
            // container's layout params; addView below attaches it.
            View rowView = LayoutInflater.from(context).inflate(R.layout.layout_challenge_rules_row, rewardChallengeRulesContainerLL, false);
            TextView rowTextTV = rowView.findViewById(R.id.challenge_text_tv);

            String text = "";
            switch (index) {
                case 0:
                    text = String.format(challengeRulesText[index], FormatterUtil.formatNumber(challengeInfo.getDailyTarget()));
                    break;

                case 1:
                    text = String.format(challengeRulesText[index], challengeInfo.getTileCount());
                    break;


                case 2:
                    text = String.format(challengeRulesText[index], challengeInfo.getDuration(), challengeInfo.getTotalPoints());
                    break;


                case 3:
                    text = String.format(challengeRulesText[index], challengeInfo.getPenaltyPoints());
                    break;
            }
            rowTextTV.setText(text);

            rewardChallengeRulesContainerLL.addView(rowView);
        }


        dialogBuilder.setView(dialogView);

        //We want user to close the dialog with close button
        dialogBuilder.setCancelable(false);

        AlertDialog challengeInfoDialog = dialogBuilder.create();
        Window window = challengeInfoDialog.getWindow();
        // Shown first: showing sets the view's and the window's sizes, which the sizes below replace.
        challengeInfoDialog.show();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            float screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            // Worked example: a 1080x1920 screen gives a dialog of 864x1344 pixels, and the casts
            // drop any fraction.
            int adjustedDialogWidth = (int) (screenWidth * 0.80f);
            int adjustedDialogHeight = (int) (screenHeight * 0.70f);
            window.setLayout(adjustedDialogWidth, adjustedDialogHeight);
        }

        View closeDialogIV = dialogView.findViewById(R.id.close_iv);
        closeDialogIV.setOnClickListener(v -> challengeInfoDialog.dismiss());
    }

    /*
     * Show times up for today's reward dialog
     */
    public static void showTimesUpDialog(@NonNull Context context) {
        // The type string passed on is the key that blocks a second times-up dialog while one is
        // already showing.
        DialogResources dialogResources = new DialogResources(R.drawable.ic_times_up,
                context.getString(R.string.times_up_title),
                context.getString(R.string.times_up_message_text),
                context.getString(R.string.dismiss),
                context);

        showGenericRewardDialog(dialogResources, "TIMES_UP");
    }

    /*
     * Show reward missed dialog
     */
    public static void showRewardMissedDialog(@NonNull Context context) {
        DialogResources dialogResources = new DialogResources(R.drawable.ic_missed,
                context.getString(R.string.achievement_missed_title),
                context.getString(R.string.forgot_to_claim_achievement_text),
                context.getString(R.string.dismiss),
                context);

        showGenericRewardDialog(dialogResources, "REWARD_MISSED");
    }

    /*
     * Show target achieved dialog
     */
    public static void showTargetAchievedDialog(@NonNull Context context, @NonNull String points) {
        // points is inserted into the format string exactly as given, with no number formatting.
        DialogResources dialogResources = new DialogResources(R.drawable.ic_target_achieved,
                context.getString(R.string.target_achieved_text),
                String.format(context.getString(R.string.target_completed_text_format), points),
                context.getString(R.string.claim_now),
                context);

        showGenericRewardDialog(dialogResources, "TARGET_ACHIEVED");
    }

    /**
     * Example: while TIMES_UP is showing, a REWARD_MISSED request dismisses it and shows the new
     * dialog; a further REWARD_MISSED request before that one closes does nothing.
     */
    private static void showGenericRewardDialog(@NonNull DialogResources dialogResources, @NonNull String type) {
        // The type resets to "" when the shown dialog's window goes away, so until then repeat
        // requests of the same type are ignored.
        if (!currentDialogType.equals(type)) {
            if (currentlyDisplayedDialog != null && currentlyDisplayedDialog.isShowing()) {
                currentlyDisplayedDialog.dismiss();
            }
            showGenericDialogWithGivenValues(dialogResources);
            // The type is recorded after the new dialog is kept. The replaced dialog's detach
            // listener compares that dialog with the kept one, so whenever the listener runs, it
            // cannot clear the new state.
            currentDialogType = type;
        }
    }

    //Private reusable API to show the generic dialog
    @SuppressLint("InflateParams")
    private static void showGenericDialogWithGivenValues(@NonNull DialogResources dialogResources) {
        // Inflated with no parent, hence the InflateParams suppression.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(dialogResources.getContext());
        View dialogView = LayoutInflater.from(dialogResources.getContext())
                .inflate(R.layout.layout_achievement_dialog, null);

        ImageView dialogImageIV = dialogView.findViewById(R.id.dialog_image_iv);
        dialogImageIV.setImageResource(dialogResources.getDialogImageResourceId());

        TextView titleTV = dialogView.findViewById(R.id.dialog_message_title_tv);
        titleTV.setText(dialogResources.getDialogMessageTitleText());

        TextView messageTV = dialogView.findViewById(R.id.dialog_message_tv);
        messageTV.setText(dialogResources.getDialogMessageText());

        TextView actionTV = dialogView.findViewById(R.id.dialog_action_tv);
        actionTV.setText(dialogResources.getDialogActionText());

        // The dialog is not cancelable, so tapping the action is the only path for the user to
        // close it.
        dialogBuilder.setCancelable(false);
        AlertDialog rewardDialog = dialogBuilder.create();
        Window dialogWindow = rewardDialog.getWindow();
        if (dialogWindow != null) {
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The view is set on the created dialog rather than on the builder, and before show(), so
        // that the dialog displays it.
        rewardDialog.setView(dialogView);
        rewardDialog.show();

        // Clears the type right away; the detach listener below clears it again, along with the
        // kept dialog.
        actionTV.setOnClickListener(v -> {
            rewardDialog.dismiss();
            currentDialogType = "";
        });

        // Clears the kept dialog and its type once its window goes away, however it was closed.
        dialogView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Only the dialog that is still kept clears the shared state, so a replaced dialog
                // that closes late leaves the newer dialog's type and reference alone.
                if (currentlyDisplayedDialog == rewardDialog) {
                    currentlyDisplayedDialog = null;
                    currentDialogType = "";
                }
            }
        });

        // Recorded last, after show() and the listener setup; showGenericRewardDialog sets the
        // matching type as soon as this returns.
        currentlyDisplayedDialog = rewardDialog;
    }

}
