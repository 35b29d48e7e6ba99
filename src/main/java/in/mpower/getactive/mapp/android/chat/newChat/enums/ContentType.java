/*
 * Lists the six kinds of content a chat item can carry.
 */
package in.mpower.getactive.mapp.android.chat.newChat.enums;

public enum ContentType {
    TEXT, IMAGE, AUDIO, VIDEO, LINK, DOC
}
