/*
 * Runs a private consultation chat with a public group. prepareForCreate must run first: it reads
 * the group from the intent and builds the chat context, and later setup reads both.
 * CallbackCenter events reach callback and are posted to the main handler, which updates the
 * online text, the input lock and the stop menu. Peer activity (typing, recording, sending a file)
 * shows through updateState and a one-second timer that clears it after five seconds. The group's
 * time table locks or unlocks input and plays a sound. This user's own activity goes to
 * userService in background tasks.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.widgets.RecordStatusDrawable;
import com.talnebex.manmamanam.content.android.module.chat.widgets.SendRateDialog;
import com.talnebex.manmamanam.content.android.module.chat.widgets.SendingFileExDrawable;
import com.talnebex.manmamanam.content.android.module.chat.widgets.TypingDotsDrawable;
import com.talnebex.manmamanam.content.android.module.chat.widgets.sheet.ChatAttachView;
import com.talnebex.manmamanam.content.android.module.content.PageAdapter;
import com.talnebex.manmamanam.content.android.module.photo.ImageViewDialog;
import com.talnebex.manmamanam.content.android.widget.ConfirmAlertDialogBuilder;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.ChatContext;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.RateChatMessage;
import com.talnebex.manmamanam.content.common.entity.SendingOptions;
import com.talnebex.manmamanam.content.common.entity.TimeTable;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.UserConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConsultationChatActivity extends ChatActivity<SingleChatListAdapter> {
    /**
     * Group being consulted, set in prepareForCreate. Supplies the rights, time table, icon and
     * overlay colour. Its AllowActions is replaced when an AllowActionsUpdated event arrives.
     */
    private PublicGroup peer;
    /**
     * Starts as the group's options and is replaced by AllowActionsUpdated. It gates the voice and
     * send buttons, the attach button and each attach entry.
     */
    private SendingOptions sendingOptions;
    private View btnMore;
    /**
     * Chat context with the group's Id and type 2. The same type is sent with every status report.
     */
    protected ChatContext currentChatContext;

    /**
     * Online count from args[3] of the last groupUsersStatus event. It is stored before the
     * context check, so events for other contexts overwrite it too.
     */
    private int onlineCount = 0;
    /**
     * Time of the last peer activity, or 0 when no activity indicator is running. While nonzero,
     * online/offline updates are held back.
     */
    private long peerStateTime = 0;
    /**
     * Set once a Consultation_Stopped event for this chat arrives; it removes the stop entry from
     * the menu.
     */
    private boolean isStoppedConsultation = false;

    /**
     * Listener of the rate dialog already shown. While non-null, later rate messages open no
     * second dialog.
     */
    SendRateDialog.SendRateDialogListener sendRateDialogListener=null;

    private SoundPool soundPool;
    /**
     * Sample ids returned by SoundPool.load; 0 means not loaded yet.
     */
    private int soundLock;
    private int soundUnlock;
    /**
     * Marks that a load was already requested, so each sample is loaded at most once.
     */
    private boolean soundLockLoaded;
    private boolean soundUnlockLoaded;


    private TypingDotsDrawable typingDotsDrawable = new TypingDotsDrawable();
    private SendingFileExDrawable sendingFileExDrawable = new SendingFileExDrawable();
    private RecordStatusDrawable recordStatusDrawable = new RecordStatusDrawable();
    /**
     * Replaced with a new Timer on each nonzero peer state, because a cancelled Timer can't take
     * new tasks.
     */
    private Timer userStateTimer = new Timer();


    /**
     * While true, setInputState changes the input bar without playing a lock or unlock sound.
     */
    protected boolean isPaused = false;
    /**
     * Last peer activity: 1 typing, 2 recording, 3 sending a file, 0 none. Each timer tick redraws
     * from this value.
     */
    private int lastPeerStatusType = 0;


    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected synchronized void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending time-table recheck so the handler doesn't run updateInputState after
        // destroy.
        ApplicationContext.applicationHandler.removeCallbacks(updateInputStateRunnable);
        userStateTimer.cancel();
        soundPool.release();
    }

    @Override
    public void finish() {
        super.finish();
        // Observers of refreshBundle are notified every time this screen finishes.
        CallbackCenter.getInstance().notifyObservers(CallbackCenter.refreshBundle);
    }

    @Override
    public synchronized void callback(int id, final Object... args) {
        super.callback(id, args);

        // args[0] is the chat context and args[3] the online count. More than one user online
        // counts as online.
        if (id == CallbackCenter.groupUsersStatus) {
            final ChatContext chatContext = (ChatContext) args[0];
            onlineCount = (int) args[3];
            if (!isInCurrentContext(chatContext))
                return;
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Peer activity has priority: while an indicator is running, the
                    // online/offline text is left alone.
                    if (peerStateTime != 0) return;
                    if (onlineCount > 1)
                        priority3Status = "آنلاین";
                    else priority3Status = "آفلاین";
                    updateStatus();
                }
            });
        } else if (id == CallbackCenter.Consultation_Stopped) {
            final ChatContext chatContext = (ChatContext) args[0];
            // Only a stop for this exact context counts; isInCurrentContext is not used here.
            if (!chatContext.equals(getCurrentChatContext())) return;
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Locks input, which plays the lock sound unless paused. The menu is then
                    // rebuilt so the stop entry goes away.
                    setInputState(INPUT_STATE_NOT_ALLOWED);
                    isStoppedConsultation = true;
                    initMoreMenu();
                }
            });
        } else if (id == CallbackCenter.AllowActionsUpdated) {
            final AllowActions allowActions = (AllowActions) args[0];
            final SendingOptions options = (SendingOptions) args[1];
            // The rights sent after subscribing replace the ones the group came with; the input
            // bar and the stop menu follow them on the main thread.
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendingOptions = options;
                    peer.AllowActions = allowActions;
                    sendingOptionsChanged();
                    initMoreMenu();
                }
            });
        }
    }

    @Override
    public void onMessageListReceived(List<ChatMessage> messages) {
        super.onMessageListReceived(messages);
        // Walks back from the end of the list to the last message that is not outgoing. A seen
        // receipt is sent only if that message is still SENT. The loop stops at that message
        // either way, so older incoming messages get no receipt.
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage message = messages.get(i);
            if (!message.sendingType.equals(ChatMessage.SendingType.OUTGOING)) {
                if (message.messageStatus.equals(ChatMessage.Status.SENT)) {
                    sendSeenMessage(message);
                }
                break;
            }
        }
    }

    @Override
    public void onRateMessageReceived(final RateChatMessage rateMessage) {
        showRateDialog(rateMessage);
    }

    private void showRateDialog(final RateChatMessage rateMessage) {
        // Only an unrated message (rate 0) whose rater is the current user opens the dialog.
        if (rateMessage.rate != 0)
            return;
        if (rateMessage.rater.UserId != UserConfig.currentUserSession.getUser().UserId || sendRateDialogListener!=null)
            return;
        // Both outcomes post RateChatMessage_toSend. A cancel sends rate 0 with null text, so the
        // rating is also answered when the user declines.
        sendRateDialogListener = new SendRateDialog.SendRateDialogListener() {
            @Override
            public void sendRate(int rate, String rate_text) {
                rateMessage.rate = rate;
                rateMessage.messageText = rate_text;
                CallbackCenter.getInstance().notifyObservers(CallbackCenter.RateChatMessage_toSend, rateMessage);
            }

            @Override
            public void cancelRate() {
                rateMessage.rate = 0;
                rateMessage.messageText = null;
                CallbackCenter.getInstance().notifyObservers(CallbackCenter.RateChatMessage_toSend, rateMessage);
            }
        };
        SendRateDialog dialog = new SendRateDialog(ConsultationChatActivity.this, sendRateDialogListener);
        dialog.show();

        // The window is sized after show(). Its width is the screen width minus the 32sdp margin
        // on each side; with a 1080 px screen and an 84 px margin that is 1080 − 168 = 912 px.
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialogWindow.getAttributes());

            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            int hMargin = getResources().getDimensionPixelSize(R.dimen._32sdp);
            lp.width = screenWidth - hMargin * 2;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            dialogWindow.setAttributes(lp);

            // ADJUST_NOTHING keeps the dialog the same size when the keyboard opens for the
            // comment text.
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    @Override
    protected void setStatusText(int status, boolean blocking, Object[] args) {
        // STATUS_SUBSCRIBING is handled here and never reaches the base class. While sooskiState is
        // set, nothing is shown for it.
        if (status == STATUS_SUBSCRIBING) {
            if (!sooskiState)
                setChatStatusMessage("در انتظار اجازه مشاوره", blocking);
        } else {
            super.setStatusText(status, blocking, args);
        }
    }

    /**
     * A receipt names one outgoing message by sent time, sender and random, and that message is
     * marked SEEN. Walking further back, every earlier outgoing message is marked SEEN until one
     * already seen is reached. Example: outgoing at 3, 5, 7 and 9, with 3 already seen and the
     * receipt matching 7: 7 and 5 are marked, the walk stops at 3 and 9 stays unchanged. Rows 5 to
     * 7 are then refreshed, including incoming row 6.
     */
    @Override
    public void onMessageSeen(User user, long time, int random) {
        List<ChatMessage> messageList = chatMessages.getChatMessages();
        ChatMessage first = null;
        ChatMessage last = null;
        boolean matched = false;
        for (int i = messageList.size() - 1; i >= 0; i--) {
            ChatMessage message = messageList.get(i);
            if (message.sendingType == ChatMessage.SendingType.OUTGOING) {
                if (matched) {
                    if (ChatMessage.Status.SEEN == message.messageStatus)
                        break;
                    message.messageStatus = ChatMessage.Status.SEEN;
                    first = message;
                } else if (ChatMessage.Status.SEEN != message.messageStatus && message.sentTime == time && message.sender.UserId == user.UserId && message.random == random) {
                    last = message;
                    matched = true;
                    message.messageStatus = ChatMessage.Status.SEEN;
                }
            }
        }
        if (matched) {
            // No earlier message was newly marked, so only the matched row is refreshed.
            if (first == null) {
                listAdapter.notifyItemChanged(chatMessages.indexOf(last));
            } else {
                int f = chatMessages.indexOf(first), l = chatMessages.indexOf(last);
                listAdapter.notifyItemRangeChanged(f, l - f + 1);
            }
        }
    }

    /**
     * Typing wins over recording, and recording wins over sending. Status 6 shows recording.
     * Status 0, or one with none of these bits, changes nothing; newMessageReceived and the timer
     * clear the indicator.
     */
    @Override
    public void onUpdatePeerUserStatus(User user, int status) {
        // status bits: 1 typing, 2 recording voice, 4 sending file
        if ((status & 1) != 0) {
            updateState(1);
        } else if ((status & 2) != 0) {
            updateState(2);
        } else if ((status & 4) != 0) {
            updateState(3);
        }
    }


    /**
     * Each nonzero state restarts a timer that ticks at once and then every second, redrawing
     * lastPeerStatusType. Once five seconds have passed since the last state, a tick sets
     * peerStateTime to 0. The redraw it posts then clears the indicator, and the timer is
     * cancelled. Example: typing at t=0 shows on ticks 0 to 4 s and clears at 5 s; another typing
     * event at 3 s pushes the end to 8 s.
     */
    private synchronized void updateState(int state) {
        lastPeerStatusType = state;
        // For a first state peerStateTime is still 0 here, so this call clears the indicator. It
        // appears on the timer's immediate first tick.
        updatePeerState(state);
        // A cancelled Timer cannot be scheduled again, so a fresh one is created for each nonzero
        // state. State 0 ends the indicator at once, so the online/offline text shows again.
        userStateTimer.cancel();
        userStateTimer.purge();
        if (state != 0) {
            peerStateTime = System.currentTimeMillis();
            userStateTimer = new Timer();
            userStateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    long clock = System.currentTimeMillis();
                    boolean isEnd = false;

                    if ((clock - peerStateTime) >= 5000) {
                        peerStateTime = 0;
                        isEnd = true;
                    }

                    ApplicationContext.applicationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updatePeerState(lastPeerStatusType);
                        }
                    });

                    if (isEnd)
                        cancel();
                }
            }, 0, 1000);
        } else
            peerStateTime = 0;
    }

    @Override
    protected void prepareForCreate() {
        super.prepareForCreate();
        // The intent must carry a PublicGroup under "User_To_Chat"; every later step reads peer.
        peer = (PublicGroup) getIntent().getExtras().getSerializable("User_To_Chat");

        sendingOptions = peer.SendingOptions;

        currentChatContext = new ChatContext();
        currentChatContext.id = peer.Id;
        currentChatContext.type = 2;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState) {
        super.afterCreate(savedInstanceState);
        // Every non-empty edit then reports typing to the server.
        chatTxt.addTextChangedListener(typingWatcher);
        sendingOptionsChanged();
        if (soundPool == null) {
            // Three streams on STREAM_SYSTEM. The load listener plays each sample as soon as it
            // finishes loading, because the first play in setInputState runs before the
            // asynchronous load has completed.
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
        priority4Status = "مشاوره خصوصی";

        Drawable mDrawable = ActivityCompat.getDrawable(ConsultationChatActivity.this, R.drawable.group_chat_background);
        // Tints the background with a shadow of the group's Overlay colour. If the colour can't be
        // parsed, opaque black is used.
        mDrawable.setColorFilter(Utils.shadowColor(PageAdapter.parseHexColor(peer.Overlay, 0xff000000, "FF")), PorterDuff.Mode.SRC_ATOP);
        // setBackground exists only from API 16; older devices use the deprecated setter.
        if (Build.VERSION.SDK_INT < 16) {
            chatListView.setBackgroundDrawable(mDrawable);
        } else {
            chatListView.setBackground(mDrawable);
        }
    }

    @Override
    protected void initHeader() {
        super.initHeader();
        btnMore = findViewById(R.id.btnMore);
        mediaController.loadImage(peerProfilePic, peer.Icon, R.drawable.samplepic_2);
        peerNameTxt.setText(peer.Name);
        peerStatusTxt.setVisibility(View.VISIBLE);
        peerStatusTxt.setText("آنلاین");

        // Needs btnMore, found just above, and peer's rights.
        initMoreMenu();
    }

    public void initMoreMenu() {
        // The stop entry is the only entry that can be added. It needs the stop right and a
        // consultation not already stopped, and the button is hidden when it is missing.
        final List<ActionMenu> actionMenus = new ArrayList<>();
        if (getAllowActions().stopConsultation && !isStoppedConsultation) {
            actionMenus.add(new ActionMenu(0, 0, actionMenus.size(), "پایان مشاوره"));
        }
        if (actionMenus.isEmpty()) {
            btnMore.setVisibility(View.GONE);
        } else {
            btnMore.setVisibility(View.VISIBLE);
        }
        // A new listener is set on each rebuild, so a click always uses the list built by the last
        // call.
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!actionMenus.isEmpty()) {
                    final PopupMenu popupMenu = new PopupMenu(ConsultationChatActivity.this, btnMore);
                    for (ActionMenu actionMenu : actionMenus) {
                        popupMenu.getMenu().add(actionMenu.groupId, actionMenu.itemId, actionMenu.order, actionMenu.title);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Group 0, item 0 is the stop entry. It opens a confirmation first,
                            // and stopping happens only on the yes button.
                            if (item.getGroupId() == 0 && item.getItemId() == 0) {
                                ConfirmAlertDialogBuilder confirmAlertDialogBuilder = new ConfirmAlertDialogBuilder(
                                        ConsultationChatActivity.this,
                                        " بستن مشاوره",
                                        "آیا از بستن این مشاوره مطمئن هستید؟"
                                );
                                final AlertDialog confirmAlertDialog = confirmAlertDialogBuilder.create();
                                confirmAlertDialogBuilder.yesBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The stop request runs off the main thread because
                                        // chatService may block. The dialog closes without waiting
                                        // for it.
                                        new CAsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... voids) {
                                                chatService.stopConsultation(getCurrentChatContext());
                                                return null;
                                            }
                                        }.execute();
                                        confirmAlertDialog.dismiss();
                                    }
                                });
                                confirmAlertDialogBuilder.noBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        confirmAlertDialog.cancel();
                                    }
                                });
                                confirmAlertDialog.show();
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            }
        });
    }

    @Override
    protected void subscribe() {
        super.subscribe();
    }

    @Override
    protected void newMessageReceived(ChatMessage message) {
        super.newMessageReceived(message);
        // An incoming message ends the peer's typing or recording indicator at once. The message
        // is then marked seen.
        updateState(0);
        sendSeenMessage(message);
    }

    protected void sendSeenMessage(ChatMessage message) {
        // The network call runs in a background task; the message is passed as its only argument.
        new CAsyncTask<ChatMessage, Void, Void>() {
            @Override
            protected Void doInBackground(ChatMessage... chatMessages) {
                chatService.sendSeenMessage(getCurrentChatContext(), chatMessages[0]);
                return null;
            }
        }.execute(message);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_consultation_chat);
    }

    @Override
    protected SingleChatListAdapter createChatListAdapter() {
        // The adapter gets a fixed AllowActions built from this mask, separate from the group's
        // rights.
        int mode = 0x0F;
        AllowActions allowActions = AllowActions.from(mode);
        return new SingleChatListAdapter(this.chatMessages, this, allowActions);
    }

    @Override
    protected ChatContext getCurrentChatContext() {
        return currentChatContext;
    }


    @Override
    protected AllowActions getAllowActions() {
        return peer.AllowActions;
    }


    @Override
    protected boolean isInCurrentContext(ChatContext context) {
        // Also accepts a context whose id is the current user's id, so group status events sent
        // for that id update this chat.
        return super.isInCurrentContext(context) || context.id == UserConfig.currentUserSession.getUser().UserId;
    }

    @Override
    public void onMessageSent(ChatMessage chatMessage) {
        super.onMessageSent(chatMessage);
        // After each sent message, the status this user reported for the group is reset in the
        // background.
        new CAsyncTask<Long, Void, Void>() {
            @Override
            protected Void doInBackground(Long... params) {
                userService.resetStatus(params[0]);
                return null;
            }
        }.execute(peer.Id);
    }


    protected synchronized void updatePeerState(int type) {
        String status_str = "";
        // No indicator runs when the timer has expired or the type is 0. The text icon and
        // priority2Status are cleared and all three animations stop.
        if (peerStateTime == 0 || type == 0) {
            priority2Status = null;
            peerStatusTxt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            typingDotsDrawable.stop();
            recordStatusDrawable.stop();
            sendingFileExDrawable.stop();
        } else {
            // Each case shows one animated icon 4 dp before the text, starts it and stops the
            // other two. A type other than 1 to 3 leaves the icons as they are, and updateStatus
            // still runs.
            switch (type) {
                case 1:
                    status_str += " در حال تایپ";
                    peerStatusTxt.setCompoundDrawablesWithIntrinsicBounds(typingDotsDrawable, null, null, null);
                    peerStatusTxt.setCompoundDrawablePadding(AndroidUtilities.dp(4));

                    typingDotsDrawable.start();
                    recordStatusDrawable.stop();
                    sendingFileExDrawable.stop();
                    priority2Status = status_str;
                    break;
                case 2:
                    status_str += " در حال ضبط صدا";
                    peerStatusTxt.setCompoundDrawablesWithIntrinsicBounds(recordStatusDrawable, null, null, null);
                    peerStatusTxt.setCompoundDrawablePadding(AndroidUtilities.dp(4));

                    typingDotsDrawable.stop();
                    recordStatusDrawable.start();
                    sendingFileExDrawable.stop();
                    priority2Status = status_str;
                    break;
                case 3:
                    status_str += " در حال ارسال فایل";
                    peerStatusTxt.setCompoundDrawablesWithIntrinsicBounds(sendingFileExDrawable, null, null, null);
                    peerStatusTxt.setCompoundDrawablePadding(AndroidUtilities.dp(4));

                    typingDotsDrawable.stop();
                    recordStatusDrawable.stop();
                    sendingFileExDrawable.start();

                    priority2Status = status_str;
                    break;

            }
        }
        updateStatus();
    }

    private void setTypingAnimation(final boolean typing) {
        // Drawable changes must run on the UI thread, so the work is posted there whichever thread
        // calls this.
        runOnUiThread(new Runnable() {
            public void run() {
                if (typing) {
                    try {
                        peerStatusTxt.setCompoundDrawablesWithIntrinsicBounds(typingDotsDrawable, null, null, null);
                        peerStatusTxt.setCompoundDrawablePadding(AndroidUtilities.dp(4));
                        typingDotsDrawable.start();
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), e.getMessage());
                    }
                }
                else
                {
                    peerStatusTxt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    peerStatusTxt.setCompoundDrawablePadding(0);
                    typingDotsDrawable.stop();
                }
            }
        });
    }

    @Override
    protected ChatAttachView  newChatAttachView()
    {
        return new ChatAttachView(this, sendingOptions);
    }

    @Override
    protected void processSelectedAttach(String item) {
        // Each entry is matched by its label and needs its option. Camera and gallery both need
        // the image option. A label that doesn't match, or whose option is off, does nothing.
        if (item.equals(getString(R.string.ChatCamera)) && sendingOptions.image) {
            sendImageFromCamera();
        } else if (item.equals(getString(R.string.ChatGallery)) && sendingOptions.image) {
            sendImageFromGallery();
        } else if (item.equals(getString(R.string.ChatVideo)) && sendingOptions.video) {
            sendVideoFromCamera();
        } else if (item.equals(getString(R.string.AttachAudio)) && sendingOptions.audio) {
            sendAudioFile();
        } else if (item.equals(getString(R.string.ChatDocument)) && sendingOptions.file) {
            sendDocument();
        } else if (item.equals(getString(R.string.AttachContact)) && sendingOptions.contact) {
            sendContact();
        } else if (item.equals(getString(R.string.ChatLocation)) && sendingOptions.location) {
            sendLocation();
        }
    }

    void sendingOptionsChanged() {
        // Voice off: the send button replaces the record button. Voice on: the record button shows
        // only while the text is empty. Otherwise the buttons stay as they are.
        if (!sendingOptions.voice) {
            chatSendBtn.setVisibility(View.VISIBLE);
            recordVoiceView.setVisibility(View.INVISIBLE);
        } else if (chatTxt.length() == 0) {
            chatSendBtn.setVisibility(View.INVISIBLE);
            recordVoiceView.setVisibility(View.VISIBLE);
        }
        // Rechecks the time table as well, so a change of options also sets the lock state.
        updateInputState();
        // Text off always disables send. Text on only re-enables it when there is text, and empty
        // text leaves the button as it was.
        if (!sendingOptions.text) {
            chatSendBtn.setImageResource(R.drawable.ic_chat_send);
            chatSendBtn.setEnabled(false);
        } else if (chatTxt.length() != 0) {
            chatSendBtn.setImageResource(R.drawable.ic_chat_send_active);
            chatSendBtn.setEnabled(true);
        }
        // The attach button depends only on the image option, even though other attach kinds have
        // their own options.
        if (!sendingOptions.image) {
            attachBtn.setVisibility(View.GONE);
        } else {
            attachBtn.setVisibility(View.VISIBLE);
        }
        // Rebuilds the attach sheet so it reads the new sendingOptions.
        createChatAttachView();
    }


    protected void updateInputState() {
        TimeTable timeTable = peer.TimeTable;
        // Uses the app's network-synced clock for the time-table check.
        long clock = ApplicationContext.getInstance().getNTPTime();
        // A null time table is left to TimeTable.isOpen.
        if (TimeTable.isOpen(timeTable, clock))
            setInputState(INPUT_STATE_ALLOWED);
        else
            setInputState(INPUT_STATE_NOT_ALLOWED);

        if (timeTable != null) {
            // Removing any pending recheck first leaves at most one queued.
            ApplicationContext.applicationHandler.removeCallbacks(updateInputStateRunnable);
            // nextChange gives the milliseconds to the next open/close change. For example, 3 h
            // gives a recheck in 3 h, while 2 days gives one in 1 day, which then computes the
            // rest again.
            long diff = timeTable.nextChange(clock);
            // A negative diff means no further change is known, so nothing is rescheduled.
            if (diff >= 0) {
                // re-check at the next time-table change, at most once a day
                if (diff < DateUtils.DAY_IN_MILLIS)
                    ApplicationContext.applicationHandler.postDelayed(updateInputStateRunnable, diff);
                else
                    ApplicationContext.applicationHandler.postDelayed(updateInputStateRunnable, DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Rechecks the time table when posted by updateInputState. It is removed in onDestroy.
     */
    private final Runnable updateInputStateRunnable = new Runnable() {
        @Override
        public void run() {
            updateInputState();
        }
    };


    @Override
    protected void initFooter() {
        super.initFooter();
        // The muted button replaces the input bar when input isn't allowed.
        mutedBtnTxt.setText("مشاوره بسته است");
        mutedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getAllowActions().stopConsultation) {
                }
            }
        });
    }


    protected void updateTypingStateTask() {
        // Reports typing only; the other two flags are sent as null.
        updateUserStatusTask(true, null, null);
    }

    @Override
    protected void updateRecordingVoiceStateTask() {
        // While recording, the status is re-sent every second. Each repost checks the flag first,
        // so the loop ends when it is cleared. A false report is sent only when this method runs
        // with the flag already cleared.
        if (isRecordingVoice.get()) {
            updateUserStatusTask(null, true, null);
            ApplicationContext.applicationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isRecordingVoice.get())
                        updateRecordingVoiceStateTask();
                }
            }, 1000);
        } else
            updateUserStatusTask(null, false, null);
    }

    @Override
    protected void updateSendingFileStateTask() {
        // Same one-second loop as recording, driven by isSendingFile.
        if (isSendingFile.get()) {
            updateUserStatusTask(null, null, true);
            ApplicationContext.applicationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isSendingFile.get())
                        updateSendingFileStateTask();
                }
            }, 1000);
        } else
            updateUserStatusTask(null, null, false);

    }

    protected void updateUserStatusTask(Boolean typing, Boolean recordingVoice, Boolean sendingFile) {
        new CAsyncTask<Long, Void, Void>() {
            @Override
            protected Void doInBackground(Long... params) {
                // Sent for the group's id with the chat context type; the nullable flags are
                // passed through unchanged.
                userService.setStatus(params[0], currentChatContext.type, typing, recordingVoice, sendingFile);
                return null;
            }
        }.execute(peer.Id);
    }


    private final TextWatcher typingWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Only a non-empty result reports typing; clearing the field sends nothing.
            if (editable.length() > 0) {
                updateTypingStateTask();
            }
        }
    };


    @Override
    protected void setInputState(int state) {
        super.setInputState(state);

        // soundPool is null until afterCreate, and nothing plays while the screen is paused.
        if (soundPool == null || isPaused) return;
        switch (state) {
            case INPUT_STATE_NOT_ALLOWED:
                // The first lock request starts the load. The id it returns is played at once,
                // before loading ends, so the load listener plays it when ready. The loaded flag
                // stays set even if load returns 0, so loading is not tried again.
                if (soundLock == 0 && !soundLockLoaded) {
                    soundLockLoaded = true;
                    soundLock = soundPool.load(ApplicationContext.getInstance(), R.raw.lock, 1);
                }
                if (soundLock != 0)
                    soundPool.play(soundLock, 1.0f, 1.0f, 1, 0, 1.0f);
                break;
            case INPUT_STATE_ALLOWED:
                // Same load-once-then-play rule as the lock sound, with the unlock sample.
                if (soundUnlock == 0 && !soundUnlockLoaded) {
                    soundUnlockLoaded = true;
                    soundUnlock = soundPool.load(ApplicationContext.getInstance(), R.raw.unlock, 1);
                }
                if (soundUnlock != 0)
                    soundPool.play(soundUnlock, 1.0f, 1.0f, 1, 0, 1.0f);
                break;
        }
    }

    @Override
    protected void showProfile() {
        // The photo dialog opens only when the group has an icon. It shows what the header image
        // view holds.
        if (peer.Icon != null) {
            loadPhoto(peerProfilePic);
        }
    }


    private void loadPhoto(ImageView image) {
        ImageViewDialog imageViewDialog = new ImageViewDialog(this, image);
        imageViewDialog.show();
    }

    /**
     * Holds the arguments that initMoreMenu passes to Menu.add when the popup is built.
     */
    protected static class ActionMenu {
        public int groupId;
        public int itemId;
        public int order;
        public CharSequence title;

        public ActionMenu(int groupId, int itemId, int order, CharSequence title) {
            this.groupId = groupId;
            this.itemId = itemId;
            this.order = order;
            this.title = title;
        }
    }


    @Override
    protected void registerObservers() {
        // Adds the three events handled in callback; the base class registers its own.
        super.registerObservers();
        CallbackCenter.getInstance().registerObserver(CallbackCenter.groupUsersStatus, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.AllowActionsUpdated, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.Consultation_Stopped, this);
    }
}
