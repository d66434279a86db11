/*
 * Copies the cookie, user and permissions strings from the launching intent into fragment argument
 * keys and hosts a MessagesFragment with them in the content view.
 */
package com.garmeria.esupcommon.activities;

import android.os.Bundle;

import com.garmeria.esupcommon.fragments.MessagesFragment;

public class MessagesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An absent extra yields null from getStringExtra, and that null is stored under its key.
        Bundle args = new Bundle();
        args.putString("arg.cookie", getIntent().getStringExtra("com.garmeria.esup.EXTRA_COOKIE"));
        args.putString("arg.user", getIntent().getStringExtra("com.garmeria.esup.EXTRA_USER"));
        args.putString("arg.permissions", getIntent().getStringExtra("com.garmeria.esup.EXTRA_PERMISSIONS"));

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            MessagesFragment messagesFragment = new MessagesFragment();
            messagesFragment.setArguments(args);
            // The fragment is added, not replaced, and no back-stack entry is made, so Back leaves
            // the activity.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, messagesFragment)
                    .commit();
        }
    }
}
