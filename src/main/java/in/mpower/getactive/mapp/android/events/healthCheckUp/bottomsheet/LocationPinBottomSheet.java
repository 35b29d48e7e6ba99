/*
 * A bottom sheet that asks for a pin code and passes it, together with the collection type chosen
 * by the caller, to a PinCodeBottomSheetInterface. getInstance stores the callback and the
 * collection type in fields before the sheet is shown. On confirm, text that Assert.isValid
 * accepts swaps the button for a progress indicator and goes to updateWith; any other text makes
 * the device vibrate briefly and shows the error message. Nothing shown here dismisses the sheet,
 * so the callback's owner decides what happens next.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.bottomsheet;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CollectionType;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.PinCodeBottomSheetInterface;

public class LocationPinBottomSheet extends BottomSheetDialogFragment {

    EditText pinEt;
    Button confirmButton;
    TextView errorMessageTv;
    FloatingActionButtonWithProgressBar progressBar;

    CollectionType location;

    PinCodeBottomSheetInterface sheetInterface;

    /**
     * Sets both values directly on the new instance, so this factory is how a sheet gets what it
     * needs to report back.
     */
    public static LocationPinBottomSheet getInstance(PinCodeBottomSheetInterface sheetInterface, CollectionType location) {
        LocationPinBottomSheet sheet = new LocationPinBottomSheet();
        sheet.sheetInterface = sheetInterface;
        sheet.location = location;
        return sheet;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_pin_bottomsheet_layout, container, false);
        initialiseView(view);
        return view;
    }

    private void initialiseView(View view) {
        pinEt = view.findViewById(R.id.pin_code_value_et);
        confirmButton = view.findViewById(R.id.confirm_button);
        errorMessageTv = view.findViewById(R.id.error_message_tv);
        progressBar = view.findViewById(R.id.data_loader_fabp);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text entered in the pin code field, passed to the callback unchanged.
                String address = pinEt.getText().toString();
                if (Assert.isValid(address)) {
                    progressBar.showLoader();
                    progressBar.setVisibility(View.VISIBLE);
                    // Hiding the button while loading stops a second tap from sending the same pin
                    // code again.
                    confirmButton.setVisibility(View.INVISIBLE);
                    sheetInterface.updateWith(address, location);
                } else {
                    // The vibrator service can be null, so the 100 millisecond buzz is only
                    // requested when it exists.
                    Vibrator vibrator = (Vibrator) getContext().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null)
                        vibrator.vibrate(100);
                    // The error message is made visible here.
                    errorMessageTv.setVisibility(View.VISIBLE);
                }
            }
        });
    }

}
