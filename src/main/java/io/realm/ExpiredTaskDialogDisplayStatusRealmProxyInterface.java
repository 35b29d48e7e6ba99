/*
 * Getter and setter pairs for a String taskExecutionId and a boolean alreadyShown flag.
 */
package io.realm;

public interface ExpiredTaskDialogDisplayStatusRealmProxyInterface {
    public String realmGet$taskExecutionId();
    public void realmSet$taskExecutionId(String value);
    public boolean realmGet$alreadyShown();
    public void realmSet$alreadyShown(boolean value);
}
