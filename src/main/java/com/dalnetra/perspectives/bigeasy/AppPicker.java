/*
 * Shows every launcher activity on the device as a list sorted by display name, and acts on a
 * choice in one of two modes read from the APP_PICKER_MODE extra. In homepage mode a click starts
 * the chosen app. In preferences mode a click stores the app's package name in the static
 * sAppPackageName, shows its label and package, and closes the screen. The adapter queries and
 * sorts the apps once, and the click and key handlers repeat that same query and sort, so a list
 * position names the same app only while the set of launcher activities is unchanged. Key handlers
 * add wrap-around, paging and jump-to-letter navigation.
 */
package com.dalnetra.perspectives.bigeasy;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class AppPicker extends ListActivity {
	public static final int MODE_HOMEPAGE_SELECTION = 0;
	public static final int MODE_PREFERENCES_SELECTION = 1;
	static public final String HOMEPAGE_APP_ADDED = "BigEasy.HOMEPAGE_APP_ADDED";
	static public final String HOMEPAGE_LINK_CHANGED = "BigEasy.HOMEPAGE_LINK_CHANGED";
	/**
	 * Reset to empty in onCreate and set only by a preferences-mode click, so an empty value after
	 * this screen closes means nothing was picked.
	 */
	public static String sAppPackageName;				// Package name of app selected by user
	private int mAppPickerMode;
	/**
	 * Tracks the list's current selection. Clicks and the key handlers both update it, because
	 * DPAD moves change the ListView's selection without any click.
	 */
	private int mSelectedItemPosition = 0;
	/**
	 * Closes the picker when any of the three actions added to the filter in onCreate arrives.
	 */
	private BroadcastReceiver rFinishActivity = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	private ListView lv;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
		
		// Set up content view
		ClickToPhone.setContent(this, 0, R.string.app_picker_name, 
        		new EfficientAdapter(this), true);
		
		// Cleared on every creation so that a value left by an earlier pick is not mistaken for
		// this one's result.
		sAppPackageName = "";
		
		// Without extras default to homepage selection mode
		Intent intent = getIntent(); 
		Bundle extras = intent.getExtras();
		if (extras == null) {
			mAppPickerMode = MODE_HOMEPAGE_SELECTION;
		} else {
			// getInt yields 0 (homepage mode) when extras exist but lack this key; any value other
			// than 0 or 1 makes clicks do nothing.
			mAppPickerMode = extras.getInt("APP_PICKER_MODE");
		}
        
		lv = getListView();
		lv.setDividerHeight(2);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mSelectedItemPosition = position;
				if (mAppPickerMode == MODE_HOMEPAGE_SELECTION) {
					selectAppListItem(mSelectedItemPosition);
				} else if (mAppPickerMode == MODE_PREFERENCES_SELECTION) {
					PackageManager manager = getPackageManager();
					Intent intent = new Intent(Intent.ACTION_MAIN, null);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					// Uses the same launcher query and display-name sort as the adapter, so
					// position indexes the entry that was shown in that row.
					List<ResolveInfo> apps = manager.queryIntentActivities(intent, 0);
					Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));
					if (apps != null) {
						ResolveInfo info = apps.get(mSelectedItemPosition);
						String packageName = info.activityInfo.applicationInfo.packageName;
						ClickToPhone.showMsgPanel(AppPicker.this, info.loadLabel(manager).toString() +
								"\n" + packageName, -1, ClickToPhone.LENGTH_SHORT);
						// The result goes into the static field rather than an activity result,
						// and is written before finish.
						sAppPackageName = packageName;
						finish();
					}	
				}					
			}
		});
		lv.setOnKeyListener(onkey_listener);
		mSelectedItemPosition = 0;
        lv.setSelectionFromTop(0, 0);

        
        // Register for broadcasted intent
        IntentFilter filter = new IntentFilter();
        filter.addAction("BigEasy.FINISH_ACTIVITIES");
        filter.addAction("BigEasy.OPEN_GALLERY");
        filter.addAction("BigEasy.SCAN_CONTACTS");
        ClickToPhone.registerMyReceiver(this, rFinishActivity, filter);
    }	
	
    @Override
    public void onDestroy() {
       // Unregister for broadcasted intent
    	unregisterReceiver(rFinishActivity);
    	super.onDestroy();
    }

    
    /**
     * Key-up events track the selection after DPAD moves in homepage mode, and key-down events
     * handle Intelligent Scan paging. Only the paging case returns true, which consumes that press
     * so the ListView does not also move the selection.
     */
    private View.OnKeyListener onkey_listener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_UP && 
					mAppPickerMode == MODE_HOMEPAGE_SELECTION) {
				switch (keyCode) {
				// For DPAD keys we need to manually update the selected item position
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					mSelectedItemPosition = lv.getSelectedItemPosition();
					break;
				}
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// In Intelligent Scan mode, when the highlight moves to the next to last
				// on the screen then scroll the list so that the highlighted item
				// is at the top of the screen.
				boolean returnVal = false;
				if (ClickToPhone.IntelligentScan && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					mSelectedItemPosition = lv.getSelectedItemPosition();
					// Example: with 40 items, rows 10 to 17 visible and 16 selected, the last item
					// is not yet shown and 16 is next-to-last, so row 16 is pinned to the top.
					if (lv.getLastVisiblePosition() < lv.getCount() - 1 &&
							mSelectedItemPosition == lv.getLastVisiblePosition() - 1) {
						lv.setSelectionFromTop(mSelectedItemPosition, 0);
						returnVal = true;
					}
				}
				return returnVal;
			}
			return false;
		}
	};
	
    /**
     * Ignores -1, the ListView value for no selection, and otherwise launches the app at that list
     * position.
     */
    private void selectAppListItem(int position) {
    	if (position != -1) {
    		LaunchApplicationFromIndx(position);
    	}
    }
	
	/**
	 * Returns the index of the first app, in display-name order, whose lowercased label starts
	 * with a code point at or above search_code, or 0 when there is none. Example: search_code 99
	 * ('c') with labels Alarm, Browser, Camera returns 2; with only Alarm and Browser it returns
	 * 0, the top of the list.
	 */
	private int searchApplications(int search_code) {
		PackageManager manager = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));
		if (apps == null) {
			return 0;
		}
		for (int i = 0; i != apps.size(); i++) {
			String app_name = apps.get(i).loadLabel(manager).toString().toLowerCase();	
			if (app_name.codePointAt(0) >= search_code) {
				return i;
			}
		}
		return 0;
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        if (hasFocus) {
            WakeLockService.requestDismissKeyguard(this);
        }              
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The navigation below applies only in homepage mode; the letter jump after it applies in
		// both modes.
		if (mAppPickerMode == MODE_HOMEPAGE_SELECTION) {
	    	switch (keyCode) {
	    	case KeyEvent.KEYCODE_DPAD_UP:
	    		// Up on the first item wraps to the last. The count check stops an empty list from
	    		// selecting position -1.
	    		if (lv.getSelectedItemPosition() == 0 && lv.getCount() > 0) {
	        		lv.setSelectionFromTop(lv.getCount()-1, 0);
	        		mSelectedItemPosition = lv.getCount()-1;
	    		}
	    		break;
	    	case KeyEvent.KEYCODE_DPAD_DOWN:
	    		// Down on the last item wraps back to the top.
	    		if (lv.getSelectedItemPosition() == lv.getCount()-1) {
	    			lv.setSelectionFromTop(0, 0);
	    			mSelectedItemPosition = 0;
	    		}
	    		break;
	    	case KeyEvent.KEYCODE_DPAD_LEFT:
	    		// Pages back by the visible span. With rows 10 to 17 visible, itemCnt is 7 and the
	    		// new top is 3. A result below 0 is clamped to 0.
	    		int itemCnt = lv.getLastVisiblePosition() -
	        			lv.getFirstVisiblePosition();
	    		int newPos = lv.getFirstVisiblePosition() - itemCnt;
	    		if (newPos < 0) newPos = 0;
	    		lv.setSelectionFromTop(newPos, 0);
	    		mSelectedItemPosition = newPos;
	    		break;
	    	case KeyEvent.KEYCODE_DPAD_RIGHT:
        		// Pages forward by making the last visible row both the new top and the selected
        		// item.
        		newPos = lv.getLastVisiblePosition();
        		lv.setSelectionFromTop(newPos, 0);
        		mSelectedItemPosition = newPos;
	    		break;
	    	}
		}
    	
		// If we match any letter code then jump to the first matching app and hide the search keyboard
		if (keyCode >= 29 && keyCode <= 54) {
			int appIndx = keyCode-29 + Character.codePointAt("a", 0);
			appIndx = searchApplications(appIndx);
    		lv.setSelectionFromTop(appIndx, 0);
    		mSelectedItemPosition = appIndx;
			ClickToPhone.sendMyBroadcast(this, 
					new Intent("BigEasy.HIDE_SEARCH_KEYBOARD"));
		}
		
		// The event is passed on to the default handling whatever was done above.
		return super.onKeyDown(keyCode, event); 
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {	
		int selectedPos = lv.getSelectedItemPosition();
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Rebuilds the sorted launcher list and starts the entry at appIndx explicitly by package and
	 * class name. NEW_TASK together with RESET_TASK_IF_NEEDED opens the app in its own task.
	 */
	private void LaunchApplicationFromIndx(int appIndx) {
		PackageManager mgr = this.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> apps = mgr.queryIntentActivities(mainIntent, 0);
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(mgr));

		if (apps != null) {
			 // appIndx must lie within the list. A ListView position works here only because this
			 // sort order equals the adapter's.
			 ResolveInfo info = (ResolveInfo) apps.get(appIndx);
			 mainIntent.setComponent(new ComponentName(
					 info.activityInfo.applicationInfo.packageName, info.activityInfo.name));
		 	mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		 			Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		 	startActivity(mainIntent);
		}
	}
	
	
	/**
	 * Returns the activity class name, not the visible label, of the launcher entry at appIndx in
	 * display-name order.
	 */
	static private String getApplicationNameOnly(Context Ctx, int appIndx) {
		
		PackageManager mgr = Ctx.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> apps = mgr.queryIntentActivities(mainIntent, 0);
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(mgr));

		if (apps != null) {
			 ResolveInfo info = (ResolveInfo) apps.get(appIndx);
			 return info.activityInfo.name;
	 	}
		
		return "";
	}
	    
	/**
	 * Supplies the rows. It queries and sorts the launcher activities once at construction, and
	 * each row then shows that entry's label and icon. getItem and getItemId both return the
	 * position itself, so callers work with indices rather than ResolveInfo objects.
	 */
	private class EfficientAdapter extends BaseAdapter {
	        private LayoutInflater mInflater;
	        private Context Ctx;
	    	final List<ResolveInfo> apps;
	    	PackageManager manager;
	    	Intent mainIntent;

	        public EfficientAdapter(Context context) {
	            // Cache the LayoutInflate to avoid asking for a new one each time.
	            mInflater = LayoutInflater.from(context);
	            Ctx = context;
	    		manager = getPackageManager();
	        	mainIntent = new Intent(Intent.ACTION_MAIN, null);
	        	mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        	apps = manager.queryIntentActivities(mainIntent, 0);
	        	Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));
	        }

	        public int getCount() {
	            return apps.size();
	        }

	        public Object getItem(int position) {
	            return position;
	        }

	        public long getItemId(int position) {
	            return position;
	        }

	        public View getView(int position, View convertView, ViewGroup parent) {
	            // A ViewHolder keeps references to children views to avoid unneccessary calls
	            // to findViewById() on each row.
	            ViewHolder holder;

	            // When convertView is not null, we can reuse it directly, there is no need
	            // to re-inflate it. We only inflate a new View when the convertView supplied
	            // by ListView is null.
	            if (convertView == null) {
	            	// The row layout follows the global text size setting; any value other than
	            	// medium or large uses the default layout.
	            	if (ClickToPhone.TextSize.equals("medium")) {
	            		convertView = mInflater.inflate(R.layout.app_entry_medium, null);
	            	} else if (ClickToPhone.TextSize.equals("large")) {
	            		convertView = mInflater.inflate(R.layout.app_entry_large, null);
	            	} else {	            		
	            		convertView = mInflater.inflate(R.layout.app_entry, null);
	            	}
	                // Creates a ViewHolder and store references to the two children views
	                // we want to bind data to.
	                holder = new ViewHolder();
	                holder.text = (TextView) convertView.findViewById(R.id.text);
	                int text_normal_color_int = ClickToPhone.text_normal_color_int;
	                int text_scanning_color_int = ClickToPhone.text_scanning_color_int;
	                // ColorStateList uses the first matching state set, so selected or pressed
	                // rows get the scanning colour and every other enabled row gets the normal
	                // colour.
	                ColorStateList csl = new ColorStateList(
	                		new int [][] {new int [] {android.R.attr.state_selected}, 
	                			new int [] {android.R.attr.state_pressed},
	                			new int [] {android.R.attr.state_enabled}},
	                			new int [] {text_scanning_color_int, text_scanning_color_int, text_normal_color_int});
	                holder.text.setTextColor(csl);
	                holder.icon = (ImageView) convertView.findViewById(R.id.icon);

	                // StateListDrawable also picks the first matching entry, so the highlight
	                // states must be added before the default background. The empty state set
	                // matches everything and has to stay last.
	                StateListDrawable stwallpaper=new StateListDrawable();
	    			if (ClickToPhone.highlight_color.equals("green")) {
	        			stwallpaper.addState(new int[] {android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(Ctx, R.drawable.list_item_highlight_green));
	        			stwallpaper.addState(new int[] {android.R.attr.state_selected}, ClickToPhone.getMyDrawable(Ctx, R.drawable.list_item_highlight_green));
	    			} else if (ClickToPhone.highlight_color.equals("yellow")) {
	        			stwallpaper.addState(new int[] {android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(Ctx, R.drawable.list_item_highlight_yellow));
	        			stwallpaper.addState(new int[] {android.R.attr.state_selected}, ClickToPhone.getMyDrawable(Ctx, R.drawable.list_item_highlight_yellow));
	    			} else if (ClickToPhone.highlight_color.equals("pink")) {
	        			stwallpaper.addState(new int[] {android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(Ctx, R.drawable.list_item_highlight_pink));
	        			stwallpaper.addState(new int[] {android.R.attr.state_selected}, ClickToPhone.getMyDrawable(Ctx, R.drawable.list_item_highlight_pink));
	    			} else if (ClickToPhone.highlight_color.equals("blue")) {
	        			stwallpaper.addState(new int[] {android.R.attr.state_pressed}, ClickToPhone.getMyDrawable(Ctx, R.drawable.list_item_highlight_blue));
	        			stwallpaper.addState(new int[] {android.R.attr.state_selected}, ClickToPhone.getMyDrawable(Ctx, R.drawable.list_item_highlight_blue));
	    			} 
	    			// If wallpaper is enabled then make it transparent
	    			if (ClickToPhone.mWallpaperEnabled) {
	    				stwallpaper.addState(new int[]{}, ClickToPhone.getMyDrawable(Ctx, R.drawable.blank));
	    			} else if (!ClickToPhone.background_color.equals("system")) {
	    				// This entry matches only enabled rows, unlike the empty state set used in
	    				// the other two branches.
	    				stwallpaper.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(ClickToPhone.background_color_int));
	    			} else {
	    				stwallpaper.addState(new int[]{}, ClickToPhone.getMyDrawable(Ctx, R.drawable.list_item_normal));
	    			}
	    			// With the system highlight, the list's own selector stays in place and the
	    			// drawable built above goes unused.
	    			if (!ClickToPhone.highlight_color.equals("system")) {
	    				convertView.setBackgroundDrawable(stwallpaper);    				
	    			}

	                // The tag is set only on newly inflated rows; recycled rows read it back in
	                // the else branch.
	                convertView.setTag(holder);
	            } else {
	                // Get the ViewHolder back to get fast access to the TextView
	                // and the ImageView.
	                holder = (ViewHolder) convertView.getTag();
	            }

	            // If this is a new View, or a View being recycled, you still need
	            // to bind the data.
	            holder.position = position;
	                // The label and icon are loaded through PackageManager on every bind,
	                // including for recycled rows.
	                ResolveInfo info = apps.get(position);
	                holder.text.setText(info.loadLabel(manager));
	                holder.icon.setImageDrawable(info.activityInfo.loadIcon(manager));
	                
	            return convertView;
	        }

	        /**
	         * Holds the cached child views for one row; position records the row last bound to it.
	         */
	        class ViewHolder {
	            TextView text;
	            ImageView icon;
	            int position;
	        }
	    }
}
