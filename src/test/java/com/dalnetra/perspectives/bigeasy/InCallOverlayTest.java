/*
 * Covers InCall2, shown by MainService for a ringing call reported to AutoAnswerReceiver. Each
 * test starts with the phone state RINGING and the overlay already up. Tiles are found by their
 * action tag in the first overlay window. The call state then set on TelephonyManager decides how
 * the overlay closes.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** InCall2, the in-call overlay that MainService shows when this app is not the default phone app. */
@RunWith(RobolectricTestRunner.class)
public class InCallOverlayTest extends HostTest {
  @Before
  public void ringing() {
    phone();
    Robolectric.buildService(MainService.class).create();
    callState(TelephonyManager.CALL_STATE_RINGING);
    // The receiver is called directly with the incoming number, so no system broadcast is needed.
    new AutoAnswerReceiver().onReceive(app,
        new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0999"));
    idle(10);
  }

  private void callState(int state) {
    shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
  }

  private View tile(int action) {
    return tileTagged(overlays().get(0), action);
  }

  @Test
  public void answerAndEndGoThroughTheHeadsetHookThenTheOverlayCloses() {
    // Tile 0 answers by broadcasting a headset hook; the state moves to OFFHOOK before tile 1,
    // which sends a second hook to end the call.
    tile(0).performClick();
    assertEquals(1, sent(InCall.SEND_HEADSET_HOOK).size());
    callState(TelephonyManager.CALL_STATE_OFFHOOK);
    tile(1).performClick();
    assertEquals(2, sent(InCall.SEND_HEADSET_HOOK).size());
    // Six seconds later the overlay is gone, and since the call was answered, no missed-call
    // broadcast was sent.
    idle(6000);
    assertFalse(InCall2.bInCall);
    assertEquals(0, overlays().size());
    assertEquals(0, sent(MyInCallService.MISSED_CALL).size());
  }

  @Test
  public void aCallNotAnsweredClosesWhenIdleAsAMissedCall() {
    assertTrue(InCall2.bInCall);
    callState(TelephonyManager.CALL_STATE_IDLE);
    // A ringing call that goes straight to IDLE closes the overlay within 10 seconds and is
    // reported by a missed-call toast.
    idle(10000);
    assertFalse(InCall2.bInCall);
    assertEquals(0, overlays().size());
    assertEquals("Missed call", ShadowToast.getTextOfLatestToast());
  }
}
