/*
 * Shows the order result as a full-screen, untitled window with a transparent background, holding
 * a CartOrderFragment declared in the layout. On creation it marks the order status in preferences
 * and reports a named screen view to Google Analytics on a background thread. Off the main thread,
 * it also calls getSessionId and then updates the last access time. onStart sends another, unnamed
 * app view each time the activity starts.
 */
package com.daltezo.org.cart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.daltezo.org.PearlApplication;
import com.daltezo.org.R;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.manager.ConnectionManager;

public class CartOrderActivity extends FragmentActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.cart_oder_activity);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		// Low-profile mode dims the system bars while this screen is shown.
		linearLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		
		// The tracker call runs on its own thread so sending does not hold up onCreate; &cd sets
		// the screen name of the view.
		new Thread(new Runnable(){
            public void run(){
                // Get the shared instance of the Google Analytics tracker singleton.
                Tracker tracker = PearlApplication.getGaTracker();

                // Track the order result screen view.
                tracker.send(MapBuilder
                        .createAppView()
                        .set("&cd", "Order create result view step")
                        .build()
                );
            }
        }).start();
		
		PreferenceUtils.setOrderStatus(true);
		
		new AsyncTask() { 
		      @Override 
		      protected Object doInBackground(Object... arg0) {
		    	  
		    	  ConnectionManager.getInstance().getSessionId();
		    	
		    	  // The access time is written only after getSessionId has returned.
		    	  PreferenceUtils.updateLastAccessTime();
		    	  
		    	  return null; 
		      } 
		    }.execute();
		
		CartOrderFragment cartOrderFragment = (CartOrderFragment) getSupportFragmentManager()
				.findFragmentById(R.id.cartOrderFragment);
}
	
	/**
	 * The layout's fragment is a support fragment, so FragmentActivity builds it; the platform's
	 * own handling of the tag only knows platform fragments.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if ("fragment".equals(name)) {
			return onCreateView(name, context, attrs);
		}
		return super.onCreateView(parent, name, context, attrs);
	}

	 @Override
	 public void onStart() {
	     super.onStart();
	     PearlApplication.getGaTracker().send(MapBuilder.createAppView().build());
	 }
	
}
