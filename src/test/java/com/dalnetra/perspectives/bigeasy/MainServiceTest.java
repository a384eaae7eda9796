package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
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
import stubs.BleButton;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainServiceTest extends HostTest {

  @Before
  public void service() {
    Robolectric.buildService(MainService.class).create();
  }

  @Test
  public void aBleButtonsDialActionPlacesTheCall() {
    phone();
    String id = "AA:BB:CC:DD:EE:01-AA:BB:CC:DD:EE:01";
    settings("remote_control_preference", true, "ble_button_ids", id,
        id + "_click", BluetoothLEService.ACTION_DIAL_CONTACT, id + "_click_dial", "01234567");
    shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    Robolectric.buildService(BluetoothLEService.class).create();
    idle(2000 + 2000 + 10); // the first start, after a stop
    new BleButton("AA:BB:CC:DD:EE:01").press(200);
    idle(10);
    assertEquals(List.of("01234567"), placedCalls());
  }

  @Test
  public void aDialerSwitchCommandTapsTheTilesCentre() {
    MyAccessibilityService access = Robolectric.buildService(MyAccessibilityService.class).create().get();
    Dialer dialer = Robolectric.buildActivity(Dialer.class).setup().windowFocusChanged(true).get();
    Intent command = new Intent(BluetoothService.NEW_IR_COMMAND).putExtra("IR_COMMAND", 0x01);
    ClickToPhone.sendMyBroadcast(dialer, command);
    idle(10);
    View one = ((LinearLayout) ((LinearLayout) dialer.findViewById(R.id.container)).getChildAt(1)).getChildAt(0);
    int[] at = new int[2];
    one.getLocationOnScreen(at);
    GestureDescription tap = shadowOf(access).getGesturesDispatched().get(0).description();
    RectF point = new RectF();
    tap.getStroke(0).getPath().computeBounds(point, true);
    assertEquals(at[0] + one.getWidth() / 2, (int) point.left);
    assertEquals(at[1] + one.getHeight() / 2, (int) point.top);
  }

  @Test
  public void choosingAContactOpensPreCallOnIt() {
    settings("user_level_preference", "beginner");
    contact("Adam", false, "0111 222", null);
    Contacts contacts = Robolectric.buildActivity(Contacts.class).setup().get();
    ListView lv = contacts.getListView();
    lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
    idle(10);
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(PreCall.class.getName(), started.getComponent().getClassName());
    assertEquals("Adam", started.getStringExtra("CAPTION_TEXT"));
    assertEquals("0111222", ClickToPhone.contact_number);
  }

  @Test
  public void aRingingPhoneShowsTheInCallOverlay() {
    phone();
    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
    InCall2.bInCall = false;
    new AutoAnswerReceiver().onReceive(app,
        new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0999"));
    idle(10);
    assertTrue(InCall2.bInCall);
    org.robolectric.shadows.ShadowWindowManagerImpl windows =
        org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.view.WindowManager.class));
    assertEquals(1, windows.getViews().size());
  }
}
