/*
 * On receipt it shows a boot-completed message, rebroadcasts BigEasy.BOOT_COMPLETED, sets the
 * static boot_complete flag and then starts MainService, passing the application context rather
 * than the receiver's context.
 */
package com.dalnetra.perspectives.bigeasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
	public final static String BOOT_COMPLETED = "BigEasy.BOOT_COMPLETED";
	
	/**
	 * This is static, so it stays true only while the process lives.
	 */
	public static boolean boot_complete = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Display message showing completion of boot
      	ClickToPhone.showMsgPanel(context, context.getResources().getString(R.string.boot_completed), -1, ClickToPhone.LENGTH_SHORT);
    		
      	ClickToPhone.sendMyBroadcast(context, new Intent(BOOT_COMPLETED));
      	
      	boot_complete = true;
      	// Start the main service
		MainService.startService(context.getApplicationContext());
	}

}
