package com.selrato.gm.mobiletool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrato.standin.Host;
import com.selrato.standin.Pairing;
import com.selrato.standin.Unit;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Connects to a stand-in unit the way a user does: the device list, a tap, the prompts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Unit unit;
    AlertDialog answered;

    @After
    public void closeScreens() {
        Host.closeAll();
    }

    static void waitFor(BooleanSupplier condition) {
        assertTrue("timed out", Host.idleUntil(condition));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the unit in the device list; the top screen that opens. */
    protected TopActivity tap(String file) throws Exception {
        Host.closeAll();
        if (unit == null || !unit.address.equals(new Unit(file).address)) {
            unit = new Unit(file);
        }
        Pairing.pair(unit);
        Activity list = Host.launch().get();
        ListView lv = list.findViewById(android.R.id.list);
        lv.performItemClick(null, 1, 1);
        return (TopActivity) Host.follow();
    }

    /** Connects and answers each prompt with its user and password ("pw" or "user/pw"). */
    protected TopActivity connect(String file, String... answers) throws Exception {
        TopActivity top = tap(file);
        for (String a : answers) {
            String[] up = a.split("/", -1);
            answer(up.length > 1 ? up[0] : null, up[up.length - 1]);
        }
        waitFor(() -> top.findViewById(R.id.top_root_listview).getVisibility() == View.VISIBLE);
        return top;
    }

    /** Waits for the next password dialog. */
    protected AlertDialog prompt() {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != answered && d.isShowing() && d.findViewById(R.id.password) != null;
        });
        answered = ShadowAlertDialog.getLatestAlertDialog();
        return answered;
    }

    protected void answer(String user, String password) {
        AlertDialog d = prompt();
        if (user != null) {
            ((TextView) d.findViewById(R.id.username)).setText(user);
        }
        ((TextView) d.findViewById(R.id.password)).setText(password);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
