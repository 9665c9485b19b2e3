package com.garletia.browser.retroactivity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The app's activity: loads the native engine and hands the second display controller its
 * lifecycle. The engine calls the public methods from its own thread.
 */
public class RetroActivityCommon extends Activity
{
   static
   {
      System.loadLibrary("garletia");
   }

   private SecondDisplayController secondDisplay;
   private boolean keyboardActive;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      secondDisplay = new SecondDisplayController(this);
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      secondDisplay.onStart();
   }

   @Override
   protected void onStop()
   {
      secondDisplay.onStop();
      super.onStop();
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      secondDisplay.onConfigurationChanged();
   }

   /**
    * id is 1-based into the display list last given to the engine, 0 or less hides; the
    * controller only runs on the main thread.
    */
   public void showOnSecondDisplay(final int id, final int request)
   {
      runOnUiThread(new Runnable() {
         @Override
         public void run()
         {
            secondDisplay.show(id, request);
         }
      });
   }

   /**
    * Shows or hides the soft keyboard; while it is up, the second display passes its keys on.
    */
   public void setKeyboardActive(final boolean active)
   {
      runOnUiThread(new Runnable() {
         @Override
         public void run()
         {
            InputMethodManager manager =
                  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getWindow().getDecorView();
            if (active)
               manager.showSoftInput(view, 0);
            else
               manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            keyboardActive = active;
         }
      });
   }

   boolean isKeyboardActive()
   {
      return keyboardActive;
   }
}
