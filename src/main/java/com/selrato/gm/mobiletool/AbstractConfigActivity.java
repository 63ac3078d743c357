/*
 * Runs settings screens that load their values through a receive request supplied by a subclass,
 * let the user edit them as preferences, and send the changes back as command lines. buildPage
 * posts the receive request, wires preference callbacks and shows any pending send result; the
 * send menu action turns getSendCommands into sliced, semicolon-joined command runs whose errors
 * are tallied in onConfigResponse, which then calls buildPage again to reload. The send button's
 * enabled state is driven by config-change permission and by the recording and calculating status.
 * Preference edits, and values set through the wrapper classes, pass through a per-key chain of
 * callbacks, and preferences can be hidden and restored while staying findable by key.
 */
package com.selrato.gm.mobiletool;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.Menu;
import android.view.MenuItem;

import com.selrato.gstar.app.CheckableEditTextPrefence;
import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.app.ValueRangeEditTextPreference;
import com.selrato.gstar.command.CommandProcessor;
import com.selrato.gstar.command.GeneralCommandProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractConfigActivity extends AppBasicActivity {

    /**
     * Floor for the loading timeout, 30000 ms, used for receiving and as the minimum while
     * sending.
     */
    protected final int LOADING_TIMEOUT_MILLIS_MIN_PER_SEND = 30 * 1000;
    /**
     * Extra timeout per joined command line while sending; it only matters once the lines
     * outnumber 7, since 8 × 4000 = 32000 is the first product above the 30000 floor.
     */
    protected final int LOADING_TIMEOUT_MILLIS_PER_CONSOLIDATED_LINE = 4000;

    protected boolean sendingChangeMode = false;
    /**
     * Count of joined lines the pending send will produce, set by setSendingCommandNum from the
     * same slice length the send request uses.
     */
    protected int sendingCommandConsolidatedLineNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void buildPage() {
        // The default createSettingReceiveRequest returns null, so unless a subclass overrides it
        // nothing below runs: no loading, no callback wiring and no pending send result dialog.
        final Request request = createSettingReceiveRequest();
        if (request != null) {
            setPageState(PageStatus.ReceivingSetting);
                // ロードダイアログ表示
            showLoading(getString(R.string.loading_msg_receiving_config),
                        getString(R.string.loading_msg_please_weait));
            postRequest(request);

            // setupPrefChangeCallbacks only builds the callback map once, so calling it again on
            // each reload after a send is harmless.
            setupUICallbacks();
            // The result text set by onConfigResponse is shown here, on the reload that follows a
            // send.
            showSendResultMessage();
        }
    }


    protected Request createSettingReceiveRequest() {
            // does nothing
        return null;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send action still falls through to the superclass, whose return value is passed
        // back.
        if (item.getItemId() == R.id.action_send)
            sendChange();

        return super.onOptionsItemSelected(item);
    }

    public boolean isSendingChangeMode() {
        return sendingChangeMode;
    }

    public void setSendingChangeMode(boolean sendingChangeMode) {
        this.sendingChangeMode = sendingChangeMode;
    }

    protected void setSendingCommandNum(int num) {
        // number of concatenated lines, one per slice of commands
        sendingCommandConsolidatedLineNum = (int) Math.ceil((double) num / getConcatSliceLength());
    }

    @Override
    protected int getLoadingTimeoutMillis() {
        // Only a timeout read while sendChange has the flag set gets the per-line value: 100
        // commands give 10 lines and max(30000, 40000) = 40000 ms, while 25 commands give 3 lines
        // and max(30000, 12000) = 30000 ms.
        if (isSendingChangeMode()) {
            return Math.max(LOADING_TIMEOUT_MILLIS_MIN_PER_SEND,
                            sendingCommandConsolidatedLineNum
                                *
                            LOADING_TIMEOUT_MILLIS_PER_CONSOLIDATED_LINE);
        }
        return LOADING_TIMEOUT_MILLIS_MIN_PER_SEND;
    }

    protected void sendChange() {
            // A null or empty list means there is nothing to send, so no loading dialog or page
            // state change happens.
            List<String> commands = this.getSendCommands();
            if (commands == null || commands.isEmpty()) {
                return;
            }

            // The flag and line count are set before showLoading so that any timeout read during
            // this call uses the send timeout; the flag is cleared again once doSendChange
            // returns.
            this.setSendingChangeMode(true);
            this.setSendingCommandNum(commands.size());
            showLoading(R.string.sendding_dialog_title, R.string.sendding_dialog_msg);
            setPageState(PageStatus.SendingCommands);
            this.doSendChange(commands);
            this.setSendingChangeMode(false);
            return;
    }

    protected void doSendChange(List<String> commands) {
            // The list overload slices the commands by getConcatSliceLength, and its
            // ConcatConfigResponse comes back through onResponse to onConfigResponse.
            postRequest(createChangeCommandRequest(commands));
    }

    protected List<String> getSendCommands() {
            // Default is an empty list, which makes sendChange return without sending.
            return new ArrayList<String>();
    }

    @Override
    protected void onOperationStatusChanged(boolean oldRec, boolean newRec,
            boolean oldCalc, boolean newCalc) {

            // Recording or calculating both count as busy; only a change in that combined state
            // affects the send button.
            boolean oldVal = oldCalc || oldRec;
            boolean newVal = newCalc || newRec;

            boolean changeable = true;
            boolean updateSendEnable = true;;

            // For example idle to recording disables send with the unchangeable toast, recording
            // to idle enables it with the changeable toast, and recording to calculating is busy
            // to busy, so nothing is updated.
            if (!oldVal && newVal) {
                    changeable = false;
            }
            else if (oldVal && !newVal) {
                changeable = true;
            }
            else {
                updateSendEnable = false;
            }

            // Without config-change permission the status change is ignored, so it can never
            // enable send for a user lacking that permission.
            if (isConfigChangePermitted() && updateSendEnable) {
                updateForOperationStatusChange(changeable, true);
            }
    }

    @Override
    protected void onOperationStatusReceived(boolean recording, boolean calculating) {
            if (isConfigChangePermitted()) {
                    // On a status report, rather than a transition, the toast appears only when
                    // editing is blocked; an enabled button is set silently.
                    boolean changeable = shouldSendButtonBeEnabled(recording, calculating);
                    updateForOperationStatusChange(changeable, !changeable);
            }
    }

    protected boolean shouldSendButtonBeEnabled(boolean recording, boolean calculating) {
            return !recording && !calculating;
    }

    protected void updateForOperationStatusChange(boolean changeable, boolean showErrorMsg) {
            if (showErrorMsg) {
                    // The message picks changeable or unchangeable text to match the new button
                    // state.
                    String msg = getResources().getString(
                            changeable
                                ? R.string.setting_came_changeable
                                : R.string.setting_unchangeable_unit_rec_or_math);
                    showToast(msg);
            }
            setSendButtonEnabled(changeable);
    }

    protected void setSendButtonEnabled(boolean enabled) {
            sendButtonEnabled = enabled;
            // Forces onPrepareOptionsMenu to run again so the menu item picks up the new flag.
            invalidateOptionsMenu();
    }

    protected boolean isConfigChangePermitted() {
            return hasPermission(UserAuthority.CONFIG_CHANGE);
    }

    protected void onConfigChangeAuthChanged(boolean newVal) {
            // Losing permission both disables send and shows the long no-authority toast; gaining
            // it only enables send.
            setSendButtonEnabled(newVal);
            if (!newVal) {
                    showConfigChangeNotAllowedMessage();
            }
    }

    protected void showConfigChangeNotAllowedMessage() {
            showToastLong(R.string.setting_unchangeable_no_auth);
    }

    protected void onUserAuthChanged(java.util.Map<UserAuthority, Boolean> oldUserAuthMap,
                                       java.util.Map<UserAuthority, Boolean> newUserAuthMap) {
            // Both maps must hold an entry for CONFIG_CHANGE, since the value is unboxed directly;
            // only a change of that entry between the maps triggers an update.
            boolean oldVal = oldUserAuthMap.get(UserAuthority.CONFIG_CHANGE).booleanValue();
            boolean newVal = newUserAuthMap.get(UserAuthority.CONFIG_CHANGE).booleanValue();

            if (oldVal && !newVal) {
                onConfigChangeAuthChanged(false);
            }
            else if (!oldVal && newVal) {
                onConfigChangeAuthChanged(true);
            }
    }

    protected void onUserAuthReceived(java.util.Map<UserAuthority, Boolean> newUserAuthMap) {
            // On the first authority report the current permission is applied whether or not it
            // differs, so a user without permission sees the no-authority toast immediately.
            changeConfigAuthInitialized = true;
            onConfigChangeAuthChanged(isConfigChangePermitted());
    }

    /**
     * sendButtonEnabled starts false, so send stays disabled until permission or operation status
     * enables it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_send);
        if (item != null) {
            item.setEnabled(sendButtonEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    abstract protected int getFragmentId();

    /**
     * The resource id is read once and kept in the fragment's arguments, and the fragment loads it
     * in its own onCreate.
     */
    @Override
    Fragment getContentFragment() {
        // The subclass's getFragmentId supplies the preference XML resource that the fragment
        // inflates.
        return withResourceId(new ConfigPrefFragment(), getFragmentId());
    }

    public static class ConfigPrefFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reading the id from the arguments, rather than a field, lets a fragment recreated by
            // the system inflate the same XML.
            addPreferencesFromResource(getArguments().getInt(RESOURCE_ID));
        }
    }

    protected void setupUICallbacks() {
        setupPrefChangeCallbacks();;
    }

    /**
     * Callbacks for a key run in registration order; registering the same callback twice makes it
     * run twice.
     */
    protected void registerPrefChangeCbk(KeyName keyName, PrefChangeCbk cbk) {
        if (prefChangeCbkMap.get(keyName.getName()) == null) {
            prefChangeCbkMap.put(keyName.getName(), new ArrayList<PrefChangeCbk>());
        }
        prefChangeCbkMap.get(keyName.getName()).add(cbk);
    }

    protected void registerPrefChangeCbk(String keyString, PrefChangeCbk cbk) {
        if (prefChangeCbkMap.get(keyString) == null) {
            prefChangeCbkMap.put(keyString, new ArrayList<PrefChangeCbk>());
        }
        prefChangeCbkMap.get(keyString).add(cbk);
    }


    /**
     * Returns true only on the first call for a key since the last clear, and marks the key as
     * done either way; the change listener clears the set before and after each user change, so a
     * callback can use this to run once per change even if the chain reaches it again.
     */
    protected boolean canStartCallback(String callKey) {
        boolean wasDone = doneCallbacks.contains(callKey);
        doneCallbacks.add(callKey);
        return !wasDone;
    }

    /**
     * Marks a key as done without checking, so a later canStartCallback for it returns false until
     * the next clear.
     */
    protected void addDoneCallbackInfo(String callbackKey) {
        doneCallbacks.add(callbackKey);
    }

    protected void clearDoneCallbackInfo() {
        doneCallbacks.clear();
    }


    /**
     * Set before doSetupPrefChangeCallbacks runs, so registrations are not repeated when buildPage
     * runs again after each send.
     */
    protected boolean prefCbkMapBuilt = false;

    protected void setupPrefChangeCallbacks() {
        if (!prefCbkMapBuilt) {
            prefCbkMapBuilt = true;
            doSetupPrefChangeCallbacks();
        }
    }

    /**
     * Subclasses register their callbacks and bind listeners here.
     */
    protected void doSetupPrefChangeCallbacks() {
            // does nothing. Overrides as necessary.
    }


    protected void syncPrefSummary(Preference pref, String value) {
        if (pref instanceof ListPreference) {
            // The summary is taken from the entry the list currently shows, not from the value
            // argument, so this must run after the new value has been applied.
            String summary = (String)((ListPreference)pref).getEntry();
            // Percent signs are doubled because ListPreference treats its summary as a format
            // string; without this, an entry containing "%" would be misread as a format
            // specifier.
            summary = summary.replaceAll("%", "%%");
            pref.setSummary(summary);
        }
        else if (pref instanceof EditTextPreference) {
            // Edit-text preferences show the passed text as their summary.
            pref.setSummary(value);
        }
    }


    protected PrefChangeCbk createApplyCallback() {
        // Writes the new value into the preference, so later callbacks in the chain that read the
        // value back see the new one; newValue must be a String for both preference types.
        return new PrefChangeCbk() {

            @Override
            public void exec(Preference pref, Object newValue) {
                if (pref instanceof ListPreference) {
                    ((ListPreference)pref).setValue((String)newValue);
                }
                else if (pref instanceof EditTextPreference) {
                    ((EditTextPreference)pref).setText((String)newValue);
                }
            }
        };
    }



    protected void reserveEditTextPrefUpdate(final EditTextPreference pref, final String str) {
        // The text is set later on the handler's queue so that it lands after the framework has
        // applied the value the change listener accepted, which would otherwise overwrite it.
        handler.post(new Runnable() {

            @Override
            public void run() {
                pref.setText(str);
            }
        });
    }

    protected PrefChangeCbk createSummarySyncCallback() {
        return new PrefChangeCbk() {

            @Override
            public void exec(Preference pref, Object newValue) {
                try {
                    // Any exception, such as the String cast failing on a Boolean from a two-state
                    // preference, is dropped so the rest of the chain still runs.
                    syncPrefSummary(pref, (String)newValue);
                } catch (Exception e) {
                }
            }
        };
    }

    /**
     * Holds preferences taken off the screen by removePref, keyed by their own key, so they can be
     * re-added and still found by getPref.
     */
    Map<String, Preference> removedPrefsMap = new HashMap<String, Preference>();


    private void removePref(String keyStr, String grpKeyStr) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.main_fragment_holder);
        PreferenceFragment pFragment = (PreferenceFragment)fragment;
        PreferenceScreen pScreen = pFragment.getPreferenceScreen();
        PreferenceGroup grp = (PreferenceGroup)pScreen.findPreference(grpKeyStr);
        Preference pref = grp.findPreference(keyStr);

        // A key already removed is ignored, which keeps the first stored instance and avoids
        // removing twice.
        if (!removedPrefsMap.containsKey(keyStr)) {
            grp.removePreference(pref);
            removedPrefsMap.put(keyStr, pref);
        }
    }

    private void addPref(String keyStr, String grpKeyStr) {
        // Only a preference previously removed through removePref can be put back; any other key
        // is ignored.
        if (removedPrefsMap.containsKey(keyStr)) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.main_fragment_holder);
            PreferenceFragment pFragment = (PreferenceFragment)fragment;
            PreferenceScreen pScreen = pFragment.getPreferenceScreen();
            PreferenceGroup grp = (PreferenceGroup)pScreen.findPreference(grpKeyStr);
            // The restored preference is added to the group named here, which need not be the
            // group it was removed from.
            grp.addPreference(removedPrefsMap.get(keyStr));
            removedPrefsMap.remove(keyStr);
        }
    }

    protected void removePref(KeyName key, KeyName grpKey) {
        removePref(key.getName(), grpKey.getName());
    }

    protected void addPref(KeyName key, KeyName grpKey) {
        addPref(key.getName(), grpKey.getName());
    }


    interface PrefChangeCbk {
        void exec(Preference pref, Object newValue) throws Exception;
    }

    /**
     * Maps a preference key to its ordered callback chain, run by invokePrefCallbacks.
     */
    protected Map<String, List<PrefChangeCbk>> prefChangeCbkMap = new HashMap<String, List<PrefChangeCbk>>();

    protected boolean changeConfigAuthInitialized = false;
    /**
     * Keys already run during the current change, used by canStartCallback.
     */
    protected Set<String> doneCallbacks = new HashSet<String> ();

    private TwoStatePrefWrapper getTwoStatePrefWrapper(String keyString) {
        TwoStatePreference tsp = getTSP(keyString);
        // The key is stored alongside the preference so that wrapper value changes can run that
        // key's callback chain.
        return new TwoStatePrefWrapperImpl(tsp, keyString);
    }

    private ListPrefWrapper getListPrefWrapper(String keyString) {
        ListPreference lp = getLP(keyString);
        return new ListPrefWrapperImpl(lp, keyString);
    }


    private EditTextPrefWrapper getEditTextPrefWrapper(String keyString) {
        EditTextPreference etp = getETP(keyString);
        return new EditTextPrefWrapperImpl(etp, keyString);
    }

    protected TwoStatePrefWrapper getTwoStatePrefWrapper(KeyName keyname) {
        return getTwoStatePrefWrapper(keyname.getName());
    }

    protected ListPrefWrapper getListPrefWrapper(KeyName keyname) {
        return getListPrefWrapper(keyname.getName());
    }

    protected EditTextPrefWrapper getEditTextPrefWrapper(KeyName keyname) {
        return getEditTextPrefWrapper(keyname.getName());
    }

    protected  Preference.OnPreferenceChangeListener createPrefChangeListener(final String key) {
        return new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                try {
                    // The done set is cleared on both sides so that each user change starts and
                    // ends with no callbacks marked as run.
                    clearDoneCallbackInfo();
                    invokePrefCallbacks(key, pref, newValue);
                    clearDoneCallbackInfo();
                    // Returning true lets the framework keep the new value; false, after an
                    // exception outside the individual callbacks, rejects it.
                    return true;
                }
                catch (Exception e) {
                    onPrefChangeCallbackException(e);
                    e.printStackTrace();
                    return false;
                }
            }
        };
    }


    private void bindTwoStatePrefCallbacks(String keyString) {
        TwoStatePreference tsp = getTSP(keyString);
        // Preferences absent from the screen and from the removed set are skipped rather than
        // bound.
        if (tsp != null) {
            tsp.setOnPreferenceChangeListener(createPrefChangeListener(keyString));
        }
    }

    private void bindListPrefCallbacks(String keyString) {
        ListPreference lp = getLP(keyString);
        if (lp != null)
            lp.setOnPreferenceChangeListener(createPrefChangeListener(keyString));
    }

    private void bindEditTextPrefCbks(String keyString) {
        EditTextPreference etp = getETP(keyString);
        if (etp != null)
            etp.setOnPreferenceChangeListener(createPrefChangeListener(keyString));
    }

    protected void bindTwoStatePrefCallbacks(KeyName keyName) {
        bindTwoStatePrefCallbacks(keyName.getName());
    }

    protected void bindListPrefCallbacks(KeyName keyName) {
        bindListPrefCallbacks(keyName.getName());

    }

    protected void bindEditTextPrefCbks(KeyName keyname) {
        bindEditTextPrefCbks(keyname.getName());
    }


    void onPrefChangeCallbackException(Exception e) {
        e.printStackTrace();
    }


    /**
     * Each callback gets the value read back from the preference after the previous callback, not
     * the original newValue; for example with an apply callback followed by a summary sync
     * callback, the apply step sets the list value and the sync step then sees it as current. A
     * failing callback is logged and the chain continues, and preference types other than these
     * three run nothing.
     */
    protected void invokePrefCallbacks(String key, Preference pref, Object newValue) throws Exception {
        Object value = null;

        // Keys with no registered callbacks do nothing.
        if (prefChangeCbkMap.get(key) != null) {
            if (pref instanceof ListPreference) {
                ListPreference lp = (ListPreference)pref;
                value = newValue;
                for (PrefChangeCbk cbk : prefChangeCbkMap.get(key)) {
                    try {
                        cbk.exec(pref, value);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    value = lp.getValue();
                }
            }
            else if (pref instanceof EditTextPreference) {
                EditTextPreference etp = (EditTextPreference)pref;
                value = newValue;
                for (PrefChangeCbk cbk : prefChangeCbkMap.get(key)) {
                    try {
                        cbk.exec(pref, value);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    value = etp.getText();
                }
            }
            else if (pref instanceof TwoStatePreference) {
                TwoStatePreference twp = (TwoStatePreference)pref;
                value = newValue;
                for (PrefChangeCbk cbk : prefChangeCbkMap.get(key)) {
                    try {
                        cbk.exec(pref, value);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    value = twp.isChecked();
                }
            }
        }
    }


    protected Preference getPref(String key) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.main_fragment_holder);
        PreferenceFragment pFragment = (PreferenceFragment)fragment;
        PreferenceScreen pScreen = pFragment.getPreferenceScreen();
        // Lookup order is the live screen, then the removed map by key, then the children of any
        // removed group; null is returned only when all three miss.
        Preference pref = pScreen.findPreference(key);
        if (pref == null) {
            pref = removedPrefsMap.get(key);
        }

        if (pref == null) {
            for (Preference removedPref : removedPrefsMap.values()) {
                if (removedPref instanceof PreferenceGroup) {
                    // A preference inside a removed group is not in the map under its own key, so
                    // removed groups are searched as well.
                    pref = ((PreferenceGroup)removedPref).findPreference(key);
                    if (pref != null) {
                        return pref;
                    }
                }
            }
        }
        return pref;
    }

    protected Preference getPref(KeyName key) {
        return getPref(key.getName());
    }


    private TwoStatePreference getTSP(String key) {
        // The key must name a preference of this type, otherwise the cast throws
        // ClassCastException.
        return (TwoStatePreference)getPref(key);
    }

    private ListPreference getLP(String key) {
        return (ListPreference)getPref(key);
    }

    private EditTextPreference getETP(String key) {
        return (EditTextPreference)getPref(key);
    }

    protected ListPreference getLP(KeyName key) {
        return (ListPreference)getPref(key);
    }

    protected EditTextPreference getETP(KeyName key) {
        return (EditTextPreference)getPref(key);
    }


    protected int decalcExpValue(String value, int decpos) {
        // These helpers pass their arguments unchanged to ValueFormatUtil.
        return ValueFormatUtil.decalcExpValue(value, decpos);
    }

    protected String deformatValueString(String value, int decpos) {
        return ValueFormatUtil.deformatValueString(value, decpos);
    }

    protected String formatValueString(int man, int decpos) {
        return ValueFormatUtil.formatValueString(man, decpos);
    }

    protected String formatSignedExpString(int exp, int digit) {
        return ValueFormatUtil.formatSignedExpString(exp, digit);
    }

    protected String formatExpValueString(int man, int mandec, int exp, int expdig) {
        return ValueFormatUtil.formatExpValueString(man, mandec, exp, expdig);
    }

    protected String normalizeValueString(double value, int decimalPlace) {
        return ValueFormatUtil.normalizeValueString(value, decimalPlace);
    }

    protected double calcExpValue(int man, int decpos) {
        return ValueFormatUtil.calcExpValue(man, decpos);
    }


    /**
     * Set by subclasses when some items were left out of a send; it turns an error-free result
     * into the partly failed message and is cleared only in that case.
     */
    private boolean sendingItemsPartlySkipped = false;
    /**
     * Starts false and is read by onPrepareOptionsMenu; it should change through
     * setSendButtonEnabled so the menu is refreshed.
     */
    boolean sendButtonEnabled = false;

    public boolean isSendingItemsPartlySkipped() {
        return sendingItemsPartlySkipped;
    }

    public void setSendingItemsPartlySkipped(boolean sendingItemsPartlySkipped) {
        this.sendingItemsPartlySkipped = sendingItemsPartlySkipped;
    }


    /**
     * A non-null value means a send result dialog is waiting to be shown by showSendResultMessage.
     */
    String msgStrOnLoadingDone;
    String titleStrOnLoadingDone;


    static public class ConcatConfigResponse implements Response, RequestSourceHolder {
        public ConcatConfigResponse() {
            // Both lists start empty, so a run that throws before filling them still leaves counts
            // of zero.
            commands = new ArrayList<String>();
            errors = new ArrayList<CommandProcessor.ErrorInfo>();
        }

        AppBasicActivity activity;

        public void setActivity(AppBasicActivity activity) {
            this.activity = activity;
        }

        List<String> commands;
        List<CommandProcessor.ErrorInfo> errors;

        public int getNumFailed() {
            return errors.size();
        }

        public int getNumCommands() {
            return commands.size();
        }

        @Override
        public String getRequestSource() {
            // Without an activity the request source is an empty string.
            return activity == null ? "" : activity.getRequestSourceName();
        }
    }


    protected void onConfigResponse(ConcatConfigResponse resp) {
        boolean isPartlyFailed = false;
        boolean isFullyFailed = false;
        String info = "";

        // Collects each error number followed by a colon, for example "3:7:" for two errors, shown
        // only in debug builds.
        for (CommandProcessor.ErrorInfo ei : resp.errors) {
            info += ei.no + ":";
        }

        if (resp.getNumFailed() == 0) {
            if (isSendingItemsPartlySkipped()) {
                msgStrOnLoadingDone = getResources().getString(R.string.send_result_msg_partly_failed);
                setSendingItemsPartlySkipped(false);
            }
            else {
                msgStrOnLoadingDone = getResources().getString(R.string.send_result_msg_completed);
            }
        }
        else {
            // Errors are compared with the number of individual commands: 25 commands with 3
            // errors give partly failed, while errors equal to or above the command count give
            // failed.
            if (resp.getNumCommands() > resp.getNumFailed()) {
                msgStrOnLoadingDone = getResources().getString(R.string.send_result_msg_partly_failed);
                isPartlyFailed = true;
            }
            else {
                msgStrOnLoadingDone = getResources().getString(R.string.send_result_msg_failed);
                isFullyFailed = true;
            }
        }

        if (isDebugging()
                &&
            (isPartlyFailed || isFullyFailed)){
            msgStrOnLoadingDone +=  "\n" + info;
        }

        titleStrOnLoadingDone = getResources().getString(R.string.send_result_title);

        // The page reloads, and the result dialog appears when buildPage reaches
        // showSendResultMessage after posting its receive request.
        buildPage();
    }


    protected void showSendResultMessage() {
        if (msgStrOnLoadingDone != null) {
             AlertDialog.Builder builder = new AlertDialog.Builder(this);
             builder.setTitle(titleStrOnLoadingDone);
             builder.setMessage(msgStrOnLoadingDone);
             builder.setPositiveButton("OK", null);
             builder.create().show();
             // Only the message is cleared, so the dialog shows once; the title is overwritten on
             // the next result.
             msgStrOnLoadingDone = null;
        }
    }


    private Request createChangeCommandRequest(final String command, final boolean setTimeout, final int initialTimeoutMillis) {
        // The response fields are filled only after process returns, so if it throws they stay
        // unset and the exception leaves run.
        final GeneralResponse response = new GeneralResponse();

        return new Request() {

            @Override
            public RunnableEx getRunnable() {
                    return new RunnableEx() {

                            @Override
                            public void run() throws Exception {
                                GeneralCommandProcessor cp = new GeneralCommandProcessor();
                                setupCommandProcessor(cp);
                                if (setTimeout) {
                                   // Without the flag the processor keeps its own initial timeout;
                                   // the value 0 passed by the one-argument overload is never
                                   // applied.
                                   cp.setInitialTimeoutMillis(initialTimeoutMillis);
                                }
                                cp.process(command);
                                response.command = command;
                                response.what = "change";
                                response.lines = cp.lines;
                                response.errorOccurred = cp.hasErrorResp();
                            }
                    };
            }

            @Override
            public Response getResponse() {
                return response;
            }
        };
    }

    protected Request createChangeCommandRequest(String command) {
            return createChangeCommandRequest(command, false, 0);
    }

    protected Request createChangeCommandRequest(String command, int initialTimeoutMillis) {
            return createChangeCommandRequest(command, true, initialTimeoutMillis);
    }

    /**
     * Number of commands joined into one processor run; it must be positive because it is both the
     * loop step below and the divisor in setSendingCommandNum, and overriding it changes both
     * together.
     */
    protected int getConcatSliceLength() {
        return 10;
    }

    protected Request createChangeCommandRequest(List<String> commands) {
        return createChangeCommandRequest(commands, false, 0);
    }

    protected Request createChangeCommandRequest(List<String> commands, int initialTimeoutMillis) {
        return createChangeCommandRequest(commands, true, initialTimeoutMillis);
    }

    private Request createChangeCommandRequest(final List<String> commands, final boolean setTimeout, final int initialTimeoutMillis) {
        // A single response object collects errors from every slice of the run.
        final ConcatConfigResponse response = new ConcatConfigResponse();
        response.setActivity(this);
        final int sliceLen = getConcatSliceLength();

        return new Request() {

            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {

                    @Override
                    public void run() throws Exception {
                        for (int i = 0; i < commands.size(); i += sliceLen) {
                            // For example 25 commands with slice length 10 give runs of indices 0
                            // to 9, 10 to 19 and 20 to 24, each joined with ";" into one command
                            // line.
                            List<String> subList = commands.subList(i,
                                    Math.min((i + sliceLen), commands.size()));
                            String command = TextUtils.join(";", subList);

                            // Each slice gets a fresh processor, set up the same way, so no state
                            // carries over between slices.
                            GeneralCommandProcessor cp = new GeneralCommandProcessor();
                            setupCommandProcessor(cp);
                            if (setTimeout) {
                                cp.setInitialTimeoutMillis(initialTimeoutMillis);
                            }
                            try {
                                cp.process(command);
                            } catch (CommandProcessor.DeniedResponseException e) {
                            }
                            response.errors.addAll(cp.getErrorInfos());
                        }
                    // The command list is recorded only after every slice has run; another
                    // exception from a slice leaves it as the empty list from the constructor.
                    response.commands = commands;
                    }
                };
            }
            @Override
            public Response getResponse() {
                return response;
            }
        };
    }

    @Override
    public void onResponse(Response resp) {
        // Batched sends go to onConfigResponse; single-command requests return a GeneralResponse
        // and go to the superclass.
        if (resp instanceof ConcatConfigResponse) {
            onConfigResponse((ConcatConfigResponse)resp);
        }
        else {
            super.onResponse(resp);
        };
    }


    protected abstract class AbstractPrefWrapper<T extends Preference> {
        T real;
        String key;
        /**
         * When false, value changes through the wrapper skip the callback chain.
         */
        boolean enabled = true;

        public AbstractPrefWrapper(T real, String key) {
            this.real = real;
            this.key = key;
        }

        /**
         * The value is written first, so callbacks reading the preference back see it; the chain
         * runs without clearing the done set, unlike the change listener.
         */
        public void setValue(String value) {
            setValueToReal(value);
            if (enabled) {
                try {
                    invokePrefCallbacks(key, real, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void setValueWithoutCallback(String value) {
            // The previous callback flag is restored afterwards, so a wrapper already disabled
            // stays disabled.
            boolean bak = enabled;
            setCallbackEnabled(false);
            setValue(value);
            setCallbackEnabled(bak);
        }

        protected abstract void setValueToReal(String value);

        public String getValue() {
            return getValueFromReal();
        }

        protected abstract String getValueFromReal();

        public T getReal() {
            return real;
        }

        public void setSummary(CharSequence text) {
            real.setSummary(text);
        }

        public void setCallbackEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    protected interface TwoStatePrefWrapper extends PrefWrapper {
        void setChecked(boolean checked);
        boolean isChecked();
        void setEnabled(boolean enabled);
    }

    protected interface ListPrefWrapper extends PrefWrapper {
        void setEntries(CharSequence entries[]);
        void setEntryValues(CharSequence[] entryValues);
        void setEntries(List<String> entries);
        void setEntryValues(List<String> entryValues);
        void setEntriesAndValues(List<String> entries, List<String> entryValues);
    }

    protected interface EditTextPrefWrapper extends PrefWrapper {
        void setDialogMessage(String msg);
        void setInputType(int type);
        void setSelectAllOnFocus(boolean selectAll);
        void setRangeCheck(double lower, double upper, int msgId);
        void setFilters(InputFilter[] filters);
        void addChecker(CheckableEditTextPrefence.Checker checker);
        void setKeyListener(NumberKeyListener keyListener);
        void addCheckers(List<CheckableEditTextPrefence.Checker> checkers);
        void clearCheckers();
    }

    protected interface PrefWrapper {
        void setValue(String value);
        void setValueWithoutCallback(String value);
        String getValue();
        void setSummary(CharSequence text);
        void setCallbackEnabled(boolean enabled);
    }

   protected class TwoStatePrefWrapperImpl extends AbstractPrefWrapper<TwoStatePreference>
                                        implements TwoStatePrefWrapper{

        public TwoStatePrefWrapperImpl(TwoStatePreference real, String key) {
            super(real, key);
        }

        @Override
        protected void setValueToReal(String value) {
        }

        @Override
        protected String getValueFromReal() {
            return null;
        }

        @Override
        public void setChecked(boolean checked) {
            // The callback chain receives a Boolean here, unlike setValue, which passes a String.
            real.setChecked(checked);
            if (enabled) {
                try {
                    invokePrefCallbacks(key, real, checked);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean isChecked() {
            return real.isChecked();
        }

        @Override
        public void setEnabled(boolean enabled) {
            real.setEnabled(enabled);
        }
    }

    protected class ListPrefWrapperImpl extends AbstractPrefWrapper<ListPreference>
                                        implements ListPrefWrapper {


        public ListPrefWrapperImpl(ListPreference real, String key) {
            super(real, key);
        }

        @Override
        public void setEntries(CharSequence[] entries) {
            // An empty array is ignored and leaves the current entries; the List overloads below
            // have no such check.
            if (entries.length == 0)
                return;
            real.setEntries(entries);
        }

        @Override
        public void setEntryValues(CharSequence[] values) {
            if (values.length == 0)
                return;
            real.setEntryValues(values);
        }


        public void setEntries(List<String> entries) {
            CharSequence[] entriesArray = new CharSequence[entries.size()];
            // toArray fills the pre-sized array, so its length equals the list size.
            entriesArray = entries.toArray(entriesArray);
            real.setEntries(entriesArray);
        }

        public void setEntryValues(List<String> entryValues) {
            CharSequence[] valuesArray = new CharSequence[entryValues.size()];
            valuesArray = entryValues.toArray(valuesArray);
            real.setEntryValues(valuesArray);
        }

        public void setEntriesAndValues(List<String> entries, List<String> entryValues) {
            // Entries and values are set as two separate lists, so they must be the same length
            // and in matching order.
            setEntries(entries);
            setEntryValues(entryValues);
        }

        @Override
        protected void setValueToReal(String value) {
            real.setValue(value);
        }


        @Override
        protected String getValueFromReal() {
            return real.getValue();
        }
    }

    protected class EditTextPrefWrapperImpl extends AbstractPrefWrapper<EditTextPreference>
                                        implements EditTextPrefWrapper {

        public EditTextPrefWrapperImpl(EditTextPreference real, String key) {
            super(real, key);
        }

        @Override
        protected void setValueToReal(String value) {
            real.setText(value);
            // The dialog's EditText is updated as well, so the edit box shows the new text along
            // with the stored value.
            real.getEditText().setText(value);
        }

        @Override
        protected String getValueFromReal() {
            return real.getText();
        }

        @Override
        public void setDialogMessage(String msg) {
            real.setDialogMessage(msg);
        }

        @Override
        public void setInputType(int type) {
            real.getEditText().setInputType(type);
        }

        @Override
        public void setSelectAllOnFocus(boolean flag) {
            real.getEditText().setSelectAllOnFocus(flag);
        }

        @Override
        public void setRangeCheck(double lower, double upper, int msgId) {
            // Range checking only applies to range-aware preferences; on any other type the call
            // does nothing.
            if (real instanceof ValueRangeEditTextPreference) {
                ValueRangeEditTextPreference cetp = (ValueRangeEditTextPreference)real;
                cetp.setRangeValue(lower, upper);
                cetp.setRangeErrorCode(msgId);
            }
        }

        @Override
        public void setFilters(InputFilter[] filters) {
            real.getEditText().setFilters(filters);
        }


        @Override
        public void addChecker(CheckableEditTextPrefence.Checker checker) {
            // Checkers are only added when the preference supports them; otherwise the call is
            // ignored.
            if (real instanceof  CheckableEditTextPrefence) {
                ((CheckableEditTextPrefence)real).addChecker(checker);
            }
        }

        @Override
        public void setKeyListener(NumberKeyListener keyListener) {
            real.getEditText().setKeyListener(keyListener);
        }

        @Override
        public void addCheckers(List<CheckableEditTextPrefence.Checker> checkers) {
            if (real instanceof CheckableEditTextPrefence) {
                for (CheckableEditTextPrefence.Checker checker : checkers) {
                    ((CheckableEditTextPrefence)real).addChecker(checker);
                }
            }
        }

        @Override
        public void clearCheckers() {
            if (real instanceof CheckableEditTextPrefence) {
                ((CheckableEditTextPrefence)real).clearChecker();;
            }
        }
    }


    /**
     * Keys for preferences, callbacks and removal are all resolved through getName, so two KeyName
     * values with the same name refer to the same preference.
     */
    protected interface KeyName {
        String getName();
    }
}
