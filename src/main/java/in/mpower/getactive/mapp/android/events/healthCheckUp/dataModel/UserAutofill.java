package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import lombok.Getter;

/**
 * Patient details the server suggests for a booking; dob is "yyyy-MM-dd".
 */
@Getter
public class UserAutofill {

    private String name;
    private String email;
    private String dob;
    private String gender;
    private String imgUrl;

}
