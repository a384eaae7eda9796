/*
 * Presses a BLE switch button set to each of its click actions, built through HostTest's bleButton
 * with MainService created first. The actions covered are dialling, a multipart SMS that leaves a
 * draft, IFTTT webhooks with a right, wrong or missing key, a plain HTTP request, and the two
 * WhatsApp paths. The web actions go to a local IftttServer that expects the key "secret" and is
 * closed after each test. Because these requests run on their own thread, those tests poll the
 * server before draining the main looper, so the toast posted back can be read.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.telephony.SmsManager;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import stubs.IftttServer;

/** A BLE switch button's click, with each action it can be set to, through MainService. */
@RunWith(RobolectricTestRunner.class)
public class ButtonActionsTest extends HostTest {
  /**
   * Local web server for both IFTTT and plain HTTP actions; it records request paths in requests
   * and event names in events, and the wrong-key test expects no event.
   */
  private IftttServer ifttt;

  @Before
  public void start() throws Exception {
    Robolectric.buildService(MainService.class).create();
    // The server's key equals the one stored in the successful IFTTT test and differs from
    // "wrong", which drives the refused case.
    ifttt = new IftttServer("secret");
  }

  @After
  public void stop() {
    ifttt.close();
  }

  /** Waits for the web request's thread, then shows what it posted back. */
  private void waitForRequest(int count) throws InterruptedException {
    // Polls at most 100 times at 20 ms, about two seconds, and carries on even if fewer requests
    // arrived, so a failure ends in the asserts rather than a hang; the extra 50 ms lets the
    // request thread post its result before the looper is drained.
    for (int i = 0; i < 100 && ifttt.requests.size() < count; i++) {
      Thread.sleep(20);
    }
    Thread.sleep(50);
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void dialPlacesTheCall() {
    phone();
    // The empty suffix stores the number under the action's own setting name, which is where the
    // dial action reads it.
    bleButton(BluetoothLEService.ACTION_DIAL_CONTACT, "", "01234567").press(200);
    idle(10);
    assertEquals(List.of("01234567"), placedCalls());
  }

  @Test
  public void smsSendsEveryPartWithItsIntentsAndLeavesADraft() {
    phone();
    // 200 characters are more than one SMS holds, so the text goes out as several parts and each
    // part needs its own sent and delivery intent.
    String text = "x".repeat(200);
    bleButton(BluetoothLEService.ACTION_SMS, "_text", text, "_number", "07700900123", "_name", "Bob").press(200);
    ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    assertEquals("07700900123", sms.getDestinationAddress());
    assertEquals(sms.getParts().size(), sms.getSentIntents().size());
    assertEquals(sms.getParts().size(), sms.getDeliveryIntents().size());
    // a pending intent that says neither immutable nor mutable is refused from Android 12 on
    assertTrue((shadowOf(sms.getSentIntents().get(0)).getFlags() & android.app.PendingIntent.FLAG_IMMUTABLE) != 0);
    try (Cursor draft = app.getContentResolver().query(Telephony.SMS_CONTENT_URI, null, null, null, null)) {
      assertTrue(draft.moveToFirst());
      assertEquals(text, draft.getString(draft.getColumnIndexOrThrow("body")));
      // Type 3 in the SMS provider is a draft, the copy the action leaves behind with the full
      // text.
      assertEquals(3, draft.getInt(draft.getColumnIndexOrThrow("type")));
    }
  }

  @Test
  public void iftttFiresTheEventWithTheKey() throws Exception {
    settings("ifttt_key_preference", "secret", "ifttt_webhook_preference", ifttt.url());
    bleButton(BluetoothLEService.ACTION_TRIGGER_IFTTT, "", "lights_on").press(200);
    waitForRequest(1);
    // The event name comes from the action's empty-suffix setting and reaches the server exactly
    // once.
    assertEquals(List.of("lights_on"), ifttt.events);
    assertEquals("Triggering IFTTT event", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void iftttWithoutAKeyIsRefused() throws Exception {
    settings("ifttt_webhook_preference", ifttt.url());
    bleButton(BluetoothLEService.ACTION_TRIGGER_IFTTT, "", "lights_on").press(200);
    idle(10);
    assertEquals("No valid IFTTT key", ShadowToast.getTextOfLatestToast());
    // Without a key no request reaches the server, so the refusal happens before any web request
    // is made.
    assertEquals(0, ifttt.requests.size());
  }

  @Test
  public void iftttWithAWrongKeyTellsTheUser() throws Exception {
    settings("ifttt_key_preference", "wrong", "ifttt_webhook_preference", ifttt.url());
    bleButton(BluetoothLEService.ACTION_TRIGGER_IFTTT, "", "lights_on").press(200);
    waitForRequest(1);
    assertEquals(0, ifttt.events.size());
    assertEquals("Could not make the web request", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void httpCallRequestsTheAddress() throws Exception {
    // Here the same server acts as a plain web host, and requests keeps only the path, without the
    // host part.
    bleButton(BluetoothLEService.ACTION_HTTP_CALL, "", ifttt.url() + "/garage/open").press(200);
    waitForRequest(1);
    assertEquals(List.of("/garage/open"), ifttt.requests);
  }

  @Test
  public void whatsAppWithPromptShowsThePreCallOverlayWhoseTilesStartWhatsAppAndCall() {
    phone();
    whatsAppInstalled();
    // Bob's one WhatsApp account gives him a voice row and a video row; the nameless contact saved
    // next adds a phone row with no display name, which the lookup must get past.
    contact("Bob", false, "07700 900123", "447700900123");
    nameless("0111 222");
    bleButton(BluetoothLEService.ACTION_WHATS_APP, "_number", "07700900123", "_name", "Bob").press(200);
    idle(10);
    // With the default WhatsApp setting the action shows one overlay window instead of starting an
    // activity, and sets the shared contact name to Bob.
    assertEquals(1, overlays().size());
    assertEquals("Bob", ClickToPhone.contact_name);
    android.view.View overlay = overlays().get(0);
    tileTagged(overlay, 0).performClick(); // WhatsApp's voice call, then the phone's
    idle(10);
    android.content.Intent whatsApp = shadowOf(app).getNextStartedActivity();
    assertEquals("com.whatsapp", whatsApp.getPackage());
    assertEquals("vnd.android.cursor.item/vnd.com.whatsapp.voip.call", whatsApp.getType());
    // Tile 2 of the same overlay places an ordinary phone call to the number stored in the
    // button's settings.
    tileTagged(overlay, 2).performClick();
    idle(10);
    assertEquals(List.of("07700900123"), placedCalls());
  }

  @Test
  public void whatsAppVideoStartsWhatsApp() {
    contact("Bob", false, "07700 900123", "447700900123");
    // With the setting "video" the action starts WhatsApp's video call directly, with no overlay,
    // even though this test neither installs WhatsApp nor grants phone permissions.
    settings("whatsapp_integration_preference", "video");
    bleButton(BluetoothLEService.ACTION_WHATS_APP, "_number", "07700900123", "_name", "Bob").press(200);
    idle(10);
    android.content.Intent whatsApp = shadowOf(app).getNextStartedActivity();
    assertEquals("com.whatsapp", whatsApp.getPackage());
    assertEquals("vnd.android.cursor.item/vnd.com.whatsapp.video.call", whatsApp.getType());
  }
}
