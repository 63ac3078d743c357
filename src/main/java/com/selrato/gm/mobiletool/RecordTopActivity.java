/*
 * Top recording menu that, when an item is tapped, asks the unit for its measurement mode and then
 * opens the single-interval or dual-interval version of the chosen settings screen. onPrefClicked
 * stores the tapped key and posts the request. onResponse combines that key with the returned mode
 * to pick the screen. waitingForResp keeps only one request outstanding at a time.
 */
package com.selrato.gm.mobiletool;

import android.content.Intent;

import com.selrato.gstar.app.AbstractActivity;
import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.FIsMeasMode;

import java.util.Locale;

public class RecordTopActivity extends AbstractCategoryTopActivity {

    public static class SettingResponse implements Response {
        public FIsMeasMode.MeasMode mode;
        /**
         * Set when the mode query throws, in which case mode stays null.
         */
        public boolean failed = false;
    }


    static enum KeyId {
        RECORD_BASIC,
        RECORD_CHANNEL
    }

    /**
     * Read when the answer arrives, so it must still hold the key of the tap that posted the
     * request.
     */
    KeyId lastClickedKey;
    boolean waitingForResp = false;



    @Override
    protected int getPrefId() {
        return R.xml.record_top_pref;
    };

    @Override
    protected void onPrefClicked(String key) {
        // Preference keys must equal the KeyId names ignoring case, otherwise valueOf throws.
        // Locale.US keeps the upper-casing independent of the device language. A tap while the
        // previous one waits for its answer is ignored, so that answer opens the screen tapped.
        if (waitingForResp) {
            return;
        }
        this.lastClickedKey = KeyId.valueOf(key.toUpperCase(Locale.US));
        waitingForResp = true;

        postRequest(createMeasModeCheckRequest());

    }

    /**
     * A failure of the mode query is caught and recorded in the response instead of being thrown
     * from run.
     */
    protected Request createMeasModeCheckRequest() {
        final SettingResponse resp = new SettingResponse();

        return new Request(){
            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx(){
                    public void run() throws Exception {
                        FIsMeasMode fimm = new FIsMeasMode();
                        setupCommandProcessor(fimm);
                        try {
                            fimm.process("FIsMeasMode");
                        } catch (Exception e) {
                            resp.failed = true;
                        }
                        if(! resp.failed){
                            resp.mode = fimm.setting.measMode;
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
        if (resp instanceof SettingResponse) {
            waitingForResp = false;
            // A failed query leaves mode null, so isDual is false and the single-interval screen
            // opens.
            boolean isDual = ((SettingResponse) resp).mode == FIsMeasMode.MeasMode.DUALINTERVAL;
            Intent intent = null;
            switch(lastClickedKey) {
            case RECORD_BASIC:
                intent = new Intent(this, isDual ? DualRecordBasicConfigActivity.class : RecordBasicConfigActivity.class);
                startActivity(intent);
                break;
            case RECORD_CHANNEL:
                intent = new Intent(this, isDual ? DualRecordChannelConfigActivity.class : RecordChannelConfigActivity.class);
                startActivity(intent);
                break;
            }

        } else if (resp instanceof AbstractActivity.ErrorResponse){
            super.onResponse(resp);
        }
    }

    
    static class MeasModeSettings {
        public static enum Mode {
        }
    }



}
