/*
 * Shows a preference page for a measuring unit's data-save settings: it reads those settings with
 * a series of query commands, fills the page from them, and turns edited values back into set
 * commands. buildPage hides the batch-dependent categories. The runnable from
 * createSettingReceiveRequest fills a SettingResponse, and onResponse passes it to
 * onSettingResponse. That method stores it in settingsOnUnit, shows the right categories once, and
 * sets list entries, input limits and values, in that order. getSendCommands reads the preferences
 * back, and isMltBatch decides in several places which groups take part.
 */
package com.selrato.gm.mobiletool;

import android.content.Intent;
import android.preference.Preference;
import android.text.InputFilter;

import com.selrato.gstar.app.CheckableEditTextPrefence;
import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.app.StringInputUtil;
import com.selrato.gstar.command.CommandProcessor;
import com.selrato.gstar.command.FIsMeasMode;
import com.selrato.gstar.command.FIsMlt;
import com.selrato.gstar.command.FSecurity;
import com.selrato.gstar.command.SBatch;
import com.selrato.gstar.command.SDirectory;
import com.selrato.gstar.command.SFileFormat;
import com.selrato.gstar.command.SFileHead;
import com.selrato.gstar.command.SFileName;
import com.selrato.gstar.command.SMltFileHead;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class DataSaveConfigActivity extends AbstractConfigActivity {
	
	/**
	 * Null until the first SettingResponse arrives. isMltBatch guards against null, but
	 * setupFileConstitution, setupFileFormat and setUnitValue dereference it, so they must run
	 * after setupUnitSettings.
	 */
	ConcernedSettings settingsOnUnit; 
	
	/**
	 * Makes the category layout change only once. While it is false, buildPage hides the
	 * batch-dependent categories. adjustPrefVisibilityAfterSettingReceive then adds back the
	 * matching ones and sets it true, so later rebuilds leave the layout alone.
	 */
	private boolean uiVisibilityOnMltBtInitialized = false;
	
	/**
	 * Carries the unit's settings from the background runnable to onResponse. onResponse tells it
	 * apart from other responses by its type.
	 */
	public static class SettingResponse implements Response {
		public ConcernedSettings settingsOnUnit = new ConcernedSettings();
	}
	
	/**
	 * Keys of categories and screens, passed as child and parent to addPref and removePref.
	 * DESIGNATED_FILE_NAME has the same key string as PrefKeys.DESIGNATED_FILE_NAME, so the single
	 * entry can be moved as a child.
	 */
	protected enum CategoryPrefKeys implements KeyName {
		ROOT("root_screen"),
		FILE_HEADER("category_fileheader"),
		DESIGNATED_FILE_NAME("designated_file_name"),
		CATEGORY_FILENAME_RULE("category_filename_rule"),
		CATEGORY_MULTIBATCH("category_multibatch"),
		;
		
		public String keyName; 
		
		CategoryPrefKeys(String keyName) {
			this.keyName = keyName;
		}
		
		public String getName() {
			return keyName;
		}
	};
	
	protected enum PrefKeys implements KeyName {
		DIR_NAME("dir_name"),
		FILE_HEADER_STRING("file_header_string"),
		FILE_CONSTITUTION("file_constitution"),
		DESIGNATED_FILE_NAME("designated_file_name"),
		FILE_TYPE_DISP_EVENT_DATA("file_type_disp_event_data"),
		DATA_SAFE_CONFIG_FOR_EACH_BATCH("batch_data_save"),		
		;
		
		/**
		 * These two groups decide which list or edit-text change binding each key gets in
		 * doSetupPrefChangeCallbacks. DATA_SAFE_CONFIG_FOR_EACH_BATCH is in neither group; it only
		 * gets a click listener.
		 */
		public static EnumSet<PrefKeys> ListPrefKeys = EnumSet.of(FILE_CONSTITUTION, FILE_TYPE_DISP_EVENT_DATA);
		public static EnumSet<PrefKeys> ETPrefKeys = EnumSet.of(DIR_NAME, FILE_HEADER_STRING, DESIGNATED_FILE_NAME);
		
		String keyName; 
		
		PrefKeys(String keyName) {
			this.keyName = keyName;
		}
		
		public String getName() {
			return keyName;
		}
	};
	
	/**
	 * isForbiddenDirName compares each entry with the whole upper-cased name. For example, "aux"
	 * matches AUX, but "AUX1" and "CON.TXT" match nothing.
	 */
	static String[] forbiddenNames = {
		"AUX", 
		"CON", 
		"PRN", 
		"NUL", 
		"CLOCK", 
		"CLOCK$",
		"COM0",
		"COM1",
		"COM2",
		"COM3",
		"COM4",
		"COM5",
		"COM6",
		"COM7",
		"COM8",
		"COM9",
		"LPT0",
		"LPT1",
		"LPT2",
		"LPT3",
		"LPT4",
		"LPT5",
		"LPT6",
		"LPT7",
		"LPT8",
		"LPT9",
	};
	
	/**
	 * Used as a UTF-8 byte limit in the input filter, as the countGxUtf8 limit in the checker, and
	 * in the dialog message. With the ASCII-only filter, 20 bytes means 20 characters.
	 */
	static final int maxDirnameLen = 20;
	static final int maxFileHeaderStrLen = 50;
	
	/**
	 * The input filters reject each character of this string. File names also reject the slash.
	 */
	static String forbiddenCharsInDirname = "\"*:<>?\\|';";
	static String forbiddenCharsInFilename = forbiddenCharsInDirname + "/";

	protected int getFragmentId() {
		return R.xml.data_save_pref;
	}
	
	/**
	 * Before the settings are known, hides the categories whose visibility depends on multi-batch
	 * mode. This prevents showing the wrong group for a moment.
	 */
	protected void buildPage() {
		super.buildPage();

		if(!uiVisibilityOnMltBtInitialized) {
			adjustPrefVisibilityBeforeSettingReceive();
		}
	}
	
	@Override
	protected Request createSettingReceiveRequest() {
		// One response object is created here. The runnable fills it and getResponse returns that
		// same object.
		final SettingResponse resp = new SettingResponse();
		return new Request() {
			@Override
			public RunnableEx getRunnable() {
				return new RunnableEx() {
					@Override
					public void run() throws Exception {
						
						// Any failure of the FIsMlt query counts as not using multi-batch. This
						// keeps mltbt non-null, and isMltBatch relies on that.
						try {
							FIsMlt fismlt = new FIsMlt();
							setupCommandProcessor(fismlt);
							fismlt.process("FIsMlt");
							resp.settingsOnUnit.mltbt = fismlt.getSetting();
							
						} catch(Exception e) {
							resp.settingsOnUnit.mltbt = new FIsMlt.Setting();
							resp.settingsOnUnit.mltbt.usingMltBatch = false;
						}
						
						// If the mode cannot be read, NORMAL is assumed, so setupFileFormat does
						// not drop any format for the measure mode.
						try {
							FIsMeasMode fimm = new FIsMeasMode();
							setupCommandProcessor(fimm);
							fimm.process("FIsMeasMode");
							resp.settingsOnUnit.measureMode = fimm.setting.measMode;
						} catch(Exception e) {
							resp.settingsOnUnit.measureMode = FIsMeasMode.MeasMode.NORMAL;
						}

						// This query has no guard. An exception leaves run, so none of the later
						// queries run and the remaining fields stay unset.
						SDirectory sd = new SDirectory();
						setupCommandProcessor(sd);
						sd.process("SDirectory?");
						resp.settingsOnUnit.dirname = sd.setting.dirname;
						
						// Both queries share one guard. If either is denied, the header becomes ""
						// and the rule becomes DATE with an empty designated name, even when
						// SFileHead had already answered. Only a denied response is caught here.
						try {
							SFileHead sfh = new SFileHead();
							setupCommandProcessor(sfh);
							sfh.process("SFileHead?");
							resp.settingsOnUnit.fileheader = sfh.setting.header;
							
							SFileName sfn = new SFileName();
							setupCommandProcessor(sfn);
							sfn.process("SFileName?");
							resp.settingsOnUnit.fileNaming = sfn.setting;
						} catch (CommandProcessor.DeniedResponseException e) {
							resp.settingsOnUnit.fileheader = "";
							resp.settingsOnUnit.fileNaming = new SFileName.Setting();
							resp.settingsOnUnit.fileNaming.rule = SFileName.Rule.DATE;
							resp.settingsOnUnit.fileNaming.designatedFilename = "";
						}
						
						SFileFormat sff = new SFileFormat();
						setupCommandProcessor(sff);
						sff.process("SFileFormat?");
						resp.settingsOnUnit.fileFormat = sff.setting;

						SBatch sb = new SBatch();
						setupCommandProcessor(sb);
						sb.process("SBatch?");
						resp.settingsOnUnit.batch = sb.setting;
						
						// A denied answer is swallowed. usingAS is set only when there is no error
						// response; otherwise it keeps its default of false.
						FSecurity fs = new FSecurity();
						setupCommandProcessor(fs);
						try {
							fs.process("FSecurity,0");
						} catch(CommandProcessor.DeniedResponseException e) {
							// ignored; checked through hasErrorResp below.
						} 
						if(!fs.hasErrorResp()) {
							resp.settingsOnUnit.usingAS = fs.setting.useAs;
						}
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
	protected int getConcatSliceLength() {
		return 1;
	}

	@Override
	protected List<String> getSendCommands() {
		List<String> commands = new ArrayList<String>();
		
		{
			EditTextPrefWrapper etpDirname = getEditTextPrefWrapper(PrefKeys.DIR_NAME);
			SDirectory.Setting sdir = new SDirectory.Setting();
			sdir.dirname = etpDirname.getValue();
			commands.add(new SDirectory().buildCommand(sdir));
		}
		
		if (!isMltBatch()) {
			{
				EditTextPrefWrapper etpFileHeader = getEditTextPrefWrapper(PrefKeys.FILE_HEADER_STRING);
				SFileHead.Setting sfh = new SFileHead.Setting();
				sfh.header = etpFileHeader.getValue();
				commands.add(new SFileHead().buildCommand(sfh));
			}
			
			{
				ListPrefWrapper lpFileConstitution = getListPrefWrapper(PrefKeys.FILE_CONSTITUTION);
				EditTextPrefWrapper etpDesignatedFilename = getEditTextPrefWrapper(PrefKeys.DESIGNATED_FILE_NAME);
				SFileName.Setting sfn = new SFileName.Setting();
				// The list value is an enum constant name, because setupFileConstitution stores
				// f.name() as each entry value. For example, "SERIAL" gives SFileName.Rule.SERIAL.
				// Any other string makes valueOf throw.
				sfn.rule = FileNameConstitution.valueOf(lpFileConstitution.getValue()).commandType;
				sfn.designatedFilename = etpDesignatedFilename.getValue();
				commands.add(new SFileName().buildCommand(sfn));
			}
		}

		
		{
			ListPrefWrapper lpFileFormat = getListPrefWrapper(PrefKeys.FILE_TYPE_DISP_EVENT_DATA);
			SFileFormat.Setting sff = new SFileFormat.Setting();
			sff.format = FileFormat.valueOf(lpFileFormat.getValue()).commandType;
			commands.add(new SFileFormat().buildCommand(sff));
		}
		
		return commands;
	}

	@Override
	protected void doSetupPrefChangeCallbacks() {
		for(PrefKeys key : PrefKeys.ListPrefKeys) {
			bindListPrefCallbacks(key);
		}
		
		for(PrefKeys key : PrefKeys.ETPrefKeys) {
			bindEditTextPrefCbks(key);
		}
		
		registerPrefChangeCbk(PrefKeys.DIR_NAME, createApplyCallback());
		registerPrefChangeCbk(PrefKeys.DIR_NAME, createSummarySyncCallback());
		
		registerPrefChangeCbk(PrefKeys.FILE_HEADER_STRING, createApplyCallback());
		registerPrefChangeCbk(PrefKeys.FILE_HEADER_STRING, createSummarySyncCallback());
		
		registerPrefChangeCbk(PrefKeys.FILE_CONSTITUTION, createApplyCallback());
		registerPrefChangeCbk(PrefKeys.FILE_CONSTITUTION, createSummarySyncCallback());
		registerPrefChangeCbk(PrefKeys.FILE_CONSTITUTION, createFileConstitutionCallback());

		registerPrefChangeCbk(PrefKeys.DESIGNATED_FILE_NAME, createApplyCallback());
		registerPrefChangeCbk(PrefKeys.DESIGNATED_FILE_NAME, createSummarySyncCallback());

		registerPrefChangeCbk(PrefKeys.FILE_TYPE_DISP_EVENT_DATA, createApplyCallback());
		registerPrefChangeCbk(PrefKeys.FILE_TYPE_DISP_EVENT_DATA, createSummarySyncCallback());

		// click.
		doSetupPrefClickCallbacks();
	}
	
	private void doSetupPrefClickCallbacks() {
		{
			final PrefKeys key = PrefKeys.DATA_SAFE_CONFIG_FOR_EACH_BATCH;
			// The listener is bound only when getPref finds the entry, so a layout without it is
			// skipped.
			Preference pref = getPref(key);
			if(pref != null) {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						onPrefClicked(key);
						// Returning true tells Android that the click has been handled.
						return true;
					}
				});
			}
		}

	}

	private void onPrefClicked(PrefKeys key) {
		switch(key) {
		case DATA_SAFE_CONFIG_FOR_EACH_BATCH:
			startActivity(new Intent(this, MultiBatchDataSaveConfigActivity.class));
			break;
		default:
			break;
		}
	}

	private PrefChangeCbk createFileConstitutionCallback() {
		return new PrefChangeCbk() {
			@Override
			public void exec(Preference pref, Object newValue) throws Exception {
				// newValue is the chosen entry value, which is an enum name, so valueOf maps it
				// straight back to the constant.
				FileNameConstitution constitution = FileNameConstitution.valueOf((String)newValue);
				adjustDesignatedFileNameVisibility(constitution);
			}
		};
	}
	
	/**
	 * Shows the designated file name only for date and serial naming.
	 * @param constitution
	 */
	protected void adjustDesignatedFileNameVisibility(FileNameConstitution constitution) {
		switch(constitution) {
		// BATCH detaches the designated-name entry from the filename-rule category. DATE and
		// SERIAL attach it again, so switching back restores it.
		case BATCH:
			removePref(CategoryPrefKeys.DESIGNATED_FILE_NAME, CategoryPrefKeys.CATEGORY_FILENAME_RULE);
			break;
		case DATE:
		case SERIAL:
			addPref(CategoryPrefKeys.DESIGNATED_FILE_NAME, CategoryPrefKeys.CATEGORY_FILENAME_RULE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResponse(Response resp) {
		// Only the setting response is handled here; all other responses go to the base class.
		if(resp instanceof SettingResponse) {
			onSettingResponse((SettingResponse)resp);
		} else {
			super.onResponse(resp);
		}
	}
	
	/**
	 * Order matters. The settings are stored first because every later step reads them.
	 * Visibility, list entries, filters and checkers are set up before setUnitValue. That way each
	 * value is picked from the entries just built, and it is checked by the limits just added.
	 */
	private void onSettingResponse(SettingResponse resp) {
		setupUnitSettings(resp);
		adjustPrefVisibilityAfterSettingReceive();
		setupFileConstitution();
		setupFileFormat();
		setupDirname();
		setupFileHeader();
		setupDesignatedFileName();
		setUnitValue();
		
		hideLoading();
		setPageState(AppBasicActivity.PageStatus.Running);
	}

	@Override
	protected void onOperationStatusChanged(boolean oldRec, boolean newRec,
			boolean oldCalc, boolean newCalc) {
		// nop.
	}
	
	@Override
	protected void onOperationStatusReceived(boolean rec, boolean calc) {
		if(isConfigChangePermitted()) {
			updateForOperationStatusChange(true, false);
		}
	}
	
	List<CheckableEditTextPrefence.Checker> getDirnameCheckerList() {
		// Checkers are listed in this order: reserved name, leading or trailing dot or whitespace,
		// empty, and then length of at most 20.
		CheckableEditTextPrefence.Checker[] dirNameCheckers = { 
			StringChecker.FORBIDDEN_DIR_NAME, 
			StringChecker.MALFORMATTED_DIR_NAME,
			StringChecker.EMPTY, 
			createStringLengthChecker(maxDirnameLen),
		};
		return Arrays.asList(dirNameCheckers);
	}
	
	/**
	 * Rejects null. Otherwise it measures the value with countGxUtf8 and accepts a length up to
	 * maxLength. Directory name, header and designated name use it with 20, 50 and 16.
	 */
	public static CheckableEditTextPrefence.Checker createStringLengthChecker(final int maxLength) {
		return new CheckableEditTextPrefence.Checker() {
			@Override
			public boolean isValid(String value) {
				return value != null && AppBasicActivity.countGxUtf8(value) <= maxLength;
			}
	
			@Override
			public int getErrorMsgNo() {
				return R.string.str_input_string_too_long;
			}
		};
	}
	
	static boolean isMalformattedDirname(String dirname) {
		// Each pattern tests the whole string. For example, ".log", "log." and " log" are
		// malformed, while "lo.g" and "lo g" are not.
		return Pattern.compile("^\\..*").matcher(dirname).matches()
		|| Pattern.compile(".*\\.$").matcher(dirname).matches()
		|| Pattern.compile("^\\s.*").matcher(dirname).matches()
		|| Pattern.compile(".*\\s$").matcher(dirname).matches();
	}
	
	static boolean isForbiddenDirName(String dirname) {
		boolean forbidden = false;
		// Locale.US keeps the upper-casing free of locale rules such as the Turkish dotted i, so
		// "lpt3" becomes "LPT3" and matches.
		String upper = dirname.toUpperCase(Locale.US);
		for(String name : forbiddenNames) {
			if(name.equals(upper)) {
				forbidden = true;
				break;
			}
		}
		return forbidden;
	}
	
	private void setupDirname() {
		EditTextPrefWrapper et = getEditTextPrefWrapper(PrefKeys.DIR_NAME);
		// The filters limit what can be typed. The checkers then judge the whole entered value.
		et.setFilters(getDirnameFilters());
		
		for(CheckableEditTextPrefence.Checker checker : getDirnameCheckerList()) {
			et.addChecker(checker);
		}
		et.setDialogMessage(getString(R.string.str_input_msg_set_up_to_x_characters, maxDirnameLen));
		et.setSelectAllOnFocus(true);
	}
	
	private void setupFileHeader() {
		EditTextPrefWrapper et = getEditTextPrefWrapper(PrefKeys.FILE_HEADER_STRING);
		et.setFilters(getFileHeaderFilters());
		// Only the length is checked, so an empty header is accepted, unlike an empty directory
		// name.
		et.addChecker(createStringLengthChecker(maxFileHeaderStrLen));
		et.setDialogMessage(getString(R.string.str_input_msg_set_up_to_x_characters_multi, maxFileHeaderStrLen));
		et.setSelectAllOnFocus(true);
	}
	
	/**
	 * Serves as both the UTF-8 byte limit and the countGxUtf8 limit for the designated name.
	 */
	protected static final int maxDesignatedFilenameLen = 16;
	
	private void setupDesignatedFileName() {
		EditTextPrefWrapper et = getEditTextPrefWrapper(PrefKeys.DESIGNATED_FILE_NAME);
		et.setDialogMessage(getString(R.string.str_input_msg_set_up_to_x_characters, maxDesignatedFilenameLen));
		et.setFilters(getDesignatedFilters());
		et.addChecker(createStringLengthChecker(maxDesignatedFilenameLen));
		et.setSelectAllOnFocus(true);
	}
	
	private InputFilter[] getDirnameFilters() {
		// Filters run in this order: UTF-8 byte limit, forbidden characters, surrogate characters,
		// ASCII only.
		InputFilter[] cache = new InputFilter[]{
				StringInputUtil.getStringUTF8ByteCountLimitInputFilter(maxDirnameLen),
				StringInputUtil.getForbiddenCharInputFilter(forbiddenCharsInDirname),
				StringInputUtil.getForbidSurrogateCharFilter(),
				StringInputUtil.getAsciiOnlyFilter(),
		};
		return cache;
	}
	
	/**
	 * No ASCII-only filter here, so multi-byte text is allowed within 50 UTF-8 bytes. That is 16
	 * three-byte characters (48 bytes). The quote that encloses the header is forbidden.
	 */
	protected static final InputFilter[] getFileHeaderFilters() {
		return new InputFilter[]{
				StringInputUtil.getStringUTF8ByteCountLimitInputFilter(maxFileHeaderStrLen),
				StringInputUtil.getForbiddenCharInputFilter("'"),
				StringInputUtil.getForbidSurrogateCharFilter(),
		};
	}
	
	protected static final InputFilter[] getDesignatedFilters() {
		// Works like the directory filters, but the byte limit is 16 and the slash is also
		// forbidden.
		return new InputFilter[]{
				StringInputUtil.getStringUTF8ByteCountLimitInputFilter(maxDesignatedFilenameLen),
				StringInputUtil.getForbiddenCharInputFilter(forbiddenCharsInFilename),
				StringInputUtil.getForbidSurrogateCharFilter(),
				StringInputUtil.getAsciiOnlyFilter(),
		};
	}
	
	private void adjustPrefVisibilityAfterSettingReceive() {
		// Multi-batch shows only the multi-batch category. Otherwise the header and filename-rule
		// categories come back. The flag makes this happen once for each activity instance.
		if(!uiVisibilityOnMltBtInitialized) {
			if (isMltBatch()) {
				addPref(CategoryPrefKeys.CATEGORY_MULTIBATCH, CategoryPrefKeys.ROOT);
			} else {
				addPref(CategoryPrefKeys.FILE_HEADER, CategoryPrefKeys.ROOT);
				addPref(CategoryPrefKeys.CATEGORY_FILENAME_RULE, CategoryPrefKeys.ROOT);
			}
			uiVisibilityOnMltBtInitialized = true;
		}
	}

	/**
	 * Hides the batch dependent categories until the unit settings are received.
	 */
	private void adjustPrefVisibilityBeforeSettingReceive() {
		// All three are removed here. The after-receive step adds back only those that fit the
		// unit's mode.
		removePref(CategoryPrefKeys.FILE_HEADER, CategoryPrefKeys.ROOT);
		removePref(CategoryPrefKeys.CATEGORY_FILENAME_RULE, CategoryPrefKeys.ROOT);
		removePref(CategoryPrefKeys.CATEGORY_MULTIBATCH, CategoryPrefKeys.ROOT);
	}
	
	/**
	 * Snapshot of the unit's settings from one query run. measureMode starts as NORMAL and usingAS
	 * starts as false, and each stays so unless its query succeeds.
	 */
	static class ConcernedSettings {
		public FIsMlt.Setting mltbt;
		public SMltFileHead.Setting mltfhead;
		
		public FIsMeasMode.MeasMode measureMode = FIsMeasMode.MeasMode.NORMAL;
		
		String dirname;
		String fileheader;
		SFileName.Setting fileNaming;
		SFileFormat.Setting fileFormat;
		SBatch.Setting batch;
		boolean usingAS;
	}
	
	private void setupFileConstitution() {
		List<String> entries = new ArrayList<String>();
		List<String> entryValues = new ArrayList<String>();
		// BATCH is offered only when the unit's batch use is active. Each entry is shown with its
		// label and stored as its enum name.
		for(FileNameConstitution f : FileNameConstitution.getAvailable(settingsOnUnit.batch.use.isActive())) {
			entries.add(getString(f.strId));
			entryValues.add(f.name());
		}

		ListPrefWrapper lp = getListPrefWrapper(PrefKeys.FILE_CONSTITUTION);
		lp.setEntriesAndValues(entries, entryValues);
	}

	/**
	 * Maps each list entry to its SFileName.Rule and label string. shouldBatchOn marks a rule that
	 * needs batch mode.
	 */
	enum FileNameConstitution {
		BATCH(true, SFileName.Rule.BATCH, R.string.data_save_fnametype_batch),
		DATE(false, SFileName.Rule.DATE, R.string.data_save_fnametype_date),
		SERIAL(false, SFileName.Rule.SERIAL, R.string.data_save_fnametype_number), 
		;
		
		boolean shouldBatchOn;
		SFileName.Rule commandType;
		public int strId;
		
		private FileNameConstitution(boolean shouldBatchOn, SFileName.Rule commandType, int strId) {
			this.shouldBatchOn = shouldBatchOn;
			this.commandType = commandType;
			this.strId = strId;
		}
		
		public static FileNameConstitution getFromCommandType(SFileName.Rule commandType) {
			for(FileNameConstitution f : FileNameConstitution.values()) {
				if(f.commandType == commandType) {
					return f;
				}
			}
			// Returns null when no constant carries the given rule.
			return null;
		}
		
		/**
		 * Items that need batch are available only when batch is on.
		 */
		public static List<FileNameConstitution> getAvailable(boolean batchOn) {
			// Keeps the declaration order. For example, batchOn true gives BATCH, DATE, SERIAL,
			// and false gives DATE, SERIAL.
			List<FileNameConstitution> items = new ArrayList<FileNameConstitution>();
			for(FileNameConstitution f : FileNameConstitution.values()) {
				if(!f.shouldBatchOn) {
					items.add(f);
				} else {
					if(batchOn) {
						if(f.shouldBatchOn) {
							items.add(f);
						}
					}
				}
			}
			return items;
		}
	}
	
	private void setupFileFormat() {
		List<String> entries = new ArrayList<String>();
		List<String> entryValues = new ArrayList<String>();
		for(FileFormat f : FileFormat.values()) {
			// A unit using AS drops every format whose availableOnAS is false, here TEXT. Any mode
			// other than NORMAL drops TEXT too, so either case leaves only BINARY.
			if (settingsOnUnit.usingAS && !f.isAvailableOnAS()) {
				continue;
			}
			if (settingsOnUnit.measureMode != FIsMeasMode.MeasMode.NORMAL && !f.isAvailableOnSpecialMeasureMode()) {
				continue;
			}
			
			entries.add(getString(f.strId));
			entryValues.add(f.name());
		}

		ListPrefWrapper lp = getListPrefWrapper(PrefKeys.FILE_TYPE_DISP_EVENT_DATA);
		lp.setEntriesAndValues(entries, entryValues);
	}
	
	/**
	 * Maps each list entry to its SFileFormat.Format and label string, and records where each
	 * format may be used.
	 */
	enum FileFormat {
		BINARY(R.string.data_save_file_format_file_form_binary, SFileFormat.Format.BINARY, true, true),
		TEXT(R.string.data_save_file_format_file_form_text, SFileFormat.Format.TEXT, false, false),
		;

		public int strId;
		SFileFormat.Format commandType;
		boolean availableOnAS;
		boolean availableOnSpecialMeasureMode;
		
		private FileFormat(int strId, SFileFormat.Format commandType,
				boolean availableOnAS, boolean availableOnSpecialMeasureMode) {
			this.strId = strId;
			this.commandType = commandType;
			this.availableOnAS = availableOnAS;
			this.availableOnSpecialMeasureMode = availableOnSpecialMeasureMode;
		}
		
		public static FileFormat getFromCommandType(SFileFormat.Format commandType) {
			for(FileFormat f : FileFormat.values()) {
				if(f.commandType == commandType) {
					return f;
				}
			}
			return null; 
		}

		public boolean isAvailableOnAS() {
			return availableOnAS;
		}
		
		public boolean isAvailableOnSpecialMeasureMode() {
			return availableOnSpecialMeasureMode;
		}

		/**
		 * This changes the shared enum constant, so the new flag holds for every later use of that
		 * constant in the process.
		 */
		public void setAvailableOnSpecialMeasureMode(boolean availableOnSpecialMeasureMode) {
			this.availableOnSpecialMeasureMode = availableOnSpecialMeasureMode;
		}
	}
	
	private void setUnitValue() {
		{
			EditTextPrefWrapper etpDirname = getEditTextPrefWrapper(PrefKeys.DIR_NAME);
			etpDirname.setValue(settingsOnUnit.dirname);
		}
		{
			ListPrefWrapper lpFileFormat = getListPrefWrapper(PrefKeys.FILE_TYPE_DISP_EVENT_DATA);
			// The unit's format is turned back into an enum name to match the entry values set up
			// in setupFileFormat.
			lpFileFormat.setValue(FileFormat.getFromCommandType(settingsOnUnit.fileFormat.format).name());
		}
		
		// In multi-batch mode these preferences are left untouched, matching getSendCommands,
		// which also skips them.
		if (!isMltBatch()) {
			{
				EditTextPrefWrapper etpFileHeader = getEditTextPrefWrapper(PrefKeys.FILE_HEADER_STRING);
				etpFileHeader.setValue(settingsOnUnit.fileheader);
			}
			
			{
				ListPrefWrapper lpFileConstitution = getListPrefWrapper(PrefKeys.FILE_CONSTITUTION);
				lpFileConstitution.setValue(FileNameConstitution.getFromCommandType(settingsOnUnit.fileNaming.rule).name());
			}
			
			{
				EditTextPrefWrapper etpDesignatedFilename = getEditTextPrefWrapper(PrefKeys.DESIGNATED_FILE_NAME);
				etpDesignatedFilename.setValue(settingsOnUnit.fileNaming.designatedFilename);
			}
		}
	}
	
	private void setupUnitSettings(SettingResponse resp) {
		settingsOnUnit = resp.settingsOnUnit;
	}
	
	private boolean isMltBatch() {
		// Returns false before the first response. After it, mltbt is non-null, because the FIsMlt
		// query's failure path sets it.
		return settingsOnUnit != null && settingsOnUnit.mltbt.usingMltBatch;
	}
	
	/**
	 * Validators for the directory name. All three show the same error string, and isValid chooses
	 * its test by constant.
	 */
	enum StringChecker implements CheckableEditTextPrefence.Checker {
		FORBIDDEN_DIR_NAME(R.string.data_save_malformatted_string_msg),
		MALFORMATTED_DIR_NAME(R.string.data_save_malformatted_string_msg),
		EMPTY(R.string.data_save_malformatted_string_msg),
		;
		
		int errorMsgNo;
		
		private StringChecker(int errorMsgNo) {
			this.errorMsgNo = errorMsgNo;
		}
		
		@Override
		public boolean isValid(String value) {
			boolean valid = true;
			switch(this) { 
			case EMPTY:
				if(value.isEmpty()) {
					valid = false;
				}
				break;
			case FORBIDDEN_DIR_NAME:
				if(DataSaveConfigActivity.isForbiddenDirName(value)) {
					valid = false;
				}
				break;
			case MALFORMATTED_DIR_NAME:
				if(DataSaveConfigActivity.isMalformattedDirname(value)) {
					valid = false;
				}
				break;
			default:
				// No current constant reaches this branch, which marks the value invalid.
				valid = false;
				break;
			}
			return valid;
		}

		@Override
		public int getErrorMsgNo() {
			return errorMsgNo;
		}
	}
	
}
