/*
 * Shows feedback reasons as toggle chips. Each ReasonItem keeps its own selected flag; binding
 * paints a filled background with white text when it is set, and the unfilled background with
 * #424242 text when not. A tap flips the flag, repaints that row in place and then tells
 * FeedbackReasonListener. selectOnly clears every other item and redraws all rows, which lets the
 * listener turn the chips into a single choice. setReasonList must run before the list is shown,
 * because the constructor leaves the list null and getItemCount reads it.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.ReasonItem;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.FeedbackReasonListener;

import java.util.List;

public class FeedbackReasonAdapter extends RecyclerView.Adapter<FeedbackReasonAdapter.FeedbackReasonViewHolder> {

    /**
     * No initial value; stays null until setReasonList is called.
     */
    private List<ReasonItem> reasonList;
    private FeedbackReasonListener feedbackReasonListener;
    /**
     * Used to load the two background drawables.
     */
    private Context context;

    public void setReasonList(List<ReasonItem> reasonList) {
        this.reasonList = reasonList;
    }

    public FeedbackReasonAdapter(FeedbackReasonListener feedbackReasonListener, Context context) {
        this.feedbackReasonListener = feedbackReasonListener;
        this.context = context;
    }

    @NonNull
    @Override
    public FeedbackReasonAdapter.FeedbackReasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feedback_reason_item, parent, false);
        return new FeedbackReasonViewHolder(view);
    }

    static class FeedbackReasonViewHolder extends RecyclerView.ViewHolder {
        TextView reason;

        public FeedbackReasonViewHolder(View itemView) {
            super(itemView);
            reason = itemView.findViewById(R.id.feedback_reason_tv);

        }
    }

    @Override
    public void onBindViewHolder(@NonNull FeedbackReasonViewHolder holder, int position) {
        ReasonItem reasonItem = reasonList.get(position);
        TextView reason = holder.reason;
        reason.setText(reasonItem.getReason());
        // Both states are painted on every bind because a recycled holder may still show the other
        // state.
        if (!reasonItem.getIsSelected()) {
            reason.setBackground(ContextCompat.getDrawable(context, R.drawable.feedback_button_unfilled_background));
            reason.setTextColor(Color.parseColor("#424242"));
        } else {
            reason.setBackground(ContextCompat.getDrawable(context, R.drawable.feedback_button_filled_background));
            reason.setTextColor(Color.WHITE);
        }
        // The lambda captures this bind's item and view, and repaints directly without a notify
        // call, so only this row changes until the listener acts.
        reason.setOnClickListener(view -> {
            if (reasonItem.getIsSelected()) {
                reason.setBackground(ContextCompat.getDrawable(context, R.drawable.feedback_button_unfilled_background));
                reason.setTextColor(Color.parseColor("#424242"));
                reasonItem.setIsSelected(false);
            } else {
                reason.setBackground(ContextCompat.getDrawable(context, R.drawable.feedback_button_filled_background));
                reason.setTextColor(Color.WHITE);
                reasonItem.setIsSelected(true);
            }
            // Called after the flag is flipped, so the listener sees the new state.
            feedbackReasonListener.didReasonPressed(reasonItem);
        });
    }

    @Override
    public int getItemCount() {
        return reasonList.size();
    }

    /**
     * Clears the flag of every item not equal to the given one and leaves the given one as it is.
     * For example, with A selected, tapping B selects B and calling selectOnly(B) clears A.
     * notifyDataSetChanged then rebinds every row so the cleared flags show.
     */
    public void selectOnly(ReasonItem reasonItem) {
        for (ReasonItem item : reasonList) {
            if (!item.equals(reasonItem))
                item.setIsSelected(false);
        }
        notifyDataSetChanged();
    }
}
