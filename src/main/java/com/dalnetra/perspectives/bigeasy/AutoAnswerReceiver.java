/*
 * Turns a phone state broadcast into the app's own BigEasy.PHONE_STATE broadcast carrying the
 * incoming number. The call state is read from TelephonyManager, not from the intent. The static
 * mCallState keeps the last forwarded state, and from Lollipop on an unchanged state is dropped as
 * a repeat.
 */
package com.dalnetra.perspectives.bigeasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

public class AutoAnswerReceiver extends BroadcastReceiver {
	static public final String PHONE_STATE = "BigEasy.PHONE_STATE";
	
	public static int mCallState;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Load Phone State
		TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		int callState = telManager.getCallState();
		String lastNumDialed = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		if (lastNumDialed == null) lastNumDialed = "";
	
		// Verify that the message received reflects a change of state
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mCallState == callState) return;
		// On newer versions ignore broadcasts without a number
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P  && (lastNumDialed.equals(""))) {
			return;
		}
		// Stored only after both filters pass. On P and later, a broadcast without a number
		// therefore leaves the state unrecorded, and a following one for the same state that
		// carries the number is still forwarded.
		mCallState = callState;
		Intent phone_intent = new Intent(PHONE_STATE);
		phone_intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, lastNumDialed);
		ClickToPhone.sendMyBroadcast(context, phone_intent);
	}

}
