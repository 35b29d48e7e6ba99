/*
 * Callback that tells a host which of two groupathon cards, leaderboard or team info, was tapped.
 */
package in.mpower.getactive.mapp.android.events.groupathon.groupathon_cards;

import android.support.annotation.NonNull;

public interface GroupathonCardSelectionListener {
    enum GroupathonCardType {
        CARD_TYPE_LEADERBOARD,
        CARD_TYPE_MY_TEAM_INFO
    }

    void onGroupathonCardSelected(@NonNull GroupathonCardType groupathonCardType);
}
