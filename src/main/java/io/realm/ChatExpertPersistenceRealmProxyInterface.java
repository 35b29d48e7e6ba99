/*
 * Declares realmGet$ and realmSet$ accessor pairs for five String fields (expertId, expertise,
 * expertCategory, name, image) and two boolean fields, ate and pte; every getter has a setter of
 * the same type.
 */
package io.realm;

public interface ChatExpertPersistenceRealmProxyInterface {
    public String realmGet$expertId();
    public void realmSet$expertId(String value);
    public String realmGet$expertise();
    public void realmSet$expertise(String value);
    public String realmGet$expertCategory();
    public void realmSet$expertCategory(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$image();
    public void realmSet$image(String value);
    public boolean realmGet$ate();
    public void realmSet$ate(boolean value);
    public boolean realmGet$pte();
    public void realmSet$pte(boolean value);
}
