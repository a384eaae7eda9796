/*
 * Activity that shows the homepage2 layout and closes itself 500 ms after creation through a
 * Handler callback.
 */
package com.dalnetra.perspectives.bigeasy;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class ChangeToLandscape extends Activity {
	   private Handler mHandler = new Handler();
	   @Override
	   public void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
			ClickToPhone.setContent(ChangeToLandscape.this, R.layout.homepage2, R.string.app_name, null, true);
			
			// Finish activity and return to Homepage which is in a different orientation
			mHandler.postDelayed(runFinish, 500);
	   }
	   
	   @Override  
	   public void onDestroy() {
	       // Removes the pending finish so runFinish never runs on an activity that was destroyed
	       // before the delay ended.
	       mHandler.removeCallbacks(runFinish);
	       super.onDestroy();
	   }
	   
	    private Runnable runFinish = new Runnable() {
	        public void run() {
	        	ChangeToLandscape.this.finish();
	        }
	    };

}
