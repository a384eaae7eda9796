/*
 * Stand-in for a Bluetooth LE switch button, which these machines lack. While it is held down it
 * advertises from its address under the name BluetoothLEService looks for, through Robolectric's
 * BLE scanner, about every 50 ms; released, it falls silent.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

public class BleButton {
  private static final long ADVERTISING_INTERVAL = 50;
  private final BluetoothDevice device;

  public BleButton(String address) {
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    ((ShadowBluetoothDevice) Shadow.extract(device)).setName("EASY_V3 button");
  }

  /** Holds the button down for the given time, then lets go. */
  public void press(long millis) {
    ShadowBluetoothLeScanner air = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    for (long held = 0; held < millis; held += ADVERTISING_INTERVAL) {
      ScanResult advertisement = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
      // every scan running now whose filters let this address through hears it
      for (ShadowBluetoothLeScanner.ScanParams scan : air.getActiveScans()) {
        if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(advertisement))) {
          scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
      }
      ShadowLooper.idleMainLooper(ADVERTISING_INTERVAL, TimeUnit.MILLISECONDS);
    }
  }
}
