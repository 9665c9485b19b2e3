/*
 * Mirrors the app's native output onto another display through an Android Presentation, and keeps
 * native code told which displays exist. Display events are merged into one Choreographer frame
 * callback that snapshots every display into a DisplayList and publishes it only when it differs
 * from the last one. show() picks a display by its 1-based position in that published list. showOn
 * builds a SecondPresentation whose SurfaceView hands its surface, touches, keys and joystick axes
 * to native methods through a Screen. Displays that fail to show are published as invalid until
 * the display set changes or onStart runs again.
 */
package com.garletia.browser.retroactivity;

import android.app.ActivityManager;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Choreographer;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Collections;

final class SecondDisplayController implements DisplayManager.DisplayListener
{
   /**
    * Bits of the per-display flags word passed to nativeDisplaysChanged; FLAG_OWN marks the
    * display the activity itself is on, and FLAG_PHYSICAL marks displays that report product info
    * (Android 12 and up).
    */
   static final int FLAG_OWN = 1 << 0;
   static final int FLAG_VALID = 1 << 1;
   static final int FLAG_ON = 1 << 2;
   static final int FLAG_PRIVATE = 1 << 3;
   static final int FLAG_PHYSICAL = 1 << 4;

   private static final String TAG = "GarleTia";
   /**
    * Generic motion from these sources is left to the presentation's default dispatch, so only
    * non-pointer input such as joysticks reaches nativeMotion.
    */
   private static final int POINTER_SOURCES = InputDevice.SOURCE_TOUCHSCREEN
         | InputDevice.SOURCE_MOUSE
         | InputDevice.SOURCE_STYLUS
         | InputDevice.SOURCE_TOUCHPAD
         | InputDevice.SOURCE_MOUSE_RELATIVE;
   /**
    * relayMotion copies these axes in this order into axisValues, and nativeMotion receives them
    * by position, so reordering changes what native code reads.
    */
   private static final int[] AXES = new int[] {
         MotionEvent.AXIS_X,
         MotionEvent.AXIS_Y,
         MotionEvent.AXIS_Z,
         MotionEvent.AXIS_RZ,
         MotionEvent.AXIS_HAT_X,
         MotionEvent.AXIS_HAT_Y,
         MotionEvent.AXIS_LTRIGGER,
         MotionEvent.AXIS_RTRIGGER,
         MotionEvent.AXIS_BRAKE,
         MotionEvent.AXIS_GAS
   };

   private final RetroActivityCommon activity;
   private final DisplayManager displayManager;
   private final Handler handler = new Handler(Looper.getMainLooper());

   private boolean started;
   /**
    * Starts empty, so show() rejects every index until onStart publishes the first real list.
    */
   private DisplayList published = new DisplayList(0);
   /**
    * A display id, not an index, or -1 for none; onStop keeps it so the next onStart shows on the
    * same display again.
    */
   private int wantedId = -1;
   private int wantedRequest;
   /**
    * Cleared in onStart and whenever the display set changes, which gives each failed display
    * another try.
    */
   private final SparseBooleanArray failedIds = new SparseBooleanArray();

   private Presentation presentation;
   private Screen presentationScreen;
   private int presentationId = -1;
   private boolean presentationFocused;
   /**
    * Tracks which Screen's surface native code holds, so a stale Screen's surfaceDestroyed cannot
    * tear down a newer one's surface.
    */
   private Screen surfaceOwner;
   private final float[] axisValues = new float[AXES.length];

   private boolean publishPending;
   private final Choreographer.FrameCallback publishFrame = new Choreographer.FrameCallback() {
      @Override
      public void doFrame(long frameTimeNanos)
      {
         // Cleared first so a display event arriving during this callback can schedule another
         // frame.
         publishPending = false;
         if (!started)
            return;
         DisplayList current = listDisplays();
         if (!current.sameAs(published))
         {
            failedIds.clear();
            publish(current);
         }
      }
   };
   private final Runnable reshow = new Runnable() {
      @Override
      public void run()
      {
         if (started && wantedId >= 0)
            showOn(wantedId);
      }
   };
   private final DialogInterface.OnDismissListener onDismiss =
         new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
               // Captured before the fields are cleared below, because the retry decision needs
               // them.
               int dismissed = presentationId;
               Screen dismissedScreen = presentationScreen;
               // dismiss() nulls presentation before calling Presentation.dismiss, so a dismissal
               // it started returns here without a reshow; so does one from a presentation already
               // replaced.
               if (presentation == null || dialog != presentation)
                  return;
               presentation = null;
               presentationId = -1;
               presentationScreen = null;
               reportFocus(false);
               if (!started || wantedId != dismissed)
                  return;
               // A presentation that had a surface is recreated on a later main-loop pass; one
               // that never got a surface counts as failed, so the display is published invalid
               // instead of being retried endlessly.
               if (dismissedScreen.hadSurface)
                  handler.post(reshow);
               else
                  showFailed(dismissed, null);
            }
         };

   SecondDisplayController(RetroActivityCommon activity)
   {
      this.activity = activity;
      displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
   }

   void onStart()
   {
      started = true;
      failedIds.clear();
      // The listener is registered before the first listing, so a change that happens after the
      // listing still triggers a new publish.
      displayManager.registerDisplayListener(this, null);
      publish(listDisplays());
      if (wantedId >= 0)
         showOn(wantedId);
   }

   void onStop()
   {
      started = false;
      displayManager.unregisterDisplayListener(this);
      dismiss();
   }

   void onConfigurationChanged()
   {
      publishSoon();
   }

   /**
    * The id is 1-based. Zero or less clears the choice and dismisses; an index past the list, or a
    * display no longer valid, leaves everything unchanged. Example: with published ids {0, 2},
    * show(2, r) targets display id 2.
    */
   void show(int id, int request)
   {
      if (id <= 0)
      {
         wantedId = -1;
         dismiss();
         return;
      }
      if (id > published.ids.length)
         return;
      Display display = displayManager.getDisplay(published.ids[id - 1]);
      if (display == null || !display.isValid())
         return;

      // Storing the real id keeps the choice pointing at the same display when later lists
      // reorder.
      wantedId = display.getDisplayId();
      wantedRequest = request;
      if (started)
         showOn(wantedId);
   }

   @Override
   public void onDisplayAdded(int displayId)
   {
      publishSoon();
   }

   @Override
   public void onDisplayRemoved(int displayId)
   {
      // Dismissed at once rather than on the next frame, because its display is already gone.
      if (displayId == presentationId)
         dismiss();
      publishSoon();
   }

   @Override
   public void onDisplayChanged(int displayId)
   {
      publishSoon();
   }

   /**
    * Turns a burst of display events into a single listDisplays call on the next frame.
    */
   private void publishSoon()
   {
      if (publishPending)
         return;
      publishPending = true;
      Choreographer.getInstance().postFrameCallback(publishFrame);
   }

   private DisplayList listDisplays()
   {
      Display[] displays = displayManager.getDisplays();
      // The activity's own display gets FLAG_OWN; if it cannot be read, the default display is
      // taken to be it.
      Display assigned = activity.getWindowManager().getDefaultDisplay();
      int assignedId = assigned != null ? assigned.getDisplayId() : Display.DEFAULT_DISPLAY;
      DisplayList list = new DisplayList(displays.length);
      Point point = new Point();
      for (int i = 0; i < displays.length; i++)
      {
         Display display = displays[i];
         list.ids[i] = display.getDisplayId();
         int flags = list.ids[i] == assignedId ? FLAG_OWN : 0;
         if (display.isValid())
            flags |= FLAG_VALID;
         if (display.getState() == Display.STATE_ON)
            flags |= FLAG_ON;
         if ((display.getFlags() & Display.FLAG_PRIVATE) != 0)
            flags |= FLAG_PRIVATE;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
         {
            // A result of -1 means no product info, which leaves FLAG_PHYSICAL clear and the
            // connection entry at 0.
            int connection = ProductInfo.connection(display);
            if (connection >= 0)
            {
               flags |= FLAG_PHYSICAL;
               list.connections[i] = connection;
            }
         }
         list.flags[i] = flags;

         display.getRealSize(point);
         list.widths[i] = point.x;
         list.heights[i] = point.y;
         list.names[i] = display.getName();
      }
      return list;
   }

   private void publish(DisplayList list)
   {
      // Cloned so published keeps the raw flags; the frame callback compares fresh listings
      // against those, and masking failures therefore never counts as a change.
      int[] flags = list.flags.clone();
      // Displays that failed to show a presentation are reported as invalid.
      for (int i = 0; i < flags.length; i++)
      {
         if (failedIds.get(list.ids[i]))
            flags[i] &= ~FLAG_VALID;
      }
      published = list;
      nativeDisplaysChanged(list.connections, flags, list.widths, list.heights, list.names);
   }

   private void showOn(int id)
   {
      // Already showing there, so the current surface is kept instead of being torn down and
      // rebuilt.
      if (presentation != null && presentationId == id)
         return;
      // Only one presentation exists at a time, and dismiss() clears the fields first so the old
      // one's onDismiss does nothing.
      dismiss();
      Display display = displayManager.getDisplay(id);
      if (display == null)
         return;

      Presentation presentation = new SecondPresentation(display);
      // Below Android 12, match the presentation's resources to the display.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
         updateMetrics(presentation.getResources(), display);
      Window window = presentation.getWindow();
      // Lets touches outside the window reach windows behind it and, since the window stays
      // focusable, keeps it from being an input method target.
      if (window != null)
         window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
               | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
      presentation.setCancelable(false);

      SurfaceView view = new SurfaceView(presentation.getContext());
      // The request is fixed when the Screen is created; a later show() on the same display
      // returns early in showOn, so a new request only applies on another display or after a
      // reshow.
      Screen screen = new Screen(wantedRequest);
      view.setFocusable(false);
      view.setFocusableInTouchMode(false);
      // Keeps the other display awake while the presentation is up.
      view.setKeepScreenOn(true);
      SurfaceHolder holder = view.getHolder();
      holder.addCallback(screen);
      view.setOnTouchListener(screen);
      view.addOnLayoutChangeListener(screen);
      presentation.setContentView(view);
      presentation.setOnDismissListener(onDismiss);
      try
      {
         // show throws when the display vanished or the window cannot be added; the display is
         // then marked failed and republished.
         presentation.show();
      }
      catch (WindowManager.BadTokenException e)
      {
         showFailed(id, e);
         return;
      }
      catch (WindowManager.InvalidDisplayException e)
      {
         showFailed(id, e);
         return;
      }
      // Fields are set only after a successful show, so a failed attempt records no presentation.
      this.presentation = presentation;
      presentationId = id;
      presentationScreen = screen;
   }

   /**
    * Rebuilds the configuration from the display's own metrics so dp sizes match it, returning
    * early when nothing differs. Example: 1920x1080 at density 2.0 gives 960x540 dp, smallest
    * width 540, landscape.
    */
   private static void updateMetrics(Resources resources, Display display)
   {
      DisplayMetrics dm = new DisplayMetrics();
      DisplayMetrics old = resources.getDisplayMetrics();
      display.getMetrics(dm);
      if (dm.widthPixels == old.widthPixels
            && dm.heightPixels == old.heightPixels
            && dm.densityDpi == old.densityDpi
            && dm.xdpi == old.xdpi
            && dm.ydpi == old.ydpi)
         return;
      Configuration config = new Configuration(resources.getConfiguration());
      config.densityDpi = dm.densityDpi;
      config.screenWidthDp = (int) (dm.widthPixels / dm.density);
      config.screenHeightDp = (int) (dm.heightPixels / dm.density);
      config.smallestScreenWidthDp = Math.min(config.screenWidthDp, config.screenHeightDp);
      config.orientation = dm.widthPixels > dm.heightPixels
            ? Configuration.ORIENTATION_LANDSCAPE
            : Configuration.ORIENTATION_PORTRAIT;
      resources.updateConfiguration(config, dm);
   }

   /**
    * Only transitions reach native code, so repeated focus reports of the same value are dropped.
    */
   private void reportFocus(boolean focused)
   {
      if (focused == presentationFocused)
         return;
      presentationFocused = focused;
      nativeFocusChanged(focused);
   }

   /**
    * Every key reaches native code; nativeUses only decides whether the presentation's default
    * handling runs afterwards.
    */
   private boolean relayKey(KeyEvent event)
   {
      nativeKey(event.getDeviceId(), event.getSource(), event.getAction(),
            event.getKeyCode(), event.getFlags(), event.getMetaState(),
            event.getEventTime());
      return nativeUses(event);
   }

   /**
    * Whether the key is consumed here instead of being passed on to the
    * presentation. Soft keyboard and virtual keyboard keys are passed on
    * while the keyboard is active.
    */
   private boolean nativeUses(KeyEvent event)
   {
      // Volume keys always go on to the system and BACK is always consumed, whatever the keyboard
      // state.
      switch (event.getKeyCode())
      {
         case KeyEvent.KEYCODE_VOLUME_UP:
         case KeyEvent.KEYCODE_VOLUME_DOWN:
            return false;
         case KeyEvent.KEYCODE_BACK:
            return true;
         default:
            break;
      }
      if (!activity.isKeyboardActive())
         return true;
      return (event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == 0
            && event.getDeviceId() != KeyCharacterMap.VIRTUAL_KEYBOARD;
   }

   /**
    * Pointer sources get default handling; a cancel is consumed without reaching native code;
    * otherwise the axes at the action index are sent.
    */
   private boolean relayMotion(MotionEvent event)
   {
      int index = event.getActionIndex();
      if ((event.getSource() & POINTER_SOURCES) != 0)
         return false;
      if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
         return true;
      for (int i = 0; i < AXES.length; i++)
         axisValues[i] = event.getAxisValue(AXES[i], index);
      nativeMotion(event.getDeviceId(), event.getSource(), axisValues);
      return true;
   }

   /**
    * Republishes immediately rather than on the next frame, so native code sees the display as
    * invalid right away.
    */
   private void showFailed(int id, RuntimeException failure)
   {
      Log.w(TAG, "[SecondDisplay] Cannot show on display " + id, failure);
      failedIds.put(id, true);
      publish(listDisplays());
   }

   private void dismiss()
   {
      Presentation current = presentation;
      presentation = null;
      presentationId = -1;
      presentationScreen = null;
      // If the presentation held focus while started, the task is brought to the front so the
      // activity's own display regains input focus.
      if (current != null && presentationFocused && started)
         takeFocusBack();
      reportFocus(false);
      if (current == null)
         return;
      try
      {
         current.dismiss();
      }
      catch (RuntimeException ignored)
      {
      }
   }

   /**
    * A failure to reorder tasks is logged and otherwise ignored.
    */
   private void takeFocusBack()
   {
      ActivityManager manager =
            (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
      try
      {
         manager.moveTaskToFront(activity.getTaskId(), 0);
      }
      catch (RuntimeException e)
      {
         Log.w(TAG, "[SecondDisplay] Cannot take the focus back", e);
      }
   }

   /**
    * nativeSurfaceChanged returns a generation; only a positive value makes the Screen the surface
    * owner and lets its touches through.
    */
   static native int nativeSurfaceChanged(Surface surface, int width,
         int height, int request);
   static native void nativeSurfaceDestroyed();
   static native void nativeDisplaysChanged(int[] connections, int[] flags,
         int[] widths, int[] heights, String[] names);
   static native void nativeFocusChanged(boolean focused);
   static native void nativeKey(int deviceId, int source, int action,
         int keyCode, int flags, int metaState, long eventTime);
   static native void nativeMotion(int deviceId, int source, float[] axisValues);
   static native void nativeTouch(int pointerId, int x, int y, boolean down,
         int generation);

   /**
    * Called only behind the Android 12 check in listDisplays, since getDeviceProductInfo needs
    * that API level.
    */
   private static final class ProductInfo
   {
      static int connection(Display display)
      {
         DeviceProductInfo info = display.getDeviceProductInfo();
         return info != null ? info.getConnectionToSinkType() : -1;
      }
   }

   /**
    * Keys and generic motion go through the relays first; default dialog dispatch runs only when
    * the relay does not consume the event.
    */
   private final class SecondPresentation extends Presentation
   {
      SecondPresentation(Display display)
      {
         super(activity, display);
      }

      @Override
      public boolean dispatchKeyEvent(KeyEvent event)
      {
         return relayKey(event) || super.dispatchKeyEvent(event);
      }

      @Override
      public boolean dispatchGenericMotionEvent(MotionEvent event)
      {
         return relayMotion(event) || super.dispatchGenericMotionEvent(event);
      }

      @Override
      public void onWindowFocusChanged(boolean hasFocus)
      {
         super.onWindowFocusChanged(hasFocus);
         // Focus changes from a presentation that has since been replaced are ignored.
         if (this == presentation)
            reportFocus(hasFocus);
      }
   }

   /**
    * Bridges one presentation's SurfaceView to native code; generation is the claim number from
    * the latest surface change, 0 when there is none.
    */
   private final class Screen
         implements SurfaceHolder.Callback, View.OnTouchListener, View.OnLayoutChangeListener
   {
      private final int request;
      private int generation;
      private boolean hadSurface;

      Screen(int request)
      {
         this.request = request;
      }

      @Override
      public void surfaceCreated(SurfaceHolder holder) { }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
      {
         // Each surface change registers the surface again; a result of zero or less means native
         // code declined it, and touches are then swallowed.
         generation = nativeSurfaceChanged(holder.getSurface(), width, height, request);
         if (generation > 0)
         {
            surfaceOwner = this;
            hadSurface = true;
         }
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder)
      {
         generation = 0;
         // Only the owner tears down the native surface, since a newer presentation's Screen may
         // already own it.
         if (surfaceOwner != this)
            return;
         surfaceOwner = null;
         nativeSurfaceDestroyed();
      }

      @Override
      public boolean onTouch(View view, MotionEvent event)
      {
         int action = event.getActionMasked();
         int index = event.getActionIndex();
         int count = event.getPointerCount();
         // Each touch carries the generation tied to this surface; with no claim, touches are
         // consumed but not sent.
         int claimed = generation;
         if (claimed <= 0)
            return true;
         for (int i = 0; i < count; i++)
         {
            // Every pointer is sent, with down false for all of them on UP or CANCEL and for only
            // the lifting pointer on POINTER_UP. Example: POINTER_UP at index 1 with two pointers
            // sends pointer 0 down and pointer 1 up.
            boolean down = !(action == MotionEvent.ACTION_UP
                  || action == MotionEvent.ACTION_CANCEL
                  || (action == MotionEvent.ACTION_POINTER_UP && i == index));
            nativeTouch(event.getPointerId(i), (int) event.getX(i),
                  (int) event.getY(i), down, claimed);
         }
         return true;
      }

      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom)
      {
         // Gesture exclusion exists from Android 10; it covers the whole view so edge swipes go to
         // the app instead of system gestures.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return;
         view.setSystemGestureExclusionRects(Collections.singletonList(
               new Rect(0, 0, right - left, bottom - top)));
      }
   }

   /**
    * Parallel arrays, one slot per display in getDisplays order; connections stays 0 for displays
    * without product info.
    */
   private static final class DisplayList
   {
      final int[] ids;
      final int[] connections;
      final int[] flags;
      final int[] widths;
      final int[] heights;
      final String[] names;

      DisplayList(int count)
      {
         ids = new int[count];
         connections = new int[count];
         flags = new int[count];
         widths = new int[count];
         heights = new int[count];
         names = new String[count];
      }

      /**
       * Compares element by element, so a mere reorder of the same displays still counts as a
       * change and is published.
       */
      boolean sameAs(DisplayList other)
      {
         return Arrays.equals(ids, other.ids)
               && Arrays.equals(connections, other.connections)
               && Arrays.equals(flags, other.flags)
               && Arrays.equals(widths, other.widths)
               && Arrays.equals(heights, other.heights)
               && Arrays.equals(names, other.names);
      }
   }
}
