/*
 * Transaction kinds; ADD is the only value, so any other stored text fails lookup.
 */
package in.mpower.getactive.mapp.android.activity.points.Data;

enum  TXN_TYPE {
    ADD
}
