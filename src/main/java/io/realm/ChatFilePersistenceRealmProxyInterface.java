/*
 * Declares realmGet$ and realmSet$ pairs for three String fields (messageId, fileName,
 * localUriString), plus a long fileSize and an int downloadStatus.
 */
package io.realm;

public interface ChatFilePersistenceRealmProxyInterface {
    public String realmGet$messageId();
    public void realmSet$messageId(String value);
    public String realmGet$fileName();
    public void realmSet$fileName(String value);
    public String realmGet$localUriString();
    public void realmSet$localUriString(String value);
    public long realmGet$fileSize();
    public void realmSet$fileSize(long value);
    public int realmGet$downloadStatus();
    public void realmSet$downloadStatus(int value);
}
