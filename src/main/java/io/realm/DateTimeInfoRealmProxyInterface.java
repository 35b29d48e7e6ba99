/*
 * Getter and setter pairs for seven DateTimeInfo fields: a String id, four long time values
 * (upTime, bootTime, localTime, serverTime) and two boolean flags, each realmGet$ read matched by
 * a realmSet$ write.
 */
package io.realm;

public interface DateTimeInfoRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public long realmGet$upTime();
    public void realmSet$upTime(long value);
    public long realmGet$bootTime();
    public void realmSet$bootTime(long value);
    public long realmGet$localTime();
    public void realmSet$localTime(long value);
    public long realmGet$serverTime();
    public void realmSet$serverTime(long value);
    public boolean realmGet$timeChangedManually();
    public void realmSet$timeChangedManually(boolean value);
    public boolean realmGet$hasRebooted();
    public void realmSet$hasRebooted(boolean value);
}
