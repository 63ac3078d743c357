/*
 * Tests the AI alarm list and its per-row config screen on the single-batch unit. They check how
 * each alarm level shows on the list, which values are refused, which SAlarmIO rows the unit holds
 * after Send, and what the list reads back. The AppTest helpers do the driving: aiList opens the
 * list, tapRow opens a row, choose and type set preferences, and send returns the result message.
 */
package com.selrato.gm.mobiletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.selrato.standin.Host;

import java.util.Arrays;

import org.junit.Test;

public class AiAlarmTest extends AppTest {

    /**
     * Reads the row's AiAlarmSettingData from the list adapter. level is 1-based, so level 1 is
     * levelData[0].
     */
    static AiAlarmLevelSettingData level(Activity list, int row, int level) {
        return ((AiAlarmSettingData) ((ListView) list.findViewById(android.R.id.list)).getItemAtPosition(row)).levelData[level - 1];
    }

    @Test
    public void listShowsFourLevelsWithTypeAndValueInLinearAndExponentForm() throws Exception {
        Activity list = aiList("ai_alarm", "admin/admin1");
        AiAlarmLevelSettingData h = level(list, 0, 1);
        assertEquals(Arrays.asList(true, "On", "H", "1.5000 V"), Arrays.asList(h.use, h.useStr, h.type, h.value));
        assertEquals("-1.5000 V", level(list, 0, 2).value);
        assertEquals("Off", level(list, 0, 3).useStr);
        // Row 7 shows its value in exponent form, unlike the fixed four decimals of row 0.
        assertEquals("1.50E+003 Pa", level(list, 7, 1).value);
    }

    @Test
    public void levelSwitchedOnForSpanIsSentRoundedAndReadsBack() throws Exception {
        Activity list = aiList("ai_alarm", "admin/admin1");
        Activity config = tapRow(list, 1);
        // Row 1 is channel 0002. Setting the end to 0003 makes one edit cover two channels, and
        // both get an SAlarmIO row.
        choose(config, "ch_name_end", "0003");
        choose(config, "alarm_use_3", true);
        choose(config, "alarm_type_3", "ALARM_TYPE_H");
        // type returns the edit dialog, and a closed dialog means the value was accepted.
        assertTrue(!type(config, "alarm_value_3", "0.29").isShowing());
        assertEquals(config.getString(R.string.send_result_msg_completed), send(config));
        assertTrue(unit.rows("SAlarmIO").contains("SAlarmIO,0002,3,On,H,29,On,OFF"));
        // The same 0.29 is stored as 29 for 0002 and as 3 for 0003. The list reads them back as
        // 0.29 kPa and 0.3 °C, so each channel keeps its own number of decimals.
        assertTrue(unit.rows("SAlarmIO").contains("SAlarmIO,0003,3,On,H,3,On,OFF"));

        Activity back = Host.back();
        // The list reloads after the screen closes, so the test waits for the new level before
        // reading values.
        waitFor(() -> level(back, 1, 3).use);
        assertEquals("0.29 kPa", level(back, 1, 3).value);
        assertEquals("0.3 \u00b0C", level(back, 2, 3).value);
    }

    @Test
    public void valueOutsideRangeIsRefusedAndLogChannelUsesUnitRangeAndRoundsMantissa() throws Exception {
        Activity list = aiList("ai_alarm", "admin/admin1");
        Activity config = tapRow(list, 0);
        // 2.5 is out of range for row 0, so the dialog stays open and shows msg_out_out_range.
        AlertDialog edit = type(config, "alarm_value_1", "2.5");
        assertTrue(edit.isShowing());
        assertEquals(config.getString(R.string.msg_out_out_range), message());
        Host.back();

        config = tapRow(list, 7);
        // Opening row 7 must send this FCalLogAlmRng query. The two typed values then fall on
        // either side of the accepted limit: 1.00E+016 keeps the dialog open and 1.00E+015 closes
        // it.
        assertTrue(unit.received.contains("FCalLogAlmRng,4,-20000,20000,2,1.000000,1000000000000000.000000,LOGT1"));
        assertTrue(type(config, "alarm_value_1", "1.00E+016").isShowing());
        assertTrue(!type(config, "alarm_value_1", "1.00E+015").isShowing());

        type(config, "alarm_value_1", "1.15E+003");
        assertEquals("1.15E+003", ((EditTextPreference) pref(config, "alarm_value_1")).getText());
        // Runs twice, so the second send starts from the text read back after a reload and reopen.
        // This checks that the exponent value stays the same across repeated round trips.
        for (int sent = 0; sent < 2; sent++) {
            assertEquals(config.getString(R.string.send_result_msg_completed), send(config));
            assertTrue(unit.rows("SAlarmIO").contains("SAlarmIO,0008,1,On,H,1.15E+003,On,OFF"));
            Activity back = Host.back();
            // Waits until the reloaded list shows the new mantissa before checking the full text.
            waitFor(() -> level(back, 7, 1).value.startsWith("1.15"));
            assertEquals("1.15E+003 Pa", level(back, 7, 1).value);
            config = tapRow(back, 7);
            assertEquals("1.15E+003", ((EditTextPreference) pref(config, "alarm_value_1")).getText());
        }
    }
}
