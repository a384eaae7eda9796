package com.dalnetra.perspectives.bigeasy;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import stubs.ContactsProvider;
import stubs.TableProvider;

/**
 * Starts the app in Robolectric, its host here, as Android would: the launcher activity, then
 * MainService, which Robolectric does not start by itself, on a phone whose contacts and pictures
 * are kept by the stand-in providers in stubs/. Prints the home page's tiles and saves
 * a screenshot to target/home.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    // the phone's own data, through the stand-in providers in stubs/
    Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
    Robolectric.setupContentProvider(TableProvider.MediaImages.class, "media");
    Robolectric.setupContentProvider(TableProvider.Sms.class, "sms");
    Context context = RuntimeEnvironment.getApplication();
    ContactManager contacts = new ContactManager(context);
    contacts.createContactEntry("Alice", true, "01234 567890", 2, null, "");
    contacts.createContactEntry("Bob", false, "07700 900123", 2, null, "");
    for (int i = 1; i <= 2; i++) {
      File file = new File("target/picture" + i + ".png");
      ImageIO.write(new BufferedImage(64 * i, 48, BufferedImage.TYPE_INT_RGB), "png", file);
      ContentValues row = new ContentValues();
      row.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
      row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, i * 1000L);
      context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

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
