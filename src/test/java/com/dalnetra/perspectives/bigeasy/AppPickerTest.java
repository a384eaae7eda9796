/*
 * Checks AppPicker against a package manager that resolves two launcher apps, Radio and Clock,
 * besides this app itself. The tests cover the list's order and a tap starting the chosen app, a
 * letter key jumping to the first match, and preferences mode handing the package back through the
 * static sAppPackageName and finishing.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPickerTest extends HostTest {

  /**
   * Fills in only what the picker reads: the label and a component of the package plus ".Main", so
   * the started intent can be checked.
   */
  private static ResolveInfo launcherApp(String packageName, String label) {
    ResolveInfo info = new ResolveInfo();
    info.nonLocalizedLabel = label;
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = packageName;
    info.activityInfo.name = packageName + ".Main";
    info.activityInfo.applicationInfo = new ApplicationInfo();
    info.activityInfo.applicationInfo.packageName = packageName;
    return info;
  }

  @Before
  public void apps() {
    Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, launcherApp("org.radio", "Radio"));
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, launcherApp("org.clock", "Clock"));
  }

  private static void tap(AppPicker picker, int position) {
    ListView lv = picker.getListView();
    // Clicks the view the adapter gives for that position, as a touch on the row would.
    lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
  }

  @Test
  public void listsTheAppsByNameAndATapStartsOne() {
    AppPicker picker = Robolectric.buildActivity(AppPicker.class).setup().get();
    ListView lv = picker.getListView();
    // this app is a launcher app too
    assertEquals(3, lv.getAdapter().getCount());
    assertEquals("Clock", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.text)).getText().toString());
    tap(picker, 2);
    Intent started = shadowOf(picker).getNextStartedActivity();
    assertEquals("org.radio", started.getComponent().getPackageName());
    assertEquals("org.radio.Main", started.getComponent().getClassName());
  }

  @Test
  public void aLetterJumpsToTheFirstAppWithIt() {
    AppPicker picker = Robolectric.buildActivity(AppPicker.class).setup().get();
    picker.onKeyDown(android.view.KeyEvent.KEYCODE_R, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_R));
    // R selects Radio at position 2 and asks once for the search keyboard to hide.
    assertEquals(2, picker.getListView().getSelectedItemPosition());
    assertEquals(1, sent("BigEasy.HIDE_SEARCH_KEYBOARD").size());
  }

  @Test
  public void inPreferencesModeHandsThePackageBack() {
    AppPicker picker = Robolectric.buildActivity(AppPicker.class,
        new Intent().putExtra("APP_PICKER_MODE", AppPicker.MODE_PREFERENCES_SELECTION)).setup().get();
    tap(picker, 1);
    // Position 1 is Clock, so its package is handed back and the picker closes.
    assertEquals("org.clock", AppPicker.sAppPackageName);
    assertTrue(picker.isFinishing());
  }
}
