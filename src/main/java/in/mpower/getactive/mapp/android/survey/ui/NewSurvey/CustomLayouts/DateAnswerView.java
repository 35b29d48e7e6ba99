/*
 * Collects a date, time or date-and-time answer. Tapping the field opens the picker for the
 * question's answer type, and each pick stores its parts in nullable fields, which the field shows
 * in a device-locale display format. getAnswers turns the same fields into a Locale.US string, and
 * updateDateString parses a stored answer back with the matching pattern, so the submit and parse
 * patterns for each type have to stay the same.
 */
package in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.survey.R;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveyInterface;
import in.mpower.getactive.mapp.android.survey.ui.model.AnswerInputValidation;
import in.mpower.getactive.mapp.android.survey.ui.model.MCQAnswerType;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyAnswerDefinition;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyQuestion;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySingleSubmitResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateAnswerView extends BaseAnswerView implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Pattern used to submit and parse DATE and DATE_TIME answers and the picker's start and end
     * constraints; a DATE answer still carries a time part, always T00:00:00.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Twelve-hour pattern with an AM/PM marker, used to submit, parse and show TIME answers; in
     * Locale.US hour 14, minute 5 becomes 02:05 PM.
     */
    public static final String TIME_FORMAT = "hh:mm a";
    public static final String DATE_TIME_DISPLAY_FORMAT = "dd/MM/yyyy hh:mm a";
    public static final String DATE_DISPLAY_FORMAT = "dd/MM/yyyy";
    /**
     * Null until a stored answer or a picker sets them; month is zero-based as in Calendar, so
     * index 2 formats as 03.
     */
    Integer year;
    Integer month;
    Integer day;
    Integer hour;
    Integer minute;
    MCQAnswerType type;
    EditText dateTv;
    TextView errorMessageTv;

    public DateAnswerView(Context context, SurveyQuestion question, SurveyInterface anInterface) {
        super(context, question, anInterface);
        inflate(context, R.layout.date_answer_layout, this);
    }

    /**
     * Runs as inflate adds the layout's children, so the views can be found here; the placeholder
     * is set first and a stored answer then overwrites it.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        dateTv = findViewById(R.id.etDob);
        errorMessageTv = findViewById(R.id.error_message_tv);
        type = question.getAnswerType();
        setPlaceHolderText();
        // The stored value is expected to be a String in this type's submit pattern.
        String currentAnswer = (String) getCurrentAnswer();
        if (currentAnswer != null) {
            updateDateString(currentAnswer);
        }
        dateTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides an earlier validation message as soon as the user reopens the picker.
                errorMessageTv.setVisibility(GONE);
                showPicker();
            }
        });
    }


    void setPlaceHolderText() {
        switch (type) {
            case DATE:
            case DATE_TIME:
                dateTv.setText("DD/MM/YYYY");
                break;
            case TIME:
                dateTv.setText("HH:MM");
                break;
        }
    }

    @Override
    public List<SurveySingleSubmitResponse> getAnswers() {
        String selectedDateString = getSelectedDateString();
        // No chosen part gives null; otherwise one response pairs the id of answer definition key
        // 1 with the Locale.US string.
        if (Assert.isValid(selectedDateString)) {
            SurveySingleSubmitResponse response = SurveySingleSubmitResponse.getInstance(question.getAnswerDefinition().get(1L).getId(), selectedDateString);
            return Collections.singletonList(response);
        }
        return null;
    }

    void updateDateString(String dateString) {
        SimpleDateFormat sdf = null;
        switch (type) {
            case DATE:
            case DATE_TIME:
                sdf = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
                break;
            case TIME:
                sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        }
        try {
            // A string that does not match the pattern is printed and leaves the fields and the
            // placeholder unchanged.
            Date date = sdf.parse(dateString);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            switch (type) {
                // DATE keeps only the calendar date, so hour and minute stay null and later format
                // as 00:00.
                case DATE:
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                    break;
                case DATE_TIME:
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH);
                    day = c.get(Calendar.DAY_OF_MONTH);
                    hour = c.get(Calendar.HOUR_OF_DAY);
                    minute = c.get(Calendar.MINUTE);
                    break;
                case TIME:
                    hour = c.get(Calendar.HOUR_OF_DAY);
                    minute = c.get(Calendar.MINUTE);
                    break;
            }
            setDateTimeText();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void showPicker() {
        switch (type) {
            case DATE:
            case DATE_TIME:
                showDatePicker();
                break;
            case TIME:
                showTimeTicker();
                break;
        }
    }

    void showDatePicker() {
        // The dialog opens on today's date, not the stored answer. Start and end constraints, when
        // present, are parsed with DATE_TIME_FORMAT and become the earliest and latest selectable
        // day; a malformed bound is printed and skipped while the other still applies.
        SurveyAnswerDefinition definition = question.getAnswerDefinition().get(1L);
        AnswerInputValidation validation = definition.getValidation();
        Calendar c = Calendar.getInstance();
        DatePickerDialog picker = new DatePickerDialog(getContext(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        if (validation != null) {
            if (Assert.isNonEmpty(validation.getConstraints())) {
                String start = validation.getConstraints().get("start");
                if (start != null) {
                    try {
                        Date date = sdf.parse(start);
                        picker.getDatePicker().setMinDate(date.getTime());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String end = validation.getConstraints().get("end");
                if (end != null) {
                    try {
                        Date date = sdf.parse(end);
                        picker.getDatePicker().setMaxDate(date.getTime());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        picker.show();


    }

    void showTimeTicker() {
        Calendar c = Calendar.getInstance();
        // Opens on the current time in twelve-hour mode, matching TIME_FORMAT.
        TimePickerDialog picker = new TimePickerDialog(getContext(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
        picker.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        this.year = year;
        this.month = month;
        this.day = dayOfMonth;
        // DATE_TIME chains the two dialogs, so the text updates only after onTimeSet; if the time
        // dialog is cancelled, the new date parts are already stored and getAnswers submits them
        // with the earlier time or 00:00.
        if (type == MCQAnswerType.DATE_TIME) {
            showTimeTicker();
        } else {
            setDateTimeText();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.hour = hourOfDay;
        this.minute = minute;
        setDateTimeText();
    }

    void setDateTimeText() {
        SimpleDateFormat sdf = null;
        // Display patterns use the device locale, while submitted strings always use Locale.US.
        switch (type) {
            case DATE:
                sdf = new SimpleDateFormat(DATE_DISPLAY_FORMAT, Locale.getDefault());
                break;
            case DATE_TIME:
                sdf = new SimpleDateFormat(DATE_TIME_DISPLAY_FORMAT, Locale.getDefault());
                break;
            case TIME:
                sdf = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
        }
        String date = sdf.format(getSelectedDateTime());
        dateTv.setText(date);
    }

    Date getSelectedDateTime() {
        // Starts from the current moment and overrides only the parts that are set, so a TIME
        // answer carries today's date; hour, minute and second default to 0. A DATE pick of day 5,
        // month index 2 submits as that year followed by -03-05T00:00:00.
        Calendar c = Calendar.getInstance();
        if (year != null) {
            c.set(Calendar.YEAR, year);
        }
        if (month != null) {
            c.set(Calendar.MONTH, month);
        }
        if (day != null) {
            c.set(Calendar.DAY_OF_MONTH, day);
        }
        c.set(Calendar.HOUR_OF_DAY, hour != null ? hour : 0);
        c.set(Calendar.MINUTE, minute != null ? minute : 0);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

    String getSelectedDateString() {
        // Null only when no part was chosen, which getAnswers treats as no answer.
        if (year == null && day == null && month == null && hour == null && minute == null) {
            return null;
        }
        SimpleDateFormat sdf = null;
        switch (type) {
            case DATE:
            case DATE_TIME:
                sdf = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
                break;
            case TIME:
                sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        }
        return sdf.format(getSelectedDateTime());
    }

    @Override
    public void showInvalidInputMessage(String message) {
        // The message stays visible until the next tap on the field hides it.
        errorMessageTv.setText(message);
        errorMessageTv.setVisibility(VISIBLE);
    }
}
