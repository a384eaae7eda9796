/*
 * Decides whether this app is the device's default home screen. If it is, it goes home in one of
 * two ways: when MainActivity's gesture-support flag is set, it broadcasts a global home action
 * for the accessibility service; otherwise it starts the home intent directly. If it is not, it
 * shows a dialog that can open the system home-settings screen. Every path finishes the activity,
 * so it leaves nothing of its own on screen.
 */
package com.dalnetra.perspectives.bigeasy;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;

// launches home screen (or opens the "please set as default home screen"
// screen if needed)
public class LaunchHomeScreen extends Activity {


    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (isHomeApp()) {
            // With gesture support running, home is requested through a broadcast carrying
            // GLOBAL_ACTION_HOME instead of an activity start.
            if (MainActivity.bGestureSupportRunning) {
                Intent iActionBroadcast = new Intent("BigEasy.MyAccessibilityService.PERFORM_GLOBAL_ACTION");
                iActionBroadcast.putExtra("GLOBAL_ACTION", AccessibilityService.GLOBAL_ACTION_HOME);
                ClickToPhone.sendMyBroadcast(this, iActionBroadcast);
            } else {
                Intent showMain = new Intent(Intent.ACTION_MAIN, null);
                showMain.addCategory(Intent.CATEGORY_HOME);
                showMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                startActivity(showMain);
            }
            finish();
        } else {
            // The dialog is not cancelable, so Back cannot dismiss it and one of the two buttons
            // always runs and finishes the activity.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.old_phone)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.launch_app_msg2)
                    .setPositiveButton(R.string.generic_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.generic_cancel_button_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    } // end onCreate()

    boolean isHomeApp() {

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Resolves whichever activity currently handles the home intent; the result counts as this
        // app only when that activity's package equals ours.
        final ResolveInfo res = getPackageManager().resolveActivity(intent, 0);

        return res.activityInfo != null && getPackageName().equals(res.activityInfo.packageName);
    } // end isHomeApp()

} // end LaunchHomeScreen class
