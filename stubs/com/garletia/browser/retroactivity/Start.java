/*
 * Runs the app once: main runs this class through JUnit, prints any failure traces and exits 1 on
 * failure. The test launches the launcher activity, adds a display, shows on it and sends one key
 * and one touch.
 */
package com.garletia.browser.retroactivity;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, with Robolectric as the device and the engine stand-in answering: launches the
 * manifest's launcher activity, then plays the device's and the engine's part to put the game on a
 * second display. The stand-in prints what it receives. Run by `mvn test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
   public static void main(String[] args)
   {
      Result result = JUnitCore.runClasses(Start.class);
      result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
      System.exit(result.wasSuccessful() ? 0 : 1);
   }

   @Test
   @SuppressWarnings("unchecked")
   public void start() throws Exception
   {
      Context context = RuntimeEnvironment.getApplication();
      Intent launch =
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      Class<? extends Activity> launcher =
            (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
      RetroActivityCommon activity =
            (RetroActivityCommon) Robolectric.buildActivity(launcher, launch).setup().get();

      ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
      ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
      activity.showOnSecondDisplay(2, 1);

      Presentation presentation = (Presentation) ShadowDialog.getLatestDialog();
      SurfaceView view = (SurfaceView)
            ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
      shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 1920, 1080);

      presentation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
      long now = SystemClock.uptimeMillis();
      view.dispatchTouchEvent(
            MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 960, 540, 0));
   }
}
