/*
 * Opens the profile screen by placing one ProfileDetailsFragment as the whole content view, with
 * no layout file of its own.
 */
package com.daltezo.org.user;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Profile screen of the logged-in customer. It hosts ProfileDetailsFragment, which loads and
 * edits the data.
 */
public class ProfileActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // android.R.id.content is the activity's root content container, so the fragment fills
            // the window.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ProfileDetailsFragment())
                    .commit();
        }
    }
}
