/*
 * Stand-in for Android's table-backed content providers that Robolectric lacks: the media
 * store's images (authority "media") and the SMS provider (authority "sms"). Rows are kept in
 * SQLite and read back with the caller's projection, selection and sort order.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class TableProvider extends ContentProvider {
  private final String table;
  private final String columns;
  private SQLiteDatabase db;

  protected TableProvider(String table, String columns) {
    this.table = table;
    this.columns = columns;
  }

  /** MediaStore.Images.Media: the image file's path, when it was taken and its rotation. */
  public static class MediaImages extends TableProvider {
    public MediaImages() {
      super("images", "_data TEXT, datetaken INTEGER, orientation INTEGER DEFAULT 0");
    }
  }

  /** content://sms: one row a message, type 3 for a draft. */
  public static class Sms extends TableProvider {
    public Sms() {
      super("sms", "address TEXT, body TEXT, type INTEGER, date INTEGER");
    }
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return db.query(table, projection, TextUtils.isEmpty(selection) ? null : selection, args, null, null, order);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, db.insert(table, null, values));
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return db.update(table, values, selection, args);
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return db.delete(table, selection, args);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
