/*
 * Callback through which a walkathon card reports a tap, passing which of the two card kinds was
 * selected.
 */
package in.mpower.getactive.mapp.android.events.walkathon.walkathon_cards;

import android.support.annotation.NonNull;

public interface WalkathonCardSelectionListener {
    void onWalkathonCardSelected(@NonNull WalkathonCardType walkathonCardType);

    enum WalkathonCardType {
        CARD_TYPE_LEADERBOARD,
        CARD_TYPE_MY_INFO
    }
}
