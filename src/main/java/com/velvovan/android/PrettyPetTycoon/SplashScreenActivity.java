package com.velvovan.android.PrettyPetTycoon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.iPhoneToAndroid.NSObject;

/**
 * Shows the splash layout, then starts PrettyPetTycoonActivity and finishes itself.
 */
public class SplashScreenActivity extends Activity {

    // Set the delay time for the presentation of the splash screen
    private static final int SPLASH_DELAY = 5000; // ms
   

    // Flag to keep track of activity state for the thread.
    protected boolean isLoaded=false;
    /**
     * While isActive is false the wait loop ends, and the counter never advances.
     */
    protected volatile boolean isActive=true;
 
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
       super.onCreate(savedInstanceState);
       
       // Remove the title bar from the window.
       this.requestWindowFeature(Window.FEATURE_NO_TITLE);

       // Remove the status bar from the window.
       getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
    		   				WindowManager.LayoutParams.FLAG_FULLSCREEN);
       
       // Prevent the device from going to sleep (lock).
       getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
    		   				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       
       setContentView(R.layout.splash);
       
       // The shared context and activity are set here, before the game activity is launched.
       GameSetting.setContext(this);
       NSObject.sharedActivity = this;
   
       // Wait for the splash delay while the activity is active, then start the game
       Thread splashThread = new Thread() {
          @Override
          public void run() {
              try {
                  int waited = 0;
                  // The thread waits in 100 ms steps, up to 50 steps for the 5000 ms delay.
                  while(isActive && (waited < SPLASH_DELAY)) {
                      sleep(100);
                      if(isActive) {
                          waited += 100;
                      }
                  }
              } catch(InterruptedException e) {
                // do nothing
              } finally {
                    // This runs even after an interrupt, so the game activity is started once the
                    // wait ends, unless the splash screen was destroyed first.
                  if(isActive) {
                    finish();
                    
                    Intent i = new Intent();
                    i.setClass(getApplicationContext(), PrettyPetTycoonActivity.class);
                	startActivity(i);
                  }
              }
          }
      };
      splashThread.start();
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        super.onDestroy();
    }
}
