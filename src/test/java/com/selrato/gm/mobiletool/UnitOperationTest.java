/*
 * Robolectric tests of the unit operation screen, which is position 4 of the top menu. They cover
 * the recording and math toggles on a single unit, record rights per user, per-batch toggles on a
 * multi unit, and the save and reconstruction buttons. operation() connects, opens that screen and
 * waits for a status poll sent after it opened. operate() then taps a toggle and a button of the
 * dialog it opens. Each test checks toggle states and the command strings in unit.received.
 */
package com.selrato.gm.mobiletool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.selrato.standin.Unit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class UnitOperationTest extends AppTest {

    static ToggleButton toggle(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Taps a toggle, once a status poll has wired it, and then a button of the dialog it opens. */
    static void operate(Activity a, int toggle, int button) {
        // CompoundButton keeps its checked-change listener in this private field. Without a
        // listener a click only flips the check and opens no dialog, so the newest dialog would be
        // an older one.
        waitFor(() -> ReflectionHelpers.getField(toggle(a, toggle), "mOnCheckedChangeListener") != null);
        toggle(a, toggle).performClick();
        idle();
        // The button is looked up in the newest dialog, which the toggle click has just opened.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        idle();
    }

    Activity operation(String file, String login) throws Exception {
        // Position 4 of the top menu is the unit operation screen.
        Activity a = open(connect(file, login), 4);
        // Counting commands first means the empty status command must come after this screen
        // opened, not from the top screen's earlier polls.
        int polls = unit.received.size();
        waitFor(() -> unit.received.subList(polls, unit.received.size()).contains(""));
        idle();
        return a;
    }

    @Test
    public void recordWithMathThenStopAndMathStartStopReset() throws Exception {
        Activity op = operation("single", "admin/admin1");
        // Recording with math must send OControl,0,0,, and leave both toggles checked.
        operate(op, R.id.toggleButtonRecord, R.id.buttonRecMath);
        waitFor(() -> toggle(op, R.id.toggleButtonRecord).isChecked() && toggle(op, R.id.toggleButtonMath).isChecked());
        assertTrue(unit.received.contains("OControl,0,0,,"));

        operate(op, R.id.toggleButtonRecord, R.id.buttonRec);
        waitFor(() -> !toggle(op, R.id.toggleButtonRecord).isChecked());
        // Stopping only the record leaves math running, as unit.calculating shows.
        assertTrue(unit.calculating);

        // The math toggle is already wired here, so it is tapped directly. While math runs, its
        // dialog hides the start button and offers stop.
        toggle(op, R.id.toggleButtonMath).performClick();
        idle();
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonMathSatrt).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonMathStop).performClick();
        waitFor(() -> !toggle(op, R.id.toggleButtonMath).isChecked());
        operate(op, R.id.toggleButtonMath, R.id.buttonMathSatrt);
        waitFor(() -> toggle(op, R.id.toggleButtonMath).isChecked());
        // Math is started again and then reset, and the reset sends OControl,,,0,.
        operate(op, R.id.toggleButtonMath, R.id.buttonMathReset);
        waitFor(() -> unit.received.contains("OControl,,,0,"));
    }

    @Test
    public void settingsScreenDisablesSendWhileUnitRecords() throws Exception {
        // A fresh unit that is already recording replaces the shared one before connecting.
        unit = new Unit("single");
        unit.recording = true;
        // Position 1 is the measure settings screen, whose send action must be off while the unit
        // records.
        Activity measure = open(connect("single", "admin/admin1"), 1);
        int polls = unit.received.size();
        waitFor(() -> unit.received.subList(polls, unit.received.size()).contains(""));
        assertFalse(sendEnabled(measure));
    }

    @Test
    public void userWithoutMemoryAuthorityFindsRecordDisabled() throws Exception {
        // The guest login has no memory authority, so record becomes disabled once a poll arrives
        // while math stays usable.
        Activity op = operation("single", "guest/guest1");
        waitFor(() -> !toggle(op, R.id.toggleButtonRecord).isEnabled());
        assertTrue(toggle(op, R.id.toggleButtonMath).isEnabled());
    }

    @Test
    public void multiBatchTogglesRunOneBatchAndAllStartsEvery() throws Exception {
        Activity op = operation("multi", "oper/oper3");
        // The batch toggle's off text shows the batch number and name, and the multi unit has no
        // math toggle.
        assertEquals("[2] Line2", toggle(op, R.id.toggleButtonMbRecordB02).getTextOff().toString());
        assertEquals(View.GONE, toggle(op, R.id.toggleButtonMBMath).getVisibility());
        // Starting batch 2 alone sends OControl,0,,,,2 and leaves batch 1 unchecked.
        operate(op, R.id.toggleButtonMbRecordB02, R.id.buttonRec);
        waitFor(() -> toggle(op, R.id.toggleButtonMbRecordB02).isChecked());
        assertTrue(unit.received.contains("OControl,0,,,,2"));
        assertFalse(toggle(op, R.id.toggleButtonMbRecordB01).isChecked());
        // The same dialog button on a running batch stops it.
        operate(op, R.id.toggleButtonMbRecordB02, R.id.buttonRec);
        waitFor(() -> !toggle(op, R.id.toggleButtonMbRecordB02).isChecked());

        toggle(op, R.id.toggleButtonMbRecordBAll).performClick();
        idle();
        AlertDialog all = ShadowAlertDialog.getLatestAlertDialog();
        // The all-batches dialog has no start-with-math button, and starting all checks batches 1
        // and 3 as well.
        assertEquals(View.GONE, all.findViewById(R.id.buttonAllStartRecMath).getVisibility());
        all.findViewById(R.id.buttonAllStartRec).performClick();
        waitFor(() -> toggle(op, R.id.toggleButtonMbRecordB01).isChecked() && toggle(op, R.id.toggleButtonMbRecordB03).isChecked());
    }

    @Test
    public void saveSettingsSendsNameAndCommentAndRefusesEmptyName() throws Exception {
        Activity op = operation("single", "admin/admin1");
        op.findViewById(R.id.buttonParamSave).performClick();
        idle();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) save.findViewById(R.id.editTextFilename)).setText("");
        // An empty file name keeps the dialog open and shows the illegal file name message.
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(save.isShowing());
        assertEquals(op.getString(R.string.unit_ope_param_save_dialog_illgal_filename_msg), message());

        ((EditText) save.findViewById(R.id.editTextFilename)).setText("conf/line1");
        ((EditText) save.findViewById(R.id.editTextComment)).setText("weekly; backup's");
        // The name keeps its slash, but the comment reaches the unit as 'weekly backups', without
        // its semicolon and apostrophe. Both values are quoted, with SD between them.
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> op.getString(R.string.general_result_done).equals(message()));
        assertTrue(unit.received.contains("OSaveConf,'conf/line1',SD,'weekly backups'"));
    }

    @Test
    public void reconstructionShowsDone() throws Exception {
        Activity op = operation("single", "admin/admin1");
        op.findViewById(R.id.buttonReconstruction).performClick();
        idle();
        // Confirming reconstruction sends FSysConf,1 and ends with the done message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> op.getString(R.string.general_result_done).equals(message()));
        assertTrue(unit.received.contains("FSysConf,1"));
    }
}
