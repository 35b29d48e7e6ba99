/*
 * Delivery stages of a message, from created through sent and delivered to read.
 */
package in.mpower.getactive.mapp.android.chat.newChat.enums;

public enum MessageDeliveryStatus {
    CREATED,SENT,DELIVERED,READ
}
