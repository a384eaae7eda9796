/*
 * Watches posted and removed notifications and relays those whose package name contains the
 * checked string as app broadcasts, copying the title and text into extras. When bound, it also
 * registers a receiver that makes it send a headset-hook key press to the telecom media session.
 * That press works only while this listener holds notification access. onDestroy unregisters the
 * receiver, so it depends on onBind having run first.
 */
package com.dalnetra.perspectives.bigeasy;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

public class MyNotificationListenerService extends NotificationListenerService {

    /**
     * Actions of the broadcasts this listener sends to the rest of the app.
     */
    public static final String WHATS_APP_NOTIFICATION = "BigEasy.WHATS_APP_NOTIFICATION";
    public static final String WHATS_APP_NOTIFICATION_REMOVED = "BigEasy.WHATS_APP_NOTIFICATION_REMOVED";
    public static final String REQUEST_NOTIFICATION_ACCESS = "BigEasy.REQUEST_NOTIFICATION_ACCESS";


    @Override
    public void onDestroy() {

        unregisterReceiver(rSendHeadsetHook);

        super.onDestroy();
    } // end onDestroy()

    @Override
    public IBinder onBind(Intent iIntent) {

        ClickToPhone.registerMyReceiver(this, rSendHeadsetHook, new IntentFilter("BigEasy.SEND_HEADSET_HOOK"));

        return super.onBind(iIntent);
    } // end onBind()

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        // Matching uses contains, so any package whose name includes the string qualifies.
        if (sbn.getPackageName().contains("com.whatsapp")) {
            Notification notification = sbn.getNotification();
            Intent iWhatsAppBroadcast = new Intent(WHATS_APP_NOTIFICATION);

            // The title is always sent, as an empty string when missing, while NOTIFICATION_TEXT
            // is added only when the text exists.
            CharSequence csTitle = notification.extras.getCharSequence("android.title");
            iWhatsAppBroadcast.putExtra("CONTACT_NAME", csTitle != null ? csTitle.toString() : "");
            CharSequence csText = notification.extras.getCharSequence("android.text");
            if (csText != null) iWhatsAppBroadcast.putExtra("NOTIFICATION_TEXT", csText.toString());

            ClickToPhone.sendMyBroadcast(this, iWhatsAppBroadcast);
            // The text also goes out on a second broadcast, SET_NOTIFICATION_TEXT, but only when
            // present; a notification without text yields only the first broadcast.
            if (csText != null) {
                Intent iSetNotificationText = new Intent("BigEasy.SET_NOTIFICATION_TEXT");
                iSetNotificationText.putExtra("NOTIFICATION_TEXT", csText.toString());
                ClickToPhone.sendMyBroadcast(this, iSetNotificationText);
            }
        }

    } // end onNotificationPosted()

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

        if (sbn.getPackageName().contains("com.whatsapp")) {
            ClickToPhone.sendMyBroadcast(this, new Intent(WHATS_APP_NOTIFICATION_REMOVED));
        }

    } // end onNotificationRemoved()

    private void sendHeadsetHookLollipop() {

        // sends a headset hook key press to the telecom media session

        MediaSessionManager mediaSessionManager = (MediaSessionManager) getApplicationContext().
                getSystemService(Context.MEDIA_SESSION_SERVICE);
        try {
            // getActiveSessions is passed this listener's own component, which the platform
            // accepts only while it is an enabled notification listener.
            for (MediaController controller : mediaSessionManager.getActiveSessions
                    (new ComponentName(getApplicationContext(), MyNotificationListenerService.class))) {
                if ("com.android.server.telecom".equals(controller.getPackageName())) {
                    // A down event followed by an up event makes one full press. The method
                    // returns after the first telecom session it finds and does nothing if none is
                    // active.
                    controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                    controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                    return;
                }
            }
        } catch (SecurityException exception) { // exception thrown if "Notification Access" is disabled
            // Without notification access, the app is asked through a broadcast to request that
            // access instead of failing silently.
            ClickToPhone.sendMyBroadcast(this, new Intent(REQUEST_NOTIFICATION_ACCESS));
        }

    } // end sendHeadsetHookLollipop()

    // receiver to send a headset hook key press
    private BroadcastReceiver rSendHeadsetHook = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // send headset hook key to accept or end a call

            sendHeadsetHookLollipop();
        }
    }; // end rSendHeadsetHook

} // end MyNotificationListenerService class
