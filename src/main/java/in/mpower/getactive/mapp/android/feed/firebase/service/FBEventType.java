/*
 * Three kinds of change event: create, update and delete; constants only.
 */
package in.mpower.getactive.mapp.android.feed.firebase.service;

public enum  FBEventType {

    CREATE,
    UPDATE,
    DELETE

}
