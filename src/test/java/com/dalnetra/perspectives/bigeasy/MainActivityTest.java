/*
 * Exercises the home screen under Robolectric: which tiles it builds from the saved preferences,
 * which screen each tile tap starts, and the chain of services it starts on launch. State is read
 * through static running flags on the activity and the services, and through the application's
 * shadow, which queues every service and activity start for the test to pop in order. The launch
 * test also sends a message panel through the running service and checks it turns into a toast.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HostTest {

  /**
   * Returns every tile caption in reading order. It walks each row of R.id.container from the top,
   * then each tile in that row from left to right, so the list order matches what is on screen.
   */
  private static List<String> captions(MainActivity main) {
    List<String> captions = new ArrayList<>();
    LinearLayout container = main.findViewById(R.id.container);
    for (int row = 0; row < container.getChildCount(); row++) {
      LinearLayout tiles = (LinearLayout) container.getChildAt(row);
      for (int i = 0; i < tiles.getChildCount(); i++) {
        // Every tile must hold a TextView with id text; a tile without one makes findViewById
        // return null, and the cast and getText call then throw.
        captions.add(((TextView) tiles.getChildAt(i).findViewById(R.id.text)).getText().toString());
      }
    }
    return captions;
  }

  @Test
  public void startShowsTheChosenTilesAndStartsMainService() {
    Application app = RuntimeEnvironment.getApplication();
    // commit writes synchronously, so the activity sees these values when it is created below.
    // With the dialpad option off and the gallery on, the expected list has a Pictures tile and no
    // dialer tile.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("dialpad_option_preference", false).putBoolean("gallery_preference", true).commit();
    // setup() takes the activity through create, start and resume, so the tiles exist and the
    // launch side effects have happened before the assertions.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(List.of("Contacts", "Scan contacts", "Pictures", "Apps"), captions(main));
    assertTrue(MainActivity.bMainActivityRunning);

    // Started services are popped in the order they were started, so MainService must be the first
    // one the activity started.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(MainService.class.getName(), started.getComponent().getClassName());
    // Robolectric only records a service start, so the service is built from the recorded intent
    // and created here to run its onCreate. The next two starts in the queue must be
    // WakeLockService, then BluetoothService.
    ServiceController<MainService> service = Robolectric.buildService(MainService.class, started).create();
    assertTrue(MainService.bServiceRunning);
    assertEquals(WakeLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

    // a message goes through the service once it runs
    ClickToPhone.showMsgPanel(main, "hello", -1, ClickToPhone.LENGTH_SHORT);
    // The panel is delivered through the main looper, so it is idled before the latest toast is
    // read.
    ShadowLooper.idleMainLooper();
    assertEquals("hello", ShadowToast.getTextOfLatestToast());
    service.destroy();
    assertFalse(MainService.bServiceRunning);
  }

  @Test
  public void aTapOnATileStartsItsScreen() {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("starred_contacts_preference", true).commit();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    LinearLayout container = main.findViewById(R.id.container);
    ((LinearLayout) container.getChildAt(0)).getChildAt(0).performClick();
    Intent contacts = shadowOf(main).getNextStartedActivity();
    assertEquals(Contacts.class.getName(), contacts.getComponent().getClassName());
    assertEquals(Contacts.MODE_SHOW_STARRED_CONTACTS, contacts.getIntExtra("STARRED_CONTACTS", 0));
    ((LinearLayout) container.getChildAt(0)).getChildAt(1).performClick();
    assertEquals(Dialer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void gestureSupportFollowsTheAccessibilityService() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The broadcast is handled on the main looper, so each flag is read only after idling it.
    ClickToPhone.sendMyBroadcast(main, new Intent(MyAccessibilityService.PEEK_GESTURE_SUPPORT));
    ShadowLooper.idleMainLooper();
    assertTrue(MainActivity.bGestureSupportRunning);
    ClickToPhone.sendMyBroadcast(main, new Intent(MyAccessibilityService.GESTURE_SUPPORT_STOPPED));
    ShadowLooper.idleMainLooper();
    assertFalse(MainActivity.bGestureSupportRunning);
  }
}
