/*
 * Shows a metric or imperial unit choice, starts it from the user's stored unit system, and sends
 * each new choice to the server through ProfileSettingHandler. A back arrow leaves the screen.
 * onCreate also asks CommunicationHandler to navigate to NAV_DEVICE right away.
 */
package in.mpower.getactive.mapp.android.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import in.mpower.getactive.mapp.android.common.profile.JAppPreferences;
import in.mpower.getactive.mapp.android.common.profile.ProfileSettingHandler;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_settings_layout);
        // Must follow setContentView, because the views are looked up in that layout.
        initialiseView();
        setupClickListeners();
    }

    void initialiseView() {

        findViewById(R.id.back_iv).setOnClickListener(v -> onBackPressed());
        handleRadioButton();
    }

    void handleRadioButton() {
        RadioButton metricRadio, imperialRadio;
        RadioGroup radioGroup = null;
        metricRadio = (RadioButton) findViewById(R.id.rb_metric);
        imperialRadio = (RadioButton) findViewById(R.id.rb_imperial);
        radioGroup = (RadioGroup) findViewById(R.id.rgUnit);
        JAppPreferences.UNIT_SYSTEM unitSystemValue = UnitSystemUtils.getUserUnitSystem();
        // The buttons are checked before the listener is attached, so the starting state does not
        // send an update.
        metricRadio.setChecked(unitSystemValue == JAppPreferences.UNIT_SYSTEM.METRIC);
        imperialRadio.setChecked(unitSystemValue == JAppPreferences.UNIT_SYSTEM.IMPERIAL);
        final RadioGroup finalRadioGroup = radioGroup;
        finalRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The id passed in is that of the newly checked button.
                RadioButton btn = (RadioButton) findViewById(i);
                Boolean isChecked = btn.isChecked();
                // Any button other than the imperial one maps to METRIC.
                JAppPreferences.UNIT_SYSTEM rvalue = JAppPreferences.UNIT_SYSTEM.METRIC; //default METRIC

                if (isChecked) {
                    if (btn == imperialRadio) rvalue = JAppPreferences.UNIT_SYSTEM.IMPERIAL;
                    // Sends a request only when the button reports as checked.
                    ProfileSettingHandler.updateUnitSystemReqToServer(rvalue);
                }
            }
        });
    }

    void setupClickListeners() {
        // Runs on every creation of this screen, not in response to a click.
        CommunicationHandler.getInstance().navigate("NAV_DEVICE", null, this);
    }
}
