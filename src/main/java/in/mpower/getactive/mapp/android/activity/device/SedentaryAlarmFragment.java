package in.mpower.getactive.mapp.android.activity.device;

import android.app.Activity;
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
import android.widget.Toast;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.FLOW_TYPE;
import in.mpower.getactive.mapp.android.activity.device.ble.NewDeviceMgmtActivity;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.activity.device.ble.USER_DEVICE_COMMAND;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandCallback;
import in.mpower.getactive.mapp.android.activity.device.ble.UserDeviceCommandStatus;
import in.mpower.getactive.mapp.android.common.profile.SedentaryAlertTime;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.BroadcastManager;
import in.mpower.getactive.mapp.android.libscroller.CharacterPickerView;

/**
 * Dialog for choosing the sedentary alert interval in 15-minute steps. Picker option i stands for
 * (i + 1) * 15 minutes, and an existing alert preselects its option. Set sends the interval to the
 * connected device through the TaskManager. When the result comes back, the callback updates
 * NewDeviceMgmtActivity.sedAlertTime and broadcasts SED_ALARM_STATUS. Cancel, and any other click,
 * rebroadcasts the current alarm state and closes the dialog.
 */
public class SedentaryAlarmFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Alert passed to instance(); it is used only to preselect the picker option.
     */
    private SedentaryAlertTime sedAlertTime;
    /**
     * Interval in minutes sent on Set; it changes only when the picker reports a new option.
     */
    private int minsValue = 15;
    /**
     * Captured in onCreateView so that the command callback can still show a toast after the
     * dialog has been dismissed.
     */
    private Activity activity;

    /**
     * Factory that keeps the alert in a field instead of fragment arguments.
     */
    public static SedentaryAlarmFragment instance(SedentaryAlertTime sedAlertTime) {
        SedentaryAlarmFragment sedentaryAlarmFragment = new SedentaryAlarmFragment();
        sedentaryAlarmFragment.sedAlertTime = sedAlertTime;
        return sedentaryAlarmFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.activity_sedentary_alarm, null);

        activity = getActivity();

        CharacterPickerView minsPickerView = (CharacterPickerView) view.findViewById(R.id.minsView);

        Typeface typefaceBold = AndroidUtils.getTypeFace(getActivity(), AndroidUtils.Font.MONT_B);
        OptionsWindowHelper.setPickerData(minsPickerView, OptionsWindowHelper.TYPE.SEDENTARY, typefaceBold);

        minsPickerView.setOnOptionChangedListener(new CharacterPickerView.OnOptionChangedListener() {
            @Override
            public void onOptionChanged(CharacterPickerView view, int options1, int options2, int options3) {
                // Option index to minutes: index 0 is 15, index 1 is 30, index 3 is 60.
                minsValue = (options1 + 1) * 15;
            }
        });

        int oldMins = 1;

        if (sedAlertTime != null && sedAlertTime.getDuration() > 0) {

            // Inverse of the picker mapping: a 45-minute duration gives 45 / 15 - 1 = 2, the
            // 45-minute option. Integer division rounds a value between steps down.
            oldMins = (sedAlertTime.getDuration() / 15) - 1;
        }

        minsPickerView.setSelectOptions(oldMins);

        ((Button) view.findViewById(R.id.setBtn)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.cancelBtn)).setOnClickListener(this);

        AndroidUtils.changeFontsWithTags(getActivity(), (ViewGroup) view, AndroidUtils.Font.CABIN);

        return view;
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.setBtn:

                // The chosen interval is always sent to repeat on all days.
                final SedentaryAlertTime sedAlertTime = new SedentaryAlertTime(minsValue, SedentaryAlertTime.REPEAT_ON.ALLDAYS);
                TaskManager taskManager = CommonUtils.getTaskManager();

                // With no TaskManager the command is not sent and no status is broadcast; the
                // dialog still closes.
                if (taskManager != null) {
                    taskManager.doUserDeviceCommand(FLOW_TYPE.USER_CONF,
                            USER_DEVICE_COMMAND.SET_SEDENTARY_ALERT,
                            sedAlertTime, new UserDeviceCommandCallback() {
                                @Override
                                public void done(USER_DEVICE_COMMAND commandType, DeviceDetails deviceDetails, UserDeviceCommandStatus commandStatus) {

                                    // Runs after the dialog has closed. Success saves the new
                                    // alert as the shared current value; failure clears it.
                                    // Listeners receive a matching true or false in
                                    // SED_ALARM_STATUS.
                                    if (commandStatus.isSuccess()) {
                                        NewDeviceMgmtActivity.sedAlertTime = sedAlertTime;
                                        BroadcastManager.sendBroadcast("SED_ALARM_STATUS", true);

                                        if (activity != null) {
                                            Toast.makeText(activity, activity.getString(R.string.sedentary_alert_success), Toast.LENGTH_SHORT).show();
                                        }

                                    } else {
                                        NewDeviceMgmtActivity.sedAlertTime = null;
                                        BroadcastManager.sendBroadcast("SED_ALARM_STATUS", false);

                                        if (activity != null) {
                                            Toast.makeText(activity, activity.getString(R.string.sedentary_alert_failure), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                }
                // Dismissed right away, without waiting for the device to reply.
                dismiss();
                break;

            case R.id.cancelBtn:
                // Rebroadcasts the unchanged state, true only when a stored alert exists and
                // reports isAlarmSet, so that listeners can restore their controls.
                BroadcastManager.sendBroadcast("SED_ALARM_STATUS", NewDeviceMgmtActivity.sedAlertTime != null && NewDeviceMgmtActivity.sedAlertTime.isAlarmSet());
                dismiss();
                break;

            default:
                BroadcastManager.sendBroadcast("SED_ALARM_STATUS", NewDeviceMgmtActivity.sedAlertTime != null && NewDeviceMgmtActivity.sedAlertTime.isAlarmSet());
                dismiss();
                break;
        }
    }
}
