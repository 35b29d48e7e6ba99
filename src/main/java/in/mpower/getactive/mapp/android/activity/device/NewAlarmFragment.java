/*
 * Dialog that lets the user pick an alarm time on three pickers (hour 1–12, minute, AM/PM) and
 * sends it to the device. The pickers start from the given AlarmTime, which is in 24-hour form, or
 * from 7:00 AM when it is null. Each picker's listener writes its selection into a field. When Set
 * is pressed, those fields are turned back into a 24-hour hour and sent through TaskManager as a
 * SET_ALARM command. Each button broadcasts ALARM_STATUS: Set does so from the command callback,
 * and Cancel does so right away from the stored NewDeviceMgmtActivity.alarmTime.
 */
package in.mpower.getactive.mapp.android.activity.device;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.FLOW_TYPE;
import in.mpower.getactive.mapp.android.activity.device.ble.NewDeviceMgmtActivity;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.activity.device.ble.USER_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandCallback;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandStatus;
import in.mpower.getactive.mapp.android.common.profile.AlarmTime;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.BroadcastManager;
import in.mpower.getactive.mapp.android.libscroller.CharacterPickerView;

import java.util.Calendar;

public class NewAlarmFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * These starting values match the selections used when alarmTime is null: index 6 gives hour
	 * 7, minute 0, format 0 (AM).
	 */
	private int hoursValue  = 7;
	private int minsValue   = 00;
	private int formatValue = 00;
	private AlarmTime alarmTime = new AlarmTime();
	private TextView hourLabel;
	private TextView minLabel;
	
	/**
	 * Setting the field directly, rather than through arguments, means the alarm is not restored
	 * if the fragment is recreated.
	 */
	public static NewAlarmFragment instance(final AlarmTime alarmObject) {
		NewAlarmFragment fragment = new NewAlarmFragment();
		fragment.alarmTime = alarmObject;
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.activity_new_alarm, null);

		CharacterPickerView hoursView = (CharacterPickerView) view
				.findViewById(R.id.hoursView);
		Typeface typeFace = AndroidUtils.getTypeFace(getActivity(),
				AndroidUtils.Font.MONT_B);
		OptionsWindowHelper.setPickerData(hoursView, OptionsWindowHelper.TYPE.HOUR,
				typeFace);
			hourLabel=(TextView)view.findViewById(R.id.hourLabel);
		Calendar.getInstance();
		hoursView.setOnOptionChangedListener(new CharacterPickerView.OnOptionChangedListener() {
			@Override
			public void onOptionChanged(CharacterPickerView pickerView,
					int option1, int option2, int option3) {
				
				// Index 0 is hour 1, the only singular label.
				if(option1==0)
					hourLabel.setText("hour");
				else
					hourLabel.setText("hours");
				
				// Picker indices run from 0, so the hour is index + 1, giving 1–12.
				hoursValue = option1+1;
			}
		});
		if(alarmTime!=null)
		{
			// Maps a 24-hour value to a 12-hour index: 0 gives index 11 (12 AM), 15 gives index 2
			// (shown as 3), 12 and 1–11 give hour - 1, and 13–23 give hour - 13.
			if (alarmTime.getHour() == 0) 
				hoursView.setSelectOptions(11);
			else if  (alarmTime.getHour() > 12)
				hoursView.setSelectOptions(alarmTime.getHour() - 13);
			else
				hoursView.setSelectOptions(alarmTime.getHour() - 1);
			
		}
		else
			hoursView.setSelectOptions(6);
		
		
		CharacterPickerView minsView = (CharacterPickerView) view
				.findViewById(R.id.minsView);
		OptionsWindowHelper.setPickerData(minsView, OptionsWindowHelper.TYPE.MIN, typeFace);
		 minLabel=(TextView)view.findViewById(R.id.minLabel);
		 minsView.setOnOptionChangedListener(new CharacterPickerView.OnOptionChangedListener() {
						@Override
						public void onOptionChanged(CharacterPickerView pickerView,
														int option1, int option2, int option3) {
							
							// The minute index is the minute itself, so only index 1 takes the
							// singular label.
							if(option1==1)
								minLabel.setText("min");
							else
								minLabel.setText("mins");
							
								minsValue = option1;
					}
		 });
		 if(alarmTime!=null)
		 {
			 minsView.setSelectOptions(alarmTime.getMinute());
		 }
		 else
			 minsView.setSelectOptions(00);

		
		CharacterPickerView formatView = (CharacterPickerView) view
				.findViewById(R.id.formatView);
		OptionsWindowHelper.setPickerData(formatView, OptionsWindowHelper.TYPE.FORMAT,
				typeFace);
		formatView.setOnOptionChangedListener(new CharacterPickerView.OnOptionChangedListener() {
					@Override
					public void onOptionChanged(CharacterPickerView pickerView,
							int option1, int option2, int option3) {

						formatValue = option1;
					}
				});
		if (alarmTime != null) 
		{
			// Hours 0–11 select index 0 (AM) and 12–23 select index 1 (PM), which matches the hour
			// mapping above.
			if (alarmTime.getHour() < 12) {
			 	formatView.setSelectOptions(0);
			} else {
				formatView.setSelectOptions(1);
			}
		} else {
				formatView.setSelectOptions(0);
		}
		
		
		Button setBtn = (Button) view.findViewById(R.id.setBtn);
		setBtn.setOnClickListener(this);
		
		Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(this);
		

		/// change fonts
		AndroidUtils.changeFontsWithTags(getActivity(), (ViewGroup) view, AndroidUtils.Font.CABIN);
		return view;

	
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The no-title feature has to be requested here, before the dialog's content is set, or
		// Android rejects it.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.setBtn:
			{
				// Converts the 12-hour pick back to 24-hour form: 12 AM becomes 0, other AM hours
				// stay as they are, 12 PM stays 12, and 3 PM becomes 15.
				if(formatValue==0) {
					if(hoursValue==12) {
						hoursValue = 0; // 12AM = 0)
					}
				} else { // 12PM - now 12
					if(hoursValue!=12) {
						hoursValue = hoursValue+12;
					}
				}
	
				 AlarmTime alaramTime = new AlarmTime(
						hoursValue,
						minsValue,
						AlarmTime.REPEAT_ON.ALLDAYS);
				TaskManager taskManager = CommonUtils.getTaskManager();
	
				// With no TaskManager nothing is sent and no status is broadcast, but the dialog
				// is still dismissed.
				if (taskManager != null) {
					taskManager.doUserDeviceCommand(FLOW_TYPE.USER_CONF,
							USER_DEVICE_COMMAND.SET_ALARM,
							alaramTime, new UserDeviceCommandCallback() {

								@Override
								public void done(USER_DEVICE_COMMAND command,
										DeviceDetails deviceDetails,
										UserDeviceCommandStatus callerCommand) {
									
									// Stores whatever the command returns as the shared alarm
									// state, whether the command succeeded or not; Cancel later
									// reads that state.
									NewDeviceMgmtActivity.alarmTime=(AlarmTime)callerCommand.data;
									if (callerCommand.isSuccess()) {
										BroadcastManager.sendBroadcast("ALARM_STATUS",true);
									}
									else
									{
										BroadcastManager.sendBroadcast("ALARM_STATUS",false);
									}
								}
							});
				}

				dismiss();
				break;
			}
		case R.id.cancelBtn:
				// Reports the alarm as set only when a stored alarm exists and says it is set.
				BroadcastManager.sendBroadcast("ALARM_STATUS",NewDeviceMgmtActivity.alarmTime!=null &&NewDeviceMgmtActivity.alarmTime.isAlarmSet()?true:false);
			dismiss();
			break;
		default:
			BroadcastManager.sendBroadcast("ALARM_STATUS",NewDeviceMgmtActivity.alarmTime!=null &&NewDeviceMgmtActivity.alarmTime.isAlarmSet()?true:false);
			dismiss();
			break;
		}
	}
}
