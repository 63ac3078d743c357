/*
 * Lists each channel's four alarm levels with their on or off state, type and threshold. buildPage
 * shows a loading message and posts a request whose runnable runs the SRangeAI, SRangeAICurrent,
 * SAlarm and STemp queries in turn and fills one SettingResponse; onResponse hands it to
 * onSettingResponse, which stores the temperature unit and range settings and then rebuilds the
 * fragment's rows. Decimal places and units for each threshold come from the channel's range
 * setting. Tapping a row opens AiAlarmConfigActivity for that channel and marks the page for a
 * rebuild.
 */
package com.selrato.gm.mobiletool;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.RangeConstants;
import com.selrato.gstar.command.SAlarm;
import com.selrato.gstar.command.SRangeAI;
import com.selrato.gstar.command.SRangeAICurrent;
import com.selrato.gstar.command.STemp;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class AiAlarmListActivity extends AbstractListActivity {

    /**
     * Row labels for levels one to four, indexed by level position in getView.
     */
    static Integer[] alarmLevelStrIds = new Integer[]{
            R.string.ai_alarm_level1,
            R.string.ai_alarm_level2,
            R.string.ai_alarm_level3,
            R.string.ai_alarm_level4,
    };

    /**
     * Assigned in getContentFragment; createAlarmSettingData writes rows into it, so it must exist
     * before a settings response arrives.
     */
    AiAlarmListFragment fragment;

    /**
     * Latest settings reply; setupRangeInfo reads its range lists.
     */
    SettingResponse settingResponse;

    /**
     * Range settings keyed by channel id; getDecPos and getUnit look here first and fall back to
     * aicRangeMap. The maps are never cleared, so a reload overwrites entries with the same id.
     */
    Map<String, SRangeAI.ChannelRangeSetting> aivRangeMap = new HashMap<String, SRangeAI.ChannelRangeSetting>();
    Map<String, SRangeAICurrent.ChannelRangeSetting> aicRangeMap =
            new HashMap<String, SRangeAICurrent.ChannelRangeSetting>();

    @Override
    Fragment getContentFragment() {
        fragment = new AiAlarmListFragment();
        return fragment;
    }

    @Override
    protected void buildPage() {
        // The reply returns through onResponse, where onSettingResponse hides the loading message
        // and sets the Running state.
        setPageState(PageStatus.ReceivingSetting);
        showLoading(getString(R.string.loading_msg_receiving_config), getString(R.string.loading_msg_please_weait));
        postRequest(createSettingReceiveRequest());
    }

    private Request createSettingReceiveRequest() {
        // One object shared by the runnable, which fills it, and getResponse, which hands that
        // same object back.
        final SettingResponse resp = new SettingResponse();

        return new Request() {

            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {

                    @Override
                    public void run() throws Exception {

                        // Each command is prepared, queried and read in sequence; an exception in
                        // any of the first three leaves run without filling the later fields.
                        SRangeAI srangeai = new SRangeAI();
                        setupCommandProcessor(srangeai);
                        srangeai.process("SRangeAI?");
                        resp.aivSettings = srangeai.getSettings();

                        SRangeAICurrent srangeaicur = new SRangeAICurrent();
                        setupCommandProcessor(srangeaicur);
                        srangeaicur.process("SRangeAICurrent?");
                        resp.aicSettings = srangeaicur.getSettings();

                        SAlarm salarm = new SAlarm();
                        setupCommandProcessor(salarm);
                        salarm.process("SAlarmio?");
                        resp.alarmSettings = salarm.getAlarmSettings();

                        STemp stemp = new STemp();
                        setupCommandProcessor(stemp);
                        // A failed temperature query is ignored so the alarm list still loads.
                        try {
                            stemp.process("STemp?");
                        } catch (Exception ex) {
                            ;
                        }
                        // Celsius is assumed when the reply is an error; otherwise it is true only
                        // for unit C.
                        resp.celsius = stemp.hasErrorResp() ? true : stemp.setting.tempUnit == STemp.TemperatureUnit.C;
                    }
                };
            }

            @Override
            public Response getResponse() {
                return resp;
            }
        };
    }

    public void onResponse(Response resp) {
        if(resp instanceof SettingResponse) {
            onSettingResponse((SettingResponse)resp);
        } else {
            super.onResponse(resp);
        }
    }

    private void onSettingResponse(SettingResponse resp) {
        settingResponse = resp;
        // The unit and the range maps must be set before createAlarmSettingData, because getDecPos
        // and getUnit read both when formatting each threshold.
        setCelsius(resp.celsius);
        setupRangeInfo();
        createAlarmSettingData(resp);
        hideLoading();
        setPageState(PageStatus.Running);
    }

    private void setupRangeInfo() {
        for(SRangeAI.ChannelRangeSetting s : settingResponse.aivSettings) {
            aivRangeMap.put(s.chId, s);
        }
        for(SRangeAICurrent.ChannelRangeSetting s : settingResponse.aicSettings) {
            aicRangeMap.put(s.chId, s);
        }

    }

    private void createAlarmSettingData(SettingResponse resp) {

        List<AiAlarmSettingData> aiAlarmSettingDatas = new ArrayList<AiAlarmSettingData>();
        // The set merges ids that appear in both lists and sorts them in string order, not numeric
        // order.
        TreeSet<String> chset = new TreeSet<String>();
        for(SRangeAI.ChannelRangeSetting s : resp.aivSettings) {
            chset.add(s.chId);
        }
        for(SRangeAICurrent.ChannelRangeSetting s : resp.aicSettings) {
            chset.add(s.chId);
        }
        List<String> chIds = new ArrayList<String>(chset);

        // Groups alarms into four slots per channel at index alarmNo minus 1, so alarmNo must lie
        // in 1 to 4; a repeated number keeps the last setting. getAiAlarmSettingData reads every
        // slot, so each listed channel needs all four levels.
        Map<String, SAlarm.Setting[]> map = new HashMap<String, SAlarm.Setting[]>();
        for(SAlarm.Setting s : resp.alarmSettings) {
            if(!map.containsKey(s.chId)) {
                map.put(s.chId, new SAlarm.Setting[4]);
            }
            map.get(s.chId)[s.alarmNo - 1] = s;
        }

        fragment.clearList();
        // Only channels with both a range setting and alarm settings get a row.
        for(String chId : chIds) {
            if(map.containsKey(chId)) {
                fragment.addData(getAiAlarmSettingData(chId, map.get(chId)));
            }
        }
        fragment.commit();
        // The message appears only when no range settings came back; channels without alarms just
        // leave the list empty.
        if(chIds.isEmpty()) {
            showReplaceContentMessage(getString(R.string.ch_list_no_channels_found));
        }
    }

    @Override
    public void onListItemClicked(Object info) {
        if(info instanceof AiAlarmSettingData) {
            AiAlarmSettingData data = (AiAlarmSettingData) info;
            Intent intent = new Intent(this, AiAlarmConfigActivity.class);
            intent.putExtra("chName", data.chId);
            startActivity(intent);
            setConfigActivityStarted(true);
        }
    }

    /**
     * Builds the display strings for the four levels of one channel. Each level is on unless its
     * type is OFF, the type label comes from AlarmTypeDef, and the threshold is formatted either
     * from its exponent string or as a fixed-point value, with the channel's unit appended after a
     * space when it has one.
     */
    AiAlarmSettingData getAiAlarmSettingData(String chId, SAlarm.Setting[] alarms) {
        AiAlarmSettingData data = new AiAlarmSettingData();
        data.chId = chId;
        for(int i = 0; i < 4; i++) {
            AiAlarmLevelSettingData ld = new AiAlarmLevelSettingData();
            data.levelData[i] = ld;
            SAlarm.Setting s = alarms[i];
            ld.use = s.type != SAlarm.AlarmType.OFF;
            ld.useStr = getText(ld.use ? R.string.ai_alarm_use_on : R.string.ai_alarm_use_off).toString();
            // The alarm type must be one listed in AlarmTypeDef, since getElemFromCommandType
            // returns null otherwise.
            ld.type = getText(AlarmTypeDef.getElemFromCommandType(s.type).strId).toString();
            String appendUnit = "";
            String unit = getUnit(chId);
            if(!unit.isEmpty()) {
                appendUnit = " " + unit;
            }
            if(s.isExpStyle()) {
                int decpos = getDecPos(chId);
                // The mantissa uses the channel's decimal places and the exponent is given 3
                // digits.
                ld.value = getNormalizedExpValueString(s.expValueStr, decpos, 3) + appendUnit;
            } else {
                // The alarm's chId equals the row's chId because the alarms were grouped by it.
                ld.value = formatValueString(s.chId, s.value) + appendUnit;
            }
        }
        return data;
    }

    /**
     * These helpers pass their arguments straight to ValueFormatUtil.
     */
    protected String getNormalizedExpValueString(String input, int manDecPos, int expDecPos) {
        return ValueFormatUtil.getNormalizedExpValueString(input, manDecPos, expDecPos);
    }

    protected String formatSignedExpString(int exp, int numDigit) {
        return ValueFormatUtil.formatSignedExpString(exp, numDigit);
    }

    protected String formatExpValueString(int man, int manDecPos, int exp, int expNumDigits) {
        return ValueFormatUtil.formatExpValueString(man, manDecPos, exp, expNumDigits);
    }

    protected String formatValueString(int value, int decpos) {
        return ValueFormatUtil.formatValueString(value, decpos);
    }

    /**
     * Channels whose math type is SCALE, SQRT or one of the LOGT types (SQRT or SCALE for
     * SRangeAICurrent) use their own decimal point; all others take it from RangeConstants by
     * input type, range and temperature unit. The id must be in one of the two maps.
     */
    int getDecPos(String chId) {
        int decpos;
        if(aivRangeMap.containsKey(chId)) {
            SRangeAI.ChannelRangeSetting s = aivRangeMap.get(chId);
            if(EnumSet.of(SRangeAI.MathType.SCALE,
                    SRangeAI.MathType.SQRT,
                    SRangeAI.MathType.LOGT1,
                    SRangeAI.MathType.LOGT2,
                    SRangeAI.MathType.LOGT3).contains(s.mathType)) {

                decpos = s.decPoint;
            } else {
                RangeConstants.RangeInfo info = RangeConstants.getInfoFromRange(s.inputType.getName(), s.range, isCelsius());
                decpos = info.getDecPoint();
            }
        } else {
            SRangeAICurrent.ChannelRangeSetting s = aicRangeMap.get(chId);
            if(s.mathType != SRangeAICurrent.MathType.SCALE
                    && s.mathType != SRangeAICurrent.MathType.SQRT) {
                RangeConstants.RangeInfo info = RangeConstants.getInfoFromRange(s.inputType.getName(), s.rangeType.getName(), isCelsius());
                decpos = info.getDecPoint();
            } else {
                decpos = s.decPoint;
            }
        }
        return decpos;
    }

    /**
     * OFF and DELTA channels take the unit from RangeConstants; any other math type uses the
     * channel's own unit, and a null unit becomes an empty string.
     */
    String getUnit(String chId) {
        String unit;
        if(aivRangeMap.containsKey(chId)) {
            SRangeAI.ChannelRangeSetting s = aivRangeMap.get(chId);
            if(s.mathType == SRangeAI.MathType.OFF || s.mathType == SRangeAI.MathType.DELTA) {
                RangeConstants.RangeInfo info = RangeConstants.getInfoFromRange(s.inputType.getName(), s.range, isCelsius());
                unit = info.getUnit();
            } else {
                unit = s.unit;
            }
        } else {
            SRangeAICurrent.ChannelRangeSetting s = aicRangeMap.get(chId);
            if(s.mathType == SRangeAICurrent.MathType.OFF ||
                    s.mathType == SRangeAICurrent.MathType.DELTA) {
                RangeConstants.RangeInfo info = RangeConstants.getInfoFromRange(s.inputType.getName(), s.rangeType.getName(), isCelsius());
                unit = info.getUnit();
            } else {
                unit = s.unit;
            }
        }
        if(unit == null) {
            unit = "";
        }
        return unit;
    }

    String formatValueString(String chId, int value) {
        int decpos = getDecPos(chId);
        return ValueFormatUtil.formatValueString(value, decpos);
    }

    /**
     * Pairs each alarm type the SAlarm command reports with its short display label.
     */
    enum AlarmTypeDef {
        ALARM_TYPE_DH(SAlarm.AlarmType.DH, R.string.alm_type_short_dh),
        ALARM_TYPE_DL(SAlarm.AlarmType.DL, R.string.alm_type_short_dl),
        ALARM_TYPE_H(SAlarm.AlarmType.H, R.string.alm_type_short_h),
        ALARM_TYPE_L(SAlarm.AlarmType.L, R.string.alm_type_short_l),
        ALARM_TYPE_OFF(SAlarm.AlarmType.OFF, R.string.alm_type_short_off),
        ALARM_TYPE_RH(SAlarm.AlarmType.RH, R.string.alm_type_short_rh),
        ALARM_TYPE_RL(SAlarm.AlarmType.RL, R.string.alm_type_short_rl),
        ALARM_TYPE_TH(SAlarm.AlarmType.TH, R.string.alm_type_short_th),
        ALARM_TYPE_TL(SAlarm.AlarmType.TL, R.string.alm_type_short_tl);

        SAlarm.AlarmType commandType;
        int strId;
        AlarmTypeDef(SAlarm.AlarmType ctype, int strId) {
            this.commandType = ctype;
            this.strId = strId;
        }

        public static AlarmTypeDef getElemFromCommandType(SAlarm.AlarmType ctype) {
            // Linear search over the nine constants; returns null when none matches.
            for(AlarmTypeDef def : AlarmTypeDef.values()) {
                if(def.commandType == ctype)
                    return def;
            }
            return null;
        }
    };

    /**
     * Filled by the request's runnable and then delivered to onResponse.
     */
    static class SettingResponse implements Response {
        public List<SRangeAI.ChannelRangeSetting> aivSettings;
        public List<SRangeAICurrent.ChannelRangeSetting> aicSettings;
        public List<SAlarm.Setting> alarmSettings;
        public boolean celsius;
    }

    /**
     * clearList and addData change only the backing list; the rows on screen change when commit
     * sets a new adapter, which needs the fragment attached to its activity.
     */
    public static class AiAlarmListFragment extends AbstractListFragment {

        List<AiAlarmSettingData> list = new ArrayList<AiAlarmSettingData>();

        public void clearList() {
            list.clear();
        }

        public void addData(AiAlarmSettingData data) {
            list.add(data);
        }

        public void commit() {
            setListAdapter(new AiAlarmAdaptor(getActivity(), list));
        }
    }

    public static class AiAlarmAdaptor extends ArrayAdapter<AiAlarmSettingData> {

        private LayoutInflater inflater;

        public AiAlarmAdaptor(Context context, List<AiAlarmSettingData> dataList) {
            // The layout id passed is 0 because getView inflates its own row layout.
            super(context, 0, dataList);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AiAlarmViewHolder holder;

            // A new row is inflated once and its text views cached in a holder stored as the tag;
            // recycled rows reuse that holder.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.list_row_ai_alarm, parent, false);
                holder = new AiAlarmViewHolder();
                holder.chname = (TextView)convertView.findViewById(R.id.chName);

                Integer[] levelIds = new Integer[] {R.id.level1, R.id.level2, R.id.level3, R.id.level4};
                Integer[] useIds = new Integer[] {R.id.use1, R.id.use2, R.id.use3, R.id.use4};
                Integer[] typeIds = new Integer[] {R.id.type1, R.id.type2, R.id.type3, R.id.type4};
                Integer[] valueIds = new Integer[] {R.id.value1, R.id.value2, R.id.value3, R.id.value4};
                for(int i = 0; i < 4; i++) {
                    holder.levels[i] = (TextView)convertView.findViewById(levelIds[i]);
                    holder.uses[i] = (TextView)convertView.findViewById(useIds[i]);
                    holder.types[i] = (TextView)convertView.findViewById(typeIds[i]);
                    holder.values[i] = (TextView)convertView.findViewById(valueIds[i]);
                }
                convertView.setTag(holder);
            } else {
                holder = (AiAlarmViewHolder)convertView.getTag();
            }
            AiAlarmSettingData data = getItem(position);
            holder.chname.setText(data.chId);
            for(int i = 0; i < 4; i++) {
                AiAlarmLevelSettingData ld = data.levelData[i];
                holder.levels[i].setText(alarmLevelStrIds[i]);
                holder.uses[i].setText(ld.useStr);
                // Levels that are off get null type and value so a recycled row shows no leftover
                // text.
                holder.types[i].setText(ld.use ? ld.type : null);
                holder.values[i].setText(ld.use ? ld.value : null);
            }
            return convertView;
        }

    }

}
