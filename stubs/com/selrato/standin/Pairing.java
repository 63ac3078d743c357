/*
 * Stand-in wiring: switches the default Bluetooth adapter on and bonds one device per stand-in
 * Unit, with the unit's name and address, so that UnitSocket finds the unit behind it.
 */
package com.selrato.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class Pairing {
    static final Map<String, Unit> units = new HashMap<>();

    public static void pair(Unit... paired) {
        units.clear();
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (Unit u : paired) {
            BluetoothDevice d = ShadowBluetoothDevice.newInstance(u.address);
            shadowOf(d).setName(u.name);
            devices.add(d);
            units.put(u.address, u);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(devices);
    }

    static Unit unitAt(String address) {
        return units.get(address);
    }
}
