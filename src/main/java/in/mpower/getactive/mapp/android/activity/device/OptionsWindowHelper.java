/*
 * Static helpers for the scroller pickers used by the alarm dialog. setPickerData loads the option
 * lists and fills a CharacterPickerView with the list chosen by TYPE. builder creates a
 * CharacterPickerWindow positioned at the first options, with a select listener that does nothing.
 */
package in.mpower.getactive.mapp.android.activity.device;

import android.app.Activity;
import android.graphics.Typeface;

import in.mpower.getactive.mapp.android.libscroller.CharacterPickerView;
import in.mpower.getactive.mapp.android.libscroller.CharacterPickerWindow;

import java.util.ArrayList;
import java.util.List;

public class OptionsWindowHelper {
	
	enum TYPE {
		HOUR,MIN,SEDENTARY,FORMAT
	}

	private OptionsWindowHelper() {}
	
	
	public static CharacterPickerWindow builder(final Activity activity,final OnOptionsSelectListener
			singleListener) {
		final CharacterPickerWindow pvOptions = new CharacterPickerWindow(activity);

		// set first View to show
		pvOptions.setSelectOptions(0, 0, 0);

		// set on optionsSelect Listener
		pvOptions
				.setOnoptionsSelectListener(new CharacterPickerWindow.OnOptionsSelectListener() {

					@Override
					public void onOptionsSelect(int options1, int option2,
							int options3) {
					}
				});
		return pvOptions;
	}

	/**
	 * Fills the picker with the option list for the given type.
	 */
	public static void setPickerData(CharacterPickerView firstView,TYPE type,Typeface typeFace) {
		
		// Called before every lookup, so the lists are built before any getter reads them.
		ArrayDataDemo.createOptions();
		// Used as the list for any type not matched below, which would give an empty picker.
		List<String> sourceArray = new ArrayList<String>();
		
		if(type==TYPE.HOUR)
		{
			sourceArray=ArrayDataDemo.getHours();
			
		}
		else if(type==TYPE.MIN)
		{
			sourceArray=ArrayDataDemo.getMins();
		}
		else if(type==TYPE.FORMAT)
		{
			sourceArray=ArrayDataDemo.getFormat();
		}
		else if(type==TYPE.SEDENTARY)
		{
			sourceArray=ArrayDataDemo.getSedentary();
		}
			
		firstView.setPicker(sourceArray,typeFace);
	}

	/**
	 * String-based selection callback, taken as a parameter by builder.
	 */
	public interface OnOptionsSelectListener {
		void onOptionsSelect(String option1, String option2,
				String option3);
	}

}
