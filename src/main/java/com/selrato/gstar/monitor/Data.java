/*
 * Holds one channel's measurement, either as a single event value or as a min/max display pair,
 * along with a status and four alarm levels. The constructor that is called sets dataType, and
 * each value getter returns its field only for the matching type, otherwise 0. A Data built with
 * no arguments is an event with status NODATA, value 0 and every alarm slot set to NONE.
 */
package com.selrato.gstar.monitor;

/**
 * data structure for channel's measurement data.
 */
public class Data implements GraphConstants{
    private DataStatus status = DataStatus.NODATA;
    private int dataType = DATA_EVENT;
    protected AlarmData[] alarms = new AlarmData[4];

    protected double value;
    protected double valueMax;
    protected double valueMin;

    public Data() {
        // Fills every alarm slot so the alarm getters never meet a null element.
        init();
    }
    public Data(double value) {
        // Calls this() so the alarm slots are initialised before the value is set.
        this();
        this.value = value;
        this.status = DataStatus.NORMAL;
        this.dataType = DATA_EVENT;
    }

    public Data(double valueMin, double valueMax) {
        this();
        this.valueMax = valueMax;
        this.valueMin = valueMin;
        this.status = DataStatus.NORMAL;
        this.dataType = DATA_DISPLAY;
    }

    protected void init() {
        for (int i = 0; i < 4; i++) {
            alarms[i] = new AlarmData(AlarmType.NONE, false, false);
        }
    }

    public double getValue() {
        // For display data such as Data(1.0, 5.0), this returns 0 rather than a stored value.
        return (isEventData()) ? value : 0;
    }

    public double getMaxValue() {
        return isDisplayData() ? valueMax : 0;
    }

    public double getMinValue() {
        return isDisplayData() ? valueMin : 0;
    }

    public DataStatus getStatus() {
        return status;
    }

    public void setStatus(DataStatus status) {
        this.status = status;
    }

    public AlarmType getAlarm(int index) {
        // An index outside 0..3 returns NONE instead of throwing.
        return index >=0 && index < 4 ? alarms[index].status : AlarmType.NONE;
    }

    public void setAlarmStatus(int level, AlarmType status, boolean occurring, boolean hold) {
        // Levels outside the array are silently ignored; a valid level has its slot replaced by a
        // new AlarmData.
        if (level >= 0 && level < alarms.length) {
            alarms[level] = new AlarmData(status, occurring, hold);
        }
    }

    public boolean isAlarmOccurring(int level) {
        // Requires both the occurring flag and a status other than NONE.
        return (level >= 0) &&
                (level < alarms.length) &&
                alarms[level].occurring && alarms[level].status != AlarmType.NONE;
    }

    public boolean isAlarmHold(int level) {
        // Reports the hold flag whatever the alarm status is; out-of-range levels give false.
        return (level >= 0) && ((level < alarms.length) ? alarms[level].hold : false);
    }

    public boolean isEventData() {
        return dataType == DATA_EVENT;
    }

    public boolean isDisplayData() {
        return dataType == DATA_DISPLAY;
    }

    protected static class AlarmData {
        public  boolean occurring;
        public AlarmType status;
        public boolean hold;
        public AlarmData(AlarmType status, boolean occurring, boolean hold) {
            this.occurring = occurring;
            this.status = status;
            this.hold = hold;
        }
    }
}
