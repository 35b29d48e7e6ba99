/*
 * Carries a health risk assessment result: a BMI, a user, and a list of risks, each with advice
 * text, a category and a level. The fields have only getters. Within this class they are written
 * only by createDummyReport, which builds a fixed sample.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

import java.util.ArrayList;
import java.util.List;

public class HRAReport extends SurveyReport {
    private double bmi;
    private String user = null;
    /**
     * Starts as an empty list so createDummyReport can add to it directly.
     */
    private List<Risk> risks = new ArrayList<>();

    public double getBmi() {
        return bmi;
    }

    public List<Risk> getRisks() {
        return risks;
    }

    public String getUser() {
        return user;
    }


    public static class Risk {
        private String reportAdvice;
        private RISK_TYPE riskType;
        /**
         * A Risk made with the no-argument constructor reports LOW unless its level is set
         * otherwise.
         */
        private RISK_LEVEL riskLevel = RISK_LEVEL.LOW;
        private String bgColor = null;
        private String iconURL = null;

        public Risk() {
        }

        public Risk(String reportAdvice, RISK_TYPE riskType, RISK_LEVEL riskLevel) {
            this.reportAdvice = reportAdvice;
            this.riskType = riskType;
            this.riskLevel = riskLevel;
        }

        public String getReportAdvice() {
            return reportAdvice;
        }

        public RISK_TYPE getRiskType() {
            return riskType;
        }

        public RISK_LEVEL getRiskLevel() {
            return riskLevel;
        }
    }

    public enum RISK_LEVEL {
        LOW,
        MEDIUM,
        HIGH
    }

    public enum RISK_TYPE {
        HEART,
        STRESS,
        NUTRITION,
        DIABETES,
        FITNESS, SUBSTANCE
    }

    /**
     * Returns a sample with BMI 23.6 and six risks, one per RISK_TYPE: two HIGH, one MEDIUM and
     * three LOW. The user stays null.
     */
    public static HRAReport createDummyReport() {
        HRAReport report = new HRAReport();
        report.bmi = 23.6;
        report.risks.add(new Risk("Good keep it up", RISK_TYPE.DIABETES,
                RISK_LEVEL.LOW));
        report.risks.add(new Risk("Please take care of this immediately", RISK_TYPE.HEART,
                RISK_LEVEL.HIGH));
        report.risks.add(new Risk("Just lurking on the border take care", RISK_TYPE.FITNESS,
                RISK_LEVEL.MEDIUM));
        report.risks.add(new Risk("Good keep it up", RISK_TYPE.SUBSTANCE,
                RISK_LEVEL.LOW));
        report.risks.add(new Risk("Good keep it up", RISK_TYPE.NUTRITION,
                RISK_LEVEL.LOW));
        report.risks.add(new Risk("Blowing some steam is must!!", RISK_TYPE.STRESS,
                RISK_LEVEL.HIGH));
        return report;
    }
}
