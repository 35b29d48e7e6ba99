/*
 * An event ready for Firebase: its event name plus a Bundle of parameters.
 */
package in.mpower.getactive.mapp.android.common.analytics.models;

import android.os.Bundle;

public interface FirebaseAnalyticEvent {
    String getFBEventName();

    Bundle getParamsBundle();
}
