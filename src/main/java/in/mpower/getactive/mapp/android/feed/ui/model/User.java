package in.mpower.getactive.mapp.android.feed.ui.model;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A user as tiles, comments and tribes store it in Firebase and Realm (UserPersistance copies these
 * fields by name).
 */
@Getter
@Setter
@EqualsAndHashCode(of = "id")
public class User implements Serializable {
    private String id;
    private String name;
    private String imageUrl;
    private String userType;
}
