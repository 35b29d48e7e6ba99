/*
 * Entry point for MyCardFragment: it passes a walkathon to the inherited handleInitialData, which
 * drives the LiveData the card observes.
 */
package in.mpower.getactive.mapp.android.events.walkathon.walkathon_cards.my_card;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.events.walkathon.BaseViewModelForMyData;
import in.mpower.getactive.mapp.android.events.walkathon.Walkathon;

public class MyCardViewModel extends BaseViewModelForMyData {
    void handleData(@NonNull Walkathon walkathon) {
        handleInitialData(walkathon);
    }
}
