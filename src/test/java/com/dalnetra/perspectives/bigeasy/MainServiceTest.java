/*
 * Drives MainService through the broadcasts it listens for and checks where each one lands: the
 * screens it starts, the speakerphone, taps replayed as accessibility gestures, the contact chosen
 * from the list, the WhatsApp soft keys and call overlay, and calls placed over SIP. Native
 * graphics mode makes bitmaps hold real pixels, so a photo can be recognised by the colour of its
 * centre pixel. Several tests set shared static flags such as InCall2.bInCall or
 * MainActivity.bGestureSupportRunning before acting. This makes the outcome depend on the
 * broadcast under test, not on whatever state came before.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainServiceTest extends HostTest {

  @Before
  public void service() {
    // The service is created before every test, so each broadcast the tests send has a running
    // service to handle it.
    Robolectric.buildService(MainService.class).create();
  }

  @Test
  public void navigationAndSpeakerBroadcastsReachTheirScreensAndAudio() {
    // Six broadcasts go out back to back and are all handled during the single idle below. Some of
    // them may start the same screen, so only the set of distinct screens is checked.
    ClickToPhone.sendMyBroadcast(app, new Intent(BluetoothLEService.LAUNCH_APP).putExtra("PACKAGE_NAME", app.getPackageName()));
    ClickToPhone.sendMyBroadcast(app, new Intent("BigEasy.SHOW_MAIN_VIEW"));
    ClickToPhone.sendMyBroadcast(app, new Intent(BluetoothLEService.OPEN_GALLERY));
    ClickToPhone.sendMyBroadcast(app, new Intent(BluetoothLEService.SCAN_CONTACTS));
    ClickToPhone.sendMyBroadcast(app, new Intent(Telephony.TURN_ON_SPEAKERPHONE));
    ClickToPhone.sendMyBroadcast(app, new Intent(ClickToPhone.SEND_KEY_DOWN_UP).putExtra("KEYCODE", android.view.KeyEvent.KEYCODE_HEADSETHOOK));
    idle(10);
    java.util.Set<String> started = new java.util.HashSet<>();
    // Drains the queue of started activities until it returns null, so the later null check sees
    // only starts made after this point.
    for (Intent screen; (screen = shadowOf(app).getNextStartedActivity()) != null; ) {
      started.add(screen.getComponent().getShortClassName());
    }
    // getShortClassName is relative to the package, which is why each name starts with a dot.
    assertEquals(java.util.Set.of(".MainActivity", ".PictureGallery", ".ScanContacts"), started);
    assertTrue(app.getSystemService(android.media.AudioManager.class).isSpeakerphoneOn());
    ScanContacts.bInScanContacts = true; // an open scan takes the press itself
    ClickToPhone.sendMyBroadcast(app, new Intent(BluetoothLEService.SCAN_CONTACTS));
    idle(10);
    // The queue was emptied above, so null here means the second scan request started no screen.
    assertEquals(null, shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void aDialerSwitchCommandTapsTheTilesCentre() {
    // The accessibility service must exist before the command is sent, because it records the
    // gestures it dispatches.
    MyAccessibilityService access = Robolectric.buildService(MyAccessibilityService.class).create().get();
    Dialer dialer = Robolectric.buildActivity(Dialer.class).setup().windowFocusChanged(true).get();
    Intent command = new Intent(BluetoothService.NEW_IR_COMMAND).putExtra("IR_COMMAND", 0x01);
    ClickToPhone.sendMyBroadcast(dialer, command);
    idle(10);
    // The expected target is the first tile of the second row in the dialer's grid.
    View one = ((LinearLayout) ((LinearLayout) dialer.findViewById(R.id.container)).getChildAt(1)).getChildAt(0);
    int[] at = new int[2];
    one.getLocationOnScreen(at);
    RectF point = gesture(access, 0);
    // The tap point is the tile's screen position plus half its size, using integer division. For
    // example, a tile at x 0 that is 135 wide gives 67.
    assertEquals(at[0] + one.getWidth() / 2, (int) point.left);
    assertEquals(at[1] + one.getHeight() / 2, (int) point.top);
  }

  @Test
  public void choosingAContactOpensPreCallOnItWithTheirPhoto() {
    settings("user_level_preference", "beginner");
    contactWithPhoto("Adam", "0111 222", android.graphics.Color.RED);
    Contacts contacts = Robolectric.buildActivity(Contacts.class).setup().get();
    ListView lv = contacts.getListView();
    // Clicks the first list row. At the beginner user level this must open PreCall for that
    // contact.
    lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
    idle(10);
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(PreCall.class.getName(), started.getComponent().getClassName());
    assertEquals("Adam", started.getStringExtra("CAPTION_TEXT"));
    // The stored number drops the space in "0111 222".
    assertEquals("0111222", ClickToPhone.contact_number);
    // A red centre pixel shows that the photo saved with the contact is the one kept as the
    // current contact bitmap.
    assertEquals(android.graphics.Color.RED, centreOf(ClickToPhone.contact_bitmap));
  }

  /**
   * The photo is a solid 40 by 40 square in one colour, so any pixel of it, including the centre,
   * identifies which contact's photo is shown.
   */
  private void contactWithPhoto(String name, String number, int colour) {
    android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
    photo.eraseColor(colour);
    new ContactManager(app).createContactEntry(name, false, number, 2, photo, "");
  }

  private static int centreOf(android.graphics.Bitmap shown) {
    // For the 40 by 40 photos made here, this reads pixel (20, 20).
    return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
  }

  @Test
  public void theWhatsAppSoftKeysAnswerTapsTheStoredPoint() {
    // Only an answer-call point of (300, 900) is stored. The end-call broadcast below therefore
    // has no point to tap.
    settings("whatsapp_left_target_position", 300, "whatsapp_top_target_position", 900);
    MyAccessibilityService access = Robolectric.buildService(MyAccessibilityService.class).create().get();
    ClickToPhone.sendMyBroadcast(app, new Intent(MyAccessibilityService.WHATS_APP_ANSWER_CALL));
    ClickToPhone.sendMyBroadcast(app, new Intent(MyAccessibilityService.WHATS_APP_END_CALL)); // no end point stored
    idle(10);
    // Exactly one gesture is expected, so the end-call request must dispatch nothing at all.
    assertEquals(1, shadowOf(access).getGesturesDispatched().size());
    RectF point = gesture(access, 0);
    assertEquals(300, (int) point.left);
    assertEquals(900, (int) point.top);
  }

  @Test
  public void aWhatsAppCallStartedGetsItsEndCallSoftKey() {
    ClickToPhone.sendMyBroadcast(app, new Intent(ScanContacts.SCHEDULE_WHATS_APP_KEYS));
    // Idles until 10 ms short of the key delay, so the soft keys must not have been requested yet.
    idle(ClickToPhone.WHATS_APP_KEY_DELAY - 10);
    assertEquals(0, sent(MyAccessibilityService.START_WHATS_APP_SOFT_KEYS).size());
    idle(20);
    // Twenty more milliseconds pass the delay by 10, so one request has been sent. Its ANSWER_CALL
    // extra must be false, which means the end-call key. The default of true makes a missing extra
    // fail the check.
    assertEquals(false, sent(MyAccessibilityService.START_WHATS_APP_SOFT_KEYS).get(0).getBooleanExtra("ANSWER_CALL", true));
  }

  @Test
  public void aWhatsAppRingWithoutGestureSupportShowsTheOverlay() {
    // Ringtone mode makes the device look as if a call is ringing when the notification arrives.
    app.getSystemService(android.media.AudioManager.class).setMode(android.media.AudioManager.MODE_RINGTONE);
    // The flag is cleared first, so a true value afterwards can only come from this notification.
    InCall2.bInCall = false;
    ClickToPhone.sendMyBroadcast(app, new Intent(MyNotificationListenerService.WHATS_APP_NOTIFICATION)
        .putExtra("CONTACT_NAME", "Adam").putExtra("NOTIFICATION_TEXT", "Incoming voice call"));
    idle(10);
    assertTrue(InCall2.bInCall);
  }

  @Test
  public void withoutTheOverlayAWhatsAppVideoCallIsStillFollowedToItsEnd() {
    // Every call on this WindowManager throws BadTokenException, which is how adding an overlay
    // fails when drawing over other apps is not allowed.
    android.view.WindowManager refusing = (android.view.WindowManager) java.lang.reflect.Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {android.view.WindowManager.class}, (proxy, method, args) -> {
          throw new android.view.WindowManager.BadTokenException("drawing over other apps is not permitted");
        });
    // Only the window service is swapped for the refusing one; every other service still comes
    // from the application.
    android.content.ContextWrapper noOverlay = new android.content.ContextWrapper(app) {
      @Override
      public Object getSystemService(String name) {
        return WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name);
      }
    };
    app.getSystemService(android.media.AudioManager.class).setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
    new InCall2(noOverlay, "Adam", "", true, true);
    // The failed overlay must be reported exactly once, through the
    // SYSTEM_ALERT_WINDOW_NOT_GRANTED broadcast.
    assertEquals(1, sent(InCall.SYSTEM_ALERT_WINDOW_NOT_GRANTED).size());
    // Two "Ongoing video call" text updates arrive while the audio mode is in communication. The
    // call must still be tracked after them even though no overlay was shown.
    for (int i = 0; i < 2; i++) {
      ClickToPhone.sendMyBroadcast(app, new Intent(InCall2.SET_NOTIFICATION_TEXT).putExtra("NOTIFICATION_TEXT", "Ongoing video call"));
      idle(10);
    }
    ClickToPhone.sendMyBroadcast(app, new Intent("BigEasy.CANCEL_INCALL_ACTIVITY"));
    // After the cancel broadcast and 3000 ms, the call must no longer count as in progress.
    idle(3000);
    assertEquals(false, InCall2.bInCall);
  }

  @Test
  public void aWhatsAppRingWithGestureSupportNamesTheCallerUnderTheAnswerKey() {
    // Gesture support is marked as running directly, so the service takes the path that shows a
    // soft answer key.
    MainActivity.bGestureSupportRunning = true;
    contactWithPhoto("Beth", "0333 444", android.graphics.Color.BLUE);
    Robolectric.buildService(MyAccessibilityService.class).create();
    app.getSystemService(android.media.AudioManager.class).setMode(android.media.AudioManager.MODE_RINGTONE);
    ClickToPhone.sendMyBroadcast(app, new Intent(MyNotificationListenerService.WHATS_APP_NOTIFICATION)
        .putExtra("CONTACT_NAME", "Beth").putExtra("NOTIFICATION_TEXT", "Incoming voice call"));
    idle(10);
    // The first overlay is the call screen, whose second tile carries the caller's name.
    LinearLayout callScreen = overlays().get(0).findViewById(R.id.container);
    assertEquals("Beth", ((android.widget.TextView) callScreen.getChildAt(1).findViewById(R.id.text)).getText().toString());
    assertEquals(android.graphics.Color.BLUE, centreOf(ClickToPhone.contact_bitmap));
    assertEquals(null, overlays().get(1).findViewById(R.id.container)); // the key, above the call screen
  }

  @Test
  public void onASipPhoneCallsGoThroughItsSipAccount() {
    phone();
    // Sets the device model string that the test relies on to send calls over SIP instead of the
    // phone line.
    org.robolectric.shadows.ShadowBuild.setModel("GXV3370");
    android.telecom.TelecomManager telecom = app.getSystemService(android.telecom.TelecomManager.class);
    ClickToPhone.sendMyBroadcast(app, new Intent(BluetoothLEService.CREATE_CALL).putExtra("NUMBER", "2001"));
    idle(10);
    // With no SIP account registered, the call is refused with this toast.
    assertEquals("No SIP accounts", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    // Registers an enabled call-provider account that supports the sip scheme. MainService only
    // serves as a valid component for the handle.
    android.telecom.PhoneAccountHandle sip = new android.telecom.PhoneAccountHandle(
        new android.content.ComponentName(app, MainService.class), "sip");
    telecom.registerPhoneAccount(android.telecom.PhoneAccount.builder(sip, "SIP")
        .setCapabilities(android.telecom.PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true)
        .setSupportedUriSchemes(List.of(android.telecom.PhoneAccount.SCHEME_SIP)).build());
    ClickToPhone.sendMyBroadcast(app, new Intent(BluetoothLEService.CREATE_CALL).putExtra("NUMBER", "2001"));
    idle(10);
    // The first outgoing call's address is the dialled number under the sip scheme, so "2001"
    // becomes "sip:2001".
    android.net.Uri placed = shadowOf(telecom).getAllOutgoingCalls().get(0).address;
    assertEquals("sip:2001", placed.toString());
    assertEquals(false, MainService.isSipIdle());
  }

  @Test
  public void aRingingPhoneShowsTheInCallOverlay() {
    phone();
    // The telephony call state must already be ringing when the receiver runs.
    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
    InCall2.bInCall = false;
    // The receiver is called directly with a phone-state intent carrying the incoming number,
    // instead of going through a system broadcast.
    new AutoAnswerReceiver().onReceive(app,
        new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0999"));
    idle(10);
    assertTrue(InCall2.bInCall);
    // Exactly one overlay is added for the ringing call.
    assertEquals(1, overlays().size());
  }
}
