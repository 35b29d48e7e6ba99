/*
 * Holds a message text and a flag telling whether it is HTML.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import lombok.Getter;

public class DisplayMessage {

    @Getter
    private String text;
    @Getter
    private boolean isHtml;

}
