package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends HostTest {

  private static String row(ListView lv, int i, int id) {
    return ((TextView) lv.getChildAt(i).findViewById(id)).getText().toString();
  }

  private static ListView laidOut(Contacts contacts) {
    ListView lv = contacts.getListView();
    lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    lv.layout(0, 0, 480, 2000);
    return lv;
  }

  @Test
  public void listsTheContactsInOrderWithTheHomepageRow() {
    contact("Zoe", false, "0123 456", null);
    contact("Adam", true, "0999 888", null);
    ListView lv = laidOut(Robolectric.buildActivity(Contacts.class).setup().get());
    assertEquals(3, lv.getAdapter().getCount());
    assertEquals("Adam", row(lv, 0, R.id.contact_number));
    assertEquals("0999888", row(lv, 0, R.id.contact_date));
    assertEquals("Zoe", row(lv, 1, R.id.contact_number));
    assertEquals("", row(lv, 2, R.id.contact_number));
  }
}
