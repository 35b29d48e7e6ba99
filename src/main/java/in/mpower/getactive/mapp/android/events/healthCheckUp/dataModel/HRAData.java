/*
 * Read-only pair of an id and a submitted flag, both boxed and so possibly null.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import lombok.Getter;

@Getter
public class HRAData {

    private Long id;
    private Boolean submitted;

}
