/*
 * Checks the scanning contact picker. It shows one caption at a time, starting on Cancel and
 * moving through the starred contacts as time passes. A press calls the contact on show, or moves
 * on if that contact has no number. After enough passes with no press, the screen closes by
 * itself. Time is advanced in multiples of ClickToPhone.release_delay to line up with each step.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanContactsTest extends HostTest {

  /**
   * Reads the caption of the first child of the container, which is the tile currently on show.
   */
  private static String shown(ScanContacts scan) {
    LinearLayout page = scan.findViewById(R.id.container);
    return ((TextView) page.getChildAt(0).findViewById(R.id.text)).getText().toString();
  }

  @Test
  public void scansTheStarredContactsAndAPressCallsTheOneShown() {
    phone();
    contact("Bea", true, "0222 333");
    contact("Carl", false, "0444 555");
    // Carl is not starred, so the scan never shows him. Adam comes up after one release delay and
    // stays for four more before Bea replaces him. With a 1000 ms delay, that is 1000 ms and 5000
    // ms.
    contact("Adam", true, "0111 222");
    ScanContacts scan = Robolectric.buildActivity(ScanContacts.class).setup().get();
    assertEquals("Cancel", shown(scan));
    idle(ClickToPhone.release_delay);
    assertEquals("Adam", shown(scan));
    idle(4 * ClickToPhone.release_delay);
    assertEquals("Bea", shown(scan));

    LinearLayout page = scan.findViewById(R.id.container);
    page.getChildAt(0).performClick();
    // The call to the shown contact is placed one release delay after the press. The screen
    // finishes within the next 500 ms.
    idle(ClickToPhone.release_delay);
    assertEquals(List.of("0222333"), placedCalls());
    idle(500);
    assertTrue(scan.isFinishing());
  }

  @Test
  public void aPressOnAContactWithoutANumberLeavesTheNextOnesPickable() {
    phone();
    // Adam is starred but has no number, so a press while he is shown cannot place a call.
    contact("Adam", true, "");
    contact("Bea", true, "0222 333");
    ScanContacts scan = Robolectric.buildActivity(ScanContacts.class).setup().get();
    LinearLayout page = scan.findViewById(R.id.container);
    idle(ClickToPhone.release_delay);
    assertEquals("Adam", shown(scan));
    touch(page.getChildAt(0));
    idle(ClickToPhone.release_delay); // the press moves the scan on
    assertEquals("Bea", shown(scan));
    touch(page.getChildAt(0));
    idle(ClickToPhone.release_delay);
    assertEquals(List.of("0222333"), placedCalls());
  }

  @Test
  public void threePassesWithoutAPressCloseIt() {
    contact("Adam", true, "0111 222");
    ScanContacts scan = Robolectric.buildActivity(ScanContacts.class).setup().get();
    // from the cancel tile: Adam, cancel, three times over
    idle(ClickToPhone.release_delay + 5 * 4 * ClickToPhone.release_delay);
    assertEquals(false, scan.isFinishing());
    idle(4 * ClickToPhone.release_delay + 100);
    assertTrue(scan.isFinishing());
  }
}
