/*
 * Runs a unit-operation page that reads the unit's settings, shows recording and math controls in
 * single or batch form, and sends control commands. buildPage hides the page and posts a request
 * that runs _OPT, FIsMlt and SMltFileHead? and collects their settings into one SettingResponse.
 * onSettingResponse stores them in settingsOnUnit, picks which buttons show, wires their listeners
 * and then reveals the page. Toggle clicks open dialogs whose buttons build OControl, OSaveConf or
 * FSysConf command strings, and each send moves the page to SendingCommands. onGeneralResponse
 * returns it to Running by the reply's tag, polling replies set toggle states with the listener
 * detached, and authority updates enable or disable the buttons.
 */
package com.selrato.gm.mobiletool;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.app.StringInputUtil;
import com.selrato.gstar.command.FIsMlt;
import com.selrato.gstar.command.OPT;
import com.selrato.gstar.command.SMltFileHead;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UnitOperationActivity extends AppBasicActivity {

	/**
	 * Holds the three settings read from the unit. The request runnable fills it and
	 * onSettingResponse keeps it in settingsOnUnit.
	 */
	static class ConcernedSettings {
		public FIsMlt.Setting mltbt;
		public SMltFileHead.Setting mltfhead;
		public OPT.Setting options;
	}
	/**
	 * The field starts non-null, so the runnable can assign straight into its members. onResponse
	 * tells this reply apart from others by its type.
	 */
	public static class SettingResponse implements Response {
		public ConcernedSettings settingsOnUnit = new ConcernedSettings();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	/**
	 * Index i stands for batch number i + 1. adjustButtonVisibility, onToggleButtonClicked and
	 * updateToggleButton all rely on this order, and the twelve entries cap how many batch toggles
	 * can show.
	 */
	static Integer[] getMBRecButtonIds() {
		return new Integer[] {
			R.id.toggleButtonMbRecordB01,
			R.id.toggleButtonMbRecordB02,
			R.id.toggleButtonMbRecordB03,
			R.id.toggleButtonMbRecordB04,
			R.id.toggleButtonMbRecordB05,
			R.id.toggleButtonMbRecordB06,
			R.id.toggleButtonMbRecordB07,
			R.id.toggleButtonMbRecordB08,
			R.id.toggleButtonMbRecordB09,
			R.id.toggleButtonMbRecordB10,
			R.id.toggleButtonMbRecordB11,
			R.id.toggleButtonMbRecordB12,
		};
	}

	@Override
	protected void buildPage() {
		// The page stays hidden until the settings arrive. Otherwise buttons that
		// adjustButtonVisibility later hides would flash up first.
		findViewById(R.id.fragmentRoot).setVisibility(View.GONE);
		// onSettingResponse moves the state on to Running once the settings are in.
		setPageState(PageStatus.ReceivingSetting);
		showLoading(
			getString(R.string.loading_msg_receiving_config),
			getString(R.string.loading_msg_please_weait)
		);
		postRequest(createSettingReceiveRequest());
	}

	/**
	 * The runnable fills the same SettingResponse that getResponse returns, so the reply holds
	 * whatever the runnable managed to set before it ended.
	 */
	private Request createSettingReceiveRequest() {
		final SettingResponse resp = new SettingResponse();
		return new Request() {
			@Override
			public RunnableEx getRunnable() {
				return new RunnableEx() {
					@Override
					public void run() throws Exception {
						// _OPT runs outside the try, so its failure leaves run instead of falling
						// back the way the two later commands do.
						OPT opt = new OPT();
						setupCommandProcessor(opt);
						opt.process("_OPT");
						resp.settingsOnUnit.options = opt.getSetting();
						// If FIsMlt or SMltFileHead? throws, the catch replaces mltbt with a
						// non-batch setting, even when FIsMlt itself succeeded. mltfhead may then
						// stay null, but fileheadMap is only read on batch paths, and those paths
						// need isMltBatch to be true.
						try {
							FIsMlt fismlt = new FIsMlt();
							setupCommandProcessor(fismlt);
							fismlt.process("FIsMlt");
							resp.settingsOnUnit.mltbt = fismlt.getSetting();
							SMltFileHead mltfhead = new SMltFileHead();
							setupCommandProcessor(mltfhead);
							mltfhead.process("SMltFileHead?");
							resp.settingsOnUnit.mltfhead = mltfhead.getSetting();
						} catch (Exception e) {
							resp.settingsOnUnit.mltbt = new FIsMlt.Setting();
							resp.settingsOnUnit.mltbt.usingMltBatch = false;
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
	public void onResponse(Response resp) {
		// Other response types go to the base class.
		if (resp instanceof SettingResponse) {
			onSettingResponse((SettingResponse)resp);
		} else {
			super.onResponse(resp);
		}
	}

	private void onSettingResponse(SettingResponse resp) {
		// The settings must be stored first, because adjustButtonVisibility reads them through
		// isMltBatch, hasMathOption and getNumBatch.
		settingsOnUnit = resp.settingsOnUnit;
		adjustButtonVisibility();
		setupButtonCallbacks();
		hideLoading();
		// Once in Running, startParamSave and the dialog guards accept input.
		setPageState(PageStatus.Running);
	}

	/**
	 * Returns false until settingsOnUnit is set. After that, options is non-null because a failing
	 * _OPT ends the request.
	 */
	private boolean hasMathOption() {
		return settingsOnUnit != null ? settingsOnUnit.options.Math : false;
	}

	private boolean isMltBatch() {
		return settingsOnUnit != null ? settingsOnUnit.mltbt.usingMltBatch : false;
	}

	/**
	 * Example: usingMltBatch true with numBatch 5 gives 5. Without batch mode the result is always
	 * 1.
	 */
	private int getNumBatch() {
		return !isMltBatch() ? 1 : settingsOnUnit.mltbt.numBatch;
	}

	/**
	 * In batch mode it hides the single record and math toggles. It labels the first numBatch
	 * batch toggles and hides the rest. In single mode it hides every batch control. It finally
	 * shows fragmentRoot, which buildPage hid.
	 */
	private void adjustButtonVisibility() {
		Integer[] mbBatchButtonIds = getMBRecButtonIds();
		Integer[] mbStaffIds = new Integer[] {
			R.id.title_mb_rec,
			R.id.toggleButtonMbRecordBAll,
			R.id.TextViewMBMath,
			R.id.toggleButtonMBMath
		};

		if (isMltBatch()) {
			findViewById(R.id.title_start_stop).setVisibility(View.GONE);
			findViewById(R.id.toggleButtonRecord).setVisibility(View.GONE);
			findViewById(R.id.toggleButtonMath).setVisibility(View.GONE);
			int numBatch = getNumBatch();
			for (int i = 0; i < mbBatchButtonIds.length; i++) {
				if (i < numBatch) {
					int bno = i + 1;
					// Example: index 2 gives bno 3 and the label "[3] " followed by that batch's
					// name. If get returns null, the label reads "[3] null".
					String batchName = String.format(Locale.US, "[%d] %s", bno, settingsOnUnit.mltfhead.fileheadMap.get(bno));
					((ToggleButton) findViewById(mbBatchButtonIds[i])).setTextOn(batchName);
					((ToggleButton) findViewById(mbBatchButtonIds[i])).setTextOff(batchName);
				} else {
					findViewById(mbBatchButtonIds[i]).setVisibility(View.GONE);
				}
			}
			// The batch math label and toggle show only when the unit reports the math option.
			if (!hasMathOption()) {
				findViewById(R.id.TextViewMBMath).setVisibility(View.GONE);
				findViewById(R.id.toggleButtonMBMath).setVisibility(View.GONE);
			}
		} else {
			for (int id : mbStaffIds) {
				findViewById(id).setVisibility(View.GONE);
			}
			for (int id : mbBatchButtonIds) {
				findViewById(id).setVisibility(View.GONE);
			}
			if (!hasMathOption()) {
				findViewById(R.id.toggleButtonMath).setVisibility(View.GONE);
			}
		}
		findViewById(R.id.fragmentRoot).setVisibility(View.VISIBLE);
	}

	/**
	 * The shared listener is kept in a field so setToggleButtonCheckedWithoutCallback can put it
	 * back. That method also attaches it to the batch toggles it updates, which are not registered
	 * here.
	 */
	private void setupButtonCallbacks() {
		toggleButtonCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				onToggleButtonClicked(buttonView.getId());
			}
		};
		for (int id : new Integer[] {
			R.id.toggleButtonRecord,
			R.id.toggleButtonMath
		}) {
			((ToggleButton) findViewById(id))
			.setOnCheckedChangeListener(toggleButtonCheckedChangeListener);
		}

		// id is final so each click listener captures its own button id.
		for (final int id : new Integer[] {
			R.id.buttonParamSave,
			R.id.buttonReconstruction
		}) {
			((Button) findViewById(id)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onButtonClicked(id);
				}
			});
		}
	}

	private void onButtonClicked(int id) {
		switch (id) {
		case R.id.buttonParamSave:
			startParamSave();
			break;
		case R.id.buttonReconstruction:
			startReconstruction();
			break;
		}
	}

	/**
	 * Does nothing unless the page is Running. Both dialog buttons are first created with null
	 * listeners.
	 */
	@SuppressLint("SimpleDateFormat")
	private void startParamSave() {
		if (isPageState(PageStatus.Running)) {
			final AlertDialog.Builder b = new AlertDialog.Builder(this);
			LayoutInflater inf = getLayoutInflater();
			b.setView(inf.inflate(R.layout.dialog_unitope_param_save,
				(ViewGroup) findViewById(R.id.layout_root)));
			b.setTitle(R.string.unit_ope_save_param);
			b.setNegativeButton(R.string.dialog_cancel_button, null);
			b.setPositiveButton(R.string.dialog_exec_button, null);
			
			final AlertDialog ad = b.create();
			final UnitOperationActivity activity = this;
			ad.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// The filters are set in onShow because the dialog's EditTexts only exist once
					// the dialog is shown.
					EditText etFilepath = (EditText) ad.findViewById(R.id.editTextFilename);
					etFilepath.setFilters(getFilePathFilters());
					EditText etComment= (EditText) ad.findViewById(R.id.editTextComment);
					etComment.setFilters(getFileCommentFilters());

					// Overriding the positive button's click listener after show keeps the dialog
					// open when the name is rejected. Only an accepted name calls dismiss.
					Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EditText etFile = (EditText) ad.findViewById(R.id.editTextFilename);
							String filepath = etFile.getText().toString();
							EditText etComment = (EditText) ad.findViewById(R.id.editTextComment);
							String comment = etComment.getText().toString();

							// The checkers run in declaration order, EMPTY first, and the first
							// one that fails supplies the message id. A zero id falls back to the
							// literal "illegal".
							int strId = 0;
							boolean fileNameAcceptable = true;
							for (FileNameChecker checker : FileNameChecker.values()) {
								if (!checker.isAcceptable(filepath)) {
									fileNameAcceptable = false;
									strId = checker.getStrId();
									break;
								}
							}
							if (fileNameAcceptable) {
								doParamSave(filepath, comment);
								ad.dismiss();
							} else {
								String msg = "illegal";
								if (strId != 0) {
									msg = getString(strId);
								}
								new AlertDialog.Builder(activity)
									.setTitle(R.string.unit_ope_save_param_file_name)
									.setMessage(msg)
									.setPositiveButton("OK", null)
									.create()
									.show();
							}
						}
					});
				}
			});
			ad.show();

			// These steps come after show because the EditText exists only then. The default name
			// is "config_" followed by twelve date digits, selected in full so that typing
			// replaces it.
			EditText et = (EditText)ad.findViewById(R.id.editTextFilename);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
			et.setText("config_" + sdf.format(new Date()));
			et.setSelection(0, et.getText().length());
		}
	}

	/**
	 * Rejects any empty segment between slashes. "a//b" gives ["a","","b"] and fails, "/a" gives
	 * ["","a"] and fails, and "" gives [""] and fails. "a/" passes because String.split drops
	 * trailing empty strings, leaving ["a"].
	 */
	private static boolean isFilePathLegal(String path) {
		boolean acceptable = false;
		String[] tokens = path.split("/");
		for (String token : tokens) {
			if (token.isEmpty()) {
				return acceptable;
			}
		}
		acceptable = true;
		return acceptable;
	}
	private interface StringCheckable {
		boolean isAcceptable(String str);
		int getStrId();
	}
	/**
	 * Both checkers use the same message string, so which one failed does not change the text
	 * shown.
	 */
	private static enum FileNameChecker implements StringCheckable {
		EMPTY(R.string.unit_ope_param_save_dialog_illgal_filename_msg),
		ILLENGAL_PATH(R.string.unit_ope_param_save_dialog_illgal_filename_msg);
		/**
		 * A value of 0 is what the save dialog treats as having no message.
		 */
		int StrId = 0;
		FileNameChecker(int strId) {
			StrId = strId;
		}
		@Override
		public boolean isAcceptable(String str) {
			boolean acceptable = false;
			switch (this) {
			case EMPTY:
				if (!str.isEmpty()) {
					acceptable = true;
				} else {
					acceptable = false;
				}
				break;
			case ILLENGAL_PATH:
				acceptable = isFilePathLegal(str);
				break;
			}
			return acceptable;
		}
		@Override
		public int getStrId() {
			return StrId;
		}
	}

	/**
	 * The comment goes inside the quoted comment field of the OSaveConf command. It is limited to
	 * 50 UTF-8 bytes, with ';', '\' and the quote forbidden.
	 */
	private InputFilter[] getFileCommentFilters() {
		return new InputFilter[] {
			StringInputUtil.getStringUTF8ByteCountLimitInputFilter(50),
			StringInputUtil.getForbiddenCharInputFilter(";\\'"),
			StringInputUtil.getForbidSurrogateCharFilter()
		};
	}

	/**
	 * The path is also single-quoted in the OSaveConf command, so the quote and ';' are barred
	 * here too. The path is limited to 80 UTF-8 bytes of ASCII only.
	 */
	private InputFilter[] getFilePathFilters() {
		return new InputFilter[] {
			StringInputUtil.getStringUTF8ByteCountLimitInputFilter(80),
			StringInputUtil.getAsciiOnlyFilter(),
			StringInputUtil.getForbiddenCharInputFilter("\"*:<>?\\|';"),
			StringInputUtil.getForbidSurrogateCharFilter()
		};
	}

	/**
	 * Example: path "cfg1" with comment "hi" gives OSaveConf,'cfg1',SD,'hi'. The tag "paramsave"
	 * routes the reply to its branch in onGeneralResponse.
	 */
	private void doParamSave(String filepath, String comment) {
		showLoading(R.string.unit_ope_save_param_progress_title,
			R.string.loading_msg_please_weait);
		String command = String.format("OSaveConf,'%s',SD,'%s'", filepath, comment);
		postRequest(createGeneralCommandRequest(command, "paramsave", 10000));
		setPageState(PageStatus.SendingCommands);
	}

	/**
	 * Unlike startParamSave, this checks no page state before showing the confirmation.
	 */
	private void startReconstruction() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.unit_ope_reconstruction);
		b.setMessage(R.string.unit_ope_reconstruction_confirm_msg);
		b.setNegativeButton(R.string.dialog_cancel_button, null);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doReconstruction();
			}
		});
		b.create().show();
	}

	/**
	 * 120 seconds, used both as the loading watch value and as the third argument of the
	 * reconstruction request.
	 */
	private final int RECONSTRUCTION_PATIENCE = 120 * 1000;
	/**
	 * Returns a field instead of a constant, so setLoadingWatchTimeoutMillis can change the watch
	 * value at run time.
	 */
	@Override
	protected int getLoadingTimeoutMillis() {
		return loadingTimeout;
	}
	private int loadingTimeout = 30000;

	protected void setLoadingWatchTimeoutMillis(int millis) {
		loadingTimeout = millis;
	}

	/**
	 * The watch value is raised to 120000 only around showLoading. It goes back to 30000 before
	 * the request is posted, so later loadings use the default.
	 */
	private void doReconstruction() {
		setLoadingWatchTimeoutMillis(RECONSTRUCTION_PATIENCE);
		showLoading(R.string.unit_ope_recon_wait_dialog_title,
			R.string.loading_msg_please_weait);
		setLoadingWatchTimeoutMillis(30000);
		postRequest(createGeneralCommandRequest("FSysConf,1",
			"reconstruction", RECONSTRUCTION_PATIENCE));
		setPageState(PageStatus.SendingCommands);
	}

	/**
	 * Stays null until onSettingResponse. The getters above treat null as single mode without
	 * math.
	 */
	ConcernedSettings settingsOnUnit;
	CompoundButton.OnCheckedChangeListener toggleButtonCheckedChangeListener;

	/**
	 * A batch toggle is found by its index, and i is passed on as the 0-based batch index. The
	 * toggle is set back to its mbreclist entry, so the click alone does not change what the
	 * button shows; only the command sent from the dialog does.
	 */
	private void onToggleButtonClicked(int id) {
		ToggleButton button = (ToggleButton)findViewById(id);
		Integer[] mbids = getMBRecButtonIds();
		for (int i = 0; i < mbids.length; i++) {
			if (id == mbids[i]) {
				showMBBatchRecDialog(i);
				button.setChecked(mbreclist.get(i));
				return;
			}
		}
		switch (id) {
		case R.id.toggleButtonRecord:
			button.setChecked(recording);
			showRecDialog();
			break;
		case R.id.toggleButtonMath:
		case R.id.toggleButtonMBMath:
			button.setChecked(calculating);
			showCalcDialog();
			break;
		case R.id.toggleButtonMbRecordBAll:
			button.setChecked(recording);
			showMBAllRecDialog();
			break;
		}
	}

	/**
	 * Only one of start or stop shows, chosen from calculating. Reset always shows. startCopy
	 * carries that choice to the click handler.
	 */
	private void showCalcDialog() {
		if (isPageState(PageStatus.Running)) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			LayoutInflater inf = getLayoutInflater();
			b.setView(inf.inflate(R.layout.dialog_unitope_math,
				(ViewGroup) findViewById(R.id.layout_root)));
			b.setTitle(R.string.unit_ope_math_dialog_title);
			b.setMessage(R.string.unit_ope_math_dialog_msg);
			b.setNegativeButton(R.string.dialog_cancel_button, null);

			final AlertDialog ad = b.create();
			ad.show();

			boolean start = !calculating;

			if (start) {
				ad.findViewById(R.id.buttonMathStop).setVisibility(View.GONE);
			} else {
				ad.findViewById(R.id.buttonMathSatrt).setVisibility(View.GONE);
			}
			final boolean startCopy = start;
			for (int id : new Integer[] {
				R.id.buttonMathStop,
				R.id.buttonMathSatrt,
				R.id.buttonMathReset
			}) {
				((Button)ad.findViewById(id)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ad.dismiss();
						onExecDialogButtonClicked(v.getId(), startCopy);
					}
				});
			}
		}
	}

	/**
	 * "All" passes bno 0, which the three-argument handler turns into the All target. Batch
	 * buttons pass 1 to numBatch, and those past numBatch are hidden.
	 */
	private void showMBCalcResetDialog() {
		if (isPageState(PageStatus.Running)) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			LayoutInflater inf = getLayoutInflater();
			b.setView(inf.inflate(R.layout.dialog_unitope_mbmath,
				(ViewGroup) findViewById(R.id.layout_root)));
			b.setTitle(R.string.unit_ope_mb_math_reset_dialog_title);
			b.setNegativeButton(R.string.dialog_cancel_button, null);

			final AlertDialog ad = b.create();
			ad.show();

			Button allButton = (Button)ad.findViewById(R.id.buttonBAll);
			allButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ad.dismiss();
					onExecDialogButtonClicked(R.id.buttonMathReset, true, 0);
				}
			});

			Integer[] batchButtonIds = new Integer[] {
				R.id.buttonB01, R.id.buttonB02,	R.id.buttonB03,
				R.id.buttonB04, R.id.buttonB05,	R.id.buttonB06,
				R.id.buttonB07, R.id.buttonB08, R.id.buttonB09,
				R.id.buttonB10, R.id.buttonB11,	R.id.buttonB12
			};
			int numBatch = getNumBatch();
			for (int i = 0; i < batchButtonIds.length; i++) {
				final int bno = i + 1;
				final Button btn = (Button)ad.findViewById(batchButtonIds[i]);
				if (i >= numBatch) {
					btn.setVisibility(View.GONE);
					continue;
				}
				String batchName = String.format(Locale.US, "[%d] %s", bno,
					settingsOnUnit.mltfhead.fileheadMap.get(bno));
				btn.setText(batchName);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ad.dismiss();
						onExecDialogButtonClicked(R.id.buttonMathReset, true, bno);
					}
				});
			}
		}
	}

	/**
	 * bindex is 0-based for mbreclist, while bno is 1-based for the title and the command. The
	 * title is the start or stop string plus " [bno] name".
	 */
	private void showMBBatchRecDialog(final int bindex) {
		final int bno = bindex + 1;
		boolean batchRecording = mbreclist.get(bindex);
		final AlertDialog.Builder b = new AlertDialog.Builder(this);
		LayoutInflater inf = getLayoutInflater();
		b.setView(inf.inflate(R.layout.dialog_unitope_record,
			(ViewGroup) findViewById(R.id.layout_root)));

		String dialogTitleSuffix = String.format(Locale.US, " [%d] %s",
			bno, settingsOnUnit.mltfhead.fileheadMap.get(bno));
		int titleBaseId;
		if (batchRecording) {
			titleBaseId = R.string.unit_ope_memory_stop;
		} else {
			titleBaseId = R.string.unit_ope_memory_start;
		}
		b.setTitle(getString(titleBaseId) + dialogTitleSuffix);
		b.setMessage(batchRecording ?
			R.string.unit_ope_memory_dialog_msg_stop :
			R.string.unit_ope_memory_dialog_msg_start);
		b.setNegativeButton(R.string.dialog_cancel_button, null);

		final AlertDialog ad = b.create();
		ad.show();

		final boolean start = !batchRecording;

		// When stopping, the two math buttons are hidden. When starting, they show only if the
		// unit has the math option.
		if (!start) {
			ad.findViewById(R.id.buttonRecMath).setVisibility(View.GONE);
			ad.findViewById(R.id.buttonRecMathReset).setVisibility(View.GONE);
		}
		if (!hasMathOption()) {
			ad.findViewById(R.id.buttonRecMath).setVisibility(View.GONE);
			ad.findViewById(R.id.buttonRecMathReset).setVisibility(View.GONE);
		}
		// The math buttons are disabled when starting while math already runs, when stopping while
		// it does not run, or when MATH authority is missing. Example: start true, calculating
		// false and MATH granted leaves them enabled.
		if (start && calculating || !start && !calculating || !isMathAllowed()) {
			ad.findViewById(R.id.buttonRecMath).setEnabled(false);
			ad.findViewById(R.id.buttonRecMathReset).setEnabled(false);
		}

		for (int id : new Integer[] {
			R.id.buttonRec,
			R.id.buttonRecMath,
			R.id.buttonRecMathReset
		}) {
			Button button = (Button) ad.findViewById(id);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ad.dismiss();
					onExecDialogButtonClicked(v.getId(), start, bno);
				}
			});
		}
	}

	private void showMBAllRecDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		LayoutInflater inf = getLayoutInflater();
		b.setView(inf.inflate(R.layout.dialog_unitope_record_all_batch,
			(ViewGroup) findViewById(R.id.layout_root)));
		b.setTitle(R.string.unit_ope_memory_dlg_memory);
		b.setNegativeButton(R.string.dialog_cancel_button, null);

		final AlertDialog ad = b.create();
		ad.show();

		// Both flags are ANDed over every entry. With an empty mbreclist both stay true, and the
		// allRec branch disables the start buttons.
		boolean allRec = true;
		boolean allStop = true;
		for (boolean rec : mbreclist) {
			allRec &= rec;
			allStop &= !rec;
		}
		if (allRec) {
			ad.findViewById(R.id.buttonAllStartRec).setEnabled(false);
			ad.findViewById(R.id.buttonAllStartRecMath).setEnabled(false);
			ad.findViewById(R.id.buttonAllStartRecMathReset).setEnabled(false);
		} else if (allStop) {
			ad.findViewById(R.id.buttonAllStopRec).setEnabled(false);
			ad.findViewById(R.id.buttonAllStopRecMath).setEnabled(false);
		}
		// Permission is checked first, and calculating is only consulted when math is allowed. In
		// the last branch math is idle, so math stop is disabled.
		if (!isMathAllowed()) {
			ad.findViewById(R.id.buttonAllStartRecMath).setEnabled(false);
			ad.findViewById(R.id.buttonAllStartRecMathReset).setEnabled(false);
			ad.findViewById(R.id.buttonAllStopRecMath).setEnabled(false);
		} else if (calculating) {
			ad.findViewById(R.id.buttonAllStartRecMath).setEnabled(false);
			ad.findViewById(R.id.buttonAllStartRecMathReset).setEnabled(false);
		} else {
			ad.findViewById(R.id.buttonAllStopRecMath).setEnabled(false);
		}
		if (!hasMathOption()) {
			ad.findViewById(R.id.buttonAllStartRecMath).setVisibility(View.GONE);
			ad.findViewById(R.id.buttonAllStartRecMathReset).setVisibility(View.GONE);
			ad.findViewById(R.id.buttonAllStopRecMath).setVisibility(View.GONE);
		}

		for (int id : new Integer[] {
			R.id.buttonAllStartRec,
			R.id.buttonAllStartRecMath,
			R.id.buttonAllStartRecMathReset,
			R.id.buttonAllStopRec,
			R.id.buttonAllStopRecMath
		}) {
			Button button = (Button) ad.findViewById(id);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ad.dismiss();
					onMBAllExecDialogButtonClicked(v.getId());
				}
			});
		}
	}

	/**
	 * Unlike the batch dialog, stopping hides only the reset button and keeps record-and-math.
	 */
	private void showRecDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		LayoutInflater inf = getLayoutInflater();
		b.setView(inf.inflate(R.layout.dialog_unitope_record,
			(ViewGroup) findViewById(R.id.layout_root)));
		b.setTitle(recording ?
			R.string.unit_ope_memory_stop :
			R.string.unit_ope_memory_start);
		b.setMessage(recording ?
			R.string.unit_ope_memory_dialog_msg_stop :
			R.string.unit_ope_memory_dialog_msg_start);
		b.setNegativeButton(R.string.dialog_cancel_button, null);

		final AlertDialog ad = b.create();
		ad.show();

		final boolean start = !recording;

		if (!start) {
			ad.findViewById(R.id.buttonRecMathReset).setVisibility(View.GONE);
		}
		if (!hasMathOption()) {
			ad.findViewById(R.id.buttonRecMath).setVisibility(View.GONE);
			ad.findViewById(R.id.buttonRecMathReset).setVisibility(View.GONE);
		}
		if (start && calculating || !start && !calculating || !isMathAllowed()) {
			ad.findViewById(R.id.buttonRecMath).setEnabled(false);
			ad.findViewById(R.id.buttonRecMathReset).setEnabled(false);
		}

		for (int id : new Integer[] {
			R.id.buttonRec,
			R.id.buttonRecMath,
			R.id.buttonRecMathReset
		}) {
			Button button = (Button) ad.findViewById(id);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ad.dismiss();
					onExecDialogButtonClicked(v.getId(), start);
				}
			});
		}
	}

	/**
	 * The OControl fields are rec, math, reset and ack, where "0" starts, "1" stops and empty
	 * leaves a field unset. Ack is always empty. Example: buttonAllStartRecMath gives
	 * "OControl,0,0,,". No batch field is appended.
	 */
	private void onMBAllExecDialogButtonClicked(int id) {
		String rec = "", math = "", mathReset = "", mathAck = "";
		switch (id) {
		case R.id.buttonAllStartRec:
			rec = "0";
			break;
		case R.id.buttonAllStartRecMath:
			rec = "0";
			math = "0";
			break;
		case R.id.buttonAllStartRecMathReset:
			rec = "0";
			math = "0";
			mathReset = "0";
			break;
		case R.id.buttonAllStopRec:
			rec = "1";
			break;
		case R.id.buttonAllStopRecMath:
			rec = "1";
			math = "1";
			break;
		}
		String command = String.format("OControl,%s,%s,%s,%s",
			rec, math, mathReset, mathAck);
		postRequest(createGeneralCommandRequest(command, "start_stop"));
		setPageState(PageStatus.SendingCommands);
	}

	/**
	 * In batch mode, buttonMathReset opens the batch picker and returns without sending. The
	 * picker then calls the three-argument overload.
	 */
	private void onExecDialogButtonClicked(int id, boolean start) {
		String rec = "", math = "", mathReset = "", mathAck = "";
		switch (id) {
		case R.id.buttonMathSatrt:
		case R.id.buttonMathStop:
			if (start) {
				math = "0"; // start
			} else {
				math = "1"; // stop
			}
			break;
		case R.id.buttonMathReset:
			if (isMltBatch()) {
				showMBCalcResetDialog();
				return;
			}
			mathReset = "0";
			break;
		// The missing breaks are what make this work. Reset also sets math, and both fall through
		// to rec. Example: start true gives "OControl,0,0,0,".
		case R.id.buttonRecMathReset:
			mathReset = "0";
		case R.id.buttonRecMath:
			if (start) {
				math = "0"; // start
			} else {
				math = "1"; // stop
			}
		case R.id.buttonRec:
			if (start) {
				rec = "0"; // start
			} else {
				rec = "1"; // stop
			}
			break;
		}
		String command = String.format("OControl,%s,%s,%s,%s",
			rec, math, mathReset, mathAck);
		postRequest(createGeneralCommandRequest(command, "start_stop"));
		setPageState(PageStatus.SendingCommands);
	}

	/**
	 * Same field rules as the two-argument overload, but bno is appended, and bno 0 is replaced by
	 * "All". Example: buttonRec with start false and bno 3 gives "OControl,1,,,,3". Math reset
	 * with bno 0 gives "OControl,,,0,,All".
	 */
	private void onExecDialogButtonClicked(int id, boolean start, int bno) {
		String rec = "", math = "", mathReset = "", mathAck = "";
		switch (id) {
		case R.id.buttonMathSatrt:
		case R.id.buttonMathStop:
			if (start) {
				math = "0"; // start
			} else {
				math = "1"; // stop
			}
			break;
		case R.id.buttonMathReset:
			mathReset = "0";
			break;
		case R.id.buttonRecMathReset:
			mathReset = "0";
		case R.id.buttonRecMath:
			if (start) {
				math = "0"; // start
			} else {
				math = "1"; // stop
			}
		case R.id.buttonRec:
			if (start) {
				rec = "0"; // start
			} else {
				rec = "1"; // stop
			}
			break;
		}
		String command = String.format(Locale.US, "OControl,%s,%s,%s,%s,%d",
			rec, math, mathReset, mathAck, bno);
		if (bno == 0) {
			command = String.format(Locale.US, "OControl,%s,%s,%s,%s,All",
				rec, math, mathReset, mathAck);
		}
		postRequest(createGeneralCommandRequest(command, "start_stop"));
		setPageState(PageStatus.SendingCommands);
	}

	@Override
	int getFragmentId() {
		return R.layout.fragment_unit_operation;
	}

	/**
	 * Replies are matched by the tag given to createGeneralCommandRequest. start_stop only returns
	 * to Running, while the other two also show a result dialog and hide the loading display.
	 */
	@Override
	protected void onGeneralResponse(GeneralResponse resp) {
		if (resp.what.equals("start_stop")) {
			setPageState(PageStatus.Running);
		} else if (resp.what.equals("reconstruction")) {
			int msgNo = R.string.general_result_done;
			if (resp.errorOccurred) {
				// Error 202 gets its own message string, and every other error gets the generic
				// failure text.
				if (resp.errorNo == 202) {
					msgNo = R.string.general_error_exe_invalid;
				} else {
					msgNo = R.string.general_result_failed;
				}
			}
			setPageState(PageStatus.Running);
			new AlertDialog.Builder(this)
				.setTitle(R.string.unit_ope_reconstruction)
				.setMessage(msgNo)
				.setPositiveButton("OK", null)
				.create()
				.show();
			hideLoading();
		} else if (resp.what.equals("paramsave")) {
			setPageState(PageStatus.Running);
			new AlertDialog.Builder(this)
				.setTitle(R.string.unit_ope_save_param)
				.setMessage(resp.errorOccurred ?
					R.string.general_result_failed :
					R.string.general_result_done)
				.setPositiveButton("OK", null)
				.create()
				.show();
			hideLoading();
		}
	}

	/**
	 * The base class handles the reply first, then the toggles mirror the polled state.
	 */
	@Override
	protected void onPollingResponse(PollingResponse resp) {
		super.onPollingResponse(resp);
		updateToggleButton(resp);
	}

	/**
	 * In batch mode nothing is updated unless the polled list has exactly numBatch entries; a
	 * mismatch also skips the All and MBMath toggles. The All toggle mirrors resp.rec.
	 */
	protected void updateToggleButton(PollingResponse resp) {
		Integer[] mbBatchButtonIds = getMBRecButtonIds();
		if (isMltBatch()) {
			int numBatch = getNumBatch();
			if (numBatch == resp.mbreclist.size()) {
				for (int i = 0; i < numBatch; i++) {
					setToggleButtonCheckedWithoutCallback(mbBatchButtonIds[i], resp.mbreclist.get(i));
				}
				setToggleButtonCheckedWithoutCallback(R.id.toggleButtonMbRecordBAll, resp.rec);
				setToggleButtonCheckedWithoutCallback(R.id.toggleButtonMBMath, resp.calc);
			}
		} else {
			setToggleButtonCheckedWithoutCallback(R.id.toggleButtonRecord, resp.rec);
			setToggleButtonCheckedWithoutCallback(R.id.toggleButtonMath, resp.calc);
		}
	}

	/**
	 * Detaching the listener stops a programmatic change from reaching onToggleButtonClicked and
	 * opening a dialog. The same shared listener is then attached again.
	 */
	protected void setToggleButtonCheckedWithoutCallback(int id, boolean checked) {
		ToggleButton t = (ToggleButton) findViewById(id);
		t.setOnCheckedChangeListener(null);
		t.setChecked(checked);
		t.setOnCheckedChangeListener(toggleButtonCheckedChangeListener);
	}

	/**
	 * ANDs the four authorities and shows the warning toast if any one is false. Then it updates
	 * the buttons.
	 */
	@Override
	protected void onUserAuthReceived(Map<UserAuthority, Boolean> newUserAuthMap) {
		boolean allAvailable = true;
		EnumSet<UserAuthority> auths = EnumSet.of(
			UserAuthority.MEMORY,
			UserAuthority.MATH,
			UserAuthority.SYSTEM_OPE,
			UserAuthority.EXT_MEMORY);
		for (UserAuthority auth : auths) {
			allAvailable &= newUserAuthMap.get(auth);
		}
		if (!allAvailable) {
			showToastLong(R.string.unit_ope_restricted_operation_exists);
		}
		updateButtonEnability();
	}

	/**
	 * ids and auths are paired by index: param save with EXT_MEMORY, reconstruction with
	 * SYSTEM_OPE, record with MEMORY and math with MATH. The batch toggles are not in this list.
	 */
	protected void updateButtonEnability() {
		Integer[] ids = new Integer[] {
			R.id.buttonParamSave,
			R.id.buttonReconstruction,
			R.id.toggleButtonRecord,
			R.id.toggleButtonMath
		};
		UserAuthority[] auths = new UserAuthority[] {
			UserAuthority.EXT_MEMORY,
			UserAuthority.SYSTEM_OPE,
			UserAuthority.MEMORY,
			UserAuthority.MATH
		};
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			UserAuthority auth = auths[i];
			Button b = (Button) findViewById(id);
			b.setEnabled(hasPermission(auth));
		}
	}

	/**
	 * Both lists take the four authorities in the same order. The toast shows when the two lists'
	 * hash codes differ, and the buttons are updated either way.
	 */
	@Override
	protected void onUserAuthChanged(Map<UserAuthority, Boolean> oldUserAuthMap, Map<UserAuthority, Boolean> newUserAuthMap) {
		List<Boolean> oldList = new ArrayList<Boolean>();
		List<Boolean> newList = new ArrayList<Boolean>();

		for (UserAuthority auth : new UserAuthority[] {
			UserAuthority.EXT_MEMORY,
			UserAuthority.SYSTEM_OPE,
			UserAuthority.MEMORY,
			UserAuthority.MATH,
		}) {
			oldList.add(oldUserAuthMap.get(auth));
			newList.add(newUserAuthMap.get(auth));
		}

		if (oldList.hashCode() != newList.hashCode()) {
			showToastLong(R.string.unit_ope_restricted_operation_exists);
		}
		updateButtonEnability();
	}

	/**
	 * Used by the record dialogs to disable their math buttons.
	 */
	protected boolean isMathAllowed() {
		return hasPermission(UserAuthority.MATH);
	}
}
