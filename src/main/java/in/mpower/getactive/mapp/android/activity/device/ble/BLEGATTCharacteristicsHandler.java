/*
 * Abstracts GATT operations on a device, addressing each characteristic by its service and
 * characteristic UUID strings; every call returns a boolean.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public interface BLEGATTCharacteristicsHandler {
    boolean writeCharacteristic(String serviceUUID, String characteristicUUID, byte[] data);

    boolean readCharacteristic(String serviceUUID, String characteristicUUID);

    boolean setCharacteristicNotification(String serviceUUID, String characteristicUUID, boolean enable);

    boolean isDeviceConnected();

    boolean writeCharacteristicNoResponse(String serviceUUID, String characteristicUUID, byte[] data);
}
