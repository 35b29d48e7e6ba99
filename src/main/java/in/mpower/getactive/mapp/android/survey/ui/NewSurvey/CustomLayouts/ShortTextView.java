/*
 * Shows a short free-text answer field for one question, fills it from the current answer, and
 * turns its text into a single submit response. The constructor's inflate adds the layout's
 * children, which calls onViewAdded to bind the input and error views that getAnswers and
 * showInvalidInputMessage use. Any edit hides a message shown by showInvalidInputMessage.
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

public class ShortTextView extends BaseAnswerView {

    EditText shortTv;
    TextView errorMessageTv;


    public ShortTextView(Context context, SurveyQuestion question, SurveyInterface surveyInterface) {
        super(context, question, surveyInterface);
        // onViewAdded runs as the inflated children are attached, so shortTv and errorMessageTv
        // are set once this call returns.
        inflate(context, R.layout.short_answer_layout, this);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        shortTv = (EditText) findViewById(R.id.etShortAns);
        errorMessageTv = (TextView) findViewById(R.id.error_message_tv);
        String value = (String) getCurrentAnswer();
        if (value != null) {
            shortTv.setText(value);
        }
        shortTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears a validation message as soon as the user changes the text.
                errorMessageTv.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public List<SurveySingleSubmitResponse> getAnswers() {
        String num = shortTv.getText().toString();
        // Text that Assert.isValid rejects gives null, which means the question has no answer to
        // submit.
        if (!Assert.isValid(num)) {
            return null;
        }
        // The text is sent as is, tagged with the id of the definition under key 1. For example,
        // "hello" becomes one response holding that id and "hello".
        return Collections.singletonList(question.getAnswerDefinition().get(1L)
                .getAnswerResponse(num));
    }

    @Override
    public void showInvalidInputMessage(String message) {
        errorMessageTv.setText(message);
        errorMessageTv.setVisibility(View.VISIBLE);
    }
}
