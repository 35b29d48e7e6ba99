/*
 * Gives the parameter name to use when a value is sent to Firebase.
 */
package in.mpower.getactive.mapp.android.common.analytics.models;

public interface FirebaseParamName {
    String getFBParamName();
}
