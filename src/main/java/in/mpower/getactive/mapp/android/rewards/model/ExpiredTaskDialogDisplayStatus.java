/*
 * Records, for one task execution keyed by its id, whether its expired-task dialog has already
 * been shown.
 */
package in.mpower.getactive.mapp.android.rewards.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ExpiredTaskDialogDisplayStatus extends RealmObject {
    @PrimaryKey
    private String taskExecutionId;
    private boolean alreadyShown;
}
