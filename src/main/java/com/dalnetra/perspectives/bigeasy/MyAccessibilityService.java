/*
 * Runs an accessibility service that draws overlay windows and performs gestures, global actions
 * and call controls on request from other parts of the app. Nearly all work starts when a
 * broadcast arrives at one of the receivers registered in onCreate; results go back out as
 * broadcasts such as GESTURE_COMPLETED, UPDATE_LAST_POSITION, CLICK_DETECTED or TOUCH_DETECTED.
 * Each overlay is held in a View field that is null while it is not shown. Most create methods
 * return early when the field is already set, and each remove method detaches the view and sets
 * the field back to null. onDestroy removes what is still shown and unregisters the receivers
 * under the same version check that registered them.
 */
package com.dalnetra.perspectives.bigeasy;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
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
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The lifecycle runs in this order: onCreate registers the receivers and reads the display
 * metrics, onServiceConnected announces gesture support and adds the black bars, and onDestroy
 * tears everything down. Most state is kept in instance fields shared by the receivers, the touch
 * listeners and the Handler runnables. All of them run on the thread the service was created on,
 * so these fields are read and written without locks.
 */
public class MyAccessibilityService extends AccessibilityService {

    /**
     * Action handled by rPerformGesture. The sender supplies FROM_POSITION_X/Y, TO_POSITION_X/Y,
     * DURATION and START_TIME as int extras, all in screen pixels or milliseconds.
     */
    public final static String PERFORM_GESTURE = "BigEasy.MyAccessibilityService.PERFORM_CLICK";
    /**
     * Both poke actions, this one and the V2 one, are answered the same way: a
     * PEEK_GESTURE_SUPPORT broadcast. A listener that receives that reply knows this service is
     * running and has its gesture receivers registered.
     */
    public final static String POKE_GESTURE_SUPPORT = "BigEasy.MyAccessibilityService.POKE_GESTURE_SUPPORT_V4";
    public final static String POKE_GESTURE_SUPPORT_V2 = "BigEasy.MyAccessibilityService.POKE_GESTURE_SUPPORT_V2";  	
    /**
     * Sent in reply to either poke action and also, unasked, from onServiceConnected.
     */
    public final static String PEEK_GESTURE_SUPPORT = "BigEasy.MyAccessibilityService.PEEK_GESTURE_SUPPORT";  	
    public final static String PERFORM_GLOBAL_ACTION = "BigEasy.MyAccessibilityService.PERFORM_GLOBAL_ACTION";    	
    public final static String REMOVE_MOUSE_VIEW = "BigEasy.MyAccessibilityService.REMOVE_MOUSE_VIEW";    	
    public final static String CREATE_CROSSHAIRS = "BigEasy.MyAccessibilityService.CREATE_CROSSHAIRS";     	
    public final static String SET_MOUSE_VIEW_VISIBILITY = "BigEasy.MyAccessibilityService.SET_MOUSE_VIEW_VISIBILITY";     	
    public final static String SET_MOUSE_IMAGE = "BigEasy.MyAccessibilityService.SET_MOUSE_IMAGE";     	
    public final static String SET_MOUSE_ICON = "BigEasy.MyAccessibilityService.SET_MOUSE_ICON";     	
    public final static String SET_MOUSE_PREVIEW_IMAGE = "BigEasy.MyAccessibilityService.SET_MOUSE_PREVIEW_IMAGE";    	
    public final static String SET_MOUSE_BACKGROUND_IMAGE = "BigEasy.MyAccessibilityService.SET_MOUSE_BACKGROUND_IMAGE";     	
    public final static String START_DRAG_MODE = "BigEasy.MyAccessibilityService.START_DRAG_MODE";     	
    public final static String STOP_DRAG_MODE = "BigEasy.MyAccessibilityService.STOP_DRAG_MODE";     	
    public final static String EXIT_DRAG_MODE = "BigEasy.MyAccessibilityService.EXIT_DRAG_MODE";     	
    public final static String SHOW_CROSS_HAIRS = "BigEasy.MyAccessibilityService.SHOW_CROSS_HAIRS"; 
    public final static String SET_CROSSHAIRS_VISIBILITY = "BigEasy.MyAccessibilityService.SET_CROSSHAIRS_VISIBILITY"; 
    public final static String OFFSET_TOP = "BigEasy.MyAccessibilityService.OFFSET_TOP"; // not used
    public final static String CANCEL_CROSS_HAIRS = "BigEasy.MyAccessibilityService.CANCEL_CROSS_HAIRS"; 
    public final static String CANCEL_SOFTKEYS = "BigEasy.MyAccessibilityService.CANCEL_SOFTKEYS"; 
    public final static String SET_MOUSE_ICON_VISIBILITY = "BigEasy.MyAccessibilityService.SET_MOUSE_ICON_VISIBILITY";  
    public final static String INFLATE_MOUSE_VIEW = "BigEasy.MyAccessibilityService.INFLATE_MOUSE_VIEW";  
    public final static String INFLATE_SOFTKEYS_VIEW = "BigEasy.MyAccessibilityService.INFLATE_SOFTKEYS_VIEW";     
    /**
     * Sent by mDragViewTouchListener on each touch, carrying the touched point as the int extras
     * LAST_TOP and LAST_LEFT.
     */
    public final static String UPDATE_LAST_POSITION = "BigEasy.MyAccessibilityService.UPDATE_LAST_POSITION";  
    public final static String START_CLICK_DETECTION = "BigEasy.MyAccessibilityService.START_CLICK_DETECTION";  
    public final static String STOP_CLICK_DETECTION = "BigEasy.MyAccessibilityService.STOP_CLICK_DETECTION";  
    /**
     * The click-detection overlay sends one of two actions for every touch: CLICK_DETECTED when it
     * was started through START_CLICK_DETECTION, and TOUCH_DETECTED when it was started through
     * START_TOUCH_DETECTION. Each carries TOP and LEFT extras.
     */
    public final static String CLICK_DETECTED = "BigEasy.MyAccessibilityService.CLICK_DETECTED";  
    public final static String SOFTKEY_BACK = "BigEasy.MyAccessibilityService.SOFTKEY_BACK";  
    public final static String SOFTKEY_CLICKTOPHONE = "BigEasy.MyAccessibilityService.SOFTKEY_CLICKTOPHONE";  
    public final static String SOFTKEY_HOME = "BigEasy.MyAccessibilityService.SOFTKEY_HOME";  
    public final static String SOFTKEY_KEYBOARD = "BigEasy.MyAccessibilityService.SOFTKEY_KEYBOARD";  
    public final static String SOFTKEY_MENU = "BigEasy.MyAccessibilityService.SOFTKEY_MENU";  
    public final static String SOFTKEY_MODE = "BigEasy.MyAccessibilityService.SOFTKEY_MODE";  
    public final static String SOFTKEY_MOUSE = "BigEasy.MyAccessibilityService.SOFTKEY_MOUSE";  
	public static final String START_WHATS_APP_SOFT_KEYS = "BigEasy.START_WHATS_APP_SOFT_KEYS";
	public static final String WHATS_APP_ANSWER_CALL = "BigEasy.WHATS_APP_ANSWER_CALL";
	public static final String WHATS_APP_END_CALL = "BigEasy.WHATS_APP_END_CALL";
	public static final String WHATS_APP_END_VIDEO_CALL = "BigEasy.WHATS_APP_END_VIDEO_CALL";
	public static final String SHOW_IN_CALL_SCREEN = "BigEasy.SHOW_IN_CALL_SCREEN";
	public static final String HIDE_IN_CALL_SCREEN = "BigEasy.HIDE_IN_CALL_SCREEN";
	/**
	 * Broadcast once from onDestroy, right after EXIT_DRAG_MODE.
	 */
	public static final String GESTURE_SUPPORT_STOPPED = "BigEasy.MyAccessibilityService.GESTURE_SUPPORT_STOPPED";
	public static final String START_TOUCH_DETECTION = "BigEasy.MyAccessibilityService.START_TOUCH_DETECTION";
	public static final String TOUCH_DETECTED = "BigEasy.MyAccessibilityService.TOUCH_DETECTED";
	public static final String GESTURE_COMPLETED = "BigEasy.MyAccessibilityService.GESTURE_COMPLETED";
	/**
	 * Broadcast by every create method here whose WindowManager.addView call throws. After the
	 * broadcast the method sets its view field back to null.
	 */
	public static final String ACCESSIBILITY_OVERLAY_NOT_GRANTED = "BigEasy.ACCESSIBILITY_OVERLAY_NOT_GRANTED";
	public static final String EXIT_MOUSE_MODE = "BigEasy.MyAccessibilityService.EXIT_MOUSE_MODE";

    private Telephony mTelephony;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the service. The runnables runCheckCallInProgress and runClickAnswerEndKey are posted here,
     * and they are also removed here again in onDestroy and in the remove methods.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds an alpha value that is added into the crosshair colour (see createCrosshairs and
     * getPaint). rCreateCrosshairs replaces it with the OPACITY extra.
     */
    private int mCrosshairOpacity = 0x80000000; 
    private int crosshairs_color_int = Color.CYAN; 
    /**
     * Thickness of each crosshair bar in pixels. rCreateCrosshairs sets it, and mOffset is kept at
     * half of it so that a bar can be centred on a point.
     */
    private int crosshairs_width = 16; 
    /**
     * The 2.0 here is only a default; onCreate overwrites it with the real display density.
     * getPaint(true) uses it to scale the outline stroke.
     */
    private float screen_density = 2.0f; 
    /**
     * Top margin given to the vertical crosshair bar. No code in this class assigns it after this
     * line, so it stays 0.
     */
    private int min_top = 0; 
    /**
     * Half the bar thickness. Subtracting it from a coordinate gives the margin that centres a bar
     * on that coordinate.
     */
    private int mOffset = 0; 
    /**
     * mLastTop and mLastLeft hold the last crosshair position in raw screen pixels. A value of -1
     * means that no position is known yet, and showCrosshairs then uses the centre of the display.
     */
    private int mLastTop = -1; 
    private int mLastLeft = -1; 
    private String mMouseIconLocation = "top";
    private boolean  bOffsetTop = false; 
	private TextView vertical_bar; 
	private TextView horizontal_bar; 
	private String highlight_color = "green"; // or yellow
	private boolean mOutlineQuadrant = false;	
	/**
	 * Chooses the window height for the drag and crosshair overlays. When true, those windows are
	 * screen_height pixels tall and anchored at the top; when false, they use MATCH_PARENT.
	 */
	public static boolean bUseFullScreen = true;	
	private boolean mUseScanningColor = false;	
	private static final int DISPLAY_TYPE_NORMAL = 0; 
	private static final int DISPLAY_TYPE_STATUS_BAR = 1; 
	private static final int DISPLAY_TYPE_NAVIGATION_BAR = 2; 
	private static final int DISPLAY_TYPE_STATUS_AND_NAVIGATION = 3; 

    // Are we answering a call..
	private boolean bAnsweringCall = false;
	/**
	 * Recorded by startClickDetection and read by mClickDetectionViewTouchListener to decide which
	 * action each touch is reported with.
	 */
	private boolean bForWhatsApp = false;
	/**
	 * Set by showInCallScreen from the first code point of the notification text.
	 * on_click_listener reads it to decide which end-call action to send, and clears it once a
	 * video call is ended.
	 */
	public static boolean bVideoCall = false;	
    /**
     * The full physical screen height from Display.getRealSize, which includes the area under the
     * system bars. It is captured once in onCreate.
     */
    public static int screen_height;	
    private View mMouseView;
    /**
     * tile_outline, tile_caption and tile_color are static because the static methods
     * InCallStateList and newStateList read tile_color. onCreate copies their values once from
     * ClickToPhone (or sets them), so later changes in ClickToPhone do not show here until the
     * service is created again.
     */
    private static boolean tile_outline;
    private static boolean tile_caption;
    private static String tile_color;

    /**
     * Each of these overlay views is non-null exactly while it is attached to the WindowManager.
     * The guards in the create, remove and cancel code depend on that rule holding.
     */
    private View mCrosshairsView;
    private View mDragView;
    private View mSoftKeysView;
    private View mHideStatusBarView;
    private View mHideNavigationBarView;
    private View mBleView;
    private View mScreenGuardView;

    /**
     * The pointer image inside mCrosshairsView. It is assigned in createCrosshairs, so it is only
     * usable once that view has been built.
     */
    private ImageView mouse_icon;
    Toast msgToast;
        
	public static final String FROM_POSITION_X = "FROM_POSITION_X";
	public static final String FROM_POSITION_Y = "FROM_POSITION_Y";
	public static final String TO_POSITION_X = "TO_POSITION_X";
	public static final String TO_POSITION_Y = "TO_POSITION_Y";
	public static final String DURATION = "DURATION";
	public static final String START_TIME = "START_TIME";

	public static final String GLOBAL_ACTION = "GLOBAL_ACTION";

	public static final String MOUSE_VIEW_LOCATION = "MOUSE_VIEW_LOCATION";

	public static final String MOUSE_VIEW_ID = "MOUSE_VIEW_ID";
	public static final String MOUSE_IMAGE_INDEX = "MOUSE_IMAGE_INDEX";
	public static final String MOUSE_BACKGROUND_IMAGE_INDEX = "MOUSE_BACKGROUND_IMAGE_INDEX";
	public static final String MOUSE_PREVIEW_IMAGE_INDEX = "MOUSE_PREVIEW_IMAGE_INDEX";
    private ImageView mMouseImageView;
    private ImageView mMouseBackgroundImageView;
    private ImageView mMousePreviewImageView;
    private ImageView mSpeakerPhoneImageView;

    /**
     * Receivers are registered here, before the service connects, so broadcasts can be handled as
     * soon as the service exists. Display values are read here once and are not refreshed when the
     * screen rotates.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        mTelephony = new Telephony(this);
        // The receivers are only registered from Android 7 on, which is the API level where
        // dispatchGesture exists. onDestroy unregisters under the same check, and any receiver
        // added here must also be added there, because unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if ( ClickToPhone.isSevenOrHigher() ) {
            ClickToPhone.registerMyReceiver(this, rPerformGesture, new IntentFilter(PERFORM_GESTURE)); 
            ClickToPhone.registerMyReceiver(this, rPokeGestureSupport, new IntentFilter(POKE_GESTURE_SUPPORT)); 
            ClickToPhone.registerMyReceiver(this, rPokeGestureSupportV2, new IntentFilter(POKE_GESTURE_SUPPORT_V2)); 
            ClickToPhone.registerMyReceiver(this, rPerformGlobalAction, new IntentFilter(PERFORM_GLOBAL_ACTION)); 
            ClickToPhone.registerMyReceiver(this, rRemoveMouseView, new IntentFilter(REMOVE_MOUSE_VIEW)); 
       		ClickToPhone.registerMyReceiver(this, rCreateCrosshairs, new IntentFilter(CREATE_CROSSHAIRS));
       		ClickToPhone.registerMyReceiver(this, rSetMouseViewVisibility, new IntentFilter(SET_MOUSE_VIEW_VISIBILITY));
       		ClickToPhone.registerMyReceiver(this, rStartDragMode, new IntentFilter(START_DRAG_MODE));
       		ClickToPhone.registerMyReceiver(this, rStopDragMode, new IntentFilter(STOP_DRAG_MODE));
       		ClickToPhone.registerMyReceiver(this, rShowCrossHairs, new IntentFilter(SHOW_CROSS_HAIRS));
       		ClickToPhone.registerMyReceiver(this, rSetCrosshairsVisibility, new IntentFilter(SET_CROSSHAIRS_VISIBILITY));
       		ClickToPhone.registerMyReceiver(this, rCancelCrosshairs, new IntentFilter(CANCEL_CROSS_HAIRS));
       		ClickToPhone.registerMyReceiver(this, rSetMouseIconVisibility, new IntentFilter(SET_MOUSE_ICON_VISIBILITY));
       		ClickToPhone.registerMyReceiver(this, rCancelSoftkeys, new IntentFilter(CANCEL_SOFTKEYS));
       		ClickToPhone.registerMyReceiver(this, rStartClickDetection, new IntentFilter(START_CLICK_DETECTION));
       		ClickToPhone.registerMyReceiver(this, rStartTouchDetection, new IntentFilter(START_TOUCH_DETECTION));
       		ClickToPhone.registerMyReceiver(this, rStopClickDetection, new IntentFilter(STOP_CLICK_DETECTION));
       		
       		ClickToPhone.registerMyReceiver(this, rShowInCallScreen, new IntentFilter(SHOW_IN_CALL_SCREEN));
       		ClickToPhone.registerMyReceiver(this, rHideInCallScreen, new IntentFilter(HIDE_IN_CALL_SCREEN));
       		ClickToPhone.registerMyReceiver(this, rStartWhatsAppSoftKeys, new IntentFilter(START_WHATS_APP_SOFT_KEYS));
       		// Five of these receivers listen for literal action strings that have no constant in
       		// this class. Senders must use exactly these strings.
       		ClickToPhone.registerMyReceiver(this, rHideWhatsAppSoftKeys, new IntentFilter("BigEasy.HIDE_WHATS_APP_SOFT_KEYS"));
       		ClickToPhone.registerMyReceiver(this, rNewIrCommand, new IntentFilter("BigEasy.NEW_IR_COMMAND"));
       		ClickToPhone.registerMyReceiver(this, rShowBleView, new IntentFilter("BigEasy.SHOW_BLE_VIEW"));
       		ClickToPhone.registerMyReceiver(this, rHideBleView, new IntentFilter("BigEasy.HIDE_BLE_VIEW"));
       		ClickToPhone.registerMyReceiver(this, rUpdateStatusBarVisibility, new IntentFilter("BigEasy.UPDATE_STATUS_BAR_VISIBILITY"));
       		ClickToPhone.registerMyReceiver(this, rShowStatusBars, new IntentFilter("BigEasy.SHOW_STATUS_BARS"));

        }
        
        screen_density = getResources().getDisplayMetrics().density;        
        Display display = getMyDisplay();
        
        Point screen_size = new Point();
    	// getRealSize returns the size including the status and navigation bars. That is why
    	// screen_height can be larger than getMyDisplay().getHeight().
    	display.getRealSize(screen_size);
    	
    	screen_height  = screen_size.y;
        tile_color = "keyboard";
        tile_caption = ClickToPhone.mTileCaption;
        tile_outline = ClickToPhone.mTileOutline;

        	// This inflater must be set before addTile or showInCallScreen runs, because both
        	// inflate tiles through mInflater and not through a local inflater.
        	mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);     
        	// The returned display type is discarded here. The call is made for its side effect of
        	// setting ClickToPhone.bHasNotch.
        	getDisplayType();
    }
    
    /**
     * Applies the current ClickToPhone.mHideSettings. When it is on, the black bars are added
     * (each create method returns early if its bar is already shown); when it is off, both bars
     * are removed.
     */
    private BroadcastReceiver rUpdateStatusBarVisibility = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	if(ClickToPhone.mHideSettings) {
        		createHideNavigationBar();
        		createHideStatusBar();
        	}
        	else {
        		removeHideStatusBarView();
        		removeHideNavigationBarView();
        	}
        }
    }; 

    /**
     * Removes both black bars no matter what mHideSettings says. A later
     * UPDATE_STATUS_BAR_VISIBILITY broadcast or a new service connection can add them again.
     */
    private BroadcastReceiver rShowStatusBars = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
    		removeHideStatusBarView();
    		removeHideNavigationBarView();
        }
    }; 
    
    /**
     * Shows the BLE indicator only while ClickToPhone.checkBox_show_feedback is set. The hide
     * action below removes it in any case.
     */
    private BroadcastReceiver rShowBleView = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (ClickToPhone.checkBox_show_feedback)
        		createBleToast();
        }
    }; 
    
    private BroadcastReceiver rHideBleView = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	hideBleToast();
        }
    }; 
    
    private BroadcastReceiver rShowCrossHairs = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	showCrosshairs();
        }
    }; 
    
    /**
     * The bar and icon fields still point at the removed view's children after this. The receivers
     * that touch them first check that mCrosshairsView is not null, which is what keeps them away
     * from the stale views.
     */
    private BroadcastReceiver rCancelCrosshairs = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( mCrosshairsView != null )
            {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mCrosshairsView); 
                mCrosshairsView = null; 
            }
        }
    }; 
    
    private BroadcastReceiver rCancelSoftkeys = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( mSoftKeysView != null )
            {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mSoftKeysView); 
                mSoftKeysView = null; 
            }
        }
    }; 
    
    private BroadcastReceiver rStartDragMode = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	startDragMode();
        }
    }; 
    
    private BroadcastReceiver rStopDragMode = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	stopDragMode();
        }
    }; 
    
    /**
     * Bundle.getInt returns 0 for a missing key, so a partial intent gives a width, colour or
     * opacity of 0 rather than keeping the current value.
     */
    private BroadcastReceiver rCreateCrosshairs = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras(); 
            if ( extras == null )
            {
            	return; 
            } 
            
            mOutlineQuadrant = extras.getBoolean("QUADRANT"); 
            mCrosshairOpacity = extras.getInt("OPACITY"); 
            crosshairs_color_int = extras.getInt("COLOR");
            crosshairs_width = extras.getInt("WIDTH"); 
            // With a WIDTH extra of 15, mOffset becomes 7 through integer division, so a bar
            // centred on y=400 gets a top margin of 393 and covers 393 to 407.
            mOffset = crosshairs_width / 2; 
        	// If the crosshair view already exists, createCrosshairs returns at once, so the new
        	// colour only appears after a CANCEL_CROSS_HAIRS. The new width still takes effect,
        	// because showCrosshairs and the drag listener rebuild the layout params from
        	// crosshairs_width.
        	createCrosshairs();
        }
    }; 
    
    private BroadcastReceiver rSetCrosshairsVisibility = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( mCrosshairsView == null )
            {
            	return; 
            } 
        	
            Bundle extras = intent.getExtras(); 
            if ( extras == null )
            {
            	return; 
            } 
            
            // A missing VISIBILITY extra reads as 0, which is View.VISIBLE.
            int visibility = extras.getInt("VISIBILITY");
            horizontal_bar.setVisibility(visibility);
            vertical_bar.setVisibility(visibility);
        }
    }; 
    
    private BroadcastReceiver rSetMouseViewVisibility = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( mMouseView == null )
            {
            	return; 
            } 
        	
            Bundle extras = intent.getExtras(); 
            if ( extras == null )
            {
            	return; 
            } 
            
            int visibility = extras.getInt("VISIBILITY");
            mMouseView.setVisibility(visibility);
        }
    }; 
    
    /**
     * The guard checks mCrosshairsView and not mouse_icon, because mouse_icon is taken from that
     * view and is only meaningful while the view is attached.
     */
    private BroadcastReceiver rSetMouseIconVisibility = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( mCrosshairsView == null )
            {
            	return; 
            } 
        	
            Bundle extras = intent.getExtras(); 
            if ( extras == null )
            {
            	return; 
            } 
            
            int visibility = extras.getInt("VISIBILITY");
            mouse_icon.setVisibility(visibility);
        }
    }; 
    
    private BroadcastReceiver rRemoveMouseView = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( mMouseView != null )
            {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mMouseView); 
                mMouseView = null; 
            } 
        }
    }; 
    
    private BroadcastReceiver rPerformGlobalAction = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras(); 
            if ( extras == null )
            {
            	return; 
            } 
            
            // The extra is passed straight to AccessibilityService.performGlobalAction. A missing
            // key gives 0.
            int action = extras.getInt(GLOBAL_ACTION);
            performGlobalAction(action); 
        }
    }; 
    
    private BroadcastReceiver rPokeGestureSupport = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(PEEK_GESTURE_SUPPORT));
        }
    }; 
    
    private BroadcastReceiver rPokeGestureSupportV2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(PEEK_GESTURE_SUPPORT));
        }
    }; 
    
    /**
     * Builds a single-stroke gesture from the extras and dispatches it. The sender is told only
     * when the gesture completes.
     */
    private BroadcastReceiver rPerformGesture = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras(); 
            if ( extras == null )
            {
            	return; 
            } 
            
            Point from_point = new Point(); 
            from_point.set(extras.getInt(FROM_POSITION_X), extras.getInt(FROM_POSITION_Y)); 
            Point to_point = new Point(); 
            to_point.set(extras.getInt(TO_POSITION_X), extras.getInt(TO_POSITION_Y)); 
            int duration = extras.getInt(DURATION); 
            // START_TIME is the delay in milliseconds before the stroke begins, and DURATION is
            // how long the stroke lasts. Both are passed unchanged to StrokeDescription.
            int start_time = extras.getInt(START_TIME); 
            
            Path swipePath = new Path();
            swipePath.moveTo(from_point.x, from_point.y);
            // When the two points are equal, the path holds only the starting point, so the stroke
            // stays in one place, like a press held for DURATION.
            if ( from_point.x != to_point.x || from_point.y != to_point.y ) {
                // If they're not equal, create a line for the gesture
                swipePath.lineTo(to_point.x, to_point.y);
            }

            GestureDescription.Builder builder = new GestureDescription.Builder();
            // StrokeDescription throws IllegalArgumentException for arguments it rejects, such as
            // a non-positive duration or a negative start time. In that case the receiver returns
            // without dispatching and without sending GESTURE_COMPLETED.
            try {
                builder.addStroke(new GestureDescription.StrokeDescription(swipePath, start_time, duration));
            }
            catch (IllegalArgumentException ex) {
            	return; 
            }

            GestureDescription gestureDescription = builder.build();
            // Because the handler is null, the callback runs on the service's main thread. Only
            // onCompleted broadcasts anything; a cancelled gesture sends nothing back, so senders
            // cannot rely on always getting a reply.
            dispatchGesture(gestureDescription, new GestureResultCallback() {
                @Override
                public void onCompleted(GestureDescription gestureDescription) {
                    super.onCompleted(gestureDescription);
                    ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(GESTURE_COMPLETED));
                }

	            
                @Override
                public void onCancelled(GestureDescription gestureDescription) {
                    super.onCancelled(gestureDescription);
                }
            }, null );

        }
    }; 
    
    /**
     * Dispatches two vertical swipes along the centre line of the display, each ending at
     * mid-height. The first comes down from one third of the height and the second comes up from
     * two thirds.
     */
    private Runnable runPressLocation = new Runnable() {
        public void run()
        {
		    Point start_point = new Point(); 
		    Point end_point = new Point(); 

            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
        	// On a 1080x1920 display, the first swipe runs from (540,640) to (540,960) and the
        	// second from (540,1280) to (540,960).
        	start_point.set(display.getWidth()/2, display.getHeight()/3); 
        	end_point.set(display.getWidth()/2, display.getHeight()/2); 

        	swipeLocation(start_point, end_point); 
        	
        	start_point.set(display.getWidth()/2, display.getHeight()*2/3); 
        	end_point.set(display.getWidth()/2, display.getHeight()/2);

        	swipeLocation(start_point, end_point); 

        }
    };

	private View mClickDetectionView;

    /**
     * Active only while the drag overlay exists. It moves the crosshair bars to the raw touch
     * point, stores that point and broadcasts it.
     */
    private View.OnTouchListener mDragViewTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent ev) {
            if ( mCrosshairsView == null )
            {
                return false;
            } 

            final int y = (int) ev.getRawY(); 
            final int x = (int) ev.getRawX(); 
            RelativeLayout.LayoutParams hl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, crosshairs_width);
            // The raw coordinates are screen-relative, and the crosshair window is laid out in
            // screen coordinates, so they are used directly. For example, with crosshairs_width 16
            // and a touch at y=500, the horizontal bar gets a top margin of 492 and spans 492 to
            // 508.
            hl.setMargins(0, y - mOffset, 0, 0);
            horizontal_bar.setLayoutParams(hl);
            RelativeLayout.LayoutParams vl = new RelativeLayout.LayoutParams(crosshairs_width, RelativeLayout.LayoutParams.MATCH_PARENT);
            vl.setMargins(x - mOffset, min_top, 0, 0);
            vertical_bar.setLayoutParams(vl);
        
            mLastTop = y; 
            mLastLeft = x; 
            Intent intent = new Intent(UPDATE_LAST_POSITION);
            intent.putExtra("LAST_TOP", mLastTop); 
            intent.putExtra("LAST_LEFT", mLastLeft); 
			ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, intent);
			
			// The pointer icon is hidden at the first touch, and nothing in this listener shows it
			// again.
			mouse_icon.setVisibility(View.INVISIBLE);
			
			// Returning false leaves the event unconsumed, so the view's own touch handling still
			// runs.
			return false; 
        }    
    }; 
    	
    private BroadcastReceiver rStopClickDetection = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	stopClickDetectionMode();
        }
    }; 
    	
    /**
     * START_CLICK_DETECTION and START_TOUCH_DETECTION open the same overlay. The flag they pass
     * only chooses which action each touch is reported with.
     */
    private BroadcastReceiver rStartClickDetection = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	startClickDetection(true);
        }
    }; 
    	
    private BroadcastReceiver rStartTouchDetection = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	startClickDetection(false);
        }
    }; 
    	
    private BroadcastReceiver rStartWhatsAppSoftKeys = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {

        	Bundle extras = intent.getExtras(); 
            if ( extras == null )
            {
            	return; 
            } 
            
            // A missing ANSWER_CALL extra reads as false. startWhatsAppSoftKeys then builds the
            // shorter end-call/speaker tile instead of the answer tile, and addTile and
            // setHolderContent pick colours and icons from this flag.
            bAnsweringCall = extras.getBoolean("ANSWER_CALL");
            startWhatsAppSoftKeys();
        }
    }; 
    	
    private BroadcastReceiver rShowInCallScreen = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Starts as an empty string, but getString returns null when the NOTIFY_TEXT key is
        	// absent. showInCallScreen checks for both null and empty text.
        	String notify_text = "";

        	Bundle extras = intent.getExtras(); 
            if ( extras != null )
            {
                notify_text = extras.getString("NOTIFY_TEXT");
            } 
        	showInCallScreen(notify_text);
        }
    }; 
    
    private BroadcastReceiver rNewIrCommand = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	// Infrared commands are only acted on while the call key from startWhatsAppSoftKeys is
        	// shown, because only then is there a key to press.
        	if ( mAnswerEndKey == null )
        		return;
        	
            Bundle extras = intent.getExtras(); 
            if ( extras == null )
            {
            	return; 
            }
            
            int ir_command = extras.getInt("IR_COMMAND");
        	int click_x = -1; 
            
            // Command 54 always triggers the key press. Command 55 triggers it only while
            // Telephony reports a VoIP or phone call in progress. Every other value leaves click_x
            // at -1.
            if ( ir_command == 54 || 
            		(ir_command == 55 && (mTelephony.isVoipInCall() || 
            				mTelephony.isCallInProgress()) ) ) {
        		 
        		 click_x = 0;
            }
        	
     	
        	// This broadcast goes out for every command that carries extras, including those that
        	// do not press the key.
        	ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent("BigEasy.CANCEL_LAUNCH_HOME_PAGE"));
            if ( click_x != -1 )
            {
            	// Removing the pending runnable before posting again acts as a debounce. Commands
            	// that arrive less than 250 ms apart produce a single press, timed from the last
            	// of them.
            	mHandler.removeCallbacks(runClickAnswerEndKey); 
            	mHandler.postDelayed(runClickAnswerEndKey, 250); 
            }
        }
    }; 
    
    
    /**
     * Asks the pointer-injection code to press the centre of the call key. For a key at screen
     * location (0,1200) that is 1080 wide and 400 high, it sends MOUSE_XPOS 540 and MOUSE_YPOS
     * 1400. removeWhatsAppKey removes this runnable before clearing mAnswerEndKey, so it never
     * runs against a null key.
     */
    private Runnable runClickAnswerEndKey = new Runnable() {

        public void run()
        {
    		int[] icon_location = new int[2]; 
            mAnswerEndKey.getLocationOnScreen(icon_location); 
            Intent intent = new Intent("BigEasy.INJECT_POINTER_EVENT");
        	int ic_x = icon_location[0] + mAnswerEndKey.getWidth()/2;
        	int ic_y = icon_location[1] + mAnswerEndKey.getHeight()/2;
            intent.putExtra("MOUSE_XPOS", ic_x); 
            intent.putExtra("MOUSE_YPOS", ic_y); 
            ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, intent);
        }
    };
    
    /**
     * Polls every 10 seconds while a call overlay is up. Once both the VoIP and the phone state
     * are idle, it removes the in-call screen and the call key; otherwise it schedules itself
     * again.
     */
    private Runnable runCheckCallInProgress = new Runnable() {

        public void run()
        {
        	if ( mTelephony.isVoipIdle() && mTelephony.isPhoneIdle() ) {
            	removeInCallView();
            	removeWhatsAppKey();
        	}
        	else {
            	mHandler.postDelayed(runCheckCallInProgress, 10000); 
        	}
        }
    };
    
    private BroadcastReceiver rHideInCallScreen = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	removeInCallView();
        }
    };
	
    private BroadcastReceiver rHideWhatsAppSoftKeys = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	removeWhatsAppKey();
        }
    };

    /**
     * Runs for every touch on the click-detection overlay. It redraws the overlay's own crosshair
     * bars at the touch point and broadcasts the raw coordinates.
     */
    private View.OnTouchListener mClickDetectionViewTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent ev) {

            final int y = (int) ev.getRawY();
			final int x = (int) ev.getRawX();
            // These local bars belong to mClickDetectionView and hide the fields of the same name,
            // which refer to the bars of mCrosshairsView.
            TextView horizontal_bar = (TextView) mClickDetectionView.findViewById(R.id.horizontal_bar); 
            TextView vertical_bar = (TextView) mClickDetectionView.findViewById(R.id.vertical_bar); 

            // The bar thickness comes from ClickToPhone.crosshairs_width, while the centring
            // offset still comes from this service's mOffset.
            RelativeLayout.LayoutParams hl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, ClickToPhone.crosshairs_width);
            // The horizontal bar's margin subtracts getStatusBarHeight(), which is non-zero only
            // when getDisplayType reports a status bar. The reported TOP stays the unadjusted raw
            // y.
            hl.setMargins(0, y - mOffset - getStatusBarHeight(), 0, 0);
            horizontal_bar.setLayoutParams(hl);
            horizontal_bar.setVisibility(View.VISIBLE);
            	
            RelativeLayout.LayoutParams vl = new RelativeLayout.LayoutParams(ClickToPhone.crosshairs_width, RelativeLayout.LayoutParams.FILL_PARENT);
            vl.setMargins(x - mOffset, min_top, 0, 0);
            vertical_bar.setLayoutParams(vl);
            vertical_bar.setVisibility(View.VISIBLE);
        
        	Intent intent;
        	if (bForWhatsApp) {
        		intent = new Intent(CLICK_DETECTED);
        	}
        	else {
        		intent = new Intent(TOUCH_DETECTED);
        	}
        	intent.putExtra("TOP", y); 
        	intent.putExtra("LEFT", x); 
			ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, intent);

			return false; 
        }    
    }; 
    
    
    /**
     * Tears down in a fixed order: overlays first, then the exit broadcasts, then the receivers,
     * and last the pending runnables. The runnables are removed last so that none of them fires
     * against a view that is already gone.
     */
    @Override
    public void onDestroy ()
    {
        super.onDestroy();
        removeScreenGuard();
        removeWhatsAppKey();
        removeInCallView();
        removeHideStatusBarView();
        removeHideNavigationBarView();
        stopDragMode();
        stopClickDetectionMode();
        hideBleToast();
        // The crosshair field is not set back to null here, unlike in the remove helpers.
        if ( mCrosshairsView != null )
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mCrosshairsView); 

        ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(EXIT_DRAG_MODE));
        ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(GESTURE_SUPPORT_STOPPED));
        // Must match the condition in onCreate exactly, since unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        if ( ClickToPhone.isSevenOrHigher() ) {
    		unregisterReceiver(rPerformGesture);        	
    		unregisterReceiver(rPokeGestureSupport);        	
    		unregisterReceiver(rPerformGlobalAction);        	
    		unregisterReceiver(rRemoveMouseView);        	
    		unregisterReceiver(rCreateCrosshairs);        	
    		unregisterReceiver(rSetMouseViewVisibility);        	
    		unregisterReceiver(rStartDragMode);        	
    		unregisterReceiver(rStopDragMode);        	
    		unregisterReceiver(rShowCrossHairs);        	
    		unregisterReceiver(rSetCrosshairsVisibility);        	
    		unregisterReceiver(rCancelCrosshairs);        	
    		unregisterReceiver(rSetMouseIconVisibility);        	
    		unregisterReceiver(rCancelSoftkeys);        	
    		unregisterReceiver(rPokeGestureSupportV2);        	
    		unregisterReceiver(rStartClickDetection);        	
    		unregisterReceiver(rStartTouchDetection);        	
    		unregisterReceiver(rStopClickDetection);        	
    		
    		unregisterReceiver(rStartWhatsAppSoftKeys);        	
    		unregisterReceiver(rHideWhatsAppSoftKeys);        	
    		unregisterReceiver(rShowInCallScreen);        	
    		unregisterReceiver(rHideInCallScreen);        	
    		unregisterReceiver(rNewIrCommand);        	
    		unregisterReceiver(rShowBleView);
    		unregisterReceiver(rHideBleView);
    		unregisterReceiver(rUpdateStatusBarVisibility);
    		unregisterReceiver(rShowStatusBars);
        }

    	// Both runnables can still be queued, for example from an open call screen. Removing them
    	// stops them from running after the service is destroyed.
    	mHandler.removeCallbacks(runCheckCallInProgress);
    	mHandler.removeCallbacks(runClickAnswerEndKey);
    }

	private LayoutInflater mInflater;

	/**
	 * Like the other remove helpers, this one does nothing when the view is null, so it is safe to
	 * call more than once and from onDestroy.
	 */
	private void hideBleToast() {
        if ( mBleView != null ) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mBleView); 
            mBleView = null; 
        }
	}

	private void removeHideStatusBarView() {
        if ( mHideStatusBarView != null ) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mHideStatusBarView); 
            mHideStatusBarView = null; 
        }
	}

	private void removeHideNavigationBarView() {
        if ( mHideNavigationBarView != null ) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mHideNavigationBarView); 
            mHideNavigationBarView = null; 
        }
	}

    /**
     * Recolor a bitmap resource as a single solid color in the highlight color.
     * Note that images colored this way may lose shading.
     * 
     * @param res_id
     * @return a new bitmap, recolored as a single solid color
     */
    private Bitmap setMouseGridColor(int res_id) {
        // Creates placeholder bitmap. Used for color filtering.
    	Bitmap old_bitmap = BitmapFactory.decodeResource(getResources(), res_id); 
    	// The new bitmap has the same size as the resource. Drawing the source's alpha mask with a
    	// solid paint keeps the shape and transparency but replaces every pixel's colour with the
    	// chosen one. highlight_color is the private field, which defaults to green, and not
    	// ClickToPhone.highlight_color.
    	Bitmap bitmap = Bitmap.createBitmap(old_bitmap.getWidth(), old_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        if ( highlight_color.equals("green") )
            paint.setColor(Color.GREEN);
        else if ( highlight_color.equals("yellow") )
            paint.setColor(Color.YELLOW);
        else if ( highlight_color.equals("pink") )
            paint.setColor(Color.MAGENTA);
        else
            paint.setColor(Color.BLUE);

        // Draws the alpha mask with the paint color
        canvas.drawBitmap(old_bitmap.extractAlpha(), 0, 0, paint);
        return bitmap;
    }

	/**
	 * The service reads no accessibility events. It only uses its overlay window type and its
	 * gesture and global-action abilities.
	 */
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {

	}


	@Override
	public void onInterrupt() {
		
	}

	/**
	 * Runs once the system has bound the service, which is the point where dispatchGesture and
	 * accessibility overlays become available.
	 */
	@Override
    protected void onServiceConnected()
    {
        super.onServiceConnected();
        // Broadcast unasked, so that anything waiting for a poke reply also learns when the
        // service connects.
        ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(PEEK_GESTURE_SUPPORT));
        createHideStatusBar();
        createHideNavigationBar();
        
        // MainService is started only after the service connects, never from onCreate.
        MainService.startService(this);
    }
    
    /**
     * Performs a press that begins 10 ms after dispatch and holds still at one point for 200 ms.
     * It shows toasts with the dispatch result and the coordinates, and a third toast when the
     * gesture completes.
     */
    private void pressLocation(
		    Point position)
    { 
        // Make a click at the press point
	    GestureDescription.Builder clickBuilder = new GestureDescription.Builder();
	    Path clickPath = new Path();
	    clickPath.moveTo(position.x, position.y);
	    clickPath.lineTo(position.x, position.y);
	    clickBuilder.addStroke(new GestureDescription.StrokeDescription(clickPath, 10, 200));
	    boolean dispatchResult = dispatchGesture(clickBuilder.build(), new GestureResultCallback() {
	        @Override
	        public void onCompleted(GestureDescription gestureDescription) {
	            super.onCompleted(gestureDescription);
	            Toast.makeText(getApplicationContext(), "onCompletedGesture", Toast.LENGTH_SHORT).show(); 
	        }

	        @Override
	        public void onCancelled(GestureDescription gestureDescription) {
	            super.onCancelled(gestureDescription);
	        }
	    }, null );

        Toast.makeText(getApplicationContext(), "Was it dispatched? " + dispatchResult + " at " + position.x + "," + position.y, Toast.LENGTH_SHORT).show(); 
    }

    /**
     * Performs a straight swipe that starts 10 ms after dispatch and takes 1000 ms. It shows a
     * toast when the gesture completes.
     */
    private void swipeLocation(
		    Point from_position,
		    Point to_position) {
        // Make a swipe between the two points
	    GestureDescription.Builder clickBuilder = new GestureDescription.Builder();
	    Path clickPath = new Path();
	    clickPath.moveTo(from_position.x, from_position.y);
	    clickPath.lineTo(to_position.x, to_position.y);
	    clickBuilder.addStroke(new GestureDescription.StrokeDescription(clickPath, 10, 1000));
	    dispatchGesture(clickBuilder.build(), new GestureResultCallback() {
	        @Override
	        public void onCompleted(GestureDescription gestureDescription) {
	            super.onCompleted(gestureDescription);
	            Toast.makeText(getApplicationContext(), "onCompletedGesture", Toast.LENGTH_SHORT).show(); 
	        }

	        @Override
	        public void onCancelled(GestureDescription gestureDescription) {
	            super.onCancelled(gestureDescription);
	        }
	    }, null );
    }

    /**
     * Opens a full-screen, touchable overlay whose touches move the crosshairs, then shows the
     * crosshairs on top of it. It returns early while drag mode is already active.
     */
    private void startDragMode() {
    		if ( mDragView != null )
    		{
    			return; 
    		}

			LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
			mDragView = inflater.inflate(R.layout.full_screen, null);
            ImageView mouse_pointer = (ImageView) mDragView.findViewById(R.id.mouse_pointer); 
            mouse_pointer.setImageResource(R.drawable.delete_white);
            mouse_pointer.setVisibility(View.VISIBLE); 
    		// Tapping the delete icon broadcasts EXIT_DRAG_MODE and resets the stored position to
    		// the display centre. It does not remove mDragView itself.
    		mouse_pointer.setOnClickListener(new View.OnClickListener() {
    	        @Override
    			public void onClick(View v)
    	        {
    	        	ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(EXIT_DRAG_MODE));
    	    	    Display display = getMyDisplay();
    	        	int max_x = display.getWidth();
    	        	int max_y = display.getHeight();
    	        	mLastLeft = max_x / 2; 
    	        	mLastTop = max_y / 2; 
    			}
    		});

            TextView full_screen_message = (TextView) mDragView.findViewById(R.id.full_screen_message); 
            full_screen_message.setVisibility(View.INVISIBLE); 
            TextView horizontal_bar = (TextView) mDragView.findViewById(R.id.horizontal_bar); 
            horizontal_bar.setVisibility(View.INVISIBLE); 
            TextView vertical_bar = (TextView) mDragView.findViewById(R.id.vertical_bar); 
            vertical_bar.setVisibility(View.INVISIBLE); 

            WindowManager.LayoutParams params = null; 
            // screen_height is the real height including the system bars. Together with
            // Gravity.TOP and FLAG_LAYOUT_NO_LIMITS, this lets the overlay reach under the bars,
            // so raw touch coordinates match window coordinates.
            if ( bUseFullScreen )
            {
            	params = new WindowManager.LayoutParams ( WindowManager.LayoutParams.MATCH_PARENT, screen_height, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
    		            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
    		            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            	params.gravity = Gravity.TOP;
            }
            else
            	params = new WindowManager.LayoutParams ( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
		            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
		            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            
            // addView throws when the overlay cannot be added. The field is cleared, so a later
            // START_DRAG_MODE retries from scratch.
            try {
        		wm.addView(mDragView, params);
			}
			catch(Exception e) {
	            ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(ACCESSIBILITY_OVERLAY_NOT_GRANTED));
			    mDragView = null;
			    return; 
			}
			
            // The touch listener is set only after the window has been added, so a failed addView
            // leaves no listener on a detached view.
            mDragView.setOnTouchListener(mDragViewTouchListener);
            
        	// The crosshair window is added after the drag window, so it sits on top. Because it
        	// is FLAG_NOT_TOUCHABLE, touches pass through it to the drag overlay underneath.
        	showCrosshairs();
    }

    private void stopDragMode() {
        if ( mDragView != null )
        {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mDragView); 
            mDragView = null; 
        }
    
    }

    /**
     * Builds the crosshair overlay with both bars hidden. It returns early if the overlay already
     * exists, so colour, opacity and the quadrant setting are only applied when the view is first
     * built.
     */
    private void createCrosshairs() {
    	if ( mCrosshairsView  != null ) {
    		return;
    	}
    	
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		mCrosshairsView = inflater.inflate(R.layout.full_screen, null);
        mouse_icon = (ImageView) mCrosshairsView.findViewById(R.id.mouse_pointer); 
        mouse_icon.setVisibility(View.INVISIBLE); 

        TextView full_screen_message = (TextView) mCrosshairsView.findViewById(R.id.full_screen_message); 
        full_screen_message.setVisibility(View.INVISIBLE); 
 

        horizontal_bar = (TextView) mCrosshairsView.findViewById(R.id.horizontal_bar); 
        vertical_bar = (TextView) mCrosshairsView.findViewById(R.id.vertical_bar);
        horizontal_bar.setVisibility(View.INVISIBLE);
        vertical_bar.setVisibility(View.INVISIBLE);
        
        // The colour sum replaces the alpha byte of an opaque colour. For CYAN 0xFF00FFFF, adding
        // 0x01000000 wraps the alpha to 0x0000FFFF, and adding the default opacity 0x80000000
        // gives 0x8000FFFF. A colour whose alpha is not 0xFF ends up with a different alpha.
        int crosshairs_color = 0x01000000; 
        crosshairs_color += crosshairs_color_int;
        crosshairs_color += mCrosshairOpacity; 

        horizontal_bar.setBackgroundColor(crosshairs_color); 
        vertical_bar.setBackgroundColor(crosshairs_color); 

    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = getMyDisplay();
    	// These first margins put the bars at the right and bottom edges of the display while they
    	// are still hidden. showCrosshairs moves them before it makes them visible.
    	int crosshairs_x = display.getWidth();
    	int crosshairs_y = display.getHeight();
    	
    	RelativeLayout.LayoutParams vl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, crosshairs_width);
    	vl.setMargins(0, crosshairs_y - mOffset, 0, 0);
    	horizontal_bar.setLayoutParams(vl);
    	
    	RelativeLayout.LayoutParams hl = new RelativeLayout.LayoutParams(crosshairs_width, RelativeLayout.LayoutParams.FILL_PARENT);
    	hl.setMargins(crosshairs_x - mOffset, min_top, 0, 0);
    	vertical_bar.setLayoutParams(hl);
    	
        RelativeLayout.LayoutParams icon_view_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int margin = 0;

        icon_view_params.setMargins(0, margin, 0, margin);
        mouse_icon.setLayoutParams(icon_view_params); 

        WindowManager.LayoutParams params = null; 
        if ( bUseFullScreen )
        {
        	// FLAG_NOT_TOUCHABLE lets all touches pass through the crosshairs to the windows
        	// below, including the drag overlay.
        	params = new WindowManager.LayoutParams ( WindowManager.LayoutParams.MATCH_PARENT, screen_height, 
        			WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
    		            WindowManager. LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
    		            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        	params.gravity = Gravity.TOP;
        }
        else
        	params = new WindowManager.LayoutParams ( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 
        			WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
		            WindowManager. LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
		            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);

        try {
    		wm.addView(mCrosshairsView, params);
		}
		catch(Exception e) {
            ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(ACCESSIBILITY_OVERLAY_NOT_GRANTED));
		    mCrosshairsView = null;
		    return; 
		}
    }

    /**
     * Creates the crosshairs if needed and then moves them to the last stored position. When
     * creation failed and the field is still null, it does nothing.
     */
    private void showCrosshairs() {
		createCrosshairs();

    	if ( mCrosshairsView  != null ) {
    		
    		// Only mLastLeft is tested for the -1 sentinel. Both coordinates are always set
    		// together, so mLastTop is valid whenever mLastLeft is.
    		if ( mLastLeft == -1 ) {
    		    Display display = getMyDisplay();
    	    	int crosshairs_x = display.getWidth();
    	    	int crosshairs_y = display.getHeight();
    	        mLastLeft = crosshairs_x / 2; 
    	        mLastTop = crosshairs_y / 2; 
    		}
    		
    		RelativeLayout.LayoutParams vl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, crosshairs_width);
        	vl.setMargins(0, mLastTop - mOffset, 0, 0);
        	horizontal_bar.setLayoutParams(vl);
    		
        	RelativeLayout.LayoutParams hl = new RelativeLayout.LayoutParams(crosshairs_width, RelativeLayout.LayoutParams.FILL_PARENT);
        	hl.setMargins(mLastLeft - mOffset, min_top, 0, 0);
        	vertical_bar.setLayoutParams(hl);

        	horizontal_bar.setVisibility(View.VISIBLE); 
        	vertical_bar.setVisibility(View.VISIBLE); 
    	}
    }
    
    /**
     * Shows the BLE icon at the bottom centre of the screen in a small window that is not
     * touchable. Calls made while it is already shown are ignored.
     */
    private void createBleToast() {
        if ( mBleView != null )
        {
            return;
        }
    	
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);     
        mBleView = inflater.inflate(R.layout.mouse_panel, null);
        mMouseImageView = (ImageView ) mBleView.findViewById(R.id.mouse_image);    
        
        int res_id = R.drawable.ble_icon_256_bottom; 
        // createTransparentIcon gives this one resource a half-transparent highlight colour, not
        // the crosshair colour.
        Bitmap bitmap = createTransparentIcon(res_id);
        mMouseImageView.setImageBitmap(bitmap);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams ( WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 
	            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
	            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
	    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    try {
			wm.addView(mBleView, params);
		}
		catch(Exception e) {
            ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(ACCESSIBILITY_OVERLAY_NOT_GRANTED));
	        mBleView = null;
		    return; 
		}
    }

	/**
	 * Covers the status bar with an opaque black strip of the same height. It does nothing unless
	 * ClickToPhone.mHideSettings is set, or when the strip is already shown.
	 */
	private void createHideStatusBar() {
    	if ( !ClickToPhone.mHideSettings ) {
    		return;
    	}
   	
		if ( mHideStatusBarView != null )
		{
		    return;
		}
        
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mHideStatusBarView = inflater.inflate(R.layout.title_bar_empty, null);
		mHideStatusBarView.setBackgroundColor(Color.BLACK); 
		// The 10-pixel height is kept before API 17, or when the platform dimension
		// "status_bar_height" is not found.
		int height = 10;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                height = getResources().getDimensionPixelSize(resourceId);
            }
    	}
    
		WindowManager.LayoutParams params = new WindowManager.LayoutParams ( WindowManager.LayoutParams.MATCH_PARENT, height, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
			            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		    
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		    
		try {
			wm.addView(mHideStatusBarView, params);
		}
		catch(Exception e) {
	        ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(ACCESSIBILITY_OVERLAY_NOT_GRANTED));
			mHideStatusBarView = null;
		    return; 
		}
	}

	/**
	 * Covers the navigation bar with a black strip at the bottom, under the same conditions as the
	 * status-bar strip.
	 */
	private void createHideNavigationBar() {
    	if ( !ClickToPhone.mHideSettings ) {
    		return;
    	}
   	
    	// No strip is added when ClickToPhone.isGXV3370() is true.
    	if ( ClickToPhone.isGXV3370() ) {
    		return;
    	}
    	
		if ( mHideNavigationBarView != null )
		{
		    return;
		}
        
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mHideNavigationBarView = inflater.inflate(R.layout.banner, null);
		mHideNavigationBarView.setBackgroundColor(Color.BLACK); 
		int height = 10;
        
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                height = getResources().getDimensionPixelSize(resourceId);
            }
    	}
    
		WindowManager.LayoutParams params = new WindowManager.LayoutParams ( WindowManager.LayoutParams.MATCH_PARENT, height, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
			            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		    
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		    
		try {
			wm.addView(mHideNavigationBarView, params);
		}
		catch(Exception e) {
	        ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(ACCESSIBILITY_OVERLAY_NOT_GRANTED));
			mHideNavigationBarView = null;
		    return; 
		}
	}

	/**
     * Gets the paint object (shared method)
     *
     * @return Paint data with shared attributes
	 * @param bOutline 
     */
    private Paint getPaint(boolean bOutline) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // This uses the same alpha-replacing sum as createCrosshairs, so the rectangle is drawn in
        // the crosshair colour at mCrosshairOpacity.
        paint.setColor(crosshairs_color_int + 0x01000000 + mCrosshairOpacity);
        if ( !bOutline )
	        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        else {
	        // The stroke width is scaled by density here, while the bars in createCrosshairs use
	        // crosshairs_width as raw pixels. For example, width 16 at density 2.0 gives a
	        // 32-pixel outline.
	        paint.setStrokeWidth(crosshairs_width*screen_density);
	        paint.setStyle(Paint.Style.STROKE);
        }
        return paint;
    }

    /**
     * Returns a right x bottom bitmap that is either filled, or outlined when mOutlineQuadrant is
     * set. It returns null for a non-positive size, because Bitmap.createBitmap rejects zero or
     * negative dimensions.
     */
    private Bitmap createFocusRect(int right, int bottom)
    {
    	if ( right <= 0 || bottom <= 0 )
    		return null; 
        Bitmap bitmap = Bitmap.createBitmap(right, bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF rect = new RectF(0, 0, right, bottom);
        
        if ( mOutlineQuadrant )
        	canvas.drawRect(rect, getPaint(true));
        else        
        	canvas.drawRect(rect, getPaint(false));
        return bitmap; 	
    }
    
    /**
     * Returns a copy of bmp made smaller by the insets, cutting away the right and bottom edges.
     * Negative insets count as 0. An inset larger than the bitmap returns bmp itself, not a copy.
     */
    private Bitmap clipBitmap(	Bitmap bmp, int horizontal_inset, int vertical_inset) {

    	if (horizontal_inset < 0) 
    		horizontal_inset = 0;
    	if (vertical_inset < 0) 
    		vertical_inset = 0;

    	if ( horizontal_inset > bmp.getWidth() )
    		return bmp;
    	
    	if (vertical_inset > bmp.getHeight() )
    		return bmp;

    	// For a 100x80 bitmap with insets 10 and 20, a 90x60 bitmap is created and the source is
    	// drawn at (0,0), so its last 10 columns and last 20 rows fall outside and are lost.
    	Bitmap new_bitmap = Bitmap.createBitmap(bmp.getWidth()-horizontal_inset, bmp.getHeight()-vertical_inset, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(new_bitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bmp, 0F, 0F, paint); 
        return new_bitmap; 
    }
	
    
    /**
     * Removes the click-detection overlay. After this, a later START_CLICK_DETECTION or
     * START_TOUCH_DETECTION can create it again.
     */
    private void stopClickDetectionMode() {
        if ( mClickDetectionView != null )
        {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mClickDetectionView); 
            mClickDetectionView = null; 
        }
    }

	private View mInCallView;


    /**
     * Replaces any call screen already shown with a new full-screen black panel. The panel has a
     * short caption tile and a half-height tile with the contact's photo and name. It also starts
     * the idle poll that removes the panel when the call ends.
     */
    private void showInCallScreen(String notify_text) {

    	// Close existing call screen..
    	if ( mInCallView != null ) {
    		removeInCallView();
    	}
    	
    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);     
        mInCallView = inflater.inflate(R.layout.homepage2, null);
        LinearLayout llOption = (LinearLayout)mInCallView. findViewById(R.id.container);
        llOption.setBackgroundColor(Color.BLACK); 

        llOption.removeAllViews(); 
        
    	int screenHeight = getResources().getDisplayMetrics().heightPixels;
    	int screenWidth = getResources().getDisplayMetrics().widthPixels;
    	// This is 68 dp turned into pixels. At density 3.0 the caption tile is 204 pixels tall.
    	int min_tile_height = (int)(68 * getResources().getDisplayMetrics().density);  	
    	int icon_size; 
    	
    	LinearLayout.LayoutParams lp; 
    	ViewHolder holder;

    	lp = new LinearLayout.LayoutParams(screenWidth, min_tile_height);
    	View convertView = mInflater.inflate(R.layout.normal_tile, null); 
    	convertView.setLayoutParams(lp); 
    	    
    	holder = new ViewHolder();
    	holder.text = (TextView) convertView.findViewById(R.id.text); 
    	holder.icon = (ImageView) convertView.findViewById(R.id.icon); 
    	holder.icon.setVisibility(View.GONE);
    	holder.text.setTextSize(28);
    	holder.text.setTextColor(ClickToPhone.text_scanning_color_int);
    	// U+1F4F9 is the video camera symbol
    	bVideoCall = notify_text != null && notify_text.length() > 0 && notify_text.codePointAt(0) == 128249;
    	if ( bVideoCall )
    	    holder.text.setText(getResources().getString(R.string.whats_app_video_call));
    	else
    	    holder.text.setText(getResources().getString(R.string.whats_app_call));
    	llOption.addView(convertView);
    	    
    	// On a 2000-pixel-tall screen, the contact tile is 1000 pixels tall and its icon is 666
    	// pixels square.
    	int new_tile_height = screenHeight/2; 
    	icon_size = new_tile_height*2/3;
    	lp = new LinearLayout.LayoutParams(screenWidth, new_tile_height);
    	    
    	convertView = mInflater.inflate(R.layout.normal_tile, null); 
    	convertView.setLayoutParams(lp); 
    	holder = new ViewHolder();
    	holder.text = (TextView) convertView.findViewById(R.id.text); 
    	holder.icon = (ImageView) convertView.findViewById(R.id.icon); 
    	LinearLayout.LayoutParams icon_params = new LinearLayout.LayoutParams(icon_size, icon_size);
    	holder.icon.setLayoutParams(icon_params);
    	holder.text.setTextSize(48);
    	holder.text.setTextColor(ClickToPhone.text_normal_color_int);
    	Bitmap bitmap = ClickToPhone.contact_bitmap;
    	// When ClickToPhone has no contact photo, a blank user image cropped and coloured by
    	// ClickToPhone.getRoundedCroppedImage is used instead.
    	if ( bitmap == null ) {
     	    bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.user_blank_5);
     	    int icon_color = ClickToPhone.getColorValue("skyblue"); 
     	    bitmap = ClickToPhone.getRoundedCroppedImage(bitmap, icon_color); 
    	}
    	    
    	holder.icon.setImageBitmap(bitmap);
    	holder.text.setText(ClickToPhone.contact_name);

    	// Tapping the contact tile only closes this screen. The call itself and any call key stay
    	// as they are.
    	convertView.setBackgroundDrawable(InCallStateList(MyAccessibilityService.this, true));
    	convertView.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View view) {
    	    	removeInCallView();
    	    }
    	});

    	llOption.addView(convertView);

    	WindowManager.LayoutParams params = new WindowManager.LayoutParams ( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 
	            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
	            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    try {
			wm.addView(mInCallView, params);
			// The poll is started only after addView succeeds. Removing it first means a second
			// call screen does not leave two polls running.
			mHandler.removeCallbacks(runCheckCallInProgress);
			mHandler.postDelayed(runCheckCallInProgress, 10000);
		}
		catch(Exception e) {
	        ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(ACCESSIBILITY_OVERLAY_NOT_GRANTED));
		    mInCallView = null;
		    return; 
		}
    }

    /**
     * StateListDrawable picks the first state that matches, so the pressed and selected highlights
     * are added first and the empty-state default last. A default added earlier would match every
     * state and hide the highlight. Any highlight value other than yellow, pink or blue falls back
     * to green.
     */
    @SuppressWarnings("deprecation")
    static StateListDrawable InCallStateList(
		    Context Ctx,
		    boolean set_tile) {
        StateListDrawable states = new StateListDrawable();
        if ( ClickToPhone.highlight_color.equals("yellow") ) {
            states.addState(new int[] {android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_yellow));
            states.addState(new int[] {android.R.attr.state_selected}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_yellow));
        }
        else if ( ClickToPhone.highlight_color.equals("pink") ) {
            states.addState(new int[] {android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_pink));
            states.addState(new int[] {android.R.attr.state_selected}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_pink));
        }
        else if ( ClickToPhone.highlight_color.equals("blue") ) {
            states.addState(new int[] {android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_blue));
            states.addState(new int[] {android.R.attr.state_selected}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_blue));
        }
        else {
            states.addState(new int[] {android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_green));
            states.addState(new int[] {android.R.attr.state_selected}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_green));
        }
    	
        if (set_tile) {
	        // tile_color is set to "keyboard" in onCreate, so with that value the default shape
	        // comes from ClickToPhone.mKeyBackground. Any unknown value uses the transparent
	        // shape.
	        if ( tile_color.equals("semi") || tile_color.equals("transparent") ) {
	        	int shape_id = ClickToPhone.getShapeId(tile_color); 
	            states.addState(new int[] {}, ClickToPhone.getMyDrawable(Ctx, shape_id)); 
	        }
	        else if ( tile_color.equals("keyboard") ) {
	        	int shape_id = ClickToPhone.getShapeId(ClickToPhone.mKeyBackground);        	
	            states.addState(new int[] {}, ClickToPhone.getMyDrawable(Ctx, shape_id)); 
	        }
	        else {
	        	int shape_id = ClickToPhone.getShapeId("transparent");        	
	            states.addState(new int[] {}, ClickToPhone.getMyDrawable(Ctx, shape_id)); 
	        }
        }
        
        return states;
    }

    /**
     * Stops the idle poll together with the view. The poll is still needed, and stays scheduled,
     * while the call key is shown.
     */
    private void removeInCallView() {
        if ( mInCallView != null )
        {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mInCallView); 
            mInCallView = null; 
            mHandler.removeCallbacks(runCheckCallInProgress);
        }
    }

	/**
	 * mWhatsAppKey is the overlay row, and mAnswerEndKey is its first tile. rNewIrCommand and
	 * runClickAnswerEndKey press that tile, so both fields are cleared together.
	 */
	private LinearLayout mWhatsAppKey = null; 
	private View mAnswerEndKey = null;
	
    /**
     * The pending key press is removed together with the key, so runClickAnswerEndKey never runs
     * after mAnswerEndKey has been cleared.
     */
    private void removeWhatsAppKey() {
        if ( mWhatsAppKey != null )
        {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mWhatsAppKey); 
            mWhatsAppKey = null; 
            mAnswerEndKey = null;
            mHandler.removeCallbacks(runCheckCallInProgress);
            mHandler.removeCallbacks(runClickAnswerEndKey);
        }
    }
	
    private void removeScreenGuard() {
        if ( mScreenGuardView != null )
        {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mScreenGuardView); 
            mScreenGuardView = null; 
        }
    }

    /**
     * Adds a full-screen overlay whose delete icon removes it again. It returns early while the
     * overlay is shown.
     */
    private void createScreenGuard() {
    	if ( mScreenGuardView  != null ) {
    		return;
    	}
    	
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		mScreenGuardView = inflater.inflate(R.layout.full_screen, null);
        ImageView mouse_pointer = (ImageView) mScreenGuardView.findViewById(R.id.mouse_pointer); 
        mouse_pointer.setImageResource(R.drawable.delete48_grey_small);
        mouse_pointer.setVisibility(View.VISIBLE); 
        mouse_pointer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	removeScreenGuard();
            }
        });
        
        WindowManager.LayoutParams params = new WindowManager.LayoutParams ( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 
	            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
	            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
	            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    try {
			wm.addView(mScreenGuardView, params);
		}
		catch(Exception e) {
            ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(ACCESSIBILITY_OVERLAY_NOT_GRANTED));
		    mScreenGuardView = null;
		    return; 
		}
    }

    /**
     * Shows one large call key at the bottom of the screen, either to answer the call or to end
     * it, depending on bAnsweringCall. Any key already shown and both black bars are removed
     * first, so the bars do not cover the key or the call screen.
     */
    private void startWhatsAppSoftKeys() {
    	
        removeHideStatusBarView();
        removeHideNavigationBarView();
    	removeWhatsAppKey();
    	
    	int screenHeight = getResources().getDisplayMetrics().heightPixels;
    	int screenWidth = getResources().getDisplayMetrics().widthPixels;
    	int min_tile_height = (int)(68 * getResources().getDisplayMetrics().density);  	
    	// On a 1080x2000 screen at density 3.0, the answer tile is 1000 - 204 = 796 pixels tall.
    	// When bAnsweringCall is false, the tile is screenHeight/4, which is 500.
    	int new_tile_height = screenHeight/2 - min_tile_height;  	
    	if ( !bAnsweringCall ) 
    		new_tile_height = screenHeight/4; 

    	// Icon is two thirds of the longer side, at most four fifths of the shorter one
    	int icon_size; 
    	int max_icon_size; 
    	if ( new_tile_height > screenWidth ) {
    		icon_size = new_tile_height*2/3; 
    		max_icon_size = screenWidth*4/5;
    	}
    	else {
    		icon_size = screenWidth*2/3; 
    		max_icon_size = new_tile_height*4/5;
    	}
    	// In the 796-pixel case the width is the longer side, so icon_size is 720 and the cap is
    	// 796*4/5 = 636, and the icon becomes 636. In the 500-pixel case the cap is 400.
    	if ( icon_size <= max_icon_size )
    		max_icon_size = icon_size;
    	int text_size = 0; 
    	
    	mWhatsAppKey = new LinearLayout(this);
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, new_tile_height);
    	mWhatsAppKey.setLayoutParams(lp); 
        // Only position 0 is added, which is the answer or end key. The speaker-toggle branches in
        // addTile and on_click_listener only run for other positions.
        addTile(mWhatsAppKey, 0, text_size, screenWidth, new_tile_height, max_icon_size);

    	// Unlike the other overlays here, this window leaves out FLAG_NOT_FOCUSABLE, so it can
    	// take input focus while it is shown.
    	WindowManager.LayoutParams params = new WindowManager.LayoutParams ( WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 
	            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
	            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, 
	            PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.BOTTOM;
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

	    try {
			wm.addView(mWhatsAppKey, params);
			mHandler.removeCallbacks(runCheckCallInProgress);
			mHandler.postDelayed(runCheckCallInProgress, 10000);
		}
		catch(Exception e) {
            ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(ACCESSIBILITY_OVERLAY_NOT_GRANTED));
		    mWhatsAppKey = null;
		    mAnswerEndKey = null; 
		    return; 
		}
    }

	/**
	 * Opens a translucent full-screen overlay that reports every touch. The flag is stored before
	 * the view is created, so the touch listener always reads the mode that was requested. Calls
	 * made while the overlay exists are ignored, and the flag is not changed.
	 */
	private void startClickDetection(boolean for_whats_app) {
        if ( mClickDetectionView != null )
        {
            return;
        }
        
        bForWhatsApp = for_whats_app;
        
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		mClickDetectionView = inflater.inflate(R.layout.full_screen, null);
        ImageView mouse_pointer = (ImageView) mClickDetectionView.findViewById(R.id.mouse_pointer); 
        mouse_pointer.setImageResource(R.drawable.delete48_grey_small);
        mouse_pointer.setVisibility(View.VISIBLE); 
        mouse_pointer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            	stopClickDetectionMode();
            }
        });
        // From Android 8 on, the close icon gets explicit wrap-content params with a top margin of
        // min_top, replacing whatever placement the layout gives it.
        if( ClickToPhone.isEightOrHigher() ){
        	RelativeLayout.LayoutParams default_center_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams. WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        	default_center_params.setMargins(0, min_top, 0, 0);
        	mouse_pointer.setLayoutParams(default_center_params); 
        }
        TextView full_screen_message = (TextView) mClickDetectionView.findViewById(R.id.full_screen_message); 
        full_screen_message.setVisibility(View.INVISIBLE); 
        TextView horizontal_bar = (TextView) mClickDetectionView.findViewById(R.id.horizontal_bar); 
        TextView vertical_bar = (TextView) mClickDetectionView.findViewById(R.id.vertical_bar); 
        horizontal_bar.setVisibility(View.INVISIBLE); 
        vertical_bar.setVisibility(View.INVISIBLE); 

        WindowManager.LayoutParams params = new WindowManager.LayoutParams ( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 
	            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
	            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
		// The alpha of 0x40 with full blue tints the screen a faint blue while detection is
		// active.
		mClickDetectionView.setBackgroundColor(0x400000FF); 

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    try {
			wm.addView(mClickDetectionView, params);
		}
		catch(Exception e) {
            ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(ACCESSIBILITY_OVERLAY_NOT_GRANTED));
		    mClickDetectionView = null;
		    return; 
		}
        
        // The touch listener is set only after a successful addView, as in startDragMode.
        mClickDetectionView.setOnTouchListener(mClickDetectionViewTouchListener);
    }

    /**
     * Returns the default display each time it is called. The width and height it reports leave
     * out the system-bar areas that getRealSize includes.
     */
    private Display getMyDisplay()
    {
    	WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    return display; 
    }
    
    
    /**
     * A holder for shared integer codes. The values are not unique across its groups: 0 is both
     * MOUSE_BUTTONS_NONE and MOUSE_HOMEPAGE, and 8 is both MOUSE_HOME_CLICK and
     * MOUSE_TOGGLE_FUNCTION.
     */
    public static final class mouse_move {

        public final static int MOUSE_LEFT_CLICK = 1; 
    	
        public final static int MOUSE_RIGHT_CLICK = 2; 

        public final static int MOUSE_BUTTONS_NONE = 0; 

		private static final int MOUSE_HOMEPAGE = 0;
		private static final int MOUSE_MENU = 1;
        public static final int MOUSE_HOME_CLICK = 8; 
    
    	public final static int SCAN_CODE_KEY_ONE  = 30;
    	public final static int SCAN_CODE_BACKSPACE = 42; 
    	public final static int SCAN_CODE_ENTER = 40; 
    	public final static int SCAN_CODE_ESC = 41; 
    	public final static int SCAN_CODE_HOME = 95; 
    	public final static int SCAN_CODE_RIGHT = 79; 
    	public final static int SCAN_CODE_LEFT = 80; 
    	public final static int SCAN_CODE_UP = 82; 
    	public final static int SCAN_CODE_DOWN = 81; 
    	public final static int SCAN_CODE_UP_RIGHT = 83; 
    	public final static int SCAN_CODE_DOWN_RIGHT = 84; 
    	public final static int SCAN_CODE_UP_LEFT = 86; 
    	public final static int SCAN_CODE_DOWN_LEFT = 85; 
    	
    	private final static int MOUSE_UP = 2; 
    	private final static int MOUSE_RIGHT = 3; 
    	private final static int MOUSE_DOWN = 4;
    	private final static int MOUSE_LEFT = 5; 
    	private final static int MOUSE_CLICK = 6; 
    	private final static int MOUSE_BACK = 7; 
    	private static final int MOUSE_TOGGLE_FUNCTION = 8;
        private final static int MOUSE_EXIT = 9; 

    	private final static int MOUSE_TOGGLE_KEYBOARD = 10;
    	private final static int MOUSE_SWIPES = 11; 
    	private final static int MOUSE_SWIPE_UP = 12; 
    	private final static int MOUSE_SWIPE_RIGHT = 13; 
    	private final static int MOUSE_SWIPE_DOWN = 14; 
    	private final static int MOUSE_SWIPE_LEFT = 15;
    	private final static int MOUSE_DOUBLETAP = 16; 
    	private final static int MOUSE_BACK2 = 21; 
    	private final static int MOUSE_EXIT_TO_KEYBOARD = 22;
    	private static final int MOUSE_CLICK_LOCK = 17; 
    	private static final int MOUSE_POINTER = 18; 
    	private static final int MOUSE_EXIT_POINTER = 19;
    	private static final int MOUSE_EXIT_SWIPES = 20;
    	private static final int MOUSE_LONG_TAP = 23;
    	private static final int MOUSE_DOUBLETAP2 = 24;
    	/**
    	 * Lists each of the 25 private action codes exactly once, and together they cover 0 to 24.
    	 * The order of the array is therefore separate from the numeric values.
    	 */
    	public static final Integer actions[] = {MOUSE_TOGGLE_FUNCTION, MOUSE_HOMEPAGE, MOUSE_MENU, MOUSE_POINTER, MOUSE_UP, MOUSE_RIGHT, MOUSE_DOWN, 
    		MOUSE_LEFT, MOUSE_CLICK, MOUSE_DOUBLETAP, MOUSE_BACK2, MOUSE_EXIT_POINTER, MOUSE_SWIPES, MOUSE_BACK, MOUSE_TOGGLE_KEYBOARD, MOUSE_EXIT_TO_KEYBOARD, 
    		MOUSE_EXIT, MOUSE_SWIPE_UP, MOUSE_SWIPE_RIGHT, MOUSE_SWIPE_DOWN, MOUSE_SWIPE_LEFT, MOUSE_DOUBLETAP2, MOUSE_LONG_TAP, MOUSE_EXIT_SWIPES, MOUSE_CLICK_LOCK}; 
    }

    /**
     * Inflates one tile of the given size into llRow, with a coloured icon and its caption hidden.
     * The click listener sends the tile's position to on_click_listener through the view tag.
     */
    @SuppressWarnings("deprecation")
    private void addTile(
    	LinearLayout llRow,
    	int position,
    	int text_size,
    	int width,
    	int height, 
    	int icon_size)
    {
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);

    	View convertView = mInflater.inflate(R.layout.normal_tile, null); 
    	convertView.setLayoutParams(lp); 
    	convertView.setClickable(true);
        
        ViewHolder holder = new ViewHolder();
        holder.text = (TextView) convertView.findViewById(R.id.text);
        holder.icon = (ImageView) convertView.findViewById(R.id.icon);
        holder.text.setVisibility(View.GONE);
	    LinearLayout.LayoutParams icon_params = new LinearLayout.LayoutParams(icon_size, icon_size);
	    holder.icon.setLayoutParams(icon_params);
	    // The caption gets the scanning-colour state list only when outlines are off. The caption
	    // is hidden further down either way.
	    if ( tile_outline == false )
	    	setTextColors(holder.text, ClickToPhone.text_scanning_color_int, this);
        
        StateListDrawable states2 = new StateListDrawable();
        states2.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.shape_transparent));
        states2.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(R.drawable.shape_transparent));
        if ( tile_outline == true )
	        states2.addState(new int[] {}, getResources().getDrawable(R.drawable.shape_black));
        if ( tile_caption == true )
        	holder.text.setBackgroundDrawable(states2);

        StateListDrawable states = new StateListDrawable();
        if ( ClickToPhone.highlight_color.equals("yellow") ) {
            states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.shape_yellow));
            states.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(R.drawable.shape_yellow));
        }
        else if ( ClickToPhone.highlight_color.equals("pink") ) {
            states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.shape_pink));
            states.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(R.drawable.shape_pink));
        }
        else {
            states.addState(new int[] {android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.shape_blue));
            states.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(R.drawable.shape_blue));
        }
        
        // The default background shows the role of the tile: green when answering, red for the end
        // key at position 0, and semi-transparent for any other position.
        if ( bAnsweringCall )
        	states.addState(new int[] {}, getResources().getDrawable(R.drawable.shape_green));
        else if (position == 0 ) {
        	states.addState(new int[] {}, getResources().getDrawable(R.drawable.shape_red));
        }
        else {
        	states.addState(new int[] {}, getResources().getDrawable(R.drawable.shape_semi));
        }

        // Now set the color of the tile..
        convertView.setBackgroundDrawable(states);
        
        // on_click_listener reads this tag back as an Integer, so every tile that uses that
        // listener needs it.
        convertView.setTag(Integer.valueOf(position));
        setHolderContent(holder, position, false);
        
	    // With captions off, the text is emptied and shrunk to size 1 so that it takes almost no
	    // space in the tile.
	    if ( !tile_caption ) {
	    	holder.text.setText(""); // so it does not impact size - but now not visible.
	    	holder.text.setTextSize(1);
	    }
	    
        convertView.setOnClickListener(on_click_listener);
        llRow.addView(convertView);
        // Storing the position-0 tile here is what makes it reachable by rNewIrCommand and
        // runClickAnswerEndKey.
        if ( position == 0 )
        	mAnswerEndKey = convertView;
    }
    

    /** The on-click listener. */
    private View.OnClickListener on_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	
    		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    	    v.vibrate(40);

        	// Unboxing the tag fails for a view without an Integer tag, so only views set up by
        	// addTile may use this listener.
        	int position = (Integer) view.getTag();
        	removeInCallView();

        	if ( bAnsweringCall )
        		ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(WHATS_APP_ANSWER_CALL));
        	else if ( position == 0 ) {
        		// bVideoCall is cleared after a video call ends, so the next call is treated as a
        		// voice call unless showInCallScreen sets the flag again.
        		if ( bVideoCall ) {
        			ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(WHATS_APP_END_VIDEO_CALL));
        			bVideoCall = false; 
        		}
        		else {
            		ClickToPhone.sendMyBroadcast(MyAccessibilityService.this, new Intent(WHATS_APP_END_CALL));
        		}
        	}
        	else {
        		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            	boolean bIsOn = audioManager.isSpeakerphoneOn();
            	// The icon shows the action that the next tap will perform, not the current state.
            	// After switching the speaker on it shows volume_down, and after switching it off
            	// it shows volume_up.
            	if ( !bIsOn ) {
                    audioManager.setSpeakerphoneOn(true);
                	if (mSpeakerPhoneImageView != null )
                		mSpeakerPhoneImageView.setImageBitmap( createTransparentIcon(R.drawable.volume_down));
            	}
            	else {
                    audioManager.setSpeakerphoneOn(false);
                	if (mSpeakerPhoneImageView != null )
                		mSpeakerPhoneImageView.setImageBitmap( createTransparentIcon(R.drawable.volume_up));
            	}
        		return; 
        	}

        	removeWhatsAppKey();
        }
    }; 

    /**
     * Sets the tile icon for its role and clears the caption. Negative positions are ignored. For
     * the speaker tile it also records the icon view, so that on_click_listener can change it
     * later.
     */
    private void setHolderContent(
	    ViewHolder holder,
	    int position,
	    boolean grid)
    {
    	if ( position < 0 )
    		return; 
    	
    	holder.text.setText("");
        if ( bAnsweringCall )
    		holder.icon.setImageBitmap(createTransparentIcon(R.drawable.phone));
    	else if (position == 0 ) { 
    		holder.icon.setImageBitmap(createTransparentIcon(R.drawable.hang_up_48));
    	}
    	else {
        	if ( ClickToPhone.mSpeakerPhone == true )
        		holder.icon.setImageBitmap(createTransparentIcon(R.drawable.volume_down));
        	else
        		holder.icon.setImageBitmap(createTransparentIcon(R.drawable.volume_up));
        	mSpeakerPhoneImageView = holder.icon;     	
    	}
    }

    /**
     * The scanning colour is used for the selected and pressed states, and text_color for the
     * enabled state. ColorStateList takes the first matching row, so a selected or pressed view
     * shows the scanning colour even though it is also enabled.
     */
    static void setTextColors(
	    TextView tv,
	    int text_color,
	    Context Ctx)
    {
    	int scanning_color = ClickToPhone.text_scanning_color_int;
    	int[][] states = new int[][] {
    		new int[] {android.R.attr.state_selected},
    		new int[] {android.R.attr.state_pressed},
    		new int[] {android.R.attr.state_enabled}
    	};
    	int[] colors = new int[] {scanning_color, scanning_color, text_color};
    	tv.setTextColor(new ColorStateList(states, colors));
    }

    /**
     * Builds the same state list as InCallStateList: highlight colour for pressed and selected,
     * and when set_tile is true a default shape chosen from tile_color.
     */
    @SuppressWarnings("deprecation")
    static StateListDrawable newStateList(
		    Context Ctx,
		    boolean set_tile) {
        StateListDrawable states = new StateListDrawable();
        if ( ClickToPhone.highlight_color.equals("yellow") ) {
            states.addState(new int[] {android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_yellow));
            states.addState(new int[] {android.R.attr.state_selected}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_yellow));
        }
        else if ( ClickToPhone.highlight_color.equals("pink") ) {
            states.addState(new int[] {android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_pink));
            states.addState(new int[] {android.R.attr.state_selected}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_pink));
        }
        else if ( ClickToPhone.highlight_color.equals("blue") ) {
            states.addState(new int[] {android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_blue));
            states.addState(new int[] {android.R.attr.state_selected}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_blue));
        }
        else {
            states.addState(new int[] {android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_green));
            states.addState(new int[] {android.R.attr.state_selected}, ClickToPhone.getMyDrawable(Ctx, R.drawable.shape_green));
        }
    	
        if (set_tile) {
	        if ( tile_color.equals("semi") || tile_color.equals("transparent") ) {
	        	int shape_id = ClickToPhone.getShapeId(tile_color); 
	            states.addState(new int[] {}, ClickToPhone.getMyDrawable(Ctx, shape_id)); 
	        }
	        else if ( tile_color.equals("keyboard") ) {
	        	int shape_id = ClickToPhone.getShapeId(ClickToPhone.mKeyBackground);        	
	            states.addState(new int[] {}, ClickToPhone.getMyDrawable(Ctx, shape_id)); 
	        }
	        else {
	        	int shape_id = ClickToPhone.getShapeId("transparent");        	
	            states.addState(new int[] {}, ClickToPhone.getMyDrawable(Ctx, shape_id)); 
	        }
        }
        
        return states;
    }

	/**
	 * Holds the views of one tile so that the code filling them needs only one findViewById per
	 * view.
	 */
	public static class ViewHolder {
		ImageView icon;
		TextView text;
		int position;
	}

	/**
	 * Fills the resource's shape with ClickToPhone.crosshairs_color_int, keeping only the source's
	 * alpha. The BLE icon is the one exception and uses the highlight colour instead.
	 */
	private Bitmap createTransparentIcon(
		    int res_id)
    {
        // Creates placeholder bitmap. Used for color filtering.
    	Bitmap old_bitmap = BitmapFactory.decodeResource(getResources(), res_id); 
    	Bitmap bitmap = Bitmap.createBitmap(old_bitmap.getWidth(), old_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int color = ClickToPhone.crosshairs_color_int;
        // For an opaque colour 0xFFRRGGBB, adding 0x01000000 wraps the alpha to 0x00 and
        // subtracting 0x80000000 wraps it to 0x80. The result is 0x80RRGGBB, which is about half
        // transparent.
        if ( res_id == R.drawable.ble_icon_256_bottom )
            color = ClickToPhone.getColorValue(ClickToPhone.highlight_color) + 0x01000000 - 0x80000000;            
        // Draws the alpha mask with the chosen color
        canvas.drawBitmap(old_bitmap.extractAlpha(), 0, 0, getPaint(color));
        return bitmap;
    }
	
    private Paint getPaint(int color) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        return paint;
    }

    /**
     * Compares the real screen height with the height the display reports to find out which system
     * bars are left out of the reported height. It sets ClickToPhone.bHasNotch as a side effect.
     * Before API 17 it always returns DISPLAY_TYPE_NORMAL and clears the flag.
     */
    private int getDisplayType()
    {
    	int display_type = DISPLAY_TYPE_NORMAL; // not notched...
    	int navigation_bar_height = 0;
    	int status_bar_height = 0;
        ClickToPhone.bHasNotch = false;
        Point screen_size = new Point();
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    	    Display display = getMyDisplay();

    	    // retrieve the display real size
    	    display.getRealSize(screen_size);

            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigation_bar_height = getResources().getDimensionPixelSize(resourceId);
            }
            
            resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
            	status_bar_height = getResources().getDimensionPixelSize(resourceId);
            }
            
            // For a real height of 2340 with a reported height of 2214 and a 126-pixel navigation
            // bar, the result is DISPLAY_TYPE_NAVIGATION_BAR. If the difference matches the status
            // bar instead, or matches neither bar, the notch flag is set.
            if ( screen_size.y != getMyDisplay().getHeight() ) {
        	    if ( screen_size.y == getMyDisplay().getHeight() + navigation_bar_height  )
        	    	display_type = DISPLAY_TYPE_NAVIGATION_BAR;
        	    else if ( screen_size.y == getMyDisplay().getHeight() + status_bar_height  )
        	    {
        	    	ClickToPhone.bHasNotch = true; 
        	    	display_type = DISPLAY_TYPE_STATUS_BAR;
        	    }
        	    else {
        	    	ClickToPhone.bHasNotch = true; 
        	    	display_type = DISPLAY_TYPE_STATUS_AND_NAVIGATION;
        	    }
            }
 
    	}
    	
		return display_type; 
    }
    
    
    /**
     * Returns the platform status-bar height only when getDisplayType finds it left out of the
     * reported display height, and returns 0 otherwise. It calls getDisplayType each time, so
     * every touch on the click-detection overlay refreshes ClickToPhone.bHasNotch.
     */
    public int getStatusBarHeight() {
    	int status_bar_offset = 0; 
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	int display_type = getDisplayType();
        	if ( display_type == DISPLAY_TYPE_STATUS_BAR || display_type == DISPLAY_TYPE_STATUS_AND_NAVIGATION )
        	{
	            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	            if (resourceId > 0) {
	            	status_bar_offset = getResources().getDimensionPixelSize(resourceId);
	            }
        	}
    		
    	}

    	return status_bar_offset; 
	}
    
}
