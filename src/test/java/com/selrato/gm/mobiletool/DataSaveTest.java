/*
 * Tests the data-save screen, opened as top-menu item 3. The checks cover: directory, header,
 * file-name rule and format sent to the unit and read back; bad directory names refused; dropped
 * characters; which formats are offered per unit; and per-batch headers and names on the
 * multi-batch unit. Values are read through value, which handles both list and text preferences.
 */
package com.selrato.gm.mobiletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import java.util.Arrays;

import org.junit.Test;

public class DataSaveTest extends AppTest {

    /**
     * Returns a ListPreference's value or an EditTextPreference's text. Any other preference type
     * fails the cast.
     */
    static String value(Activity a, String key) {
        Object p = pref(a, key);
        return p instanceof ListPreference ? ((ListPreference) p).getValue() : ((EditTextPreference) p).getText();
    }

    @Test
    public void directoryHeaderRuleAndFormatAreSentAndReadBack() throws Exception {
        Activity save = open(connect("single", "admin/admin1"), 3);
        assertEquals(Arrays.asList("DATA0", "Plant A", "DATE", "RUN", "BINARY"), Arrays.asList(value(save, "dir_name"),
                value(save, "file_header_string"), value(save, "file_constitution"), value(save, "designated_file_name"),
                value(save, "file_type_disp_event_data")));
        // Each type call returns the edit dialog, and a closed dialog means the text was accepted.
        assertFalse(type(save, "dir_name", "LOGS").isShowing());
        // The trailing apostrophe does not reach the unit. The header is sent as 'Line A; north'
        // and reads back without it.
        assertFalse(type(save, "file_header_string", "Line A; north'").isShowing());
        choose(save, "file_constitution", "SERIAL");
        assertFalse(type(save, "designated_file_name", "RUN2").isShowing());
        choose(save, "file_type_disp_event_data", "TEXT");
        assertEquals(save.getString(R.string.send_result_msg_completed), send(save));
        // Each setting goes out as its own command. Text is wrapped in single quotes, and SERIAL
        // and TEXT are sent as Serial and Text.
        assertTrue(unit.received.containsAll(Arrays.asList("SDirectory,'LOGS'", "SFileHead,'Line A; north'", "SFileName,Serial,'RUN2'", "SFileFormat,Text")));
        assertEquals(Arrays.asList("LOGS", "Line A; north", "SERIAL", "RUN2", "TEXT"), Arrays.asList(value(save, "dir_name"),
                value(save, "file_header_string"), value(save, "file_constitution"), value(save, "designated_file_name"),
                value(save, "file_type_disp_event_data")));

        // Changing only the rule still sends the name kept from before, RUN2.
        choose(save, "file_constitution", "BATCH");
        send(save);
        assertTrue(unit.rows("SFileName").contains("SFileName,Batch,'RUN2'"));
        assertEquals("BATCH", value(save, "file_constitution"));
    }

    @Test
    public void reservedOrMalformedDirectoryIsRefusedAndForbiddenCharsAreDropped() throws Exception {
        Activity save = open(connect("single", "admin/admin1"), 3);
        // Reserved names in either case, a leading dot and a trailing space each keep the dialog
        // open with the malformed-string message.
        for (String bad : new String[] {"CON", "com1", ".log", "log "}) {
            assertTrue(bad, type(save, "dir_name", bad).isShowing());
            assertEquals(save.getString(R.string.data_save_malformatted_string_msg), message());
        }
        EditTextPreference dir = (EditTextPreference) pref(save, "dir_name");
        // Setting the text on the EditText runs its input filters. *, ? and é are removed, leaving
        // "ABC".
        dir.getEditText().setText("A*B?C\u00e9");
        assertEquals("ABC", dir.getEditText().getText().toString());
    }

    @Test
    public void textFormatIsNotOfferedUnderAsOrDualInterval() throws Exception {
        // The dual unit logs in with a password only. Both it and the multi unit offer BINARY as
        // the only file format.
        Activity save = open(connect("dual", "bt2222"), 3);
        assertEquals(Arrays.asList("BINARY"), Arrays.asList(((ListPreference) pref(save, "file_type_disp_event_data")).getEntryValues()));
        save = open(connect("multi", "oper/oper3"), 3);
        assertEquals(Arrays.asList("BINARY"), Arrays.asList(((ListPreference) pref(save, "file_type_disp_event_data")).getEntryValues()));
    }

    @Test
    public void multiBatchHeadersAndNamesAreSentPerBatch() throws Exception {
        Activity save = open(connect("multi", "oper/oper3"), 3);
        click(save, "batch_data_save");
        // The batch settings open on their own screen, which next waits for.
        Activity batches = next(save);
        assertEquals("Line1", value(batches, "file_header_string"));
        assertFalse(type(batches, "file_header_string", "Mixer").isShowing());
        choose(batches, "file_constitution", "SERIAL");
        assertFalse(type(batches, "designated_file_name", "MIX").isShowing());
        send(batches);

        // Switching target_batch loads that batch's own values, so the header changes to Line2.
        choose(batches, "target_batch", "2");
        assertEquals("Line2", value(batches, "file_header_string"));
        assertFalse(type(batches, "file_header_string", "Oven").isShowing());
        send(batches);

        // Batch 1's header and name go out together in one message, joined by ';'.
        assertTrue(unit.received.contains("SMltFileHead,1,'Mixer';SMltFileName,1,Serial,'MIX'"));
        // Batch 3 was never edited, so the unit still holds Line3 for it.
        assertTrue(unit.rows("SMltFileHead").containsAll(Arrays.asList("SMltFileHead,1,'Mixer'", "SMltFileHead,2,'Oven'", "SMltFileHead,3,'Line3'")));
        assertEquals("Oven", value(batches, "file_header_string"));
        choose(batches, "target_batch", "1");
        // Switching back to batch 1 shows the values sent for it earlier, not batch 2's.
        assertEquals(Arrays.asList("Mixer", "SERIAL", "MIX"), Arrays.asList(value(batches, "file_header_string"),
                value(batches, "file_constitution"), value(batches, "designated_file_name")));
    }
}
