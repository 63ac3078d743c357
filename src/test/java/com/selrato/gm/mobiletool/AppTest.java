package com.selrato.gm.mobiletool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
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

    /** Opens a top-menu item and waits until the screen it opens has loaded. */
    protected static Activity open(TopActivity top, int item) throws Exception {
        TopActivityTest.menu(top).performItemClick(null, item, item);
        return loaded(Host.follow());
    }

    /** The AI menu's list (ai_range or ai_alarm) on the single-batch unit, loaded. */
    protected Activity aiList(String item, String login) throws Exception {
        Activity ai = open(connect("single", login), 0);
        click(ai, item);
        return loaded(Host.follow());
    }

    /** Taps a row of a list screen; the screen it opens, loaded. */
    static Activity tapRow(Activity list, int row) throws Exception {
        ((ListView) list.findViewById(android.R.id.list)).performItemClick(null, row, row);
        return loaded(Host.follow());
    }

    /** Waits for the screen that the one in front starts, then for it to load. */
    static Activity next(Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return loaded(Host.follow());
    }

    /** Waits until the screen has what it asked the unit for. */
    static Activity loaded(Activity a) {
        waitFor(() -> ((AppBasicActivity) a).isPageState(AppBasicActivity.PageStatus.Running));
        return a;
    }

    static PreferenceScreen screen(Activity a) {
        return ((PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.main_fragment_holder)).getPreferenceScreen();
    }

    static Preference pref(Activity a, String key) {
        return ((AbstractConfigActivity) a).getPref(key);
    }

    /** Taps a preference: a category item opens its screen, a dialog item shows its dialog. */
    static void click(Activity a, String key) {
        screen(a).findPreference(key).performClick(screen(a));
        idle();
    }

    /** Picks a value as the preference's dialog does: the listener first, then the value. */
    static void choose(Activity a, String key, Object value) {
        Preference p = pref(a, key);
        if (p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
            if (p instanceof ListPreference) {
                ((ListPreference) p).setValue((String) value);
            } else if (p instanceof EditTextPreference) {
                ((EditTextPreference) p).setText((String) value);
            } else {
                ((TwoStatePreference) p).setChecked((Boolean) value);
            }
        }
        idle();
    }

    /** Types text in an edit preference's dialog and presses OK; the dialog, open if refused. */
    static AlertDialog type(Activity a, String key, String text) {
        click(a, key);
        EditTextPreference p = (EditTextPreference) pref(a, key);
        p.getEditText().setText(text);
        AlertDialog d = (AlertDialog) p.getDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return d;
    }

    static boolean sendEnabled(Activity a) {
        idle();
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_send).isEnabled();
    }

    /** Presses Send and waits for the result dialog; its message. */
    static String send(Activity a) {
        waitFor(() -> sendEnabled(a));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        String title = a.getString(R.string.send_result_title);
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString());
        });
        loaded(a);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
