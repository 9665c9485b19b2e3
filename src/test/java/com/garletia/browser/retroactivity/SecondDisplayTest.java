/*
 * Checks RetroActivityCommon's second display handling under Robolectric. Each test adds, changes
 * or removes displays through ShadowDisplayManager and calls showOnSecondDisplay and
 * setKeyboardActive as the engine would. It then reads what ShadowSecondDisplayController recorded
 * for each native call. A presentation is found as the latest dialog, and the first child of its
 * content is the SurfaceView whose fake holder emits surface changes. After a display change the
 * tests let the main looper run for 20 ms before reading the published list.
 */
package com.garletia.browser.retroactivity;

import android.app.Presentation;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.garletia.browser.retroactivity.SecondDisplayController.FLAG_ON;
import static com.garletia.browser.retroactivity.SecondDisplayController.FLAG_OWN;
import static com.garletia.browser.retroactivity.SecondDisplayController.FLAG_PRIVATE;
import static com.garletia.browser.retroactivity.SecondDisplayController.FLAG_VALID;
import static com.garletia.browser.retroactivity.ShadowSecondDisplayController.displayLists;
import static com.garletia.browser.retroactivity.ShadowSecondDisplayController.focus;
import static com.garletia.browser.retroactivity.ShadowSecondDisplayController.keys;
import static com.garletia.browser.retroactivity.ShadowSecondDisplayController.motions;
import static com.garletia.browser.retroactivity.ShadowSecondDisplayController.surfaces;
import static com.garletia.browser.retroactivity.ShadowSecondDisplayController.surfacesDestroyed;
import static com.garletia.browser.retroactivity.ShadowSecondDisplayController.touches;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The second display's jobs, through the activity as the app runs it: Robolectric plays the
 * device, the engine stand-in records the native calls, and the tests call the engine's methods.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondDisplayTest
{
   /**
    * JUnit makes a new test instance for each test, so each test builds and sets up its own
    * activity.
    */
   private final ActivityController<RetroActivityCommon> controller =
         Robolectric.buildActivity(RetroActivityCommon.class);
   private RetroActivityCommon activity;
   /**
    * Display id of the display added most recently by show or by the test itself; used to check
    * where a presentation landed.
    */
   private int second;

   @Before
   public void setUp()
   {
      // The reset must come before setup, because setup runs onStart, which already publishes the
      // list with the own display in it.
      ShadowSecondDisplayController.reset();
      activity = controller.setup().get();
   }

   @Test
   public void startPublishesOwnDisplay()
   {
      // After setup alone the list has exactly one entry: the activity's own display, flagged own,
      // valid and on, with its real pixel size and name.
      Display own = activity.getWindowManager().getDefaultDisplay();
      Point size = new Point();
      own.getRealSize(size);
      assertArrayEquals(new int[] { FLAG_OWN | FLAG_VALID | FLAG_ON },
            ShadowSecondDisplayController.flags);
      assertArrayEquals(new int[] { size.x }, ShadowSecondDisplayController.widths);
      assertArrayEquals(new int[] { size.y }, ShadowSecondDisplayController.heights);
      assertArrayEquals(new String[] { own.getName() }, ShadowSecondDisplayController.names);
   }

   @Test
   public void displayChangesArePublishedWhenChanged()
   {
      // The display is added and published first, so the later flag and state changes are measured
      // against that list.
      second = ShadowDisplayManager.addDisplay("w960dp-h540dp-xhdpi");
      frame();
      int before = displayLists;
      Display display = activity.getSystemService(DisplayManager.class).getDisplay(second);
      shadowOf(display).setFlags(Display.FLAG_PRIVATE);
      shadowOf(display).setState(Display.STATE_OFF);
      frame();
      // Changing both the flags and the state within one frame yields a single new list, not two.
      assertEquals(before + 1, displayLists);
      // The second entry is private and valid but lacks FLAG_ON, because its state was set to off.
      assertArrayEquals(new int[] { FLAG_OWN | FLAG_VALID | FLAG_ON, FLAG_VALID | FLAG_PRIVATE },
            ShadowSecondDisplayController.flags);

      // A configuration change with no display difference publishes nothing, so the count stays at
      // before + 1.
      activity.onConfigurationChanged(activity.getResources().getConfiguration());
      frame();
      assertEquals(before + 1, displayLists);

      // Robolectric reports no display change for a rename; a configuration change lists again.
      shadowOf(display).setName("TV");
      activity.onConfigurationChanged(activity.getResources().getConfiguration());
      frame();
      assertEquals(before + 2, displayLists);
      // Entry 1 is the second display; the own display stays at entry 0.
      assertEquals("TV", ShadowSecondDisplayController.names[1]);
   }

   @Test
   public void showsOnChosenDisplay()
   {
      // show(1) picks list index 2, which is the added display, because the own display takes
      // index 1.
      Presentation presentation = show(1);
      assertTrue(presentation.isShowing());
      assertEquals(second, presentation.getDisplay().getDisplayId());
   }

   @Test
   public void showKeepsHidesAndRestores()
   {
      // Neither index 3, which lies past the two-entry list, nor a new request for the same
      // display replaces the presentation.
      Presentation presentation = show(1);
      activity.showOnSecondDisplay(3, 2);
      activity.showOnSecondDisplay(2, 2);
      assertSame(presentation, ShadowDialog.getLatestDialog());
      assertTrue(presentation.isShowing());

      // Stopping dismisses the presentation. Starting again makes a new one on the same display,
      // so the last choice outlives the stop.
      controller.stop();
      assertFalse(presentation.isShowing());
      controller.start();
      Presentation restored = latest();
      assertNotSame(presentation, restored);
      assertTrue(restored.isShowing());
      assertEquals(second, restored.getDisplay().getDisplayId());

      // An id of 0 hides the presentation.
      activity.showOnSecondDisplay(0, 0);
      assertFalse(restored.isShowing());
   }

   @Test
   public void removingShownDisplayClosesItAtOnce()
   {
      Presentation presentation = show(1);
      // The presentation is closed without any looper idling between the removal and the check.
      ShadowDisplayManager.removeDisplay(second);
      assertFalse(presentation.isShowing());
      // Closed by the controller, not counted as a failed presentation.
      assertTrue(ShadowLog.getLogsForTag("GarleTia").isEmpty());
   }

   @Test
   public void closedPresentationFailsUntilListChangesOrIsShownAgain()
   {
      // Closed before it had a surface: the display is published as not valid.
      show(1).dismiss();
      // Lets the dismissal take effect; the next published list then shows entry 1 without
      // FLAG_VALID.
      ShadowLooper.idleMainLooper();
      assertEquals(0, ShadowSecondDisplayController.flags[1] & FLAG_VALID);
      // Any change to the list publishes it again, and the display that failed is valid again in
      // the new list.
      ShadowDisplayManager.addDisplay("w480dp-h320dp");
      frame();
      assertEquals(FLAG_VALID, ShadowSecondDisplayController.flags[1] & FLAG_VALID);

      // Closed after it had a surface: shown again.
      activity.showOnSecondDisplay(2, 1);
      // This time a surface exists before the dismissal, so a new presentation replaces the closed
      // one instead of the display being marked not valid.
      Presentation presentation = latest();
      holder(presentation).emitSurfaceChanged(0, 1920, 1080);
      presentation.dismiss();
      ShadowLooper.idleMainLooper();
      assertNotSame(presentation, latest());
      assertTrue(latest().isShowing());
   }

   @Test
   public void belowAndroid12PresentationTakesDisplayMetrics()
   {
      // API 30 (R) is below Android 12 (API 31). The display was added as w960dp at xhdpi, which
      // is density 2, so the metrics give 960 × 2 = 1920 px wide and 960 dp wide.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
      Presentation presentation = show(1);
      assertEquals(1920, presentation.getResources().getDisplayMetrics().widthPixels);
      assertEquals(960, presentation.getResources().getConfiguration().screenWidthDp);
   }

   @Test
   public void viewIsExcludedFromSystemGestures()
   {
      SurfaceView view = view(show(1));
      // After a 640×360 layout, the single exclusion rect covers the whole view.
      view.layout(0, 0, 640, 360);
      assertEquals(Collections.singletonList(new Rect(0, 0, 640, 360)),
            view.getSystemGestureExclusionRects());
   }

   @Test
   public void surfaceChangeHandsSurfaceToEngine()
   {
      // The request 7 reaches the engine unchanged. The stub answers generation 1 for the first
      // change with a non-zero size, so the record is {1920, 1080, 7, 1}.
      holder(show(7)).emitSurfaceChanged(0, 1920, 1080);
      assertArrayEquals(new int[] { 1920, 1080, 7, 1 }, surfaces.get(0));
   }

   @Test
   public void onlyNewestScreenReportsSurfaceDestroyed()
   {
      // The old screen gets a surface first. Then a third display is added and shown through index
      // 3, and only destroying the newer screen's surface is reported.
      FakeSurfaceHolder old = holder(show(1));
      old.emitSurfaceChanged(0, 1920, 1080);
      ShadowDisplayManager.addDisplay("w480dp-h320dp");
      frame();
      activity.showOnSecondDisplay(3, 2);
      FakeSurfaceHolder newer = holder(latest());
      newer.emitSurfaceChanged(0, 480, 320);
      destroy(old);
      assertEquals(0, surfacesDestroyed);
      destroy(newer);
      assertEquals(1, surfacesDestroyed);
   }

   @Test
   public void inputReachesEngine()
   {
      Presentation presentation = show(1);
      holder(presentation).emitSurfaceChanged(0, 1920, 1080);
      presentation.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A, 1, 0));
      assertTrue(presentation.dispatchGenericMotionEvent(
            motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 1)));
      view(presentation).dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN,
            InputDevice.SOURCE_TOUCHSCREEN, 1));
      // Element 3 of the stub's key record is the key code.
      assertEquals(KeyEvent.KEYCODE_BUTTON_A, keys.get(0)[3]);
      // X and Y of pointer 0 come first (10, 20), followed by the eight joystick axes built by
      // motion().
      assertArrayEquals(new float[] { 10, 20, 3, 4, 5, 6, 7, 8, 9, 10 }, motions.get(0), 0);
      // Pointer 0 is at (10, 20) and down, tagged with generation 1 from the surface change above.
      assertArrayEquals(new int[] { 0, 10, 20, 1, 1 }, touches.get(0));
   }

   @Test
   public void keysAreRelayedAndOnlySomePassedOn()
   {
      // All six keys reach the engine. Only some reach the dialog's own key listener. VOLUME_UP
      // always does. A, flagged soft keyboard, does not while the keyboard is off. Once it is on,
      // C (soft keyboard flag) and D (virtual keyboard device) do, while B (device 1) and BACK do
      // not.
      Presentation presentation = show(1);
      List<Integer> passed = new ArrayList<>();
      presentation.setOnKeyListener((dialog, code, event) ->
      {
         passed.add(code);
         return false;
      });
      presentation.dispatchKeyEvent(key(KeyEvent.KEYCODE_VOLUME_UP, 1, 0));
      presentation.dispatchKeyEvent(key(KeyEvent.KEYCODE_A, 1, KeyEvent.FLAG_SOFT_KEYBOARD));
      activity.setKeyboardActive(true);
      presentation.dispatchKeyEvent(key(KeyEvent.KEYCODE_B, 1, 0));
      presentation.dispatchKeyEvent(key(KeyEvent.KEYCODE_C, 1, KeyEvent.FLAG_SOFT_KEYBOARD));
      presentation.dispatchKeyEvent(key(KeyEvent.KEYCODE_D, KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
      presentation.dispatchKeyEvent(key(KeyEvent.KEYCODE_BACK, 1, KeyEvent.FLAG_SOFT_KEYBOARD));
      assertEquals(Arrays.asList(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_C,
            KeyEvent.KEYCODE_D), passed);
      assertEquals(6, keys.size());
   }

   @Test
   public void pointerAndCancelledMotionIsNotRelayed()
   {
      Presentation presentation = show(1);
      presentation.dispatchGenericMotionEvent(
            motion(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 1));
      // A cancelled joystick motion is still reported as handled, even though it is not relayed;
      // the mouse hover is not relayed either.
      assertTrue(presentation.dispatchGenericMotionEvent(
            motion(MotionEvent.ACTION_CANCEL, InputDevice.SOURCE_JOYSTICK, 1)));
      assertTrue(motions.isEmpty());
   }

   @Test
   public void touchesNeedSurfaceAndLiftOnlyLiftedPointer()
   {
      Presentation presentation = show(1);
      SurfaceView view = view(presentation);
      // A touch that arrives before any surface exists is dropped.
      view.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 1));
      assertTrue(touches.isEmpty());
      holder(presentation).emitSurfaceChanged(0, 1920, 1080);
      // The second surface change gets generation 2, and later touches carry that value.
      holder(presentation).emitSurfaceChanged(0, 1280, 720);
      // The pointer index 1, shifted into the action, marks pointer 1 as lifted. Pointer 0 at (10,
      // 20) is reported still down and pointer 1 at (11, 21) up, both with generation 2.
      view.dispatchTouchEvent(motion(MotionEvent.ACTION_POINTER_UP
            | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, InputDevice.SOURCE_TOUCHSCREEN, 2));
      assertArrayEquals(new int[] { 0, 10, 20, 1, 2 }, touches.get(0));
      assertArrayEquals(new int[] { 1, 11, 21, 0, 2 }, touches.get(1));
   }

   @Test
   public void focusReachesEngineOnChangesOnly()
   {
      Presentation presentation = show(1);
      // The repeated true is not relayed a second time. Hiding the presentation relays false.
      presentation.onWindowFocusChanged(true);
      presentation.onWindowFocusChanged(true);
      activity.showOnSecondDisplay(0, 0);
      assertEquals(Arrays.asList(true, false), focus);
   }

   private void frame()
   {
      // Runs main-looper work that is due within the next 20 ms, which the published display list
      // waits on.
      ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
   }

   /** Connects a display, lets the engine see it, and has the engine show on it. */
   private Presentation show(int request)
   {
      // The new display becomes list index 2, after the own display at index 1.
      second = ShadowDisplayManager.addDisplay("w960dp-h540dp-xhdpi");
      frame();
      activity.showOnSecondDisplay(2, request);
      // Runs any work left queued on the main looper before the latest dialog is read.
      ShadowLooper.idleMainLooper();
      return latest();
   }

   private static Presentation latest()
   {
      return (Presentation) ShadowDialog.getLatestDialog();
   }

   private static SurfaceView view(Presentation presentation)
   {
      // Assumes the SurfaceView is the first and only relevant child of the content frame.
      return (SurfaceView)
            ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
   }

   private static FakeSurfaceHolder holder(Presentation presentation)
   {
      return shadowOf(view(presentation)).getFakeSurfaceHolder();
   }

   private static void destroy(FakeSurfaceHolder holder)
   {
      // Iterates over a copy, so a callback that adds or removes holder callbacks during
      // surfaceDestroyed cannot break the loop.
      for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
         callback.surfaceDestroyed(holder);
   }

   private static KeyEvent key(int code, int deviceId, int flags)
   {
      // Arguments: down and event time 0, a down action, the code, repeat 0, meta 0, the device
      // id, scan code 0, then the flags.
      return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, deviceId, 0, flags);
   }

   /** Pointer i is at (10 + i, 20 + i); the joystick axes after X and Y are 3 to 10. */
   private static MotionEvent motion(int action, int source, int pointers)
   {
      MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
      MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
      // This order fixes the values: Z is 3, RZ 4, HAT_X 5, HAT_Y 6, LTRIGGER 7, RTRIGGER 8, BRAKE
      // 9 and GAS 10.
      int[] axes = { MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_HAT_X,
            MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
            MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS };
      for (int i = 0; i < pointers; i++)
      {
         properties[i] = new MotionEvent.PointerProperties();
         properties[i].id = i;
         coords[i] = new MotionEvent.PointerCoords();
         coords[i].x = 10 + i;
         coords[i].y = 20 + i;
         for (int a = 0; a < axes.length; a++)
            coords[i].setAxisValue(axes[a], 3 + a);
      }
      // Precision is 1 on both axes, the device id is 1 and edge flags are 0; the given source is
      // set, and the event flags are 0.
      return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 1, 0,
            source, 0);
   }
}
