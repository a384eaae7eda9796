/*
 * Lets a user pick and call a contact with one switch: a large tile shows one contact at a time
 * and a timer steps it through the list, with a cancel slot after the last contact. onCreate loads
 * the contacts, builds an index map that drops adjacent duplicates and registers broadcast
 * receivers. onPostCreate builds the tiles and posts runScan, which advances the shown slot every
 * scanning_speed milliseconds. A SCAN_CONTACTS broadcast becomes a pointer event at the centre of
 * the active tile, and that tile's click handler stores the chosen name, number and method. Once a
 * method is set, the next runScan starts the call or quits, and the activity finishes 500 ms
 * later.
 */
package com.dalnetra.perspectives.bigeasy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * The purpose of the ScanContacts activity is to allow a motor
 * disabled individual to select a contact without needing touch.
 * 
 * This is achieved with scanning, which cycles through the contacts
 * list highlighting individual contacts.  For an individual with 
 * limited motor skills who can only press buttons, this allows them
 * to select a contact by waiting for them, then pressing a button
 * (such as a single switch) when a wanted contact is highlighted.
 */

public class ScanContacts extends Activity
{
	/**
	 * Every scan step is posted here, and each repost is preceded by removeCallbacks so that at
	 * most one step is pending at a time.
	 */
	private Handler 		mHandler = new Handler();
	private ContactManager	mContactManager;
	
	private Telephony 		mTelephony;
	private boolean			bUsingWhatsApp;
	/**
	 * Holds indexes into the contact manager, one per scanned contact; its length doubles as the
	 * cancel slot, so mPosition runs from 0 to mContactMap.length inclusive.
	 */
	private int[] 			mContactMap;
	private boolean			mShowStarredContacts = false;
    private int 			mSelectedContactIndx = -1;
    private int 			mPosition = 0;
    /**
     * Overwritten in onCreate with four times ClickToPhone.release_delay; for example, a delay of
     * 750 gives 3000.
     */
    private int 			scanning_speed = 3000;
    /**
     * Counts wraps past the cancel slot, or past the last option once option scanning starts; the
     * count is reset to 0 when option scanning begins.
     */
    private int				mLoops = 0;
    
    private String			selected_name = "";
    private String			selected_number = "";
    /**
     * Stays empty while scanning; a click sets it to call, voice, video or quit, after which
     * runScan acts on it instead of advancing.
     */
    private String			selected_method = "";
    
    /**
     * Set once the chosen action has started, so a later runScan run cannot dial a second time.
     */
    private boolean 		bFinishing = false;
    
    /**
     * Broadcast right after runScan starts a WhatsApp voice or video call.
     */
    public final static String SCHEDULE_WHATS_APP_KEYS = "BigEasy.SCHEDULE_WHATS_APP_KEYS";
    
    /**
     * Codes stored in the grid action arrays; on_button_click_listener turns call, voip_call and
     * video_call into methods, and any other code becomes quit.
     */
    private final static class action
    {
    	public final static int call       = 0;  // Make a call
    	public final static int back       = 1;  // Exit ScanContacts
    	public final static int voip_call  = 2;  // Make voip call
    	public final static int video_call = 3;  // Make video voip call
    	public final static int noaction   = -1; // Invalid command
    }

	/* set icons to use */
	private final static class grid_phone_simple
	{
    	/**
    	 * Each grid class holds three parallel arrays where icons[i], texts[i] and actions[i]
    	 * describe one option; back is always last, so option scanning can start and wrap there.
    	 */
    	public final static int icons[] = 
    	{
    		R.drawable.phone,
			R.drawable.delete
    	};

    	public final static String texts[] = 
    	{
    		"",
    		""
    	};
    	
    	public final static int actions[] =
    	{
    		action.call,
    		action.back
    	};
	}
	
	private final static class grid_phone_simple_voip_call
	{
  		public final static int icons[] = 
    	{
    		R.drawable.comment,
			R.drawable.delete
    	};

    	public final static String texts[] = 
    	{
    		"",
    		""
    	};
    	
    	public final static int actions[] =
    	{
    		action.voip_call,
    		action.back
    	};
	}

	private final static class grid_phone_simple_video_call
	{
  		public final static int icons[] = 
    	{
    		R.drawable.video_camera,
			R.drawable.delete
    	};

    	public final static String texts[] = 
    	{
    		"",
    		""
    	};
    	
    	public final static int actions[] =
    	{
    		action.video_call,
    		action.back
    	};
	}

	   /**
	    * Used in prompt mode for a WhatsApp contact; it offers voice, video and phone calls before
	    * back.
	    */
	   private final static class grid_phone_settings
	    {
	    	public final static int icons[] = 
	    	{
	    		R.drawable.comment,
	    		R.drawable.video_camera,
	    		R.drawable.phone,
				R.drawable.delete
	    	};

	    	public final static String texts[] = 
	    	{
	    		"",
	    		"",
	    		"",
	    		""
	    	};
	    	
	    	public final static int actions[] =
	    	{
	    		action.voip_call,
	    		action.video_call,
	    		action.call,
	    		action.back
	    	};
	    }

	/**
	 * Static and shared, these point at the option set chosen by on_click_listener; runScan,
	 * setButtonData and the button handler read them only after that assignment.
	 */
	static private int grid_icons[];
	static private String grid_texts[];
	static private int grid_actions[];
	
	/**
	 * Registered for both FINISH_ACTIVITIES and OPEN_GALLERY, so either broadcast closes this
	 * screen.
	 */
	private BroadcastReceiver rFinishActivity = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
	
			finish();
		}
	};
	
	
	private BroadcastReceiver rShowBleView = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
	
			// Stop scanning while the BLE view is shown
			mHandler.removeCallbacks(runScan);
		}
	};
	
	
	private BroadcastReceiver rHideBleView = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
	
			// Restart scanning once the BLE view is hidden
			if (mTile != null)
			{
				// Posting with no delay runs a step at once, so the highlight moves on by one slot
				// as soon as the view is hidden.
				mHandler.removeCallbacks(runScan);
				mHandler.post(runScan);
			}
		}
	};
	
    /**
     * Static flag that is true from onCreate until onDestroy.
     */
    public static boolean bInScanContacts = false;
	
	/**
	 * Turns a switch press into a tap by broadcasting INJECT_POINTER_EVENT with the centre of the
	 * tile currently being scanned.
	 */
	private BroadcastReceiver rScanContact = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The contact tile starts invisible, so presses are ignored until the first scan step
			// shows it.
			if (mTile.isShown() == false)
			{
				return;
			}
			else if (mSelectedCallOptionIndx != -1 && mButtonTile != null && mButtonTile.isShown() == false)
			{
				return;
			}
			
			int[] loc = new int[2];
			
			Intent mIntent = new Intent("BigEasy.INJECT_POINTER_EVENT");
			
			if (mSelectedCallOptionIndx == -1)
			{
				mTile.getLocationOnScreen(loc);
		
		    	// For example, a tile at (0, 100) sized 900 by 1200 gives the point (450, 700).
		    	mIntent.putExtra("MOUSE_XPOS", loc[0]+mTile.getWidth()/2);
		  		mIntent.putExtra("MOUSE_YPOS", loc[1]+mTile.getHeight()/2);
			}
			else
			{
				mButtonTile.getLocationOnScreen(loc);
		
		    	mIntent.putExtra("MOUSE_XPOS", loc[0]+mButtonTile.getWidth()/2);
		  		mIntent.putExtra("MOUSE_YPOS", loc[1]+mButtonTile.getHeight()/2);
		 	}
	
  			ClickToPhone.sendMyBroadcast(ScanContacts.this, mIntent);
			
		}
	};
	
	
 	private Runnable runScan = new Runnable() {
		
		@Override
		public void run() 
		{
			// With a method chosen, start it once and finish 500 ms later; nothing is reposted, so
			// scanning stops. quit matches no branch and only finishes.
			if (selected_method.equals("") == false)
			{
		 		if (bFinishing == false)
		 		{
		 			if (selected_method.equals("voice"))
		 			{
		 				PreCall.callWhatsApp(ScanContacts.this, selected_name, selected_number, false);
						ClickToPhone.sendMyBroadcast(ScanContacts.this, new Intent(SCHEDULE_WHATS_APP_KEYS) );
		 			}
		 			else if (selected_method.equals("video"))
		 			{
		 				PreCall.callWhatsApp(ScanContacts.this, selected_name, selected_number, true);
						ClickToPhone.sendMyBroadcast(ScanContacts.this, new Intent(SCHEDULE_WHATS_APP_KEYS) );
		 			}
		 			else if (selected_method.equals("call"))
		 			{
						mTelephony.DialNumber( selected_number );
		 			}
										
			 		bFinishing = true;
			 		mHandler.postDelayed(runFinishing, 500);
		 		}
		 		
		 		return;
			}
			else if (mSelectedCallOptionIndx == -1)
			{
				mTile.setVisibility(View.VISIBLE);
				
		 		// Leaving the cancel slot wraps to contact 0 and counts a pass. The fourth wrap
		 		// finishes, so the list shows three full times. With no contacts, every step is a
		 		// wrap, and the fourth step ends the activity.
		 		if (mPosition == mContactMap.length)
		 		{
		 			mLoops ++;
		 			
		 			if (mLoops == 4)
					{
		 				finish();
		 				return;
					}
					else
					{		
		 				mPosition = 0;
					}
		 		}
		 		else
		 		{
		 			mPosition ++;
		 		}
		 		
				setHolderData( mPosition );
			}
			else
			{
				mButtonTile.setVisibility(View.VISIBLE);
				
		 		// Option scanning starts on the last option, so the first step wraps to 0 with
		 		// mLoops at 1; the options show twice before the third wrap finishes.
		 		if (mSelectedCallOptionIndx == grid_icons.length-1)
		 		{
		 			mLoops ++;
		 			
		 			if (mLoops == 3)
					{
		 				finish();
		 				return;
					}
					else
					{		
		 				mSelectedCallOptionIndx = 0;
					}
		 		}
		 		else
		 		{
		 			mSelectedCallOptionIndx ++;
		 		}
		 		
		 		setButtonData( mSelectedCallOptionIndx );
			}
		 	
			mHandler.removeCallbacks(runScan);
			mHandler.postDelayed(runScan, scanning_speed);
		 }
	};

	private Runnable runFinishing = new Runnable() {
		
		@Override
		public void run() 
		{			
			ScanContacts.this.finish();
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
      	super.onCreate(savedInstanceState);
              
     	bInScanContacts = true;
   
     	ClickToPhone.setContent(this, R.layout.homepage2, R.string.dialer_name, null, ClickToPhone.background_color.equals("wallpaper"));
    	
        mContactManager = new ContactManager(this);
        // Must come before createContactMap, which reads getCount, getName and getNumber from this
        // manager.
        mContactManager.getStarredContacts();
        
        createContactMap();
        
     	// Scanning speed is in milliseconds
     	scanning_speed = ClickToPhone.release_delay * 4;
        
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("BigEasy.FINISH_ACTIVITIES");
		iFilter.addAction("BigEasy.OPEN_GALLERY");
		ClickToPhone.registerMyReceiver(this, rFinishActivity, iFilter);
		
		IntentFilter scFilter = new IntentFilter();
		scFilter.addAction("BigEasy.SCAN_CONTACTS");
		ClickToPhone.registerMyReceiver(this, rScanContact, scFilter);

		IntentFilter ssFilter = new IntentFilter();
		ssFilter.addAction("BigEasy.SHOW_BLE_VIEW");
		ClickToPhone.registerMyReceiver(this, rShowBleView, ssFilter);
		
		IntentFilter shFilter = new IntentFilter();
		shFilter.addAction("BigEasy.HIDE_BLE_VIEW");
		ClickToPhone.registerMyReceiver(this, rHideBleView, shFilter);
	    	        
		mTelephony = new Telephony(this);
				
  		// Fetched here because createLayout, run later from onPostCreate, inflates both tiles with
  		// it.
  		mInflater = (LayoutInflater)getSystemService("layout_inflater");
  		
  		// Read once; together with mWhatsAppMethod it decides in createLayout whether the button
  		// tile exists at all.
  		bUsingWhatsApp = ClickToPhone.canUseWhatsApp(this);
    }
    
    
    /**
     * Static style values read by the static newStateList; tile_color must be set before
     * newStateList is called with set_tile true.
     */
    private static String tile_color;
    private static boolean tile_caption;
    private static boolean tile_outline;
    
    @Override
    public void onPostCreate(Bundle savedInstanceState) 
    {
    	// Forcing keyboard makes the tiles' default background the shape of
    	// ClickToPhone.mKeyBackground.
    	tile_color = "keyboard";
    	tile_caption = ClickToPhone.mTileCaption;
    	tile_outline = ClickToPhone.mTileOutline;
    	    	
    	// Runs after onCreate has filled mContactMap and mInflater, both of which createLayout
    	// uses.
    	createLayout();
 
        super.onPostCreate(savedInstanceState);
    }
    
    @Override
	public void onResume()
	{	
		super.onResume();
		ClickToPhone.fullScreenMode(ScanContacts.this);
	}
    
	
	@Override
	public void onDestroy() 
	{		
		unregisterReceiver(rFinishActivity);
		unregisterReceiver(rScanContact);
		unregisterReceiver(rShowBleView);
		unregisterReceiver(rHideBleView);
		
		// Dropping pending steps keeps runScan and runFinishing from running after the activity is
		// destroyed.
		mHandler.removeCallbacks(runScan);
		mHandler.removeCallbacks(runFinishing);
		
    	bInScanContacts = false;
    	
		super.onDestroy();
	}


	@Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
			WakeLockService.requestDismissKeyguard(ScanContacts.this);
    }

	
	/**
	 * mTile shows the current contact or cancel; mButtonTile shows the current call option, is
	 * built only in WhatsApp prompt mode and stays null otherwise.
	 */
	private View mTile;
	private View mButtonTile;
	private ViewHolder mHolder;
	private ViewHolder mButtonHolder;
	private LayoutInflater mInflater;
	
    /**
     * Keeps a tile's text and icon views so setHolderData and setButtonData can update them
     * without looking them up again.
     */
    public static class ViewHolder {
        TextView 	text;
        ImageView 	icon;
        int         position;
    }
	
	private void createLayout() 
	{
	   	LinearLayout page = (LinearLayout) findViewById(R.id.container);

	  	ClickToPhone.setBackgroundColor(page);

	  	page.removeAllViews();
	  	
	  	int dialer_height = getResources().getDisplayMetrics().heightPixels;
	  	
	   	// With settings hidden, a spacer as tall as the status bar goes on top and its height is
	   	// taken from the tiles; below API 17 no height is looked up and no spacer is added.
	   	if (ClickToPhone.mHideSettings == true)
		{
	   		int resourceId = 0;
	   		int statusBarHeight = 0;
	   		
	   		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	   		{
	   			resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	   		}
	   		
	        if (resourceId > 0)
	        {
	        	statusBarHeight = getResources().getDimensionPixelSize(resourceId);
	        }
	        
	        if (statusBarHeight > 0)
	        {
	        	LinearLayout space = new LinearLayout(this);
	        	space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, statusBarHeight));
	        	page.addView(space);
	        	
			   	dialer_height -= statusBarHeight;
	        }
	   	}
	  	
		int dialer_width = getResources().getDisplayMetrics().widthPixels;
		
		// Prompt mode is the only one that shows call options, so only it needs the button tile.
		boolean using_voip_call = bUsingWhatsApp && ClickToPhone.mWhatsAppMethod.equals("prompt");
		
		int tile_height;
		
		if (using_voip_call == true)
		{
			// The contact tile gets three quarters of the height when the button tile shares the
			// screen; for example, 1600 pixels gives 1200.
			tile_height = dialer_height * 3 / 4 ;
		}
		else
		{
			tile_height = dialer_height;
		}
		
		int icon_size = tile_height * 2 / 3;
		
		// Caps the icon on tall tiles: at 900 by 1600 without the button tile, tile_height is
		// 1600, icon_size 1066, and the cap gives 900*7/8 = 787.
		if (tile_height > dialer_width)
		{
			icon_size = dialer_width * 7 / 8;
		}

		// One large tile shows the contact currently being scanned.
		LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(dialer_width, tile_height);

		mTile = mInflater.inflate(R.layout.normal_tile, null );
		mTile.setLayoutParams(tileParams);			
		mTile.setClickable(true);
		// Stays hidden until the first scan step makes it visible.
		mTile.setVisibility(View.INVISIBLE);
		
		mHolder = new ViewHolder();
    	mHolder.text 		= (TextView)  mTile.findViewById(R.id.text);
		mHolder.icon  		= (ImageView) mTile.findViewById(R.id.icon);
		mHolder.icon.setLayoutParams(new LinearLayout.LayoutParams(icon_size, icon_size));

		mHolder.text.setTextSize(48);
		setTextColors(mHolder.text, ClickToPhone.text_normal_color_int, this);    
		mTile.setBackgroundDrawable( newStateList(this, true) );
		 
        mTile.setOnClickListener(on_click_listener);
	    
	 	page.addView(mTile);
 	 	 
	 	if (using_voip_call == true)
	 	{
	 		// The button tile gets the remaining quarter; for example, 400 of 1600 pixels, with a
	 		// 266 pixel icon.
	 		int button_tile_height = dialer_height / 4 ;
	 		
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dialer_width, button_tile_height);

			int button_icon_size = button_tile_height * 2 / 3;
			
			mButtonTile = mInflater.inflate(R.layout.normal_tile, null );
			mButtonTile.setLayoutParams(buttonParams);			
			// Becomes clickable only once a contact click opens the options.
			mButtonTile.setClickable(false);
			mButtonTile.setVisibility(View.INVISIBLE);

			mButtonTile.setBackgroundDrawable( newStateList(this, true) );
			
			mButtonHolder = new ViewHolder();
			mButtonHolder.text    = (TextView)  mButtonTile.findViewById(R.id.text);
			mButtonHolder.icon    = (ImageView) mButtonTile.findViewById(R.id.icon);
			mButtonHolder.text.setVisibility(View.GONE);
			mButtonHolder.icon.setLayoutParams(new LinearLayout.LayoutParams(button_icon_size, button_icon_size));

		    mButtonTile.setBackgroundDrawable( newStateList(this, true) );
	    
		    mButtonTile.setOnClickListener(on_button_click_listener);

		 	page.addView(mButtonTile);
	 	}
	 	
      	// Starts on the cancel slot with the tile hidden, so the first step, after release_delay,
      	// wraps to contact 0 and counts the first pass.
      	mPosition = mContactMap.length;
    	setHolderData( mPosition );

 		// Start scan timer
 		mHandler.removeCallbacks(runScan);
  		mHandler.postDelayed(runScan, ClickToPhone.release_delay);
 	}
	
	
	private void setHolderData(int position)
	{
		Bitmap bitmap;
		
        // A position equal to the map length is the cancel slot.
        if (position == mContactMap.length) 
     	{
        	// With white text the icon is redrawn as a flat silhouette by createTransparentIcon;
        	// any other text colour uses the drawable unchanged.
        	if (ClickToPhone.text_normal_color_int == 0xFFFFFFFF)
    		{
    	    	mHolder.icon.setImageBitmap( createTransparentIcon(R.drawable.delete_128) );
    		}
    		else
    		{
    			mHolder.icon.setImageResource(R.drawable.delete_128);
    		}
    		
    		mHolder.text.setText(R.string.generic_cancel_button_text);
     	}
        else
        {
        	mHolder.text.setText( mContactManager.getName(mContactMap[position]) );
        	
        	bitmap = mContactManager.getBitmap(mContactMap[position]);    
        		
        	if (bitmap == null)
        	{
	    		// Contacts without a photo get a placeholder by position mod 4: 1, 2 and 3 pick
	    		// blank_1 to blank_3, and 0 (for example, position 4) picks blank_4.
	    		int i = position & 3;
	    		
	    		if (i == 1)
	    			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user_blank_1);
	    		else if (i == 2)
	    			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user_blank_2);
	    		else if (i == 3)
	    			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user_blank_3);
	    		else
	    			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user_blank_4);
        	}
	    		
       		bitmap = ClickToPhone.getRoundedCroppedImage(bitmap, ClickToPhone.getColorValue("skyblue")); 

        	mHolder.icon.setImageBitmap(bitmap);
        }		
	}
	
	private void setButtonData(int position)
	{
		// Shows grid_icons[position], the option being scanned, with the same white-text rule as
		// the cancel icon.
		if (ClickToPhone.text_normal_color_int == 0xFFFFFFFF)
		{
	    	mButtonHolder.icon.setImageBitmap( createTransparentIcon(grid_icons[position]) );
		}
		else
		{
			mButtonHolder.icon.setImageResource(grid_icons[position]);
		}
	}
	
	
	/**
	 * Keeps only the resource's alpha and fills it with the paint colour, giving a flat icon of
	 * the same size.
	 */
	private Bitmap createTransparentIcon(int resource_id)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resource_id);
						
		int height = bitmap.getHeight();

		Bitmap target = Bitmap.createBitmap(bitmap.getWidth(), height, Bitmap.Config.ARGB_8888);
  		Canvas canvas = new Canvas(target);
   		
  		// An alpha-only bitmap is drawn in the Paint's colour, so every opaque pixel takes the
  		// crosshairs colour.
  		canvas.drawBitmap(bitmap.extractAlpha(), 0, 0, getPaint());
   		
  		return target;
	}
	
	
	private Paint getPaint()
	{
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // Adding and then subtracting 256*256*256 cancels out even if int overflows, so the colour
        // equals crosshairs_color_int.
        paint.setColor(ClickToPhone.crosshairs_color_int + 256*256*256 - 256*256*256);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        
        return paint;
	}
	

    private View.OnClickListener on_click_listener = new View.OnClickListener() {
    	 
    	public void onClick(View v)
    	{
    		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    		vibrator.vibrate(40);

    		// Scanning stops while the choice is handled; every path below reposts runScan.
    		mHandler.removeCallbacks(runScan);
    		 
    		if (mPosition == mContactMap.length)
    		{
    			selected_method = "quit";    			
    		}
     		else
     		{
        		String number = mContactManager.getNumber(mContactMap[mPosition]);
        		String name = mContactManager.getName(mContactMap[mPosition]);

        		// A null number becomes empty, so a contact without one sets no method and
        		// scanning simply resumes.
        		if (number == null)
        		{
        			number = "";
        		}

        		if (number.equals("") == false)
        		{
        			selected_name = name;
        			selected_number = number;
        			
        			boolean found = bUsingWhatsApp && PreCall.isWhatsAppContact(ScanContacts.this, name, number);
        			
        			if (found == true && ClickToPhone.mWhatsAppMethod.equals("prompt"))
        			{
        		    	grid_texts = grid_phone_settings.texts;
        		       	grid_icons = grid_phone_settings.icons;
        		    	grid_actions = grid_phone_settings.actions;
        			}
        			else if (found == true && ClickToPhone.mWhatsAppMethod.equals("voice"))
        			{
        		    	grid_texts = grid_phone_simple_voip_call.texts;
        		       	grid_icons = grid_phone_simple_voip_call.icons;
        		    	grid_actions = grid_phone_simple_voip_call.actions;
        			}
        			else if (found == true && ClickToPhone.mWhatsAppMethod.equals("video"))
        			{
        		    	grid_texts = grid_phone_simple_video_call.texts;
        		       	grid_icons = grid_phone_simple_video_call.icons;
        		    	grid_actions = grid_phone_simple_video_call.actions;
        			}
        			else
        			{
        		    	grid_texts = grid_phone_simple.texts;
        		       	grid_icons = grid_phone_simple.icons;
        		    	grid_actions = grid_phone_simple.actions;
        			}
        			
        			// Prompt mode opens option scanning even for a contact not found in WhatsApp,
        			// which then gets only the phone and back options.
        			if (bUsingWhatsApp && (ClickToPhone.mWhatsAppMethod.equals("prompt")))
        			{
        				mTile.setClickable(false);
        				
        				mButtonTile.setClickable(true);
        				
        				// Starting on back makes the first option step wrap to index 0.
        				mSelectedCallOptionIndx = grid_icons.length-1;
        				
                		mLoops = 0;

        				setButtonData( mSelectedCallOptionIndx );
        				
        				mHandler.postDelayed(runScan, ClickToPhone.release_delay);
        				
        				return;
        			}
        			else if (found == true)
        			{
        				if (ClickToPhone.mWhatsAppMethod.equals("voice"))
        				{
        					selected_method = "voice";
        				}
        				else
        				{
        					selected_method = "video";
        				}
        			}
         			else 
         			{
        				  selected_method = "call";
        			}
        		}			
     		}
    		
    		// Once a method is chosen the tile stops taking clicks; with no number it stays
    		// clickable and the next step comes after release_delay.
    		if (selected_method.equals("") == false)
    			mTile.setClickable(false);
    		mHandler.postDelayed(runScan, ClickToPhone.release_delay);
    	}
    };
    
    /**
     * Holds -1 while contacts are scanned, and otherwise the index in grid_icons of the option
     * shown; it picks the tile rScanContact targets and the branch runScan takes.
     */
    private int mSelectedCallOptionIndx = -1;

    private View.OnClickListener on_button_click_listener = new View.OnClickListener() {
   	 	 
    	public void onClick(View v)
    	{
    		// Blocks a second press while the chosen option is acted on.
    		mButtonTile.setClickable(false);

       		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
    		vibrator.vibrate(40);
    		
    		mHandler.removeCallbacks(runScan);
    		
    		// Turns the scanned option's action into a method, and back becomes quit.
    		if (grid_actions[mSelectedCallOptionIndx] == action.call)
    		{
    			selected_method = "call";
    		}
    		else if (grid_actions[mSelectedCallOptionIndx] == action.voip_call)
    		{
    			selected_method = "voice";
    		}
    		else if (grid_actions[mSelectedCallOptionIndx] == action.video_call)
    		{
    			selected_method = "video";
    		}
    		else
    		{
    			selected_method = "quit";
    		}
    		
    		mHandler.postDelayed(runScan, ClickToPhone.release_delay);
    	}
    };
    
	
    /**
     * Builds a tile background: the highlight shape while pressed or selected, plus a default
     * shape when set_tile is true. States match in order, so the empty default state is added
     * last, or it would hide the highlight.
     */
    static StateListDrawable newStateList(Context context, boolean set_tile)
    {
    		StateListDrawable myStateListDrawable = new StateListDrawable();
    		
    		if (ClickToPhone.highlight_color.equals("yellow"))
    		{
    			myStateListDrawable.addState(new int [] { android.R.attr.state_pressed }, 
                        ClickToPhone.getMyDrawable(context, R.drawable.shape_yellow));   
    			myStateListDrawable.addState(new int [] { android.R.attr.state_selected }, 
                        ClickToPhone.getMyDrawable(context, R.drawable.shape_yellow)); 
    		}
    		else if (ClickToPhone.highlight_color.equals("pink"))
    		{
    			myStateListDrawable.addState(new int [] { android.R.attr.state_pressed }, 
                        ClickToPhone.getMyDrawable(context, R.drawable.shape_pink));   
    			myStateListDrawable.addState(new int [] { android.R.attr.state_selected }, 
                        ClickToPhone.getMyDrawable(context, R.drawable.shape_pink)); 
    		}
    		else if (ClickToPhone.highlight_color.equals("blue"))
    		{
    			myStateListDrawable.addState(new int [] { android.R.attr.state_pressed }, 
                        ClickToPhone.getMyDrawable(context, R.drawable.shape_blue));   
    			myStateListDrawable.addState(new int [] { android.R.attr.state_selected }, 
                        ClickToPhone.getMyDrawable(context, R.drawable.shape_blue)); 
    		}
    		else
    		{
    	    	myStateListDrawable.addState(new int [] { android.R.attr.state_pressed },
                        ClickToPhone.getMyDrawable(context, R.drawable.shape_green));
    	    	myStateListDrawable.addState(new int [] { android.R.attr.state_selected },
                        ClickToPhone.getMyDrawable(context, R.drawable.shape_green));
    		}
    		
    		if (set_tile == true)
    		{
    			// semi and transparent use their own shape, keyboard uses mKeyBackground, and any
    			// other value falls back to transparent.
    			if (tile_color.equals("semi") || tile_color.equals("transparent"))
    			{
    		        myStateListDrawable.addState(new int [] {},
                                ClickToPhone.getMyDrawable(context, ClickToPhone.getShapeId(tile_color)));
    			}
    			else if (tile_color.equals("keyboard"))
    			{
    		        myStateListDrawable.addState(new int [] {},
                                ClickToPhone.getMyDrawable(context, ClickToPhone.getShapeId(ClickToPhone.mKeyBackground)));
    			}
    			else
    			{
    		        myStateListDrawable.addState(new int [] {},
                                ClickToPhone.getMyDrawable(context, ClickToPhone.getShapeId("transparent")));
    			}
    		 }

    	    return myStateListDrawable ;
    }

	
    static void setTextColors(TextView tv, int text_skin_color, Context context)
    {
     	int text_scan_color = ClickToPhone.text_scanning_color_int;
     	
		// The scanning colour applies when the tile is selected or pressed, and the skin colour
		// otherwise; those states come first because ColorStateList takes the first match.
		int colors[] = { text_scan_color, text_scan_color, text_skin_color };
		int states[][] = { {android.R.attr.state_selected}, 
						   {android.R.attr.state_pressed},  
						   {android.R.attr.state_enabled} 
						 };
		         
		ColorStateList colorStateList = new ColorStateList(states, colors);
		     
		tv.setTextColor(colorStateList);
	      
    }
    
	    
    // Builds the list of contact indexes to scan, skipping a contact whose
    // name and number are the same as the one before it.
    private void createContactMap()
    {
    	int count = 0;
    	int[] temp;
    	
    	if (mContactManager.getCount() > 0)
    	{
        	for (int i=0; i!=mContactManager.getCount(); i++)
        	{    		
        		// The first contact is always kept as map entry 0.
        		if (i==0)
        		{
        			count ++;
        		    mContactMap = new int[count];
        		    mContactMap[0] = 0;
    			}
        		else
        		{
        			// Copy out previous map, since mContactMap is reallocated
        			// when another contact is added.
        			temp = new int[count];
        			for (int t=0; t!=count; t++)
        			{
        				temp[t] = mContactMap[t];
        			}
        			
        			int prev_contact = i-1; // previous contact
        			int curr_contact = i;

        			String prev_name = mContactManager.getName(prev_contact);
        			String curr_name = mContactManager.getName(curr_contact);
        			String prev_number = mContactManager.getNumber(prev_contact);
        			String curr_number = mContactManager.getNumber(curr_contact);
        	
        			// Compares with the raw previous index i-1, not the last kept one; for
        			// example, A, A, B, A gives the map [0, 2, 3], and the last A stays.
        			if (prev_name.equals(curr_name) == false || prev_number.equals(curr_number) == false)
        			{
   		    			count ++;
        		    	mContactMap = new int[count];
        		    	for (int t=0; t!=temp.length; t++)
        		    	{
        		    		mContactMap[t] = temp[t];
        		    	}
        		   		
						mContactMap[count-1] = curr_contact;
        			}
        		}
        	}
    	}
    	else
    	{
    		// An empty contact list gives a zero-length map, never null, so scanning shows only
    		// the cancel slot.
    		count = 0;
		    mContactMap = new int[count];
    	}
    	
    }

}
