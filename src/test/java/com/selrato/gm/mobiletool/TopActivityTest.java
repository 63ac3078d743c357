/*
 * Robolectric tests of the top screen shown after connecting to a unit. They cover login and unit
 * details, the Bluetooth password prompt, restoring from saved state, the recent-device list, the
 * menu, the options menu and background polling. Each test reaches a TopActivity through connect
 * or tap, then checks views by id and searches unit.received, the list of command strings the unit
 * got, for the exact commands expected. Dialogs are read back through ShadowAlertDialog, and idle
 * or waitFor let posted work and the app's threads catch up before an assertion.
 */
package com.selrato.gm.mobiletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrato.standin.Host;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class TopActivityTest extends AppTest {

    /**
     * The menu list carries android.R.id.list, so it is looked up inside the menu container rather
     * than across the whole screen, where another view could share that id.
     */
    static ListView menu(TopActivity top) {
        return (ListView) top.findViewById(R.id.menu_list_container).findViewById(android.R.id.list);
    }

    @Test
    public void loginOnAsUnitShowsUnitInfoAndMenu() throws Exception {
        // The login argument is user and password joined by a slash; the multi unit gets it as
        // CLoginMobile, whereas the single unit in a later test gets CLogin.
        TopActivity top = connect("multi", "oper/oper3");
        assertEquals("GM10", text(top, R.id.unitTypeName));
        assertEquals("GM10-3", text(top, R.id.unitBtDeviceName));
        assertEquals("BATCH-C - 3", text(top, R.id.unitInstrTag));
        assertEquals("S5T000003", text(top, R.id.unitSerial));
        // Six entries, the same count as the screens opened one by one in the menu test.
        assertEquals(6, menu(top).getAdapter().getCount());
        assertTrue(unit.received.contains("CLoginMobile,oper,oper3"));
    }

    @Test
    public void bluetoothPasswordPromptsUntilRightAndCancelCloses() throws Exception {
        TopActivity top = tap("dual");
        // The dual unit asks for a Bluetooth password only, so the prompt hides its user name
        // field.
        assertEquals(View.GONE, prompt().findViewById(R.id.username).getVisibility());
        answered = null;
        // A wrong password brings the prompt back; only the second answer leads to the unit
        // details being shown.
        answer(null, "wrong");
        answer(null, "bt2222");
        waitFor(() -> "GM10-2".equals(text(top, R.id.unitBtDeviceName)));

        TopActivity again = tap("dual");
        // Cancelling the prompt on a fresh tap must finish the activity rather than leave an empty
        // top screen.
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void restoredTopScreenKeepsOneMenuAndItsPasswordPrompt() throws Exception {
        connect("single", "admin/admin1");
        // Recreating must not add the menu fragment a second time: exactly one MenuListFragment is
        // expected once the list is visible again.
        TopActivity restored = (TopActivity) Host.recreate();
        waitFor(() -> restored.findViewById(R.id.top_root_listview).getVisibility() == View.VISIBLE);
        assertEquals(1, restored.getFragmentManager().getFragments().stream().filter(f -> f instanceof TopActivity.MenuListFragment).count());

        tap("dual");
        prompt();
        // The prompt is open when the activity is recreated; the answer given afterwards must
        // still connect, and no dialog may be left showing.
        TopActivity asking = (TopActivity) Host.recreate();
        answer(null, "bt2222");
        waitFor(() -> "GM10-2".equals(text(asking, R.id.unitBtDeviceName)));
        idle();
        assertTrue(ShadowAlertDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
    }

    @Test
    public void loginPromptsOnEmptyOrWrongThenFillsInOnNextConnection() throws Exception {
        // Three attempts in order: an empty password, a wrong one, then the right one. The empty
        // one must never reach the unit as a CLogin command.
        TopActivity top = connect("single", "admin/", "admin/bad", "admin/admin1");
        assertEquals("PLANT-A - 12", text(top, R.id.unitInstrTag));
        assertTrue(unit.received.contains("CLogin,admin,admin1"));
        assertFalse(unit.received.contains("CLogin,admin,"));

        // On the next connection the prompt comes up filled with the last accepted user and
        // password, and cancelling it finishes the activity.
        TopActivity again = tap("single");
        AlertDialog d = prompt();
        assertEquals("admin", ((TextView) d.findViewById(R.id.username)).getText().toString());
        assertEquals("admin1", ((TextView) d.findViewById(R.id.password)).getText().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void connectedUnitListsUnderRecentWithItsDate() throws Exception {
        connect("single", "admin/admin1");
        // Closing every activity and launching again rebuilds the unit list, which now has a
        // recent group.
        Host.closeAll();
        Activity list = Host.launch().get();
        ListView lv = list.findViewById(android.R.id.list);
        // Row 0 is the group header and row 1 the unit just connected, dated today in the medium
        // English date format.
        assertEquals(list.getString(R.string.device_list_recent), ((DeviceData) lv.getItemAtPosition(0)).groupTitle);
        DeviceData row = (DeviceData) lv.getItemAtPosition(1);
        assertEquals("00:11:22:33:44:01", row.address);
        assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, java.util.Locale.ENGLISH).format(new java.util.Date()), row.recent);
    }

    @Test
    public void menuItemsOpenTheirScreensAndBackIsIgnored() throws Exception {
        TopActivity top = connect("single", "admin/admin1");
        // The order matches menu positions 0 to 5.
        Class<?>[] screens = {AiTopActivity.class, MeasureSettingActivity.class, RecordTopActivity.class,
                DataSaveConfigActivity.class, UnitOperationActivity.class, DigitalMonitorActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // The click passes no view, position i and id i, and each click must start the
            // matching screen.
            menu(top).performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        }
        // A full Back press, down then up, leaves the top screen open.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(top.isFinishing());

        // On the dual unit, position 1 opens the dual variant of measure settings instead.
        top = connect("dual", "bt2222");
        menu(top).performItemClick(null, 1, 1);
        assertEquals(DualMeasureSettingActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionOpensDialogAndDisconnectReturnsToList() throws Exception {
        TopActivity top = connect("single", "admin/admin1");
        top.onOptionsItemSelected(new RoboMenuItem(R.id.action_version));
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Disconnect returns to the unit selection screen.
        top.onOptionsItemSelected(new RoboMenuItem(R.id.action_disconnect));
        assertEquals(UnitSelectActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pollsRunWithoutErrorDialog() throws Exception {
        connect("single", "admin/admin1");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The count taken here limits the checks to commands sent during the wait.
        int polls = unit.received.size();
        // This gives the app's periodic polls 4.5 s of real time; idle then runs any work waiting
        // on the main looper.
        Thread.sleep(4500);
        idle();
        // Both an empty command and FUser,0 must appear among the polls.
        assertTrue(unit.received.subList(polls, unit.received.size()).contains(""));
        assertTrue(unit.received.subList(polls, unit.received.size()).contains("FUser,0"));
        // The latest dialog is unchanged, so no error dialog came up during polling.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
