/*
 * Stand-in for a Bluetooth switch box, which these machines lack. It stands in Robolectric's
 * Bluetooth as a bonded device with a name BluetoothService looks for, and answers on the RFCOMM
 * socket that the service opens: a press on a remote control reaches the app as the box's frame,
 * 0xff, format, address, command. robolectric.properties loads it as the shadow of BluetoothDevice.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class SwitchBox extends ShadowBluetoothDevice {
  public static final String NAME = "EasyRemoteControl 1";
  public static final String ADDRESS = "00:11:22:33:44:55";
  private static OutputStream toPhone;

  /** Bluetooth on, and the box paired with the phone. */
  public static BluetoothDevice pair() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
    shadowAdapter.setEnabled(true);
    BluetoothDevice box = adapter.getRemoteDevice(ADDRESS);
    ((ShadowBluetoothDevice) Shadow.extract(box)).setName(NAME);
    shadowAdapter.setBondedDevices(Set.of(box));
    return box;
  }

  @Implementation
  protected BluetoothSocket createInsecureRfcommSocket(int channel) {
    BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
    toPhone = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
    return socket;
  }

  /** A key pressed on a remote control: the frame the box sends for it. */
  public static void send(int format, int address, int command) throws IOException {
    toPhone.write(new byte[] {(byte) 0xff, (byte) format, (byte) address, (byte) command});
    toPhone.flush();
  }

  /** The box is switched off: Android reports the link gone. */
  public static void switchOff(Context context, BluetoothDevice box) {
    context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, box));
  }
}
