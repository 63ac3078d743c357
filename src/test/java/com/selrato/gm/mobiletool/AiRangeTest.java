/*
 * Tests the AI range list and its config screen: how the menu reaches them, what each row shows,
 * how edits are sent as SRangeAI or SRangeAICurrent rows and read back, and when input is refused
 * or Send stays off. Each test logs in through AppTest, opens the list with aiList, and edits a
 * row through tapRow, choose, type and send.
 */
package com.selrato.gm.mobiletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.ListPreference;
import android.widget.ListView;

import com.selrato.standin.Host;

import java.util.Arrays;

import org.junit.Test;

public class AiRangeTest extends AppTest {

    /**
     * Reads row i's AiChRangeSettingData from the list adapter.
     */
    static AiChRangeSettingData row(Activity list, int i) {
        return (AiChRangeSettingData) ((ListView) list.findViewById(android.R.id.list)).getItemAtPosition(i);
    }

    @Test
    public void aiMenuOpensRangeAndAlarmLists() throws Exception {
        Activity ai = open(connect("single", "admin/admin1"), 0);
        click(ai, "ai_alarm");
        // Host.follow returns the screen the click started, and loaded waits until it has fetched
        // its data.
        assertEquals(AiAlarmListActivity.class, loaded(Host.follow()).getClass());
        ai = Host.back();
        click(ai, "ai_range");
        assertEquals(AiRangeListActivity.class, loaded(Host.follow()).getClass());
    }

    @Test
    public void restoredAiMenuAndSettingsScreenStillWork() throws Exception {
        open(connect("single", "admin/admin1"), 0);
        // Recreating the menu, and then the settings screen, checks that both keep working when
        // rebuilt. The first row's start channel is still 0001 afterwards.
        click(Host.recreate(), "ai_range");
        Activity config = tapRow(loaded(Host.follow()), 0);
        config = loaded(Host.recreate());
        assertEquals("0001", ((ListPreference) pref(config, "ch_name_begin")).getValue());
    }

    @Test
    public void listShowsEveryChannelInOrderWithInputRangeSpanAndMath() throws Exception {
        Activity list = aiList("ai_range", "admin/admin1");
        // The list holds 20 rows. Row 9 is 0010 and row 10 is 0101, so the names jump between the
        // two blocks.
        assertEquals(20, ((ListView) list.findViewById(android.R.id.list)).getCount());
        AiChRangeSettingData first = row(list, 0);
        assertEquals(Arrays.asList("0001", "Volt", "2V", "-2.0000/2.0000V", ""),
                Arrays.asList(first.name, first.input, first.range, first.span, first.math));
        // Row 0 has no math, which shows as an empty string. Row 1 shows its math setting as
        // "Scaling".
        assertEquals("Scaling", row(list, 1).math);
        assertEquals("-270.0/1370.0\u00b0C", row(list, 2).span);
        assertEquals("0010", row(list, 9).name);
        // Row 10 is a current channel, and its span has three decimals.
        AiChRangeSettingData current = row(list, 10);
        assertEquals(Arrays.asList("0101", "Current", "0-20mA", "0.000/20.000mA"),
                Arrays.asList(current.name, current.input, current.range, current.span));
    }

    @Test
    public void spanOfChannelsChangesInputRangeAndSpanAndReadsBack() throws Exception {
        Activity list = aiList("ai_range", "admin/admin1");
        Activity config = tapRow(list, 0);
        assertTrue(Arrays.asList(((ListPreference) pref(config, "math")).getEntryValues()).contains("LOG1"));
        // Widens the edit to channels 0001–0003, so all three rows must change.
        choose(config, "ch_name_end", "0003");
        choose(config, "input", "UNV_TC");
        choose(config, "range", "TC_J_C");
        choose(config, "span_lower", "0.0");
        choose(config, "span_upper", "500.0");
        assertEquals(config.getString(R.string.send_result_msg_completed), send(config));
        for (int ch = 0; ch < 3; ch++) {
            // The span 0.0/500.0 is sent as 0 and 5000, a scale of ten for one decimal place. Each
            // of the three rows starts the same way apart from its channel number.
            assertTrue(unit.rows("SRangeAI").get(ch).startsWith("SRangeAI,000" + (ch + 1) + ",TC,J,Off,0,5000,0"));
        }

        Activity back = Host.back();
        // The list reloads after the screen closes, so the test waits for row 1 to show TC.
        waitFor(() -> "TC".equals(row(back, 1).input));
        assertEquals("0.0/500.0\u00b0C", row(back, 1).span);

        Activity currentConfig = tapRow(back, 10);
        choose(currentConfig, "span_upper", "10.000");
        send(currentConfig);
        // The current channel uses its own command. The three-decimal 10.000 mA is sent as 10000.
        assertTrue(unit.received.contains("SRangeAICurrent,0101,Current,0-20mA,Off,0,10000,0"));
    }

    @Test
    public void spanOutsideRangeIsRefusedAndDialogStays() throws Exception {
        Activity config = tapRow(aiList("ai_range", "admin/admin1"), 0);
        // 3.0000 lies above row 0's 2 V range, so the dialog stays open with the out-of-range
        // message.
        AlertDialog edit = type(config, "span_upper", "3.0000");
        assertTrue(edit.isShowing());
        assertEquals(config.getString(R.string.msg_out_out_range), message());
    }

    @Test
    public void sendIsDisabledWithoutConfigChange() throws Exception {
        // Logs in as guest/guest1 and changes nothing.
        Activity config = tapRow(aiList("ai_range", "guest/guest1"), 0);
        waitFor(() -> unit.received.contains("FUser,0"));
        // Waits a short while after the FUser,0 query so the screen can settle before the test
        // checks that Send is still disabled.
        Thread.sleep(500);
        assertFalse(sendEnabled(config));
    }
}
