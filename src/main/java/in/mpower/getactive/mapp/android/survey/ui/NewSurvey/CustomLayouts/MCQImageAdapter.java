/*
 * Shows multiple-choice options as images. It reuses the parent adapter's selection lists and
 * performSelection, and changes only the item layout and what is bound: an image loaded from the
 * option's first answer-data value in place of text. MCQImageAnswerView puts this adapter in a
 * two-column grid.
 */
package in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.survey.R;
import in.mpower.getactive.mapp.android.survey.ui.model.MCQAnswerType;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyAnswerDefinition;

import java.util.List;

public class MCQImageAdapter extends MCQTextAdapter {
    /**
     * One options object shared by all holders, caching each image in memory and on disk so items
     * scrolled back into view load from the cache.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    MCQImageAdapter(Context context, List<SurveyAnswerDefinition> answerDefinitions, MCQAnswerType answerType) {
        super(context, answerDefinitions, answerType);
    }

    @Override
    @NonNull
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Always creates an ImageViewHolder, which is what lets onBindViewHolder cast the holder.
        return new ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.mcq_image_answer_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final CustomViewHolder holder, int position) {
        final SurveyAnswerDefinition answerDef = answerDefinitions.get(position);
        ImageViewHolder imageViewHolder = ((ImageViewHolder) holder);
        imageViewHolder.answerId = answerDef.getId();
        boolean isSelected = selectedAnswers.contains(answerDef);
        // As in the parent, a recycled holder is first dropped from selectedItems and re-added
        // only if its new option is selected, so the list matches what each holder shows now.
        selectedItems.remove(holder);
        if (isSelected) {
            selectedItems.add(holder);
            holder.setDrawable(true, answerType);
        } else {
            holder.setDrawable(false, answerType);
        }
        // The option's first answer-data value is taken as the image URL.
        String imageUrl = answerDef.getAnswerData().get(0).getValue();

        imageViewHolder.loadImage(imageUrl);
        imageViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSelection(holder, answerDef);
            }
        });
    }

    class ImageViewHolder extends CustomViewHolder {
        ImageView imageView;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_iv);
        }

        void loadImage(String imageUrl) {
            // The load is asynchronous and bound to the view, so a recycled holder's earlier load
            // is dropped. The view is cleared first, so a failed load leaves it empty.
            imageView.setImageDrawable(null);
            ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
        }
    }
}
