/*
 * Read interface for food-intake data, chosen by a long date: a day's intakes as a list, week,
 * month and year views as NutritionDataImpl.WMYDisplayData, and the raw JNutritionData.
 */
package in.mpower.getactive.mapp.android.activity.data;

import in.mpower.getactive.mapp.android.activity.FoodIntake;
import in.mpower.getactive.mapp.android.common.data.Data;

import java.util.List;

public interface NutritionData extends Data<NutritionData> {


    List<FoodIntake> getFoodIntakeForDay(long date);

    NutritionDataImpl.WMYDisplayData getFoodIntakeForWeek(long date);

    NutritionDataImpl.WMYDisplayData getFoodIntakeForMonth(long date);

    NutritionDataImpl.WMYDisplayData getFoodIntakeForYear(long date);

    public JNutritionData getNutritionData() ;

}
