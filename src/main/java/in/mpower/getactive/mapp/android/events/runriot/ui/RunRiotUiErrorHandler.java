/*
 * Shows feedback for run errors: most error types raise a long toast, while NO_RUN_DATA instead
 * reveals the supplied TextView with a fixed message. Instances come from getInstance, each
 * wrapping the given view and context.
 */
package in.mpower.getactive.mapp.android.events.runriot.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.events.runriot.model.UserRunDetails;

public class RunRiotUiErrorHandler {

    private final TextView view;
    private final Context context;

    private RunRiotUiErrorHandler(TextView view, Context context) {

        this.view = view;
        this.context = context;
    }

    /**
     * Returns a new instance on every call; nothing is cached.
     */
    public static RunRiotUiErrorHandler getInstance(TextView view, Context context) {
        return new RunRiotUiErrorHandler(view, context);
    }
    //return true if continue;
    public boolean handleErrorAndContinueUiFlow(UserRunDetails.RunErrorType errorType) {
        // A null errorType throws NullPointerException at the switch, and any value without a case
        // shows nothing.
        switch (errorType) {
            case GPS_LOCATION_NOT_FOUND:
                Toast.makeText(context, "GPS location not available, please come under open sky.", Toast.LENGTH_LONG).show();
                break;
            case REGISTER_SERVER_ERROR:
                Toast.makeText(context, "Something went wrong please try again.", Toast.LENGTH_LONG).show();
                break;
            case START_SERVER_ERROR:
                Toast.makeText(context, "Something went wrong please try again. Please check device time ,gps signal.", Toast.LENGTH_LONG).show();
                break;
            case ABANDON_SERVER_ERROR:
                Toast.makeText(context, "Something went wrong please try again.", Toast.LENGTH_LONG).show();
                break;
            case COMPLETE_SERVER_ERROR:
                Toast.makeText(context, "Failed to submit run details to server", Toast.LENGTH_LONG).show();
                break;
            case NO_RUN_DATA:
                view.setVisibility(View.VISIBLE);
                view.setText("No data is available.");
                break;
        }
        // Every branch reaches this line, so the result is false for all error types.
        return false;
    }

    /**
     * Shows the caller's message unchanged in a long toast.
     */
    public void handleErrorAndContinueUiFlow(String errorMsg) {
        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
    }
}
