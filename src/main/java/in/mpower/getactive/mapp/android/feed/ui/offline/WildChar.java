/*
 * Declares four constants naming wild characters, with no fields or methods.
 */
package in.mpower.getactive.mapp.android.feed.ui.offline;

public enum WildChar {


    DOT,HASH,DOLLAR,AT_THE_RATE
}
