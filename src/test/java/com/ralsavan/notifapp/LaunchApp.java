package com.ralsavan.notifapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import static org.robolectric.RuntimeEnvironment.getApplication;

/**
 * The start command (README): does the host's part of a launch. It starts the activity that the
 * manifest's MAIN/LAUNCHER filter names, as Android does (create, start, resume), prints the texts
 * the screen shows and saves a picture of it to target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
  @Test
  public void start() throws Exception {
    Intent launch = getApplication().getPackageManager()
        .getLaunchIntentForPackage(getApplication().getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

    View decor = activity.getWindow().getDecorView();
    System.out.println("Started " + launcher.getName());
    printTexts(decor);
    Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bmp));
    FileOutputStream out = new FileOutputStream("target/main.png");
    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    System.out.println("Screen saved to target/main.png");
  }

  private static void printTexts(View view) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
