/*
 * Each call to from counts one launch in private preferences and may show the dialog, and the
 * dialog's three buttons write back to the same preferences, which the next call reads. So from
 * must run once per launch of the main screen, and a dismissal without any button, such as Back,
 * changes nothing, so the next launch asks again.
 */
package com.talnebex.manmamanam.content.android.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Counts the launches of the main screen and, once the app has been in use for a few days and
 * launches, asks the user to rate it in the store. "Later" asks again after as many launches
 * again; rating or "never" ends the questions.
 */
public class AppRater
{
    /**
     * Preference file holding the keys dont_show_again, launch_count and date_first_launch.
     */
    private static final String PREFERENCES_NAME = "AppRater";
    /**
     * Both thresholds must be met, and the days are counted from the first recorded launch.
     */
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void from(final Activity activity, final String packageName)
    {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Once the flag is set, the method returns before counting, so the launch count stops
        // growing.
        if (prefs.getBoolean("dont_show_again", false))
            return;

        SharedPreferences.Editor editor = prefs.edit();
        // The count includes this launch: a missing key reads as 0, so the first call stores 1.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        long firstLaunch = prefs.getLong("date_first_launch", 0);
        // A value of 0 means no launch was recorded yet, so the first call stores the current time
        // as the start of the waiting period.
        if (firstLaunch == 0)
        {
            firstLaunch = System.currentTimeMillis();
            editor.putLong("date_first_launch", firstLaunch);
        }
        // apply writes in the background; the checks below use the local values, not a fresh read.
        editor.apply();

        // 24L makes the product a long: 3 days is 259,200,000 ms. With a first launch at time T,
        // the seventh launch prompts only at or after T + 259,200,000, and each later launch
        // prompts again until a button is pressed.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000
                && !activity.isFinishing())
            showRateDialog(activity, packageName, prefs);
    }

    private static void showRateDialog(final Activity activity, final String packageName, final SharedPreferences prefs)
    {
        new AlertDialog.Builder(activity)
                .setTitle("امتیاز به برنامه")
                .setMessage("اگر از برنامه راضی هستید، لطفا با امتیاز دادن در فروشگاه از ما حمایت کنید.")
                .setPositiveButton("امتیاز می دهم", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The flag is saved before the store is opened, so the question is not
                        // asked again whether or not the store opens.
                        prefs.edit().putBoolean("dont_show_again", true).apply();
                        try
                        {
                            // The market scheme opens the store app; if no activity handles it,
                            // the store's web page is opened instead.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e)
                        {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                })
                .setNeutralButton("بعدا", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the count is reset and the first-launch time is kept, so the day
                        // condition stays met and the dialog returns after seven more launches.
                        prefs.edit().putLong("launch_count", 0).apply();
                    }
                })
                .setNegativeButton("هرگز", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        prefs.edit().putBoolean("dont_show_again", true).apply();
                    }
                })
                .show();
    }
}
