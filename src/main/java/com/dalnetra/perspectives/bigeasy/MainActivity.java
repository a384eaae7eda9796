package com.dalnetra.perspectives.bigeasy;

import android.app.Activity;

public class MainActivity extends Activity
{
	public static boolean			bHasFocus,bMainActivityRunning,bGestureSupportRunning;
}
