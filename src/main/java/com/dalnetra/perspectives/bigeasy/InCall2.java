/*
 * Builds and runs a full-screen overlay window for one phone or voip call: a status line, a
 * contact tile, and three one-tile rows for answer, end and speaker-phone. The constructor looks
 * up the caller, registers broadcast receivers, and schedules auto-answer and a repeating idle
 * check. postCreate then picks the grid, and createLayout adds the view through WindowManager.
 * Tile clicks, hardware-key and IR broadcasts all lead to answerCall, endCall or
 * toggleSpeakerPhone, which pass call control on by broadcast and switch row visibility. finish,
 * run from a delayed runnable, removes the window, unregisters the receivers and cancels pending
 * callbacks; the static bInCall marks that span.
 */
package com.dalnetra.perspectives.bigeasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Not an Activity: an instance lives from its constructor until finish(). It must be built on a
 * thread with a Looper, because the field Handler binds to the constructing thread.
 */
public class InCall2
{	
	// globals
	public static boolean bInCall = false;
	
	// constants
	public static final String CANCEL_MISSED_CALL_PENDING = "BigEasy.CANCEL_MISSED_CALL_PENDING";
	/**
	 * Action received by rSetNotificationText; its NOTIFICATION_TEXT extra replaces the status
	 * line.
	 */
	public static final String SET_NOTIFICATION_TEXT = "BigEasy.SET_NOTIFICATION_TEXT";
	
	// grids
    private static String[] grid_texts;
    /**
     * grid_texts, grid_icons and grid_actions are parallel arrays indexed by a tile's tag. They
     * are static, so the grid chosen by the latest postCreate is shared by every instance.
     */
    private static int[] grid_icons;
    private static int[] grid_actions;
    /**
     * postCreate always sets this to "keyboard", which makes InCallStateList give the contact tile
     * the ClickToPhone.mKeyBackground shape.
     */
    private static String tile_color;
    /**
     * When false, addTile blanks each tile's text and shrinks it to size 1 after filling it.
     */
    private static boolean tile_caption;
    /**
     * When true, tile text gets a black default background and keeps its plain colour instead of
     * the pressed/selected ColorStateList.
     */
    private static boolean tile_outline;
    
    /**
     * Codes stored in grid_actions; on_click_listener and addTile dispatch on them.
     */
    private static final class action {
    	public static final int noaction = -1;
    	public static final int answer_call = 0;
    	public static final int end_call = 1;
    	public static final int speaker_phone = 2;
    }
    
    /**
     * Used when ClickToPhone.mSpeakerPhone is on. The order answer, end, speaker is the same in
     * both grids, so llRows[0], [1] and [2] always hold those three actions.
     */
    private static final class grid_phone_incall {
    	public static final int[] icons = new int[] {

    			R.drawable.phone,
    			R.drawable.delete,
    			R.drawable.volume_down
        };
    	
    	/**
    	 * Empty texts make addTile build icon-only tiles.
    	 */
    	public static final String[] texts = new String[] {

    			"",
    			"",
    			""
        };
    	
    	/**
    	 * With one tile per row, index 0, 1 and 2 here become rows 0, 1 and 2.
    	 */
    	public static final int[] actions = new int[] {    			

    			InCall2.action.answer_call,
    			InCall2.action.end_call,
    			InCall2.action.speaker_phone
        };    	
    }
    
    /**
     * Same as grid_phone_incall except that the speaker tile starts with the volume_up icon.
     */
    private static final class grid_phone_incall_2 {
    	public static final int[] icons = new int[] {

    			R.drawable.phone,
    			R.drawable.delete,
    			R.drawable.volume_up
        };
    	
    	public static final String[] texts = new String[] {

    			"",
    			"",
    			""
        };
    	
    	public static final int[] actions = new int[] {    			

    			InCall2.action.answer_call,
    			InCall2.action.end_call,
    			InCall2.action.speaker_phone
        };    	
    }
    
    // incall rows and tiles
    private LinearLayout[] llRows;
    /**
     * Tile views by grid index. rNewIrCommand reads entries 0 and 1 to find the screen point it
     * taps.
     */
    private View[] llTiles;
    /**
     * Grid length divided by tiles per row, rounded up. With one tile per row and three actions
     * this is 3.
     */
    private int number_of_rows;
    private int number_of_tiles_per_row;
	
	// tile view holder
	public static class ViewHolder {
		
		int position;
		TextView text;
		ImageView icon;
		
	}
	
    // controls
    private LayoutInflater mInflater;
    /**
     * Answers all ringing, in-call and idle queries for the phone and voip sides, and switches the
     * speaker on.
     */
    private Telephony mTelephony;
    /**
     * Root of the overlay. It is null before createLayout, after a failed addView and after
     * removeTelephonyView, which is why the video-call paths check it.
     */
    private View mTelephonyView;
    /**
     * Set by addTile for the speaker_phone tile; toggleSpeakerPhone and setSpeakerPhoneImage
     * change its bitmap.
     */
    private ImageView mImageSpeakerphone;
    /**
     * Set by addTile for the end_call tile. Answering, or a connected voip call, swaps its icon to
     * hang_up_48.
     */
    private ImageView mEndCallImageView;
    /**
     * Caption of the end tile: "BUSY" while ringing at start, "HANG UP" after answering.
     */
    private TextView mEndCallText;
    
    // demo mode flag
    private boolean mDemoMode = true;
    
    // contact details
    private Bitmap contact_bitmap;
    private String contact_name = "";
    /**
     * The constructor stores the raw address here, not the contact's stored number, so
     * createLayout compares the address with ClickToPhone.contact_number.
     */
    private String contact_number = "";
	
	// globals
	private boolean bMissedCall = false;
	/**
	 * Switches on voip handling: ringing and in-call come from the AudioManager mode, the rows
	 * overlap inside a RelativeLayout, and finish waits 3 s instead of 6 s.
	 */
	private boolean bWhatsApp = false;
	/**
	 * Set from the caption's leading code point, or from the bVideo argument when there is no
	 * caption. Once the call connects, the contact tile is hidden.
	 */
	private boolean bVideoCall = false;
	private String sCaption = "";
	/**
	 * Gates the connected-call branch in rSetNotificationText. It becomes true after the first
	 * notification, or in the constructor when a voip call is already ringing, so an incoming voip
	 * call reacts to its first notification.
	 */
	private boolean bSecondNotification = false;
	/**
	 * Every delayed step (auto-answer, finish, idle check, home key) runs on this Handler, so
	 * removeCallbacks on it cancels them.
	 */
	private Handler mHandler = new Handler();
	
	// controls
	private View mContactTile;
	/**
	 * Set in createLayout to the status tile's TextView; the status setters write into it.
	 */
	private TextView text_call_status;
	
	// receivers
	private BroadcastReceiver rHardwareKeyUp = new BroadcastReceiver() {
		// Only acts when ClickToPhone.mRemoteAnswering is on. It answers a ringing call, otherwise
		// ends a phone or voip call in progress, and does nothing when there is neither.
		@Override
		public void onReceive(Context c, Intent i) {
			
			if (!ClickToPhone.mRemoteAnswering) return;
			if (mTelephony.isPhoneRinging() || isWhatsAppRinging()) {
				
				answerCall();
			
			} else if (mTelephony.isCallInProgress() || mTelephony.isVoipInCall()) {
				
				
				endCall();
				
			}
		}
	};
	
	private BroadcastReceiver rCallOnHold = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			
			
			
		}
	};
	
	private BroadcastReceiver rCallInProgress = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			
			
			
		}
	};
	
	private BroadcastReceiver rHideTelephonyButtons = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			
			
			
		}
	};
	
	private BroadcastReceiver rShowTelephonyButtons = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			
			
			
		}
	};
	
	/**
	 * Follows endCall's delay rules without sending a hang-up. Both the pending finish and the
	 * idle check are removed first, so only one finish stays queued.
	 */
	private BroadcastReceiver rCancelIncallActivity = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			
			mHandler.removeCallbacks(runFinish);
			mHandler.removeCallbacks(runCheckCallInProgress);
			if (bWhatsApp) {
				// Brings back the contact tile and black background that a connected video call
				// made transparent.
				if (bVideoCall && mTelephonyView != null) {
					mContactTile.setVisibility(View.VISIBLE);
					LinearLayout container = (LinearLayout) mTelephonyView.findViewById(R.id.container);
					container.setBackgroundColor(Color.BLACK);	
				}
				// 3000 ms with bWhatsApp, 6000 ms otherwise; the last status stays on screen until
				// then.
				mHandler.postDelayed(runFinish, 3000);
			} else {
				mHandler.postDelayed(runFinish, 6000);
			}
		}
	};
	
	private BroadcastReceiver rSetSpeakerPhoneImage = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			
			setSpeakerPhoneImage();
			
		}
	};
	
	private BroadcastReceiver rUpdateTelephonyButtons = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			
			
			
		}
	};
	
	private BroadcastReceiver rToggleSpeakerPhone = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			
			toggleSpeakerPhone();
			
		}
	};
	
	/**
	 * Senders must put a string resource id in TEXT_ID; getInt returns 0 when the extra is absent.
	 */
	private BroadcastReceiver rSetCallStatusText = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			
			Bundle extras = i.getExtras();
			if (extras == null) return;
			
    		int text_id = extras.getInt("TEXT_ID");
    		setCallStatusText(text_id);
			
		}
	};
	
	/**
	 * Ignored while the voip side is idle, and when the extra text is missing, null or empty.
	 */
	private BroadcastReceiver rSetNotificationText = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			if (mTelephony.isVoipIdle()) return;
			Bundle extras = i.getExtras();
			if (extras == null) return;
			String notification_text = extras.getString("NOTIFICATION_TEXT");
			if (notification_text == null) return;
			if (notification_text.equals("")) return;
			if (text_call_status != null) {
				text_call_status.setText(notification_text);
			}
			// a repeated notification during a voip call means the call has been connected
			if (mTelephony.isVoipInCall() && bSecondNotification) {
				mEndCallImageView.setImageBitmap(createTransparentIcon(R.drawable.hang_up_48));
				if (!bWhatsApp) llRows[2].setVisibility(View.VISIBLE);
				llRows[1].setVisibility(View.VISIBLE);
				// A connected video call broadcasts HIDE_MAIN_VIEW and makes the contact tile and
				// container transparent, leaving the status line and button rows over an empty
				// background.
				if (bVideoCall) {
					Intent iHideMainView = new Intent("BigEasy.HIDE_MAIN_VIEW");
					ClickToPhone.sendMyBroadcast(ctx, iHideMainView);
					mContactTile.setVisibility(View.INVISIBLE);
					if (mTelephonyView != null) {
						LinearLayout container = (LinearLayout) mTelephonyView.findViewById(R.id.container);
						container.setBackgroundResource(R.drawable.shape_transparent);
					}
				}
			}
			bSecondNotification = true;
		}
	};
	
	/**
	 * Shared by every tile. The Integer tag set in addTile is the grid index used to look up the
	 * action, and a 40 ms vibration confirms each press.
	 */
	private View.OnClickListener on_click_listener = new View.OnClickListener() {
        public void onClick(View v)
        {
            // vibrator
            @SuppressWarnings("static-access")
			Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        	vibrator.vibrate(40);
        	
        	int tag = (Integer) v.getTag();
        	if (grid_actions[tag] == InCall2.action.end_call) {
        		endCall();
        	} else if (grid_actions[tag] == InCall2.action.speaker_phone) {
        		toggleSpeakerPhone();
        	} else if (grid_actions[tag] == InCall2.action.answer_call) {
        			
        		answerCall();
        		
        	}
        }
    };

	// context
	private Context ctx;
	
	/**
	 * sCaption must not be null, since it is compared with equals. address is both the contact
	 * lookup key and the fallback name.
	 */
	public InCall2(	Context context, String address, String sCaption, boolean bWhatsApp, boolean bVideo) {
		
		// flag that Incall activity is active
		InCall2.bInCall = true;
		
		ctx = context;
		this.bWhatsApp = bWhatsApp;
		this.sCaption = sCaption;
		
		if (!sCaption.equals("")) {
			
			// a caption starting with code point U+1F4F9 marks a video call
			int caption = sCaption.codePointAt(0);
			if (caption == 128249) {
				bVideoCall = true;
				// substring(3) drops the two UTF-16 chars of that supplementary code point and one
				// more char.
				this.sCaption = sCaption.substring(3);
			}
		
		} else if (bVideo) {
			// bVideo counts only when the caption is empty; a non-empty caption without the marker
			// leaves bVideoCall false.
			bVideoCall = true;
		}
		
		// inflater
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// telephony
		mTelephony = new Telephony(ctx);	
		
		if (bWhatsApp && mTelephony.isVoipRinging()) {
			// Already ringing when built means an incoming voip call, so its first notification
			// goes straight to the connected branch.
			bSecondNotification = true;
		}
		
        // look up the caller in the contacts
        ContactManager contact_manager = new ContactManager(ctx);
        
        // get contact name, number and bitmap
		String contact_id = contact_manager.getContactIdFromAddress(address);
		String contact_name = contact_manager.getNameFromContactId(contact_id);
		Bitmap contact_bitmap = contact_manager.getBitmapFromContactId(contact_id);
		String contact_number = contact_manager.getNumberFromContactId(contact_id);
		
		boolean bAutoAnswerContact = false;
		if (!ClickToPhone.auto_answer_contacts.equals("")) {
			// The contact's stored number must occur as a substring of
			// ClickToPhone.auto_answer_contacts. For example, the list "0123;0456" matches "0456".
			// An empty list or an empty number disables auto-answer.
			if (!contact_number.equals("") && ClickToPhone.auto_answer_contacts.contains(contact_number)) {
				bAutoAnswerContact = true;
			}
		}
		
		// Closed only after all four lookups have used it.
		contact_manager.close();
		
		// fall back to the number when there is no contact name
		if (contact_name == null) contact_name = "";
		if (contact_name.equals("")) {
			contact_name = address;
		}
		
		if (contact_bitmap != null) {
			// round
			int tile_color_int = ClickToPhone.getColorValue("skyblue");
			contact_bitmap = ClickToPhone.getRoundedCroppedImage(contact_bitmap, tile_color_int);
			
		}
		
		this.contact_bitmap = contact_bitmap;
		this.contact_name = contact_name;
		// The address is kept here rather than the looked-up number.
		this.contact_number = address;
		
		// register receivers
		ClickToPhone.registerMyReceiver(ctx, rCancelIncallActivity, new IntentFilter("BigEasy.CANCEL_INCALL_ACTIVITY"));
		// finish unregisters every receiver registered here, so any receiver added to this list
		// must also be added there.
		ClickToPhone.registerMyReceiver(ctx, rSetSpeakerPhoneImage, new IntentFilter("BigEasy.SET_SPEAKER_PHONE_IMAGE"));
		ClickToPhone.registerMyReceiver(ctx, rUpdateTelephonyButtons, new IntentFilter("BigEasy.UPDATE_TELEPHONY_BUTTONS"));
		ClickToPhone.registerMyReceiver(ctx, rSetCallStatusText, new IntentFilter("BigEasy.SET_CALL_STATUS_TEXT"));
		ClickToPhone.registerMyReceiver(ctx, rSetNotificationText, new IntentFilter(InCall2.SET_NOTIFICATION_TEXT));
		ClickToPhone.registerMyReceiver(ctx, rToggleSpeakerPhone, new IntentFilter("BigEasy.TOGGLE_SPEAKER_PHONE"));
		ClickToPhone.registerMyReceiver(ctx, rHideTelephonyButtons, new IntentFilter("BigEasy.HIDE_TELEPHONY_BUTTONS"));
		ClickToPhone.registerMyReceiver(ctx, rShowTelephonyButtons, new IntentFilter("BigEasy.SHOW_TELEPHONY_BUTTONS"));
		ClickToPhone.registerMyReceiver(ctx, rCallOnHold, new IntentFilter("BigEasy.CALL_ON_HOLD"));
		ClickToPhone.registerMyReceiver(ctx, rCallInProgress, new IntentFilter("BigEasy.CALL_IN_PROGRESS"));
		ClickToPhone.registerMyReceiver(ctx, rHardwareKeyUp, new IntentFilter("ClickToPhone.HARDWARE_KEYUP"));
		ClickToPhone.registerMyReceiver(ctx, rNewIrCommand, new IntentFilter("BigEasy.NEW_IR_COMMAND"));
		
    	// autoanswer
		if ((mTelephony.isPhoneRinging() || isWhatsAppRinging()) && ClickToPhone.mAutoAnswer && bAutoAnswerContact) {
			// Fires after 4 s, only if the call rings now, auto-answer is on and the caller
			// matched the list. answerCall removes it if the user answers first.
			mHandler.postDelayed(runAutoAnswer, 4000);
    	}
		
		// missed call
		if (mTelephony.isPhoneRinging() || isWhatsAppRinging()) {
			// True for a call ringing at start. answerCall clears it, so a ring that is never
			// answered makes finish broadcast MISSED_CALL.
			this.bMissedCall = true;
		} else {
			this.bMissedCall = false;
		}
		
		// cancel any pending missed call notification
		Intent iCancelMissedCallPending = new Intent(InCall2.CANCEL_MISSED_CALL_PENDING);
		ClickToPhone.sendMyBroadcast(ctx, iCancelMissedCallPending);
    	
    	// First idle check after 10 s; runCheckCallInProgress then re-posts itself every 10 s
    	// until both phone and voip are idle.
    	mHandler.postDelayed(runCheckCallInProgress, 10000);
    	
    	// common part
		postCreate();
		
	}
	
	/**
	 * Always false without bWhatsApp. Otherwise ringing means the audio mode is MODE_RINGTONE.
	 */
	private boolean isWhatsAppRinging() {
		
		if (!bWhatsApp) return false;
		
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		int call_state = am.getMode();
		
		boolean bRet = false;
		
		if (AudioManager.MODE_RINGTONE == call_state) {
			
			bRet = true;
			
		}
		
		return bRet;
	}
	
	/**
	 * Always false without bWhatsApp. Otherwise a call is in progress when the audio mode is
	 * MODE_IN_COMMUNICATION.
	 */
	private boolean isWhatsAppCallInProgress() {
		
		if (!bWhatsApp) return false;
		
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		int call_state = am.getMode();
		
		boolean bRet = false;
		
		if (AudioManager.MODE_IN_COMMUNICATION == call_state) {
			
			bRet = true;
			
		}
		
		return bRet;
	}
	
	/**
	 * Must run after the constructor has set sCaption, bWhatsApp, bVideoCall and the contact
	 * fields, because createLayout and the status choice read them.
	 */
	private void postCreate() {
		
		// colour
		tile_color = "keyboard";	// i.e. persists keyboard colour
		
		// tile caption/border
		tile_caption = ClickToPhone.mTileCaption;
		tile_outline = ClickToPhone.mTileOutline;
		
		// grid
		if (ClickToPhone.mSpeakerPhone) {
			// The grid is chosen before createLayout, which sizes rows and tiles from grid_texts.
			grid_texts = grid_phone_incall.texts;
			grid_icons = grid_phone_incall.icons;
			grid_actions = grid_phone_incall.actions;
		} else {
			grid_texts = grid_phone_incall_2.texts;
			grid_icons = grid_phone_incall_2.icons;
			grid_actions = grid_phone_incall_2.actions;
		}
		
		// create layout
		createLayout();
		
		// set call status text
		if (!sCaption.equals("")) {
			// A caption overrides every computed status. Otherwise the order is ringing, outgoing
			// video, outgoing voip, then plain outgoing.
			text_call_status.setText(sCaption);
		} else if (mTelephony.isPhoneRinging() || isWhatsAppRinging()) {
			setCallStatusText(R.string.incoming_call);
			if (mEndCallText != null) mEndCallText.setText("BUSY");
		} else if (bVideoCall) {
			setCallStatusText(R.string.outgoing_video_call);
		} else if (bWhatsApp) {
			setCallStatusText(R.string.outgoing_voice_call);
		} else {
			setCallStatusText(R.string.outgoing_call);
		}
		
		// notify click to phone to finish its activities
		Intent iFinishActivities = new Intent("BigEasy.FINISH_ACTIVITIES");
		ClickToPhone.sendMyBroadcast(ctx, iFinishActivities);
		
	}
	
	/**
	 * Builds a vertical stack in R.id.container: a 68 dp status tile, the contact tile, then the
	 * button rows. It then adds the view as a full-screen, non-focusable overlay window.
	 */
	private void createLayout() {
		
		mTelephonyView = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.homepage2, null);
		LinearLayout container = (LinearLayout) mTelephonyView.findViewById(R.id.container);
		container.setBackgroundColor(Color.BLACK);
		
		// Clears whatever the homepage2 layout put in the container, so only the views added below
		// show.
		container.removeAllViews();
		
		int screen_height = ctx.getResources().getDisplayMetrics().heightPixels;
		int screen_width = ctx.getResources().getDisplayMetrics().widthPixels;
		
		boolean bLandscape = true;
		if (screen_width <= screen_height) bLandscape = false;
		
		float fHeight = 68;
		float scale = ctx.getResources().getDisplayMetrics().density;
		// dp to pixels: at density 2.0, 68 dp gives iHeight 136.
		int iHeight = (int) (fHeight * scale);
		
		// create status
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screen_width, iHeight);
		View tile = mInflater.inflate(R.layout.normal_tile, null);
		tile.setLayoutParams(lp);
		ViewHolder holderTile = new ViewHolder();
		holderTile.text = (TextView) tile.findViewById(R.id.text);
		holderTile.icon = (ImageView) tile.findViewById(R.id.icon);
		holderTile.icon.setVisibility(View.GONE);
		holderTile.text.setTextSize(36);
		holderTile.text.setTextColor(ClickToPhone.text_scanning_color_int);
		
		text_call_status = holderTile.text;
		
		container.addView(tile);
		
		// create contact
		int iStatusHeight = iHeight;
		// Worked example, screen height 1000 and status 136. Without bWhatsApp the contact tile is
		// 500 and iHeight2 = 1000 - 500 - 136 = 364. With it the contact tile is 500 + 250 - 136 =
		// 614 and iHeight2 = 250.
		iHeight = screen_height/2;
		if (bWhatsApp) iHeight = iHeight + screen_height/4 - iStatusHeight;
		int iHeight2 = screen_height - iHeight;
		iHeight2 -= iStatusHeight;
		// The contact image is a square two thirds of the contact tile's height, e.g. 333 for 500.
		int iHeight3 = iHeight*2/3;
		
		lp = new LinearLayout.LayoutParams(screen_width, iHeight);
		tile = mInflater.inflate(R.layout.normal_tile, null);
		tile.setLayoutParams(lp);
		holderTile = new ViewHolder();
		holderTile.text = (TextView) tile.findViewById(R.id.text);
		holderTile.icon = (ImageView) tile.findViewById(R.id.icon);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(iHeight3, iHeight3);
		holderTile.icon.setLayoutParams(lp2);
		holderTile.text.setTextSize(48);
		holderTile.text.setTextColor(ClickToPhone.text_normal_color_int);
		
		Bitmap contact_bitmap = this.contact_bitmap;
		// Without a contact photo, the shared ClickToPhone bitmap is reused when the address or
		// name matches the last call. Otherwise a rounded blank-user image is built.
		if (contact_bitmap == null) {
			boolean bGotContact = false;
			if (contact_number.equals(ClickToPhone.contact_number) ||
					contact_name.equals(ClickToPhone.contact_name)) {
				if (ClickToPhone.contact_bitmap != null) {
					contact_bitmap = ClickToPhone.contact_bitmap;
					bGotContact = true;
				}
			}
			if (!bGotContact) {
				final Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.user_blank_5);
		        
				contact_bitmap = ClickToPhone.getRoundedCroppedImage(bmp, 
						ClickToPhone.getColorValue("skyblue"));
			}
			this.contact_bitmap = contact_bitmap;
		}
		holderTile.icon.setImageBitmap(contact_bitmap);
		holderTile.text.setText(contact_name);
		
		// Stores this call's contact as the shared values the next overlay compares against.
		ClickToPhone.contact_bitmap = contact_bitmap;
		ClickToPhone.contact_name = contact_name;
		ClickToPhone.contact_number = contact_number;
		
		tile.setBackgroundDrawable(InCallStateList(ctx, true));
		
		container.addView(tile);
		
		// Kept so video-call handling can hide and restore it.
		mContactTile = tile;
		
		// calculate number of tiles per row
		if (bLandscape) {
			
	        number_of_tiles_per_row = 7;
	        if (grid_texts.length <= 30) number_of_tiles_per_row = 6;
	        if (grid_texts.length <= 20) number_of_tiles_per_row = 5;
	        if (grid_texts.length <= 12) number_of_tiles_per_row = 4;
	        if (grid_texts.length <= 9) number_of_tiles_per_row = 3;
	        if (grid_texts.length <= 4) number_of_tiles_per_row = 2;
	        if (grid_texts.length == 3) number_of_tiles_per_row = 3;
	        
		} else {
        
        	number_of_tiles_per_row = 5;
	        if (grid_texts.length <= 28) number_of_tiles_per_row = 4;
	        if (grid_texts.length <= 15) number_of_tiles_per_row = 3;
	        if (grid_texts.length <= 6) number_of_tiles_per_row = 2;
	        if (grid_texts.length <= 3) number_of_tiles_per_row = 1;
	        
		}
		
		// always one tile per row
		number_of_tiles_per_row = 1;
        
        // get tile width
        int tile_width = screen_width/number_of_tiles_per_row;
        
        // rows
        number_of_rows = grid_texts.length/number_of_tiles_per_row;
        // Rounds up so a partly filled last row is counted.
        if (grid_texts.length > number_of_rows*number_of_tiles_per_row) number_of_rows++;
        
        // rows
		llRows = new LinearLayout[number_of_rows];
		
		// tiles
		llTiles = new View[grid_texts.length];
		
		// tile height
		iHeight = iHeight2;
		// Without bWhatsApp each row is half of iHeight2 in the vertical container. With it, every
		// row is a full iHeight2 child of one RelativeLayout with no position rules, so the rows
		// overlap in one band and visibility decides which one shows.
		if (!bWhatsApp) iHeight = iHeight/2;
		
		// icon size from tile width/height relationship
		int tile_height = iHeight;
		int icon_size;
        // The icon is the smaller of 4/5 of the short side and 2/3 of the long side. For a 1080 x
        // 182 tile: 182*4/5 = 145 against 720, giving 145.
        if (tile_height > tile_width) {
        	int scaled_height = tile_height*2/3;
        	icon_size = tile_width*4/5;
        	if (scaled_height <= icon_size) icon_size = scaled_height;
        } else {
        	int scaled_width = tile_width*2/3;
        	icon_size = tile_height*4/5;
        	if (scaled_width <= icon_size) icon_size = scaled_width;
        }
        
        // create containers for rows
        int rows = 0;
        LinearLayout.LayoutParams lpRow;
        LinearLayout ll;
        
        RelativeLayout rl = new RelativeLayout(ctx);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, tile_height));
        
        // add rows
        for (int i = 0; i < grid_texts.length; ) {
    		
    		lpRow = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, tile_height);
    		ll = new LinearLayout(ctx);
    		ll.setLayoutParams(lpRow);
    		
    		// if we have 3 items and number of tiles per row is 4 
    		// then we need to re-define tile_width
            if ((grid_texts.length - i) < number_of_tiles_per_row)
            	 tile_width = screen_width/(grid_texts.length - i);
    		
            // add as many tiles as required
    		int width = 0;
    		int jpos = 0; 
        	// Adds tiles until the next one would pass screen_width or the grid ends. The last
        	// grid tile takes the leftover width, which absorbs rounding. At one tile per row, the
        	// second pass makes width 2 x screen_width and breaks.
        	for (int j = 0; ; j++) {
        		
        		int tile_width_2 = tile_width;
        		if (i == grid_texts.length - 1) {
        			
        			tile_width_2 = screen_width - width;
        			
        		}
        		
        		width += tile_width;
        		if (width > screen_width) break;
        		addTile(ll, i, 48, tile_width_2, tile_height, icon_size);
        		jpos = j + 1;
        		// i advances only here; the outer for has no update clause.
        		if (++i == grid_texts.length)
            		break;
        	}
        	
        	// The row's tag is the number of tiles it holds.
        	ll.setTag(jpos);
        	
        	ll.setBackgroundDrawable(InCallStateList(ctx, false));
        	
        	// add layout and increment number of rows
        	llRows[rows++] = ll;
        	if (bWhatsApp) {
        		rl.addView(ll);
        	} else {
        		
        		container.addView(ll);
        		
        	}
        	
        }
        
        // A voip call starts with the speaker row hidden. Index 2 exists because three grid
        // entries at one per row give three rows.
        if (bWhatsApp) llRows[2].setVisibility(View.INVISIBLE);
        
        if (bWhatsApp) {
        	container.addView(rl);
        }
		
		// set layout parameters
		WindowManager.LayoutParams params = new WindowManager.LayoutParams
				(  WindowManager.LayoutParams.MATCH_PARENT, 
				   WindowManager.LayoutParams.MATCH_PARENT,
				   ClickToPhone.validateParamType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR),
				   WindowManager.LayoutParams.FLAG_FULLSCREEN |
				   WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
				   WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | 
				   WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				   PixelFormat.TRANSLUCENT);
		
		// add view
		WindowManager vx = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		
		// addView fails when the overlay window is not permitted. The failure is broadcast, the
		// view is dropped and the method returns before any row visibility is set. The call is
		// still followed without the overlay, so a video call's changes to it check for it.
		try {
			
			vx.addView(mTelephonyView, params);
			
		} catch (Exception e) {
			
			Intent i = new Intent("BigEasy.SYSTEM_ALERT_WINDOW_NOT_GRANTED");
			ClickToPhone.sendMyBroadcast(ctx, i);
			// Cleared so removeTelephonyView and the video paths skip the window that was never
			// added.
			mTelephonyView = null;
			return;
			
		}
		
		// show or hide buttons depending on the call state
		if (mTelephony.isPhoneRinging() || isWhatsAppRinging()) {
			// While ringing, the answer row shows and the speaker row stays invisible, so it still
			// takes its space.
			llRows[2].setVisibility(View.INVISIBLE);
			// hide the end call button unless this is the default phone
			if (!mTelephony.isDefaultPhone() || isWhatsAppRinging()) llRows[1].setVisibility(View.INVISIBLE);
		} else {
			// Not ringing at start means outgoing or already connected, so the answer row is
			// removed entirely.
			llRows[0].setVisibility(View.GONE);
			
			if (!bWhatsApp) {
				if (ClickToPhone.isT58()) {
					// When this device check holds, the end and speaker rows are removed too,
					// leaving no buttons.
					llRows[2].setVisibility(View.GONE);
					llRows[1].setVisibility(View.GONE);
				}
			}
		}
		
	}
	
	/**
	 * call_ended removes all three rows before the text is set. llRows must exist, so this works
	 * only after createLayout.
	 */
	private void setCallStatusText(int call_status_text_id) {
		if (call_status_text_id == R.string.call_ended) {
			llRows[0].setVisibility(View.GONE);
			llRows[2].setVisibility(View.GONE);
			llRows[1].setVisibility(View.GONE);
		}
		if (text_call_status != null)
			text_call_status.setText(ctx.getResources().getString(call_status_text_id));
	}
	
	/**
	 * Builds one clickable tile for grid index i. Its default background is green for answer, red
	 * for end and shape_semi otherwise, with a highlight shape when pressed or selected. It also
	 * records the icon and text views that the call handlers change later.
	 */
	private void addTile(final LinearLayout llRow, final int i, 
			final int text_size, final int tile_width, final int tile_height, final int icon_size) {
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tile_width, tile_height);
		View v = mInflater.inflate(R.layout.normal_tile, null);
		v.setLayoutParams(lp);
		v.setClickable(true);
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView) v.findViewById(R.id.text);
		holder.icon = (ImageView) v.findViewById(R.id.icon);
		
		// Icon-only tiles hide the text and size the icon to icon_size.
		boolean bIconTile = (grid_texts[i] == "" ? true : false);
		
		// an empty text means an icon only tile
		if (bIconTile) {
			
			LayoutParams lp2 = new LinearLayout.LayoutParams(icon_size, icon_size);
			holder.text.setVisibility(View.GONE);
			holder.icon.setLayoutParams(lp2);
			
		} else {
			
			holder.text.setTextSize(text_size);
			holder.icon.setVisibility(View.GONE);
			
		}
		
		if (!tile_outline) {
			InCall2.setInCallTextColors(holder.text, ClickToPhone.text_scanning_color_int, ctx);
		}
		
		// text background
		StateListDrawable slText = new StateListDrawable();
		slText.addState(new int[] { android.R.attr.state_pressed }, 
				ClickToPhone.getMyDrawable(ctx, R.drawable.shape_transparent));
		slText.addState(new int[] { android.R.attr.state_selected }, 
				ClickToPhone.getMyDrawable(ctx, R.drawable.shape_transparent));
		
		if (tile_outline) {
			slText.addState(new int[] { }, 
					ClickToPhone.getMyDrawable(ctx, R.drawable.shape_black));
		}
		
		if (tile_caption)
			holder.text.setBackgroundDrawable(slText);
		
		// background
        if (grid_actions[i] == action.answer_call) {
        	
        	StateListDrawable sl = new StateListDrawable();

        	// Any other highlight colour falls back to blue here, whereas InCallStateList falls
        	// back to green.
        	if (ClickToPhone.highlight_color.equals("yellow")) {
        		sl.addState(new int[] { android.R.attr.state_pressed }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
        		sl.addState(new int[] { android.R.attr.state_selected }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
        	} else if (ClickToPhone.highlight_color.equals("pink")) {
        		sl.addState(new int[] { android.R.attr.state_pressed }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_pink));
        		sl.addState(new int[] { android.R.attr.state_selected }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_pink));
			} else {
				sl.addState(new int[] { android.R.attr.state_pressed }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
        		sl.addState(new int[] { android.R.attr.state_selected }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
			}
        	
                sl.addState(new int[] { }, 
                		ClickToPhone.getMyDrawable(ctx, R.drawable.shape_green));
                
                v.setBackgroundDrawable(sl);			
			
		} else if (grid_actions[i] == action.end_call) {
			
			StateListDrawable sl = new StateListDrawable();
			
			if (ClickToPhone.highlight_color.equals("yellow")) {
        		sl.addState(new int[] { android.R.attr.state_pressed }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
        		sl.addState(new int[] { android.R.attr.state_selected }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
        	} else if (ClickToPhone.highlight_color.equals("pink")) {
        		sl.addState(new int[] { android.R.attr.state_pressed }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_pink));
        		sl.addState(new int[] { android.R.attr.state_selected }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_pink));
			} else {
				sl.addState(new int[] { android.R.attr.state_pressed }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
        		sl.addState(new int[] { android.R.attr.state_selected }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
			}
			
                sl.addState(new int[] { }, 
                		ClickToPhone.getMyDrawable(ctx, R.drawable.shape_red));
                
                v.setBackgroundDrawable(sl);	
                
                // Kept so the caption can switch between BUSY and HANG UP.
                mEndCallText = holder.text;
			
		} else {
			StateListDrawable sl = new StateListDrawable();
			
			if (ClickToPhone.highlight_color.equals("yellow")) {
        		sl.addState(new int[] { android.R.attr.state_pressed }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
        		sl.addState(new int[] { android.R.attr.state_selected }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
        	} else if (ClickToPhone.highlight_color.equals("pink")) {
        		sl.addState(new int[] { android.R.attr.state_pressed }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_pink));
        		sl.addState(new int[] { android.R.attr.state_selected }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_pink));
			} else {
				sl.addState(new int[] { android.R.attr.state_pressed }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
        		sl.addState(new int[] { android.R.attr.state_selected }, 
						ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
			}
			
		    sl.addState(new int[] {  }, 
		    		ClickToPhone.getMyDrawable(ctx, R.drawable.shape_semi));
		                
		    v.setBackgroundDrawable(sl);	      	
		}
		
		if (grid_actions[i] == action.speaker_phone) {
			mImageSpeakerphone = holder.icon;
		} else if (grid_actions[i] == action.end_call) {
			mEndCallImageView = holder.icon;
		}
        
		// set tag
        v.setTag(i);
		
		// Set data but not a wizard
        setHolderContent(holder, i, false);
        
        // hide caption
        if (!tile_caption) {
        	// Runs after setHolderContent filled the text, so the caption is wiped and shrunk.
        	holder.text.setText("");
        	holder.text.setTextSize(1);
        }
 
        v.setOnClickListener(on_click_listener);
        
        llRow.addView(v);
        
        // add this tile
        if (i >= 0) llTiles[i] = v;
	}
	
    /**
     * A negative index leaves the holder unchanged, and an icon id of -1 keeps the layout's own
     * image.
     */
    private void setHolderContent(final ViewHolder holder, final int i, final boolean new_bLive) {
	    
    	if (i < 0) return;
	    
    	holder.text.setText(grid_texts[i]);
    	if (grid_icons[i] != -1) {
			holder.icon.setImageBitmap(createTransparentIcon(grid_icons[i]));
    	}
 
	}
    
    /**
     * Selected and pressed use the scanning colour, and any other enabled state uses
     * original_color. The order matters because ColorStateList uses the first state set that
     * matches.
     */
    static void setInCallTextColors(final TextView tv, final int original_color, Context ctx) {

 	   int pressed = ClickToPhone.text_scanning_color_int;

 	   // Fill out the color array with the specified colors for the
 	   // corresponding states
 	   final int[][] states = new int[][] {
 	       new int[] {android.R.attr.state_selected}, // selected
 	       new int[] {android.R.attr.state_pressed}, // pressed
 	       new int[] {android.R.attr.state_enabled}, // active
 	   };
 	   final int[] colors = new int[] {
 	       pressed,
 	       pressed,
 	       original_color
 	   };
 	  
 	   tv.setTextColor(new ColorStateList(states, colors));
    }
    
    /**
     * Pressed and selected get the highlight shape, which is green when the colour is none of
     * yellow, pink or blue. Only bTile adds a default-state drawable, so rows draw no background
     * in their normal state.
     */
    static StateListDrawable InCallStateList(Context ctx, boolean bTile) {
		
		StateListDrawable sl = new StateListDrawable();
		
		if (ClickToPhone.highlight_color.equals("yellow")) {
			sl.addState(new int[] { android.R.attr.state_pressed }, 
					ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
			sl.addState(new int[] { android.R.attr.state_selected }, 
					ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
		} else if (ClickToPhone.highlight_color.equals("pink")) {
			sl.addState(new int[] { android.R.attr.state_pressed }, 
					ClickToPhone.getMyDrawable(ctx, R.drawable.shape_pink));
			sl.addState(new int[] { android.R.attr.state_selected }, 
					ClickToPhone.getMyDrawable(ctx, R.drawable.shape_pink));
		} else if (ClickToPhone.highlight_color.equals("blue")) {
			sl.addState(new int[] { android.R.attr.state_pressed }, 
					ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
			sl.addState(new int[] { android.R.attr.state_selected }, 
					ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
		} else {
			sl.addState(new int[] { android.R.attr.state_pressed }, 
					ClickToPhone.getMyDrawable(ctx, R.drawable.shape_green));
			sl.addState(new int[] { android.R.attr.state_selected }, 
					ClickToPhone.getMyDrawable(ctx, R.drawable.shape_green));
		}
		
		if (bTile) {
		    // After postCreate, tile_color is always "keyboard", so the second branch is taken.
		    if (tile_color.equals("semi") || tile_color.equals("transparent")) {
		    	sl.addState(new int[] { }, ClickToPhone.getMyDrawable(ctx, ClickToPhone.getShapeId(tile_color)));
		    } else if (tile_color.equals("keyboard")) {
		    	sl.addState(new int[] { }, ClickToPhone.getMyDrawable(ctx, ClickToPhone.getShapeId(ClickToPhone.mKeyBackground)));
		    } else {
		    	sl.addState(new int[] { }, ClickToPhone.getMyDrawable(ctx, ClickToPhone.getShapeId("transparent")));
		    }
		}
		
		return sl;
	}
    
    /**
     * Draws the icon as a flat silhouette. extractAlpha keeps only the alpha mask, and drawing a
     * mask bitmap fills it with the Paint colour, here crosshairs_color_int, on a new ARGB_8888
     * bitmap of the same size.
     */
    private Bitmap createTransparentIcon(int ICON_ID) {
        
		// create transparent icon 
		Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), ICON_ID);
		Bitmap dest = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(dest);
		
        c.drawBitmap(bmp.extractAlpha(), 0, 0, getPaint());
		
        return dest;
	}
    
    private Paint getPaint() {
        
    	// Filtering smooths the mask's edges when it is drawn.
    	Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);

        p.setColor(ClickToPhone.crosshairs_color_int);
        p.setStyle(Paint.Style.FILL_AND_STROKE);

        return p;
    }
    
    /**
     * From Lollipop on, answering goes out by broadcast: a HEADSETHOOK key for bWhatsApp,
     * SEND_HEADSET_HOOK otherwise. Earlier versions only show the not-allowed message.
     */
    private void answerCallWithHookControl() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (bWhatsApp) {
				Intent iSendKeyToClickToPhone = new Intent("ClickToPhone.SEND_KEY_DOWN_UP");
				iSendKeyToClickToPhone.putExtra("KEYCODE", KeyEvent.KEYCODE_HEADSETHOOK);
				ClickToPhone.sendMyBroadcast(ctx, iSendKeyToClickToPhone);
			} else {
				Intent iSendHeadsetHook = new Intent("BigEasy.SEND_HEADSET_HOOK");
				ClickToPhone.sendMyBroadcast(ctx, iSendHeadsetHook);
			}
		} else {
	        ClickToPhone.showMsgPanel(ctx.getApplicationContext(), ctx.getResources()
	        		.getString(R.string.hookcontrol_not_allowed), 
	        		R.drawable.hookcontrol_48, 
	        		ClickToPhone.LENGTH_SHORT);
		}    	
	}
    
    /**
     * Sends the same events as answerCallWithHookControl; endCall calls it only when nothing is
     * ringing.
     */
    private void endCallWithHookControl() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (bWhatsApp) {
				Intent iSendKeyToClickToPhone = new Intent("ClickToPhone.SEND_KEY_DOWN_UP");
				iSendKeyToClickToPhone.putExtra("KEYCODE", KeyEvent.KEYCODE_HEADSETHOOK);
				ClickToPhone.sendMyBroadcast(ctx, iSendKeyToClickToPhone);
			} else {
				Intent iSendHeadsetHook = new Intent("BigEasy.SEND_HEADSET_HOOK");
				ClickToPhone.sendMyBroadcast(ctx, iSendHeadsetHook);
			}
		} else {
	        ClickToPhone.showMsgPanel(ctx.getApplicationContext(), ctx.getResources()
	        		.getString(R.string.hookcontrol_not_allowed), 
	        		R.drawable.hookcontrol_48, 
	        		ClickToPhone.LENGTH_SHORT);
		}    	
	}
    
    /**
     * Posted 1 s after answering. When the device check holds it only redraws the overlay;
     * otherwise it broadcasts LAUNCH_APP with this package name.
     */
    private Runnable runHomeKey = new Runnable() {
		
		@Override
		public void run() {
			
    		if (ClickToPhone.isYeaLink()) {
    			
    			mTelephonyView.invalidate();
    			mTelephonyView.requestLayout();
    			mTelephonyView.refreshDrawableState();
    			
    		} else {
    			
				Intent iHomeKey = new Intent("BigEasy.LAUNCH_APP");
				iHomeKey.putExtra("PACKAGE_NAME", ctx.getPackageName());
				ClickToPhone.sendMyBroadcast(ctx, iHomeKey);
				
    		}
			
		}
	}; 
    
    private Runnable runAutoAnswer = new Runnable() {
		
		@Override
		public void run() {
			
			answerCall();
			
		}
	};
	
	/**
	 * Posted by endCall and rCancelIncallActivity after 3 s or 6 s.
	 */
	private Runnable runFinish = new Runnable() {
		
		@Override
		public void run() {
			
			finish();
			
		}
	};
	
	/**
	 * Ends the overlay once both the phone and voip sides are idle; otherwise it re-posts itself
	 * in 10 s.
	 */
	private Runnable runCheckCallInProgress = new Runnable() {
		
		@Override
		public void run() {
			
			if (mTelephony.isVoipIdle() && mTelephony.isPhoneIdle()) {
				
				finish();
				
			} else {
				
				mHandler.postDelayed(runCheckCallInProgress, 10000);
				
			}
			
		}
	};
	
	/**
	 * Keeps the width and adds the end row's measured height, e.g. 500 + 182 = 682 px. Both sizes
	 * come from laid-out views.
	 */
	private void enlargeContactTile() {
		
		int width = mContactTile.getWidth();
		int height = mContactTile.getHeight() + llRows[1].getHeight();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		mContactTile.setLayoutParams(lp);
		
	}
	
	/**
	 * Commands 54 or 55 tap the answer tile while the phone rings, and the end tile otherwise.
	 * Commands 0-9, 50 and 52 send the DTMF digits 0-9, * and #. Anything that is not a tap also
	 * broadcasts CANCEL_LAUNCH_HOME_PAGE.
	 */
	private BroadcastReceiver rNewIrCommand = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			
			Bundle extras = i.getExtras();
			if (extras != null) {
				
				int ir_command = extras.getInt("IR_COMMAND");
				
				int tile_index = -1;
				
				if (ir_command == 54 || ir_command == 55) {
					
					// tap the answer tile while ringing, otherwise the end call tile
					if (mTelephony.isPhoneRinging()) {
						// Only the phone ringing state is checked here, not voip ringing.
						tile_index = 0;
					} else {
						tile_index = 1;
					}
					
				} else if (ir_command <= 9 || ir_command == 50 || ir_command == 52) {
					
					// 0 means no digit. A negative command passes the <= 9 test but matches no
					// case, so nothing is sent.
					char digit = 0;
					
					switch (ir_command) {
					
					case 0: digit = '0'; break;
					case 1: digit = '1'; break;
					case 2: digit = '2'; break;
					case 3: digit = '3'; break;
					case 4: digit = '4'; break;
					case 5: digit = '5'; break;
					case 6: digit = '6'; break;
					case 7: digit = '7'; break;
					case 8: digit = '8'; break;
					case 9: digit = '9'; break;
					case 50: digit = '*'; break;
					case 52: digit = '#'; break;
					
					}
					
					if (digit != 0) {
						
						Intent iPlayDtmfTone = new Intent("BigEasy.PLAY_DTMF_TONE");
						iPlayDtmfTone.putExtra("DTMF_TONE", digit);
						ClickToPhone.sendMyBroadcast(ctx, iPlayDtmfTone);
						
					}
					
				}
				
				if (tile_index != -1) {
					
					int[] coords = new int[2];
					// Screen position plus half the size is the tile's centre: a 1080 x 182 tile
					// at (0, 768) is tapped at (540, 859).
					llTiles[tile_index].getLocationOnScreen(coords);
					
					int width = llTiles[tile_index].getWidth();
					int height = llTiles[tile_index].getHeight();
					
					Intent iTap = new Intent("BigEasy.INJECT_POINTER_EVENT");
					iTap.putExtra("MOUSE_XPOS", coords[0] + width/2);
					iTap.putExtra("MOUSE_YPOS", coords[1] + height/2);
					ClickToPhone.sendMyBroadcast(ctx, iTap);
				
				} else {
					
					Intent iCancelLaunch = new Intent("BigEasy.CANCEL_LAUNCH_HOME_PAGE");
					ClickToPhone.sendMyBroadcast(ctx, iCancelLaunch);
					
				}
				
			}
			  
		}
	};
	
	/**
	 * Does nothing unless something rings, so presses after the call connects are ignored.
	 */
	private void answerCall() {
		
		if (mTelephony.isPhoneRinging() || isWhatsAppRinging()) {
			
			//update flag that the call was not missed
			bMissedCall = false;
			
			// Stops a queued auto-answer from answering a second time.
			mHandler.removeCallbacks(runAutoAnswer);
			
			answerCallWithHookControl();
			
			if (isWhatsAppRinging()) {
				if (bVideoCall) {
					setCallStatusText(R.string.answering_video_call);
				} else {
					setCallStatusText(R.string.answering_call);
				}
			} else {
				setCallStatusText(R.string.call_in_progress);
			}
			
			// Turns the speaker on when the speaker setting is on, which matches the volume_down
			// icon that grid starts with.
			if (ClickToPhone.mSpeakerPhone) mTelephony.enableSpeakerPhone();
			
			// Static flag on Telephony, shared beyond this overlay.
			Telephony.mAnsweredCall = true;
			
			updateTelephonyButtons(true);
			
		}
	}
	
	/**
	 * While ringing, no hang-up event is sent; the overlay only hides its rows and schedules its
	 * own finish.
	 */
	private void endCall() {
		
		// Stops the idle check so the fixed delay alone decides when finish runs.
		mHandler.removeCallbacks(runCheckCallInProgress);
		
		if (!mTelephony.isPhoneRinging() && !isWhatsAppRinging()) {
			
			endCallWithHookControl();
			
		}
		if (bWhatsApp) {
			if (bVideoCall && mTelephonyView != null) {
				mContactTile.setVisibility(View.VISIBLE);
				LinearLayout container = (LinearLayout) mTelephonyView.findViewById(R.id.container);
				container.setBackgroundColor(Color.BLACK);	
			}
			mHandler.postDelayed(runFinish, 3000);
		} else {
			mHandler.postDelayed(runFinish, 6000);
		}
		
		updateTelephonyButtons(false);
	}
	
	/**
	 * true removes the answer row and sets the hang-up icon and HANG UP caption. With bWhatsApp
	 * the other rows stay invisible until rSetNotificationText shows them. false removes all three
	 * rows.
	 */
	private void updateTelephonyButtons(boolean bAnswering) {
		
		if (bAnswering) {
			
			mEndCallImageView.setImageBitmap(createTransparentIcon(R.drawable.hang_up_48));
			llRows[0].setVisibility(View.GONE);
			if (bWhatsApp) {
				llRows[2].setVisibility(View.INVISIBLE);
				llRows[1].setVisibility(View.INVISIBLE);
			} else {
				llRows[2].setVisibility(View.VISIBLE);
				llRows[1].setVisibility(View.VISIBLE);
			}
			
			if (mEndCallText != null) mEndCallText.setText("HANG UP");
			
			// The home-key step runs 1 s after answering.
			mHandler.postDelayed(runHomeKey, 1000);
		
		} else {
			
			llRows[0].setVisibility(View.GONE);
			llRows[2].setVisibility(View.GONE);
			llRows[1].setVisibility(View.GONE);
			
		}
	}
	
	/**
	 * The null check and the reset make a second call do nothing.
	 */
	private void removeTelephonyView() {
		
		if (mTelephonyView != null) {
			
			WindowManager vx = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			vx.removeView(mTelephonyView);
			mTelephonyView = null;
			
		}
	}

	/**
	 * Reached from runFinish or runCheckCallInProgress. It clears bInCall first and removes all
	 * four callbacks at the end, so none of them runs again.
	 */
	private void finish() {
		
		// flag that Incall activity is finished
		InCall2.bInCall = false;
		
		// Still true only if the call rang at start and was never answered.
		if (bMissedCall) {
			Intent iMissedCall = new Intent("BigEasy.MISSED_CALL");
    		ClickToPhone.sendMyBroadcast(ctx, iMissedCall);
    		bMissedCall = false;
    	}
		
		removeTelephonyView();
		
		// Must match the registrations in the constructor one for one.
		ctx.unregisterReceiver(rCancelIncallActivity);
		ctx.unregisterReceiver(rSetSpeakerPhoneImage);
		ctx.unregisterReceiver(rUpdateTelephonyButtons);
		ctx.unregisterReceiver(rSetCallStatusText);
		ctx.unregisterReceiver(rToggleSpeakerPhone);
		ctx.unregisterReceiver(rHideTelephonyButtons);
		ctx.unregisterReceiver(rShowTelephonyButtons);
		ctx.unregisterReceiver(rCallOnHold);
		ctx.unregisterReceiver(rCallInProgress);
		ctx.unregisterReceiver(rSetNotificationText);
		ctx.unregisterReceiver(rHardwareKeyUp);
		ctx.unregisterReceiver(rNewIrCommand);
		
		mHandler.removeCallbacks(runAutoAnswer);
		mHandler.removeCallbacks(runFinish);
		mHandler.removeCallbacks(runHomeKey);
		mHandler.removeCallbacks(runCheckCallInProgress);
		
	}
    
    /**
     * Ignored while ringing, and shows a toast when no call is in progress. Turning on only calls
     * enableSpeakerPhone; turning off also sets the volume_up icon.
     */
    private void toggleSpeakerPhone() {
    	
    	if (mTelephony.isPhoneRinging() || isWhatsAppRinging()) return;
    	
    	if (!mTelephony.isCallInProgress() && !isWhatsAppCallInProgress()) {
    		Toast.makeText(ctx.getApplicationContext(), "No call in progress!", Toast.LENGTH_SHORT).show();
    	} else {
    		AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
    		if (!audioManager.isSpeakerphoneOn()) {
    			
    			mTelephony.enableSpeakerPhone();
    			
    		} else {
    			audioManager.setSpeakerphoneOn(false);
    			if (mImageSpeakerphone == null) return;
    			mImageSpeakerphone.setImageBitmap(createTransparentIcon(R.drawable.volume_up));
    		}
    	}
    }
    
    /**
     * volume_up while the speaker is off, volume_down while on. It does nothing before addTile has
     * built the speaker tile.
     */
    private void setSpeakerPhoneImage() {
    	if (mImageSpeakerphone == null) return;
    	AudioManager audioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		if (!audioManager.isSpeakerphoneOn()) {
			mImageSpeakerphone.setImageBitmap(createTransparentIcon(R.drawable.volume_up));
		} else {
			mImageSpeakerphone.setImageBitmap(createTransparentIcon(R.drawable.volume_down));
		}
    }
    
}
