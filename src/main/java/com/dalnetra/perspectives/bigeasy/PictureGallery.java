/*
 * Shows the pictures on external storage one at a time, with a row of three tiles underneath that
 * step back, exit, or step forward through a MediaStore cursor. onCreate queries the cursor and
 * registers three broadcast receivers. onPostCreate copies the static tile tables, builds the
 * layout and shows the starting picture. onDestroy closes the cursor and unregisters the
 * receivers. Tile taps, IR-command broadcasts and the gallery-open broadcast all end at the tiles;
 * the broadcasts do it by sending a pointer event aimed at a tile's centre. When started with a
 * TIMEOUT extra, each shown picture restarts a 20-second timer that finishes the activity.
 */
package com.dalnetra.perspectives.bigeasy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class PictureGallery extends Activity {
	
	/**
	 * Cursor over the image rows, read by getBitmap and the navigation methods. It stays null when
	 * neither query returns a cursor, and onDestroy closes it.
	 */
	Cursor mImageExternalCursor=null;
	/**
	 * getBitmap reads DATA as the file path and ORIENTATION as the rotation in degrees. The other
	 * two columns are only fetched.
	 */
	public static final String[] image_projection = new String[] {
		MediaStore.Images.ImageColumns._ID,
		MediaStore.Images.ImageColumns.ORIENTATION,
		MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.ImageColumns.DATE_TAKEN
	};
	/**
	 * Sorts newest first, so row 0 is the picture with the latest date taken.
	 */
	public static final String MEDIA_ORDER = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
	/**
	 * Timeout in milliseconds (20 000).
	 */
	public static final int TIME_OUT=20*1000;
	/**
	 * Static, so it is shared by every instance. It is true from the start of onCreate until
	 * onDestroy.
	 */
	public static boolean bInPictureGallery=false;
	
	/**
	 * llTiles is indexed by tile position, which is also the index into grid_texts, grid_icons and
	 * grid_actions.
	 */
	private LinearLayout[] llRows;
	private View[] llTiles;
	private int number_of_rows;
	private int number_of_tiles_per_row;
	private Handler mHandler = new Handler();
	private boolean bRunTimeout;
	private ImageView ivPicture;
	/**
	 * Cursor row of the picture being shown. The navigation methods wrap it within 0..count-1.
	 */
	private int selectedPictureIndx=0;
	private LayoutInflater mInflater;
	/**
	 * These three arrays are parallel by tile position. onPostCreate fills them from
	 * picture_gallery_buttons.
	 */
	private static int[] grid_icons;							// icon of each tile
	private static String[] grid_texts;							// text of each tile
	private static int[] grid_actions;							// action of a tile
	private static boolean tile_outline;						// tile outlined or not
	private static boolean tile_caption;						// tile has caption or not
	private static String tile_color;							// tile color
	
//********************************************************************
// define the actions available to each tile
//********************************************************************
	private static final class action {
		/**
		 * Values stored in grid_actions and compared in on_click_listener.
		 */
		public static final int noaction=-1;
		public static final int previous=0;
		public static final int exit=1;
		public static final int next=2;
	}

	
	
	public void onCreate(Bundle savedInstanceState) {
		// The flag is set before anything else in onCreate can fail.
		super.onCreate(savedInstanceState);bInPictureGallery=true;
		
		ClickToPhone.setContent(this,R.layout.homepage2, R.string.dialer_name,null,ClickToPhone.background_color.equals("wallpaper"));
		
		Bundle extras = getIntent().getExtras();
        // With no extras the timeout stays off. getBoolean also gives false when extras exist but
        // TIMEOUT is absent.
        if(extras==null) bRunTimeout=false;
        else bRunTimeout=extras.getBoolean("TIMEOUT");
        
        // rFinishActivity handles both actions the same way: it finishes the activity.
        IntentFilter iFilter0 = new IntentFilter();
        iFilter0.addAction("BigEasy.FINISH_ACTIVITIES");									// finish activity on this intent
        iFilter0.addAction("BigEasy.SCAN_CONTACTS");										// finish activity on this intent as well
        ClickToPhone.registerMyReceiver(this,rFinishActivity,iFilter0);

        ClickToPhone.registerMyReceiver(this,rNewIrCommand,new IntentFilter("BigEasy.NEW_IR_COMMAND"));
        // An OPEN_GALLERY broadcast that arrives while the gallery is open is handled by
        // rNextPicture, which taps the next tile.
        ClickToPhone.registerMyReceiver(this,rNextPicture,new IntentFilter("BigEasy.OPEN_GALLERY"));
        
        mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        // True once either query returns without throwing, even if it returned null.
        boolean bFree=false;
//**********************************************************************
// read pictures from the external memory
//**********************************************************************
        try {
        	mImageExternalCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image_projection, "", null, MEDIA_ORDER);
        	// bFree becomes true when the sorted query, or the unsorted one below, returns without
        	// throwing. The unsorted query runs only if no cursor was obtained.
        	bFree=true;
        }
        catch(Exception e) {}
        // Falls back to the same query without ORDER BY when the sorted one left no cursor. Rows
        // then come in the provider's default order.
        if(mImageExternalCursor==null) {
            try {
            	mImageExternalCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image_projection, "", null, null);
            	bFree=true;
            }
            catch(Exception e) {
            	bFree=false;
            }
        }
        // The warning appears only when both queries threw. A query that returns null without
        // throwing sets bFree and shows no message.
        if(bFree==false) ClickToPhone.showMsgPanel(this,getResources().getString(R.string.cannot_access_images),R.drawable.warning,ClickToPhone.LENGTH_SHORT);

        // Starts on the last row; with the descending sort that is the oldest picture. An empty
        // cursor gives -1, which the next line clamps to 0.
        if(mImageExternalCursor!=null) selectedPictureIndx=mImageExternalCursor.getCount()-1;
        if(selectedPictureIndx<0) selectedPictureIndx=0;
        // The first countdown starts here; selectItem restarts it on each picture shown.
        if(bRunTimeout) mHandler.postDelayed(runTimeout,TIME_OUT);
	}
	
	public void onResume() {
		super.onResume();
		ClickToPhone.fullScreenMode(this);
	}
	
	public void onDestroy() {
		// Releases what onCreate acquired. Removing runTimeout stops a pending finish() from
		// running after destruction.
		if(mImageExternalCursor!=null) mImageExternalCursor.close();
		unregisterReceiver(rFinishActivity);
        unregisterReceiver(rNewIrCommand);
        unregisterReceiver(rNextPicture);
        mHandler.removeCallbacks(runTimeout);
		bInPictureGallery=false;
		super.onDestroy();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Called each time the window regains focus, not only the first time.
			WakeLockService.requestDismissKeyguard(this);
		}
	}
	
	public void onPostCreate(Bundle savedInstanceState) {

		// "keyboard" makes newStateList give each tile the background shape named by
		// ClickToPhone.mKeyBackground.
		tile_color="keyboard";
		tile_caption=ClickToPhone.mTileCaption;												// save it for faster access
		tile_outline=ClickToPhone.mTileOutline;												// save it for faster access
		
		grid_texts=picture_gallery_buttons.texts;											// save tiles texts
		grid_icons=picture_gallery_buttons.icons;											// save tiles icons
		grid_actions=picture_gallery_buttons.actions;										// save tiles actions

		// createLayout reads grid_texts and the other tables, so it must come after the
		// assignments above. It also creates ivPicture, which selectItem needs.
		createLayout();
		
		selectItem(selectedPictureIndx,false);
		
		super.onPostCreate(savedInstanceState);
	}
	
	public boolean onKeyUp(int keyCode,KeyEvent event) {
		switch(keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	// Tells the main view to show itself, then lets the default key handling run.
	    	ClickToPhone.sendMyBroadcast(this,new Intent("BigEasy.SHOW_MAIN_VIEW"));
	    	break;
		}
	    return super.onKeyUp(keyCode, event);
	}

//********************************************************************
// broadcast receiver to finish() the activity
//********************************************************************
	private BroadcastReceiver rFinishActivity=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,Intent intent) {
			finish();
		}
	};

//********************************************************************
// broadcast receiver to receive the next picture intent
//********************************************************************
	private BroadcastReceiver rNextPicture=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,Intent intent) {
			int location[]=new int[2];
			// Simulates a tap by broadcasting the screen coordinates of tile 2's centre (the next
			// tile). For example, a tile at (720,1600) sized 360x320 gives (900,1760). It relies
			// on createLayout having filled llTiles.
			llTiles[2].getLocationOnScreen(location);
			Intent in_pointer=new Intent("BigEasy.INJECT_POINTER_EVENT");
			in_pointer.putExtra("MOUSE_XPOS",location[0]+(llTiles[2].getWidth()/2));
			in_pointer.putExtra("MOUSE_YPOS",location[1]+(llTiles[2].getHeight()/2));
			ClickToPhone.sendMyBroadcast(PictureGallery.this,in_pointer);
		}
	};

// ********************************************************************
// timeout runnable to exit the picture gallery
// ********************************************************************
	private Runnable runTimeout = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};
	
	private static final class picture_gallery_buttons {
		/**
		 * Listed left to right: previous, exit, next. The icons, texts and actions arrays stay
		 * parallel, and the empty texts leave every caption blank.
		 */
		public static final int icons[]={								// order as defined below
			R.drawable.arrow_left_2,
			R.drawable.delete,
			R.drawable.arrow_right_2,
		};
		public static final String texts[]={"","",""};
		public static final int actions[]={
			action.previous,
			action.exit,
			action.next,
		};
	}

	public static class ViewHolder {
		int position;											// position of the tiles within grid_texts[] and grid_icons[]
		TextView text;											// text of the tile
		ImageView icon;											// icon of the tile	
	}

	/**
	 * No-op when the timeout is disabled. Removing the old callback first keeps at most one
	 * finish() pending, so the 20 seconds always count from the last picture shown.
	 */
	private void resetTimeout() {
		if(bRunTimeout==false) return;
		mHandler.removeCallbacks(runTimeout);
		mHandler.postDelayed(runTimeout,TIME_OUT);
	}

	private void createLayout() {

		LinearLayout root_layout=(LinearLayout)findViewById(R.id.container);
		// Clearing the container stops a second call from stacking a new picture area and row
		// under the old ones.
		root_layout.removeAllViews();
		
		ClickToPhone.setBackgroundColor(root_layout);

		int height_pixels=getResources().getDisplayMetrics().heightPixels;
		// When mHideSettings is set and API 17+ reports a status-bar height, a spacer of that
		// height goes at the top, and the same height comes out of the space shared by the picture
		// and tiles.
		if(ClickToPhone.mHideSettings) {
	        int statusBarHeight=0;
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
				int resourceId=getResources().getIdentifier("status_bar_height","dimen","android");
				if(resourceId>0) statusBarHeight=getResources().getDimensionPixelSize(resourceId);
			}
	        if(statusBarHeight>0) {
				LinearLayout llStatusBarHeight=new LinearLayout(this);
				llStatusBarHeight.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,statusBarHeight));
				root_layout.addView(llStatusBarHeight);					// width doesn't matter, set to max anyway
				height_pixels=height_pixels-statusBarHeight;
	        }
		}

		int width_pixels=getResources().getDisplayMetrics().widthPixels;
		// For example, 1920 px left for content gives TILE_HEIGHT 320 and PICTURE_HEIGHT 1600,
		// with integer division.
		int TILE_HEIGHT=height_pixels/6;								// tiles take 1/6 of the height
		
		int PICTURE_HEIGHT=height_pixels-TILE_HEIGHT;					// picture takes 5/6 of the height
		
		LinearLayout llPicture=new LinearLayout(this);
		llPicture.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,PICTURE_HEIGHT));
		ivPicture=new ImageView(this);
		ivPicture.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		llPicture.addView(ivPicture);
		root_layout.addView(llPicture);
		
		number_of_tiles_per_row=3;
		int TILE_WIDTH=width_pixels/number_of_tiles_per_row;
		
		// Ceiling division: 3 tiles make 1 row, and 4 tiles would make 2.
		number_of_rows=grid_texts.length/number_of_tiles_per_row;
		if(grid_texts.length>number_of_rows*number_of_tiles_per_row) number_of_rows++;
		llRows=new LinearLayout[number_of_rows];
		llTiles=new View[grid_texts.length];

		int tile_height=TILE_HEIGHT/number_of_rows;						// case for the tiles are fitted in the height
		// getBottom() is 0 before the container's first layout pass. Once it is non-zero, the
		// container's full bottom is divided among the rows instead.
		if(root_layout.getBottom()!=0) tile_height=root_layout.getBottom()/number_of_rows;

		int icon_size;
		// The icon is the smaller of 2/3 of the tile's longer side and 4/5 of its shorter side.
		// For example, TILE_WIDTH 360 and tile_height 320: size1 = 240, size2 = 256, icon 240.
		if(tile_height>TILE_WIDTH) {									// get size for the tiles icons (height of the tile * 2/3)
			int size1=tile_height*2/3;
			int size2=TILE_WIDTH*4/5;
			if(size1>size2) icon_size=size2;
			else icon_size=size1;
		}
		else {
			int size1=TILE_WIDTH*2/3;
			int size2=tile_height*4/5;
			if(size1>size2) icon_size=size2;
			else icon_size=size1;
		}
		
		int contact_index=0;
		// Builds rows until every tile is placed. A last row with fewer tiles than
		// number_of_tiles_per_row spreads them across the full width.
		for(int row_indx=0;contact_index!=grid_texts.length;row_indx++) {
			LinearLayout llRow=new LinearLayout(this);
			llRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,tile_height));
            int nb_tiles_per_row=number_of_tiles_per_row;
            int tile_width=TILE_WIDTH;
            if(grid_texts.length-contact_index<number_of_tiles_per_row) {
            	nb_tiles_per_row=grid_texts.length-contact_index;
            	tile_width=width_pixels/nb_tiles_per_row;
            }
            int row_tiles=0;
            int total_width=0;
            do {
            	int this_width=tile_width;
            	// The final tile takes whatever width is left, so it absorbs the remainder of the
            	// integer division. A width of 1081 gives 360, 360 and 361.
            	if(contact_index==grid_texts.length-1) this_width=width_pixels-total_width;
            	total_width+=tile_width;
            	// Ends the row once the running width of full tiles would pass the screen width.
            	if(total_width>width_pixels) break;
				addTile(llRow,contact_index,0,this_width,tile_height,icon_size);
                contact_index++;
                row_tiles++;
                if(contact_index==grid_texts.length) break;
            } while(true);
			// The tag holds the number of tiles placed in this row.
			llRow.setTag(row_tiles);
			// Rows get only pressed and selected highlights, with no default background.
			llRow.setBackgroundDrawable(newStateList(this,false,0));
			llRows[row_indx]=llRow;
			root_layout.addView(llRow);
		}
		
		forceFocus();
	}
	
//********************************************************************
// give the focus to the first tile
//********************************************************************
	private void forceFocus() {
		if(llTiles==null) return;
		// Makes the tile focusable in touch mode so that requestFocus can succeed in touch mode,
		// then turns that back off.
		llTiles[0].setFocusableInTouchMode(true);
		llTiles[0].requestFocus();
		llTiles[0].setFocusableInTouchMode(false);
	}

//********************************************************************
// run the action of the clicked tile
//********************************************************************
	private View.OnClickListener on_click_listener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Vibrator vibrator=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			// A 40 ms vibration confirms the tap. The tag read next is the position that addTile
			// stored.
			vibrator.vibrate(40);
			int tile_number=(Integer)v.getTag();
			if(grid_actions[tile_number]==action.previous) previousPicture();
			else if(grid_actions[tile_number]==action.next) nextPicture();
			else if(grid_actions[tile_number]==action.exit) {
				// Exit shows the main view before finishing, the same as the Back key.
				ClickToPhone.sendMyBroadcast(PictureGallery.this,new Intent("BigEasy.SHOW_MAIN_VIEW"));
				finish();
			}
		}
	};

//********************************************************************
// add a new tile
//********************************************************************
	private void addTile(LinearLayout llRow,int position,int title_size,int tile_width,int tile_height,int icon_size) {
		
        // createLayout always passes title_size 0, which takes the first branch: the text is
        // hidden and the icon is made an icon_size square.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(tile_width,tile_height);
		View v=mInflater.inflate(R.layout.normal_tile,null);
		v.setLayoutParams(params);
		v.setClickable(true);
		
		ViewHolder holder=new ViewHolder();
		holder.text=(TextView)v.findViewById(R.id.text);
		holder.icon=(ImageView)v.findViewById(R.id.icon);
		
		if(title_size==0) {
			holder.text.setVisibility(View.GONE);
			holder.icon.setLayoutParams(new LinearLayout.LayoutParams(icon_size,icon_size));
		}
		else {
			holder.text.setTextSize(title_size);
			holder.icon.setVisibility(View.GONE);
		}
		// Without outlines, the caption text switches to the scanning colour while the tile is
		// selected or pressed.
		if(tile_outline==false) setTextColors(holder.text,ClickToPhone.text_normal_color_int,this);
		// The caption background is transparent when pressed or selected. It gets a black default
		// only when tiles are outlined, and it is applied only when captions are on.
		StateListDrawable drawable=new StateListDrawable();											// caption is transparent when selected or pressed
		drawable.addState(new int[] { android.R.attr.state_pressed },getResources().getDrawable(R.drawable.shape_transparent));
		drawable.addState(new int[] { android.R.attr.state_selected },getResources().getDrawable(R.drawable.shape_transparent));
		if(tile_outline) drawable.addState(new int[] { },getResources().getDrawable(R.drawable.shape_black));		// add background in case the tile is outlined
		if(tile_caption) holder.text.setBackgroundDrawable(drawable);

		v.setBackgroundDrawable(newStateList(this,true,position));

		// on_click_listener reads this tag to find the tile's action.
		v.setTag(position);																			// save position
		setHolderContent(holder,(position),false);
		// With captions off the text is emptied and shrunk to size 1, so it takes almost no room.
		if(tile_caption==false) {
			holder.text.setText("");																// no caption shown
			holder.text.setTextSize(1.0f);
		}
        v.setOnClickListener(on_click_listener);													// set the onclick listener to the tile
        llRow.addView(v);
        // Kept by position for forceFocus and the pointer-injection receivers.
        llTiles[position]=v;
	}

//********************************************************************
// set text and icons color for the tile
//********************************************************************
	static void setTextColors(TextView tv,final int text_color,final Context Ctx) {
	    final int text_scanning_color_int=ClickToPhone.text_scanning_color_int;
	    // ColorStateList uses the first matching state set: selected, then pressed, take the
	    // scanning colour; any other enabled state takes text_color.
	    int[][] states=new int[][] {
	       new int[] { android.R.attr.state_selected },
	       new int[] { android.R.attr.state_pressed },
	       new int[] { android.R.attr.state_enabled },
	    };
	    int[] colors = new int[] {
	       text_scanning_color_int,
	       text_scanning_color_int,
	       text_color,
	    };
	    tv.setTextColor(new ColorStateList(states,colors));
	}

//********************************************************************
// set the new state list
//********************************************************************
	static StateListDrawable callStateList(final Context Ctx) {
		// Pressed and selected get the highlight colour's shape when it is yellow, pink or blue.
		// Every other state, including pressed and selected for any other colour name, gets the
		// green default.
		StateListDrawable drawable=new StateListDrawable();
		if(ClickToPhone.highlight_color.equals("yellow")) {
			drawable.addState(new int[] {android.R.attr.state_pressed},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_yellow));
			drawable.addState(new int[] {android.R.attr.state_selected},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_yellow));
		}
		else if(ClickToPhone.highlight_color.equals("pink")) {
			drawable.addState(new int[] {android.R.attr.state_pressed},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_pink));
			drawable.addState(new int[] {android.R.attr.state_selected},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_pink));
		}
		else if(ClickToPhone.highlight_color.equals("blue")) {
			drawable.addState(new int[] {android.R.attr.state_pressed},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_blue));
			drawable.addState(new int[] {android.R.attr.state_selected},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_blue));
		}
		drawable.addState(new int[] {},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_green));
		return drawable;
	}

	/**
	 * Unlike callStateList, an unknown highlight colour falls back to green for pressed and
	 * selected. A default background is added only when set_tile is true.
	 */
	static StateListDrawable newStateList(final Context Ctx,boolean set_tile,final int tag) {
		StateListDrawable drawable=new StateListDrawable();
		if(ClickToPhone.highlight_color.equals("yellow")) {
			drawable.addState(new int[] {android.R.attr.state_pressed},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_yellow));
			drawable.addState(new int[] {android.R.attr.state_selected},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_yellow));
		}
		else if(ClickToPhone.highlight_color.equals("pink")) {
			drawable.addState(new int[] {android.R.attr.state_pressed},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_pink));
			drawable.addState(new int[] {android.R.attr.state_selected},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_pink));
		}
		else if(ClickToPhone.highlight_color.equals("blue")) {
			drawable.addState(new int[] {android.R.attr.state_pressed},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_blue));
			drawable.addState(new int[] {android.R.attr.state_selected},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_blue));
		}
		else {
			drawable.addState(new int[] {android.R.attr.state_pressed},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_green));
			drawable.addState(new int[] {android.R.attr.state_selected},ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_green));
		}
		if(set_tile) {
			// "semi" and "transparent" name their own shapes, "keyboard" uses the shared key
			// background, and any other value falls back to the transparent shape.
			if(tile_color.equals("semi") || tile_color.equals("transparent")) drawable.addState(new int[] {},ClickToPhone.getMyDrawable(Ctx,ClickToPhone.getShapeId(tile_color)));
			else if(tile_color.equals("keyboard")) drawable.addState(new int[] {},ClickToPhone.getMyDrawable(Ctx,ClickToPhone.getShapeId(ClickToPhone.mKeyBackground)));
			else drawable.addState(new int[] {},ClickToPhone.getMyDrawable(Ctx,ClickToPhone.getShapeId("transparent")));
		}
		return drawable;
	}

	
	private void setHolderContent(ViewHolder holder,final int tile_number,final boolean wizard) {
		// A negative position leaves the holder untouched.
		if(tile_number<0) return;
		holder.text.setText(grid_texts[tile_number]);
		
		if(grid_icons[tile_number]!=-1) {											// -1 means no icon
			// On white text settings, the icon is redrawn as a silhouette filled with the
			// crosshairs colour instead of using the resource as it is.
			if(ClickToPhone.text_normal_color_int==Color.WHITE) {
				holder.icon.setImageBitmap(createTransparentIcon(grid_icons[tile_number]));
			}
			else holder.icon.setImageResource(grid_icons[tile_number]);
		}
	}

	private Bitmap createTransparentIcon(final int resource_id) {
		// extractAlpha keeps only the alpha channel. Drawing it with the paint's colour fills
		// every visible pixel with that colour and keeps the source's transparency.
		Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(),resource_id); 
		Bitmap destBitmap = Bitmap.createBitmap(srcBitmap.getWidth(),srcBitmap.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(destBitmap);
		canvas.drawBitmap(srcBitmap.extractAlpha(),0,0,getPaint());
		return destBitmap;
	}
	
	private Paint getPaint() {
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColor(ClickToPhone.crosshairs_color_int+0x1000000-0x1000000);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		return paint;
	}
	
//********************************************************************
// get bitmap
//********************************************************************
	private Bitmap getBitmap(int bitmap_indx,boolean zoom_in) {
		// Returns null for a missing cursor, an out-of-range index, a missing file or an
		// undecodable file; selectItem then keeps the current picture.
		if(mImageExternalCursor==null) return null;
		if(bitmap_indx<0) return null;
		if(bitmap_indx>=mImageExternalCursor.getCount()) return null;

		mImageExternalCursor.moveToPosition(bitmap_indx);
        String image_file=mImageExternalCursor.getString(mImageExternalCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
        int orientation=mImageExternalCursor.getInt(mImageExternalCursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));

        File mFile=new File(image_file);
        if(mFile.exists()==false) return null;

		int DESIRED_WIDTH=getResources().getDisplayMetrics().widthPixels;
		int DESIRED_HEIGHT=getResources().getDisplayMetrics().heightPixels;

        BitmapFactory.Options options=new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. -1 means
        // the file could not be read as an image.
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(image_file,options);
        if(options.outWidth==-1 || options.outHeight==-1) return null;
        
        Bitmap bitmap=null;
        // Downsamples only when the image is at least screen-sized in both directions. For a
        // 1080x1920 screen and a 4000x3000 image: heightRatio = ceil(1.5625) = 2, widthRatio =
        // ceil(3.70) = 4, so inSampleSize is 4 and the bitmap is about 1000x750.
        if(DESIRED_WIDTH<=options.outWidth && DESIRED_HEIGHT<=options.outHeight) {
        	
            int heightRatio=(int)Math.ceil(options.outHeight/(float)DESIRED_HEIGHT);
            int widthRatio=(int)Math.ceil(options.outWidth/(float)DESIRED_WIDTH);
            if(heightRatio>1 || widthRatio>1) {
            	if(heightRatio>widthRatio) options.inSampleSize=heightRatio;
            	else options.inSampleSize=widthRatio;
            }
            options.inJustDecodeBounds=false;
            bitmap=BitmapFactory.decodeFile(image_file,options);
        }
        else {
        	// Smaller images are decoded at full size.
        	options.inSampleSize=1;
        	options.inJustDecodeBounds=false;
            bitmap=BitmapFactory.decodeFile(image_file,options);
        }
        
        if(bitmap==null) {
        	Toast.makeText(this,"Cannot decode file "+image_file,Toast.LENGTH_LONG).show();
        	return null;
        }
        
        Matrix matrix=new Matrix();
        // Rotates by the ORIENTATION column's degrees, with filtering, so the picture shows
        // upright.
        matrix.postRotate(orientation);
        bitmap=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        if(zoom_in==false) return bitmap;
        
        int dstWidth=bitmap.getWidth()/2;
        int dstHeight=bitmap.getHeight()/2;
        if(DESIRED_HEIGHT>DESIRED_WIDTH) {								// portrait
            if(bitmap.getWidth()>bitmap.getHeight()) {
            	float ratio=(float)bitmap.getWidth()/(float)bitmap.getHeight();
            	dstWidth=(int)(bitmap.getHeight()/ratio);
            	dstHeight=bitmap.getHeight();
            	bitmap=Bitmap.createBitmap(bitmap,(bitmap.getWidth()-dstWidth)/2,0,dstWidth,dstHeight,null,true);
            }
            else {
            	dstWidth=bitmap.getWidth()/2;
            	dstHeight=bitmap.getHeight()/2;
            	bitmap=Bitmap.createBitmap(bitmap,dstWidth/2,dstHeight/2,dstWidth,dstHeight,null,true);
            }
        }
        else {															// landscape
            if(bitmap.getHeight()>bitmap.getWidth()) {
            	float ratio=(float)bitmap.getHeight()/(float)bitmap.getWidth();
            	dstHeight=(int)(bitmap.getWidth()/ratio);
            	dstWidth=bitmap.getWidth();
            	bitmap=Bitmap.createBitmap(bitmap,0,(bitmap.getHeight()-dstHeight)/2,dstWidth,dstHeight,null,true);
            }
            else {
            	dstWidth=bitmap.getWidth()/2;
            	dstHeight=bitmap.getHeight()/2;
            	bitmap=Bitmap.createBitmap(bitmap,dstWidth/2,dstHeight/2,dstWidth,dstHeight,null,true);
            }
        }
		return bitmap;
	}

//********************************************************************
// load the new selected item
//********************************************************************
	private void selectItem(int bitmap_indx,boolean zoom_in) {
		// A null result leaves the image and the timer as they were.
		Bitmap bitmap=getBitmap(bitmap_indx,zoom_in);
		if(bitmap==null) return;
		ivPicture.setImageBitmap(bitmap);
		Runtime.getRuntime().gc();
		// Each picture shown restarts the countdown.
		resetTimeout();
	}
	
//********************************************************************
// load an sdcard or picture gallery picture
//********************************************************************
	private void previousPicture() {
		// Moves to the next higher row, wrapping from the last row to 0. With the descending sort
		// this steps to an older picture. For example, count 5 and index 4 goes to 0.
		if(mImageExternalCursor==null) return;
		selectedPictureIndx++;
		if(selectedPictureIndx==mImageExternalCursor.getCount() || mImageExternalCursor.getCount()==0) selectedPictureIndx=0;
		selectItem(selectedPictureIndx,false);
	}
	
	private void nextPicture() {
		if(mImageExternalCursor==null) return;
		// Moves to the next lower row, wrapping from 0 to count-1. An empty cursor keeps the index
		// at 0.
		if(selectedPictureIndx==0) {
			selectedPictureIndx=mImageExternalCursor.getCount()-1;
			if(selectedPictureIndx<0) selectedPictureIndx=0;
		}
		else selectedPictureIndx--;
		selectItem(selectedPictureIndx,false);
	}
	
//********************************************************************
// broadcast receiver for the IR commands
//********************************************************************
	private BroadcastReceiver rNewIrCommand=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// Broadcasts without extras are ignored; a missing IR_COMMAND key reads as 0, which
			// matches no case.
			if(extras==null) return;
			int ir_command=extras.getInt("IR_COMMAND");
			int tile_indx=-1;
			// Codes 32, 33, and 63 or 55 select tiles 2, 0 and 1 respectively. Any other code
			// leaves -1.
			switch(ir_command) {
				
			case 32:
				tile_indx=2;
				break;
				
			case 33:
				tile_indx=0;
				break;
				
			case 63:
			case 55:
				tile_indx=1;
				break;
			}
			// When the gallery window does not have focus, any IR command closes the activity
			// instead of acting on a tile.
			if(hasWindowFocus()==false) finish();
			else {
		        if(tile_indx!=-1) {														// send the pointer event to the tile
					int location[]=new int[2];
					llTiles[tile_indx].getLocationOnScreen(location);
					Intent in_pointer=new Intent("BigEasy.INJECT_POINTER_EVENT");
					in_pointer.putExtra("MOUSE_XPOS",location[0]+(llTiles[tile_indx].getWidth()/2));
					in_pointer.putExtra("MOUSE_YPOS",location[1]+(llTiles[tile_indx].getHeight()/2));
					ClickToPhone.sendMyBroadcast(PictureGallery.this,in_pointer);
		        }
		        else ClickToPhone.sendMyBroadcast(PictureGallery.this,new Intent("BigEasy.CANCEL_LAUNCH_HOME_PAGE"));
			}
		}
	};
}
