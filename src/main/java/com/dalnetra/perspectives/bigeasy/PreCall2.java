/*
 * Shows a full-screen overlay before a call to one contact: the contact's photo and name across
 * the top half, and a grid of large action tiles below for a phone call, WhatsApp voice or video
 * call, or going back. The constructor registers two broadcast receivers, checks whether the
 * contact can be reached through WhatsApp, and then calls postCreate, which picks one of the
 * static grid tables and builds the layout. A tile tap, or a remote-key broadcast turned into a
 * pointer event at a tile's centre, starts the chosen call. finish removes the overlay, undoes the
 * constructor's registrations and posted callbacks, and announces FINISHED_PRE_CALL2. The grid
 * tables and tile settings are static, so each new instance overwrites what earlier ones set.
 */
package com.dalnetra.perspectives.bigeasy;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class PreCall2
{

	private Context ctx = null;
	private Telephony mTelephony;
	private LayoutInflater mInflater = null;

    /**
     * Parallel per-tile arrays taken from one of the grid classes in postCreate; they must have
     * equal lengths, and that length drives the layout and the remote-key mapping.
     */
    private static String[] grid_texts = null;
	private static int[] grid_icons = null;
	private static int[] grid_actions = null;
	private static String tile_color = null;
	private static boolean tile_caption;
	private static boolean tile_outline;

	/**
	 * Broadcast sent from finish so other components know the overlay has closed.
	 */
	public static final String FINISHED_PRE_CALL2 = "BigEasy.FINISHED_PRE_CALL2";

	private boolean bWhatsAppInstalled = false;
	/**
	 * Becomes true only when VOIP is enabled, the app is installed and a matching contact row is
	 * found; it chooses the grid in postCreate.
	 */
	private boolean bWhatsAppContact = false;
	public static final String WHATS_APP_CALL_STARTED = "BigEasy.WHATS_APP_CALL_STARTED";

	/**
	 * Created on the constructing thread; the WhatsApp follow-up and finish runnables are posted
	 * here, and finish cancels them.
	 */
	private Handler mHandler = new Handler();

	private View mPreCallView;

	private int number_of_tiles_per_row;
	private int number_of_rows;
	private LinearLayout llRows[];
	/**
	 * Tile views indexed by grid position, so llTiles[i] belongs to grid_texts[i]; forceFocus and
	 * the remote-key receiver read tiles from it.
	 */
	private View llTiles[];
	private String caption_text = "";

	/**
	 * Everything, including the overlay window, is set up here, so a new instance appears on
	 * screen as soon as it is built.
	 */
	public PreCall2(Context context, String caption_string)
	{
		ctx = context;
		caption_text = caption_string;

		// Any of these three actions closes the overlay through rFinishActivity.
		IntentFilter filterFinishActivities = new IntentFilter();
		filterFinishActivities.addAction("BigEasy.FINISH_ACTIVITIES");
		filterFinishActivities.addAction("BigEasy.OPEN_GALLERY");
		filterFinishActivities.addAction("BigEasy.SCAN_CONTACTS");
		ClickToPhone.registerMyReceiver(ctx, rFinishActivity, filterFinishActivities);

		ClickToPhone.registerMyReceiver(ctx, rNewIrCommand, new IntentFilter("BigEasy.NEW_IR_COMMAND"));

		mTelephony = new Telephony(ctx);

		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The WhatsApp checks run only when VOIP is enabled; otherwise bWhatsAppContact stays
		// false and the plain call grid is used.
		if (ClickToPhone.mEnableVOIP)
		{
			if (isWhatsAppInstalled()) bWhatsAppContact = isWhatsAppContact(ClickToPhone.contact_name, ClickToPhone.contact_number);
		}

		postCreate();
	}

	/**
	 * Chooses the tile table, then builds the view. tile_color has to be set before createLayout,
	 * because the static newStateList reads it.
	 */
	public void postCreate()
	{
		tile_color = "keyboard";
		tile_caption = ClickToPhone.mTileCaption;
		tile_outline = ClickToPhone.mTileOutline;

		// Prompt mode offers every option: on isT58 devices grid_phone_yealink (voice, video,
		// back), elsewhere grid_phone_settings (voice, video, phone call, back). Voice or video
		// mode offers just that call plus back, and anything else offers a phone call plus back.
		if (bWhatsAppContact && ClickToPhone.mWhatsAppMethod.equals("prompt"))
		{
			if (ClickToPhone.isT58())
			{
		    	grid_texts = grid_phone_yealink.texts;
		    	grid_icons = grid_phone_yealink.icons;
		    	grid_actions = grid_phone_yealink.actions;
			}
			else
			{
		    	grid_texts = grid_phone_settings.texts;
		    	grid_icons = grid_phone_settings.icons;
		    	grid_actions = grid_phone_settings.actions;
			}
		}
		else if (bWhatsAppContact && ClickToPhone.mWhatsAppMethod.equals("voice"))
		{
	    	grid_texts = grid_phone_simple_voip_call.texts;
	    	grid_icons = grid_phone_simple_voip_call.icons;
	    	grid_actions = grid_phone_simple_voip_call.actions;
		}
		else if (bWhatsAppContact && ClickToPhone.mWhatsAppMethod.equals("video"))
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

		createLayout();
	}

	/**
	 * Action codes stored in grid_actions; addTile picks tile colours from them and
	 * on_click_listener dispatches on them.
	 */
	private static final class action
	{
		public static final int call = 0;
		public static final int back = 1;
		public static final int voip_call = 2;
		public static final int video_call = 3;
		public static final int noaction = -1;
	}

    /**
     * Each grid class has three parallel arrays. The texts are all empty, so addTile shows only
     * the icon on each tile.
     */
    private static final class grid_phone_simple
    {
    	public static final int[] icons = {R.drawable.phone, R.drawable.delete};

    	public static final String texts[] = {
    		"", "",
    		};

    	public static final int[] actions = {
    		action.call, action.back,
    		};
	}

    /**
     * Three tiles; the remote-key receiver recognises this grid by its length of 3.
     */
    private static final class grid_phone_yealink
    {
    	public static final int[] icons = {R.drawable.phone, R.drawable.video_camera, R.drawable.delete};

    	public static final String texts[] = {
    		"", "", "",
    		};

    	public static final int[] actions = {
    		action.voip_call, action.video_call, action.back,
    		};
	}

    private static final class grid_phone_simple_voip_call
    {
    	public static final int[] icons = {R.drawable.comment, R.drawable.delete};

    	public static final String texts[] = {
    		"", "",
    		};

    	public static final int[] actions = {
    		action.voip_call, action.back,
    		};
	}

    private static final class grid_phone_simple_video_call
    {
    	public static final int[] icons = {R.drawable.video_camera, R.drawable.delete};

    	public static final String texts[] = {
    		"", "",
    		};

    	public static final int[] actions = {
    		action.video_call, action.back,
    		};
	}

    /**
     * Four tiles; the remote-key receiver recognises this grid by its length of 4.
     */
    private static final class grid_phone_settings
    {
    	public static final int[] icons = {R.drawable.comment, R.drawable.video_camera, R.drawable.phone, R.drawable.delete};

    	public static final String texts[] = {
    		"", "", "",  "",
    		};

    	public static final int[] actions = {
    		action.voip_call, action.video_call, action.call, action.back,
    		};
	}


    /**
     * Closes the overlay for any of the actions registered in the constructor.
     */
    private BroadcastReceiver rFinishActivity = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
    };

	/**
	 * Runs one second after a WhatsApp call is launched: it broadcasts that the call started, then
	 * closes the overlay half a second later.
	 */
	private Runnable runStartWhatsAppSoftKeys = new Runnable()
	{
		@Override public void run()
	    {
	   		ClickToPhone.sendMyBroadcast(ctx, new Intent(WHATS_APP_CALL_STARTED));
			mHandler.postDelayed(runFinish, 500);
	    }
	};

	private Runnable runFinish = new Runnable()
	{
		@Override public void run()
	    {
	   		finish();
	    }
	};

	/**
	 * Can run from a tap, a broadcast or a posted runnable. mPreCallView is null when the window
	 * was never added, so removal is skipped in that case.
	 */
	private void finish()
	{
		if (mPreCallView != null)
		{
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(mPreCallView);
			mPreCallView = null;
		}

		ctx.unregisterReceiver(rFinishActivity);
		ctx.unregisterReceiver(rNewIrCommand);
		// Cancels pending runnables so runFinish cannot call finish a second time after this pass.
		mHandler.removeCallbacks(runStartWhatsAppSoftKeys);
		mHandler.removeCallbacks(runFinish);

		ClickToPhone.sendMyBroadcast(ctx, new Intent(FINISHED_PRE_CALL2));
	}

    /**
     * Stacks, top to bottom, an optional caption strip, the contact tile filling half the screen,
     * and rows of action tiles sharing the rest of the height, then adds the whole view as an
     * overlay window.
     */
    private void createLayout()
    {
        LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPreCallView = vi.inflate(R.layout.homepage2, null);

    	LinearLayout ll = (LinearLayout)(mPreCallView.findViewById(R.id.container));
       	ll.setBackgroundColor(Color.BLACK);
       	ll.removeAllViews();

    	// Sizes come from the whole display in pixels, not from a parent view, because the view is
    	// attached straight to the window manager.
    	int scaled_screen_height = ctx.getResources().getDisplayMetrics().heightPixels;
    	int scaled_screen_width = ctx.getResources().getDisplayMetrics().widthPixels;

       	int caption_height = 0;
    	if (caption_text.equals("") == false)
    	{
        	// 68 dp in pixels: at density 2.0 the caption strip is 136 px tall. It stays 0 when
        	// there is no caption.
        	caption_height = (int) (68 * ctx.getResources().getDisplayMetrics().density);
    		LinearLayout.LayoutParams miLayoutParams = new LinearLayout.LayoutParams(scaled_screen_width, caption_height);
    		View viewCaption = mInflater.inflate(R.layout.normal_tile, null);
    		viewCaption.setLayoutParams(miLayoutParams);
    		ViewHolder holderCaption = new ViewHolder();
    		holderCaption.text = (TextView)viewCaption.findViewById(R.id.text);
    		holderCaption.icon = (ImageView)viewCaption.findViewById(R.id.icon);
    		holderCaption.icon.setVisibility(View.GONE);
    		holderCaption.text.setTextSize(36);
    		holderCaption.text.setTextColor(ClickToPhone.text_scanning_color_int);
    		holderCaption.text.setText(caption_text);
    	    ll.addView(viewCaption);
    	}

        // On a 1920 px tall display the contact tile is 960 px tall and its photo 640 px square.
        int call_tile_height = scaled_screen_height / 2;
        int call_icon_size = (call_tile_height * 2) / 3;

		LinearLayout.LayoutParams miLayoutParams = new LinearLayout.LayoutParams(scaled_screen_width, call_tile_height);
		View view = mInflater.inflate(R.layout.normal_tile, null);
		view.setLayoutParams(miLayoutParams);

		ViewHolder holder = new ViewHolder();
		holder.text = (TextView)view.findViewById(R.id.text);
		holder.icon = (ImageView)view.findViewById(R.id.icon);

		holder.icon.setLayoutParams(new LinearLayout.LayoutParams(call_icon_size, call_icon_size));
		holder.text.setTextSize(48);
		holder.text.setTextColor(ClickToPhone.text_normal_color_int);

		holder.icon.setImageBitmap(ClickToPhone.contact_bitmap);
		holder.text.setText(ClickToPhone.contact_name);
	    view.setBackgroundDrawable(newStateList(ctx, true));
	    ll.addView(view);

	    int new_screen_height = scaled_screen_height - call_tile_height - caption_height;
	    // Compares the grid area, not the display: on 1080x1920 with no caption the grid gets
	    // 1080x960, so it counts as landscape.
	    boolean landscape = scaled_screen_width > new_screen_height ? true : false;
		number_of_tiles_per_row = landscape ? 7 : 5;

		// The thresholds only lower the count, from smallest to largest limit, so the last
		// matching rule wins. In landscape 4 tiles give 2 per row, but 3 tiles are raised back to
		// 3 so they sit in one row.
		if (landscape)
		{
			if (grid_texts.length <= 30) number_of_tiles_per_row = 6;
			if (grid_texts.length <= 20) number_of_tiles_per_row = 5;
			if (grid_texts.length <= 12) number_of_tiles_per_row = 4;
			if (grid_texts.length <=  9) number_of_tiles_per_row = 3;
			if (grid_texts.length <=  4) number_of_tiles_per_row = 2;
			if (grid_texts.length ==  3) number_of_tiles_per_row = 3;
		}
		else
		{
			// In portrait 4 tiles give 2 per row (2 rows), 3 tiles give 2 per row (rows of 2 and
			// 1), and 2 tiles give 1 per row, so each is full width.
			if (grid_texts.length <= 28) number_of_tiles_per_row = 4;
			if (grid_texts.length <= 15) number_of_tiles_per_row = 3;
			if (grid_texts.length <=  6) number_of_tiles_per_row = 2;
			if (grid_texts.length <=  2) number_of_tiles_per_row = 1;
		}

		int normal_tile_width = scaled_screen_width / number_of_tiles_per_row;
		// Ceiling division: 3 tiles at 2 per row gives 1 row, plus 1 for the remainder, so 2 rows.
		number_of_rows = grid_texts.length / number_of_tiles_per_row;
		if (grid_texts.length > number_of_tiles_per_row*number_of_rows) number_of_rows++;

		llRows = new LinearLayout[number_of_rows];
	    llTiles = new View[grid_texts.length];

		// One icon size is worked out here for every tile. Taller tiles use min(2/3 height, 4/5
		// width); otherwise min(2/3 width, 4/5 height). For a 540x480 tile that gives min(360,
		// 384) = 360.
		int tile_height = new_screen_height / number_of_rows;
		int icon_size, tile_size;
		if (tile_height > normal_tile_width)
		{
			icon_size = (tile_height * 2) / 3;
			tile_size = (normal_tile_width * 4) / 5;
			icon_size = icon_size <= tile_size ? icon_size : tile_size;
		}
		else
		{
			icon_size = (normal_tile_width * 2) / 3;
			tile_size = (tile_height * 4) / 5;
			icon_size = icon_size <= tile_size ? icon_size : tile_size;
		}

		// Each pass builds one row and adds at least one tile, so i reaches grid_texts.length and
		// the loop ends.
		for (int i=0, j=0; i != grid_texts.length; j++)
		{
			LinearLayout llRow = new LinearLayout(ctx);
			llRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tile_height));

			int tile_width;
			int width = 0;
			int tiles_in_row = 0;

			// When fewer tiles are left than a full row holds, they split the width equally; with
			// 3 tiles at 2 per row, the last row's single tile gets the whole width.
			if ((grid_texts.length - i) < number_of_tiles_per_row)
				normal_tile_width = scaled_screen_width / (grid_texts.length - i);

			for (int k=0; ; k++)
			{
				// The grid's last tile takes whatever width is left, to absorb rounding: with a
				// 1000 px width and 3 per row, the tiles are 333, 333 and 1000-666 = 334.
				tile_width = i == (grid_texts.length-1) ? (scaled_screen_width - width) : normal_tile_width;
				// Width is counted before the check, so the row stops as soon as one more tile
				// would not fit.
				width += normal_tile_width;
				if (width > scaled_screen_width) break;

				addTile(llRow, i, 48, tile_width, tile_height, icon_size);
				i++;
				tiles_in_row++;

				if (i == grid_texts.length) break;
			}
	    	// Row tag holds how many tiles the row got.
	    	llRow.setTag(tiles_in_row);

			// Rows get only pressed and selected states, so an idle row has no background behind
			// its tiles.
			llRow.setBackgroundDrawable(newStateList(ctx, false));
	    	llRows[j] = llRow;
		    ll.addView(llRow);
		}

	    // Older system window types are refused for apps on Android 8 and later, hence the swap to
	    // the overlay type there.
	    int sys_type = validateParamType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);

        // FLAG_NOT_FOCUSABLE keeps key input away from this window; the layout flags let it cover
        // the whole screen, status bar area included.
        WindowManager.LayoutParams m_lp = new WindowManager.LayoutParams(
        		WindowManager.LayoutParams.MATCH_PARENT,
        		WindowManager.LayoutParams.MATCH_PARENT,
        		sys_type,
            		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            		WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
            		WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
            		WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		PixelFormat.TRANSLUCENT);

        WindowManager m_wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		// Adding fails when overlay permission is missing; the broadcast reports that, and the
		// null view stops finish from removing a window that was never added.
		try {
	        m_wm.addView(mPreCallView, m_lp);
		} catch (Exception e) {
			ClickToPhone.sendMyBroadcast(ctx, new Intent("BigEasy.SYSTEM_ALERT_WINDOW_NOT_GRANTED"));
			mPreCallView = null;
			return;
		}

	    // Runs only after the window is attached, since the focus request needs a live view.
	    forceFocus();
    }

	/**
	 * Returns param_type as given unless ClickToPhone.isEightOrHigher() is true, in which case it
	 * returns the application overlay type.
	 */
	private int validateParamType(int param_type)
	{
		if (ClickToPhone.isEightOrHigher())
		{
			return (WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		}
		return (param_type);
	}

	private void forceFocus()
	{
		if (llTiles != null)
		{
			// Focusable-in-touch-mode is turned on just long enough for requestFocus to succeed,
			// then off again, so later touches do not move focus. Every grid has at least two
			// tiles, so index 0 exists.
			llTiles[0].setFocusableInTouchMode(true);

			llTiles[0].requestFocus();

			llTiles[0].setFocusableInTouchMode(false);
		}
	}


    /**
     * Builds one grid tile: sizes it, picks a state background from its action, fills in the icon,
     * sets its tag to the grid position for the click handler, and records it in llTiles.
     */
    private void addTile(LinearLayout llRow, int position, int text_size,
    		int tile_width, int tile_height, int icon_size)
    {
		LinearLayout.LayoutParams miLayoutParams = new LinearLayout.LayoutParams(tile_width, tile_height);
		View view = mInflater.inflate(R.layout.normal_tile, null);
		view.setLayoutParams(miLayoutParams);
		view.setClickable(true);

		ViewHolder holder = new ViewHolder();
		holder.text = (TextView)view.findViewById(R.id.text);
		holder.icon = (ImageView)view.findViewById(R.id.icon);

	 	// A tile with no text hides the text view and shows a square icon; a tile with text hides
	 	// the icon.
	 	boolean no_text = (grid_texts[position] == "") ? true : false;
     	if (no_text)
     	{
    		holder.text.setVisibility(View.GONE);
     		holder.icon.setLayoutParams(new LinearLayout.LayoutParams(icon_size, icon_size));
     	}
     	else
     	{
    		holder.text.setTextSize(text_size);
    		holder.icon.setVisibility(View.GONE);
     	}

     	if (!tile_outline)
     		setTextColors(holder.text, ClickToPhone.text_scanning_color_int, ctx);

     	// Pressed and selected caption backgrounds are transparent. In outline mode a black
     	// default is added last, because an empty state set matches every state and would hide any
     	// entry after it.
     	StateListDrawable sbox = new StateListDrawable();
     	sbox.addState(new int[]{android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_transparent));
     	sbox.addState(new int[]{android.R.attr.state_selected}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_transparent));
     	if (tile_outline) sbox.addState(new int[]{}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_black));
     	if (tile_caption) holder.text.setBackgroundDrawable(sbox);

    	// Call tiles rest green, voice and video tiles green or a contrast colour, and back tiles
    	// red. Each lights in the highlight colour when pressed or selected.
    	if (grid_actions[position] == action.call) 
    	{
        	StateListDrawable sbox2 = new StateListDrawable();
		 	if (ClickToPhone.highlight_color.equals("yellow"))
		 	{
	       		sbox2.addState(new int[]{android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
	     		sbox2.addState(new int[]{android.R.attr.state_selected}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
		 	}
			else if (ClickToPhone.highlight_color.equals("pink"))
			{
	       		sbox2.addState(new int[]{android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_pink));
	     		sbox2.addState(new int[]{android.R.attr.state_selected}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_pink));
		 	}
			else
			{
	       		sbox2.addState(new int[]{android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
	     		sbox2.addState(new int[]{android.R.attr.state_selected}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
			}

     		sbox2.addState(new int[]{}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_green));
     		view.setBackgroundDrawable(sbox2);
    	}
    	else
    	if (grid_actions[position] == action.voip_call || grid_actions[position] == action.video_call)
    	{
        	StateListDrawable sbox2 = new StateListDrawable();
		 	if (ClickToPhone.highlight_color.equals("yellow"))
		 	{
	       		sbox2.addState(new int[]{android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
	     		sbox2.addState(new int[]{android.R.attr.state_selected}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
		 	}
			else if (ClickToPhone.highlight_color.equals("pink"))
			{
	       		sbox2.addState(new int[]{android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_pink));
	     		sbox2.addState(new int[]{android.R.attr.state_selected}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_pink));
		 	}
			else
			{
	       		sbox2.addState(new int[]{android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
	     		sbox2.addState(new int[]{android.R.attr.state_selected}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
			}

	        // In prompt mode off isT58 devices, WhatsApp tiles rest blue, or yellow when the
	        // highlight is itself yellow, so the two colours never clash.
	        if (ClickToPhone.mWhatsAppMethod.equals("prompt") && !ClickToPhone.isT58())
	        {
			 	if (ClickToPhone.highlight_color.equals("yellow"))
			 		sbox2.addState(new int[]{}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
			 	else
			 		sbox2.addState(new int[]{}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
	        }
	        else
	        	sbox2.addState(new int[]{}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_green));

     		view.setBackgroundDrawable(sbox2);
    	}
    	else
    	if (grid_actions[position] == action.back)
    	{
        	StateListDrawable sbox2 = new StateListDrawable();
		 	if (ClickToPhone.highlight_color.equals("yellow"))
		 	{
	       		sbox2.addState(new int[]{android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
	     		sbox2.addState(new int[]{android.R.attr.state_selected}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_yellow));
		 	}
			else if (ClickToPhone.highlight_color.equals("pink"))
			{
	       		sbox2.addState(new int[]{android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_pink));
	     		sbox2.addState(new int[]{android.R.attr.state_selected}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_pink));
		 	}
			else
			{
	       		sbox2.addState(new int[]{android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
	     		sbox2.addState(new int[]{android.R.attr.state_selected}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_blue));
			}

     		sbox2.addState(new int[]{}, ClickToPhone.getMyDrawable(ctx, R.drawable.shape_red));
     		view.setBackgroundDrawable(sbox2);
    	}
    	else
    	{
    		view.setBackgroundDrawable(newStateList(ctx, true));
    	}

    	// The tag is what on_click_listener reads back to find the tile's action.
    	view.setTag(position);
    	setHolderContent(holder, position, false);

     	// Without captions the text is cleared and shrunk to 1 so it takes almost no space beside
     	// the icon.
     	if (!tile_caption)
     	{
     		holder.text.setText("");
     		holder.text.setTextSize((float)1);
     	}

    	view.setOnClickListener(on_click_listener);    	
    	llRow.addView(view);

    	// The guard keeps a negative position from indexing llTiles.
    	if (position >= 0) llTiles[position] = view;
    }

    /**
     * Holds the text and icon views found in a normal_tile layout.
     */
    public static class ViewHolder
    {
    	TextView text;
    	ImageView icon;
    	int position;
    }

    /**
     * Negative positions are ignored. An icon id of -1 leaves the layout's own image in place.
     */
    private void setHolderContent(ViewHolder holder, int i, boolean skip_image)
    {
    	if (i < 0) return;

   		holder.text.setText(grid_texts[i]);
    	if (grid_icons[i] != -1) holder.icon.setImageBitmap(createTransparentIcon(grid_icons[i]));
    }

	/**
	 * ColorStateList uses the first state that matches: selected or pressed text takes the
	 * scanning colour, and any other enabled text takes text_color.
	 */
	static void setTextColors(TextView tv, int text_color, Context context)
	{
		int text_scanning_color_int = ClickToPhone.text_scanning_color_int;
		int[][] states = new int[][] {
	        new int[] { android.R.attr.state_selected}, // selected
	        new int[] { android.R.attr.state_pressed},
	        new int[] { android.R.attr.state_enabled}, // enabled
	   };
		int[] colors = new int[] {text_scanning_color_int, text_scanning_color_int, text_color};
		ColorStateList myList = new ColorStateList(states, colors);
	   	tv.setTextColor(myList);
	}


    /**
     * Builds a background that lights in the highlight colour ("yellow", "pink", "blue", or green
     * for anything else) when pressed or selected. With set_tile it adds a resting shape last,
     * from tile_color; postCreate sets that to "keyboard", which uses ClickToPhone.mKeyBackground.
     */
    static StateListDrawable newStateList(Context context, boolean set_tile)
    {
       	StateListDrawable sbox = new StateListDrawable();
	 	if (ClickToPhone.highlight_color.equals("yellow"))
	 	{
       		sbox.addState(new int[]{android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(context, R.drawable.shape_yellow));
     		sbox.addState(new int[]{android.R.attr.state_selected}, ClickToPhone.getMyDrawable(context, R.drawable.shape_yellow));
	 	}
		else if (ClickToPhone.highlight_color.equals("pink"))
		{
       		sbox.addState(new int[]{android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(context, R.drawable.shape_pink));
     		sbox.addState(new int[]{android.R.attr.state_selected}, ClickToPhone.getMyDrawable(context, R.drawable.shape_pink));
	 	}
		else if (ClickToPhone.highlight_color.equals("blue"))
		{
       		sbox.addState(new int[]{android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(context, R.drawable.shape_blue));
     		sbox.addState(new int[]{android.R.attr.state_selected}, ClickToPhone.getMyDrawable(context, R.drawable.shape_blue));
		}
		else
    	{
       		sbox.addState(new int[]{android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(context, R.drawable.shape_green));
     		sbox.addState(new int[]{android.R.attr.state_selected}, context.getResources().getDrawable(R.drawable.shape_green));
    	}

       	if (set_tile)
		{
	    	if (tile_color.equals("semi") || tile_color.equals("transparent"))
	    	{
	       		sbox.addState(new int[]{}, ClickToPhone.getMyDrawable(context, ClickToPhone.getShapeId(tile_color)));
	    	}
	    	else
	    	if (tile_color.equals("keyboard"))
	       		sbox.addState(new int[]{}, ClickToPhone.getMyDrawable(context, ClickToPhone.getShapeId(ClickToPhone.mKeyBackground)));
	       	else
		       	sbox.addState(new int[]{}, ClickToPhone.getMyDrawable(context, ClickToPhone.getShapeId("transparent")));
	    }
	    	
	    return sbox;
    }

	/**
	 * Recolours an icon resource: only its alpha mask is kept and painted in the crosshairs
	 * colour, so the shape and transparency stay but every visible pixel is one colour.
	 */
	private Bitmap createTransparentIcon(int resource_id)
	{
		Bitmap bm_tmp = BitmapFactory.decodeResource(ctx.getResources(), resource_id);
        int bm_height = bm_tmp.getHeight();
        Bitmap bmct = Bitmap.createBitmap(bm_tmp.getWidth(), bm_height, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(bmct);
        // Drawing an alpha-only bitmap fills it with the paint's colour, which is what does the
        // recolouring.
        tempCanvas.drawBitmap(bm_tmp.extractAlpha(), 0, 0, getPaint());
		return bmct;
	}

	private Paint getPaint()
	{
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColor(ClickToPhone.crosshairs_color_int);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		return paint;
	}


    /**
     * Handles taps on action tiles with a 40 ms vibration, then dispatches on the tile's action.
     */
    private View.OnClickListener on_click_listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(40);
            // The tag set in addTile maps the tapped view back to its grid entry.
            int position = (Integer) v.getTag();

			// Reset on every tap; only a started video call sets it to true.
			ClickToPhone.video_call = false;

	    	if (grid_actions[position] == action.call)
	    	{
	    		// Dialing goes ahead only when no phone or VOIP call is already under way;
	    		// otherwise the tap does nothing.
	    		if (mTelephony.isVoipIdle() && mTelephony.isPhoneIdle())
	    		{
	    			mTelephony.DialNumber(ClickToPhone.contact_number);
	    		}
	    	}
	    	else
	    	if (grid_actions[position] == action.voip_call)
	    	{
	            // When the online check fails, the tap ends here and the overlay stays open.
	            if (!ClickToPhone.isOnLine(ctx, true)) return;
	    		if (mTelephony.isVoipIdle() && mTelephony.isPhoneIdle())
	    		{
		    		boolean bOldVersion = false;
					callWhatsApp(ClickToPhone.contact_name, ClickToPhone.contact_number, bOldVersion);
		            // Whatever callWhatsApp found, the started broadcast and the close follow
		            // after one second and 1.5 seconds.
		            mHandler.postDelayed(runStartWhatsAppSoftKeys, 1000);
	    		}
	    	}
	    	else
	    	if (grid_actions[position] == action.video_call)
	    	{
	            if (!ClickToPhone.isOnLine(ctx, true)) return;
	    		if (mTelephony.isVoipIdle() && mTelephony.isPhoneIdle())
	    		{
		    		boolean bOldVersion = true;
					callWhatsApp(ClickToPhone.contact_name, ClickToPhone.contact_number, bOldVersion);
					ClickToPhone.video_call = true;
		            mHandler.postDelayed(runStartWhatsAppSoftKeys, 1000);
	    		}
	    	}
	    	else
	    	if (grid_actions[position] == action.back)
	    	{
	    		// Back closes at once, with no broadcast beyond FINISHED_PRE_CALL2.
	    		finish();
	    	}
        }
    };


	/**
	 * Scans every contacts data row, sorted by display name, for a WhatsApp voice-call row whose
	 * display name equals xname exactly and whose number matches xphone. It stops at the first
	 * hit, and returns false on empty input or when a resolver or cursor is missing.
	 */
	private boolean isWhatsAppContact(String xname, String xphone)
	{
		boolean bFound = false;

		if (xname == null) return(false);
		if (xname.equals("")) return(false);

		if (xphone == null) return(false);
		if (xphone.equals("")) return(false);


		ContentResolver cr = ctx.getContentResolver();
		if (cr == null) return(false);

		String contact_number = xphone;
	    String whatsapp_number;

	    Cursor cur = cr.query(Data.CONTENT_URI, null, null, null, StructuredName.DISPLAY_NAME);
		if (cur == null) return(false);

	    while(cur.moveToNext())
		{
	    	String name = cur.getString(cur.getColumnIndex(Data.DISPLAY_NAME));
	    	String tel = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.NUMBER));
	    	String mimetype = cur.getString(cur.getColumnIndex(Data.MIMETYPE));
	        if (name != null && name.equals("") == false)
	        {
		        if (name.equals(xname))
		        {
		        	if (mimetype != null && mimetype.equals("") == false)
					{
				        if (mimetype.equals("vnd.android.cursor.item/vnd.com.whatsapp.voip.call"))
				        {
				        	if (tel != null && tel.equals("") == false)
				        	{
				        		whatsapp_number = tel.replace("@s.whatsapp.net", "");

						         // A number with a single leading 0 loses it and must appear
						         // inside the WhatsApp number: "0123456789" matches "44123456789".
						         // Otherwise the WhatsApp number must appear inside the contact
						         // number, so "0044123456789" and "+44123456789" both contain
						         // "44123456789".
						         if (contact_number.startsWith("0") && !contact_number.startsWith("00"))
						     	 {
						        	 String xcontact_number = contact_number.substring(1);
						        	 if (whatsapp_number.contains(xcontact_number))
						        	{
						        		 bFound = true;
						        		 break;
						        	}
						     	 }
						         else
						         if (contact_number.contains(whatsapp_number))
						         {
						        	 bFound = true;
						        	 break;
						         }
				        	}
				        }
				    }
				}
			}
		}

	    cur.close();
		return(bFound);
	}

    /**
     * Finds the contact's data row for the chosen call type, using the same name and number
     * matching as isWhatsAppContact, and opens it in WhatsApp. If no row matches, nothing is
     * launched.
     */
    private void callWhatsApp(String xname, String xphone, boolean bOldVersion)
    {
   		String mimetype;

		if (xname == null) return;
		if (xname.equals("")) return;

		if (xphone == null) return;
		if (xphone.equals("")) return;


		// bOldVersion picks the row type: false means a voice call, true a video call.
		if (bOldVersion == false)
			mimetype = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call";
		else
			mimetype = "vnd.android.cursor.item/vnd.com.whatsapp.video.call";

		String contact_number = xphone;

	    Cursor cur = ctx.getApplicationContext().getContentResolver().query(Data.CONTENT_URI, null, null, null, StructuredName.DISPLAY_NAME);

	    while(cur.moveToNext())
		{
	        Long id = cur.getLong(cur.getColumnIndex(StructuredName._ID));
	    	String name = cur.getString(cur.getColumnIndex(Data.DISPLAY_NAME));
	    	String tel = cur.getString(cur.getColumnIndex(CommonDataKinds.Phone.NUMBER));
	    	String mt = cur.getString(cur.getColumnIndex(Data.MIMETYPE));
	    	// Rows of the other call type are skipped, even when name and number match.
	    	if (xname.equals(name) && mimetype.equals(mt))
		    {
		    	if (tel != null && tel.equals("") == false)
		        {
			        String whatsapp_number = tel.replace("@s.whatsapp.net", "");

					boolean bFound = false;
					if (contact_number.startsWith("0") && !contact_number.startsWith("00"))
		        	{
						String xcontact_number = contact_number.substring(1);
						if (whatsapp_number.contains(xcontact_number))
			        	{
			        		bFound = true;
			        	}
		        	}
					else if (contact_number.contains(whatsapp_number))
					{
						bFound = true;
					}

				    if (bFound)
				    {
				        // Points the view intent at that exact data row, so WhatsApp starts the
				        // call type stored in the row.
				        String uri = "content://com.android.contacts/data/" + id;
				        Intent intent1 = new Intent();
				        intent1.setAction(android.content.Intent.ACTION_VIEW);
				        intent1.setDataAndType(Uri.parse(uri), mimetype);
				        intent1.setPackage("com.whatsapp");
				        // The context need not be an Activity, and starting an activity from a
				        // non-Activity context needs NEW_TASK.
				        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        ctx.startActivity(intent1);

						ClickToPhone.sendMyBroadcast(ctx, new Intent("BigEasy.WHATS_APP_PENDING"));
						if (ClickToPhone.mSpeakerPhone) ClickToPhone.sendMyBroadcast(ctx, new Intent("BigEasy.TURN_ON_SPEAKERPHONE"));
						// Lets the accessibility service know whether this launch was a video
						// call.
						MyAccessibilityService.bVideoCall = bOldVersion;
				        break;
				    }
				}
			}
		}

	    cur.close();
	}


	/**
	 * Returns false without a scan when VOIP is off. Otherwise any installed package whose name
	 * contains "com.whatsapp" counts.
	 */
	private boolean isWhatsAppInstalled()
	{
		bWhatsAppInstalled = false;

		if (!ClickToPhone.mEnableVOIP) return(false);

		final PackageManager pm = ctx.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (int i=0; i < packages.size(); i++)
        {
            if (packages.get(i).packageName.contains("com.whatsapp"))
            {
                bWhatsAppInstalled = true;
                break;
            }
        }
        
		return(bWhatsAppInstalled);
	}

    /**
     * Turns a remote-key command into a tap at the matching tile's centre, by broadcasting a
     * pointer injection at that point.
     */
    private BroadcastReceiver rNewIrCommand = new BroadcastReceiver()
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		Bundle bundle = intent.getExtras();
    		if (bundle != null)
    		{
    			int command = bundle.getInt("IR_COMMAND");
    			int tile_id = -1;

    			// The grid is recognised by its tile count: 4 is grid_phone_settings and 3 is
    			// grid_phone_yealink; any other grid has 2 tiles.
    			boolean bPhone = grid_texts.length == 4 ? true : false;
    			boolean bYealink = grid_texts.length == 3 ? true : false;
    			// Map the remote key code to the tile it presses
    			switch(command)
    			{
    			case 50:
    	    		{
    		    		if (bPhone)
    		    			tile_id = 0;
    	    		}
    				break;

    			case 52:
    	    		{
    		    		if (bPhone || bYealink)
    		    			tile_id = 1;
    	    		}
    				break;

    			case 54:
    	    		{
    		    		if (bPhone)
    		    			tile_id = 2;
    		    		else
    		    			tile_id = 0;
    	    		}
    				break;

    			// The last tile is back in every grid, so this command always means back.
    			case 55:
    				{
    		    		tile_id = grid_texts.length-1;
   				}
    				break;
    			}

            	// For 4 tiles, 50, 52, 54 and 55 press voice, video, call and back. For 3 tiles,
            	// 54, 52 and 55 press voice, video and back. For 2 tiles, 54 presses the first
            	// tile and 55 presses back.
            	if (tile_id != -1)
            	{
            		int[] loc = new int[2];
            		// Screen coordinates plus half the tile size give its centre; the tile must
            		// already be laid out for these to be valid.
            		llTiles[tile_id].getLocationOnScreen(loc);
            	    Intent iPointerEvent = new Intent("BigEasy.INJECT_POINTER_EVENT");
            	    iPointerEvent.putExtra("MOUSE_XPOS", loc[0] + (llTiles[tile_id].getWidth() / 2));
            	    iPointerEvent.putExtra("MOUSE_YPOS", loc[1] + (llTiles[tile_id].getHeight() / 2));
            	    ClickToPhone.sendMyBroadcast(ctx, iPointerEvent);
            	}
            	else
            	{
            		// A command that maps to no tile is passed on as this cancel broadcast, not as
            		// a tap.
            		ClickToPhone.sendMyBroadcast(ctx, new Intent("BigEasy.CANCEL_LAUNCH_HOME_PAGE"));
            	}
    		}
    	}
    };
}
