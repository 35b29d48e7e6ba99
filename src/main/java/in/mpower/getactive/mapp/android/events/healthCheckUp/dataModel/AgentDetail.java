package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import lombok.Getter;

/**
 * The phlebotomist assigned to an order.
 */
@Getter
public class AgentDetail {

    private String name;
    private String phone;

}
