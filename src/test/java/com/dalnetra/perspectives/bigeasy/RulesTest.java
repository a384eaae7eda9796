/*
 * Checks the rules the jobs depend on. These cover how saved settings turn into the static values
 * on ClickToPhone, how button setting names are built from a trigger and an action, and how colour
 * and shape names map to values. They also cover how ContactManager strips and matches phone
 * numbers, and which contact an update changes. The settings test relies on the defaults being in
 * place before it changes anything.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: settings, button setting names, colours and number matching. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends HostTest {

  @Test
  public void settingsBecomeTheValuesTheScreensUse() {
    // These are the values in place before any setting is changed.
    assertEquals(6, ClickToPhone.grid_size);
    assertEquals(1000, ClickToPhone.release_delay);
    assertEquals(10, ClickToPhone.mMotionSensitivity);
    assertTrue(ClickToPhone.mEnableVOIP);
    // "3x3" gives 9 tiles, a release time of 3 gives 3000 ms, a wake-up threshold of 0 gives
    // sensitivity 5, and a WhatsApp integration of "none" turns VOIP off and blocks WhatsApp use.
    settings("grid_size_preference", "3x3", "release_time", 3, "wake_up_threshold_preference", 0,
        "whatsapp_integration_preference", "none");
    assertEquals(9, ClickToPhone.grid_size);
    assertEquals(3000, ClickToPhone.release_delay);
    assertEquals(5, ClickToPhone.mMotionSensitivity);
    assertFalse(ClickToPhone.mEnableVOIP);
    assertFalse(ClickToPhone.canUseWhatsApp(app));
    // "4x4" gives 6, the same value as before any setting. A release time of 0 gives 500 ms rather
    // than 0, and a threshold of -3 gives sensitivity 20.
    settings("grid_size_preference", "4x4", "release_time", 0, "wake_up_threshold_preference", -3);
    assertEquals(6, ClickToPhone.grid_size);
    assertEquals(500, ClickToPhone.release_delay);
    assertEquals(20, ClickToPhone.mMotionSensitivity);
  }

  @Test
  public void buttonSettingNamesFollowTriggerAndAction() {
    // Trigger 1 adds "_long_click", trigger 2 adds "_dbl_click", and trigger 3 gives an empty
    // string.
    assertEquals("btn3_long_click", ClickToPhone.getPrefNameFromTrigger("btn3", 1));
    assertEquals("btn3_dbl_click", ClickToPhone.getPrefNameFromTrigger("btn3", 2));
    assertEquals("", ClickToPhone.getPrefNameFromTrigger("btn3", 3));
    // Action 2 adds "_dial", 10 adds "_sms" and 7 adds "_unused".
    assertEquals("btn3_click_dial", ClickToPhone.appendPrefWithAction("btn3_click", 2));
    assertEquals("btn3_click_sms", ClickToPhone.appendPrefWithAction("btn3_click", 10));
    assertEquals("btn3_click_unused", ClickToPhone.appendPrefWithAction("btn3_click", 7));
  }

  @Test
  public void colourAndShapeNames() {
    // Both null and an unknown name fall back to white. For shapes, an unknown name falls back to
    // the transparent shape.
    assertEquals(Color.WHITE, ClickToPhone.getColorValue(null));
    assertEquals(Color.WHITE, ClickToPhone.getColorValue("mauve"));
    assertEquals(0xff008080, ClickToPhone.getColorValue("teal"));
    assertEquals(Color.MAGENTA, ClickToPhone.getColorValue("pink"));
    assertEquals(R.drawable.shape_4, ClickToPhone.getShapeId("gray"));
    assertEquals(R.drawable.shape_transparent, ClickToPhone.getShapeId("mauve"));
  }

  @Test
  public void numbersMatchWithoutSpacesAndBrackets() {
    contact("Adam", false, "(01) 234 567");
    ContactManager cm = new ContactManager(app);
    // The stored number "(01) 234 567" reads back as the digits only: "01234567".
    assertEquals("01234567", cm.getNumber(0));
    String id = cm.getContactIdFromAddress("01234567");
    assertEquals("Adam", cm.getNameFromContactId(id));
    // An unknown number gives null, but an empty address gives an empty string, so callers must
    // handle both cases.
    assertNull(cm.getContactIdFromAddress("0999"));
    assertEquals("", cm.getContactIdFromAddress(""));
  }

  @Test
  public void anInternationalCallerMatchesTheNationalNumber() {
    contact("Adam", false, "01234 567");
    // With access code "+44", "+441234567" has its code replaced by a leading 0 and becomes
    // "01234567", which matches Adam. "0044" is matched the same way.
    ClickToPhone.mIntAccessCode = "+44";
    try {
      ContactManager cm = new ContactManager(app);
      assertEquals("Adam", cm.getNameFromContactId(cm.getContactIdFromAddress("+441234567")));
      ClickToPhone.mIntAccessCode = "0044";
      assertEquals("Adam", cm.getNameFromContactId(cm.getContactIdFromAddress("00441234567")));
    } finally {
      // The static access code is reset even when an assertion fails, so later tests start without
      // a code.
      ClickToPhone.mIntAccessCode = "";
    }
  }

  @Test
  public void anUpdateRenamesTheNewestContactAndKeepsItsNumber() {
    contact("Zoe", false, "0123 456");
    contact("Adam", false, "0999 888");
    ContactManager cm = new ContactManager(app);
    // The update must succeed, and it applies to the newest contact, Adam.
    assertTrue(cm.updateContactEntry("Ann", "", 2, null, ""));
    // The contacts are reloaded before reading, after which Ann is listed first with Adam's old
    // number and Zoe second.
    cm.getContacts();
    assertEquals("Ann", cm.getName(0));
    assertEquals("0999888", cm.getNumber(0));
    assertEquals("Zoe", cm.getName(1));
  }
}
