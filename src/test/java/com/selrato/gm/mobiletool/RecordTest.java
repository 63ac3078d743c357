/*
 * Tests the record screens, opened from top-menu item 3 (index 2) through record. The checks
 * cover: single or dual screens per unit; basic event-data settings sent and read back; the event
 * interval falling back when it is no longer allowed; the channel-selection limit and the slot
 * rows sent for it; channel selection disabled for display-only recording; and per-group channel
 * selection on the dual unit.
 */
package com.selrato.gm.mobiletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.widget.ListView;

import com.selrato.standin.Host;
import com.selrato.standin.Unit;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RecordTest extends AppTest {

    static String value(Activity a, String key) {
        return ((ListPreference) pref(a, key)).getValue();
    }

    /**
     * Casts the preference to MultiSelectDialogPref. getCheckedItems returns channel names in list
     * order.
     */
    static MultiSelectDialogPref channels(Activity a, String key) {
        return (MultiSelectDialogPref) pref(a, key);
    }

    /**
     * Opens the record menu, clicks the item, and waits through next for the screen that click
     * starts.
     */
    Activity record(String file, String login, String item) throws Exception {
        Activity top = open(connect(file, login), 2);
        click(top, item);
        return next(top);
    }

    @Test
    public void recordMenuOpensSingleOrDualScreens() throws Exception {
        Activity menu = open(connect("single", "admin/admin1"), 2);
        click(menu, "record_basic");
        assertEquals(RecordBasicConfigActivity.class, next(menu).getClass());
        // Host.back returns to the record menu so its second item can be tried from the same
        // screen.
        click(menu = Host.back(), "record_channel");
        assertEquals(RecordChannelConfigActivity.class, next(menu).getClass());

        menu = open(connect("dual", "bt2222"), 2);
        click(menu, "record_basic");
        assertEquals(DualRecordBasicConfigActivity.class, next(menu).getClass());
        click(menu = Host.back(), "record_channel");
        assertEquals(DualRecordChannelConfigActivity.class, next(menu).getClass());
    }

    @Test
    public void basicSettingsAreSentAndReadBackAndDisplayOnlyDisablesSend() throws Exception {
        Activity basic = record("single", "admin/admin1", "record_basic");
        // The single unit starts with DISP_EVENT as the record type.
        assertEquals("DISP_EVENT", value(basic, "record_data_type"));
        choose(basic, "record_data_type", "EVENT");
        choose(basic, "event_data_interval", "REC_EVT_INTVL_500MS");
        choose(basic, "event_data_record_mode", "SINGLE_TRIGGER");
        choose(basic, "event_data_length", "EVTDATA_LEN_TYPE1_1H");
        choose(basic, "event_data_pretrigger", "PRE_TRIG_25");
        choose(basic, "event_data_trigger_ope", "ON");
        send(basic);
        // The memory type and all event settings go out in one message. EVENT is sent as E1,
        // followed by each event field in order.
        assertTrue(unit.received.contains("SMemory,E1;SEventData,1,500ms,SingleTrigger,1h,25,On"));
        assertEquals(Arrays.asList("EVENT", "REC_EVT_INTVL_500MS", "SINGLE_TRIGGER", "EVTDATA_LEN_TYPE1_1H", "PRE_TRIG_25", "ON"),
                Arrays.asList(value(basic, "record_data_type"), value(basic, "event_data_interval"), value(basic, "event_data_record_mode"),
                        value(basic, "event_data_length"), value(basic, "event_data_pretrigger"), value(basic, "event_data_trigger_ope")));

        choose(basic, "record_data_type", "DISP");
        // Choosing DISP turns Send off, as the test name says.
        assertFalse(sendEnabled(basic));
    }

    @Test
    public void eventIntervalTheNewTypeNoLongerAllowsFallsBackToOneSecond() throws Exception {
        // Built before record so tap reuses this unit with its edited rows. tap only makes a new
        // unit when the address differs.
        unit = new Unit("single");
        unit.rows("_COD").set(0, "'GM10',-2");
        // The scan and event intervals are both set to 1 ms before the screen opens.
        unit.rows("SScan").set(0, "SScan,1,1ms");
        unit.rows("SEventData").set(0, "SEventData,1,1ms,Free,10min,0,Off");
        for (int slot = 4; slot <= 11; slot++) {
            // Adds slots 4–11, each holding the channel numbered one below the slot. Slot 4 holds
            // 0003 and slot 11 holds 0010.
            unit.rows("SRecEvent").add(String.format("SRecEvent,1,%d,IO,%04d", slot, slot - 1));
        }
        Activity basic = record("single", "admin/admin1", "record_basic");
        // The screen first shows the 1 ms interval it read from the unit.
        assertEquals("REC_EVT_INTVL_1MS", value(basic, "event_data_interval"));
        choose(basic, "record_data_type", "EVENT");
        assertFalse(Arrays.asList(((ListPreference) pref(basic, "event_data_interval")).getEntryValues()).contains("REC_EVT_INTVL_1MS"));
        // Once the type is EVENT, 1 ms is no longer offered, so the value falls back to 1 s.
        assertEquals("REC_EVT_INTVL_1S", value(basic, "event_data_interval"));
    }

    @Test
    public void dualBasicSettingsOfBothGroupsAreSentAndReadBack() throws Exception {
        Activity basic = record("dual", "bt2222", "record_basic");
        choose(basic, "event_data_interval1", "REC_EVT_INTVL_200MS");
        choose(basic, "event_data_record_mode2", "REPEAT_TRIGGER");
        choose(basic, "event_data_trigger_ope2", "ON");
        send(basic);
        // Each group is sent as its own SEventData row. Group 1 keeps its other defaults, and
        // group 2 carries the repeat trigger and trigger ON.
        assertTrue(unit.rows("SEventData").containsAll(Arrays.asList(
                "SEventData,1,200ms,Free,10min,0,Off", "SEventData,2,1s,RepeatTrigger,1h,0,On")));
        assertEquals("REC_EVT_INTVL_200MS", value(basic, "event_data_interval1"));
        assertEquals("REPEAT_TRIGGER", value(basic, "event_data_record_mode2"));
    }

    @Test
    public void channelSelectionIsLimitedAndEverySlotIsSentAndReadBack() throws Exception {
        Activity ch = record("single", "admin/admin1", "record_channel");
        // Three channels are checked at the start.
        assertEquals(Arrays.asList("0001", "0002", "A001"), channels(ch, "custom").getCheckedItems());
        click(ch, "unselect_all");
        assertTrue(channels(ch, "custom").getCheckedItems().isEmpty());
        click(ch, "select_max");
        // select_max checks 100 channels, the limit.
        assertEquals(100, channels(ch, "custom").getCheckedItems().size());

        click(ch, "custom");
        AlertDialog dialog = (AlertDialog) channels(ch, "custom").getDialog();
        ListView lv = dialog.findViewById(R.id.listView1);
        // Tapping a 101st channel is refused. The count stays at 100 and a toast explains why.
        lv.performItemClick(null, 120, 120);
        assertEquals(100, lv.getCheckedItemCount());
        assertEquals(ch.getString(R.string.rec_ch_cannot_select_anymore), ShadowToast.getTextOfLatestToast());
        // Unchecking item 0 (0001) frees a slot, so item 120 (A085) can then be checked.
        lv.performItemClick(null, 0, 0);
        lv.performItemClick(null, 120, 120);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(channels(ch, "custom").getCheckedItems().contains("A085"));

        send(ch);
        // Slots 491–500 are unused and are each sent as Off, all in one message.
        assertTrue(unit.received.contains("SRecEvent,1,491,Off;SRecEvent,1,492,Off;SRecEvent,1,493,Off;SRecEvent,1,494,Off;SRecEvent,1,495,Off;"
                + "SRecEvent,1,496,Off;SRecEvent,1,497,Off;SRecEvent,1,498,Off;SRecEvent,1,499,Off;SRecEvent,1,500,Off"));
        // The newly checked A085 lands in slot 100 and is sent as Math,085.
        assertTrue(unit.rows("SRecEvent").contains("SRecEvent,1,100,Math,085"));
        assertEquals(100, channels(ch, "custom").getCheckedItems().size());
        // With 0001 unchecked, the first checked channel is now 0002.
        assertEquals("0002", channels(ch, "custom").getCheckedItems().get(0));
    }

    @Test
    public void displayOnlyRecordingDisablesChannelSelection() throws Exception {
        unit = new Unit("single");
        // SMemory,D makes the unit record display data only.
        unit.rows("SMemory").set(0, "SMemory,D");
        Activity ch = record("single", "admin/admin1", "record_channel");
        // The event-data category is disabled, and a toast says channels apply only when event
        // data is recorded.
        assertFalse(pref(ch, "categ_event_data").isEnabled());
        assertEquals(ch.getString(R.string.rec_ch_message_only_when_event_data_is_record_target), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dualChannelSelectionIsSentPerGroup() throws Exception {
        Activity ch = record("dual", "bt2222", "record_channel");
        assertEquals(Arrays.asList("0001"), channels(ch, "custom1").getCheckedItems());
        assertEquals(Arrays.asList("0101"), channels(ch, "custom2").getCheckedItems());
        // select_max2 fills group 2 only. Its limit is 10 channels, and slot 10 holds 0110.
        click(ch, "select_max2");
        send(ch);
        assertTrue(unit.rows("SRecEvent").contains("SRecEvent,2,10,IO,0110"));
        assertEquals(10, channels(ch, "custom2").getCheckedItems().size());
        // Group 1 keeps its single channel, 0001.
        assertEquals(Arrays.asList("0001"), channels(ch, "custom1").getCheckedItems());
    }
}
