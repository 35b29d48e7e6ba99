/*
 * Empty model class with only a no-argument constructor and no fields or behaviour.
 */
package in.mpower.getactive.mapp.android.chat.newChat.viewModels;

public class Message {

    public Message() {
    }
}
