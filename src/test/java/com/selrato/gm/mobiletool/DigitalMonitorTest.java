/*
 * Tests the digital monitor, opened as top-menu item 5. It shows one grid cell per channel,
 * holding the name, unit, value and alarm marks. The tests check value formats and live updates,
 * switching display groups and the data request each switch sends, and keeping the name format
 * across visits. They also check that a reload is triggered by a setting changed on the unit and
 * that multi-batch groups are labelled by batch. showing and pickGroup wait for, and change, the
 * group the grid shows.
 */
package com.selrato.gm.mobiletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.selrato.standin.Host;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DigitalMonitorTest extends AppTest {

    /**
     * Reads the text of view id inside the grid child at index. index counts channels in display
     * order.
     */
    static String cell(Activity a, int index, int id) {
        GridLayout grid = a.findViewById(R.id.monitor_view_root);
        return ((TextView) ((ViewGroup) grid.getChildAt(index)).findViewById(id)).getText().toString();
    }

    /** Waits until the grid shows values for its channels. */
    static Activity showing(Activity a) {
        // Ready once the grid exists, has cells, and the first cell shows a value. Before that,
        // value text is empty.
        waitFor(() -> {
            GridLayout grid = a.findViewById(R.id.monitor_view_root);
            return grid != null && grid.getChildCount() > 0 && !cell(a, 0, R.id.ch_value).isEmpty();
        });
        return a;
    }

    static void pickGroup(Activity a, String label) {
        // Turns a group label into its navigation index, so tests can pick groups by the label the
        // user sees.
        int index = ((DigitalMonitorActivity) a).dispTargetManager.getDispgroupIndexFromLabel(label);
        a.getActionBar().setSelectedNavigationItem(index);
        // Runs the main looper so the new selection is acted on before the test goes on.
        idle();
    }

    @Test
    public void firstGroupShowsMovingValuesUnitsAlarmsAndOverRange() throws Exception {
        Activity mon = showing(open(connect("single", "admin/admin1"), 5));
        // The first group has 9 channels.
        assertEquals(9, ((GridLayout) mon.findViewById(R.id.monitor_view_root)).getChildCount());
        assertEquals("0001", cell(mon, 0, R.id.ch_name));
        assertEquals("V", cell(mon, 0, R.id.ch_unit));
        // Cell 0 shows a signed value with four decimals. Cell 7 shows a mantissa with two
        // decimals and an exponent. Cell 8 shows "+Over" in place of a number.
        assertTrue(cell(mon, 0, R.id.ch_value).matches("-?\\d\\.\\d{4}"));
        assertTrue(cell(mon, 7, R.id.ch_value).matches("\\d\\.\\d{2}E\\d+"));
        assertEquals("+Over", cell(mon, 8, R.id.ch_value));
        String alarms = cell(mon, 0, R.id.ch_alarm_1) + cell(mon, 0, R.id.ch_alarm_2);
        // The two alarm marks of cell 0 read H and L.
        assertEquals("HL", alarms);

        String before = cell(mon, 0, R.id.ch_value);
        // The value must change without any input from the test, which shows the grid keeps
        // polling.
        waitFor(() -> !cell(mon, 0, R.id.ch_value).equals(before));
    }

    @Test
    public void generatedChannelGroupShowsItsChannels() throws Exception {
        Activity mon = showing(open(connect("single", "admin/admin1"), 5));
        pickGroup(mon, "CH 0201-0216");
        // Picking the generated group must send an FData request for 0201–0216. Its grid then has
        // 16 cells, and the last is 0216.
        waitFor(() -> unit.received.contains("FData,1,0201,0216"));
        showing(mon);
        assertEquals(16, ((GridLayout) mon.findViewById(R.id.monitor_view_root)).getChildCount());
        assertEquals("0216", cell(mon, 15, R.id.ch_name));
    }

    @Test
    public void tagLabelFormatIsKeptOnNextVisit() throws Exception {
        TopActivity top = connect("single", "admin/admin1");
        Activity mon = showing(open(top, 5));
        mon.onOptionsItemSelected(new RoboMenuItem(R.id.action_ch_tag));
        idle();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        // Item 2 of the name-format dialog is the tag format. Picking it shows the tag "Inlet" in
        // place of the channel number.
        assertEquals(mon.getString(R.string.monitor_ch_name_format_tag), items.getItem(2).toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle();
        assertEquals("Inlet", cell(mon, 0, R.id.ch_name));

        Host.back();
        // Reopening from the same top screen still shows tags, so the chosen format outlives the
        // monitor screen.
        Activity again = showing(open(top, 5));
        assertEquals("Inlet", cell(again, 0, R.id.ch_name));
    }

    @Test
    public void settingWrittenElsewhereReloadsTheTable() throws Exception {
        Activity mon = showing(open(connect("single", "admin/admin1"), 5));
        assertEquals("V", cell(mon, 0, R.id.ch_unit));
        // Pushes an SRangeAI row from the unit's side with a new unit text, 'bar'. The monitor
        // must show the reloading toast and then the new unit.
        unit.answer("SRangeAI,0001,Volt,2V,Scale,-20000,20000,0,1,0,1000,'bar'");
        waitFor(() -> mon.getString(R.string.reloading_on_unit_setting_changed).equals(ShadowToast.getTextOfLatestToast()));
        showing(mon);
        waitFor(() -> "bar".equals(cell(mon, 0, R.id.ch_unit)));
    }

    @Test
    public void multiBatchGroupsAreLabelledByBatchAndShowValues() throws Exception {
        Activity mon = showing(open(connect("multi", "oper/oper3"), 5));
        // Multi-batch group labels have the form "[batch] name".
        assertEquals("[1] Line1", ((DigitalMonitorActivity) mon).dispTargetManager.getGroupLabelFromSelectIndex(0));
        // The opening request ends in batch 1. Picking group 3 sends the same request ending in 3.
        assertTrue(unit.received.contains("FFifoCur,9,1,1,-1,-1,262144,1"));
        pickGroup(mon, "[3] Line3");
        waitFor(() -> unit.received.contains("FFifoCur,9,1,1,-1,-1,262144,3"));
        // Group 3 has 4 channels. The test waits until the last one, 0010, shows a value.
        waitFor(() -> ((GridLayout) mon.findViewById(R.id.monitor_view_root)).getChildCount() == 4 && !cell(mon, 3, R.id.ch_value).isEmpty());
        assertEquals("0010", cell(mon, 3, R.id.ch_name));
        assertNotEquals("", cell(mon, 3, R.id.ch_value));
    }
}
