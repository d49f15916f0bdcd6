/*
 * Base activity that inflates the shared module layout, which holds a toolbar search button and a
 * connection-failure banner, tracks whether the server is reachable, and checks the app version
 * against server metadata. Network state arrives two ways. callback maps CallbackCenter events
 * either to setNetworkState or to a new HostAvailabilityTask, and that task broadcasts its own
 * result back through CallbackCenter. onResume registers four events and starts a check, and
 * onPause drops every registration, so events reach the activity only between resume and pause.
 * checkAppVersion fetches metadata off the main thread, caches the version fields, and falls back
 * to that cache when the fetch returns nothing; processServerMetaData then shows a forced-update
 * dialog, an optional-update dialog, or nothing.
 */
package com.talnebex.manmamanam.content.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.talnebex.manmamanam.content.android.module.content.SearchActivity;
import com.talnebex.manmamanam.content.common.ServerMetaData;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.service.LoginService;

public abstract class ModuleActivity extends StandardActivity implements CallbackObserver {
    protected ApplicationContext app;
    protected ImageView search;
    protected View toolbar;
    protected View rootView;
    protected View mainContent;

    private View networkStateLayout;

    /**
     * Starts as CONNECTED, so a first setNetworkState(CONNECTED) is ignored and the banner keeps
     * its layout-defined visibility until a different state arrives.
     */
    private NetworkStateType networkState = NetworkStateType.CONNECTED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object must be an ApplicationContext, or this cast throws
        // ClassCastException.
        app = (ApplicationContext) getApplicationContext();

        // The layout is inflated without a parent, and rootView and mainContent then refer to the
        // same view, so every findViewById below searches that one tree.
        rootView = getLayoutInflater().inflate(R.layout.activity_module, null);

        mainContent = rootView;

        networkStateLayout = mainContent.findViewById(R.id.unableToConnectLayout);
        toolbar = mainContent.findViewById(R.id.toolbar);

        search = (ImageView) toolbar.findViewById(R.id.searchActionBtn);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(ModuleActivity.this, SearchActivity.class);
                ModuleActivity.this.startActivity(myIntent);
            }
        });

        mainContent.findViewById(R.id.unableToConnectBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On retry the banner switches to the progress animation at once, and the
                // reachability check starts 1500 ms later, so the spinner stays up at least that
                // long before the task reports CONNECTED or DISCONNECTED.
                setNetworkState(NetworkStateType.CONNECTING);
                mainContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateNetworkState();
                    }
                }, 1500);
            }
        });
    }

    protected void checkAppVersion() {
        // doInBackground makes the blocking server call off the main thread, onPostExecute handles
        // the result on the main thread, and execute() starts the task.
        new CAsyncTask<Void, Void, ServerMetaData>() {
            @Override
            protected ServerMetaData doInBackground(Void... params) {
                LoginService loginService = ApplicationContext.getInstance().getService(LoginService.class);
                return loginService.getServerMetaData();
            }

            @Override
            protected void onPostExecute(ServerMetaData serverMetaData) {
                try {
                    // A result with VersionControl counts as a successful fetch, and its three
                    // values are saved as strings before being acted on, so a later start without
                    // a connection can rebuild them in the else branch.
                    if (serverMetaData != null && serverMetaData.VersionControl != null) {
                        ApplicationContext.getInstance().saveInPreferences("PREF_VERSION_LAST_UPDATE_REQUESTED", String.valueOf(serverMetaData.VersionControl.CurrentAndroidVersion), false);
                        ApplicationContext.getInstance().saveInPreferences("PREF_VERSION_LEAST_SUPPORTED", String.valueOf(serverMetaData.VersionControl.LeastSupportedAndroidVersion), false);
                        ApplicationContext.getInstance().saveInPreferences("PREF_VERSION_UPDATE_URL", String.valueOf(serverMetaData.VersionControl.Update.Android), false);
                        processServerMetaData(serverMetaData);
                    }
                    //use local value if connection is failed
                    else {
                        String curVersionStr = ApplicationContext.getInstance().getFromPreferences("PREF_VERSION_LAST_UPDATE_REQUESTED", null, false);
                        String leastVersionStr = ApplicationContext.getInstance().getFromPreferences("PREF_VERSION_LEAST_SUPPORTED", null, false);
                        String updateUrl = ApplicationContext.getInstance().getFromPreferences("PREF_VERSION_UPDATE_URL", null, false);
                        // The cached path runs only when an earlier successful fetch stored all
                        // three values, so on a first start without a connection nothing happens.
                        // A non-numeric cached version makes Long.valueOf throw, and the catch
                        // below prints that and otherwise ignores it.
                        if (curVersionStr != null && leastVersionStr != null && updateUrl != null) {

                            long curVer = Long.valueOf(curVersionStr);
                            long leastVer = Long.valueOf(leastVersionStr);
                            ServerMetaData local = new ServerMetaData();
                            local.VersionControl = new ServerMetaData.VersionControl();
                            local.VersionControl.CurrentAndroidVersion = curVer;
                            local.VersionControl.LeastSupportedAndroidVersion = leastVer;

                            local.VersionControl.Update = new ServerMetaData.Update();
                            local.VersionControl.Update.Android = updateUrl;
                            processServerMetaData(local);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * The forced check runs first. With installed version 40, least supported 42 and current 45,
     * the blocking dialog appears; with least supported 38, control falls to the optional check,
     * which offers 45.
     */
    private void processServerMetaData(final ServerMetaData serverMetaData) {
        //must update
        if (serverMetaData.VersionControl.LeastSupportedAndroidVersion > ApplicationContext.getInstance().getVersionCode()) {
            // The dialog cannot be cancelled, so the user can only leave through the two buttons,
            // and both of them end the app's activities.
            new AlertDialog.Builder(this)
                    .setTitle("نیاز به بروز رسانی")
                    .setCancelable(false)
                    .setMessage("نسخه برنامه شما قدیمی است و دیگر پشتیبانی نمی گردد. لطفا نسخه جدید را نصب نمائید.")
                    .setPositiveButton("بروز رسانی", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(serverMetaData.VersionControl.Update.Android));
                            // resolveActivity returns null when no installed app can open the
                            // update URL. The fallback download page gets the same check, and if
                            // that fails too, nothing opens but the activities are still finished.
                            if (browserIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(browserIntent);
                            } else {
                                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.download-site.example/#download"));
                                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(browserIntent);
                                }
                            }
                            ActivityCompat.finishAffinity(ModuleActivity.this);
                        }
                    })
                    .setNegativeButton("خروج از برنامه", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // finishAffinity exists from API 16 (JELLY_BEAN); older devices finish
                            // this activity and then end the process.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                finishAffinity();
                            } else {
                                finish();
                                System.exit(0);
                            }
                        }
                    })
                    .setIcon(R.drawable.ic_danger_sign_48dp)
                    .show();
        }
        //may update
        else if (serverMetaData.VersionControl.CurrentAndroidVersion > ApplicationContext.getInstance().getVersionCode()) {
            // PREF_VERSION_CURRENT_IGNORE holds the newest version the user has already been asked
            // about. With it stored as 45, a server current version of 45 shows nothing, while 46
            // shows the dialog again.
            String ignoreVerStr = ApplicationContext.getInstance().getFromPreferences("PREF_VERSION_CURRENT_IGNORE", null, false);
            //ignore current update version
            if (ignoreVerStr != null) {
                long ignoreVer = Long.valueOf(ignoreVerStr);
                if (serverMetaData.VersionControl.CurrentAndroidVersion <= ignoreVer) {
                    //no update process
                    return;
                }
            }
            ApplicationContext.getInstance().saveInPreferences("PREF_VERSION_LAST_UPDATE_REQUESTED", String.valueOf(serverMetaData.VersionControl.CurrentAndroidVersion), false);

            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage("نسخه جدید برنامه آماده و قابل دریافت می باشد. لطفا بروز رسانی نمایید.")
                    .setPositiveButton("بروز رسانی", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Every way of leaving this dialog (the update button, the dismiss
                            // button, or cancelling with back or an outside tap) stores the
                            // offered version as ignored, so the prompt appears once for each new
                            // version.
                            ApplicationContext.getInstance().saveInPreferences("PREF_VERSION_CURRENT_IGNORE", String.valueOf(serverMetaData.VersionControl.CurrentAndroidVersion), false);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(serverMetaData.VersionControl.Update.Android));
                            if (browserIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(browserIntent);
                            } else {
                                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.download-site.example/#download"));
                                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(browserIntent);
                                }
                            }
                        }
                    })
                    .setNegativeButton("بی خیال", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ApplicationContext.getInstance().saveInPreferences("PREF_VERSION_CURRENT_IGNORE", String.valueOf(serverMetaData.VersionControl.CurrentAndroidVersion), false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ApplicationContext.getInstance().saveInPreferences("PREF_VERSION_CURRENT_IGNORE", String.valueOf(serverMetaData.VersionControl.CurrentAndroidVersion), false);
                        }
                    })
                    .setIcon(R.drawable.ic_warning_sign_48dp)
                    .show();
        }
    }

    @Override
    public void callback(int key, Object... params) {
        super.callback(key, params);
        if (key == CallbackCenter.unableToConnect)
            setNetworkState(NetworkStateType.DISCONNECTED);
        else if (key == CallbackCenter.connectedToServer)
            setNetworkState(NetworkStateType.CONNECTED);
        else if (key == CallbackCenter.networkConnected || key == CallbackCenter.networkDisconnected)
            updateNetworkState();
    }

    /**
     * A non-static inner class, so onPostExecute can call setNetworkState on this activity. The
     * string params are never read; the result comes from ApplicationContext.isNetworkOnline().
     */
    public class HostAvailabilityTask extends CAsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return ApplicationContext.isNetworkOnline();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                setNetworkState(NetworkStateType.CONNECTED);
                // The broadcast lets other registered observers follow the result. This activity
                // also receives it through callback when registered, which maps to the same state,
                // and setNetworkState drops it because networkState has already been updated on
                // the main thread.
                CallbackCenter.getInstance().notifyObservers(CallbackCenter.connectedToServer);
            } else {
                setNetworkState(NetworkStateType.DISCONNECTED);
                CallbackCenter.getInstance().notifyObservers(CallbackCenter.unableToConnect);
            }
        }
    }

    public void updateNetworkState() {
        new HostAvailabilityTask().execute();
    }

    protected void setNetworkState(final NetworkStateType state) {
        // Null and unchanged states return early. The view work goes through runOnUiThread because
        // callback can be invoked by CallbackCenter observers on any thread, and networkState is
        // updated only inside that runnable.
        if (state == null || state.equals(networkState))
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state.equals(NetworkStateType.CONNECTED))
                    networkStateLayout.setVisibility(View.GONE);
                else {
                    networkStateLayout.setVisibility(View.VISIBLE);
                    // The retry button image doubles as the status indicator: a sync icon when
                    // disconnected, and the progress animation while connecting.
                    ImageView img = (ImageView) mainContent.findViewById(R.id.unableToConnectBtn);
                    if (state.equals(NetworkStateType.DISCONNECTED)) {
                        img.setImageResource(R.drawable.ic_sync_black_36dp);
                    } else if (state.equals(NetworkStateType.CONNECTING)) {
                        img.setImageResource(R.drawable.progress_animation);
                    }
                }
                networkState = state;
            }
        });
    }


    @Override
    protected synchronized void onResume() {
        super.onResume();
        // The activity registers for two device connectivity events and two server reachability
        // events, then starts a fresh check so the banner matches the current state after
        // returning to the foreground.
        CallbackCenter.getInstance().registerObserver(CallbackCenter.networkConnected, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.networkDisconnected, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.unableToConnect, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.connectedToServer, this);
        updateNetworkState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This removes every registration made in onResume, so a paused activity never touches its
        // views from callback.
        CallbackCenter.getInstance().unregisterAll(this);
    }
}
