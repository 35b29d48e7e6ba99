/*
 * Plain mutable holder for three strings, a question type, questions and an answer type, each with
 * a getter and setter.
 */
package in.mpower.getactive.mapp.android.survey.ui;

public class Response {

    private String _questionType;
    private String _questions;
    private String _ansType;

    /**
     * The no-argument constructor leaves all three fields null until their setters are called.
     */
    public Response() {
    }

    public String get_questionType() {
        return _questionType;
    }

    public void set_questionType(String _questionType) {
        this._questionType = _questionType;
    }

    public String get_questions() {
        return _questions;
    }

    public void set_questions(String _questions) {
        this._questions = _questions;
    }

    public String get_ansType() {
        return _ansType;
    }

    public void set_ansType(String _ansType) {
        this._ansType = _ansType;
    }
}
