/*
 * Runs in the background and turns advertisements from configured Bluetooth LE push buttons into
 * phone actions, which it sends out as app broadcasts. Two seconds after onCreate,
 * runInitConnection asks for a stop and then schedules startConnection. startConnection reads the
 * "ble_button_ids" preference and starts one filtered scan per button, each with its own callback.
 * Each callback treats the arrival of advertisements as a press and a gap in them as a release,
 * tells click, double click and long click apart, and hands the result to processAction.
 * stopConnection ends every button scan through a STOP_SCANNING broadcast. A separate once-off
 * discovery scan adds newly found buttons to the same preference.
 */
package com.dalnetra.perspectives.bigeasy;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLEService extends Service {
	/**
	 * Action codes are stored as ints in the preferences for each button trigger and are switched
	 * on in processAction; ACTION_NONE (0) is also the default when nothing is stored.
	 */
	static final int ACTION_NONE = 0;
	static final int ACTION_HOOK_CONTROL = 1;
	static final int ACTION_DIAL_CONTACT = 2;
	static final int ACTION_SCAN_CONTACTS = 3;
	static final int ACTION_WHATS_APP = 4;
	static final int ACTION_TOUCH_SCREEN = 5;
	static final int ACTION_LAUNCH_APP = 6;
	static final int ACTION_OPEN_GALLERY = 7;
	static final int ACTION_TRIGGER_IFTTT = 8;
	static final int ACTION_HTTP_CALL = 9;
	static final int ACTION_SMS = 10;

	/**
	 * Trigger codes pick the preference key that getPrefNameFromTrigger builds; TRIGGER_UNDEFINED
	 * only selects the "nothing programmed" message in processAction.
	 */
	static final int TRIGGER_CLICK = 0;
	static final int TRIGGER_LONG_CLICK = 1;
	static final int TRIGGER_DBL_CLICK = 2;
	static final int TRIGGER_UNDEFINED = 3;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private Handler mHandler = new Handler();

    private ScanCallback mOnceOffCallback;
    private ScanCallback mMyCallback;
    /**
     * Holds one callback per button, in the order the buttons appear in ble_button_ids; each
     * callback's rStopScanning uses its own index to stop its own scan.
     */
    private ScanCallback[] mBeaconCallback;
    
    /**
     * Set by the once-off callback on its first match; its runTimeout reads it to choose between
     * cancelling the progress dialog and reporting that nothing was found.
     */
    private boolean bFoundBleDevice = false;
    /**
     * Holds the found button as an "address-address" pair, the same format as one entry of
     * ble_button_ids.
     */
    private String sBeaconAddress;
    
    private BluetoothLeScanner mMyBleScanner;
    
    /**
     * Guards startConnection against starting a second set of scans; it is set once scanning
     * begins and cleared only by stopConnection.
     */
    private boolean bConnectionStarted = false;
    
    /**
     * A found device counts as a button only if its advertised name starts with one of these
     * prefixes; DEFAULT_NAME also triggers the push_button_error warning.
     */
    public static final String DEFAULT_NAME = "RN4871";
	public static final String DEVICE_NAME_V3 = "EASY_V3";

    public static final String FOUND_BLE_DEVICE = "BigEasy.FOUND_BLE_DEVICE";			// broadcast
	public static final String SCANNING_STARTED = "BigEasy.SCANNING_STARTED";			// broadcast
    
    /**
     * Static so other components can check it; it is true from onCreate until onDestroy.
     */
    public static boolean bServiceRunning = false;
    
    public static final String STOP_SCANNING = "BigEasy.STOP_SCANNING";
    private static final String START_BLE_CONNECTION = "BigEasy.START_BLE_CONNECTION";

    public static final String HANDLE_SIP_CALL = "BigEasy.HANDLE_SIP_CALL";
    public static final String CREATE_CALL = "BigEasy.CREATE_CALL";
    public static final String CREATE_WHATSAPP_CALL = "BigEasy.CREATE_WHATSAPP_CALL";
    public static final String OPEN_GALLERY = "BigEasy.OPEN_GALLERY";
    public static final String SCAN_CONTACTS = "BigEasy.SCAN_CONTACTS";
    public static final String CREATE_SMS = "BigEasy.CREATE_SMS";
    public static final String LAUNCH_APP = "BigEasy.LAUNCH_APP";
    public static final String STATE_CHANGE = "BigEasy.STATE_CHANGE";
    public static final String SHOW_BLE_VIEW = "BigEasy.SHOW_BLE_VIEW";
	public static final String CHECK_ACCESSIBILITY = "BigEasy.CHECK_ACCESSIBILITY";
    public static final String CHECK_WIFI = "BigEasy.CHECK_WIFI";
	public static final String HIDE_BLE_VIEW = "BigEasy.HIDE_BLE_VIEW";
    public static final String TAP_THE_SCREEN = "BigEasy.TAP_THE_SCREEN";
    private int mDisconnectAttempts = 0;
    
    private PowerManager pm;
    
    private int count;
    
    /**
     * Shared by all beacon callbacks, so the DEFAULT_NAME warning appears once per restart rather
     * than once per button; rRestartBleConnection sets it again.
     */
    private boolean bShowWarning = true;
	/**
	 * While true, processAction replaces every action with ACTION_NONE.
	 */
	private boolean bWhatsAppPending = false;
    	
    private Runnable runInitConnection = new Runnable() {		// run startBleConnection after 2 seconds
		@Override
		public void run() {
			// The stop request goes out first and the start is posted 2 s later, so the start
			// comes after the stop.
			ClickToPhone.sendMyBroadcast(BluetoothLEService.this,new Intent("BigEasy.STOP_BLE_CONNECTION"));
			mHandler.postDelayed(runStartBleConnection,2000);
		}
	};

    private BroadcastReceiver rFindBleDevice = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cancels any delayed start so it cannot begin button scans while discovery is
			// running.
			mHandler.removeCallbacks(runStartBleConnection);
			// Button scans are stopped before the unfiltered discovery scan starts.
			stopConnection();
			startOnceOffConnection();
		}
	};

	private BroadcastReceiver rWhatsAppPending = new BroadcastReceiver() {		// blocks button actions for 2 seconds
		@Override
		public void onReceive(Context context, Intent intent) {
			bWhatsAppPending = true;
			// A repeat broadcast restarts the 2 s window instead of adding a second timer:
			// broadcasts at 0 s and 1.5 s keep the flag set until 3.5 s.
			mHandler.removeCallbacks(runCancelWhatsAppPending);
			mHandler.postDelayed(runCancelWhatsAppPending, 2000);
		}
	};

	private Runnable runCancelWhatsAppPending = new Runnable() {
		@Override
		public void run() {
			bWhatsAppPending = false;
		}
	};

    private BroadcastReceiver rRestartBleConnection = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A restart turns the DEFAULT_NAME warning back on before scanning begins again.
			bShowWarning = true;
	    	startConnection();
		}
	};

    private BroadcastReceiver rStartBleConnection = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Several start requests within 1 s collapse into one startConnection call, for
			// example when more than one callback fails and each asks for a restart.
			mHandler.removeCallbacks(runStartBleConnection);
			mHandler.postDelayed(runStartBleConnection,1000);
		}
	};

	private Runnable runStartBleConnection = new Runnable() {
		@Override
		public void run() {
			startConnection();
		}
	};

    private BroadcastReceiver rStopBleConnection = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	stopConnection();
		}
	};

	/*
	 *		BroadcastReceiver - called when Bluetooth is switched on/off
	 */

    private BroadcastReceiver rBluetoothStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Reads the current state from the adapter rather than from the intent's extras.
                final int state = mBluetoothAdapter.getState();
                if (state == BluetoothAdapter.STATE_OFF) {
            		ClickToPhone.showMsgPanel(getApplicationContext(), getResources().getString(R.string.connection_error_bluetooth_off), R.drawable.warning,ClickToPhone.LENGTH_SHORT);
                	// With the adapter off no scan can go on; when it comes back on,
                	// startConnection still applies its own checks.
                	stopConnection();
                } else if (state == BluetoothAdapter.STATE_ON) {
	    	    	startConnection();
                }
            }
		}
	};

	@Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound; it works only through being started and
        // through broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
    	bServiceRunning = true;
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	ClickToPhone.registerMyReceiver(this, rFindBleDevice,new IntentFilter("BigEasy.FIND_BLE_DEVICE"));
    	ClickToPhone.registerMyReceiver(this,rRestartBleConnection,new IntentFilter("BigEasy.RESTART_BLE_CONNECTION"));
    	ClickToPhone.registerMyReceiver(this,rStopBleConnection,new IntentFilter("BigEasy.STOP_BLE_CONNECTION"));
    	ClickToPhone.registerMyReceiver(this,rBluetoothStateChanged,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		ClickToPhone.registerMyReceiver(this,rStartBleConnection,new IntentFilter(START_BLE_CONNECTION));
		ClickToPhone.registerMyReceiver(this,rWhatsAppPending,new IntentFilter("BigEasy.WHATS_APP_PENDING"));
		pm = (PowerManager)getSystemService(POWER_SERVICE);
    	// The first scan starts about 4 s after creation: 2 s here, then 2 s more inside
    	// runInitConnection.
    	mHandler.postDelayed(runInitConnection,2000);
    }

    @Override
    public void onDestroy() {
    	// The beacon callbacks' own STOP_SCANNING receivers are not in this list; they are reached
    	// by the broadcast that stopConnection sends.
    	unregisterReceiver(rFindBleDevice);
    	unregisterReceiver(rRestartBleConnection);
    	unregisterReceiver(rStopBleConnection);
    	unregisterReceiver(rBluetoothStateChanged);
		unregisterReceiver(rStartBleConnection);
		unregisterReceiver(rWhatsAppPending);
    	stopConnection();
    	bServiceRunning = false;
    	// Pending runnables are removed so none of them calls startConnection or changes the flag
    	// after the service is gone.
    	mHandler.removeCallbacks(runStartBleConnection);
    	mHandler.removeCallbacks(runInitConnection);
		mHandler.removeCallbacks(runCancelWhatsAppPending);
    }

	/*********************************************************************************************************
	 *																										 *
	 *										START / STOP CONNECTION											 *
	 *																										 *
	 *********************************************************************************************************/
    
    private void startConnection() {
		// A second start while scans are running would register a duplicate scan for each button,
		// so it is refused with a message.
		if (bConnectionStarted) {
			ClickToPhone.showMsgPanel(getApplicationContext(), "connection already running?", R.drawable.warning,ClickToPhone.LENGTH_SHORT);
			return;
		}
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// The preference is a comma-separated list of "beaconAddress-deviceAddress" pairs; when it
    	// is empty no button is configured and nothing starts.
    	String sButton_ids = prefs.getString("ble_button_ids", "");
    	if (sButton_ids.equals("")) {
    		return;
    	}
   		if (!ClickToPhone.mRemoteControl) {
   			ClickToPhone.showMsgPanel(getApplicationContext(), getResources().getString(R.string.remote_control_disabled), R.drawable.warning,ClickToPhone.LENGTH_SHORT);
	    	return;
	    }
		if (!mBluetoothAdapter.isEnabled()) {
    		ClickToPhone.showMsgPanel(getApplicationContext(), getResources().getString(R.string.bluetooth_is_off), R.drawable.warning,ClickToPhone.LENGTH_SHORT);
		    return;
		}
		// The scanner is fetched once and kept; the once-off discovery scan uses the same field.
		if (bluetoothLeScanner == null) {
			bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		}
    	
		// These one-element defaults are replaced in both branches below.
		String [] ids = new String[1]; ids[0] = "";
		String [] id_beacon = new String[1]; id_beacon[0] = "";
		String [] id_device = new String[1]; id_device[0] = "";

		// "11:22:33:44:55:66-11:22:33:44:55:66,AA:BB:CC:DD:EE:FF-AA:BB:CC:DD:EE:FF" splits into
		// two ids; each splits on '-' into a beacon address and a device address, because MAC
		// addresses use ':' and not '-'.
		if (sButton_ids.contains(",")) {		// multiple buttons?
			ids = sButton_ids.split(",");		// string array of beacon address'
			id_beacon = new String[ids.length];			
			id_device = new String[ids.length];			
			for(int i = 0; i != ids.length; i++) {
				String[] temp = ids[i].split("-");
				// One bad entry stops the whole start with a message; since all entries are parsed
				// before any scan starts, no button gets scanned in that case.
				if (temp.length != 2) {
		    		ClickToPhone.showMsgPanel(getApplicationContext(), "startConnection " + sButton_ids + " " + temp.length, R.drawable.warning,ClickToPhone.LENGTH_SHORT);
					return;
				}
				id_beacon[i] = temp[0];
				id_device[i] = temp[1];
			}
		} else {
			ids = new String[1];			// as above but single button
			ids[0] = sButton_ids;
			String[] temp = ids[0].split("-");
			// A bad single entry returns silently, without a message.
			if (temp.length != 2) {
				return;
			}
			id_beacon = new String[1];
			id_device = new String[1];
			id_beacon[0] = temp[0];
			id_device[0] = temp[1];
		}
		
		// The new array replaces the previous one, and its index matches ids, id_beacon and
		// id_device.
		mBeaconCallback = new ScanCallback[id_beacon.length];
		for(int loop = 0; loop != id_beacon.length; loop++) {	// for each button
			// Each trigger's action is read separately; an unset trigger gives ACTION_NONE (0).
			int click_action = prefs.getInt(ClickToPhone.getPrefNameFromTrigger(ids[loop], TRIGGER_CLICK),    ACTION_NONE);
			int long_click_action = prefs.getInt(ClickToPhone.getPrefNameFromTrigger(ids[loop], TRIGGER_LONG_CLICK),   0);
			int dbl_click_action = prefs.getInt(ClickToPhone.getPrefNameFromTrigger(ids[loop], TRIGGER_DBL_CLICK),    0);
			// The callback's field initializers run here, before startScan, and they already
			// schedule its long timeout and register its STOP_SCANNING receiver.
			mBeaconCallback[loop] = createBeaconCallback(loop,ids[loop],id_beacon[loop],id_device[loop],click_action,long_click_action,dbl_click_action);
			
			// Android treats a list of filters as alternatives, so results from either address
			// reach this callback; for a button whose two addresses are equal, both filters match
			// the same device.
			List<ScanFilter> filters = new ArrayList<ScanFilter>();
			ScanFilter.Builder builder = new ScanFilter.Builder();
			builder.setDeviceAddress(id_beacon[loop]);
			ScanFilter filter = builder.build();
			filters.add(filter);

			builder = new ScanFilter.Builder();
			builder.setDeviceAddress(id_device[loop]);
			filter = builder.build();
			filters.add(filter);
			
			ScanSettings.Builder b = new ScanSettings.Builder();
			
			// From API 23 every matching advertisement is reported; on older versions a report
			// delay of 0 asks for results one by one instead of in batches.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				b.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
			} else {
				b.setReportDelay(0);
			}
			// Low latency makes the gaps between advertisements short, so the release timeout in
			// the callback can notice a release quickly.
			b.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
			bluetoothLeScanner.startScan(filters, b.build(), mBeaconCallback[loop]);
			
			// The loop runs at least once, because both branches above give arrays of length one
			// or more.
			bConnectionStarted = true;
		}			
		ClickToPhone.showMsgPanel(getApplicationContext(), getResources().getString(R.string.bluetooth_service_started), R.drawable.search,ClickToPhone.LENGTH_SHORT);
		
		Intent intent_state_change = new Intent(STATE_CHANGE);
		// STATE 4 is the "scanning" state that is sent when scanning starts; stopConnection sends
		// 0.
		intent_state_change.putExtra("STATE", 4);
		ClickToPhone.sendMyBroadcast(this, intent_state_change);

		intent_state_change = new Intent("BigEasy.SHOW_NOTIFICATION");
		intent_state_change.putExtra("MESSAGE", getResources().getString(R.string.bluetooth_scanning_in_progress));
		ClickToPhone.sendMyBroadcast(this, intent_state_change);

    }
    
    private void stopConnection() {
    	// Clearing the guard first lets the next startConnection go ahead.
    	bConnectionStarted = false;
    	count = 1;
        // Each live beacon callback's rStopScanning receives this, stops its scan, cancels its
        // timers and unregisters itself.
        ClickToPhone.sendMyBroadcast(this, new Intent(STOP_SCANNING));
		Intent intent_state_change = new Intent("BigEasy.SHOW_NOTIFICATION");
		intent_state_change.putExtra("MESSAGE", getResources().getString(R.string.bluetooth_scanning_stopped));
		ClickToPhone.sendMyBroadcast(this, intent_state_change);
		intent_state_change = new Intent(STATE_CHANGE);
		intent_state_change.putExtra("STATE", 0);
		ClickToPhone.sendMyBroadcast(this, intent_state_change);
    }
    
    
	/*********************************************************************************************************
	 *																										 *
	 *										BEACON CALLBACK													 *
	 *																										 *
	 *********************************************************************************************************/
    
    
	private ScanCallback createBeaconCallback(final int callback_indx, final String raw_id, final String beacon_address, final String device_address, final int _click_action, final int _long_click_action, final int _dbl_click_action) {
        // Each button gets its own callback with its own handler and press state, so buttons time
        // their clicks independently.
        return new ScanCallback() {
        	private Handler mHandler = new Handler();
        	// mBeaconStep becomes 5 on a valid press and 1 again at release; mDeviceStep 1 means
        	// it is waiting for the first advertisement of a press, and 2 means the rest of that
        	// press is ignored.
        	private int mBeaconStep = 1;
        	private int mDeviceStep = 1;
        	// The icon state is resent with every result: 8 when only a click is configured, 1
        	// otherwise, 5 during a double-click window and 6 after a long click.
        	private int mIconState = 1;
        	private int click_action = _click_action;
        	private int long_click_action = _long_click_action;	
        	private int dbl_click_action = _dbl_click_action;	
        	// Set false after a stop or before a restart, so results that arrive late are ignored.
        	private boolean bScanning = true;
			private int mConnectionStatus = 0;
			private boolean bV3 = beacon_address.equals(device_address);
			// bTimingDblClick marks the window after a release in which a second press counts as a
			// double click; bActionProcessed stops the release from firing another click;
			// bRestartScanning is set by runLongTimeout; bWaiting is true while a release timer is
			// pending.
			private boolean bTimingDblClick = false;
			private boolean bActionProcessed = false;
			private boolean bRestartScanning = false;
			private boolean bWaiting = false;
        	
			private boolean startTimeOut() {	// schedules runLongTimeout and sets the initial icon state
				if (ClickToPhone.isSevenOrEight()) {
					// 10*60*1000 = 600000 ms, after which runLongTimeout asks for the scan to
					// restart.
					mHandler.postDelayed(runLongTimeout,10*60*1000);
					if (ClickToPhone.isGXV3370()) {
						ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent(CHECK_WIFI));
					}
				}
				if (dbl_click_action == ACTION_NONE && long_click_action == ACTION_NONE) {
					mIconState = 8;
				} else {
					mIconState = 1;
				}

				// The return value exists only so this method can run from the field initializer
				// for result.
				return false;
			}
        	
			private BroadcastReceiver rStopScanning = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Results are ignored from this point on, even before stopScan takes effect.
					bScanning = false;
					// A scan on an adapter that is off is already over, and stopScan would throw.
					if (mBluetoothAdapter.isEnabled())
						bluetoothLeScanner.stopScan(mBeaconCallback[callback_indx]);
					// Every timer is cancelled so none of them fires an action or a restart after
					// the stop.
					mHandler.removeCallbacks(runTimeout);
					mHandler.removeCallbacks(runLongTimeout);
					mHandler.removeCallbacks(runDblClickTimeout);
					mHandler.removeCallbacks(runLongClickTimeout);
					ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent(HIDE_BLE_VIEW));
					// The receiver unregisters itself, so the next set of callbacks registers its
					// own receivers afresh.
					unregisterReceiver(this);
				}
			};

			private void wakeUp() {
				ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent("BigEasy.CANCEL_LOCK_SCREEN"));
				ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent("com.dalnetra.clicktophone.bigeasy.ONCE_OFF_WAKE_UP"));
				if (!forceAnswerCall()) {
					if (click_action == ACTION_NONE && long_click_action == ACTION_NONE && dbl_click_action == ACTION_NONE) {
						if (!MainActivity.bHasFocus || !MainActivity.bMainActivityRunning) {
							Intent intent_launch_app = new Intent(LAUNCH_APP);			// launch app to get focus
							intent_launch_app.putExtra("PACKAGE_NAME", getPackageName());
							ClickToPhone.sendMyBroadcast(BluetoothLEService.this, intent_launch_app);
						}
					}
				}
			}

			private void setIconState(int icon_state) {
				Intent intent_state_change = new Intent(STATE_CHANGE);
				intent_state_change.putExtra("STATE", icon_state);
				ClickToPhone.sendMyBroadcast(BluetoothLEService.this, intent_state_change);
			}
			
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
				if (!bScanning) {
					return;
				}
				if (result == null) {
					return;
				}
				if (result.getDevice() == null) {
					return;
				}
				if (result.getDevice().getAddress() == null) {
					return;
				}
				// The previous release timer is cancelled here and posted again at the end, so it
				// fires only release_delay ms after the last advertisement: with adverts every 100
				// ms and a release_delay of 300 ms, it keeps moving while the button is held and
				// runs 300 ms after the last advert.
				if (mBeaconStep != 4) {
					mHandler.removeCallbacks(runTimeout);
				}
				ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent(SHOW_BLE_VIEW));
		        ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent(CHECK_ACCESSIBILITY));
				setIconState(mIconState);
				
				// Only advertisements from the device address start a press; results from the
				// beacon address alone just keep the release timer going.
				if (device_address.equals(result.getDevice().getAddress())) {		// if device address matches device address
					// Only the first advertisement of a press is handled; mDeviceStep goes to 2
					// just below.
					if (mDeviceStep == 1) {
						String deviceName = result.getDevice().getName();
						if (deviceName == null) {
							// Falls back to the name in the scan record when the device object has
							// none.
							deviceName = result.getScanRecord().getDeviceName();
						}
						// Only names with a known prefix trigger actions; other advertisers still
						// reach wakeUp below.
						if (deviceName != null && (deviceName.startsWith(BluetoothLEService.DEFAULT_NAME) || deviceName.startsWith(BluetoothLEService.DEVICE_NAME_V3))) {
							mBeaconStep = 5;
							if (bShowWarning && deviceName.startsWith(BluetoothLEService.DEFAULT_NAME)) {
								ClickToPhone.showMsgPanel(getApplicationContext(), getResources().getString(R.string.push_button_error), R.drawable.warning,ClickToPhone.LENGTH_LONG);
								bShowWarning = false;
							}
							
							// Handling is deferred when a long-click or double-click action is
							// set, or when no click action is set at all (in that case the press
							// itself fires nothing).
							if (!forceAnswerCall() && (click_action == ACTION_NONE || long_click_action != ACTION_NONE || this.dbl_click_action != ACTION_NONE)) {
								// In these screens a press acts at once as a click, which
								// processAction then turns into the contacts or gallery action.
								if (ScanContacts.bInScanContacts || PictureGallery.bInPictureGallery) {		// no double clicks for scan contacts or gallery
									processAction(TRIGGER_CLICK,click_action,0);
								} else {
									// A second press inside the window fires the double-click
									// action; runDblClickTimeout later finds bTimingDblClick false
									// and does nothing.
									if (this.dbl_click_action != ACTION_NONE && bTimingDblClick) {
										processAction(TRIGGER_DBL_CLICK,this.dbl_click_action,TRIGGER_UNDEFINED);
									} else {
										if (long_click_action != ACTION_NONE) {
											// The long action fires only if the button is still
											// held after 4 × release_delay, because runTimeout
											// removes this runnable at release: with a 250 ms
											// release_delay, a press must last 1000 ms.
											mHandler.postDelayed(runLongClickTimeout,ClickToPhone.release_delay*4);
										}
									}
								}
							} else {		// fire at once when answering calls or when only a click action is set
								processAction(TRIGGER_CLICK,click_action,0);
							}
							// Any valid press ends a double-click window.
							bTimingDblClick = false;
						}
						// Runs on the first advertisement of every press, including presses from
						// devices whose names don't match.
						wakeUp();
						mDeviceStep = 2;
					}
                }
				if (mBeaconStep != 4) {
					// bWaiting tells runLongTimeout that a press is still under way.
					bWaiting = true;
					mHandler.postDelayed(runTimeout,ClickToPhone.release_delay);	// runTimeout fires once the signal stops
				}
            	super.onScanResult(callbackType, result);
            }

            // Returns true only when always_answer_calls is set and at least one of the VoIP,
            // phone and SIP checks reports that it is not idle; otherwise it returns false without
            // creating a Telephony.
            private boolean forceAnswerCall() {
        		boolean bIdle = true;
            	if (ClickToPhone.always_answer_calls) {
					Telephony telephony = new Telephony(BluetoothLEService.this);
					bIdle = telephony.isVoipIdle() && telephony.isPhoneIdle() && MainService.isSipIdle();
					return !bIdle;
				} else {
					return false;
				}
			}

			private void processAction(int trigger, int action, int type) {
				// Marking the press as handled stops runTimeout from firing the click action again
				// at release.
				bActionProcessed = true;
				ClickToPhone.vibratePhone(BluetoothLEService.this, 100);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BluetoothLEService.this);
				// The key is built from the configured trigger and action before the overrides
				// below change the action.
				String pref_name = ClickToPhone.getPrefNameFromTrigger(raw_id, trigger);
				pref_name = ClickToPhone.appendPrefWithAction(pref_name,action);
				if (ClickToPhone.checkBox_show_clicks) {
					int toast_id = R.string.click_action_triggered;
					if (trigger == TRIGGER_DBL_CLICK) {
						toast_id = R.string.dbl_click_action_triggered;
					} else if (trigger == TRIGGER_LONG_CLICK) {
						toast_id = R.string.long_click_action_triggered;
					} else if (trigger == TRIGGER_UNDEFINED) {
						toast_id = R.string.nothing_programmed;
					}
					ClickToPhone.showMsgPanel(BluetoothLEService.this, getResources().getString(toast_id), -1,ClickToPhone.LENGTH_SHORT);
				}

				// Later overrides win: a pending WhatsApp call beats answering a call, which beats
				// the gallery and contacts screens. In the gallery with a call ringing and
				// always_answer_calls set, hook control is used.
				if (ScanContacts.bInScanContacts) {
					action = ACTION_SCAN_CONTACTS;
				}
				if (PictureGallery.bInPictureGallery) {
					action = ACTION_OPEN_GALLERY;
				}
				
				if (forceAnswerCall()) {
					action = ACTION_HOOK_CONTROL;
				}
				if (bWhatsAppPending) {			// this should block double whats app dialling
					action = ACTION_NONE;
				}
				// ACTION_NONE and any unknown code match no case, so no broadcast is sent,
				// although the vibration and the message have already happened.
				switch(action) {
					case ACTION_HOOK_CONTROL:
					{
						// An active SIP call on that model goes to HANDLE_SIP_CALL; otherwise an
						// IR command broadcast is sent.
						if (ClickToPhone.isGXV3370() && !MainService.isSipIdle()) {
							Intent intent_sip = new Intent(HANDLE_SIP_CALL);
							ClickToPhone.sendMyBroadcast(BluetoothLEService.this, intent_sip);
						} else {
							Intent i = new Intent("BigEasy.NEW_IR_COMMAND");
							i.putExtra("IR_COMMAND",54);
							ClickToPhone.sendMyBroadcast(BluetoothLEService.this, i);
						}
					}
					break;

					case ACTION_DIAL_CONTACT:
					{
						// An empty stored number means nothing is configured, and no call is made.
						String number = prefs.getString(pref_name, "");
						if (!number.equals("")) {
							Intent i = new Intent(CREATE_CALL);
							i.putExtra("NUMBER", number);
							ClickToPhone.sendMyBroadcast(BluetoothLEService.this, i);
						}
					}
					break;
					
					case ACTION_SCAN_CONTACTS:
					case ACTION_OPEN_GALLERY:
					{
						// When the main activity is not running, the app is launched instead of
						// sending the broadcast for the screen.
						if (!MainActivity.bMainActivityRunning) {
							Intent intent_launch_app = new Intent(LAUNCH_APP);
							intent_launch_app.putExtra("PACKAGE_NAME", getPackageName());
							ClickToPhone.sendMyBroadcast(BluetoothLEService.this, intent_launch_app);
						} else {
							if (action == ACTION_OPEN_GALLERY) {
								ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent(OPEN_GALLERY));
							} else {
								ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent(SCAN_CONTACTS));
							}
						}
					}
					break;
					
					case ACTION_LAUNCH_APP:
					{
						String package_name = prefs.getString(pref_name,"");
						if (ClickToPhone.bDebug) { Toast.makeText(getApplicationContext(), ""+package_name,  Toast.LENGTH_SHORT).show(); }
						if (!package_name.equals("")) {
							Intent intent_launch_app = new Intent(LAUNCH_APP);
							intent_launch_app.putExtra("PACKAGE_NAME",package_name);
							ClickToPhone.sendMyBroadcast(BluetoothLEService.this, intent_launch_app);
						}
					}
					break;

					case ACTION_TRIGGER_IFTTT:
					{
						String event_name = prefs.getString(pref_name,"");
						if (ClickToPhone.bDebug) { Toast.makeText(getApplicationContext(), ""+event_name,  Toast.LENGTH_SHORT).show(); }
						if (!event_name.equals("")) {
							Intent intent_launch_ifttt = new Intent("BigEasy.TRIGGER_IFTTT_EVENT");
							intent_launch_ifttt.putExtra("EVENT_NAME",event_name);
							ClickToPhone.sendMyBroadcast(BluetoothLEService.this, intent_launch_ifttt);
						}
					}
					break;
					
					case ACTION_HTTP_CALL:
					{
						String http_call = prefs.getString(pref_name,"");
						if (ClickToPhone.bDebug) { Toast.makeText(getApplicationContext(), ""+http_call,  Toast.LENGTH_SHORT).show(); }
						if (!http_call.equals("")) {
							Intent intent_launch_http = new Intent("BigEasy.TRIGGER_HTTP_CALL");
							intent_launch_http.putExtra("HTTP_CALL",http_call);
							ClickToPhone.sendMyBroadcast(BluetoothLEService.this, intent_launch_http);
						}
					}
					break;
					
					case ACTION_TOUCH_SCREEN:
					{
						// -1 marks a coordinate that is not stored; both coordinates are needed
						// for a tap.
						int left = prefs.getInt(pref_name+"_left", -1);
						int top = prefs.getInt(pref_name+"_top", -1);
						if (left != -1 && top != -1) {
							Intent intent_tap_screen = new Intent(TAP_THE_SCREEN);
							intent_tap_screen.putExtra("LEFT", left);
							intent_tap_screen.putExtra("TOP", top);
							ClickToPhone.sendMyBroadcast(BluetoothLEService.this, intent_tap_screen);
						}
					}
					break;
					
					case ACTION_SMS:
					{
						// The text and the number are both required; the name may be empty.
						String sms = prefs.getString(pref_name+"_text", "");
						if (!sms.equals("")) {
							String number = prefs.getString(pref_name+"_number", "");
							String name = prefs.getString(pref_name+"_name", "");
							if (!number.equals("")) {
								Intent i = new Intent(CREATE_SMS);
								i.putExtra("NAME", name);
								i.putExtra("NUMBER", number);
								i.putExtra("SMS", sms);
								ClickToPhone.sendMyBroadcast(BluetoothLEService.this, i);
							}
						}
					}
					break;
					
					case ACTION_WHATS_APP:
					{
						String number = prefs.getString(pref_name+"_number", "");
						String name = prefs.getString(pref_name+"_name", "");
						// A WhatsApp call needs both the number and the name.
						if (!number.equals("") && !name.equals("")) {
							Intent i = new Intent(CREATE_WHATSAPP_CALL);
							i.putExtra("NUMBER", number);
							i.putExtra("NAME", name);
							ClickToPhone.sendMyBroadcast(BluetoothLEService.this, i);
						}
					}
					break;
				}
            }
			
			/*************************************************************************************
			 *																					 *	
			 *					runTimeout - triggered if no signal received					 *
			 *																					 *
			 */

			private Runnable runTimeout = new Runnable() {
				@Override
				public void run() {
					ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent(HIDE_BLE_VIEW));
					bWaiting = false;
					// Releasing before the long-click delay cancels the long click.
					mHandler.removeCallbacks(runLongClickTimeout);
					setIconState(0);
					// The icon state goes back to its idle value for the next press.
					if (dbl_click_action == ACTION_NONE && long_click_action == ACTION_NONE) {
						mIconState = 8;
					} else {
						mIconState = 1;
					}
					// After the 10-minute mark, the release stops every scan and then asks for a
					// start, which rStartBleConnection delays by 1 s.
					if (bRestartScanning) {
						bScanning = false;
							ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent("BigEasy.STOP_BLE_CONNECTION"));
							ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent(START_BLE_CONNECTION));
					} else {
						// Reset so the next advertisement from the device address counts as a new
						// press.
						mBeaconStep = 1;
						mDeviceStep = 1;
						// With a double-click action set and nothing fired during the press, a
						// window of 2 × release_delay opens for a second press.
						if (dbl_click_action != ACTION_NONE && !bActionProcessed) {
							bTimingDblClick = true;
							mHandler.postDelayed(runDblClickTimeout,ClickToPhone.release_delay*2);
							mIconState = 5;
							setIconState(7);
						}
						else {
							// With only a long action set, a release before the long-click delay
							// fires the click action now, at release.
							if (long_click_action != ACTION_NONE && dbl_click_action == ACTION_NONE && !bActionProcessed) {
								processAction(TRIGGER_CLICK,click_action,0);
								setIconState(4);
							} else {
								setIconState(4);
							}
						}
						// Cleared here so the next press starts unhandled.
						bActionProcessed = false;
					}
				}
			};

			/*
			 * 		runLongTimeout - posted 10 minutes after scanning starts
			 */
			
			private Runnable runLongTimeout = new Runnable() {
				@Override
				public void run() {
					bRestartScanning = true;		// re-open scanner & device connection
					// If a press is still under way, runTimeout will run at its release anyway and
					// will see bRestartScanning then.
					if (!bWaiting) {				// if not waiting for a bluetooth signal
						mHandler.post(runTimeout);
					}
				}				
			};

			/*************************************************************************************
			 *																					 *	
			 *			runDblClickTimeout - triggered at expiry of double click timeout		 *	
			 *																					 *
			 */

			private Runnable runDblClickTimeout = new Runnable() {
				@Override
				public void run() {
					// No second press came within the window, so the single click fires.
					if (bTimingDblClick) {
						processAction(TRIGGER_CLICK,click_action,0);
						bActionProcessed = false;
						bTimingDblClick = false;
						mIconState = 1;
						setIconState(4);
					}
				}			
			};
			
			/*
			 *			runLongClickTimeout
			 */
			
			private Runnable runLongClickTimeout = new Runnable() {

				@Override
				public void run() {
					// Runs only if the button is still held; processAction sets bActionProcessed,
					// so the release then fires no click.
					processAction(TRIGGER_LONG_CLICK,long_click_action,0);
					mIconState = 6;
					setIconState(6);
				}			
			};

    		// These initializers have to stay below the runnables and rStopScanning: Java runs
    		// field initializers in order, so a field declared later would still be null when
    		// startTimeOut posts runLongTimeout or the receiver is registered.
    		private boolean result = startTimeOut();

			// Registered at construction; it stays registered until a STOP_SCANNING broadcast
			// reaches it.
			private Intent stopIntent = ClickToPhone.registerMyReceiver(BluetoothLEService.this,rStopScanning, new IntentFilter(STOP_SCANNING));
			
			@Override
            public void onBatchScanResults(List<ScanResult> results) {
				if (ClickToPhone.bDebug) { Toast.makeText(getApplicationContext(), "onBatchScanResults",  Toast.LENGTH_SHORT).show(); }
                super.onBatchScanResults(results);
            }
			
            @Override
            public void onScanFailed(int errorCode) {
    			if (ClickToPhone.bDebug) { Toast.makeText(getApplicationContext(), "onScanFailed",  Toast.LENGTH_SHORT).show(); }
                // Timers are cancelled, then the stop and start broadcasts restart every button
                // scan through the 1 s delay in rStartBleConnection.
                mHandler.removeCallbacks(runTimeout);
                mHandler.removeCallbacks(runLongTimeout);
                ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent("BigEasy.STOP_BLE_CONNECTION"));
                ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent(START_BLE_CONNECTION));
                ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent(HIDE_BLE_VIEW));
                super.onScanFailed(errorCode);
            }
        };
	}

	/*********************************************************************************************************
	 *																										 *
	 *										ONCE-OFF CALLBACK												 *
	 *																										 *
	 *********************************************************************************************************/
	
    private void startOnceOffConnection() {
		if (bluetoothLeScanner == null) {
			bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		}
		mOnceOffCallback = createOnceOffCallback();
		// A builder with nothing set builds a filter that matches any advertiser, so discovery
		// sees every nearby device.
		ScanFilter.Builder builder = new ScanFilter.Builder();
		ScanFilter filter = builder.build();
		List<ScanFilter> filters = new ArrayList<ScanFilter>();
		filters.add(filter);
		ScanSettings.Builder b = new ScanSettings.Builder();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			b.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
		}
		b.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		ScanSettings settings = b.build();
		bluetoothLeScanner.startScan(filters, settings, mOnceOffCallback);
		// Reset for each discovery run; sBeaconAddress is appended to in onScanResult.
		bFoundBleDevice = false;
		sBeaconAddress = "";
   		ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent(SCANNING_STARTED));
    }
    
	private ScanCallback createOnceOffCallback() {
		return new ScanCallback() {
			private int mBleStep = 1;
        	private Handler mHandler = new Handler();
			private boolean bConnected = false;
			// This field hides the service's bShowWarning; here it means that only the first
			// matching result in this discovery run is handled.
			private boolean bShowWarning = true;
			// A later discovery replaces mOnceOffCallback, so this scan is stopped by itself.
			private ScanCallback self = this;
						
			private Runnable runTimeout = new Runnable() {
				@Override
				public void run() {
					ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent(HIDE_BLE_VIEW));
					// If a button was found, the progress dialog is cancelled; otherwise
					// FOUND_BLE_DEVICE is sent with an empty name.
					if (bFoundBleDevice) {
		    			ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent("BigEasy.CANCEL_PROGRESS_DIALOG"));
					} else {
						Intent intent_found_ble = new Intent(FOUND_BLE_DEVICE);
			    		intent_found_ble.putExtra("NAME", "");		// means not found
				    	ClickToPhone.sendMyBroadcast(BluetoothLEService.this, intent_found_ble);
					}

					bluetoothLeScanner.stopScan(self);
					setIconState(0);
				}
			};

			// Discovery ends after 10 s unless a match shortens it; this field is declared after
			// runTimeout so the runnable is not null when it is posted.
			private boolean result = mHandler.postDelayed(runTimeout,10000);
			
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
				BluetoothDevice device;
				String deviceName = "";
				String deviceAddress = "";
				// For a null result the name stays "" rather than null, so the scan record
				// fallback below is skipped.
				if (result != null) {
					device = result.getDevice();
					if (device != null) {
						deviceName = device.getName();
						deviceAddress = device.getAddress();
					}
				}
				if (deviceName == null) {
					deviceName = result.getScanRecord().getDeviceName();
				}
				if (deviceName != null && !deviceName.equals("")) {
					if (deviceName.startsWith(DEFAULT_NAME) || deviceName.startsWith(DEVICE_NAME_V3)) {
						if (bShowWarning) {
							ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent(SHOW_BLE_VIEW));
							bShowWarning = false;
							bFoundBleDevice = true;
							// The address is stored twice, so beacon and device are the same, e.g.
							// "11:22:33:44:55:66-11:22:33:44:55:66"; startConnection then watches
							// a single address for that button.
							sBeaconAddress += deviceAddress + "-" + deviceAddress;
							saveButtonInfo(deviceName);
							setIconState(8);
							// After a match, the scan ends 2 s later instead of waiting out the 10
							// s.
							mHandler.removeCallbacks(runTimeout);
							mHandler.postDelayed(runTimeout,2000);
						}
					}
				}
            	super.onScanResult(callbackType, result);
            }       
            
            private void setIconState(int icon_state) {
				Intent intent_state_change = new Intent(STATE_CHANGE);
				intent_state_change.putExtra("STATE", icon_state);
				ClickToPhone.sendMyBroadcast(BluetoothLEService.this, intent_state_change);
			}
            
    		private void saveButtonInfo(String deviceName) {
                Intent intent_found_ble = new Intent(FOUND_BLE_DEVICE);
                intent_found_ble.putExtra("NAME", deviceName);
                intent_found_ble.putExtra("ADDRESS", sBeaconAddress);
                ClickToPhone.sendMyBroadcast(BluetoothLEService.this, intent_found_ble);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BluetoothLEService.this);
                String sButton_ids = prefs.getString("ble_button_ids", "");
                if (sButton_ids == null) {
                	sButton_ids = "";
                }
                if (sButton_ids.equals("")) {
                	sButton_ids = sBeaconAddress;
                } else {
                	// A button already in the list is not added again: with "A-A" stored and "B-B"
                	// found, the result is "A-A,B-B", and finding "A-A" again leaves it unchanged.
                	if (!sButton_ids.contains(sBeaconAddress)) {
                		sButton_ids += "," + sBeaconAddress;
                	}
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ble_button_ids",sButton_ids);
                // commit writes synchronously, so a startConnection that runs afterwards reads the
                // new list.
                editor.commit();       		
    		}

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }
            
            @Override
            public void onScanFailed(int errorCode) {
                // The failed scan is stopped, and the progress dialog and BLE view are cleared.
                bluetoothLeScanner.stopScan(this);
                ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent("BigEasy.CANCEL_PROGRESS_DIALOG"));
                ClickToPhone.sendMyBroadcast(BluetoothLEService.this, new Intent(HIDE_BLE_VIEW));
                super.onScanFailed(errorCode);
            }
        };
    }
	
	/*********************************************************************************************************
	 *																										 *
	 *										SIMPLE CALLBACK													 *
	 *																										 *
	 *********************************************************************************************************/

	private void startSimpleConnection(String bluetooth_id) {
		// Uses its own scanner field, separate from the button scans.
		if (mMyBleScanner == null) {
			mMyBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
		}
		mMyCallback = createMyCallback(bluetooth_id);
		ScanFilter.Builder builder = new ScanFilter.Builder();
		// An empty id leaves the filter empty, so every advertiser is reported.
		if (!bluetooth_id.equals("")) {
			builder.setDeviceAddress(bluetooth_id);
		}
		ScanFilter filter = builder.build();
		List<ScanFilter> filters = new ArrayList<ScanFilter>();
		filters.add(filter);
		ScanSettings.Builder b = new ScanSettings.Builder();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			b.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
		}
		b.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		ScanSettings settings = b.build();
		mMyBleScanner.startScan(filters, settings, mMyCallback);
	}

	private void stopMyConnection() {
		// Sends the plain "STOP_BLE_SCANNING" action, which the rStopScanning in createMyCallback
		// listens for.
		ClickToPhone.sendMyBroadcast(this, new Intent("STOP_BLE_SCANNING"));
	}
	
	private ScanCallback createMyCallback(final String bluetooth_id) {
		return new ScanCallback() {
			
			// One flag for the whole callback: a toast shows at most once per second for any
			// V3-named device, and runTimeout clears the flag after 1000 ms.
			boolean bDeviceDetected = false;
			
			private Runnable runTimeout = new Runnable() {
				@Override
				public void run() {
					bDeviceDetected = false;
				}
			};

			private BroadcastReceiver rStopScanning = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Stops the scan held in mMyCallback and removes the pending reset from the
					// service's handler.
					mMyBleScanner.stopScan(mMyCallback);
					mHandler.removeCallbacks(runTimeout);
					unregisterReceiver(this);
				}
			};

			private Intent stopIntent = ClickToPhone.registerMyReceiver(BluetoothLEService.this,rStopScanning, new IntentFilter("STOP_BLE_SCANNING"));
			
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
				BluetoothDevice device;
				String deviceName = "";
				String deviceAddress = "";
				if (result != null) {
					device = result.getDevice();
					if (device != null) {
						deviceName = device.getName();
						deviceAddress = device.getAddress();
					}
				}
				if (deviceName == null) {
					deviceName = result.getScanRecord().getDeviceName();
				}
        		if (deviceName != null && !deviceName.equals("")) {
					if (deviceName.startsWith(DEVICE_NAME_V3)) {
						if (!bDeviceDetected ) {
							bDeviceDetected = true;
							mHandler.removeCallbacks(runTimeout);
							// Posted on the service's shared handler, because this callback has no
							// handler of its own.
							mHandler.postDelayed(runTimeout,1000);
							Toast.makeText(getApplicationContext(), "Address:" + result.getDevice().getAddress() + "\nName:" + deviceName,  Toast.LENGTH_SHORT).show();
						}
					}
        		}
            	super.onScanResult(callbackType, result);
            }       

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }
            
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };
	}
	
	private static final int BLE_STEP_1 = 1;
	private static final int BLE_STEP_2 = 2;
	private static final int BLE_STEP_3 = 3;
	private static final int BLE_STEP_4 = 4;
	private static final int BLE_STEP_5 = 5;
	private static final int PACKET_1_HEADER = 13;
	private static final int PACKET_2_HEADER = 16;
	private static final int PACKET_2_DATA = 17;
	private static final int HEADER_BYTE = 8;

}
