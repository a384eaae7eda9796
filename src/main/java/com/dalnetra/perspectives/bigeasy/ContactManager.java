/*
 * Wraps the Android contacts provider: three cursors over the Data table hold phone, photo and
 * email rows. getContacts or getStarredContacts loads them, and close releases them. Index-based
 * getters read the phone cursor by position, and the lookup methods scan it from row 0 to
 * getCount, moving the shared cursor as they go, so any earlier position is lost. Photos and
 * emails are found by matching a phone row's contact id against the other two cursors. Writes go
 * through ContentResolver calls and report failure with toasts, and none of them reloads the
 * cursors after writing.
 */
package com.dalnetra.perspectives.bigeasy;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactManager {
	/* @formatter:off */
	
	private Context mContext;
	/**
	 * Holds phone rows only, one per number, in name order; every index parameter in this class is
	 * a position in this cursor.
	 */
	private Cursor mPhoneCursor;	
	/**
	 * Holds email rows, searched by contact id in getEmail.
	 */
	private Cursor mEmailCursor;	
	
 	/**
 	 * Holds photo rows, matched to phone rows by contact id in getBitmap.
 	 */
 	private Cursor mPhotoCursor;

 	/**
 	 * Restricts Data rows to phone numbers, so a contact with no number never appears in the phone
 	 * cursor or in any lookup built on it.
 	 */
 	final static String DATA_SELECTION = "(" + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "')";
 	/**
 	 * Same filter as DATA_SELECTION, further limited to rows whose starred column is 1.
 	 */
 	final static String DATA_SELECTION_STARRED = "(" + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "') AND (" + Data.STARRED + "=1)";

 	
 	final static String EMAIL_SELECTION = "(" + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "')";
 	
 	final static String PHOTO_SELECTION = "(" + Data.MIMETYPE + "='" + Photo.CONTENT_ITEM_TYPE + "')";	


 	
 	/**
 	 * The getters find columns by name through getColumnIndex, so they do not depend on this
 	 * order; a column left out here would make getColumnIndex return -1 for that getter.
 	 */
 	final static String[] DATA_SUMMARY_PROJECTION = new String[] {
 	    Phone._ID,     // 0
 	    Phone.NUMBER, // 1
 	    Phone.DISPLAY_NAME, // 2
 	    Phone.PHOTO_ID, // 3
 	    Phone.LOOKUP_KEY ,       // 4
 	    Phone.STARRED ,       // 5
  	  	Phone.TYPE, // 6
  	    Phone.CONTACT_ID, // 7
  	    Data.DATA15, // 8
  	    Phone.RAW_CONTACT_ID, // 9
 	};

 	/**
 	 * Address and contact id are the columns getEmail reads.
 	 */
 	final static String[] EMAIL_SUMMARY_PROJECTION = new String[] {
       Data.DATA4,				// Column 0
       Data.DATA1,				// Column 1
       
       Data.CONTACT_ID,
       
  };
   

 	/**
 	 * PHOTO_URI and the PHOTO blob give getBitmap its two ways to load an image.
 	 */
 	final static String[] PHOTO_SUMMARY_PROJECTION = new String[] {
       Photo.DISPLAY_NAME,				// Column 0
       Photo.PHOTO,				// Column 1
       Photo.PHOTO_URI,				// Column 2
       Photo.CONTACT_ID,				// Column 3
       
  };
 	
 	/**
 	 * Localized ascending name order fixes row positions, so each linear lookup returns the first
 	 * match in name order.
 	 */
 	final static String 	DATA_SORT_ORDER = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
 	final static String 	PHOTO_SORT_ORDER = Photo.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
 	final static String 	EMAIL_SORT_ORDER = Email.DATA4 + " COLLATE LOCALIZED ASC";
 	
	/* @formatter:on */
 	public ContactManager(Context context) {
 		mContext = context;
 		getContacts();
 	}
 	
 	/**
 	 * The cursors are closed but not set to null, so getCount sees isClosed and returns 0. The
 	 * reload methods call this before each query.
 	 */
 	public void close() 
 	{
 		if(mPhoneCursor != null)
 		mPhoneCursor.close();
 		if(mPhotoCursor != null)
 		mPhotoCursor.close();
 		if(mEmailCursor != null)
 		mEmailCursor.close();
 	}
 	
 	
 	public void getContacts() 
 	{
 		// A failing query is swallowed; on the first load, cursors not yet reached stay null and
 		// getCount returns 0. On a reload, the cursors of the last load are closed first.
 		close();
 		try
 	 	{
	 		// Get all contacts where they are starred or not
 	 		mPhoneCursor = mContext.getContentResolver().query( Data.CONTENT_URI,
 	 				DATA_SUMMARY_PROJECTION, 
 	 				DATA_SELECTION, null, DATA_SORT_ORDER);
	 		 	 		
 	 		mPhotoCursor = mContext.getContentResolver().query(
	 				Data.CONTENT_URI,
	 				PHOTO_SUMMARY_PROJECTION, 
	 				PHOTO_SELECTION, 
	 				null, PHOTO_SORT_ORDER);	
 	 		
 	 		mEmailCursor = mContext.getContentResolver().query(
	 				Data.CONTENT_URI, 
	 				EMAIL_SUMMARY_PROJECTION, 
	 				EMAIL_SELECTION, 
	 				null, EMAIL_SORT_ORDER);
	 		
 	 	}
 	 	catch(Exception e)
 	 	{
 	 	}     

		
	}

 	/**
 	 * Unlike getContacts, exceptions from these queries reach the caller. Only the phone cursor is
 	 * limited to starred contacts; the photo and email cursors still hold all rows.
 	 */
 	public void getStarredContacts() 
 	{
 		close();
 		mPhoneCursor = mContext.getContentResolver().query( Data.CONTENT_URI,
 				DATA_SUMMARY_PROJECTION, 
 				DATA_SELECTION_STARRED, null, DATA_SORT_ORDER);
 		
 	 	mPhotoCursor = mContext.getContentResolver().query(
 				Data.CONTENT_URI, 
 				PHOTO_SUMMARY_PROJECTION, 
 				PHOTO_SELECTION, 
 				null, PHOTO_SORT_ORDER);
 		
 	 	mEmailCursor = mContext.getContentResolver().query(
 				Data.CONTENT_URI, 
 				EMAIL_SUMMARY_PROJECTION, 
 				EMAIL_SELECTION, 
 				null, EMAIL_SORT_ORDER);
 	 	
 	}
 	
 	
	
 	public int getCount() 
 	{
		if(mPhoneCursor == null)
			return 0;

		if(mPhoneCursor.isClosed())
			return 0;
		
		return mPhoneCursor.getCount();
	}
	
 	/**
 	 * Expects indx in 0..getCount()-1, because the read follows moveToPosition directly. A null
 	 * name is returned as "".
 	 */
 	public String getName(int indx)
 	{		
 		mPhoneCursor.moveToPosition(indx);
		String name = "";
		int i = mPhoneCursor.getColumnIndex(Phone.DISPLAY_NAME);
 		name = mPhoneCursor.getString(i);		
		if(name == null)
			name = "";	
		return name;
 	}
 	
 	/**
 	 * True only when the starred column holds exactly 1.
 	 */
 	public boolean isStarred(int indx)
 	{		
 		mPhoneCursor.moveToPosition(indx);
		int i = mPhoneCursor.getColumnIndex(Phone.STARRED);
 		int starredIndx = mPhoneCursor.getInt(i);		
		if(starredIndx == 1)
			return true;
		else
			return false;
 	}
 	
 	/**
 	 * Compares contact_id as text with each email row's contact id. The first match wins, and ""
 	 * means there was no match or no email cursor.
 	 */
 	public String getEmail(String contact_id)
 	{
 		String email = "";
 		
 		if(mEmailCursor == null)
 	 		return email;
 		
 		for(int i=0; i!=mEmailCursor.getCount();i++)
 		{
 			
 			mEmailCursor.moveToPosition(i);
 	 		int i1 = mEmailCursor.getColumnIndex(Email.CONTACT_ID);	 		
 	 		String val = mEmailCursor.getString(i1);
 	 		if(val != null)
 	 		{
 	 			if(val.equals(contact_id))
 	 			{
 	 				mEmailCursor.moveToPosition(i);
 	 				int i2 = mEmailCursor.getColumnIndex(Email.ADDRESS);
 	 		 		email = mEmailCursor.getString(i2);
 	 		 				 	 				
 	 				break;	 				
 	 			}
 	 		}
 		}
 		
 		return email;
 	}
 		
 	
	
	
 	/**
 	 * Returns the stored Phone.TYPE code as it is, for example Phone.TYPE_HOME or Phone.TYPE_WORK.
 	 */
 	public int getPhoneType(int indx)
 	{		
 		mPhoneCursor.moveToPosition(indx);
 		int i = mPhoneCursor.getColumnIndex(Phone.TYPE);		
 		int type = mPhoneCursor.getInt(i);		
 	
		return type;
 	}
	
 	/**
 	 * Strips spaces and brackets but keeps other characters: "(01) 234-567" becomes "(01)234-567",
 	 * then "01)234-567", then "01234-567". Every address lookup compares against this stripped
 	 * form.
 	 */
 	public String getNumber(int indx)
 	{
 		mPhoneCursor.moveToPosition(indx);
		String number = "";
		int i = mPhoneCursor.getColumnIndex(Phone.NUMBER);
 		number = mPhoneCursor.getString(i);		
		if(number == null)
			number = "";
		
		if(!(number.equals("")))	
			number = RemoveCharacter(number, " ");
		
		if(!(number.equals("")))	
			number = RemoveCharacter(number, "(");
			
		if(!(number.equals("")))	
			number = RemoveCharacter(number, ")");		

		
		return number;		
 	}
 	
 	public static String RemoveCharacter(String s, String character)
 	{
 		// When character does not occur, s itself is returned and no split is done.
 		if(s.contains(character) == false)
 			return s;
 		
 		String out = "";  		
 		String [] split = {""};
 		try {
 			// String.split takes a regular expression, so character is quoted to be taken as
 			// plain text. Trailing empty pieces dropped by split do not matter because the
 			// pieces are only joined. Example: "01 234 567" with " " gives "01234567".
 			split = s.split(java.util.regex.Pattern.quote(character));
 		} catch(Exception e) {
 			return s;
 		}
 		
 		for(int i=0; i!=split.length;i++)
 		out += split[i];
 		return out;		
 	}
 	
 	/**
 	 * Returns the data row id, which is distinct for each number, unlike the contact id that all
 	 * numbers of one contact share.
 	 */
 	public String get_Id(int indx)
 	{
 		mPhoneCursor.moveToPosition(indx);
		String id = "";
		int i = mPhoneCursor.getColumnIndex(Data._ID);
 		id = mPhoneCursor.getString(i);		
		if(id == null)
			id = "";
		return id;		
 	}

 	public String getContactId(int indx)
 	{
 		mPhoneCursor.moveToPosition(indx);
		String contactId = "";
		int i = mPhoneCursor.getColumnIndex(Phone.CONTACT_ID);
 		contactId = mPhoneCursor.getString(i);		
		if(contactId == null)
			contactId = "";	
		return contactId;
 	}
 	
 	public String get_photoId(int indx)
 	{
 		mPhoneCursor.moveToPosition(indx);
		String photoId = "";
		int i = mPhoneCursor.getColumnIndex(Phone.PHOTO_ID);
 		photoId = mPhoneCursor.getString(i);		
		if(photoId == null)
			photoId = "";	
		return photoId;
 	}
 	
 	/**
 	 * Matches data row ids, not contact ids. The phone cursor is left on the match, or on the last
 	 * row when nothing matches.
 	 */
 	public String getNameFromId(String id)
 	{
 		for(int i=0; i!=this.getCount();i++)
 		{
 			if(this.get_Id(i).equals(id))
 				return this.getName(i);
 		}
 		return "";
 	}
	
 	/**
 	 * address must already be in getNumber's stripped form; no access-code variant is tried here.
 	 */
 	public String getNameFromAddress(String address)
 	{
 		if(address == null)
 			return "";
 		
 		if(address.equals(""))
 			return "";
 		
 		for(int i=0; i!=this.getCount();i++)
 		{
 			if(this.getNumber(i).equals(address))
 				return this.getName(i);
 		}
 		return "";
 	}
	
 	public boolean getIsStarredFromContactId(String id)
 	{
 		if(id == null)
 			return false;
 		
 		if(id.equals(""))
 			return false;
 		
 		// A contact id can occur on several rows, one per number, so the first of them in name
 		// order decides the result.
 		for(int i=0; i!=this.getCount();i++)
 		{
 			if(this.getContactId(i).equals(id))
 				return this.isStarred(i);
 		}
 		return false;
 	}
 	
 	
 	public String getNameFromContactId(String id)
 	{
 		if(id == null)
 			return "";
 		
 		if(id.equals(""))
 			return "";
 		
 		for(int i=0; i!=this.getCount();i++)
 		{
 			if(this.getContactId(i).equals(id))
 				return this.getName(i);
 		}
 		return "";
 	}
 	

 	public String getNumberFromContactId(String id)
 	{
 		if(id == null)
 			return "";
 		
 		if(id.equals(""))
 			return "";
 		
 		for(int i=0; i!=this.getCount();i++)
 		{
 			if(this.getContactId(i).equals(id))
 				return this.getNumber(i);
 		}
 		return "";
 	}


 	
 	
	/**
	 * Compares against data row ids from get_Id, not contact ids. A null or empty id is rejected
	 * before the scan.
	 */
	private boolean findContact(String id)
	{
		if(id == null)
			return false;
		
		if(id.equals(""))
			return false;
		
		
		for(int i=0; i!=getCount();i++)
		{
			String id1 = get_Id(i);

	 		if(id1.equals(id))
	 			return true;
		}		
		return false;
	}

	
 	
 	/**
 	 * Takes the first photo row whose contact id equals this phone row's contact id. It tries the
 	 * image behind PHOTO_URI first; if the URI is empty or loading throws, it decodes the row's
 	 * PHOTO blob. A matching row with no blob returns null without looking at later rows.
 	 */
 	public Bitmap getBitmap(int indx) 
 	{
 		
 		String contactId = "";
 		contactId = getContactId(indx);
 		
 		getNumber(indx);
 		
 		 Bitmap b = null;
 	
 		 if(mPhotoCursor == null)
 			 return b;

 		 for(int i=0; i!=mPhotoCursor.getCount();i++)
 		 {
 			mPhotoCursor.moveToPosition(i);
 			int i1 = mPhotoCursor.getColumnIndex(Photo.CONTACT_ID);
 			
 			String photoContactId = mPhotoCursor.getString(i1);
			
 			
 			
 			if(photoContactId.equals(contactId))
 			{
 				mPhotoCursor.moveToPosition(i);
 				int i2 = mPhotoCursor.getColumnIndex(Photo.PHOTO_URI);
 				
 				String photoUri = mPhotoCursor.getString(i2);
 				
 				if(photoUri != null)
 				{
 					if(!photoUri.equals(""))
 					{
 						try
 						{
 							return android.provider.MediaStore.Images.Media.getBitmap(mContext.getContentResolver(),
 									Uri.parse(photoUri));
 						}
 						catch(Exception e)
 						{		    			
 						}
 					}
 				}
 				
 				int BlobIndex = mPhotoCursor.getColumnIndex(Photo.PHOTO);
 				byte [] BlobData = mPhotoCursor.getBlob(BlobIndex);
  				if(BlobData != null)
  				{
 		 			ByteArrayInputStream inStream = new ByteArrayInputStream(BlobData);   
 		  			return new BitmapDrawable(mContext.getResources(), inStream).getBitmap();
 		 		}
 				else
 					return null;
 			}
 		 }
	 		
 		return b;
 	}
 	
 	/**
 	 * id is a data row id, as in getNameFromId; returns null when no row matches.
 	 */
 	public Bitmap getBitmapFromId(String id) 
 	{
 		for(int i=0; i!=this.getCount();i++)
 		{
 			if(this.get_Id(i).equals(id))
 				return this.getBitmap(i);
 		}
 		return null;
 }

 	public Bitmap getBitmapFromContactId(String id) 
 	{
 		if(id == null)
 			return null;
 		
 		if(id.equals(""))
 			return null;
 		
 		for(int i=0; i!=this.getCount();i++)
 		{
 			if(this.getContactId(i).equals(id))
 				return this.getBitmap(i);
 		}
 		return null;
 	}

 	public Bitmap getBitmapFromAddress(String address) 
 	{
 		
 		if(address == null)
 			return null;
 		
 		if(address.equals(""))
 			return null;
 		
 		
 		for(int i=0; i!=this.getCount();i++)
 		{
 			if(this.getNumber(i).equals(address))
 				return this.getBitmap(i);
 		}
 		return null;
 	}
 	
 	public boolean isInternational(String address)
 	throws Exception
 	{
		// address is a full international number starting with the access code
		return address.startsWith(ClickToPhone.mIntAccessCode);
		
 	}
 	
 
 	/**
 	 * Returns "" for null or empty input but null when no row matches. Each row is tested against
 	 * the exact address first, then against the converted form.
 	 */
 	public String getContactIdFromAddress(String address) 
 	{
 			
		if(address == null)
 			return "";
 		
 		if(address.equals(""))
 			return "";
 		
		String address2 = "";	
 		
		// With an empty access code, or an address no longer than the code, address2 stays "" and
		// only the exact form is tried.
		if(!(ClickToPhone.mIntAccessCode.equals("")))
		{
			if(address.length() > ClickToPhone.mIntAccessCode.length())
			{
			
				// The access code is quoted to be taken as plain text in the regex, so a code such
				// as "+44" is not read as a quantifier nor "0044" as an octal escape. With "+44",
				// "+441234" becomes "01234", and in the else branch "01234" becomes "+441234".
				if(address.startsWith(ClickToPhone.mIntAccessCode))
					address2 = address.replaceFirst(java.util.regex.Pattern.quote(ClickToPhone.mIntAccessCode), "0");
				else
				{
					if(address.startsWith("0"))
					{
						address2 = address.replaceFirst("0", ClickToPhone.mIntAccessCode);

					}
				}
					
			}
		}
 		
 		for(int i=0; i!=this.getCount();i++)
 		{
 			if(this.getNumber(i).equals(address))
 				return this.getContactId(i);
 			else if((address2.equals("") == false) && (this.getNumber(i).equals(address2)))
 				return this.getContactId(i);
 		}
 		return null;
 			
 	}
 		
 		
 	/**
 	 * The match is exact and case-sensitive; the first row in name order wins.
 	 */
 	public String getContactIdFromName(String name) 
 	{
 			
		if(name == null)
 			return "";
 		
 		if(name.equals(""))
 			return "";

 		for(int i=0; i!=this.getCount();i++)
 		{
 			if(this.getName(i).equals(name))
 				return this.getContactId(i);
 		}
 		return "";
 			
 	}
 		
 	
 		
	 	/**
	 	 * Builds one batch that inserts a raw contact and then its name, phone and optional email
	 	 * and photo rows. All of these are applied together in a single applyBatch call.
	 	 */
	 	public boolean createContactEntry(String name,
	 				boolean is_starred,
	 		        String phone,
	 				int type,
	 				Bitmap bitmap,
	 				String email
	 				) 
	 		{

	 			Uri contactUri = null;
	 			
	 			ByteArrayOutputStream stream = null;
	 	 		if (bitmap != null) {
	 	 			
	 		 		stream = new ByteArrayOutputStream();
	 				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	 		 		
	 	 		}	 	 		
	 	 		
	 	 		
	 			// Creates a new array of ContentProviderOperation objects.
	 			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
	 			// This is always 0 because the raw-contact insert comes first. Each later insert
	 			// refers back to this index, and the provider fills in the new raw contact id.
	 			int RawContactInsertIndex = operationList.size();
	 			// Null account type and name give a local raw contact that is tied to no sync
	 			// account.
	 			operationList.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
	 					.withValue(RawContacts.ACCOUNT_TYPE, null)
	 					.withValue(RawContacts.ACCOUNT_NAME, null)
	 					
	 					// Sets the Starred state of the contact	 
	 	     			 .withValue(RawContacts.STARRED, is_starred ? 1 : 0)
	 					
	 					.build());	

	 			// Contact Name
	 			operationList.add(ContentProviderOperation.newInsert(
	 					Data.CONTENT_URI)
	 					.withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID,
	 					RawContactInsertIndex)
	 					.withValue(ContactsContract.Contacts.Data.MIMETYPE,
	 					StructuredName.CONTENT_ITEM_TYPE)
	 					.withValue(StructuredName.DISPLAY_NAME, name).build());
	 			
	 			// Phone Number
	 			
	 			if(type == Phone.TYPE_HOME)
	 			{
	 			operationList.add(ContentProviderOperation.newInsert(
	 					Data.CONTENT_URI)
	 					.withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID,
	 					RawContactInsertIndex)
	 					.withValue(ContactsContract.Contacts.Data.MIMETYPE,
	 					Phone.CONTENT_ITEM_TYPE)
	 					.withValue(Phone.NUMBER, phone)
	 					.withValue(Phone.TYPE, Phone.TYPE_HOME).build());
	 			}
	 			else if(type == Phone.TYPE_WORK)
	 			{
	 			operationList.add(ContentProviderOperation.newInsert(
	 					Data.CONTENT_URI)
	 					.withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID,
	 					RawContactInsertIndex)
	 					.withValue(ContactsContract.Contacts.Data.MIMETYPE,
	 					Phone.CONTENT_ITEM_TYPE)
	 					.withValue(Phone.NUMBER, phone)
	 					.withValue(Phone.TYPE, Phone.TYPE_WORK).build());
	 			}
	 			else
	 			{
	 				// Any type other than home or work, including unknown codes, is stored as
	 				// mobile.
	 				operationList.add(ContentProviderOperation.newInsert(
		 					Data.CONTENT_URI)
		 					.withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID,
		 					RawContactInsertIndex)
		 					.withValue(ContactsContract.Contacts.Data.MIMETYPE,
		 					Phone.CONTENT_ITEM_TYPE)
		 					.withValue(Phone.NUMBER, phone)
		 					.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
	 			}
	 					
	 			// Email
	 			if((email != null) && !(email.equals("")))
	 			{
		 			// An email is added only when it is non-empty, and it is always given the work
		 			// type.
		 			operationList.add(ContentProviderOperation.newInsert(
		 					Data.CONTENT_URI)
		 					.withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID,
		 					RawContactInsertIndex)
		 					.withValue(ContactsContract.Contacts.Data.MIMETYPE,
		 					Email.CONTENT_ITEM_TYPE)
		 					.withValue(Email.DATA, email)
		 					.withValue(Email.TYPE, Email.TYPE_WORK).build());
	 			}
	 					
	 			
	 			// photo
	 	 		if (stream != null) {
	 	 				operationList.add(ContentProviderOperation.newInsert(
	 		 					Data.CONTENT_URI)
	 		 					.withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID,
	 		 					RawContactInsertIndex)
	 		 					.withValue(ContactsContract.Contacts.Data.MIMETYPE,
	 		 					Photo.CONTENT_ITEM_TYPE)
	 		 					.withValue(Photo.PHOTO, stream.toByteArray())
	 		 					.build());
	 		 	         
	 					
	 					// toByteArray has already copied the bytes into the operation, so closing
	 					// the stream here does not affect the queued insert.
	 					try {
	 		 				stream.close();
	 		 			} catch (IOException e1) {
	 		 				
	 		 			}
	 		 		
	 	 		}	 	 		
	 	 		
	 	 		

	 	 		// Ask the Contact provider to create a new contact
	 			{
	 				try {
	 					ContentProviderResult[] results = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);

	 					// results[0] belongs to the raw-contact insert, so its uri is the URI of
	 					// the new raw contact.
	 					if((results != null) && (results[0] != null))
	 						contactUri = results[0].uri;
	 					else
		 					Toast.makeText(mContext, "Error (0) adding contact", Toast.LENGTH_SHORT).show();

	 				} catch (final RemoteException e) {
	 					Toast.makeText(mContext, "Error (1) adding contact", Toast.LENGTH_SHORT).show();
	 				} catch (final OperationApplicationException e) {
	 					Toast.makeText(mContext, "Error (2) adding contact", Toast.LENGTH_SHORT).show();
	 				}
	 			}

	 			// Returns true only when the raw contact was created; each failure path shows a
	 			// toast with code 0, 1 or 2.
	 			return (contactUri != null);
	 		}
	 		
 	/**
 	 * Writes name into the structured-name rows of the newest contact, chosen by the highest
 	 * contact id. Any exception, for example from a non-numeric id or an empty phone cursor, shows
 	 * a toast and returns false.
 	 */
 	public boolean updateContactEntry(String name,
 		        String number,
 		        int phone_type,
 		        String fileSrc,
 		        String email
 		        ) {

 		    try
	    {
		    // Reload the contacts and take the latest one: the highest contact id, as the
		    // cursor is sorted by name
		    getContacts();
		    // Example: with contact ids "12", "40" and "7" at rows 0 to 2, latest moves to row 1
		    // and stays there.
		    int latest = 0;
		    for (int i = 1; i < getCount(); i++)
		        if (Long.parseLong(getContactId(i)) > Long.parseLong(getContactId(latest)))
		            latest = i;
		
		 		mPhoneCursor.moveToPosition(latest);
 		    	
		 		
	 		 	int display_name_ColumnIndex = mPhoneCursor.getColumnIndex(Data.DISPLAY_NAME);
		 			String DisplayName = mPhoneCursor.getString(display_name_ColumnIndex);

		 		 int ID_ColumnIndex = mPhoneCursor.getColumnIndex(Data._ID);
		 			String _Id = mPhoneCursor.getString(ID_ColumnIndex);

		 		 int ContactID_ColumnIndex = mPhoneCursor.getColumnIndex(Data.CONTACT_ID);
		 			String ContactId = mPhoneCursor.getString(ContactID_ColumnIndex);

		 		 int RawContactID_ColumnIndex = mPhoneCursor.getColumnIndex(Data.RAW_CONTACT_ID);
		 			String RawContactId = mPhoneCursor.getString(RawContactID_ColumnIndex);
		 			
		 			
		 			Toast.makeText(mContext, 
		 					"Name=" + DisplayName +
		 					" Id=" + _Id + 
		 					" ContactId=" + ContactId + 
		 					" RawContactId=" + RawContactId, 
		 					Toast.LENGTH_LONG).show();
	 		 	
 		    	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

 		        // The selection matches every structured-name row of that contact id. DATA1 holds
 		        // the display name in those rows.
 		        ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
 		        
 		        .withSelection(Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
		                new String[]{ ContactId, StructuredName.CONTENT_ITEM_TYPE })
 		         .withValue(Data.DATA1, name)
 		        .build());

 		     // Ask the Contact provider to update the contact.
 		     
 		        ContentResolver cr = mContext.getContentResolver();
 		        cr.applyBatch(ContactsContract.AUTHORITY, ops);
	    }
	    catch(Exception e)
		    {
		    	    Toast.makeText(mContext, 
		    					"Failed to update contact", 
		    					Toast.LENGTH_LONG).show();
		    	    return false;
	    }

 		    return true;

 		}
	
	/**
	 * contact_id is matched as a data row id. Deleting the lookup URI removes the whole aggregated
	 * contact, not only that phone row. The cached cursors keep the old rows until getContacts
	 * runs again.
	 */
	public void deleteContactEntry(String contact_id) 
	{
		
		if(findContact(contact_id) == false)
		{
			Toast.makeText(mContext, "Could not find contact id=" + contact_id, Toast.LENGTH_LONG).show();
		}
		else
		{

		 try
		 {
			 int i2 = mPhoneCursor.getColumnIndex(Contacts.LOOKUP_KEY);
				String lookUpKey = mPhoneCursor.getString(i2);
				Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
				lookUpKey);
		 
			 mContext.getContentResolver().delete(
				 lookupUri, 
				 null, 
				 null);
		 }
		 catch(Exception e)
		 {
			 Toast.makeText(mContext, "Failed to delete contact", Toast.LENGTH_LONG).show();
		 }
		
		}
	}


	/**
	 * Returns false when the id is not found as a data row id or when the batch throws. The
	 * starred value is written exactly as given.
	 */
	public boolean starContact(String contact_id, 
			int starred) 
	{
		
		boolean res = true;
		if(findContact(contact_id) == false)
		{	
			Toast.makeText(mContext, "Could not find contact id=" + contact_id, Toast.LENGTH_LONG).show();
			res = false;
		}
		else
		{
			try
			{
				 // As in deleteContactEntry, this relies on findContact having left the phone
				 // cursor on the matching row. The lookup URI names a contact, so the selection
				 // takes that row's contact id, not the data row id that was found.
				 int i2 = mPhoneCursor.getColumnIndex(Contacts.LOOKUP_KEY);
					String lookUpKey = mPhoneCursor.getString(i2);
					Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
					lookUpKey);
				 
				 ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
				 ops.add(ContentProviderOperation.newUpdate(lookupUri)
					.withSelection(Contacts._ID + "=?", new String[]{ mPhoneCursor.getString(mPhoneCursor.getColumnIndex(Data.CONTACT_ID)) })
					.withValue(Data.STARRED, starred)
					.build());

				ContentResolver cr = mContext.getContentResolver();
				cr.applyBatch(ContactsContract.AUTHORITY, ops);

			}		 
			catch(Exception e)
			{
				 Toast.makeText(mContext, "Failed to update contact", Toast.LENGTH_LONG).show();
				 res = false;
			}
		
		}
		
		return res;
	
	}

    /**
     * Looks up the contact photo for the given phone number.
     */
    public Bitmap getFacebookPhoto(String number) {
        // Uri.encode keeps characters such as '+' or '#' from breaking the path segment.
        Uri uri = Uri.withAppendedPath(
            PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(uri,
            new String[]{BaseColumns._ID},
            null,
            null,
            null);

        // Only the first matching contact is used. No match, or a contact without a photo, returns
        // null.
        if(cursor.moveToFirst()) {
        	
            long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            if (photoUri != null) {
        	           
                InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                    contentResolver, photoUri);
                if (input != null) {
                    return BitmapFactory.decodeStream(input);
                }
            } 
        }
        
        return null;
    }
}
