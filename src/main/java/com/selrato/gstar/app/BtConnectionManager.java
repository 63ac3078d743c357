/*
 * Holds one Bluetooth RFCOMM socket to a bonded device chosen by address. doConnect checks the
 * adapter, looks the address up among bonded devices, opens an insecure socket for a fixed service
 * UUID, connects and reads one initial line. Each failure is thrown as a BtConnectionMgrException
 * whose BtError names the step. The stream getters reconnect first whenever the socket is missing
 * or disconnected, so callers can ask for streams directly. Logging goes to an optional Loggable
 * under the tag btm.
 */
package com.selrato.gstar.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BtConnectionManager {
	String deviceAddress;
	
	BluetoothSocket socket;
	BluetoothDevice device;
	AbstractActivity.Loggable log;
	static final int successiveConnectionGap = 2000; //msec
	
	public void setDeviceAddress(String newDeviceAddress) {
		// Setting the address leaves any open socket as it is; the new address is used at the next
		// doConnect.
		if ((deviceAddress == null) || !deviceAddress.equals(newDeviceAddress)) {
			deviceAddress = newDeviceAddress;
		}		
    }
	
	public void connect() throws Exception{
		doConnect();
	}
	
	public void disconnect() {
		doDisconnect();
	}
	
	public OutputStream getOutputStream() throws Exception {
		// After disconnecting, the output path waits successiveConnectionGap (2000 ms) before
		// reconnecting; the input path below reconnects without waiting.
		if ((socket == null) || (!socket.isConnected())) {
			disconnect();
			Thread.sleep(successiveConnectionGap);
			connect();
		}
				
		return(socket.getOutputStream());
	}
	
	public InputStream getInputStream() throws IOException, Exception {	
		if ((socket == null) || (!socket.isConnected()) || (socket.getInputStream() == null)) {
			loge("# doing disconnect&connect");
			disconnect();
			connect();
		}
		return(socket.getInputStream());
	}
	
	
	public static class BtConnectionMgrException extends Exception {
		private static final long serialVersionUID = 577144935723205883L;
		BtError detail;
		public BtError getDetail() {
			return detail;
		}

		public BtConnectionMgrException(BtError detail) {
		this.detail = detail;
		}
	}


	/** connects to the device at deviceAddress using SPP on BT */
	public void doConnect() throws Exception {
		UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			loge("Bluetooth adapter is not available.");
			throw(new BtConnectionMgrException(BtError.BT_ADAPTER_NOT_AVAILABLE));
		}
		if (!btAdapter.isEnabled()) {
			loge("Bluetooth is disabled. Check configuration.");
			throw(new BtConnectionMgrException(BtError.BT_DISABLED));
		}

		
		BluetoothDevice theDevice = null;

		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
		
		for(BluetoothDevice dev : pairedDevices) {
			// The address must match a bonded device's address string exactly; an unpaired address
			// ends as BT_SOCKET_FAILED_TO_GET.
			if (dev.getAddress().equals(deviceAddress)){
				theDevice = dev;
				break;
			}
		}		
		
		if (theDevice == null) {
			loge("Failed to get device");
			throw(new BtConnectionMgrException(BtError.BT_SOCKET_FAILED_TO_GET));
		} 

		//get bluetooth socket 
		try {
			// Any exception from creating the socket is replaced by BT_SOCKET_FAILED_TO_GET, so
			// the original cause is not passed on.
			socket = theDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
		} catch (Exception e){
			loge("Failed to get socket");
			throw(new BtConnectionMgrException(BtError.BT_SOCKET_FAILED_TO_GET));
		}
		
		if (socket == null) {
			loge("socket is null");
			throw(new BtConnectionMgrException(BtError.BT_SOCKET_FAILED_TO_GET));
		} else {
			//connect to remote
			int i = 0;
			long start;
			long stop;
			// Each connect attempt is timed and logged; success leaves the loop, and a failure is
			// thrown as BT_SOCKET_FAILED_TO_CONNECT.
			do {
				loge("starting to socket.connect ");
				start = System.currentTimeMillis();
				try {
					socket.connect();					
					stop = System.currentTimeMillis();
					loge("elapsed time " + (stop - start) + " for socket.connect ");
				} catch (IOException ex) {
					stop = System.currentTimeMillis();
					loge("elapsed time " + (stop - start) + " for socket.connect ended up with exception");
					if (i < 0) {
						loge("Failed to connect. Retrying: " + i + " |" + ex.toString());
						try{Thread.sleep(100);} catch(InterruptedException e){}
						i++;
					} else {
						loge("Failed to connect: " + ex.toString());
						throw(new BtConnectionMgrException(BtError.BT_SOCKET_FAILED_TO_CONNECT));
					}
					continue;
				}
				// connect() terminated succesfully
				break;
			} while(true);
			// Reads one line the device sends after connecting, through TimeoutInput, and logs it
			// when one arrives; the line is otherwise discarded.
			String initialLine = (new TimeoutInput(30, 100, socket.getInputStream())).readLine();
			if (initialLine != null) {
				loge("initial line: " + initialLine);
			}
		} //if
	} 	



	
	public void doDisconnect() {
		try {
			// The fields are nulled only after close succeeds; if close throws, the exception is
			// logged and the socket reference is kept.
			if (socket != null) {
				socket.close();
				device = null;
				socket = null;
			}
		} catch (Exception e){
			loge("Failed to close socket: " + e.toString());
		}
	}

	public void setLoggable(AbstractActivity.Loggable log) {
		this.log = log;
	}
	//control traces for debugging
	protected void logd(String msg) {if (log != null) {log.d("btm", msg);}}
	protected void loge(String msg) {if (log != null) {log.e("btm", msg);}}

	
	/**
	 * Each constant carries readable text in its message field.
	 */
	public enum BtError {
		BT_ADAPTER_NOT_AVAILABLE("Bluetooth adapter is not available."),
		BT_DISABLED("Bluetooth is disabled"),
		BT_SOCKET_FAILED_TO_GET("Failed to get bluetooth socket"),
		BT_SOCKET_FAILED_TO_CONNECT("Bluetooth socket failed to connect");
		
		public String message;
		private BtError(String message) {
			this.message = message;
		}
	}
	

}
