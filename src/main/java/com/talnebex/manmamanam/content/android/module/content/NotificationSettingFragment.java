/*
 * Loads the notification settings in the background and builds one switch row per setting, with a
 * retry panel when the load returns nothing. onCreateView wires the back and retry buttons and
 * starts LoadSettingsTask, whose result goes to showSettings. Each switch change starts an
 * UpdateSettingTask holding the setting, its switch and that switch's own listener. The
 * NotificationSetting objects are the shared state: IsEnabled holds the last value the server
 * accepted, and a refused change restores the switch from it.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.common.entity.NotificationSetting;
import com.talnebex.manmamanam.content.service.SettingsService;

import java.util.List;

/**
 * Lists the user's notification kinds with a switch each. A switch change is sent to the server at
 * once and turned back when the server does not take it.
 */
public class NotificationSettingFragment extends StandardFragment
{
    /**
     * Taken from the application context when the fragment is constructed; both tasks call it on
     * their background threads.
     */
    SettingsService settingsService = ApplicationContext.getInstance().getService(SettingsService.class);

    /**
     * Holds one switch per setting; showSettings empties and refills it.
     */
    private LinearLayout settingsContainer;
    private RotateLoading rotateLoading;
    /**
     * Retry panel, shown only after a load that returned null and hidden again as soon as a new
     * load starts.
     */
    private View emptyDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_notification_setting, container, false);
        settingsContainer = (LinearLayout) rootView.findViewById(R.id.notificationSettingsContainer);
        rotateLoading = (RotateLoading) rootView.findViewById(R.id.rotateloading);
        emptyDialog = rootView.findViewById(R.id.emptyDialog);

        rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });
        rootView.findViewById(R.id.emptyDialogBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A retry runs the same load as the first display.
                new LoadSettingsTask().execute();
            }
        });

        new LoadSettingsTask().execute();
        return rootView;
    }

    private void showSettings(List<NotificationSetting> settings)
    {
        // Cleared first so a repeated call replaces the rows rather than adding a second set after
        // the old ones.
        settingsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final NotificationSetting setting : settings)
        {
            // Inflated against the container for its layout params but not attached, since addView
            // at the end of the loop adds it.
            final SwitchCompat settingSwitch = (SwitchCompat) inflater.inflate(R.layout.notification_setting_row, settingsContainer, false);
            settingSwitch.setText(setting.Type != null ? setting.Type.Title : "");
            // The checked state is set before the listener is attached, so showing the stored
            // value does not send an update to the server.
            settingSwitch.setChecked(setting.IsEnabled);
            settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Passing this hands the task the listener itself, so a refused change can
                    // detach and reattach it around the rollback.
                    new UpdateSettingTask(setting, settingSwitch, this).execute(isChecked);
                }
            });
            settingsContainer.addView(settingSwitch);
        }
    }

    private class LoadSettingsTask extends CAsyncTask<Void, Void, List<NotificationSetting>>
    {
        @Override
        protected void onPreExecute()
        {
            emptyDialog.setVisibility(View.GONE);
            rotateLoading.setVisibility(View.VISIBLE);
            rotateLoading.start();
        }

        @Override
        protected List<NotificationSetting> doInBackground(Void... params)
        {
            return settingsService.getNotificationSettings();
        }

        @Override
        protected void onPostExecute(List<NotificationSetting> settings)
        {
            rotateLoading.stop();
            rotateLoading.setVisibility(View.GONE);
            // The spinner is stopped even when the fragment is no longer added; only the rows and
            // the retry panel need an attached fragment, since showSettings uses getActivity for
            // its inflater.
            if (!isAdded())
                return;
            // A failed load offers a retry.
            if (settings == null)
                emptyDialog.setVisibility(View.VISIBLE);
            else
                showSettings(settings);
        }
    }

    private class UpdateSettingTask extends CAsyncTask<Boolean, Void, Boolean>
    {
        private NotificationSetting setting;
        private SwitchCompat settingSwitch;
        private CompoundButton.OnCheckedChangeListener listener;
        /**
         * The requested value, taken from the execute argument in doInBackground and written to
         * the setting only when the server accepts it.
         */
        private boolean enabled;

        UpdateSettingTask(NotificationSetting setting, SwitchCompat settingSwitch, CompoundButton.OnCheckedChangeListener listener)
        {
            this.setting = setting;
            this.settingSwitch = settingSwitch;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Boolean... params)
        {
            enabled = params[0];
            return settingsService.updateNotificationSettings(setting.Type, enabled);
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            if (success)
            {
                // IsEnabled now holds the accepted value, which is what a later refused change
                // rolls back to.
                setting.IsEnabled = enabled;
                return;
            }
            // Turned back without sending the change again.
            settingSwitch.setOnCheckedChangeListener(null);
            // A refused request leaves IsEnabled untouched, so a switch turned from off to on goes
            // back to off.
            settingSwitch.setChecked(setting.IsEnabled);
            settingSwitch.setOnCheckedChangeListener(listener);
            // The toast needs the activity, so it is skipped once the fragment is detached; the
            // switch is still rolled back.
            if (isAdded())
                Toast.makeText(getActivity(), R.string.msg_update_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
