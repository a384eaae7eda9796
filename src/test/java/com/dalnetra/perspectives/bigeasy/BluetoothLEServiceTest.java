/*
 * Runs BluetoothLEService on Robolectric's Bluetooth adapter with simulated presses from
 * stubs.BleButton. Two tests cover searching: a new button is found and saved, and two overlapping
 * searches leave no scan running. Three tests give one button different actions for click, long
 * click and double click, then time presses against ClickToPhone.release_delay and check which
 * single LAUNCH_APP goes out.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.BleButton;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEServiceTest extends HostTest {
  /**
   * A button's id is its address twice, joined by a hyphen; settings keys for it are this id plus
   * a suffix.
   */
  private static final String ID = "AA:BB:CC:DD:EE:01-AA:BB:CC:DD:EE:01";

  @Test
  public void findsAndPairsANewButton() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    Robolectric.buildService(BluetoothLEService.class).create();
    ClickToPhone.sendMyBroadcast(app, new Intent("BigEasy.FIND_BLE_DEVICE"));
    idle(10);
    new BleButton("AA:BB:CC:DD:EE:02").press(100);
    Intent found = sent(BluetoothLEService.FOUND_BLE_DEVICE).get(0);
    // Both the FOUND broadcast and the saved ble_button_ids carry the new button's id in that
    // doubled form.
    assertEquals("AA:BB:CC:DD:EE:02-AA:BB:CC:DD:EE:02", found.getStringExtra("ADDRESS"));
    assertEquals("AA:BB:CC:DD:EE:02-AA:BB:CC:DD:EE:02",
        PreferenceManager.getDefaultSharedPreferences(app).getString("ble_button_ids", ""));
  }

  @Test
  public void aSecondSearchWithinTheFirstsTimeStopsBothScans() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    Robolectric.buildService(BluetoothLEService.class).create();
    ClickToPhone.sendMyBroadcast(app, new Intent("BigEasy.FIND_BLE_DEVICE"));
    // The second search starts 5000 into the first.
    idle(5000);
    ClickToPhone.sendMyBroadcast(app, new Intent("BigEasy.FIND_BLE_DEVICE"));
    // Idling 10000 past the second search outlasts it, and no scan, the first's included, is still
    // active.
    idle(10000 + 10);
    org.robolectric.shadows.ShadowBluetoothLeScanner air =
        org.robolectric.shadow.api.Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    assertEquals(0, air.getActiveScans().size());
  }

  /** A button whose click launches one app, long click another, double click a third. */
  private BleButton threeActionButton() {
    // Key and value pairs giving long click and double click their own apps to launch.
    settings(ID + "_long_click", BluetoothLEService.ACTION_LAUNCH_APP, ID + "_long_click_app", "org.long",
        ID + "_dbl_click", BluetoothLEService.ACTION_LAUNCH_APP, ID + "_dbl_click_app", "org.double");
    return bleButton(BluetoothLEService.ACTION_LAUNCH_APP, "", "org.click");
  }

  private String launched() {
    return sent(BluetoothLEService.LAUNCH_APP).get(0).getStringExtra("PACKAGE_NAME");
  }

  @Test
  public void aClickRunsTheClickAction() {
    BleButton button = threeActionButton();
    button.press(100);
    // Waiting release_delay*3+10 after a short press outlasts the window for a second press, so it
    // counts as one click.
    idle(ClickToPhone.release_delay * 3 + 10); // released; no second press within the window
    assertEquals("org.click", launched());
  }

  @Test
  public void aLongClickRunsTheLongClickAction() {
    BleButton button = threeActionButton();
    // A hold of release_delay*4+200 counts as a long click, and only the long-click app starts.
    button.press(ClickToPhone.release_delay * 4 + 200);
    idle(ClickToPhone.release_delay * 3 + 10);
    assertEquals(1, sent(BluetoothLEService.LAUNCH_APP).size());
    assertEquals("org.long", launched());
  }

  @Test
  public void aDoubleClickRunsTheDoubleClickAction() {
    BleButton button = threeActionButton();
    button.press(100);
    // The second press comes release_delay+100 after the first, inside the window, so the pair is
    // one double click and no click action runs.
    idle(ClickToPhone.release_delay + 100);
    button.press(100);
    idle(ClickToPhone.release_delay * 3 + 10);
    assertEquals(1, sent(BluetoothLEService.LAUNCH_APP).size());
    assertEquals("org.double", launched());
  }
}
