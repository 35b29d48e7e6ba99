/*
 * Lists the collection types home, lab and office.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public enum CollectionType {

    home, lab, office

}
