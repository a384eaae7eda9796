package com.dalnetra.perspectives.bigeasy;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

public class BluetoothService extends Service {

	// broadcast action
	public static final String NEW_IR_COMMAND = "BigEasy.NEW_IR_COMMAND";
	public static final String DISPATCH_IR_COMMAND = "BigEasy.DISPATCH_IR_COMMAND";
	public static final String CONNECT_TO_HARDWARE = "BigEasy.CONNECT_TO_HARDWARE";
	public static final String ABORT_CONNECTION = "BigEasy.ABORT_CONNECTION";
	public static final String FOUND_IR_CONTROL = "BigEasy.FOUND_IR_CONTROL";
	public static final String PLAY_MEDIA_TYPE_CONNECTED = "BigEasy.PLAY_MEDIA_TYPE_CONNECTED";
	public static final String PLAY_MEDIA_TYPE_DISCONNECTED = "BigEasy.PLAY_MEDIA_TYPE_DISSCONNECTED";

	private Handler mHandler = new Handler();	// handler that executes code on a thread
	private BluetoothAdapter mBluetoothAdapter;
	private AsyncTask<String, Void, Boolean> mConnectTask;
	private BluetoothDevice mBluetoothDevice;
	private BluetoothSocket mBluetoothSocket;
	private InputStream mInStream;
	private OutputStream mOutStream;
	private int mConnectionState = ClickToPhone.STATUS_NONE;
	private boolean bHardwareAlarm;
		
	private int byte_indx = 0;
	private int _FormatByte, _AddressByte, _LevelByte, _CommandByte;
	
	public static boolean bServiceRunning = false;
	public static boolean bIdentifyRemoteControl = false;
	public static boolean bConnectedToHardware;
	
	// service unique values (mConnectStep)
	private static final int CONNECT_STEP_1 = 0;	// start point; show 'searching' message
	/**
	 * The ++ transitions rely on these values being consecutive: STEP_1+1 is STEP_2 and STEP_3+1
	 * is STEP_4. STEP_5 is only ever assigned directly.
	 */
	private static final int CONNECT_STEP_2 = 1;	// start connect
	private static final int CONNECT_STEP_3 = 2;	// monitor if Connect requested form UI
	private static final int CONNECT_STEP_4 = 3;	// back to start point
	private static final int CONNECT_STEP_5 = 4;	// connecting...

	// service unique values (mDebugIO)
	private boolean mDebugIO = false;
	
	private Toast mDebugToast;
	private TextView mDebugText;

	private boolean mWaitingForFirstPacket;
	
	private boolean mShowDebugData = false;
	
	// sensor status bits from hardware
	private int mStatusBits = -1;
	private int mSwitchBits = 0;
	
	// debouncing for lswitches
	static final int SWITCH_BITS_REPORTING_INTERVAL 				= 10; 	// time interval between switch status updates
	
	// error handling for inputstream
	static final int ERROR_COUNTER_THRESHOLD 						= 200;
	static final int ERROR_COUNTER_THRESHOLD_WHEN_BUSY 				= 2000;
	static final int ERROR_COUNTER_THRESHOLD_WHEN_USING_TOUCHSCREEN = 4000;
	static final int WARNING_COUNTER_THRESHOLD 						= 130;
	
	// communication protocols to hardware
	private boolean bTransmittingLatchedSignal = false;
	
	/**
	 * Cancels a running connect attempt and leaves the status at 3, which keeps the state machine
	 * at the wait step.
	 */
	private BroadcastReceiver rAbortConnection = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mConnectStep == CONNECT_STEP_5) {
				// cancel connectTask
				mConnectTask.cancel(true);
				mConnectStep = CONNECT_STEP_3;
			}
			// STATUS_DISABLED means the connection is already stopped, so teardown and the stopped
			// message run only once.
			if (mConnectionStatus != ClickToPhone.STATUS_DISABLED) {
				if (mConnectionStatus == ClickToPhone.STATUS_CONNECTED) {
					disconnectHardware();
				}
				mHandler.removeCallbacks(mMonitorSwitchBits);
				broadcastConnectionStatus(ClickToPhone.STATUS_DISABLED);

				if (!ClickToPhone.mRemoteControl) {
					startNotification(getText(R.string.connection_stopped), ClickToPhone.STATUS_DISABLED);
				}
			}
			if (!ClickToPhone.mRemoteControl) {
				startNotification(getText(R.string.demo_mode), ClickToPhone.STATUS_DISABLED);
			}
		}
	};
	
	private BroadcastReceiver rShowDemoModeNotification = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startNotification(getText(R.string.demo_mode), ClickToPhone.STATUS_DISABLED);
		}
	};
    
    private BroadcastReceiver rConnectToHardware = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			// only change status when not demo mode
			if (mConnectionStatus == ClickToPhone.STATUS_DISABLED || mConnectionStatus == ClickToPhone.STATUS_NONE) {
				// A request only moves a stopped (3) or idle (0) status to 0. While searching,
				// connected, failed or lost, it is ignored.
				mConnectionStatus = ClickToPhone.STATUS_NONE;
			}
        }
    };
    
    private BroadcastReceiver rAclDisconnected = new BroadcastReceiver() {
    	@Override
		public void onReceive(Context context, Intent intent) {
			// Any ACL disconnect arrives here. Only devices whose names match our prefixes are
			// treated as a lost connection, and a null name matches none. After the user's stop
			// (STATUS_DISABLED) the link going down is no loss.
			BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String name = bluetoothDevice.getName();
			if (name == null)
				name = "";
			if (isOurDevice(name) && mConnectionStatus != ClickToPhone.STATUS_DISABLED) {
				handleIOException();
			}
    	}
    };
    
	private int mConnectionStatus = ClickToPhone.STATUS_NONE; // connection status
	private boolean mInConnectTimeTask = false;		// guards against re-entry of mConnectTimeTask
	
	private int mConnectStep = CONNECT_STEP_3;
	private boolean mBluetoothErrorOccurred = false; // to detect repeat bluetooth errors
	private int mBluetoothConnectionErrors = 0;
	private boolean mHardwareBusy = false;
	
	/**
	 * Connection state machine, run on the handler about every 2 s. STEP_1 goes to STEP_2, which
	 * starts ConnectTask in STEP_5. The task result moves to STEP_3 or STEP_1. STEP_3 waits until
	 * the status leaves 2 or 3, then moves to STEP_4, which goes back to STEP_1.
	 */
	private Runnable mConnectTimeTask = new Runnable() {

		public void run() {
			if (mInConnectTimeTask) {
				Toast.makeText(getApplicationContext(), "error in connect task", Toast.LENGTH_SHORT).show();
				return;
			}
			
			mInConnectTimeTask = true;
			
			boolean bOutOfScope = false;			
			// While Bluetooth is on but no device with one of our name prefixes is bonded, no step
			// runs; the task still reschedules itself.
			if (mBluetoothAdapter.isEnabled() && !isDevicePaired()) {
				bOutOfScope = true;
			}
			
			if (ClickToPhone.mRemoteControl) {	// not in demo mode
				// continue with connect or reconnect
				if (!bOutOfScope) {
					// restart at the wait step when not connected
					if (mConnectionStatus == ClickToPhone.STATUS_DISABLED) {
						// A stopped connection (STATUS_DISABLED) always pins the machine at the wait
						// step.
						mConnectStep = CONNECT_STEP_3;
					}
					switch (mConnectStep) {
					case CONNECT_STEP_1:
						// search for bluetooth devices
						startNotification(getText(R.string.searching_for_switches).toString(), ClickToPhone.STATUS_CONNECTING);
						broadcastConnectionStatus(ClickToPhone.STATUS_CONNECTING);
						mConnectStep++;
						break;
						
					case CONNECT_STEP_3:
						// wait for a connect request
						if (mConnectionStatus == ClickToPhone.STATUS_CONNECTED || mConnectionStatus == ClickToPhone.STATUS_DISABLED) {
							// stay in this step
						} else {
							// The step is advanced before the delayed return, so after a lost
							// connection (STATUS_CONNECTION_LOST) the next run goes through STEP_4 back
							// to STEP_1.
							mConnectStep++;
							if (mConnectionStatus == ClickToPhone.STATUS_CONNECTION_LOST) {
								if (mBluetoothErrorOccurred) {
									mHandler.postDelayed(this, 15 * 1000);	// retry in 15 secs after a bluetooth error
									mInConnectTimeTask = false;
									return;
								} else {
									mHandler.postDelayed(this, 6 * 1000);	// otherwise retry in 6 secs
									mInConnectTimeTask = false;
									return;
								}
							}
						}
						break;
						
					// STEP_5 matches no case, so ticks do nothing while the task runs.
					// onPostExecute sets the next step.
					case CONNECT_STEP_2:
						// just found a device to which we can connect
						mWaitingForFirstPacket = true;
						mConnectStep = CONNECT_STEP_5;
						mConnectTask = new ConnectTask().execute();
						break;
						
					case CONNECT_STEP_4:
						mConnectStep = CONNECT_STEP_1;
						break;
						
					default:
						break;
					}
				}				
			}
			
			// reschedule self
			mHandler.postDelayed(this, 2000);
			mInConnectTimeTask = false;
		}
	};

	/**
	 * Runs connectHardware off the main thread, because socket connect blocks. The elapsed time is
	 * used to tell a fast failure from a slow one.
	 */
	private class ConnectTask extends AsyncTask<String, Void, Boolean> {
		
		private long start_time;

		@Override
        protected void onPreExecute() {
			start_time = System.currentTimeMillis();
        }

		@Override
        protected Boolean doInBackground(final String... args) {
			return connectHardware();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        	
        	// The service may be destroyed before the task ends. The result is then dropped, its
        	// socket closed, and no broadcasts are sent.
        	if (!bServiceRunning) {
        		closeSocket();
        		Toast.makeText(getApplicationContext(), "Oops, still connecting...", Toast.LENGTH_SHORT).show();
        		mConnectStep = CONNECT_STEP_3;
        		return;
        	}
        	
        	// don't process further if the connection was aborted
        	if (mConnectionStatus == ClickToPhone.STATUS_DISABLED) {
        		closeSocket();
        		return;
        	}
        	
        	// broadcast state
        	if (success) {
        		broadcastConnectionStatus(ClickToPhone.STATUS_CONNECTED);
        	} else {
        		broadcastConnectionStatus(ClickToPhone.STATUS_CONNECTION_FAILED);
        	}

			long diftime = System.currentTimeMillis() - start_time;
			
	        if (!isConnected()) {
	        	// a failure within 0.5secs is treated as a bluetooth error
	        	if (diftime < 500) {	// failed in less than 1/2 sec
	    			
	    			// STATUS_DISABLED holds the machine at STEP_3 until runReconnect resets the status to
	    			// STATUS_NONE after 2.5 s.
	    			mBluetoothErrorOccurred = true;
	    			broadcastConnectionStatus(ClickToPhone.STATUS_DISABLED);
	    			
	    			// getConnection error message
	    			boolean bBluetoothOff = false;
	    			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
	    				ClickToPhone.showMsgPanel(getApplicationContext(), getResources().getString(R.string.enabling_bluetooth), -1, ClickToPhone.LENGTH_SHORT);
	    				mBluetoothAdapter.enable();
	    				bBluetoothOff = true;
	    			}
	    			
	    			if (bBluetoothOff) {
	    				// tell user to turn bluetooth radio on
	    				startNotification(getText(R.string.connection_error_bluetooth_off), ClickToPhone.STATUS_DISABLED);
	    			} else {
	    				if (mBluetoothDevice != null) {
	    					String name = mBluetoothDevice.getName();
	    					if (name == null) {
	    						name = "";
	    					}

	    					boolean isValve = false;
	    					boolean isValveProblem = false;
	    					if (name != "" && name.equals("HouseMatePro Mk2")) {
	    						isValve = true;
	    						if (Build.VERSION.SDK_INT  <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	    							isValveProblem = true;
	    						}	    						
	    					}
	    					// The first two fast failures only count. From the third on, restart
	    					// advice is shown, except for the device name tested above on SDK 18
	    					// or lower.
	    					if (mBluetoothConnectionErrors >= 2 ) {
	    						if (!isValve || !isValveProblem) {
	    							// advise user to restart the device
	    							ClickToPhone.showMsgPanel(getApplicationContext(), getResources().getString(R.string.restart_your_device), -1, ClickToPhone.LENGTH_LONG);
	    						}	    						
	    					}
	    					else {
	    						mBluetoothConnectionErrors++;
	    					}
	    					// show 'check bluetooth pairings - try again'
	    					startNotification(getText(R.string.connection_error), ClickToPhone.STATUS_DISABLED);
	    				} else 
	    					startNotification(getText(R.string.connection_error2), ClickToPhone.STATUS_DISABLED);
	    			}
	    			// reconnect
	    			mHandler.postDelayed(runReconnect, 2500);
	    			mConnectStep = CONNECT_STEP_3;
	        	} else {
		        	// connection failed; back to step 0
		        	mConnectStep = CONNECT_STEP_1;
		        	
		        	// STATUS_CONNECTION_FAILED is broadcast but not shown in the message panel.
		        	startNotification(getText(R.string.connection_failed), ClickToPhone.STATUS_CONNECTION_FAILED);
	        	}
	        } else {	// connection succeeded
	        	mBluetoothErrorOccurred = false;
	        	startNotification(getText(R.string.connected), ClickToPhone.STATUS_CONNECTED);
	        	mHandler.postDelayed(mMonitorSwitchBits, 1000);	// start monitoring the input after 1 sec
	        	mConnectStep = CONNECT_STEP_3;
			}
        }
        
        @Override
        protected void onCancelled() { 
    		// connect aborted by user - a socket that connected all the same is closed
    		closeSocket();
    	}
	}
	
	private Runnable runReconnect = new Runnable() {
		@Override
		public void run() {
			// reset the status and timeTask will handle the rest
			mConnectionStatus = ClickToPhone.STATUS_NONE;
		}
	};
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		
		bServiceRunning = true;
    	
		bIdentifyRemoteControl = false;

		if (mDebugIO && mShowDebugData) {
			// create toast and set layout
			mDebugToast = new Toast(this);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.progress_panel, null); 

		    // set a message
		    mDebugText = (TextView) layout.findViewById(R.id.progress_text);
			mDebugText.setText("debugging i/o");
	        
			mDebugToast.setView(layout);
			mDebugToast.setDuration(Toast.LENGTH_SHORT);
			mDebugToast.show();
		}
		
		// start the connect process
		startConnection();

        // register receiver so we know when user wants to 'back out' of a connection
        IntentFilter abort_connection = new IntentFilter(ABORT_CONNECTION);
        ClickToPhone.registerMyReceiver(this, rAbortConnection, abort_connection);
        
        IntentFilter intentConnect = new IntentFilter(CONNECT_TO_HARDWARE);
        ClickToPhone.registerMyReceiver(this, rConnectToHardware, intentConnect);
        
        // handle situation where hardware device is switched off whilst it is paired
        IntentFilter intentCondition = new IntentFilter();
        intentCondition.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        ClickToPhone.registerMyReceiver(this, rAclDisconnected, intentCondition);
	}	// End of onCreate

	@Override
	public void onDestroy() {
		// Receivers are removed first so no broadcast restarts work during teardown.
		unregisterReceiver(rAbortConnection);
		unregisterReceiver(rConnectToHardware);
		unregisterReceiver(rAclDisconnected);
		
		mHandler.removeCallbacks(mConnectTimeTask);
		mHandler.removeCallbacks(mMonitorSwitchBits);
		
		if (mConnectStep == CONNECT_STEP_5) {
			if (mConnectTask != null) {
				mConnectTask.cancel(true);
			}
			mConnectStep = CONNECT_STEP_3;
		}

		releaseBluetooth();
		
		// Cleared last, so a ConnectTask that finishes late sees the service as gone.
		bServiceRunning = false;
	}
	
	/**
	 * True only if Bluetooth is on and a bonded device's name starts with one of our prefixes. A
	 * SecurityException gives false.
	 */
	public static boolean isDevicePaired() {
		boolean bBonded = false;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			int state = bluetoothAdapter.getState();
			if (state == BluetoothAdapter.STATE_ON) {
				Set<BluetoothDevice> bondedDevices = null;
				try {					
					bondedDevices = bluetoothAdapter.getBondedDevices();
				} catch (SecurityException s) {
				}
				if (bondedDevices != null) {
					int n = bondedDevices.size();
					Iterator<BluetoothDevice> iterator = bondedDevices.iterator();
					while (n != 0) {
						BluetoothDevice device = iterator.next();
						String name = device.getName();
						if (name == null) {
							name = "";
						}
						if (isOurDevice(name)) {
							bBonded = true;
							break;
						}
						n--;
					}
				}
			}
		}
		return bBonded;
	}
	
	public static boolean isBluetoothEnabled() {
		boolean bEnabled = false;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {	
			bEnabled  = bluetoothAdapter.isEnabled();
		}
		return bEnabled;
	}
	
	/**
	 * Prefix match, so any suffix after these names is accepted.
	 */
	private static boolean isOurDevice(String name) {
		return name.startsWith("EasyMobile") || name.startsWith("EasyInfraRed") || name.startsWith("EasyRemoteControl");
	}
	
	private void startConnection() {

		// get BluetoothAdapter if possible
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// The first tick runs after 0.5 s and starts at STEP_1.
		mHandler.postDelayed(mConnectTimeTask, 500);

		mConnectStep = CONNECT_STEP_1;
		
		mInConnectTimeTask = false;
	}
	
	private boolean isConnected() {
		return (mConnectionStatus == ClickToPhone.STATUS_CONNECTED);
	}

	private void _sleep() {
		int m_sleep_interval = 1;
		SystemClock.sleep(m_sleep_interval);
	}

	/**
	 * Returns true only when a socket to a bonded device with one of our name prefixes is
	 * connected and both streams are obtained.
	 */
	private boolean connectHardware() {
		// connect to the device
		boolean success = false;

		Set<BluetoothDevice> pairedDevices = null;
		try {
			pairedDevices = mBluetoothAdapter.getBondedDevices();
		} catch (SecurityException s) {
		}
		
		// The first pass only counts matching devices, so the method returns early when none are
		// bonded.
		int bonded = 0;
		if (pairedDevices != null) {
			Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
			int n = pairedDevices.size();
			// The counter stops the loop after size() items instead of using hasNext().
			while (n != 0) {
				BluetoothDevice device = iterator.next();
				String name = device.getName();
				if (name == null) {
					name = "";
				}
				if (isOurDevice(name)) {
					bonded += 1;
				}
				n--;
			}
		}
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			int state = mBluetoothAdapter.getState();
			if (state != BluetoothAdapter.STATE_ON) {
				return success;
			}
			if (bonded == 0) {
				return success;
			}
			Iterator<BluetoothDevice> iterator = pairedDevices.iterator();
			int n = pairedDevices.size();
			while (n != 0) {
				BluetoothDevice device = iterator.next();
				String name = device.getName();
				if (name == null) {
					name = "";
				}
				if (isOurDevice(name)) {
					// mBluetoothDevice keeps the last device tried even when all attempts fail.
					// onPostExecute relies on it being non-null to pick its error message.
					mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
					success = false;

					// Any socket from an earlier attempt is closed before a new one replaces it.
					closeSocket();
					if (openSocket()) {
						if (getIOStreams()) {
			          		success = true;
						}
					}
					if (success) {
						saveDeviceInfo();
						break;
					}
				}
				n--;
			}
		}
		return success;
	}

	/**
	 * Stores the address, name and connect time of the device that connected.
	 */
	private void saveDeviceInfo() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("bluetooth_id_preference", mBluetoothDevice.getAddress());
		editor.putString("bluetooth_friendly_name_preference", mBluetoothDevice.getName());
		long time = System.currentTimeMillis();
		editor.putLong("last_connected_date", time);
		editor.commit();
	}

	/**
	 * Tries an insecure socket first, then a secure one. Any reflection failure counts as not
	 * created.
	 */
	private boolean openSocket() {
		// try insecure socket first
		if (!invokeBluetoothMaster(true)) {
			if (!invokeBluetoothMaster(false)) {	// try secure socket
				return false;
			}
		}
		
		if (!connectSocket())
			return false;
    	
		return true;
	}
	
	private void closeSocket() {
		if (mBluetoothSocket != null) {
			try {
				mBluetoothSocket.close();
			} catch (Exception e) {
			}
		}
	}

	private boolean connectSocket() {
		boolean success = false;
		
		try {
			mBluetoothSocket.connect();
			success = true;
		} catch (Exception e) {
		}
		
		return success;
	}	// end of connectSocket

	private boolean getIOStreams() {
		boolean success = false;
		try {
			mInStream = mBluetoothSocket.getInputStream();
			mOutStream = mBluetoothSocket.getOutputStream();
			success = true;
		} catch (Exception e) {
		}
		return success;
	}

	private boolean invokeBluetoothMaster(boolean insecure) {
		Method m;
		try {
			if (insecure) {
				m = mBluetoothDevice.getClass().getMethod(
						"createInsecureRfcommSocket", new Class[] { int.class });
			} else {
				m = mBluetoothDevice.getClass().getMethod(
						"createRfcommSocket", new Class[] { int.class });
			}
			if (m == null) 
				return false;
			// Both socket factories are called with RFCOMM channel 1.
			mBluetoothSocket = (BluetoothSocket) m.invoke(mBluetoothDevice, 1);
			return true;
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return false;
	}
	
	/**
	 * Every status other than STATUS_CONNECTED turns consumer mode off. The static flag and the
	 * media broadcasts follow the new status.
	 */
	private void broadcastConnectionStatus(int new_connection_state) {
		mConnectionStatus = new_connection_state;
		if (new_connection_state != ClickToPhone.STATUS_CONNECTED) {
			// make sure consumerMode is disabled.
			setConsumerMode(false);
		}

		bConnectedToHardware = (mConnectionStatus == ClickToPhone.STATUS_CONNECTED);
		newConnectionState(mConnectionStatus);
		Intent intent = new Intent("BigEasy.NEW_CONNECTION_STATE");
		intent.putExtra("com.dalnetra.bigeasy.CONNECTION_STATE", new_connection_state);
		ClickToPhone.sendMyBroadcast(this, intent);
	}
	
	private void setConsumerMode(boolean bFeatureOn) {
		if (bFeatureOn) {
			ClickToPhone.showMsgPanel(getApplicationContext(), getResources().getString(R.string.consumer_mode), -1, ClickToPhone.LENGTH_SHORT);
		}
	}

	/**
	 * Acts only on a change. Only STATUS_CONNECTED and STATUS_CONNECTION_LOST send a media broadcast.
	 */
	private void newConnectionState(int connection_state) {
		if (mConnectionState == connection_state)
			return;
		mConnectionState = connection_state;
		
		if (connection_state == ClickToPhone.STATUS_CONNECTED) {
			ClickToPhone.sendMyBroadcast(this, new Intent(PLAY_MEDIA_TYPE_CONNECTED));
		} else if (connection_state == ClickToPhone.STATUS_CONNECTION_LOST) {
			ClickToPhone.sendMyBroadcast(this, new Intent(PLAY_MEDIA_TYPE_DISCONNECTED));
		}
	}

	private void disconnectHardware() {
		if (isConnected()) {
			closeSocket();
			broadcastConnectionStatus(ClickToPhone.STATUS_DISABLED);
		}
	}

	/**
	 * Closes the socket only when connected and drops any pending reconnect.
	 */
	public void releaseBluetooth() {
		disconnectHardware();
		mHandler.removeCallbacks(runReconnect);
	}

	/**
	 * Polls the input every 10 ms on the handler thread. It reads only as many bytes as
	 * available() reports, so read() does not wait for data.
	 */
	private Runnable mMonitorSwitchBits = new Runnable() {
		@Override
		public void run() {
			
			if (mInStream == null) {
				return;
			}
			
			int n = 0;
			try {
				// If available() throws, n stays 0 and polling simply continues.
				n = mInStream.available();
			} catch (Exception e) {
			}

			if (n != 0) {
				while (n > 0) {
					try {
						int byte_received = mInStream.read();
						
						if (mDebugIO) {	// strap on debug logging
							if (mDebugToast != null) {
								if (mShowDebugData) {
					    			String s = mDebugText.getText().toString();
					    			// The debug text is cleared once it exceeds 400 characters, so
					    			// the toast stays readable.
					    			if (s.length() > 400) {
					    				s = "";
					    			}
					    			s = s + ' ' + byte_received;
					    			mDebugText.setText(s);
					    			mDebugToast.show();	    			
								}
							}
						}
						
						handleNewByte(byte_received);
						
						n--;
					} catch (IOException e) {
						ClickToPhone.showMsgPanel(getApplicationContext(), getResources().getString(R.string.unexpected_disconnect), -1, ClickToPhone.LENGTH_SHORT);
						// After an I/O error, polling continues.
						mHandler.postDelayed(this, 10);
						return;
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "unexpected exception", Toast.LENGTH_SHORT).show();
						// Any other exception stops polling until it is posted again.
						return;
					}
				}
			}
			mHandler.postDelayed(this, 10);
		} // end of Monitor Task Run

	};	// end of Monitor Task

	/**
	 * Parses frames of four bytes: 0xff, a format byte, an address byte, then a command byte.
	 * byte_indx holds the position within the current frame, where 0 means waiting for 0xff.
	 */
	private void handleNewByte(int byte_received) {
		// A 0xff in any position restarts the frame. 0xff can therefore never be taken as an
		// address or command value.
		if (byte_received == 0xff) {
			byte_indx = 1;
			return;
		}
		// An unknown format byte drops the frame, and the parser waits for the next 0xff.
		if (byte_indx == 1) {
			if (byte_received==0x47 || byte_received==0x35 || byte_received==0x36) {
				_FormatByte = byte_received;	// format 'G', '5' or '6'
				byte_indx++;
			}
			else
				byte_indx = 0;
		}
		else if (byte_indx == 2) {
			_AddressByte = byte_received;
			byte_indx++;
		}
		else if (byte_indx == 3) {
			// -1 means no command was decoded. The check below acts only when a value was
			// assigned.
			_CommandByte = -1;
			_LevelByte = 0;
			int command;
			if (_FormatByte == 0x47) {
				// Example: 0x23 gives level 2 and low nibble 3, which maps to command 4. 0x19
				// gives level 1 and nibble 9, which maps to command 0.
				_LevelByte = byte_received >> 4; // high nibble is the level
				// the low 4 bits map to a command code
				command = byte_received & 0x0f;	// low nibble
				switch(command) {
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
					_CommandByte = command+1; // 1 to 9
					break;
				case 9:
					_CommandByte = 0; // 0
					break;
				case 0x0a:
					_CommandByte = '2';
					break;
				case 0x0b:
					_CommandByte = '4';
					break;
				case 0x0c:
					_CommandByte = '6';
					break;
				case 0x0d:
					_CommandByte = '7';
					break;
				case 0x0e:
					_CommandByte = '!';
					break;
				case 0x0f:
					_CommandByte = ' ';
					break;
				} // end of switch
			} else {
				_CommandByte = byte_received; // other formats pass the command through
			} // end of if (_FormatByte...)

			if (_CommandByte != -1) {	// a command code was received
				// Only the first command frame after identification is requested is reported. The
				// flag is cleared here, so later frames are handled normally.
				if ( bIdentifyRemoteControl ) {
					ClickToPhone.vibratePhone(this, 100);
					bIdentifyRemoteControl = false;
					Intent intent = new Intent(FOUND_IR_CONTROL);
					intent.putExtra("FORMAT", _FormatByte);
					intent.putExtra("ADDRESS", _AddressByte);
					intent.putExtra("LEVEL", _LevelByte);
					ClickToPhone.sendMyBroadcast(this, intent);
				} else {
					// only commands from the configured remote control are handled
					boolean bWakeUp = false;
					// Format 0x47 frames are matched on level. All other formats are matched on
					// address. Frames from any other remote are ignored.
					if (_FormatByte == ClickToPhone.mFormatByte) {
						if (_FormatByte == 0x47) {
							if (_LevelByte == ClickToPhone.mLevelByte) {
								bWakeUp = true;
							}					
						} else {
							if (_AddressByte == ClickToPhone.mAddressByte) {
								bWakeUp = true;
							}	
						}
					}
	    			if (bWakeUp) {
	    				ClickToPhone.sendMyBroadcast(this, new Intent("com.dalnetra.clicktophone.bigeasy.ONCE_OFF_WAKE_UP"));
	    				ClickToPhone.vibratePhone(this, 100);
	    				Intent intent = new Intent("BigEasy.STATE_CHANGE");
	    				intent.putExtra("STATE", 2);
	    				ClickToPhone.sendMyBroadcast(this, intent);

	    				Intent intent2;
	    				if (ClickToPhone.isGXV3370() && !MainService.isSipIdle()) {
							// let the SIP call handling take the command
							intent2 = new Intent("BigEasy.HANDLE_SIP_CALL");
						} else {
							intent2 = new Intent(NEW_IR_COMMAND);
						}
						intent2.putExtra("IR_COMMAND", _CommandByte);
						ClickToPhone.sendMyBroadcast(this, intent2);
	    			}
				}
			}
			byte_indx = 0; // expect new sequence of bytes
		}
	}

	/**
	 * STATUS_CONNECTION_LOST lets the wait step advance and retry after 6 or 15 s.
	 */
	private void handleIOException() {
		closeSocket();
		broadcastConnectionStatus(ClickToPhone.STATUS_CONNECTION_LOST);
		
		startNotification(getText(R.string.connection_lost), ClickToPhone.STATUS_CONNECTION_LOST);
	}
	
	/**
	 * STATUS_CONNECTING and STATUS_CONNECTION_FAILED are not shown in the panel, and only
	 * STATUS_CONNECTED vibrates. Both broadcasts are always sent.
	 */
	void startNotification(CharSequence notifyText, int _status) {

		if (_status == ClickToPhone.STATUS_CONNECTING || _status == ClickToPhone.STATUS_CONNECTION_FAILED) {
			// don't show these messages
		} else {
			ClickToPhone.showMsgPanel(getApplicationContext(), notifyText.toString(), -1, ClickToPhone.LENGTH_SHORT);
		}
		
		if (_status == ClickToPhone.STATUS_CONNECTED) {
			ClickToPhone.vibratePhone(this, 100);
		}

		Intent intent = new Intent("BigEasy.CONNECTION_STATUS");
		intent.putExtra("STATUS", _status);
		ClickToPhone.sendMyBroadcast(this, intent);
		
		Intent intWidget = new Intent("BigEasy.SHOW_NOTIFICATION");
		intWidget.putExtra("MESSAGE", notifyText.toString());
		ClickToPhone.sendMyBroadcast(this, intWidget);	

	} // end of startNotification
}
