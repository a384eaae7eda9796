package com.dalnetra.perspectives.bigeasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubs.ContactsProvider;
import stubs.TableProvider;

/** What every test starts from: the stand-in providers, the settings as the app loads them. */
public abstract class HostTest {
  protected Application app;

  @Before
  public void host() {
    app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
    Robolectric.setupContentProvider(TableProvider.MediaImages.class, "media");
    Robolectric.setupContentProvider(TableProvider.Sms.class, "sms");
    ClickToPhone.getPreferences(app);
  }

  @After
  public void statics() {
    MainService.bServiceRunning = false;
    MainActivity.bMainActivityRunning = false;
    MainActivity.bHasFocus = false;
    MainActivity.bGestureSupportRunning = false;
    ScanContacts.bInScanContacts = false;
    PictureGallery.bInPictureGallery = false;
    InCall2.bInCall = false;
    BluetoothService.bIdentifyRemoteControl = false;
    AutoAnswerReceiver.mCallState = 0;
    ClickToPhone.bInCallServiceRunning = false;
    Telephony.mMadeCall = false;
    Telephony.mAnsweredCall = false;
  }

  /** Stores settings and loads them as the app does. */
  protected void settings(Object... pairs) {
    android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
    for (int i = 0; i < pairs.length; i += 2) {
      Object value = pairs[i + 1];
      if (value instanceof Boolean) {
        editor.putBoolean((String) pairs[i], (Boolean) value);
      } else if (value instanceof Integer) {
        editor.putInt((String) pairs[i], (Integer) value);
      } else {
        editor.putString((String) pairs[i], (String) value);
      }
    }
    editor.commit();
    ClickToPhone.getPreferences(app);
  }

  /** A contact through the app's own ContactManager, with WhatsApp's voice and video rows for each number given. */
  protected void contact(String name, boolean starred, String number, String... whatsApp) {
    new ContactManager(app).createContactEntry(name, starred, number, 2, null, "");
    String raw = new ContactManager(app).getContactIdFromName(name);
    for (String account : whatsApp) {
      for (String kind : new String[] {"voip", "video"}) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        row.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.whatsapp." + kind + ".call");
        row.put(ContactsContract.Data.DATA1, account + "@s.whatsapp.net");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
      }
    }
  }

  /** A contact saved with a number and no name: its data row has no display name. */
  protected void nameless(String number) {
    ContentValues contact = new ContentValues();
    contact.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
    long raw = android.content.ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, contact));
    ContentValues row = new ContentValues();
    row.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
    row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
    row.put(ContactsContract.Data.DATA1, number);
    app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
  }

  /** WhatsApp installed on the phone. */
  protected void whatsAppInstalled() {
    android.content.pm.PackageInfo whatsApp = new android.content.pm.PackageInfo();
    whatsApp.packageName = "com.whatsapp";
    shadowOf(app.getPackageManager()).installPackage(whatsApp);
  }

  /** The tile whose tag is this index, among the rows of a tiled screen. */
  protected static android.view.View tileTagged(android.view.View screen, int index) {
    if (Integer.valueOf(index).equals(screen.getTag()) && screen.hasOnClickListeners()) {
      return screen;
    }
    if (screen instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) screen;
      for (int i = 0; i < group.getChildCount(); i++) {
        android.view.View found = tileTagged(group.getChildAt(i), index);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** A phone with its permissions granted and a network, as calls and texts need. */
  protected void phone() {
    shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE,
        android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.SEND_SMS,
        android.Manifest.permission.READ_CONTACTS);
    shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setNetworkOperatorName("Network");
  }

  /** The numbers of the calls placed through Android's telecom. */
  protected List<String> placedCalls() {
    List<String> numbers = new ArrayList<>();
    for (org.robolectric.shadows.ShadowTelecomManager.OutgoingCallRecord call
        : shadowOf(app.getSystemService(android.telecom.TelecomManager.class)).getAllOutgoingCalls()) {
      numbers.add(call.address.getSchemeSpecificPart());
    }
    return numbers;
  }

  /**
   * A BLE button paired and set up with this click action (and the settings it reads, named
   * after the action's setting), found by a running BluetoothLEService.
   */
  protected stubs.BleButton bleButton(int action, Object... actionSettings) {
    String id = "AA:BB:CC:DD:EE:01-AA:BB:CC:DD:EE:01";
    String pref = ClickToPhone.appendPrefWithAction(ClickToPhone.getPrefNameFromTrigger(id, 0), action);
    Object[] all = new Object[6 + actionSettings.length];
    all[0] = "remote_control_preference"; all[1] = true;
    all[2] = "ble_button_ids"; all[3] = id;
    all[4] = id + "_click"; all[5] = action;
    for (int i = 0; i < actionSettings.length; i += 2) {
      all[6 + i] = pref + actionSettings[i];
      all[7 + i] = actionSettings[i + 1];
    }
    settings(all);
    shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    Robolectric.buildService(BluetoothLEService.class).create();
    idle(2000 + 2000 + 10); // the first start, after a stop
    return new stubs.BleButton("AA:BB:CC:DD:EE:01");
  }

  /** A finger on the view's centre and off again, as the accessibility service's tap gives it. */
  protected static void touch(android.view.View view) {
    long now = android.os.SystemClock.uptimeMillis();
    float x = view.getWidth() / 2f;
    float y = view.getHeight() / 2f;
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    idle(1);
  }

  protected static void idle(long millis) {
    ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  /** The overlay windows shown now, oldest first. */
  protected java.util.List<android.view.View> overlays() {
    org.robolectric.shadows.ShadowWindowManagerImpl windows =
        org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.view.WindowManager.class));
    return windows.getViews();
  }

  /** Where the accessibility service's gesture of this index went: from left, top to right, bottom. */
  protected static android.graphics.RectF gesture(MyAccessibilityService access, int index) {
    android.graphics.RectF bounds = new android.graphics.RectF();
    shadowOf(access).getGesturesDispatched().get(index).description().getStroke(0).getPath().computeBounds(bounds, true);
    return bounds;
  }

  /** The app's broadcasts so far with this action. */
  protected List<Intent> sent(String action) {
    List<Intent> found = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(intent.getAction())) {
        found.add(intent);
      }
    }
    return found;
  }
}
