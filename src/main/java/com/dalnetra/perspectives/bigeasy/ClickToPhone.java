/*
 * Shared static settings and helpers that the app's activities and services use. getPreferences
 * copies the default shared preferences into the static fields here and into several MainService
 * fields. It then calls getAdvancedPreferences and broadcasts REFRESH_MOTION_DETECTOR, so anything
 * that reads these statics should run after a load. setContent and setBackgroundColor read the
 * colour and wallpaper fields to style windows. sendMyBroadcast and the two register helpers share
 * bGlobalBroadcasts, which decides whether app broadcasts stay inside the package. The remaining
 * methods are stateless checks of the platform version, device model, connectivity and installed
 * packages.
 */
package com.dalnetra.perspectives.bigeasy;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Every member is static, so all callers in the process see one shared copy of each setting;
 * nothing here synchronises access.
 */
public class ClickToPhone {

  // Toast lengths
  final static int LENGTH_SHORT = Toast.LENGTH_SHORT;
  final static int LENGTH_LONG = Toast.LENGTH_LONG;

  // Wifi/bluetooth connection states
  final static int STATUS_NONE = 0;
  final static int STATUS_CONNECTING = 1;
  final static int STATUS_CONNECTED = 2;
  final static int STATUS_DISABLED = 3;
  final static int STATUS_CONNECTION_FAILED = 4;
  final static int STATUS_CONNECTION_LOST = 5;

  // Reconnect to HARDWARE timer (msec)
  final static int HARDWARE_CONNECT_INTERVAL = 2000;

  // Window type used for overlays on Android 8 and higher
  final static int TYPE_APPLICATION_OVERLAY = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

  final static int WHATS_APP_KEY_DELAY = 1000;

  /**
   * Intent action strings. REFRESH_MOTION_DETECTOR is sent at the end of getPreferences, and
   * SHOW_TOAST by the message-panel helpers; the rest are only declared in this class.
   */
  public static final String REFRESH_MOTION_DETECTOR = "BigEasy.REFRESH_MOTION_DETECTOR";
  public static final String HARDWARE_KEYUP = "ClickToPhone.HARDWARE_KEYUP";
  public static final String SEND_KEY_DOWN_UP = "ClickToPhone.SEND_KEY_DOWN_UP";
  public static final String CONNECTION_STATE = "com.dalnetra.bigeasy.CONNECTION_STATE";
  public static final String NEW_CONNECTION_STATE = "BigEasy.NEW_CONNECTION_STATE";
  /**
   * showMsgPanel and showMsgPanelUnrestricted attach the extras "MESSAGE", "ICON_ID" and
   * "DURATION" to this action.
   */
  public static final String SHOW_TOAST = "BigEasy.SHOW_TOAST";
  public static final String SMS_ID = "ClickToPhone.SMS_ID";
  public static final String SMS_NUMBER = "ClickToPhone.SMS_NUMBER";
  public static final String FINISH_ACTIVITIES = "BigEasy.FINISH_ACTIVITIES";
  public static final String SENT = "BigEasy.SMS_SENT";
  public static final String DELIVERED = "BigEasy.SMS_DELIVERED";

  public static float batteryPct;

  public static boolean video_call = false;
  public static boolean mRemoteControl;
  public static boolean mRemoteAnswering;
  public static String mIntAccessCode = "";
  public static boolean mGallery;
  public static boolean mReloadContacts = false;
  public static int mSipAccountIndx = 0;

  public static boolean mTrialMessageShown = false;

  public static boolean IntelligentScan = true;

  public static String contact_name;
  public static Bitmap contact_bitmap;
  public static String contact_number;

  public static boolean mWallpaperEnabled;

  // Tile settings
  public static int grid_size = 6;
  public static int text_normal_color_int = Color.BLACK;
  public static int text_scanning_color_int = Color.WHITE;
  /**
   * Holds "color", "wallpaper" or another preference string; setContent turns null or "" into
   * "system", and getPreferences sets mWallpaperEnabled only when this equals "wallpaper".
   */
  public static String background_color = "color";
  public static int background_color_int = Color.WHITE;
  public static int keyboard_background_color_int = Color.BLACK;
  public static String keyboard_background_color = "color";
  public static String highlight_color = "blue";
  public static String tile_color = "keyboard";
  /**
   * Milliseconds; keeps 500 until getAdvancedPreferences maps the stored index.
   */
  public static int release_delay = 500;
  public static String TextSize = "small";
  public static String mKeyBackground = "white";
  public static boolean mFullScreen = true;
  public static boolean mLockButton = true;
  public static boolean mTileOutline;
  public static boolean mTileCaption = true;
  static public String mWhatsAppMethod = "prompt";
  public static boolean mDisableTitlebars = true;
  public static boolean mSimpleTitlebar = true;
  /**
   * No code in this class assigns this private flag, so it holds its default of false unless
   * something outside assigns it. While false, sendMyBroadcast limits intents to this package and
   * registerMyReceiver registers non-exported receivers.
   */
  private static boolean bGlobalBroadcasts;
  public static String auto_answer_contacts = "";
  public static boolean mAutoAnswer;
  public static boolean mStarredContacts;
  public static String mIftttKey;
  public static String mSmsSentId = "";
  public static boolean bDebug;

  public static int crosshairs_color_int = Color.WHITE;
  public static int crosshairs_width = 8;

  public static String mTitleBarColor = "white";
  public static int mTitleBarColor_int = Color.BLACK;

  public static boolean mHideSettings;

  /**
   * Stay -1 until getPreferences runs, and again whenever the stored preference is missing.
   */
  public static int mAddressByte = -1;
  public static int mFormatByte = -1;
  public static int mLevelByte = -1;
  /**
   * getPreferences maps the stored level 0, 1 and anything else to 5, 10 and 20.
   */
  public static int mMotionSensitivity = 10;

  public static boolean bInCallServiceRunning;

  public static boolean bHasNotch;

  public static boolean bIncludeLocation;
  public static boolean always_answer_calls = true;

  public static boolean checkBox_show_feedback = true;
  public static boolean checkBox_show_clicks;

  public static boolean mDialPad = true;
  /**
   * Derived in getPreferences as false only when the integration method is "none"; canUseWhatsApp
   * returns false early while this is false.
   */
  public static boolean mEnableVOIP = true;

  public static boolean mSpeakerPhone = true;
  public static boolean mPreCall = true;

  public static int mSignalStrength = 99; // Phone
  public static int mWifiStrength = 0;

  /**
   * From API 33 on, with bGlobalBroadcasts false, the intent is pinned to this package so only
   * this app's receivers get it. This matches the non-exported receivers that registerMyReceiver
   * creates.
   */
  public static void sendMyBroadcast(Context ctx, Intent intent) {
    if (!bGlobalBroadcasts && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.setPackage("com.dalnetra.perspectives.bigeasy");
    }

    // Strictly above API 33 the broadcast goes out ordered with no permission, so receivers run
    // one at a time; on API 33 and below it is a normal broadcast.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
      ctx.sendOrderedBroadcast(intent, null);
    } else {
      ctx.sendBroadcast(intent);
    }
  }

  /**
   * On API 33 and up the exported flag is passed explicitly, so broadcasts from other apps can
   * reach the receiver. Older versions use the two-argument overload, which has no such flag. The
   * return value is whatever sticky intent matched, as the platform call returns it.
   */
  public static Intent registerMyExportedReceiver(Context ctx, BroadcastReceiver receiver,
    IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
    return ctx.registerReceiver(receiver, filter);
  }

  /**
   * Pairs with sendMyBroadcast: while bGlobalBroadcasts is false, the receiver is not exported on
   * API 33 and up, and it still gets this app's package-pinned broadcasts.
   */
  public static Intent registerMyReceiver(Context ctx, BroadcastReceiver receiver,
    IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (bGlobalBroadcasts) {
        return ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
      } else {
        return ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      }
    }
    return ctx.registerReceiver(receiver, filter);
  }

  /**
   * Context.getDrawable exists from Lollipop on; older versions fall back to the Resources
   * overload that takes no theme.
   */
  public static Drawable getMyDrawable(Context ctx, int resource_id) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return ctx.getDrawable(resource_id);
    } else {
      return ctx.getResources().getDrawable(resource_id);
    }
  }

  /**
   * Styles an activity window and must be called before the activity's content exists, because
   * window features and the theme are applied before setContentView. A non-null la requires act to
   * be a ListActivity, or the cast throws ClassCastException. A view_id of 0 skips setContentView,
   * and a title_resource of 0 skips the title text.
   */
  public static void setContent(final Activity act, int view_id, int title_resource,
    ListAdapter la, boolean usewallpaper) {
    // Window features must be requested before setContentView
    if (mDisableTitlebars || (title_resource == 0 && !mSimpleTitlebar)) {
      act.requestWindowFeature(Window.FEATURE_NO_TITLE);
    } else {
      act.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    // Choose the theme
    if ((mWallpaperEnabled && usewallpaper) || (view_id == R.layout.homepage2 && usewallpaper)) {
      if (mSimpleTitlebar) {
        act.setTheme(R.style.Theme_Wallpaper_BigTitle);
      } else {
        act.setTheme(R.style.Theme_Wallpaper);
      }
    } else {
      if (mSimpleTitlebar) {
        act.setTheme(R.style.Theme_BigTitle);
      }
    }

    // Declare the view from the XML resource
    if (view_id != 0) {
      act.setContentView(view_id);
    }

    // Normalising here means a missing preference behaves as "system". For example, a null value
    // becomes "" and then "system", which later leaves the list view black and the decor view
    // untouched.
    if (background_color == null) {
      background_color = "";
    }

    if (background_color.equals("")) {
      background_color = "system";
    }

    // The list view's background comes from three cases. Wallpaper gives transparent, any setting
    // other than "color" gives black, and "color" gives background_color_int with the fading edge
    // turned off.
    if (la != null) {
      // Cast past the activity class
      final ListActivity lact = (ListActivity) act;
      // Now set the adapter
      lact.setListAdapter(la);
      // And by casting we also get the list view...
      final ListView lv = lact.getListView();

      // Set the background color of the listview just in case the app is set to plain colors
      if ((mWallpaperEnabled && usewallpaper) || (view_id == R.layout.homepage2 && usewallpaper)) {
        lv.setBackgroundColor(Color.TRANSPARENT);
      } else if (!background_color.equals("color")) {
        lv.setBackgroundColor(Color.BLACK);
      } else {
        lv.setBackgroundColor(background_color_int);
        lv.setVerticalFadingEdgeEnabled(false);
      }

      // Set the background color of the root view so that, for plain colors, it
      // isn't black in the margins outside the listview's tightly sized borders.
      if (background_color.equals("color")) {
        act.getWindow().getDecorView()
          .setBackgroundColor(background_color_int);
      }
    } else if (view_id == R.layout.homepage2) {
      if (!background_color.equals("system") && !usewallpaper) {
        if (tile_color.equals("keyboard")) {
          if (keyboard_background_color.equals("color")) {
            act.getWindow().getDecorView()
              .setBackgroundColor(keyboard_background_color_int);
          } else
            act.getWindow().getDecorView()
              .setBackgroundColor(background_color_int);
        } else {
          act.getWindow().getDecorView().setBackgroundColor(background_color_int);
        }
      }
    } else if (background_color.equals("color") && !usewallpaper) {
      act.getWindow().getDecorView().setBackgroundColor(background_color_int);
    }

    // May not want titlebars
    if (!mDisableTitlebars && title_resource != 0) {
      setTitleBarContent(act, act.getResources().getString(title_resource));
    }

    // Full screen mode
    if (mFullScreen) {
      act.getWindow()
        .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // This flag is added on every call, whatever the settings.
    act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
  }

  /**
   * A "white" key background makes the layout black, so the layout shows in the gaps around the
   * keys; any other key background uses background_color_int. Wallpaper overrides both with
   * transparent.
   */
  public static void setBackgroundColor(LinearLayout mMainLay) {
    if (mWallpaperEnabled) {
      mMainLay.setBackgroundColor(Color.TRANSPARENT);
    } else {
      // Set background color of main layout
      if (mKeyBackground.equals("white")) {
        mMainLay.setBackgroundColor(Color.BLACK);
      } else {
        mMainLay.setBackgroundColor(background_color_int);
      }
    }
  }

  /**
   * Needs FEATURE_CUSTOM_TITLE to have been requested before setContentView, as setContent does.
   * The simple variant inflates a layout and sets no text, so title is ignored.
   */
  public static void setTitleBarContent(Activity act, String title) {
    if (mSimpleTitlebar) {
      act.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_empty);
    } else {
      act.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
      // Set the right-side textview with the activity name
      final TextView rightText =
        (TextView) act.findViewById(R.id.right_titlebar_text);
      rightText.setText(title);
    }
  }

  /**
   * Maps a preference string to a shape drawable id. Unknown strings get shape_transparent, for
   * example "red" gives shape_transparent. A null btn_type throws NullPointerException.
   */
  public static int getShapeId(String btn_type) {
    int resource_id = 0;

    if (btn_type.equals("semi")) {
      resource_id = R.drawable.shape_semi;
    } else if (btn_type.equals("blue")) {
      resource_id = R.drawable.shape_blue;
    } else if (btn_type.equals("ltblue")) {
      resource_id = R.drawable.shape_ltblue;
    } else if (btn_type.equals("teal")) {
      resource_id = R.drawable.shape_teal;
    } else if (btn_type.equals("white")) {
      resource_id = R.drawable.shape_white;
    } else if (btn_type.equals("btn_blue")) {
      resource_id = R.drawable.shape_btn_blue;
    } else if (btn_type.equals("btn_yellow")) {
      resource_id = R.drawable.shape_btn_yellow;
    } else if (btn_type.equals("black")) {
      resource_id = R.drawable.shape_black;
    } else if (btn_type.equals("gray")) {
      resource_id = R.drawable.shape_4;
    } else if (btn_type.equals("blue")) {
      resource_id = R.drawable.shape_blue;
    } else if (btn_type.equals("yellow")) {
      resource_id = R.drawable.shape_yellow;
    } else if (btn_type.equals("green")) {
      resource_id = R.drawable.shape_green;
    } else if (btn_type.equals("pink")) {
      resource_id = R.drawable.shape_pink;
    } else if (btn_type.equals("opaque")) {
      resource_id = R.drawable.shape_normal;
    } else {
      resource_id = R.drawable.shape_transparent;
    }

    return (resource_id);
  }

  /**
   * Compares Build.MODEL exactly, with case, against two fixed model strings.
   */
  public static boolean isGXV3370() {
    return (Build.MODEL.equals("GXV3370") || Build.MODEL.equals("GXV3380"));
  }

  public static boolean isT58() {
    return (Build.MODEL.equals("T58"));
  }

  public static boolean isYeaLink() {
    return (ClickToPhone.isT58() || Build.MODEL.equals("V101"));
  }

  /**
   * Does nothing unless mHideSettings is set. IMMERSIVE_STICKY lets a swipe show the bars for a
   * short time without clearing these flags.
   */
  public static void fullScreenMode(Activity act) {
    View decorView;
    int uiOptions;

    if (mHideSettings) {
      decorView = act.getWindow().getDecorView();
      uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      decorView.setSystemUiVisibility(uiOptions);
    }
  }

  /**
   * Shows a Toast directly only while MainService is not running. Otherwise it hands the message
   * to a SHOW_TOAST receiver, and icon is used only on that path.
   */
  public static void showMsgPanel(Context ctx, String message, int icon,
    int duration) {
    if (!MainService.bServiceRunning) {
      Toast.makeText(ctx, message, duration).show();
    } else {
      Intent intent = new Intent(ClickToPhone.SHOW_TOAST);
      intent.putExtra("MESSAGE", message);
      intent.putExtra("ICON_ID", icon);
      intent.putExtra("DURATION", duration);
      ClickToPhone.sendMyBroadcast(ctx, intent);
    }
  }

  /**
   * Always broadcasts, even when MainService is not running and so may not be listening.
   */
  public static void showMsgPanelUnrestricted(Context ctx, String message, int icon,
    int duration) {
    Intent intent = new Intent(ClickToPhone.SHOW_TOAST);
    intent.putExtra("MESSAGE", message);
    intent.putExtra("ICON_ID", icon);
    intent.putExtra("DURATION", duration);
    ClickToPhone.sendMyBroadcast(ctx, intent);
  }

  /**
   * icon is unused; duration should be LENGTH_SHORT or LENGTH_LONG.
   */
  public static void showToast(Context ctx, String message, int icon,
    int duration) {
    Toast.makeText(ctx, message, duration).show();
  }

  public static boolean isSevenOrHigher() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
  }

  public static boolean isEightOrHigher() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
  }

  /**
   * True for API levels 24, 25 and 26 only; 27 (O_MR1) and above return false.
   */
  public static boolean isSevenOrEight() {
    return (Build.VERSION.SDK_INT == Build.VERSION_CODES.N
      || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1
      || Build.VERSION.SDK_INT == Build.VERSION_CODES.O);
  }

  public static boolean isIceCreamOrHigher() {
    return (Build.VERSION.SDK_INT >=
      Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1);
  }

  /**
   * Any exception from the query is swallowed, so the result defaults to false.
   */
  public static boolean isLowRamDevice(Context ctx) {
    ActivityManager activityManager =
      (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
    boolean bLowRam = false;

    try {
      bLowRam = activityManager.isLowRamDevice();
    } catch (Exception e) {
    }

    return (bLowRam);
  }

  /**
   * Returns a copy cropped to an ellipse inscribed in the bitmap. If anything throws, including a
   * null bitmap, the input comes back unchanged.
   */
  public static Bitmap getRoundedCroppedImage(Bitmap bitmap, int color) {
    try {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();

      Bitmap output = Bitmap.createBitmap(width, height,
        Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(output);
      Paint paint = new Paint();
      paint.setColor(color);
      paint.setFlags(Paint.ANTI_ALIAS_FLAG);

      RectF rectF = new RectF(new Rect(0, 0, width, height));
      // The corner radii are half the width and half the height, so the rounded rect becomes a
      // full ellipse. For example, 100x60 gives radii 50 and 30, and a square gives a circle.
      // Integer division rounds odd sizes down, so 101 gives 50.
      canvas.drawRoundRect(rectF, width / 2, height / 2, paint);

      paint = new Paint();
      // SRC_ATOP keeps the destination's alpha, so the bitmap shows only inside the filled
      // ellipse. Where the bitmap is transparent, the fill colour shows through, and outside the
      // ellipse the pixels stay transparent.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
      canvas.drawBitmap(bitmap, 0, 0, paint);

      return (output);
    } catch (Exception e) {
      return (bitmap);
    }
  }

  /**
   * Null and unknown names both give white. The top byte of each literal is alpha, so "semi" and
   * "transparent" are the only partly or fully transparent results. "pink" returns the same value
   * as "magenta".
   */
  public static int getColorValue(String color) {
    if (color == null) {
      return (Color.WHITE);
    }

    if (color.equals("red")) {
      return (Color.RED);
    } else if (color.equals("blue")) {
      return (Color.BLUE);
    } else if (color.equals("green")) {
      return (Color.GREEN);
    } else if (color.equals("yellow")) {
      return (Color.YELLOW);
    } else if (color.equals("white")) {
      return (Color.WHITE);
    } else if (color.equals("black")) {
      return (Color.BLACK);
    } else if (color.equals("ltgray")) {
      return (Color.LTGRAY);
    } else if (color.equals("gray")) {
      return (Color.GRAY);
    } else if (color.equals("dkgray")) {
      return (Color.DKGRAY);
    } else if (color.equals("ltred")) {
      return (0xffffc0c0);  // light red
    } else if (color.equals("dkred")) {
      return (0xff400000);  // dark red
    } else if (color.equals("ltgreen")) {
      return (0xffd0ffd0);  // light green
    } else if (color.equals("dkgreen")) {
      return (0xff004000);  // dark green
    } else if (color.equals("ltblue")) {
      return (0xff1e90ff);  // light blue
    } else if (color.equals("teal")) {
      return (0xff008080);  // teal
    } else if (color.equals("dkblue")) {
      return (0xff000040);  // dark blue
    } else if (color.equals("magenta")) {
      return (0xffff00ff);
    } else if (color.equals("cyan")) {
      return (0xff00ffff);
    } else if (color.equals("orange")) {
      return (0xffff8000);
    } else if (color.equals("pink")) {
      return (Color.MAGENTA);
    } else if (color.equals("semi")) {
      return (0xA0202020);
    } else if (color.equals("transparent")) {
      return (0x00000000);
    } else if (color.equals("brand_color")) {
      return (0xff2d596d);
    } else if (color.equals("skyblue")) {
      return (0xffddffff);
    } else if (color.equals("ltyellow")) {
      return (0xffffffdd);
    } else {
      return (Color.WHITE);
    }
  }

  /**
   * Below API 23 this is always false. Otherwise it is true unless this app's package is already
   * the default dialer; a null default counts as not this app, so the result is true.
   */
  public static boolean canBecomeDefaultPhone(Context ctx) {
    boolean bEligible = false;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      TelecomManager telecomManager =
        (TelecomManager) ctx.getSystemService (Context.TELECOM_SERVICE);
      String defaultDialer = telecomManager.getDefaultDialerPackage();

      if (defaultDialer == null) defaultDialer = "";

      bEligible = !defaultDialer.equals("com.dalnetra.perspectives.bigeasy");
    }

    return (bEligible);
  }

  /**
   * Reads every setting from the default shared preferences. Calling getInt or getBoolean on a key
   * stored with another type throws ClassCastException. The -1 defaults for the MainService
   * positions mark positions that have not been set.
   */
  public static void getPreferences(final Context ctx) {
    // Access global default shared preferences
    final SharedPreferences preferences =
      PreferenceManager.getDefaultSharedPreferences(ctx);

    MainService.mAnswerTop = preferences.getInt("whatsapp_top_target_position", -1);
    MainService.mAnswerLeft = preferences.getInt("whatsapp_left_target_position", -1);
    MainService.mEndTop = preferences.getInt("whatsapp_top_target2_position", -1);
    MainService.mEndLeft = preferences.getInt("whatsapp_left_target2_position", -1);
    MainService.mSpkTop = preferences.getInt("whatsapp_top_target3_position", -1);
    MainService.mSpkLeft = preferences.getInt("whatsapp_left_target3_position", -1);

    // mEnableVOIP is derived straight from this string, so the two stay in step only through this
    // method.
    mWhatsAppMethod = preferences.getString("whatsapp_integration_preference", "prompt");
    mEnableVOIP = !mWhatsAppMethod.equals("none");

    mDialPad = preferences.getBoolean("dialpad_option_preference", true);
    mStarredContacts = preferences.getBoolean("starred_contacts_preference", false);
    mHideSettings = preferences.getBoolean("hide_settings_option_preference", false);
    mLockButton = preferences.getBoolean("lock_option_preference", false);
    mSpeakerPhone = preferences.getBoolean("speakerphone_preference", true);
    mPreCall = preferences.getBoolean("precall_preference", true);
    mGallery = preferences.getBoolean("gallery_preference", false);
    mReloadContacts = preferences.getBoolean("reload_preference", false);

    mRemoteControl = preferences.getBoolean("remote_control_preference", false);

    // Speakerphone is not used on YeaLink devices
    if (ClickToPhone.isYeaLink()) {
      mSpeakerPhone = false;
    }

    mAutoAnswer = preferences.getBoolean("autoanswer_preference", false);
    // The "RxC" string becomes a tile count. For example, "2x4" gives 8 and "3x3" gives 9, while
    // unknown strings fall back to 6, the same as the "2x3" default.
    String grid_size_string = preferences.getString("grid_size_preference", "2x3");

    if (grid_size_string.equals("1x1")) {
      grid_size = 1;
    } else if (grid_size_string.equals("2x2")) {
      grid_size = 4;
    } else if (grid_size_string.equals("2x3")) {
      grid_size = 6;
    } else if (grid_size_string.equals("2x4")) {
      grid_size = 8;
    } else if (grid_size_string.equals("3x3")) {
      grid_size = 9;
    } else {
      grid_size = 6;
    }

    text_normal_color_int =
      preferences.getInt("text_normal_color_int_preference", 0xff000000);
    text_scanning_color_int =
      preferences.getInt("text_scanning_color_int_preference", 0xffffffff);
    background_color =
      preferences.getString("backgroundcolor_preference", "color");
    background_color_int =
      preferences.getInt("backgroundcolor_int_preference", 0xffffffff);
    TextSize =
      preferences.getString("text_size_preference", "small");
    mKeyBackground =
      preferences.getString("key_background_preference", "white");
    keyboard_background_color =
      preferences.getString("keyboard_background_preference", "color");
    keyboard_background_color_int =
      preferences.getInt("keyboard_background_int_preference", 0xff000000);
    highlight_color =
      preferences.getString("highlight_color_preference", "blue");
    mTitleBarColor =
      preferences.getString("titlebar_color_preference", "white");
    mTitleBarColor_int =
      preferences.getInt("titlebar_color_int_preference", 0xff000000);
    mTileOutline =
      preferences.getBoolean("tile_caption_outline_preference", false);
    mTileCaption =
      preferences.getBoolean("tile_caption_preference", true);

    // Wallpaper mode is not a separate preference: it is set only when the background string is
    // "wallpaper".
    mWallpaperEnabled = background_color.equals("wallpaper");
    mIftttKey = preferences.getString("ifttt_key_preference", "");

    // Get the motion level
    int sensitivity = preferences.getInt("wake_up_threshold_preference", 1);

    if (sensitivity == 0) { // Low
      mMotionSensitivity = 5;
    } else if (sensitivity == 1) { // Mid
      mMotionSensitivity = 10;
    } else { // High
      mMotionSensitivity = 20;
    }

    // Get option bytes
    mFormatByte = preferences.getInt("format_byte_preference", -1);
    mAddressByte = preferences.getInt("address_byte_preference", -1);
    mLevelByte = preferences.getInt("level_byte_preference", -1);

    mSipAccountIndx = preferences.getInt("sip_account_indx_preference", 0);

    // Location inclusion for text messages
    bIncludeLocation = preferences.getBoolean("include_location", false);

    auto_answer_contacts = preferences.getString("auto_answer_contacts_preference", "");

    bDebug = false;

    // This runs before the broadcast, so release_delay and the answer and feedback flags are also
    // current when receivers react.
    getAdvancedPreferences(ctx);

    // Signal the motion detector
    Intent intent = new Intent(ClickToPhone.REFRESH_MOTION_DETECTOR);
    ClickToPhone.sendMyBroadcast(ctx, intent);
  }

  /**
   * Can be called alone to reload only these settings.
   */
  public static void getAdvancedPreferences(final Context ctx) {
    // Access global default shared preferences
    final SharedPreferences preferences =
      PreferenceManager.getDefaultSharedPreferences(ctx);

    // Indexes 1 to 4 map to whole seconds, so 3 gives 3000 ms; 0 and any other value give 500 ms.
    // The default index is 1, so a missing key gives 1000 ms, not the field's initial 500.
    int idx = preferences.getInt("release_time", 1);

    if (idx == 1) {
      release_delay = 1000;
    } else if (idx == 2) {
      release_delay = 2000;
    } else if (idx == 3) {
      release_delay = 3000;
    } else if (idx == 4) {
      release_delay = 4000;
    } else {
      release_delay = 500;
    }

    always_answer_calls =
      preferences.getBoolean("always_answer_calls", true);

    checkBox_show_clicks =
      preferences.getBoolean("checkBox_show_clicks", false);

    checkBox_show_feedback =
      preferences.getBoolean("checkBox_show_feedback", true);
  }

  /**
   * The click, long click and double click triggers give "_click", "_long_click" and "_dbl_click",
   * so ("btn3", TRIGGER_LONG_CLICK) gives "btn3_long_click". Any other trigger returns an empty
   * string, not the id.
   */
  public static String getPrefNameFromTrigger(String id, int trigger) {
    // An unlisted trigger leaves this empty, and appendPrefWithAction then gives names such as
    // "_dial" with no id.
    String caption = "";

    switch (trigger) {
      case BluetoothLEService.TRIGGER_CLICK:
        caption = id + "_click";

        break;

      case BluetoothLEService.TRIGGER_LONG_CLICK:
        caption = id + "_long_click";

        break;

      case BluetoothLEService.TRIGGER_DBL_CLICK:
        caption = id + "_dbl_click";

        break;
    }

    return (caption);
  }

  /**
   * ACTION_SCAN_CONTACTS, ACTION_OPEN_GALLERY and any action not listed add "_unused". For example
   * "btn3_click" with ACTION_DIAL_CONTACT gives "btn3_click_dial".
   */
  public static String appendPrefWithAction(String caption, int iAction) {
    // Appends in place to the caller's string. For example, getPrefNameFromTrigger("btn3",
    // TRIGGER_CLICK) followed by ACTION_SMS gives "btn3_click_sms".
    switch (iAction) {
      case BluetoothLEService.ACTION_HOOK_CONTROL:
        caption += "_hook";

        break;

      case BluetoothLEService.ACTION_DIAL_CONTACT:
        caption += "_dial";

        break;

      case BluetoothLEService.ACTION_WHATS_APP:
        caption += "_what";

        break;

      case BluetoothLEService.ACTION_TOUCH_SCREEN:
        caption += "_touch";

        break;

      case BluetoothLEService.ACTION_LAUNCH_APP:
        caption += "_app";

        break;

      case BluetoothLEService.ACTION_TRIGGER_IFTTT:
        caption += "_ifttt";

        break;

      case BluetoothLEService.ACTION_HTTP_CALL:
        caption += "_http";

        break;

      case BluetoothLEService.ACTION_SMS:
        caption += "_sms";

        break;

      default:
        caption += "_unused";

        break;
    }

    return (caption);
  }

  /**
   * Resolves the activity that handles the MAIN/HOME intent and compares its package with this
   * app's. A null activityInfo gives a null package, so the result is false.
   */
  public static boolean isHomeApp(final Context ctx) {
    Intent intent = new Intent("android.intent.action.MAIN");
    intent.addCategory("android.intent.category.HOME");

    ResolveInfo resolveInfo =
      ctx.getPackageManager().resolveActivity(intent, 0);
    String currentHomePackage = resolveInfo.activityInfo != null
      ? resolveInfo.activityInfo.packageName : null;
    return (ctx.getPackageName().equals(currentHomePackage));
  }

  /**
   * From API 26 the passed type is ignored and the overlay type is always returned; earlier
   * versions keep the caller's type.
   */
  public static int validateParamType(int type) {
    if (ClickToPhone.isEightOrHigher()) {
      return (ClickToPhone.TYPE_APPLICATION_OVERLAY);
    } else {
      return (type);
    }
  }

  /**
   * duration is in milliseconds and widens to the long overload.
   */
  public static void vibratePhone(Context ctx, int duration) {
    Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    v.vibrate(duration);
  }

  /**
   * Reports only whether the radio is switched on, not whether it is connected. The application
   * context is used for the system service lookup.
   */
  public static boolean isWifiEnabled(final Context ctx, boolean bShowMsg) {
    WifiManager wifiManager =
      (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    if (!wifiManager.isWifiEnabled()) {
      if (bShowMsg) {
        ClickToPhone.showMsgPanel(ctx,
          ctx.getResources().getString(R.string.wifi_disabled),
          R.drawable.warning, LENGTH_SHORT);
      }

      return (false);
    }

    return (true);
  }

  /**
   * True as soon as any network reports connected. When none does, including an empty array, it
   * returns false and can show the offline message.
   */
  public static boolean isOnLine(final Context ctx, boolean bShowMsg) {
    ConnectivityManager connec;
    connec = (ConnectivityManager)
      ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo[] netInfo;

    // A NullPointerException here is treated as online, so callers go ahead instead of showing the
    // offline message.
    try {
      netInfo = connec.getAllNetworkInfo();
    } catch (NullPointerException n) {
      return (true);
    }

    if (netInfo.length > 0) {
      for (NetworkInfo ni : netInfo) {
        if (ni.isConnected()) {
          return (true);
        }
      }
    }

    if (bShowMsg) {
      ClickToPhone.showMsgPanel(ctx,
        ctx.getResources().getString(R.string.offline),
        R.drawable.whatsapp2_phone_64, LENGTH_SHORT);
    }

    return (false);
  }

  public static boolean supportsBle(final Context ctx) {
    return (ctx.getPackageManager()
      .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
  }

  /**
   * Scans every installed package the manager returns and uses a substring match, so any package
   * name containing that string counts.
   */
  public static boolean canUseWhatsApp(final Context ctx) {
    if (!mEnableVOIP) return (false);

    final List<PackageInfo> packs =
      ctx.getPackageManager().getInstalledPackages(0);

    for (int i = 0; i < packs.size(); i++) {
      PackageInfo p = packs.get(i);

      if (p.packageName.contains("com.whatsapp")) {
        return (true);
      }
    }

    return (false);
  }
}
