/*
 * Robolectric tests that drive the app's small activities, broadcast receivers and WakeLockService
 * and check what they start, broadcast, show or hold. Each test builds its component, gives it an
 * intent or a setting, advances the main looper with idle so posted work runs, and then inspects
 * shadows: started activities and services, toasts, dialogs and wake locks. sent reads back the
 * broadcast intents recorded under an action.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The small screens, receivers and WakeLockService. */
@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest extends HostTest {

  /**
   * Registers a resolve entry for the MAIN/HOME intent, so the package manager reports packageName
   * as a home app; LaunchHomeScreen behaves differently depending on whether that package is this
   * app's.
   */
  private void homeApp(String packageName) {
    android.content.pm.ResolveInfo home = new android.content.pm.ResolveInfo();
    home.activityInfo = new ActivityInfo();
    home.activityInfo.packageName = packageName;
    home.activityInfo.name = packageName + ".Home";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
  }

  @Test
  public void launchHomeScreenGoesHomeWhenThisAppIsTheHomeApp() {
    homeApp(app.getPackageName());
    Activity launch = Robolectric.buildActivity(LaunchHomeScreen.class).setup().get();
    assertTrue(launch.isFinishing());
    assertTrue(shadowOf(launch).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

    // With this static flag set, the second launch is expected to send a PERFORM_GLOBAL_ACTION
    // broadcast whose GLOBAL_ACTION extra is GLOBAL_ACTION_HOME; the -1 default makes a missing
    // extra fail the assertion.
    MainActivity.bGestureSupportRunning = true;
    Robolectric.buildActivity(LaunchHomeScreen.class).setup();
    assertEquals(AccessibilityService.GLOBAL_ACTION_HOME,
        sent("BigEasy.MyAccessibilityService.PERFORM_GLOBAL_ACTION").get(0).getIntExtra("GLOBAL_ACTION", -1));
  }

  @Test
  public void launchHomeScreenAsksToBecomeTheHomeApp() {
    homeApp("com.android.launcher");
    Activity launch = Robolectric.buildActivity(LaunchHomeScreen.class).setup().get();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Make this app your home screen?", shadowOf(ask).getMessage().toString());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Advances the looper so that work posted by the button click has run before the next started
    // activity is read.
    idle(10);
    assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(launch).getNextStartedActivity().getAction());
    assertTrue(launch.isFinishing());
  }

  @Test
  public void orientationScreensShowTheHomeLayoutThenFinish() {
    Activity landscape = Robolectric.buildActivity(ChangeToLandscape.class).setup().get();
    assertTrue(landscape.findViewById(R.id.container) != null);
    assertFalse(landscape.isFinishing());
    // The activity is still open right after setup and has finished only after the looper
    // advances, so the finish must come from delayed, posted work.
    idle(500);
    assertTrue(landscape.isFinishing());
    Activity portrait = Robolectric.buildActivity(ChangeToPortrait.class).setup().get();
    idle(500);
    assertTrue(portrait.isFinishing());
  }

  @Test
  public void phoneStateChangesAreRelayedWithTheirNumberOnce() {
    TelephonyManager tm = app.getSystemService(TelephonyManager.class);
    Intent ring = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0123456");
    shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
    new AutoAnswerReceiver().onReceive(app, ring);
    // The same state with the same number arrives twice, and an idle state then arrives with no
    // number; only one PHONE_STATE broadcast may result, carrying the ringing call's number.
    new AutoAnswerReceiver().onReceive(app, ring); // unchanged
    shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
    new AutoAnswerReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)); // no number
    assertEquals(1, sent(AutoAnswerReceiver.PHONE_STATE).size());
    assertEquals("0123456", sent(AutoAnswerReceiver.PHONE_STATE).get(0).getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
  }

  @Test
  public void atBootItTellsTheUserAndStartsMainService() {
    new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals("Phone started", ShadowToast.getTextOfLatestToast());
    assertEquals(1, sent(BootCompletedReceiver.BOOT_COMPLETED).size());
    assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void aSwitchPressWakesTheScreen() {
    PowerManager pm = app.getSystemService(PowerManager.class);
    WakeLockService service = Robolectric.buildService(WakeLockService.class).create().get();
    // While the screen is interactive, this first wake-up must not acquire wl2, so a hold count of
    // exactly 1 after the second request proves it was ignored.
    ClickToPhone.sendMyBroadcast(app, new Intent(WakeLockService.ONCE_OFF_WAKE_UP)); // the screen is on
    idle(10);
    shadowOf(pm).setIsInteractive(false);
    ClickToPhone.sendMyBroadcast(app, new Intent(WakeLockService.ONCE_OFF_WAKE_UP));
    idle(10);
    // The wake lock is read from the service by reflection, because the test can only assert on
    // its hold count through its shadow.
    PowerManager.WakeLock wake = ReflectionHelpers.getField(service, "wl2");
    assertEquals(1, shadowOf(wake).getTimesHeld());
  }

  @Test
  public void theScreenOnAgainIsKeptAwakeAgain() {
    WakeLockService service = Robolectric.buildService(WakeLockService.class).create().get();
    ClickToPhone.sendMyBroadcast(app, new Intent(Intent.ACTION_SCREEN_OFF));
    idle(10);
    ClickToPhone.sendMyBroadcast(app, new Intent(Intent.ACTION_SCREEN_ON));
    idle(10);
    // After screen off and then screen on, wl must be held again.
    assertTrue(((PowerManager.WakeLock) ReflectionHelpers.getField(service, "wl")).isHeld());
  }

  @Test
  public void theOlderWakeLockWakesTheScreenAndTheKeyguardComesBackAtScreenOff() {
    // With this preference false, the service wakes the screen through wl instead of wl2.
    settings("wake_lock_version_preference", false);
    WakeLockService service = Robolectric.buildService(WakeLockService.class).create().get();
    shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
    ClickToPhone.sendMyBroadcast(app, new Intent(WakeLockService.ONCE_OFF_WAKE_UP));
    idle(10);
    PowerManager.WakeLock wake = ReflectionHelpers.getField(service, "wl");
    assertEquals(1, shadowOf(wake).getTimesHeld());
    int flags = ReflectionHelpers.getField(wake, "mFlags");
    // Masking the flags isolates the wake-up bit, so the wake-lock level set alongside it does not
    // affect the comparison.
    assertEquals(PowerManager.ACQUIRE_CAUSES_WAKEUP, flags & PowerManager.ACQUIRE_CAUSES_WAKEUP);
    // The keyguard is disabled while the screen is woken and must be re-enabled once the screen
    // turns off.
    assertFalse(shadowOf(service.mKeyguardLock).isEnabled());
    ClickToPhone.sendMyBroadcast(app, new Intent(Intent.ACTION_SCREEN_OFF));
    idle(10);
    assertTrue(shadowOf(service.mKeyguardLock).isEnabled());
  }
}
