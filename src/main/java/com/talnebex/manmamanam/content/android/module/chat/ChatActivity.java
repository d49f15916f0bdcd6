/*
 * Base screen for one chat. It builds the views, loads emoji data, connects, subscribes to the
 * chat context and shows pages of messages with day headers and loader rows at both ends;
 * subclasses supply the adapter, the allowed actions and the context. Control runs initEmojis →
 * startCommunication → startMessagingService or subscribe → onSubscribeResponse →
 * onSuccessfulSubscribe → initMessages or loadNewerMessages, and results come back through the
 * ContextMessageListener methods into ChatElementList. lastRequestKey and requestState keep one
 * page request of each kind pending, and subscribing, subscribed and reSubscribeRunnable drive
 * subscription retries. sooskiState, set by setMessageInternal, delays status display and holds
 * back badges and send failures.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvotix.core.android.widget.Utils;
import com.belvotix.core.android.widget.loading.RotateLoading;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.BitmapUploadTask;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.DownloadCallback;
import com.talnebex.manmamanam.content.android.FileUploadTask;
import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.android.UploadTask;
import com.talnebex.manmamanam.content.android.logging.InAppLog;
import com.talnebex.manmamanam.content.android.module.chat.cell.ChatDateViewHolder;
import com.talnebex.manmamanam.content.android.module.chat.cell.view.RepliedChatCell;
import com.talnebex.manmamanam.content.android.module.chat.widgets.ChatFloatingActionButton;
import com.talnebex.manmamanam.content.android.module.chat.widgets.EmojiV2;
import com.talnebex.manmamanam.content.android.module.chat.widgets.EmojiView;
import com.talnebex.manmamanam.content.android.module.chat.widgets.SizeNotifierRelativeLayout;
import com.talnebex.manmamanam.content.android.module.chat.widgets.sheet.BottomSheet;
import com.talnebex.manmamanam.content.android.module.chat.widgets.sheet.ChatAttachView;
import com.talnebex.manmamanam.content.android.module.chat.widgets.voice.RecordVoiceView;
import com.talnebex.manmamanam.content.android.module.chat.widgets.voice.VoicePlayer;
import com.talnebex.manmamanam.content.android.notification.MyFirebaseMessagingService;
import com.talnebex.manmamanam.content.android.widget.SendTextWatcher;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.ChatBottomOnDemandLoading;
import com.talnebex.manmamanam.content.common.entity.ChatContext;
import com.talnebex.manmamanam.content.common.entity.ChatDate;
import com.talnebex.manmamanam.content.common.entity.ChatElement;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.ChatServiceMessage;
import com.talnebex.manmamanam.content.common.entity.ChatTopOnDemandLoading;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.MediaUploadSlot;
import com.talnebex.manmamanam.content.common.entity.RateChatMessage;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.entity.ZigorServer;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.service.ChatService;
import com.talnebex.manmamanam.content.service.MessageParser;
import com.talnebex.manmamanam.content.service.UserService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * T is the adapter type that createChatListAdapter returns. The activity is its own
 * SizeNotifierRelativeLayout delegate for keyboard height, its own CallbackCenter observer while
 * in the foreground, and the MessageController listener for its chat context.
 */
public abstract class ChatActivity<T extends ChatListViewAdapter> extends StandardActivity implements SizeNotifierRelativeLayout.SizeNotifierRelativeLayoutDelegate, CallbackObserver, MessageController.ContextMessageListener {

    /**
     * Status codes passed to updateChatStatus, which setStatusText maps to a status text.
     * Connection states are 0–4, subscription states 11–13, server list and file download states
     * are negative, and message loading states are 21–24. STATUS_DOWNLOADING_FILES is the only
     * code whose text comes from params[0].
     */
    public static final int STATUS_WAITING_FOR_NETWORK = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_CONNECTED = 2;
    public static final int STATUS_DISCONNECTED = 3;
    public static final int STATUS_HANDSHAKE_FAILED = 4;
    public static final int STATUS_SUBSCRIBING = 11;
    public static final int STATUS_SUBSCRIBE_SUCCESSFUL = 12;
    public static final int STATUS_SUBSCRIBE_FAILED = 13;
    public static final int STATUS_SERVERS_INITIATING = -1;
    public static final int STATUS_SERVERS_INITIATED = -2;
    public static final int STATUS_SERVERS_INITIATION_FAILED = -3;
    public static final int STATUS_DOWNLOADING_FILES = -5;
    public static final int STATUS_INITIATING_MESSAGES = 21;
    public static final int STATUS_MESSAGES_INITIATED = 22;
    public static final int STATUS_UPDATING_MESSAGES = 23;
    public static final int STATUS_MESSAGES_UPDATED = 24;

    /**
     * Milliseconds after each subscribe request before reSubscribeRunnable runs. It repeats the
     * request only if no reply has cleared subscribing and no success has set subscribed.
     */
    private static final int reSubscribeInterval = 7000;
    /**
     * sendBatchDummyMessages builds this many texts, and sendTextMessageList pauses
     * SEND_BATCH_MESSAGE_INTERVAL ms after each send. A batch of 200 therefore spends about 200 ×
     * 100 = 20000 ms sleeping in its background step.
     */
    private static final int BATCH_MESSAGE_COUNT = 200;
    private static final int SEND_BATCH_MESSAGE_INTERVAL = 100;
    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    private static final int REQUEST_CAMERA = 13;
    private static final int SELECT_FILE = 14;
    /**
     * Bound on the longer image side. Gallery files are decoded within it, and onActivityResult
     * scales any larger bitmap down to it before sending.
     */
    private static final int MAX_IMAGE_TO_CROP_PIXEL = 1500;
    /**
     * onPause posts shutdownRunnable with this delay, so an activity left in the background for
     * 600000 ms (ten minutes) finishes. onResume and onDestroy remove the pending post.
     */
    private static final int BACKGROUND_CONNECTION_TIMEOUT = 600000;//10minute
    /**
     * How long setMessageInternal holds a connection status back, once messages are initiated,
     * before its timer shows the last status received.
     */
    private static final int HIDE_CONNECTION_STATUS_TIMEOUT = 35000;//35 second
    /**
     * In debug mode this is false, and setMessageInternal then keeps sooskiState false, so every
     * status text shows at once.
     */
    public static final boolean SOOSKI_ENABLED = !UserConfig.DEBUG_MODE;

    /**
     * Values for lastRequestKey, naming the page request last sent. newMessageListReceived and
     * onEmptyMessageListReceived use it to decide where a received page goes.
     */
    protected static final int INIT_MESSAGES = 1;
    protected static final int LOAD_OLDER_MESSAGES = 2;
    protected static final int LOAD_NEWER_MESSAGES = 3;

    /**
     * Stages of that request. It is INITIATED when flagged before sending, LOADING once the send
     * call or its task has finished, and FINISHED when a page or an empty reply has come back. The
     * scroll listeners send a request of the same kind only when the stage is neither INITIATED
     * nor LOADING.
     */
    protected static final int REQUEST_STATE_INITIATED = 1;
    protected static final int REQUEST_STATE_LOADING = 2;
    protected static final int REQUEST_STATE_FINISHED = 3;

    /**
     * Loader rows that ChatElementList keeps as its first and last element. Their visible and
     * inProgress flags are changed in place, and the rows are redrawn with notifyItemChanged on
     * the first and last positions.
     */
    protected ChatTopOnDemandLoading topOnDemandLoading;
    protected ChatBottomOnDemandLoading bottomOnDemandLoading;

    /**
     * Paging switches and position thresholds. The top loader fires while the first visible
     * position is below 25, the bottom loader while the last visible position is 10 or more.
     * Bottom paging stays off until onSuccessfulSubscribe finds messages already present, and an
     * empty newer page turns it off again.
     */
    protected boolean topOnDemandLoadingEnabled = true;
    protected int topOnDemandLoadingRemaining = 25;
    protected boolean bottomOnDemandLoadingEnabled = false;
    protected int bottomOnDemandLoadingRemaining = 10;

    protected ChatListView chatListView;
    protected T listAdapter;
    /**
     * All rows in display order: the top loader, then each day header followed by its messages,
     * then the bottom loader. Positions passed to listAdapter notify calls are indexes into this
     * list.
     */
    protected ChatElementList chatMessages;

    protected View peerTitleHeaderLayout;
    protected ImageView peerProfilePic;
    protected TextView peerNameTxt;
    protected TextView peerStatusTxt;
    protected View backBtn;

    protected RelativeLayout selectHeaderLayout;
    protected View cancelSelectBtn;
    protected View deleteSelectedBtn;
    protected View copySelectedBtn;
    protected TextView selectedCount;

    protected RelativeLayout chatHeaderLayout;

    protected EditText chatTxt;
    protected ImageView chatSendBtn;
    protected ImageView attachBtn;

    protected ViewGroup inputLayout;
    protected View mutedBtn;
    protected TextView mutedBtnTxt;
    protected ViewGroup chatStatusLayout;

    protected View btnPinnedMessage;
    protected View pinnedMessageBadge;

    protected ChatFloatingActionButton fab;
    protected TextView newMsgBadge;

    /**
     * setInputState hides the input bar and the attach button only for INPUT_STATE_NOT_ALLOWED.
     * Any other value, including INPUT_STATE_WITH_ASK_PERMISSION, shows them.
     */
    public static final int INPUT_STATE_NOT_ALLOWED = 1;
    public static final int INPUT_STATE_ALLOWED = 2;
    public static final int INPUT_STATE_WITH_ASK_PERMISSION = 3;

    /**
     * State of the floating day header above the list. The holder is inflated on the first
     * updateDateCell call, currentChatDate is the day it shows, and lastIndex is the previous
     * first visible position, used to spot jumps of more than one row.
     */
    protected ChatDateViewHolder currentDateViewHolder = null;
    protected ChatDate currentChatDate = null;
    private int lastIndex = -1;

    /**
     * Unread tracking for messages that arrive while the list is not at its end. firstNewMessage
     * is the earliest such message and newMessageCount feeds the badge. backScrollQueue holds
     * reply messages the user navigated away from, so the fab can go back to them newest first.
     */
    protected ChatMessage firstNewMessage = null;
    protected Stack<ChatMessage> backScrollQueue = new Stack<>();
    protected int newMessageCount = 0;
    protected String newMsgBadgeTxt;


    /**
     * keyboardVisible reflects the last onSizeChanged report. keyboardHeight is the last height
     * above 50 dp seen while the keyboard was open; it is also kept in the kbd_height preference
     * so the emoji panel can match it.
     */
    protected boolean keyboardVisible;
    protected boolean showingEmoji;
    protected int keyboardHeight;
    protected SizeNotifierRelativeLayout sizeNotifierRelativeLayout;
    protected ImageView emojiButton;

    protected EmojiView emojiView;
    protected WindowManager.LayoutParams windowLayoutParams;
    protected ViewGroup sendTextLayout;
    protected RecordVoiceView recordVoiceView;

    protected ApplicationContext app;
    /**
     * Services come from the application singleton when the instance is built, before onCreate
     * runs.
     */
    protected MessageParser messageParser = ApplicationContext.getInstance().getService(MessageParser.class);
    protected UserService userService = ApplicationContext.getInstance().getService(UserService.class);
    protected ChatService chatService = ApplicationContext.getInstance().getService(ChatService.class);
    protected BottomSheet chatAttachViewSheet;

    /**
     * Turns true after the first page or empty reply is handled. Before that, every status shows
     * at once and the scroll listeners do not page.
     */
    protected boolean initiated = false;
    protected int lastRequestKey = 0;
    protected int requestState = 0;

    /**
     * subscribing is true from subscribe until a reply or a disconnect; subscribed is true after
     * an OK reply. Every path that starts a subscription first checks that both are false.
     */
    protected boolean subscribing = false;
    private boolean subscribed = false;
    /**
     * observersRegistered stops registerObservers from running twice, and onPause and stopListen
     * clear it. isActivityDestroyed, set by stopListen, stops the delayed service retry and the
     * emoji callbacks.
     */
    protected boolean observersRegistered = false;
    protected boolean isActivityDestroyed = false;
    /**
     * Copied from the chat settings in prepareForCreate. When false, an own text message scrolls
     * to the end only if it is not a reply, and incoming messages never scroll the list.
     */
    protected boolean isAutoScrollEnable = true;

    /**
     * Posted by subscribe after each request and removed on any reply or disconnect. If it runs
     * while a request is still pending without success, it subscribes again, which posts it again,
     * so retries repeat every 7 s until a reply arrives.
     */
    protected final Runnable reSubscribeRunnable = new Runnable() {
        @Override
        public void run() {
            if (subscribing && !subscribed) {
                subscribe();
            }
        }
    };

    protected int currentUserColor;
    protected User currentUser;
    protected ChatMessage replyMessage;
    protected RepliedChatCell replyLayout;
    protected RelativeLayout replyLayoutContainer;
    protected ImageView replyCloseBtn;

    /**
     * Header status texts by priority. updateStatus shows the first non-null of priorities 1 to 3,
     * else priority 4. This class writes only priority1Status, through setSoftChatStatusMessage,
     * so a null there lets the lower ones show.
     */
    protected String priority1Status;
    protected String priority2Status;
    protected String priority3Status;
    protected String priority4Status;

    /**
     * Set when the network is lost and cleared when messages are initiated or updated. While it is
     * set, every status shows at once even after initiation.
     */
    private boolean forceShowState = false;

    /**
     * Messages whose send failed while sooskiState was true. resendUnsentMessages sends them again
     * after the next successful subscribe.
     */
    private List<ChatMessage> toResendMessages = new ArrayList<>();

    /**
     * selectedMessages is read and changed only under selectedListLock. selectMode records whether
     * the selection header is in use.
     */
    protected List<ChatMessage> selectedMessages = new ArrayList<>();
    public boolean selectMode = false;

    private final Object selectedListLock = new Object();

    /**
     * loadMediaTask holds one fetch per MediaId, so several messages with the same media start
     * only one request; each entry is removed when its fetch ends. mediaUrlMap caches urls by
     * MediaId and is filled when a fetched media belongs to a reply's origin.
     */
    protected Map<Long, CAsyncTask> loadMediaTask = new HashMap<>();
    protected Map<Long, String> mediaUrlMap = new HashMap<>();

    /**
     * Set by the voice recorder and the upload callbacks. Each change is followed by the matching
     * update…StateTask hook, which is empty here.
     */
    protected AtomicBoolean isRecordingVoice = new AtomicBoolean(false);

    protected AtomicBoolean isSendingFile = new AtomicBoolean(false);

    protected MediaController mediaController = MediaController.getInstance();
    /**
     * SoundPool.load works asynchronously, so the first play request may come before the sample is
     * ready. The load-complete listener set in prepareForCreate plays each sample once it has
     * loaded. The Loaded flags make sure each sound is loaded only once.
     */
    private SoundPool soundPool;
    private boolean soundInLoaded;
    private boolean soundOutLoaded;
    private int soundIn;
    private int soundOut;
    protected Random random = ApplicationContext.getInstance().random;

    protected RotateLoading statusProgressBar;
    protected TextView txtStatus;

    protected boolean sooskiState;

    private NetworkCallbackObserver networkCallbackObserver = new NetworkCallbackObserver();

    /**
     * Last status passed to setMessageInternal. The showStatusTimer task replays it when the hold
     * time ends.
     */
    private boolean last_blocking;
    private Object[] last_params;
    private int last_status;
    private Timer showStatusTimer;

    /**
     * Status codes waiting for statusThread, which hands them one by one to the UI thread; see
     * updateChatStatusAsync.
     */
    List<Integer> statusQueue = new ArrayList<>();
    Thread statusThread;

    /**
     * Observer registered only between onPause and the next registerObservers. It touches no
     * views. It keeps the subscription flags current, restarts the parser and the subscription
     * after a handshake, and on an OK reply for this context marks the chat subscribed and clears
     * its notification.
     */
    public class NetworkCallbackObserver implements CallbackObserver {
        @Override
        public void callback(int key, Object... params) {
            // Dropping both flags and the pending retry lets the next successful handshake start a
            // fresh subscription.
            if (key == CallbackCenter.networkDisconnected) {
                subscribed = false;
                subscribing = false;
                ApplicationContext.applicationHandler.removeCallbacks(reSubscribeRunnable);
            } else if (key == CallbackCenter.successfulHandshake) {
                if (!messageParser.isRunning())
                    messageParser.start();

                if (!subscribed && !subscribing)
                    subscribe();
            } else if (key == CallbackCenter.liveServerDisconnected) {
                subscribed = false;
                subscribing = false;
                ApplicationContext.applicationHandler.removeCallbacks(reSubscribeRunnable);
            } else if (key == CallbackCenter.liveServerConnecting) {
                // These events change nothing while in the background.
                return;
            } else if (key == CallbackCenter.networkConnected) {
                return;
            } else if (key == CallbackCenter.failureHandshake) {
                return;
            } else if (key == CallbackCenter.SubscribeToPeer_Response) {
                // params carries the context the reply belongs to and the reply text. Replies for
                // other chats are ignored.
                ChatContext chatContext = (ChatContext) params[0];
                String response = (String) params[1];

                if (isInCurrentContext(chatContext)) {
                    subscribing = false;
                    // A null reply clears subscribing but leaves reSubscribeRunnable posted. That
                    // runnable checks subscribing, so it then does nothing.
                    if (response != null) {
                        ApplicationContext.applicationHandler.removeCallbacks(reSubscribeRunnable);
                        if (response.equalsIgnoreCase("OK")) {
                            subscribed = true;
                            updateNotificationStatus();
                        }
                    }

                }
            }
        }
    }

    /**
     * The steps run in a fixed order. prepareForCreate sets the user and the sound pool, and the
     * init methods find views that later steps use: updateChatStatus needs peerStatusTxt from
     * initHeader, and afterCreate needs the header buttons. initEmojis starts the chain that ends
     * in subscribing, so the connection starts only after emoji data is ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Releases whatever MediaController holds before this screen loads its own media.
        MediaController.getInstance().releaseAll();
        isActivityDestroyed = false;
        subscribing = false;
        subscribed = false;

        prepareForCreate();

        setContentView();
        initHeader();
        initMain();
        initFooter();

        // initiated is still false here, so the connecting text shows at once whatever sooskiState
        // is.
        updateChatStatus(STATUS_CONNECTING);

        initEmojis();
        afterCreate(savedInstanceState);
    }

    /**
     * Fetches the server list once and caches it in UserConfig.zigorServers; an empty list counts
     * as failure. It then starts the chat service. On failure the whole attempt repeats every 2 s
     * until it succeeds or the activity is destroyed. On success the parser is started, and the
     * chat is subscribed unless a subscription is already in place or pending.
     */
    private void startMessagingService() {
        new CAsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String status;
                // The server list is fetched only while the static cache is empty. After one
                // success, every later call goes straight to starting the service.
                if (UserConfig.zigorServers == null) {
                    publishProgress(STATUS_SERVERS_INITIATING);
                    List<ZigorServer> zigorServers = chatService.getZigorServers();
                    if (zigorServers != null && !zigorServers.isEmpty()) {
                        publishProgress(STATUS_SERVERS_INITIATED);
                        UserConfig.zigorServers = zigorServers;
                    }
                }
                if (UserConfig.zigorServers != null) {
                    publishProgress(STATUS_CONNECTING);
                    chatService.start(UserConfig.zigorServers);
                    status = "OK";
                } else {
                    publishProgress(STATUS_SERVERS_INITIATION_FAILED);
                    status = "FAILED";
                }
                return status;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Progress codes go through updateChatStatus, so the status line follows the
                // fetch: initiating, then initiated or failed, then connecting.
                updateChatStatus(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(String status) {
                if (!"OK".equals(status)) {
                    ApplicationContext.applicationHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActivityDestroyed)
                                startMessagingService();
                        }
                    }, 2000);
                } else {
                    if (!messageParser.isRunning()) {
                        messageParser.start();
                    }

                    if (!subscribed && !subscribing) {
                        subscribe();
                    }
                }
            }
        }.execute();
    }

    /**
     * Resolves the current user and a color seeded by the user id, so one user always gets the
     * same color. The SoundPool is created only once per instance, with up to three streams on the
     * system stream. Its listener plays a sample as soon as it loads with status 0, which covers
     * the first play of each sound.
     */
    protected void prepareForCreate() {
        app = (ApplicationContext) getApplicationContext();

        currentUser = UserConfig.currentUserSession.getUser();
        currentUserColor = getRandomColor(currentUser.UserId);

        isAutoScrollEnable = UserConfig.chatSettings.isAutoScrollEnable;

        if (soundPool == null) {
            soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if (status == 0) {
                        soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                }
            });
        }
    }

    /**
     * Also stores the shown text under the gp_status key in InAppLog. Example: with priorities 1
     * and 2 null and priority 3 set, priority 3 shows.
     */
    protected void updateStatus() {
        if (priority1Status != null) {
            peerStatusTxt.setText(priority1Status);
        } else if (priority2Status != null) {
            peerStatusTxt.setText(priority2Status);
        } else if (priority3Status != null) {
            peerStatusTxt.setText(priority3Status);
        } else
            peerStatusTxt.setText(priority4Status);

        InAppLog.setKey("gp_status", peerStatusTxt.getText().toString());
    }

    /**
     * Reached from onSubscribeResponse on OK. On a first subscribe, or when the list holds no
     * message, it loads the first page. After a reconnect with messages present, it resends queued
     * failures, turns bottom paging on and asks for messages newer than an anchor.
     */
    protected void onSuccessfulSubscribe() {
        subscribed = true;
        if (initiated && !chatMessages.isEmpty()) {
            resendUnsentMessages();
            List<ChatMessage> chatMessageList = this.chatMessages.getChatMessages();
            this.bottomOnDemandLoadingEnabled = true;
            ChatMessage lastMessage = null;
            // The anchor search starts from the newest message and skips own messages still
            // SENDING or NOT_SENT. Example: [incoming A, sent B, sending C] gives B. If only
            // unsent own messages exist, the anchor is null and nothing is requested.
            for (int i = chatMessageList.size() - 1; i >= 0; i--) {
                ChatMessage item = chatMessageList.get(i);
                if (item.sendingType == ChatMessage.SendingType.INCOMING || (item.messageStatus != ChatMessage.Status.SENDING && item.messageStatus != ChatMessage.Status.NOT_SENT)) {
                    lastMessage = item;
                    break;
                }
            }

            if (lastMessage != null)
                loadNewerMessages(lastMessage);
        } else {
            initMessages();
        }
    }

    /**
     * Messages queued by onMessageNotSent while sooskiState held failures back. Each is
     * resent once and the queue is emptied.
     */
    private void resendUnsentMessages() {
        if (!toResendMessages.isEmpty()) {
            for (ChatMessage item : toResendMessages) {
                resendMessage(item);
            }
            toResendMessages.clear();
        }
    }

    /**
     * Copy is shown only when allowed, and delete when either delete right is set; the click
     * handlers check the same flags again. Clicking the title calls showProfile, which is empty
     * here. updateNotificationStatus drops the stored notification lines for this chat.
     */
    protected void afterCreate(Bundle savedInstanceState) {
        pinnedMessageBadge = findViewById(R.id.pinnedMessageBadge);
        btnPinnedMessage = findViewById(R.id.btnPinnedMessage);

        if (getAllowActions().copy)
            copySelectedBtn.setVisibility(View.VISIBLE);
        else
            copySelectedBtn.setVisibility(View.GONE);

        if (getAllowActions().deleteOthersMessage || getAllowActions().deleteSelfMessages)
            deleteSelectedBtn.setVisibility(View.VISIBLE);
        else
            deleteSelectedBtn.setVisibility(View.GONE);
        peerTitleHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfile();
            }
        });
        updateNotificationStatus();
    }

    /**
     * subscribing is set before the task starts, so a handshake callback arriving meanwhile does
     * not start a second request. The retry runnable is posted only after subscribeToContext
     * returns, and each retry posts it again.
     */
    protected void subscribe() {
        this.subscribing = true;
        new CAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                chatService.subscribeToContext(getCurrentChatContext());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                ApplicationContext.applicationHandler.postDelayed(reSubscribeRunnable, reSubscribeInterval);
            }
        }.execute();
    }

    /**
     * The request is sent on the calling thread, unlike the paging requests. requestState moves to
     * LOADING only after initMessages returns; onEmptyMessageListReceived accepts either stage for
     * this request kind.
     */
    protected void initMessages() {
        updateChatStatus(STATUS_INITIATING_MESSAGES);
        lastRequestKey = INIT_MESSAGES;
        requestState = REQUEST_STATE_INITIATED;
        this.topOnDemandLoading.visible = false;
        this.bottomOnDemandLoading.visible = false;
        this.chatService.initMessages(getCurrentChatContext());
        requestState = REQUEST_STATE_LOADING;
    }

    /**
     * While sooskiState is true, the bottom loader stays hidden. Rebinding position 0 and the last
     * position redraws both loader rows. requestState stays INITIATED until the task's
     * onPostExecute, and the bottom scroll check treats that stage as pending too.
     */
    public void loadNewerMessages(final ChatMessage lastMessage) {
        updateChatStatus(STATUS_UPDATING_MESSAGES);
        lastRequestKey = LOAD_NEWER_MESSAGES;
        requestState = REQUEST_STATE_INITIATED;
        if (!sooskiState) {
            this.bottomOnDemandLoading.visible = true;
            this.bottomOnDemandLoading.inProgress = true;
            this.topOnDemandLoading.visible = false;
            listAdapter.notifyItemChanged(0);
            listAdapter.notifyItemChanged(listAdapter.getItemCount() - 1);
        }
        new CAsyncTask<ChatMessage, Void, Void>() {
            @Override
            protected Void doInBackground(ChatMessage... params) {
                chatService.loadNewerMessages(getCurrentChatContext(), params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                requestState = REQUEST_STATE_LOADING;
            }
        }.execute(lastMessage);
    }

    /**
     * Subclasses may override this to use another layout. Every init method looks its views up by
     * id in that layout.
     */
    protected void setContentView() {
        setContentView(R.layout.activity_single_chat);
    }

    protected void initHeader() {
        backBtn = findViewById(R.id.backBtn);

        peerNameTxt = (TextView) findViewById(R.id.peer_name_txt);
        peerStatusTxt = (TextView) findViewById(R.id.peer_status_txt);
        peerProfilePic = (ImageView) findViewById(R.id.peer_propic);
        peerTitleHeaderLayout = findViewById(R.id.recipientLayout);

        selectHeaderLayout = (RelativeLayout) findViewById(R.id.select_header);
        cancelSelectBtn = findViewById(R.id.cancelSelectBtn);
        deleteSelectedBtn = findViewById(R.id.deleteSelectedBtn);
        copySelectedBtn = findViewById(R.id.copySelectedBtn);
        selectedCount = (TextView) findViewById(R.id.selectedCount);

        // Leaving select mode here also hides the selection header at once, without waiting for
        // the fade.
        cancelSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToNormalMode();
                selectHeaderLayout.setVisibility(View.GONE);
            }
        });

        // The copy right is checked again at click time. The selection is copied under the lock
        // and sorted by dateTime ascending, so the text follows chat order whatever order the
        // messages were selected in.
        copySelectedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getAllowActions().copy) {
                    final List<ChatMessage> tempList;
                    synchronized (selectedListLock) {
                        tempList = new ArrayList<>(selectedMessages);
                    }

                    Collections.sort(tempList, new Comparator<ChatMessage>() {
                        @Override
                        public int compare(ChatMessage o1, ChatMessage o2) {
                            return (o1.dateTime == o2.dateTime ? 0 : (o1.dateTime < o2.dateTime) ? -1 : 1);
                        }
                    });

                    // Each message adds its nickname and a colon on their own line, then its text.
                    // A message without text but with image or video media, or audio or voice
                    // media, adds a fixed label instead. Example: two text messages give
                    // "A:\nhi\nB:\nyo\n".
                    StringBuilder builder = new StringBuilder();
                    String text;
                    for (ChatMessage item : tempList) {
                        text = item.messageText;
                        builder.append(item.sender.getNickname()).append(":").append("\n");
                        if (text != null && !text.isEmpty()) {
                            builder.append(text).append("\n");
                        } else if (item.media != null) {
                            switch (item.media.Type) {
                                case Media.TYPE_IMAGE:
                                case Media.TYPE_VIDEO:
                                    builder.append("پیام تصویری").append("\n");
                                    break;
                                case Media.TYPE_AUDIO:
                                case Media.TYPE_VOICE:
                                    builder.append("پیام صوتی").append("\n");
                                    break;
                            }
                        }
                    }

                    String copyText = builder.toString();
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("text label", copyText);
                    clipboard.setPrimaryClip(clip);
                    // Clearing the selection after copying returns the header to normal.
                    switchToNormalMode();
                    Toast.makeText(ChatActivity.this, "کپی شد.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ChatActivity.this, "اجازه کپی ندارید.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        deleteSelectedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each message is deleted only if the right for its direction is granted. The
                // delete requests are sent while the lock is held, and switchToNormalMode
                // afterwards clears the selection.
                synchronized (selectedListLock) {
                    for (ChatMessage item : selectedMessages) {
                        if (item.sendingType == ChatMessage.SendingType.INCOMING)
                            if (getAllowActions().deleteOthersMessage)
                                deleteMessage(item);
                        if (item.sendingType == ChatMessage.SendingType.OUTGOING)
                            if (getAllowActions().deleteSelfMessages)
                                deleteMessage(item);
                    }
                }
                switchToNormalMode();
            }
        });

        // The emoji panel is its own window, so it is removed before the activity finishes.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showingEmoji)
                    showEmojiPopup(false);
                finish();
            }
        });

        // The attach sheet is built once here and shown later by showAttachView.
        createChatAttachView();
    }

    /**
     * On confirmation, loops over a copy of the message list, because deletions confirmed through
     * onMessageDeleted remove items from that list.
     */
    protected void deleteAllMessages() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("حذف تمامی پیام ها؟")
                .setCancelable(false)
                .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        List<ChatMessage> copy = new ArrayList<>(chatMessages.chatMessages);
                        for (ChatMessage item : copy
                                ) {
                            deleteMessage(item);
                        }
                    }
                })
                .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * After confirmation, builds numbered test texts and sends them as one batch through
     * sendTextMessageList.
     */
    protected void sendBatchDummyMessages() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("ارسال " + BATCH_MESSAGE_COUNT + " پیام تست؟")
                .setCancelable(false)
                .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        List<String> list = new ArrayList<>();
                        for (int i = 0; i < BATCH_MESSAGE_COUNT; i++) {
                            list.add("@@@@-----@@MSG:" + i);
                        }
                        sendTextMessageList(list);
                    }
                })
                .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both overloads end in setMessageInternal on the calling thread. The default is non-blocking,
     * which writes the header status line rather than the overlay.
     */
    protected synchronized void updateChatStatus(final int status, final Object... params) {
        updateChatStatus(false, status, params);
    }

    protected synchronized void updateChatStatus(boolean blocking, final int status, final Object... params) {
        setMessageInternal(status, blocking, params);
    }

    /**
     * Queues the code and creates a worker thread when none exists or the last one has ended. The
     * worker removes codes in order and posts each to the UI thread. A thread that was created but
     * not yet started is started here.
     */
    protected synchronized void updateChatStatusAsync(final int status, final boolean blocking, final Object... params) {
        statusQueue.add(status);
        if (statusThread == null || statusThread.getState() == Thread.State.TERMINATED) {
            statusThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    do {
                        final int status = statusQueue.remove(0);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setMessageInternal(status, blocking);
                            }
                        });
                    } while (!statusQueue.isEmpty());
                }
            });
        }
        if (!statusThread.isAlive() && statusThread.getState() == Thread.State.NEW)
            statusThread.start();
    }

    /**
     * Records the status for later replay, then decides sooskiState. Before initiation, for
     * blocking calls, on network loss or while forceShowState is set, the status shows at once and
     * any hold timer is cancelled. A completion code cancels the timer but leaves sooskiState as
     * it is. Any other status starts a 35 s timer if none is running and sets sooskiState, which
     * hides the text until the timer replays it.
     */
    private synchronized void setMessageInternal(final int status, final boolean blocking, final Object... params) {
        last_status = status;
        last_blocking = blocking;
        last_params = params;
        if (SOOSKI_ENABLED) {
            if (!initiated || blocking || status == STATUS_WAITING_FOR_NETWORK || forceShowState) {
                if (status == STATUS_WAITING_FOR_NETWORK) {
                    forceShowState = true;
                } else if (status == STATUS_MESSAGES_UPDATED || status == STATUS_MESSAGES_INITIATED) {
                    forceShowState = false;
                }

                sooskiState = false;
                if (showStatusTimer != null) {
                    showStatusTimer.cancel();
                    showStatusTimer.purge();
                    showStatusTimer = null;
                }
            } else if (status == STATUS_MESSAGES_INITIATED || status == STATUS_MESSAGES_UPDATED) {
                if (showStatusTimer != null) {
                    showStatusTimer.cancel();
                    showStatusTimer.purge();
                    showStatusTimer = null;
                }
            } else if (showStatusTimer == null) {
                TimerTask showStatusTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs on the Timer thread. It clears sooskiState and replays the
                        // last status. With the timer field still set, a plain status takes none
                        // of the branches above, so its text is shown.
                        if (showStatusTimer != null) {
                            sooskiState = false;
                            setMessageInternal(last_status, last_blocking, last_params);
                        }
                    }
                };
                showStatusTimer = new Timer();
                showStatusTimer.schedule(showStatusTask, HIDE_CONNECTION_STATUS_TIMEOUT);
                // While this is true: setStatusText leaves the status text alone,
                // newMessageListReceived skips the unread badge and sound, loadNewerMessages does
                // not show the bottom loader, and onMessageNotSent queues failures for
                // resend instead of marking them NOT_SENT.
                sooskiState = true;
            }
        } else {
            sooskiState = false;
        }

        setStatusText(status, blocking, params);
    }

    /**
     * While sooskiState is true, every text status is skipped. The two completion codes always
     * clear the text and hide the overlay. Only STATUS_DOWNLOADING_FILES reads params, so callers
     * must pass its text as params[0]. Unknown codes do nothing.
     */
    protected void setStatusText(int status, boolean blocking, Object[] params) {
        switch (status) {
            case STATUS_WAITING_FOR_NETWORK:
                if (!sooskiState) setChatStatusMessage("در انتظار اینترنت", blocking);
                break;
            case STATUS_CONNECTING:
                if (!sooskiState) setChatStatusMessage("در حال اتصال به سرور", blocking);
                break;
            case STATUS_CONNECTED:
                if (!sooskiState) setChatStatusMessage("اتصال موفق", blocking);
                break;
            case STATUS_DISCONNECTED:
                if (!sooskiState) setChatStatusMessage("ارتباط قطع شد", blocking);
                break;
            case STATUS_HANDSHAKE_FAILED:
                if (!sooskiState) setChatStatusMessage("هویت احراز نشد", blocking);
                break;
            case STATUS_SUBSCRIBING:
                if (!sooskiState) setChatStatusMessage("در انتظار اجازه ورود به گروه", blocking);
                break;
            case STATUS_SUBSCRIBE_SUCCESSFUL:
                if (!sooskiState) setChatStatusMessage("اجازه صادر شد.", blocking);
                break;
            case STATUS_SUBSCRIBE_FAILED:
                if (!sooskiState) setChatStatusMessage("اجازه صادر نشد.", blocking);
                break;
            case STATUS_SERVERS_INITIATING:
                if (!sooskiState) setChatStatusMessage("در حال دریافت نشانی سرورها", blocking);
                break;
            case STATUS_SERVERS_INITIATED:
                if (!sooskiState) setChatStatusMessage("نشانی سرورها دریافت شد", blocking);
                break;
            case STATUS_SERVERS_INITIATION_FAILED:
                if (!sooskiState) setChatStatusMessage("نشانی سرورها دریافت نشد", blocking);
                break;
            case STATUS_DOWNLOADING_FILES:
                if (!sooskiState) setChatStatusMessage((String) params[0], blocking);
                break;
            case STATUS_INITIATING_MESSAGES:
                if (!sooskiState) setChatStatusMessage("در حال دریافت پیام ها", blocking);
                break;
            case STATUS_MESSAGES_INITIATED:
            case STATUS_MESSAGES_UPDATED:
                setChatStatusMessage(null, blocking);
                chatStatusLayout.setVisibility(View.GONE);
                break;
            case STATUS_UPDATING_MESSAGES:
                if (!sooskiState) setChatStatusMessage("در حال بروز رسانی پیام ها", blocking);
                break;
        }
    }

    /**
     * Blocking texts go to the overlay and are logged under gp_status; all others replace the
     * header status line.
     */
    protected void setChatStatusMessage(final String statusMessage, boolean blocking) {
        if (blocking) {
            InAppLog.setKey("gp_status", statusMessage);
            setBlockingChatStatusMessage(statusMessage);
        } else {
            setSoftChatStatusMessage(statusMessage);
        }
    }

    /**
     * The field is set on the calling thread and the header redraw is posted to the UI thread, so
     * this may be called from the timer thread.
     */
    protected void setSoftChatStatusMessage(final String statusMessage) {
        this.priority1Status = statusMessage;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatus();
            }
        });

    }

    /**
     * There are three cases. Null hides the overlay. An overlay already showing text only gets the
     * new text. Otherwise the overlay is made visible with text and spinner hidden, and the blur,
     * the text and the spinner appear in a later handler message, after the overlay is visible.
     */
    protected void setBlockingChatStatusMessage(final String statusMessage) {
        if (statusMessage == null) {
            chatStatusLayout.setVisibility(View.GONE);
        } else if (chatStatusLayout.getVisibility() == View.VISIBLE && txtStatus.getVisibility() == View.VISIBLE) {
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    txtStatus.setText(statusMessage);
                }
            });
        } else {
            chatStatusLayout.setVisibility(View.VISIBLE);
            txtStatus.setVisibility(View.INVISIBLE);
            statusProgressBar.setVisibility(View.INVISIBLE);
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    AndroidUtilities.applyBlur(ChatActivity.this, sizeNotifierRelativeLayout, chatStatusLayout);
                    txtStatus.setText(statusMessage);
                    txtStatus.setVisibility(View.VISIBLE);
                    statusProgressBar.setVisibility(View.VISIBLE);
                    statusProgressBar.start();
                }
            });
        }
    }

    /**
     * chatMessages exists with its two loader rows before createChatListAdapter is called. The
     * adapter is set on the list only after the layout listener is added.
     */
    protected void initMain() {
        chatListView = (ChatListView) findViewById(R.id.chat_list_view);
        chatHeaderLayout = (RelativeLayout) findViewById(R.id.chatHeaderLayout);
        sizeNotifierRelativeLayout = (SizeNotifierRelativeLayout) findViewById(R.id.chat_layout);
        statusProgressBar = (RotateLoading) findViewById(R.id.statusProgressBar);
        chatStatusLayout = (ViewGroup) findViewById(R.id.chatStatusLayout);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
        chatStatusLayout.setVisibility(View.GONE);
        txtStatus.setVisibility(View.INVISIBLE);
        statusProgressBar.setVisibility(View.INVISIBLE);
        newMsgBadge = (TextView) findViewById(R.id.newMessageBadge);
        sizeNotifierRelativeLayout.delegate = this;

        this.topOnDemandLoading = new ChatTopOnDemandLoading();
        this.bottomOnDemandLoading = new ChatBottomOnDemandLoading();
        topOnDemandLoading.visible = false;
        bottomOnDemandLoading.visible = false;
        chatMessages = new ChatElementList(topOnDemandLoading, bottomOnDemandLoading);

        this.fab = (ChatFloatingActionButton) findViewById(R.id.fab);
        this.fab.attachBadge(this.newMsgBadge);
        // Hiding the fab forgets the unread marker and the count.
        this.fab.setOnVisibilityChangeListener(new ChatFloatingActionButton.OnVisibilityChangeListener() {
            @Override
            public void onHideCalled() {
                firstNewMessage = null;
                newMessageCount = 0;
            }

            @Override
            public void onShowCalled() {
            }
        });
        this.chatListView.attachFab(this.fab);

        // Click priority: first return to the newest message left by reply navigation, or to the
        // end if that message has since been removed; else jump to the first unread message and
        // clear the unread state and the back queue; else scroll to the end.
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!backScrollQueue.isEmpty()) {
                    int position = chatMessages.indexOf(backScrollQueue.pop());
                    if (position != -1) {
                        chatListView.scrollToPosition(position);
                    } else {
                        chatListView.scrollToEnd();
                    }
                } else if (firstNewMessage != null) {
                    chatListView.scrollToPosition(chatMessages.indexOf(firstNewMessage));
                    firstNewMessage = null;
                    newMessageCount = 0;
                    chatListView.setForceShowFab(false);
                    newMsgBadge.setVisibility(View.GONE);
                    backScrollQueue.clear();
                } else {
                    chatListView.scrollToEnd();
                }
            }
        });
        this.listAdapter = createChatListAdapter();

        // Keeps the visible content in place when the list's height changes. A bottom that shrinks
        // from 1800 to 1200, as when the keyboard opens, scrolls down by 600. Growing back scrolls
        // by −600, but only when the list is not at its end.
        this.chatListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    ApplicationContext.applicationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            chatListView.smoothScrollBy(0, oldBottom - bottom);
                        }
                    });
                } else if (oldBottom < bottom) {
                    if (!chatListView.isEndOfList())
                        ApplicationContext.applicationHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                chatListView.smoothScrollBy(0, oldBottom - bottom);
                            }
                        });
                }

            }
        });
        this.chatListView.setAdapter(this.listAdapter);
        // Scroll positions feed three things: the floating day header, clearing the unread and
        // back-queue markers, and paging in either direction.
        this.chatListView.addVisibilityChangedListener(new ChatListView.ItemVisibilityChangedListener() {
            @Override
            public void firstCompletelyVisibleItemChanged(int firstCompletelyVisibleItem, int dx, int dy) {
                // Upward scrolls update the day header from the first completely visible item;
                // downward scrolls use the first visible item.
                if (dy < 0) {
                    updateDateCell(firstCompletelyVisibleItem, dy);
                }

            }

            // Anchors of the last older and newer requests. A request is not repeated for the same
            // anchor even after it finished, so paging goes on only when an end of the list
            // changes.
            ChatMessage newestMessage, oldestMessage;

            @Override
            public void lastCompletelyVisibleItemChanged(int lastCompletelyVisibleItem, int dx, int dy) {
            }

            // Reaching the first unread message clears the unread state. Otherwise, reaching the
            // message on top of the back queue pops it.
            @Override
            public void lastVisibleItemChanged(int lastVisibleItem, int dx, int dy) {
                ChatElement lastMessage = chatMessages.get(lastVisibleItem);
                if (firstNewMessage != null && firstNewMessage.equals(lastMessage)) {
                    firstNewMessage = null;
                    newMessageCount = 0;
                    chatListView.setForceShowFab(false);
                    newMsgBadge.setVisibility(View.GONE);
                } else if (!backScrollQueue.isEmpty()) {
                    if (backScrollQueue.peek() != null && backScrollQueue.peek().equals(lastMessage))
                        backScrollQueue.pop();
                }

                //load on demand bottom loading layout

                if (bottomOnDemandLoadingEnabled && initiated && dy >= 0 && lastVisibleItem >= bottomOnDemandLoadingRemaining) {
                    // Bottom paging runs while it is enabled and messages are initiated, scrolling
                    // down or still, with the last visible position at 10 or more. It is skipped
                    // while a newer request is INITIATED or LOADING. The anchor is found as in
                    // onSuccessfulSubscribe: the newest message that is incoming or not still
                    // SENDING or NOT_SENT.
                    if (lastRequestKey != LOAD_NEWER_MESSAGES || (requestState != REQUEST_STATE_LOADING && requestState != REQUEST_STATE_INITIATED)) {
                        List<ChatMessage> messageList = chatMessages.getChatMessages();
                        ChatMessage anchorMessage = null;
                        for (int i = messageList.size() - 1; i >= 0; i--) {
                            ChatMessage item = messageList.get(i);
                            if (item.sendingType == ChatMessage.SendingType.INCOMING || (item.messageStatus != ChatMessage.Status.SENDING && item.messageStatus != ChatMessage.Status.NOT_SENT)) {
                                anchorMessage = item;
                                break;
                            }
                        }
                        if (anchorMessage != null)
                            if (newestMessage == null || !newestMessage.equals(anchorMessage)) {
                                newestMessage = anchorMessage;
                                loadNewerMessages(anchorMessage);
                            }
                    }
                }
            }

            @Override
            public void firstVisibleItemChanged(int firstVisibleItem, int dx, int dy) {
                if (dy > 0) {
                    updateDateCell(firstVisibleItem, dy);
                }
                //load on demand top loading layout
                if (topOnDemandLoadingEnabled && initiated && dy <= 0 && firstVisibleItem < topOnDemandLoadingRemaining && !chatMessages.getChatMessages().isEmpty()) {
                    // Skipped while an older load is pending. The anchor is the oldest message, so
                    // nothing is asked while the list holds no message.
                    if (lastRequestKey != LOAD_OLDER_MESSAGES || (requestState != REQUEST_STATE_LOADING && requestState != REQUEST_STATE_INITIATED)) {
                        ChatMessage firstMessage = chatMessages.getChatMessages().get(0);
                        if (oldestMessage == null || !oldestMessage.equals(firstMessage)) {
                            oldestMessage = firstMessage;
                            // The state is set before the notify is posted and before the task
                            // starts, so the next scroll event already sees a pending older
                            // request.
                            lastRequestKey = LOAD_OLDER_MESSAGES;
                            requestState = REQUEST_STATE_INITIATED;
                            topOnDemandLoading.visible = true;
                            topOnDemandLoading.inProgress = true;
                            bottomOnDemandLoading.visible = false;
                            ApplicationContext.applicationHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listAdapter.notifyItemChanged(0);
                                    listAdapter.notifyItemChanged(listAdapter.getItemCount() - 1);
                                }
                            });
                            new CAsyncTask<ChatMessage, Void, Void>() {
                                @Override
                                protected Void doInBackground(ChatMessage... params) {
                                    chatService.loadPreviousMessages(getCurrentChatContext(), params[0]);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    requestState = REQUEST_STATE_LOADING;
                                }
                            }.execute(firstMessage);
                        }
                    }
                }
            }
        });

    }

    /**
     * Keeps the floating header showing the day of the top rows. The holder is inflated on first
     * use and bound from the first visible row if that row is a header. Example: a jump from
     * position 40 to 3 binds the day of message 3 if it differs from the day shown.
     */
    private void updateDateCell(int firstVisibleItem, int dy) {
        if (firstVisibleItem != RecyclerView.NO_POSITION) {
            if (currentDateViewHolder == null) {
                LayoutInflater inflater = LayoutInflater.from(this);
                chatHeaderLayout.removeAllViews();
                View rootView = inflater.inflate(R.layout.chat_cell_date, chatHeaderLayout, true);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rootView.getLayoutParams();
                layoutParams.setMargins(0, AndroidUtilities.dp(4), 0, 0);
                currentDateViewHolder = new ChatDateViewHolder(rootView);
                int first = ((LinearLayoutManager) chatListView.getLayoutManager()).findFirstVisibleItemPosition();
                ChatElement item = chatMessages.get(first);
                if (item instanceof ChatDate) {
                    currentChatDate = (ChatDate) item;
                    currentDateViewHolder.bind(currentChatDate);
                }
            }
            ChatElement item = chatMessages.get(firstVisibleItem);
            // A header at the top while scrolling down becomes the shown day. Scrolling up past
            // it, the rows above belong to an earlier day, so the nearest earlier header is shown,
            // and the header hides if there is none.
            if (item instanceof ChatDate) {
                if (dy > 0) {
                    currentChatDate = (ChatDate) item;
                    currentDateViewHolder.bind(currentChatDate);
                } else {
                    ChatDate chatDate = findPreviousChatDate(firstVisibleItem - 1);
                    currentChatDate = chatDate;
                    if (chatDate != null)
                        currentDateViewHolder.bind(currentChatDate);
                }
            } else if (Math.abs(lastIndex - firstVisibleItem) > 1) {
                // For a message row, only a jump of more than one row rebinds, and only when its
                // day differs. Single-row steps rely on the header rows passing by.
                if (item instanceof ChatMessage) {
                    ChatMessage chatMessage = (ChatMessage) item;
                    ChatDate chatDate = new ChatDate();
                    chatDate.date = new Date(chatMessage.dateTime);
                    if (currentChatDate == null || !Utils.isEqualsDateOnly(chatDate.date, currentChatDate.date)) {
                        currentChatDate = chatDate;
                        currentDateViewHolder.bind(currentChatDate);
                    }
                }

            }
            if (currentChatDate == null)
                chatHeaderLayout.setVisibility(View.INVISIBLE);
            else
                chatHeaderLayout.setVisibility(View.VISIBLE);
            lastIndex = firstVisibleItem;
        }
    }

    /**
     * Walks back from from to 0 and returns the first header found. A start below 0 returns null
     * at once.
     */
    private ChatDate findPreviousChatDate(int from) {
        for (int i = from; i >= 0; i--) {
            ChatElement item = chatMessages.get(i);
            if (item instanceof ChatDate) {
                return (ChatDate) item;
            }
        }
        return null;
    }

    /**
     * Finds the input views and wires the voice recorder, the text watcher that swaps the send and
     * record buttons, and the send click handler.
     */
    protected void initFooter() {
        recordVoiceView = (RecordVoiceView) findViewById(R.id.recordVoiceView);
        sendTextLayout = (ViewGroup) findViewById(R.id.sendTextLayout);
        mutedBtn = findViewById(R.id.mutedBtn);
        mutedBtnTxt = (TextView) findViewById(R.id.mutedBtnTxt);
        inputLayout = (ViewGroup) findViewById(R.id.inputLayout);

        chatTxt = (EditText) findViewById(R.id.chat_edit_text1);
        chatSendBtn = (ImageView) findViewById(R.id.enter_chat1);
        attachBtn = (ImageView) findViewById(R.id.btnAttach);
        emojiButton = (ImageView) findViewById(R.id.emojiButton);

        replyLayout = (RepliedChatCell) findViewById(R.id.toReplyLayout);
        replyLayoutContainer = (RelativeLayout) findViewById(R.id.replyLayoutContainer);
        replyCloseBtn = (ImageView) findViewById(R.id.replyCloseBtn);

        chatTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showingEmoji) {
                    hideEmojiPopup();
                }
            }
        });

        // file and duration hold the last prepared recording until onSendVoice. Starting or
        // cancelling a recording clears file, so a cancelled take is never sent.
        recordVoiceView.setVoiceRecordingListener(new RecordVoiceView.VoiceRecordingListener() {
            File file = null;
            int duration = 0;

            @Override
            @TargetApi(23)
            public void onPermissionNeedListener() {
                // Asks for the audio group with request code 8, which onRequestPermissionsResult
                // handles. When a rationale should show, a dialog is shown instead of the request.
                if (Build.VERSION.SDK_INT >= 23 && !ApplicationContext.checkGroupPermissions(ApplicationContext.AUDIO_RECORD_PERMISSION)) {
                    if (!ApplicationContext.shouldShowRequestPermissionGroup(ChatActivity.this, ApplicationContext.AUDIO_RECORD_PERMISSION))
                        requestPermissions(ApplicationContext.AUDIO_RECORD_PERMISSION, 8);
                    else
                        ApplicationContext.createPermissionDialog(getActivity(), getString(R.string.app_name), getString(R.string.PermissionNoAudioRecord));
                }
            }

            @Override
            public void onRecordStarted() {
                Log.i("CHAT_ACTIVITY", "Record started.");
                isRecordingVoice.set(true);
                updateRecordingVoiceStateTask();
                recordVoiceView.setBackgroundColor(0xFFF5F5F5);
                file = null;
            }

            @Override
            public void onRecordCanceled() {
                Log.i("CHAT_ACTIVITY", "Record canceled.");
                isRecordingVoice.set(false);
                updateRecordingVoiceStateTask();
                // If text was typed before recording, cancelling swaps the send button back in.
                if (chatTxt.getText().toString().length() > 0) {
                    chatSendBtn.setVisibility(View.VISIBLE);
                    recordVoiceView.setVisibility(View.INVISIBLE);
                }
                recordVoiceView.setBackgroundColor(0x00F5F5F5);
                file = null;
            }

            @Override
            public void onVoicePrepared(File file, int duration) {
                Log.i("CHAT_ACTIVITY", "Record completed: " + file.toString() + " duration: " + duration);
                isRecordingVoice.set(false);
                updateRecordingVoiceStateTask();
                this.file = file;
                this.duration = duration;
            }

            @Override
            public void onSendVoice() {
                if (file == null) {
                    Log.w("CHAT_ACTIVITY", "Voice file is null");
                } else {
                    sendVoiceMessage(file, duration);
                }
            }
        });

        chatTxt.addTextChangedListener(createSendTextWatcherForVoiceIcon());

        // sendMessageClickListener is a field initialised with the instance, so it already exists
        // here.
        chatSendBtn.setOnClickListener(this.sendMessageClickListener);
    }

    protected void updateRecordingVoiceStateTask() {
    }

    protected void updateSendingFileStateTask() {
    }

    protected void setInputState(int state) {
        switch (state) {
            case INPUT_STATE_NOT_ALLOWED:
                mutedBtn.setVisibility(View.VISIBLE);
                inputLayout.setVisibility(View.GONE);
                attachBtn.setVisibility(View.GONE);
                break;
            default:
                mutedBtn.setVisibility(View.GONE);
                inputLayout.setVisibility(View.VISIBLE);
                attachBtn.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Builds the watcher that swaps the send button and the voice recorder. Text shows the send
     * button unless a recording is in progress; empty text shows the recorder. Each swap first
     * checks the current visibility, so repeated events change nothing.
     */
    protected SendTextWatcher createSendTextWatcherForVoiceIcon() {
        return new SendTextWatcher(chatSendBtn, chatTxt) {
            @Override
            protected void onNotEmpty() {
                super.onNotEmpty();
                if (!recordVoiceView.isRecording && !(chatSendBtn.getVisibility() == View.VISIBLE)) {
                    chatSendBtn.setVisibility(View.VISIBLE);
                    recordVoiceView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            protected void onEmpty() {
                super.onEmpty();
                if (chatSendBtn.getVisibility() == View.VISIBLE) {
                    chatSendBtn.setVisibility(View.INVISIBLE);
                    recordVoiceView.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Loads emoji data and reports progress on the blocking overlay. Each callback returns at once
     * after the activity is destroyed, and ignores the BadTokenException raised when the window is
     * gone. Success clears the overlay, starts communication and only then enables the emoji
     * button. Failure offers a retry, which calls this method again, or exit.
     */
    private void initEmojis() {
        EmojiV2.loadEmojies(new EmojiV2.EmojiLoadListener() {
            @Override
            public void onStarted() {
                if (isActivityDestroyed)
                    return;
                try {
                    // The percentage text goes to STATUS_DOWNLOADING_FILES as params[0]. The
                    // blocking flag shows it without the sooskiState hold.
                    String text = Util.persianNumbers("در حال آماده سازی" + " (0%)");
                    updateChatStatus(true, STATUS_DOWNLOADING_FILES, text);
                } catch (WindowManager.BadTokenException e) {

                }
            }

            @Override
            public void onProgress(int percentage) {
                if (isActivityDestroyed)
                    return;
                try {
                    String text = Util.persianNumbers("در حال آماده سازی" + " (" + percentage + "%)");
                    updateChatStatus(true, STATUS_DOWNLOADING_FILES, text);
                } catch (WindowManager.BadTokenException e) {

                }
            }

            @Override
            public void onSuccess() {
                if (isActivityDestroyed)
                    return;
                try {
                    setBlockingChatStatusMessage(null);

                    startCommunication();

                    emojiButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showEmojiPopup(!showingEmoji);
                        }
                    });
                } catch (WindowManager.BadTokenException e) {

                }
            }

            @Override
            public void onFailure() {
                if (isActivityDestroyed)
                    return;
                try {
                    String message = "خطا در دریافت اطلاعات مورد نیاز برنامه.";
                    new android.app.AlertDialog.Builder(ChatActivity.this)
                            .setTitle("خطا در برقراری ارتباط")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("تلاش مجدد", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    initEmojis();
                                }
                            })
                            .setNegativeButton("خروج", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                } catch (WindowManager.BadTokenException e) {

                }
            }
        });
    }

    /**
     * Registers this listener for the context and, once, the CallbackCenter observers, then checks
     * the service in the background. If it is not both running and listening,
     * startMessagingService starts it and subscribes. Otherwise the parser is started if needed
     * and a subscription sent unless one is in place or pending.
     */
    protected void startCommunication() {
        MessageController.getInstance().register(getCurrentChatContext(), this);
        if (!this.observersRegistered) {
            this.observersRegistered = true;
            this.registerObservers();
        }
        new CAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return chatService.isRunning() && chatService.isListening();
            }

            @Override
            protected void onPostExecute(Boolean isRunning) {
                if (!isRunning) {
                    startMessagingService();
                } else {
                    if (!messageParser.isRunning())
                        messageParser.start();
                    if (!subscribed && !subscribing) {
                        updateChatStatus(STATUS_SUBSCRIBING);
                        subscribe();
                    }
                }
            }
        }.execute();
    }

    /**
     * Marks the message SENDING and redraws it. Media without a server GUID or MediaId is uploaded
     * again from the task MediaController keeps under the message's hashCode: a bitmap goes
     * through the image path, a file through the voice path only. If no task is kept, nothing more
     * is sent. Other messages are sent again as they are.
     */
    protected void resendMessage(final ChatMessage message) {
        int pos = chatMessages.indexOf(message);
        message.messageStatus = ChatMessage.Status.SENDING;
        if (pos != -1)
            listAdapter.notifyItemChanged(pos);
        if (message.media != null && (message.media.mGUID == null || message.media.MediaId == 0)) {
            if (mediaController.getUploadTaskForChat(message.hashCode()) != null) {
                UploadTask task = mediaController.getUploadTaskForChat(message.hashCode());
                if (task instanceof BitmapUploadTask) {
                    Bitmap bmp = (Bitmap) task.getResource();
                    sendImageMessage(bmp, message);
                } else if (task instanceof FileUploadTask) {
                    File file = (File) task.getResource();
                    switch (message.media.Type) {
                        case Media.TYPE_VOICE:
                            sendVoiceMessage(message, file);
                            break;
                    }

                }
            }
        } else
            new CAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    chatService.sendMessage(ChatActivity.this.getCurrentChatContext(), message);
                    return null;
                }
            }.execute();
    }

    /**
     * Text that is blank after trimming is ignored. The message is added before sending so it
     * shows as SENDING; onMessageSent later finds it by random, sender id and sentTime. Scrolling
     * follows isAutoScrollEnable and whether the message is a reply.
     */
    protected void sendTextMessage(String text) {
        if (text.trim().length() != 0) {
            final ChatMessage message = createMessage();
            message.messageText = text.trim();
            new CAsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    listAdapter.add(message);
                    if (isAutoScrollEnable || message.origin == null)
                        chatListView.scrollToEnd();
                    // The outgoing sound is loaded on first use only; the first play is covered by
                    // the load-complete listener.
                    if (soundOut == 0 && !soundOutLoaded) {
                        soundOutLoaded = true;
                        soundOut = soundPool.load(ApplicationContext.getInstance(), R.raw.sound_out, 1);
                    }

                    if (soundOut != 0) {
                        soundPool.play(soundOut, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                }

                @Override
                protected Void doInBackground(Void... params) {
                    chatService.sendMessage(getCurrentChatContext(), message);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Only sends the request. The row is removed when onMessageDeleted reports the deletion.
     */
    protected void deleteMessage(final ChatMessage message) {
        new CAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                chatService.deleteMessage(getCurrentChatContext(), message);
                return null;
            }
        }.execute();
    }

    /**
     * Sends the rating in the background; nothing in the list changes here.
     */
    protected void sendRate(final RateChatMessage rateChatMessage) {
        new CAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                chatService.sendRate(getCurrentChatContext(), rateChatMessage);
                return null;
            }
        }.execute();
    }

    /**
     * flag is the position chosen in the spinner of the report dialog.
     */
    protected void reportMessage(final ChatMessage message, final int flag) {
        new CAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                chatService.reportMessage(getCurrentChatContext(), message, flag);
                return null;
            }
        }.execute();
    }

    /**
     * Blank texts are dropped, but kept texts are not trimmed, unlike in sendTextMessage. All
     * messages are added with one addAll, which gives one range insert, then sent in order with a
     * 100 ms pause; an interrupt is printed and the loop goes on.
     */
    protected void sendTextMessageList(final List<String> textList) {
        final List<ChatMessage> chatMessages = new ArrayList<>();
        for (String text : textList
                ) {
            if (text.trim().length() != 0) {
                ChatMessage msg = createMessage();
                msg.messageText = text;
                chatMessages.add(msg);
            }
        }
        new CAsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (!chatMessages.isEmpty()) {
                    ChatActivity.this.chatMessages.addAll(chatMessages);
                    if (isAutoScrollEnable)
                        chatListView.scrollToEnd();
                }

                if (soundOut == 0 && !soundOutLoaded) {
                    soundOutLoaded = true;
                    soundOut = soundPool.load(ApplicationContext.getInstance(), R.raw.sound_out, 1);
                }

                if (soundOut != 0) {
                    soundPool.play(soundOut, 1.0f, 1.0f, 1, 0, 1.0f);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                for (ChatMessage msg :
                        chatMessages) {
                    chatService.sendMessage(ChatActivity.this.getCurrentChatContext(), msg);
                    try {
                        Thread.sleep(SEND_BATCH_MESSAGE_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Fills the fields used to match the server's echo: random, sender, and sentTime equal to
     * dateTime. A pending reply becomes the origin; clearing replyMessage is left to the caller.
     */
    private ChatMessage createMessage() {
        ChatMessage message = new ChatMessage();
        message.sender = this.currentUser;
        message.dateTime = System.currentTimeMillis();
        message.sentTime = message.dateTime;
        message.random = random.nextInt();
        message.senderColor = currentUserColor;
        message.messageStatus = ChatMessage.Status.SENDING;
        message.sendingType = ChatMessage.SendingType.OUTGOING;
        message.context = getCurrentChatContext();
        if (replyMessage != null) {
            message.origin = replyMessage;
            message.originType = ChatMessage.MessageOriginType.REPLY;
        }
        return message;
    }

    /**
     * Seeding Random with the sender id fixes the color per user. Red is drawn from 0–249 and
     * green and blue from 0–254, at full alpha, then passed through Utils.shadowColor with 0.6.
     */
    public static int getRandomColor(long senderId) {
        Random random = new Random(senderId);
        int a = 0xFF, r = random.nextInt(250), g = random.nextInt(255), b = random.nextInt(255), c = Color.argb(a, r, g, b);
        return Utils.shadowColor(c, 0.6f);
    }


    /**
     * Keeps the local path in mediaUrl, shows the message, and registers the upload with
     * MediaController under the message's hashCode, which resendMessage uses to find it again.
     */
    protected void sendVoiceMessage(File voiceFile, int duration) {
        Media media = new Media();
        media.Info.duration = duration;
        media.Type = Media.TYPE_VOICE;
        media.mediaUrl = voiceFile.getAbsolutePath();
        ChatMessage message = createMessage();
        message.media = media;
        listAdapter.add(message);
        chatListView.scrollToEnd();
        mediaController.initiateUploadVoiceForChat(this, voiceFile, message.hashCode());
        sendVoiceMessage(message, voiceFile);
    }

    /**
     * With a slot, its GUID and MediaId are copied onto the message and the slot's mediaUrl is set
     * to the local path. A null slot leaves the message without ids, and onPostExecute marks it
     * NOT_SENT.
     */
    private void sendVoiceMessage(final ChatMessage message, final File oldFile) {
        new UploadAndSendMediaTask(message, oldFile) {
            @Override
            protected MediaUploadSlot doInBackground(Void... params) {
                MediaUploadSlot slot = chatService.getUploadUri(Media.TYPE_VOICE);
                if (slot != null) {
                    message.media.mGUID = slot.media.mGUID;
                    message.media.MediaId = slot.media.MediaId;
                    slot.media.mediaUrl = message.media.mediaUrl;
                }
                return slot;
            }
        }.execute();
    }

    /**
     * Records the bitmap size on the media, then follows the same steps as the voice path, with
     * the bitmap registered as the upload resource.
     */
    protected void sendImageMessage(Bitmap bm) {
        Media media = new Media();
        media.Info.width = bm.getWidth();
        media.Info.height = bm.getHeight();
        media.Type = Media.TYPE_IMAGE;
        ChatMessage message = createMessage();
        message.media = media;
        listAdapter.add(message);
        chatListView.scrollToEnd();
        mediaController.initiateUploadForChat(this, bm, message.hashCode());
        sendImageMessage(bm, message);
    }

    /**
     * Here mediaUrl comes from the slot. The bitmap is stored in MediaController and, if no cache
     * file exists for the media, also written as JPEG at quality 90 to its cache path. A write
     * failure is only logged, and the slot is still returned.
     */
    private void sendImageMessage(final Bitmap bm, final ChatMessage message) {
        new UploadAndSendMediaTask(message) {
            @Override
            protected MediaUploadSlot doInBackground(Void... params) {
                MediaUploadSlot slot = chatService.getUploadUri(Media.TYPE_IMAGE);
                if (slot != null) {
                    message.media.mGUID = slot.media.mGUID;
                    message.media.MediaId = slot.media.MediaId;
                    message.media.mediaUrl = slot.media.mediaUrl;
                }
                mediaController.store(message.media, bm);
                if (!mediaController.existsInCache(message.media)) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(mediaController.getMediaCachePath(message.media));
                        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } catch (Exception e) {
                        Log.w(getClass().getSimpleName(), "Unable to create bitmap cache file.");
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                Log.w(getClass().getSimpleName(), "Unable to close OutputStream");
                            }
                        }
                    }
                }
                return slot;
            }
        }.execute();
    }

    /**
     * Subclasses only fetch the upload slot in doInBackground. Before that step, the reply bar is
     * closed; the message already took the reply in createMessage. After it, a slot starts the
     * upload and a null slot marks the message NOT_SENT.
     */
    public abstract class UploadAndSendMediaTask extends CAsyncTask<Void, Void, MediaUploadSlot> {
        ChatMessage message;
        File oldFile = null;

        public UploadAndSendMediaTask(ChatMessage message) {
            this.message = message;
        }

        public UploadAndSendMediaTask(ChatMessage message, File oldFile) {
            this.message = message;
            this.oldFile = oldFile;
        }

        @Override
        protected void onPreExecute() {
            if (replyLayoutContainer.getVisibility() == View.VISIBLE) {
                replyLayoutContainer.setVisibility(View.GONE);
                replyMessage = null;
            }

            if (isAutoScrollEnable || message.origin == null)
                chatListView.scrollToEnd();

            if (soundOut == 0 && !soundOutLoaded) {
                soundOutLoaded = true;
                soundOut = soundPool.load(ApplicationContext.getInstance(), R.raw.sound_out, 1);
            }

            if (soundOut != 0) {
                soundPool.play(soundOut, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        }

        @Override
        protected void onPostExecute(MediaUploadSlot slot) {
            if (slot != null) {
                // The upload is keyed by the message's hashCode, as registered when the message
                // was created.
                mediaController.beginUploadForChat(slot, new DownloadCallback() {
                    @Override
                    public void downloadStarted() {
                        isSendingFile.set(true);
                        updateSendingFileStateTask();
                    }

                    @Override
                    public void downloadProgress(int progress) {

                    }

                    // On completion, a voice file not yet in the cache is first moved to the
                    // media's local path, then the message is sent. isSendingFile clears as soon
                    // as that task is started, not when the send ends.
                    @Override
                    public void downloadCompleted() {
                        new CAsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                if (oldFile != null && !mediaController.existsInCache(message.media)) {
                                    rename();
                                }
                                chatService.sendMessage(getCurrentChatContext(), message);
                                return null;
                            }
                        }.execute();
                        isSendingFile.set(false);
                        updateSendingFileStateTask();
                    }

                    // A failed upload removes the message from the list instead of marking it
                    // NOT_SENT.
                    @Override
                    public void downloadFailed() {
                        isSendingFile.set(false);
                        updateSendingFileStateTask();
                        listAdapter.remove(message);
                    }
                }, message.hashCode());
            } else {
                message.messageStatus = ChatMessage.Status.NOT_SENT;
                listAdapter.notifyItemChanged(chatMessages.lastIndexOf(message));
            }
        }

        /**
         * Deletes any file at the local path for the media, creates an empty one, then renames the
         * recording onto it. An IOException is printed, and the recording then stays where it was.
         */
        void rename() {
            String localPath = ApplicationContext.getInstance().getLocalPath(message.media);
            File file = new File(localPath);
            if (file.exists())
                file.delete();
            try {
                file.createNewFile();
                oldFile.renameTo(file);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Subclass hooks: the adapter for this screen, the actions the user may take, and the chat
     * context that every request and callback filter uses.
     */
    protected abstract T createChatListAdapter();

    protected abstract AllowActions getAllowActions();

    protected abstract ChatContext getCurrentChatContext();

    /**
     * Cancelling, by the back key or by an outside touch when allowed, calls onClickListener with
     * which 0, as if the button were pressed. When not cancelable, the back key also runs
     * onBackPressed. The dialog is not shown while finishing, and a RuntimeException from show is
     * logged.
     */
    protected void showServiceMessageDialog(String title, String message, String btnText, final boolean dialogCancelable, final DialogInterface.OnClickListener onClickListener) {
        final AlertDialog.Builder serviceMessageDialogBuilder = new AlertDialog.Builder(this);
        serviceMessageDialogBuilder.setPositiveButton(btnText, onClickListener)
                .setTitle(title)
                .setMessage(message)

                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (onClickListener != null) {
                            onClickListener.onClick(dialog, 0);
                        }
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK

                        && event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled()) {
                    dialog.cancel();
                    if (!dialogCancelable) {
                        onBackPressed();
                    }
                    return true;
                }
                return false;
            }
        });
        AlertDialog serviceMessageDialog = serviceMessageDialogBuilder.create();
        serviceMessageDialog.setCanceledOnTouchOutside(dialogCancelable);
        try {
            if (!isFinishing()) {
                serviceMessageDialog.show();
            }
        } catch (RuntimeException e) {
            Log.w("ChatActivity", "An error occurred while processing service message.");
        }
    }

    /**
     * The exit tag only dismisses the sheet. Other tags dismiss it with the button, prepare
     * directories and run processSelectedAttach once storage access is granted. Below API 23 that
     * access is granted at install; otherwise it is requested with code 5 or explained in a
     * dialog. After a grant the user must choose again.
     */
    protected void createChatAttachView() {
        BottomSheet.Builder builder = new BottomSheet.Builder(this);
        builder.setApplyTopPaddings(false);
        builder.setUseRevealAnimation();
        final ChatAttachView chatAttachView = newChatAttachView();
        chatAttachView.setDelegate(new ChatAttachView.ChatAttachViewDelegate() {
            @Override
            public void didPressedButton(int button, String tag) {
                if (tag.equals(getResources().getString(R.string.ChatExitBtn))) {
                    chatAttachViewSheet.dismiss();
                } else {
                    if (chatAttachViewSheet != null)
                        chatAttachViewSheet.dismissWithButtonClick(button);

                    ApplicationContext.getInstance().prepareDirectories();
                    if (Build.VERSION.SDK_INT < 23) {
                        processSelectedAttach(tag);
                    } else if (ApplicationContext.checkGroupPermissions(ApplicationContext.STORAGE_PERMISSIONS)) {
                        processSelectedAttach(tag);
                    } else if (!ApplicationContext.shouldShowRequestPermissionGroup(getActivity(), ApplicationContext.STORAGE_PERMISSIONS)) {
                        requestPermissions(ApplicationContext.STORAGE_PERMISSIONS, 5);
                    } else {
                        ApplicationContext.createPermissionDialog(getActivity(), getString(R.string.app_name), getString(R.string.PermissionNoStorage));
                    }
                }
            }
        });
        builder.setCustomView(chatAttachView);
        builder.setDelegate(new BottomSheet.BottomSheetDelegate() {
            @Override
            public void onRevealAnimationStart(boolean open) {
                chatAttachView.onRevealAnimationStart(open);
            }

            @Override
            public void onRevealAnimationProgress(boolean open, float radius, int x, int y) {
                chatAttachView.onRevealAnimationProgress(open, radius, x, y);
            }

            @Override
            public void onRevealAnimationEnd(boolean open) {
                chatAttachView.onRevealAnimationEnd(open);
            }

            @Override
            public void onOpenAnimationEnd() {
                chatAttachView.onRevealAnimationEnd(true);
            }

            @Override
            public View getRevealView() {
                return attachBtn;
            }
        });

        chatAttachViewSheet = builder.create();
    }

    protected ChatAttachView newChatAttachView() {
        return new ChatAttachView(this);
    }

    /**
     * Matches the tag against string resources. Only camera and gallery act here; the other
     * handlers are empty hooks for subclasses.
     */
    protected void processSelectedAttach(String type) {
        if (type.equals(getString(R.string.ChatCamera))) {
            sendImageFromCamera();
        } else if (type.equals(getString(R.string.ChatGallery))) {
            sendImageFromGallery();
        } else if (type.equals(getString(R.string.ChatVideo))) {
            sendVideoFromCamera();
        } else if (type.equals(getString(R.string.AttachAudio))) {
            sendAudioFile();
        } else if (type.equals(getString(R.string.ChatDocument))) {
            sendDocument();
        } else if (type.equals(getString(R.string.AttachContact))) {
            sendContact();
        } else if (type.equals(getString(R.string.ChatLocation))) {
            sendLocation();
        }
    }

    protected void sendLocation() {
    }

    protected void sendContact() {
    }

    protected void sendDocument() {
    }

    protected void sendAudioFile() {
    }

    protected void sendVideoFromCamera() {
    }

    /**
     * Checks storage permission again and opens an image picker with SELECT_FILE. Without
     * permission it shows the explanation dialog.
     */
    protected void sendImageFromGallery() {
        if (ApplicationContext.checkGroupPermissions(ApplicationContext.STORAGE_PERMISSIONS)) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "انتخاب عکس"), SELECT_FILE);
        } else {
            ApplicationContext.createPermissionDialog(getActivity(), getString(R.string.app_name), getString(R.string.PermissionNoStorage));
        }
    }

    protected void sendImageFromCamera() {
        dispatchTakePictureIntent();
    }

    private Uri mImageUri;

    /**
     * mImageUri keeps the file URI for reading the capture back in onActivityResult. If the file
     * cannot be created, no camera is started.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
            ex.printStackTrace();
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            mImageUri = Uri.fromFile(photoFile);
            // The camera app gets a content URI granted for writing; a file URI would throw
            // FileUriExposedException from Android 7 on.
            Uri outputUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            // The URI is also set as ClipData so that the write grant flag covers it.
            takePictureIntent.setClipData(ClipData.newRawUri("", outputUri));
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(takePictureIntent, REQUEST_CAMERA);
        }
    }

    /**
     * Saves mImageUri because the activity may be recreated while the camera app is in front;
     * onRestoreInstanceState reads it back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mImageUri != null)
            outState.putParcelable("IMAGE_URI", mImageUri);
        else
            outState.remove("IMAGE_URI");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mImageUri = savedInstanceState.getParcelable("IMAGE_URI");
    }

    /**
     * Names the file from the current time, to the second, in the images path. An existing file
     * with that name is deleted, and an empty one is created for the camera to fill.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "." + "jpg";
        File image = new File(ApplicationContext.getInstance().getImagesPath(), imageFileName);
        if (image.exists())
            image.delete();
        image.createNewFile();
        return image;
    }

    /**
     * Only RESULT_OK is handled. The camera path reads the captured file. The gallery path turns
     * the URI into a file path, decodes within 1500 pixels and corrects EXIF rotation. Any bitmap
     * is then scaled so its longer side is at most 1500, and sent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bm = null;
            if (requestCode == REQUEST_CAMERA) {
                Log.i(getClass().getSimpleName(), "Image uri taking from camera is: " + mImageUri);
                bm = grabImage();
            } else if (requestCode == SELECT_FILE) {
                String selectedImagePath;
                // Encoded spaces are turned back into spaces before parsing. The DATA column gives
                // the file path. Without a cursor, the URI path is used if that file exists;
                // otherwise a toast ends the handling.
                Uri selectedImageUri = Uri.parse(data.getData().toString().replace("%20", " "));
                String[] projection = {MediaStore.MediaColumns.DATA};
                CursorLoader cursorLoader = new CursorLoader(getActivity(), selectedImageUri, projection, null, null, null);
                Cursor cursor = cursorLoader.loadInBackground();
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    cursor.moveToFirst();
                    selectedImagePath = cursor.getString(column_index);
                    cursor.close();
                } else {
                    selectedImagePath = new File(selectedImageUri.getPath()).exists() ? selectedImageUri.getPath() : null;
                    if (selectedImagePath == null) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "خطا در انتخاب فایل از گالری", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                }
                bm = MediaController.getBitmapEfficiently(selectedImagePath, MAX_IMAGE_TO_CROP_PIXEL, MAX_IMAGE_TO_CROP_PIXEL);
                bm = rotateBitmapIfNeeded(bm, selectedImagePath);
            }

            if (bm != null) {
                int bmWidth = bm.getWidth();
                int bmHeight = bm.getHeight();

                // Keeps the aspect ratio. Example: 3000×2000 has ratio 1.5 and becomes 1500×1000;
                // 1200×1800 has ratio 0.667 and becomes 1000×1500. Images within the bound keep
                // their size.
                double bmRatio = bmWidth / (double) bmHeight;
                if (bmWidth > bmHeight && bmWidth > MAX_IMAGE_TO_CROP_PIXEL) {
                    bmWidth = MAX_IMAGE_TO_CROP_PIXEL;
                    bmHeight = (int) (bmWidth / bmRatio);
                } else if (bmHeight > MAX_IMAGE_TO_CROP_PIXEL) {
                    bmHeight = MAX_IMAGE_TO_CROP_PIXEL;
                    bmWidth = (int) (bmHeight * bmRatio);
                }

                bm = Bitmap.createScaledBitmap(bm, bmWidth, bmHeight, true);
                ChatActivity.this.sendImageMessage(bm);
            }
        }
    }

    /**
     * Reads the EXIF orientation from path and rotates only for 90, 180 and 270. Other values,
     * including mirrored ones, return the bitmap unchanged, as does any exception.
     */
    private Bitmap rotateBitmapIfNeeded(Bitmap bitmap, String path) {
        Bitmap rotatedBitmap = bitmap;
        try {
            Matrix matrix = new Matrix();
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotation = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
            matrix.preRotate(rotation);
            if (rotation != 0)
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            Log.i("MediaController", "Exception while rotating bitmap: " + e.toString());
        }
        return rotatedBitmap;
    }

    /**
     * Polls the content resolver until it returns a bitmap: up to 501 attempts with 10 ms sleeps,
     * about 5 s. Any exception ends the loop and returns what was read so far. Before rotating,
     * MediaController is emptied when free memory is below the bitmap's byte size.
     */
    public Bitmap grabImage() {
        Bitmap bitmap = null;
        getActivity().getContentResolver().notifyChange(mImageUri, null);
        ContentResolver cr = getActivity().getContentResolver();

        int maxTryCount = 500;
        int intervalMillis = 10;
        int tryCount = 0;
        while (true) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(cr, mImageUri);
                if (bitmap != null) {
                    if (ApplicationContext.getFreeMemorySize() < MediaController.getBytes(bitmap))
                        MediaController.getInstance().releaseAll();
                    bitmap = rotateBitmapIfNeeded(bitmap, mImageUri.getPath());
                    break;
                }
                Thread.sleep(intervalMillis);
                tryCount++;
                if (tryCount > maxTryCount)
                    break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return bitmap;
    }

    /**
     * Code 5 is the storage group; on a grant, directories are prepared and the user is asked to
     * try again. Code 8 is audio recording; on a grant, the recorder is told.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ApplicationContext.getInstance().prepareDirectories();
                Toast.makeText(this, "لطفا مجددا تلاش نمایید.", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 8 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recordVoiceView.setPermissionGranted();
        }
    }

    /**
     * Takes a View so it can serve as a click handler. Shows the attach sheet built in
     * createChatAttachView.
     */
    public void showAttachView(View v) {
        showDialog(chatAttachViewSheet, false);
    }

    Dialog visibleDialog;

    public Dialog showDialog(Dialog dialog) {
        return showDialog(dialog, false);
    }

    /**
     * Keeps the dialog in visibleDialog until it is dismissed, and makes it cancel on an outside
     * touch. An exception while showing is printed and null is returned.
     */
    public Dialog showDialog(Dialog dialog, boolean allowInTransition) {
        try {
            visibleDialog = dialog;
            visibleDialog.setCanceledOnTouchOutside(true);
            visibleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    visibleDialog = null;
                }
            });
            visibleDialog.show();
            return visibleDialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Activity getActivity() {
        return this;
    }


    /**
     * The panel is a separate panel window on the activity's token, placed bottom-left and not
     * focusable, so the text field keeps focus. It is built once. Its height is the last keyboard
     * height, or the kbd_height preference, which defaults to 200 dp. When the keyboard is hidden,
     * the root gets bottom padding of that height so the list stays above the panel.
     */
    private void showEmojiPopup(boolean show) {

        showingEmoji = show;

        if (show) {
            if (emojiView == null) {
                if (getActivity() == null) {
                    return;
                }

                emojiView = new EmojiView(false, getActivity());
                emojiView.setListener(new EmojiView.Listener() {
                    public boolean onBackspace() {
                        // Returns false on empty text; otherwise sends a delete key press to the
                        // field.
                        if (chatTxt.length() == 0) {
                            return false;
                        }
                        chatTxt.dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_DEL));
                        return true;
                    }

                    // Inserts the emoji span at the cursor, or at 0 when there is none, then
                    // places the cursor after it. Example: cursor 5 and a span of length 2 leave
                    // the cursor at 7.
                    public void onEmojiSelected(String symbol) {
                        int i = chatTxt.getSelectionEnd();
                        if (i < 0) {
                            i = 0;
                        }
                        try {
                            CharSequence localCharSequence = EmojiV2.replaceEmoji(symbol, chatTxt.getPaint().getFontMetricsInt(), AndroidUtilities.dp(20), false);
                            chatTxt.setText(chatTxt.getText().insert(i, localCharSequence));
                            int j = i + localCharSequence.length();
                            chatTxt.setSelection(j, j);
                        } catch (Exception e) {
                            Log.e(this.getClass().getSimpleName(), "Error showing emoji");
                        }
                    }
                });

                windowLayoutParams = new WindowManager.LayoutParams();
                windowLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                windowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;

                windowLayoutParams.token = getActivity().getWindow().getDecorView().getWindowToken();
                windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }


            if (keyboardHeight <= 0) {
                keyboardHeight = Integer.valueOf(app.getFromPreferences("kbd_height", String.valueOf(AndroidUtilities.dp(200)), false));
            }
            int currentHeight = keyboardHeight;

            WindowManager wm = (WindowManager) app.getSystemService(Activity.WINDOW_SERVICE);
            windowLayoutParams.height = currentHeight;
            windowLayoutParams.width = AndroidUtilities.displaySize.x;

            // A panel already attached is removed and added again so the new size applies. If
            // adding fails, the method returns without padding the root.
            try {
                if (emojiView.getParent() != null) {
                    wm.removeViewImmediate(emojiView);
                }
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }

            try {
                wm.addView(emojiView, windowLayoutParams);
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
                return;
            }
            if (!keyboardVisible && sizeNotifierRelativeLayout != null) {
                sizeNotifierRelativeLayout.setPadding(0, 0, 0, currentHeight);
            }
        } else {
            // Hiding restores the smile icon, removes the window and clears the padding in a later
            // message on the layout's queue.
            if (emojiButton != null) {
                emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
            }
            removeEmojiWindow();
            if (sizeNotifierRelativeLayout != null) {
                sizeNotifierRelativeLayout.post(new Runnable() {
                    public void run() {
                        if (sizeNotifierRelativeLayout != null) {
                            sizeNotifierRelativeLayout.setPadding(0, 0, 0, 0);
                        }
                    }
                });
            }
        }
    }

    private void showRecordPanel(boolean show) {

        showingEmoji = show;

        if (show) {
            if (emojiView == null) {
                if (getActivity() == null) {
                    return;
                }

                emojiView = new EmojiView(false, getActivity());
                emojiView.setListener(new EmojiView.Listener() {
                    public boolean onBackspace() {
                        if (chatTxt.length() == 0) {
                            return false;
                        }
                        chatTxt.dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_DEL));
                        return true;
                    }

                    public void onEmojiSelected(String symbol) {
                        int i = chatTxt.getSelectionEnd();
                        if (i < 0) {
                            i = 0;
                        }
                        try {
                            CharSequence localCharSequence = EmojiV2.replaceEmoji(symbol, chatTxt.getPaint().getFontMetricsInt(), AndroidUtilities.dp(20), false);
                            chatTxt.setText(chatTxt.getText().insert(i, localCharSequence));
                            int j = i + localCharSequence.length();
                            chatTxt.setSelection(j, j);
                        } catch (Exception e) {
                            Log.e(this.getClass().getSimpleName(), "Error showing emoji");
                        }
                    }
                });

                windowLayoutParams = new WindowManager.LayoutParams();
                windowLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                windowLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;

                windowLayoutParams.token = getActivity().getWindow().getDecorView().getWindowToken();
                windowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }


            if (keyboardHeight <= 0) {
                keyboardHeight = Integer.valueOf(app.getFromPreferences("kbd_height", String.valueOf(AndroidUtilities.dp(200)), false));
            }
            int currentHeight = keyboardHeight;

            WindowManager wm = (WindowManager) app.getSystemService(Activity.WINDOW_SERVICE);
            windowLayoutParams.height = currentHeight;
            windowLayoutParams.width = AndroidUtilities.displaySize.x;

            try {
                if (emojiView.getParent() != null) {
                    wm.removeViewImmediate(emojiView);
                }
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }

            try {
                wm.addView(emojiView, windowLayoutParams);
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
                return;
            }
            if (!keyboardVisible && sizeNotifierRelativeLayout != null) {
                sizeNotifierRelativeLayout.setPadding(0, 0, 0, currentHeight);
            }
        } else {
            if (emojiButton != null) {
                emojiButton.setImageResource(R.drawable.ic_msg_panel_smiles);
            }
            removeEmojiWindow();
            if (sizeNotifierRelativeLayout != null) {
                sizeNotifierRelativeLayout.post(new Runnable() {
                    public void run() {
                        if (sizeNotifierRelativeLayout != null) {
                            sizeNotifierRelativeLayout.setPadding(0, 0, 0, 0);
                        }
                    }
                });
            }
        }
    }

    /**
     * Back first leaves select mode, then closes the emoji panel, and only then leaves the screen.
     * An IllegalStateException from the default handling is logged and the activity finished
     * directly.
     */
    @Override
    public void onBackPressed() {
        if (selectMode) {
            switchToNormalMode();
        } else if (showingEmoji) {
            showEmojiPopup(false);
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                super.finish();
                Log.w("ChatActivity", "onBackPressed illegalState.");
            }
        }
    }

    /**
     * Removes the panel only while it is attached; errors are logged.
     */
    private void removeEmojiWindow() {
        if (emojiView == null) {
            return;
        }

        try {
            if (emojiView.getParent() != null) {
                WindowManager wm = (WindowManager) app.getSystemService(Activity.WINDOW_SERVICE);
                wm.removeViewImmediate(emojiView);
            }
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }
    }

    public void hideEmojiPopup() {
        if (showingEmoji) {
            showEmojiPopup(false);
        }
    }

    public boolean isEmojiPopupShowing() {
        return showingEmoji;
    }

    /**
     * Foreground event handler, registered in registerObservers. Connection events update the
     * status and the subscription flags. Message events carry a ChatMessage or RateChatMessage in
     * params[0] and are handled only for this chat context, mostly in runnables posted to the
     * application handler.
     */
    @Override
    public synchronized void callback(int key, final Object... params) {
        if (key == CallbackCenter.networkDisconnected) {
            // Dropping both flags and the retry lets the next successful handshake subscribe
            // again.
            subscribed = false;
            subscribing = false;
            updateChatStatus(STATUS_WAITING_FOR_NETWORK);
            ApplicationContext.applicationHandler.removeCallbacks(reSubscribeRunnable);
        } else if (key == CallbackCenter.liveServerConnecting) {
            updateChatStatus(STATUS_CONNECTING);
        } else if (key == CallbackCenter.networkConnected) {
            updateChatStatus(STATUS_CONNECTING);
        } else if (key == CallbackCenter.successfulHandshake) {
            updateChatStatus(STATUS_CONNECTED);
            if (!messageParser.isRunning())
                messageParser.start();

            if (!subscribed && !subscribing) {
                updateChatStatus(STATUS_SUBSCRIBING);
                subscribe();
            }
        } else if (key == CallbackCenter.failureHandshake) {
            updateChatStatus(STATUS_HANDSHAKE_FAILED);
        } else if (key == CallbackCenter.liveServerDisconnected) {
            subscribed = false;
            subscribing = false;
            updateChatStatus(STATUS_DISCONNECTED);
            ApplicationContext.applicationHandler.removeCallbacks(reSubscribeRunnable);
        } else if (key == CallbackCenter.emojiDidLoaded) {
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (emojiView != null) {
                        emojiView.invalidateViews();
                    }
                    if (ChatActivity.this.chatListView != null) {
                        ChatActivity.this.chatListView.invalidate();
                    }
                }
            });

        } else if (key == CallbackCenter.ChatMessage_toDelete) {

            // The context check runs inside the posted runnable, so only messages of this chat are
            // deleted.
            final ChatMessage chatMessage = (ChatMessage) params[0];
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatContext chatContext = chatMessage.context;
                    if (isInCurrentContext(chatContext)) {
                        deleteMessage(chatMessage);
                    }
                }
            });
        } else if (key == CallbackCenter.ChatMessage_toReply) {
            // Opens the reply bar for origin. It clears the back queue, focuses the input and
            // shows the keyboard, sets up the reply cell by content kind, and stores origin in
            // replyMessage, which createMessage attaches to the next message. The close button
            // clears it again.
            final ChatMessage origin = (ChatMessage) params[0];
            ChatContext chatContext = origin.context;
            if (isInCurrentContext(chatContext)) {
                ApplicationContext.applicationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        backScrollQueue.clear();
                        replyLayoutContainer.setVisibility(View.VISIBLE);
                        chatTxt.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // With the keyboard already open, showSoftInput is enough; otherwise
                        // toggleSoftInput opens it.
                        if (keyboardVisible) {
                            imm.showSoftInput(chatTxt, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        replyLayout.setSelfOrigin(true)
                                .setText(origin.messageText != null)
                                .setImage(origin.media != null && origin.media.Type == Media.TYPE_IMAGE)
                                .setVoice(origin.media != null && origin.media.Type == Media.TYPE_VOICE)
                                .create();
                        replyLayout.bind(origin);
                        replyLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                navigateToMessage(origin);
                            }
                        });
                        replyMessage = origin;
                        replyCloseBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                replyLayoutContainer.setVisibility(View.GONE);
                                replyMessage = null;
                            }
                        });
                    }
                });
            }
        } else if (key == CallbackCenter.ChatMessage_toReport) {
            // Shows a spinner of report reasons in a dialog. The chosen position is sent as the
            // report flag.
            final ChatMessage message = (ChatMessage) params[0];
            ChatContext chatContext = message.context;
            if (isInCurrentContext(chatContext)) {
                ApplicationContext.applicationHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ChatActivity.this, R.layout.spinner_item, R.id.text1, getResources().getStringArray(R.array.report_message_array));
                        final Spinner sp = new Spinner(ChatActivity.this, Spinner.MODE_DIALOG);
                        sp.setAdapter(adapter);
                        FrameLayout container = new FrameLayout(ChatActivity.this);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(0));
                        sp.setLayoutParams(lp);
                        container.addView(sp);

                        new AlertDialog.Builder(getActivity())
                                .setTitle("گزارش تخلف")
                                .setView(container)
                                .setPositiveButton("ارسال گزارش", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        reportMessage(message, sp.getSelectedItemPosition());
                                    }
                                }).setNegativeButton("لغو", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                    }
                });
            }
        } else if (key == CallbackCenter.ChatMessage_toResend) {
            final ChatMessage msg = (ChatMessage) params[0];
            ChatContext chatContext = msg.context;
            if (isInCurrentContext(chatContext)) {
                ApplicationContext.applicationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resendMessage(msg);
                    }
                });
            }
        } else if (key == CallbackCenter.ChatMessage_toSaveInGallery) {
            // Only messages with media can be saved. Permission handling matches the attach sheet,
            // with request code 5.
            final ChatMessage msg = (ChatMessage) params[0];
            ChatContext chatContext = msg.context;
            if (isInCurrentContext(chatContext)) {
                if (msg.media != null) {
                    ApplicationContext.applicationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT < 23) {
                                saveInGallery(msg.media);
                            } else if (ApplicationContext.checkGroupPermissions(ApplicationContext.STORAGE_PERMISSIONS)) {
                                saveInGallery(msg.media);
                            } else if (!ApplicationContext.shouldShowRequestPermissionGroup(getActivity(), ApplicationContext.STORAGE_PERMISSIONS)) {
                                requestPermissions(ApplicationContext.STORAGE_PERMISSIONS, 5);
                            } else {
                                ApplicationContext.createPermissionDialog(getActivity(), getString(R.string.app_name), getString(R.string.PermissionNoStorage));
                            }
                        }
                    });
                }
            }
        } else if (key == CallbackCenter.ChatMessage_toNavigate) {
            // Scrolls to the replied-to message. On success the replying message is pushed so the
            // fab can come back to it. The queue is kept only when its top message is a reply to
            // the current one, so chains survive: after jumping from A to its origin B, jumping on
            // from B keeps A, because A.origin equals B.
            final ChatMessage chatMessage = (ChatMessage) params[0];
            final ChatMessage destMessage = chatMessage.origin;
            ChatContext chatContext = chatMessage.context;
            if (isInCurrentContext(chatContext)) {
                ApplicationContext.applicationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean result = navigateToMessage(destMessage);
                        if (result) {
                            if (!backScrollQueue.isEmpty() && !backScrollQueue.peek().origin.equals(chatMessage)) {
                                backScrollQueue.clear();
                            }
                            // A message already on top of the queue is not pushed twice.
                            if (backScrollQueue.isEmpty() || chatMessage != backScrollQueue.peek())
                                backScrollQueue.push(chatMessage);
                        }
                    }
                });
            }
        } else if (key == CallbackCenter.ChatMessage_selected) {
            // Adds the message to the selection under the lock, enters select mode on the first
            // one, and shows the count through Utils.persianNumbers.
            final ChatMessage chatMessage = (ChatMessage) params[0];
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (selectedListLock) {
                        selectedMessages.add(chatMessage);
                        if (!selectMode)
                            switchToSelectMode();
                        selectedCount.setText(Utils.persianNumbers(String.valueOf(selectedMessages.size())));
                    }
                }
            });
        } else if (key == CallbackCenter.ChatMessage_deselected) {
            // Removing the last selected message leaves select mode.
            final ChatMessage chatMessage = (ChatMessage) params[0];
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (selectedListLock) {
                        selectedMessages.remove(chatMessage);
                        if (selectedMessages.isEmpty()) {
                            switchToNormalMode();
                        } else {
                            selectedCount.setText(Utils.persianNumbers(String.valueOf(selectedMessages.size())));
                        }
                    }
                }
            });
        } else if (key == CallbackCenter.RateChatMessage_toSend) {
            final RateChatMessage rateChatMessage = (RateChatMessage) params[0];
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    ChatContext chatContext = rateChatMessage.context;
                    if (isInCurrentContext(chatContext)) {
                        sendRate(rateChatMessage);
                    }
                }
            });
        }
    }

    /**
     * Handles an empty reply for the pending request only. For the first page, the normal list
     * path runs with an empty list, so the loaders reset and initiated becomes true. For older
     * pages the top loader is hidden; for newer ones the bottom loader is hidden and the status
     * completed. Replies that match no pending request are ignored.
     */
    @Override
    public void onEmptyMessageListReceived() {
        if (lastRequestKey == INIT_MESSAGES && (requestState == REQUEST_STATE_LOADING || requestState == REQUEST_STATE_INITIATED)) {
            requestState = REQUEST_STATE_FINISHED;
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    newMessageListReceived(new ArrayList<ChatMessage>());
                    if (!initiated)
                        updateChatStatus(STATUS_MESSAGES_INITIATED);
                    else
                        updateChatStatus(STATUS_MESSAGES_UPDATED);
                    initiated = true;
                }
            });
        } else if (lastRequestKey == LOAD_OLDER_MESSAGES && requestState == REQUEST_STATE_LOADING) {
            requestState = REQUEST_STATE_FINISHED;
            topOnDemandLoading.visible = false;
            topOnDemandLoading.inProgress = false;
            listAdapter.notifyItemChanged(0);
        } else if (lastRequestKey == LOAD_NEWER_MESSAGES && requestState == REQUEST_STATE_LOADING) {
            requestState = REQUEST_STATE_FINISHED;
            this.bottomOnDemandLoading.visible = false;
            this.bottomOnDemandLoading.inProgress = false;
            listAdapter.notifyItemChanged(listAdapter.getItemCount() - 1);
            updateChatStatus(STATUS_MESSAGES_UPDATED);
        }
    }

    /**
     * Each message gets its color and its media fetch first. newMessageListReceived removes
     * messages already present from the list in place, so afterInsertPrepare runs only on the ones
     * added. The status is completed and initiated set after every call.
     */
    @Override
    public void onMessageListReceived(List<ChatMessage> messages) {

        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage message = messages.get(i);
            preInsertPrepare(message);
        }

        if (!messages.isEmpty()) {
            newMessageListReceived(messages);
            for (int i = messages.size() - 1; i >= 0; i--) {
                ChatMessage message = messages.get(i);
                afterInsertPrepare(message);
            }
        }
        if (!initiated)
            updateChatStatus(STATUS_MESSAGES_INITIATED);
        else
            updateChatStatus(STATUS_MESSAGES_UPDATED);
        initiated = true;
    }

    /**
     * Any non-null reply cancels the retry, and only OK counts as success and goes on to load
     * messages. A null reply shows a toast and a failed status and leaves the retry posted, which
     * then does nothing since subscribing is false.
     */
    @Override
    public void onSubscribeResponse(String replyStatus) {

        subscribing = false;
        if (replyStatus != null) {
            ApplicationContext.applicationHandler.removeCallbacks(reSubscribeRunnable);
            if (!replyStatus.equalsIgnoreCase("OK")) {
                updateChatStatus(STATUS_SUBSCRIBE_FAILED);
            } else {
                updateChatStatus(STATUS_SUBSCRIBE_SUCCESSFUL);
                onSuccessfulSubscribe();
            }
        } else {
            updateChatStatus(STATUS_SUBSCRIBE_FAILED);
            Toast.makeText(this, "خطای نامشخص", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses indexOf, so the target must equal a row in the list. A miss shows a toast and returns
     * false, which leaves the back queue unchanged.
     */
    private boolean navigateToMessage(ChatMessage targetMessage) {
        boolean result;
        int destPos = this.chatMessages.indexOf(targetMessage);
        if (destPos != -1) {
            result = true;
            this.chatListView.scrollToPosition(destPos);
        } else {
            result = false;
            Toast.makeText(ChatActivity.this, "پیام مورد نظر یافت نشد.", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Finds the local copy of an own message the server has confirmed. Searching from the newest
     * message, among outgoing messages still SENDING, it matches random, sender id and sentTime,
     * marks the copy SENT and returns it. Returns null when nothing matches.
     */
    private ChatMessage findReferencedChatMessage(ChatMessage calledChatMessage) {
        List<ChatMessage> chatMessageList = this.chatMessages.getChatMessages();
        for (int i = chatMessageList.size() - 1; i >= 0; i--) {
            ChatMessage item = chatMessageList.get(i);
            if (item.sendingType == ChatMessage.SendingType.OUTGOING) {
                if (item.messageStatus == ChatMessage.Status.SENDING) {
                    if (item.random == calledChatMessage.random
                            && item.sender.UserId == calledChatMessage.sender.UserId
                            && item.sentTime == calledChatMessage.sentTime) {
                        item.messageStatus = ChatMessage.Status.SENT;
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Downloads the media into the gallery and reports only completion or failure, by toast.
     */
    private void saveInGallery(final Media media) {
        mediaController.downloadToGallery(getActivity(), media, new DownloadCallback() {
            @Override
            public void downloadStarted() {

            }

            @Override
            public void downloadProgress(int progress) {

            }

            @Override
            public void downloadCompleted() {
                Toast.makeText(getActivity(), "در گالری ذخیره شد.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void downloadFailed() {
                Toast.makeText(getActivity(), "دانلود ناموفق", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * An incoming message while the last status was CONNECTING ends that status with the
     * completion code, which clears the text.
     */
    @Override
    public void onMessageReceived(ChatMessage message) {
        if (last_status == STATUS_CONNECTING) {
            if (initiated)
                updateChatStatus(STATUS_MESSAGES_UPDATED);
            else
                updateChatStatus(STATUS_MESSAGES_INITIATED);
        }
        preInsertPrepare(message);
        newMessageReceived(message);
        afterInsertPrepare(message);
    }

    /**
     * Colors the sender and the replied-to sender, and starts media fetches for both, before the
     * message is added to the list.
     */
    protected void preInsertPrepare(ChatMessage message) {
        message.senderColor = getUserColor(message);
        if (message.origin != null) {
            message.origin.senderColor = getUserColor(message.origin);
            if (message.origin.media != null) {
                getMediaAndNotifyList(message.origin.media);
            }
        }

        if (message.media != null) {
            getMediaAndNotifyList(message.media);
        }

    }

    /**
     * A role color wins. Otherwise group admins and experts get resource colors, and everyone else
     * gets the color seeded by their id.
     */
    private int getUserColor(ChatMessage message) {
        int result;
        if (message.senderRole != null)
            result = message.senderRole.color;
        else {
            if (ChatMessage.UserType.GROUP_ADMIN == message.userType)
                result = getResources().getColor(R.color.groupAdmin);
            else if (ChatMessage.UserType.EXPERT == message.userType)
                result = getResources().getColor(R.color.expert);
            else
                result = ChatActivity.getRandomColor(message.sender.UserId);
        }
        return result;
    }

    /**
     * Sets mediaUrl from the cache, which may give null. Without a url, one fetch per MediaId
     * runs. Its result keeps the size and duration the message carried and replaces the media on
     * every row using that MediaId, newest first, whether as the row's media or its origin's. The
     * task entry is removed even when the fetch returned null, so a later message can try again.
     */
    protected void getMediaAndNotifyList(final Media srcMedia) {
        srcMedia.mediaUrl = mediaUrlMap.get(srcMedia.MediaId);
        if (srcMedia.mediaUrl == null) {
            if (!loadMediaTask.containsKey(srcMedia.MediaId)) {
                final CAsyncTask<Media, Void, Media> task = new CAsyncTask<Media, Void, Media>() {
                    @Override
                    protected Media doInBackground(Media... params) {
                        return chatService.getMediaById(params[0].MediaId, params[0].mGUID);
                    }

                    @Override
                    protected void onPostExecute(Media media) {
                        super.onPostExecute(media);
                        if (media != null) {
                            media.Info.height = srcMedia.Info.height;
                            media.Info.width = srcMedia.Info.width;
                            media.Info.duration = srcMedia.Info.duration;
                            for (int i = chatMessages.size() - 1; i >= 0; i--) {
                                ChatElement element = chatMessages.get(i);
                                if (element instanceof ChatMessage) {
                                    ChatMessage item = (ChatMessage) element;
                                    if (item.media != null && item.media.MediaId == media.MediaId) {
                                        item.media = media;
                                        listAdapter.notifyItemChanged(i);
                                    } else if (item.origin != null && item.origin.media != null && item.origin.media.MediaId == media.MediaId) {
                                        ChatMessage replyItem = item.origin;
                                        replyItem.media = media;
                                        mediaUrlMap.put(srcMedia.MediaId, media.mediaUrl);
                                        listAdapter.notifyItemChanged(i);
                                    }
                                }
                            }
                        }
                        loadMediaTask.remove(srcMedia.MediaId);
                    }
                };
                loadMediaTask.put(srcMedia.MediaId, task);
                task.execute(srcMedia);
            }
        }
    }

    protected void afterInsertPrepare(ChatMessage message) {

    }

    /**
     * Removes from the page any message already listed, marks the request FINISHED and places the
     * page by lastRequestKey. Finally both loader rows are redrawn.
     */
    protected void newMessageListReceived(List<ChatMessage> messages) {
        messages.removeAll(this.chatMessages.getChatMessages());
        requestState = REQUEST_STATE_FINISHED;

        // First page: existing rows go after the received ones, and the list is rebuilt and
        // scrolled to the end. The top loader shows only with at least 26 messages: 30 shows it,
        // 25 does not. The day header is updated after the scroll, in a posted runnable.
        if (lastRequestKey == INIT_MESSAGES) {
            messages.addAll(this.chatMessages.getChatMessages());
            this.chatMessages.clear();
            if (messages.isEmpty())
                this.topOnDemandLoading.visible = false;
            else
                this.topOnDemandLoading.visible = messages.size() >= this.topOnDemandLoadingRemaining + 1;

            this.topOnDemandLoading.inProgress = false;
            this.bottomOnDemandLoading.inProgress = false;
            this.bottomOnDemandLoading.visible = false;
            this.chatMessages.addAll(messages);
            this.listAdapter.notifyDataSetChanged();
            this.chatListView.scrollToEnd();
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) chatListView.getLayoutManager();
                    updateDateCell(layoutManager.findFirstVisibleItemPosition(), 1);
                }
            });
        } else if (lastRequestKey == LOAD_OLDER_MESSAGES) {
            // Older page: the messages are prepended, and the top loader stays while pages are
            // non-empty.
            int count = messages.size();
            if (count > 0) {
                this.topOnDemandLoading.visible = true;
            } else {
                this.topOnDemandLoading.visible = false;
            }
            this.topOnDemandLoading.inProgress = false;
            this.bottomOnDemandLoading.visible = false;
            this.chatMessages.addAll(0, messages);
        } else if (lastRequestKey == LOAD_NEWER_MESSAGES) {
            // Newer page: unless sooskiState is set, new messages show the fab and the badge, play
            // the incoming sound and mark the list as not at its end. An empty page turns bottom
            // paging off.
            int count = messages.size();
            if (count > 0) {
                if (!sooskiState) {
                    fab.show();
                    if (firstNewMessage == null)
                        firstNewMessage = messages.get(0);
                    newMessageCount += count;
                    chatListView.setForceShowFab(true);
                    updateShowNewMsgBadge(newMessageCount);
                    chatListView.setEndOfList(false);

                    if (soundIn == 0 && !soundInLoaded) {
                        soundInLoaded = true;
                        soundIn = soundPool.load(ApplicationContext.getInstance(), R.raw.sound_in, 1);
                    }

                    if (soundIn != 0) {
                        soundPool.play(soundIn, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                }
            } else {
                this.bottomOnDemandLoadingEnabled = false;
            }

            this.bottomOnDemandLoading.visible = false;
            this.bottomOnDemandLoading.inProgress = false;
            this.topOnDemandLoading.visible = false;

            this.chatMessages.addAll(messages);
        }
        listAdapter.notifyItemChanged(0);
        listAdapter.notifyItemChanged(listAdapter.getItemCount() - 1);
    }

    /**
     * Ignores a message already listed. At the end of the list it scrolls only if auto-scroll is
     * on. Elsewhere the first such message becomes the unread marker and the count grows. The
     * incoming sound plays in both cases.
     */
    protected void newMessageReceived(ChatMessage message) {
        if (!chatMessages.contains(message)) {
            listAdapter.add(message);
            if (chatListView.isEndOfList()) {
                if (isAutoScrollEnable)
                    chatListView.scrollToEnd();
            } else {
                if (firstNewMessage == null) {
                    fab.show();
                    firstNewMessage = message;
                    newMessageCount++;
                    chatListView.setForceShowFab(true);
                } else {
                    newMessageCount++;
                }
                updateShowNewMsgBadge(newMessageCount);
            }

            if (soundIn == 0 && !soundInLoaded) {
                soundInLoaded = true;
                soundIn = soundPool.load(ApplicationContext.getInstance(), R.raw.sound_in, 1);
            }

            if (soundIn != 0) {
                soundPool.play(soundIn, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        }
    }

    /**
     * Counts up to 9 show as digits and larger ones as 9+, so 12 shows 9+.
     */
    protected void updateShowNewMsgBadge(int newMessageCount) {
        if (newMessageCount < 10)
            newMsgBadgeTxt = String.valueOf(newMessageCount);
        else
            newMsgBadgeTxt = "9+";
        newMsgBadge.setVisibility(View.VISIBLE);
        newMsgBadge.setText(Util.persianNumbers(newMsgBadgeTxt));
    }

    /**
     * Hooks for subclasses; they are empty here.
     */
    @Override
    public void onServiceMessageReceived(ChatServiceMessage serviceMessage) {
    }

    @Override
    public void onUserKicked(ChatServiceMessage serviceMessage) {
    }

    /**
     * Finds the first message with the same sender id, random and sentTime. If it was the unread
     * marker, the marker moves to the next message and the count drops by one, or the unread state
     * ends when it was the last message. Voice playback of it stops, the row is removed along with
     * an emptied day header, and it leaves the selection.
     */
    @Override
    public void onMessageDeleted(User user, int random, long sentTime) {
        List<ChatMessage> messageList = chatMessages.getChatMessages();
        for (int i = 0; i < messageList.size(); i++) {
            ChatMessage item = messageList.get(i);
            if (item.sender.UserId == user.UserId && item.random == random && item.sentTime == sentTime) {
                if (item == firstNewMessage) {
                    if (i + 1 < messageList.size()) {
                        firstNewMessage = messageList.get(i + 1);
                        newMessageCount--;
                        updateShowNewMsgBadge(newMessageCount);
                    } else {
                        firstNewMessage = null;
                        newMessageCount = 0;
                        newMsgBadge.setVisibility(View.GONE);
                        chatListView.setForceShowFab(false);
                    }
                }
                if (item.media != null && item.media.Type == Media.TYPE_VOICE) {
                    if (VoicePlayer.getInstance().isPlaying(item.media)) {
                        VoicePlayer.getInstance().stop();
                    }
                }

                chatMessages.remove(item);

                synchronized (selectedListLock) {
                    if (selectedMessages.contains(item)) {
                        selectedMessages.remove(item);
                        if (selectedMessages.size() > 0)
                            selectedCount.setText(Utils.persianNumbers(String.valueOf(selectedMessages.size())));
                        else switchToNormalMode();
                    }
                }
                break;
            }
        }
    }

    /**
     * Marks the local copy SENT through findReferencedChatMessage and redraws its row.
     */
    @Override
    public void onMessageSent(ChatMessage chatMessage) {
        ChatMessage createdFakeMsg = findReferencedChatMessage(chatMessage);
        int pos = this.chatMessages.indexOf(createdFakeMsg);
        listAdapter.notifyItemChanged(pos);
    }

    @Override
    public void onMessageSeen(User sender, long sentTime, int random) {

    }

    /**
     * Normally marks every matching row NOT_SENT and drops the message from the resend queue.
     * While sooskiState is set, the message is queued once instead, and its row stays SENDING
     * until the next successful subscribe resends it.
     */
    @Override
    public void onMessageNotSent(ChatMessage chatMessage) {
        if (!sooskiState) {
            toResendMessages.remove(chatMessage);
            List<ChatMessage> messageList = chatMessages.getChatMessages();
            for (ChatMessage item : messageList) {
                if (item.equals(chatMessage)) {
                    item.messageStatus = ChatMessage.Status.NOT_SENT;
                    listAdapter.notifyItemChanged(chatMessages.indexOf(item));
                }
            }
        } else {
            if (!toResendMessages.contains(chatMessage))
                toResendMessages.add(chatMessage);
        }
    }

    protected void showProfile() {
    }

    /**
     * Every callback filter compares the given context with the subclass's context using equals.
     */
    protected boolean isInCurrentContext(ChatContext chatContext) {
        return this.getCurrentChatContext().equals(chatContext);
    }

    /**
     * keyboardHeight is the height the layout reports. A height over 50 dp is saved only if the
     * keyboard was already open at the previous report: opening with 800 is not saved, and a
     * second 800 is. An open emoji panel is resized to the current width and the stored height,
     * and the root is padded if the keyboard is hidden.
     */
    @Override
    public void onSizeChanged(int keyboardHeight) {
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        WindowManager wm = (WindowManager) app.getSystemService(Activity.WINDOW_SERVICE);
        if (wm == null || wm.getDefaultDisplay() == null) {
            return;
        }

        if (keyboardHeight > AndroidUtilities.dp(50) && keyboardVisible) {
            this.keyboardHeight = keyboardHeight;
            app.saveInPreferences("kbd_height", String.valueOf(this.keyboardHeight), false);
        }

        if (showingEmoji) {
            int newHeight = this.keyboardHeight;

            if (windowLayoutParams.width != AndroidUtilities.displaySize.x || windowLayoutParams.height != newHeight) {
                windowLayoutParams.width = AndroidUtilities.displaySize.x;
                windowLayoutParams.height = newHeight;
                wm.updateViewLayout(emojiView, windowLayoutParams);
                if (!keyboardVisible) {
                    sizeNotifierRelativeLayout.post(new Runnable() {
                        public void run() {
                            if (sizeNotifierRelativeLayout != null) {
                                sizeNotifierRelativeLayout.setPadding(0, 0, 0, windowLayoutParams.height);
                                sizeNotifierRelativeLayout.requestLayout();
                            }
                        }
                    });
                }
            }
        }

        // The panel closes when the keyboard shows while the root is padded for it, or when the
        // keyboard has just hidden while the panel shows.
        boolean oldValue = keyboardVisible;
        keyboardVisible = keyboardHeight > 0;
        if (keyboardVisible && sizeNotifierRelativeLayout.getPaddingBottom() > 0) {
            showEmojiPopup(false);
        } else if (!keyboardVisible && keyboardVisible != oldValue && showingEmoji) {
            showEmojiPopup(false);
        }
    }

    /**
     * Finishes the activity once the background timeout set in onPause ends.
     */
    private Runnable shutdownRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Cancels the pending shutdown, releases the voice player, stops listening and unsubscribes,
     * releases media, then the SoundPool.
     */
    @Override
    public void onDestroy() {
        ApplicationContext.applicationHandler.removeCallbacks(shutdownRunnable);
        VoicePlayer.releaseVoicePlayer();
        stopListen();
        MediaController.getInstance().releaseAll();
        soundPool.release();
        super.onDestroy();
    }

    /**
     * Unregisters both observers under this lock and leaves MessageController, then marks the
     * activity destroyed, which stops the delayed service retry and the emoji callbacks. The
     * unsubscribe request is sent in the background.
     */
    protected void stopListen() {
        synchronized (this) {
            CallbackCenter.getInstance().unregisterAll(this.networkCallbackObserver);
            CallbackCenter.getInstance().unregisterAll(this);
        }
        MessageController.getInstance().unregister(this);
        this.observersRegistered = false;
        isActivityDestroyed = true;
        subscribing = false;
        subscribed = false;
        messageParser.stop();

        new CAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                chatService.unsubscribeFromContext(getCurrentChatContext());
                return null;
            }
        }.execute();
    }

    /**
     * Cancels the shutdown posted in onPause, and registers the foreground observers again if
     * onPause dropped them.
     */
    @Override
    protected synchronized void onResume() {
        super.onResume();
        ApplicationContext.applicationHandler.removeCallbacks(shutdownRunnable);
        if (!this.observersRegistered) {
            this.observersRegistered = true;
            this.registerObservers();
        }
    }

    /**
     * Resumes MessageController for this listener, removes the background observer, and registers
     * this activity for the sixteen foreground events. SubscribeToPeer_Response is registered only
     * for the background observer.
     */
    protected void registerObservers() {
        MessageController.getInstance().resume(this);
        synchronized (this) {
            CallbackCenter.getInstance().unregisterAll(this.networkCallbackObserver);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.emojiDidLoaded, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.networkDisconnected, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.networkConnected, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.liveServerConnecting, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.successfulHandshake, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.failureHandshake, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.liveServerDisconnected, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.ChatMessage_toDelete, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.ChatMessage_toReply, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.ChatMessage_toReport, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.ChatMessage_toSaveInGallery, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.ChatMessage_toResend, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.ChatMessage_toNavigate, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.ChatMessage_selected, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.ChatMessage_deselected, this);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.RateChatMessage_toSend, this);
        }
    }

    /**
     * Removes this chat's lines from the stored notification text, saves the rest, and cancels the
     * incoming message notification whatever lines remain.
     */
    private void updateNotificationStatus() {
        String lastMessageList = ApplicationContext.getInstance().getFromPreferences("PREF_LAST_CHAT_MESSAGES", null, false);
        List<String> addedMsgList = convertMessagesStringToList(lastMessageList);
        long chatId = this.getCurrentChatContext().id;
        List<String> modifiedList = removeMessagesWithChatId(addedMsgList, chatId);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(MyFirebaseMessagingService.INCOMING_MESSAGE_NOTIFICATION_ID);
        if (modifiedList.isEmpty()) {
            ApplicationContext.getInstance().removeFromPreferences("PREF_LAST_CHAT_MESSAGES");
        }
    }

    /**
     * Each stored line must start with a numeric chat id followed by a colon. Example: ["12:hi",
     * "7:yo"] with chat 12 keeps ["7:yo"]. The kept list is written back before it is returned.
     */
    private List<String> removeMessagesWithChatId(List<String> addedMsgList, long chatId) {
        List<String> retainedList = new ArrayList<>();
        for (String msg : addedMsgList) {
            String chatIdText = msg.substring(0, msg.indexOf(":"));
            long id = Long.valueOf(chatIdText);
            if (id != chatId) {
                retainedList.add(msg);
            }
        }
        saveMessageListInPreference(retainedList);
        return retainedList;
    }

    /**
     * An empty list removes the key. Otherwise each line is prefixed with a newline, so ["7:yo"]
     * is stored as "\n7:yo".
     */
    private void saveMessageListInPreference(List<String> retainedList) {
        if (retainedList.isEmpty())
            ApplicationContext.getInstance().removeFromPreferences("PREF_LAST_CHAT_MESSAGES");
        else {
            String str = "";
            for (String item : retainedList) {
                str += "\n" + item;
            }
            ApplicationContext.getInstance().saveInPreferences("PREF_LAST_CHAT_MESSAGES", str, false);
        }
    }

    /**
     * Splits on newlines; a null or empty value gives an empty list.
     */
    private List<String> convertMessagesStringToList(String lastMessageList) {
        List<String> result = new ArrayList<>();
        if (lastMessageList != null && !lastMessageList.isEmpty()) {
            String[] strings = lastMessageList.split("\n");
            for (String item : strings) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Adds every message as an inbox line. With more than four messages, a summary text carries
     * the count beyond four, so seven messages give 3.
     */
    public static NotificationCompat.Style getMessagingStyle(List<String> messages) {
        NotificationCompat.InboxStyle messagingStyle
                = new NotificationCompat.InboxStyle();
        for (int i = 0; i < messages.size(); i++) {
            String message = messages.get(i);
            messagingStyle.addLine(message);
        }
        if (messages.size() > 4)
            messagingStyle.setSummaryText(MessageFormat.format("+{0} مورد دیگر", messages.size() - 4));
        return messagingStyle;
    }

    /**
     * Pauses MessageController for this listener and replaces the foreground observers with
     * networkCallbackObserver, so the subscription state stays current while the screen is hidden.
     * finish is posted for ten minutes later, and voice playback stops.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MessageController.getInstance().pause(this);
        synchronized (this) {
            CallbackCenter.getInstance().unregisterAll(this);
            this.observersRegistered = false;
            CallbackCenter.getInstance().registerObserver(CallbackCenter.networkDisconnected, this.networkCallbackObserver);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.successfulHandshake, this.networkCallbackObserver);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.liveServerDisconnected, this.networkCallbackObserver);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.networkConnected, this.networkCallbackObserver);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.failureHandshake, this.networkCallbackObserver);
            CallbackCenter.getInstance().registerObserver(CallbackCenter.SubscribeToPeer_Response, this.networkCallbackObserver);
        }
        ApplicationContext.applicationHandler.postDelayed(shutdownRunnable, BACKGROUND_CONNECTION_TIMEOUT);
        if (VoicePlayer.getInstance().isPlaying())
            VoicePlayer.getInstance().stop();
    }

    /**
     * Fades the selection header in and animates the status bar to dark grey. The header is set
     * VISIBLE when the fade ends.
     */
    private void switchToSelectMode() {
        selectMode = true;
        selectHeaderLayout.animate().alpha(1).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                animateStatusBarColor(ContextCompat.getColor(ChatActivity.this, R.color.colorPrimaryDark), Color.argb(0xff, 60, 60, 60));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                selectHeaderLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Under the lock, unselects every selected message, redraws its row and clears the selection,
     * then fades the header out and hides it.
     */
    private void switchToNormalMode() {
        synchronized (selectedListLock) {
            for (ChatMessage msg : selectedMessages) {
                msg.setSelected(false);
                listAdapter.notifyItemChanged(chatMessages.indexOf(msg));
            }
            selectedMessages.clear();
        }
        selectMode = false;
        selectHeaderLayout.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                animateStatusBarColor(Color.argb(0xff, 60, 60, 60), ContextCompat.getColor(ChatActivity.this, R.color.colorPrimaryDark));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                selectHeaderLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Status bar colors exist only from API 21, so older versions skip the 250 ms animation. Each
     * frame sets the bar to the interpolated ARGB value.
     */
    private void animateStatusBarColor(int startColor, int endColor) {
        if (Build.VERSION.SDK_INT >= 21) {
            ValueAnimator colorAnimation = ValueAnimator.ofArgb(startColor, endColor);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    Window window = getWindow();
                    if (Build.VERSION.SDK_INT >= 21) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor((Integer) animator.getAnimatedValue());
                    }
                }
            });
            colorAnimation.setDuration(250);
            colorAnimation.start();
        }
    }

    /**
     * Sends the field's text and closes any reply bar. The field is cleared for any clicked view.
     */
    private View.OnClickListener sendMessageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == chatSendBtn) {
                sendTextMessage(chatTxt.getText().toString());
                if (replyLayoutContainer.getVisibility() == View.VISIBLE) {
                    replyLayoutContainer.setVisibility(View.GONE);
                    replyMessage = null;
                }
            }
            chatTxt.setText("");
        }
    };

    /**
     * Display list for the chat. Index 0 is always the top loader and the last index the bottom
     * loader, and between them each day header is followed by that day's messages. A parallel list
     * holds only the messages, in the same order, and getIndex maps a message index there to a
     * display index.
     */
    protected final class ChatElementList extends ArrayList<ChatElement> {
        private List<ChatMessage> chatMessages = new ArrayList<>();
        private ChatTopOnDemandLoading topOnDemandLoading;
        private ChatBottomOnDemandLoading bottomOnDemandLoading;

        public ChatElementList(ChatTopOnDemandLoading topOnDemandLoading, ChatBottomOnDemandLoading bottomOnDemandLoading) {
            super();
            this.topOnDemandLoading = topOnDemandLoading;
            this.bottomOnDemandLoading = bottomOnDemandLoading;
            super.add(this.topOnDemandLoading);
            super.add(this.bottomOnDemandLoading);
        }

        /**
         * Appends a message as the newest one.
         */
        @Override
        public boolean add(ChatElement object) {
            add(size(), object);
            return true;
        }

        private String getCallerClassName() {
            StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
            for (int i = 1; i < stElements.length; i++) {
                StackTraceElement ste = stElements[i];
                if (ste.getClassName().indexOf("java.lang.Thread") != 0 &&
                        !ste.getClassName().equals(this.getClass().getName())) {
                    return ste.getClassName();
                } else if (ste.getClassName().equals(this.getClass().getName())) {
                    return ste.getClassName();
                }
            }
            return null;
        }

        /**
         * Only messages may be added, and only at the end or the start; anything else throws
         * UnsupportedOperationException. Because chatMessage has type ChatMessage, the calls
         * inside pick the InsertionResult overload, and the index they pass is a message index.
         */
        @Override
        public void add(int index, ChatElement object) {
            if (object instanceof ChatMessage) {
                ChatMessage chatMessage = (ChatMessage) object;
                if (index == size()) {
                    add(chatMessages.size(), chatMessage);
                } else if (index == 0) {
                    add(0, chatMessage);
                } else {
                    throw new UnsupportedOperationException();
                }
            } else {
                throw new UnsupportedOperationException();
            }
        }

        /**
         * Inserts a message at a message index and adds a day header when its day has none next to
         * it. Appending a new day to [top, D1, m1, bottom] inserts before the bottom loader and
         * gives [top, D1, m1, D2, m2, bottom]. Prepending m0 of an earlier day to [top, D2, m2,
         * bottom] finds D2 just before the insertion point, steps in front of it, and gives [top,
         * D0, m0, D2, m2, bottom].
         */
        public InsertionResult add(int index/*index in list*/, ChatMessage chatMessage/*elements to add*/) {
            ChatDate dateHeader;
            dateHeader = new ChatDate();
            dateHeader.date = new Date(chatMessage.dateTime);
            int byIndexElementInsertIndex = getIndex(index);// chatMessage added to the index where this much element exists presently
            int dateHeaderInsertIndex = -1;
            int dateHeaderIndex = findDateIndex(byIndexElementInsertIndex, dateHeader);
            if (dateHeaderIndex < 0) {
                int prev = byIndexElementInsertIndex - 1;
                ChatElement prevHeader = get(prev);
                if ((prevHeader instanceof ChatDate)) {
                    if (!Utils.isEqualsDateOnly(((ChatDate) prevHeader).date, dateHeader.date)) {
                        byIndexElementInsertIndex -= 1;
                        dateHeaderIndex = findDateIndex(byIndexElementInsertIndex - 1, dateHeader);
                    }
                }
            }
            // Same-day neighbours need no header: appending m2 of day 1 to [top, D1, m1, bottom]
            // finds D1 and adds a single row.
            super.add(byIndexElementInsertIndex, chatMessage);
            this.chatMessages.add(index, chatMessage);
            int firstAddedIndex = byIndexElementInsertIndex;
            int addedCount = 1;
            ChatDate infoRemovedElement = null;
            if (dateHeaderIndex < 0) {
                dateHeaderInsertIndex = byIndexElementInsertIndex;
                super.add(dateHeaderInsertIndex, dateHeader);
                addedCount++;
            } else if (dateHeaderIndex > byIndexElementInsertIndex - 1) {
                infoRemovedElement = (ChatDate) get(dateHeaderIndex + 1);
                //remove this date header because is newer than inserting item.
                infoRemovedElement.removed = true;
                dateHeaderInsertIndex = byIndexElementInsertIndex;
                super.add(dateHeaderInsertIndex, dateHeader);
                addedCount++;
            }
            return new InsertionResult(firstAddedIndex, addedCount, infoRemovedElement);
        }

        /**
         * Looks backwards from start, including start itself, for the nearest header, then
         * forwards. Each direction stops at its first header and returns it only if it is not
         * flagged and has the same day. Returns −1 otherwise.
         */
        private int findDateIndex(int start, ChatDate dateHeader) {
            for (int i = start; i >= 0; i--) {
                ChatElement obj = get(i);
                if (obj instanceof ChatDate) {
                    ChatDate o = (ChatDate) obj;
                    if (!o.removed && Utils.isEqualsDateOnly(o.date, dateHeader.date)) {
                        return i;
                    }
                    break;
                }
            }
            //try to find in next items
            for (int i = start; i < size(); i++) {
                ChatElement obj = get(i);
                if (obj instanceof ChatDate) {
                    ChatDate o = (ChatDate) obj;
                    if (!o.removed && Utils.isEqualsDateOnly(o.date, dateHeader.date)) {
                        return i;
                    }
                    break;
                }
            }
            return -1;
        }

        /**
         * Maps a message index to a display index. The message count maps to the bottom loader's
         * position, so appends land before it. Any other index maps to the row of the message now
         * at that index, so the new message goes before it.
         */
        private int getIndex(int index) {
            int byIndexElementInsertIndex;
            if (chatMessages.size() == index) {
                byIndexElementInsertIndex = size() - 1;
            } else {
                ChatMessage item = chatMessages.get(index);
                byIndexElementInsertIndex = indexOf(item);
            }
            return byIndexElementInsertIndex;
        }

        /**
         * Appends after the last message.
         */
        @Override
        public boolean addAll(Collection<? extends ChatElement> collection) {
            int insertionStartIndex = this.chatMessages.size();
            addAll(insertionStartIndex, collection);
            return collection.isEmpty();
        }

        /**
         * Each element is cast to ChatMessage and inserted at the next message index, so the batch
         * keeps its order. The inserted rows are announced in one range notify, then the headers
         * flagged during insertion are removed, each with its own notify.
         */
        @Override
        public boolean addAll(int index, Collection<? extends ChatElement> collection) {
            boolean result = false;
            if (!collection.isEmpty()) {
                List<ChatElement> removedElements = new ArrayList<>();
                int size = this.chatMessages.size();
                int start = -1, end = -1, added = 0;
                int i = index;
                for (ChatElement object : collection) {
                    ChatMessage chatMessage = (ChatMessage) object;
                    InsertionResult insertionResult = add(i++, chatMessage);
                    end = insertionResult.firstAddedIndex + insertionResult.addedCount - 1;
                    added += insertionResult.addedCount;
                    if (start == -1) {
                        start = insertionResult.firstAddedIndex;
                    }
                    if (insertionResult.infoRemovedElement != null) {
                        removedElements.add(insertionResult.infoRemovedElement);
                    }
                }
                // When prepending, the notified range starts at 0 so the top loader row is
                // rebound. The count is the rows actually added: a page that joins an existing day
                // header spans that header without adding it.
                if (index == 0) {
                    start = 0;
                }
                if (index == size) {
                    end = size() - 1;
                }
                listAdapter.notifyItemRangeInserted(start, added);
                for (ChatElement removedElement :
                        removedElements) {
                    remove(removedElement);
                }
                result = collection.isEmpty();
            }
            return result;
        }

        /**
         * Puts the two loader rows back after clearing, so the list never lacks them. No adapter
         * notify is sent here.
         */
        @Override
        public void clear() {
            super.clear();
            super.add(this.topOnDemandLoading);
            super.add(this.bottomOnDemandLoading);
            chatMessages.clear();
        }

        @Override
        public int indexOf(Object object) {
            return super.indexOf(object);
        }

        /**
         * Expects the position of a message; other row types fail the cast.
         */
        @Override
        public ChatElement remove(int index) {
            ChatElement removedObj;
            ChatMessage oldItem = (ChatMessage) get(index);
            if (remove(oldItem)) {
                removedObj = oldItem;
            } else {
                throw new RuntimeException();
            }
            return removedObj;
        }

        /**
         * The object must be in the list. Removing a message also removes its day header when that
         * header would be left empty: in [top, D1, m1, D2, m2, bottom], removing m2 removes
         * positions 3–4 and notifies two rows, and removing m1 removes D1 and m1. Other rows are
         * removed alone.
         */
        @Override
        public boolean remove(Object object) {
            int index = indexOf(object);
            boolean result = false;
            if (object instanceof ChatMessage) {
                int startRangeRemoveIndex;
                int endRangeRemoveIndex;
                this.chatMessages.remove(object);
                startRangeRemoveIndex = index;
                endRangeRemoveIndex = index;
                ChatElement previousAdjObj = get(index - 1);
                if (previousAdjObj instanceof ChatDate) {
                    ChatElement nextAdjObj = get(index + 1);
                    if (nextAdjObj instanceof ChatDate || nextAdjObj instanceof ChatBottomOnDemandLoading) {
                        startRangeRemoveIndex = index - 1;
                        endRangeRemoveIndex = index;
                    }
                }
                super.removeRange(startRangeRemoveIndex, endRangeRemoveIndex + 1);
                listAdapter.notifyItemRangeRemoved(startRangeRemoveIndex, endRangeRemoveIndex - startRangeRemoveIndex + 1);
            } else {
                super.remove(index);
                listAdapter.notifyItemRemoved(index);
            }
            result = true;
            return result;
        }

        @Override
        public int size() {
            return super.size();
        }

        /**
         * Messages are looked up in the message list, other rows in the display list.
         */
        @Override
        public boolean contains(Object object) {
            boolean result;
            if (object instanceof ChatMessage) {
                result = this.chatMessages.contains(object);
            } else {
                result = super.contains(object);
            }
            return result;
        }

        @Override
        public ChatElement get(int index) {
            return super.get(index);
        }

        /**
         * Read-only view of the message list. It reflects later changes, so callers that change
         * the list while looping over it need a copy.
         */
        public List<ChatMessage> getChatMessages() {
            return Collections.unmodifiableList(this.chatMessages);
        }

        /**
         * Result of one insert: the first display index written, the number of rows added (1 or
         * 2), and a header flagged for removal, or null.
         */
        private class InsertionResult {
            int firstAddedIndex = -1;
            int addedCount = -1;
            ChatElement infoRemovedElement;

            public InsertionResult(int firstAddedIndex, int addedCount, ChatElement infoRemovedElement) {
                super();
                this.firstAddedIndex = firstAddedIndex;
                this.addedCount = addedCount;
                this.infoRemovedElement = infoRemovedElement;
            }
        }
    }

    private class SendReportTask extends CAsyncTask<Void, Void, Boolean> {
        private int reportType;
        private String reportDetail;

        public SendReportTask(int reportType, String reportDetail) {
            this.reportType = reportType;
            this.reportDetail = reportDetail;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean)
                Toast.makeText(ChatActivity.this, "گزارش تخلف به سرور ارسال شد.", Toast.LENGTH_SHORT).show();
        }
    }

}
