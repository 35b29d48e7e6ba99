/*
 * Free-text answer field. It fills the edit box from a stored answer, hides the validation message
 * as soon as the user types, and submits the text as one response against answer definition key 1.
 * Text that Assert.isValid rejects counts as no answer, so getAnswers returns null, not an empty
 * list.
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

public class LongTextView extends BaseAnswerView {
    EditText editText;
    TextView errorMessageTv;
    public LongTextView(Context context, SurveyQuestion question, SurveyInterface anInterface) {
        super(context, question, anInterface);
        inflate(context, R.layout.long_answer_layout, this);
    }
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        editText = findViewById(R.id.etLongAns);
        errorMessageTv = findViewById(R.id.error_message_tv);
        // The stored value is expected to be a String; it is set before the watcher is added, so
        // restoring it does not trigger onTextChanged.
        String currentAnswer = (String) getCurrentAnswer();
        if (currentAnswer != null){
            editText.setText(currentAnswer);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the message from showInvalidInputMessage, so it does not stay
                // over corrected text.
                errorMessageTv.setVisibility(GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public List<SurveySingleSubmitResponse> getAnswers() {
        String answer = editText.getText().toString();
        // The text is sent as typed; nothing here trims it.
        if (Assert.isValid(answer)){
            SurveySingleSubmitResponse response = SurveySingleSubmitResponse.getInstance(question.getAnswerDefinition().get(1L).getId(), answer);
                return Collections.singletonList(response);
        }
        return null;
    }

    @Override
    public void showInvalidInputMessage(String message) {
        errorMessageTv.setText(message);
        errorMessageTv.setVisibility(VISIBLE);
    }
}
