/*
 * Exercises the Contacts list screen on contacts written through the app's ContactManager: the
 * order and content of its rows, the extra homepage row after the contacts, and the beginner
 * layout. It also covers starring by tap and the broadcasts that call, delete, start WhatsApp for,
 * or pick as a recipient the selected contact. The helpers lay the ListView out at a fixed 480 by
 * 2000, read text from its child views, and click items through the adapter. Every broadcast is
 * followed by a short idle so that receivers run on the main looper.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends HostTest {

  /**
   * Reads the text of a view id inside visible child i; this only works after laidOut, because a
   * list that has not been laid out has no children.
   */
  private static String row(ListView lv, int i, int id) {
    return ((TextView) lv.getChildAt(i).findViewById(id)).getText().toString();
  }

  private static ListView laidOut(Contacts contacts) {
    ListView lv = contacts.getListView();
    // An exact measure and layout create real child views to query; 2000 pixels leaves room for
    // every row these tests build.
    lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    lv.layout(0, 0, 480, 2000);
    return lv;
  }

  private static void tap(Contacts contacts, int position) {
    ListView lv = contacts.getListView();
    // Builds a fresh row from the adapter for the click, so tapping works even if the list was
    // never laid out; the item id passed equals the position.
    lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    idle(10);
  }

  private Contacts contacts() {
    return Robolectric.buildActivity(Contacts.class).setup().get();
  }

  private void send(String action) {
    ClickToPhone.sendMyBroadcast(app, new Intent(action));
    idle(10);
  }

  @Test
  public void listsTheContactsInOrderWithTheHomepageRow() {
    contact("Zoe", false, "0123 456");
    contact("Adam", true, "0999 888");
    ListView lv = laidOut(contacts());
    assertEquals(3, lv.getAdapter().getCount());
    // The row's ids do not match what they show: contact_number holds the name and contact_date
    // holds the number with its space removed, and Adam comes before Zoe, who was added first.
    assertEquals("Adam", row(lv, 0, R.id.contact_number));
    assertEquals("0999888", row(lv, 0, R.id.contact_date));
    // The call-type view is visible on Adam's row, and Adam is starred.
    assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.contact_call_type).getVisibility());
    assertEquals("Zoe", row(lv, 1, R.id.contact_number));
    // The third row is the homepage row, and its name field is empty.
    assertEquals("", row(lv, 2, R.id.contact_number));
  }

  @Test
  public void aBeginnerSeesNamesOnlyAndNoHomepageRow() {
    settings("user_level_preference", "beginner");
    contact("Adam", false, "0999 888");
    ListView lv = laidOut(contacts());
    // Only one row remains, because the beginner level leaves out the homepage row, and the name
    // sits in R.id.text.
    assertEquals(1, lv.getAdapter().getCount());
    assertEquals("Adam", row(lv, 0, R.id.text));
  }

  @Test
  public void theHomepageRowGoesHome() {
    contact("Adam", false, "0999 888");
    Contacts contacts = contacts();
    // Position 1 is the homepage row, directly after the single contact.
    tap(contacts, 1);
    assertTrue(contacts.isFinishing());
    assertEquals(1, sent("BigEasy.SHOW_MAIN_VIEW").size());
  }

  @Test
  public void aRecycledHomepageRowShowsTheStarAgain() {
    contact("Adam", true, "0999 888");
    ListView lv = contacts().getListView();
    View homepage = lv.getAdapter().getView(1, null, lv);
    // Passing the homepage row's view as convertView for a starred contact must bring the star
    // back, so getView has to set visibility on recycled rows as well as on new ones.
    View adam = lv.getAdapter().getView(0, homepage, lv);
    assertEquals(View.VISIBLE, adam.findViewById(R.id.contact_call_type).getVisibility());
  }

  @Test
  public void aTapStarsAndUnstarsTheContact() {
    contact("Adam", false, "0999 888");
    Contacts contacts = contacts();
    tap(contacts, 0);
    assertTrue(new ContactManager(app).isStarred(0));
    // The test waits 500 ms before the second tap and then expects the star to be cleared.
    idle(500);
    tap(contacts, 0);
    assertFalse(new ContactManager(app).isStarred(0));
  }

  @Test
  public void callsTheChosenContact() {
    phone();
    contact("Adam", false, "0999 888");
    contacts();
    send(Contacts.CALL_CONTACT);
    // With no explicit selection the call goes to the first contact, dialled without the space.
    assertEquals(List.of("0999888"), placedCalls());
  }

  @Test
  public void deletesTheChosenContact() {
    contact("Adam", false, "0999 888");
    contact("Bea", false, "0111 222");
    Contacts contacts = contacts();
    send(Contacts.DELETE_CONTACT);
    // The delete is expected to land within 250 ms; after it, the adapter counts Bea plus the
    // homepage row.
    idle(250);
    assertEquals(1, new ContactManager(app).getCount());
    assertEquals("Bea", new ContactManager(app).getName(0));
    assertEquals(2, contacts.getListView().getAdapter().getCount());
  }

  @Test
  public void whatsAppCallsTheChosenContactOnTheMatchingRow() {
    // WhatsApp's rows for this contact: another number first, then the one that matches
    contact("Bob", false, "07700 900123", "4411111", "447700900123");
    Contacts contacts = contacts();
    nameless("0111 222"); // saved after the list was shown
    // The voice intent still targets WhatsApp, although a nameless contact was added after the
    // list had loaded.
    send(Contacts.WHATSAPP_CALL);
    Intent voice = shadowOf(contacts).getNextStartedActivity();
    assertEquals("com.whatsapp", voice.getPackage());
    assertEquals("vnd.android.cursor.item/vnd.com.whatsapp.voip.call", voice.getType());
    send(Contacts.WHATSAPP_VOIP_CALL);
    // WHATSAPP_VOIP_CALL starts the video-call type, and WHATSAPP_MSG then sends SENDTO to the
    // number with its space removed.
    assertEquals("vnd.android.cursor.item/vnd.com.whatsapp.video.call", shadowOf(contacts).getNextStartedActivity().getType());
    send(Contacts.WHATSAPP_MSG);
    Intent message = shadowOf(contacts).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, message.getAction());
    assertEquals("smsto:07700900123", message.getDataString());
  }

  @Test
  public void picksARecipientForItsCaller() {
    contact("Adam", false, "0999 888");
    ActivityController<Contacts> forSms = Robolectric.buildActivity(Contacts.class,
        new Intent().putExtra("SMS_EDITOR", "SELECT_RECIPIENT")).setup();
    forSms.get().getListView().setSelection(0);
    send(Contacts.SELECT_RECIPIENT);
    assertEquals(1, shadowOf(forSms.get()).getResultCode());
    // The first screen is destroyed before the second is built, so the next SELECT_RECIPIENT
    // result is read from the second screen only.
    forSms.destroy();

    Contacts other = Robolectric.buildActivity(Contacts.class, new Intent().putExtra("SMS_EDITOR", "OTHER")).setup().get();
    other.getListView().setSelection(0);
    send(Contacts.SELECT_RECIPIENT);
    assertEquals(2, shadowOf(other).getResultCode());
    assertTrue(other.isFinishing());
  }

  @Test
  public void aLetterJumpsToTheFirstMatchingName() {
    contact("Adam", false, "01");
    contact("Mary", false, "02");
    contact("Otto", false, "03");
    Contacts contacts = contacts();
    laidOut(contacts);
    // Each letter starts a search of its own: M selects Mary at 1, then O selects Otto at 2.
    contacts.onKeyDown(android.view.KeyEvent.KEYCODE_M, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_M));
    contacts.onKeyDown(android.view.KeyEvent.KEYCODE_O, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_O));
    assertEquals(2, contacts.getListView().getSelectedItemPosition());
    // The key presses only move the selection and set no activity result.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(contacts).getResultCode());
  }
}
