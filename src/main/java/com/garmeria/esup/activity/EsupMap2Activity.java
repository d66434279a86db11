/*
 * Shows a single EsupMapFragment filling the content view and passes it the cookie, user,
 * permissions and EXTRA_NOSAZI_CODE extras from the launching intent as string arguments.
 */
package com.garmeria.esup.activity;

import android.os.Bundle;

import com.garmeria.esup.fragments.EsupMapFragment;
import com.garmeria.esupcommon.activities.BaseActivity;

public class EsupMap2Activity extends BaseActivity {
    /**
     * Intent extra key; its value is passed to the fragment under a different argument key.
     */
    public final static String EXTRA_NOSAZI_CODE = "com.garmeria.esup.map.EXTRA_NOSAZI_CODE";

    protected EsupMapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a recreate, such as a rotation, the fragment manager has put the map back already.
        mapFragment = (EsupMapFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (mapFragment != null) return;

        // A missing extra becomes a null string argument.
        Bundle args = new Bundle();
        args.putString("arg.cookie", getIntent().getStringExtra("com.garmeria.esup.EXTRA_COOKIE"));
        args.putString("arg.user", getIntent().getStringExtra("com.garmeria.esup.EXTRA_USER"));
        args.putString("arg.permissions", getIntent().getStringExtra("com.garmeria.esup.EXTRA_PERMISSIONS"));
        args.putString("com.garmeria.esup.map.ARGS_NOSAZI_CODE", getIntent().getStringExtra(EXTRA_NOSAZI_CODE));

        mapFragment = new EsupMapFragment();
        mapFragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, mapFragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Back pops fragment entries first and finishes the activity only when the stack is empty.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
            super.onBackPressed();
    }
}
