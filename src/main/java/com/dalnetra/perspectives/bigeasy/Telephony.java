/*
 * Gives the app one object for phone calls, call and VoIP state, and SMS. Calls are placed by
 * posting a Runnable that uses TelecomManager or an ACTION_CALL intent, or by a SIP broadcast on
 * one device type. Call state comes from TelephonyManager and VoIP state from the AudioManager
 * mode. Answering and ending calls are broadcasts, sent only when this app is the default dialer.
 * An SMS is first stored as a draft in the SMS provider and then sent with sent and delivered
 * PendingIntents. Most entry points first run a runtime-permission check and quietly return a
 * fallback value when it fails.
 */
package com.dalnetra.perspectives.bigeasy;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Telephony 
{
	public final static String OUTGOING_CALL = "BigEasy.OUTGOING_CALL";
		
	public final static String OUTGOING_NUMBER = "BigEasy.OUTGOING_NUMBER";
	
	public final static String SIP_CALL = "BigEasy.SIP_CALL";
			
	public final static String SIP_NUMBER = "BigEasy.SIP_NUMBER";

	public final static String TURN_ON_SPEAKERPHONE = "BigEasy.TURN_ON_SPEAKERPHONE";
		
	public final static Uri SMS_CONTENT_URI = Uri.parse("content://sms");
	
	/**
	 * Static, so every instance shares it: runDialNumber sets it after placing a call, isPhoneIdle
	 * clears it on an idle call state, and isCaller reports it.
	 */
	public static boolean mMadeCall = false;
	
	/**
	 * Cleared together with mMadeCall whenever isPhoneIdle sees an idle call state.
	 */
	public static boolean mAnsweredCall = false;

	
	/**
	 * Values of the SMS provider's read and type columns, kept as strings; saveSMS writes
	 * SMS_TYPE_DRAFT into the type column.
	 */
	public final static String SMS_STATUS_READ = "1";
	
	public final static String SMS_STATUS_NOT_READ = "0";
	
	public final static String SMS_TYPE_RECEIVED = "1";
	
	public final static String SMS_TYPE_SENT = "2"; 
	
	public final static String SMS_TYPE_DRAFT = "3";
	
	public final static String SMS_TYPE_UNDELIVERED = "5";

	public final static String CONVERSATIONS = "conversations";
	
	public final static String IN_BOX = "inbox";
	
	public final static String SENT_BOX = "sent";
	
	public final static String DRAFT_BOX = "draft";
	
	/**
	 * Appended by saveSMS in place of a box name such as IN_BOX.
	 */
	public final static String ALL = "";
	
	private final static String CONVERSATION_ORDER = "date ASC";
	
	public final static String SMS_ORDER = "date DESC";
	
	private Context mContext;
	
	/**
	 * A Handler built with no Looper argument binds to the constructing thread's Looper, so
	 * runDialNumber runs on that thread after DialNumber returns.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Written by DialNumber just before posting runDialNumber, which reads whatever value is
	 * current when it runs.
	 */
	private String mNumberToDial;
	
	public boolean isCaller() {
		return mMadeCall;
	}
	
	public Telephony(Context context) {
		mContext = context;
	}
	
	/**
	 * From API 23 it checks CALL_PHONE, then READ_PHONE_STATE, and stops at the first one missing,
	 * so res_id names that permission in the message. Below API 23 it always passes because
	 * permissions are granted at install.
	 */
	private static boolean 
	checkPermissions(Context ctx, boolean show_message) {
		
		boolean valid = false;
		
		int res_id = R.string.permissions_group_calllogs;
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 

			if (ctx.checkCallingOrSelfPermission
					(android.Manifest.permission.CALL_PHONE)
							!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
				res_id = R.string.permissions_call_phone;
			} else {
				if (ctx.checkCallingOrSelfPermission
						(android.Manifest.permission.READ_PHONE_STATE)
								!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
					res_id = R.string.permissions_read_phone_state;
				} else {
					valid = true;
				}
			}
		} else {
			valid = true;
		}
		if ((!valid) && show_message) {
			ClickToPhone.showMsgPanel(ctx, 
					ctx.getResources().getString(R.string.insufficient_permissions_for_function) +
					ctx.getResources().getString(res_id) + "'", -1, ClickToPhone.LENGTH_LONG);
		}
		
		return valid;
	}

	/**
	 * Same chain with SEND_SMS as a third step: if CALL_PHONE and READ_PHONE_STATE are granted but
	 * SEND_SMS is not, the message uses permissions_group_sms.
	 */
	private static boolean 
	checkSmsPermissions(Context ctx, boolean show_message) {
		
		boolean valid = false;
		
		int res_id = R.string.permissions_group_calllogs;
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 

			if (ctx.checkCallingOrSelfPermission
					(android.Manifest.permission.CALL_PHONE)
							!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
				res_id = R.string.permissions_call_phone;
			} else {
				if (ctx.checkCallingOrSelfPermission
						(android.Manifest.permission.READ_PHONE_STATE)
								!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
					res_id = R.string.permissions_read_phone_state;
				} else {
					if (ctx.checkCallingOrSelfPermission
						(android.Manifest.permission.SEND_SMS)
								!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
							res_id = R.string.permissions_group_sms;
					} else {
						valid = true;
					}
				}
			}
		} else {
			valid = true;
		}
		if ((!valid) && show_message) {
			ClickToPhone.showMsgPanel(ctx, 
					ctx.getResources().getString(R.string.insufficient_permissions_for_function) +
					ctx.getResources().getString(res_id) + "'", -1, ClickToPhone.LENGTH_LONG);
		}
		
		return valid;
	}
	
	public void DialNumber(String number)
	{
		// On this device type the number goes straight to the SIP path as a broadcast, before any
		// permission, length or network check.
		if (ClickToPhone.isGXV3370()) {
			Intent start = new Intent(SIP_CALL);
			start.putExtra(SIP_NUMBER, number);
			ClickToPhone.sendMyBroadcast(mContext, start);
			return;
		}
		
		if (!checkPermissions(mContext, true)) return;
		
		// Rejects anything under three characters, e.g. "12", with a short message naming the
		// input.
		if (number.length() < 3) {
			ClickToPhone.showMsgPanel(mContext,
					mContext.getResources().getString(R.string.sorry) + ", " +
							'\'' + number + "' " + 
					mContext.getResources().getString(R.string.invalid_text),
							-1, ClickToPhone.LENGTH_SHORT);
			return;
		}
		
		// The service check is skipped for the other device type reported by ClickToPhone, so that
		// device can dial with no operator name.
		if (!(isNetworkAvailable(mContext, false)) && !ClickToPhone.isYeaLink()) {
			ClickToPhone.showMsgPanel(mContext,
					mContext.getResources().getString(R.string.no_mobile_service),
							R.drawable.remove, ClickToPhone.LENGTH_SHORT);
			return;
		}
		
		mNumberToDial = number; 

		// Posting is asynchronous, so the OUTGOING_CALL broadcast below is sent before
		// runDialNumber has placed the call.
		mHandler.post(runDialNumber);
		
		Intent start = new Intent(OUTGOING_CALL);
		start.putExtra(OUTGOING_NUMBER, number);
		ClickToPhone.sendMyBroadcast(mContext, start);
	}
	
	/**
	 * Places the call stored in mNumberToDial. On API 23+ it uses TelecomManager.placeCall with
	 * the speakerphone extra; otherwise it starts ACTION_CALL. A SecurityException on either path
	 * is swallowed, and mMadeCall is set afterwards either way.
	 */
	private Runnable runDialNumber = new Runnable() {
		@Override
		public void run() {
	
			if (android.os.Build.VERSION.SDK_INT >=
					android.os.Build.VERSION_CODES.M) {
			
				TelecomManager telecomManager = (TelecomManager)
						mContext.getSystemService(Context.TELECOM_SERVICE);
	
					Uri uri = Uri.fromParts("tel", mNumberToDial, null);
					Bundle extras = new Bundle();
					extras.putBoolean(TelecomManager.
							EXTRA_START_CALL_WITH_SPEAKERPHONE,
								ClickToPhone.mSpeakerPhone);
					try {
						
						telecomManager.placeCall(uri, extras);
						
					} catch (
							SecurityException e) {
							//Security exception
					}
			} else {
			
					String uri = "tel:" + mNumberToDial;
					final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
					// Needed because mContext may not be an Activity, and starting an activity
					// from a non-activity context requires a new task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					mContext.startActivity(intent);
					
					} catch (
							SecurityException e) {
							//Security exception
							}
			} 
			
			// Runs on both branches, so on API 23+ speakerphone is asked for twice: through the
			// call extra and through this broadcast.
			if (ClickToPhone.mSpeakerPhone) {
				enableSpeakerPhone();
			}
			mMadeCall = true;	
		}
	};
	
	 /**
	  * Checks permissions without a message, then only broadcasts TURN_ON_SPEAKERPHONE; the audio
	  * is switched by whatever receives it.
	  */
	 public void enableSpeakerPhone() {
		if (!checkPermissions(mContext, false)) return;
		Intent intent = new Intent(TURN_ON_SPEAKERPHONE);
		ClickToPhone.sendMyBroadcast( mContext, intent);
	}	

	 /**
	  * True only on API 23+ when the system's default dialer package equals this app's package. A
	  * null package is mapped to "" so the equals call cannot fail.
	  */
	 public boolean isDefaultPhone() {
		 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			
			TelecomManager tm = (TelecomManager) 
					mContext.getSystemService(Context.TELECOM_SERVICE);
			
			String default_package = tm.getDefaultDialerPackage();
			if (default_package == null) default_package = "";		
	
			if (default_package.equals("com.dalnetra.perspectives.bigeasy")) {
				return true;
			}
		}
		
		return false;
	}
	
	 /**
	  * When this app is the default dialer but ClickToPhone.bInCallServiceRunning is false, it
	  * reports not ringing without asking TelephonyManager.
	  */
	 public boolean isPhoneRinging() {
		 
		 if (!checkPermissions(mContext, false)) return false;

		 if (isDefaultPhone() && !ClickToPhone.bInCallServiceRunning) {
			return false;
		 }
		
		TelephonyManager tm = (TelephonyManager) 
			mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		switch (tm.getCallState()) {
			case TelephonyManager.CALL_STATE_RINGING:
				return true;
			default:
				return false;
		}
	}	
				 
		 /**
		  * Returns "+" followed by the dialling code for the SIM's country, or "" when permissions
		  * are missing, the SIM country is unknown, no entry matches or parsing fails.
		  */
		 public String getIntAccessCode() {
			 
				if (!checkPermissions(mContext, false)) return "";
				
				String ret_val = "";
				String country = ((TelephonyManager) 
					mContext.getSystemService(Context.TELEPHONY_SERVICE)).
						getSimCountryIso();
				if (country == null) country = "";
					
				if (country.equals("")) return ret_val;
					
				// Locale.ROOT keeps the case mapping independent of the user's language, so the
				// ISO code matches the tag names in the resource.
				country = country.toUpperCase(Locale.ROOT);
					
				if (country == null) country = "";
	
				if (country.equals("")) return ret_val;
					
					XmlResourceParser in = 
					  mContext.getResources().getXml(R.xml.countrycodes);
					
				boolean found = false;
				try {
					
					int eventType = in.getEventType();
  
						// The text following the start tag named after the country is the dialling code
						while (eventType != XmlPullParser.END_DOCUMENT) {
							 if (eventType == XmlPullParser.START_TAG) {
							     // found stays true once set, so the first TEXT event after the
							     // matching start tag is taken. For example, an element GB with
							     // text 44 gives "+44".
							     if (in.getName().equals(country)) found = true;
							 } else if (eventType == XmlPullParser.TEXT) {
							     if (found) {
							    	 ret_val = "+" + in.getText();
							    	 break;
							     }
							 }
							 eventType = in.next();
						}
				} catch (XmlPullParserException e) {
						//nothing
				} catch (IOException e) {
						//nothing
				} finally {
						// The parser is closed on every path, including after the break and after
						// a parse or IO error.
						in.close();
				} 
				
				return ret_val;
		}
		 
		/**
		 * Language code of the default locale, e.g. "en", never null.
		 */
		public static String getPhoneLocale() {
						
			String locale_language = 
					Locale.getDefault().getLanguage();
			if (locale_language == null) locale_language = "";
			return locale_language;
		}	
		 
	 /**
	  * Besides reporting an idle call state, it resets mMadeCall and mAnsweredCall. Without
	  * permissions it reports idle and leaves the flags alone.
	  */
	 public boolean isPhoneIdle()
	 {
		 if (!checkPermissions(mContext, false)) return true;
		 
			TelephonyManager tm = (TelephonyManager) 
					mContext.getSystemService(Context.TELEPHONY_SERVICE);

			switch (tm.getCallState()) {
				case TelephonyManager.CALL_STATE_IDLE:
					mMadeCall = false;
					mAnsweredCall = false;
					return true;
				default:
					return false;
			}
	 }
	 
	 /**
	  * Operator name, or "" without permissions; isNetworkAvailable relies on this.
	  */
	 public static String getNetworkName(Context ctx) {
		 
		 if (!checkPermissions(ctx, false)) return "";
		 
			TelephonyManager tm = (TelephonyManager) 
					ctx.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getNetworkOperatorName();
	 }
	 
	 /**
	  * Same default-dialer shortcut as isPhoneRinging; OFFHOOK covers dialing, active and held
	  * calls.
	  */
	 public boolean isCallInProgress() {
		 
		 if (!checkPermissions(mContext, false)) return false;
		 
		 if (isDefaultPhone() && !ClickToPhone.bInCallServiceRunning) {
				return false;
		 }
		 
			TelephonyManager tm = (TelephonyManager) 
					mContext.getSystemService(Context.TELEPHONY_SERVICE);

			switch (tm.getCallState()) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
					return true;
				default:
					return false;
			}
	 }
	 
	 /**
	  * When this app is not the default dialer, API 29+ shows a message. Older versions throw a
	  * RuntimeException, which callers must catch.
	  */
	 public void answerPhoneAidl() throws Exception {
		 
		if (isDefaultPhone()) {
			ClickToPhone.sendMyBroadcast(mContext,
						new Intent("BigEasy.ANSWER_RINGING_CALL"));
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ClickToPhone.showMsgPanel(mContext, 
					mContext.getString(R.string.not_default_phone_app), -1, ClickToPhone.LENGTH_SHORT);
			} else {
				throw new RuntimeException();
			}
		}
	 }
	 
	 /**
	  * Unlike answerPhoneAidl, it throws on every version when this app is not the default dialer.
	  */
	 public void endPhoneAidl() throws Exception {
		 
		if (isDefaultPhone()) {
			ClickToPhone.sendMyBroadcast(mContext,
						new Intent("BigEasy.END_ONGOING_CALL"));
		} else {
			throw new RuntimeException();
		}
	 }
	
	public static String
	saveSMS(Context ctx, String dest_address, String text) 
	{
		ContentValues values = new ContentValues();
		  
		values.put("address", dest_address);
		values.put("body", text);
		values.put("type", SMS_TYPE_DRAFT);
		
		ContentResolver contentResolver = ctx.getContentResolver();
		
		Uri resultUri = contentResolver.
         	insert(Uri.withAppendedPath(SMS_CONTENT_URI, ALL), values);
		
		return resultUri.getLastPathSegment();
	}
	
	 /**
	  * The draft is saved before the network check, so with no service the text stays in the
	  * provider as a draft and nothing is sent.
	  */
	 public void sendSMS(String dest_address, String text) {
		 
		 if (dest_address == null) return;
		 
		 if (dest_address.equals("")) return;
	
		 if (!checkSmsPermissions(mContext, true)) return;
		 
		String content_id = saveSMS(mContext, dest_address, text);
		
		if (!isNetworkAvailable(mContext, true)) return;
		
		// Stored in ClickToPhone.mSmsSentId and also carried in the sent intent, so the sent
		// broadcast can be matched to its draft row.
		ClickToPhone.mSmsSentId = content_id;

		Intent intentSent = new Intent("BigEasy.SMS_SENT");
		Intent intentDelivered = new Intent("BigEasy.SMS_DELIVERED");
		
		intentSent.putExtra("ClickToPhone.SMS_ID", content_id);
		intentDelivered.putExtra("ClickToPhone.SMS_NUMBER", dest_address);

		// Request code 0 with FLAG_UPDATE_CURRENT makes each send reuse the same PendingIntent and
		// overwrite its extras with the newest id and number.
		PendingIntent sentPI =
				PendingIntent.getBroadcast(mContext, 0, intentSent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		PendingIntent deliveredPI =
				PendingIntent.getBroadcast(mContext, 0, intentDelivered,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		SmsManager sms = SmsManager.getDefault();
	
		// Up to 160 characters goes out as one message. Longer text is split by divideMessage.
		if (text.length() <= 160) {
			sms.sendTextMessage(dest_address, null, text, sentPI, deliveredPI);
		} else {
			
			ArrayList<String> parts = sms.divideMessage(text);	
			
			ArrayList<PendingIntent> sentList =
				new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> deliveredList =
					new ArrayList<PendingIntent>();
			
			int max = parts.size();
			
			// Each part gets the same PendingIntents: with 3 parts, each list holds the same
			// intent 3 times, and the sent broadcast can arrive 3 times with one SMS_ID.
			for (int i  = 0; i != max; ++i) {
				sentList.add(sentPI);
				deliveredList.add(deliveredPI);
			}
				
			sms.sendMultipartTextMessage(dest_address, null,
						parts, sentList, deliveredList);
		} 
	 }

 	/**
 	 * An empty operator name counts as no service. Because getNetworkName also returns "" when
 	 * permissions are missing, that case reads as no service too.
 	 */
 	public static boolean isNetworkAvailable(Context ctx, boolean show_message) {  
 		
 		String name = getNetworkName(ctx);
 		if (name == null) name = "";
 		if (name.equals("")) {
 			
 			 if (show_message) {
				 ClickToPhone.showMsgPanel(ctx,
				  ctx.getResources().getString(R.string.no_service),
				   R.drawable.draft_folder, ClickToPhone.LENGTH_SHORT);
 			 }
 			 
			 return false;
 		}
 		return true;
	}
	
	/**
	 * These three checks read only the AudioManager mode. MODE_IN_CALL, a cellular call, counts as
	 * neither VoIP ringing, VoIP in-call nor VoIP idle.
	 */
	public boolean isVoipRinging() {
		
		AudioManager audio =
			(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		
		switch (audio.getMode()) {
		
		case AudioManager.MODE_RINGTONE:
			return true;
		case AudioManager.MODE_IN_COMMUNICATION:
			return false;
		case AudioManager.MODE_IN_CALL:
			return false;
		default:
			return false;
		}
	}
	
	public boolean isVoipInCall() {
		
		AudioManager audio =
			(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		
		switch (audio.getMode()) {
		
		case AudioManager.MODE_RINGTONE:
			return false;
		case AudioManager.MODE_IN_COMMUNICATION:
			return true;
		case AudioManager.MODE_IN_CALL:
			return false;
		default:
			return false;
		}
	}
	
	public boolean isVoipIdle() {
		
		AudioManager audio =
			(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		
		switch (audio.getMode()) {
		
		case AudioManager.MODE_RINGTONE:
			return false;
		case AudioManager.MODE_IN_COMMUNICATION:
			return false;
		case AudioManager.MODE_IN_CALL:
			return false;
		default:
			return true;
		}
	}
	
}
