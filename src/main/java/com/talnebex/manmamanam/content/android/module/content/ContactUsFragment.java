/*
 * Builds the contact screen from fragment_contact_us and wires three taps. Back hands off to the
 * activity's own back handling. The email and site texts each build an Intent that goes through
 * open, which starts it or logs a warning when no installed app accepts it.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.common.logger.Log;

/**
 * How to reach the app's team: a tap on the email address opens a mail app, a tap on the site
 * opens the browser.
 */
public class ContactUsFragment extends StandardFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);
        rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });
        rootView.findViewById(R.id.txtEmail).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Prefixing the address from resources with mailto: gives a URI that ACTION_SENDTO
                // offers to mail apps, not to any sharing target.
                open(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.contact_email))));
            }
        });
        rootView.findViewById(R.id.txtWebsite).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The site string is parsed as the whole URI, so it has to include its scheme for
                // ACTION_VIEW to resolve to a browser.
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.contact_site))));
            }
        });
        return rootView;
    }

    /**
     * startActivity throws ActivityNotFoundException when no activity handles the intent. Catching
     * it turns the tap into a logged no-op instead of a crash.
     */
    private void open(Intent intent)
    {
        try
        {
            startActivity(intent);
        } catch (ActivityNotFoundException e)
        {
            Log.w("ContactUsFragment", "No app for " + intent.getData());
        }
    }
}
