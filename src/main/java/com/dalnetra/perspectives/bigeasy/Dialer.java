/*
 * Shows a full-screen phone keypad: a top tile shows the number being typed, and a grid of tiles
 * built from the parallel arrays in grid_phone_settings sits below it, holding twelve keys plus
 * delete, call and back. onCreate registers the broadcast receivers and creates the inflater.
 * onPostCreate then copies the static grid and tile settings and builds the layout, so those
 * statics must be set before createLayout and newStateList run. Taps append, delete, dial through
 * Telephony or return to the main view. The receivers finish the activity, rewrite or store the
 * number, or turn IR remote codes into a pointer event at the center of a tile.
 */
package com.dalnetra.perspectives.bigeasy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Dialer  extends Activity
{

	private Telephony				mTelephony;
	private ImageView				imageCallButton;
	/**
	 * llRows holds one row layout per grid row. llTiles is indexed by grid position, so forceFocus
	 * and the IR receiver can reach a tile by its index. llNumberTile is the tag -1 tile, and
	 * llCallTile is the tile whose action is call.
	 */
	private LinearLayout			llRows[];
    private View                    llTiles[],llNumberTile,llCallTile;
	private TextView				mNumberText;
	private LayoutInflater			mInflater;
	private int						number_of_rows;
	private int						number_of_tiles_per_row;
	/**
	 * These statics are read by the static newStateList, so they must be set in onPostCreate
	 * before any tile background is built; tile_color stays null until then.
	 */
	private static String			tile_color,grid_texts[];
	private static int				grid_icons[],grid_actions[];
	private static boolean			tile_caption,tile_outline;
	private Handler					mHandler=new Handler();
	private String					phoneNumber="";
	private Runnable				runFinish=new Runnable()
		{
			public void run()
			{
				Dialer.this.finish();
			}
		};

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ClickToPhone.setContent(this,R.layout.homepage2,R.string.dialer_name,null,ClickToPhone.background_color.equals("wallpaper"));
		Intent intent = getIntent();
		if (intent.getData() != null)
		{
			// The data URI is expected to be "tel:<number>", decoded. For example, "tel:%2B123" becomes
			// "+123", and data of 4 or fewer characters is kept as is.
			phoneNumber = Uri.decode(intent.getData().toString());
			// strip the "tel:" scheme
			if (phoneNumber.length() > 4)
				phoneNumber = phoneNumber.substring(4);
		}
		// The three actions all go to rFinishActivity, which finishes the activity whichever one
		// arrives.
		IntentFilter tFilter = new IntentFilter();
		tFilter.addAction("BigEasy.FINISH_ACTIVITIES");
		tFilter.addAction("BigEasy.OPEN_GALLERY");
		tFilter.addAction("BigEasy.SCAN_CONTACTS");
		ClickToPhone.registerMyReceiver(this, rFinishActivity, tFilter);
		ClickToPhone.registerMyReceiver(this, rAnalyzeNumber, new IntentFilter(ANALYZE_NUMBER));
		ClickToPhone.registerMyReceiver(this,rNewIrCommand,new IntentFilter("BigEasy.NEW_IR_COMMAND"));
		mTelephony=new Telephony(this);
		// addTile inflates every tile with this inflater, so it must exist before createLayout
		// runs in onPostCreate.
		mInflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		// "keyboard" makes newStateList take the default tile shape from
		// ClickToPhone.mKeyBackground.
		tile_color="keyboard";
		tile_caption=ClickToPhone.mTileCaption;
		tile_outline=ClickToPhone.mTileOutline;
		grid_texts=grid_phone_settings.texts;
		grid_icons=grid_phone_settings.icons;
		grid_actions=grid_phone_settings.actions;
		createLayout();
		// mNumberText is assigned by addTile for the tag -1 tile, and setHolderContent leaves that
		// tile empty, so the number is filled in here.
		if (mNumberText != null)
		{
			// if there was a number passed in
			if (!phoneNumber.equals(""))
			{
				mNumberText.setText(phoneNumber);
			}
			else
			{
				mNumberText.setText("");
			}
		}
		super.onPostCreate(savedInstanceState);
	}
	
	private void createLayout()
	{
		int i;
		LinearLayout llContainer;
		// /////////////
		// set up the container window
		// /////////////
		llContainer=(LinearLayout)findViewById(R.id.container);
		// Clearing first keeps a second call from stacking a new set of rows under the old ones.
		llContainer.removeAllViews();
		ClickToPhone.setBackgroundColor(llContainer);
		int height=getResources().getDisplayMetrics().heightPixels;
		// When settings are hidden, an empty spacer as tall as the status bar is added on top and
		// its height is taken out of the space for tiles. The dimension is looked up by name only
		// on API 17 and up; if it is not found, the height is left unchanged.
		if (ClickToPhone.mHideSettings)
		{
			int statusBarHeight=0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				int resourceId=getResources().getIdentifier("status_bar_height","dimen","android");
				if (resourceId > 0)
				{
					statusBarHeight=getResources().getDimensionPixelSize(resourceId);
				}
			}
			if (statusBarHeight > 0)
			{
				LinearLayout mLayout=new LinearLayout(this);
				LinearLayout.LayoutParams llParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,statusBarHeight);
				mLayout.setLayoutParams(llParams);
				llContainer.addView(mLayout);
				height-=statusBarHeight;
			}
		}
		int width=getResources().getDisplayMetrics().widthPixels;
		// The number row gets a sixth of the usable height, for example 1920 / 6 = 320 px.
		int tile_height=height/6;
		// ///////////////
		// Add first row for the phone number
		// ////////////
		LinearLayout llRow=new LinearLayout(this);
		LinearLayout.LayoutParams llParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,tile_height);
		llRow.setLayoutParams(llParams);
		// The number tile uses tag -1, text size 48, the full width and no icon.
		addTile(llRow,-1,48,width,tile_height,0);
		llContainer.addView(llRow);
		int top_gap=height-tile_height;
		int number_ofpages=1;
		// Tiles per row depend on the entry count: more than 28 gives 5, 16 to 28 gives 4, 7 to 15
		// gives 3, 3 to 6 gives 2, and 2 or fewer gives 1. Dividing by number_ofpages = 1 leaves
		// these values unchanged, so the 15 keypad entries give 3 per row.
		number_of_tiles_per_row=5/number_ofpages;
		if (grid_texts.length <= 28)
			number_of_tiles_per_row=4/number_ofpages;
		if (grid_texts.length <= 15)
			number_of_tiles_per_row=3/number_ofpages;
		if (grid_texts.length <= 6)
			number_of_tiles_per_row=2/number_ofpages;
		if (grid_texts.length <= 2)
			number_of_tiles_per_row=1/number_ofpages;
		int col_width=width/number_of_tiles_per_row;
		// Ceiling division: 15 entries at 3 per row give exactly 5 rows, while 16 entries would
		// give 6.
		number_of_rows=grid_texts.length/(number_of_tiles_per_row);
		if (grid_texts.length > number_of_rows*(number_of_tiles_per_row))
			number_of_rows++;
		llRows=new LinearLayout[number_of_rows];
		llTiles=new View[grid_texts.length];
		// Example: 1920 - 320 = 1600 px left over, split into 5 rows gives 320 px per row. Once
		// the container has been laid out, its bottom edge is used instead of top_gap.
		int row_height=top_gap/number_of_rows;
		if (llContainer.getBottom() != 0)
			row_height=llContainer.getBottom()/number_of_rows;
		int icon_size;
		// The icon is two thirds of the shorter side and is capped at four fifths of the other
		// side. With col_width 360 and row_height 320, that gives 2*360/3 = 240, which is under
		// the 4*320/5 = 256 cap.
		if (row_height > col_width)
		{
			icon_size=2*row_height/3;
			if (icon_size > (4*col_width/5))
			{
				icon_size=4*col_width/5;
			}
		}
		else
		{
			icon_size=2*col_width/3;
			if (icon_size > (4*row_height/5))
			{
				icon_size=4*row_height/5;
			}
		}
		i=0;
		int row_number=0;
		while (i != grid_texts.length)
		{
			llRow=new LinearLayout(this);
			llParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,row_height);
			llRow.setLayoutParams(llParams);
			// Are there partially filled rows
			if ((grid_texts.length-i) < number_of_tiles_per_row)
				col_width=width/(grid_texts.length-i);
			int btncount=0;
			int tilespace=0;
			// tilespace adds up the column widths placed so far, and the break ends the row once
			// one more tile would overflow. With width 1080 and col_width 360, the fourth tile
			// would bring it to 1440, so the row keeps 3.
			do
			{
				// the last tile takes up the remaining width
				int tile_width=col_width;
				// Only the very last grid entry absorbs rounding. For width 1000 and col_width
				// 333, it gets 1000 - 666 = 334.
				if (i == (grid_texts.length-1))
					tile_width=width-tilespace;
				tilespace+=col_width;
				if (tilespace > width)
					break;
				// Key tiles show their text at size 48, and every other action shows only an icon
				// of icon_size.
				if (grid_actions[i] == action.key)
					addTile(llRow,i,48,tile_width,row_height,0);
				else
					addTile(llRow,i,0,tile_width,row_height,icon_size);
				i++;
				btncount++;
			}
			while (i != grid_texts.length);
			llRow.setTag(Integer.valueOf(btncount));
			// Rows pass set_tile false, so they only show the highlight while pressed or selected
			// and have no default background.
			llRow.setBackgroundDrawable(newStateList(this,false,0));
			// add the row to the parent LinearLayout
			llRows[row_number]=llRow;
			llContainer.addView(llRow);
			row_number++;
		}
		forceFocus();
	}
	
	/**
	 * requestFocus works in touch mode only on views focusable in touch mode. The flag is set just
	 * for the request and cleared afterwards, so the first grid tile starts focused while later
	 * taps do not move focus.
	 */
	private void forceFocus()
	{
		if (llTiles != null)
		{
			llTiles[0].setFocusableInTouchMode(true);
			llTiles[0].requestFocus();
			llTiles[0].setFocusableInTouchMode(false);
		}
	}
	
	/**
	 * tag is -1 for the number tile, or the grid index otherwise. A text_size of 0 marks an
	 * icon-only tile.
	 */
	private void addTile(LinearLayout llRow,int tag,int text_size,int width,int height,int icon_size)
	{
		LinearLayout.LayoutParams lParams;
		View view;
		lParams=new LinearLayout.LayoutParams(width,height);
		view=mInflater.inflate(R.layout.normal_tile,null);
		view.setLayoutParams(lParams);
		view.setClickable(true);
		ViewHolder holder=new ViewHolder();
		holder.text=(TextView)view.findViewById(R.id.text);
		holder.icon=(ImageView)view.findViewById(R.id.icon);
		if (text_size == 0)
		{
			holder.text.setVisibility(android.view.View.GONE);
			holder.icon.setLayoutParams(new LinearLayout.LayoutParams(icon_size,icon_size));
		}
		else
		{
			holder.text.setTextSize(text_size);
			holder.icon.setVisibility(android.view.View.GONE);
		}
		if (!tile_outline)
			setTextColors(holder.text,ClickToPhone.text_normal_color_int,this);
		// setup the selector for the caption background
		StateListDrawable d=new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_pressed },getResources().getDrawable(R.drawable.shape_transparent));
		d.addState(new int[] { android.R.attr.state_selected },getResources().getDrawable(R.drawable.shape_transparent));
		if (tile_outline)
			d.addState(new int[] { },getResources().getDrawable(R.drawable.shape_black));
		if (tile_caption)
			holder.text.setBackgroundDrawable(d);
		// set the background for the normal tiles
		view.setBackgroundDrawable(newStateList(this,true,tag));
		// The click listener reads this Integer back to decide what the tap does.
		view.setTag(Integer.valueOf(tag));
		setHolderContent(holder,tag,false);
		// Without captions the text is blanked and shrunk to size 1, so the icon keeps the tile
		// space.
		if (!tile_caption)
		{
			holder.text.setText("");
			holder.text.setTextSize(1);
		}
		if (tag == -1)
			mNumberText=holder.text;
		view.setOnClickListener(on_click_listener);
		// add the tile to the parent LinearLayout
		llRow.addView(view);
		// Grid tiles are stored at their own index, which the IR receiver relies on. The call tile
		// is also kept so its background can change as the number grows.
		if (tag < 0)
			llNumberTile=view;
		else
		{
			if (grid_actions[tag] == action.call)
				llCallTile=view;
			llTiles[tag]=view;
		}
	}
	
	static void setTextColors(TextView tv,int text_color,Context Ctx)
	{
		int scanning_color=ClickToPhone.text_scanning_color_int;
		int[] colors=new int[] { scanning_color,scanning_color,text_color };
		// ColorStateList takes the first matching state set, so selected or pressed text uses the
		// scanning color over the plain enabled color.
		int[][] states=new int[][] { new int[] { android.R.attr.state_selected },new int[] { android.R.attr.state_pressed },new int[] { android.R.attr.state_enabled } };
		ColorStateList myList=new ColorStateList(states,colors);
		tv.setTextColor(myList);
	}
	
	/**
	 * Gives the call tile a green default background and, for the yellow, pink or blue highlight
	 * setting only, that highlight when pressed or selected. onClick switches to it once the
	 * number has more than 2 characters.
	 */
	static StateListDrawable callStateList(Context Ctx)
	{
		StateListDrawable d;
		d=new StateListDrawable();
		if (ClickToPhone.highlight_color.equals("yellow"))
		{
			d.addState(new int[] { android.R.attr.state_pressed },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_yellow));
			d.addState(new int[] { android.R.attr.state_selected },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_yellow));
		}
		else
		if (ClickToPhone.highlight_color.equals("pink"))
		{
			d.addState(new int[] { android.R.attr.state_pressed },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_pink));
			d.addState(new int[] { android.R.attr.state_selected },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_pink));
		}
		else
		if (ClickToPhone.highlight_color.equals("blue"))
		{
			d.addState(new int[] { android.R.attr.state_pressed },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_blue));
			d.addState(new int[] { android.R.attr.state_selected },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_blue));
		}
		d.addState(new int[] { },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_green));
		return d;
	}
	
	/**
	 * Any other highlight setting falls back to green. The stateless default goes in last because
	 * an empty state set matches every state and would otherwise hide the pressed and selected
	 * entries.
	 */
	static StateListDrawable newStateList(Context Ctx,boolean set_tile,int tag)
	{
		StateListDrawable d;
		d=new StateListDrawable();
		if (ClickToPhone.highlight_color.equals("yellow"))
		{
			d.addState(new int[] { android.R.attr.state_pressed },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_yellow));
			d.addState(new int[] { android.R.attr.state_selected },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_yellow));
		}
		else
		if (ClickToPhone.highlight_color.equals("pink"))
		{
			d.addState(new int[] { android.R.attr.state_pressed },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_pink));
			d.addState(new int[] { android.R.attr.state_selected },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_pink));
		}
		else
		if (ClickToPhone.highlight_color.equals("blue"))
		{
			d.addState(new int[] { android.R.attr.state_pressed },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_blue));
			d.addState(new int[] { android.R.attr.state_selected },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_blue));
		}
		else
		{
			d.addState(new int[] { android.R.attr.state_pressed },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_green));
			d.addState(new int[] { android.R.attr.state_selected },ClickToPhone.getMyDrawable(Ctx,R.drawable.shape_green));
		}
		if (set_tile)
		{
			if (tile_color.equals("semi") || tile_color.equals("transparent"))
				d.addState(new int[] { },ClickToPhone.getMyDrawable(Ctx,ClickToPhone.getShapeId(tile_color)));
			else
			if (tile_color.equals("keyboard"))
				d.addState(new int[] { },ClickToPhone.getMyDrawable(Ctx,ClickToPhone.getShapeId(ClickToPhone.mKeyBackground)));
			else
				d.addState(new int[] { },ClickToPhone.getMyDrawable(Ctx,ClickToPhone.getShapeId("transparent")));
		}
		return d;
	}
	
	private void setHolderContent(ViewHolder holder,int position,boolean wizard)
	{
		// the number tile has no grid entry
		if (position < 0)
			return;
		holder.text.setText(grid_texts[position]);
		// An icon id of -1 means no icon. A text_normal_color_int of -1 switches to silhouettes
		// tinted in crosshairs_color_int.
		if (grid_icons[position] != -1)
		{
			if (ClickToPhone.text_normal_color_int == -1)
				holder.icon.setImageBitmap(createTransparentIcon(grid_icons[position]));
			else
				holder.icon.setImageResource(grid_icons[position]);
		}
		if (grid_actions[position] == action.call)
			imageCallButton=holder.icon;
	}
	
	private View.OnClickListener on_click_listener=new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Every tap gives a 40 ms vibration before the action runs.
				Vibrator vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(40);
				// get the tag from the clicked view
				int tag=((Integer) v.getTag()).intValue();
				// A tap on the number tile or the call tile dials only when there are more than 2
				// characters. For example, "123" dials, "12" shows the sorry message, and an empty
				// number does nothing.
				if (tag < 0 || grid_actions[tag] == action.call)
				{
					if (mNumberText.getText().length() > 2)
						mTelephony.DialNumber(mNumberText.getText().toString());
					else
					if (mNumberText.getText().length() != 0)
						ClickToPhone.showMsgPanel(Dialer.this,getResources().getString(R.string.sorry)+", '"+mNumberText.getText().toString()+"' "+getResources().getString(R.string.invalid_text),-1,ClickToPhone.LENGTH_SHORT);
				}
				else
				if (grid_actions[tag] == action.key)
				{
					// The key's own text is appended, for example "12" plus "3" gives "123". At 3
					// characters the call tile switches to callStateList and a tinted phone icon.
					String existing_text=mNumberText.getText().toString();
					existing_text+=grid_texts[tag];
					mNumberText.setText(existing_text);
					if (existing_text.length() > 2)
					{
						llCallTile.setBackgroundDrawable(callStateList(Dialer.this));
						imageCallButton.setImageBitmap(createTransparentIcon(R.drawable.phone));
					}
				}
				else
				if (grid_actions[tag] == action.delete)
				{
					// This removes the last character, and a single character becomes "". Going
					// below 3 characters, for example "123" to "12", restores the normal call tile
					// background, and the plain phone icon too unless tinted icons are in use.
					String current_text=mNumberText.getText().toString();
					if (current_text != null && current_text != "")
					{
						String updated_text="";
						if (current_text.length() != 1)
							updated_text=current_text.substring(0,current_text.length()-1);
						if (updated_text.length() < 3)
						{
							llCallTile.setBackgroundDrawable(newStateList(Dialer.this,true,0));
							if (ClickToPhone.text_normal_color_int != -1)
								imageCallButton.setImageResource(R.drawable.phone);
						}
						mNumberText.setText(updated_text);
					}
				}
				else
				if (grid_actions[tag] == action.back)
				{
					// The main view is asked to show itself before this activity finishes.
					ClickToPhone.sendMyBroadcast(Dialer.this,new Intent("BigEasy.SHOW_MAIN_VIEW"));
					finish();
				}
			}
		};
	
	/**
	 * Parallel arrays share one index and must stay the same length: entries 0 to 11 are the keys
	 * "1" to "#", and entries 12, 13 and 14 are delete, call and back, which have empty text and
	 * an icon each.
	 */
	private static final class grid_phone_settings
	{
		public static final String texts[]={ "1","2","3","4","5","6","7","8","9","*","0","#","","","" };
		public static final int icons[]={ -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,R.drawable.delete,R.drawable.phone,R.drawable.repeat };
		public static final int actions[]={ 0,0,0,0,0,0,0,0,0,0,0,0,2,1,3 };
	}
	
	/**
	 * These values match the numbers stored in grid_phone_settings.actions.
	 */
	private static final class action
	{
		public static final int noaction=-1;
		public static final int key=0;
		public static final int call=1;
		public static final int delete=2;
		public static final int back=3;
	}
	
	public static final String ANALYZE_NUMBER="BigEasy.ANALYZE_NUMBER";
	public static final String FINISH_DIALER="BigEasy.FINISH_DIALER";
	private BroadcastReceiver rFinishActivity=new BroadcastReceiver()
		{
			public void onReceive(Context context,Intent intent)
			{
				Dialer.this.finish();
			}
		};
	/**
	 * A number of exactly "00" is replaced by "+", and any other number, even an empty one, is
	 * saved through setRedirectData.
	 */
	private BroadcastReceiver rAnalyzeNumber=new BroadcastReceiver()
		{
			public void onReceive(Context context,Intent intent)
			{
				String number=mNumberText.getText().toString();
				if (number == null)
					number="";
				// modify the number dialed: "00" becomes the "+" of an international number
				if (number.equals("00"))
				{
					mNumberText.setText("+");
				}
				else
				{
					setRedirectData(number);
				}
			}
		};
	private BroadcastReceiver rNewIrCommand=new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context Ctxt,Intent intent)
			{
				int tile_index=-1;
				Bundle extras=intent.getExtras();
				if (extras != null)
				{
					// map the IR command to a tile index
					switch (extras.getInt("IR_COMMAND"))
					{
						// The index must stay below the grid length. For example, 0x00 selects
						// index 10, the "0" key, and 0x01 selects index 0, the "1" key.
						case 0x00:
							tile_index=10;
							break;
						case 0x01:
							tile_index=0;
							break;
						case 0x02:
							tile_index=1;
							break;
						case 0x03:
							tile_index=2;
							break;
						case 0x04:
							tile_index=3;
							break;
						case 0x05:
							tile_index=4;
							break;
						case 0x06:
							tile_index=5;
							break;
						case 0x07:
							tile_index=6;
							break;
						case 0x08:
							tile_index=7;
							break;
						case 0x09:
							tile_index=8;
							break;
						// 0x32 and 0x34 pick "*" and "#". 0x36, 0x37 and 0x21 pick the call, back
						// and delete tiles.
						case 0x32:
							tile_index=9;
							break;
						case 0x34:
							tile_index=11;
							break;
						case 0x36:
							tile_index=13;
							break;
						case 0x37:
							tile_index=14;
							break;
						case 0x21:
							tile_index=12;
							break;
					}
					// If the window is not focused, an IR command finishes the keypad instead of
					// pressing a tile.
					if (!hasWindowFocus())
						Dialer.this.finish();
					else
					if (tile_index != -1)
					{
						int[] location=new int[2];
						llTiles[tile_index].getLocationOnScreen(location);
						Intent tDialerIntent=new Intent("BigEasy.INJECT_POINTER_EVENT");
						// The pointer goes to the tile's center on screen. A tile at (0, 640) that
						// is 360 by 320 px gets (180, 800).
						tDialerIntent.putExtra("MOUSE_XPOS",location[0]+llTiles[tile_index].getWidth()/2);
						tDialerIntent.putExtra("MOUSE_YPOS",location[1]+llTiles[tile_index].getHeight()/2);
						ClickToPhone.sendMyBroadcast(Dialer.this,tDialerIntent);
					}
					else
						ClickToPhone.sendMyBroadcast(Dialer.this,new Intent("BigEasy.CANCEL_LAUNCH_HOME_PAGE"));
				}
			}
		};
	
	/**
	 * Holds the caption and icon views found inside one inflated tile, so setHolderContent can
	 * fill them.
	 */
	public static class ViewHolder
	{
		TextView	text;
		ImageView	icon;
		int			position;
	};
	
	/**
	 * extractAlpha keeps only the icon's shape, and drawing that alpha mask with getPaint colors
	 * every opaque pixel in crosshairs_color_int, which gives a one-color silhouette the size of
	 * the resource.
	 */
	private Bitmap createTransparentIcon(int img_res)
	{
		Bitmap bmpTransparency=BitmapFactory.decodeResource(getResources(),img_res);
		int myBitmapHeight=bmpTransparency.getHeight();
		int myBitmapWidth=bmpTransparency.getWidth();
		Bitmap resBmp=Bitmap.createBitmap(myBitmapWidth,myBitmapHeight,Bitmap.Config.ARGB_8888);
		Canvas myCanvas=new Canvas(resBmp);
		myCanvas.drawBitmap(bmpTransparency.extractAlpha(),0,0,getPaint());
		return resBmp;
	}
	
	/**
	 * A new Paint is built on each call, so a change to crosshairs_color_int shows up in the next
	 * icon made.
	 */
	private Paint getPaint()
	{
		Paint mPaint=new Paint(Paint.FILTER_BITMAP_FLAG);
		mPaint.setColor(ClickToPhone.crosshairs_color_int);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		return mPaint;
	}
	
	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event)
	{
		// The back key also asks the main view to show, then the default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			ClickToPhone.sendMyBroadcast(this,new Intent("BigEasy.SHOW_MAIN_VIEW"));
		}
		return super.onKeyUp(keyCode,event);
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// follow android lifecycle
	// ////////////////////////////////////////////////////////////////////////
	@Override
	public void onResume()
	{
		super.onResume();
		// Full-screen mode is applied again on every resume.
		ClickToPhone.fullScreenMode(this);
	}
	
	@Override
	public void onDestroy()
	{
		// These must be the same three receivers that onCreate registered.
		unregisterReceiver(rFinishActivity);
		unregisterReceiver(rAnalyzeNumber);
		unregisterReceiver(rNewIrCommand);
		super.onDestroy();
	}
	
	/**
	 * The number is saved as both the contact name and the contact number, the id is cleared, and
	 * the reply, draft and forward flags are reset. Each put is committed at once.
	 */
	private void setRedirectData(String number)
	{
		// Save this contact in preferences data
		SharedPreferences redirectData=getSharedPreferences("RedirectData",MODE_PRIVATE);
		SharedPreferences.Editor editor=redirectData.edit();
		if (number == null)
			number="";
		editor.putString("contact_name",number);
		editor.commit();
		editor.putString("contact_number",number);
		editor.commit();
		editor.putString("contact_id","");
		editor.commit();
		// record how we got here
		editor.putBoolean("reply",false);
		editor.commit();
		editor.putBoolean("draft",false);
		editor.commit();
		editor.putBoolean("forward",false);
		editor.commit();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// check to see if we need to unlock the screen
		if (hasFocus)
			WakeLockService.requestDismissKeyguard(this);
	}
}
