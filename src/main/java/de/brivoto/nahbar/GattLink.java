package de.brivoto.nahbar;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Synchroner GATT-Client über eine eigene Ereignis-Warteschlange. Android erlaubt jeweils einen
 * GATT-Vorgang gleichzeitig – genau das erzwingt die Warteschlange zusammen mit strikt
 * sequentiellen Aufrufen. Einweg (einmal geöffnet, einmal geschlossen), damit kein veralteter
 * Zustand zurückbleibt.
 */
final class GattLink extends BluetoothGattCallback {

    private static final int EV_CONN = 1;
    private static final int EV_MTU = 2;
    private static final int EV_DISC = 3;
    private static final int EV_READ = 4;
    private static final int EV_WRITE = 5;

    private volatile BluetoothGatt gatt;
    private volatile boolean connected;
    private BluetoothGattService svc;
    private final LinkedBlockingQueue<Event> queue = new LinkedBlockingQueue<>();
    final String address;

    private GattLink(String address) {
        this.address = address;
    }

    /** Öffnet, verhandelt den MTU und liest die Dienstbeschreibung. */
    @SuppressLint("MissingPermission")
    static GattLink open(Context c, BluetoothDevice dev) throws IOException {
        GattLink link = new GattLink(dev.getAddress());
        try {
            // The link is its own callback, so every event for this connection lands in its queue.
            link.gatt = dev.connectGatt(c, false, link, BluetoothDevice.TRANSPORT_LE);
            if (link.gatt == null) throw new IOException("connectGatt fehlgeschlagen");
            Event e = link.await(EV_CONN, 12000);
            if (e.status != BluetoothGatt.GATT_SUCCESS || e.arg != BluetoothProfile.STATE_CONNECTED)
                throw new IOException("Verbindung fehlgeschlagen (" + e.status + ")");
            // 517 is requested; if no answer arrives within 3 s, the link carries on with whatever
            // MTU is in effect.
            if (link.gatt.requestMtu(517)) {
                try {
                    link.await(EV_MTU, 3000);
                } catch (IOException timeout) {
                    // A missing MTU answer is tolerated only while still connected; after a
                    // disconnect, the timeout is passed on.
                    if (!link.connected) throw timeout;
                }
            }
            if (!link.gatt.discoverServices()) throw new IOException("Dienstsuche abgelehnt");
            Event ds = link.await(EV_DISC, 10000);
            if (ds.status != BluetoothGatt.GATT_SUCCESS)
                throw new IOException("Dienstsuche fehlgeschlagen (" + ds.status + ")");
            link.svc = link.gatt.getService(Proto.SVC);
            if (link.svc == null) throw new IOException("Kein Rangr-Dienst auf dem Gerät");
            return link;
        } catch (IOException e) {
            // Any failure during opening releases the handle, so a half-open link is never
            // returned.
            link.close();
            throw e;
        } catch (RuntimeException e) {
            // Laufzeitfehler des Bluetooth-Stapels als IOException weiterreichen.
            link.close();
            throw new IOException(e);
        }
    }

    boolean isConnected() {
        return connected && gatt != null;
    }

    /** Liest ein Merkmal vollständig. */
    @SuppressLint("MissingPermission")
    byte[] read(UUID ch) throws IOException {
        BluetoothGattCharacteristic c = characteristic(ch);
        // Discards answers left over from earlier timed-out operations, so a late reply is not
        // taken for this read. Connection events stay, so a disconnect is still seen.
        drain();
        if (!gatt.readCharacteristic(c)) throw new IOException("Lesen abgelehnt");
        Event e = await(EV_READ, 8000);
        if (e.status != BluetoothGatt.GATT_SUCCESS || e.value == null)
            throw new IOException("Lesefehler (" + e.status + ")");
        return e.value;
    }

    /** Schreibt ein Merkmal mit Bestätigung. */
    @SuppressLint("MissingPermission")
    void write(UUID ch, byte[] value) throws IOException {
        BluetoothGattCharacteristic c = characteristic(ch);
        drain();
        // From API 33 the value is passed directly and the call returns a status code. Below that,
        // it is set on the characteristic object and the call returns only a boolean.
        if (Build.VERSION.SDK_INT >= 33) {
            int rc = gatt.writeCharacteristic(c, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (rc != BluetoothGatt.GATT_SUCCESS) throw new IOException("Schreiben abgelehnt (" + rc + ")");
        } else {
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            c.setValue(value);
            if (!gatt.writeCharacteristic(c)) throw new IOException("Schreiben abgelehnt");
        }
        Event e = await(EV_WRITE, 10000);
        if (e.status != BluetoothGatt.GATT_SUCCESS) throw new IOException("Schreibfehler (" + e.status + ")");
    }

    @SuppressLint("MissingPermission")
    void close() {
        // Both fields are cleared before the handle is touched, so isConnected() and
        // characteristic() refuse at once. A second call does nothing.
        connected = false;
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            // A failing disconnect must not stop close() from releasing the handle.
            try {
                g.disconnect();
            } catch (RuntimeException ignored) {
            }
            try {
                g.close();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private BluetoothGattCharacteristic characteristic(UUID ch) throws IOException {
        if (gatt == null || svc == null) throw new IOException("nicht verbunden");
        BluetoothGattCharacteristic c = svc.getCharacteristic(ch);
        if (c == null) throw new IOException("Merkmal fehlt");
        return c;
    }

    private void drain() {
        queue.removeIf(e -> e.type != EV_CONN);
    }

    private Event await(int type, long ms) throws IOException {
        // The deadline is absolute, so unrelated events that are skipped do not extend the wait.
        long until = System.currentTimeMillis() + ms;
        while (true) {
            long left = until - System.currentTimeMillis();
            if (left <= 0) throw new IOException("Zeitüberschreitung");
            Event e;
            try {
                e = queue.poll(left, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException("unterbrochen");
            }
            if (e == null) throw new IOException("Zeitüberschreitung");
            // Events of any other type are dropped here.
            if (e.type == type) return e;
            // Any connection event not reporting STATE_CONNECTED ends the wait, even when it comes
            // from an earlier change.
            if (e.type == EV_CONN && e.arg != BluetoothProfile.STATE_CONNECTED)
                throw new IOException("Verbindung getrennt");
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // Counts as connected only when the status is success and the new state is connected.
        connected = status == BluetoothGatt.GATT_SUCCESS
                && newState == BluetoothProfile.STATE_CONNECTED;
        queue.add(new Event(EV_CONN, status, newState, null));
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        queue.add(new Event(EV_MTU, status, mtu, null));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        queue.add(new Event(EV_DISC, status, 0, null));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c,
                                     byte[] value, int status) {
        queue.add(new Event(EV_READ, status, 0, value));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // From API 33 the value-carrying overload above delivers the read. The guard keeps this
        // one from queuing a second event.
        if (Build.VERSION.SDK_INT < 33)
            queue.add(new Event(EV_READ, status, 0, c.getValue()));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        queue.add(new Event(EV_WRITE, status, 0, null));
    }

    private static final class Event {
        final int type, status, arg;
        final byte[] value;

        Event(int type, int status, int arg, byte[] v) {
            this.type = type;
            this.status = status;
            this.arg = arg;
            this.value = v;
        }
    }
}
