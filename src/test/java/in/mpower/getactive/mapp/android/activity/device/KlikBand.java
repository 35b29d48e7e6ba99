package in.mpower.getactive.mapp.android.activity.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * A Klik band at the far end of Robolectric's Bluetooth shadows. It advertises its service (0x0af0); when the app
 * connects it offers write characteristics af1 (fitness) and af6 (device) and notify characteristics af2 and af7, and
 * answers from its own radio thread, as a band does: every device command with a reply on af7 (battery, its clock as
 * last set, otherwise the command echoed); on af2 the start and end of a sync echoed, and each request for records with
 * the end-of-data marker (it holds none). It shows the text of call and PIN notifications.
 */
public final class KlikBand {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    public final BluetoothDevice device;
    /** Every frame the app wrote, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** Every text the band showed (PIN, caller). */
    public final List<String> shown = new CopyOnWriteArrayList<>();
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "band radio");
        t.setDaemon(true);
        return t;
    });
    private final BluetoothGattCharacteristic[] chars = new BluetoothGattCharacteristic[8];
    private byte[] clock = new byte[20];
    private StringBuilder text = new StringBuilder();

    public KlikBand(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Klik-" + address.substring(address.length() - 2));
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Hands the band's advertisement to each of the app's running scans. */
    public void advertise() throws Exception {
        ScanRecord record = (ScanRecord) ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class)
                .invoke(null, (Object) new byte[]{2, 1, 6, 3, 3, (byte) 0xf0, 0x0a});
        for (ScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()))
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, record, -60, System.nanoTime()));
    }

    /** Whether the app wrote a frame with this opcode and sub-opcode. */
    public boolean got(int op, int sub) {
        for (byte[] b : received) if (b.length > 1 && b[0] == op && b[1] == (byte) sub) return true;
        return false;
    }

    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt s = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(uuid(0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i : new int[]{1, 2, 6, 7}) {
            chars[i] = new BluetoothGattCharacteristic(uuid(i), BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            chars[i].addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902" + BASE), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(chars[i]);
            s.allowCharacteristicNotification(chars[i]);
        }
        s.addDiscoverableService(service);
        BluetoothGattCallback app = s.getGattCallback();
        s.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                radio.execute(() -> {
                    pause(); // later, as the stack reports it
                    app.onConnectionStateChange(g, status, state);
                });
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                radio.execute(() -> app.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] v = c.getValue().clone();
                received.add(v);
                radio.execute(() -> {
                    app.onCharacteristicWrite(g, c, status);
                    byte[] reply = answer(c == chars[1], v);
                    if (reply == null) return;
                    BluetoothGattCharacteristic n = chars[c == chars[1] ? 2 : 7];
                    n.setValue(reply);
                    app.onCharacteristicChanged(g, n);
                });
            }
        });
        radio.execute(gatt::connect);
    }

    private byte[] answer(boolean fitness, byte[] v) {
        if (fitness) return v[0] != 8 || v[1] == (byte) 0xee ? null : v[1] > 2 && v[2] == 1 ? new byte[]{8, (byte) 0xee} : v;
        if (v[0] == 2 && v[1] == 1) return new byte[]{2, 1, 0, 0, 0, 0, 0, 80, 0, 0};
        if (v[0] == 2 && v[1] == 3) return new byte[]{2, 3, clock[2], clock[3], clock[4], clock[5], clock[6], clock[7], clock[8]};
        if (v[0] == 3 && v[1] == 1) clock = v;
        if (v[0] == 5 && v[1] == 1) {
            if (v[3] == 1) text = new StringBuilder();
            text.append(new String(v, v[3] == 1 ? 6 : 4, v.length - (v[3] == 1 ? 6 : 4)));
            if (v[3] == v[2]) shown.add(text.toString());
        }
        return v;
    }

    private static UUID uuid(int i) {
        return UUID.fromString("00000af" + i + BASE);
    }

    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
