package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

/**
 * Callback that receives the chosen pin code together with its collection type.
 */
public interface PinCodeBottomSheetInterface {

    void updateWith(String pinCode, CollectionType collectionType);
}
