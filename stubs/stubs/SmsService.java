/*
 * Stand-in for the phone's SMS service, which Robolectric's SmsManager lacks when a long text is
 * split into parts. Splitting is left to Android's own SmsMessage; Robolectric's SmsManager
 * records the messages sent.
 */
package stubs;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class SmsService extends ShadowSmsManager {
  @Implementation
  protected ArrayList<String> divideMessage(String text) {
    return SmsMessage.fragmentText(text, SubscriptionManager.getDefaultSmsSubscriptionId());
  }
}
