/*
 * Shows a star rating bar for one question, restores a stored rating, and reports the chosen whole
 * number of stars as a single submit response. The constructor's inflate adds the layout's
 * children, which calls onViewAdded to bind the bar.
 */
package in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;

import in.mpower.getactive.mapp.android.survey.R;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveyInterface;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyQuestion;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySingleSubmitResponse;

import java.util.Collections;
import java.util.List;

public class StarRatingView extends BaseAnswerView {

    RatingBar ratingBar;


    public StarRatingView(Context context, SurveyQuestion question, SurveyInterface surveyInterface) {
        super(context, question, surveyInterface);
        inflate(context, R.layout.star_rating_layout, this);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        ratingBar = (RatingBar) findViewById(R.id.rbAns);
        String value = (String) getCurrentAnswer();
        if (value != null) {
            // The stored answer is the star count as text, so "3" sets three stars.
            int integerVal = Integer.parseInt(value);
            ratingBar.setRating(integerVal);
        }

    }

    @Override
    public List<SurveySingleSubmitResponse> getAnswers() {
        // The cast drops partial stars, so 3.5 becomes 3. Zero stars gives null, meaning nothing
        // is submitted.
        int rate = (int) ratingBar.getRating();
        if (rate <= 0) {
            return null;
        }
        return Collections.singletonList(question.getAnswerDefinition().get(1L)
                .getAnswerResponse(String.valueOf(rate)));
    }
}
