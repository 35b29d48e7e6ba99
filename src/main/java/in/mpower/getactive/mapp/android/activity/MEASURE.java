package in.mpower.getactive.mapp.android.activity;

/**
 * Enum of tracked measures, each carrying a short code string. Two nested enums go with it:
 * SAMPLE_TYPE gives display names and converts to and from MEASURE, and CHRONO_TYPE lists periods
 * from Day to Year with their display names. getByCode turns a stored code back into a MEASURE by
 * checking the codes one at a time.
 */
public enum MEASURE {
    STEPS("STEP"),
    RUNNING_STEPS("RSTP"),
    CALORIES("CALS"),
    DISTANCE("DIST"),
    DURATION("DURA"),
    USERS("USRS"),
    NUTRITION("NTRN"),
    SLEEP("SLEEP");

    private String _code;
    private MEASURE(String code) {
        _code = code;
    }
    public String getCode() {
        return _code;
    }

    public static MEASURE getByCode(String code) {
        // Null and any code not matched below return null. The checks cover STEP, CALS, RSTP,
        // DIST, DURA, SLEEP and NTRN, so "USRS" also yields null. Matching is exact and
        // case-sensitive.
        if(code == null)
            return null;
        if (STEPS.getCode().equals(code))
            return STEPS;
        if (CALORIES.getCode().equals(code))
            return CALORIES;
        if (RUNNING_STEPS.getCode().equals(code))
            return RUNNING_STEPS;
        if (DISTANCE.getCode().equals(code))
            return DISTANCE;
        if (DURATION.getCode().equals(code))
            return DURATION;
        if (SLEEP.getCode().equals(code))
            return SLEEP;
        if (NUTRITION.getCode().equals(code))
            return NUTRITION;
        return null;
    }

    public enum SAMPLE_TYPE {
        STEPS("Steps"),
        RUN_STEPS("RunSteps"),
        CALORIES("Calories"),
        DISTANCE("Distance"),
        DURATION("Duration"),
        SLEEP("Sleep"),
        NUTRITION("Nutrition");

        private String _stringRep;
        SAMPLE_TYPE(String stringRep) {
            _stringRep = stringRep;
        }
        public String getStringRepresentation() {
            return _stringRep;
        }

        /**
         * Builds a new array in declaration order on each call, beginning "Steps", "RunSteps",
         * "Calories".
         */
        public static String[] getAllStringRepresentation() {
            SAMPLE_TYPE[] segments = SAMPLE_TYPE.values();
            String[] stringRepSegs = new String[segments.length];
            for (int i = 0; i < segments.length; i++) {
                stringRepSegs[i] = segments[i].getStringRepresentation();
            }
            return stringRepSegs;
        }

        public static SAMPLE_TYPE getFromMeasure(MEASURE code) {
            // Switching on a null MEASURE throws NullPointerException. NUTRITION and USERS have no
            // case here and fall through to null.
            switch (code) {
                case CALORIES:
                    return CALORIES;
                case DISTANCE:
                    return DISTANCE;
                case DURATION:
                    return DURATION;
                case STEPS:
                    return STEPS;
                case SLEEP:
                    return SLEEP;
                case RUNNING_STEPS:
                    return RUN_STEPS;
            }
            return null;
        }

        public MEASURE toMeasure(){
            // SAMPLE_TYPE.NUTRITION has no case here and returns null, so only the six mapped
            // types survive a round trip through getFromMeasure.
            switch (this){
                case CALORIES:
                    return MEASURE.CALORIES;
                case DISTANCE:
                    return MEASURE.DISTANCE;
                case DURATION:
                    return MEASURE.DURATION;
                case STEPS:
                    return MEASURE.STEPS;
                case SLEEP:
                    return MEASURE.SLEEP;
                case RUN_STEPS:
                    return MEASURE.RUNNING_STEPS;
            }
            return null;
        }
    }

    public enum CHRONO_TYPE {
        DAY("Day"),
        WEEK("Week"),
        MONTH("Month"),
        YEAR("Year");

        private String _stringRep;
        private CHRONO_TYPE(String stringRep) {
            _stringRep = stringRep;
        }
        public String getStringRepresentation() {
            return _stringRep;
        }

        /**
         * Returns {"Day", "Week", "Month", "Year"} as a new array on each call.
         */
        public static String[] getAllStringRepresentation() {
            CHRONO_TYPE[] segs = CHRONO_TYPE.values();
            String[] stringRepSegs = new String[segs.length];
            for (int i = 0; i < segs.length; i++) {
                stringRepSegs[i] = segs[i].getStringRepresentation();
            }
            return stringRepSegs;
        }
    }

}
