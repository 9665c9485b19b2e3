package com.garletia.browser.retroactivity;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native engine, which is not part of this project: a Robolectric shadow of
 * SecondDisplayController's native methods. It keeps what each call hands it, for the start and
 * the tests to read, and prints one line a call.
 */
@Implements(SecondDisplayController.class)
public class ShadowSecondDisplayController
{
   /** The last display list, as handed over. */
   public static int[] connections;
   public static int[] flags;
   public static int[] widths;
   public static int[] heights;
   public static String[] names;
   public static int displayLists;
   /** Each surface change: width, height, request, and the generation answered. */
   public static final List<int[]> surfaces = new ArrayList<>();
   public static int surfacesDestroyed;
   public static final List<Boolean> focus = new ArrayList<>();
   /** Each key: device, source, action, key code, flags, meta state, event time. */
   public static final List<long[]> keys = new ArrayList<>();
   public static final List<float[]> motions = new ArrayList<>();
   /** Each touch: pointer, x, y, 1 when down, generation. */
   public static final List<int[]> touches = new ArrayList<>();
   private static int generation;

   @Implementation
   protected static void nativeDisplaysChanged(int[] connections, int[] flags, int[] widths,
         int[] heights, String[] names)
   {
      ShadowSecondDisplayController.connections = connections.clone();
      ShadowSecondDisplayController.flags = flags.clone();
      ShadowSecondDisplayController.widths = widths.clone();
      ShadowSecondDisplayController.heights = heights.clone();
      ShadowSecondDisplayController.names = names.clone();
      displayLists++;
      System.out.println("engine: displays flags " + Arrays.toString(flags) + " sizes "
            + Arrays.toString(widths) + "x" + Arrays.toString(heights) + " names "
            + Arrays.toString(names) + " connections " + Arrays.toString(connections));
   }

   @Implementation
   protected static int nativeSurfaceChanged(Surface surface, int width, int height, int request)
   {
      // Robolectric's surface holder has no Surface, so only the size decides.
      int answer = width > 0 && height > 0 ? ++generation : 0;
      surfaces.add(new int[] { width, height, request, answer });
      System.out.println("engine: surface " + width + "x" + height + " request " + request
            + " generation " + answer);
      return answer;
   }

   @Implementation
   protected static void nativeSurfaceDestroyed()
   {
      surfacesDestroyed++;
      System.out.println("engine: surface destroyed");
   }

   @Implementation
   protected static void nativeFocusChanged(boolean focused)
   {
      focus.add(focused);
      System.out.println("engine: focus " + focused);
   }

   @Implementation
   protected static void nativeKey(int deviceId, int source, int action, int keyCode, int flags,
         int metaState, long eventTime)
   {
      keys.add(new long[] { deviceId, source, action, keyCode, flags, metaState, eventTime });
      System.out.println("engine: key " + keyCode + " action " + action + " device " + deviceId);
   }

   @Implementation
   protected static void nativeMotion(int deviceId, int source, float[] axisValues)
   {
      motions.add(axisValues.clone());
      System.out.println("engine: motion " + Arrays.toString(axisValues) + " device " + deviceId);
   }

   @Implementation
   protected static void nativeTouch(int pointerId, int x, int y, boolean down, int generation)
   {
      touches.add(new int[] { pointerId, x, y, down ? 1 : 0, generation });
      System.out.println("engine: touch " + pointerId + " at " + x + "," + y
            + (down ? " down" : " up") + " generation " + generation);
   }

   /** Robolectric keeps statics between tests, so each test starts with this. */
   public static void reset()
   {
      connections = flags = widths = heights = null;
      names = null;
      displayLists = 0;
      surfaces.clear();
      surfacesDestroyed = 0;
      focus.clear();
      keys.clear();
      motions.clear();
      touches.clear();
      generation = 0;
   }
}
