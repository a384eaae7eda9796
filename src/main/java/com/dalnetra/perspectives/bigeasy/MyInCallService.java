/*
 * Acts as the in-call service behind the app's InCall screen. When bound, it raises a shared
 * running flag and registers receivers for answer, end, audio-route, DTMF and hold requests sent
 * as broadcasts. Unbinding reverses this, broadcasts CANCEL_INCALL_ACTIVITY and reports a missed
 * call if one is pending. Each added call launches InCall with the number. The answer receiver
 * acts only on a ringing first call, while the end, DTMF and hold receivers act on the first call
 * from getCalls() unless it is already ending.
 */
package com.dalnetra.perspectives.bigeasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.VideoProfile;

import java.util.List;

public class MyInCallService extends InCallService {

    /**
     * Action strings for the broadcasts this service receives or sends; code elsewhere must use
     * the same values.
     */
    public static final String ANSWER_RINGING_CALL  = "BigEasy.ANSWER_RINGING_CALL";
    public static final String END_ONGOING_CALL     = "BigEasy.END_ONGOING_CALL";
    public static final String PLAY_DTMF_TONE       = "BigEasy.PLAY_DTMF_TONE";
    public static final String TOGGLE_HOLD          = "BigEasy.TOGGLE_HOLD";
    public static final String ROUTE_SPEAKER        = "BigEasy.ROUTE_SPEAKER";
    public static final String ROUTE_BLUETOOTH      = "BigEasy.ROUTE_BLUETOOTH";
    public static final String ROUTE_EARPIECE       = "BigEasy.ROUTE_EARPIECE";
    public static final String MISSED_CALL          = "BigEasy.MISSED_CALL";
    public static final String CANCEL_INCALL_ACTIVITY = "BigEasy.CANCEL_INCALL_ACTIVITY";
    public static final String CALL_IN_PROGRESS     = "BigEasy.CALL_IN_PROGRESS";
    public static final String CALL_ON_HOLD         = "BigEasy.CALL_ON_HOLD";

    /**
     * Handler bound to the thread that built the service, used only to schedule the delayed stop
     * of a DTMF tone.
     */
    private Handler mHandler = new Handler();

    // true if a missed call notification will be needed, else false
    private boolean bMissedCall = false;

    @Override
    public IBinder onBind(Intent iIntent) {

        ClickToPhone.bInCallServiceRunning = true;

        ClickToPhone.registerMyReceiver(this, rAnswerRingingCall, new IntentFilter(ANSWER_RINGING_CALL));
        ClickToPhone.registerMyReceiver(this, rEndOngoingCall, new IntentFilter(END_ONGOING_CALL));
        ClickToPhone.registerMyReceiver(this, rRouteSpeaker, new IntentFilter(ROUTE_SPEAKER));
        ClickToPhone.registerMyReceiver(this, rRouteBluetooth, new IntentFilter(ROUTE_BLUETOOTH));
        ClickToPhone.registerMyReceiver(this, rRouteEarpiece, new IntentFilter(ROUTE_EARPIECE));
        ClickToPhone.registerMyReceiver(this, rPlayDtmfTone, new IntentFilter(PLAY_DTMF_TONE));
        ClickToPhone.registerMyReceiver(this, rToggleHold, new IntentFilter(TOGGLE_HOLD));

        return super.onBind(iIntent);
    } // end onBind()

    @Override
    public boolean onUnbind(Intent iIntent) {

        ClickToPhone.bInCallServiceRunning = false;
        // Drops any pending DTMF stop so it cannot run after the service has been unbound.
        mHandler.removeCallbacks(runStopDtmfTone);

        ClickToPhone.sendMyBroadcast(this, new Intent(CANCEL_INCALL_ACTIVITY));

        // Depends on onBind having registered all seven receivers, because unregisterReceiver
        // throws IllegalArgumentException for one that is not registered.
        unregisterReceiver(rAnswerRingingCall);
        unregisterReceiver(rEndOngoingCall);
        unregisterReceiver(rRouteSpeaker);
        unregisterReceiver(rRouteBluetooth);
        unregisterReceiver(rRouteEarpiece);
        unregisterReceiver(rPlayDtmfTone);
        unregisterReceiver(rToggleHold);

        // The flag left by the latest call decides this: it is still true only for an incoming
        // call that this service neither answered nor ended.
        if (bMissedCall) {
            ClickToPhone.sendMyBroadcast(this, new Intent(MISSED_CALL));
        }

        return super.onUnbind(iIntent);
    } // end onUnbind()

    @Override
    public void onCallAudioStateChanged(CallAudioState cas) {

        super.onCallAudioStateChanged(cas);
    } // end onCallAudioStateChanged()

    @Override
    public void onBringToForeground(boolean bShowDialpad) {

        super.onBringToForeground(bShowDialpad);
    } // end onBringToForeground()

    @Override
    public void onCallAdded(Call call) {

        // NEW_TASK is needed because the start comes from a service; REORDER_TO_FRONT brings an
        // existing InCall to the front instead of stacking a second one.
        Intent top = new Intent(this, InCall.class);
        top.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        top.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        String sPhoneNumber = "";
        // If the details or handle are missing, the resulting exception is swallowed and an empty
        // number is passed on.
        try {
            sPhoneNumber = call.getDetails().getHandle().getSchemeSpecificPart();
        } catch (Exception ignore) { }

        top.putExtra("PHONE_NUMBER", sPhoneNumber);
        startActivity(top);

        ClickToPhone.sendMyBroadcast(this, new Intent("com.dalnetra.clicktophone.bigeasy.ONCE_OFF_WAKE_UP"));

        // set true if this call is not an outgoing call
        bMissedCall = !Telephony.mMadeCall;

        super.onCallAdded(call);
    } // end onCallAdded()

    /**
     * The three route receivers pass speaker, Bluetooth and earpiece requests straight to
     * setAudioRoute without looking at the call list.
     */
    private BroadcastReceiver rRouteSpeaker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            MyInCallService.this.setAudioRoute(
                    CallAudioState.ROUTE_SPEAKER);
        }
    }; // end rRouteSpeaker

    private BroadcastReceiver rRouteBluetooth = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            MyInCallService.this.setAudioRoute(
                    CallAudioState.ROUTE_BLUETOOTH);
        }
    }; // end rRouteBluetooth

    private BroadcastReceiver rRouteEarpiece = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            MyInCallService.this.setAudioRoute(
                    CallAudioState.ROUTE_WIRED_OR_EARPIECE);
        }
    }; // end rRouteEarpiece

    private BroadcastReceiver rAnswerRingingCall = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only a ringing first call is answered, audio only; answering clears the missed-call
            // flag so unbinding sends no missed-call broadcast.
            List<Call> lCalls = MyInCallService.this.getCalls();
            if (lCalls.size() == 0) return;

            if (lCalls.get(0).getState() == Call.STATE_RINGING) {
                //Answer the call
                lCalls.get(0).answer(VideoProfile.STATE_AUDIO_ONLY);
                bMissedCall = false;
            }
        }
    }; // end rAnswerRingingCall

    private BroadcastReceiver rEndOngoingCall = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            List<Call> lCalls = MyInCallService.this.getCalls();
            if (lCalls.size() == 0) return;

            int iState = lCalls.get(0).getState();

            // A call that is already ending is left alone. Otherwise it is disconnected, and
            // clearing bMissedCall keeps a rejected incoming call from being reported as missed.
            if (iState == Call.STATE_DISCONNECTED ||
                    iState == Call.STATE_DISCONNECTING) {
                return;
            }

            //Disconnect the call
            lCalls.get(0).disconnect();
            bMissedCall = false;
        }
    }; // end rEndOngoingCall

    private BroadcastReceiver rPlayDtmfTone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            // Without extras there is no digit to send; with extras but no DTMF_TONE key, getChar
            // returns the default char 0.
            if (extras == null) return;

            char cDtmfTone = extras.getChar("DTMF_TONE");

            List<Call> lCalls = MyInCallService.this.getCalls();
            if (lCalls.size() == 0) return;

            int iState = lCalls.get(0).getState();

            if (iState == Call.STATE_DISCONNECTED ||
                    iState == Call.STATE_DISCONNECTING) {
                return;
            }

            // play a DTMF tone
            lCalls.get(0).playDtmfTone(cDtmfTone);
            // Cancelling the pending stop before reposting makes the tone stop 250 ms after the
            // most recent press; for presses at 0 and 100 ms, a single stop runs at 350 ms.
            mHandler.removeCallbacks(runStopDtmfTone);
            mHandler.postDelayed(runStopDtmfTone, 250);
        }
    }; // end rPlayDtmfTone

    private BroadcastReceiver rToggleHold = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            List<Call> lCalls = MyInCallService.this.getCalls();
            if (lCalls.size() == 0) return;

            int iState = lCalls.get(0).getState();

            if (iState == Call.STATE_DISCONNECTED ||
                    iState == Call.STATE_DISCONNECTING) {
                return;
            }

            // A held call is resumed and CALL_IN_PROGRESS is sent; any other live state is put on
            // hold and CALL_ON_HOLD is sent. Each broadcast goes out right after the request, not
            // after the new state is confirmed.
            if (iState == Call.STATE_HOLDING) {
                // toggle the call hold state
                lCalls.get(0).unhold();
                ClickToPhone.sendMyBroadcast(MyInCallService.this, new Intent(CALL_IN_PROGRESS));
            } else {
                // toggle the call hold state
                lCalls.get(0).hold();
                ClickToPhone.sendMyBroadcast(MyInCallService.this, new Intent(CALL_ON_HOLD));
            }
        }
    }; // end rToggleHold

    /**
     * Runs on mHandler 250 ms after the latest tone and stops it on the first call, unless no call
     * remains or that call is ending.
     */
    private Runnable runStopDtmfTone = new Runnable() {
        public void run() {
            List<Call> lCalls = MyInCallService.this.getCalls();
            if (lCalls.size() == 0) return;

            int iState = lCalls.get(0).getState();

            if (iState == Call.STATE_DISCONNECTED ||
                    iState == Call.STATE_DISCONNECTING) {
                return;
            }

            // stop playing the DTMF tone
            lCalls.get(0).stopDtmfTone();
        }
    };

} // end MyInCallService class
