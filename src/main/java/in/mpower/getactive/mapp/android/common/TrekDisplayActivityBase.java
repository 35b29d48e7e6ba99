/*
 * Adds a map or leaderboard toggle to ActivityBase screens. The first resume finds the RadioGroup,
 * gives both buttons the Cabin font, and sends each selection to the subclass's onMapSelected or
 * onLeaderboardSelected. Helpers change the button labels and select a side from code.
 */
package in.mpower.getactive.mapp.android.common;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;

public abstract class TrekDisplayActivityBase extends ActivityBase implements RadioGroup.OnCheckedChangeListener {
    /**
     * Stays null until the first onResume, so setMapSelector called before then would throw.
     */
    protected RadioGroup mapLeaderboardRadioSwitch;

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume wires the toggle; later resumes leave it alone.
        if(mapLeaderboardRadioSwitch == null)
            setView();
    }

    private void setView() {
        mapLeaderboardRadioSwitch = (RadioGroup) findViewById(R.id.mapLeaderboardSelector);
        mapLeaderboardRadioSwitch.setOnCheckedChangeListener(this);
        Typeface cabinRegular = AndroidUtils.getTypeFace(this, AndroidUtils.Font.CABIN);
        RadioButton radioButton = (RadioButton) findViewById(R.id.mapSelector);
        radioButton.setTypeface(cabinRegular);
        radioButton = (RadioButton) findViewById(R.id.leaderboardSelector);
        radioButton.setTypeface(cabinRegular);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Any id other than mapSelector counts as leaderboard, including -1 when the selection is
        // cleared.
        if (id == R.id.mapSelector)
            onMapSelected();
        else
            onLeaderboardSelected();
    }

    protected abstract void onMapSelected();

    protected abstract void onLeaderboardSelected();

    protected void setMapSelectorText(String text) {
        // The label changes only when Assert.isValid accepts the text; otherwise it keeps its
        // current label.
        if(Assert.isValid(text)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.mapSelector);
            radioButton.setText(text);
        }
    }

    protected void setLeaderboardSelectorText(String text) {
        if(Assert.isValid(text)) {
            RadioButton radioButton = (RadioButton) findViewById(R.id.leaderboardSelector);
            radioButton.setText(text);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * RadioGroup.check fires onCheckedChanged only when the selection changes, so this runs the
     * matching callback unless that side is already selected.
     */
    protected void setMapSelector(boolean mapNotLeaderboard) {
        if(mapNotLeaderboard)
            mapLeaderboardRadioSwitch.check(R.id.mapSelector);
        else
            mapLeaderboardRadioSwitch.check(R.id.leaderboardSelector);
    }
}
