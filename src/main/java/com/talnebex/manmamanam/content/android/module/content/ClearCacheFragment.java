/*
 * Shows the size of the application's cache directory, a switch that keeps posts on the phone, and
 * a button that empties that directory and the pictures held in memory. The size is measured on
 * the main thread when the view is made and again after clearing. In ClearCacheTask, the memory
 * release runs on the main thread before the background file deletion, and the two freed amounts
 * are added together for the toast.
 */
package com.talnebex.manmamanam.content.android.module.content;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.model.UserConfig;

import java.io.File;

/**
 * Storage choices: whether loaded posts are kept on the phone (UserConfig.cacheSettings, saved as
 * "PREF_CACHE_CONTENTS"), and emptying the media cache, i.e. the cached media files
 * (MediaController.getMediaCachePath) and the pictures held in memory.
 */
public class ClearCacheFragment extends StandardFragment
{
    /**
     * Kept as a field so the task can update it after clearing.
     */
    private TextView txtCacheSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_clear_cache, container, false);
        SwitchCompat contentCacheSwitch = (SwitchCompat) rootView.findViewById(R.id.contentCacheSwitch);
        txtCacheSize = (TextView) rootView.findViewById(R.id.txtCacheSize);

        rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });

        // The state is set before the listener is attached, so opening the screen does not write
        // the preference.
        contentCacheSwitch.setChecked(UserConfig.cacheSettings.contentCacheEnabled);
        contentCacheSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                UserConfig.cacheSettings.contentCacheEnabled = isChecked;
                ApplicationContext.getInstance().saveInPreferences("PREF_CACHE_CONTENTS", String.valueOf(isChecked), false);
            }
        });

        rootView.findViewById(R.id.clearCacheBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new ClearCacheTask().execute();
            }
        });

        showCacheSize(sizeOf(ApplicationContext.getInstance().getCacheDir()));
        return rootView;
    }

    private void showCacheSize(long size)
    {
        txtCacheSize.setText(getString(R.string.lbl_cache_size, Utils.persianNumbers(Formatter.formatFileSize(getActivity(), size))));
    }

    /**
     * Sums lengths recursively: a file gives its length and a directory the sum of its children.
     * listFiles returns null for a path that is not a readable directory, which counts as 0. For
     * example, a folder holding a 1000-byte file and a subfolder with a 500-byte file gives 1500.
     */
    private static long sizeOf(File file)
    {
        if (file.isFile())
            return file.length();
        long size = 0;
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
                size += sizeOf(f);
        return size;
    }

    /**
     * Deletes what is inside dir, keeping dir itself, and returns the bytes freed.
     */
    private static long deleteContents(File dir)
    {
        long freed = 0;
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                // Children go first, so a directory is already empty when its own delete is tried;
                // a directory adds nothing for itself.
                if (f.isDirectory())
                    freed += deleteContents(f);
                // The length is read before deleting, since a deleted file reports 0; a file that
                // fails to delete adds nothing to the total.
                long length = f.isFile() ? f.length() : 0;
                if (f.delete())
                    freed += length;
            }
        }
        return freed;
    }

    private class ClearCacheTask extends CAsyncTask<Void, Void, Long>
    {
        private long releasedFromMemory;

        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs on the main thread, so the in-memory pictures are dropped there,
            // before the background work starts.
            releasedFromMemory = MediaController.getInstance().releaseAndReturn();
        }

        @Override
        protected Long doInBackground(Void... params)
        {
            return deleteContents(ApplicationContext.getInstance().getCacheDir());
        }

        @Override
        protected void onPostExecute(Long freed)
        {
            // The fragment may have been removed while the files were being deleted, and
            // getActivity and getString need it attached.
            if (!isAdded())
                return;
            // Measured afresh rather than by subtracting, so files that could not be deleted still
            // count.
            showCacheSize(sizeOf(ApplicationContext.getInstance().getCacheDir()));
            Toast.makeText(getActivity(), getString(R.string.msg_cache_cleared,
                    Utils.persianNumbers(Formatter.formatFileSize(getActivity(), freed + releasedFromMemory))), Toast.LENGTH_SHORT).show();
        }
    }
}
