/*
 * Base activity for screens that talk to one device over Bluetooth. It hosts a single content
 * fragment and owns a static BtConnectionManager shared by every instance. It turns device
 * commands into Request objects whose runnables drive CommandProcessor subclasses over that
 * connection. Responses come back through onResponse, which routes them by type to hooks that
 * subclasses override. Once the page state becomes Running, periodic status and user-authority
 * polls report changes through further hooks. It also keeps settings in a private
 * SharedPreferences file, stores an encrypted history of connected devices, shows loading dialogs
 * watched by a timeout thread, and can switch on a debugging mode.
 */
package com.selrato.gm.mobiletool;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selrato.gstar.app.AbstractActivity;
import com.selrato.gstar.app.BtConnectionManager;
import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.CommandProcessor;
import com.selrato.gstar.command.FStatEx;
import com.selrato.gstar.command.FUser;
import com.selrato.gstar.command.GeneralCommandProcessor;
import com.selrato.gstar.command.IOStreamProvider;
import com.selrato.gstar.monitor.GstarExquipment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public abstract class AppBasicActivity extends AbstractActivity {
	/**
	 * Starts at PreBuild so that shouldBuildPage is true on the first doOnStart; buildPage then
	 * moves it to Running, which starts the polling tasks.
	 */
	private PageStatus pageState = PageStatus.PreBuild;
	protected boolean celsiusMode = true;

	protected String btpasswd;

	protected String getBtPasswd() {
		return btpasswd;
	}

	protected void setBtPasswd(String btpasswd) {
		this.btpasswd = btpasswd;
	}


	protected String loginuser;

	public String getLoginuser() {
		return loginuser;
	}

	public void setLoginuser(String loginuser) {
		this.loginuser = loginuser;
	}


	protected String loginpasswd;

	public String getLoginpasswd() {
		return loginpasswd;
	}

	public void setLoginpasswd(String loginpasswd) {
		this.loginpasswd = loginpasswd;
	}


	/**
	 * Static, so every activity built on this class shares one connection. setupBtManager only
	 * creates it while it is null, and nullifyBtManager disconnects and clears it for all of them.
	 */
	protected static BtConnectionManager btManager;

	private static final String angel = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentViewId());
		// When the activity is recreated, the fragment manager restores the fragment already in
		// the holder, so adding it again would put a second copy there; in that case mainFragment
		// stays null.
		if (savedInstanceState == null) {
			loadFragment();
		}

		getActionBar().setDisplayHomeAsUpEnabled(shouldDisplayHomeAsUpEnabled());

		logd("onCreate called");

	}

	/**
	 * Captured in onStart; a later configuration change with a different locale sends the user
	 * back to unit selection through finishOnError.
	 */
	Locale localeOriginal;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!localeOriginal.equals(newConfig.locale)) {
			finishOnError();
		}
	}

	protected boolean shouldDisplayHomeAsUpEnabled() {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.app_common, menu);
		return true;
	}

	int getContentViewId() {
		return R.layout.activity_app_common;
	}

	Fragment mainFragment;

	/**
	 * By default getContentFragment wraps getFragmentId(), which returns 0 in this class, so
	 * subclasses supply their layout by overriding getFragmentId or replace the fragment by
	 * overriding getContentFragment.
	 */
	protected void loadFragment() {
		mainFragment = getContentFragment();
		getFragmentManager().beginTransaction().add(R.id.main_fragment_holder, mainFragment).commit();
	}

	protected void replaceFragment(Fragment replace) {
		getFragmentManager().beginTransaction().replace(R.id.main_fragment_holder, replace).commit();
	}

	/**
	 * The replace commit runs asynchronously, so the new fragment usually has no view yet when
	 * setMsgString runs. The message is kept in a field and applied in onCreateView; if the view
	 * already exists, it is updated directly.
	 */
	protected void showReplaceContentMessage(String message) {
		ContentReplaceMsgFragment f = new ContentReplaceMsgFragment();
		replaceFragment(f);
		f.setMsgString(message);
	}

	/**
	 * Holds its message in a field so the text survives the gap between the transaction being
	 * committed and the view being inflated.
	 */
	static class ContentReplaceMsgFragment extends Fragment {

		String msg;
		View view;

		public ContentReplaceMsgFragment() {}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			view = inflater.inflate(R.layout.fragment_content_replace_message, container, false);
			if (msg != null) {
				TextView tv = (TextView) view.findViewById(R.id.content_replce_msg);
				tv.setText(msg);
			}
			return view;
		}

		public void setMsgString(String msg) {
			this.msg = msg;
			if (view != null) {
				TextView tv = (TextView) view.findViewById(R.id.content_replce_msg);
				if (tv != null) {
					tv.setText(msg);
				}
			}
		}
	}

	/**
	 * Disconnect and version are handled here and the home arrow finishes the activity; any other
	 * item goes to the superclass, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if (id == R.id.action_disconnect) {
			disconnectDevice();
		} else if (id == R.id.action_version) {
			showVersionDialog();
		} else if (id == android.R.id.home) {
			finish();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * CLEAR_TOP together with NEW_TASK brings the unit-selection screen forward and removes
	 * activities above an existing instance of it; the shared btManager itself is not disconnected
	 * here.
	 */
	protected void disconnectDevice() {
		stopActivityService();
		Intent intent = new Intent(getApplicationContext(), UnitSelectActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * If the package lookup throws, the initial value is returned instead of propagating the
	 * error.
	 */
	protected String getRevisionStr() {
		String rev = "";
		Context context = getApplicationContext();
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			rev = packageInfo.versionName;
		} catch (Exception e) {
		}
		return rev;
	}

	protected void showVersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.version_info);
		String app = getString(R.string.version_info_string_app_name);
		String company = getString(R.string.version_info_string_company);
		String rev = getRevisionStr();
		builder.setMessage(String.format("", app, rev, company));
		builder.setCancelable(false);
		builder.setPositiveButton("", null);
		final AlertDialog ad;
		ad = builder.create();
		ad.show();

		try {
			// Climbs three parents up from the positive button to reach the dialog's content area,
			// so a tap anywhere there counts toward the debugging unlock. If the view tree has a
			// different shape, the cast or null access is caught and only printed.
			final View topView = (View) ad.getButton(DialogInterface.BUTTON_POSITIVE).getParent().getParent().getParent();
			topView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					countDebugClick();
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every normal finish also stops the activity service and any pending loading watch.
	 */
	@Override
	public void finish() {
		super.finish();
		stopActivityService();
	}

	/**
	 * Unlock rule: debugClickLimitTimes taps whose first and last are less than debugClickDuration
	 * milliseconds apart. The history is static, so taps accumulate across dialogs and activity
	 * instances.
	 */
	static final int debugClickDuration = 3000;
	static final int debugClickLimitTimes = 10;
	static List<Date> debugModeClickHistory = new ArrayList<Date>();
	static final String debuggingPrefKey = "DEBUGGING";

	/**
	 * Each tap is appended. Once ten are held, the newest is compared with the oldest. For
	 * example, taps every 300 ms from 0 to 2700 give 2700 < 3000 and enable debugging. The loop
	 * then trims the list to nine entries, so each later tap is judged against the nine before it.
	 */
	protected void countDebugClick() {
		if (isDebugging()) {
			showToast("Debugging mode: ON");
		}
		else {
			if (debugModeClickHistory == null) {
				debugModeClickHistory = new ArrayList<Date>();
			}
			List<Date> h = debugModeClickHistory;
			h.add(new Date());
			if (h.size() >= debugClickLimitTimes) {
				long latest, first;
				latest = h.get(h.size() - 1).getTime();
				first = h.get(0).getTime();
				if (latest - first < debugClickDuration) {
					setDebugging(true);
					showToastLong("Debugging mode: ON");
				}
				while (h.size() >= debugClickLimitTimes) {
					h.remove(0);
				}
			}
		}
	}

	/**
	 * Debugging is on when the version name matches the angel pattern or when the DEBUGGING
	 * preference is set. Both are read on every call, and many paths call it: responses, error
	 * messages, command setup and BT logging.
	 */
	protected boolean isDebugging() {
		String rev = getRevisionStr();
		boolean debuggingRev = Pattern.compile(angel).matcher(rev).find();
		boolean debuggingMode = getPreferences().getBoolean(debuggingPrefKey, false);
		return debuggingRev || debuggingMode;
	}

	/**
	 * commit writes synchronously, so a following isDebugging call sees the new value.
	 */
	protected void setDebugging(boolean debugging) {
		getPreferences().edit().putBoolean(debuggingPrefKey, debugging).commit();
	}

	int getFragmentId() {
		return 0;
	}

	Fragment getContentFragment() {
		return withResourceId(new LayoutFragment(), getFragmentId());
	}

	/**
	 * Argument key shared by withResourceId and LayoutFragment.
	 */
	static final String RESOURCE_ID = "resourceId";

	/**
	 * The id goes in the fragment's arguments, which the framework hands back to the fragment that
	 * it recreates on restore.
	 */
	static <T extends Fragment> T withResourceId(T fragment, int resourceId) {
		Bundle args = new Bundle();
		args.putInt(RESOURCE_ID, resourceId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Public, static and with the implicit no-argument constructor, so the framework can recreate
	 * it. It relies on arguments set by withResourceId.
	 */
	public static class LayoutFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(getArguments().getInt(RESOURCE_ID), container, false);
		}
	}

	@Override
	protected void setupAppStaff() {
		super.setupAppStaff();
		if (shouldUseBtManager()) {
			setupBtManager();
		}
	}

	/**
	 * The order matters: setupBtManager only creates a manager while the field is null, and
	 * setupBtManagerDev dereferences it. Clearing first therefore yields a fresh manager pointed
	 * at the currently stored address, with debug logging applied again.
	 */
	protected void resetBtManager() {
		nullifyBtManager();
		setupBtManager();
		setupBtManagerDev();
	}

	protected void nullifyBtManager() {
		if (btManager != null) {
			btManager.disconnect();
			btManager = null;
		}
	}

	protected boolean shouldUseBtManager() {
		return true;
	}

	protected void setupBtManager() {
		// The target address is read from preferences only when the manager is created; a later
		// setConnectionTargetBtAddress takes effect only after resetBtManager.
		if (btManager == null) {
			btManager = new BtConnectionManager();
			btManager.setDeviceAddress(getConnectionTargetBtAddress());
			// Logging is set up separately in setupBtManagerDev().
		}
	}

	protected void setupBtManagerDev() {
		// Requires btManager to be non-null; doOnStart calls this only when shouldUseBtManager is
		// true.
		if (isDebugging()) {
			btManager.setLoggable(getLog());
		}
	}

	protected IOStreamProvider getIOStreamProvider() {
		// The current manager is captured once, so a provider keeps using it even after
		// resetBtManager replaces the static field. getLock returns that manager, so providers
		// built from the same manager hand out the same lock object.
		final BtConnectionManager bm = btManager;
		return new IOStreamProvider() {

			@Override
			public OutputStream getOutputStream() throws Exception {
				return bm.getOutputStream();
			}

			@Override
			public InputStream getInputStream() throws Exception {
				return bm.getInputStream();
			}

			@Override
			public Object getLock() {
				return bm;
			}

			@Override
			public void release() {
				loge("# relasing socket");
				if (bm != null) {
					bm.disconnect();
				}
			}
		};
	}

	/**
	 * Lets a response name the page that created it, so isSuitableResponse can filter it.
	 */
	public static interface RequestSourceHolder {
		public String getRequestSource();
	}

	protected String getRequestSourceName() {
		// Class toString gives "class " followed by the fully qualified name, so every instance of
		// the same activity class shares one source name.
		return getClass().toString();
	}

	@Override
	public boolean isSuitableResponse(Response resp) {
		// Responses that do not implement RequestSourceHolder, or where either name is null, are
		// accepted. Only two non-null names that differ cause a rejection.
		boolean suitable = true;
		if (resp instanceof RequestSourceHolder) {
			String sourceIdOfResponse = ((RequestSourceHolder) resp).getRequestSource();
			String sourceIdOfPage = getRequestSourceName();
			if (sourceIdOfPage != null && sourceIdOfResponse != null) {
				suitable = sourceIdOfPage.equals(sourceIdOfResponse);
			}
		}
		return suitable;
	};

	@Override
	public void onResponse(Response resp) {
		if (resp instanceof GeneralResponse) {
			onGeneralResponse((GeneralResponse) resp);
		} else if (resp instanceof ErrorResponse) {
			onErrorResponse((ErrorResponse) resp);
		} else {
			// Responses of any type other than GeneralResponse or ErrorResponse are also logged in
			// debug mode after dispatch, including types with no handler here.
			if (resp instanceof PollingResponse) {
				onPollingResponse((PollingResponse) resp);
			}
			else if (resp instanceof UserAuthCheckResponse) {
				onUserAuthCheckResponse((UserAuthCheckResponse) resp);
			}
			if (isDebugging()) {
				logd(resp.toString());
			}
		}
	}

	/**
	 * Serializable with a fixed serialVersionUID so the stored history file keeps deserializing.
	 * compareTo orders records by date, oldest first, which writeConnectionHistory relies on when
	 * trimming.
	 */
	protected static class ConnectionHistoryRecord implements Comparable<ConnectionHistoryRecord>, Serializable {
		private static final long serialVersionUID = -1321740969483148235L;
		public String address;
		public Date date;
		public String name;
		public String username;
		public String ppp;

		public ConnectionHistoryRecord(String address, Date date) {
			super();
			this.address = address;
			this.date = date;
		}

		public ConnectionHistoryRecord(String address, Date date, String name) {
			super();
			this.address = address;
			this.date = date;
			this.name = name;
		}

		/**
		 * This is the constructor updateConnectionHistory uses; the passwd argument is stored in
		 * ppp.
		 */
		public ConnectionHistoryRecord(String address, Date date,	String username, String passwd) {
			super();
			this.address = address;
			this.date = date;
			this.username = username;
			this.ppp = passwd;
		}

		@Override
		public String toString() {
			return "ConnectionHistoryRecord ["
					+ "address=" + address
					+ ", date=" + date
					+ ", name=" + name
					+ ", username=" + username
					+ ", passwd=" + ppp
					+ "]";
		}

		@Override
		public int compareTo(ConnectionHistoryRecord another) {
			return date.compareTo(another.date);
		}
	}


	@Override
	public void onErrorInResponseHandling(Response resp, Exception e) {
		hideLoading();
		// showingErrorDialog is set before showing and never cleared in this class, so each
		// activity instance shows at most one such dialog, whose button finishes the activity.
		if (!showingErrorDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.common_error_title);
			builder.setMessage(createErrorMessageString(resp, e));
			builder.setPositiveButton("", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			showingErrorDialog = true;
			builder.create().show();
		}
	};

	protected String createErrorMessageString(Response resp, Exception e) {
		String msg = getString(R.string.common_error_msg);
		// In debug mode, the full stack trace of the exception is appended after a blank line.
		if (isDebugging() && e != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String stacktrace = sw.toString();
			msg += "\n\n" + stacktrace;
		}
		return msg;
	}
	
	protected void onGeneralResponse(GeneralResponse resp) {
		// Only responses tagged "general_command" are logged, capped at the first 30 lines; other
		// tags do nothing unless a subclass overrides this.
		if (resp.what.equals("general_command")) {
			if (resp.lines.size() < 30) {
				for (String line : resp.lines) {
					logd("| " + line);
				}
			}
			else {
				for (int i = 0; i < 30; i++) {
					logd("| " + resp.lines.get(i));
				}
			}
		}
	}
	
	/**
	 * The one- and two-argument forms pass setTimeout false, leaving the processor's own initial
	 * timeout in place. The three-argument form always sets the given value, even 0.
	 */
	protected Request createGeneralCommandRequest(String command) {
		return createGeneralCommandRequest(command, "general_command");
	}

	protected Request createGeneralCommandRequest(String command, String what) {
		return createGeneralCommandRequest(command, what, 0, false);
	}
	
	protected Request createGeneralCommandRequest(String command, String what, int initialTimeoutMillis) {
		return createGeneralCommandRequest(command, what, initialTimeoutMillis, true);
	}
	
	private Request createGeneralCommandRequest(String command, String what, int initialTimeoutMillis, boolean setTimeout) {
		// One response object per request: the runnable fills it and getResponse returns that same
		// instance.
		GeneralResponse response = new GeneralResponse();
		Request request = new Request() {
			
			@Override
			public RunnableEx getRunnable() {
				return new RunnableEx() {
					
					@Override
					public void run() throws Exception {
						GeneralCommandProcessor cp = new GeneralCommandProcessor();
						setupCommandProcessor(cp);
						if (setTimeout) {
							cp.setInitialTimeoutMillis(initialTimeoutMillis);
						}
						try {
							cp.process(command);
						} catch (Exception e) {
							response.errorOccurred = true;
							response.errorNo = cp.getErrorNo();
						}
						response.command = command;
						response.what = what;
						response.lines = cp.lines;
					}
				};
			}
			
			@Override
			public Response getResponse() {
				return response;
			}
		};
		return request;
	}
	
	/**
	 * An inner class, so getRequestSource asks the owning activity for its source name.
	 */
	public class GeneralResponse implements Response, RequestSourceHolder {
		public String command;
		public List<String> lines = new ArrayList<String>();
		public boolean errorOccurred;
		public int errorNo;
		public String what;
		public int code;

		@Override
		public String getRequestSource() {
			return getRequestSourceName();
		}
	}
	
	protected void onErrorResponse(ErrorResponse resp) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String detailMsg = "";
		// With a null response the detail stays empty. For BtConnectionMgrException the detail
		// comes from its own detail record; for other exceptions it is the message.
		if (resp != null) {
			Exception e = resp.getException();
			e.printStackTrace();
			if (e instanceof BtConnectionManager.BtConnectionMgrException) {
				detailMsg = ((BtConnectionManager.BtConnectionMgrException) e).getDetail().message;
			} else {
				detailMsg = e.getMessage();
			}
		}

		String msg = getString(R.string.commu_error_dialog_msg);
		if (isDebugging()) {
			String debugMsg = String.format(
					getResources().getString(R.string.commu_error_dialog_msg_debug_info), detailMsg);
			msg += "\n" + debugMsg;
		}

		builder.setMessage(msg);
		builder.setTitle(R.string.commu_error_dialog_title);
		// The dialog cannot be cancelled, so its only exit is the button, which runs
		// finishOnError.
		builder.setCancelable(false);
		builder.setPositiveButton("",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						finishOnError();
					}
				});
		builder.show();
	}

	/**
	 * Works like disconnectDevice: it stops the service and brings unit selection to the front
	 * with CLEAR_TOP and NEW_TASK.
	 */
	protected void finishOnError() {
		stopActivityService();
		Intent intent = new Intent(getApplicationContext(), UnitSelectActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	protected int getPollingIntervalMillis() {
		return POLLING_INTERVAL_MS;
	}

	protected void setupPollingTask() {
		// Every tick posts a new polling request; postRequest drops it when an equal one is still
		// queued. The default interval is POLLING_INTERVAL_MS, 2000 ms.
		registerPeriodicTask("status-polling", getPollingIntervalMillis(), new Runnable() {
			
			@Override
			public void run() {
				postRequest(createPollingRequest());
			}
		});
	}

	protected void setupUserAuthCheckTask() {
		registerPeriodicTask("user-auth-check", USERAUTH_CHECK_INTERVAL_MS, new Runnable() {
			
			@Override
			public void run() {
				postRequest(createUserAuthCheckRequest());
			}
		});
	}

	private static final String CONNECTION_HISTORY_FILENAME = "CONNECTION_HISOTRY";
	private static final int MAX_HISTORY_LENGTH = 5;
	protected static final int POLLING_INTERVAL_MS = 2000;
	protected static final int USERAUTH_CHECK_INTERVAL_MS = 2000;
	
	protected boolean doPolling = true;
	protected boolean doUserAuthCheck = true;

	@Override
	protected void postRequest(Request req) {
		// An IntegratableRequest is dropped when compareTo reports it equal to one already in the
		// queue. If a previous poll has not run yet when the timer fires again, no second copy is
		// added.
		if (req instanceof IntegratableRequest) {
			IntegratableRequest ireq = (IntegratableRequest) req;
			Iterator<Request> iterator = getRequestQueue().iterator();
			while (iterator.hasNext()) {
				Request r = iterator.next();
				if (r instanceof IntegratableRequest && ireq.compareTo((IntegratableRequest) r) == 0) {
					// an equivalent request is already queued
					return;
				}
			}
		}
		super.postRequest(req);
	}
	
	protected boolean shouldPolling() {
		return doPolling;
	}

	protected boolean shouldCheckUserAuth() {
		return doUserAuthCheck;
	}

	/**
	 * Runs on every transition to Running and registers each task the subclass has not turned off.
	 */
	protected void onPageStateRunning() {
		if (shouldCheckUserAuth()) {
			setupUserAuthCheckTask();
		}
		if (shouldPolling()) {
			setupPollingTask();
		}
	}
	
	protected boolean shouldCheckUserAuthOnPolling() {
		return true;
	}
	
	protected Request createPollingRequest() {
		PollingResponse resp = new PollingResponse();
		Request req = new IntegratableRequest() {

			@Override
			public RunnableEx getRunnable() {
				return new RunnableEx() {
					
					@Override
					public void run() throws Exception {
						FStatEx fs = new FStatEx();
						setupCommandProcessor(fs);
						// A malformed device reply marks the response failed and leaves the other
						// fields at their defaults. Other exceptions propagate out of run.
						try {
							fs.process("");
						}
						catch (CommandProcessor.MalformattedResponseException e) {
							resp.failed = true;
							return;
						}
						resp.rec = fs.isRecording();
						resp.calc = fs.isCalculating();
						resp.settingKey = fs.getConfigKey();
						resp.mbreclist = fs.getMbreclist();
					}
				};
			}

			@Override
			public Response getResponse() {
				return resp;
			}

			@Override
			public String getRequestName() {
				return "status-polling";
			}
		};
		return req;
	}

	protected Request createUserAuthCheckRequest() {
		UserAuthCheckResponse resp = new UserAuthCheckResponse();
		Request req = new IntegratableRequest() {

			@Override
			public RunnableEx getRunnable() {
				return new RunnableEx() {
					
					@Override
					public void run() throws Exception {
						FUser fu = new FUser();
						setupCommandProcessor(fu);
						try {
							fu.process("FUser,0");
						}
						catch (CommandProcessor.MalformattedResponseException e) {
							resp.failed = true;
							return;
						}
						// A login is treated as active only when exactly one auth record comes
						// back; otherwise record stays null.
						resp.doingLogin = (fu.authRecords.size() == 1);
						if (resp.doingLogin) {
							resp.record = fu.authRecords.get(0);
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
				return "userauth-polling";
			}
		};
		return req;
	}

	protected boolean hasPermission(UserAuthority ua) {
		// Before the first successful auth response, the map is null and every authority counts as
		// granted.
		return userAuthMap != null ? userAuthMap.get(ua) : true;
	}

	protected void onPollingResponse(PollingResponse resp) {
		// Failed polls are ignored entirely. The first success sets a baseline and calls
		// onOperationStatusReceived. Later polls fire onOperationStatusChanged when either flag
		// differs; for example, recording going false to true with calculating unchanged gives
		// (false, true, c, c). The fields are updated before each hook runs.
		if (!resp.failed) {
			if (!pollingInitialized) {
				recording = resp.rec;
				calculating = resp.calc;
				settingKey = resp.settingKey;
				pollingInitialized = true;
				mbreclist = resp.mbreclist;
				onOperationStatusReceived(recording, calculating);
			}
			else {
				mbreclist = resp.mbreclist;
				if (!(recording == resp.rec && calculating == resp.calc)) {
					boolean oldRec = recording;
					boolean newRec = resp.rec;
					boolean oldCalc = calculating;
					boolean newCalc = resp.calc;
					recording = resp.rec;
					calculating = resp.calc;
					onOperationStatusChanged(oldRec, newRec, oldCalc, newCalc);
				}
				// settingKey starts at -1, but the first poll stores the device's key as a
				// baseline, so onSettingKeyChanged fires only on later differences.
				if (settingKey != resp.settingKey) {
					settingKey = resp.settingKey;
					onSettingKeyChanged();
				}
			}
		}
	}

	protected void onUserAuthCheckResponse(UserAuthCheckResponse resp) {
		if (!resp.failed) {
			if (resp.doingLogin) {
				Map<UserAuthority, Boolean> newUserAuthMap = new HashMap<UserAuthority, Boolean>();
				// Converts by enum name. valueOf throws IllegalArgumentException if FUser defines
				// a name that UserAuthority lacks, so the two enums must stay in step.
				for (FUser.UserAuthority a : resp.record.authMap.keySet()) {
					newUserAuthMap.put(UserAuthority.valueOf(a.name()), resp.record.authMap.get(a));
				}
				if (!userAuthCheckInitialized) {
					userAuthMap = newUserAuthMap;
					userAuthCheckInitialized = true;
					onUserAuthReceived(newUserAuthMap);
				}
				else {
					// Unlike polling, the hook here receives both maps before the field is
					// replaced, so it can compare the old and new permissions.
					if (!newUserAuthMap.equals(userAuthMap)) {
						onUserAuthChanged(userAuthMap, newUserAuthMap);
						userAuthMap = newUserAuthMap;
					}
				}
			}
		}
	}

	protected void onOperationStatusReceived(boolean rec, boolean calc) {
	}

	protected void onOperationStatusChanged(boolean oldRec, boolean newRec, boolean oldCalc, boolean newCalc) {
	}

	protected void onSettingKeyChanged() {
	}

	protected void onUserAuthReceived(Map<UserAuthority, Boolean> newUserAuthMap) {
	}

	Map<UserAuthority, Boolean> userAuthMap;

	/**
	 * Names must match FUser.UserAuthority, since onUserAuthCheckResponse maps between the two
	 * enums by name.
	 */
	protected static enum UserAuthority {
		MEMORY, MATH, DATA_SAVE, MESSAGE, BATCH, ALARM_ACK,
		COMMU, SCREEN_OPE, TIME_CHANGE, CONFIG_CHANGE, EXT_MEMORY,
		SYSTEM_OPE, OUTPUT_OPE, INPUT_MODIFY_OPE;
	}

	protected void onUserAuthChanged(
			Map<UserAuthority, Boolean> oldUserAuthMap,
			Map<UserAuthority, Boolean> newUserAuthMap) {
		
	}

	/**
	 * Inner classes, like GeneralResponse, so the source name comes from the activity that built
	 * the request.
	 */
	protected class UserAuthCheckResponse implements Response, RequestSourceHolder {
		public boolean doingLogin;
		public boolean failed;
		public FUser.UserAuthRecord record;

		@Override
		public String getRequestSource() {
			return getRequestSourceName();
		}
	}

	protected class PollingResponse implements Response, RequestSourceHolder {
		public boolean rec;
		public boolean calc;
		public boolean failed;
		public long settingKey;
		protected List<Boolean> mbreclist;

		@Override
		public String getRequestSource() {
			return getRequestSourceName();
		}
	}
	
	public static enum PageStatus {
		PreBuild, ReceivingSetting, Running, SendingCommands,
	}

	public PageStatus getPageState() {
		return pageState;
	}

	public void setPageState(PageStatus pageState) {
		// Setting Running again, even from Running, calls onPageStateRunning again.
		this.pageState = pageState;
		if (this.pageState == PageStatus.Running) {
			onPageStateRunning();
		}
	}

	/** Returns true when the page state is same as the given */
	public boolean isPageState(PageStatus pageState) {
		// Treats a null state as PreBuild and stores that value.
		if (this.pageState == null) {
			this.pageState = PageStatus.PreBuild;
		}
		return this.pageState == pageState;
	}

	static final String targetDeviceAddressPrefKey = "BT_ADDRESS";
	static final String logOptionPrefKey = "LOG_OPTION";
	static final String sharedPrefName = "AppSharedSettings";

	/**
	 * One private preferences file holds the address, the log option and the debugging flag for
	 * every activity built on this class.
	 */
	protected SharedPreferences getPreferences() {
		return getSharedPreferences(sharedPrefName, MODE_PRIVATE);
	}

	protected final void setConnectionTargetBtAddress(String btAddress) {
		getPreferences().edit().putString(targetDeviceAddressPrefKey, btAddress).commit();
	}

	protected final String getConnectionTargetBtAddress() {
		// Falls back to an empty string when no address has been saved.
		return getPreferences().getString(targetDeviceAddressPrefKey, "");
	}

	protected final boolean hasLogOption() {
		// Logging defaults to on when the option has never been saved.
		return getPreferences().getBoolean(logOptionPrefKey, true);
	}

	protected final void setLogOption(boolean logOption) {
		getPreferences().edit().putBoolean(logOptionPrefKey, logOption).commit();
	}

	protected final boolean isCelsius() {
		return celsiusMode;
	}

	protected final void setCelsius(boolean celsiusMode) {
		this.celsiusMode = celsiusMode;
	}

	boolean pollingInitialized = false;

	boolean recording = false;
	boolean calculating = false;
	long settingKey = -1;

	protected List<Boolean> mbreclist;

	boolean userAuthCheckInitialized = false;

	/**
	 * Sleeps for the timeout, then runs the action unless cancelled. cancel only sets the flag and
	 * does not wake the thread. An interrupt ends the sleep early, after which the action still
	 * runs if the watch was not cancelled.
	 */
	protected static class LoadingWatchThread extends Thread {
		int timeoutMillis = 20000;
		Runnable action;
		boolean canceled = false;

		@Override
		public void run() {
			try {
				sleep(timeoutMillis);
			} catch (InterruptedException e) {
			}
			try {
				if (!canceled) {
					if (action != null) {
						action.run();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public LoadingWatchThread(int timeoutMillis, Runnable action) {
			super();
			this.timeoutMillis = timeoutMillis;
			this.action = action;
		}

		public void cancel() {
			canceled = true;
		}
	};

	protected LoadingWatchThread loadingWatchThread;

	protected void cancelLoadingWatch() {
		if (loadingWatchThread != null) {
			loadingWatchThread.cancel();
			loadingWatchThread = null;
		}
	}

	@Override
	protected void stopActivityService() {
		super.stopActivityService();
		cancelLoadingWatch();
	}

	/**
	 * Passed through the LoadingWatchThread constructor, so it replaces that class's 20000 ms
	 * field default.
	 */
	protected final int LOADING_TIMEOUT_MILLIS_DEFAULT = 30000;

	protected int getLoadingTimeoutMillis() {
		return LOADING_TIMEOUT_MILLIS_DEFAULT;
	}
    
    /**
     * Prepends each entry, so the output is newest first. For example, ["a","b","c"] builds "a\n",
     * then "b\na\n", then "c\nb\na\n".
     */
    protected static String getCatString(List<String> logs) {
    	String cat = "";
    	for (String l : logs) {
    		cat = l + "\n" + cat;
    	}
    	return cat;
    }

	/**
	 * Built once at class load and shared by every read and write of the history file. getCipher
	 * returns null if any setup step throws.
	 */
	private static final Cipher encCipher = getCipher(true);
	private static final Cipher decCipher = getCipher(false);

	private static Cipher getCipher(boolean encrypting) {
		byte[] key = Arrays.copyOf(angel.getBytes(), Math.max(angel.getBytes().length, DESKeySpec.DES_KEY_LEN));
		try {
			// Create a DESKeySpec object using the secret key
			DESKeySpec desKeySpec = new DESKeySpec(key);

			// Create a SecretKey object from the key
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

			Cipher instance = Cipher.getInstance("DES/ECB/PKCS5Padding");
			instance.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey);
			return instance;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decrypts and deserializes the whole map. A missing file or any read or class error is
	 * printed and yields null; getConnectionHistory turns that into an empty map.
	 */
	protected Map<String, ConnectionHistoryRecord> readConnectionHistory() {
		HashMap<String, ConnectionHistoryRecord> map = null;
		try (FileInputStream fis = openFileInput(CONNECTION_HISTORY_FILENAME)) {
			BufferedInputStream bis = new BufferedInputStream(fis);
			CipherInputStream cis = new CipherInputStream(bis, decCipher);
			ObjectInputStream ois = new ObjectInputStream(cis);
			map = (HashMap<String, ConnectionHistoryRecord>) ois.readObject();
			ois.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return map;
	}
	
	protected Map<String, ConnectionHistoryRecord> getConnectionHistory() {
		Map<String, ConnectionHistoryRecord> map = readConnectionHistory();
		if (map == null) {
			map = new HashMap<String, ConnectionHistoryRecord>();
		}
		return map;
	}
	
	/**
	 * Keyed by address, so reconnecting to the same device replaces its old entry instead of
	 * adding one.
	 */
	protected void updateConnectionHistory(Map<String, ConnectionHistoryRecord> map) {
		map.put(getConnectionTargetBtAddress(),
				new ConnectionHistoryRecord(getConnectionTargetBtAddress(), new Date(), getLoginuser(), getLoginpasswd()));
	}

	protected void writeConnectionHistory() {
		Map<String, ConnectionHistoryRecord> map = getConnectionHistory();
		updateConnectionHistory(map);

		// Keeps the five newest records: sort by date ascending, reverse, then take the first
		// five. With six entries, the oldest one is dropped.
		if (map.size() > MAX_HISTORY_LENGTH) {
			List<ConnectionHistoryRecord> histories = new ArrayList<ConnectionHistoryRecord>(map.values());
			Collections.sort(histories);
			Collections.reverse(histories);
			map.clear();
			for (ConnectionHistoryRecord record : histories.subList(0, MAX_HISTORY_LENGTH)) {
				map.put(record.address, record);
			}
		}

		try (FileOutputStream fos = openFileOutput(CONNECTION_HISTORY_FILENAME, Context.MODE_PRIVATE)) {
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			CipherOutputStream cos = new CipherOutputStream(bos, encCipher);
			ObjectOutputStream oos = new ObjectOutputStream(cos);
			oos.writeObject(map);
			// Closing the object stream flushes through the cipher stream, which writes the final
			// padded block; the whole map replaces the previous file contents.
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set by onErrorInResponseHandling so that repeated handling failures do not stack dialogs.
	 */
	protected boolean showingErrorDialog = false;

	/**
	 * Order matters: app setup creates btManager first, so setupBtManagerDev can dereference it.
	 * The page is built only while still in PreBuild, so a restart does not rebuild it.
	 */
	protected void doOnStart() {
		setupAppStaff();
		setupServiceThreads();
		if (shouldUseBtManager()) {
			setupBtManagerDev();
		}

		if (shouldBuildPage()) {
			buildPage();
		}
	}
	
	protected boolean shouldBuildPage() {
		return isPageState(PageStatus.PreBuild);
	}

	protected void buildPage() {
		setPageState(PageStatus.Running);
	}

	protected void doOnRestart() {

	}

	protected void doOnResume() {

	}

	protected void doOnStop() {
		clearAliveThreads();
	}

	protected void doOnDestroy() {
		hideLoading();
	}

	protected void setupCommandProcessor(CommandProcessor cp) {
		// Each processor gets a new provider bound to the btManager current at this moment. Device
		// error logs are forwarded only in debug mode and only while log is non-null.
		cp.setStreamProvider(getIOStreamProvider());
		if (isDebugging()) {
			CommandProcessor.ErrorLog elog = new CommandProcessor.ErrorLog() {
				@Override
				public void e(String tag, String msg) {
					if (log != null) {
						log.e(tag, msg);
					}
				}
			};
			cp.setErrorlog(elog);
		}
	};

	protected ProgressDialog progress;

	protected void showLoading(String title, String message) {
		// A single ProgressDialog is reused for every loading display.
		if (progress == null) {
			progress = new ProgressDialog(this);
		}
		progress.setCancelable(false);
		progress.setMessage(message);
		progress.setTitle(title);
		doShowLoading(progress);
	}

	protected void showLoading(int title, int message) {
		if (progress == null) {
			progress = new ProgressDialog(this);
		}
		progress.setCancelable(false);
		progress.setMessage(getResources().getString(message));
		progress.setTitle(title);
		doShowLoading(progress);
	}

	private void doShowLoading(ProgressDialog dialog) {
		try {
			// Any earlier watch is cancelled first, so only the newest loading call can time out.
			// On timeout, the error dialog is posted to the UI thread through handler. Exceptions
			// here are swallowed.
			cancelLoadingWatch();
			loadingWatchThread = new LoadingWatchThread(getLoadingTimeoutMillis(), new Runnable() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								onErrorResponse(new ErrorResponse(new Exception("Loading dialog timeout")));
							} catch (Exception e) {
							}
						}
					});
				}
			});
			loadingWatchThread.start();
			progress.show();
		} catch (Exception e1) {
		}
	}

	/**
	 * Cancels the timeout watch even when no dialog was ever created.
	 */
	protected void hideLoading() {
		if (progress != null) {
			progress.dismiss();
		}
		cancelLoadingWatch();
	}

	@Override
	protected void onStart() {
		// The locale is recorded before any start work, so onConfigurationChanged has a baseline
		// to compare against.
		localeOriginal = getResources().getConfiguration().locale;
		logd("onStart called");
		super.onStart();
		doOnStart();
	}

	@Override
	protected void onRestart() {
		logd("onRestart called");
		super.onRestart();
		doOnRestart();
	}

	@Override
	protected void onResume() {
		logd("onResume called");
		super.onResume();
	}

	@Override
	protected void onStop() {
		logd("onStop called");
		super.onStop();
		doOnStop();
	}

	@Override
	protected void onDestroy() {
		logd("onDestroy called");
		super.onDestroy();
		doOnDestroy();
	}

	protected void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	protected void showToastLong(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	protected void showToast(int strId) {
		Toast.makeText(this, strId, Toast.LENGTH_SHORT).show();
	}

	protected void showToastLong(int strId) {
		Toast.makeText(this, strId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Weighted size estimate: ASCII counts 1, up to 0x7FF counts 1.5, a surrogate pair counts 4
	 * and skips its low half, and anything else counts 2. The total is rounded up; for example,
	 * "a" plus U+00E9 gives 2.5, which becomes 3.
	 */
	protected static int countGxUtf8(CharSequence sequence) {
		double count = 0;
		for (int i = 0, len = sequence.length(); i < len; i++) {
			char ch = sequence.charAt(i);
			if (ch <= 0x7F) {
				count++;
			} else if (ch <= 0x7FF) {
				count += 1.5;
			} else if (Character.isHighSurrogate(ch)) {
				count += 4;
				++i;
			} else {
				count += 2;
			}
		}
		return (int) Math.ceil(count);
	}
	
	protected GstarExquipment createEquipment() {
		GstarExquipment equipment = new GstarExquipment();
		final AppBasicActivity activity = this;
		// The equipment's processors are configured through this activity's setupCommandProcessor,
		// so they share its BT stream provider and debug error logging.
		equipment.setCpSetupper(new CommandProcessor.Setupper() {
			@Override
			public void setupCommandProcessor(CommandProcessor cp) {
				activity.setupCommandProcessor(cp);
			}
		});
		return equipment;
	}
}
