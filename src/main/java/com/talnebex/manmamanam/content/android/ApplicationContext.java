/*
 * Process-wide application object that the rest of the app reaches through static access once
 * onCreate has stored the instance. getInstance and the static permission and network helpers all
 * read the instance field, so they must not run before onCreate. Preference values are stored
 * either plainly or AES-encrypted under a key generated on first use. The clock offset from the
 * time server is kept in memory and copied into the preferences. The class also builds the media
 * folder paths on external storage and creates services lazily, one per class. A lazily built
 * daemon thread pool runs background work such as CAsyncTask jobs and push unregistration.
 */
package com.talnebex.manmamanam.content.android;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import com.google.firebase.iid.FirebaseInstanceId;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.IntroData;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.DaoManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The application object: one instance per process, reachable through getInstance once onCreate
 * has run. It holds the services (one instance each), the preferences, the clock correction from
 * the time server, the media folders, the fonts and a thread pool for background commands.
 */
public class ApplicationContext extends Application {
    private static final String TAG = "ApplicationContext";
    private static final String PREFERENCES_NAME = "ApplicationPreferences";
    /**
     * The AES key of encrypted preference values lives in its own file, so clearing the
     * preferences keeps it.
     */
    private static final String KEY_PREFERENCES_NAME = "ApplicationKeys";
    /**
     * Preference key under which setNTPTime saves the offset as a decimal string and
     * loadNTPTimeFromSharedPreferences reads it back.
     */
    private static final String PREF_NTP_OFFSET = "PREF_NTP_OFFSET";
    /**
     * Folder under the external storage root that holds the Media, Images and .temp folders built
     * by the path getters.
     */
    private static final String MEDIA_ROOT_FOLDER = "ManMaManam";

    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] SMS_PERMISSIONS = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};
    public static final String[] AUDIO_RECORD_PERMISSION = {Manifest.permission.RECORD_AUDIO};
    /**
     * Holds only the storage and SMS groups; RECORD_AUDIO is not in it, so checking this array
     * does not cover voice recording.
     */
    public static final String[] ALL_NEEDED_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};

    /**
     * Set in onCreate and never cleared; static helpers such as checkGroupPermissions and
     * getNetworkInfo dereference it and throw NullPointerException if called earlier.
     */
    private static ApplicationContext instance;
    /**
     * Bound to the main looper; CAsyncTask posts onProgressUpdate, onPostExecute and onCancelled
     * through it. It is volatile so worker threads see the value written in onCreate.
     */
    public static volatile Handler applicationHandler;

    public Typeface iransansNormalTypeFace;
    public Typeface iransansBoldTypeFace;
    public final Random random = new Random();

    /**
     * Keyed by the requested class; reads and writes happen only inside the synchronized
     * getService.
     */
    private final Map<Class<?>, Object> services = new HashMap<>();
    /**
     * Null until the first call to getApplicationCommandThreadPool.
     */
    private ExecutorService commandThreadPool;
    private final Locale locale = new Locale("fa", "IR");
    /**
     * Time server minus device clock, in milliseconds.
     */
    private volatile long ntpOffset = 0;
    /**
     * Held only in memory, so it is null again after the process restarts.
     */
    private IntroData cachedIntroData;
    /**
     * Weak, so an activity left here can still be garbage collected, and getCurrentActivity then
     * returns null.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public static ApplicationContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance already works for any code run by the steps below.
        instance = this;
        applicationHandler = new Handler(getMainLooper());
        AndroidUtilities.checkDisplaySize(this);
        // A missing or unreadable font asset falls back to the system typeface instead of failing
        // application startup.
        iransansNormalTypeFace = loadTypeface("fonts/iransans_normal.ttf", Typeface.DEFAULT);
        iransansBoldTypeFace = loadTypeface("fonts/iransans_bold.ttf", Typeface.DEFAULT_BOLD);
        DaoManager.getInstance().init();
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeated here so display values follow rotations and other configuration changes, not
        // just the state at startup.
        AndroidUtilities.checkDisplaySize(this);
    }

    private Typeface loadTypeface(String assetPath, Typeface fallback) {
        try {
            return Typeface.createFromAsset(getAssets(), assetPath);
        } catch (RuntimeException e) {
            Log.w(TAG, "Font " + assetPath + " is missing: " + e);
            return fallback;
        }
    }

    /**
     * Services are created once, through their no-argument constructor, and shared.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        if (service == null) {
            try {
                // Class.newInstance needs an accessible no-argument constructor. An exception
                // thrown inside the constructor itself is not wrapped here and reaches the caller.
                service = serviceClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("Unable to create service " + serviceClass.getName(), e);
            }
            // Cached only after successful construction, so a failed class is tried again on the
            // next call.
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    //region Preferences
    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getFromPreferences(String key, String defaultValue, boolean encrypted) {
        // A missing key returns defaultValue without touching the cipher, so reading an unset
        // encrypted key never creates the AES key.
        String value = getPreferences().getString(key, null);
        if (value == null)
            return defaultValue;
        if (!encrypted)
            return value;
        String decrypted = decrypt(value);
        // A value that cannot be decrypted, such as one saved unencrypted or under another key,
        // also yields defaultValue.
        return decrypted != null ? decrypted : defaultValue;
    }

    public void saveInPreferences(String key, String value, boolean encrypted) {
        // A null value is passed through, and putString with null removes the key.
        String stored = encrypted && value != null ? encrypt(value) : value;
        // commit writes synchronously, so the value is on disk when this returns, at the cost of
        // blocking the calling thread.
        getPreferences().edit().putString(key, stored).commit();
    }

    public void removeFromPreferences(String key) {
        getPreferences().edit().remove(key).commit();
    }

    public void clearSharedPreferences() {
        // This also drops the saved time offset, but ntpOffset in memory stays until setNTPTime
        // runs or the process restarts.
        getPreferences().edit().clear().commit();
    }

    /**
     * Synchronized so that concurrent first calls create and save a single key. Otherwise two
     * threads could each generate one, and values encrypted under the overwritten key would no
     * longer decrypt.
     */
    private synchronized SecretKey getPreferencesKey() throws GeneralSecurityException {
        SharedPreferences keys = getSharedPreferences(KEY_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String encoded = keys.getString("PREF_KEY", null);
        if (encoded == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // A 128-bit key, so the saved Base64 text decodes back to 16 bytes.
            generator.init(128);
            SecretKey key = generator.generateKey();
            keys.edit().putString("PREF_KEY", Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
            return key;
        }
        return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), "AES");
    }

    /**
     * AES-CBC with a random IV; the stored text is Base64 of IV followed by the cipher text.
     */
    private String encrypt(String value) {
        try {
            // Sixteen bytes is the AES block size, which CBC requires for the IV.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getPreferencesKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Example: a 5-byte value pads to one 16-byte block, so the stored array is 16 IV
            // bytes plus 16 cipher bytes, 32 bytes in all.
            byte[] stored = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt a preference", e);
        }
    }

    /**
     * Null when the stored text is not a value written by encrypt with the current key.
     */
    private String decrypt(String stored) {
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            // Sixteen bytes or fewer can hold at most an IV with no cipher text, so such input
            // cannot have come from encrypt.
            if (bytes.length <= 16)
                return null;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, getPreferencesKey(), new IvParameterSpec(bytes, 0, 16));
            return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Unable to decrypt a preference: " + e);
            return null;
        }
    }
    //endregion

    //region Permissions
    public static boolean checkGroupPermissions(String[] permissions) {
        // Stops at the first permission not granted; an empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(instance, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static boolean shouldShowRequestPermissionGroup(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            // True as soon as any one permission in the group calls for a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                return true;
        }
        return false;
    }

    /**
     * Explains a missing permission and offers the app's system settings page, where it can be
     * granted.
     */
    public static void createPermissionDialog(final Activity activity, String title, String message) {
        // A null or finishing activity gets no dialog, since its window may already be going away.
        if (activity == null || activity.isFinishing())
            return;
        showSettingsDialog(activity, title, message, "تنظیمات", new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    /**
     * Asks the user to correct the device's date and time, and offers the system date settings.
     */
    public static void createSetTimeDialog(final Activity activity, String title) {
        if (activity == null || activity.isFinishing())
            return;
        showSettingsDialog(activity, title, "تاریخ و ساعت دستگاه شما درست نیست. لطفا آن را تنظیم نمائید.", "تنظیم زمان",
                new Intent(Settings.ACTION_DATE_SETTINGS));
    }

    /**
     * A dialog whose positive button opens the settings screen of intent, when the device has one.
     */
    private static void showSettingsDialog(final Activity activity, String title, String message, String button, final Intent intent) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When no screen can handle the intent, the button only closes the dialog
                        // instead of throwing ActivityNotFoundException.
                        if (intent.resolveActivity(activity.getPackageManager()) != null)
                            activity.startActivity(intent);
                    }
                })
                .setNegativeButton("بیخیال", null)
                .show();
    }
    //endregion

    //region Time
    /**
     * The device clock corrected by the last time-server reading.
     */
    public long getNTPTime() {
        // The offset is fixed between readings, so if the user changes the device clock
        // afterwards, the result shifts by the same amount.
        return System.currentTimeMillis() + ntpOffset;
    }

    /**
     * Keeps the difference between the given server time and the device clock, also in the
     * preferences for the next start.
     */
    public void setNTPTime(long ntpTime) {
        // Example: a server time of 1,000,000 read while the device clock shows 999,400 gives an
        // offset of 600, so every later getNTPTime is 600 ms ahead of the device clock.
        ntpOffset = ntpTime - System.currentTimeMillis();
        // Stored unencrypted as a decimal string; through commit, this write blocks the caller.
        saveInPreferences(PREF_NTP_OFFSET, String.valueOf(ntpOffset), false);
    }

    public void loadNTPTimeFromSharedPreferences() {
        // A missing value leaves ntpOffset as it is, while a value that is not a number resets it
        // to zero.
        String offset = getFromPreferences(PREF_NTP_OFFSET, null, false);
        if (offset != null) {
            try {
                ntpOffset = Long.parseLong(offset);
            } catch (NumberFormatException e) {
                ntpOffset = 0;
            }
        }
    }
    //endregion

    //region Paths
    private File getMediaRoot() {
        return new File(Environment.getExternalStorageDirectory(), MEDIA_ROOT_FOLDER);
    }

    /**
     * Creates the media, image and temp folders on external storage; needs the storage permission
     * from API 23.
     */
    public void prepareDirectories() {
        // Each folder is created separately, so one failure is only logged and the remaining
        // folders are still tried.
        for (String path : new String[]{getMediaPath(), getImagesPath(), getTempPath()}) {
            File dir = new File(path);
            // exists is checked first because mkdirs returns false for a folder that is already
            // there.
            if (!dir.exists() && !dir.mkdirs())
                Log.w(TAG, "Unable to create " + path);
        }
    }

    private String getMediaPath() {
        return new File(getMediaRoot(), "Media").getAbsolutePath();
    }

    public String getImagesPath() {
        return new File(getMediaRoot(), "Images").getAbsolutePath();
    }

    /**
     * On the same storage as the media folder, so a finished temp file can be renamed into it.
     */
    public String getTempPath() {
        return new File(getMediaRoot(), ".temp").getAbsolutePath();
    }

    /**
     * Where a downloaded media file is kept, visible to gallery apps.
     */
    public String getLocalPath(Media media) {
        return getMediaPath() + "/" + getMediaFileName(media);
    }

    /**
     * "MED_" and the media id, with the extension of the URL's file name, or one that fits the
     * media type when the URL has none.
     */
    public String getMediaFileName(Media media) {
        String extension = null;
        if (media.mediaUrl != null) {
            String path = Uri.parse(media.mediaUrl).getLastPathSegment();
            // The extension counts only if its dot is not the first character and it has at most
            // five characters including the dot. For example, clip.MP4 gives .mp4, while .hidden
            // and file.backup give none.
            if (path != null && path.lastIndexOf('.') > 0 && path.length() - path.lastIndexOf('.') <= 5)
                extension = path.substring(path.lastIndexOf('.')).toLowerCase(Locale.US);
        }
        if (extension == null) {
            // Chosen by media type when the URL gives no extension; an unknown type yields a name
            // with no extension.
            switch (media.Type) {
                case Media.TYPE_IMAGE:
                    extension = ".jpg";
                    break;
                case Media.TYPE_VIDEO:
                    extension = ".mp4";
                    break;
                case Media.TYPE_AUDIO:
                    extension = ".mp3";
                    break;
                case Media.TYPE_VOICE:
                    extension = ".m4a";
                    break;
                default:
                    extension = "";
            }
        }
        // Example: MediaId 42 with a URL ending in photo.PNG gives MED_42.png.
        return "MED_" + media.MediaId + extension;
    }
    //endregion

    //region Memory
    /**
     * An eighth of the memory class, in bytes, for the bitmap cache.
     */
    public int calculateMemoryCacheSize() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Without the activity service, the cache is sized from 16 MB.
        int memoryClass = activityManager != null ? activityManager.getMemoryClass() : 16;
        // Example: a 64 MB memory class gives 64 * 1024 * 1024 / 8 = 8,388,608 bytes. The int
        // arithmetic stays in range for memory classes up to 2047.
        return memoryClass * 1024 * 1024 / 8;
    }

    public static long getFreeMemorySize() {
        Runtime runtime = Runtime.getRuntime();
        // The heap the VM can still grow into: the maximum, minus the allocated heap less its free
        // part.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }
    //endregion

    //region Network
    public static NetworkInfo getNetworkInfo() {
        // Reads instance, so this needs onCreate to have run first.
        ConnectivityManager connectivityManager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkOnline() {
        NetworkInfo networkInfo = getNetworkInfo();
        // No active network counts as offline, and so does a network that exists but is not yet
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Tells the observers (the connection banner, the chat screens) when the device's network
     * comes or goes.
     */
    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rechecks the active network on each broadcast instead of reading the intent extras,
            // so observers always hear the current state.
            CallbackCenter.getInstance().notifyObservers(isNetworkOnline() ? CallbackCenter.networkConnected : CallbackCenter.networkDisconnected);
        }
    };
    //endregion

    //region Push registration
    /**
     * The push token, or null while the registration has not finished.
     */
    public String getRegistrationID() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Drops the push registration in the background, so this device stops getting the old user's
     * messages.
     */
    public void unregisterFCM() {
        // deleteInstanceId does blocking network work, so it runs on the command pool rather than
        // on the caller's thread.
        getApplicationCommandThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    Log.w(TAG, "Unable to unregister push token: " + e);
                }
            }
        });
    }
    //endregion

    public synchronized ExecutorService getApplicationCommandThreadPool() {
        // Created on first use; the method is synchronized so that concurrent first callers share
        // one pool.
        if (commandThreadPool == null) {
            final AtomicInteger count = new AtomicInteger(1);
            // A cached pool adds threads without limit and reuses idle ones, so each command
            // starts at once instead of queuing behind a blocked task.
            commandThreadPool = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    // The counter is shared by all threads of this pool, giving names Command #1,
                    // Command #2 and so on.
                    Thread thread = new Thread(r, "Command #" + count.getAndIncrement());
                    // Daemon threads do not keep the process's JVM from exiting.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return commandThreadPool;
    }

    public int getVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public String getVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public Locale getLocale() {
        return locale;
    }

    public IntroData getCachedIntroData() {
        return cachedIntroData;
    }

    public void setCachedIntroData(IntroData introData) {
        cachedIntroData = introData;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        // A new reference replaces the old one; passing null clears it.
        currentActivity = new WeakReference<>(activity);
    }
}
