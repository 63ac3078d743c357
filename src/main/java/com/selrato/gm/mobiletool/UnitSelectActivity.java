/*
 * Lists the phone's bonded Bluetooth devices for selection and opens TopActivity for the one
 * tapped. The activity supplies a DeviceListFragment from getContentFragment. Each rebuild, on
 * onStart or after the user enables Bluetooth, goes through fragment.createDeviceList: it clears
 * its rows, calls back into populateDevices to add header and device rows, then installs a fresh
 * adapter. populateDevices checks the adapter first: with none it shows a not-supported message,
 * and when Bluetooth is off it launches the system enable prompt instead of listing. Devices with
 * a stored connection date go under a recent header, and the rest go under a paired header.
 */
package com.selrato.gm.mobiletool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class UnitSelectActivity extends AppBasicActivity 
implements AbstractListFragment.ListEventListener 
{
	/**
	 * Request code that onActivityResult matches to recognise the answer to the enable-Bluetooth
	 * prompt.
	 */
	static final int REQUEST_ENABLE_BT = 10000;	
	/**
	 * Set by startEnableBtActivity and cleared only in onActivityResult for REQUEST_ENABLE_BT, so
	 * repeat calls while the prompt is pending do nothing.
	 */
	boolean doingEnableBt = false; //for avoiding firing enable bt intent during the intent is already on the way
	/**
	 * Assigned in getContentFragment and null until that runs, which is why onStart checks it
	 * before rebuilding.
	 */
	DeviceListFragment deviceListFragment;
	
	
	@Override
	int getContentViewId() {
		return(R.layout.activity_unit_select);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    this.doPolling = false;
	    setDebugging(false);
	}
	
	@Override
	protected boolean shouldDisplayHomeAsUpEnabled() {
		return(false);
	}
	
    @Override
    protected void onStart() {
    	super.onStart();

    	// Rebuilding on every onStart refreshes the list when the user comes back from the
    	// Bluetooth settings screen or from TopActivity.
    	if (deviceListFragment != null) {
    		deviceListFragment.createDeviceList();
    	}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.unit_select, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_add_device:
			// Devices are added in the system Bluetooth settings, so this dialog only explains
			// that and opens them on OK; a failure to start the settings activity is logged, not
			// shown.
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.device_list_move_to_config_title);
			builder.setMessage(R.string.device_list_move_to_config_msg);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
					try {
						startActivity(intent);
					} catch (Exception e) {
				    	loge(e.toString());
				    	e.printStackTrace();
					}
				}
			}); // builder.setPositiveButton
			builder.show();			
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return(handled);
	}	 
	
	
	/**
	 * Returns null when no date is known: any exception while looking up the record or reading its
	 * date is swallowed, and populateDevices treats null as a device never connected.
	 */
	protected Date getLastConnectedDate(String bdAddress) {
		Date result = null;
		
		try {
			ConnectionHistoryRecord rec = getConnectionHistory().get(bdAddress);
			result = rec.date;
		} catch (Exception e) {
		}
		return(result);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_ENABLE_BT) {
			// The flag is cleared before the result is checked, so a later populateDevices can
			// prompt again. RESULT_OK rebuilds the list, RESULT_CANCELED shows a message asking to
			// activate Bluetooth, and other codes change nothing.
			doingEnableBt = false;
			//user might have enabled BT
			if (resultCode == RESULT_OK) {
					deviceListFragment.createDeviceList();
			} else if (resultCode == RESULT_CANCELED) {
				//user might intentionally disable BT or something happened, so call it's off
				setBodyMessageText(R.string.device_list_activate_bt_function);
			}
		}
	}//onActivityResult

	
	public void startEnableBtActivity() {
		if (doingEnableBt == false) {
			doingEnableBt = true;
			// The system shows the prompt and returns its result to onActivityResult under
			// REQUEST_ENABLE_BT.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);		
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		
	}
	
	protected void populateDevices(DeviceListFragment fragment) {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			setBodyMessageText(R.string.device_list_bluetooth_not_supported);
		} else {		
			if (!btAdapter.isEnabled()) {
				startEnableBtActivity();
			} else {			
				//bluetooth adapter is ready to use				
		   		//get list of already-paired devices				
				Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
				
				ArrayList<ConnectionHistoryRecord> usedDeviceInfoList = new ArrayList<ConnectionHistoryRecord>();
				List<BluetoothDevice> unusedDeviceList = new ArrayList<BluetoothDevice>();
				
				// Each bonded device goes into exactly one group: with a last-connected date it
				// becomes a ConnectionHistoryRecord carrying that date, otherwise it is kept as
				// the BluetoothDevice itself.
				for(BluetoothDevice dev : pairedDevices) {
					String bdAddress = dev.getAddress();
					String name = dev.getName();
					
					Date lastConnectedDate = getLastConnectedDate(bdAddress);	
					if (lastConnectedDate == null) {
						unusedDeviceList.add(dev);
					} else {
						ConnectionHistoryRecord rec = new ConnectionHistoryRecord(bdAddress,
								lastConnectedDate,
								name);
						usedDeviceInfoList.add(rec);						
					}
				} //for
				
				
				Collections.sort(usedDeviceInfoList); //sort in ascending order
				Collections.reverse(usedDeviceInfoList); //you need just to reverse it now
				
				// Example: bonded devices A with a history record and B without give the rows
				// recent header, A with its formatted date, paired header, B; an empty group gets
				// no header.
				if (!usedDeviceInfoList.isEmpty()) {
					fragment.addDevice(new DeviceData(getString(R.string.device_list_recent)));
					// Dates are formatted in the locale named by the lang_name string resource, so
					// they follow the app's translation and not the device's default locale.
					Locale resourceLocale = new Locale(getString(R.string.lang_name));
					DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, resourceLocale);
					for(ConnectionHistoryRecord info : usedDeviceInfoList) {
						fragment.addDevice(new DeviceData(info.name, info.address, dateFormatter.format(info.date)));
					}
				}
				if (!unusedDeviceList.isEmpty()) {
					fragment.addDevice(new DeviceData(getString(R.string.device_list_paired)));
					for(BluetoothDevice device : unusedDeviceList) {
						fragment.addDevice(new DeviceData(device.getName(), device.getAddress()));
					}
				}

				// The message view is hidden after listing and shown again only when there are no
				// bonded devices at all.
				hideBodyMessageText();
				if (pairedDevices.isEmpty()) {
					setBodyMessageText(R.string.device_list_no_device_found);
				}
			}//if
		}//if
	}//populateDevices

	protected void hideBodyMessageText() {
		try {
			// If the view is absent, findViewById returns null and the resulting exception is
			// ignored.
			findViewById(R.id.body_message).setVisibility(View.GONE);
		} catch (Exception e){
			// already gone ?
		}
		
	}
	
	protected void setBodyMessageText(int type) {
		try {
			// The argument is a string resource id; any failure here, such as the view being
			// absent, is logged instead of thrown.
			TextView tv = (TextView)findViewById(R.id.body_message);
			tv.setText(type);
			findViewById(R.id.body_message).setVisibility(View.VISIBLE);
		} catch (Exception e){
			loge(e.toString());
		}		
	}

	@Override
	public void onListItemClicked(Object info) {
		// Only DeviceData items start TopActivity; the chosen name and address travel as the NAME
		// and ADDRESS extras.
		if (info instanceof DeviceData) {
			DeviceData data = (DeviceData)info;
			Intent intent = new Intent(this, TopActivity.class);
			intent.putExtra("NAME", data.name);
			intent.putExtra("ADDRESS", data.address);
			startActivity(intent);
		}		
	}

	@Override
	Fragment getContentFragment() {
		// A new fragment is made on each call and kept in deviceListFragment so that onStart and
		// onActivityResult can rebuild its list.
		deviceListFragment = new DeviceListFragment();
		return(deviceListFragment);
	}
	
	@Override
	protected boolean shouldUseBtManager() {
		return false;
	}
    	
	
	public static class DeviceListFragment extends AbstractListFragment {
		
		List<DeviceData> list = new ArrayList<DeviceData>();
		/**
		 * Set in onAttach; createDeviceList and commit dereference it, so they must run only after
		 * the fragment is attached.
		 */
		UnitSelectActivity activity = null;
		
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		// キャストして取得
			this.activity = (UnitSelectActivity)activity;
		}
		
		public void addDevice(DeviceData info) {
			list.add(info);
		}

		protected void createDeviceList() {
			// Clearing first stops rows piling up across rebuilds; when populateDevices adds
			// nothing (Bluetooth off or missing), commit still installs the empty list.
			list.clear();
			activity.populateDevices(this);
			commit();
		}

		public void commit() {
			// Each commit installs a new adapter over the current list, so rows added by addDevice
			// appear only after this call.
			DeviceListAdapter adapter = new DeviceListAdapter(activity, list);
			setListAdapter(adapter);
		}
		

	}//DeviceListFragment


	@Override
	protected void doOnStart() {
		// clear access device
		nullifyBtManager();
		// Before a device is chosen, drops any existing Bluetooth manager and clears the stored
		// target address.
		setConnectionTargetBtAddress("");		
	}

}
