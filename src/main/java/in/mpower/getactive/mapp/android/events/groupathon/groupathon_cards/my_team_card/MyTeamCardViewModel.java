/*
 * Forwards the groupathon to the base class's handleInitialData, whose inherited LiveData getters
 * the card fragment observes.
 */
package in.mpower.getactive.mapp.android.events.groupathon.groupathon_cards.my_team_card;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.events.data.Groupathon;
import in.mpower.getactive.mapp.android.events.groupathon.BaseViewModelForMyTeamData;

public class MyTeamCardViewModel extends BaseViewModelForMyTeamData {

    void handleData(@NonNull Groupathon groupathon) {
        handleInitialData(groupathon);
    }
}
