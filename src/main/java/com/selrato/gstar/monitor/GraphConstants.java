/*
 * Holds the enums and integer codes shared by the monitoring code: axis and base modes, alarm
 * types with short display codes, data statuses, notification message ids and the two data-type
 * values. Data implements this interface so it can use DATA_EVENT and DATA_DISPLAY without a
 * prefix.
 */
package com.selrato.gstar.monitor;

import java.util.EnumSet;

public interface GraphConstants {
    public enum YAxisZone {FULL, AUTO, SLIDE, FREE};
    public enum BasePosition {LOWER, CENTER, UPPER}
    /**
     * Each alarm type carries a one-character code, and NONE has an empty code.
     */
    public enum AlarmType {
        NONE(""), HIGH("H"), LOW("L"), DIFFERENCEHIGH("h"),
        DIFFERENCELOW("l"), RATEHIGH("R"), RATELOW("r"),
        DELAYHIGH("T"), DELAYLOW("t"), DATALACK("D"), UNKNOWN("?");
        private String code;
        public String getCode() {
            return code;
        }
        private AlarmType(String code) {
            this.code = code;
        }
    }
    public static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd";

    enum SwitchType {MANUAL, ALARM};

    public enum DataStatus {
        NORMAL, NODATA, SKIP, POVER, MOVER, PBOUT, MBOUT, ADERR, INVALID,
        NAN/*not a number*/, CERROR, ADCARIBERROR, UNKNOWN;
        /**
         * NORMAL, NODATA, CERROR and UNKNOWN are not in this set.
         */
        public static EnumSet<DataStatus> INVALID_STATUS =
                EnumSet.of(SKIP, POVER, MOVER, PBOUT, MBOUT, ADERR, ADCARIBERROR, INVALID, NAN);
    };

    /**
     * Notification ids; each value in the list is distinct.
     */
    public static final int NOTIFY_DATA_UPDATE = 100;
    public static final int NOTIFY_SETTING_UPDATE = 110;
    public static final int NOTIFY_CHFORMAT_UPDATE = 200;
    public static final int NOTIFY_DIGITALLABEL_UPDATE = 201;
    public static final int NOTIFY_DATEFORMAT_UPDATE = 202;
    public static final int NOTIFY_DECIMALCHAR_UPDATE = 203;
    public static final int NOTIFY_GROUP_SETTING_INIT = 10;
    public static final int NOTIFY_SESSION_UPDATE = 111;
    public static final int NOTIFY_SYSTEM_CONFIG_CHANGED = 112;
    public static final int NOTIFY_IGNORABLE_CHANGE = 300;

    /**
     * Stored in Data.dataType to choose which value getters return real values.
     */
    public static final int DATA_EVENT = 0;
    public static final int DATA_DISPLAY = 1;

}
