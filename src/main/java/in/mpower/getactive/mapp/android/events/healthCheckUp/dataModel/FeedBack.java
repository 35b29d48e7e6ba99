/*
 * Describes a feedback survey: its title, survey type, rating question, reason questions with a
 * reason mapping, version fields and a nested CommentMandatoryConfig.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import in.mpower.getactive.mapp.android.survey.ui.model.SurveyQuestion;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

public class FeedBack {

    @Getter
    private Long id;
    @Getter
    private String title;
    @Getter
    private SurveyType surveyType;
    @Getter
    private String disclaimer;
    @Getter
    private SurveyQuestion ratingQuestion;
    @Getter
    private List<SurveyQuestion> reasons;
    @Getter
    private Map<String, Long> reasonMapping;
    /**
     * ver and msv start at 1, so they read 1 when no other value is set.
     */
    @Getter
    private Integer ver = 1;
    @Getter
    private Integer msv = 1;
    @Getter
    private CommentMandatoryConfig commentMandatoryConfig;

    public FeedBack() { }

    @Getter
    public static class CommentMandatoryConfig {

        private Boolean isMandatory = false;
        private List<String> answerValues = new ArrayList<>();
        private List<String> reasonValues = new ArrayList<>();

        public CommentMandatoryConfig() { }

    }

}
