package com.dalnetra.perspectives.bigeasy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric, its host here, as Android would: the launcher activity, then
 * MainService, which Robolectric does not start by itself. Prints the home page's tiles and saves
 * a screenshot to target/home.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent service = org.robolectric.Shadows.shadowOf(main.getApplication()).getNextStartedService();
    Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
    ShadowLooper.idleMainLooper();

    LinearLayout container = main.findViewById(R.id.container);
    for (int row = 0; row < container.getChildCount(); row++) {
      LinearLayout tiles = (LinearLayout) container.getChildAt(row);
      for (int i = 0; i < tiles.getChildCount(); i++) {
        System.out.println("Tile: " + ((TextView) tiles.getChildAt(i).findViewById(R.id.text)).getText());
      }
    }
    System.out.println("MainService running: " + MainService.bServiceRunning);

    View window = main.getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screen));
    try (FileOutputStream out = new FileOutputStream("target/home.png")) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/home.png");
  }
}
