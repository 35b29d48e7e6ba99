package in.mpower.getactive.mapp.android.chat.newChat.models;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Name, image and description of a group conversation, stored under the header's groupInfo.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GroupInfo implements Serializable {
    private String name;
    private String image;
    private String description;
}
