/*
 * Shows a numeric answer field for one question, fills it from the current answer, and turns its
 * text into a single submit response. The constructor inflates the layout into this view, which
 * triggers onViewAdded, where the input and error views are bound. getAnswers and
 * showInvalidInputMessage depend on those bindings. Typing in the field hides any message shown by
 * showInvalidInputMessage.
 */
package in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.survey.R;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveyInterface;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyQuestion;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySingleSubmitResponse;

import java.util.Collections;
import java.util.List;

public class NumberAnswerView extends BaseAnswerView {

    EditText numTv;
    TextView errorMessageTv;


    public NumberAnswerView(Context context, SurveyQuestion question, SurveyInterface surveyInterface) {
        super(context, question, surveyInterface);
        // inflate attaches the layout's children to this view, and each addition calls
        // onViewAdded, so the fields are bound only after this line.
        inflate(context, R.layout.number_answer_layout, this);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        numTv = (EditText) findViewById(R.id.etNumAns);
        errorMessageTv = (TextView) findViewById(R.id.error_message_tv);
        String value = (String) getCurrentAnswer();
        if (value != null) {
            numTv.setText(value);
        }
        numTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The error stays visible only until the next edit.
                errorMessageTv.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public List<SurveySingleSubmitResponse> getAnswers() {
        String num = numTv.getText().toString();
        // Text rejected by Assert.isValid gives null rather than a list, so no response is
        // produced for this question.
        if (!Assert.isValid(num)) {
            return null;
        }
        // The answer goes to the definition stored under key 1. The typed text is sent unchanged,
        // so "42" becomes a response carrying that definition's id and "42".
        return Collections.singletonList(question.getAnswerDefinition().get(1L)
                .getAnswerResponse(num));
    }

    @Override
    public void showInvalidInputMessage(String message) {
        errorMessageTv.setText(message);
        errorMessageTv.setVisibility(View.VISIBLE);
    }
}
