/*
 * Builds the home screen from parallel lists of captions and intents and lays them out two tiles a
 * row, each tile starting its screen when tapped. onCreate reads the settings into ClickToPhone
 * before createLayout consults its setting fields, and it starts MainService. It also registers a
 * receiver before poking the accessibility service, so the answer that sets the static
 * bGestureSupportRunning is not missed; MainService reads that flag. The static flags also tell
 * other classes whether this activity runs and has focus.
 */
package com.dalnetra.perspectives.bigeasy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The launcher and home screen: one tile for each screen that nothing else starts. The settings
 * choose whether the Dialer and Pictures tiles show and whether Contacts lists starred contacts
 * only.
 */
public class MainActivity extends Activity
{
	/**
	 * Static flags read by other classes; bGestureSupportRunning is written only by
	 * rGestureSupport.
	 */
	public static boolean			bHasFocus,bMainActivityRunning,bGestureSupportRunning;
	private LayoutInflater			mInflater;
	/**
	 * Parallel lists: entry i of mCaptions labels the tile that starts entry i of mIntents, and i
	 * is also that tile's view tag.
	 */
	private ArrayList<Integer>		mCaptions=new ArrayList<Integer>();
	private ArrayList<Intent>		mIntents=new ArrayList<Intent>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bMainActivityRunning=true;
		// Runs before createLayout, which reads ClickToPhone.mStarredContacts, mDialPad and
		// mGallery to choose the tiles.
		ClickToPhone.getPreferences(this);
		ClickToPhone.setContent(this,R.layout.homepage2,R.string.app_name,null,true);
		mInflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		IntentFilter tFilter=new IntentFilter(MyAccessibilityService.PEEK_GESTURE_SUPPORT);
		tFilter.addAction(MyAccessibilityService.GESTURE_SUPPORT_STOPPED);
		// Registered before the POKE broadcast at the end of onCreate, so an immediate PEEK reply
		// reaches rGestureSupport.
		ClickToPhone.registerMyReceiver(this,rGestureSupport,tFilter);
		MainService.startService(this);
		createLayout();
		// the accessibility service answers with PEEK_GESTURE_SUPPORT when it runs
		ClickToPhone.sendMyBroadcast(this,new Intent(MyAccessibilityService.POKE_GESTURE_SUPPORT));
	}

	private void createLayout()
	{
		Intent contacts=new Intent(this,Contacts.class);
		if (ClickToPhone.mStarredContacts)
			contacts.putExtra("STARRED_CONTACTS",Contacts.MODE_SHOW_STARRED_CONTACTS);
		addScreen(R.string.contacts_name,contacts);
		if (ClickToPhone.mDialPad)
			addScreen(R.string.dialer_name,new Intent(this,Dialer.class));
		addScreen(R.string.scan_contacts_action,new Intent(this,ScanContacts.class));
		if (ClickToPhone.mGallery)
			addScreen(R.string.gallery,new Intent(this,PictureGallery.class));
		addScreen(R.string.app_picker_name,new Intent(this,AppPicker.class));
		LinearLayout llContainer=(LinearLayout)findViewById(R.id.container);
		llContainer.removeAllViews();
		ClickToPhone.setBackgroundColor(llContainer);
		// two tiles a row, the rows sharing the height
		int number_of_rows=(mIntents.size()+1)/2;
		for (int row=0;row < number_of_rows;row++)
		{
			LinearLayout llRow=new LinearLayout(this);
			// Height 0 with weight 1 shares the container's height equally among the rows.
			llRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
			// Row r takes indices 2r and 2r+1, stopped at the list's end; with five screens, row 2
			// gets index 4 only.
			for (int i=2*row;i < mIntents.size() && i < 2*row+2;i++)
				addTile(llRow,i);
			llContainer.addView(llRow);
		}
	}

	private void addScreen(int caption,Intent intent)
	{
		mCaptions.add(caption);
		mIntents.add(intent);
	}

	private void addTile(LinearLayout llRow,int tag)
	{
		View view=mInflater.inflate(R.layout.normal_tile,null);
		// Width 0 (-1 is MATCH_PARENT height) with weight 1 splits the row's width equally, so a
		// lone tile fills its row.
		view.setLayoutParams(new LinearLayout.LayoutParams(0,-1,1));
		view.setClickable(true);
		TextView text=(TextView)view.findViewById(R.id.text);
		((ImageView)view.findViewById(R.id.icon)).setVisibility(View.GONE);
		text.setText(mCaptions.get(tag));
		text.setTextSize(36);
		Dialer.setTextColors(text,ClickToPhone.text_normal_color_int,this);
		StateListDrawable d=Dialer.newStateList(this,false,0);
		// An empty state set matches every state, so this last entry is the background whenever no
		// state added by newStateList matches.
		d.addState(new int[] { },ClickToPhone.getMyDrawable(this,ClickToPhone.getShapeId(ClickToPhone.mKeyBackground)));
		view.setBackgroundDrawable(d);
		// The index is read back by on_click_listener to pick the intent from mIntents.
		view.setTag(Integer.valueOf(tag));
		view.setOnClickListener(on_click_listener);
		llRow.addView(view);
	}

	private View.OnClickListener on_click_listener=new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(mIntents.get(((Integer)v.getTag()).intValue()));
			}
		};

	private BroadcastReceiver rGestureSupport=new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context,Intent intent)
			{
				// Only the two registered actions arrive here, so GESTURE_SUPPORT_STOPPED clears
				// the flag and PEEK sets it.
				bGestureSupportRunning=MyAccessibilityService.PEEK_GESTURE_SUPPORT.equals(intent.getAction());
			}
		};

	@Override
	public void onResume()
	{
		super.onResume();
		ClickToPhone.fullScreenMode(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		bHasFocus=hasFocus;
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(rGestureSupport);
		bMainActivityRunning=false;
		super.onDestroy();
	}
}
