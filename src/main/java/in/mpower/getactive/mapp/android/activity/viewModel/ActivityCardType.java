/*
 * Names the two card kinds, steps and sleep, used as keys of the card data map.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

public enum ActivityCardType {
    steps, sleep;
}
