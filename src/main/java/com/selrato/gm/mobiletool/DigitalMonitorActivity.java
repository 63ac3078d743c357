/*
 * Android activity that shows live digital readings for one display group of channels at a time,
 * as a grid of cells. buildPage posts a setting request. Its SettingResponse stores the channel
 * and group maps and starts a one-second periodic scan. It also fills the action-bar list with
 * real display groups and virtual channel-range groups. The selected entry decides the FIFO
 * command each scan sends. Each ScanResponse replaces latestDataScan and refreshes every
 * DigitalCell, whose Channel callbacks read that map and chmap on demand. settingLock serializes
 * applying settings, applying scans and looking up the scan command.
 */
package com.selrato.gm.mobiletool;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.TextView;

import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.FIsMlt;
import com.selrato.gstar.command.FifoDataBlockParser;
import com.selrato.gstar.command.FifoDataScan;
import com.selrato.gstar.command.SMltGroup;
import com.selrato.gstar.monitor.Data;
import com.selrato.gstar.monitor.GraphConstants;
import com.selrato.gstar.monitor.GstarExquipment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigitalMonitorActivity extends AbstractMonitorActivity {
    /**
     * The final DIGITAL_DEBUG_LOADING_TIME is assigned here because its declaration has no
     * initializer; 120*1000 gives 120000 ms, which getLoadingTimeoutMillis returns only while
     * debugging.
     */
    public DigitalMonitorActivity() {
        DIGITAL_DEBUG_LOADING_TIME = 120*1000; // two minutes for debugging
    }

    /**
     * Flipped by each non-null scan response. getAlarmDrawInfos reads it to alternate colors of
     * held alarms, so they blink at the scan rate.
     */
    boolean darkBlink = true;
    public boolean isDarkBlink() {
        return darkBlink;
    }

    protected void toggleBlink() {
        darkBlink=!darkBlink;
    }

    /**
     * Period of the "data-update" task; each tick posts one scan request.
     */
    protected static final int DATA_COLLECT_INTERVAL_MS = 1000;
    /**
     * Returned by getPollingIntervalMillis only for the make and model it checks.
     */
    protected static final int POLLING_INTERVAL_MS_NEXUS5 = 300;

    /**
     * Replaced in buildPage. Used by the setting request to read configuration maps and by scan
     * handling to convert FIFO data.
     */
    GstarExquipment equipment;
    public GstarExquipment getEquipment() {
        return equipment;
    }
    
    /**
     * The three maps are overwritten from each SettingResponse. Only one of dispgroupmap and
     * mbdispgroupmap is filled per response, chosen by usingMltBatch; the other ends up null.
     */
    GstarExquipment.DispGroupSettingTreeMap dispgroupmap;
    GstarExquipment.MbDispGroupSettingTreeMap mbdispgroupmap;
    GstarExquipment.ChannelConfigMap chmap;
    
    /**
     * Channel id to latest sample. It is null until the first scan converts, and each scan
     * replaces the whole map rather than merging into it.
     */
    Map<String, Data> latestDataScan;

    /**
     * Held while settings are applied, while scans are applied, during buildPage and in
     * getScanCommand, so a scan never sees a half-replaced dispTargetManager.
     */
    private final Object settingLock = new Object();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.digital, menu);
        return true;
    }
    
    @Override
    int getContentViewId() {
        return R.layout.activity_app_common;
    }

    @Override
    Fragment getContentFragment() {
        return new PlaceholderFragment();
    }

    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_digital, container, false);
        }
    }
    
	/**
	 * Starts with an empty DispTargetManager, so getScanCommand returns null until the new
	 * settings arrive and groups exist again.
	 */
	@Override
	protected void buildPage() {
        showLoading(getString(R.string.loading_msg_receiving_config), getString(R.string.loading_msg_please_weait));

        synchronized(settingLock) {
        	dispTargetManager = new DispTargetManager();
            setPageState(PageStatus.ReceivingSetting);

            equipment = createEquipment();

            postRequest(createSettingRequest());
        }
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.action_ch_tag) {
            showChTagSelectDialog();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The three string ids are in ChTagType ordinal order, so the clicked index `which` is stored
     * directly as the ordinal, and getChTagType preselects the current choice.
     */
    private void showChTagSelectDialog() {
        final int[] chTagFormatItems = new int[] {
                R.string.monitor_ch_name_format_chname,
                R.string.monitor_ch_name_format_tagno,
                R.string.monitor_ch_name_format_tag,
        };

        List<String> strlist = new ArrayList<String>();
        for (int i: chTagFormatItems) {
            strlist.add(getString(i));
        }
        CharSequence[] cs = strlist.toArray(new CharSequence[strlist.size()]);
        new AlertDialog.Builder(this)
            .setTitle(R.string.monitor_ch_tag_format)
            .setSingleChoiceItems(cs, this.getChTagType(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setChTagType(which);
                    // Refreshes existing cells so their names switch to the new format without
                    // rebuilding the grid.
                    updateChannelGrid();
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    private final int DIGITAL_DEBUG_LOADING_TIME;
    
    @Override
    protected int getLoadingTimeoutMillis() {
        return isDebugging() ? DIGITAL_DEBUG_LOADING_TIME : super.getLoadingTimeoutMillis();
    }

	/**
	 * Ordinals are stored in preferences and match the dialog's item order, so reordering
	 * constants changes what saved values mean.
	 */
	protected enum ChTagType {
        CHNAME,
        TAGNO,
        TAG,
    };

	static final String chTagFormatPrefKey = "CH_TAG_FORMAT";
    /**
     * Defaults to CHNAME's ordinal, 0, when nothing has been saved.
     */
    protected final int getChTagType() {
        return getPreferences().getInt(chTagFormatPrefKey, ChTagType.CHNAME.ordinal());
    }

    protected final void setChTagType(int chTagType) {
        getPreferences().edit().putInt(chTagFormatPrefKey, chTagType).commit();
    }

    static final String lastSelectedDispGroupNameKey = "LAST_DISP_GROUP_NAME";
    /**
     * Holds a group label, not an index, so it can be matched again after the group list is
     * rebuilt in a different order; null when never saved.
     */
    protected final String getLastDispGroupName() {
        return getPreferences().getString(lastSelectedDispGroupNameKey, null);
    }

    protected final void setLastDispGroupName(String dispGroupName) {
        getPreferences().edit().putString(lastSelectedDispGroupNameKey, dispGroupName).commit();
    }

    @Override
    protected void onSettingKeyChanged() {
        unregisterPeriodicTask("data-update");
        dispgroupLabelBeforePageRebuild = lastDispgroupLabel;
        showToastLong(R.string.reloading_on_unit_setting_changed);
        buildPage();
    }

    protected void startDataCollectionTask() {
        // The name "data-update" is the key used by onSettingKeyChanged and onNiDispgroupFound to
        // unregister this task.
        registerPeriodicTask("data-update", DATA_COLLECT_INTERVAL_MS, new Runnable() {
            @Override
            public void run() {
                postRequest(createScanRequest());
            }
        });
    }

    /**
     * Kept so the previous build's listener can be removed before a new one is added.
     */
    ViewTreeObserver.OnGlobalLayoutListener gridLayoutListener;

    /**
     * Replaces every cell with one DigitalCell per channel id, in list order.
     */
    protected void createChannelGrid(List<String> chIds) {
        GridLayout root = (GridLayout)findViewById(R.id.monitor_view_root);
                
        if (root != null) {
            root.removeAllViews();

            for (String chid: chIds) {
                root.addView(createDigitalCell(chid));
            }

            // The relayout is not done inside the layout pass. A no-op request is posted instead,
            // and its UpdateGridLayoutNotifyResponse calls updateGridLayout() once it comes back.
            // The grid keeps one such listener, the one of its latest build.
            root.getViewTreeObserver().removeGlobalOnLayoutListener(gridLayoutListener);
            root.getViewTreeObserver().addOnGlobalLayoutListener(gridLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    postRequest(createUpdateGridLayoutRequest());
                }
            });

            // Lays out the new cells now, without waiting for the first global-layout callback.
            updateGridLayout();
        }
    }

    protected void restoreCells() {
    	GridLayout root = (GridLayout)findViewById(R.id.monitor_view_root);
    	if (root != null) {
    		for (View child : childs) {
        		root.addView(child);
        	}
    	}
    }

    protected void updateGridLayout() {
    	updateGridLayout(false);
    }
    
    List<View> childs = new ArrayList<View>();
    /**
     * Both start at -1, which no real size matches, so the first call always lays out.
     */
    int lastHeight = -1;
    int lastWidth = -1;

    
    /**
     * Relayout runs only when the parent's size changed or force is set. This ends the loop in
     * which each layout pass posts a request that calls back here. After one relayout the size is
     * unchanged, so later callbacks do nothing.
     */
    protected void updateGridLayout(boolean force) {
        GridLayout root = (GridLayout)findViewById(R.id.monitor_view_root);

        if (root != null) {
            View rootparent = (View)root.getParent();
            int curWidth = rootparent.getWidth();
            int curHeight = rootparent.getHeight();

            if (force || curWidth != lastWidth || curHeight != lastHeight) {
                int numChildren = root.getChildCount();
                
                // Row and column counts come from getIdealLayout for numChildren cells in the
                // parent's current height and width.
                LayoutRowColInfo info = getIdealLayout(0.66, numChildren, curHeight, curWidth, false);
                int row = info.numRow;
                int col = info.numCol;
                
                // Counts are widened to numChildren first so that no child's old or new index
                // exceeds them while cells are reassigned. GridLayout rejects counts smaller than
                // a child's index. The real counts are set after the loop.
                root.setRowCount(numChildren);
                root.setColumnCount(numChildren);                
                
                // Each cell gets an equal share; for a 1080x1500 parent with 4 rows and 2 columns,
                // cells are 540x375.
                int width = curWidth/col;
                int height = curHeight/row;
                
                // The size is recorded before the height check, so a call that skips children
                // because height is 0 still updates it.
                lastWidth = curWidth;
                lastHeight = curHeight;

                // Height 0 means the parent has not been measured yet (or rows exceed pixels), so
                // cells are left alone.
                if (height != 0) {
                    for (int i = 0; i < root.getChildCount(); i++) {
                        View child = root.getChildAt(i);

                        // Cells fill column by column: with 3 rows, index 4 goes to column 4/3 =
                        // 1, row 4%3 = 1.
                        int cx = i/row;
                        int cy = i%row;

                        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(cy), GridLayout.spec(cx));
                        lp.width = width;
                        lp.height = height;
                        child.setLayoutParams(lp);
                        root.updateViewLayout(child, lp);
                    }
                    
                    root.setRowCount(row);
                    root.setColumnCount(col);
                }
            }
        }
    }

    /**
     * The Channel reads chmap and latestDataScan at call time, so updateChannelData shows new data
     * and settings without recreating the cell.
     */
    protected DigitalCell createDigitalCell(final String chId) {
        DigitalCell cell = new DigitalCell(this);
        cell.setChannel(new DigitalCell.Channel() {
            protected GstarExquipment.ChannelSetting getChSetting() {
                return chmap.get(chId);
            }
            
            // NAN is shown the same as POVER. SKIP shows an empty string, and any status not
            // listed shows asterisks.
            public String getStatusString(GraphConstants.DataStatus status) {
                String s;
                
                switch (status) {
                default:
                    s="*******";
                    break;
                    
                case NAN:
                case POVER:
                    s="+Over";
                    break;
                    
                case MOVER:
                    s="-Over";
                    break;
                    
                case MBOUT:
                case PBOUT:
                    s="Burnout";
                    break;

                case SKIP:
                    s="";
                    break;
                }
                
                return s;
            }
        
            public String getDecimalString(double value, int precision) {
                // Builds a format such as "%.2f" for precision 2. The second String.format has no
                // Locale, so the value itself uses the default locale's decimal separator.
                String formatStr = String.format(Locale.US,"%%.%df", precision);
                return String.format(formatStr, value);
            }
            
            public String getExpString(double value, int precision) {
                // The exponent comes from floor(log10); for 12345 with precision 2, exp is 4, man
                // is 1.2345 and the text is "1.23E4".
                int exp = (int)Math.floor(Math.log10(value));
                double man = value/Math.pow(10.,exp);
                
                String format = String.format(Locale.US,"%%.%dfE%%d", precision);
                String valstr = String.format(format, man, exp);
                
                // Rounding can carry the mantissa to 10, e.g. 9.996 at precision 2 prints
                // "10.00E0". It is then divided by 10 and the exponent raised, giving "1.00E1". A
                // mantissa printed as "0." is scaled up the other way.
                if (Pattern.compile("^10").matcher(valstr).find()) {
                    man = man/10.;
                    exp = exp+1;
                }
                else if (Pattern.compile("^0\\.").matcher(valstr).find()) {
                    man = man*10.;
                    exp = exp-1;
                }
                
                return String.format(format, man, exp);
            }

            @Override
            public int getColor() {
                return getChSetting().color;
            }


            @Override
            public String getChName() {
                GstarExquipment.ChannelSetting chs = getChSetting();
                try {
                    ChTagType type = ChTagType.values()[getChTagType()];
                    switch (type) {
                    case TAG:
                        return chs.tag;
                    case TAGNO:
                        return chs.tagNo;
                    case CHNAME:
                    default:
                        break;
                    }
                } catch (Exception e) {
                    // keep going
                }

                return chId;
            }

            @Override
            public Data getData() {
                return latestDataScan == null ? null : latestDataScan.get(chId);
            }

            @Override
            public String getValueString() {
                Data data = getData();
                GstarExquipment.ChannelSetting chs = getChSetting();

                return (data == null || data.getStatus()==GraphConstants.DataStatus.NODATA || chs==null) ?
                        "" : GraphConstants.DataStatus.INVALID_STATUS.contains(data.getStatus()) ?
                        getStatusString(data.getStatus()) :
                        (isLog(chs)) ?
                        getExpString(data.getValue(), chs.decimalPosition) :
                        getDecimalString(data.getValue(), chs.decimalPosition)
                        ;
            }

            // True only for AI channels whose calculation type is one of the three LOGT types.
            protected boolean isLog(GstarExquipment.ChannelSetting chs) {
                return chs != null &&
                       chs.channelType == GstarExquipment.ChannelType.AI &&
                       (chs.calculationType == GstarExquipment.CalculationType.LOGT1 ||
                        chs.calculationType == GstarExquipment.CalculationType.LOGT2 ||
                        chs.calculationType == GstarExquipment.CalculationType.LOGT3);
            }

            @Override
            public String getUnit() {
                return getChSetting().unit;
            }

            @Override
            public DigitalCell.AlarmDrawInfo[] getAlarmDrawInfos() {
                DigitalCell.AlarmDrawInfo[]  infos = new DigitalCell.AlarmDrawInfo[4];

                GstarExquipment.ChannelSetting chs = getChSetting();
                boolean dark = isDarkBlink();
                Data data = getData();
                if (data == null) {
                    infos = null;
                }
                else {
                for (int i=0; i<4; i++) {
                    DigitalCell.AlarmDrawInfo info = new DigitalCell.AlarmDrawInfo();
                    
                    boolean occuring = data.isAlarmOccurring(i);
                    boolean hold = data.isAlarmHold(i);
                    
                    GraphConstants.AlarmType atype;
                    // An occurring alarm is labelled with the type in the sample; otherwise the
                    // label is the configured type, or NONE when the slot has no setting.
                    if (occuring) {
                        atype = data.getAlarm(i);
                    }
                    else {
                        if (chs.alarmSettings[i] == null) {
                            atype = GraphConstants.AlarmType.NONE;
                        }
                        else {
                            atype = chs.alarmSettings[i].type;
                        }
                    }
                    
                    // White text when the alarm is occurring or held in the dark phase, light grey
                    // otherwise.
                    String fgcs = (occuring || (hold && dark)) ? "#FFFFFF" : "#D0D0D0";
                    String s;
                    // Occurring alarms are red, dark red in the dark phase while held. A
                    // non-occurring held alarm with a type turns light grey in the dark phase.
                    // Otherwise "#000000FF" parses as ARGB with alpha 00, so the box is
                    // transparent.
                    if (occuring) {
                        s = (hold && dark) ? "#660000" : "#FF0000";
                    }
                    else {
                        s = (hold && dark && atype != GraphConstants.AlarmType.NONE) ? "#D0D0D0" : "#000000FF";
                    }
                    
                    info.fgColor = Color.parseColor(fgcs);
                    info.bgColor = Color.parseColor(s);
                    info.label = atype.getCode();
                    
                    infos[i] = info;
                }
                }

                return infos;
            }

            @Override
            public int getValueColor() {
                int color = Color.BLACK;
                
                Data data = getData();
                if (data != null) {
                    for (int i=0; i<4; i++) {
                        if (data.getAlarm(i) != GraphConstants.AlarmType.NONE) {
                            color = Color.RED;
                            break;
                        }
                    }
                }

                return color;
            }

            @Override
            public int getChNameColor() {
                int chColor = getColor();
                return Color.rgb( (Color.red(chColor)+48)/2, (Color.green(chColor)+48)/2, (Color.blue(chColor)+48)/2 );
            }            
        });

        return cell;
    }

    /**
     * The runnable does nothing. The request exists only so its UpdateGridLayoutNotifyResponse
     * comes back through onResponse and calls updateGridLayout after the current layout pass.
     */
    protected Request createUpdateGridLayoutRequest() {
        return new Request() {
            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {
                    @Override
                    public void run() {
                        // nothing
                    }
                };
            }

            @Override
            public Response getResponse() {
                return new UpdateGridLayoutNotifyResponse();
            }
        };
    }
    
    protected Request createSettingRequest() {
        // The response is created up front and filled by the runnable; getResponse returns this
        // same instance.
        final SettingResponse resp = new SettingResponse();

        return new Request() {
            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {
                    @Override
                    public void run() {
                        // If querying the batch setting fails, a default setting with
                        // usingMltBatch false is used, so the plain display-group map is fetched
                        // instead.
                        try {
                            FIsMlt fismlt = new FIsMlt();
                            setupCommandProcessor(fismlt);
                            fismlt.process("FIsMlt");
                            resp.mltbt = fismlt.getSetting();
                        } catch (Exception e) {
                            resp.mltbt = new FIsMlt.Setting();
                            resp.mltbt.usingMltBatch = false;
                        }

                        resp.chmap = getEquipment().getChannelConfigMap();
                        if (resp.mltbt.usingMltBatch) {
                            resp.mbdispgroupmap = getEquipment().getMbDispGroupSettingMap();
                        }
                        else {
                            resp.dispgroupmap = getEquipment().getDispGroupSettingMap();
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

    protected void onSettingResponse(SettingResponse resp) {
        synchronized(settingLock) {
            doOnSettingResponse(resp);
        }
    }
    
    SettingResponse settingResp;
    /**
     * The maps are stored before the data task starts and before groups are built, since both
     * scans and Channel callbacks read them. Group building counts virtual groups too. So the
     * no-group message appears only when no real group is active and no channel id matches a
     * module pattern.
     */
    private void doOnSettingResponse(SettingResponse resp) {
        settingResp = resp;
        dispgroupmap = resp.dispgroupmap;
        mbdispgroupmap = resp.mbdispgroupmap;
        chmap = resp.chmap;

        startDataCollectionTask();

        setPageState(PageStatus.Running);
        hideLoading();
        
        createMergedDispGroupMap();
        if(dispTargetManager.getNumGroups() == 0){
            onNiDispgroupFound();
        }else{
            createGroupSpinner();
            updateChannelGrid();
            restoreLastDispgroupForRebuild();
        }
    }

	/**
	 * Replaces the page content with a message and stops the data task along with the
	 * "status-polling" and "user-auth-check" tasks.
	 */
	private void onNiDispgroupFound() {
		showReplaceContentMessage(getString(R.string.monitor_no_dispgroup));
        unregisterPeriodicTask("data-update");
        unregisterPeriodicTask("status-polling");
        unregisterPeriodicTask("user-auth-check");
	}

 /**
  * The label is only non-empty after onSettingKeyChanged copied it. If the rebuilt list no longer
  * has it, indexOf gives -1 and the selection is left as is.
  */
 protected void restoreLastDispgroupForRebuild(){
        if(!dispgroupLabelBeforePageRebuild.isEmpty()){
            int pos = dispTargetManager.getDispgroupIndexFromLabel(dispgroupLabelBeforePageRebuild);
            if(pos != -1)
            getActionBar().setSelectedNavigationItem(pos);
        }
    }

    /**
     * settingResp must already be set; doOnSettingResponse assigns it before calling
     * createMergedDispGroupMap.
     */
    private boolean isMltBatch(){
        return settingResp.mltbt.usingMltBatch;
    }

    @SuppressLint("DefaultLocale")
    protected void createMergedDispGroupMap(){
        if(isMltBatch()){
            for(SMltGroup.GroupInfo ginfo : mbdispgroupmap.keySet()){
                GstarExquipment.DispGroupSetting gs = mbdispgroupmap.get(ginfo);
                if(!gs.active)continue;//skip
                String groupLabel = gs.name;
                if(groupLabel.isEmpty()){
                    // An empty name becomes the prefix plus the group number. Batch labels also
                    // get the batch number in front, e.g. batch 2, group 3 gives "[2] <prefix> 3".
                    groupLabel = String.format("%s %d",getString(R.string.monitor_dispgroup_prefix),ginfo.dispGrNo);
                }
                groupLabel = String.format("[%d] %s", ginfo.batchGrNo, groupLabel);
                dispTargetManager.addGroup(ginfo.batchGrNo,ginfo.dispGrNo,groupLabel, gs.chIds);
            }
        }else{
            for(int groupNo : dispgroupmap.keySet()){
                if(!dispgroupmap.get(groupNo).active)continue;//skip
                String groupLabel = dispgroupmap.get(groupNo).name;
                if(groupLabel.isEmpty()){
                    groupLabel = String.format("%s %d",getString(R.string.monitor_dispgroup_prefix),groupNo);
                }
                dispTargetManager.addGroup(groupNo,groupLabel, dispgroupmap.get(groupNo).chIds);
            }
        }
        
        // Sorted by module id, so modules are visited in order when building virtual groups.
        TreeMap<String,List<String>> moduleChMap = new TreeMap<>();

        for (String chId: chmap.navigableKeySet()) {
            // Ids starting with two digits use those digits as module id, e.g. "0123" gives "01".
            // Otherwise A or C plus three digits gives the letter and ceil(n/10). So "A015" gives
            // "A02" and "C010" gives "C01". Other ids are left out of virtual groups.
            Matcher m1 = Pattern.compile("^(\\d\\d).*").matcher(chId);
            Matcher m2 = Pattern.compile("^([AC])(\\d\\d\\d)").matcher(chId);

            String moduleId = null;
            if (m1.find()) {
                moduleId = m1.group(1);
            }
            else if (m2.find()) {
                moduleId = String.format(Locale.US, "%s%02d", m2.group(1), (int)Math.ceil(Integer.parseInt(m2.group(2), 10)/10.));
            }
            else {
                continue;
            }

            if (!moduleChMap.containsKey(moduleId)) {
                moduleChMap.put(moduleId, new ArrayList<String>());
            };

            moduleChMap.get(moduleId).add(chId);
        }

        // Whole modules are appended to the current group. A new group starts when adding would
        // exceed 20 channels or when the module id's first character changes, e.g. "09" to "10".
        // Two modules of 16 channels end up in separate groups. A single module over 20 stays
        // whole.
        final int DISPGROUP_MAX_CH = 20;
        List<List<String>> chGroups = new ArrayList<>();
        List<String> currentGroup = new ArrayList<String>();
        String lastModuleId = null;
        for (String moduleId: moduleChMap.navigableKeySet()) {
            List<String> channels = moduleChMap.get(moduleId);
            if (currentGroup.size()+channels.size() > DISPGROUP_MAX_CH ||
                lastModuleId != null && !lastModuleId.subSequence(0, 1).equals(moduleId.subSequence(0, 1))) {
                chGroups.add(currentGroup);
                currentGroup = new ArrayList<>();
            }
            currentGroup.addAll(channels);
            lastModuleId = moduleId;
        }
        if (!currentGroup.isEmpty()) {
            chGroups.add(currentGroup);
        }

        for (List<String> channels: chGroups) {
            // The first module can flush an empty current group when it alone exceeds 20, so empty
            // lists are skipped here.
            if (!channels.isEmpty()) {
                // Labelled by the first and last channel ids in group order, e.g. "CH 0101-0116".
                String label = String.format(Locale.US, "CH %s-%s", channels.get(0), channels.get(channels.size()-1));
                dispTargetManager.addVirtualGroup(label, channels);
            }
        }
        
    }

    /**
     * Every child of the grid is cast to DigitalCell and refreshed from its Channel.
     */
    protected void updateChannelGrid() {
        GridLayout root = (GridLayout)findViewById(R.id.monitor_view_root);
        
        for (int i=0; i<root.getChildCount(); i++) {
            DigitalCell cell = (DigitalCell)root.getChildAt(i);
            cell.updateChannelData();
        }
    }
    
    DispTargetManager dispTargetManager = null;
    /**
     * lastDispgroupLabel follows each selection; dispgroupLabelBeforePageRebuild is copied from it
     * in onSettingKeyChanged.
     */
    String lastDispgroupLabel = "";
    String dispgroupLabelBeforePageRebuild = "";
  /**
   * Shows the manager's labels as action-bar list navigation; selecting an entry calls
   * onDispGroupChanged with its position. Afterwards the label saved in preferences is reselected
   * if it still exists.
   */
  protected void createGroupSpinner() {                                                                                          
       ArrayAdapter<String> adapter = new ArrayAdapter<String>(
    		   getActionBar().getThemedContext(),
    		   android.R.layout.simple_spinner_item,
               dispTargetManager.getLabels());

		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getActionBar().setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				onDispGroupChanged(itemPosition);
				return false; 
			}
      });  
	   
	 String lastDispGroupLabel = getLastDispGroupName();
	 int lastIndex = dispTargetManager.getDispgroupIndexFromLabel(lastDispGroupLabel);

	 if(lastIndex != -1)
		 getActionBar().setSelectedNavigationItem(lastIndex);	 
}

  /**
   * The label is saved to the field and preferences, then a scan is posted at once instead of
   * waiting for the next periodic tick. The grid is rebuilt for the group's channels and laid out
   * with force. Exceptions are logged.
   */
  protected void onDispGroupChanged(int pos) {
        if(dispTargetManager.getNumGroups() == 0) return;

        lastDispgroupLabel = dispTargetManager.getGroupLabelFromSelectIndex(pos);
        setLastDispGroupName(lastDispgroupLabel);

        postRequest(createScanRequest());

        try {
            List<String> chIds = dispTargetManager.getChIdsFromSelectIndex(pos);
            createChannelGrid(chIds);
            updateGridLayout(true);
        }
        catch (Exception e) {
            loge(e.toString());
            e.printStackTrace();
        }
    }

  @Override
  public void onResponse(Response resp) {
      if (resp instanceof SettingResponse) {
          onSettingResponse((SettingResponse)resp);
      }
      else if (resp instanceof ScanResponse) {
          onScanResponse((ScanResponse)resp);
      }
      else if (resp instanceof UpdateGridLayoutNotifyResponse) {
          updateGridLayout();
      }
      else {
          super.onResponse(resp);
      }
  }

    protected void onScanResponse(ScanResponse resp) {
        synchronized(settingLock) {
            doOnScanResponse(resp);
        }
    }

	/**
	 * A null scan, from a failed command or no scan returned, leaves the previous values shown and
	 * does not toggle the blink. A failed conversion is logged and keeps the old map.
	 */
	private void doOnScanResponse(ScanResponse resp) {
        if (resp.scan != null) {
            toggleBlink();
            
            resp.scan.getTime();
            
            try {
                Map<String,Data> datamap = equipment.convertFifoDataToMap(resp.scan.getDataList(), false);
                latestDataScan = datamap;
                
                datamap.keySet();
                updateChannelGrid();
            } catch (Exception e) {
                loge(e.toString());
            }
        }
    }

    @Override
    protected int getPollingIntervalMillis() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        return manufacturer.equals("LGE") && model.equals("Nexus 5") ? POLLING_INTERVAL_MS_NEXUS5 : super.getPollingIntervalMillis();
    }

    protected Request createScanRequest() {
        // The ScanResponse is created up front and filled by the runnable. scan stays null when
        // there is no command, the command fails, or no scan was parsed.
        IntegratableRequest req;
        final ScanResponse resp = new ScanResponse();

        req = new IntegratableRequest() {
            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {
                    @Override
                    public void run() throws Exception {
                        FifoDataBlockParser bp = new FifoDataBlockParser();
                        setupCommandProcessor(bp);
                        bp.setInitialTimeoutMillis(10000);

                        String command = getScanCommand();
                        if (command != null) {
                            try {
                                bp.process(command);
                                // A success resets the consecutive-error count and a failure
                                // increments it; the first scan is still taken if the parser holds
                                // any.
                                resetDataCollectionError();
                            } catch (Exception e) {
                                countDataCollectionError();
                            }
                            
                            try {
                                resp.scan = bp.getScans().get(0);
                            } catch (Exception e) {
                                // keep scan to null if something goes wrong
                            }
                        }
                    }
                };
            }

            @Override
            public Response getResponse() {
                return resp;
            }

            @Override
            public String getRequestName() {
                return "digital-monitor-data-collection";
            }
        };

        return req;
    }

    /**
     * Reads dispTargetManager under settingLock, the lock buildPage holds while replacing it. It
     * returns null when nothing is selected (index -1) or no groups exist.
     */
    protected String getScanCommand() {
        synchronized(settingLock) {
            String command = null;
            int index = getActionBar().getSelectedNavigationIndex();
    		if (index >= 0 && dispTargetManager.getNumGroups() != 0) {
    			command = dispTargetManager.getFifoCommandFromSelectIndex(index);
    		}
    		
            return command;
        }
    }

    /**
     * Counts consecutive failed scan commands. The sixth and each later failure in a row posts
     * onErrorResponse(null) through the handler, since only a success resets the count.
     */
    private int cumulativeErrorTimes = 0;
    protected final int MAX_ERROR_TIMES = 5;
	private void countDataCollectionError() {
        if (++cumulativeErrorTimes>MAX_ERROR_TIMES ){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onErrorResponse(null);
                }
            });
        }
    }

    private void resetDataCollectionError() {
        cumulativeErrorTimes=0;
    }

    /**
     * mltbt is always set by the setting runnable; of the two group maps only the one matching
     * usingMltBatch is filled.
     */
    protected static class SettingResponse implements Response {
        public FIsMlt.Setting mltbt;
        public GstarExquipment.DispGroupSettingTreeMap dispgroupmap;
        public GstarExquipment.MbDispGroupSettingTreeMap mbdispgroupmap;
        public GstarExquipment.ChannelConfigMap chmap;
    }

    protected static class ScanResponse implements Response {
        public FifoDataScan scan;
    }

    static class UpdateGridLayoutNotifyResponse implements Response {
    }
    
    /**
     * Parallel lists indexed by action-bar list position. The batch number is null for non-batch
     * and virtual groups, the group number is 0 for virtual groups, and realFlags tells real from
     * virtual.
     */
    protected static class DispTargetManager{
    	List<Integer> batchNoList = new ArrayList<Integer>();
        List<Integer> groupNoList = new ArrayList<Integer>();
        List<String> labels = new ArrayList<String>();
        List<List<String>> chIdLists = new ArrayList<List<String>>();
        List<Boolean> realFlags = new ArrayList<Boolean>();

        public void addGroup(int bno, int groupNo,String label, List<String> chIds){
        	batchNoList.add(bno);
        	groupNoList.add(groupNo);
            labels.add(label);
            chIdLists.add(chIds);
            realFlags.add(true);
        }

        public void addGroup(int groupNo,String label, List<String> chIds){
        	batchNoList.add(null);
        	groupNoList.add(groupNo);
        	labels.add(label);
        	chIdLists.add(chIds);
        	realFlags.add(true);
        }
        
        public void addVirtualGroup(String label, List<String> chIds) {
        	batchNoList.add(null);
            groupNoList.add(0);
            labels.add(label);
            chIdLists.add(chIds);
            realFlags.add(false);
		}

		public List<String> getLabels(){
            return labels;
        }

        public List<String> getChIdsFromSelectIndex(int index){
            return chIdLists.get(index);
        }


        // Null or integer
        public Integer getBatchGrNoFromSelectIndex(int index){
            return batchNoList.get(index);
        }


        public int getDispGroupNoFromSelectIndex(int index){
            return groupNoList.get(index);
        }
        
        public String getGroupLabelFromSelectIndex(int pos) {
            return labels.get(pos);
        }

        /**
         * Returns the first match, so duplicate labels resolve to the earliest group; -1 when
         * absent.
         */
        public int getDispgroupIndexFromLabel(String label) {
            return labels.indexOf(label);
        }

        /**
         * Real groups give "FFifoCur,9,1,<group>,-1,-1,262144", plus ",<batch>" for batch groups.
         * Group 3 of batch 2 gives "FFifoCur,9,1,3,-1,-1,262144,2". Virtual groups give
         * "FData,1,<first id>,<last id>".
         */
        public String getFifoCommandFromSelectIndex(int index){
            String s;
        	if(realFlags.get(index)){
                int dispGroupNo = getDispGroupNoFromSelectIndex(index);
                int measureGroupNo = 1;
                int oldestPos = -1;
                int latestPos = -1;
                int maxDataLength = 262144;
                Integer bno = getBatchGrNoFromSelectIndex(index);
                s = bno!=null?
                		String.format(Locale.US,"FFifoCur,9,%d,%d,%d,%d,%d,%d",measureGroupNo,dispGroupNo,oldestPos,latestPos,maxDataLength,bno)
                		:String.format(Locale.US,"FFifoCur,9,%d,%d,%d,%d,%d",measureGroupNo,dispGroupNo,oldestPos,latestPos,maxDataLength);
            }else{
                List<String> chIds = getChIdsFromSelectIndex(index);
                s = String.format(Locale.US,"FData,1,%s,%s",chIds.get(0),chIds.get(chIds.size()-1));
            }
        	
        	return s;
        }
        
        /**
         * Counts real and virtual groups alike.
         */
        public int getNumGroups() {
            return groupNoList.size();
        }
    }
   
	
    /**
     * Places a color bar, name, value, unit and four alarm boxes by percentages of its own size,
     * with texts and colors pulled from its Channel.
     */
    static class DigitalCell extends ViewGroup {
        public DigitalCell(Context context) {
            super(context);
            build();
        }
        
        Channel channel;

        @Override
        protected void dispatchDraw(Canvas canvas) {
            doDraw(canvas);
            super.dispatchDraw(canvas);
        }

        /**
         * Fills light grey, draws a 1-pixel near-white border, then redraws the left and bottom
         * edges slightly darker.
         */
        protected void doDraw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            
            paint.setColor(Color.parseColor("#F0F0F0"));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.parseColor("#FEFEFE"));
            canvas.drawRect(0, 0, getWidth()-1, getHeight()-1, paint);
            paint.setColor(Color.parseColor("#E8E8E8"));
            canvas.drawLine(0,0,0,getHeight()-1,paint);
            canvas.drawLine(0,getHeight()-1,getWidth()-1,getHeight()-1,paint);
        }

        public static interface Channel {
            int getColor();
            String getChName();
            Data getData();
            String getValueString();
            String getUnit();
            AlarmDrawInfo[] getAlarmDrawInfos();
            int getValueColor();
            int getChNameColor();
        }

        public static class AlarmDrawInfo {
            public int bgColor;
            public int fgColor;
            public String label;
        }

        public Channel getChannel() {
            return channel;
        }

        public void setChannel(Channel channel) {
            this.channel = channel;
        }
        
        /**
         * Children are created once and found again by id in onLayout and updateChannelData. The
         * color bar reads channel in onDraw, so a channel must be set before the first draw;
         * createDigitalCell sets it right after construction.
         */
        public void build() {
            Paint paint = new Paint();
            
            View colorbar = new View(getContext()) {
                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);

                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.FILL);
                    
                    paint.setColor(channel.getColor());
                    canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
                }
            };

            addView(colorbar);
            colorbar.setId(R.id.ch_color);

            FitTextView chname = new FitTextView(getContext());
            chname.SetRefString("WWWW");
            addView(chname);
            chname.setId(R.id.ch_name);
            
            FitTextView unit = new FitTextView(getContext());
            unit.SetRefString("WW");
            addView(unit);
            unit.setId(R.id.ch_unit);
            unit.setGravity(Gravity.LEFT);

            FitTextView value = new FitTextView(getContext());
            value.SetRefString("8.8888");
            addView(value);
            value.setId(R.id.ch_value);
            value.setGravity(Gravity.CENTER_HORIZONTAL);

            for (int id: new Integer[] { R.id.ch_alarm_1, R.id.ch_alarm_2, R.id.ch_alarm_3, R.id.ch_alarm_4 }) {
                FitTextView alarm = new FitTextView(getContext());
                alarm.SetRefString("W");
                addView(alarm);
                alarm.setId(id);
                alarm.setGravity(Gravity.CENTER);
            }
        }

        /**
         * Bounds are percentages from 0 to 100 of this view; at width 400, l=5 and r=65 give x
         * from 20 to 260.
         */
        protected void layoutSubRect(View view, double l, double r, double t, double b) {
            Rect rect = new Rect(0, 0, getWidth(), getHeight());

            view.layout(
                    (int)(rect.left+(rect.width())*(l/100.)),
                    (int)(rect.top+(rect.height())*(t/100.)),
                    (int)(rect.left+(rect.width())*(r/100.)),
                    (int)(rect.top+(rect.height())*(b/100.))
            );
        }

        protected void layoutSubView(int id, double l, double r, double t, double b) {
            View view = findViewById(id);
            if (view != null) {
                layoutSubRect(view, l, r, t, b);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            layoutSubView(R.id.ch_color,    1,  3,  3, 97);
            layoutSubView(R.id.ch_name,     5, 65,  2, 27);
            layoutSubView(R.id.ch_value,    7, 90, 23, 73);
            layoutSubView(R.id.ch_unit,    65, 90, 70, 97);

            layoutAlarms();
        }
        
        /**
         * A strip with height/width 0.7/3.4 is fitted and centered inside the region 7 to 41
         * percent wide and 74 to 92 percent high. Four square boxes with gaps of 2/7 of a side
         * span 34/7 sides, which equals 3.4/0.7, so they fill the strip exactly.
         */
        protected void layoutAlarms() {
            double aspect = (.7/3.4);
            Rect extent = new Rect((int)(getWidth()*7/100.), (int)(getHeight()*74/100.), (int)(getWidth()*41/100.), (int)(getHeight()*92/100.));
            int ox = extent.left;
            int oy = extent.top;
            int rew = extent.width();
            int reh = extent.height();
            
            // For a 400x300 cell the region is 136x54; 54/136 exceeds the ratio, so height becomes
            // 28 and is centered 13 pixels lower. Boxes are 28 wide with gaps of 8, starting at x
            // 28, 64, 100 and 136.
            if (reh/(double)rew > aspect) {
                reh = (int)(rew*aspect);
                oy += (extent.height()-reh)/2;
            }
            else {
                rew = (int)(reh/aspect);
                ox += (extent.width()-rew)/2;
            }

            int usize = reh;
            int ugap = (int)(usize*2./7.);
            
            int i=0;
            for (int id: new Integer[] { R.id.ch_alarm_1, R.id.ch_alarm_2, R.id.ch_alarm_3, R.id.ch_alarm_4 }) {
                View view = findViewById(id);
                view.layout((usize+ugap)*i+ox, oy, (usize+ugap)*i+ox+usize, oy+usize);
                i++;
            }
        }

        /**
         * Pulls all texts and colors from the channel on each call. A null alarm array blanks the
         * four alarm boxes; otherwise entry i styles box i.
         */
        public void updateChannelData() {
            TextView chname = (TextView)findViewById(R.id.ch_name);
            if (chname != null) {
                chname.setTextColor(channel.getChNameColor());
                chname.setText(channel.getChName());

                TextView value = (TextView)findViewById(R.id.ch_value);
                value.setText(channel.getValueString());
                value.setTextColor(channel.getValueColor());

                TextView unit = (TextView)findViewById(R.id.ch_unit);
                unit.setTextColor(Color.GRAY);
                unit.setText(channel.getUnit());

                AlarmDrawInfo[] alarmDrawInfos = channel.getAlarmDrawInfos();

                int i = 0;
                for (int id: new Integer[] { R.id.ch_alarm_1, R.id.ch_alarm_2, R.id.ch_alarm_3, R.id.ch_alarm_4 }) {
                    TextView view = (TextView)findViewById(id);
                    if (alarmDrawInfos != null) {
                        AlarmDrawInfo info = alarmDrawInfos[i];
                        view.setBackgroundColor(info.bgColor);
                        view.setTextColor(info.fgColor);
                        view.setText(info.label);
                    }
                    else {
                        view.setBackgroundColor(Color.TRANSPARENT);
                        view.setTextColor(Color.TRANSPARENT);
                        view.setText(null);
                    }
                    i++;
                }
            }
        }
    }
}
