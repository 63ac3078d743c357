/*
 * Builds display-side channel and group tables for a recorder by issuing query commands through
 * CommandProcessor objects, and turns FIFO samples into per-channel Data using those tables.
 * getChannelConfigMap runs a fixed series of queries: channel info first, then the AI, AI-current,
 * DI and DO ranges, then the optional math and communication ranges, then tags, colours, alarms
 * and value labels. Later passes depend on fields set by earlier ones, such as decimal positions.
 * The finished table is cached in the chmap field, and convertFifoDataToMap reads that cache to
 * scale raw integers. The group methods build separate maps from the group and trip-line queries.
 */
package com.selrato.gstar.monitor;

import android.graphics.Color;
import android.util.Log;

import com.selrato.gstar.command.CommandProcessor;
import com.selrato.gstar.command.EquipmentOption;
import com.selrato.gstar.command.FChInfo;
import com.selrato.gstar.command.FifoData;
import com.selrato.gstar.command.SAlarm;
import com.selrato.gstar.command.SColor;
import com.selrato.gstar.command.SGroup;
import com.selrato.gstar.command.SMltGroup;
import com.selrato.gstar.command.SRangeAI;
import com.selrato.gstar.command.SRangeAICurrent;
import com.selrato.gstar.command.SRangeCom;
import com.selrato.gstar.command.SRangeDI;
import com.selrato.gstar.command.SRangeDO;
import com.selrato.gstar.command.SRangeMath;
import com.selrato.gstar.command.STag;
import com.selrato.gstar.command.STripLine;
import com.selrato.gstar.command.SValue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds cached option flags and the last channel table, so one instance should serve one connected
 * device.
 */
public class GstarExquipment {

	/**
	 * Guards updateOptionInfo so the option query runs once per instance; mathActive and
	 * commuActive are only meaningful after it has become true.
	 */
	boolean optionInfoInitialized = false ;
	boolean mathActive = false ;
	boolean commuActive = false ;

	/**
	 * Optional hook applied to every processor before it runs, letting callers inject the
	 * connection or context that command processors need.
	 */
	CommandProcessor.Setupper cpSetupper;

	/**
	 * Configures the processor through the hook, then runs the command. Exceptions are logged and
	 * swallowed, so callers judge the outcome only through the processor's hasError afterwards.
	 */
	protected void doSetup(CommandProcessor cp, String command){
		if( this.cpSetupper != null ){
			this.cpSetupper.setupCommandProcessor(cp);
		}
		try {
			cp.process(command);	
		} catch (Exception e) {
			Log.e(command.getClass().toString(), "exception " + e.toString());
			e.printStackTrace();
		}
	}

	public void setCpSetupper(CommandProcessor.Setupper cpSetupper) {
		this.cpSetupper = cpSetupper;
	}

	/**
	 * Shifts an integer with an implied decimal point to a real value, e.g. 12345 with decimal 2
	 * gives 123.45, and decimal 0 returns the number unchanged.
	 */
	protected double adaptDecimal(int number, int decimal){
		return number / Math.pow(10, decimal);
	}

	/**
	 * Reads the math and communication option flags once; later calls keep the first answer even
	 * if the device options change.
	 */
	protected void updateOptionInfo(){
		if(! optionInfoInitialized){
			EquipmentOption option = new EquipmentOption();
			doSetup(option, "_OPT");

			mathActive = option.getSetting().Math;
			commuActive = option.getSetting().Commu;
			optionInfoInitialized = true;
		}
	}

	/**
	 * Cached result of the last successful getChannelConfigMap; convertFifoDataToMap reads it and
	 * fills it lazily.
	 */
	ChannelConfigMap chmap;
	public ChannelConfigMap getChannelConfigMap(){

		// The option flags must be known before the math and communication range queries and the
		// tag categories below are chosen.
		updateOptionInfo();

		// Local table shadows the field, so any early null return leaves the previous cached table
		// untouched.
		ChannelConfigMap chmap = new ChannelConfigMap();

		// Channel info runs first because the DELTA and plain-span branches below scale with the
		// decimal position set here.
		FChInfo fci = new FChInfo();
		doSetup(fci, "FChInfo");

		if(fci.hasError()){
			return null;
		} else {
			for(FChInfo.Setting setting:fci.getChInfoSettings()){
				String chId = setting.chId;
				if(! chmap.containsKey(chId)){
					chmap.put(chId, new ChannelSetting());
				}
				ChannelSetting target = chmap.get(chId);
				target.decimalPosition = setting.decimalPosition;
				target.unit = setting.unit;
			}
		}

		// AI ranges; a channel is created on first sight, so the order of these passes decides
		// which channelType a shared id ends with.
		SRangeAI rai = new SRangeAI();
		doSetup(rai, "SRangeAI?");

		if(rai.hasError()){
			return null;
		} else {
			for(SRangeAI.ChannelRangeSetting setting: rai.getSettings()){
				String chId = setting.chId;
				if(! chmap.containsKey(chId)){
					chmap.put(chId, new ChannelSetting());
				}
				ChannelSetting target = chmap.get(chId);
				target.channelType = ChannelType.AI;
				// Skipped channels keep the OFF calculation and whatever spans they already had,
				// because the loop moves on before filling them.
				target.skipping = setting.inputType == SRangeAI.InputType.SKIP;
				if(target.skipping){
					continue;
				}

				switch (setting.mathType) {
				case DELTA:target.calculationType = CalculationType.DELTA;break;
				case SCALE:target.calculationType = CalculationType.LINEAR_SCALING;break;
				case SQRT:target.calculationType = CalculationType.SQRT;break;
				case LOGT1:target.calculationType = CalculationType.LOGT1;break;
				case LOGT2:target.calculationType = CalculationType.LOGT2;break;
				case LOGT3:target.calculationType = CalculationType.LOGT3;break;
				default:target.calculationType = CalculationType.OFF;break;
				}

				// Scaled and square-root channels carry their own decimal point and unit, which
				// replace the ones from channel info; e.g. scalingUpper 1000 with decPoint 1 gives
				// spanMax 100.0.
				if (EnumSet.of(SRangeAI.MathType.SCALE, SRangeAI.MathType.SQRT).contains(setting.mathType)){
					target.spanMax = this.adaptDecimal(setting.scalingUpper, setting.decPoint);
					target.spanMin = this.adaptDecimal(setting.scalingLower, setting.decPoint);
					target.decimalPosition = setting.decPoint;
					target.unit = setting.unit;
				}else if(setting.mathType == SRangeAI.MathType.DELTA){
					// Delta channels scale their limits with the decimal position from channel
					// info rather than decPoint.
					target.spanMax = this.adaptDecimal(setting.scalingUpper, target.decimalPosition);
					target.spanMin = this.adaptDecimal(setting.scalingLower, target.decimalPosition);
				}else if(setting.mathType == SRangeAI.MathType.LOGT1 ||
						setting.mathType == SRangeAI.MathType.LOGT2 ||
						setting.mathType == SRangeAI.MathType.LOGT3 ){
					// Log-type channels already provide real-valued limits, so no decimal shift is
					// applied; alarms and samples for them also use the floating-point fields
					// further down.
					target.spanMin = setting.sclLowerDouble;
					target.spanMax = setting.sclUpperDouble;
					target.decimalPosition = setting.decPoint;
					target.unit = setting.unit;					
				} else {
					// With no calculation the plain input span is used, shifted by the
					// channel-info decimal position.
					target.spanMin = this.adaptDecimal(setting.spanLower, target.decimalPosition);
					target.spanMax = this.adaptDecimal(setting.spanUpper, target.decimalPosition);
				}

				// Only an AI channel wired as a digital input with no calculation shows on/off
				// labels instead of numbers.
				target.usingDigitalLabel = setting.inputType == SRangeAI.InputType.DI && setting.mathType == SRangeAI.MathType.OFF;
			}
		}

		// Current-input AI channels follow the same mapping as AI but have no log types, and never
		// use digital labels.
		SRangeAICurrent raic = new SRangeAICurrent();
		doSetup(raic, "SRangeAICurrent?");

		if(raic.hasError()){
			return null;
		} else {
			for(SRangeAICurrent.ChannelRangeSetting setting: raic.getSettings()){
				String chId = setting.chId;
				if(!chmap.containsKey(chId)){
					chmap.put(chId, new ChannelSetting());
				}
				ChannelSetting target = chmap.get(chId);
				target.channelType = ChannelType.AI;
				target.skipping = setting.inputType == SRangeAICurrent.InputType.SKIP;
				if(target.skipping){
					continue;
				}

				switch (setting.mathType) {
				case DELTA:target.calculationType = CalculationType.DELTA;break;
				case SCALE:target.calculationType = CalculationType.LINEAR_SCALING;break;
				case SQRT:target.calculationType = CalculationType.SQRT;break;
				default:target.calculationType = CalculationType.OFF;break;
				}

				if (EnumSet.of(SRangeAICurrent.MathType.SCALE, SRangeAICurrent.MathType.SQRT).contains(setting.mathType)){
					target.spanMax = this.adaptDecimal(setting.scalingUpper, setting.decPoint);
					target.spanMin = this.adaptDecimal(setting.scalingLower, setting.decPoint);
					target.decimalPosition = setting.decPoint;
					target.unit = setting.unit;
				}else if(setting.mathType == SRangeAICurrent.MathType.DELTA){
					target.spanMax = this.adaptDecimal(setting.scalingUpper, target.decimalPosition);
					target.spanMin = this.adaptDecimal(setting.scalingLower, target.decimalPosition);
				} else {
					target.spanMin = this.adaptDecimal(setting.spanLower, target.decimalPosition);
					target.spanMax = this.adaptDecimal(setting.spanUpper, target.decimalPosition);
				}

				target.usingDigitalLabel = false;
			}
		}

		// DI channels: SCALE brings its own decimal position and unit; DELTA and OFF both fall
		// back to the raw span with the existing decimal position.
		SRangeDI rdi = new SRangeDI();
		doSetup(rdi, "SRangeDI?");

		if(rdi.hasError()){
			return null;
		} else {
			for(SRangeDI.DIChannelRangeSetting setting: rdi.getSettings()){
				String chId = setting.chId;
				if(! chmap.containsKey(chId)){
					chmap.put(chId, new ChannelSetting());
				}
				ChannelSetting target = chmap.get(chId);
				target.channelType = ChannelType.DI;
				target.skipping = setting.inputType == SRangeDI.InputType.SKIP;
				if(target.skipping){
					continue;
				}

				switch (setting.mathType) {
				case DELTA:target.calculationType = CalculationType.DELTA;break;
				case SCALE:target.calculationType = CalculationType.LINEAR_SCALING;break;
				default:target.calculationType = CalculationType.OFF;break;
				}

				if(setting.mathType == SRangeDI.MathType.SCALE ){
					target.decimalPosition = setting.decimalPosition;
					target.spanMax = this.adaptDecimal(setting.scalingMax, setting.decimalPosition);
					target.spanMin = this.adaptDecimal(setting.scalingMin, setting.decimalPosition);
					target.unit = setting.unit;
				} else if(setting.mathType == SRangeDI.MathType.DELTA){
					target.spanMax = this.adaptDecimal(setting.spanMax, target.decimalPosition);
					target.spanMin = this.adaptDecimal(setting.spanMin, target.decimalPosition);
				} else {
					target.spanMax = this.adaptDecimal(setting.spanMax, target.decimalPosition);
					target.spanMin = this.adaptDecimal(setting.spanMin, target.decimalPosition);
				}

				// A DI channel shows labels only when no calculation is set; any scaling turns it
				// into a numeric trace.
				target.usingDigitalLabel = setting.mathType == SRangeDI.MathType.OFF;
			}
		}

		// DO channels copy their span as is, with no decimal shift, and always display labels;
		// calculationType keeps its default of OFF.
		SRangeDO rdo = new SRangeDO();
		doSetup(rdo, "SRangeDO?");

		if(rdo.hasError()){
			return null;
		} else {
			for (SRangeDO.DOChannelRangeSetting setting:rdo.getSettings()) {
				String  chId = setting.chId;
				if(! chmap.containsKey(chId)){
					chmap.put(chId, new ChannelSetting());
				}
				ChannelSetting target = chmap.get(chId);
				target.channelType = ChannelType.DO;
				target.unit = setting.unit;
				target.spanMax = setting.spanMax;
				target.spanMin = setting.spanMin;
				target.usingDigitalLabel = true;
				target.manual = setting.manual;
				target.energize = setting.energize;
			}
		}

		// Math channels exist only when the option is present; their ids get the "A" prefix so
		// they match the "A%03d" ids built for samples.
		if (mathActive){
			SRangeMath rm = new SRangeMath();
			doSetup(rm, "SRangeMath?");

			if(rm.hasError()){
				return null;
			} else {
				for (SRangeMath.MathChannelRangeSetting setting:rm.getSettings()) {
					String  chId = "A" + setting.chId;
					if(! chmap.containsKey(chId)){
						chmap.put(chId, new ChannelSetting());
					}
					ChannelSetting target = chmap.get(chId);
					target.channelType = ChannelType.MATH;
					target.skipping = ! setting.use;
					if(target.skipping){
						continue;
					}

					target.unit = setting.unit;
					target.decimalPosition = setting.decimalPosition;
					// Same shift as adaptDecimal, e.g. spanMax 5000 with decimal position 2 gives
					// 50.0.
					target.spanMin = setting.spanMin / Math.pow(10, target.decimalPosition);
					target.spanMax = setting.spanMax / Math.pow(10, target.decimalPosition);
				}
			}
		}
		// Communication channels follow the math pattern with the "C" prefix.
		if(commuActive){
			SRangeCom rc = new SRangeCom();
			doSetup(rc, "SRangeCom?");

			if(rc.hasError()){
				return null;
			} else {
				for (SRangeCom.ComChannelRangeSetting setting:rc.getSettings()) {
					String  chId = "C" + setting.chId;
					if(! chmap.containsKey(chId)){
						chmap.put(chId, new ChannelSetting());
					}
					ChannelSetting target = chmap.get(chId);
					target.channelType = ChannelType.COMMU;
					target.skipping = ! setting.use;
					if(target.skipping){
						continue;
					}

					target.unit = setting.unit;
					target.decimalPosition = setting.decimalPosition;
					target.spanMin = setting.spanMin / Math.pow(10, target.decimalPosition);
					target.spanMax = setting.spanMax / Math.pow(10, target.decimalPosition);
				}
			}
		}

		// Maps each query category to the id prefix used above, so tag, colour and alarm replies
		// land on the same keys as the range passes.
		Map<String, String> prefixMap = new HashMap<String, String>();
		prefixMap.put("IO","");
		prefixMap.put("Math","A");
		prefixMap.put("Com","C");

		List<String> chCategories = new ArrayList<String>();
		chCategories.add("IO");
		if(mathActive){
			chCategories.add("Math");
		}
		if(commuActive){
			chCategories.add("Com");
		}
		
		// Each category issues three queries, and an error in any of them aborts the whole table.
		for(String category: chCategories){
			String prefix = prefixMap.get(category);

			STag stag = new STag();
			doSetup(stag, "STag" + category + "?");

			if(stag.hasError()){
				return null;
			} else {
				for (STag.TagSetting setting:stag.getTagSettings()) {
					String  chId = prefix + setting.chId;
					// Only channels created by the range passes are decorated; tags for unknown
					// ids are ignored.
					if(chmap.containsKey(chId)){
						ChannelSetting target = chmap.get(chId);
						target.tagNo = setting.tagNo;
						target.tag = setting.tag;
					}
				}
			}

			SColor scolor = new SColor();
			doSetup(scolor, "SColor" + category + "?");

			if(scolor.hasError()){
				return null;
			} else {
				for (SColor.ColorSetting setting:scolor.getColorSettings()) {
					String  chId = prefix + setting.chId;
					if(chmap.containsKey(chId)){
						ChannelSetting target = chmap.get(chId);
						target.color = setting.color;
					}
				}
			}

			SAlarm salarm = new SAlarm();
			doSetup(salarm, "SAlarm" + category + "?");

			if(salarm.hasError()){
				return null;
			} else {
				for (SAlarm.Setting setting:salarm.getAlarmSettings()) {
					String  chId = prefix + setting.chId;
					if(chmap.containsKey(chId)){
						ChannelSetting target = chmap.get(chId);
						GraphConstants.AlarmType type = GraphConstants.AlarmType.NONE;
						switch (setting.type) {
						case H:type = GraphConstants.AlarmType.HIGH;break;
						case L:type = GraphConstants.AlarmType.LOW;break;
						case DH:type = GraphConstants.AlarmType.DIFFERENCEHIGH;break;
						case DL:type = GraphConstants.AlarmType.DIFFERENCELOW;break;
						case RH:type = GraphConstants.AlarmType.RATEHIGH;break;
						case RL:type = GraphConstants.AlarmType.RATELOW;break;
						case TH:type = GraphConstants.AlarmType.DELAYHIGH;break;
						case TL:type = GraphConstants.AlarmType.DELAYLOW;break;
						case D:type = GraphConstants.AlarmType.DATALACK;break;
						default:type = GraphConstants.AlarmType.NONE;break;
						}

						// Alarm limits use the channel's final decimal position, which the range
						// passes may have replaced, except for log types that carry a real value.
						double value;
						if (target.calculationType == CalculationType.LOGT1 ||
								target.calculationType == CalculationType.LOGT2 ||
								target.calculationType == CalculationType.LOGT3){
							value = setting.doubleValue;
						} else {
							value = this.adaptDecimal(setting.value, target.decimalPosition);
						}

						// alarmNo counts from 1, so alarm 1 goes into slot 0 of the four-slot
						// array.
						target.alarmSettings[setting.alarmNo -1] = new AlarmSetting(type, value);
					}
				}
			}

		}

		// Value labels are queried for IO only and matched by the unprefixed id, so math and
		// communication channels get none.
		SValue svalue = new SValue();
		this.doSetup(svalue, "SValueIO?");

		if(svalue.hasError()){
			return null;
		} else {
			for (SValue.Setting setting:svalue.getValueSettings()) {
				if(chmap.containsKey(setting.chId)){
					ChannelSetting target = chmap.get(setting.chId);
					target.digitalLabelLower = setting.lowerLabel;
					target.digitalLabelUpper = setting.upperLabel;
				}
			}
		}


		// The cache is replaced only after every query has succeeded.
		this.chmap = chmap;
		return chmap;
	}

	/**
	 * Display groups ordered by group number.
	 */
	public static class DispGroupSettingTreeMap extends TreeMap<Integer, DispGroupSetting>{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Groups keyed by GroupInfo, ordered by that type's own ordering.
	 */
	public static class MbDispGroupSettingTreeMap extends TreeMap<SMltGroup.GroupInfo, DispGroupSetting>{
		private static final long serialVersionUID = 1L;
	}

	public static class DispGroupSetting{
		public static class TripSetting{
			public static enum Thickness{
				FINE, NORMAL, THICK,
			};

			boolean use;
			int  position;
			int color;

			public TripSetting(boolean use, int position,int color){
				this.use = use;
				this.position = position;
				this.color = color;
			}

		}

		public boolean active;
		public String  name;

		public List<String>  chIds;

		/**
		 * Four trip-line slots indexed by line number minus one; slots with no reply stay null.
		 */
		public TripSetting[] tripSettings;

		public DispGroupSetting(boolean active, String name, List<String>  chIds){
			this.tripSettings = new TripSetting[4];

			this.active = active;
			this.name = name;
			this.chIds = chIds;
		}
	}

	public static enum BarBasePosition{
		LOWER, CENTER,UPPER
	}

	public static class BandSetting{
		public static enum AreaType{
			OFF, IN,OUT
		}

		public AreaType type;
		public Color color;
		public double spanMin;
		public double spanMax;

		public BandSetting(AreaType type, Color color, double spanMin, double spanMax){
			this.type = type;
			this.color = color;
			this.spanMin = spanMin;
			this.spanMax = spanMax;
		}
	}

	public static class AlarmMarkSetting{
		public static enum MarkType{
			ALARM,FIXED
		}

		public boolean display;
		public MarkType type;
		/**
		 * Four mark colours, filled in argument order c1 to c4.
		 */
		public Color[] colors = new Color[4];

		public AlarmMarkSetting(boolean display, MarkType type, Color c1, Color c2, Color c3, Color c4){
			this.display = display;
			this.type = type;
			this.colors[0] = c1;
			this.colors[1] = c2;
			this.colors[2] = c3;
			this.colors[3] = c4;
		}
	}

	public static class AlarmSetting{
		public GraphConstants.AlarmType type = GraphConstants.AlarmType.NONE;
		public double value = 0.0;

		public AlarmSetting(GraphConstants.AlarmType type, double value){
			this.type = type;
			this.value = value;
		}
	}

	public static enum ChannelType{
		UNKNOWN,AI, DI, AO, DO,MATH, COMMU
	}

	public static enum CalculationType{
		OFF, DELTA, SQRT, LINEAR_SCALING, LOGT1, LOGT2, LOGT3
	}

	/**
	 * One channel's display settings, built up field by field across the query passes; fields no
	 * pass sets keep Java defaults or the values given here.
	 */
	public static class ChannelSetting{
		public int chNo;
		public ChannelType channelType;

		public String tagNo;
		public String tag;
		public int color;
		public boolean skipping;

		public CalculationType calculationType;
		public double spanMin;
		public double spanMax;
		public int decimalPosition;
		public int zoneMin;
		public int zoneMax;

		/**
		 * One slot per alarm number 1 to 4; unreported alarms stay null.
		 */
		public AlarmSetting[] alarmSettings = new AlarmSetting[4];

		public String unit;
		public boolean usingDigitalLabel;

		public String digitalLabelUpper;
		public String digitalLabelLower;

		public BarBasePosition barBasePosition = BarBasePosition.LOWER;
		public BandSetting bandSetting;
		public AlarmMarkSetting alarmMarkSetting;

		public boolean manual;
		public boolean energize;

		/**
		 * A channel found in no range pass stays UNKNOWN with no calculation.
		 */
		public ChannelSetting(){
			channelType = ChannelType.UNKNOWN;
			calculationType = CalculationType.OFF;
		}
	}

	/**
	 * Sorted by channel id string, so IO ids sort before the "A" and "C" ids.
	 */
	public static class ChannelConfigMap extends TreeMap<String, ChannelSetting>{

	}

	/**
	 * Converts one batch of FIFO samples to display data keyed by channel id. When no channel
	 * table is loaded, the table is fetched first only if doCommunicationIfSettingEmpty is true.
	 * An empty map is returned while there is still no table.
	 */
	public Map<String, Data> convertFifoDataToMap(List<FifoData> fifoDataList, boolean doCommunicationIfSettingEmpty ){


		// Fresh result per call; samples whose channel repeats overwrite earlier entries under the
		// same key.
		Map<String, Data> map = new HashMap<String, Data>();

		// Samples can arrive before any table exists; fetching it here makes the first conversion
		// slower but lets later calls reuse the cache.
		if(chmap == null){
			if (doCommunicationIfSettingEmpty){
				chmap = this.getChannelConfigMap();
			}
			if (chmap == null) {
				return map;
			}
		}

		for(FifoData fdata: fifoDataList){
			String chId = "";

			switch (fdata.getChannelType()) {
			// IO ids join unit, module and two-digit channel, e.g. unit 1, module 2, channel 3
			// gives "1203"; math channel 5 gives "A005". Other types keep the empty id.
			case IO: chId = (String.format(Locale.US, "%d%d%02d",fdata.getUnitNo(), fdata.getModuleNo(), fdata.getChannelNo())).intern();break;
			case MATH: chId = (String.format(Locale.US, "A%03d",fdata.getChannelNo())).intern();break;
			case COMMU: chId = (String.format(Locale.US, "C%03d",fdata.getChannelNo())).intern();break;
			default:break;
			}


			Data data = new Data();
			ChannelSetting chSetting = chmap.get(chId);
			// A sample with no matching channel is treated as OFF, so its value is divided by 10^0
			// and left unchanged.
			CalculationType calc = chSetting != null ? chSetting.calculationType : CalculationType.OFF;
			if (calc==CalculationType.LOGT1 || calc==CalculationType.LOGT2 ||calc==CalculationType.LOGT3 ){
				// Log-type samples already carry floats, so no decimal shift applies; display data
				// holds a min/max pair, other data a single value.
				if(fdata.isDisplayData()){
					data = new Data(fdata.getFloatMinValue(),fdata.getFloatMaxValue());
				}else{
					data = new Data(fdata.getFloatValue());
				}

			}else{
				// Example: raw 2534 on a channel with decimal position 2 becomes 25.34.
				int decimalPos = 0;
				if(chmap.containsKey(chId)){
					decimalPos = chmap.get(chId).decimalPosition;
				}
				double divisor = Math.pow(10, decimalPos);

				// Samples that are neither display nor event data keep an empty Data, which still
				// gets a status and alarms below.
				if(fdata.isDisplayData()){
					data = new Data(fdata.getMinValue()/divisor ,fdata.getMaxValue()/divisor);

				} else if (fdata.isEventData()) {
					data = new Data(fdata.getValue()/divisor);
				}
			}


			// Starts at NODATA so a status with no case here is reported as having no data.
			GraphConstants.DataStatus status = GraphConstants.DataStatus.NODATA;
			switch (fdata.getStatus()) {
			case NONE:			status = GraphConstants.DataStatus.NORMAL;		break;
			case SKIP:			status = GraphConstants.DataStatus.SKIP;		break;
			case POVER:			status = GraphConstants.DataStatus.POVER;		break;
			case MOVER:			status = GraphConstants.DataStatus.MOVER;		break;
			case PBOUT:			status = GraphConstants.DataStatus.PBOUT;		break;
			case MBOUT:			status = GraphConstants.DataStatus.MBOUT;		break;
			case ADERR:			status = GraphConstants.DataStatus.ADERR;		break;
			case INVALID:		status = GraphConstants.DataStatus.INVALID;		break;
			case NAN:			status = GraphConstants.DataStatus.NAN;		    break;
			case COMMUERROR:	status = GraphConstants.DataStatus.CERROR;		break;
			case ADCARIBERROR:	status = GraphConstants.DataStatus.ADCARIBERROR;break;
			case UNKNOWN:		status = GraphConstants.DataStatus.UNKNOWN;		break;
			default:break;
			}
			data.setStatus(status);

			// Copies all four alarm slots, with their occurring and hold flags, in the same slot
			// order as ChannelSetting.alarmSettings.
			for (int i = 0; i< 4; i++){
				GraphConstants.AlarmType alarmStatus = GraphConstants.AlarmType.NONE;
				switch (fdata.getAlarmOccuringStatus(i)) {
				case NONE: 			alarmStatus = GraphConstants.AlarmType.NONE;          	break;
				case HIGH: 			alarmStatus = GraphConstants.AlarmType.HIGH;          	break;
				case LOW: 			alarmStatus = GraphConstants.AlarmType.LOW;           	break;
				case DIFF_HIGH: 	alarmStatus = GraphConstants.AlarmType.DIFFERENCEHIGH; break;
				case DIFF_LOW: 		alarmStatus = GraphConstants.AlarmType.DIFFERENCELOW;	break;
				case RATE_HIGH: 	alarmStatus = GraphConstants.AlarmType.RATEHIGH;      	break;
				case RATE_LOW: 		alarmStatus = GraphConstants.AlarmType.RATELOW;       	break;
				case DELAY_HIGH: 	alarmStatus = GraphConstants.AlarmType.DELAYHIGH;     	break;
				case DELAY_LOW: 	alarmStatus = GraphConstants.AlarmType.DELAYLOW;      	break;
				case DATA_LACK: 	alarmStatus = GraphConstants.AlarmType.DATALACK;      	break;
				case UNKWON: 		alarmStatus = GraphConstants.AlarmType.UNKNOWN;       	break;
				default: break;
				}
				data.setAlarmStatus(i, alarmStatus, fdata.isAlarmOccuring(i), fdata.isAlarmHold(i));
			}
			map.put(chId, data);
		}
		return map;
	}

	/**
	 * Default form fetches the channel table when none is cached.
	 */
	public Map<String, Data> convertFifoDataToMap(List<FifoData> fifoDataList){
		return this.convertFifoDataToMap(fifoDataList, true);
	}

	/**
	 * Builds groups first, then attaches trip lines; an error in either query returns null.
	 */
	public DispGroupSettingTreeMap getDispGroupSettingMap(){
		SGroup sgroup = new SGroup();
		this.doSetup(sgroup, "SGroup?");

		if(sgroup.hasError()){
			return null;
		} else {
			DispGroupSettingTreeMap dgsMap = new DispGroupSettingTreeMap();
			TreeMap<Integer, SGroup.GroupSetting> map = sgroup.getGroupSettingMap();

			// Member channel ids are passed by reference from the query result.
			for(int groupNo: map.keySet()){
				SGroup.GroupSetting gs = map.get(groupNo);
				dgsMap.put(groupNo, new DispGroupSetting(gs.active, gs.name, gs.chIds));
			}

			STripLine strip = new STripLine();
			doSetup(strip, "STripLine?");

			if(strip.hasError()){
				return null;
			}else {
				for (STripLine.Setting setting: strip.getSettings()) {
					int groupNo = setting.groupNo;
					int index = setting.lineNo -1;

					if(! dgsMap.containsKey(groupNo)){
						continue;
					}

					DispGroupSetting dgs = dgsMap.get(groupNo);
					// Lines outside 1 to 4, or for groups not in the map, are dropped rather than
					// stored.
					if (! (index >= 0 && index < 4)){
						continue;
					}

					dgs.tripSettings[index] =
							new DispGroupSetting.TripSetting(setting.use, setting.position,setting.color);
				}
			}

			return dgsMap;
		}
	}

	/**
	 * Multi-group variant: only the group query is issued, so trip-line slots stay null.
	 */
	public MbDispGroupSettingTreeMap  getMbDispGroupSettingMap(){
		SMltGroup smgroup = new SMltGroup();
		doSetup(smgroup, "SMltGroup?");

		if(smgroup.hasError()){
			return null;
		} else {
			// Keys are reused as is, so ordering follows SMltGroup.GroupInfo.
			TreeMap<SMltGroup.GroupInfo, SGroup.GroupSetting> rawmap = smgroup.getGroupSettingMap();
			MbDispGroupSettingTreeMap map = new MbDispGroupSettingTreeMap();
			for(SMltGroup.GroupInfo ginfo:rawmap.keySet()){
				SGroup.GroupSetting gs = rawmap.get(ginfo);
				map.put(ginfo, new DispGroupSetting(gs.active, gs.name, gs.chIds));
			}
			return map;
		}
	}
}
