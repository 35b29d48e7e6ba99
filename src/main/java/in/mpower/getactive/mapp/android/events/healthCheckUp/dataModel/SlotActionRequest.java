/*
 * Package-private enum naming the three actions a slot request can carry.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

enum SlotActionRequest {
    BLOCK, BOOK, UNBLOCK
}
