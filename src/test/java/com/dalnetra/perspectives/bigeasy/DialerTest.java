/*
 * Tests the Dialer's tiled keypad: typing, deleting and placing a call, refusing a too-short
 * number, and showing a number passed in by ACTION_DIAL. It also covers the back tile, the delete
 * and back icons, and the ANALYZE_NUMBER broadcast. The tile helper picks a tile by row and column
 * within the container, as its comment lays out. The number helper reads the text of the top tile.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialerTest extends HostTest {

  /** Row 0 is the number; rows 1 to 5 the keys: 1 2 3, 4 5 6, 7 8 9, * 0 #, delete call back. */
  private static View tile(Dialer dialer, int row, int column) {
    LinearLayout container = dialer.findViewById(R.id.container);
    // Each row is itself a LinearLayout; a wrong row or column gives null or a cast failure rather
    // than some other tile.
    return ((LinearLayout) container.getChildAt(row)).getChildAt(column);
  }

  private static String number(Dialer dialer) {
    return ((TextView) tile(dialer, 0, 0).findViewById(R.id.text)).getText().toString();
  }

  @Test
  public void typesDeletesAndDials() {
    phone();
    Dialer dialer = Robolectric.buildActivity(Dialer.class).setup().get();
    assertEquals("1", ((TextView) tile(dialer, 1, 0).findViewById(R.id.text)).getText().toString());
    tile(dialer, 1, 0).performClick(); // 1
    tile(dialer, 4, 1).performClick(); // 0
    tile(dialer, 4, 2).performClick(); // #
    tile(dialer, 4, 0).performClick(); // *
    // Keys append in the order they are pressed, including * and #.
    assertEquals("10#*", number(dialer));
    tile(dialer, 5, 0).performClick(); // delete
    assertEquals("10#", number(dialer));
    tile(dialer, 5, 1).performClick(); // call
    idle(10);
    // The call keeps the # and goes through telecom.
    assertEquals(List.of("10#"), placedCalls());
  }

  @Test
  public void refusesANumberOfTwoCharacters() {
    Dialer dialer = Robolectric.buildActivity(Dialer.class).setup().get();
    tile(dialer, 1, 0).performClick();
    tile(dialer, 1, 1).performClick();
    tile(dialer, 0, 0).performClick(); // the number tile dials too
    // A two-character number is refused with a toast that quotes it, and no call is placed.
    assertEquals("Sorry, '12' is not a valid number", ShadowToast.getTextOfLatestToast());
    assertEquals(List.of(), placedCalls());
  }

  @Test
  public void showsTheNumberItIsGivenDecoded() {
    Dialer dialer = Robolectric.buildActivity(Dialer.class,
        new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+441174960888", null))).setup().get();
    // The scheme-specific part of the tel URI is shown as it is, with the plus sign kept.
    assertEquals("+441174960888", number(dialer));
  }

  @Test
  public void backGoesHome() {
    Dialer dialer = Robolectric.buildActivity(Dialer.class).setup().get();
    // Column 2 of the last row is the back tile, which finishes the screen and broadcasts
    // SHOW_MAIN_VIEW.
    tile(dialer, 5, 2).performClick();
    assertTrue(dialer.isFinishing());
    assertEquals(1, sent("BigEasy.SHOW_MAIN_VIEW").size());
  }

  @Test
  public void theDeleteAndBackTilesShowTheirOwnIcons() {
    Dialer dialer = Robolectric.buildActivity(Dialer.class).setup().get();
    assertEquals(R.drawable.delete, shadowOf(((ImageView) tile(dialer, 5, 0).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    // The back tile's icon resource is named repeat.
    assertEquals(R.drawable.repeat, shadowOf(((ImageView) tile(dialer, 5, 2).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void analysingTheNumberTurnsDoubleZeroIntoPlusAndStoresAnyOther() {
    Dialer dialer = Robolectric.buildActivity(Dialer.class).setup().get();
    tile(dialer, 4, 1).performClick();
    tile(dialer, 4, 1).performClick();
    // Two zeros are typed, then ANALYZE_NUMBER turns the leading 00 into +.
    ClickToPhone.sendMyBroadcast(app, new Intent(Dialer.ANALYZE_NUMBER));
    idle(10);
    assertEquals("+", number(dialer));
    tile(dialer, 1, 0).performClick();
    ClickToPhone.sendMyBroadcast(app, new Intent(Dialer.ANALYZE_NUMBER));
    idle(10);
    // After a 1 is appended, the analysed "+1" is saved under contact_number in the RedirectData
    // preferences.
    assertEquals("+1", app.getSharedPreferences("RedirectData", 0).getString("contact_number", ""));
  }
}
