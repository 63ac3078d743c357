/*
 * Holds one sample read from FIFO data, which is either a single event value or a display min/max
 * pair, as int or float, together with a channel address, status and four alarm levels. The
 * overloaded setters decide the shape: the one-argument value setters mark EVENT and the
 * two-argument ones mark DISPLAY, and each also sets dataType. The last value setter called
 * therefore decides which stored fields the getters read. The channel setters set channelType
 * together with the address. setAlarm fills per-level slots that the alarm getters read with range
 * and null checks.
 */
package com.selrato.gstar.command;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * <FIFO.DAT>でread()すると渡されるオブジェクトです。
 * 内容はfloat値、int値の両方に対応。
 */
public class FifoData implements FifoDataConst {

	/**
	 * setAlarm maps a numeric code to a constant by ordinal, so 0 is NONE, 1 is HIGH, and so on up
	 * to 10, which is UNKWON.
	 */
	public enum AlarmOccuringType {
		NONE, HIGH, LOW, DIFF_HIGH, DIFF_LOW, RATE_HIGH,
		RATE_LOW, DELAY_HIGH, DELAY_LOW, DATA_LACK, UNKWON
	};
	
	protected static class AlarmStatus {
		AlarmOccuringType occuringStatus;
		boolean occuring;
		boolean hold;
		
		public AlarmStatus(AlarmOccuringType occuringStatus, boolean occuring, boolean hold) {
			this.occuringStatus = occuringStatus;
			this.occuring = occuring;
			this.hold = hold;
		}
	}
	
	/**
	 * Defaults to EVENT until a value setter runs. dataType stays null until then, so toString and
	 * the getters take their float branch.
	 */
	protected FifoDataConst.DataClass dataClass = DataClass.EVENT;
	protected int intValue;
	protected int intMinValue;
	protected int intMaxValue;
	protected float floatValue;
	protected float floatMinValue;
	protected float floatMaxValue;
	protected FifoDataConst.ChannelType channelType;
	protected FifoDataConst.Status status;
	protected int unitNo;
	protected int moduleNo;
	protected int channelNo;
	protected FifoDataConst.DataType dataType;
	/**
	 * Holds one slot for each alarm level, 0 to 3. A slot stays null until it is set, and the
	 * getters treat null as no alarm.
	 */
	protected AlarmStatus[] alarmStatuses = new AlarmStatus[4];
	
	public void setChannelType(ChannelType channelType) {
		this.channelType = channelType;
	}
	
	public void setStatus(Status status) {
		this.status = status;
	}
	
	public void setIntValue(int value) {
		this.dataClass = DataClass.EVENT;
		this.dataType = DataType.INT;
		this.intValue = value;
	}
	
	public void setIntValue(int minValue, int maxValue) {
		this.dataClass = DataClass.DISPLAY;
		this.dataType = DataType.INT;
		this.intMinValue = minValue;
		this.intMaxValue = maxValue;
	}
	
	/**
	 * Only this form sets the unit and module. The math and communication forms leave any earlier
	 * unit and module values in place.
	 */
	public void setIoChannelNo(int unitNo, int moduleNo, int channelNo) {
		this.channelType = ChannelType.IO;
		this.unitNo = unitNo;
		this.moduleNo = moduleNo;
		this.channelNo = channelNo;
	}
	
	public void setOpeChannelNo(int channelNo) {
		this.channelType = ChannelType.MATH;
		this.channelNo = channelNo;
	}
	
	public void setCommuChannelNo(int channelNo) {
		this.channelType = ChannelType.COMMU;
		this.channelNo = channelNo;
	}
	
	public void setFloatValue(float value) {
		this.dataClass = DataClass.EVENT;
		this.dataType = DataType.FLOAT;
		this.floatValue = value;
	}

	public void setFloatValue(float minValue, float maxValue) {
		this.dataClass = DataClass.DISPLAY;
		this.dataType = DataType.FLOAT;
		this.floatMinValue = minValue;
		this.floatMaxValue = maxValue;
	}

	/**
	 * Levels outside 0 to 3 are ignored. A code that matches no ordinal, such as -1 or 11, falls
	 * back to NONE. For example, setAlarm(2, 1, true, false) stores HIGH, occurring and not held,
	 * at level 2.
	 */
	public void setAlarm(int level, int alarmOccuringCode, boolean occuring, boolean hold) {
		if ((level < 0) || (level >= alarmStatuses.length)) {
			// @TODO: 指定位置へのアサインでエラーが発生しました。なんか対策をする。
			
			return;
		}
		
		AlarmOccuringType alarmType = AlarmOccuringType.NONE;
		for (AlarmOccuringType t : AlarmOccuringType.values()) {
			if (t.ordinal() == alarmOccuringCode) {
				alarmType = t;
				break;
			}
		}
		
		alarmStatuses[level] = new AlarmStatus(alarmType, occuring, hold);
	}
	
	/**
	 * Stores UNKWON with no code lookup. The level is used directly as an index, so it must be 0
	 * to 3.
	 */
	public void setUnknownAlarm(int level, boolean occuring, boolean hold) {
		alarmStatuses[level] = new AlarmStatus(AlarmOccuringType.UNKWON, occuring, hold); 
	}
	
	/**
	 * Out-of-range or unset levels read as false here and in isAlarmOccuring, and as NONE in
	 * getAlarmOccuringStatus, rather than throwing.
	 */
	public boolean isAlarmHold(int level) {
		if ((level < 0) || (level >= alarmStatuses.length)) {
			return false;
		}
		
		return alarmStatuses[level] != null ? alarmStatuses[level].hold : false;
	}

	public boolean isAlarmOccuring(int level) {
		if ((level < 0) || (level >= alarmStatuses.length)) {
			return false;
		}

		return alarmStatuses[level] != null ? alarmStatuses[level].occuring : false;
	}

	public AlarmOccuringType getAlarmOccuringStatus(int level) {
		if ((level < 0) || (level >= alarmStatuses.length)) {
			return AlarmOccuringType.NONE;
		}

		return alarmStatuses[level] != null ? alarmStatuses[level].occuringStatus : AlarmOccuringType.NONE;
	}
	
	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Event samples print one value and display samples print min and max. Unit and module
		// appear only for IO channels, and the text ends with a newline.
		if (dataType == DataType.INT) {
			switch (dataClass) {
			case DISPLAY:
				pw.printf("datatype: int, valueMin: %8d, valueMax: %8d", intMinValue, intMaxValue);
				break;
			case EVENT:
				pw.printf("datatype: int, value: %8d", intValue);
				break;
			}
		} else {
			switch (dataClass) {
			case DISPLAY:
				pw.printf("datatype: float, valueMin: %8f, valueMax: %8f", floatMinValue, floatMaxValue);
				break;
			case EVENT:
				pw.printf("datatype: float, value: %8f", floatValue);
				break;
			}
		}
		pw.printf(", channelType: %s, status: %s", channelType, status);
		if (channelType == ChannelType.IO) {
			pw.printf(", unit: %d, module: %d", unitNo, moduleNo);
		}
		pw.printf(", chNo: %d", channelNo);
		pw.printf("\n");
		pw.close();
		
		return sw.toString();
	}
	
	/**
	 *  毎秒ごとに呼び出す順番は必ずMin->Max->smpの順番になっている。
	 *  <CondData_Smp>選択時は最下位階層で値は１回だけ呼び出される。
	 *  <CondData_Min>選択時は中位階層。
	 *  <CondData_Max>選択時は上位階層。
	 */
	
	/**
	 * FIFO.DATから取得したデータの表示値を取得する
	 * 上位階層<no(x),DisMin=no(x),DisMax=no(x),ErrStatus=0><>
	 * 下位階層<sdata=2.00E+002 1><>
	 * @return
	 */
	public double getValue() {
		// For DISPLAY data this returns the max, and for EVENT data the single value, widened to
		// double. For example, after setIntValue(3, 8) it gives 8.0, and after setFloatValue(2.5f)
		// it gives 2.5.
		return dataType == DataType.INT ? 
				dataClass == DataClass.DISPLAY ? (double) intMaxValue : intValue :
					dataClass == DataClass.DISPLAY ? (double) floatMaxValue : floatValue;
	}
	
	/**
	 * FIFO.DATから取得したデータの表示値を取得する
	 * @return
	 */
	public double getMaxValue() {
		// Computes exactly what getValue computes.
		return dataType == DataType.INT ? 
				dataClass == DataClass.DISPLAY ? (double) intMaxValue : intValue :
					dataClass == DataClass.DISPLAY ? (double) floatMaxValue : floatValue;
	}
	
	/**
	 * FIFO.DATから取得したデータの表示値を取得する
	 * <FLOAT><DISPLAY><DISPLAY>Float<status>
	 * <INTEGER><DISPLAY><DISPLAY>Integer<status>
	 * 上記階層の<DISPLAY>の場合のみ有効
	 * @return
	 */
	public double getMinValue() {
		// EVENT data has no separate min, so this returns the single value, the same number the
		// max getters return.
		return dataType == DataType.INT ? 
				dataClass == DataClass.DISPLAY ? (double) intMinValue : intValue :
					dataClass == DataClass.DISPLAY ? (double) floatMinValue : floatValue;
	}

	/**
	 * Returns the same as getValue even for INT data, with the int widened rather than converted
	 * from a float field.
	 */
	public double getFloatValue() {
		return dataType == DataType.INT ? 
				dataClass == DataClass.DISPLAY ? (double) intMaxValue : intValue :
					dataClass == DataClass.DISPLAY ? (double) floatMaxValue : floatValue;
	}
	
	/**
	 * Returns the same as getMinValue.
	 */
	public double getFloatMinValue() {
		return dataType == DataType.INT ? 
				dataClass == DataClass.DISPLAY ? (double) intMinValue : intValue :
					dataClass == DataClass.DISPLAY ? (double) floatMinValue : floatValue;
	}

	/**
	 * Returns the same as getMaxValue.
	 */
	public double getFloatMaxValue() {
		return dataType == DataType.INT ? 
				dataClass == DataClass.DISPLAY ? (double) intMaxValue : intValue :
					dataClass == DataClass.DISPLAY ? (double) floatMaxValue : floatValue;
	}

	public Status getStatus() {
		return status;
	}
	
	public boolean isDisplayData() {
		//@ TODO データクラスでのみ判断出来化の再検討
		return dataClass == DataClass.DISPLAY;
	}
	
	public boolean isEventData() {
		return dataClass == DataClass.EVENT;
	}
	
	public ChannelType getChannelType() {
		return channelType;
	}
	
	public int getChannelNo() {
		return channelNo;
	}
	
	public int getUnitNo() {
		return unitNo;
	}

	public int getModuleNo() {
		return moduleNo;
	}
}
