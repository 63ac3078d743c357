/*
 * Loads the measurement-interval settings of two measurement groups from a connected unit, lets
 * the user edit them, and builds the commands that write them back. createSettingReceiveRequest
 * runs a series of query commands in the background and fills one shared SettingResponse;
 * onResponse hands it to onSettingResponse, which stores it in settingsOnUnit and fills the list
 * preferences. Each group's fastest allowed interval is the largest value among the active
 * MIFactors, and only intervals at or above it are offered. Change callbacks keep the two groups
 * from holding the same interval, and getSendCommands turns the chosen enum names back into SScan
 * and SMasterScanGrp commands.
 */
package com.selrato.gm.mobiletool;

import android.preference.Preference;

import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.COD;
import com.selrato.gstar.command.FSysConf;
import com.selrato.gstar.command.SMasterScanGrp;
import com.selrato.gstar.command.SScan;
import com.selrato.gstar.command.SScanGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DualMeasureSettingActivity extends AbstractConfigActivity {
	protected enum PrefKeys implements AbstractConfigActivity.KeyName {
		MEASURE_INTERVAL_GROUP1("measure_group1")
		, MEASURE_INTERVAL_GROUP2("measure_group2")
		, MASTER_MEASURE_GROUP_NO("measure_group_no");

		String keyName;

		PrefKeys(String keyName) {
			this.keyName = keyName;
		}

		public String getName() {
			return keyName;
		}

		/**
		 * Maps a zero-based group index to its interval key, for example 1 gives
		 * MEASURE_INTERVAL_GROUP2; any index other than 0 or 1 yields null.
		 */
		public static PrefKeys getIntervalPref(int measGrpIndex) {
			return measGrpIndex == 0 ? MEASURE_INTERVAL_GROUP1
					: (measGrpIndex == 1 ? MEASURE_INTERVAL_GROUP2
							: null);
		}
	}

	/**
	 * Group numbers here are one-based, as the unit reports and accepts them, while the rest of
	 * this class passes zero-based indexes.
	 */
	protected enum MeasGroups {
		MEAS_GROOUP_1(1, R.string.measure_group1)
		, MEAS_GROOUP_2(2, R.string.measure_group2);

		int measGroupNo;
		int strId;
		MeasGroups(int measGroupNo, int strId) {
			this.measGroupNo = measGroupNo;
			this.strId = strId;
		}

		/**
		 * Linear search by one-based number, for example 2 gives MEAS_GROOUP_2; returns null when
		 * no constant matches.
		 */
		public static MeasGroups getElemFromMeasGrpNo(int measGrpNo) {
			for(MeasGroups g : values()) {
				if(g.measGroupNo == measGrpNo) return g;
			}

			return null;
		}
	}

	@Override
	protected int getFragmentId() {
		return R.xml.dual_measure_setting;
	}

	/**
	 * Null until the first SettingResponse arrives; the list setup methods and avoidCollision all
	 * read it.
	 */
	ConcernedSetting settingsOnUnit;

	protected void setupUnitSettings(SettingResponse resp) {
		settingsOnUnit = resp.settings;
	}

	@Override
	public void onResponse(Response resp) {
		if (resp instanceof SettingResponse) onSettingResponse((SettingResponse) resp);
		else super.onResponse(resp);
	}

	/**
	 * setupUnitSettings must run first because every later step reads settingsOnUnit; each list
	 * gets its entries before its value, so the stored value is one of the offered entries.
	 */
	protected void onSettingResponse(SettingResponse resp) {
		setupUnitSettings(resp);
		for(int i = 0; i <2; ++i) {
			int measGrpIndex = i;
			setupIntervalList(measGrpIndex);
			setMeasIntervalInitValue(measGrpIndex);
		}

		setupMasterMeasureGroupList();
		setMasterMeasureGroupInitValue();
		
		hideLoading();
		setPageState(PageStatus.Running);
	}


	/**
	 * Entries are localized labels and values are enum names, which getSendCommands converts back
	 * with valueOf.
	 */
	private void setupMasterMeasureGroupList() {
		ListPrefWrapper pref = getListPrefWrapper(PrefKeys.MASTER_MEASURE_GROUP_NO);
		List<MeasGroups> measGroups = Arrays.asList(MeasGroups.values());
		List<String> entries = new ArrayList<>();
		List<String> entryValues = new ArrayList<>();
		for(MeasGroups m : measGroups) {
			entries.add(getString(m.strId));
			entryValues.add(m.name());
		}

		pref.setEntriesAndValues(entries, entryValues);
	}

	private void setMasterMeasureGroupInitValue() {
		ListPrefWrapper pref = getListPrefWrapper(PrefKeys.MASTER_MEASURE_GROUP_NO);

		// masterGrpNo comes from the SMasterScanGrp? reply, so a reply of 2 stores the value
		// "MEAS_GROOUP_2".
		pref.setValue(MeasGroups.getElemFromMeasGrpNo(settingsOnUnit.masterGrpNo).name());
	}

	private void setMeasIntervalInitValue(int measGrpIndex) {
		// The unit reports milliseconds, which are mapped onto the Intervals enum so that the
		// stored value is an enum name.
		int intervalMillis = settingsOnUnit.getIntervalMillis(measGrpIndex);
		ListPrefWrapper pref = getListPrefWrapper(PrefKeys.getIntervalPref(measGrpIndex));

		pref.setValue(MeasureSettingActivity.Intervals.getElemFromIntervalMillis(intervalMillis).name());
	}


	@Override
	protected void doSetupPrefChangeCallbacks() {
		// Registration order: list bindings for every key, then the apply and summary callbacks,
		// then a collision callback on the two interval keys only, where index 0 passes true to
		// mean that group 1 changed.
		for(PrefKeys key : PrefKeys.values()) {
			bindListPrefCallbacks(key);
		}
		for(PrefKeys key : PrefKeys.values()) {
			registerPrefChangeCbk(key, createApplyCallback());
			registerPrefChangeCbk(key, createSummarySyncCallback());
		}

		for(int i = 0; i < 2; ++i) {
			registerPrefChangeCbk(PrefKeys.getIntervalPref(i), createCollisionAvoidingCallback(i == 0));
		}
	}


	protected PrefChangeCbk createCollisionAvoidingCallback(final boolean meas1Changed) {
		return new PrefChangeCbk() {
			@Override
			public void exec(Preference pref, Object newValue) {
				avoidCollision(meas1Changed);
			}
		};
	}

	/**
	 * Acts only when both groups hold the same interval, then moves the group that was not edited.
	 * For example, if that group's allowed list is [A, B, C] and both groups hold B, it becomes C;
	 * if both hold C, nothing follows C, so the second loop walks the full Intervals.values()
	 * backwards and picks B.
	 */
	protected void avoidCollision(boolean meas1Changed) {
		ListPrefWrapper meas1LP = getListPrefWrapper(PrefKeys.MEASURE_INTERVAL_GROUP1);
		ListPrefWrapper meas2LP = getListPrefWrapper(PrefKeys.MEASURE_INTERVAL_GROUP2);

		if(!meas1LP.getValue().equals(meas2LP.getValue())) return;

		String focus = meas1LP.getValue();
		int changeTargetIndex = meas1Changed ? 1 : 0;
		ListPrefWrapper pref = getListPrefWrapper(PrefKeys.getIntervalPref(changeTargetIndex));

		List<MeasureSettingActivity.Intervals> intervals = MeasureSettingActivity.Intervals.getIntervalsGreaterEqual(settingsOnUnit.getFastestIntvlMillis(changeTargetIndex));
		MeasureSettingActivity.Intervals corrected = null;
		{
			boolean next = false;
			for(MeasureSettingActivity.Intervals intvl : intervals) {
				if(next) {
					corrected = intvl;
					break;
				}
				if(intvl.name().equals(focus)) {
					next = true;
				}
			}
		}
		if(corrected == null) {
			boolean next = false;
			// This fallback walks every declared Intervals constant rather than the list filtered
			// by the target group's fastest interval.
			for(int i = MeasureSettingActivity.Intervals.values().length - 1; i >= 0; --i) {
				if(next) {
					corrected = MeasureSettingActivity.Intervals.values()[i];
					break;
				}
				if(MeasureSettingActivity.Intervals.values()[i].name().equals(focus)) {
					next = true;
				}
			}
		}

		// Move the other group to a neighbouring interval so the two groups differ.
		if(corrected != null) pref.setValue(corrected.name());
	}

	/**
	 * Offers only intervals at or above the group's computed fastest interval; entries show
	 * commandStr and values store the enum name.
	 */
	protected void setupIntervalList(int measGrpIndex) {
		ListPrefWrapper pref = getListPrefWrapper(PrefKeys.getIntervalPref(measGrpIndex));
		List<MeasureSettingActivity.Intervals> intervals = MeasureSettingActivity.Intervals.getIntervalsGreaterEqual(settingsOnUnit.getFastestIntvlMillis(measGrpIndex));
		List<String> entries = new ArrayList<>();
		List<String> entryValues = new ArrayList<>();
		for(MeasureSettingActivity.Intervals i : intervals) {
			entries.add(i.commandStr);
			entryValues.add(i.name());
		}

		pref.setEntriesAndValues(entries, entryValues);
	}

	@Override
	protected void doSendChange(List<String> commands) {
		// Posts all commands in one request, with 120000 passed as the second argument.
		postRequest(createChangeCommandRequest(commands, 120000));
	}

	@Override
	protected List<String> getSendCommands() {
		List<String> commands = new ArrayList<>();

		for(int i = 0; i < 2; ++i) {
			commands.add(String.format("SScan,%d,%s", i+1, MeasureSettingActivity.Intervals.valueOf(getLP(PrefKeys.getIntervalPref(i)).getValue()).commandStr));
		}

		commands.add(String.format("SMasterScanGrp,%d",
				MeasGroups.valueOf(getLP(PrefKeys.MASTER_MEASURE_GROUP_NO).getValue()).measGroupNo
		));

		return commands;
	}

	@Override
	protected Request createSettingReceiveRequest() {
		final SettingResponse response = new SettingResponse();

		return new Request() {

			@Override
			public Request.RunnableEx getRunnable() {
				return new RunnableEx() {
					@Override
					public void run() throws Exception {
						ConcernedSetting setting = response.settings;
						{
							COD cod = new COD();
							setupCommandProcessor(cod);
							cod.process("_COD");

							setting.deviceType = cod.setting.type;
						}
						{
							SScan sscan = new SScan();
							setupCommandProcessor(sscan);
							sscan.process("SScan?");

							setting.intervalMillis = sscan.getScanInfo(1).intervalMillis;
							setting.intervalMillis2 = sscan.getScanInfo(2).intervalMillis;
						}
						{
							SScanGroup ssg = new SScanGroup();
							setupCommandProcessor(ssg);
							ssg.process("SScanGroup?");

							setting.moduleScangroupMap = ssg.setting.moduleScangroupMap;
						}
						{
							SMasterScanGrp smsg = new SMasterScanGrp();
							setupCommandProcessor(smsg);
							smsg.process("SMasterScanGrp?");

							setting.masterGrpNo = smsg.setting.masterGrpNo;
						}
						{
							FSysConf fs = new FSysConf();
							setupCommandProcessor(fs);
							fs.process("FSysConf");

							FSysConf.ModuleComposition composition = fs.getModuleComposition();
							setting.recognizedModules = new ArrayList<>(composition.recognizedModuleComposition.values());
							setting.recognizedModuleComposition = composition.recognizedModuleComposition;

						}
						// Sorts recognized modules into group lists by their scan-group number;
						// positions missing from moduleScangroupMap, and numbers other than 1 or
						// 2, are skipped.
						for( SScanGroup.ModulePos p : setting.recognizedModuleComposition.keySet()) {
							if(!setting.moduleScangroupMap.containsKey(p)) continue;
							if(setting.moduleScangroupMap.get(p) == 1) {
								setting.modulesInMeasGroup1.add(setting.recognizedModuleComposition.get(p));
							} else if(setting.moduleScangroupMap.get(p) == 2) {
								setting.modulesInMeasGroup2.add(setting.recognizedModuleComposition.get(p));
							}
						}
						// Takes the largest fastest-interval among the active factors, so the
						// strictest constraint wins. For example, group 1 containing only
						// high-speed AI modules has factor 1 ms active, plus 5 ms on TYPE1_100CH,
						// which gives 5. Group 1 with an L10 activates 100 and 500, which gives
						// 500. The list is never empty because index 0 always matches one of the
						// first two factors and index 1 always matches F_GRP2.
						for(int i = 0; i < 2; ++i) {
							List<Integer> intervals = new ArrayList<>();
							int measGrpIndex = i;
							for(MIFactors f : MIFactors.values())
								if(f.isActive(measGrpIndex, response.settings))
									intervals.add(f.getFastestIntvlMillis());
							setting.setFastestIntervalMillis(measGrpIndex, Collections.max(intervals));
						}
					}
				};
			}

			@Override
			public Response getResponse() {
				return response;
			}
		};
	}


	/**
	 * Snapshot of the unit state, read by zero-based group index. getIntervalMillis returns
	 * intervalMillis2 for any index other than 0, getFastestIntvlMillis returns 0 for an unknown
	 * index, and getModuleListByMeasGroup returns null.
	 */
	class ConcernedSetting {
		public COD.DeviceType deviceType;

		public List<FSysConf.ModuleType> recognizedModules = new ArrayList<>();

		public TreeMap<SScanGroup.ModulePos, FSysConf.ModuleType> recognizedModuleComposition;
		public Map<SScanGroup.ModulePos, Integer> moduleScangroupMap;
		public List<FSysConf.ModuleType> modulesInMeasGroup1 = new ArrayList<>();
		public List<FSysConf.ModuleType> modulesInMeasGroup2 = new ArrayList<>();

		public int intervalMillis;
		public int intervalMillis2;

		public int masterGrpNo;

		public int fastestIntervalMeasGroup1;
		public int fastestIntervalMeasGroup2;

		public int getIntervalMillis(int measGroupIndex) {
			return measGroupIndex == 0 ? intervalMillis : intervalMillis2;
		}

		public List<FSysConf.ModuleType> getModuleListByMeasGroup(int measGrpIndex) {
			return measGrpIndex == 0 ? modulesInMeasGroup1
					: (measGrpIndex == 1 ? modulesInMeasGroup2 : null);
		}

		public void setFastestIntervalMillis(int measGroupIndex, int intervalMillis) {
			if(measGroupIndex == 0) fastestIntervalMeasGroup1 = intervalMillis;
			if(measGroupIndex == 1) fastestIntervalMeasGroup2 = intervalMillis;
		}

		public int getFastestIntvlMillis(int measGroupIndex) {
			return measGroupIndex == 0 ? fastestIntervalMeasGroup1 : (
					measGroupIndex == 1 ? fastestIntervalMeasGroup2 : 0
			);
		}
	}

	/**
	 * Each constant is a lower bound in milliseconds together with a test of whether it applies to
	 * a group; createSettingReceiveRequest takes the maximum over the active ones.
	 */
	enum MIFactors implements MeasIntvlFactor {
		// Grp1 factor
		F_GRP1_WITHOUT_NONHIGHSPEED_MODULE(1),
		F_GRP1_WITH＿NONHIGHSPEED_MODULE(100),

		F_GRP2(100),

		F_WITH_AIL(500),
		F_WITH_EMR(1000),

		F_WITH_MODULE_IN_EXTUNIT(100),

		F_GM10_1_NON_EXTENTED_MODEL(5);

		MIFactors(int fastestIntervalMillis) {
			this.fastestIntervalMillis = fastestIntervalMillis;
		}
		int fastestIntervalMillis;

		@Override
		public boolean isActive(int measGrpIndex, ConcernedSetting setting) {
			boolean ret = false;

			switch(this) {
				case F_GRP1_WITHOUT_NONHIGHSPEED_MODULE: {
					ret = measGrpIndex == 0 && isAllModuleMatchOrEmpty(setting.modulesInMeasGroup1, FSysConf.ModuleType.MODTYPE_HIGHSPEED_AI);
				} break; case F_GRP1_WITH＿NONHIGHSPEED_MODULE: {
					ret = measGrpIndex == 0 && !(isAllModuleMatchOrEmpty(setting.modulesInMeasGroup1, FSysConf.ModuleType.MODTYPE_HIGHSPEED_AI));
				} break; case F_GRP2: {
					ret = measGrpIndex == 1;
				} break; case F_WITH_AIL: {
					List<FSysConf.ModuleType> currentGroupList = setting.getModuleListByMeasGroup(measGrpIndex);
					ret = currentGroupList.contains(FSysConf.ModuleType.MODTYPE_L10);
				} break; case F_WITH_EMR: {
					List<FSysConf.ModuleType> currentGroupList = setting.getModuleListByMeasGroup(measGrpIndex);
					ret = currentGroupList.contains(FSysConf.ModuleType.MODTYPE_EMR10);
				} break; case F_WITH_MODULE_IN_EXTUNIT: {
					// Active when a module on an expansion unit (unitNo > 0) belongs to this group
					for(SScanGroup.ModulePos p : setting.moduleScangroupMap.keySet()) {
						if(p.unitNo > 0) {
							// Scan-group numbers are one-based, so subtracting 1 compares them
							// with the index; a module with unitNo 1 in group 2 activates this
							// factor for index 1. Keys come from moduleScangroupMap, not only from
							// recognized modules.
							int setGroupIndex = setting.moduleScangroupMap.get(p) - 1;
							if(setGroupIndex == measGrpIndex) {
								ret = true;
								break;
							}
						}
					}
				} break; case F_GM10_1_NON_EXTENTED_MODEL: {
					ret = setting.deviceType == COD.DeviceType.TYPE1_100CH;
				} break;
				default: break;
			}

			return ret;
		}

		@Override
		public int getFastestIntvlMillis() { return fastestIntervalMillis; }

		/**
		 * Returns true for an empty list; [HIGHSPEED_AI, L10] gives false when matching
		 * HIGHSPEED_AI.
		 */
		protected static boolean isAllModuleMatchOrEmpty(List<FSysConf.ModuleType> modules, FSysConf.ModuleType moduleType) {
			boolean ret = true;
			for(FSysConf.ModuleType m : modules) {
				if(!moduleType.equals(m)) {
					ret = false; break;
				}
			}

			return ret;
		}

	}

	interface MeasIntvlFactor {
		public int getFastestIntvlMillis();
		public boolean isActive(int measGrpIndex, ConcernedSetting setting);
	}

	/**
	 * Created before the background request runs and filled by it, then delivered to onResponse.
	 */
	class SettingResponse implements Response {
		public ConcernedSetting settings = new ConcernedSetting();
	}
}
