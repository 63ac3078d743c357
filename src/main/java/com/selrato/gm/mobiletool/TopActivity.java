/*
 * Top screen of a unit connection. When the page is built it checks access with _INF, then uses
 * the Bluetooth password and login dialogs until the unit accepts, then reads the unit settings
 * and shows them above a menu of setting screens. Each step posts a Request whose runnable fills a
 * response object, and that object comes back through onResponse, which dispatches by response
 * type. The dialogs send their results into the same onResponse path, and each password or login
 * attempt ends as an AuthResponse whose error number picks the next step. The measurement mode
 * read with the settings decides where the Measure menu item leads.
 */
package com.selrato.gm.mobiletool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrato.gstar.app.AbstractActivity;
import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.CommandProcessor;
import com.selrato.gstar.command.FIsMeasMode;
import com.selrato.gstar.command.FSecurity;
import com.selrato.gstar.command.INF;
import com.selrato.gstar.command.OPT;
import com.selrato.gstar.command.SBTID;
import com.selrato.gstar.command.SInstruTag;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *  トップ画面
 *
 */
@SuppressLint("InflateParams")
public class TopActivity extends AppBasicActivity implements AbstractListFragment.ListEventListener {
	/**
	 * Set to true only in the 402 branch of onAuthResponse; LoginAuthDialogFragment reads it to
	 * add the AS-monitor note to its message.
	 */
	private boolean unitASMode = false;

    /**
     * Attached only by createMenuList in a fresh onCreate; after a restore, this instance is never
     * added and the framework's restored copy is shown.
     */
    MenuListFragment fragment = new MenuListFragment();
    /**
     * Stays NORMAL until onSettingResponse copies the unit's mode, and it also stays NORMAL for
     * units that do not answer FIsMeasMode.
     */
    FIsMeasMode.MeasMode measureMode = FIsMeasMode.MeasMode.NORMAL;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The target Bluetooth address is set from the intent before anything else, so that later
        // requests talk to the right unit.
        readIntent();
        // A restored activity gets its menu list back from the framework. Its page asks for the
        // passwords again, so a restored password dialog is closed.
        if (savedInstanceState == null) {
            createMenuList();
        } else {
            // These tags match the ones used by confirmBtPasswd and confirmLoginPasswd.
            for (String tag : new String[] {"bt_passwd", "login_auth"}) {
                DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(tag);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    }
    
    @Override  
    protected boolean shouldDisplayHomeAsUpEnabled() {
        // The top screen shows no up arrow in the action bar.
        return false;
    }
    
    public boolean isUnitASMode() {
		return unitASMode;
	}

	public void setUnitASMode(boolean unitASMode) {
		this.unitASMode = unitASMode;
	}
	
    protected void readIntent() {
        // The ADDRESS extra is passed on as it is, and it is null when the intent does not carry
        // it.
        setConnectionTargetBtAddress(getIntent().getStringExtra("ADDRESS"));
    }
    
    protected void createMenuList() {
        // Once attached, the fragment builds its own menu in onAttach, so nothing more is needed
        // here.
        getFragmentManager().beginTransaction().add(R.id.menu_list_container, fragment)
                .commit();
    }
    
    @Override
    public void onListItemClicked(Object info) {
        if (info instanceof MenuInfo) {
            MenuInfo menuInfo = (MenuInfo) info;
            // In dual-interval mode, the Measure item opens DualMeasureSettingActivity instead of
            // its enum class: DUALINTERVAL with MEASURE gives the dual screen, and NORMAL with
            // MEASURE gives MeasureSettingActivity.
            if(measureMode == FIsMeasMode.MeasMode.DUALINTERVAL && menuInfo == MenuInfo.MEASURE){
                startActivity(new Intent(this, DualMeasureSettingActivity.class));
            } else if (menuInfo.cls != null) {
                startActivity(new Intent(this, menuInfo.cls));
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.top, menu);
        return true;
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// The back key returns false without calling super, so this key-down never starts the
		// activity's default back handling; the user leaves through a cancel button instead.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 戻るキーは無視する
			ret = false;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

    @Override
    int getFragmentId() {
        return R.layout.fragment_top;
    }

    @Override
    protected void buildPage() {
        // The state stays ReceivingSetting through the whole authentication exchange, until
        // onSettingResponse sets Running.
        setPageState(PageStatus.ReceivingSetting);
        // The result comes back as an AuthResponse and is handled by onAuthResponse.
        postRequest(createInitialCommuSetupRequest());
        showLoading(getString(R.string.loading_msg_receiving_config),
                    getString(R.string.loading_msg_please_weait));

    }
    
    @Override
    public void onResponse(Response resp) {
        if (resp instanceof AuthResponse) {
            onAuthResponse((AuthResponse)resp);
            
        } else if (resp instanceof BtPasswdResponse) {
            onBtPasswdResponse((BtPasswdResponse)resp);
            
        } else if (resp instanceof SettingResponse) {
            onSettingResponse((SettingResponse) resp);
            
        } else if (resp instanceof LoginAuthResponse) {
            onLoginAuthResponse((LoginAuthResponse)resp);
            
        }
        // The base handler runs after the dispatch for every response, including types not matched
        // above.
        super.onResponse(resp);
    }

    class AuthResponse implements Response {
        /**
         * -1 means no result was set. If a runnable throws before assigning it, -1 matches no case
         * in onAuthResponse and ends in the default error branch.
         */
        public int authResponseNo = -1;
    }
    
    /**
     * Create request for the communication setup process. 
     * English version text follows Japanese.
     * ----
     * 
     * 接続時の通信設定（_INFによるアクセス権チェック）リクエストの作成。<br>
     * 
     * @return resp Request object
     */
    protected Request createInitialCommuSetupRequest() {
        return new Request() {
            // Each Request object owns one AuthResponse, which its runnable fills and getResponse
            // hands back.
            AuthResponse resp = new AuthResponse();
            
            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {
                    @Override
                    public void run() throws Exception {
                        // CheckLogin
                        /* _INFコマンドで現在のアクセス権をチェック
                         */
                        INF inf = new INF();
                        setupCommandProcessor(inf);
                        // Success is assumed first and is overwritten only when the unit's reply
                        // carries an error.
                        resp.authResponseNo = 0;
                        
                        // A denied reply is caught because the processor still records its error
                        // number, which is checked next; other exceptions leave run.
                        try {
                            inf.process("_INF");
                        } catch (CommandProcessor.DeniedResponseException e) {
                            // 権限エラーは下のエラー番号で判定する
                        }
                        
                        // For example, a reply carrying 266 sets authResponseNo to 266, and
                        // onAuthResponse then asks for the Bluetooth password.
                        if (inf.hasErrorResp()) {
                            resp.authResponseNo = inf.getErrorNo();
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
    
    
    /**
     * Create the request that reads the unit settings.<br>
     * English version text follows Japanese.
     * ----
     * 
     * ユニット情報（_INF、BTID、タグ、オプション、計測モード）を取得するRequestの生成。<br>
     * 
     * @return resp Request object.
     */
    protected Request createSettingRequest() {
        return new Request() {
            final SettingResponse resp = new SettingResponse();
            
            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {

                    @Override
                    public void run() throws Exception {
                        INF inf = new INF();
                        setupCommandProcessor(inf);
                        // These four queries run in order, and none of their exceptions is caught,
                        // so any failure leaves run before the resp fields below are filled.
                        inf.process("_INF");
                        
                        SBTID btid = new SBTID();
                        setupCommandProcessor(btid);
                        btid.process("SBTID?");
                        
                        SInstruTag itag = new SInstruTag();
                        setupCommandProcessor(itag);
                        itag.process("SInstruTag?");
                        
                        OPT opt = new OPT();
                        setupCommandProcessor(opt);
                        opt.process("_OPT");
                        
                        // FIsMeasMode非対応の機種では失敗するので無視する
                        try {
                            // This is the only query whose failure is swallowed, so
                            // resp.measureMode keeps its NORMAL default on units without
                            // FIsMeasMode.
                            FIsMeasMode fimm = new FIsMeasMode();
                            setupCommandProcessor(fimm);
                            fimm.process("FIsMeasMode");
                            resp.measureMode = fimm.setting.measMode;
                        } catch (Exception e) {
                        }
                        
                        // The values are copied only after every query above has finished.
                        resp.productName = inf.setting.productName;
                        resp.btid = btid.setting.btid;
                        resp.instrTag = itag.setting.tag;
                        resp.instrTagNo = itag.setting.tagno;
                        resp.logOption = opt.setting.Log;
                        resp.serial = inf.setting.serial;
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
     * Callback when the settings request is finished.<br>
     * English version text follows Japanese.
     * ----
     * 
     * SettingResponseが返ってきた時に呼び出される処理。<br>
     * 
     * @param resp SettingResponse object.
     */
    protected void onSettingResponse(SettingResponse resp) {
        // FIsMeasMode対応
        measureMode = resp.measureMode;
        
        // ユニット情報を表示
        updateUnitInfo(resp);
        
        // ローディング表示を閉じ、ページ状態を更新
        hideLoading();
        setPageState(PageStatus.Running);
    }
    
    protected void updateUnitInfo(SettingResponse resp) {
        // ボディ表示
        String instrTag;
        ((TextView) findViewById(R.id.unitTypeName))
                .setText(resp.productName);
        ((TextView) findViewById(R.id.unitBtDeviceName))
                .setText(resp.btid);

        // The tag and its number are joined with a separator only when both are present: "A" and
        // "12" give "A - 12", an empty tag with "12" gives "12", and both empty give "".
        if (!resp.instrTag.isEmpty() && !resp.instrTagNo.isEmpty()) {
            instrTag = resp.instrTag + " - " + resp.instrTagNo;
        } else {
            instrTag = resp.instrTag + resp.instrTagNo;
        }
        ((TextView) findViewById(R.id.unitInstrTag)).setText(instrTag);
        ((TextView) findViewById(R.id.unitSerial))
                .setText(resp.serial);

        // The menu list becomes visible only once the unit settings have been read.
        findViewById(R.id.top_root_listview).setVisibility(View.VISIBLE);
        setLogOption(resp.logOption);
    }
    
    class SettingResponse implements Response {
        public String productName;
        public String btid;
        public String instrTag, instrTagNo;
        public String serial;
        public boolean logOption;
        /**
         * NORMAL is the default, kept when the FIsMeasMode query fails.
         */
        public FIsMeasMode.MeasMode measureMode = FIsMeasMode.MeasMode.NORMAL;
    }

    /**
     * Callback when an authentication request is finished.<br>
     * English version text follows Japanese.
     * ----
     * 
     * 認証依頼後に返信があった場合のコールバック。<br>
     * エラー番号に応じてログインまたはBluetoothパスワードの入力を求める。
     * 
     * @param authResp AuthResponse object
     */
    protected void onAuthResponse(AuthResponse authResp) {
        // Runs for every authentication result before the error number is checked.
        cancelLoadingWatch();
        switch (authResp.authResponseNo) {
        case 0:
            
            // 認証成功、次の処理へ
            onAuthDone();
            break;

        // 402 has no break on purpose: it marks AS-monitor mode and then falls through to the
        // login prompt, whose message then carries the AS note.
        case 402: // _OK+402: AS監視モード
            setUnitASMode(true);
        case 251: // _OK+251: ユーザ名未入力時
        case 252: // _OK+252: パスワード未入力時
        case 265: // _OK+265: ユーザ名パスワード未入力時
        case 401: // _OK+401: ログイン認証エラー
            confirmLoginPasswd();
            // In debug builds, a toast shows the raw error number that triggered the login prompt.
            if (isDebugging()) {
                showToast("authRespNo: " + authResp.authResponseNo);
            }
            break;
        
        case 266: // _OK+266: BTパスワード未入力エラー
            // A missing Bluetooth password resets the Bluetooth manager before asking again. A
            // permission error (403) asks without that reset.
            this.resetBtManager();
            this.confirmBtPasswd();
            break;
        case 403: // _OK+403: 権限エラー
            this.confirmBtPasswd();
            break;
        // 例外処理
        default: // その他のエラー
            // Any unlisted number, including the -1 left by a failed runnable, hides the progress
            // display and goes to the shared error handling.
            progress.hide();
            onErrorInResponseHandling(null, null);
            break;
        }
    }
    
    
    /**
     * Callback when the login process is finished.<br>
     * English version text follows Japanese.
     * ----
     * 
     * ログイン処理が終了した時に呼び出され、<br>
     * 次の処理を実行する。
     */
    protected void onAuthDone() {
        // Now user is loggedin. Create history record.
        writeConnectionHistory();
        // The connection history is written before the settings request is posted, so it is
        // recorded as soon as authentication succeeds.
        postRequest(createSettingRequest());
    }
    
	protected void confirmBtPasswd() {
		final BtPasswdDialogFragment dialog = new BtPasswdDialogFragment();
		// The dialog cannot be cancelled by touching outside it, so it closes only through its two
		// buttons, and each button delivers a BtPasswdResponse.
		dialog.setCancelable(false);
		dialog.show(getFragmentManager(), "bt_passwd");
	}
	
	public void onBtPasswdResponse(BtPasswdResponse resp) {
		if (resp.canceled) {
			// Cancelling the password closes the top screen.
			finish();
		} else {
			// The password must be stored first, because createBtAuthRequest reads getBtPasswd
			// when the request is built.
			setBtPasswd(resp.passwd);
			doBtAuth();
		}
	}
	        
    protected Request createBtAuthRequest() {
        // The password is captured when the request is built, so later calls to setBtPasswd do not
        // change a request that is already posted.
        final String btpasswd = getBtPasswd();
        final AuthResponse resp = new AuthResponse();

        return new Request() {

            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {

                    @Override
                    public void run() throws Exception {
                        // Bluetooth認証処理
                        if (btpasswd.isEmpty()) {
                            // 未入力
                            resp.authResponseNo = 266;
                        } else {
                            CommandProcessor cp = new CommandProcessor();
                            setupCommandProcessor(cp);
                            
                            // The password is sent as the comma-separated argument of CBTConnect.
                            String cmd = "CBTConnect," + btpasswd;
                            try {
                                cp.process(cmd);
                            } catch(CommandProcessor.DeniedResponseException e){
                                // エラーは下のエラー番号で判定する
                            }
                            // With no error the result is 0, which leads to onAuthDone and the
                            // settings read.
                            if (cp.hasErrorResp()) {
                                resp.authResponseNo = cp.getErrorNo();
                            } else {
                                resp.authResponseNo = 0; // 認証完了
                            }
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
    
    protected void doBtAuth() {
        postRequest(createBtAuthRequest()); // => response => onAuthResponse
    }    
    
    /**
     * The constructor that takes a password marks it as confirmed, and the no-argument constructor
     * marks it as cancelled.
     */
    public static class BtPasswdResponse implements Response {
        public boolean canceled;
        public String passwd;

        public BtPasswdResponse(String passwd) {
            this.passwd = passwd;
            canceled = false;
        }

        public BtPasswdResponse() {
            canceled = true;
        }
    }   
    
    public static class BtPasswdDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            // Get the layout inflater
            final AbstractActivity activity = (AbstractActivity)getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_passwd, null);
            // The shared password layout is reused here with its username field hidden, since only
            // a password is needed.
            view.findViewById(R.id.username).setVisibility(View.GONE);
            // Inflate and set the layout for the dialog
            builder
            // Pass null as the parent view because its going in the dialog layout
            .setView(view).setTitle(R.string.bluetooth_passwd_dialog_title)
                    // Add action buttons
                    .setPositiveButton(R.string.dialog_login_button,
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final EditText passwdText = (EditText)view.findViewById(R.id.password);
                                    final String passwd = passwdText.getEditableText().toString();
                                    // The text is read when the button is clicked, and even an
                                    // empty string is sent; createBtAuthRequest turns it into 266.
                                    activity.onResponse(new BtPasswdResponse(passwd));
                                }
                            }).setNegativeButton(R.string.dialog_cancel_button,
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.onResponse(new BtPasswdResponse());
                                }
                            }).setMessage(R.string.bluetooth_passwd_prompt_msg);

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
    
    protected void onLoginAuthResponse(LoginAuthResponse resp) {
        if(resp.canceled) {
            finish();
            return;
        }
        // Unlike the Bluetooth request, the login request reads loginuser and loginpasswd from the
        // activity when it runs, not when it is built.
        setLoginuser(resp.username);
        setLoginpasswd(resp.passwd);
        
        postRequest(createLoginRequest());
    }
    
    /**
     * Create login request.<br>
     * English version text follows Japanese.
     * ----
     * 
     * 認証情報をユニットへ送信するためのRequestを生成する。
     *
     * @return resp Request object
     */
    protected Request createLoginRequest() {
        final AuthResponse resp = new AuthResponse();
        
        return new Request() {
            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {
                    @Override
                    public void run() throws Exception {
                        // Username exists ?
                        if (TopActivity.this.loginuser.isEmpty() || TopActivity.this.loginpasswd.isEmpty()) {
                            // If either field is empty the unit is not contacted, and 251 makes
                            // onAuthResponse show the login dialog again.
                            resp.authResponseNo = 251;
                            return;
                        }
                        
                        // Need "CLoginMobile" command ?
                        String cmd;
                        boolean needsMobileLoginCommand = false;
                        FSecurity fs = new FSecurity();
                        setupCommandProcessor(fs);
                        
                        try {
                            // The security settings decide the login command. A denied or failed
                            // query leaves needsMobileLoginCommand false, so plain CLogin is used.
                            fs.process("FSecurity,0");
                        } catch (CommandProcessor.DeniedResponseException e) {
                        }
                        
                        if (!fs.hasErrorResp()) {
                            // CLoginMobile is chosen only when both useAs and useLogin are set.
                            needsMobileLoginCommand = (fs.setting.useAs && fs.setting.useLogin);
                        }
                        
                        // CLogin or CLoginMobile
                        cmd = needsMobileLoginCommand ? "CLoginMobile" : "CLogin";
                        
                        CommandProcessor cp = new CommandProcessor();
                        setupCommandProcessor(cp);
                        
                        try {
                            // The credentials go as comma-separated arguments, for example
                            // "CLogin,user,pass".
                            cp.process(cmd + "," + TopActivity.this.loginuser + "," + TopActivity.this.loginpasswd);
                        } catch(CommandProcessor.DeniedResponseException e){
                            // 結果はエラー番号で判定する
                        }
                        // The processor's error number is passed to onAuthResponse unchanged,
                        // whether or not the command was denied.
                        resp.authResponseNo = cp.getErrorNo();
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
     * canceled starts false, and only the no-argument constructor sets it to true.
     */
    static class LoginAuthResponse implements Response {
        public boolean canceled = false;
        public String username, passwd;
        public LoginAuthResponse() {
            canceled = true;
        }
        
        public LoginAuthResponse (String username, String passwd) {
            this.username = username;
            this.passwd = passwd;
        }
    }
    
    // ログインユーザ名・パスワードの入力ダイアログ
    public static class LoginAuthDialogFragment extends DialogFragment {
        /**
         * These hold the prefilled values that confirmLoginPasswd takes from the connection
         * history before the dialog is shown.
         */
        String defaultUsername;
        String defaultPasswd;
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            // Get the layout inflater
            final AbstractActivity activity = (AbstractActivity)getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_passwd, null);
            // Any exception while prefilling is swallowed, leaving the fields as inflated.
            try {
                ((TextView)view.findViewById(R.id.username)).setText(defaultUsername);
                ((TextView)view.findViewById(R.id.password)).setText(defaultPasswd);
            } catch (Exception e) { /* username, password not set */
            }
            
            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            String msg = getResources().getString(R.string.userauth_passwd_prompt_msg);
            // The host must be a TopActivity here; in AS-monitor mode an extra line is added to
            // the prompt.
            if (((TopActivity) activity).isUnitASMode()) {
                msg += "\n" + getResources().getString(R.string.userauth_as_monitor_user_only);
            }
            builder
                .setView(view).setTitle(R.string.userauth_passwd_dialog_title)
                // Add action buttons
                .setPositiveButton(R.string.dialog_login_button,
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final EditText passwdText = (EditText)view.findViewById(R.id.password);
                                final EditText usernameText = (EditText)view.findViewById(R.id.username);
                                final String passwd = passwdText.getEditableText().toString();
                                final String username = usernameText.getEditableText().toString();
                                // Both fields are sent even when empty, and createLoginRequest
                                // turns an empty field into 251.
                                activity.onResponse(new LoginAuthResponse(username, passwd));
                            }
                        }).setNegativeButton(R.string.dialog_cancel_button,
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.onResponse(new LoginAuthResponse());
                            }
                        }).setMessage(msg);
            
            // Create the AlertDialog object and return it
            return builder.create();
        }
        
        public void setDefaultUserPasswd(String username, String passwd) {
            this.defaultUsername = username;
            this.defaultPasswd = passwd;
        }
    }
    
    protected ConnectionHistoryRecord getCurrentTargetHistoryRecord() {
        ConnectionHistoryRecord record = null;
        try {
            // Returns null both when the history has no record for the target address and when the
            // lookup throws.
            record = getConnectionHistory().get(getConnectionTargetBtAddress());
        } catch (Exception e) {
        }
        return record;
    }
    
    protected void confirmLoginPasswd() {
        final LoginAuthDialogFragment dialog = new LoginAuthDialogFragment();
        ConnectionHistoryRecord record = getCurrentTargetHistoryRecord();
        if (record != null) {
            // When the target has been connected before, its stored username and ppp value prefill
            // the dialog.
            dialog.setDefaultUserPasswd(record.username, record.ppp);
        }
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "login_auth");
    }
    
	/**
	 * The declaration order is the menu order, because MenuListFragment adds values() in sequence.
	 */
	protected enum MenuInfo {
        AI(R.string.ai_channel_settings, R.drawable.ic_set_ai, AiTopActivity.class),
        MEASURE(R.string.scan_settings, R.drawable.ic_set_measure, MeasureSettingActivity.class),
        RECORD(R.string.record_settings, R.drawable.ic_set_record, RecordTopActivity.class),
        DATASAVE(R.string.datasave_settings, R.drawable.ic_set_datasave, DataSaveConfigActivity.class),
        UNITOPE(R.string.operation, R.drawable.ic_set_system, UnitOperationActivity.class),
        DIGITALMON(R.string.digital, R.drawable.ic_digital, DigitalMonitorActivity.class),
        ;
        
        /**
         * title and icon are resource ids, which MenuAdapter passes to setText and
         * setImageResource.
         */
        public int title;
        public int icon;
        public Class cls;
        
        private MenuInfo(int title, int icon, Class cls){
            this.title = title;
            this.icon = icon;
            this.cls = cls;
        }
    }

	public static class MenuAdapter extends ArrayAdapter<MenuInfo> {
        private LayoutInflater inflater;

        public MenuAdapter(Context context, List<MenuInfo> objects) {
            super(context, R.layout.list_row_top_menu, objects);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row view is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_row_top_menu,
                        parent, false);
            }
            
            MenuInfo info = getItem(position);
            ((TextView) convertView.findViewById(R.id.device_list_title))
                    .setText(info.title);
            ((ImageView) convertView.findViewById(R.id.menu_icon))
                    .setImageResource(info.icon);
            return convertView;
        }
    }
    
    public static class MenuListFragment extends AbstractListFragment {
        List<MenuInfo> list = new ArrayList<MenuInfo>();
        /**
         * Kept from onAttach because commit needs a Context to build the adapter.
         */
        Activity activity = null;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.activity = activity;
            // The menu is built as soon as the fragment is attached, so the list is filled before
            // its view exists.
            createMenu();
        }
        
        public void addMenu(MenuInfo info){
            list.add(info);
        }
        
        protected void createMenu(){
            for (MenuInfo i : MenuInfo.values()) {
                addMenu(i);
            }
            
            // commit wraps the current list in a new adapter, so it must run after the items have
            // been added.
            commit();
        }
        
        public void commit(){
            MenuAdapter adapter = new MenuAdapter(activity, list);
            setListAdapter(adapter);
        }
    }
}
