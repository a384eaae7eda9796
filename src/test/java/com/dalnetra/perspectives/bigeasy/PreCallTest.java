/*
 * Checks the screen shown before a call to the chosen contact. Tile 2 places a phone call, tiles 0
 * and 1 start WhatsApp voice and video calls, and tile 3 closes the screen without calling. Each
 * test starts the screen with only a caption extra, so the setup first stores the chosen contact's
 * name and number in the static ClickToPhone fields.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreCallTest extends HostTest {

  @Before
  public void chosenContact() {
    phone();
    whatsAppInstalled();
    contact("Bob", false, "07700 900123", "447700900123");
    ClickToPhone.contact_name = "Bob";
    // The number is stored without its space, and it is this form that the placed call must carry.
    ClickToPhone.contact_number = "07700900123";
  }

  private PreCall preCall() {
    return Robolectric.buildActivity(PreCall.class, new Intent().putExtra("CAPTION_TEXT", "Bob")).setup().get();
  }

  @Test
  public void thePhoneTilePlacesTheCall() {
    PreCall preCall = preCall();
    tileTagged(preCall.getWindow().getDecorView(), 2).performClick();
    idle(10);
    // Exactly one call is placed, to the stored number.
    assertEquals(List.of("07700900123"), placedCalls());
  }

  @Test
  public void theWhatsAppTilesStartVoiceAndVideoCalls() {
    nameless("0111 222");
    PreCall preCall = preCall();
    tileTagged(preCall.getWindow().getDecorView(), 0).performClick();
    // The voice tile must start an activity aimed at the com.whatsapp package with the voice-call
    // MIME type.
    Intent voice = shadowOf(preCall).getNextStartedActivity();
    assertEquals("com.whatsapp", voice.getPackage());
    assertEquals("vnd.android.cursor.item/vnd.com.whatsapp.voip.call", voice.getType());
    idle(1000);
    // One second later, the screen has sent exactly one WHATS_APP_CALL_STARTED broadcast and is
    // finishing.
    assertEquals(1, sent(PreCall.WHATS_APP_CALL_STARTED).size());
    assertTrue(preCall.isFinishing());

    // A new screen is built because the first one is finishing.
    PreCall again = preCall();
    tileTagged(again.getWindow().getDecorView(), 1).performClick();
    assertEquals("vnd.android.cursor.item/vnd.com.whatsapp.video.call", shadowOf(again).getNextStartedActivity().getType());
  }

  @Test
  public void backCloses() {
    PreCall preCall = preCall();
    tileTagged(preCall.getWindow().getDecorView(), 3).performClick();
    assertTrue(preCall.isFinishing());
    // Closing must place no call.
    assertEquals(List.of(), placedCalls());
  }
}
