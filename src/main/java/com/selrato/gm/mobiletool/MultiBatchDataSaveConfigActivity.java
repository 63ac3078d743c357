/*
 * Builds the screen that edits the file header and file-name rule for each batch number of
 * multi-batch saving. A background request reads SMltFileHead? and SMltFileName? into
 * ConcernedSettings, with maps keyed by batch number. onSettingResponse fills the list and text
 * preferences, then selects a target batch. Choosing a batch copies that batch's header, rule and
 * designated name into the other preferences. Choosing a rule shows or hides the designated-name
 * field. getSendCommands builds a header command and a file-name command that both cover only the
 * selected batch.
 */
package com.selrato.gm.mobiletool;

import android.preference.Preference;

import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.SFileName;
import com.selrato.gstar.command.SMltFileHead;
import com.selrato.gstar.command.SMltFileName;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class MultiBatchDataSaveConfigActivity extends AbstractConfigActivity {

    /**
     * Keys used with addPref/removePref to show or hide preferences. DESIGNATED_FILE_NAME has the
     * same key string as the PrefKeys constant.
     */
    protected enum CategoryPrefKeys implements KeyName {
        ROOT("root_screen")
        , FILE_HEADER("category_fileheader")
        , DESIGNATED_FILE_NAME("designated_file_name")
        , CATEGORY_FILENAME_RULE("category_filename_rule")
        ;

    private CategoryPrefKeys(String keyName) {
            this.keyName = keyName;
        }

        public String keyName;

        @Override
        public String getName() {
            return this.keyName;
        }
    }

    protected enum PrefKeys implements KeyName {
          TARGET_BATCH("target_batch")
        , FILE_HEADER_STRING("file_header_string")
        , FILE_CONSTITUTION("file_constitution")
        , DESIGNATED_FILE_NAME("designated_file_name")
        ;
        /**
         * These sets decide how doSetupPrefChangeCallbacks binds each key. A new key that belongs
         * in neither set gets no list or edit-text binding.
         */
        public static EnumSet<PrefKeys> ListPrefKeys =
                EnumSet.of(TARGET_BATCH, FILE_CONSTITUTION);
        public static EnumSet<PrefKeys> ETPrefKeys =
                EnumSet.of(FILE_HEADER_STRING, DESIGNATED_FILE_NAME);

        String keyName;

        PrefKeys(String keyName) {
            this.keyName = keyName;
        }

        @Override
        public String getName() {
            return this.keyName;
        }
    }

    public static class SettingResponse implements Response {
        public ConcernedSettings settingsOnUnit = new ConcernedSettings();
    }

    static class ConcernedSettings  {
        public SMltFileHead.Setting mltfhead;
        public SMltFileName.Setting mltfname;
    }

    ConcernedSettings settingsOnUnit;
    /**
     * The batch last chosen in the target list, which setUnitValue reuses after each reread. It
     * stays null until the user picks a batch.
     */
    Integer lastSentBNo = null;

    @Override
    protected int getFragmentId() {
        return R.xml.mb_data_save_pref;
    }

    @Override
    protected Request createSettingReceiveRequest() {
        final SettingResponse resp = new SettingResponse();
        return new Request() {
            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {
                    @Override
                    public void run() throws Exception {
                        // The header query runs first. If it throws, the file-name query is
                        // skipped.
                        SMltFileHead smfh = new SMltFileHead();
                        setupCommandProcessor(smfh);
                        smfh.process("SMltFileHead?");
                        resp.settingsOnUnit.mltfhead = smfh.getSetting();

                        SMltFileName smfn = new SMltFileName();
                        setupCommandProcessor(smfn);
                        smfn.process("SMltFileName?");
                        resp.settingsOnUnit.mltfname = smfn.setting;
                    }
                };
            }

            @Override
            public Response getResponse() {
                return resp;
            }
        };
    }
    @Override
    public void onResponse(Response resp) {
        if (resp instanceof SettingResponse) {
            onSettingResponse((SettingResponse)resp);
        } else {
            super.onResponse(resp);
        }
    }

    /**
     * Settings are stored first because each setup method reads settingsOnUnit. The list entries
     * are filled before setUnitValue selects one of them.
     */
    private void onSettingResponse(SettingResponse resp) {
        setupUnitSettings(resp);

        setupTargetBatch();
        setupFileConstitution();
        setupFileHeader();
        setupDesignatedFileName();

        setUnitValue();

        hideLoading();
        setPageState(PageStatus.Running);
    }

    private void setUnitValue() {
        ListPrefWrapper lpTargetBatch = getListPrefWrapper(PrefKeys.TARGET_BATCH);
        // Without an earlier choice, the first key of the header map is used. For example, a
        // header map keyed {2, 5} selects "2".
        int initialBno = (lastSentBNo == null ?
                     settingsOnUnit.mltfhead.fileheadMap.firstKey()
                   : lastSentBNo);
        lpTargetBatch.setValue(String.valueOf(initialBno));
    }

    private void setupUnitSettings(SettingResponse resp) {
        settingsOnUnit = resp.settingsOnUnit;
    }

    private void setupTargetBatch() {
        List<String> entries = new ArrayList<String>();
        List<String> entryValues = new ArrayList<String>();
        // Each batch number serves as both label and value. For example, batch 3 becomes "3" in
        // both lists.
        for(int bno : settingsOnUnit.mltfhead.fileheadMap.keySet()) {
            entries.add(String.valueOf(bno));
            entryValues.add(String.valueOf(bno));
        }

        ListPrefWrapper lp = getListPrefWrapper(PrefKeys.TARGET_BATCH);
        lp.setEntriesAndValues(entries, entryValues);
    }

    private void setupFileHeader() {
        EditTextPrefWrapper et = getEditTextPrefWrapper(PrefKeys.FILE_HEADER_STRING);
        et.setFilters(DataSaveConfigActivity.getFileHeaderFilters());
        // Input is filtered and capped at maxFileHeaderStrLen characters. The dialog message shows
        // the same limit.
        et.addChecker(DataSaveConfigActivity.createStringLengthChecker(DataSaveConfigActivity.maxFileHeaderStrLen));
        et.setDialogMessage(getString(R.string.str_input_msg_set_up_to_x_characters_multi, DataSaveConfigActivity.maxFileHeaderStrLen));
        et.setSelectAllOnFocus(true);
    }

    private void setupDesignatedFileName() {
        EditTextPrefWrapper et = getEditTextPrefWrapper(PrefKeys.DESIGNATED_FILE_NAME);
        et.setDialogMessage(getString(R.string.str_input_msg_set_up_to_x_characters, DataSaveConfigActivity.maxDesignatedFilenameLen));
        et.setFilters(DataSaveConfigActivity.getDesignatedFilters());
        et.addChecker(DataSaveConfigActivity.createStringLengthChecker(DataSaveConfigActivity.maxDesignatedFilenameLen));
        et.setSelectAllOnFocus(true);
    }

    private void setupFileConstitution() {
        List<String> entries = new ArrayList<String>();
        List<String> entryValues = new ArrayList<String>();
        for(DataSaveConfigActivity.FileNameConstitution f :
                DataSaveConfigActivity.FileNameConstitution.getAvailable(true)) {
            entries.add(getString(f.strId));
            entryValues.add(f.name());
        }
        ListPrefWrapper lp = getListPrefWrapper(PrefKeys.FILE_CONSTITUTION);
        lp.setEntriesAndValues(entries, entryValues);
    }

    @Override
    protected void doSetupPrefChangeCallbacks() {
        // List and edit-text bindings are made before any change callback is registered.
        for(PrefKeys key : PrefKeys.ListPrefKeys) {
            bindListPrefCallbacks(key);
        }
        for(PrefKeys key : PrefKeys.ETPrefKeys) {
            bindEditTextPrefCbks(key);
        }
        {
            // TARGET_BATCH gets one extra callback that loads the chosen batch's values into the
            // other preferences.
            registerPrefChangeCbk(PrefKeys.TARGET_BATCH, createApplyCallback());
            registerPrefChangeCbk(PrefKeys.TARGET_BATCH, createSummarySyncCallback());
            registerPrefChangeCbk(PrefKeys.TARGET_BATCH, createTargetBatchCallback());
        }
        {
            registerPrefChangeCbk(PrefKeys.FILE_HEADER_STRING, createApplyCallback());
            registerPrefChangeCbk(PrefKeys.FILE_HEADER_STRING, createSummarySyncCallback());
        }
        {
            registerPrefChangeCbk(PrefKeys.FILE_CONSTITUTION, createApplyCallback());
            registerPrefChangeCbk(PrefKeys.FILE_CONSTITUTION, createSummarySyncCallback());
            registerPrefChangeCbk(PrefKeys.FILE_CONSTITUTION, createFileConstitutionCallback());
        }
        {
            registerPrefChangeCbk(PrefKeys.DESIGNATED_FILE_NAME, createApplyCallback());
            registerPrefChangeCbk(PrefKeys.DESIGNATED_FILE_NAME, createSummarySyncCallback());
        }
    }

    private PrefChangeCbk createTargetBatchCallback() {
        return new PrefChangeCbk() {
            @Override
            public void exec(Preference pref, Object newValue) throws Exception {
                // newValue is one of the number strings built in setupTargetBatch, parsed back to
                // the batch number used as a map key.
                int bno = Integer.parseInt((String)newValue);
                lastSentBNo = bno;
                ConcernedSettings s = settingsOnUnit;
                EditTextPrefWrapper etpFilehead
                    = getEditTextPrefWrapper(PrefKeys.FILE_HEADER_STRING);
                etpFilehead.setValue(s.mltfhead.fileheadMap.get(bno));
                ListPrefWrapper lpFC =
                        getListPrefWrapper(PrefKeys.FILE_CONSTITUTION);
                // Converts the unit's rule back to a constitution enum name so it matches the
                // values given to the FILE_CONSTITUTION list.
                lpFC.setValue(DataSaveConfigActivity.FileNameConstitution.getFromCommandType(
                        s.mltfname.filenameMap.get(bno).rule).name());
                EditTextPrefWrapper edpDFN
                    = getEditTextPrefWrapper(PrefKeys.DESIGNATED_FILE_NAME);
                edpDFN.setValue(s.mltfname.filenameMap.get(bno).designatedFilename);
            }
        };
    }

    private PrefChangeCbk createFileConstitutionCallback() {
        return new PrefChangeCbk() {
            @Override
            public void exec(Preference pref, Object newValue) throws Exception {
                DataSaveConfigActivity.FileNameConstitution constitution =
                        DataSaveConfigActivity.FileNameConstitution.valueOf((String)newValue);
                adjustDesignatedFileNameVisibility(constitution);
            }
        };
    }

    /**
     * BATCH hides the designated-name field, and DATE and SERIAL show it. Any other constitution
     * leaves visibility unchanged.
     */
    protected void adjustDesignatedFileNameVisibility(DataSaveConfigActivity.FileNameConstitution constitution) {
        switch (constitution) {
        case BATCH:
            removePref(CategoryPrefKeys.DESIGNATED_FILE_NAME
                     , CategoryPrefKeys.CATEGORY_FILENAME_RULE);
            break;
        case DATE:
        case SERIAL:
            addPref(CategoryPrefKeys.DESIGNATED_FILE_NAME
                  , CategoryPrefKeys.CATEGORY_FILENAME_RULE);
            break;
        default:
            break;
        }
    }

    @Override
    protected List<String> getSendCommands() {
        List<String> commands = new ArrayList<String>();

        ListPrefWrapper lpTargetBatch = getListPrefWrapper(PrefKeys.TARGET_BATCH);
        EditTextPrefWrapper etpFileHead = getEditTextPrefWrapper(PrefKeys.FILE_HEADER_STRING);
        ListPrefWrapper lpFileConstitution =
                getListPrefWrapper(PrefKeys.FILE_CONSTITUTION);
        EditTextPrefWrapper etpDesignatedFilename =
                getEditTextPrefWrapper(PrefKeys.DESIGNATED_FILE_NAME);

        SMltFileHead.Setting mfh;
        String dataToBuild;

        // The target batch value is a decimal number string from setupTargetBatch.
        int targetBno = Integer.parseInt(lpTargetBatch.getValue(), 10);
        mfh = new SMltFileHead.Setting();
        // A fresh Setting holding only the target batch, so the command touches just that batch's
        // header.
        mfh.fileheadMap.put(targetBno, etpFileHead.getValue());
        dataToBuild = new SMltFileHead().buildCommand(mfh);
        commands.add(dataToBuild);

        SMltFileName.Setting msfn = new SMltFileName.Setting();
        SFileName.Setting sfn = new SFileName.Setting();
        // Converts the stored enum name back into the rule's command type. For example, the value
        // "DATE" yields DATE.commandType.
        sfn.rule = DataSaveConfigActivity.FileNameConstitution.valueOf(
                        lpFileConstitution.getValue()).commandType;
        sfn.designatedFilename = etpDesignatedFilename.getValue();
        msfn.filenameMap.put(targetBno, sfn);
        dataToBuild = new SMltFileName().buildCommand(msfn);
        commands.add(dataToBuild);
        return commands;
    }
}
