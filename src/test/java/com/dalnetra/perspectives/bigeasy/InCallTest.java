/*
 * Runs the app as the default dialer: MyInCallService is created and bound, MainService is
 * started, and a Telecom helper feeds calls into the service. The helper also records the requests
 * the app makes back, such as answerCall or holdCall, with their arguments. The ringing helper
 * sets the phone state, adds a call with the next id, and checks that an InCall activity was
 * started. It then builds that activity from the started intent, so tests can click its tagged
 * tiles or send the app's broadcasts.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import stubs.Telecom;

/** This app as the default phone app: telecom binds MyInCallService, which opens InCall. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest extends HostTest {
  private MyInCallService service;
  private Telecom telecom;

  @Before
  public void defaultPhoneApp() throws Exception {
    phone();
    shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage(app.getPackageName());
    ServiceController<MyInCallService> controller = Robolectric.buildService(MyInCallService.class).create();
    service = controller.get();
    Robolectric.buildService(MainService.class).create();
    // onBind is called directly, as a binding by telecom would, before the Telecom helper wraps
    // the service.
    service.onBind(new Intent());
    telecom = new Telecom(service);
  }

  /** A call comes in: telecom adds it, and the screen MyInCallService asks for opens. */
  private int calls;

  /**
   * Call ids count up from 1 within a test, so the first call is "1" and the second "2", and
   * requests name calls by this id.
   */
  private InCall ringing(String number) {
    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
    telecom.call(String.valueOf(++calls), number, Call.STATE_RINGING);
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(InCall.class.getName(), opened.getComponent().getClassName());
    return Robolectric.buildActivity(InCall.class, opened).setup().get();
  }


  @Test
  public void aCallAddedOpensInCallWithTheCallersContact() {
    contact("Adam", false, "0111 222");
    ringing("0111222");
    // The number given without a space matches Adam's stored "0111 222", and his name is set on
    // ClickToPhone.
    assertEquals("Adam", ClickToPhone.contact_name);
  }

  @Test
  public void answerAndEndReachTheCall() {
    InCall inCall = ringing("0999");
    tileTagged(inCall.getWindow().getDecorView(), 0).performClick();
    idle(10);
    // Each request string holds the call id followed by the arguments, here call 1 with a second
    // argument of 0.
    assertTrue(telecom.requests.contains("answerCall [1, 0]"));
    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    // The call is reported active before tile 1 is clicked, and that click disconnects it.
    telecom.call("1", "0999", Call.STATE_ACTIVE);
    tileTagged(inCall.getWindow().getDecorView(), 1).performClick();
    idle(10);
    assertTrue(telecom.requests.contains("disconnectCall [1]"));
  }

  @Test
  public void theSpeakerTileRoutesTheCallToTheSpeaker() {
    InCall inCall = ringing("0999");
    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    tileTagged(inCall.getWindow().getDecorView(), 2).performClick();
    idle(10);
    assertEquals(CallAudioState.ROUTE_SPEAKER, service.getCallAudioState().getRoute());
  }

  @Test
  public void aSwitchDigitPlaysItsTone() {
    ringing("0999");
    // A switch command 7 during ringing plays DTMF tone 7 on call 1.
    ClickToPhone.sendMyBroadcast(app, new Intent(BluetoothService.NEW_IR_COMMAND).putExtra("IR_COMMAND", 7));
    idle(10);
    assertTrue(telecom.requests.contains("playDtmfTone [1, 7]"));
  }

  @Test
  public void aListedContactIsAnsweredAndAnUnknownCallerIsNot() {
    settings("autoanswer_preference", true, "auto_answer_contacts_preference", "0111222");
    contact("Adam", false, "0111 222");
    // 0555 is not listed in auto_answer_contacts_preference, so nothing is requested after 4
    // seconds; 0111222 then becomes call 2 and is answered within 4 seconds.
    ringing("0555");
    idle(4000);
    assertEquals(List.of(), telecom.requests);
    ringing("0111222");
    idle(4000);
    assertTrue(telecom.requests.toString().contains("answerCall"));
  }

  @Test
  public void aCallNobodyAnsweredIsMissed() {
    ringing("0999");
    // Unbinding while the call was never answered sends exactly one missed-call broadcast and one
    // cancel broadcast.
    service.onUnbind(new Intent());
    assertEquals(1, sent(MyInCallService.MISSED_CALL).size());
    assertEquals(1, sent(MyInCallService.CANCEL_INCALL_ACTIVITY).size());
  }

  @Test
  public void backLeavesInCall() {
    InCall inCall = ringing("0999");
    inCall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    inCall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle(10);
    // A back key down and up finishes InCall.
    assertTrue(inCall.isFinishing());
  }

  @Test
  public void holdAndRoutesReachTheCall() {
    ringing("0999");
    // Both broadcasts are handled in one idle: the route moves to the earpiece and call 1 is put
    // on hold.
    ClickToPhone.sendMyBroadcast(app, new Intent(MyInCallService.TOGGLE_HOLD));
    ClickToPhone.sendMyBroadcast(app, new Intent(MyInCallService.ROUTE_EARPIECE));
    idle(10);
    assertEquals(CallAudioState.ROUTE_WIRED_OR_EARPIECE, service.getCallAudioState().getRoute());
    assertTrue(telecom.requests.contains("holdCall [1]"));
  }
}
