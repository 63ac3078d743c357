/*
 * Tests the measure-interval screen, opened as top-menu item 1. It checks the fastest interval
 * each unit offers, that a chosen interval is sent as an SScan row and read back, and how the dual
 * screen keeps its two group intervals apart and sends them with the master group in one message.
 */
package com.selrato.gm.mobiletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.ListPreference;

import org.junit.Test;

public class MeasureTest extends AppTest {

    static ListPreference list(Activity a, String key) {
        return (ListPreference) pref(a, key);
    }

    @Test
    public void intervalStartsAtFastestAllowedAndIsSentAndReadBack() throws Exception {
        Activity measure = open(connect("single", "admin/admin1"), 1);
        // On the single unit, the default and the first entry offered are both 100 ms.
        assertEquals("INTVL_100MS", list(measure, "measure_interval").getValue());
        assertEquals("100ms", list(measure, "measure_interval").getEntries()[0]);
        choose(measure, "measure_interval", "INTVL_2S");
        send(measure);
        // INTVL_2S is sent as "2s" for group 1.
        assertTrue(unit.rows("SScan").contains("SScan,1,2s"));
        assertEquals("INTVL_2S", list(measure, "measure_interval").getValue());
    }

    @Test
    public void multiBatchUnitStartsAt500ms() throws Exception {
        Activity measure = open(connect("multi", "oper/oper3"), 1);
        // The multi-batch unit's list starts at 500 ms rather than 100 ms.
        assertEquals("500ms", list(measure, "measure_interval").getEntries()[0]);
    }

    @Test
    public void dualIntervalGroupsStayDifferentAndAreSentTogether() throws Exception {
        Activity dual = open(connect("dual", "bt2222"), 1);
        // The dual unit opens a separate screen with one interval per group plus a master group.
        assertEquals(DualMeasureSettingActivity.class, dual.getClass());
        assertEquals("INTVL_100MS", list(dual, "measure_group1").getValue());
        assertEquals("INTVL_1S", list(dual, "measure_group2").getValue());
        assertEquals("MEAS_GROOUP_1", list(dual, "measure_group_no").getValue());

        choose(dual, "measure_group2", "INTVL_100MS");
        // Giving group 2 the 100 ms that group 1 held moves group 1 up to 200 ms, so the two
        // groups never share an interval.
        assertEquals("INTVL_200MS", list(dual, "measure_group1").getValue());
        choose(dual, "measure_group_no", "MEAS_GROOUP_2");
        send(dual);
        // Both intervals and the master group go out in one message, in this order.
        assertTrue(unit.received.contains("SScan,1,200ms;SScan,2,100ms;SMasterScanGrp,2"));
        assertEquals("INTVL_200MS", list(dual, "measure_group1").getValue());
        assertEquals("INTVL_100MS", list(dual, "measure_group2").getValue());
        assertEquals("MEAS_GROOUP_2", list(dual, "measure_group_no").getValue());
    }
}
