/*
 * Wraps a list of CheckUpCard entries.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import java.util.List;

public class CheckUpEventCards {

    private List<CheckUpCard> checkUpCards;

}
