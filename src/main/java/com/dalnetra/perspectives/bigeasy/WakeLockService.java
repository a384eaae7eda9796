/*
 * Keeps the screen on and out of the keyguard while the service runs, driven by screen-on,
 * screen-off and once-off wake-up broadcasts. onCreate reads three preferences, builds the wake
 * locks and registers the receivers, and onDestroy undoes all of this. Screen off releases the
 * locks and re-enables the keyguard. Screen on and the once-off wake-up remove the keyguard again
 * and take a lock. With ics on API 26+ and dismiss_keyguard set, the keyguard is dismissed per
 * activity through the static requestDismissKeyguard and currentActivity. Otherwise the older
 * KeyguardLock API is used.
 */
package com.dalnetra.perspectives.bigeasy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Service;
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

public class WakeLockService extends Service {
	
	/**
	 * Handled by rOnceOffWakeup, which acts only while the screen is off.
	 */
	public final static String ONCE_OFF_WAKE_UP =
			  "com.dalnetra.clicktophone.bigeasy.ONCE_OFF_WAKE_UP";
	/**
	 * Broadcast when unlockKeyguard throws while the device is still in keyguard input mode, or on
	 * one brand when bOnceOffUnlock is set.
	 */
	public final static String UNLOCK_KEYGUARD_FAILED =
			  "BigEasy.UNLOCK_KEYGUARD_FAILED";
	
	public final static String REQUEST_DISMISS_KEYGUARD =
			  "BigEasy.REQUEST_DISMISS_KEYGUARD";

    private PowerManager pm;
    private PowerManager.WakeLock wl;
    private PowerManager.WakeLock wl2;
    /**
     * Created in onCreate when ics is set; otherwise it stays null until the first unlock, which
     * is why reenableKeyguard checks it for null.
     */
    KeyguardManager.KeyguardLock mKeyguardLock;
    private boolean ics;
    private boolean prevent_dimming;
    private String device_brand;
    private Handler mHandler = new Handler();
   
    private boolean bAllowSleep = false; 
    private boolean bJustConnected = true;
    
    /**
     * Static so the static requestDismissKeyguard can read it. It stays false, turning that method
     * into a no-op, until onCreate has run.
     */
    private static boolean dismiss_keyguard;
    public static boolean bOnceOffUnlock;
	
	@Override
	public void onCreate() {
		
		SharedPreferences settings =
			PreferenceManager.getDefaultSharedPreferences(this);
		// wl2 exists only when this is true, so every use of it is guarded by ics. Without it,
		// mKeyguardLock is made by a once-off unlock.
		ics = settings.getBoolean("wake_lock_version_preference", true);
		prevent_dimming = settings.getBoolean(
				"prevent_dimming_preference", true);
		dismiss_keyguard  =  settings.getBoolean(
				"dismiss_keyguard_preference2", true);
		
		pm = (PowerManager)
				getSystemService(Context.POWER_SERVICE);
		// Upper-cased so the brand comparison in unlockKeyguard does not depend on letter case.
		device_brand = Build.BRAND.toUpperCase();
		
        if (ics)
        {
        	KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        	mKeyguardLock = kgm.newKeyguardLock("Easy Mobile Phone");
        	// With ics, wl2 is the lock that turns a dark screen on; wl is then taken only while
        	// the screen is on. Without it, wl's ACQUIRE_CAUSES_WAKEUP turns the screen on.
        	wl2 = pm.newWakeLock(
        			PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|
        		                PowerManager.ON_AFTER_RELEASE, "Easy Mobile Phone");
        }
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|
        		PowerManager.ON_AFTER_RELEASE, "Easy Mobile Phone");
        	
        // Each of the three receivers must stay paired with its unregisterReceiver call in
        // onDestroy.
        ClickToPhone.registerMyReceiver(this, rScreenOff,
				new IntentFilter(Intent.ACTION_SCREEN_OFF));
		ClickToPhone.registerMyReceiver(
				this, rOnceOffWakeup, new IntentFilter(ONCE_OFF_WAKE_UP));

		ClickToPhone.registerMyReceiver(this, rScreenOn,
				new IntentFilter(Intent.ACTION_SCREEN_ON));
	}
	
	@Override
	public void onDestroy() 
	{
		unregisterReceiver(rScreenOff);
		unregisterReceiver(rOnceOffWakeup);
		unregisterReceiver(rScreenOn);
		releaseWakeLock();
		reenableKeyguard();
		
		// Drops the static reference so it does not keep an activity after the service ends.
		currentActivity = null;
	}
  
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private BroadcastReceiver rScreenOff = new BroadcastReceiver() 
	{ 
		  
		@Override
		public void onReceive(Context context, Intent intent) 
		{ 
			releaseWakeLock();
			reenableKeyguard();
		}
	};
		
	private BroadcastReceiver rScreenOn = new BroadcastReceiver() 
	{ 
		  
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The screen is on again: the wake lock that screen off dropped is taken back, and
			// with ics the keyguard that it re-enabled is put out of the way again.
			if (ics) {
				unlockKeyguard();
			} else {
				// Without ics the screen-on path only asks the current activity to dismiss the
				// keyguard, which does nothing below API 26 or with the preference off.
				requestDismissKeyguard(currentActivity);
			}
			acquireWakeLock(false);
		}
	};
	
	private BroadcastReceiver rOnceOffWakeup = new BroadcastReceiver() 
	{ 
		  
		@Override
		public void onReceive(Context context, Intent intent) 
		{ 
			if (pm.isScreenOn()) {
				return;
			}
			
			unlockKeyguard();
			acquireWakeLock(true);
		}
	};  
	
	/**
	 * Uses one of three paths: per-activity dismissal (ics, API 26+, preference on), the shared
	 * mKeyguardLock (ics), or a fresh KeyguardLock on each call (no ics).
	 */
	private void unlockKeyguard() {
		
		try {
			if (ics) {
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
						dismiss_keyguard) {
					requestDismissKeyguard(currentActivity);
				} else {
					mKeyguardLock.disableKeyguard();
				}
			} else {
				KeyguardManager kgm = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				mKeyguardLock = kgm.newKeyguardLock("Easy Mobile Phone");
				mKeyguardLock.disableKeyguard();
			}
		} catch (Exception e) {
			if (((KeyguardManager) getSystemService(KEYGUARD_SERVICE))
					.inKeyguardRestrictedInputMode())
			{
				ClickToPhone.sendMyBroadcast
						(this, new Intent(UNLOCK_KEYGUARD_FAILED));
			} else 	if (device_brand.equals("AMAZON")) {	
				if(bOnceOffUnlock)
				ClickToPhone.sendMyBroadcast
						(this, new Intent(UNLOCK_KEYGUARD_FAILED));
			}
		}
	}
	
	private void reenableKeyguard() {
		try {	
			if (ics) {
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
						dismiss_keyguard) {
					// keyguard is dismissed per activity here, nothing to re-enable
				} else {
					mKeyguardLock.reenableKeyguard();
				}
			} else if (mKeyguardLock != null) {
				mKeyguardLock.reenableKeyguard();
			}
		} catch (Exception e) {};
	}

	/**
	 * With ics and a dark screen, wl2 wakes it, held with no timeout for normal use or given a
	 * zero timeout for a once-off. Once the screen is on, wl2 is let go and wl is taken. Without
	 * ics, wl always gets a zero timeout.
	 */
	private void acquireWakeLock(boolean once_off) {
		if (ics) { 
			boolean screen_is_on = pm.isScreenOn();

			if (!screen_is_on) {
				if (prevent_dimming && !once_off) {
					wl2.acquire();
				} else {
					wl2.acquire(0);
				}
			} else {
				if (wl2.isHeld()) wl2.release();
				
				if (prevent_dimming && !once_off) {
					// Wake locks are reference counted by default, and releaseWakeLock releases
					// once, so the isHeld guard keeps acquires from stacking.
					if (!wl.isHeld()) {
							wl.acquire();
					}
				} else {
					wl.acquire(0);
				}
			}
		} else {
			wl.acquire(0);
		}
	}
	
	private void releaseWakeLock() {
		if ((wl != null) && wl.isHeld()) {
			wl.release();
		}
		if (ics) {
			if ((wl2 != null) && wl2.isHeld()) {
				wl2.release();
			}
		}
	}


	
	private static Activity currentActivity;
	
	/**
	 * Only acts on API 26+ with dismiss_keyguard set. It stores the activity, even a null one, for
	 * later screen-on and unlock calls. Dismissal is requested only while the keyguard is locked,
	 * and any exception is swallowed.
	 */
	@SuppressLint("NewApi")
	public static void requestDismissKeyguard(Activity activity) {
		
		if (!dismiss_keyguard) return;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			currentActivity = activity;
			if (activity != null) {
				try {
					KeyguardManager km = (KeyguardManager) activity.getSystemService(KEYGUARD_SERVICE);
					if(km.isKeyguardLocked()) { 
						km.requestDismissKeyguard(currentActivity, null);
					}
				} catch (Exception e) {}
			}
		}
		return;
	}
}
