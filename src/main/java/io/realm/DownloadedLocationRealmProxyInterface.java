/*
 * Getter and setter pairs for three String fields: id, downloadID and runID.
 */
package io.realm;

public interface DownloadedLocationRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$downloadID();
    public void realmSet$downloadID(String value);
    public String realmGet$runID();
    public void realmSet$runID(String value);
}
