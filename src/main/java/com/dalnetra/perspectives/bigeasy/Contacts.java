/*
 * Shows the device's contacts, or only starred ones, as a list and lets the user dial, star,
 * delete, message or make a WhatsApp call to the selected entry. The chosen contact's details are
 * written to the "RedirectData" shared preferences by setRedirectData, and every action receiver
 * reads them back from there instead of from the list. Actions arrive as broadcasts, sent by the
 * row click handler or by other screens, and the receivers are registered in onCreate and
 * unregistered in onDestroy. mContactMap translates list rows into ContactManager indices, and the
 * adapter may add one extra final row that leads back to the home view. Reloads rebuild the map
 * and adapter, then try to reselect the contact named in "new_contact_name".
 */
package com.dalnetra.perspectives.bigeasy;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class Contacts extends ListActivity {
	/**
	 * Broadcast action names shared with other screens; several are registered as filters in
	 * onCreate, and the rest are only sent from here or used elsewhere.
	 */
	public static final String DELETE_CONTACT = "BigEasy.DELETE_CONTACT";
	public static final String STAR_CONTACT = "BigEasy.STAR_CONTACT";
	public static final String SHOW_GMAIL_KEYBOARD = "BigEasy.SHOW_GMAIL_KEYBOARD";
	public static final String SHOW_UI_KEYBOARD = "BigEasy.SHOW_UI_KEYBOARD";
	public static final String CALL_CONTACT = "BigEasy.CALL_CONTACT";
	public static final String SELECT_CONTACT = "BigEasy.SELECT_CONTACT";
	public static final String UPDATE_CONTACT = "BigEasy.UPDATE_CONTACT";
	public static final String NEW_CONTACT = "BigEasy.NEW_CONTACT";
	public static final String RELOAD_CONTACTS = "BigEasy.RELOAD_CONTACTS";
	public static final String CONTACTS_SAVED = "BigEasy.CONTACTS_SAVED";
	public static final String HIDE_SEARCH_KEYBOARD = "BigEasy.HIDE_SEARCH_KEYBOARD";
	public static final String WHATSAPP_CALL = "BigEasy.WHATSAPP_CALL";
	public static final String WHATSAPP_VOIP_CALL = "BigEasy.WHATSAPP_VOIP_CALL";
	public static final String WHATSAPP_MSG = "BigEasy.WHATSAPP_MSG";
	public static final String SELECT_RECIPIENT = "BigEasy.SELECT_RECIPIENT";

	/**
	 * Values of the two list modes; onCreate uses the extra STARRED_CONTACTS == 1 to pick starred
	 * mode.
	 */
	public static final int MODE_SHOW_ALL_CONTACTS = 0;
	public static final int MODE_SHOW_STARRED_CONTACTS = 1;

	private Handler mHandler=new Handler();
	private ListView lv;
	private ContactManager mContactManager;
	private Telephony mTelephony;
	/**
	 * Maps list row i to a ContactManager index; rows whose name and number both repeat the
	 * previous entry get no row. Its length is also the row index of the back-to-homepage row.
	 */
	private int[] mContactMap;
	private boolean mShowStarredContacts=false;
	private boolean mBeginner;
	private boolean mBeginnerUserLevel;
	private boolean mShowNumber;
	private boolean mShowStars;
	private boolean mQuickDial;
	private String mLaunchedBySms="";
	private String mForwardSms="";
	/**
	 * Holds the code point of the first letter typed in a two-letter search, or -1 when no first
	 * letter is pending.
	 */
	private int mSearchCode0=-1;
	private boolean bHangUpWhatsAppWithSwitch=false;

	// on create
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Reads the launch extras, loads the contacts, derives display flags from the user level,
		// builds the list, and registers the action receivers.
		super.onCreate(savedInstanceState); 

		Bundle extras = getIntent().getExtras();		
		if (extras != null)
		{
			mLaunchedBySms=extras.getString("SMS_EDITOR");		
			mForwardSms=extras.getString("SMS_MSG");		
			int starred=extras.getInt("STARRED_CONTACTS");			
			if ( starred == 1) {
				mShowStarredContacts=true;
			}
		}

		// getString returns null for missing keys, and later code calls equals on these fields, so
		// they are normalised to empty strings.
		if (mLaunchedBySms==null) mLaunchedBySms="";
		if (mForwardSms==null) mForwardSms="";
				
		// Finishing without a selection reports a cancel; rSelectRecipient overwrites this when a
		// contact row is selected.
		setResult(RESULT_CANCELED);
		 
		mContactManager=new ContactManager(this);
		// The contacts are loaded before createContactMap, which reads the manager's count and
		// entries; starred mode reloads them with only the starred ones.
		if (mShowStarredContacts==true) {
			mContactManager.getStarredContacts();
		}

		// Must run before any adapter is set, because the adapter's getCount and getView read
		// mContactMap.
		createContactMap();

		mTelephony = new Telephony(this);

		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Example trace: "beginner" gives beginner mode, hides numbers and allows quick dial;
		// "intermediate" hides numbers; "expert" shows numbers and stars unless starring is
		// disabled; any other value shows numbers but no stars.
		String user_level=mPrefs.getString("user_level_preference", "expert");
		if (user_level==null) user_level="";
		mBeginner=user_level.equals("beginner");
		mBeginnerUserLevel=mBeginner;
		mShowNumber=!(user_level.equals("beginner") || user_level.equals("intermediate"));
		mShowStars=false;
		if (user_level.equals("expert")) mShowStars=true;
		if (mPrefs.getBoolean("starred_contacts_enabled_preference", true)== false)
			mShowStars=false;
		mQuickDial=mPrefs.getBoolean("quickdial_preference", false);
		// Quick dial only takes effect for beginners, so the preference is ignored at other
		// levels.
		if (mBeginner==false) mQuickDial=false;
		
		bHangUpWhatsAppWithSwitch=mPrefs.getBoolean("end_voip_call_preference", true);

		ClickToPhone.setContent(this,0,R.string.contacts_name,new EfficientAdapter(this),true);

		lv = getListView();
		lv.setDividerHeight(2);
		lv.setOnKeyListener(onkey_listener);

		// Handle item clicks
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Row index equal to the map length is the extra homepage row, which the adapter
				// only adds when not a beginner.
				if(position==mContactMap.length) {
					ClickToPhone.sendMyBroadcast(Contacts.this,new Intent("BigEasy.SHOW_MAIN_VIEW"));
					finish();
				} else
				if (position != -1) {
					// Stores the clicked contact for the receivers first, because the STAR_CONTACT
					// handler in this activity reads it from RedirectData.
					setRedirectData(position);
					ClickToPhone.sendMyBroadcast(Contacts.this,new Intent(STAR_CONTACT));
					if (mBeginner==true || mQuickDial==true)
						ClickToPhone.sendMyBroadcast(Contacts.this,new Intent(SELECT_CONTACT));
				}				
			}
		});		

		ClickToPhone.registerMyReceiver(this,mDeleteContact, new IntentFilter(DELETE_CONTACT));
		ClickToPhone.registerMyReceiver(this,mReloadContacts, new IntentFilter(RELOAD_CONTACTS));
		ClickToPhone.registerMyReceiver(this,mCallContact, new IntentFilter(CALL_CONTACT));
		ClickToPhone.registerMyReceiver(this,rFinishActivity, new IntentFilter("BigEasy.FINISH_ACTIVITIES"));
		ClickToPhone.registerMyReceiver(this,rSelectRecipient, new IntentFilter(SELECT_RECIPIENT));
		ClickToPhone.registerMyReceiver(this,rStarContact, new IntentFilter(STAR_CONTACT));
		ClickToPhone.registerMyReceiver(this,rWhatsAppCall, new IntentFilter(WHATSAPP_CALL));
		ClickToPhone.registerMyReceiver(this,rWhatsAppVoipCall, new IntentFilter(WHATSAPP_VOIP_CALL));
		ClickToPhone.registerMyReceiver(this,rWhatsAppMsg, new IntentFilter(WHATSAPP_MSG));

		// Preselects the first contact so that actions sent before any click already have data;
		// with no contacts, RedirectData keeps whatever it held before.
		if (mContactManager.getCount() > 0) 
		{
			setRedirectData(0);
		}

	}


	/**
	 * Releases the contact manager, unregisters the nine receivers registered in onCreate, and
	 * drops any pending reload or Gmail runnables so they cannot run against a destroyed activity.
	 */
	@Override
	public void onDestroy() 
	{
		mContactManager.close();

		unregisterReceiver(mDeleteContact);
		unregisterReceiver(mReloadContacts);
		unregisterReceiver(mCallContact);
		unregisterReceiver(rFinishActivity);
		unregisterReceiver(rSelectRecipient);
		unregisterReceiver(rStarContact);
		unregisterReceiver(rWhatsAppCall);
		unregisterReceiver(rWhatsAppVoipCall);
		unregisterReceiver(rWhatsAppMsg);

		mHandler.removeCallbacks(runReloadContacts);
	    mHandler.removeCallbacks(runGmailKeyboard);

	    super.onDestroy();

	}

	/**
	 * Finds the WhatsApp data row for the stored contact and opens it in WhatsApp; the voip flag
	 * picks which of the two WhatsApp MIME types the row must carry. Empty or null name or number
	 * returns at once without querying.
	 */
	private void callWhatsApp(String contact_name,String contact_number, boolean voip) {
				
		if (contact_name==null) return;
		if (contact_name.equals("")) return;
		if (contact_number==null) return;
		if (contact_number.equals("")) return;
		
		String MimeType;
		if (voip==true) {
			MimeType="vnd.android.cursor.item/vnd.com.whatsapp.video.call";
		} else {
			MimeType="vnd.android.cursor.item/vnd.com.whatsapp.voip.call";
		}	
		
		// Queries every contact data row sorted by display name; the loop keeps only rows whose
		// display name equals the stored name exactly and whose MIME type matches.
		Cursor cursor = getApplicationContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
		        null, null, ContactsContract.Data.DISPLAY_NAME);

		while (cursor.moveToNext()) {

		    Long contentURIID = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));

		    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
		    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
		    String mimetype = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

		    boolean match=false;
		    if ( (contact_name.equals(name)) && (MimeType.equals(mimetype)) ) {

			    if ((number!=null) && (number.equals("")==false)) {
			    	
			    	// The WhatsApp row's DATA1 holds a number with this suffix, which is removed
			    	// before comparing with the stored number.
			    	number=number.replace("@s.whatsapp.net","");
			    
			    	// A number with a single leading zero is compared without that zero. Example:
			    	// stored "0123456" and row "44123456": "44123456" contains "123456", so it
			    	// matches. Otherwise the stored number must contain the row number, as
			    	// "+44123456" contains "44123456".
			    	if (contact_number.startsWith("0") && !contact_number.startsWith("00")) {
			    		if (number.contains(contact_number.substring(1)))
			    			match=true;
			    	} else {  
			    		if (contact_number.contains(number))
			    			match=true;
			    	}			    

				    if (match==true) {
				    			    	
					    // The data row's _ID forms the content URI that WhatsApp opens with the
					    // chosen MIME type.
					    String contentUri = "content://com.android.contacts/data/"+contentURIID;
					    
					    Intent intent = new Intent();
					    intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(contentUri), MimeType);
						intent.setPackage("com.whatsapp");
						startActivity(intent);
						
						// Other components learn that a WhatsApp call was started and, if the
						// speakerphone preference is on (default true), are asked to turn the
						// speaker on.
						ClickToPhone.sendMyBroadcast(this,new Intent("BigEasy.WHATS_APP_PENDING"));
						
						SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
						boolean bTurnOnSpeakerPhone=mPrefs.getBoolean("speakerphone_preference", true);
						if (bTurnOnSpeakerPhone==true)
							ClickToPhone.sendMyBroadcast(this,new Intent("BigEasy.TURN_ON_SPEAKERPHONE"));
						
						MyAccessibilityService.bVideoCall=voip;						

						// Only the first matching row in name order is used.
						break;
				    }
			    }
			    
		    }
		    
		}
		cursor.close();

	}
	
	/**
	 * Opens a WhatsApp chat with the number through an smsto: URI; the caller checks for a
	 * non-empty number.
	 */
	private void sendWhatsAppSMS(String phoneNumber) {
		
		Uri uri = Uri.parse("smsto:"+phoneNumber);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.setPackage("com.whatsapp");
		
		startActivity(intent);
		
	}
	
	/**
	 * Clears every RedirectData key that setRedirectData fills, plus new_contact_name, so later
	 * actions see no selected contact; text_to_speak is left as it was.
	 */
	private void resetRedirectData() 
	{
		SharedPreferences mRedirectData = getSharedPreferences("RedirectData",
				Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = mRedirectData.edit();

		// set contact name
		editor.putString("contact_name", "");
		editor.commit();

		// is starred?
		editor.putBoolean("is_starred", false);
		editor.commit();

		// set contact number
		editor.putString("contact_number", "");
		editor.commit();

		// set contact id
		editor.putString("contact_id", "");
		editor.commit();

		// set contact email
		editor.putString("contact_email", "");
		editor.commit();

		// set contact phone type
		editor.putInt("phone_type", 0);
		editor.commit();

		// set new contact
		editor.putString("new_contact_name", "");
		editor.commit();		

		editor.putBoolean("reply", false);
		editor.commit();

		editor.putBoolean("draft", false);
		editor.commit();

		editor.putBoolean("forward", false);
		editor.commit();

	}
	
	/**
	 * Writes the contact at list row index into RedirectData, where the action receivers read it.
	 * The homepage row index clears the contact and sets the homepage speech text instead.
	 */
	private void setRedirectData(int index) 
	{
		SharedPreferences mRedirectData = getSharedPreferences("RedirectData",
				Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = mRedirectData.edit();

		if(index==mContactMap.length) 
		{
			// "Back to homepage" row selected
			resetRedirectData();
			// resetRedirectData uses its own editor and has already committed; this editor only
			// adds the speech text.
			editor.putString("text_to_speak",getResources().getString(R.string.tts_homepage));
			editor.commit();
		} else {
			// set contact name
			editor.putString("contact_name",
					mContactManager.getName(mContactMap[index]));
			editor.commit();

			// is starred?
			editor.putBoolean("is_starred", 
					mContactManager.isStarred(mContactMap[index]));
			editor.commit();

			// set contact number
			editor.putString("contact_number",
					mContactManager.getNumber(mContactMap[index]));
			editor.commit();

			// set contact id
			editor.putString("contact_id",
					mContactManager.get_Id(mContactMap[index]));
			editor.commit();

			// set contact email
			editor.putString("contact_email",
					mContactManager.getEmail(mContactManager.getContactId(mContactMap[index])));
			editor.commit();

			// set contact phone type
			editor.putInt("phone_type",
					mContactManager.getPhoneType(mContactMap[index]));
			editor.commit();

			editor.putBoolean("reply", false);
			editor.commit();

			editor.putString("text_to_speak",
					mContactManager.getName(mContactMap[index]));
			editor.commit();

			editor.putBoolean("draft", false);
			editor.commit();

			editor.putBoolean("forward", false);
			editor.commit();
		}

	}

	// create contact map: list rows to contact indices, skipping consecutive duplicates
	private void createContactMap() 
	{
		// Builds the map by growing a new array by one for each kept entry. Example: entries
		// Ann/1, Ann/1, Bob/2 give map [0, 2], so row 1 shows Bob; only adjacent duplicates are
		// dropped.
		if (mContactManager.getCount() > 0) 
		{
			int j = 0;
			int n=0;

			for (int i = 0; i != mContactManager.getCount(); i++) 
			{
				if (i==0) 
				{
					mContactMap=new int[j+1];
					mContactMap[n]=0;
					n++;	
				} else 
				{
					int current_map_size=n;
					int[] tmp_map=new int[n];
					for(int k=0;k!=n;k++) 
					{
						tmp_map[k]=mContactMap[k];
					}
					String name0=mContactManager.getName(i-1);
					String name1=mContactManager.getName(i);
					String number0=mContactManager.getNumber(i-1);
					String number1=mContactManager.getNumber(i);
					// Equal name and number to the previous entry: the old map stays as it is and
					// the index is skipped.
					if ((name0.equals(name1)) && (number0.equals(number1))) 
					{
					} else 
					{
						mContactMap=new int[current_map_size+1];
						for(int k=0;k!=current_map_size;k++) 
						{
							mContactMap[k]=tmp_map[k];
						}
						mContactMap[current_map_size]=i;
						n++;				
					}
				}
			}
		} else 
		{
			// An empty array keeps getCount and the homepage-row checks working with no contacts.
			mContactMap=new int[0];
		}

	}

	/**
	 * Lets other screens close this list with the shared finish broadcast.
	 */
	private BroadcastReceiver rFinishActivity = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {
			finish();
		}
	};

	/**
	 * Ends the activity after a recipient choice. A selected contact row sets result 1 when opened
	 * by the SMS editor to select or forward, and 2 otherwise; the homepage row leaves the
	 * RESULT_CANCELED from onCreate.
	 */
	private BroadcastReceiver rSelectRecipient = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {

			if(lv.getSelectedItemPosition()!=mContactMap.length) 
			{
				if (mLaunchedBySms.equals("SELECT_RECIPIENT")) {
					Contacts.this.setResult(1);
				} else if (mLaunchedBySms.equals("FORWARD_SMS")) {
					Contacts.this.setResult(1);
				} else {
					Contacts.this.setResult(2);
				}	
			} 
			finish();			

		}
	};
	
	/**
	 * Opens a mail composer addressed to the stored email, then records "gmail" as the focused
	 * window name through runGmailKeyboard; with no email only a message panel is shown.
	 */
	private BroadcastReceiver rSendGmail = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {
			
			SharedPreferences mRedirectData = getSharedPreferences("RedirectData",
					Context.MODE_PRIVATE); 

			String email=mRedirectData.getString("contact_email","");
			if (email.equals("")==false) 
			{			
				final Intent msg=new Intent(Intent.ACTION_SEND);  			    
				msg.setType("plain/text");
				
				msg.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
			    
				msg.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(msg);			
				
				mHandler.post(runGmailKeyboard);

				ClickToPhone.showMsgPanel(Contacts.this, getResources().getString(R.string.gmail_warning), R.drawable.gmail, ClickToPhone.LENGTH_SHORT);
			
			} else
			{
				ClickToPhone.showMsgPanel(Contacts.this, getResources().getString(R.string.no_email), R.drawable.gmail, ClickToPhone.LENGTH_SHORT);
			}			

		}
	};
	
	/**
	 * Toggles the stored contact's star through the manager, based on the is_starred value saved
	 * in RedirectData, and shows a panel only when the manager reports success.
	 */
	private BroadcastReceiver rStarContact = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) 
		{
			SharedPreferences mRedirectData = getSharedPreferences("RedirectData",
					Context.MODE_PRIVATE); 
			String contact_id=mRedirectData.getString("contact_id","");					
			if(contact_id.equals("") == false && contact_id != null) {
				String name = mRedirectData.getString("contact_name","");
				String number = mRedirectData.getString("contact_number","");
				int type = mRedirectData.getInt("phone_type", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				String email = mRedirectData.getString("contact_email", "");
				Bitmap bm=mContactManager.getBitmapFromId(contact_id);
				boolean is_starred = mRedirectData.getBoolean("is_starred", false);
				if (is_starred==true) { 
					if (mContactManager.starContact(contact_id, 0)==true) {
						ClickToPhone.showMsgPanel(Contacts.this,
							getResources().getString(R.string.unstarring_contact), -1, ClickToPhone.LENGTH_SHORT);
					}
				} else {
					if (mContactManager.starContact(contact_id, 1)==true) {
						ClickToPhone.showMsgPanel(Contacts.this,
								getResources().getString(R.string.starring_contact), -1, ClickToPhone.LENGTH_SHORT);
					}
				}			
				// The stored flag is flipped even if starring failed, and new_contact_name lets
				// the reload reselect this contact after the list is rebuilt.
				SharedPreferences.Editor editor = mRedirectData.edit();
				editor.putBoolean("is_starred", !is_starred);
	    		editor.commit();
	    		editor.putString("new_contact_name",name);
	    		editor.commit();
				ClickToPhone.sendMyBroadcast(Contacts.this,new Intent(RELOAD_CONTACTS));				
			} else 
			{
				ClickToPhone.showMsgPanel(Contacts.this,
						getResources().getString(R.string.no_contact_selected), -1, ClickToPhone.LENGTH_SHORT);
			}				
		}	
	};	

	/**
	 * Dials the stored number if there is one; in quick dial mode the list closes after the
	 * broadcast even when no number was stored.
	 */
	private BroadcastReceiver mCallContact = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {

			SharedPreferences mRedirectData = getSharedPreferences("RedirectData",
					Context.MODE_PRIVATE); 
			
			String contact_number=mRedirectData.getString("contact_number",null);
			if(contact_number != null && contact_number.equals("") == false) {
				mTelephony.DialNumber(contact_number);
			}				

			if (mQuickDial==true) {
				finish();
			}

		}	
	};	

	/**
	 * Both WhatsApp call receivers read the stored name and number and pass them to callWhatsApp,
	 * differing only in the voip flag.
	 */
	private BroadcastReceiver rWhatsAppCall = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {

			SharedPreferences mRedirectData = getSharedPreferences("RedirectData",
					Context.MODE_PRIVATE);

			String contact_name=mRedirectData.getString("contact_name",null);
			String contact_number=mRedirectData.getString("contact_number",null);
			
			callWhatsApp(contact_name,contact_number,false);

		}	
	};	
	
	private BroadcastReceiver rWhatsAppVoipCall = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {

			SharedPreferences mRedirectData = getSharedPreferences("RedirectData",
					Context.MODE_PRIVATE);

			String contact_name=mRedirectData.getString("contact_name",null);
			String contact_number=mRedirectData.getString("contact_number",null);
			
			callWhatsApp(contact_name,contact_number,true);

		}	
	};	

	/**
	 * Opens a WhatsApp chat with the stored number and records "onyourown" as the focused window
	 * name in the WindowFocusChanged preferences.
	 */
	private BroadcastReceiver rWhatsAppMsg = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {

			SharedPreferences mRedirectData = getSharedPreferences("RedirectData",
					Context.MODE_PRIVATE);

			String contact_number=mRedirectData.getString("contact_number",null);

			if(contact_number != null && contact_number.equals("") == false) {
				sendWhatsAppSMS(contact_number);
			    // Below API 17 the file is opened world-writeable, on later versions privately;
			    // both branches give an editor for the same file name.
			    SharedPreferences.Editor window_focus_editor = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ? getSharedPreferences("WindowFocusChanged",Context.MODE_WORLD_WRITEABLE) : getSharedPreferences("WindowFocusChanged",Context.MODE_PRIVATE)).edit();
			    window_focus_editor.putString("window_name", "onyourown");
			    window_focus_editor.commit();
			}
			
		}	
	};
		
	/**
	 * Deletes the stored contact, clears RedirectData so no deleted contact stays selected, then
	 * reloads after 250 ms; clearing also empties new_contact_name, so the reload selects the top
	 * row.
	 */
	private BroadcastReceiver mDeleteContact = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {
			SharedPreferences mRedirectData = getSharedPreferences("RedirectData",
					Context.MODE_PRIVATE); 
			String contact_id=mRedirectData.getString("contact_id","");					
			if(contact_id.equals("") == false && contact_id != null) {
				String name = mRedirectData.getString("contact_name","");
				ClickToPhone.showMsgPanel(Contacts.this,
						getResources().getString(R.string.deleting_contact)+" '"+name+"'", -1, ClickToPhone.LENGTH_SHORT);
				mContactManager.deleteContactEntry(contact_id);
				resetRedirectData();
				mHandler.postDelayed(runReloadContacts,250);
			} else 
			{
				ClickToPhone.showMsgPanel(Contacts.this,
						getResources().getString(R.string.no_contact_selected), -1, ClickToPhone.LENGTH_SHORT);
			}				
		}	
	};	

	private BroadcastReceiver mReloadContacts = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {
			// The reload is delayed by 500 ms instead of running in the receiver, giving the star
			// change time to be stored before the contacts are read again.
			mHandler.postDelayed(runReloadContacts,500);
		}
	};

	private BroadcastReceiver rStartContactSearch = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {
			mSearchCode0=-1;
		}
	};

	/**
	 * Rereads contacts for the current mode, rebuilds the map and adapter, then scrolls to the
	 * first row whose name equals new_contact_name, or to the top when that name is empty. A name
	 * not found leaves the fresh list's default position.
	 */
	private Runnable runReloadContacts = new Runnable() {
		public void run() {

			if (mShowStarredContacts==true) {
				mContactManager.getStarredContacts();
			} else
				mContactManager.getContacts();

			createContactMap();
			setListAdapter(new EfficientAdapter(Contacts.this));
			
			SharedPreferences mRedirectData = getSharedPreferences("RedirectData",
					Context.MODE_PRIVATE);			

			String new_contact_name=mRedirectData.getString("new_contact_name", "");
			if ((new_contact_name.equals("")==false) && (new_contact_name!=null)) {
				for (int i=0;i!=mContactMap.length;i++) {
					String name=mContactManager.getName(mContactMap[i]);
					if (name!=null && new_contact_name!=null) {
						if (new_contact_name.equals(name)) {
							lv.setSelectionFromTop(i,0);
							return;
						}
					}
				}
			} else {
				lv.setSelectionFromTop(0,0);
			}  
				
			
		}			
	};	

	private Runnable runGmailKeyboard = new Runnable() {
		public void run() {
			
			final SharedPreferences.Editor window_focus_editor = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ? getSharedPreferences("WindowFocusChanged",Context.MODE_WORLD_WRITEABLE) : getSharedPreferences("WindowFocusChanged",Context.MODE_PRIVATE)).edit();
		    window_focus_editor.putString("window_name", "gmail");
		    window_focus_editor.commit();

		}
	};
	
	/**
	 * Called when the window focus changes due to app launch and touch mode change
	 * 
	 * We use it here to dismiss the keyguard when the window gains focus
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
	    super.onWindowFocusChanged(hasFocus);
	    if(hasFocus) {
	    	WakeLockService.requestDismissKeyguard(this);
	    }

	}

	/**
	 * Up and down wrap between the first and last rows, left and right page through the list, and
	 * letter keys drive a two-letter jump search. Navigation cases return true here, while
	 * letters, centre and enter also reach the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{			
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_DPAD_UP:
				if(lv.getSelectedItemPosition()==0 && lv.getCount()>0) {
					lv.setSelectionFromTop(lv.getCount()-1,0);
				} 
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if(lv.getSelectedItemPosition()==lv.getCount()-1) {
					lv.setSelectionFromTop(0,0);
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER: 
			case KeyEvent.KEYCODE_ENTER:
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT: 
				{
				// Example: visible rows 10 to 16 give a span of 6, so the page starts at row 4;
				// negative results clamp to row 0.
				int visible_span = lv.getLastVisiblePosition()-lv.getFirstVisiblePosition();				
				int pos = lv.getFirstVisiblePosition()-visible_span;
				if (pos<0) pos=0;
				lv.setSelectionFromTop(pos,0);
				} 
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT: 
				{
				// The last visible row becomes the top row, which pages forward by about one
				// screen.
				int pos = lv.getLastVisiblePosition();
				lv.setSelectionFromTop(pos,0);
				} 
				return true;
			default:
				if (keyCode >=KeyEvent.KEYCODE_A && keyCode<=KeyEvent.KEYCODE_Z) 
				{
					// Turns KEYCODE_A to KEYCODE_Z into 'a' to 'z' using their consecutive key
					// codes.
					int search_char_code=Character.codePointAt("a",0)+(keyCode-KeyEvent.KEYCODE_A);
					// The first letter jumps at once using only that letter; the second letter
					// searches with both, hides the search keyboard and resets for a new search.
					if (mSearchCode0==-1) {
						mSearchCode0=search_char_code;
						int pos=searchContacts(mSearchCode0,-1);
						lv.setSelectionFromTop(pos, 0);
					} else {
						int pos=searchContacts(mSearchCode0,search_char_code);
						lv.setSelectionFromTop(pos, 0);
						ClickToPhone.sendMyBroadcast(this,new Intent(HIDE_SEARCH_KEYBOARD));
						mSearchCode0=-1;
					}
				}  
		}

		return super.onKeyDown(keyCode, event);

	}
	
    /**
     * With IntelligentScan on, a down key press on the row just above the last visible one, while
     * more rows exist below, scrolls that row to the top and consumes the key, so the scan keeps a
     * row visible below it.
     */
    private View.OnKeyListener onkey_listener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction()!=KeyEvent.ACTION_UP) {
				if (event.getAction()==KeyEvent.ACTION_DOWN) {
					if ((ClickToPhone.IntelligentScan==true) && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
						int position=lv.getSelectedItemPosition();
						if ((lv.getLastVisiblePosition()<(lv.getCount()-1)) && (position==lv.getLastVisiblePosition()-1)) {
							lv.setSelectionFromTop(position, 0);
						    return true;					
						}
					}
				}
			}
			return false;
		}

    };	

	/**
	 * Returns the first mapped row whose lower-cased name has a first code point at or above
	 * search_code_1 and a second at or above search_code_2, or 0 if none. Example: codes 'b' and
	 * 'o' skip "Ca", since 'a' is below 'o', but match "Co". With search_code_2 of -1 the second
	 * check always passes, even for one-letter names, whose char1 stays -1.
	 */
	private int searchContacts(int search_code_1,int search_code_2) 
	{
		if (mContactManager==null) return 0;
		if (mContactManager.getCount()==0) return 0;

		for (int i=0;i!=mContactMap.length;i++) 
		{
			String name = mContactManager.getName(mContactMap[i]);
			if (name==null) name="";
			name = name.toLowerCase();
			if (!name.equals("")) 
			{
				int char0 = Character.codePointAt(name,0);
				int char1=-1;
				if (name.length()>=2) 
				{
					char1 = Character.codePointAt(name,1);
				}					
				if (char0 >= search_code_1 && char1 >= search_code_2)
				{
					return i;
				}
			}					
		}

		return 0;

	}

	/**
	 * Back tells the main screen to show itself before the key is passed to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
		{
			case KeyEvent.KEYCODE_BACK:
				ClickToPhone.sendMyBroadcast(this,new Intent("BigEasy.SHOW_MAIN_VIEW"));				
				break;

		}

		return super.onKeyUp(keyCode, event);

	}

	/**
	 * Supplies one row per mapped contact, plus a final homepage row when not in beginner mode,
	 * each with name, optional number, star and rounded photo.
	 */
	private class EfficientAdapter extends BaseAdapter 
	{
		private Context Ctx;
		
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) 
		{			
			mInflater = LayoutInflater.from(context);			
			Ctx = context; 			
		}


		/**
		 * Caches the row's child views in the view tag so recycled rows skip findViewById; number
		 * and call_type are only set in the layout that shows numbers.
		 */
		class ViewHolder {
			TextView text;
			ImageView call_type;
			ImageView icon;
			TextView number;
			int position;
		}

		public int getCount() 
		{
			if (mBeginner==true) 
				return mContactMap.length;
			else
				return mContactMap.length+1;
		}

		/**
		 * Items and ids are just the row positions; row content is read from mContactMap in
		 * getView.
		 */
		public Object getItem(int position) 
		{
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;

			// Layout, colours and background are built only for new views; recycled views keep
			// what they were built with, so a changed setting shows fully only in rows inflated
			// later.
			if (convertView == null) 
			{
				holder = new ViewHolder();
				if (mShowNumber==false) 
				{
					if(ClickToPhone.TextSize.equals("medium")) {
						convertView = mInflater.inflate(R.layout.app_entry_medium, null);						
					} else if(ClickToPhone.TextSize.equals("large")) {
						convertView = mInflater.inflate(R.layout.app_entry_large, null);						
					} else {
						convertView = mInflater.inflate(R.layout.app_entry, null);
					}
					holder.text = (TextView) convertView.findViewById(R.id.text);
					holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				} else {

					if(ClickToPhone.TextSize.equals("medium")) {
						convertView = mInflater.inflate(R.layout.call_history_list_item_medium, null);						
					} else if(ClickToPhone.TextSize.equals("large")) {
						convertView = mInflater.inflate(R.layout.call_history_list_item_large, null);						
					} else {
						convertView = mInflater.inflate(R.layout.call_history_list_item, null);
					}
					holder.text = (TextView) convertView.findViewById(R.id.contact_number);
					holder.number = (TextView) convertView.findViewById(R.id.contact_date);
					holder.icon = (ImageView) convertView.findViewById(R.id.contact_icon);
					holder.call_type = (ImageView) convertView.findViewById(R.id.contact_call_type);
				}

				int text_normal_color=ClickToPhone.text_normal_color_int;
				int text_scanning_color=ClickToPhone.text_scanning_color_int;

				
				// ColorStateList uses the first state set that matches, so selected and pressed
				// must come before enabled or scanning rows would show the normal colour.
				int[][] states = new int[][] {										
						new int[] { android.R.attr.state_selected},  
						new int[] { android.R.attr.state_pressed},   // pressed
						new int[] { android.R.attr.state_enabled}    // enabled
				}; 

				int[] colors = new int[] {										
						text_scanning_color,
						text_scanning_color,
						text_normal_color
				}; 

				ColorStateList MyList = new ColorStateList(states, colors);
				
				holder.text.setTextColor(MyList);
				if (mShowNumber==true)
					holder.number.setTextColor(MyList);

				// The highlight states are added before the fallback state, since
				// StateListDrawable also picks the first match and an empty state set matches
				// every view.
				StateListDrawable bg = new StateListDrawable();									
				
				if (ClickToPhone.highlight_color.equals("green")) {
					bg.addState(new int[] {android.R.attr.state_pressed},           
							ClickToPhone.getMyDrawable(Ctx,R.drawable.list_item_highlight_green));
					bg.addState(new int[] {android.R.attr.state_selected},           
							ClickToPhone.getMyDrawable(Ctx,R.drawable.list_item_highlight_green));
				} else if (ClickToPhone.highlight_color.equals("yellow")) {
					bg.addState(new int[] {android.R.attr.state_pressed},           
							ClickToPhone.getMyDrawable(Ctx,R.drawable.list_item_highlight_yellow));
					bg.addState(new int[] {android.R.attr.state_selected},           
							ClickToPhone.getMyDrawable(Ctx,R.drawable.list_item_highlight_yellow));
				} else if (ClickToPhone.highlight_color.equals("pink")) {
					bg.addState(new int[] {android.R.attr.state_pressed},           
							ClickToPhone.getMyDrawable(Ctx,R.drawable.list_item_highlight_pink));
					bg.addState(new int[] {android.R.attr.state_selected},           
							ClickToPhone.getMyDrawable(Ctx,R.drawable.list_item_highlight_pink));
				} else if (ClickToPhone.highlight_color.equals("blue")) {
					bg.addState(new int[] {android.R.attr.state_pressed},           
							ClickToPhone.getMyDrawable(Ctx,R.drawable.list_item_highlight_blue));
					bg.addState(new int[] {android.R.attr.state_selected},           
							ClickToPhone.getMyDrawable(Ctx,R.drawable.list_item_highlight_blue));
				}								
				
				if (ClickToPhone.mWallpaperEnabled==true) {
					bg.addState(new int[] {},           
							ClickToPhone.getMyDrawable(Ctx,R.drawable.blank));
				} else {
					if (ClickToPhone.background_color.equals("system")) {
						bg.addState(new int[] {},
								ClickToPhone.getMyDrawable(Ctx,R.drawable.list_item_normal));
					} else {										
						bg.addState(new int[] {android.R.attr.state_enabled},           
								new ColorDrawable(ClickToPhone.background_color_int));
					}
				}
				
				// With the system highlight the row keeps its layout's own background, and the
				// drawable built above is unused.
				if (!ClickToPhone.highlight_color.equals("system")) {
					convertView.setBackgroundDrawable(bg);	
				}
								
				convertView.setTag(holder);
			} else 
			{
				holder = (ViewHolder) convertView.getTag();
			}			
			holder.position=position;			

			// The homepage row shows only its icon; call_type is null in layouts without numbers,
			// hence the check.
			if(position == mContactMap.length) {
				holder.icon.setImageResource(R.drawable.backtohomepage); 
				if (holder.call_type != null)
					holder.call_type.setVisibility(View.INVISIBLE);
				holder.text.setText(""); 
				if (mShowNumber==true) 
				{
					holder.number.setText(""); 
				}					
			} else {

				holder.text.setText(mContactManager.getName(mContactMap[position])); 
				if (mShowNumber==true) 
				{
					holder.number.setText(mContactManager.getNumber(mContactMap[position])); 
					// Resets any star left over from a recycled view before the starred check, and
					// shows the star's place that a recycled homepage row hid.
					holder.call_type.setImageResource(R.drawable.blank);
					holder.call_type.setVisibility(View.VISIBLE);
				}
				if (mShowStars==true) 
				{
					if (mContactManager.isStarred(mContactMap[position])==true) {
						holder.call_type.setImageResource(R.drawable.accept);						
					}					
				}

				Bitmap bm;
				
				bm=mContactManager.getBitmap(mContactMap[position]);
				if (bm==null) {
					// Contacts without a photo get one of four placeholders by position mod 4: row
					// 5 gives 1 and uses user_blank_1, row 4 gives 0 and uses user_blank_4.
					int placeholder=position&3;
					if (placeholder==1) {
						bm=BitmapFactory.decodeResource(getResources(), R.drawable.user_blank_1);
					} else if (placeholder==2) {
						bm=BitmapFactory.decodeResource(getResources(), R.drawable.user_blank_2);
					} else if (placeholder==3) {
						bm=BitmapFactory.decodeResource(getResources(), R.drawable.user_blank_3);
					} else {
						bm=BitmapFactory.decodeResource(getResources(), R.drawable.user_blank_4);
					}
				} 

				// Photos and placeholders alike are cropped to a rounded image in the sky-blue
				// colour before display.
				holder.icon.setImageBitmap(ClickToPhone.getRoundedCroppedImage(bm,ClickToPhone.getColorValue("skyblue")));
			}
						
			return convertView;

		}
	}


}
