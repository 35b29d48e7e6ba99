/*
 * Plain mutable holder pairing a representation type string with its Dimension; unlike the stamp
 * classes, it is not a Realm object.
 */
package in.mpower.getactive.mapp.android.rewards.model;

import in.mpower.getactive.mapp.android.rewards.model.reward.Dimension;

import lombok.Getter;
import lombok.Setter;

@Getter@Setter
public class Representation {
    private String representationType;
    private Dimension dimension;
}
