/*
 * Multiple-choice answer view. It collects the question's answer definitions in key order and
 * marks as selected those whose ids match stored responses. Both lists go to an adapter in a
 * vertical list, and getAnswers turns the adapter's current selection into responses. Subclasses
 * change only setupRv.
 */
package in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import in.mpower.getactive.mapp.android.survey.R;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveyInterface;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyAnswerDefinition;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyQuestion;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySingleSubmitResponse;

import java.util.ArrayList;
import java.util.List;

public class MCQTextAnswerView extends BaseAnswerView{
    protected RecyclerView answerRv;
    protected MCQTextAdapter adapter;

    public MCQTextAnswerView(Context context, SurveyQuestion question, SurveyInterface anInterface) {
        super(context, question, anInterface);
        inflate(context, R.layout.mcq_text_answer_layout, this);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        answerRv = findViewById(R.id.answer_rv);
        processAnswers();
    }

    protected void processAnswers(){
        List<SurveyAnswerDefinition> answerDefinitionList = new ArrayList<>();
        // The override below never returns null, so the cast and the loop need no check.
        List<SurveySingleSubmitResponse> currentAnswer = (List<SurveySingleSubmitResponse>) getCurrentAnswer();
        List<SurveyAnswerDefinition> selectedAnswerList = new ArrayList<>();
        // Definitions are looked up by keys 1 through size, so the list follows that order; two
        // stored responses with the same option id add the definition twice.
        for(int i=1; i<=question.getAnswerDefinition().size(); i++){
            SurveyAnswerDefinition answerDef = question.getAnswerDefinition().get((long) i);
            answerDefinitionList.add(answerDef);
            for (SurveySingleSubmitResponse item: currentAnswer){
                if (item.getOptionId().equals(answerDef.getId())){
                    selectedAnswerList.add(answerDef);
                }
            }
        }
        setupRv(answerDefinitionList, selectedAnswerList);
    }
    protected void setupRv(List<SurveyAnswerDefinition> answerDefinitions, List<SurveyAnswerDefinition> selectedAnswers){
        answerRv.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false));
        adapter = new MCQTextAdapter(getContext(), answerDefinitions, question.getAnswerType());
        adapter.setSelectedAnswers(selectedAnswers);
        answerRv.setAdapter(adapter);

    }

    /**
     * Returns the whole stored list, unlike the base version, and an empty list in place of null
     * or empty.
     */
    @Override
    Object getCurrentAnswer() {
        List<SurveySingleSubmitResponse> currentValue= anInterface.getCurrentValue();
        if(currentValue !=null && !currentValue.isEmpty()){
            return currentValue;
        }
        return new ArrayList<SurveySingleSubmitResponse>();
    }

    @Override
    public List<SurveySingleSubmitResponse> getAnswers() {
        // Nothing selected gives an empty list, not null; each response comes from the
        // definition's getAnswerResponse with a null argument.
        List<SurveyAnswerDefinition> selectedDefinitions = adapter.getSelectedAnswers();
        List<SurveySingleSubmitResponse> answers = new ArrayList<>();
        for (SurveyAnswerDefinition definition: selectedDefinitions){
            answers.add(definition.getAnswerResponse(null));
        }
        return answers;
    }
}
