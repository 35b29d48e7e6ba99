/*
 * Wraps a list of stamps in one object with Lombok-generated equality, accessors and constructors.
 */
package in.mpower.getactive.mapp.android.rewards.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class UserStampInfo {
    private List<StampInfo> stamps;
}
