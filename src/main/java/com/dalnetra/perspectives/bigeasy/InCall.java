/*
 * Shows a full-screen in-call screen with the caller's photo and name above three tiles for
 * answering, hanging up and switching the speakerphone. onCreate reads the caller and the
 * preferences, registers the broadcast receivers and may schedule an auto-answer. onPostCreate
 * then picks a tile grid and calls createLayout, which builds the views as the activity content
 * or, when the intent extra BIG_EASY is true, as an overlay added to the WindowManager. State is
 * shared with the rest of the app through ClickToPhone static fields and broadcasts, and onDestroy
 * undoes the registrations and the overlay. The grids put answer, hang up and speakerphone at
 * indexes 0, 1 and 2, one tile per row, so llTiles and llRows use the same indexes.
 */
package com.dalnetra.perspectives.bigeasy;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Most fields are filled by onCreate and createLayout. Receivers that touch llRows or llTiles
 * therefore assume createLayout has already run.
 */
public class InCall extends Activity {
	/**
	 * Sent by createLayout when adding the overlay window throws.
	 */
	public static final String SYSTEM_ALERT_WINDOW_NOT_GRANTED =
								"BigEasy.SYSTEM_ALERT_WINDOW_NOT_GRANTED";
	public static final String TYPE_DTMF_TONE = "BigEasy.TYPE_DTMF_TONE";
	/**
	 * Sent on API 21 and above by both hook-control methods, for answering as well as ending a
	 * call.
	 */
	public static final String SEND_HEADSET_HOOK ="BigEasy.SEND_HEADSET_HOOK";
	public static final String SHOW_TELEPHONY_KEYPAD = "BigEasy.SHOW_TELEPHONY_KEYPAD";
	public static final String UPDATE_TELEPHONY_BUTTONS = "BigEasy.UPDATE_TELEPHONY_BUTTONS";
	public static final String TOGGLE_SPEAKER_PHONE = "BigEasy.TOGGLE_SPEAKER_PHONE";
	public static final String HIDE_TELEPHONY_BUTTONS = "BigEasy.HIDE_TELEPHONY_BUTTONS";
	public static final String SET_SPEAKER_PHONE_IMAGE = "BigEasy.SET_SPEAKER_PHONE_IMAGE";
	public static final String SET_CALL_STATUS_TEXT = "BigEasy.SET_CALL_STATUS_TEXT";

	public static final String SHOW_TELEPHONY_BUTTONS = "BigEasy.SHOW_TELEPHONY_BUTTONS";

	/**
	 * Both stay empty when the launching intent has no extras.
	 */
	private String contact_number = "";
	private String contact_name = "";
	/**
	 * Rounded contact photo, or the fallback chosen in createLayout, which also stores it back
	 * here.
	 */
	private Bitmap contact_bitmap;
	private Telephony mTelephony;
	/**
	 * Root of the overlay view. It is non-null only while it is attached to the WindowManager, so
	 * onDestroy can use it as the test for removeView.
	 */
	private View mTelephonyView;
	private Handler mHandler = new Handler();
	/**
	 * Stays true unless the intent extra BIG_EASY is true. It chooses between activity content and
	 * an overlay window.
	 */
	private boolean bLaunchedBySystem = true;
	/**
	 * Posted 4000 ms after onCreate for auto-answer. onDestroy removes it so it cannot fire on a
	 * destroyed activity.
	 */
	private Runnable runAutoAnswer = new Runnable() { public void run() { answerCall(); } };
	/**
	 * Posted 2000 ms after the hang-up tile is pressed while this app is not the default phone
	 * app.
	 */
	private Runnable runFinish = new Runnable() { public void run() { finish(); } };

	/**
	 * These are static so the static newStateList can read tile_color. onPostCreate sets all of
	 * them before createLayout uses them.
	 */
	private static boolean tile_outline;
	private static boolean tile_caption;
	private static String tile_color;
	private static String[] grid_texts;
	private static int[] grid_icons;
	private static int[] grid_actions;

	/**
	 * llTiles is indexed by grid position and llRows by row. With one tile per row, both use index
	 * 0 for answer, 1 for hang up and 2 for speakerphone.
	 */
	private View[] llTiles;
	private LinearLayout[] llRows;
	private LayoutInflater mInflater;
	private int number_of_tiles_per_row;
	private int number_of_rows;
	private TextView text_call_status;
	/**
	 * Caption of the hang-up tile, captured in addTile. It reads BUSY while ringing and HANG UP
	 * after answering.
	 */
	private TextView mEndCallText;

	private BroadcastReceiver rHideTelephonyButtons = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};

	private BroadcastReceiver rShowTelephonyButtons = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};

	/**
	 * Finishing leads to onDestroy, which removes the overlay and the receivers.
	 */
	private BroadcastReceiver rCancelIncallActivity = new BroadcastReceiver() {
		@Override
			public void onReceive(Context context, Intent intent)
			{
				finish();
			}
	};

	private BroadcastReceiver rSetSpeakerPhoneImage = new BroadcastReceiver() {
		@Override
			public void onReceive(Context context, Intent intent)
			{
				setSpeakerPhoneImage();
			}
	};

	/**
	 * Icon of the speakerphone tile, captured in addTile. It stays null until the layout exists,
	 * hence the null checks.
	 */
	private ImageView mImageSpeakerphone;
	private BroadcastReceiver rUpdateTelephonyButtons = new BroadcastReceiver() {
		@Override
			public void onReceive(Context context, Intent intent)
			{
			}
	};

	private BroadcastReceiver rToggleSpeakerPhone = new BroadcastReceiver() {
		@Override
			public void onReceive(Context context, Intent intent)
			{
				toggleSpeakerPhone();
			}
	};

	/**
	 * Expects a string resource id in the int extra TEXT_ID. Passing R.string.call_ended also
	 * hides every tile row.
	 */
	private BroadcastReceiver rSetCallStatusText = new BroadcastReceiver() {
		@Override
			public void onReceive(Context context, Intent intent)
			{
				Bundle extras = intent.getExtras();
				if (extras == null) return;

				int text_id = extras.getInt("TEXT_ID");
				setCallStatusText(text_id);
			}
	};

	private BroadcastReceiver rCallOnHold = new BroadcastReceiver() {
		@Override
			public void onReceive(Context context, Intent intent)
			{
			}
	};

	private BroadcastReceiver rCallInProgress = new BroadcastReceiver() {
		@Override
			public void onReceive(Context context, Intent intent)
			{
			}
	};

	/**
	 * Maps remote-control codes onto the screen. Codes 54 and 55 press a tile, and 0 to 9, 50 and
	 * 52 send DTMF tones. A tile press is simulated by broadcasting a pointer event at the tile's
	 * centre.
	 */
	private BroadcastReceiver rNewIrCommand = new BroadcastReceiver() {
		@Override
			public void onReceive(Context context, Intent intent)
			{
				Bundle extras = intent.getExtras();
				if (extras == null) return;

				int ir_command = extras.getInt("IR_COMMAND");
				// -1 means no tile is to be pressed.
				int tile = -1;
				if (ir_command == 54 || ir_command == 55) {
					// press the answer tile while ringing, otherwise the hang up tile
					tile = mTelephony.isPhoneRinging() ? 0 : 1;
				} else if (ir_command <= 9 || ir_command == 50 || ir_command == 52) {
					// digits 0-9, 50 is '*' and 52 is '#'
					char tone;
					// Digits map directly to characters, so code 7 gives '7'. Negative codes give
					// 0, which sends no tone.
					if (ir_command == 50)
						tone = '*';
					else if (ir_command == 52)
						tone = '#';
					else if (ir_command >= 0)
						tone = (char)('0' + ir_command);
					else
						tone = 0;
					if (tone != 0) {
						// The tone travels as a char extra named DTMF_TONE.
						Intent dtmf = new Intent("BigEasy.PLAY_DTMF_TONE");
						dtmf.putExtra("DTMF_TONE", tone);
						ClickToPhone.sendMyBroadcast(InCall.this, dtmf);
					}
				}

				if (tile != -1) {
					int[] location = new int[2];
					// Example: a tile at screen position (0, 800) that is 1080 wide and 412 high
					// gets a pointer at (540, 1006).
					llTiles[tile].getLocationOnScreen(location);
					Intent pointer = new Intent("BigEasy.INJECT_POINTER_EVENT");
					pointer.putExtra("MOUSE_XPOS", location[0] + llTiles[tile].getWidth()/2);
					pointer.putExtra("MOUSE_YPOS", location[1] + llTiles[tile].getHeight()/2);
					ClickToPhone.sendMyBroadcast(InCall.this, pointer);
				} else {
					// Reached for every code that picks no tile, including the DTMF codes after
					// their tone is sent.
					ClickToPhone.sendMyBroadcast(InCall.this,
							new Intent("BigEasy.CANCEL_LAUNCH_HOME_PAGE"));
				}
			}
	};


	/**
	 * Gathers caller data and registers receivers. Building the views waits until onPostCreate.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState)	
	{
		super.onCreate(savedInstanceState);		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean is_wallpaper_set = ClickToPhone.background_color.equals("wallpaper")?true:false;

		boolean auto_answer_contact = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String number = extras.getString("PHONE_NUMBER");

			String name = "";
			Bitmap bitmap = null;
			// The contact is looked up only with READ_CONTACTS. Without it the name falls back to
			// the number, there is no photo and auto-answer stays off.
			if(checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				ContactManager cm = new ContactManager(this);
				String id = cm.getContactIdFromAddress(number);
				name = cm.getNameFromContactId(id);
				bitmap = cm.getBitmapFromContactId(id);
				String contact_number = cm.getNumberFromContactId(id);
				// An empty list never auto-answers. Otherwise the number of a caller found in the
				// contacts only has to appear somewhere inside the list string.
				auto_answer_contact = ClickToPhone.auto_answer_contacts.equals("")?false:!contact_number.equals("") && ClickToPhone.auto_answer_contacts.contains(contact_number);
				cm.close();
			}

			// A null or empty contact name shows the raw number instead.
			if(name != null) {
				if (name.equals("")) name = number;
			} else
				name = number;

			if(bitmap!=null) {
				bitmap = ClickToPhone.getRoundedCroppedImage(bitmap,
						ClickToPhone.getColorValue("skyblue")
				);
				contact_bitmap = bitmap;
			}

			contact_name = name;
			contact_number = number;
			// BIG_EASY set to true selects the overlay path in createLayout.
			if (extras.getBoolean("BIG_EASY"))
				bLaunchedBySystem = false;
		}

		// On the system path the content view comes from setContent. The overlay path inflates the
		// same homepage2 layout itself in createLayout.
		if (bLaunchedBySystem)
			ClickToPhone.setContent(this, R.layout.homepage2, R.string.dialer_name, null, is_wallpaper_set);

		mTelephony = new Telephony(InCall.this);
		// Defaults to on, but the isYeaLink check forces it off. The value decides in onPostCreate
		// which grid, and so which speaker icon, is used.
		ClickToPhone.mSpeakerPhone = prefs.getBoolean("speakerphone_preference", true);
        if (ClickToPhone.isYeaLink()) ClickToPhone.mSpeakerPhone = false;
        ClickToPhone.mAutoAnswer = prefs.getBoolean("autoanswer_preference", false);		

		// Every receiver registered here is unregistered in onDestroy, so the two lists must be
		// kept paired.
		ClickToPhone.registerMyReceiver(InCall.this, rCancelIncallActivity,
				new IntentFilter("BigEasy.CANCEL_INCALL_ACTIVITY"));
		ClickToPhone.registerMyReceiver(InCall.this, rSetSpeakerPhoneImage,
				new IntentFilter(SET_SPEAKER_PHONE_IMAGE));
		ClickToPhone.registerMyReceiver(InCall.this, rUpdateTelephonyButtons,
				new IntentFilter(UPDATE_TELEPHONY_BUTTONS));
		ClickToPhone.registerMyReceiver(InCall.this, rSetCallStatusText,
				new IntentFilter(SET_CALL_STATUS_TEXT));
		ClickToPhone.registerMyReceiver(InCall.this, rToggleSpeakerPhone,
				new IntentFilter(TOGGLE_SPEAKER_PHONE));
		ClickToPhone.registerMyReceiver(InCall.this, rHideTelephonyButtons,
				new IntentFilter(HIDE_TELEPHONY_BUTTONS));
		ClickToPhone.registerMyReceiver(InCall.this, rShowTelephonyButtons,
				new IntentFilter(SHOW_TELEPHONY_BUTTONS));
		ClickToPhone.registerMyReceiver(InCall.this, rCallOnHold,
				new IntentFilter("BigEasy.CALL_ON_HOLD"));
		ClickToPhone.registerMyReceiver(InCall.this, rCallInProgress,
				new IntentFilter("BigEasy.CALL_IN_PROGRESS"));
		ClickToPhone.registerMyReceiver(InCall.this, rNewIrCommand,
				new IntentFilter("BigEasy.NEW_IR_COMMAND"));

		// Shared by createLayout and addTile to inflate normal_tile.
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// All three must hold: the phone is ringing, the preference is on and the caller is in the
		// list. answerCall checks again for ringing, so a call that stops within the 4 seconds is
		// not answered.
		if (mTelephony.isPhoneRinging() && ClickToPhone.mAutoAnswer &&
				auto_answer_contact) {
			mHandler.postDelayed(runAutoAnswer, 4000);
		}
	}

	private void setupHover(LinearLayout ll, int button_id)
	{
		ll.setTag(Integer.valueOf(button_id));
	}

    /**
     * Used when this app is not the default phone app. Below API 21 it only shows a message, and
     * the call is not answered.
     */
    private void answerCallWithHookControl()  {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ClickToPhone.sendMyBroadcast(InCall.this, new Intent(SEND_HEADSET_HOOK));
    	} else {
			ClickToPhone.showMsgPanel(getApplicationContext(),
				getResources().getString(R.string.hookcontrol_not_allowed),
					R.drawable.hookcontrol_48, ClickToPhone.LENGTH_SHORT);
    	}
    }

    private void endCallWithHookControl()  {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ClickToPhone.sendMyBroadcast(InCall.this, new Intent(SEND_HEADSET_HOOK));
    	} else {
			ClickToPhone.showMsgPanel(getApplicationContext(),
					getResources().getString(R.string.hookcontrol_not_allowed),
					R.drawable.hookcontrol_48, ClickToPhone.LENGTH_SHORT);
    	}
    }

	/**
	 * Does nothing unless the phone is ringing. As default phone app it broadcasts
	 * ANSWER_RINGING_CALL, otherwise it falls back to hook control. In both cases it then marks
	 * the call in progress and swaps the tiles.
	 */
	private void answerCall()
	{
		if (mTelephony.isPhoneRinging()) {
			if (mTelephony.isDefaultPhone())
				ClickToPhone.sendMyBroadcast(InCall.this,
						new Intent("BigEasy.ANSWER_RINGING_CALL"));
			else
				answerCallWithHookControl();
			setCallStatusText(R.string.call_in_progress);
			if (ClickToPhone.mSpeakerPhone)
				mTelephony.enableSpeakerPhone();
			Telephony.mAnsweredCall = true;
			// Hides the answer row and shows the hang-up and speakerphone rows.
			updateTelephonyButtons(true);
		}
	}

	private void toggleSpeakerPhone()
	{
		// The speaker cannot be toggled while the phone is still ringing.
		if (mTelephony.isPhoneRinging()) return;

		if (mTelephony.isCallInProgress()) {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			// Reads the live routing from AudioManager rather than a stored flag. This path routes
			// to the earpiece and resets the icon to volume_up.
			if(!audioManager.isSpeakerphoneOn())
				mTelephony.enableSpeakerPhone();
			else {
				ClickToPhone.sendMyBroadcast(InCall.this, new Intent("BigEasy.ROUTE_EARPIECE"));
				if(mImageSpeakerphone != null) {
					mImageSpeakerphone.setImageBitmap(createTransparentIcon(R.drawable.volume_up));
				}
			}
		} else {
			Toast.makeText(getApplicationContext(), "No call in progress!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Row 0 (answer) is hidden in both cases. true shows rows 1 and 2, false hides every row, as
	 * is done after hang-up.
	 */
	private void updateTelephonyButtons(boolean visible)
	{
		if (visible) {
			llRows[0].setVisibility(View.GONE);
			llRows[2].setVisibility(View.VISIBLE);
			llRows[1].setVisibility(View.VISIBLE);
			if(mEndCallText != null) mEndCallText.setText("HANG UP");
		} else {
			llRows[0].setVisibility(View.GONE);
			llRows[2].setVisibility(View.GONE);
			llRows[1].setVisibility(View.GONE);
		}
	}

	/**
	 * call_ended hides all three rows. The text is set only once createLayout has created the
	 * status view.
	 */
	private void setCallStatusText(int text_id) {
		if (text_id == R.string.call_ended) {
			llRows[0].setVisibility(View.GONE);
			llRows[2].setVisibility(View.GONE);
			llRows[1].setVisibility(View.GONE);
		}
		if(text_call_status != null) {
			text_call_status.setText(text_id);
		}
	}

	private void setSpeakerPhoneImage() {
		if(mImageSpeakerphone != null) {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			// With the speaker on the tile shows volume_down, otherwise volume_up, the same
			// pairing toggleSpeakerPhone uses.
			if(audioManager.isSpeakerphoneOn())
				mImageSpeakerphone.setImageBitmap(createTransparentIcon(R.drawable.volume_down));
			else
				mImageSpeakerphone.setImageBitmap(createTransparentIcon(R.drawable.volume_up));
		}
	}

	/**
	 * Only BACK reaches the default handling. Every other key is consumed and does nothing.
	 */
	@Override
		public boolean onKeyUp(int keyCode , KeyEvent event)	
		{	                        
			switch(keyCode){        
				case KeyEvent.KEYCODE_BACK:
					return super.onKeyUp(keyCode, event);
			}

			return true;               
		}


	/**
	 * Same rule as onKeyUp for key presses.
	 */
	@Override
		public boolean onKeyDown(int keyCode , KeyEvent event)	
		{
			switch(keyCode){        
				case KeyEvent.KEYCODE_BACK:	
					return super.onKeyDown(keyCode, event);
			}

			return true;               
		}

	@Override
		public void onResume()
		{
			super.onResume();
			// Full-screen mode is applied again on every resume.
			ClickToPhone.fullScreenMode(InCall.this);
		}

	@Override
		public void onDestroy()
		{
			mTelephony.isPhoneIdle();
			// createLayout nulls mTelephonyView when addView fails, so removeView is only called
			// for a view that was actually attached.
			if(mTelephonyView != null) {
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).removeView(mTelephonyView);
				mTelephonyView = null;
			}
			unregisterReceiver(rCancelIncallActivity);
			unregisterReceiver(rSetSpeakerPhoneImage);
			unregisterReceiver(rUpdateTelephonyButtons);
			unregisterReceiver(rSetCallStatusText);
			unregisterReceiver(rToggleSpeakerPhone);
			unregisterReceiver(rHideTelephonyButtons);
			unregisterReceiver(rShowTelephonyButtons);
			unregisterReceiver(rCallOnHold);
			unregisterReceiver(rCallInProgress);
			unregisterReceiver(rNewIrCommand);
			// Cancels a pending auto-answer or delayed finish so neither runs after destruction.
			mHandler.removeCallbacks(runAutoAnswer);
			mHandler.removeCallbacks(runFinish);
			super.onDestroy();
		}

	@Override
		public void onWindowFocusChanged(boolean hasFocus)
		{
			super.onWindowFocusChanged(hasFocus);
			if (hasFocus) {
				// Asks WakeLockService to dismiss the keyguard each time the window gains focus.
				WakeLockService.requestDismissKeyguard(this);
			}
		}

	/**
	 * Runs after onCreate, so the speakerphone preference read there is already known when the
	 * grid is chosen.
	 */
	@Override
		public void onPostCreate(Bundle savedInstanceState) 
		{
			// "keyboard" makes newStateList take the contact tile's default background from
			// ClickToPhone.mKeyBackground.
			tile_color = "keyboard";
			tile_caption = ClickToPhone.mTileCaption;
			tile_outline = ClickToPhone.mTileOutline;

			// The two grids differ only in the speakerphone icon: volume_down when the speaker is
			// on by default, volume_up otherwise.
			if (ClickToPhone.mSpeakerPhone) {
				grid_texts = grid_phone_incall.texts;
				grid_icons = grid_phone_incall.icons;
				grid_actions = grid_phone_incall.actions;
			} else {
				grid_texts = grid_phone_incall_2.texts;
				grid_icons = grid_phone_incall_2.icons;
				grid_actions = grid_phone_incall_2.actions;
			}

			createLayout();
			// While ringing, the hang-up tile reads BUSY because pressing it rejects the call.
			if (mTelephony.isPhoneRinging()) {
				setCallStatusText(R.string.incoming_call);
				if(mEndCallText != null) mEndCallText.setText("BUSY");
			} else {
				setCallStatusText(R.string.outgoing_call);				
			}
			// Broadcast once the layout and status text are in place.
			ClickToPhone.sendMyBroadcast(InCall.this, new Intent("BigEasy.FINISH_ACTIVITIES"));
			super.onPostCreate(savedInstanceState);
		}

	/**
	 * Stacks, from the top, an optional status-bar spacer, a 68 dp status bar, the contact tile at
	 * half the height and one row per grid tile. One of the three rows is always hidden, so two
	 * rows share the rest of the height.
	 */
	private void createLayout()	
	{						
	    LinearLayout main_layout;
		// On the overlay path the view tree is inflated here and later attached with
		// WindowManager.addView. On the other path the container already exists from setContent.
		if (!bLaunchedBySystem) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mTelephonyView = inflater.inflate(R.layout.homepage2, null);
			main_layout = (LinearLayout)mTelephonyView.findViewById(R.id.container);
		} else { 
			main_layout = (LinearLayout)findViewById(R.id.container);
		}
		ClickToPhone.setBackgroundColor(main_layout);
		// Clears any views the layout already holds before rebuilding.
		main_layout.removeAllViews();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screen_height = metrics.heightPixels;

		// A spacer of status-bar height is added at the top and subtracted from the usable height.
		// This happens only on API 17 and above, and only when the dimension resource is found.
		if(ClickToPhone.mHideSettings) {
			int statusBarHeight = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
				if (resourceId > 0) {
					statusBarHeight = getResources().getDimensionPixelSize(resourceId);
				}
			}
			if(statusBarHeight > 0) {
				LinearLayout ll=new LinearLayout(this);
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
				ll.setLayoutParams(llp);
				main_layout.addView(ll);
				screen_height = screen_height-statusBarHeight;
			}
		}
		int screen_width = getResources().getDisplayMetrics().widthPixels;
		boolean isLandscape = false;
		if(screen_width > screen_height) isLandscape = true;

		float scale = getResources().getDisplayMetrics().density;
		// 68 dp in pixels. At density 2.0 this is 136 px.
		int button_bar_height = (int)(68 * scale);
		int llHeight = screen_height;
		int params_width = screen_width;
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(params_width, button_bar_height);

		// Status bar tile with no icon. The placeholder text is replaced by setCallStatusText in
		// onPostCreate.
		View v1 = mInflater.inflate(R.layout.normal_tile, null);
		v1.setLayoutParams(llp);

		ViewHolder holder = new ViewHolder();
		holder.text = (TextView)v1.findViewById(R.id.text);
		holder.icon = (ImageView)v1.findViewById(R.id.icon);
		holder.icon.setVisibility(View.GONE);
		holder.text.setTextSize(36);
		holder.text.setTextColor(ClickToPhone.text_scanning_color_int);
		holder.text.setText("hi there");
		text_call_status = holder.text;
		main_layout.addView(v1);

		// contact photo and name take half of the screen height
		int first_row_height = llHeight/2;
		// Example: a 1920 px height gives a 960 px contact row and a 640 px photo.
		int bitmap_size = first_row_height*2/3;
		params_width = screen_width;
		llp = new LinearLayout.LayoutParams(params_width, first_row_height);

		v1 = mInflater.inflate(R.layout.normal_tile, null);
		v1.setLayoutParams(llp);

		holder = new ViewHolder();
		holder.text = (TextView)v1.findViewById(R.id.text);
		holder.icon = (ImageView)v1.findViewById(R.id.icon);
		holder.icon.setLayoutParams(new LinearLayout.LayoutParams(bitmap_size, bitmap_size));
		holder.text.setTextSize(48);
		holder.text.setTextColor(ClickToPhone.text_normal_color_int);

		// Without a contact photo, the cached ClickToPhone photo is reused when the number or name
		// matches the cached call. Otherwise a default blank user image is rounded in skyblue.
		Bitmap bitmap = contact_bitmap;
		if(bitmap == null) {
			boolean same_number = contact_number.equals(ClickToPhone.contact_number);
			boolean same_name = contact_name.equals(ClickToPhone.contact_name);
			boolean same_bitmap =  (ClickToPhone.contact_bitmap != null) ? true : false;
			if((same_number || same_name) && same_bitmap)
				bitmap = ClickToPhone.contact_bitmap;
			else {
				int color = ClickToPhone.getColorValue("skyblue");
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user_blank_5);
				bitmap = ClickToPhone.getRoundedCroppedImage(bitmap, color);
			}
			contact_bitmap = bitmap;
		}

		holder.icon.setImageBitmap(bitmap);
		holder.text.setText(contact_name);
		// Stores this call in the static cache for the next call's comparison.
		ClickToPhone.contact_bitmap = bitmap;
		ClickToPhone.contact_name = contact_name;
		ClickToPhone.contact_number = contact_number;
		StateListDrawable states = newStateList(this, true);
		v1.setBackgroundDrawable(states);
		main_layout.addView(v1);
		// Example: 1920 - 960 - 136 = 824 px for the tile rows.
		int block_height = llHeight-first_row_height-button_bar_height;

		// ** Set tile sizes **
		if (isLandscape) {
			number_of_tiles_per_row = 7;
			if(grid_texts.length <= 30) number_of_tiles_per_row = 6;
			if(grid_texts.length <= 20) number_of_tiles_per_row = 5;
			if(grid_texts.length <= 12) number_of_tiles_per_row = 4;
			if(grid_texts.length <= 9) number_of_tiles_per_row = 3;
			if(grid_texts.length <= 4) number_of_tiles_per_row = 2;
			if(grid_texts.length == 3) number_of_tiles_per_row = 3;
		} else {
			number_of_tiles_per_row = 5;
			if(grid_texts.length <= 28) number_of_tiles_per_row = 4;
			if(grid_texts.length <= 15) number_of_tiles_per_row = 3;
			if(grid_texts.length <= 6) number_of_tiles_per_row = 2;
			if(grid_texts.length <= 3) number_of_tiles_per_row = 1;
		}

		// One tile per row keeps the row index equal to the tile index, which
		// updateTelephonyButtons, setCallStatusText and rNewIrCommand depend on.
		number_of_tiles_per_row = 1;

		int cell_width = screen_width/(int)1;
		// Half the block, because only two of the three rows are visible at once. For example 824
		// / 2 = 412 px.
		int cell_height = block_height/(int)2;
		int image_width;
		int image_height;
		// Example: a 1080 x 412 cell takes the else branch, giving a width of 720 and a height of
		// 329. Since 329 <= 720, the square icon side becomes 329.
		if(cell_height > cell_width) {
			image_width = cell_height*2/3;
			image_height = cell_width*4/5;
		} else {
			image_width = cell_width*2/3;
			image_height = cell_height*4/5;
		}
		if(image_height <= image_width)
			image_width = image_height;

		// Ceiling division. With 3 tiles at one per row this gives 3 rows.
		number_of_rows = grid_texts.length / number_of_tiles_per_row;
		if(grid_texts.length > (number_of_rows*number_of_tiles_per_row)) number_of_rows++;
		llRows = new LinearLayout[number_of_rows];
		llTiles = new View[grid_texts.length];
		int i = 0;
		int linear_rows = 0;
		while(i != grid_texts.length) {
			LinearLayout llRow;
			llRow = new LinearLayout(this);
			LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, cell_height);
			llRow.setLayoutParams(llparams);

			// A final row with fewer tiles than a full row spreads them evenly across the screen
			// width.
			if(grid_texts.length-i < number_of_tiles_per_row)
				cell_width = screen_width/(grid_texts.length-i);
			int width_count = 0;
			int tiles_in_row = 0;
			while(true) {
				int width = cell_width;
				// The very last tile takes whatever width is left, so integer rounding leaves no
				// gap.
				if(i == grid_texts.length-1)
					width = screen_width-width_count;
				width_count += cell_width;
				// With cell_width equal to the screen width, the first tile fits and the second
				// would reach 2 x width, so each row ends after one tile.
				if(width_count > screen_width)
					break;
				addTile(llRow, i, 48, width, cell_height, image_width);
				i++;
				tiles_in_row++;
				if(i == grid_texts.length) break;
			}
			// number of tiles in this row
			llRow.setTag(Integer.valueOf(tiles_in_row));
			// set_tile is false, so rows get only the pressed and selected highlights and no
			// default background.
			StateListDrawable slist = newStateList(this, false);
			llRow.setBackgroundDrawable(slist);
			llRows[linear_rows] = llRow;
			main_layout.addView(llRow);
			linear_rows++;
		}

		if (!bLaunchedBySystem) {
			// A non-focusable, full-screen, translucent window of the type returned by
			// validateParamType for TYPE_SYSTEM_ERROR.
			WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
					ClickToPhone.validateParamType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR),
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | 
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					PixelFormat.TRANSLUCENT);

			WindowManager mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			// If addView throws, the failure is broadcast and the view is dropped. The return also
			// skips the row visibility setup below.
			try {
				mWindowManager.addView(mTelephonyView, mLayoutParams);
			} catch (Exception e) {
				ClickToPhone.sendMyBroadcast(InCall.this, new Intent(SYSTEM_ALERT_WINDOW_NOT_GRANTED));
				mTelephonyView = null;
				return;
			}
		}

		// Ringing hides the speaker row. A non-default phone app makes the hang-up row INVISIBLE,
		// so it keeps its space. With no ringing the answer row is hidden.
		if(mTelephony.isPhoneRinging()) {
			llRows[2].setVisibility(View.GONE);
			if(!mTelephony.isDefaultPhone())
				llRows[1].setVisibility(View.INVISIBLE);
		} else
			llRows[0].setVisibility(View.GONE);
	}

	private void forceFocus() {
		if(llTiles != null) {
			llTiles[0].setFocusableInTouchMode(true);
			llTiles[0].requestFocus();
			llTiles[0].setFocusableInTouchMode(false);
		}
	}

	/**
	 * Builds one tile. An empty grid text makes an icon-only tile with a square icon of
	 * image_width. The background depends on the action: green for answer, red for hang up, semi
	 * for the rest, each with the highlight color when pressed or selected.
	 */
	private void addTile(LinearLayout llRow, int i, int text_size, int width, int height, int image_width) 
	{			
		LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(width, height);
		View v = mInflater.inflate(R.layout.normal_tile, null);
		v.setLayoutParams(llparams);
		v.setClickable(true);
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView)v.findViewById(R.id.text);
		holder.icon = (ImageView)v.findViewById(R.id.icon);

		if(grid_texts[i] == "")
		{
			holder.text.setVisibility(View.GONE);
			holder.icon.setLayoutParams(new LinearLayout.LayoutParams(image_width, image_width));
		} else {
			holder.text.setTextSize(text_size);
			holder.icon.setVisibility(View.GONE);
		}

		// When there is no outline, the caption text gets the state-dependent colors from
		// setTextColors.
		if(!tile_outline) setTextColors(holder.text, ClickToPhone.text_scanning_color_int, InCall.this);
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed},
				getResources().getDrawable(R.drawable.shape_transparent));
		states.addState(new int[] {android.R.attr.state_selected},
				getResources().getDrawable(R.drawable.shape_transparent));
		if(tile_outline)
			states.addState(new int[] { },
					getResources().getDrawable(R.drawable.shape_black));
		// The caption gets the pressed, selected and outline background only when captions are
		// enabled.
		if(tile_caption)
			holder.text.setBackgroundDrawable(states);

		if(grid_actions[i] == action.answer_call) {
			StateListDrawable states2 = new StateListDrawable();
			if(ClickToPhone.highlight_color.equals("yellow")) {
				states2.addState(new int[] {android.R.attr.state_pressed},
						getResources().getDrawable(R.drawable.shape_yellow));
				states2.addState(new int[] {android.R.attr.state_selected},
						getResources().getDrawable(R.drawable.shape_yellow));
			} else if (ClickToPhone.highlight_color.equals("pink")) {
				states2.addState(new int[] {android.R.attr.state_pressed},
						getResources().getDrawable(R.drawable.shape_pink));
				states2.addState(new int[] {android.R.attr.state_selected},
						getResources().getDrawable(R.drawable.shape_pink));
			} else {
				states2.addState(new int[] {android.R.attr.state_pressed},
						getResources().getDrawable(R.drawable.shape_blue));
				states2.addState(new int[] {android.R.attr.state_selected},
						getResources().getDrawable(R.drawable.shape_blue));
			}
			states2.addState(new int[] { },
					getResources().getDrawable(R.drawable.shape_green));
			v.setBackgroundDrawable(states2);
		} else if (grid_actions[i] == action.end_call) {
			StateListDrawable states2 = new StateListDrawable();
			if(ClickToPhone.highlight_color.equals("yellow")) {
				states2.addState(new int[] {android.R.attr.state_pressed},
						getResources().getDrawable(R.drawable.shape_yellow));
				states2.addState(new int[] {android.R.attr.state_selected},
						getResources().getDrawable(R.drawable.shape_yellow));
			} else if (ClickToPhone.highlight_color.equals("pink")) {
				states2.addState(new int[] {android.R.attr.state_pressed},
						getResources().getDrawable(R.drawable.shape_pink));
				states2.addState(new int[] {android.R.attr.state_selected},
						getResources().getDrawable(R.drawable.shape_pink));
			} else {
				states2.addState(new int[] {android.R.attr.state_pressed},
						getResources().getDrawable(R.drawable.shape_blue));
				states2.addState(new int[] {android.R.attr.state_selected},
						getResources().getDrawable(R.drawable.shape_blue));
			}
			states2.addState(new int[] { },
					getResources().getDrawable(R.drawable.shape_red));
			v.setBackgroundDrawable(states2);
			// Captured so onPostCreate and updateTelephonyButtons can relabel this tile.
			mEndCallText = holder.text;
		} else {
			StateListDrawable states2 = new StateListDrawable();
			if(ClickToPhone.highlight_color.equals("yellow")) {
				states2.addState(new int[] {android.R.attr.state_pressed},
						getResources().getDrawable(R.drawable.shape_yellow));
				states2.addState(new int[] {android.R.attr.state_selected},
						getResources().getDrawable(R.drawable.shape_yellow));
			} else if (ClickToPhone.highlight_color.equals("pink")) {
				states2.addState(new int[] {android.R.attr.state_pressed},
						getResources().getDrawable(R.drawable.shape_pink));
				states2.addState(new int[] {android.R.attr.state_selected},
						getResources().getDrawable(R.drawable.shape_pink));
			} else {
				states2.addState(new int[] {android.R.attr.state_pressed},
						getResources().getDrawable(R.drawable.shape_blue));
				states2.addState(new int[] {android.R.attr.state_selected},
						getResources().getDrawable(R.drawable.shape_blue));
			}
			states2.addState(new int[] { },
					getResources().getDrawable(R.drawable.shape_semi));
			v.setBackgroundDrawable(states2);
		}

		// Captured so the speaker icon can be swapped when the routing changes.
		if(grid_actions[i] == action.speaker_phone)
			mImageSpeakerphone = holder.icon;
		// The click listener reads this index to find the tile's action.
		v.setTag(Integer.valueOf(i));
		setHolderContent(holder, i, false);
		// With captions off the text is blanked and shrunk to 1 sp, so it takes almost no space.
		if(!tile_caption) {
			holder.text.setText("");
			holder.text.setTextSize(1);
		}
		v.setOnClickListener(on_click_listener);
		llRow.addView(v);
		if(i>=0) llTiles[i] = v;
	}

	private void setHolderContent(ViewHolder holder, int i, boolean bCaptionsOverride) 
	{
		// A negative index leaves the holder untouched.
		if (i < 0) return;

		holder.text.setText(grid_texts[i]);

		// An icon id of -1 means no icon. Other icons are drawn as flat silhouettes by
		// createTransparentIcon.
		if (grid_icons[i] != -1) {
			holder.icon.setImageBitmap(createTransparentIcon(grid_icons[i]));
		}
	}

	/**
	 * Vibrates for 40 ms, then dispatches on the action stored at the tile's index.
	 */
	private View.OnClickListener on_click_listener = new View.OnClickListener() {
		public void onClick(View v) 
		{
			Vibrator vbrater = (Vibrator)getSystemService(VIBRATOR_SERVICE);
			vbrater.vibrate(40);
			int i = ((Integer)v.getTag()).intValue();

			if (grid_actions[i] == action.end_call) {
				// As default phone app the call is ended by broadcast. Otherwise hook control is
				// sent only when the call is not ringing, and the activity finishes itself 2
				// seconds later.
				if(mTelephony.isDefaultPhone())
					ClickToPhone.sendMyBroadcast(InCall.this, new Intent("BigEasy.END_ONGOING_CALL"));
				else {
					if(!mTelephony.isPhoneRinging()) {
						endCallWithHookControl();
					}
					mHandler.postDelayed(runFinish, 2000);
				}
				// Hides all tile rows after hang-up.
				updateTelephonyButtons(false);
			}
			else if (grid_actions[i] == action.speaker_phone)
				toggleSpeakerPhone();
			else if (grid_actions[i] == action.answer_call)
				answerCall();
		}
	};

	public static class ViewHolder
	{
		TextView text;
		ImageView icon;
		int position;
	}

	/**
	 * Used when the speaker is on by default. texts, icons and actions must stay the same length,
	 * and each action value equals its index.
	 */
	private static final class grid_phone_incall {
		public static final String[] texts = {
			"", "", ""
		};

		public static final int[] icons = {
    		R.drawable.phone, R.drawable.hang_up_48, R.drawable.volume_down,
		};
		public static final int[] actions = {
			action.answer_call, action.end_call, action.speaker_phone,
		};
	}

	private static final class grid_phone_incall_2 {
		public static final String[] texts = {
			"", "", ""
		};

		public static final int[] icons = {
    		R.drawable.phone, R.drawable.hang_up_48, R.drawable.volume_up,
		};
		public static final int[] actions = {
			action.answer_call, action.end_call, action.speaker_phone,
		};
	}

	/**
	 * ColorStateList uses the first state that matches. Selected and pressed therefore take the
	 * scanning color, and any other enabled state takes text_color.
	 */
	static void setTextColors(TextView tv, int text_color, Context Ctx) {
		int color_selected = ClickToPhone.text_scanning_color_int;
		int color_pressed = ClickToPhone.text_scanning_color_int; 
		int[] color_list = {   
			color_selected,
			color_pressed,
			text_color,
		};    
		int[][] states = {
			{ android.R.attr.state_selected }, 
			{ android.R.attr.state_pressed },
			{ android.R.attr.state_enabled },
		};
		ColorStateList colorStateList = new ColorStateList(states, color_list);  
		tv.setTextColor(colorStateList);
	}

	/**
	 * Pressed and selected use the highlight color, with green as the fallback. set_tile adds a
	 * default background from tile_color, which must already be set, as onPostCreate ensures.
	 */
	static StateListDrawable newStateList(Context Ctx, boolean set_tile) 
	{
		StateListDrawable states = new StateListDrawable();
		if(ClickToPhone.highlight_color.equals("yellow")) {
			states.addState(new int[] {android.R.attr.state_pressed},
					ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_yellow));
			states.addState(new int[] {android.R.attr.state_selected},
					ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_yellow));
		} else if (ClickToPhone.highlight_color.equals("pink")) {
			states.addState(new int[] {android.R.attr.state_pressed},
					ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_pink));
			states.addState(new int[] {android.R.attr.state_selected},
					ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_pink));
		} else if (ClickToPhone.highlight_color.equals("blue")) {
			states.addState(new int[] {android.R.attr.state_pressed},
					ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_blue));
			states.addState(new int[] {android.R.attr.state_selected},
					ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_blue));
		} else { // green
			states.addState(new int[] {android.R.attr.state_pressed},
					ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_green));
			states.addState(new int[] {android.R.attr.state_selected},
					ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_green));
		}

		if(set_tile) {
			if(tile_color.equals("semi") || tile_color.equals("transparent"))
				states.addState(new int[] { }, ClickToPhone.getMyDrawable(Ctx,
							ClickToPhone.getShapeId(tile_color)));
			else if(tile_color.equals("keyboard"))
				states.addState(new int[] { }, ClickToPhone.getMyDrawable(Ctx,
							ClickToPhone.getShapeId(ClickToPhone.mKeyBackground)));
			else
				states.addState(new int[] { }, ClickToPhone.getMyDrawable(Ctx,
							ClickToPhone.getShapeId("transparent")));
		}

		return states;
	}

	/**
	 * Each value equals the index of its tile in both grids and in llTiles.
	 */
	private static final class action	{	
		public static final int noaction = -1;
		public static final int answer_call = 0;
		public static final int end_call = 1;
		public static final int speaker_phone = 2;
	}

	/**
	 * extractAlpha keeps only the icon's shape. Drawing that mask with getPaint fills it with one
	 * color at the original size.
	 */
	private Bitmap createTransparentIcon(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		int bitmap_height = bitmap.getHeight();
		Bitmap target = Bitmap.createBitmap(bitmap.getWidth(), bitmap_height,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		canvas.drawBitmap(bitmap.extractAlpha(), 0, 0, getPaint());
		return target;
	}

	private Paint getPaint()
	{
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// Adding and subtracting 0xFF000000 cancel out in int arithmetic, so the color, alpha
		// included, is crosshairs_color_int unchanged.
		paint.setColor(0xFF000000 + ClickToPhone.crosshairs_color_int - 0xFF000000);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		return paint;
	}
}
