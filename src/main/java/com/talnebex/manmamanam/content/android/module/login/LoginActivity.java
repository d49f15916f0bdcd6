/*
 * Runs the app's startup and login flow: a splash fragment, then either the login fragments or,
 * when a successful login response was saved earlier, straight into the main content screen.
 * processIntent reads notification extras or a deep-link URI into fields before anything else
 * runs. prepareActivities loads the saved login response on a background task and, after a minimum
 * splash delay, hands it to successfulVerify or loadLoginFragment. successfulVerify stores the
 * current user, then routes to profile entry, topic selection, or ContentActivity, building a back
 * stack that matches the notification or deep link it recorded. The loadX methods swap fragments
 * in R.id.loginContainer through loadFragment.
 */
package com.talnebex.manmamanam.content.android.module.login;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.TaskStackBuilder;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.android.StandardFragment;
import com.talnebex.manmamanam.content.android.module.chat.widgets.EmojiV2;
import com.talnebex.manmamanam.content.android.module.content.CommentActivity;
import com.talnebex.manmamanam.content.android.module.content.ContentActivity;
import com.talnebex.manmamanam.content.android.module.content.ContentItemViewPagerActivity;
import com.talnebex.manmamanam.content.android.module.content.PagesContentActivity;
import com.talnebex.manmamanam.content.android.module.content.SelectTopicsFragment;
import com.talnebex.manmamanam.content.android.notification.NotificationUtils;
import com.talnebex.manmamanam.content.android.ntp.SntpClient;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.entity.NotificationData;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.entity.ZigorServer;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.common.widget.ClickAction;
import com.talnebex.manmamanam.content.model.CacheSettings;
import com.talnebex.manmamanam.content.model.ChatSettings;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.ChatService;
import com.talnebex.manmamanam.content.service.ContentService;
import com.talnebex.manmamanam.content.service.DynamoCaseService;
import com.talnebex.manmamanam.content.service.SettingsService;
import com.talnebex.manmamanam.content.service.UserService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends StandardActivity
{
    /**
     * Starts true and is cleared by processIntent when a deep link arrives, so onCreate skips the
     * splash fragment; the deep-link branch of successfulVerify sets it back to true.
     */
    private boolean isSplashScreenEnabled = true;
    /**
     * Set by processIntent from the FROM_NOTIFICATION extra, or forced true when push extras are
     * converted; successfulVerify reads it to choose the notification routing branch.
     */
    private boolean fromNotification = false;
    /**
     * True only between processIntent seeing intent data (when no notification applies) and the
     * deep-link branch of successfulVerify, which resets it.
     */
    private boolean fromDeepLink = false;
    /**
     * Set at the start of successfulVerify; after that, onBackPressed finishes the activity
     * instead of popping the fragment back stack.
     */
    private boolean isVerified = false;
    /**
     * The URI taken from the launching intent's data; successfulVerify parses its host, path
     * segments and query, then clears it.
     */
    private Uri deepLink = null;
    /**
     * Either deserialized from the NOTIFICATION_DATA extra or built from plain string extras; its
     * typeName selects the routing branch in successfulVerify.
     */
    private NotificationData notificationData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the isSplashScreenEnabled check below, because a deep link found here
        // turns the splash off for this launch.
        processIntent(getIntent());

        setContentView(R.layout.activity_login);

        if (isSplashScreenEnabled) {
            loadSplashScreen();
        }

        // Runs whether or not the splash was shown; its delayed callback replaces whatever
        // fragment is in the container.
        prepareActivities();
    }

    private void prepareActivities()
    {
        // Start time of preparation; onPostExecute measures elapsed time from here to enforce the
        // minimum splash duration.
        final long prev = System.currentTimeMillis();
        // Notifies CallbackCenter observers under the applicationPreparative key with a status
        // message string.
        CallbackCenter.getInstance().notifyObservers(CallbackCenter.applicationPreparative,"در حال آماده سازی محیط برنامه");
        // Emoji data is loaded only if it was already downloaded; nothing here starts a download.
        if (EmojiV2.emojiDownloaded()) {
            EmojiV2.loadEmojies(null);
        }
        // The background step only reads preferences, so a missing installation id or a missing or
        // unsuccessful saved response gives null, and onPostExecute then shows the login fragment.
        new CAsyncTask<Void, Void, LoginResponse>() {
            @Override
            protected LoginResponse doInBackground(Void... voids)
            {
                NetworkInfo networkState = ApplicationContext.getNetworkInfo();
                if (networkState != null) {
                    Log.i("NetworkState", networkState.toString());
                }
                else{
                    Log.i("NetworkState","No network.");
                }

                LoginResponse loginResponse=null;
                // A missing PREF_INSTALLATION_ID (the default is null) is treated as "never logged
                // in on this install" and leads to localLogout and a null response.
                String installationId = ApplicationContext.getInstance().getFromPreferences("PREF_INSTALLATION_ID", null,false);
                if (installationId == null) {
                    localLogout();
                }
                else
                {
                    // Returns the saved response only if it was successful; see
                    // getLastLoginResponse.
                    loginResponse=  getLastLoginResponse();

                }

                return loginResponse;

            }


            @Override
            protected void onPostExecute(final LoginResponse loginResponse)
            {
                final long current = System.currentTimeMillis();
                long dif = Math.abs(current - prev);
                // keep the splash screen visible for at least 1.5 seconds
                final long delay = dif > 1500 ? 1 : 1500 - dif;
                // The delay pads elapsed time up to 1500 ms: if preparation took 400 ms the
                // routing waits 1100 ms, and if it took 2000 ms it waits only 1 ms.
                ApplicationContext.applicationHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A response counts as logged in only when it is non-null, successful and
                        // carries a real user id; a user id of -1 sends the user to the login
                        // fragment even when the response is marked successful.
                        if (loginResponse != null && loginResponse.isSuccessful() && loginResponse.getUserId() != -1)
                            successfulVerify(loginResponse);
                        else {
                            loadLoginFragment();
                        }
                    }
                }, delay);
            }
        }.execute();
    }


    /**
     * Reads the saved LoginResponse through getFromPreferences and discards it when its
     * isSuccessful field is false, so callers see either a successful response or null.
     */
    private LoginResponse getLastLoginResponse() {

        LoginResponse loginResponse = getFromPreferences();
        if (loginResponse != null && !loginResponse.isSuccessful) {
            loginResponse = null;
        }
        return loginResponse;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(android.os.Bundle outState) {
        // Writes a fixed key/value pair into the state bundle before the superclass saves its own
        // state.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Before verification, back goes through the normal handling, so it pops the verification
        // fragment, the only one this class adds to the back stack.
        if (isVerified)
            finish();
        else
            super.onBackPressed();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only overwrites the routing fields; it does not rerun prepareActivities, so the new
        // values take effect only when successfulVerify next runs.
        processIntent(intent);
        super.onNewIntent(intent);
    }


    /**
     * Fills fromNotification, notificationData and deepLink from an intent and removes the
     * notification extras and data it used from that intent. A deep link is read only when no
     * notification was detected.
     */
    private void processIntent(Intent intent){
        Bundle extras = intent.getExtras();
        if(extras!=null){

            fromNotification = extras.getBoolean("FROM_NOTIFICATION",false);
            // Returns null when the extra is absent or the bundle holds no such key, which
            // triggers the conversion below if a typeName extra exists.
            notificationData = (NotificationData) extras.getSerializable("NOTIFICATION_DATA");

            // Handles notification payloads that arrive as flat string extras rather than as a
            // serialized NotificationData; a typeName key marks such a payload.
            if(notificationData==null && extras.containsKey("typeName"))
            {
                //Convert notificationData from Bundle:
                Map<String,String> extrasMap = new HashMap<>();
                for (String key : extras.keySet()) {
                    // Only String-valued extras go into the map; extras of any other type are
                    // skipped.
                    if(extras.get(key) instanceof String){
                        String value = (String) extras.get(key);
                        extrasMap.put(key,value);
                    }
                }
                //If extrasMap isn't empty
                if(!extrasMap.isEmpty())
                {
                    // Turns the string map into a NotificationData; the pair's other contents are
                    // not used here.
                    NotificationUtils.NotificationDataPair notificationDataPair = NotificationUtils.createNotificationData(extrasMap,0);
                    notificationData = notificationDataPair.getNotificationData();
                    fromNotification = true;
                }


            }
            // The extras are removed from the intent, so a later read of the same intent does not
            // route the same notification a second time.
            extras.remove("FROM_NOTIFICATION");
            extras.remove("NOTIFICATION_DATA");
            intent.removeExtra("FROM_NOTIFICATION");
            intent.removeExtra("NOTIFICATION_DATA");

        }

        // A notification takes priority over a deep link: when fromNotification is true the intent
        // data is ignored and deepLink keeps its earlier value.
        if(!fromNotification)
        {
            deepLink = intent.getData();
            if(deepLink!=null)
            {
                // The splash is skipped for deep-link launches; this only matters when called from
                // onCreate before its splash check.
                isSplashScreenEnabled = false;
                fromDeepLink = true;
                // Clearing the data keeps a later processIntent on this intent from seeing the
                // same link again.
                intent.setData(null);
            }
        }
    }

    public void loadSplashScreen() {
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loginContainer);
        // Each loadX method empties the container view before the fragment transaction replaces
        // its fragment.
        viewGroup.removeAllViews();
        loadFragment(this, new SplashScreen(), R.id.loginContainer, false, 0, 0);
    }

    public void loadLoginFragment() {
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loginContainer);
        viewGroup.removeAllViews();
        loadFragment(this, new LoginFragment(), R.id.loginContainer, false, 0, 0);
    }

    public void loadVerificationFragment(LoginResponse loginResponse,String phonePrefix, String phone) {
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loginContainer);
        viewGroup.removeAllViews();
        // The only loader that adds to the back stack, so back from verification returns to the
        // previous fragment until isVerified becomes true.
        loadFragment(this, LoginVerificationFragment.newInstance(phonePrefix,phone,loginResponse), R.id.loginContainer, true, 0,0);
    }

    public void loadSelectTopicFragment(LoginResponse loginResponse) {
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loginContainer);
        viewGroup.removeAllViews();
        loadFragment(this, SelectTopicsFragment.newInstance(loginResponse), R.id.loginContainer, false, 0,0);
    }

    public void loadEnterInfoFragment(LoginResponse loginResponse) {
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.loginContainer);
        viewGroup.removeAllViews();
        EnterInfoFragment enterInfoFragment = new EnterInfoFragment();
        Bundle arguments = new Bundle();
        // EnterInfoFragment receives the response as a serializable argument under
        // LOGIN_RESPONSE_TO_FRAGMENT.
        arguments.putSerializable("LOGIN_RESPONSE_TO_FRAGMENT", loginResponse);
        enterInfoFragment.setArguments(arguments);
        loadFragment(this, enterInfoFragment, R.id.loginContainer, false, 0, 0);
    }

    /**
     * Replaces the fragment in layoutId, tagged by the StandardFragment unique tag or else the
     * class name. Without back stack the tag becomes the fragment tag; with back stack it becomes
     * the back-stack entry name and the fragment is added untagged. commitAllowingStateLoss lets a
     * transaction commit after state is saved, and an IllegalStateException from the transaction
     * is only printed.
     */
    @Override
    public void loadFragment(FragmentActivity callingActivity, Fragment fragment, int layoutId, boolean addTOBackStack, int exitAnim, int enterAnim) {
        FragmentManager fm = callingActivity.getSupportFragmentManager();
        try {
            String tag;
            if (fragment instanceof StandardFragment)
                tag = ((StandardFragment) fragment).getUniqueTag();
            else
                tag = fragment.getClass().getName();

            if (!addTOBackStack) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                // The four arguments are enter, exit, pop-enter and pop-exit, so push and pop use
                // the same pair; callers in this class pass 0 for both, which means no animation.
                fragmentTransaction.setCustomAnimations(enterAnim, exitAnim, enterAnim, exitAnim);
                fragmentTransaction
                        .replace(layoutId, fragment, tag)
                        .commitAllowingStateLoss();
            } else {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setCustomAnimations(enterAnim, exitAnim, enterAnim, exitAnim);
                fragmentTransaction
                        .replace(layoutId, fragment)
                        .addToBackStack(tag)
                        .commitAllowingStateLoss();
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    public void successfulVerify(final LoginResponse loginResponse) {
        // Set before the async work, so back presses during the user lookup already finish the
        // activity.
        isVerified=true;
        new CAsyncTask<LoginResponse, Void, User>() {
            LoginResponse response;

            @Override
            protected User doInBackground(LoginResponse... params) {
                response = params[0];
                UserService userService = ApplicationContext.getInstance().getService(UserService.class);
                // Runs off the main thread because setCurrentUser is given the response plus the
                // value from AndroidUtilities.getCMC and returns the resulting User, possibly
                // null.
                return userService.setCurrentUser(response, AndroidUtilities.getCMC());
            }

            @Override
            protected void onPostExecute(User currentUser) {
                try {
                    // String concatenation uses the User's toString plus the session id, or NA
                    // when no session exists; any exception from the crash-reporting call is
                    // swallowed so routing always continues.
                    Crashlytics.setUserIdentifier(currentUser
                            + " & SID="
                            + (UserConfig.currentUserSession == null ? "NA" : UserConfig.currentUserSession.getSessionID()));
                }catch (Exception ignoreLogger){}

                // Profile completeness is checked first, then intro: a user with a blank last name
                // goes to EnterInfo even if passedIntro is true.
                if (isProfileIncomplete(currentUser, response)) {
                    loadEnterInfoFragment(response);
                } else if (!response.passedIntro) {
                    loadSelectTopicFragment(response);
                } else {
                    // Settings are loaded only for users who go past login; each preference is
                    // stored as a string and parsed with Boolean.valueOf, so any value other than
                    // "true" (ignoring case) reads as false.
                    UserConfig.cacheSettings = new CacheSettings();
                    String contentCacheSettingString = ApplicationContext.getInstance().getFromPreferences("PREF_CACHE_CONTENTS", String.valueOf(true),false);
                    UserConfig.cacheSettings.contentCacheEnabled = Boolean.valueOf(contentCacheSettingString);

                    UserConfig.chatSettings = new ChatSettings();
                    String autoScrollEnableSettingString = ApplicationContext.getInstance().getFromPreferences("PREF_CHAT_AUTO_SCROLL", String.valueOf(true),false);
                    UserConfig.chatSettings.isAutoScrollEnable = Boolean.valueOf(autoScrollEnableSettingString);

                    // Unlike the two settings above, automatic media download defaults to false
                    // when the preference is absent.
                    String autoDownloadEnableSettingString = ApplicationContext.getInstance().getFromPreferences("PREF_CHAT_AUTO_DOWNLOAD_MEDIA", String.valueOf(false),false);
                    UserConfig.chatSettings.isAutoDownloadEnabled = Boolean.valueOf(autoDownloadEnableSettingString);


                    ApplicationContext.getInstance().loadNTPTimeFromSharedPreferences();

                    // Routing order: a pending notification first, then a pending deep link, then
                    // the plain launch of ContentActivity.
                    if(fromNotification && notificationData!=null)
                    {
                        Log.i("LoginActivity","OpenFromNotification");
                        // Every stack begins with LoginActivity's declared parent activities;
                        // ContentActivity and the target screen are then pushed on top, so back
                        // from the target screen goes to ContentActivity.
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(LoginActivity.this);
                        stackBuilder.addParentStack(LoginActivity.class);

                        // Type names are compared ignoring case; an unknown type falls through to
                        // the final else, which starts ContentActivity plainly and finishes.
                        if("cmntOnPost".equalsIgnoreCase(notificationData.typeName))
                        {
                            NotificationData.CommentOnPostActionData cmntOnPost = (NotificationData.CommentOnPostActionData) notificationData.actionData;
                            // The post is fetched by id in the background, and the stack is
                            // started only when the fetch returns; stackBuilder is captured by the
                            // anonymous task.
                            new CAsyncTask<Long, Void, Content>() {
                                @Override
                                protected Content doInBackground(Long... params) {
                                    ContentService contentService = ApplicationContext.getInstance().getService(ContentService.class);
                                    return contentService.getContent(params[0]);
                                }

                                @Override
                                protected void onPostExecute(Content content) {
                                    Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                                    stackBuilder.addNextIntent(intent);
                                    // When the content cannot be loaded, only ContentActivity is
                                    // pushed, so the user lands on the main screen instead of the
                                    // post.
                                    if (content == null) {
                                        Log.w(LoginActivity.this.getClass().getSimpleName(), "Unable to load content properly.");
                                    } else {
                                            Intent contentIntent = new Intent(LoginActivity.this, ContentItemViewPagerActivity.class);
                                            contentIntent.putExtra("CONTENT_TO_SHOW", content.PostId);
                                            contentIntent.putExtra("BASE_CONTENT_TO_SHOW", content);
                                            stackBuilder.addNextIntent(contentIntent);

                                            Intent commentIntent = new Intent(LoginActivity.this, CommentActivity.class);
                                            commentIntent.putExtra("CONTENT_TO_SHOW_COMMENTS", content.PostId);
                                            commentIntent.putExtra("COMMENT_TYPE", CommentActivity.TYPE_POST_COMMENTS);
                                            commentIntent.putExtra("FROM_NOTIFICATION",true);
                                            // notificationData is read here, before it is nulled
                                            // below; moving the reset above this line would cause
                                            // a NullPointerException.
                                            commentIntent.putExtra("SHOW_REPLIES_DATA",notificationData.actionData);
                                            stackBuilder.addNextIntent(commentIntent);

                                    }

                                    // Clearing the fields means a later successfulVerify on this
                                    // activity routes as a plain launch.
                                    fromNotification = false;
                                    notificationData = null;

                                    stackBuilder.startActivities();
                                }
                            }.execute(cmntOnPost.PostId);
                        }
                        else if("cmntReply".equalsIgnoreCase(notificationData.typeName))
                        {
                            // Same flow as the comment-on-post branch, keyed by the PostId in the
                            // reply action data, and the comment screen also gets the action data
                            // as SHOW_REPLIES_DATA.
                            NotificationData.ReplyOnCommentActionData cmntReply = (NotificationData.ReplyOnCommentActionData) notificationData.actionData;
                            new CAsyncTask<Long, Void, Content>() {
                                @Override
                                protected Content doInBackground(Long... params) {
                                    ContentService contentService = ApplicationContext.getInstance().getService(ContentService.class);
                                    return contentService.getContent(params[0]);
                                }

                                @Override
                                protected void onPostExecute(Content content) {
                                    Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                                    stackBuilder.addNextIntent(intent);
                                    if (content == null) {
                                        Log.w(LoginActivity.this.getClass().getSimpleName(), "Unable to load content properly.");
                                    } else {
                                        Intent contentIntent = new Intent(LoginActivity.this, ContentItemViewPagerActivity.class);
                                        contentIntent.putExtra("CONTENT_TO_SHOW", content.PostId);
                                        contentIntent.putExtra("BASE_CONTENT_TO_SHOW", content);
                                        stackBuilder.addNextIntent(contentIntent);

                                        Intent commentIntent = new Intent(LoginActivity.this, CommentActivity.class);
                                        commentIntent.putExtra("CONTENT_TO_SHOW_COMMENTS", content.PostId);
                                        commentIntent.putExtra("COMMENT_TYPE", CommentActivity.TYPE_POST_COMMENTS);
                                        commentIntent.putExtra("FROM_NOTIFICATION",true);
                                        commentIntent.putExtra("SHOW_REPLIES_DATA",notificationData.actionData);
                                        stackBuilder.addNextIntent(commentIntent);

                                    }

                                    fromNotification = false;
                                    notificationData = null;

                                    stackBuilder.startActivities();
                                }
                            }.execute(cmntReply.PostId);
                        }
                        else if("mediaPlayerNotification".equalsIgnoreCase(notificationData.typeName))
                        {

                            // Content comes inside the media-player action data, so no fetch is
                            // needed and the stack starts at once.
                            Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                            stackBuilder.addNextIntent(intent);

                            NotificationData.MediaPlayerActionData content = (NotificationData.MediaPlayerActionData) notificationData.actionData;
                            Intent contentIntent = new Intent(LoginActivity.this, ContentItemViewPagerActivity.class);
                            contentIntent.putExtra("CONTENT_TO_SHOW", content.content.getPostId());
                            contentIntent.putExtra("BASE_CONTENT_TO_SHOW", content.content);
                            stackBuilder.addNextIntent(contentIntent);

                            fromNotification = false;
                            notificationData = null;

                            stackBuilder.startActivities();
                        }

                        else if("openPost".equalsIgnoreCase(notificationData.typeName))
                        {
                            NotificationData.OpenPostActionData content = (NotificationData.OpenPostActionData) notificationData.actionData;
                            Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                            stackBuilder.addNextIntent(intent);

                            Intent contentIntent = new Intent(LoginActivity.this, ContentItemViewPagerActivity.class);
                            // Only the post id is known here, so the viewer gets an empty title,
                            // the current time as publish date and an empty Page.
                            contentIntent.putExtra("CONTENT_TO_SHOW", content.id);
                            contentIntent.putExtra("TITLE", "");
                            contentIntent.putExtra("PublishDate", System.currentTimeMillis());
                            contentIntent.putExtra("Page", new Page());
                            stackBuilder.addNextIntent(contentIntent);

                            fromNotification = false;
                            notificationData = null;

                            stackBuilder.startActivities();
                        }

                        else if("openPage".equalsIgnoreCase(notificationData.typeName))
                        {
                            NotificationData.OpenPageActionData content = (NotificationData.OpenPageActionData) notificationData.actionData;
                            Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                            stackBuilder.addNextIntent(intent);

                            Intent pageIntent = new Intent(LoginActivity.this, PagesContentActivity.class);
                            // A type of 1 opens a page by id; any other type value opens a topic
                            // with the same id.
                            if(content.type==1)
                                pageIntent.putExtra("PAGE_TO_SHOW", content.id);
                            else
                                pageIntent.putExtra("TOPIC_TO_SHOW",content.id);

                            pageIntent.putExtra("PAGE_COLOR",content.color);
                            pageIntent.putExtra("PAGE_NAME",content.name);

                            stackBuilder.addNextIntent(pageIntent);

                            fromNotification = false;
                            notificationData = null;

                            stackBuilder.startActivities();
                        }
                        else if("openWeb".equalsIgnoreCase(notificationData.typeName))
                        {
                            NotificationData.OpenWebActionData content = (NotificationData.OpenWebActionData) notificationData.actionData;
                            Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                            stackBuilder.addNextIntent(intent);

                            // The browser intent is pushed only when a URL is present and some
                            // installed app can handle ACTION_VIEW for it; otherwise the stack
                            // ends at ContentActivity.
                            if (content.url != null) {
                                Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(content.url));
                                // Verify that the intent will resolve to an activity
                                if (intentWeb.resolveActivity(getPackageManager()) != null) {
                                    stackBuilder.addNextIntent(intentWeb);
                                }
                            }
                            // Starts the activities
                            stackBuilder.startActivities();
                        }
                        else if("doAction".equalsIgnoreCase(notificationData.typeName))
                        {
                            // The action itself is handed to ContentActivity as an extra under
                            // NOTIFICATION_TYPE doAction.
                            NotificationData.DoActionData content = (NotificationData.DoActionData) notificationData.actionData;
                            Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                            intent.putExtra("NOTIFICATION_TYPE","doAction");
                            intent.putExtra("KEY_ACTION_TYPE", content.action);
                            stackBuilder.addNextIntent(intent);
                            stackBuilder.startActivities();
                        }

                        else {
                            // Fallback for unrecognized notification types.
                            Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                            startActivity(intent);
                            LoginActivity.this.finish();
                        }
                    }
                    else if(fromDeepLink && deepLink!=null)
                    {
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(LoginActivity.this);
                        stackBuilder.addParentStack(LoginActivity.class);

                        // The host picks the route and the last path segment picks the target: a
                        // URI with host navigate and path /invoice uses the invoice branch, while
                        // any other host or an empty path goes to the default launch.
                        String host = deepLink.getHost();
                        List<String> params = deepLink.getPathSegments();
                        String param = deepLink.getLastPathSegment();
                        if("navigate".equalsIgnoreCase(host) && params!=null && !params.isEmpty())
                        {
                            // Query values default to -1, -1 and an empty key: with query
                            // id=5&resCode=0 and no invoiceKey, ContentActivity receives id 5,
                            // resCode 0 and key "".
                            if("invoice".equalsIgnoreCase(param))
                            {
                                Log.i("DeepLink","Navigate invoice deepLink");
                                long id=-1;
                                long resCode = -1;
                                String invoiceKey = "";

                                String idStr = deepLink.getQueryParameter("id");
                                if(idStr!=null)
                                {
                                    // Long.valueOf throws NumberFormatException for a non-numeric
                                    // id or resCode, and nothing in this method catches it.
                                    id =  Long.valueOf(idStr);
                                }
                                String resCodeStr = deepLink.getQueryParameter("resCode");
                                if(resCodeStr!=null)
                                {
                                    resCode =  Long.valueOf(resCodeStr);
                                }
                                String invoiceKeyStr = deepLink.getQueryParameter("invoiceKey");
                                if(invoiceKeyStr!=null)
                                {
                                    invoiceKey =  invoiceKeyStr;
                                }

                                // Opens the first tab of ContentActivity with the invoice values
                                // as extras.
                                Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                                intent.putExtra("NavigateType", "invoice");
                                intent.putExtra("CurrentTab", 0);
                                intent.putExtra("id",id);
                                intent.putExtra("resCode",resCode);
                                intent.putExtra("invoiceKey",invoiceKey);

                                stackBuilder.addNextIntent(intent);
                                stackBuilder.startActivities();

                            }
                            else if("loopback".equalsIgnoreCase(param))
                            {
                                // A missing id query parameter is passed to the lookup as an empty
                                // string.
                                Log.i("DeepLink","Navigate loopback deepLink");
                                String id="";
                                String idStr = deepLink.getQueryParameter("id");
                                if(idStr!=null)
                                {
                                    id =  idStr;
                                }

                                // The loopback action is resolved in the background; the fields
                                // are reset below before this task finishes, which is fine because
                                // the id was captured first.
                                final DynamoCaseService dynamoCaseService= ApplicationContext.getInstance().getService(DynamoCaseService.class);
                                new CAsyncTask<String, Void, ClickAction>() {
                                @Override
                                protected ClickAction doInBackground(String... params) {
                                    return dynamoCaseService.getLoopbackAction(params[0]);
                                }

                                @Override
                                protected void onPostExecute(ClickAction action) {
                                    // A resolved action goes through the same doAction extras as
                                    // the notification path; a null action falls back to a plain
                                    // ContentActivity launch.
                                    if(action!=null) {
                                        Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                                        intent.putExtra("NOTIFICATION_TYPE", "doAction");
                                        intent.putExtra("KEY_ACTION_TYPE", action);
                                        stackBuilder.addNextIntent(intent);
                                        stackBuilder.startActivities();
                                    }
                                    else {
                                        Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                                        startActivity(intent);
                                        LoginActivity.this.finish();
                                    }
                                }
                            }.execute(id);
                            }
                            else {
                                // Any other last path segment under the navigate host.
                                Log.i("DeepLink","Default navigate deepLink");
                                Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                                startActivity(intent);
                                LoginActivity.this.finish();
                            }

                        }
                        else {
                            Log.i("DeepLink","Default deepLink");
                            Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                            startActivity(intent);
                            LoginActivity.this.finish();
                        }
                        // Resets run right after the branch is dispatched, including while the
                        // loopback lookup is still pending, so the next launch shows the splash
                        // again unless a new deep link arrives.
                        fromDeepLink = false;
                        isSplashScreenEnabled = true;
                        deepLink=null;
                    }
                    else {
                        // Token registration and server-list loading start only on a plain launch,
                        // not on the notification or deep-link paths.
                        registerToken();
                        initZigorServers();
                        Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
                        startActivity(intent);
                        LoginActivity.this.finish();
                    }
                }
                // Applies the fade on every route, including the ones that only swap fragments.
                LoginActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }.execute(loginResponse);
    }

    /**
     * True when there is no user, when either name is null or only whitespace, or when the
     * response says the profile is not filled; for example, a first name of "  " trims to empty
     * and counts as incomplete.
     */
    private boolean isProfileIncomplete(User currentUser, LoginResponse loginResponse) {
        return currentUser == null || currentUser.getFirstName() == null || currentUser.getFirstName().trim().isEmpty() || currentUser.getLastName() == null || currentUser.getLastName().trim().isEmpty() || !loginResponse.filledProfile;
    }

    public static long getSntpTime()
    {
        // Takes the time from SntpClient, logs how far the device clock is from it, and returns
        // the SNTP value.
        long nowTime = SntpClient.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        Log.i("Time","Now: "+nowTime+" Current Time: "+currentTime+" dif: "+(nowTime-currentTime));

        return nowTime;
    }

    private void initZigorServers() {
        new CAsyncTask<Void, Void, List<ZigorServer>>() {
            @Override
            protected List<ZigorServer> doInBackground(Void... voids) {
                ChatService chatService = ApplicationContext.getInstance().getService(ChatService.class);
                return chatService.getZigorServers();
            }

            @Override
            protected void onPostExecute(List<ZigorServer> zigorServers) {
                // Servers are replaced only by a non-null, non-empty list; on a failed or empty
                // fetch the previous UserConfig.zigorServers stays.
                if (zigorServers != null && !zigorServers.isEmpty()) {
                    UserConfig.zigorServers = zigorServers;
                }
            }
        }.execute();
    }

    private void registerToken() {
         // Preferences store hash codes of tokens, not the tokens. PREF_REGISTRATION_TOKEN holds
         // the hash of the current token and PREF_LAST_REGISTRATION_TOKEN the hash last accepted
         // by the server, so equal stored hashes mean the server already has this token.
         new CAsyncTask<Void, Void, String>() {

            SettingsService settingsService = ApplicationContext.getInstance().getService(SettingsService.class);
             @Override
            protected String doInBackground(Void... voids) {
                String token;
                // Both preferences default to null when never written.
                String registrationToken = ApplicationContext.getInstance().getFromPreferences("PREF_REGISTRATION_TOKEN", null,false);
                String lastRegistrationToken = ApplicationContext.getInstance().getFromPreferences("PREF_LAST_REGISTRATION_TOKEN", null,false);
                if(registrationToken!=null){
                    if(lastRegistrationToken!=null){
                        // When both hashes match, no network call is made; a mismatch or a missing
                        // last-sent hash sends the current token.
                        if(registrationToken.equals(lastRegistrationToken)){
                            return "OK";
                        }else
                            sendTokenToServer();
                    }else
                        sendTokenToServer();
                }else if(registrationToken==null){
                    // First run: the hash of the current token is stored first, then the token is
                    // sent; if no token is available yet, nothing is stored and the next launch
                    // tries again.
                    token = ApplicationContext.getInstance().getRegistrationID();
                    if(token!=null)
                    {
                        // The stored value is the decimal string of String.hashCode, so the same
                        // token always gives the same stored string.
                        ApplicationContext.getInstance().saveInPreferences("PREF_REGISTRATION_TOKEN", String.valueOf(token.hashCode()),false);
                        sendTokenToServer();
                    }
                }

                 return null;
            }

           // Reads the token again, and marks it as sent only when the server reports success, so
           // a failed update is retried on a later plain launch.
           private void sendTokenToServer() {
               String token = ApplicationContext.getInstance().getRegistrationID();
               if(token!=null)
               {
                   boolean successfulChange;
                   // updateNotificationToken runs on this task's background thread because
                   // doInBackground calls this helper.
                   successfulChange = settingsService.updateNotificationToken(token);
                   if (successfulChange) {
                       // hashCode() generates a same code for equals strings.
                       ApplicationContext.getInstance().saveInPreferences("PREF_LAST_REGISTRATION_TOKEN", String.valueOf(token.hashCode()),false);
                   }
               }
           }

           @Override
            protected void onPostExecute(String s) {
            }
        }.execute();
    }
}
