/*
 * Drives BluetoothService against a paired SwitchBox, checking which remote's key frames reach the
 * app, how a new remote is identified, and how the connection state changes when the box goes away
 * or the user stops the link. Before each test body runs, the service is created and idled through
 * search, connect and the first read. The last NEW_CONNECTION_STATE broadcast is therefore
 * CONNECTED at the start of each test. Results are read only from the app's broadcasts and from
 * the Dialer's tile positions.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.LinearLayout;
import com.google.common.util.concurrent.MoreExecutors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubs.SwitchBox;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest extends HostTest {
  private BluetoothDevice box;
  private org.robolectric.android.controller.ServiceController<BluetoothService> service;

  @Before
  public void box() {
    // Runs AsyncTask work on the calling thread, so advancing the main looper in idle is enough
    // for the service's background steps to finish; otherwise the timed idles would race real
    // threads.
    ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
    // The format byte 0x35 and the address byte 0x10 stored here match the first two bytes of the
    // key frame sent in the first test, so that frame belongs to the configured remote.
    settings("remote_control_preference", true, "format_byte_preference", 0x35,
        "address_byte_preference", 0x10);
    box = SwitchBox.pair();
    service = Robolectric.buildService(BluetoothService.class).create();
    idle(500 + 2000 + 1000); // search, connect, then read the box
  }

  /**
   * Gives the state extra of the most recent NEW_CONNECTION_STATE broadcast, or -1 if the extra is
   * missing; it throws if none was sent, because get(size - 1) fails on an empty list.
   */
  private int lastState() {
    java.util.List<Intent> states = sent(ClickToPhone.NEW_CONNECTION_STATE);
    return states.get(states.size() - 1).getIntExtra(ClickToPhone.CONNECTION_STATE, -1);
  }

  @Test
  public void aKeyOnTheConfiguredRemoteTapsTheOpenDialersDigit() throws Exception {
    assertEquals(ClickToPhone.STATUS_CONNECTED, lastState());
    Dialer dialer = Robolectric.buildActivity(Dialer.class).setup().windowFocusChanged(true).get();
    SwitchBox.send(0x35, 0x10, 0x05);
    SwitchBox.send(0x35, 0x77, 0x06); // another remote
    idle(50);
    // Only one command comes through, because the frame with address 0x77 does not match the
    // stored address 0x10 and is dropped.
    assertEquals(1, sent(BluetoothService.NEW_IR_COMMAND).size());
    Intent tap = sent("BigEasy.INJECT_POINTER_EVENT").get(0);
    // Child 2 of the container is the row 4 5 6, since row 0 is the number, and its child 1 is the
    // 5 key.
    LinearLayout keys = (LinearLayout) ((LinearLayout) dialer.findViewById(R.id.container)).getChildAt(2);
    android.view.View five = keys.getChildAt(1);
    int[] at = new int[2];
    five.getLocationOnScreen(at);
    // The injected pointer must hit the centre of that key in screen coordinates; for example, a
    // tile at x 160 with width 160 gives 240.
    assertEquals(at[0] + five.getWidth() / 2, tap.getIntExtra("MOUSE_XPOS", -1));
    assertEquals(at[1] + five.getHeight() / 2, tap.getIntExtra("MOUSE_YPOS", -1));
  }

  @Test
  public void identifiesANewRemote() throws Exception {
    // Static flag that makes the next frame count as an identification; HostTest's teardown sets
    // it back to false.
    BluetoothService.bIdentifyRemoteControl = true;
    SwitchBox.send(0x47, 0x20, 0x23);
    idle(50);
    Intent found = sent(BluetoothService.FOUND_IR_CONTROL).get(0);
    assertEquals(0x47, found.getIntExtra("FORMAT", -1));
    assertEquals(2, found.getIntExtra("LEVEL", -1));
    // In identify mode the frame is reported only as FOUND_IR_CONTROL and not also as a command.
    assertEquals(0, sent(BluetoothService.NEW_IR_COMMAND).size());
  }

  @Test
  public void reconnectsAfterTheBoxGoesAway() {
    SwitchBox.switchOff(app, box);
    idle(10);
    // Within 10 ms of the box being switched off the state has dropped to CONNECTION_LOST, before
    // any retry.
    assertEquals(ClickToPhone.STATUS_CONNECTION_LOST, lastState());
    idle(2000 + 6000 + 2000 + 2000); // the wait step, the retry delay, search, connect
    assertEquals(ClickToPhone.STATUS_CONNECTED, lastState());
  }

  @Test
  public void afterTheUsersStopTheLinkGoingDownIsNoLoss() {
    // After ABORT_CONNECTION the later drop of the link is not reported as a loss and no reconnect
    // follows.
    ClickToPhone.sendMyBroadcast(app, new Intent(BluetoothService.ABORT_CONNECTION));
    idle(10);
    SwitchBox.switchOff(app, box);
    idle(2000 + 6000 + 2000 + 2000);
    // Even after waiting as long as the reconnect test needed, the last state is DISABLED.
    assertEquals(ClickToPhone.STATUS_DISABLED, lastState());
  }

  @Test
  public void aStoppedServiceNoLongerReadsTheBox() throws Exception {
    // Once the service is destroyed, the same frame that the first test turned into a command
    // produces none.
    service.destroy();
    SwitchBox.send(0x35, 0x10, 0x05);
    idle(50);
    assertEquals(0, sent(BluetoothService.NEW_IR_COMMAND).size());
  }
}
