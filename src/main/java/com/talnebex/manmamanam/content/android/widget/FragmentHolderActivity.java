package com.talnebex.manmamanam.content.android.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talnebex.manmamanam.content.android.StandardActivity;

/**
 * Shows one fragment on its own screen: the extra "FragmentName" is the fragment's class name and
 * "FragmentBundle" its arguments. After a recreation the fragment manager restores it.
 */
public class FragmentHolderActivity extends StandardActivity
{
    private static final String FRAGMENT_NAME = "FragmentName";
    private static final String FRAGMENT_BUNDLE = "FragmentBundle";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
        {
            String fragmentName = getIntent().getStringExtra(FRAGMENT_NAME);
            Bundle arguments = getIntent().getBundleExtra(FRAGMENT_BUNDLE);
            Fragment fragment = Fragment.instantiate(this, fragmentName, arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, fragment.getClass().getName())
                    .commit();
        }
    }
}
