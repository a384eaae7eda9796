/*
 * Fills the media store with test pictures and checks the gallery screen: it opens on the oldest
 * picture by date taken, steps forward and back with wraparound, and closes to the main view from
 * the middle tile. A button's gallery request while the screen is open becomes a pointer tap on
 * the next tile. When asked, the screen closes itself after its timeout. Each picture is a PNG of
 * a distinct width, so the width of the shown bitmap tells which picture is on screen.
 */
package com.dalnetra.perspectives.bigeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureGalleryTest extends HostTest {

  /** A picture file of the given width, taken at the given time, in the media store. */
  private void picture(int width, long taken) throws Exception {
    // A real PNG file is written to disk, because the media store row only holds its path in DATA.
    // The height is fixed at 20, so the width alone identifies the picture.
    File file = File.createTempFile("picture", ".png");
    ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "png", file);
    ContentValues row = new ContentValues();
    row.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
    row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
    app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
  }

  /**
   * Reads the picture from the first child of the first row. This assumes the image view holds a
   * BitmapDrawable.
   */
  private static int shownWidth(PictureGallery gallery) {
    LinearLayout root = gallery.findViewById(R.id.container);
    ImageView picture = (ImageView) ((LinearLayout) root.getChildAt(0)).getChildAt(0);
    return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth();
  }

  private static void tap(PictureGallery gallery, int tile) {
    // Taps a tile in the second row. The tests use tile 0 as previous, tile 1 as close and tile 2
    // as next.
    LinearLayout root = gallery.findViewById(R.id.container);
    ((LinearLayout) root.getChildAt(1)).getChildAt(tile).performClick();
  }

  @Test
  public void opensOnTheOldestAndStepsThroughThePictures() throws Exception {
    // The pictures are inserted out of date order: widths 30, 40 and 50 are taken at 1000, 3000
    // and 2000. Date order is therefore 30, 50, 40, and the gallery must sort them to show that
    // sequence.
    picture(30, 1000);
    picture(40, 3000);
    picture(50, 2000);
    PictureGallery gallery = Robolectric.buildActivity(PictureGallery.class).setup().get();
    assertEquals(30, shownWidth(gallery));
    tap(gallery, 2); // next: newer
    assertEquals(50, shownWidth(gallery));
    tap(gallery, 2);
    assertEquals(40, shownWidth(gallery));
    tap(gallery, 2); // past the newest it wraps to the oldest
    assertEquals(30, shownWidth(gallery));
    tap(gallery, 0); // previous from the oldest wraps to the newest
    assertEquals(40, shownWidth(gallery));
    tap(gallery, 1);
    assertTrue(gallery.isFinishing());
    // Closing must send exactly one SHOW_MAIN_VIEW broadcast.
    assertEquals(1, sent("BigEasy.SHOW_MAIN_VIEW").size());
  }

  @Test
  public void aButtonsGalleryActionWhileOpenTapsNext() throws Exception {
    picture(30, 1000);
    PictureGallery gallery = Robolectric.buildActivity(PictureGallery.class).setup().get();
    ClickToPhone.sendMyBroadcast(app, new Intent(BluetoothLEService.OPEN_GALLERY));
    idle(10);
    android.view.View next = ((LinearLayout) ((LinearLayout) gallery.findViewById(R.id.container)).getChildAt(1)).getChildAt(2);
    int[] at = new int[2];
    next.getLocationOnScreen(at);
    // The tap is expected at the centre of the next tile, in screen coordinates. The default of -1
    // makes a missing extra fail.
    Intent tap = sent("BigEasy.INJECT_POINTER_EVENT").get(0);
    assertEquals(at[0] + next.getWidth() / 2, tap.getIntExtra("MOUSE_XPOS", -1));
    assertEquals(at[1] + next.getHeight() / 2, tap.getIntExtra("MOUSE_YPOS", -1));
  }

  @Test
  public void closesAfterTheTimeoutItWasAskedFor() throws Exception {
    picture(30, 1000);
    PictureGallery gallery = Robolectric.buildActivity(PictureGallery.class,
        new Intent().putExtra("TIMEOUT", true)).setup().get();
    // Idles until 100 ms short of TIME_OUT, so the screen must still be open. The next 100 ms must
    // close it.
    idle(PictureGallery.TIME_OUT - 100);
    assertEquals(false, gallery.isFinishing());
    idle(100);
    assertTrue(gallery.isFinishing());
  }
}
