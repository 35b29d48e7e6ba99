/*
 * Converts metre distances, kilogram weights and centimetre heights for display in the user's
 * chosen unit system. Each call re-reads the unit system from the profile's app preferences, so
 * results follow the current setting, and imperial output uses the mile, pound and feet-inch
 * helpers.
 */
package in.mpower.getactive.mapp.android.common.utils;

import in.mpower.getactive.mapp.android.common.profile.JAppPreferences;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;

import java.text.NumberFormat;

public class UnitSystemUtils {
    // Static strings
    private static final String DISTANCE_UNIT_IN_KM = "km";
    private static final String DISTANCE_UNIT_IN_MILES = "mi";
    private static final String SPEED_UNIT_IN_KM_PER_HR = "km/hr";
    private static final String SPEED_UNIT_IN_MILES_PER_HR = "mi/hr";
    private static final String WEIGHT_UNIT_IN_KG = "kg";
    private static final String WEIGHT_UNIT_IN_POUND = "lbs";
    private static final String HEIGHT_UNIT_IN_CM = "cm";
    //conversation Values
    private static final Integer KM_2_METER_CONVERSATION_VALUE = 1000;
    /**
     * Used as metres per mile for both conversion and getConversationValue.
     */
    private static final Integer MILE_2_METER_CONVERSATION_VALUE = 1609;
    private static final Double KG_2_POUND_CONVERSATION_VALUE = 2.20462;

    public static final NumberFormat decimalFormatter = FormatterUtil.getFormatter();

    public static JAppPreferences.UNIT_SYSTEM getUserUnitSystem() {
        return ProfileDataManager.getInstance().getData(null).getAppPreferences().getUnitSystem();
    }

    /**
     * Returns metres per displayed distance unit: 1609 for imperial, 1000 otherwise.
     */
    public static int getConversationValue() {
        return isImperialUnit() ? MILE_2_METER_CONVERSATION_VALUE : KM_2_METER_CONVERSATION_VALUE;
    }

    /**
     * Any unit system other than IMPERIAL is treated as metric.
     */
    private static boolean isImperialUnit() {
        return getUserUnitSystem().equals(JAppPreferences.UNIT_SYSTEM.IMPERIAL);
    }

    /**
     * Divides in double, so 5000 m gives 5.0 km, or 5000 / 1609 ≈ 3.108 mi.
     */
    public static Double meter2kmORmi(long meter) {
        return (isImperialUnit() ? meter / MILE_2_METER_CONVERSATION_VALUE.doubleValue() : meter / KM_2_METER_CONVERSATION_VALUE.doubleValue());
    }

    public static Double meter2kmORmi(Double meter) {
        return (isImperialUnit() ? meter / MILE_2_METER_CONVERSATION_VALUE.doubleValue()
                : meter / KM_2_METER_CONVERSATION_VALUE.doubleValue());
    }

    /**
     * The product is computed as int before widening to long, so it holds only for km up to
     * 2,147,483.
     */
    public static Long km2Meters(Integer km) {
        return (long) (km * KM_2_METER_CONVERSATION_VALUE);
    }

    public static String getDistanceUnit() {
        return isImperialUnit() ? DISTANCE_UNIT_IN_MILES : DISTANCE_UNIT_IN_KM;
    }

    public static String getSpeedUnit() {
        return isImperialUnit() ? SPEED_UNIT_IN_MILES_PER_HR : SPEED_UNIT_IN_KM_PER_HR;
    }

    public static String getWeightUnit() {
        return isImperialUnit() ? WEIGHT_UNIT_IN_POUND : WEIGHT_UNIT_IN_KG;
    }

    /**
     * Formats the converted number and appends a space and the unit, e.g. "3.108 mi", subject to
     * the formatter's own rounding.
     */
    public static String distanceToUnitString(long distance, NumberFormat formatter){
        return formatter.format(meter2kmORmi(distance)).concat(" " + getDistanceUnit());
    }

    public static String distanceToString(long distance,NumberFormat formatter){
        return formatter.format(meter2kmORmi(distance));
    }
    public static String distanceToString(long distance){
        return decimalFormatter.format(meter2kmORmi(distance));
    }
    public static String distanceToString(int distance){
        return decimalFormatter.format(meter2kmORmi(distance));
    }
    public static String distanceToString(double distance) {
        return decimalFormatter.format(meter2kmORmi(distance));
    }


    /**
     * The returned string carries no unit; imperial multiplies by 2.20462, so 70 kg becomes about
     * 154.32.
     */
    public static String weightToString(float weight) {
        return (isImperialUnit() ? kgToPound(weight) : decimalFormatter.format(weight));
    }

    private static String kgToPound(float weight) {
        return decimalFormatter.format(KG_2_POUND_CONVERSATION_VALUE * weight);
    }

    /**
     * Metric truncates to whole centimetres, so 170.9 becomes "170 cm"; imperial delegates to
     * WOUtils.getHeightInFeet.
     */
    public static String heightToString(Float height){
        return isImperialUnit() ? WOUtils.getHeightInFeet(height) : String.format("%d %s",height.intValue(),HEIGHT_UNIT_IN_CM);
    }


}
