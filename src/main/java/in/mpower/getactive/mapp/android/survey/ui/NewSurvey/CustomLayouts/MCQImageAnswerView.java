/*
 * Image variant of the multiple-choice answer view. It inherits the loading of stored selections
 * and getAnswers, and only swaps the list for a two-column grid backed by MCQImageAdapter.
 */
package in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveyInterface;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyAnswerDefinition;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyQuestion;

import java.util.List;

@SuppressLint("ViewConstructor")
public class MCQImageAnswerView extends MCQTextAnswerView {

    public MCQImageAnswerView(Context context, SurveyQuestion question, SurveyInterface anInterface) {
        super(context, question, anInterface);
    }

    @Override
    protected void setupRv(List<SurveyAnswerDefinition> answerDefinitions, List<SurveyAnswerDefinition> selectedAnswers) {
        // Two columns, scrolling vertically; the selected list is handed to the adapter, which
        // then changes it in place.
        answerRv.setLayoutManager(new GridLayoutManager(getContext(),2,GridLayoutManager.VERTICAL,false));
        adapter = new MCQImageAdapter(getContext(), answerDefinitions, question.getAnswerType());
        adapter.setSelectedAnswers(selectedAnswers);
        answerRv.setAdapter(adapter);

    }
}
