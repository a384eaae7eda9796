/*
 * Stand-in for Android's telecom service, which Robolectric lacks, on the side an in-call service
 * sees: it hands calls to the service as telecom does and takes the requests that the service's
 * calls make (answer, disconnect, DTMF tones, hold), recording each with its call's id.
 */
package stubs;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.Call;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import com.android.internal.telecom.IInCallAdapter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInCallService;
import org.robolectric.shadows.ShadowLooper;

public class Telecom implements InvocationHandler {
  /** Each request as its name and arguments, e.g. "answerCall [1, 0]". */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  private final ShadowInCallService service;

  /** Telecom binds the in-call service. */
  public Telecom(InCallService inCallService) throws ReflectiveOperationException {
    service = Shadow.extract(inCallService);
    IInCallAdapter adapter = (IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
        new Class<?>[] {IInCallAdapter.class}, this);
    // what telecom's binder call setInCallAdapter does: message 1 to the service's handler
    Field field = InCallService.class.getDeclaredField("mHandler");
    field.setAccessible(true);
    Handler handler = (Handler) field.get(inCallService);
    handler.obtainMessage(1, adapter).sendToTarget();
    ShadowLooper.idleMainLooper();
  }

  /** A call with this id and number, in this state (Call.STATE_RINGING, STATE_ACTIVE...). */
  public void call(String id, String number, int state) {
    ParcelableCall call = new ParcelableCall.ParcelableCallBuilder()
        .setId(id)
        .setState(state)
        .setHandle(Uri.fromParts("tel", number, null))
        .setCannedSmsResponses(Collections.emptyList())
        .setChildCallIds(Collections.emptyList())
        .setConferenceableCallIds(Collections.emptyList())
        .setIntentExtras(new Bundle())
        .setExtras(new Bundle())
        .setCallDirection(state == Call.STATE_RINGING ? Call.Details.DIRECTION_INCOMING : Call.Details.DIRECTION_OUTGOING)
        .createParcelableCall();
    service.addCall(call);
    ShadowLooper.idleMainLooper();
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) {
    if (method.getName().equals("asBinder")) {
      return null;
    }
    requests.add(method.getName() + " " + Arrays.toString(args));
    return null;
  }
}
