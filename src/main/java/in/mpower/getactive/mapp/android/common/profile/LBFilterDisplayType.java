/*
 * Display styles for a filter, with integer codes SWITCH 1 and RADIO 2.
 */
package in.mpower.getactive.mapp.android.common.profile;

public enum LBFilterDisplayType {

    SWITCH(1),RADIO(2);

    private int value;

    public int getValue() {
        return value;
    }

    LBFilterDisplayType(int value) {
        this.value = value;
    }
}
