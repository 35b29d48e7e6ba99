/*
 * Derives walking and running distance, step counts, calories, a BMI-based daily step goal and a
 * feet-and-inches height string from body height and weight, using fixed ratios and truncating
 * most results to int.
 */
package in.mpower.getactive.mapp.android.common.utils;

public final class WOUtils {

    private static final double RUNNING_STRIDE_TO_HEIGHT_RATIO = 0.701;
    private static final double WALKING_STRIDE_TO_HEIGHT_RATIO = 0.414;

    public static int strideLengthInCM(float height) {
        // walking stride ratio expressed in centimetres
        return (int) (height * 41.4);
    }

    /**
     * Distance is steps times 0.414 times height, truncated, so 1000 steps at height 170 give
     * 70380; distanceToSteps inverts this back to 1000.
     */
    public static int stepsToDistance(int steps, float height) {
        return (int) (
                steps * WALKING_STRIDE_TO_HEIGHT_RATIO * height);
    }

    public static int runningStepsToDistance(int steps, float height) {
        return (int) (
                steps * RUNNING_STRIDE_TO_HEIGHT_RATIO * height);
    }

    /**
     * Only weight and steps enter the result: at 70 kg each step costs about 0.04401, so 1000
     * steps give about 44.0.
     */
    public static float stepsToCalories(int steps, float height, float weight) {
        double value = steps * (0.00495 + 0.000693 * ((weight) - 13.63636));
        return (float) value;
    }


    public static int distanceToSteps(int distance, float height) {
        return (int) (distance / (WALKING_STRIDE_TO_HEIGHT_RATIO * height));
    }

    /**
     * A BMI of 30 or more falls through every band and keeps the 7500 default; height 1.75 and
     * weight 70 give BMI ≈ 22.9, so 10000.
     */
    public static int getRecommendedGoal(double height, double weight) {
        int recommendedGoal = 7500;
        double bmi = getBMI(height, weight);
        if (bmi < 16) {
            recommendedGoal = 6000;
        } else if (bmi >= 16 && bmi < 18.5) {
            recommendedGoal = 7500;
        } else if (bmi >= 18.5 && bmi < 25) {
            recommendedGoal = 10000;
        } else if (bmi >= 25 && bmi < 30) {
            recommendedGoal = 12500;
        }

        return recommendedGoal;
    }

    /**
     * Both parts are truncated: 170 cm is 66.93 inches, giving 5 feet and 6 inches, returned as
     * 5'6".
     */
    public static String getHeightInFeet(float height) {
        String heightInFeet = "";
        int feet = 0, inches = 0;
        float totalInches = 0;
        totalInches = height * 0.3937f;
        feet = (int) (totalInches / 12);
        inches = (int) (totalInches - feet * 12);
        heightInFeet = feet + "'" + inches + "\"";
        return heightInFeet;
    }

    public static double getBMI(double height, double weight) {
        return weight / (height * height);
    }

}
