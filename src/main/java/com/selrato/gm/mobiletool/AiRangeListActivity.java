/*
 * Shows a list of analog input channels with each channel's input type, range, span and math
 * setting, read from the device. buildPage shows a loading message and posts a request whose
 * runnable queries the voltage ranges, the current ranges and the temperature unit into one
 * SettingResponse. onResponse routes that result to onSettingResponse. There
 * AiChSettingDataComposer merges both channel lists into numerically sorted display rows, and the
 * fragment binds them through AiRangeAdapter. Tapping a row opens the configuration screen for
 * that channel name.
 */
package com.selrato.gm.mobiletool;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.RangeConstants;
import com.selrato.gstar.command.SRangeAI;
import com.selrato.gstar.command.SRangeAICurrent;
import com.selrato.gstar.command.STemp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AiRangeListActivity extends AbstractListActivity {

    /**
     * Set when getContentFragment builds the fragment; onSettingResponse writes rows into it, so
     * that call must have happened before a settings response arrives.
     */
    AiRangeListFragment fragment;

    @Override
    Fragment getContentFragment() {
        return fragment = new AiRangeListFragment();
    }

    /**
     * Builds a request whose runnable sends three device queries in order and fills one
     * SettingResponse; getResponse returns that same object the runnable fills.
     */
    protected Request createSettingReceiveRequest() {
        final SettingResponse resp = new SettingResponse();
        return new Request() {
            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {
                    @Override
                    public void run() throws Exception{
                        // Each command object gets the shared command processor before its query
                        // is sent; an exception from either range query leaves run() and ends the
                        // load.
                        SRangeAI srangeai = new SRangeAI();
                        setupCommandProcessor(srangeai);
                        srangeai.process("SRangeAI?");
                        resp.aivSettings = srangeai.getSettings();

                        SRangeAICurrent srangeaicur = new SRangeAICurrent();
                        setupCommandProcessor(srangeaicur);
                        srangeaicur.process("SRangeAICurrent?");
                        resp.aicSettings = srangeaicur.getSettings();

                        STemp stemp = new STemp();
                        setupCommandProcessor(stemp);
                        // Unlike the two range queries, a failing temperature query does not stop
                        // the load.
                        try {
                            stemp.process("STemp?");
                        }catch(Exception e){
                            // スルー
                        }
                        // Celsius is chosen when the device answered with an error response;
                        // otherwise it follows the reported unit, so only a reported unit other
                        // than C turns Celsius off.
                        resp.celsius = stemp.hasErrorResp() || stemp.setting.tempUnit == STemp.TemperatureUnit.C;

                    }
                };
            }

            @Override
            public Response getResponse() {
                return resp;
            }
        };
    }

    /**
     * Result carrier filled by the worker runnable and routed back through onResponse; the two
     * lists hold voltage-type and current-type channels respectively.
     */
    static class SettingResponse implements Response {
        public boolean celsius;
        public List<SRangeAI.ChannelRangeSetting> aivSettings;
        public List<SRangeAICurrent.ChannelRangeSetting> aicSettings;
    }

    protected void onSettingResponse(SettingResponse resp) {
        // The unit is stored on the activity first because the composer reads it back through
        // isCelsius() to look up span units.
        setCelsius(resp.celsius);

        AiChSettingDataComposer composer = new AiChSettingDataComposer();
        composer.setCelsius(isCelsius());
        composer.setStringLooker(new StringLooker() {
            @Override
            public String get(int id) {
                return getResources().getString(id);
            }
        });
        composer.setup(resp.aivSettings, resp.aicSettings);
        // Clearing first keeps a reload from appending a second copy of every channel;
        // commitSettingData then binds the rebuilt list with a new adapter.
        fragment.clearList();
        for(AiChRangeSettingData data : composer.getDataList()){
            fragment.addSettingData(data);
        }
        fragment.commitSettingData();

        // An empty result covers both a device with no channels and a null list from either query,
        // since createDataList then returns without adding rows.
        if (composer.getDataList().isEmpty()) {
            showReplaceContentMessage(getString(R.string.ch_list_no_channels_found));
        }
        // Loading is hidden and the page moves to Running only after the rows are bound.
        hideLoading();
        setPageState(PageStatus.Running);
    }

    @Override
    public void onListItemClicked(Object info) {
        // Only channel rows start configuration, and the channel name is the only extra passed to
        // the config screen.
        if (info instanceof AiChRangeSettingData) {
            AiChRangeSettingData data = (AiChRangeSettingData) info;
            Intent intent = new Intent(this, AiRangeConfigActivity.class);
            intent.putExtra("chName", data.name);
            startActivity(intent);
            setConfigActivityStarted(true);
        }
    }

    @Override
    public void onResponse(Response resp){
        // Only the settings result is handled here; every other response type goes to the base
        // class.
        if(resp instanceof SettingResponse){
            onSettingResponse((SettingResponse)resp);
        }else {
            super.onResponse(resp);
        }
    }

    @Override
    int getContentViewId() {
        return R.layout.activity_app_common;
    }

    @Override
    protected void buildPage() {
        // The page state and loading message are set before the request is posted;
        // onSettingResponse later hides the message and switches the state to Running.
        setPageState(PageStatus.ReceivingSetting);
        showLoading(getString(R.string.loading_msg_receiving_config), getString(R.string.loading_msg_please_weait));
        postRequest(createSettingReceiveRequest());
    }

    /**
     * Adapter for the range list; child views are looked up once per inflated row and kept in a
     * holder in the row's tag, so recycled rows skip findViewById.
     */
    public static class AiRangeAdapter extends ArrayAdapter<AiChRangeSettingData>{

        private LayoutInflater inflater;

        public AiRangeAdapter(Context context, List<AiChRangeSettingData> settings) {
            super(context, 0, settings);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AiChViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_row_ai_range, parent, false);
                holder = new AiChViewHolder();
                holder.chName = (TextView) convertView.findViewById(R.id.chName);
                holder.range = (TextView) convertView.findViewById(R.id.range);
                holder.input = (TextView) convertView.findViewById(R.id.inputType);
                holder.span = (TextView) convertView.findViewById(R.id.span);
                holder.math = (TextView) convertView.findViewById(R.id.math);
                convertView.setTag(holder);
            } else {
                holder = (AiChViewHolder) convertView.getTag();
            }
            AiChRangeSettingData data = getItem(position);
            holder.chName.setText(data.name);
            holder.input.setText(data.input);
            holder.range.setText(data.range);
            holder.span.setText(data.span);
            holder.math.setText(data.math);
            return convertView;
        }
    }

    public static class AiRangeListFragment extends AbstractListFragment{

        /**
         * Rows collected by addSettingData; nothing is shown until commitSettingData wraps this
         * list in a new adapter.
         */
        List<AiChRangeSettingData> list = new ArrayList<>();

        @Override
        public void onActivityCreated(Bundle savedInstanceState){
            super.onActivityCreated(savedInstanceState);
        }

        public void clearList(){
            list.clear();
        }

        public void addSettingData(AiChRangeSettingData data){
            list.add(data);
        }

        public void commitSettingData(){
            AiRangeAdapter adapter = new AiRangeAdapter(getActivity(), list);
            setListAdapter(adapter);
        }
    }

    /**
     * Lets the composer resolve string resource IDs without holding a Context; the activity
     * supplies one backed by its Resources.
     */
    static interface StringLooker{
        public String get(int id);
    }

    /**
     * Turns the two raw channel lists into display rows; setup stores both lists and builds the
     * rows at once, so setCelsius and setStringLooker must be called before setup.
     */
    static class AiChSettingDataComposer{
        StringLooker stringLooker ;
        List<AiChRangeSettingData> list = new ArrayList<>();
        /**
         * Celsius is assumed when setCelsius is never called.
         */
        boolean celsius = true;
        public List<SRangeAI.ChannelRangeSetting> aivSettings;
        public List<SRangeAICurrent.ChannelRangeSetting> aicSettings;

        public void setStringLooker(StringLooker stringLooker){
            this.stringLooker = stringLooker;
        }

        protected String getStr(int id){
            return stringLooker.get(id);
        }

        protected String formatValueString(int man, int decpos){
            return ValueFormatUtil.formatValueString(man, decpos);
        }

        protected void createDataList(){

            // If either list is missing, no rows are built, rather than showing only one kind of
            // channel.
            if(aivSettings == null || aicSettings == null){
                return;
            }

            Map<String, SRangeAI.ChannelRangeSetting> raivMap = new HashMap<>();
            Map<String, SRangeAICurrent.ChannelRangeSetting> raicMap = new HashMap<>();

            List<String> chNames = new ArrayList<>();

            // chNames collects IDs from both lists, so an ID present in both lists is listed
            // twice.
            for(SRangeAI.ChannelRangeSetting aivs : aivSettings){
                chNames.add(aivs.chId);
                raivMap.put(aivs.chId, aivs);
            }

            for(SRangeAICurrent.ChannelRangeSetting aics : aicSettings){
                chNames.add(aics.chId);
                raicMap.put(aics.chId, aics);
            }

            // IDs are compared as integers, so for example "2" sorts before "10"; a non-numeric ID
            // makes Integer.valueOf throw NumberFormatException.
            Collections.sort(chNames, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
                }
            });

            // setting for each channel

            for(String chId : chNames){
                // The voltage setting is used whenever the ID is in the voltage map; otherwise the
                // ID came from the current list, so raicMap holds it.
                boolean isVolt = raivMap.containsKey(chId);
                list.add( isVolt ? createDataFromAIVoltSetting(raivMap.get(chId)) : createDataFromAICurSetting(raicMap.get(chId)));
            }
        }

        /**
         * Rows for skipped channels carry only name and input type, leaving range, span and math
         * null.
         */
        protected AiChRangeSettingData createDataFromAIVoltSetting(SRangeAI.ChannelRangeSetting setting){

            AiChRangeSettingData data = new AiChRangeSettingData();

            data.name = setting.chId;

            AiRangeConfigActivity.InputTypeInfo typeinfo = AiRangeConfigActivity.InputTypeInfo.getInfoFromCommandType(setting.inputType);
            data.input = getStr(typeinfo.getStrId());

            if(setting.inputType != SRangeAI.InputType.SKIP){

                // ohm check and modify
                String range = setting.range;
                if(range != null){
                    // Only a trailing "ohm" preceded by digits is replaced, e.g. "100ohm" becomes
                    // "100Ω"; other range names pass through unchanged.
                    Matcher m = Pattern.compile("\\d+ohm$").matcher(range);
                    if(m.find()){
                        range = range.replaceAll("ohm$", "Ω");
                    }
                }

                data.range = range;

                // The lookup uses the raw range name, not the Ω display text, together with the
                // temperature unit, to get the decimal position applied to both span bounds and
                // the unit appended after them.
                RangeConstants.RangeInfo info = RangeConstants.getInfoFromRange(setting.inputType.getName(), setting.range, isCelsius());
                data.span = formatValueString(setting.spanLower, info.getDecPoint())+
                        "/"+ formatValueString(setting.spanUpper, info.getDecPoint()) + info.getUnit();

                data.math = getStr(AiRangeConfigActivity.MathInfo.getElem(setting.mathType.getName(), true).getEntryStrId());
                // OFF still resolves a label above, but the row shows an empty string.
                if(setting.mathType == SRangeAI.MathType.OFF){
                    data.math = "";
                }

            }

            return data;
        }

        /**
         * Unlike voltage rows, a skipped current channel still gets its math text; only range and
         * span stay null.
         */
        protected AiChRangeSettingData createDataFromAICurSetting(SRangeAICurrent.ChannelRangeSetting setting){


            AiChRangeSettingData data = new AiChRangeSettingData();

            data.name = setting.chId;

            AiRangeConfigActivity.InputTypeInfo info = AiRangeConfigActivity.InputTypeInfo.getInfoFromCommandType(setting.inputType);
            data.input = getStr(info.getStrId());

            if(setting.inputType != SRangeAICurrent.InputType.SKIP){

                data.range = setting.rangeType.getName();
                data.range = setting.rangeType.getName();
                int upper = setting.spanUpper;
                int lower = setting.spanLower;
                // Current spans always use three decimal positions and a fixed mA unit, whatever
                // the range or temperature setting.
                data.span = String.format("%s/%s%s", formatValueString(lower, 3), formatValueString(upper, 3), "mA");
            }

            data.math = getStr(AiRangeConfigActivity.MathInfo.getElem(setting.mathType.getName(), true).getEntryStrId());
            if(setting.mathType == SRangeAICurrent.MathType.OFF){
                data.math = "";
            }

            return data;
        }

        /**
         * The row list is not cleared here, so a second setup on the same composer adds rows after
         * the first set; the activity creates a new composer for each response.
         */
        public void setup(List<SRangeAI.ChannelRangeSetting> aivSettings, List<SRangeAICurrent.ChannelRangeSetting> aicSettings){
            this. aivSettings = aivSettings;
            this.aicSettings = aicSettings;
            createDataList();
        }
        public List<AiChRangeSettingData> getDataList(){
            return list;
        }

        public void setCelsius(boolean celsius){
            this.celsius = celsius;
        }

        private boolean isCelsius(){
            return celsius;
        }
    }
}
