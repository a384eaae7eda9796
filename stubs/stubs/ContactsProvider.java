/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Raw contacts and their data rows (name, phone, email, photo, WhatsApp's call rows) are
 * kept in SQLite; the data URI reads them joined as the real provider's data view does, one
 * contact a raw contact, with the callers' projections, selections and sort orders. Inserts and
 * updates come in through applyBatch, and a contact is updated or deleted through its lookup URI.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class ContactsProvider extends ContentProvider {
  public static final String AUTHORITY = "com.android.contacts";
  private static final int RAW_CONTACTS = 1;
  private static final int DATA = 2;
  private static final int LOOKUP = 3;
  private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static {
    MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
    MATCHER.addURI(AUTHORITY, "data", DATA);
    MATCHER.addURI(AUTHORITY, "contacts/lookup/*", LOOKUP);
  }

  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + " account_type TEXT, account_name TEXT, starred INTEGER DEFAULT 0)");
    db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
        + " mimetype TEXT, data1, data2, data3, data4, data15)");
    db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
        + " d.raw_contact_id AS contact_id, CAST(d.raw_contact_id AS TEXT) AS lookup, d.mimetype AS mimetype,"
        + " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.data15 AS data15,"
        + " r.starred AS starred, NULL AS photo_uri,"
        + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id"
        + " AND n.mimetype = 'vnd.android.cursor.item/name') AS display_name,"
        + " (SELECT p._id FROM data p WHERE p.raw_contact_id = d.raw_contact_id"
        + " AND p.mimetype = 'vnd.android.cursor.item/photo') AS photo_id"
        + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return db.query("view_data", projection, selection, args, null, null, order);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    String table = MATCHER.match(uri) == RAW_CONTACTS ? "raw_contacts" : "data";
    return ContentUris.withAppendedId(uri, db.insert(table, null, values));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    if (MATCHER.match(uri) == LOOKUP) {
      // the contact's own fields (starred); a selection is on the contact's columns (_id)
      return db.update("raw_contacts", values, "_id IN (SELECT contact_id FROM view_data WHERE lookup = ?)"
          + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"),
          prepend(uri.getLastPathSegment(), args));
    }
    return db.update("data", values, "_id IN (SELECT _id FROM view_data"
        + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", args);
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    // a lookup URI deletes the whole contact
    String[] key = {uri.getLastPathSegment()};
    db.delete("data", "raw_contact_id = ?", key);
    return db.delete("raw_contacts", "_id = ?", key);
  }

  private static String[] prepend(String first, String[] rest) {
    int n = rest == null ? 0 : rest.length;
    String[] all = new String[n + 1];
    all[0] = first;
    if (n > 0) {
      System.arraycopy(rest, 0, all, 1, n);
    }
    return all;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
