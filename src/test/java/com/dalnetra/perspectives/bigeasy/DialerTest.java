package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {

  @Test
  public void opensWithItsTiles() {
    Dialer dialer = Robolectric.buildActivity(Dialer.class).setup().get();
    LinearLayout container = dialer.findViewById(R.id.container);
    // the number row and five rows of three keys
    assertEquals(6, container.getChildCount());
    LinearLayout firstKeys = (LinearLayout) container.getChildAt(1);
    assertEquals("1", ((TextView) firstKeys.getChildAt(0).findViewById(R.id.text)).getText().toString());
  }
}
