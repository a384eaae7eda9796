/*
 * Drives MyAccessibilityService, created fresh before each test, only through broadcasts, and
 * checks what reaches Android: dispatched gestures, global actions, overlay views and the
 * broadcasts the service sends back. send broadcasts through the app and then idles, so every
 * assertion sees the handled result. Helpers such as overlays, sent, touch, gesture and settings
 * come from HostTest.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.RectF;
import android.view.View;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessibilityServiceTest extends HostTest {
  private MyAccessibilityService access;

  @Before
  public void running() {
    access = Robolectric.buildService(MyAccessibilityService.class).create().get();
  }

  private void send(Intent intent) {
    ClickToPhone.sendMyBroadcast(app, intent);
    // Lets the delivered broadcast and any work it posts run before the caller asserts.
    idle(10);
  }

  @Test
  public void gesturesAndGlobalActionsReachAndroid() {
    send(new Intent(MyAccessibilityService.PERFORM_GESTURE)
        .putExtra(MyAccessibilityService.FROM_POSITION_X, 10).putExtra(MyAccessibilityService.FROM_POSITION_Y, 20)
        .putExtra(MyAccessibilityService.TO_POSITION_X, 110).putExtra(MyAccessibilityService.TO_POSITION_Y, 20)
        .putExtra(MyAccessibilityService.START_TIME, 0).putExtra(MyAccessibilityService.DURATION, 300));
    // A stroke from (10,20) to (110,20) has bounds 100 wide and 0 high, so the gesture arrived
    // with the extras unchanged.
    assertEquals(new RectF(10, 20, 110, 20), gesture(access, 0));
    send(new Intent(MyAccessibilityService.PERFORM_GLOBAL_ACTION)
        .putExtra(MyAccessibilityService.GLOBAL_ACTION, AccessibilityService.GLOBAL_ACTION_BACK));
    assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(access).getGlobalActionsPerformed());
  }

  @Test
  public void crosshairsDragModeAndClickDetectionShowTheirOverlays() {
    send(new Intent(MyAccessibilityService.CREATE_CROSSHAIRS).putExtra("COLOR", 0xff0000).putExtra("WIDTH", 8));
    // Creating crosshairs adds exactly one overlay, whose bars and pointer the next two broadcasts
    // show.
    assertEquals(1, overlays().size());
    send(new Intent(MyAccessibilityService.SET_CROSSHAIRS_VISIBILITY).putExtra("VISIBILITY", View.VISIBLE));
    send(new Intent(MyAccessibilityService.SET_MOUSE_ICON_VISIBILITY).putExtra("VISIBILITY", View.VISIBLE));
    assertEquals(View.VISIBLE, overlays().get(0).findViewById(R.id.horizontal_bar).getVisibility());
    assertEquals(View.VISIBLE, overlays().get(0).findViewById(R.id.mouse_pointer).getVisibility());
    send(new Intent(MyAccessibilityService.CANCEL_CROSS_HAIRS));
    assertEquals(0, overlays().size());
    send(new Intent(MyAccessibilityService.START_DRAG_MODE));
    send(new Intent(MyAccessibilityService.STOP_DRAG_MODE));
    send(new Intent(MyAccessibilityService.CANCEL_CROSS_HAIRS));
    assertEquals(0, overlays().size());
    send(new Intent(MyAccessibilityService.START_CLICK_DETECTION));
    View detection = overlays().get(overlays().size() - 1);
    touch(detection);
    idle(10);
    // A single touch gives two CLICK_DETECTED broadcasts, one for the down and one for the up.
    assertEquals(2, sent(MyAccessibilityService.CLICK_DETECTED).size()); // down and up
  }

  @Test
  public void theWhatsAppSoftKeyTakesASwitchPress() {
    send(new Intent(MyAccessibilityService.START_WHATS_APP_SOFT_KEYS).putExtra("ANSWER_CALL", true));
    assertEquals(1, overlays().size());
    // A new IR command while the soft key shows is taken as a switch press on it.
    send(new Intent(BluetoothService.NEW_IR_COMMAND).putExtra("IR_COMMAND", 54));
    // The tap is sent only after a delay, so the test idles 250 before reading it.
    idle(250);
    Intent tap = sent("BigEasy.INJECT_POINTER_EVENT").get(0);
    View key = overlays().get(0);
    int[] at = new int[2];
    key.getLocationOnScreen(at);
    // The tap aims at the key's centre: its screen position plus half its width, and likewise for
    // height.
    assertEquals(at[0] + key.getWidth() / 2, tap.getIntExtra("MOUSE_XPOS", -1));
    assertEquals(at[1] + key.getHeight() / 2, tap.getIntExtra("MOUSE_YPOS", -1));

    send(new Intent(BluetoothService.NEW_IR_COMMAND).putExtra("IR_COMMAND", 54));
    // Hiding the keys before the delay passes drops the pending tap, so the count stays at the
    // first press's 1.
    send(new Intent("BigEasy.HIDE_WHATS_APP_SOFT_KEYS")); // the call ends before the press lands
    idle(250);
    assertEquals(1, sent("BigEasy.INJECT_POINTER_EVENT").size());
  }

  @Test
  public void theCallScreenShowsAndHides() {
    send(new Intent(MyAccessibilityService.SHOW_IN_CALL_SCREEN).putExtra("NOTIFY_TEXT", "Incoming voice call"));
    assertEquals(1, overlays().size());
    send(new Intent(MyAccessibilityService.HIDE_IN_CALL_SCREEN));
    assertEquals(0, overlays().size());
  }

  @Test
  public void barsAreCoveredWhileSettingsAreHidden() {
    settings("hide_settings_option_preference", true);
    send(new Intent("BigEasy.UPDATE_STATUS_BAR_VISIBILITY"));
    // With settings hidden, the update adds two overlays, and SHOW_STATUS_BARS removes both.
    assertEquals(2, overlays().size());
    send(new Intent("BigEasy.SHOW_STATUS_BARS"));
    assertEquals(0, overlays().size());
  }

  @Test
  public void aBleButtonPressShowsItsFeedbackIcon() {
    send(new Intent(BluetoothLEService.SHOW_BLE_VIEW));
    assertEquals(1, overlays().size());
    send(new Intent(BluetoothLEService.HIDE_BLE_VIEW));
    assertEquals(0, overlays().size());
  }
}
