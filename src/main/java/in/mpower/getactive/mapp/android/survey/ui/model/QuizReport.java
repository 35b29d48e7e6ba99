/*
 * Holds a quiz outcome: score against maxScore, correct answers out of total, points and an id.
 * The fields are boxed Integers with only getters, so any of them is null when never set.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

public class QuizReport extends SurveyReport {
    private Integer id;
    private Integer score;
    private Integer maxScore;
    private Integer correct;
    private Integer total;
    private Integer points;


    public QuizReport() {

    }

    public Integer getId() {
        return id;
    }

    public Integer getScore() {
        return score;
    }

    public Integer getMaxScore() {
        return maxScore;
    }

    public Integer getCorrect() {
        return correct;
    }

    public Integer getTotal() {
        return total;
    }

    public Integer getPoints() {
        return points;
    }


}
