/*
 * Shows and edits a unit's recording type and event-data recording settings as list preferences.
 * createSettingReceiveRequest queries the unit with a fixed series of commands and fills one
 * ConcernedSettings, which onResponse hands to onSettingResponse. That method stores it in
 * settingsOnUnit, fills the lists and selects the unit's current values, so settingsOnUnit must be
 * set before any adjust method runs. Changing the recording type, event interval or event mode
 * fires callbacks that rebuild dependent lists from the RecType, EventRecInterval and
 * EventDataLength tables and add or remove preference categories. getSendCommands turns the chosen
 * list values back into an SMemory command and an SEventData command.
 */
package com.selrato.gm.mobiletool;

import android.preference.Preference;

import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.COD;
import com.selrato.gstar.command.CommandProcessor;
import com.selrato.gstar.command.FIsMeasMode;
import com.selrato.gstar.command.FIsMlt;
import com.selrato.gstar.command.FSecurity;
import com.selrato.gstar.command.SEventData;
import com.selrato.gstar.command.SMemory;
import com.selrato.gstar.command.SRecEvent;
import com.selrato.gstar.command.SScan;

import java.util.ArrayList;
import java.util.List;

public class RecordBasicConfigActivity extends AbstractConfigActivity {

	/**
	 * Response carried from the background request to onResponse; settingsOnUnit is created up
	 * front so the request's runnable can fill its fields in place, and getResponse returns that
	 * same object.
	 */
	public static class SettingResponse implements Response {
		ConcernedSettings settingsOnUnit = new ConcernedSettings();
	}

	/**
	 * Snapshot of what the unit reported. recMode holds the name of an SMemory.RecMode constant,
	 * which RecType.getFromCommandType maps back. measMode stays null and usingAS stays false when
	 * their query gets an error response, and mltbt becomes a default with usingMltBatch false
	 * when its query throws.
	 */
	static class ConcernedSettings {
		public int scanIntervalMillis;
		public List<String> recordChList;
		public String recMode;
		public SEventData.Setting eventDataRecSetting;
		public COD.Setting cod;
		public int chNumByModel;
		public FIsMeasMode.MeasMode measMode;
		public FIsMlt.Setting mltbt;
		boolean usingAS;
	}

	/**
	 * Marks a cell with no channel limit in the EventDataLength table: isAvailable accepts any
	 * count at or below the cell, so INF admits every realistic count while -1 admits none.
	 */
	protected static int INF = 100000000;

	// key names
	protected enum PrefKeys implements KeyName {
		// recording
		REC_DATA_TYPE("record_data_type"),	// value: name of RecType

		// common (event data operation)
		EVT_DATA_INTERVAL("event_data_interval"),
		EVT_DATA_REC_MODE("event_data_record_mode"),
		EVT_DATA_LENGTH("event_data_length"),
		EVT_DATA_PRETRIG("event_data_pretrigger"),
		EVT_DATA_TRIG_SRC_OPE("event_data_trigger_ope"),
		;

		/**
		 * The string returned by getName, used as the preference key when these constants are
		 * passed to the list and callback helpers.
		 */
		String keyName;

		private PrefKeys(String keyName) {
			this.keyName = keyName;
		}

		@Override
		public String getName() {
			return keyName;
		}
	}

	/**
	 * Keys of preference containers that addPref and removePref attach to or detach from a parent:
	 * ROOT is the parent of DISP_DATA and EVT_DATA, and EVT_DATA is the parent of EVT_PRETRIG and
	 * EVT_TRIG_SRC_OPE. Those last two use the same strings as PrefKeys.EVT_DATA_PRETRIG and
	 * EVT_DATA_TRIG_SRC_OPE, so adding or removing them shows or hides those list preferences.
	 */
	protected static enum CategoryPrefKeys implements KeyName  {
		ROOT("root_screen"),
		DISP_DATA("category_disp_data"),
		EVT_DATA("category_event_data"),
		EVT_PRETRIG("event_data_pretrigger"),
		EVT_TRIG_SRC_OPE("event_data_trigger_ope")
		;
		
		String keyName;

		private CategoryPrefKeys(String keyName) {
			this.keyName = keyName;
		}

		@Override
		public String getName() {
			return keyName;
		}

	}

	// rec type
	enum RecType {
		/**
		 * Arguments after the string id are availableOnAS, availableOnMB and availableOnHighspeed.
		 * DISP_EVENT is false for all three, so it is offered only when none of those flags is
		 * set.
		 */
		DISP(SMemory.RecMode.D, R.string.record_mode_disp, true, true, false),
		DISP_EVENT(SMemory.RecMode.D_E1, R.string.record_mode_disp_event, false, false, false),
		EVENT(SMemory.RecMode.E1, R.string.record_mode_event, true, true, true),
	;
		public boolean availableOnMB = false;
		public boolean availableOnAS = false;
		public boolean availableOnHighspeed = false;
		int strId;
		public SMemory.RecMode commandType;

		/**
		 * Leaves all three availability flags false; every constant above uses the five-argument
		 * form instead.
		 */
		RecType(SMemory.RecMode commandType, int strId) {
			this.strId = strId;
			this.commandType = commandType;
		}

		RecType(SMemory.RecMode commandType, int strId, boolean availableOnAS, boolean availableOnMB, boolean availableOnHighspeed) {
			this(commandType, strId);
			this.availableOnAS = availableOnAS;
			this.availableOnMB = availableOnMB;
			this.availableOnHighspeed = availableOnHighspeed;
		}

		// util
		public static RecType getFromCommandType(String str) {
			// Matches by SMemory.RecMode constant name, as stored in ConcernedSettings.recMode.
			// Returns null when no constant matches, including for a null argument, since
			// equals(null) is false.
			RecType elem = null;
			for (RecType e : RecType.values()) {
				if (e.commandType.name().equals(str)) {
					elem = e;
					break;
				}
			}
			return elem;
		}

		public static List<RecType> getAvailableTypes(boolean usingAS, boolean usingMB, boolean highspeed) {
			// A type is dropped if any flag that is set is unsupported by it. Example: usingAS
			// alone gives DISP and EVENT; highspeed alone gives only EVENT; all three false gives
			// every type in declaration order.
			List<RecType> types = new ArrayList<RecType>();
			for (RecType t : RecType.values()) {
				if (usingMB && !t.availableOnMB) {
					continue;
				} else if (usingAS && !t.availableOnAS) {
					continue;
				} else if (highspeed && !t.availableOnHighspeed) {
					continue;
				}
				types.add(t);
			}
			return types;
		}
	}

	// rec interval
	enum EventRecInterval {
		// strId, interval, maxrecch(Type1), (Type2::DE), (Type2::E) or (Type2::E with MB ON)
		REC_EVT_INTVL_1MS(R.string.record_evt_intvl_1ms, 1, 2, 0, 10),
		REC_EVT_INTVL_2MS(R.string.record_evt_intvl_2ms, 2, 4, 0, 20),
		REC_EVT_INTVL_5MS(R.string.record_evt_intvl_5ms, 5, 10, 0, 50),
		REC_EVT_INTVL_10MS(R.string.record_evt_intvl_10ms, 10, 20, 0, 100),
		REC_EVT_INTVL_20MS(R.string.record_evt_intvl_20ms, 20, 40, 0, 150),
		REC_EVT_INTVL_50MS(R.string.record_evt_intvl_50ms, 50, 100, 0, 150),
		/**
		 * The only constant built with the highspeed form: on TYPE2_500CH in EVENT mode it allows
		 * 200 channels when highspeed is on and 500 otherwise.
		 */
		REC_EVT_INTVL_100MS(R.string.record_evt_intvl_100ms, 100, 100, 100, 500, 200, MeasModeType.HighspeedSensitive),
		REC_EVT_INTVL_200MS(R.string.record_evt_intvl_200ms, 200, 200, 200, 500),
		/**
		 * Built with the six-argument form, so it is MbSensitive: on TYPE2_500CH in EVENT mode it
		 * allows 500 channels with mbOn, otherwise its Type2 E value 0, which getMaxRecCh turns
		 * into no limit.
		 */
		REC_EVT_INTVL_500MS(R.string.record_evt_intvl_500ms, 500, 0, 500, 0, 500),
		/**
		 * From 1 s upward every column is 0, which getMaxRecCh turns into 1000000, so only the
		 * scan-interval divisibility test can exclude these for DISP_EVENT and EVENT.
		 */
		REC_EVT_INTVL_1S(R.string.record_evt_intvl_1s, 1000, 0, 0, 0),
		REC_EVT_INTVL_2S(R.string.record_evt_intvl_2s, 2000, 0, 0, 0),
		REC_EVT_INTVL_5S(R.string.record_evt_intvl_5s, 5000, 0, 0, 0),
		REC_EVT_INTVL_10S(R.string.record_evt_intvl_10s, 10000, 0, 0, 0),
		REC_EVT_INTVL_15S(R.string.record_evt_intvl_15s, 15000, 0, 0, 0),
		REC_EVT_INTVL_20S(R.string.record_evt_intvl_20s, 20000, 0, 0, 0),
		REC_EVT_INTVL_30S(R.string.record_evt_intvl_30s, 30000, 0, 0, 0),
		REC_EVT_INTVL_1MIN(R.string.record_evt_intvl_1min, 60000, 0, 0, 0),
		REC_EVT_INTVL_2MIN(R.string.record_evt_intvl_2min, 120000, 0, 0, 0),
		REC_EVT_INTVL_5MIN(R.string.record_evt_intvl_5min, 300000, 0, 0, 0),
		REC_EVT_INTVL_10MIN(R.string.record_evt_intvl_10min, 600000, 0, 0, 0),
		REC_EVT_INTVL_15MIN(R.string.record_evt_intvl_15min, 900000, 0, 0, 0),
		REC_EVT_INTVL_20MIN(R.string.record_evt_intvl_20min, 1200000, 0, 0, 0),
		REC_EVT_INTVL_30MIN(R.string.record_evt_intvl_30min, 1800000, 0, 0, 0),
		;
		/**
		 * Per-device limits read by doGetMaxRecCh, where 0 means no limit. The MBON field is read
		 * only when mbtype is MbSensitive and the HIGHSPEED field only when measmodetype is
		 * HighspeedSensitive; otherwise they keep the default 0.
		 */
		int strId;
		int intervalMillis;
		int maxRecChNumOnGx10_1;
		int maxRecChNumOnGx10_2_DE;
		int maxRecChNumOnGx10_2_E;
		int maxRecChNumOnGx10_2_E_MBON;
		int maxRecChNumOnGx10_2_E_HIGHSPEED;
		/**
		 * The defaults mark a constant as insensitive to both flags; the six-argument constructor
		 * overrides only mbtype and the seven-argument one only measmodetype.
		 */
		MbType mbtype = MbType.MbDontCare;
		MeasModeType measmodetype = MeasModeType.MeasDontCare;

		private enum MbType {
			MbDontCare,
			MbSensitive,
		}
		private enum MeasModeType {
			MeasDontCare, 
			HighspeedSensitive, 
		}

		EventRecInterval(int strId, int intervalMillis, int maxRecChNumOnGx10_1, int maxRecChNumOnGx10_2_ED, int maxRecChNumOnGx10_2_E) {
			this.strId = strId;
			this.intervalMillis = intervalMillis;
			this.maxRecChNumOnGx10_1 = maxRecChNumOnGx10_1;
			this.maxRecChNumOnGx10_2_DE = maxRecChNumOnGx10_2_ED;
			this.maxRecChNumOnGx10_2_E = maxRecChNumOnGx10_2_E;
		}

		EventRecInterval(int strId, int intervalMillis, int maxRecChNumOnGx10_1, int maxRecChNumOnGx10_2_ED, int maxRecChNumOnGx10_2_E, int maxRecChNumOnGx10_2_E_MBON) {
			this(strId, intervalMillis, maxRecChNumOnGx10_1, maxRecChNumOnGx10_2_ED, maxRecChNumOnGx10_2_E);
			this.maxRecChNumOnGx10_2_E_MBON = maxRecChNumOnGx10_2_E_MBON;
			this.mbtype = MbType.MbSensitive;
		}

		EventRecInterval(int strId, int intervalMillis, int maxRecChNumOnGx10_1, int maxRecChNumOnGx10_2_ED, int maxRecChNumOnGx10_2_E, int maxRecChNumOnGx10_2_E_HIGHSPEED, MeasModeType measModeType) {
			this(strId, intervalMillis, maxRecChNumOnGx10_1, maxRecChNumOnGx10_2_ED, maxRecChNumOnGx10_2_E);
			this.maxRecChNumOnGx10_2_E_HIGHSPEED = maxRecChNumOnGx10_2_E_HIGHSPEED;
			this.measmodetype = measModeType;
		}

		/**
		 * Both tests must pass: the channel count fits getMaxRecCh, and the event interval is a
		 * whole multiple of measureInterval. Example: with a 100 ms scan, 200 ms passes (200 % 100
		 * == 0) but 50 ms fails (50 % 100 == 50). measureInterval must be non-zero, since int
		 * remainder by zero throws ArithmeticException.
		 */
		protected boolean isAvailable(RecType recType, COD.DeviceType devType, int measureInterval, int numRecCh, boolean mbOn, boolean highspeed) {
			boolean available = false;
			if (numRecCh <= getMaxRecCh(recType, devType, mbOn, highspeed)) {
				if (intervalMillis % measureInterval == 0) {
					available = true;
				}
			}
			return available;
		}

		/**
		 * レコーディングの種類(DISP, DISP_EVENT, EVENT)とデバイスタイプ(type1/2)から、指定レコーディングモードの最大チャネル数を返す。
		 * @param recType
		 * @return もし最大チャネル数制限が実質存在しない場合は、適当に大きな数 (1000000) を返す。
		 * DISP の場合は 0が返る。
		 */
		protected int getMaxRecCh(RecType recType, COD.DeviceType devType, boolean mbOn, boolean highspeed) {
			// Example: REC_EVT_INTVL_1S in EVENT mode yields raw 0 and returns 1000000; DISP
			// yields raw -1 and returns 0, so isAvailable then passes only when numRecCh is 0.
			int num = doGetMaxRecCh(recType, devType, mbOn, highspeed);
			if (num == 0) {
				num = 1000000; // dummy big number
			} else if (num == -1) {
				num = 0;
			}
			return num;
		}
		
		/**
		 * @return -1 : DISP の場合 (データ記録設定できない)
		 *          0 : 制限なし
		 *          その他 : 最大チャネル数
		 */
		protected int doGetMaxRecCh(RecType recType, COD.DeviceType devType, boolean mbOn, boolean highspeed) {
			int maxRecCh;
			if (recType == RecType.DISP) {
				maxRecCh = -1; // means not configurable
			} else {
				// For TYPE1_100CH the first column applies to both DISP_EVENT and EVENT, and mbOn
				// and highspeed are ignored.
				switch (devType) {
				case TYPE1_100CH:
					return maxRecChNumOnGx10_1;
				case TYPE2_500CH:
					switch (recType) {
					case DISP_EVENT:
						return maxRecChNumOnGx10_2_DE;
					case EVENT:
						// mbtype is tested before measmodetype. Example: REC_EVT_INTVL_100MS
						// returns 200 with highspeed and 500 without; REC_EVT_INTVL_10MS, which is
						// sensitive to neither, returns 100 either way.
						if (this.mbtype == MbType.MbSensitive) {
							return mbOn ? maxRecChNumOnGx10_2_E_MBON : maxRecChNumOnGx10_2_E;
						} else if (this.measmodetype == MeasModeType.HighspeedSensitive) {
							return highspeed ? maxRecChNumOnGx10_2_E_HIGHSPEED : maxRecChNumOnGx10_2_E;
						}
						return maxRecChNumOnGx10_2_E;
					default:
						break;
					}
				// Any device type other than TYPE1_100CH and TYPE2_500CH arrives here and yields
				// 0, which getMaxRecCh reads as no limit.
				default:
					break;
				}
				maxRecCh = 0;
			}
			return maxRecCh;
		}

		public static List<EventRecInterval> getAvailableIntervals(RecType recType, COD.DeviceType devType, int measureInterval, int numRecCh, boolean mbOn, boolean highspeed) {
			// Keeps declaration order, so the list runs from the shortest interval to the longest;
			// it is empty if no interval fits.
			List<EventRecInterval> list = new ArrayList<EventRecInterval>();
			for (EventRecInterval e : EventRecInterval.values()) {
				if (e.isAvailable(recType, devType, measureInterval, numRecCh, mbOn, highspeed)) {
					list.add(e);
				}
			}
			return list;
		}

	}

	protected enum EventRecActionMode {
		/**
		 * Only FREE is built with availableOnAS and availableOnMB true; the two trigger modes keep
		 * both false.
		 */
		FREE(R.string.record_evt_mode_free, true, true),
		SINGLE_TRIGGER(R.string.record_evt_mode_single),
		REPEAT_TRIGGER(R.string.record_evt_mode_repeat),
		;
		public boolean availableOnAS = false;
		public boolean availableOnMB = false;
		public int strId;

		EventRecActionMode(int strId) {
			this.strId = strId;
		}

		EventRecActionMode(int strId, boolean availableOnAS, boolean availableOnMB) {
			this.strId = strId;
			this.availableOnAS = availableOnAS;
			this.availableOnMB = availableOnMB;
		}

		public static List<EventRecActionMode> getAvailableModes(boolean usingAS, boolean usingMB) {
			// Example: usingAS or usingMB set gives only FREE; neither set gives all three in
			// declaration order. Constant names must match SEventData.ActionMode, because
			// setupEventRecModeList selects actionMode.name() and getSendCommands converts back
			// with SEventData.ActionMode.valueOf.
			List<EventRecActionMode> elems = new ArrayList<EventRecActionMode>();
			for (EventRecActionMode e : EventRecActionMode.values()) {
				if (usingAS && e.availableOnAS == false) {
					continue;
				} else if (usingMB && e.availableOnMB == false) {
					continue;
				} else {
					elems.add(e);
				}
			}
			return elems;
		}
	}

	protected enum EventDataLength {
		/**
		 * Each row is one data length for one device family: after dataLength, string id and
		 * devSuffix come 23 channel limits in the same order as the EventRecInterval constants, 1
		 * ms through 30 min. A cell allows the length when the recording channel count is at or
		 * below it, so -1 rejects any non-negative count, 0 accepts only an empty list and INF
		 * accepts any.
		 */
		EVTDATA_LEN_TYPE1_2MIN(SEventData.DataLength.DATA_LEN_2MIN, R.string.record_event_dlen_2min, 1,
				INF,		INF,		INF,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1
				),
		EVTDATA_LEN_TYPE1_5MIN(SEventData.DataLength.DATA_LEN_5MIN, R.string.record_event_dlen_5min, 1,
				INF,		INF,		INF,
				INF,		INF,		-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1
				),
		EVTDATA_LEN_TYPE1_10MIN(SEventData.DataLength.DATA_LEN_10MIN, R.string.record_event_dlen_10min, 1,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1
				),
		EVTDATA_LEN_TYPE1_20MIN(SEventData.DataLength.DATA_LEN_20MIN, R.string.record_event_dlen_20min, 1,
				-1,			2,			INF,
				INF,		INF,		INF,
				259,		INF,		INF,
				INF,		INF,		INF,
				INF,		-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1
				),
		EVTDATA_LEN_TYPE1_30MIN(SEventData.DataLength.DATA_LEN_30MIN, R.string.record_event_dlen_30min, 1,
				-1,			0,			6,
				14,			32,			84,
				172,		347,		INF,
				INF,		INF,		INF,
				INF,		-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1
				),
		EVTDATA_LEN_TYPE1_1H(SEventData.DataLength.DATA_LEN_1H, R.string.record_event_dlen_1h, 1,
				-1,			-1,			1,
				6,			14,			40,
				84,			172,		434,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF
				),
		EVTDATA_LEN_TYPE1_2H(SEventData.DataLength.DATA_LEN_2H, R.string.record_event_dlen_2h, 1,
				-1,			-1,			-1,
				1,			6,			18,
				40,			84,			215,
				434,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE1_3H(SEventData.DataLength.DATA_LEN_3H, R.string.record_event_dlen_3h, 1,
				-1,			-1,			-1,
				0,			2,			11,
				26,			55,			142,
				288,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE1_4H(SEventData.DataLength.DATA_LEN_4H, R.string.record_event_dlen_4h, 1,
				-1,			-1,			-1,
				-1,			1,			8,
				18,			40,			106,
				215,		434,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE1_6H(SEventData.DataLength.DATA_LEN_6H, R.string.record_event_dlen_6h, 1,
				-1,			-1,			-1,
				-1,			0,			4,
				11,			26,			70,
				142,		288,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE1_8H(SEventData.DataLength.DATA_LEN_8H, R.string.record_event_dlen_8h, 1,
				-1,			-1,			-1,
				-1,			-1,			2,
				8,			18,			51,
				106,		215,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE1_12H(SEventData.DataLength.DATA_LEN_12H, R.string.record_event_dlen_12h, 1,
				-1,			-1,			-1,
				-1,			-1,			0,
				4,			11,			33,
				70,			142,		361,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE1_1DAY(SEventData.DataLength.DATA_LEN_1DAY, R.string.record_event_dlen_1day, 1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				0,			4,			15,
				33,			70,			179,
				361,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE1_2DAY(SEventData.DataLength.DATA_LEN_2DAY, R.string.record_event_dlen_2day, 1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			0,			6,
				15,			33,			88,
				179,		270,		361,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE1_3DAY(SEventData.DataLength.DATA_LEN_3DAY, R.string.record_event_dlen_3day, 1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			3,
				9,			21,			58,
				118,		179,		240,
				361,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE1_5DAY(SEventData.DataLength.DATA_LEN_5DAY, R.string.record_event_dlen_5day, 1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			0,
				4,			11,			33,
				70,			106,		142,
				215,		434,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE1_7DAY(SEventData.DataLength.DATA_LEN_7DAY, R.string.record_event_dlen_7day, 1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				2,			7,			23,
				49,			75,			101,
				153,		309,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE1_14DAY(SEventData.DataLength.DATA_LEN_14DAY, R.string.record_event_dlen_14day, 1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			2,			10,
				23,			36,			49,
				75,			153,		309,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE1_31DAY(SEventData.DataLength.DATA_LEN_31DAY, R.string.record_event_dlen_31day, 1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			2,
				8,			14,			20,
				32,			67,			138,
				349,		INF,		INF,
				INF,		INF),
		/**
		 * Rows from here have devSuffix 2 and serve every device type other than TYPE1_100CH. Each
		 * DataLength appears once per suffix, so the first match in getFromCommandType is the only
		 * one.
		 */
		EVTDATA_LEN_TYPE2_2MIN(SEventData.DataLength.DATA_LEN_2MIN, R.string.record_event_dlen_2min, 2,
				INF,		INF,		INF,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1
				),
		EVTDATA_LEN_TYPE2_5MIN(SEventData.DataLength.DATA_LEN_5MIN, R.string.record_event_dlen_5min, 2,
				INF,		18,			49,
				INF,		INF,		-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1),
		EVTDATA_LEN_TYPE2_10MIN(SEventData.DataLength.DATA_LEN_10MIN, R.string.record_event_dlen_10min, 2,
				2,			7,			23,
				49,			102,		INF,
				521,		INF,		INF,
				INF,		INF,		INF,
				INF,		-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1),
		EVTDATA_LEN_TYPE2_20MIN(SEventData.DataLength.DATA_LEN_20MIN, R.string.record_event_dlen_20min, 2,
				-1,			2,			10,
				23,			49,			128,
				259,		521,		INF,
				INF,		INF,		INF,
				INF,		-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1),
		EVTDATA_LEN_TYPE2_30MIN(SEventData.DataLength.DATA_LEN_30MIN, R.string.record_event_dlen_30min, 2,
				-1,			0,			6,
				14,			32,			84,
				172,		346,		870,
				INF,		INF,		INF,
				INF,		-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1),
		EVTDATA_LEN_TYPE2_1H(SEventData.DataLength.DATA_LEN_1H, R.string.record_event_dlen_1h, 2,
				-1,			-1,			1,
				6,			14,			40,
				84,			172,		434,
				870,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE2_2H(SEventData.DataLength.DATA_LEN_2H, R.string.record_event_dlen_2h, 2,
				-1,			-1,			-1,
				1,			6,			18,
				40,			84,			215,
				434,		870,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE2_3H(SEventData.DataLength.DATA_LEN_3H, R.string.record_event_dlen_3h, 2,
				-1,			-1,			-1,
				0,			2,			11,
				26,			55,			142,
				288,		579,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE2_4H(SEventData.DataLength.DATA_LEN_4H, R.string.record_event_dlen_4h, 2,
				-1,			-1,			-1,
				-1,			1,			8,
				18,			40,			106,
				215,		434,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE2_6H(SEventData.DataLength.DATA_LEN_6H, R.string.record_event_dlen_6h, 2,
				-1,			-1,			-1,
				-1,			0,			4,
				11,			26,			70,
				142,		288,		725,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE2_8H(SEventData.DataLength.DATA_LEN_8H, R.string.record_event_dlen_8h, 2,
				-1,			-1,			-1,
				-1,			-1,			2,
				8,			18,			51,
				106,		215,		543,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE2_12H(SEventData.DataLength.DATA_LEN_12H, R.string.record_event_dlen_12h, 2,
				-1,			-1,			-1,
				-1,			-1,			0,
				4,			11,			33,
				70,			142,		361,
				725,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE2_1DAY(SEventData.DataLength.DATA_LEN_1DAY, R.string.record_event_dlen_1day, 2,
				-1,			-1,			-1,
				-1,			-1,			-1,
				0,			4,			15,
				33,			70,			179,
				361,		543,		725,
				INF,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE2_2DAY(SEventData.DataLength.DATA_LEN_2DAY, R.string.record_event_dlen_2day, 2,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			0,			6,
				15,			33,			88,
				179,		270,		361,
				543,		INF,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE2_3DAY(SEventData.DataLength.DATA_LEN_3DAY, R.string.record_event_dlen_3day, 2,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			3,
				9,			21,			58,
				118,		179,		240,
				361,		725,		INF,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE2_5DAY(SEventData.DataLength.DATA_LEN_5DAY, R.string.record_event_dlen_5day, 2,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			0,
				4,			11,			33,
				70,			106,		142,
				215,		434,		870,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE2_7DAY(SEventData.DataLength.DATA_LEN_7DAY, R.string.record_event_dlen_7day, 2,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				2,			7,			23,
				49,			75,			101,
				153,		309,		621,
				INF,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE2_14DAY(SEventData.DataLength.DATA_LEN_14DAY, R.string.record_event_dlen_14day, 2,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			2,			10,
				23,			36,			49,
				75,			153,		309,
				777,		INF,		INF,
				INF,		INF),
		EVTDATA_LEN_TYPE2_31DAY(SEventData.DataLength.DATA_LEN_31DAY, R.string.record_event_dlen_31day, 2,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			-1,
				-1,			-1,			2,
				8,			14,			20,
				32,			67,			138,
				349,		702,		INF,
				INF,		INF),
		;
		SEventData.DataLength dataLength; 

		int strId;

		int devSuffix; // 1: COD.DeviceType.TYPE1_100CH, 2: other device types

		/**
		 * Each field holds one column of the row, assigned in constructor order and picked by the
		 * switch in isAvailable.
		 */
		int maxCh_1ms; 
		int maxCh_2ms; 
		int maxCh_5ms; 
		int maxCh_10ms;
		int maxCh_20ms;
		int maxCh_50ms;
		int maxCh_100ms;
		int maxCh_200ms;
		int maxCh_500ms;
		int maxCh_1s; 
		int maxCh_2s; 
		int maxCh_5s; 
		int maxCh_10s;
		int maxCh_15s; 
		int maxCh_20s;
		int maxCh_30s; 
		int maxCh_1min;
		int maxCh_2min;
		int maxCh_5min;
		int maxCh_10min;
		int maxCh_15min; 
		int maxCh_20min; 
		int maxCh_30min; 

		EventDataLength(SEventData.DataLength dataLength, int stringId, int devSuffix, 
				int maxCh_1ms, int maxCh_2ms, int maxCh_5ms, int maxCh_10ms, int maxCh_20ms, int maxCh_50ms, int maxCh_100ms, int maxCh_200ms, int maxCh_500ms,
				int maxCh_1s, int maxCh_2s, int maxCh_5s, int maxCh_10s, int maxCh_15s, int maxCh_20s, int maxCh_30s, 
				int maxCh_1min, int maxCh_2min, int maxCh_5min, int maxCh_10min, int maxCh_15min, int maxCh_20min, int maxCh_30min) {
			this.dataLength = dataLength;
			this.strId = stringId;
			this.devSuffix = devSuffix;
			this.maxCh_1ms = maxCh_1ms; 
			this.maxCh_2ms= maxCh_2ms; 
			this.maxCh_5ms= maxCh_5ms; 
			this.maxCh_10ms = maxCh_10ms;
			this.maxCh_20ms = maxCh_20ms;
			this.maxCh_50ms = maxCh_50ms;
			this.maxCh_100ms = maxCh_100ms;
			this.maxCh_200ms = maxCh_200ms;
			this.maxCh_500ms = maxCh_500ms;
			this.maxCh_1s= maxCh_1s; 
			this.maxCh_2s= maxCh_2s; 
			this.maxCh_5s= maxCh_5s; 
			this.maxCh_10s = maxCh_10s;
			this.maxCh_15s= maxCh_15s; 
			this.maxCh_20s= maxCh_20s;
			this.maxCh_30s= maxCh_30s; 
			this.maxCh_1min = maxCh_1min;
			this.maxCh_2min = maxCh_2min;
			this.maxCh_5min = maxCh_5min;
			this.maxCh_10min = maxCh_10min;
			this.maxCh_15min= maxCh_15min; 
			this.maxCh_20min= maxCh_20min; 
			this.maxCh_30min= maxCh_30min; 
		}

		protected boolean isForType(COD.DeviceType devType) {
			// Example: TYPE1_100CH matches only devSuffix 1 rows; TYPE2_500CH or any other type
			// matches only devSuffix 2 rows.
			return devSuffix == (devType == COD.DeviceType.TYPE1_100CH ? 1 : 2);
		}

		protected boolean isAvailable(int numRecCh, EventRecInterval interval, COD.DeviceType devType) {
			boolean available = false;
			if (isForType(devType)) {
				// Each EventRecInterval constant has a case below, so maxCh is taken from this
				// row's matching column.
				int maxCh = 0;
				switch(interval) {
				case REC_EVT_INTVL_1MS: maxCh = maxCh_1ms; break;
				case REC_EVT_INTVL_2MS: maxCh = maxCh_2ms; break;
				case REC_EVT_INTVL_5MS: maxCh = maxCh_5ms; break;
				case REC_EVT_INTVL_10MS: maxCh = maxCh_10ms; break;
				case REC_EVT_INTVL_20MS: maxCh = maxCh_20ms; break;
				case REC_EVT_INTVL_50MS: maxCh = maxCh_50ms; break;
				case REC_EVT_INTVL_100MS: maxCh = maxCh_100ms; break;
				case REC_EVT_INTVL_200MS: maxCh = maxCh_200ms; break;
				case REC_EVT_INTVL_500MS: maxCh = maxCh_500ms; break;
				case REC_EVT_INTVL_1S: maxCh = maxCh_1s; break;
				case REC_EVT_INTVL_2S: maxCh = maxCh_2s; break;
				case REC_EVT_INTVL_5S: maxCh = maxCh_5s; break;
				case REC_EVT_INTVL_10S: maxCh = maxCh_10s; break;
				case REC_EVT_INTVL_15S: maxCh = maxCh_15s; break;
				case REC_EVT_INTVL_20S: maxCh = maxCh_20s; break;
				case REC_EVT_INTVL_30S: maxCh = maxCh_30s; break;
				case REC_EVT_INTVL_1MIN: maxCh = maxCh_1min; break;
				case REC_EVT_INTVL_2MIN: maxCh = maxCh_2min; break;
				case REC_EVT_INTVL_5MIN: maxCh = maxCh_5min; break;
				case REC_EVT_INTVL_10MIN: maxCh = maxCh_10min; break;
				case REC_EVT_INTVL_15MIN: maxCh = maxCh_15min; break;
				case REC_EVT_INTVL_20MIN: maxCh = maxCh_20min; break;
				case REC_EVT_INTVL_30MIN: maxCh = maxCh_30min; break;
				default: break;
				}
				// Example: 30 channels at REC_EVT_INTVL_10MS on TYPE1_100CH: TYPE1_5MIN reads INF
				// and passes, TYPE1_30MIN reads 14 and fails.
				if (numRecCh <= maxCh) {
					available = true;
				}
			}
			return available;
		}

		/**
		 * レコーディングインターバルとレコーディングチャネル数、デバイスタイプに基づいて、取りうるイベントデータデータ長のリストを返す。
		 */
		public static List<EventDataLength> getAvailableLengthList(int numRecCh, EventRecInterval interval, COD.DeviceType devType) {
			// Rows of the other device family fail isForType, so the result holds one family only,
			// from shortest to longest length. Example: 30 channels at 10 ms on TYPE1_100CH yields
			// TYPE1_5MIN, TYPE1_10MIN and TYPE1_20MIN.
			List<EventDataLength> list = new ArrayList<EventDataLength>();
			for (EventDataLength e : EventDataLength.values()) {
				if (e.isAvailable(numRecCh, interval, devType)) {
					list.add(e);
				}
			}
			return list;
		}

		public static EventDataLength getFromCommandType(SEventData.DataLength dataLength, COD.DeviceType dev) {
			// Returns null when no row has this length for the device family;
			// setEventDataLengthInitialValue calls name() on the result, so the unit's length must
			// exist in the table for its family.
			EventDataLength elm = null;
			for (EventDataLength e : EventDataLength.values()) {
				if (e.dataLength == dataLength && e.isForType(dev)){
					elm = e;
					break;
				}
			}
			return elm;
		}
	}

	private PrefChangeCbk createEventDataRecModeChangeCallback() {
		return new PrefChangeCbk() {
			@Override
			public void exec(Preference pref, Object newValue) throws Exception {
				// newValue is an EventRecActionMode name taken from the EVT_DATA_REC_MODE list.
				adjustEventDataTrigAreaVisibility((String)newValue);
			}
		};
	}

	private void adjustEventDataTrigAreaVisibility(String newValue) {
		// valueOf throws IllegalArgumentException for a string that is not a constant name. FREE
		// detaches the pretrigger and trigger-source preferences from the event category; either
		// trigger mode attaches them again.
		EventRecActionMode actionMode = EventRecActionMode.valueOf(newValue);
		switch (actionMode) {
		case FREE:
			removePref(CategoryPrefKeys.EVT_PRETRIG, CategoryPrefKeys.EVT_DATA);
			removePref(CategoryPrefKeys.EVT_TRIG_SRC_OPE, CategoryPrefKeys.EVT_DATA);
			break;
		case REPEAT_TRIGGER:
		case SINGLE_TRIGGER:
			addPref(CategoryPrefKeys.EVT_PRETRIG, CategoryPrefKeys.EVT_DATA);
			addPref(CategoryPrefKeys.EVT_TRIG_SRC_OPE, CategoryPrefKeys.EVT_DATA);
			break;
		}
	}

	protected PrefChangeCbk createRecTypeChangeCallback() {
		return new PrefChangeCbk() {
			@Override
			public void exec(Preference pref, Object newValue) throws Exception {
				// newValue is a RecType name written by setupRecTypeList.
				// adjustEventDataRecInterval reads settingsOnUnit fields directly, so
				// settingsOnUnit must already be stored when this runs.
				RecType recType = RecType.valueOf((String)newValue);
				adjustEventDataRecInterval(recType);
				adjustInputAreaVisibility(recType);
				adjustSendButtonEnable(recType);
				showDispDataCannotChangeMessage(recType);
			}
		};
	}

	private void adjustInputAreaVisibility(RecType recType) {
		// Each case first detaches both categories from ROOT, so it starts from the same state
		// whatever was shown before, then attaches the wanted ones, DISP_DATA before EVT_DATA.
		switch (recType) {
		case DISP:
			// show disp, hide event
			removePref(CategoryPrefKeys.DISP_DATA, CategoryPrefKeys.ROOT);
			removePref(CategoryPrefKeys.EVT_DATA, CategoryPrefKeys.ROOT);
			addPref(CategoryPrefKeys.DISP_DATA, CategoryPrefKeys.ROOT);
			break;
		case DISP_EVENT:
			// show both
			removePref(CategoryPrefKeys.DISP_DATA, CategoryPrefKeys.ROOT);
			removePref(CategoryPrefKeys.EVT_DATA, CategoryPrefKeys.ROOT);
			addPref(CategoryPrefKeys.DISP_DATA, CategoryPrefKeys.ROOT);
			addPref(CategoryPrefKeys.EVT_DATA, CategoryPrefKeys.ROOT);
			break;
		case EVENT:
			// hide disp, show event
			removePref(CategoryPrefKeys.DISP_DATA, CategoryPrefKeys.ROOT);
			removePref(CategoryPrefKeys.EVT_DATA, CategoryPrefKeys.ROOT);
			addPref(CategoryPrefKeys.EVT_DATA, CategoryPrefKeys.ROOT);
			break;
		}
	}

	private void adjustEventDataRecInterval(RecType recType) {
		// レコーディングの種類、チャネル数、デバイスタイプ、計測間隔、ハイスピードフラグ、MBフラグ
		// に基づいて、取りうるイベントデータ記録間隔のリストを設定する。

		List<String> entryValues = new ArrayList<String>();
		List<String> entries = new ArrayList<String>();

		// ハイスピードかどうかの区別は、REC_EVT_INTVL_100MS にだけ含まれる
		List<EventRecInterval> intervalList = EventRecInterval.getAvailableIntervals(recType, 
				settingsOnUnit.cod.type, 
				settingsOnUnit.scanIntervalMillis, 
				settingsOnUnit.recordChList.size(),
				isMltBatch(),
				isHighspeed());
		// Entry values are constant names, which createEventDataIntervalChangeCallback and
		// getSendCommands turn back with EventRecInterval.valueOf; entries are the localized
		// labels.
		for (EventRecInterval i : intervalList) {
			entryValues.add(i.name());
			entries.add(getString(i.strId));
		}
		ListPrefWrapper lp = getListPrefWrapper(PrefKeys.EVT_DATA_INTERVAL);
		lp.setEntriesAndValues(entries, entryValues);

		// The selection follows the unit's current interval, matched by milliseconds among the
		// intervals listed above. 1 s is used when the list does not hold it.
		EventRecInterval interval = EventRecInterval.REC_EVT_INTVL_1S;
		for (EventRecInterval i : intervalList) {
			if (i.intervalMillis == settingsOnUnit.eventDataRecSetting.recInterval.intervalMillis) {
				interval = i;
				break;
			}
		}

		lp.setValue(interval.name());
	}

	/**
	 * Off while the recording or calculating field is set or isConfigChangePermitted is false;
	 * otherwise off only for DISP. A null recType, as getFromCommandType gives for an unknown
	 * mode, is not DISP and so enables the button.
	 */
	private boolean shouldSendButtonBeEnabled(boolean rec, boolean calc, RecType recType) {
		boolean changeable = false;
		if (recording || calculating || !isConfigChangePermitted()) {
			changeable = false;
		} else {
			if (recType == RecType.DISP) {
				changeable = false;
			} else {
				changeable = true;
			}
		}
		return changeable;
	}

	@Override
	protected void onOperationStatusReceived(boolean rec, boolean calc) {
		super.onOperationStatusReceived(rec, calc);
		// Uses settingsOnUnit.recMode, the mode read from the unit, rather than the value
		// currently selected in the list.
		RecType recType = RecType.getFromCommandType(settingsOnUnit.recMode);
		boolean changeable = shouldSendButtonBeEnabled(recording, calculating, recType);
		updateForOperationStatusChange(changeable, false);
	}

	protected void adjustSendButtonEnable(RecType recType) {
		// Called on a record-type change, so here the newly selected type decides the button
		// state.
		boolean changeable = shouldSendButtonBeEnabled(recording, calculating, recType);
		setSendButtonEnabled(changeable);
	}

	/**
	 * Instance field, so the notice appears at most once per activity instance; choosing EVENT
	 * neither shows it nor sets the flag.
	 */
	private boolean dispDataCannotChangeMessageShown = false;
	/**
	 * DISP / DISP_EVENT が選択された際に最初の一回のみ、表示データの記録設定が変更できないことを通知する
	 */
	protected void showDispDataCannotChangeMessage(RecType recType) {
		if (!dispDataCannotChangeMessageShown){
			if (recType == RecType.DISP || recType == RecType.DISP_EVENT) {
				showToast(R.string.rec_basic_disp_data_rec_setting_cannot_be_changed);
				dispDataCannotChangeMessageShown  = true;
			}
		}
	}

	protected PrefChangeCbk createEventDataIntervalChangeCallback() {
		return new PrefChangeCbk() {
			@Override
			public void exec(Preference pref, Object newValue) throws Exception {
				// newValue is an EventRecInterval name from the interval list.
				adjustEventDataLength((String)newValue);
			}
		};
	}

	private void adjustEventDataLength(String newValue) {
		EventRecInterval recInterval = EventRecInterval.valueOf(newValue);

		List<String> entryValues = new ArrayList<String>();
		List<String> entries = new ArrayList<String>();

		// Channel count and device type come from the unit snapshot, so only the chosen interval
		// varies between calls.
		List<EventDataLength> dataLenList = EventDataLength.getAvailableLengthList(settingsOnUnit.recordChList.size(), 
				recInterval,
				settingsOnUnit.cod.type);
		for (EventDataLength i : dataLenList) {
			entryValues.add(i.name());
			entries.add(getString(i.strId));
		}
		ListPrefWrapper lp = getListPrefWrapper(PrefKeys.EVT_DATA_LENGTH);
		lp.setEntriesAndValues(entries, entryValues);

		EventDataLength length = EventDataLength.valueOf(lp.getValue()); // 前の値を取る
		if (length == null || !dataLenList.contains(length)) { // 選択肢にない場合は先頭を選択
			// get(0) needs at least one entry; with an empty length list it throws
			// IndexOutOfBoundsException.
			length = dataLenList.get(0);
		}
		lp.setValue(length.name());
	}

	ConcernedSettings settingsOnUnit; // 全ての設定その他を保持。変更用に使う
	@Override
	public void onResponse(Response resp) {
		// SettingResponse comes from createSettingReceiveRequest; every other response type is
		// handled by the parent.
		if (resp instanceof SettingResponse) {
			onSettingResponse((SettingResponse)resp);
		} else {
			super.onResponse(resp); // call parent
		}
	}

	protected void onSettingResponse(SettingResponse resp) {
		// Must run first: each setup and initial-value step below reads settingsOnUnit directly or
		// through isUsingAS, isMltBatch and isHighspeed.
		setupUnitSettings(resp);
		setupRecTypeList(); // add entries to ListPref for Recording Type
		setupEventRecModeList(); // add entries to ListPref for Event Recording Mode
		setupPreTriggerList();	// add entries to ListPref for Pre-Trigger
		setupTriggerSourceOpe(); // add entries to ListPref for Trigger Source Ope
		// set initial value
		setRecTypeInitialValue(settingsOnUnit.recMode);

		// Initial values are set after their lists are filled, so the selected names are among the
		// entries. In this class the interval list is built only by adjustEventDataRecInterval,
		// from the record-type callback.
		setEventDataLengthInitialValue(settingsOnUnit.eventDataRecSetting.dataLength);

		// Loading is hidden and the page marked Running only after every list holds the unit's
		// values.
		hideLoading();
		setPageState(AppBasicActivity.PageStatus.Running);
	}

	protected void setupUnitSettings(SettingResponse resp) {
		this.settingsOnUnit = resp.settingsOnUnit;
	}

	private void setRecTypeInitialValue(String recMode) {
		ListPrefWrapper modeLp = getListPrefWrapper(PrefKeys.REC_DATA_TYPE);
		// getFromCommandType returns null for an unmatched mode, and name() on null throws, so
		// recMode must match a RecType command type.
		modeLp.setValue(RecType.getFromCommandType(recMode).name());
	}

	private void setEventDataLengthInitialValue(SEventData.DataLength dataLength) {
		EventDataLength length = EventDataLength.getFromCommandType(dataLength, settingsOnUnit.cod.type);
		ListPrefWrapper lp = getListPrefWrapper(PrefKeys.EVT_DATA_LENGTH);
		lp.setValue(length.name());
	}

	protected void setupRecTypeList() {
		// rec mode
		List<String> modeEntryList = new ArrayList<String>();
		List<String> modeEntryValueList = new ArrayList<String>();
		// Before the response arrives all three flags read false, which offers every type.
		List<RecType> modeList = RecType.getAvailableTypes(isUsingAS(), isMltBatch(), isHighspeed());
		for (RecType rtype : modeList) {
			modeEntryList.add(getString(rtype.strId));
			modeEntryValueList.add(rtype.name());
		}
		ListPrefWrapper lp = getListPrefWrapper(PrefKeys.REC_DATA_TYPE);
		lp.setEntriesAndValues(modeEntryList, modeEntryValueList);
	}

	protected void setupEventRecModeList() {
		// rec mode
		List<String> modeEntryList = new ArrayList<String>();
		List<String> modeEntryValueList = new ArrayList<String>();
		for (EventRecActionMode mode : EventRecActionMode.getAvailableModes(isUsingAS(), isMltBatch())) {
			modeEntryList.add(getString(mode.strId));
			modeEntryValueList.add(mode.name());
		}
		ListPrefWrapper lp = getListPrefWrapper(PrefKeys.EVT_DATA_REC_MODE);
		lp.setEntriesAndValues(modeEntryList, modeEntryValueList);
		lp.setValue(settingsOnUnit.eventDataRecSetting.actionMode.name());
	}

	protected void setupPreTriggerList() {
		List<String> entryList = new ArrayList<String>();
		List<String> entryValueList = new ArrayList<String>();
		// Every PreTrigger constant is offered unfiltered; labels are the command string with a
		// percent sign appended, values are constant names read back in getSendCommands.
		for (SEventData.PreTrigger t : SEventData.PreTrigger.values()) {
			entryList.add(t.commandStr + " %");
			entryValueList.add(t.name());
		}
		ListPrefWrapper lp = getListPrefWrapper(PrefKeys.EVT_DATA_PRETRIG);
		lp.setEntriesAndValues(entryList, entryValueList);
		lp.setValue(settingsOnUnit.eventDataRecSetting.preTrigger.name());
	}

	protected void setupTriggerSourceOpe() {
		List<String> entryValueList = new ArrayList<String>();
		List<String> entryList = new ArrayList<String>();
		// Every OnOff constant is offered; labels are command strings and values are names that
		// getSendCommands turns back with OnOff.valueOf.
		for (CommandProcessor.OnOff o : CommandProcessor.OnOff.values()) {
			entryList.add(o.commandStr);
			entryValueList.add(o.name());
		}
		ListPrefWrapper lp = getListPrefWrapper(PrefKeys.EVT_DATA_TRIG_SRC_OPE);
		lp.setEntriesAndValues(entryList, entryValueList);
		lp.setValue(settingsOnUnit.eventDataRecSetting.triggerSourceKey.name());
	}

	@Override
	protected Request createSettingReceiveRequest() {
		// Created outside the runnable so run() fills the same object that getResponse later
		// returns.
		final SettingResponse resp = new SettingResponse();

		return new Request() {
			@Override
			public Request.RunnableEx getRunnable() {
				return new Request.RunnableEx() {
					@Override
					public void run() throws Exception {
						// とりあえず全コマンドをここに列挙
						COD cod = new COD();
						// Each command object is passed to setupCommandProcessor before process is
						// called on it; the five queries up to SEventData are not guarded, so an
						// exception from any of them ends run.
						setupCommandProcessor(cod);
						cod.process("_COD");
						resp.settingsOnUnit.cod = cod.setting;

						SMemory smemory = new SMemory();
						setupCommandProcessor(smemory);
						smemory.process("SMemory?");
						resp.settingsOnUnit.recMode = smemory.getRecMode().name();

						SScan sscan = new SScan();
						setupCommandProcessor(sscan);
						sscan.process("SScan?");
						resp.settingsOnUnit.scanIntervalMillis = sscan.getScanInfo(1).intervalMillis; // チャネル指定で同じはずなので取りあえず1チャネル目のもの使う

						SRecEvent sre = new SRecEvent();
						setupCommandProcessor(sre);
						sre.process("SRecEvent?");
						resp.settingsOnUnit.recordChList = sre.setting.getRecordChList();

						SEventData sed = new SEventData();
						setupCommandProcessor(sed);
						sed.process("SEventData,1?");
						// Only the first setting of the SEventData,1? reply is kept.
						resp.settingsOnUnit.eventDataRecSetting = sed.settings.get(0);

						// Any exception here leaves mltbt as a fresh Setting with usingMltBatch
						// false, so isMltBatch can dereference mltbt once run gets past this
						// point.
						try {
							FIsMlt fismlt = new FIsMlt();
							setupCommandProcessor(fismlt);
							fismlt.process("FIsMlt");
							resp.settingsOnUnit.mltbt = fismlt.getSetting();
						} catch (Exception e) {
							resp.settingsOnUnit.mltbt = new FIsMlt.Setting();
							resp.settingsOnUnit.mltbt.usingMltBatch = false;
						}

						FSecurity fs = new FSecurity();
						setupCommandProcessor(fs);
						// A denied response is swallowed; usingAS is copied only when hasErrorResp
						// is false, otherwise it keeps its default false.
						try {
							fs.process("FSecurity,0");
						} catch (CommandProcessor.DeniedResponseException e) { }
						if (!fs.hasErrorResp()) {
							resp.settingsOnUnit.usingAS = fs.setting.useAs;
						}

						FIsMeasMode fmm = new FIsMeasMode();
						setupCommandProcessor(fmm);
						// Same pattern as FSecurity: on an error response measMode stays null,
						// which isHighspeed reads as not highspeed.
						try {
							fmm.process("FIsMeasMode");
						} catch (CommandProcessor.DeniedResponseException e) { }
						if (!fmm.hasErrorResp()) {
							resp.settingsOnUnit.measMode = fmm.setting.measMode;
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

	private boolean isUsingAS() {
		// False until settingsOnUnit is stored, so list setup before the response applies no
		// filtering for this flag.
		return settingsOnUnit != null && settingsOnUnit.usingAS;
	}

	private boolean isMltBatch() {
		// No null check on mltbt itself; createSettingReceiveRequest assigns it, from FIsMlt or
		// the fallback, whenever run gets past the SEventData query.
		return settingsOnUnit != null && settingsOnUnit.mltbt.usingMltBatch;
	}

	private boolean isHighspeed() {
		// A null measMode compares unequal to HIGHSPEED and gives false.
		return settingsOnUnit != null && settingsOnUnit.measMode == FIsMeasMode.MeasMode.HIGHSPEED;
	}

	@Override
	protected int getFragmentId() {
		return R.xml.record_basic_pref;
	}

	@Override
	protected void doSetupPrefChangeCallbacks() {
		// change callbacks
		for (PrefKeys key : PrefKeys.values()) {
			// bindListPrefCallbacks is applied to every PrefKeys key before any change callback is
			// registered.
			bindListPrefCallbacks(key);
		}
		// Each key gets createApplyCallback registered before its specific callback;
		// EVT_DATA_LENGTH, EVT_DATA_PRETRIG and EVT_DATA_TRIG_SRC_OPE get only the apply callback.
		registerPrefChangeCbk(PrefKeys.REC_DATA_TYPE, createApplyCallback());
		registerPrefChangeCbk(PrefKeys.REC_DATA_TYPE, createRecTypeChangeCallback());
		registerPrefChangeCbk(PrefKeys.EVT_DATA_INTERVAL, createApplyCallback());
		registerPrefChangeCbk(PrefKeys.EVT_DATA_INTERVAL, createEventDataIntervalChangeCallback());
		registerPrefChangeCbk(PrefKeys.EVT_DATA_REC_MODE, createApplyCallback());
		registerPrefChangeCbk(PrefKeys.EVT_DATA_REC_MODE, createEventDataRecModeChangeCallback());
		registerPrefChangeCbk(PrefKeys.EVT_DATA_LENGTH, createApplyCallback());
		registerPrefChangeCbk(PrefKeys.EVT_DATA_PRETRIG, createApplyCallback());
		registerPrefChangeCbk(PrefKeys.EVT_DATA_TRIG_SRC_OPE, createApplyCallback());
		// Summary Sync
		for (PrefKeys key : PrefKeys.values()) {
			// Summary sync is registered last, for every key.
			registerPrefChangeCbk(key, createSummarySyncCallback());
		}
	}

	@Override
	protected List<String> getSendCommands() {
		// Returns exactly two commands, SMemory then SEventData, built from the current list
		// values.
		List<String> commands = new ArrayList<String>();
		// SMemory
		ListPrefWrapper lp = getListPrefWrapper(PrefKeys.REC_DATA_TYPE);
		// Each valueOf here and below needs the stored value to be a constant name of the matching
		// enum, otherwise it throws IllegalArgumentException.
		SMemory.RecMode recmode = RecType.valueOf(lp.getValue()).commandType;
		commands.add(new SMemory().buildCommand(recmode));
		// SEventData
		SEventData.Setting eventDataSetting = new SEventData.Setting();
		// The interval passes through milliseconds: the selected EventRecInterval's intervalMillis
		// is mapped to SEventData.RecInterval by getFromIntervalMillis, e.g. REC_EVT_INTVL_2MIN
		// gives 120000.
		eventDataSetting.recInterval = SEventData.RecInterval.getFromIntervalMillis(EventRecInterval.valueOf(getListPrefWrapper(PrefKeys.EVT_DATA_INTERVAL).getValue()).intervalMillis);
		eventDataSetting.actionMode = SEventData.ActionMode.valueOf(getListPrefWrapper(PrefKeys.EVT_DATA_REC_MODE).getValue());
		// Only the SEventData.DataLength is sent; which TYPE1 or TYPE2 row was chosen matters only
		// for the lists on this screen.
		eventDataSetting.dataLength = EventDataLength.valueOf(getListPrefWrapper(PrefKeys.EVT_DATA_LENGTH).getValue()).dataLength;
		eventDataSetting.preTrigger = SEventData.PreTrigger.valueOf(getListPrefWrapper(PrefKeys.EVT_DATA_PRETRIG).getValue());
		eventDataSetting.triggerSourceKey = CommandProcessor.OnOff.valueOf(getListPrefWrapper(PrefKeys.EVT_DATA_TRIG_SRC_OPE).getValue());
		commands.add(new SEventData().buildCommand(eventDataSetting));
		return commands;
	}

}
