/*
 * Shows a full-screen pre-call page for the contact held in ClickToPhone. The page has an optional
 * caption, a large contact tile with picture and name, and a grid of action tiles for a phone
 * call, a WhatsApp voice or video call, and going back. onCreate registers the finish and IR
 * receivers and checks for a WhatsApp entry for the contact. onPostCreate then points the static
 * grid arrays at one of four tile tables and builds the layout, so those arrays must be set before
 * createLayout or the IR receiver reads them. Clicks dial, launch WhatsApp through the contacts
 * provider, or finish; IR keys become pointer-event broadcasts at a tile's centre.
 */
package com.dalnetra.perspectives.bigeasy;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.List;

// Pre-call screen: shows the contact and the call / WhatsApp / back tiles
/////////////////////////////////////////////////////////////////////////////////////////////////////////

@SuppressWarnings("deprecation")
public class PreCall extends Activity 
{
	/**
	 * Telephony helper used by the click listener to check that neither a VoIP nor a phone call is
	 * active, and to dial.
	 */
	private Telephony mTelephony;
    private LayoutInflater mInflater;

    /**
     * Grid shape chosen by createLayout from the tile count and the grid area's aspect;
     * number_of_rows is the tile count divided by tiles per row, rounded up.
     */
    private int number_of_rows;
    private int number_of_tiles_per_row;
    
    /**
     * One LinearLayout per grid row, filled by createLayout.
     */
    private LinearLayout[ ] llRows;
	/**
	 * Tiles indexed by their position in grid_texts, so the IR receiver can find a tile's centre
	 * and forceFocus can reach the first tile.
	 */
	private View[ ] llTiles;
	
    /**
     * Written only by isWhatsAppInstalled.
     */
    private boolean bWhatsAppInstalled = false;
    /**
     * True only when VOIP is enabled, WhatsApp is installed and the contact has a matching
     * WhatsApp voice-call row; it decides which tile table onPostCreate uses.
     */
    private boolean bWhatsAppContact = false;
    
	/**
	 * Runs the delayed WhatsApp follow-up; its callback is removed in onDestroy so it cannot fire
	 * after teardown.
	 */
	private Handler mHandler = new Handler( );
    
    /**
     * Caption shown above the contact tile; an empty string means no caption tile is built.
     */
    private String caption_text = "";

    /**
     * Holds the text and icon views found in an inflated normal_tile layout while that tile is
     * being filled.
     */
    public static class ViewHolder
    {
    	TextView text;
    	ImageView icon;
    	int position;
    }

    /**
     * runStartWhatsAppSoftKeys sends this same action text as a literal string, while callWhatsApp
     * sends WHATS_APP_PENDING through the constant below.
     */
    public static final String WHATS_APP_CALL_STARTED = "BigEasy.WHATS_APP_CALL_STARTED";
    public static final String WHATS_APP_PENDING = "BigEasy.WHATS_APP_PENDING";
    
    @Override
    public void onCreate( Bundle savedInstanceState ) 
    {
		super.onCreate( savedInstanceState );

		// Installs the homepage2 layout whose container view createLayout fills; the last argument
		// is true only when the background setting is "wallpaper".
		ClickToPhone.setContent( this, R.layout.homepage2, R.string.dialer_name, null, ClickToPhone.background_color.equals( "wallpaper" ) );
		
		// The caption comes from the launching intent; when there are no extras, caption_text
		// keeps its empty default.
		Bundle extras = getIntent( ).getExtras( );
		if( extras != null )
		{
            caption_text = extras.getString( "CAPTION_TEXT" );
		}        

		// Register to receive the broadcasts that close this activity...
		IntentFilter rFilterMessages = new IntentFilter( );
		// Any of these three actions finishes the page, because rFinishActivity ignores which
		// action arrived.
		rFilterMessages.addAction( "BigEasy.FINISH_ACTIVITIES" );
		rFilterMessages.addAction( "BigEasy.OPEN_GALLERY" );
		rFilterMessages.addAction( "BigEasy.SCAN_CONTACTS" );
		// Registered through ClickToPhone but unregistered directly in onDestroy, so both
		// registrations must stay paired with those calls.
		ClickToPhone.registerMyReceiver( this, rFinishActivity, rFilterMessages );
		
		// Register to receive messages from an IR hardware remote/keyboard...
		IntentFilter rFilter = new IntentFilter( "BigEasy.NEW_IR_COMMAND" );
		ClickToPhone.registerMyReceiver( this, rNewIrCommand, rFilter);		

		mTelephony = new Telephony( this );
        mInflater = ( LayoutInflater )getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		
        // The WhatsApp lookup runs only with VOIP enabled and WhatsApp installed; otherwise
        // bWhatsAppContact stays false and the plain call/back grid is used.
        if( ClickToPhone.mEnableVOIP )
        {
        	if( isWhatsAppInstalled( ) )
        	{
        		bWhatsAppContact = isWhatsAppContact( this, ClickToPhone.contact_name, ClickToPhone.contact_number );
        	}
        }
    }
    
    @Override
	public void onPostCreate( Bundle savedInstanceState )
    {    	
		// tile_color is static and is read by newStateList, so it has to be set before
		// createLayout builds any tile; "keyboard" makes default tile backgrounds follow
		// ClickToPhone.mKeyBackground.
		tile_color = "keyboard";
	    tile_caption = ClickToPhone.mTileCaption;
	    tile_outline = ClickToPhone.mTileOutline;
	    
	    // Picks the tile table. "prompt" gives four tiles (voice, video, phone, back); "voice" or
	    // "video" give that WhatsApp call plus back. Any other case, including a contact without
	    // WhatsApp, gives phone plus back.
	    if( bWhatsAppContact && ClickToPhone.mWhatsAppMethod.equals( "prompt" ) )
	    {        		
			grid_texts = grid_phone_settings.texts;
			grid_icons = grid_phone_settings.icons;
			grid_actions = grid_phone_settings.actions;
	    }
	    else if( bWhatsAppContact && ClickToPhone.mWhatsAppMethod.equals( "voice" ) )
	    {
			grid_texts = grid_phone_simple_voip_call.texts;
			grid_icons = grid_phone_simple_voip_call.icons;
			grid_actions = grid_phone_simple_voip_call.actions;
	    }
	    else if( bWhatsAppContact && ClickToPhone.mWhatsAppMethod.equals( "video" ) )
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
		
		// Runs after the table is chosen, because createLayout and addTile read grid_texts,
		// grid_icons and grid_actions.
		createLayout( );
		
		super.onPostCreate( savedInstanceState );
    }
    
    @Override
    public void onResume( ) 
    {
		super.onResume( );
    	
    	// Full-screen mode is re-applied on every resume.
    	ClickToPhone.fullScreenMode( this );
    }
    
    @Override
    public void onDestroy( )
    {
        // Matches the two registrations made in onCreate.
        unregisterReceiver( rFinishActivity );		
        unregisterReceiver( rNewIrCommand );		
		// Drops a pending WhatsApp follow-up so it will not broadcast or finish an activity that
		// is already destroyed.
		mHandler.removeCallbacks( runStartWhatsAppSoftKeys );
        
		super.onDestroy( );
    }
	
    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
    	super.onWindowFocusChanged( hasFocus );
    	
         if( hasFocus )
         {
        	 // Asks for the keyguard to be dismissed each time the page gains focus.
        	 WakeLockService.requestDismissKeyguard( this );
         }
    }
    
    // Receivers...
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    // Receiver - IR hardware keyboard...
    ////////////////////////////////////////////////////////////////////////////////////////////
    private BroadcastReceiver rNewIrCommand = new BroadcastReceiver( ) 
    {
		@Override
		public void onReceive( Context context, Intent intent ) 
		{
			// get the intent's extras...
			Bundle extras = intent.getExtras( );
			
			if( extras != null )
			{
				int new_ir_command = extras.getInt( "IR_COMMAND" );
				
				// Maps IR key codes to tile indexes. With four tiles (no_caption true), 50, 52, 54
				// and 55 pick tiles 0 to 3. With any other tile count only 54 and 55 are used,
				// picking tiles 0 and 1. Every other code leaves index at -1.
				int index = -1;

				// With four tiles the keys map to all of them, otherwise only two keys are used...
				boolean no_caption = ( grid_texts.length == 4 );
				
				if( new_ir_command == 50 )
				{
					if( no_caption )
					{
						index = 0;
					}
				}
				else if( new_ir_command == 52 )
				{
					if( no_caption )
					{
						index = 1;
					}
				}
				else if( new_ir_command == 54 )
				{
					if( no_caption )
					{
						index = 2;
					}
					else
					{
						index = 0;
					}
				}
				else if( new_ir_command == 55 )
				{
					if( no_caption )
					{
						index = 3;
					}
					else
					{
						index = 1;
					}
				}

				// Without window focus, any key closes the page instead of acting on a tile.
				if( !hasWindowFocus( ) )
				{
					// Cancel this activity (finish)...
					finish( );
				}
				else if( index != -1 )
				{
	            	// Simulates a tap at the tile's centre. For a tile whose top-left is at screen
	            	// position (540, 960) and whose size is 540 by 960, the injected point is
	            	// (810, 1440).
	            	int[ ] location = new int[ 2 ];

	            	llTiles[ index ].getLocationOnScreen( location );

	            	Intent mInjectIntent = new Intent( "BigEasy.INJECT_POINTER_EVENT" );
	            	
	            	mInjectIntent.putExtra( "MOUSE_XPOS", location[ 0 ] + llTiles[ index ].getWidth( ) / 2 );
	            	mInjectIntent.putExtra( "MOUSE_YPOS", location[ 1 ] + llTiles[ index ].getHeight( ) / 2 );
	            	
					ClickToPhone.sendMyBroadcast( PreCall.this, mInjectIntent );
				}
				else
				{
					// No tile for this key: cancel the pending home page launch...
					ClickToPhone.sendMyBroadcast( PreCall.this, new Intent( "BigEasy.CANCEL_LAUNCH_HOME_PAGE" ) );
				}
			}  
		}
	};

	// Receiver - finish this activity...
    ////////////////////////////////////////////////////////////////////////////////////////////
    private BroadcastReceiver rFinishActivity = new BroadcastReceiver( ) 
    {
		@Override
		public void onReceive( Context context, Intent intent ) 
		{
			// Finishes for every registered action.
			PreCall.this.finish( );
		}
	};
	
    // put together the page...
	////////////////////////////////////////////////////////////////////////////////////////////
 
	@SuppressLint( "InflateParams" )
	private void createLayout( ) 
    {
    	// place everything in this LinearLayout...
		LinearLayout llMain = ( LinearLayout )findViewById( R.id.container );
		// Existing children are removed so the page is always rebuilt from scratch.
		ClickToPhone.setBackgroundColor( llMain );
        llMain.removeAllViews( );
		
		// Full display size in pixels. parentHeight is reduced step by step as the status-bar
		// spacer, caption and contact tile take their share, and what remains goes to the tile
		// grid.
		int parentWidth = getResources( ).getDisplayMetrics( ).widthPixels;
		int parentHeight = getResources( ).getDisplayMetrics( ).heightPixels;

        // With hidden settings, reserve the status bar height at the top of the window
        int top = 0;
        
        // With hidden settings, the system status_bar_height dimension is read on API 17 and
        // above, and an empty row of that height is added. If the resource is missing, top stays 0
        // and nothing is reserved.
        if( ClickToPhone.mHideSettings )
        {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
            {
                int resourceId = getResources( ).getIdentifier( "status_bar_height", "dimen", "android" );
                if( resourceId > 0 )
                {
                    top = getResources( ).getDimensionPixelSize( resourceId );
                }
            }
        	
            if( top > 0 )
        	{
        		// Implement top rectangle...
        		LayoutParams l = new LayoutParams( LayoutParams.FILL_PARENT, top );
                LinearLayout row = new LinearLayout( this );            
                row.setLayoutParams( l );
        		
        		llMain.addView( row );

        		parentHeight -= top;
        	}
        }
        
        // This (text) tile is the static caption at the top of the screen...
        ///////////////////////////////////////////////////////////////////////////////////////////////////////
		int caption_tiles_height = 0;
		// The caption tile spans the full width and is 68 dp high; at a density of 2.0 that is 136
		// pixels.
		if( !caption_text.equals( "" ) )
		{
			caption_tiles_height = ( int )( getResources( ).getDisplayMetrics( ).density * 68.0f );
			
			int width = parentWidth;
			int height = caption_tiles_height;            	

			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams( width, height );
			
			View grid = mInflater.inflate( R.layout.normal_tile, null );
			grid = mInflater.inflate( R.layout.normal_tile, null );
			grid.setLayoutParams( l );
			
			ViewHolder holder = new ViewHolder( );
			holder.text = ( TextView )grid.findViewById( R.id.text );
			holder.icon = ( ImageView )grid.findViewById( R.id.icon );
			// The caption tile shows text only, in the scanning color.
			holder.icon.setVisibility( View.GONE );
			holder.text.setTextSize( 36 );
			holder.text.setTextColor( ClickToPhone.text_scanning_color_int );
			holder.text.setText( caption_text );
	
			llMain.addView( grid );
		}

		// This is the static contact bitmap at the top of the screen...
        ///////////////////////////////////////////////////////////////////////////////////////////////////////
		int icon_height = ( parentHeight / 2 * 2 ) / 3;
		int icon_width = icon_height;
   
		int width = parentWidth;
		int height = parentHeight / 2;            	

		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams( width, height );
		
		View grid = mInflater.inflate( R.layout.normal_tile, null );
		grid = mInflater.inflate( R.layout.normal_tile, null );
		grid.setLayoutParams( l );
		
		ViewHolder holder = new ViewHolder( );
		holder.text = ( TextView )grid.findViewById( R.id.text );
		holder.icon = ( ImageView )grid.findViewById( R.id.icon );
		holder.icon.setLayoutParams( new LinearLayout.LayoutParams( icon_width, icon_height ) );
		holder.text.setTextSize( 48 );
		holder.text.setTextColor( ClickToPhone.text_normal_color_int );
		holder.icon.setImageBitmap( ClickToPhone.contact_bitmap );
		holder.text.setText( ClickToPhone.contact_name );
		
		// Uses the shared highlight and tile-color background; unlike grid tiles, this tile gets
		// no click listener or position tag.
		grid.setBackgroundDrawable( newStateList( PreCall.this, true ) );
		
		llMain.addView( grid );

        // What remains is the grid height, and the caption height is taken off here as well. With
        // parentHeight 1920 and no caption, 960 pixels are left.
        parentHeight = parentHeight - ( height + caption_tiles_height );

        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // ITERATE the tiles...
        //
        ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        // LANDSCAPE or PORTRAIT: the number of tiles per row depends on the orientation and the tile count...
		///////////////////////////////////////////////////////////////////////////////////////////////////////
		if( parentWidth > parentHeight )
		{
			// Starts from the widest layout, and each later test narrows it as the tile count
			// falls: 2 or 4 tiles give 2 per row, and 3 tiles are set back to 3 per row. The test
			// compares against the remaining grid height, so a portrait screen with 1080 by 960
			// left still takes this branch.
			this.number_of_tiles_per_row = 7;

            // TOO MANY TILES FOR MAX PER ROW ?
			if( grid_texts.length <= 30 )
			{
				this.number_of_tiles_per_row = 6;
			}
			// TOO MANY FOR PREVIOUS VALUE ?
			if( grid_texts.length <= 20 )
			{
				this.number_of_tiles_per_row = 5;
			}
			// TOO MANY FOR PREVIOUS VALUE ?
			if( grid_texts.length <= 12 )
			{
				this.number_of_tiles_per_row = 4;
			}
			// TOO MANY FOR PREVIOUS VALUE ?
			if( grid_texts.length <= 9 )
			{
				this.number_of_tiles_per_row = 3;
			}
			// TOO MANY FOR PREVIOUS VALUE ?
			if( grid_texts.length <= 4 )
			{
				this.number_of_tiles_per_row = 2;
			}
			if( grid_texts.length == 3 )
			{
				this.number_of_tiles_per_row = 3;
			}
		}
		else			
		{
			// Grid areas taller than wide use at most 5 tiles per row, stepping down to 1 per row
			// for 1 or 2 tiles, so such tiles stack vertically.
			this.number_of_tiles_per_row = 5;

            // TOO MANY TILES FOR MAX PER ROW ?
			if( grid_texts.length <= 28 )
			{
				this.number_of_tiles_per_row = 4;
			}
			// TOO MANY FOR PREVIOUS VALUE ?
			if( grid_texts.length <= 15 )
			{
				this.number_of_tiles_per_row = 3;
			}
			// TOO MANY FOR PREVIOUS VALUE ?
			if( grid_texts.length <= 6 )
			{
				this.number_of_tiles_per_row = 2;
			}
			// TOO MANY FOR PREVIOUS VALUE ?
			if( grid_texts.length <= 2 )
			{
				this.number_of_tiles_per_row = 1;
			}
		}
		
		int tile_width = parentWidth / this.number_of_tiles_per_row;
		// Integer division rounds down, and the check below adds a row for any remainder. For
		// example, 5 tiles at 2 per row give 2 rows, then 3.
		this.number_of_rows = grid_texts.length / this.number_of_tiles_per_row;
		
		// One more row for the remaining tiles...
		if( grid_texts.length > ( this.number_of_tiles_per_row * this.number_of_rows ) )
		{
			this.number_of_rows++; 
		}
	
		llRows = new LinearLayout[ this.number_of_rows ];
		llTiles = new View[ grid_texts.length ];

		// In the 960-pixel example, 2 tiles at 2 per row make one row, so each tile is 540 by 960.
		int tile_height = parentHeight / this.number_of_rows;
	    
        // NOW WE KNOW THE WIDTH/HEIGHT OF THE TILE : SO WHAT'S THE BEST ICON SIZE ?
	    ////////////////////////////////////////////////////////////////////////////////////////////////
		int icon_height_lo = 0;
		int icon_height_hi = 0;
		int icon_width_lo = 0;
		int icon_width_hi = 0;
		
		// The icon is the smaller of two thirds of the tile's longer side and four fifths of its
		// shorter side. A 540 by 960 tile gets min(640, 432) = 432; a 540 by 480 tile gets
		// min(360, 384) = 360.
		if( tile_height > tile_width )
		{
			// Portrait
			/////////////////////////////////
		    icon_height_lo = ( tile_height * 2 ) / 3;
		    icon_height_hi = ( tile_width * 4 ) / 5;
	
		    if( icon_height_lo > icon_height_hi )
		    {
		    	icon_height_lo = icon_height_hi;
		    }
		    
		    icon_height_hi = icon_height_lo;
		}
		else
		{
			// Landscape
			//////////////////////////////////
		    icon_height_lo = ( tile_width * 2 ) / 3;
		    icon_height_hi = ( tile_height * 4 ) / 5;
	
		    if( icon_height_lo > icon_height_hi )
		    {
		    	icon_height_lo = icon_height_hi;
		    }
	
		    icon_height_hi = icon_height_lo;
		}

	    // Width copies height, so the value passed to addTile below is the same whichever side of
	    // the tile is longer.
	    icon_width_lo = icon_height_lo;
	    icon_width_hi = icon_height_hi; // square icons
	    ////////////////////////////////////////////////////////////////////////////////////////////////
		
	    // ITERATE the HORIZONTAL + VERTICAL TILES...
	    /////////////////////////////////////////////
        int row_pos = 0, tile_pos = 0;
		
        // Each pass builds one row; tile_pos only advances through addTile calls, so the loop ends
        // once every table entry has a tile.
        while( tile_pos != grid_texts.length )
		{
			LinearLayout row = new LinearLayout( this );

            row.setLayoutParams( new LayoutParams( -1, tile_height ) );
            
            // If there are less than maximum tiles per row...
            if( ( grid_texts.length - tile_pos ) < this.number_of_tiles_per_row )
            {
				// A short last row spreads its tiles across the full width; for example, a single
				// leftover tile gets all of parentWidth.
				tile_width = parentWidth / ( grid_texts.length - tile_pos );
            }
            
			// Width used so far in this row...
			width = 0;
			int tile_count = 0;

            do
			{
				// Last Tile - uses all remaining space so the row fills the screen...
				////////////////////////////////////////////////////////////////
            	int this_tile_width = ( tile_pos == ( grid_texts.length - 1 ) ) ? parentWidth - width : tile_width;
            	
            	if( ( width += tile_width ) > parentWidth )
            	{
            		break;
            	}
				
            	addTile( row, tile_pos++, 48, this_tile_width, tile_height, ( ( tile_height > tile_width ) ? icon_height_lo : icon_width_lo ) );

            	tile_count++;
            }
            while( tile_pos != grid_texts.length );
            
            // The number of tiles in a row...
            //////////////////////////////////
            row.setTag( tile_count );
            
            // Add/draw the tiles...
            //////////////////////////////// 
			row.setBackgroundDrawable( newStateList( PreCall.this, false ) );
            
            // make a useful reference...
        	this.llRows[ row_pos ] = row;

        	llMain.addView( row );

            row_pos++;
		}
        
        // Give the first tile the focus...
        //////////////////////////////////////////////////////////////////////
        forceFocus( );
	}
	
    /**
     * Gives tile 0 focus even in touch mode by making it touch-focusable just long enough for
     * requestFocus, then clearing the flag again.
     */
    private void forceFocus( )
    {
		if( llTiles != null )
		{
			llTiles[ 0 ].setFocusableInTouchMode( true );
			llTiles[ 0 ].requestFocus( );
			llTiles[ 0 ].setFocusableInTouchMode( false );
		}
    }
    
	@SuppressWarnings( "deprecation" )
	private void addTile( LinearLayout llRow, int tile_position, int text_size, int tile_width, int tile_height, int icon_size )
    {
		// Each tile is a fresh normal_tile view sized to the width and height computed by
		// createLayout.
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams( tile_width, tile_height );
		
		View grid = mInflater.inflate( R.layout.normal_tile, null );
		grid.setLayoutParams( l );
		grid.setClickable( true );
		
		ViewHolder holder = new ViewHolder( );
		holder.text = ( TextView )grid.findViewById( R.id.text );
		holder.icon = ( ImageView )grid.findViewById( R.id.icon );
		
		// Icon only when there is no text, otherwise text only...
		/////////////////////////////
		if( grid_texts[ tile_position ] == "" )
		{
			// The tables in this class give every tile empty text, so these tiles show only a
			// square icon of icon_size.
			holder.text.setVisibility( View.GONE );
			holder.icon.setLayoutParams( new LinearLayout.LayoutParams( icon_size, icon_size ) );            				
		}
		else
		{
			holder.text.setTextSize( text_size );
			holder.icon.setVisibility( View.GONE );
		}
		
		// Outline or filled?
		/////////////////////
		if( !tile_outline ) 
	    {
			// Without an outline, the text switches to the scanning color when the tile is
			// selected or pressed.
			setTextColors( holder.text, ClickToPhone.text_scanning_color_int, this );
		}
		
		// Text background: transparent when pressed or selected, and a black outline otherwise
		// when tile_outline is set; it is applied only when captions are shown.
		StateListDrawable drawable = new StateListDrawable( );           			

		drawable.addState( new int[ ] { android.R.attr.state_pressed }, getResources( ).getDrawable( R.drawable.shape_transparent ) );
		drawable.addState( new int[ ] { android.R.attr.state_selected }, getResources( ).getDrawable( R.drawable.shape_transparent ) );
		if( tile_outline )
		{
			drawable.addState( new int[ ] { }, getResources( ).getDrawable( R.drawable.shape_black ) );             					    				
		}	
		if( tile_caption ) 
		{
			holder.text.setBackgroundDrawable( drawable );
		}
		
		// Background Color of the tile depending on its action...
		/////////////////////////////////////////////////////////////////////////////////////
		// CALL(NUMBER)
		if( grid_actions[ tile_position ] == action.call )
		{
			// Phone-call tiles are green when idle and take the highlight color when pressed or
			// selected; any highlight other than yellow, pink or green is drawn blue.
			StateListDrawable bgdrawable = new StateListDrawable( );

			if( ClickToPhone.highlight_color.equals( "yellow" ) )
			{
				bgdrawable.addState( new int[ ] { android.R.attr.state_pressed }, getResources( ).getDrawable( R.drawable.shape_yellow ) );
				bgdrawable.addState( new int[ ] { android.R.attr.state_selected }, getResources( ).getDrawable( R.drawable.shape_yellow ) );
			}
			else if( ClickToPhone.highlight_color.equals( "pink" ) )
			{
				bgdrawable.addState( new int[ ] { android.R.attr.state_pressed }, getResources( ).getDrawable( R.drawable.shape_pink ) );
				bgdrawable.addState( new int[ ] { android.R.attr.state_selected }, getResources( ).getDrawable( R.drawable.shape_pink ) );
			}
			else if( ClickToPhone.highlight_color.equals( "green" ) )
			{
				bgdrawable.addState( new int[ ] { android.R.attr.state_pressed }, getResources( ).getDrawable( R.drawable.shape_green ) );
				bgdrawable.addState( new int[ ] { android.R.attr.state_selected }, getResources( ).getDrawable( R.drawable.shape_green ) );
			}
			else
			{
				bgdrawable.addState( new int[ ] { android.R.attr.state_pressed }, getResources( ).getDrawable( R.drawable.shape_blue ) );
				bgdrawable.addState( new int[ ] { android.R.attr.state_selected }, getResources( ).getDrawable( R.drawable.shape_blue ) );
			}
			
			bgdrawable.addState( new int[ ] { }, getResources( ).getDrawable( R.drawable.shape_green ) );
			
			grid.setBackgroundDrawable( bgdrawable );          			    				
		}
		// VOIP CALL(NUMBER)
		else if( ( grid_actions[ tile_position ] == action.video_call ) || 
				   ( grid_actions[ tile_position ] == action.voip_call ) )
		{
			// In "prompt" mode the video tile is light blue and the voice tile yellow, so the two
			// differ; in the single-call modes they are green like the phone tile.
			StateListDrawable bgdrawable = new StateListDrawable( );           			

			if( ClickToPhone.highlight_color.equals( "yellow" ) )
			{
				bgdrawable.addState( new int[ ] { android.R.attr.state_pressed }, getResources( ).getDrawable( R.drawable.shape_yellow ) );
				bgdrawable.addState( new int[ ] { android.R.attr.state_selected }, getResources( ).getDrawable( R.drawable.shape_yellow ) );
			}
			else if( ClickToPhone.highlight_color.equals( "pink" ) )
			{
				bgdrawable.addState( new int[ ] { android.R.attr.state_pressed }, getResources( ).getDrawable( R.drawable.shape_pink ) );
				bgdrawable.addState( new int[ ] { android.R.attr.state_selected }, getResources( ).getDrawable( R.drawable.shape_pink ) );
			}
			else if( ClickToPhone.highlight_color.equals( "green" ) )
			{
				bgdrawable.addState( new int[ ] { android.R.attr.state_pressed }, getResources( ).getDrawable( R.drawable.shape_green ) );
				bgdrawable.addState( new int[ ] { android.R.attr.state_selected }, getResources( ).getDrawable( R.drawable.shape_green ) );
			}
			else
			{
				bgdrawable.addState( new int[ ] { android.R.attr.state_pressed }, getResources( ).getDrawable( R.drawable.shape_blue ) );
				bgdrawable.addState( new int[ ] { android.R.attr.state_selected }, getResources( ).getDrawable( R.drawable.shape_blue ) );
			}
			
    		if( ClickToPhone.mWhatsAppMethod.equals( "prompt" ) )
    		{
				if( grid_actions[ tile_position ] == action.video_call )
				{
					bgdrawable.addState( new int[ ] { }, getResources( ).getDrawable( R.drawable.shape_ltblue ) );				
				}
				else
				{
					bgdrawable.addState( new int[ ] { }, getResources( ).getDrawable( R.drawable.shape_yellow ) );				
				}
			}
    		else
    		{
		    	bgdrawable.addState( new int[ ] { }, getResources( ).getDrawable( R.drawable.shape_green ) );
    		}           						
			
	    	grid.setBackgroundDrawable( bgdrawable );          			    				
		}
		// BACK
		else if( grid_actions[ tile_position ] == action.back )
		{
			// Back tiles are red when idle; here a "green" highlight falls to the blue branch,
			// like any value other than yellow or pink.
			StateListDrawable bgdrawable = new StateListDrawable( );           			

			if( ClickToPhone.highlight_color.equals( "yellow" ) )
			{
				bgdrawable.addState( new int[ ] { android.R.attr.state_pressed }, getResources( ).getDrawable( R.drawable.shape_yellow ) );
				bgdrawable.addState( new int[ ] { android.R.attr.state_selected }, getResources( ).getDrawable( R.drawable.shape_yellow ) );
			}
			else if( ClickToPhone.highlight_color.equals( "pink" ) )
			{
				bgdrawable.addState( new int[ ] { android.R.attr.state_pressed }, getResources( ).getDrawable( R.drawable.shape_pink ) );
				bgdrawable.addState( new int[ ] { android.R.attr.state_selected }, getResources( ).getDrawable( R.drawable.shape_pink ) );
			}
			else
			{
				bgdrawable.addState( new int[ ] { android.R.attr.state_pressed }, getResources( ).getDrawable( R.drawable.shape_blue ) );
				bgdrawable.addState( new int[ ] { android.R.attr.state_selected }, getResources( ).getDrawable( R.drawable.shape_blue ) );
			}
			
			bgdrawable.addState( new int[ ] { }, getResources( ).getDrawable( R.drawable.shape_red ) );
			
			grid.setBackgroundDrawable( bgdrawable );          			    				
		}
		// THE REST...
		//////////////    				
		else
		{
			// Any other action uses the shared state list.
			grid.setBackgroundDrawable( newStateList( PreCall.this, true ) );
		}
		
		// The click listener uses this position tag to find the tile's action in grid_actions.
		grid.setTag( tile_position );
		
		// Content of the tile (icon, text etc)...
		//////////////////////////////////////////
		setHolderContent( holder, tile_position, false );
		
		// With captions off, the text is blanked and shrunk to size 1.
		if( !tile_caption )
		{
			holder.text.setText( "" );
	    	holder.text.setTextSize( 1 );
		}

		// Install this tile listener...
		/////////////////////////////////
		grid.setOnClickListener( on_click_listener );
	    
        // Add tile to the current row...
		/////////////////////////////////
        llRow.addView( grid );
        
        // also store it for IR navigation and focus...
		///////////////////////////////////////
        if( tile_position >= 0 )
        {
            this.llTiles[ tile_position ] = grid;
        }
    }
    
	private void setHolderContent( ViewHolder holder, int position, boolean normal_tile ) 
	{
		// Negative positions are ignored.
		if( position < 0 )
		{
			return;
		}
		
        // TEXT
		//////
		holder.text.setText( grid_texts[ position ] );
        
        // ICON 
		////////////
		if( grid_icons[ position ] != -1 )
        {
			// -1 in grid_icons means no icon; other values are drawable ids, recolored by
			// createTransparentIcon.
			holder.icon.setImageBitmap( createTransparentIcon( grid_icons[ position ] ) );
        }
    }
	
	static void setTextColors( TextView tv, int text_color, Context Ctx )
	{
		// ColorStateList takes the first state set that matches, in order: selected, pressed,
		// enabled. Selected and pressed use the scanning color, and an enabled tile otherwise uses
		// text_color.
		int text_scanning_color_int = ( ClickToPhone.text_scanning_color_int );

        int[ ][ ] tstates = new int[ ][ ] 
		{
			new int[ ] { android.R.attr.state_selected },
            new int[ ] { android.R.attr.state_pressed },
            new int[ ] { android.R.attr.state_enabled },
        };
        
        int[ ] tcolors = new int[ ] 
		{
			text_scanning_color_int,
            text_scanning_color_int,
            text_color,
        };

        ColorStateList ctextState = new ColorStateList( tstates, tcolors );

        tv.setTextColor( ctextState );
    }

	/**
	 * Pressed and selected states get a yellow, pink or blue highlight, or green for any other
	 * setting. When set_tile is true a default state follows, chosen from the static tile_color,
	 * so its value at call time decides the idle background.
	 */
	static StateListDrawable newStateList( Context Ctx, boolean set_tile )
    {
		StateListDrawable drawable = new StateListDrawable( );           			

		// Highlighting (when PRESSED/SELECTED)
		///////////////////////////////////////////////////////////////////////////
		if( ClickToPhone.highlight_color.equals( "yellow" ) )
		{
			drawable.addState( new int[ ] { android.R.attr.state_pressed }, ClickToPhone.getMyDrawable( Ctx, R.drawable.shape_yellow ) );
			drawable.addState( new int[ ] { android.R.attr.state_selected }, ClickToPhone.getMyDrawable( Ctx, R.drawable.shape_yellow ) );
		}
		else if( ClickToPhone.highlight_color.equals( "pink" ) )
		{
			drawable.addState( new int[ ] { android.R.attr.state_pressed }, ClickToPhone.getMyDrawable( Ctx, R.drawable.shape_pink ) );
			drawable.addState( new int[ ] { android.R.attr.state_selected }, ClickToPhone.getMyDrawable( Ctx, R.drawable.shape_pink ) );
		}
		else if( ClickToPhone.highlight_color.equals( "blue" ) )
		{
			drawable.addState( new int[ ] { android.R.attr.state_pressed }, ClickToPhone.getMyDrawable( Ctx, R.drawable.shape_blue ) );
			drawable.addState( new int[ ] { android.R.attr.state_selected }, ClickToPhone.getMyDrawable( Ctx, R.drawable.shape_blue ) );
		}
		else
		{
	    	drawable.addState( new int[ ] { android.R.attr.state_pressed }, ClickToPhone.getMyDrawable( Ctx, R.drawable.shape_green ) );
	    	drawable.addState( new int[ ] { android.R.attr.state_selected }, ClickToPhone.getMyDrawable( Ctx, R.drawable.shape_green ) );
		}
		
		// Tile color when NOT PRESSED
		///////////////////////////////
		if( set_tile )
		{    		
			// "semi" and "transparent" map to their own shape, "keyboard" to the shape named by
			// ClickToPhone.mKeyBackground, and anything else to the transparent shape.
			if(
			    ( tile_color.equals( "semi"        ) ) || 
                ( tile_color.equals( "transparent" ) ) 
				)
			{
				drawable.addState( new int[ ] { }, ClickToPhone.getMyDrawable( Ctx, ClickToPhone.getShapeId( tile_color ) ) );
			}
			else if( tile_color.equals( "keyboard" ) )
			{
				drawable.addState( new int[ ] { }, ClickToPhone.getMyDrawable( Ctx, ClickToPhone.getShapeId( ClickToPhone.mKeyBackground ) ) );
			}
			else
			{
				drawable.addState( new int[ ] { }, ClickToPhone.getMyDrawable( Ctx, ClickToPhone.getShapeId( "transparent" ) ) );
			}
		}
		
		return drawable;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    // ICON GENERATOR
    ///////////////////////////////////////////////////////////////////////////////////////////
    
	private Bitmap createTransparentIcon( int color_icon )
    {
		// extractAlpha keeps only the icon's shape as a mask. Drawing that mask with the paint
		// fills it in one color, giving an icon of the source's size tinted with the crosshairs
		// color.
		Bitmap sourceBitmap = BitmapFactory.decodeResource( getResources( ), color_icon );
		Bitmap resultBitmap = Bitmap.createBitmap( sourceBitmap.getWidth( ), sourceBitmap.getHeight( ), Config.ARGB_8888 );
		Canvas canvas = new Canvas( resultBitmap );
		canvas.drawBitmap( sourceBitmap.extractAlpha( ), 0, 0, getPaint( ) );
		
		return resultBitmap;
    }

	private Paint getPaint( ) 
	{
		Paint paint = new Paint( Paint.FILTER_BITMAP_FLAG );
		// Adding 255 << 24 and subtracting 0xFF000000 cancel out in int arithmetic, so the paint
		// gets crosshairs_color_int unchanged.
		paint.setColor( ClickToPhone.crosshairs_color_int + ( 255 << 24 ) - 0xFF000000 );
		paint.setStyle( Style.FILL_AND_STROKE );
		return paint;
	}
	
    ///////////////////////////////////////////////////////////////////////////////////////////
    // UTILITY FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////////////////////

	public static void callWhatsApp( Context ctx, String callername, String callernumber, boolean bVideo )
	{
		// Nothing happens unless both the name and the number are non-empty.
		if( callername == null )
		{
			return;
		}
		if( callername.equals( "" ) )
		{
			return;
		}
		if( callernumber == null )
		{
			return;
		}
		if( callernumber.equals( "" ) )
		{
			return;
		}

		// The MIME type selects WhatsApp's video-call or voice-call data row in the contacts
		// provider.
		String mimetype = null;
		
		if( bVideo )
		{
			mimetype = "vnd.android.cursor.item/vnd.com.whatsapp.video.call";
		}
		else
		{
			mimetype = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call";
		}
		
		// Scans every contacts Data row, sorted by display name, for one with the same display
		// name, the chosen MIME type and a non-empty number.
		Cursor c = ctx.getApplicationContext( ).getContentResolver( ).query( ContactsContract.Data.CONTENT_URI, null, null, null, "display_name" );

        while( c.moveToNext( ) ) 
        {
            Long contactid = c.getLong( c.getColumnIndex( ContactsContract.Data._ID ) );
            String name =    c.getString( c.getColumnIndex( ContactsContract.Data.DISPLAY_NAME ) );
            String number =  c.getString( c.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ) );
			String mime =    c.getString( c.getColumnIndex( ContactsContract.Data.MIMETYPE ) );
            
            if( callername.equals( name ) && mimetype.equals( mime ) && ( number != null ) && ( !number.equals( "" ) ) )
            {
            	// Strips the WhatsApp address suffix so the stored value can be compared with
            	// callernumber.
            	number = number.replace( "@s.whatsapp.net", "" );
        		
				// For example, "0123456789" becomes "123456789", which must appear inside a stored
				// "44123456789". Any other form, including a "00" or "+" prefix, must itself
				// contain the stored number, as "+44123456789" contains "44123456789".
				boolean match = false;

				// A national number loses its leading 0 and is then looked up inside the international one
				if( callernumber.startsWith( "0" ) && !callernumber.startsWith( "00" ) )
				{
					if( number.contains( callernumber.substring( 1 ) ) )
					{
						match = true;
					}
				}
				else
				{
					if( callernumber.contains( number ) )
					{
						match = true;
					}
				}
				
				if( match )
				{
		        	// make an intent to go with it...
		            /////////////////////////////////////
					String urlPrefix = "content://com.android.contacts/data/";
		
		        	// launch a VIDEO/VOIP call in WhatsApp
		        	////////////////////////////////////////////////////////////////////////////////////////////////////
		            Intent intent = new Intent( );
		            intent.setAction( Intent.ACTION_VIEW );
		            // The data URI carries the matching row's _ID, and the same MIME type is sent.
		            // FLAG_ACTIVITY_NEW_TASK is needed because ctx may be a non-Activity context.
		            intent.setDataAndType( Uri.parse( urlPrefix + String.valueOf( contactid ) ), mimetype );
		            intent.setPackage( "com.whatsapp" );
		            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		            ctx.startActivity( intent );

		            // The call is only pending here, the AccessibilityService takes over
		            ClickToPhone.sendMyBroadcast( ctx, new Intent( WHATS_APP_PENDING ) );

		            // SPEAKER PHONE MODE
		            if( ClickToPhone.mSpeakerPhone )
		            {
		            	// Speakerphone is requested only when the app setting asks for it.
		            	ClickToPhone.sendMyBroadcast( ctx, new Intent( "BigEasy.TURN_ON_SPEAKERPHONE" ) );
		            }
		            
		        	// Records the call type for MyAccessibilityService; the break means only the
		        	// first matching row launches a call.
		        	MyAccessibilityService.bVideoCall = bVideo;
		            
	                break;
				}
	        }
		}
		
		// Reached both after a match and when nothing matched; with no match, no intent or
		// broadcast is sent.
		c.close( );
	}
	
	/**
	 * Uses the same name and number matching as callWhatsApp, but only against WhatsApp voice-call
	 * rows. It returns true at the first match, and false for empty input, a missing resolver or
	 * cursor, or no match.
	 */
	public static boolean isWhatsAppContact( Context mContext, String callername, String callernumber ) 
	{
		boolean found = false;

		if( callername == null )
		{
			return false;
		}
		if( callername.equals( "" ) )
		{
			return false;
		}
		if( callernumber == null )
		{
			return false;
		}
		if( callernumber.equals( "" ) )
		{
			return false;
		}

		ContentResolver contentResolver = mContext.getContentResolver( );
		if( contentResolver == null )
		{
			return false;
		}
		
		Cursor cursor = contentResolver.query( ContactsContract.Data.CONTENT_URI, null, null, null, "display_name" );
		if( cursor == null )
		{
			return false;
		}
		
		while( cursor.moveToNext( ) ) 
		{
			String name    = cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME ) );
            String number  = cursor.getString( cursor.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ) );
            String mimetype = cursor.getString( cursor.getColumnIndex( ContactsContract.Data.MIMETYPE ) );
            
			// ENSURE stored data is all together...
			if( ( name != null ) && ( !name.equals( "" ) ) )
			{
				// THEN(LOOK)
				if( name.equals( callername ) )
				{
					if( ( mimetype != null ) && ( !mimetype.equals( "" ) ) )
					{
						// THEN(LOOK)
						if( mimetype.equals( "vnd.android.cursor.item/vnd.com.whatsapp.voip.call" ) )
						{
							if( ( number != null ) && ( !number.equals( "" ) ) )
							{
				            	number = number.replace( "@s.whatsapp.net", "" );
				            	
								boolean match = false;
								
								// A national number loses its leading 0 and is then looked up inside the international one
								if( callernumber.startsWith( "0" ) && !callernumber.startsWith( "00" ) )
								{
									if( number.contains( callernumber.substring( 1 ) ) )
									{
										match = true;
									}
								}
								else
								{
									if( callernumber.contains( number ) )
									{
										match = true;
									}
								}
								
								if( match )
								{
									found = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		cursor.close( );
		
		return found;
	}
	
	/**
	 * Resets and recomputes bWhatsAppInstalled, returning false at once when VOIP is disabled.
	 * Otherwise it scans installed packages and stops at the first whose name contains
	 * "com.whatsapp", so any longer package name containing that text also counts.
	 */
	private boolean isWhatsAppInstalled( )
	{
		bWhatsAppInstalled = false;
		
		if( !ClickToPhone.mEnableVOIP )
		{
			return false;
		}
	
		// Let's see if Whatsapp is installed...
        //////////////////////////////////////
        PackageManager pm = this.getPackageManager( );
        List<PackageInfo> packages = pm.getInstalledPackages( 0 );
        for( int i = 0; i < packages.size( ); i++ ) 
        {
        	if( packages.get( i ).packageName.contains( "com.whatsapp" ) )
            {
            	bWhatsAppInstalled = true;
            	
            	break;
            }
        }
		
        return bWhatsAppInstalled;
	}
	
	/**
	 * Tile table for "prompt" mode. texts, icons and actions are parallel arrays indexed by tile
	 * position and must keep equal lengths; having four tiles also switches the IR receiver to its
	 * four-key mapping.
	 */
	private final static class grid_phone_settings 
	{
		public final static int[ ] icons   = new int[ ] 
		{
			R.drawable.comment,
			R.drawable.video_camera,
			R.drawable.phone,
			R.drawable.delete,
		};
	
		public final static String[ ] texts = new String[ ] 
		{
			"",
			"",
			"",
			""
		};
		
		public final static int[ ] actions = new int[ ] 
		{
			action.voip_call,
			action.video_call,
			action.call,
			action.back
		};
    };

	/**
	 * Voice-only WhatsApp table: voice call, then back.
	 */
	private final static class grid_phone_simple_voip_call 
	{
		public final static int[ ] icons   = new int[ ] 
		{
			R.drawable.comment,
			R.drawable.delete,
		};
	
		public final static String[ ] texts = new String[ ] 
		{
			"",
			""
		};
		
		public final static int[ ] actions = new int[ ] 
		{
			action.voip_call,
			action.back
		};
	}

	/**
	 * Video-only WhatsApp table: video call, then back.
	 */
	private final static class grid_phone_simple_video_call 
	{
		public final static int[ ] icons   = new int[ ] 
		{
			R.drawable.video_camera,
			R.drawable.delete,
		};
	
		public final static String[ ] texts = new String[ ] 
		{
			"",
			""
		};
		
		public final static int[ ] actions = new int[ ] 
		{
			action.video_call,
			action.back
		};
	}
	
	/**
	 * Default table, phone call then back, used whenever WhatsApp is not offered.
	 */
	private final static class grid_phone_simple 
	{
		public final static int[ ] icons   = new int[ ] 
		{
			R.drawable.phone,
			R.drawable.delete
		};
	
		public final static String[ ] texts = new String[ ] 
		{
			"",
			""
		};
		
		public final static int[ ] actions = new int[ ] 
		{
			action.call,
            action.back
		};
	}
    
	/**
	 * Action codes, compared only for equality against grid_actions entries in this class.
	 */
	private final static class action
    {
    	public final static int call = 0;
    	public final static int voip_call = 2;
    	public final static int video_call = 3;
    	public final static int back = 1;
    	public final static int noaction = -1;
    }
	
	
	/**
	 * Static, so shared by every PreCall instance and by the static newStateList; set in
	 * onPostCreate.
	 */
	private static String tile_color;
	private static boolean tile_outline;
	private static boolean tile_caption;

	/**
	 * The active tile table. onPostCreate points these at one grid_ class's arrays, and
	 * createLayout, the click listener and the IR receiver read them.
	 */
	private static String[ ] grid_texts;
	private static int[ ] grid_icons;
	private static int[ ] grid_actions;
	
	/**
	 * Delay between launching WhatsApp and running runStartWhatsAppSoftKeys.
	 */
	private static final int DELAY_1000_MS = 1000;
    
	// ---------------------------------------
    // WHATSAPP SPECIFIC TILE PROCESSING
    // ---------------------------------------
	private Runnable runStartWhatsAppSoftKeys = new Runnable( ) 
	{
		@Override
		public void run( ) 
		{
    		// Sent one second after the WhatsApp launch, after which the page closes.
    		ClickToPhone.sendMyBroadcast( PreCall.this, new Intent( "BigEasy.WHATS_APP_CALL_STARTED" ) );
    		
    		finish( );
		}
	};
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    // CLICK ACTIONS
    ///////////////////////////////////////////////////////////////////////////////////////////
	
	private OnClickListener on_click_listener = new OnClickListener( ) 
	{
		@Override
		public void onClick( View v ) 
		{
            // Haptic Feedback via vibration...
            ///////////////////////////////////
			((Vibrator)getSystemService( VIBRATOR_SERVICE )).vibrate( 40 );
			
			// The tile's position tag indexes grid_actions to pick the action.
			if( PreCall.grid_actions[ (Integer)v.getTag( ) ] == action.call )
			{
                // Only if there is no other action on the go !
                /////////////////////////////////////////////////
				if( !mTelephony.isVoipIdle( ) || !mTelephony.isPhoneIdle( ) )
				{
					return;
				}
				
				mTelephony.DialNumber( ClickToPhone.contact_number );
			}
			else if( PreCall.grid_actions[ (Integer)v.getTag( ) ] == action.voip_call )
			{
				// WhatsApp calls also need a network connection; each failed check returns without
				// doing anything.
				if( !ClickToPhone.isOnLine( PreCall.this, true ) )
				{
					return;
				}
				
                // Only if there is no other action on the go !
                /////////////////////////////////////////////////
				if( !mTelephony.isVoipIdle( ) || !mTelephony.isPhoneIdle( ) )
				{
					return;
				}

	    		callWhatsApp( PreCall.this, ClickToPhone.contact_name, ClickToPhone.contact_number, false );

                // Broadcasts the call start and finishes this page one second later; if the page
                // is destroyed first, onDestroy cancels it.
                mHandler.postDelayed( runStartWhatsAppSoftKeys, DELAY_1000_MS );
			}
			else if( PreCall.grid_actions[ (Integer)v.getTag( ) ] == action.video_call )
			{
				if( !ClickToPhone.isOnLine( PreCall.this, true ) )
				{
					return;
				}
				
                // Only if there is no other action on the go !
                /////////////////////////////////////////////////
				if( !mTelephony.isVoipIdle( ) || !mTelephony.isPhoneIdle( ) )
				{
					return;
				}

	    		callWhatsApp( PreCall.this, ClickToPhone.contact_name, ClickToPhone.contact_number, true );

                // Same delayed follow-up as the voice call.
                mHandler.postDelayed( runStartWhatsAppSoftKeys, DELAY_1000_MS );
			}
			else if( PreCall.grid_actions[ (Integer)v.getTag( ) ] == action.back )
			{
				// Back simply closes the page.
				finish( );
			}
		}
	};
}
