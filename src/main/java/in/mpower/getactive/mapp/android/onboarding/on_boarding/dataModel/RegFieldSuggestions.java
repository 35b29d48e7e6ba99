/*
 * Suggested registration values (name, age range, gender, height and weight) paired with an action
 * of EDIT, NOEDIT or SKIP. Nothing here assigns the fields, so they keep their defaults unless
 * filled from outside.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

import in.mpower.getactive.mapp.android.onboarding.registration.data.Height;
import in.mpower.getactive.mapp.android.onboarding.registration.data.Weight;

public final class RegFieldSuggestions {

    private Data data = null;
    /**
     * Defaults to EDIT, with data null, when not assigned.
     */
    private REG_SUGGESTION_ACTION action = REG_SUGGESTION_ACTION.EDIT;

    public Data getData() {
        return data;
    }

    public REG_SUGGESTION_ACTION getAction() {
        return action;
    }

    public enum REG_SUGGESTION_ACTION {
        EDIT, NOEDIT, SKIP
    }

    /**
     * Inner, non-static class, so each Data belongs to an enclosing RegFieldSuggestions instance.
     */
    public class Data {
        private String name, ageRange, gender;
        private Height height;
        private Weight weight;

        public String getName() {
            return name;
        }

        public String getAgeRange() {
            return ageRange;
        }

        public String getGender() {
            return gender;
        }

        public Height getHeight() {
            return height;
        }

        public Weight getWeight() {
            return weight;
        }
    }
}
