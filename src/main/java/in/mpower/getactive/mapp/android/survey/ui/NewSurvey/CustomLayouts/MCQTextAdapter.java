/*
 * Binds multiple-choice options to rows and keeps the selection in two lists. selectedAnswers
 * holds the chosen definitions and is what getSelectedAnswers returns, while selectedItems holds
 * the holders now showing a selected option so their icons can be reset. Binding re-syncs a
 * recycled holder with selectedAnswers, and clicks go through performSelection, which applies the
 * single-choice and all-or-none rules.
 */
package in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.survey.R;
import in.mpower.getactive.mapp.android.survey.ui.model.MCQAnswerType;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyAnswerDefinition;

import java.util.ArrayList;
import java.util.List;

public class MCQTextAdapter extends RecyclerView.Adapter<MCQTextAdapter.CustomViewHolder> {
    protected Context context;
    MCQAnswerType answerType;
    List<SurveyAnswerDefinition> answerDefinitions;
    /**
     * Replaced by setSelectedAnswers; from then on the adapter adds to and removes from the
     * caller's list itself.
     */
    List<SurveyAnswerDefinition> selectedAnswers = new ArrayList<>();
    /**
     * Holds holders rather than positions because RecyclerView reuses them; only holders bound to
     * a selected option belong here.
     */
    List<CustomViewHolder> selectedItems = new ArrayList<>();

    MCQTextAdapter(Context context, List<SurveyAnswerDefinition> answerDefinitions, MCQAnswerType answerType) {
        this.context = context;
        this.answerDefinitions = answerDefinitions;
        this.answerType = answerType;
    }

    public void setSelectedAnswers(List<SurveyAnswerDefinition> selectedAnswers) {
        this.selectedAnswers = selectedAnswers;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CustomViewHolder(LayoutInflater.from(context).inflate(R.layout.mcq_text_answer_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final CustomViewHolder holder, int position) {
        final SurveyAnswerDefinition answerDef = answerDefinitions.get(position);
        holder.answerId = answerDef.getId();
        boolean isSelected = selectedAnswers.contains(answerDef);
        // The holder may have shown a different option before being recycled, so it is removed
        // before deciding again.
        selectedItems.remove(holder);
        if (isSelected) {
            selectedItems.add(holder);
            holder.setDrawable(true, answerType);
        } else {
            holder.setDrawable(false, answerType);
        }
        String answer = answerDef.getAnswerData().get(0).getValue();
        holder.answerTv.setText(answer);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSelection(holder, answerDef);
            }
        });
    }

    void performSelection(final CustomViewHolder holder, SurveyAnswerDefinition answerDef) {
        // A holder not in selectedItems is being selected; one already in it is being deselected.
        boolean isSelected = !selectedItems.contains(holder);
        boolean isSingleSelection = answerType == MCQAnswerType.SINGLE;
        holder.setDrawable(isSelected, answerType);
        if (isSelected) {
            // In SINGLE mode, or when the tapped option is all-or-none, every earlier choice is
            // dropped before adding it.
            if (isSingleSelection || answerDef.isAllOrNone()) {
                //need to clear existing selection
                for (CustomViewHolder viewHolder : selectedItems) {
                    viewHolder.setDrawable(false, answerType);
                }
                selectedAnswers.clear();
                selectedItems.clear();
            }
            //clear all or none
            for (SurveyAnswerDefinition def : selectedAnswers) {
                // Picking a normal option removes an earlier all-or-none choice and resets its
                // icon. Example: in multiple choice with A and B chosen, tapping an all-or-none
                // option leaves only it; tapping A afterwards removes it and leaves A. Each break
                // ends its loop right after the remove, so neither list is iterated after it
                // changes.
                if (def.isAllOrNone()) {
                    selectedAnswers.remove(def);
                    for (CustomViewHolder viewHolder : selectedItems) {
                        if (viewHolder.answerId.equals(def.getId())) {
                            viewHolder.setDrawable(false, answerType);
                            selectedItems.remove(viewHolder);
                            break;
                        }
                    }
                    break;
                }
            }
            selectedAnswers.add(answerDef);
            selectedItems.add(holder);
        } else {
            // Deselecting works in SINGLE mode too, leaving nothing chosen.
            selectedItems.remove(holder);
            selectedAnswers.remove(answerDef);
        }
    }

    @Override
    public int getItemCount() {
        return answerDefinitions.size();
    }

    List<SurveyAnswerDefinition> getSelectedAnswers() {
        return selectedAnswers;
    }

    protected class CustomViewHolder extends RecyclerView.ViewHolder {
        ImageView selectionIv;
        TextView answerTv;
        Long answerId;

        public CustomViewHolder(View itemView) {
            super(itemView);
            selectionIv = itemView.findViewById(R.id.selection_iv);
            answerTv = itemView.findViewById(R.id.answer_tv);
        }

        /**
         * SINGLE uses radio icons; every other type uses check boxes.
         */
        void setDrawable(Boolean isSelected, MCQAnswerType answerType) {
            int drawableId;
            if (answerType == MCQAnswerType.SINGLE) {
                drawableId = isSelected ? R.drawable.radio_selected : R.drawable.radio_deselected;
            } else {
                drawableId = isSelected ? R.drawable.check_box : R.drawable.uncheck_box;
            }
            selectionIv.setImageResource(drawableId);
        }
    }
}
