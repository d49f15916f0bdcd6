/*
 * Shows two switches bound to UserConfig.chatSettings and writes every flip straight into that
 * shared object and into preferences, with no save button or undo. The switches are first set from
 * the current values and only then wired to their listeners, and the back button hands control to
 * the activity's own back handling.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.model.UserConfig;

/**
 * The chat choices: scrolling to new messages and downloading images by themselves. Each change
 * takes effect at once (UserConfig.chatSettings) and is saved under the preference that the start
 * reads back ("PREF_CHAT_AUTO_SCROLL", "PREF_CHAT_AUTO_DOWNLOAD_MEDIA").
 */
public class ChatSettingsFragment extends StandardFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_chat_settings, container, false);
        SwitchCompat autoScrollSwitch = (SwitchCompat) rootView.findViewById(R.id.autoScrollSwitch);
        SwitchCompat autoDownloadSwitch = (SwitchCompat) rootView.findViewById(R.id.autoDownloadSwitch);

        rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Delegates to the activity, so leaving this screen behaves the same as pressing
                // the system Back key.
                getActivity().onBackPressed();
            }
        });

        // The initial values are set before the listeners are attached; in the other order
        // setChecked would fire onCheckedChanged and rewrite both preferences every time the
        // screen opens.
        autoScrollSwitch.setChecked(UserConfig.chatSettings.isAutoScrollEnable);
        autoDownloadSwitch.setChecked(UserConfig.chatSettings.isAutoDownloadEnabled);
        autoScrollSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                UserConfig.chatSettings.isAutoScrollEnable = isChecked;
                // The value is stored as the text "true" or "false", which is what String.valueOf
                // gives for a boolean.
                ApplicationContext.getInstance().saveInPreferences("PREF_CHAT_AUTO_SCROLL", String.valueOf(isChecked), false);
            }
        });
        autoDownloadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                UserConfig.chatSettings.isAutoDownloadEnabled = isChecked;
                ApplicationContext.getInstance().saveInPreferences("PREF_CHAT_AUTO_DOWNLOAD_MEDIA", String.valueOf(isChecked), false);
            }
        });
        return rootView;
    }
}
