package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest extends HostTest {

  /**
   * Both tests use this helper, so the listener has been created and bound before any notification
   * or broadcast reaches it.
   */
  private MyNotificationListenerService bound() {
    MyNotificationListenerService listener = Robolectric.buildService(MyNotificationListenerService.class).create().get();
    listener.onBind(new Intent());
    return listener;
  }

  @Test
  public void forwardsWhatsAppsNotifications() {
    Notification ringing = new Notification.Builder(app, "calls")
        .setContentTitle("Adam").setContentText("Incoming voice call").build();
    // The notification is posted under the com.whatsapp package, and its title and text come back
    // as the CONTACT_NAME and NOTIFICATION_TEXT extras.
    bound().onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null,
        Process.myUid(), Process.myPid(), 0, ringing, Process.myUserHandle(), 0));
    Intent forwarded = sent(MyNotificationListenerService.WHATS_APP_NOTIFICATION).get(0);
    assertEquals("Adam", forwarded.getStringExtra("CONTACT_NAME"));
    assertEquals("Incoming voice call", forwarded.getStringExtra("NOTIFICATION_TEXT"));
  }

  @Test
  public void theHeadsetHookReachesTelecomsMediaSession() {
    // telecom's media session, as the listener's controller reaches it
    List<Integer> keys = new ArrayList<>();
    // A dynamic proxy stands in for the session binder. Each sendMediaButton call records the key
    // code of the KeyEvent passed as the second argument.
    ISessionController session = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
        new Class<?>[] {ISessionController.class}, (proxy, method, args) -> {
          if (method.getName().equals("sendMediaButton")) {
            keys.add(((KeyEvent) args[1]).getKeyCode());
            return true;
          }
          Class<?> type = method.getReturnType();
          // Other calls return 0, 0L or false for primitive return types, because returning null
          // from a proxy method with a primitive return type throws NullPointerException.
          return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : type == boolean.class ? (Object) false : null;
        });
    MediaController controller = new MediaController(app, new MediaSession.Token(Process.myUid(), session));
    // The controller is given telecom's package name, because the listener is expected to pick
    // telecom's session.
    shadowOf(controller).setPackageName("com.android.server.telecom");
    shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
    // The listener is bound only after the controller is registered, so the session is there when
    // the listener looks for it.
    bound();
    ClickToPhone.sendMyBroadcast(app, new Intent(InCall.SEND_HEADSET_HOOK));
    idle(10);
    // Two events are expected, and only their key codes are compared, not whether each one is a
    // down or an up.
    assertEquals(List.of(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK), keys);
  }
}
