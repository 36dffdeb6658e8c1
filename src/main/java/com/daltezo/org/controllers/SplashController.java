/*
 * Full-screen splash activity that does startup loading on a worker thread and closes itself once
 * loading ends. The worker thread checks the session, fills CategoryCache with every category from
 * ConnectionManager, then posts the integer 5 on the default EventBus. This activity is registered
 * on that bus, so onEventMainThread gets the 5 on the UI thread and finishes one second later with
 * RESULT_OK. A second thread sends a screen-view hit to the analytics tracker, separate from the
 * loading path.
 */
package com.daltezo.org.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.objects.Category;
import com.daltezo.org.product.CategoryCache;
import com.daltezo.org.utils.Constants;
import com.daltezo.org.utils.manager.ConnectionManager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

public class SplashController extends Activity implements Constants {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.splash_scr);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		// Low-profile mode dims the system bars while the splash is shown.
		linearLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		try{
			// Registration must happen before the loader thread can post 5, or the event would
			// have no subscriber and the splash would never close.
			EventBus.getDefault().register(this);
		}catch (EventBusException ex){
		}

		// Checks the session and loads the categories into the cache, then closes the splash (5).
		new Thread(new Runnable() {
			@Override
			public void run() {
				ConnectionManager.getInstance().checkSessionId();
				try {
					for (Category category : ConnectionManager.getInstance().getCategories()) {
						CategoryCache.get().put(category);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				EventBus.getDefault().post(5);
			}
		}).start();

		Thread analyticsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				PearlApplication.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Splash screen").build());
			}
		});
		analyticsThread.start();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from delivering later events to a finished activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * greenrobot EventBus calls methods with this name on the main thread, which lets the Handler
     * below bind to the UI looper.
     */
    public void onEventMainThread(Integer event) {
        switch (event) {
		case 5:
			 Handler handler = new Handler();
             handler.postDelayed(new Runnable() { 
                  public void run() { 
                	  // The result is set before finish so a caller that started this for a result
                	  // receives RESULT_OK.
                	  setResult(RESULT_OK);
             		finish();
                 } 
            }, 1000);
			break;
		}
	}
}
