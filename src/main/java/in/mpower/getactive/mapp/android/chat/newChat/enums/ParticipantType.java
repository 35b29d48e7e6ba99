/*
 * Lists the three roles a chat participant can have.
 */
package in.mpower.getactive.mapp.android.chat.newChat.enums;

public enum ParticipantType {
    USER,EXPERT,ADMIN
}
