/*
 * Robolectric tests of the launcher screen that lists bonded units. They cover the group header
 * row above the units, a tap that starts TopActivity with the unit's address, the request to
 * switch Bluetooth on, the empty-list message and the way to the Bluetooth settings. row and rows
 * read the adapter behind android.R.id.list, so the header counts as position 0.
 */
package com.selrato.gm.mobiletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrato.standin.Host;
import com.selrato.standin.Pairing;
import com.selrato.standin.Unit;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class UnitSelectActivityTest extends AppTest {

    static DeviceData row(Activity a, int i) {
        return (DeviceData) ((ListView) a.findViewById(android.R.id.list)).getAdapter().getItem(i);
    }

    static int rows(Activity a) {
        return ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    @Test
    public void listsPairedUnitsAndTapOpensTopWithAddress() throws Exception {
        Pairing.pair(new Unit("single"), new Unit("dual"));
        Activity a = Host.launch().get();

        // One header and two units.
        assertEquals(3, rows(a));
        assertEquals(a.getString(R.string.device_list_paired), row(a, 0).groupTitle);
        assertEquals("GM10-1", row(a, 1).name);
        assertEquals("00:11:22:33:44:01", row(a, 1).address);
        ListView list = a.findViewById(android.R.id.list);
        // The header row cannot be clicked, but unit rows can.
        assertFalse(list.getAdapter().isEnabled(0));
        assertTrue(list.getAdapter().isEnabled(2));

        // Position 2 is the second bonded unit, so its address reaches TopActivity in the ADDRESS
        // extra.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("00:11:22:33:44:02", started.getStringExtra("ADDRESS"));
    }

    @Test
    public void bluetoothOffAsksToEnableThenRebuildsOrShowsMessage() throws Exception {
        Pairing.pair(new Unit("single"));
        // Bluetooth is switched off after pairing, so launching must ask to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity a = Host.launch().get();

        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // The list stays empty while the request is open.
        assertEquals(0, rows(a));
        // A refusal shows the activate-Bluetooth message instead of the list.
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        TextView message = a.findViewById(R.id.body_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(a.getString(R.string.device_list_activate_bt_function), message.getText().toString());

        a = Host.launch().get();
        ask = shadowOf(a).getNextStartedActivityForResult().intent;
        // The adapter is turned on before the OK result arrives, so the rebuilt list holds one
        // header and one unit.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(2, rows(a));
    }

    @Test
    public void nothingPairedShowsNoDevice() throws Exception {
        // With no arguments, there are no bonded devices at all.
        Pairing.pair();
        Activity a = Host.launch().get();
        TextView message = a.findViewById(R.id.body_message);
        assertEquals(a.getString(R.string.device_list_no_device_found), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
    }

    @Test
    public void addDeviceOpensBluetoothSettings() throws Exception {
        Pairing.pair(new Unit("single"));
        Activity a = Host.launch().get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_device));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.device_list_move_to_config_msg), shadowOf(dialog).getMessage().toString());
        // The settings screen opens only after the confirmation's positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}
