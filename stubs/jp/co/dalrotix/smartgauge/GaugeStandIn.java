/*
 * Stand-in for the hand-held track gauge (a Bluetooth LE device, which is not rebuilt here).
 * It plays the gauge over Robolectric's Bluetooth shadows, so that the app's own BluetoothBle1
 * and ClassCom run unchanged against it: it pairs a gauge named like D02341-0001, answers the
 * gatt the app opens (connection, the gauge service with its four characteristics, notifications),
 * replies to each command written to it as "CMD,value" from the values it holds, and notifies the
 * readings that whoever runs it hands in, with its own WGZ / WXZ zero values added.
 */
package jp.co.dalrotix.smartgauge;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GaugeStandIn {
    static final UUID SERVICE = UUID.fromString("3d1dcbe3-bb42-4f45-a365-22664c2a509d");
    static final UUID COMMAND = UUID.fromString("2ad2b144-2383-4eb2-8780-32472d654909");
    static final UUID GAUGE = UUID.fromString("b7e6d0a5-5109-4321-88b6-34a462789cc4");
    static final UUID CROSS = UUID.fromString("86be6eb0-dce4-4b9e-99f9-14a2169c9d6a");
    static final UUID BATTERY = UUID.fromString("68742e25-3321-4ab7-92a6-4b81ede95790");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Each write command and the read command that answers what it wrote. */
    static final Map<String, String> WRITE_TO_READ = Map.ofEntries(
            Map.entry("WGL", "RGL"), Map.entry("WXC", "RXC"), Map.entry("WXZ", "RXZ"),
            Map.entry("WGZ", "RGZ"), Map.entry("WG0", "RG0"), Map.entry("WX0", "RX0"),
            Map.entry("WG1", "RG1"), Map.entry("WX1", "RX1"), Map.entry("WXF", "RXF"),
            Map.entry("WDD", "RDD"), Map.entry("SNO", "SNR"));
    static final String[] CALIBRATION = {"RXZ", "RGZ", "RX0", "RX1", "RG0", "RG1"};

    final BluetoothDevice device;
    /** What the gauge holds, by the read command that answers it. */
    final Map<String, String> values = new HashMap<>();
    private final Map<String, String> start = new HashMap<>();
    /** Every command the app wrote, as written ("CMD" or "CMD,value"). */
    final List<String> commands = new ArrayList<>();
    /** False: the gauge is out of reach and a connection attempt is never answered. */
    boolean inRange = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattService service;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Switches Bluetooth on and pairs a gauge of this name, with the other paired devices given. */
    static GaugeStandIn pair(String name, BluetoothDevice... others) {
        GaugeStandIn gauge = new GaugeStandIn(name);
        Set<BluetoothDevice> bonded = new HashSet<>(List.of(others));
        bonded.add(gauge.device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        return gauge;
    }

    /** A paired device that is not a gauge, to be handed to pair(). */
    static BluetoothDevice otherDevice(String name, String address) {
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance(address);
        shadowOf(dev).setName(name);
        return dev;
    }

    GaugeStandIn(String name) {
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        start.putAll(Map.of("RXC", "1130", "RGL", "1067", "RDD", "0", "VER", "1.03", "RXF", "0",
                "SNR", "0001"));
        for (String key : CALIBRATION) start.put(key, "0");
        start.put("RX1", "1");
        start.put("RG1", "1");
        values.putAll(start);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Peripheral());
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID id : new UUID[] {COMMAND, GAUGE, CROSS, BATTERY}) {
            int props = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                    | (id == COMMAND ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0);
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(id, props,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(ch);
            shadowOf(gatt).allowCharacteristicNotification(ch);
        }
        shadowOf(gatt).addDiscoverableService(service);
        // A real gauge answers later, not inside connectGatt.
        if (inRange) main.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** The gauge drops the link (out of reach, switched off). */
    void dropLink() {
        inRange = false;
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Hands the gauge a gauge and cross-level reading; it adds its zero values and notifies both. */
    void reading(double gauge, double cross) {
        notify(GAUGE, text(gauge + Double.parseDouble(values.get("RGZ"))));
        notify(CROSS, text(cross + Double.parseDouble(values.get("RXZ"))));
    }

    void battery(int percent) {
        notify(BATTERY, String.valueOf(percent));
    }

    String lastCommand() {
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    private static String text(double v) {
        return BigDecimal.valueOf(v).setScale(3, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private void notify(UUID id, String text) {
        BluetoothGattCharacteristic ch = service.getCharacteristic(id);
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        ch.setValue(bytes);
        app.onCharacteristicChanged(gatt, ch, bytes);
    }

    /** Carries out one command and answers it on the command characteristic. */
    private void command(String written) {
        commands.add(written);
        String[] parts = written.split(",", 2);
        String cmd = parts[0];
        String arg = parts.length > 1 ? parts[1] : "";
        String reply;
        if (cmd.equals("INI")) {
            if (arg.equals("0")) for (String key : CALIBRATION) values.put(key, start.get(key));
            reply = arg;
        } else if (WRITE_TO_READ.containsKey(cmd)) {
            values.put(WRITE_TO_READ.get(cmd), arg);
            reply = arg;
        } else {
            reply = values.getOrDefault(cmd, "");
        }
        main.post(() -> notify(COMMAND, cmd + "," + reply));
    }

    /** Stands between the shadow gatt and the app's callback, to see what the app writes. */
    private class Peripheral extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Acknowledged later, as over the air: the app enables the next one from this callback.
            main.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            app.onCharacteristicWrite(g, ch, status);
            if (ch.getUuid().equals(COMMAND)) command(new String(ch.getValue(), StandardCharsets.US_ASCII));
        }
    }
}
