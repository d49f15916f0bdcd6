/*
 * Runs the chat screen for one public group on top of ChatActivity, using its own list adapter.
 * prepareForCreate reads the group from the launching intent and sets up the state that later
 * steps use: sending options, the optional member list, the profile dialog and the chat context of
 * type 2. afterCreate then fills the header, restores the pinned service message, sets the input
 * lock and tints the background. Each callback branch posts its list or view work to
 * ApplicationContext.applicationHandler. The sending options decide which send, voice and attach
 * controls show, and the group's time table locks or unlocks input, rescheduling itself and
 * playing a sound while the screen is not paused.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.belvotix.core.android.widget.Utils;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.logging.InAppLog;
import com.talnebex.manmamanam.content.android.module.chat.widgets.sheet.ChatAttachView;
import com.talnebex.manmamanam.content.android.module.content.PageAdapter;
import com.talnebex.manmamanam.content.android.widget.ConfirmAlertDialogBuilder;
import com.talnebex.manmamanam.content.android.widget.ConfirmAlertDialogWithInputBuilder;
import com.talnebex.manmamanam.content.android.widget.SendTextWatcher;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.ChatContext;
import com.talnebex.manmamanam.content.common.entity.ChatElement;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.ChatServiceMessage;
import com.talnebex.manmamanam.content.common.entity.ChatUser;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.RateChatMessage;
import com.talnebex.manmamanam.content.common.entity.SendingOptions;
import com.talnebex.manmamanam.content.common.entity.TimeTable;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.UserConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PublicGroupsChatActivity extends ChatActivity<PublicGroupChatListAdapter>
{
    /**
     * The group being viewed, deserialized in prepareForCreate; its AllowActions field is what
     * getAllowActions returns and is replaced when AllowActionsUpdated arrives.
     */
    private PublicGroup peer;

    /**
     * Starts as peer.SendingOptions and is replaced on AllowActionsUpdated; sendingOptionsChanged,
     * the text watcher, the attach view and processSelectedAttach all read it, so it must be set
     * before afterCreate runs.
     */
    private SendingOptions sendingOptions;

    /**
     * Cache of profile pictures keyed by MediaId, filled by the profile load tasks and read before
     * and after each message insert.
     */
    private LongSparseArray<Media> mediaIdMap = new LongSparseArray<>();
    /**
     * Profile loads in progress, keyed by sender UserId, so that many messages from one sender
     * start only one load; each entry is removed when its task finishes, found or not.
     */
    private LongSparseArray<CAsyncTask> loadProfileTask = new LongSparseArray<>();

    /**
     * Member list shared with PublicGroupProfileDialog through its constructor; it stays null when
     * the group did not allow viewing members at creation, and every branch that edits it checks
     * for null first.
     */
    protected List<ChatUser> userList;


    /**
     * Kept as a field so the same instance can be removed from the handler before each reschedule
     * and in onDestroy, leaving at most one pending re-check.
     */
    private final Runnable updateInputStateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateInputState();
        }
    };

    /**
     * Created in afterCreate. The lock and unlock sample ids stay 0 until load is called, and the
     * Loaded flags stop a second load request when load returned 0.
     */
    private SoundPool soundPool;
    private int soundLock;
    private int soundUnlock;
    private boolean soundLockLoaded;
    private boolean soundUnlockLoaded;

    /**
     * Toggled by onPause and onResume; setInputState plays no sound while it is true.
     */
    protected boolean isPaused = false;
    /**
     * The group id is appended to this prefix, so preferences hold one saved service message per
     * group.
     */
    private static final String serviceMessagePrefix = "CONTEXT_LAST_SERVICE_MESSAGE_";

    /**
     * Built from peer.Id in prepareForCreate; getCurrentChatContext returns it to the kick
     * requests, and its id keys the saved service message.
     */
    private ChatContext currentChatContext;

    @Override
    public synchronized void callback(int key, Object... objects)
    {
        super.callback(key, objects);
        if (key == CallbackCenter.groupUsersStatus)
        {
            final ChatContext context = (ChatContext) objects[0];
            final User sender = (User) objects[1];
            int flag = (int) objects[2];
            int onlineCount = (int) objects[3];
            final ChatUser chatUser = (ChatUser) objects[4];
            // Bit 0 of flag chooses the action: for example flag 3 (bit set) adds chatUser, and
            // flag 2 (bit clear) removes the entry with the sender's UserId.
            if((flag & 1) != 0)
            {
                if(userList != null && getAllowActions().viewGroupUsers)
                {
                    ApplicationContext.applicationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Duplicates are skipped through ChatUser.equals. New members go to
                            // index 0 so they show first; while the dialog is showing, its
                            // notifyInsert does the insert on the shared list instead.
                            if (!userList.contains(chatUser)) {
                                if (groupProfileDialog != null && groupProfileDialog.isShowing()) {
                                    groupProfileDialog.notifyInsert(chatUser);
                                } else
                                    userList.add(0, chatUser);
                            }
                        }
                    });
                }
            }
            else if((flag & 1) == 0)
            {
                if(userList != null && getAllowActions().viewGroupUsers)
                {
                    ApplicationContext.applicationHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Only the first entry with a matching UserId is removed; the break
                            // stops the loop right after the removal, so the shifted indexes are
                            // never read.
                            for(int i = 0; i < userList.size(); i++)
                            {
                                ChatUser u = userList.get(i);
                                if(u.user.UserId == sender.UserId)
                                {
                                    if(groupProfileDialog != null && groupProfileDialog.isShowing())
                                        groupProfileDialog.notifyRemoved(u);
                                    else
                                        userList.remove(i);
                                    break;
                                }
                            }
                        }
                    });

                }
            }
            // The online count is shown only when the event belongs to the open group; counts for
            // other groups are dropped.
            if(isInCurrentContext(context))
            {
                ApplicationContext.applicationHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Locale.US keeps %d in ASCII digits, for example 12, before the label
                        // goes through Util.persianNumbers; priority3Status then feeds
                        // updateStatus.
                        priority3Status = Util.persianNumbers(String.format(Locale.US, "%d نفر", onlineCount));
                        updateStatus();
                    }
                });
            }
        }
        else if(key == CallbackCenter.User_Kick)
        {
            // objects[0] is the message whose sender is to be kicked, and objects[1] chooses
            // between kickUserByMessage, which also passes the message, and a plain kickUser.
            final ChatMessage message = (ChatMessage) objects[0];
            final boolean deleteMessage = (boolean) objects[1];
            final ChatContext context = message.context;
            if(isInCurrentContext(context))
            {
                ApplicationContext.applicationHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The listeners are attached to the builder's buttons after show. Yes
                        // shows the toast and then starts the background kick, so the toast does
                        // not wait for the request's outcome.
                        final ConfirmAlertDialogBuilder confirmAlertDialogBuilder = new ConfirmAlertDialogBuilder(PublicGroupsChatActivity.this," اخراج از گروه","آیا از اخراج "+message.sender.Nickname+ " از گروه "+peer.Name+" و حذف این پیام اطمینان دارید؟");
                        final AlertDialog confirmAlertDialog=confirmAlertDialogBuilder.create();
                        confirmAlertDialog.show();

                        confirmAlertDialogBuilder.yesBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(PublicGroupsChatActivity.this, message.sender.Nickname+ " از گروه اخراج شد.",Toast.LENGTH_SHORT).show();
                                if(deleteMessage)
                                    kickUserByMessage(message.sender,message);
                                else
                                    kickUser(message.sender);
                                confirmAlertDialog.dismiss();
                            }
                        });
                        confirmAlertDialogBuilder.noBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmAlertDialog.cancel();
                            }
                        });
                    }
                });
            }
        }
        else if(key == CallbackCenter.User_Power_Kick)
        {
            // Unlike User_Kick, no context check is made here. The dialog asks for a reason and
            // sends nothing until one is typed.
            final User user = ((User) objects[0]);
            ApplicationContext.applicationHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    final ConfirmAlertDialogWithInputBuilder confirmAlertDialogBuilder=new ConfirmAlertDialogWithInputBuilder(PublicGroupsChatActivity.this," اخراج از همه گروه ها","آیا از اخراج "+user.Nickname+ " از همه گروه ها اطمینان دارید؟","دلیل اخراج...");
                    final AlertDialog confirmAlertDialog=confirmAlertDialogBuilder.create();
                    confirmAlertDialog.show();

                    confirmAlertDialogBuilder.yesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String enteredReason = String.valueOf(confirmAlertDialogBuilder.reasonText.getText());
                            // Only an empty reason is rejected: the dialog stays open with a
                            // toast, and a reason of only spaces passes.
                            if(enteredReason.length() > 0) {
                                powerKickUser(user, enteredReason);
                                Toast.makeText(PublicGroupsChatActivity.this, user.Nickname + " اخراج شد.", Toast.LENGTH_SHORT).show();
                                confirmAlertDialog.dismiss();
                            } else {
                                Toast.makeText(PublicGroupsChatActivity.this, "لطفا دلیل اخراج را بنویسید!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    confirmAlertDialogBuilder.noBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmAlertDialog.cancel();
                        }
                    });
                }
            });
        }
        else if(key == CallbackCenter.User_Kick_From_User_List)
        {
            // Same confirm flow as User_Kick, but it carries no message and makes no context
            // check, so it always calls kickUser.
            final User user = ((User) objects[0]);
            ApplicationContext.applicationHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    final ConfirmAlertDialogBuilder confirmAlertDialogBuilder=new ConfirmAlertDialogBuilder(PublicGroupsChatActivity.this," اخراج از گروه","آیا از اخراج "+user.Nickname+ " از این گروه اطمینان دارید؟");
                    final AlertDialog confirmAlertDialog=confirmAlertDialogBuilder.create();
                    confirmAlertDialog.show();

                    confirmAlertDialogBuilder.yesBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(PublicGroupsChatActivity.this, user.Nickname+ " از گروه اخراج شد.",Toast.LENGTH_SHORT).show();
                            kickUser(user);
                            confirmAlertDialog.dismiss();
                        }
                    });
                    confirmAlertDialogBuilder.noBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmAlertDialog.cancel();
                        }
                    });
                }
            });
        }
        else if(key == CallbackCenter.UsersList_Received && getAllowActions().viewGroupUsers)
        {
            // This branch runs only if viewGroupUsers is true when the callback arrives and
            // userList was created at startup.
            final List<ChatUser> newUserList = (List<ChatUser>) objects[0];
            if(userList != null)
            {
                ApplicationContext.applicationHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(groupProfileDialog != null && groupProfileDialog.isShowing())
                            groupProfileDialog.notifyListChanged(newUserList);
                        else {
                            // clear plus addAll keeps the same list instance, so the reference
                            // held by the profile dialog stays valid.
                            userList.clear();
                            userList.addAll(newUserList);
                        }
                    }
                });

            }
        }
        else if(key == CallbackCenter.AllowActionsUpdated)
        {
            final AllowActions allowActions = (AllowActions) objects[0];
            final SendingOptions options = (SendingOptions) objects[1];
            // sendingOptions must be set before sendingOptionsChanged reads it. getAllowActions
            // reads peer.AllowActions, so the new permissions apply to every later check. The
            // views change on the main thread, since this callback arrives on the parser's.
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendingOptions = options;
                    sendingOptionsChanged();
                    peer.AllowActions = allowActions;
                }
            });
        }
    }

    @Override
    public void onServiceMessageReceived(ChatServiceMessage serviceMessage) {
        // getLastChatServiceMessage never returns null, so this compares against either the last
        // message the user confirmed or the default INFO message. An equal message is dropped so
        // that it adds no badge again.
        ChatServiceMessage lastServiceMessage = getLastChatServiceMessage();
        if (lastServiceMessage != null && lastServiceMessage.equals(serviceMessage))
            return;

        pinnedMessageBadge.setVisibility(View.VISIBLE);
        processServiceMessage(serviceMessage);
    }

    @Override
    public void onUserKicked(ChatServiceMessage serviceMessage) {
        // Unlike onServiceMessageReceived, no duplicate check is made: every kick notice badges
        // the pin button and is processed.
        pinnedMessageBadge.setVisibility(View.VISIBLE);
        processServiceMessage(serviceMessage);
    }

    @Override
    public void onRateMessageReceived(RateChatMessage rateMessage) {

    }

    @Override
    public void onUpdatePeerUserStatus(User sender, int statusFlag) {

    }

    /**
     * A DANGER message stops listening and shows a dialog whose button finishes the activity; it
     * is never saved. Any other kind is attached to the pin button, and confirming it hides the
     * badge and saves it, which makes onServiceMessageReceived skip an equal message later.
     */
    protected void processServiceMessage(final ChatServiceMessage serviceMessage) {
        if (serviceMessage.kind == ChatServiceMessage.MessageKind.DANGER) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };

            // Listening stops before the dialog shows, so no more chat events arrive while the
            // user reads the message.
            stopListen();
            showServiceMessageDialog(serviceMessage.kind.title, serviceMessage.messageText, "تائید", false, clickListener);
        } else {
            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pinnedMessageBadge.setVisibility(View.GONE);
                    saveChatServiceMessage(serviceMessage);
                }
            };

            btnPinnedMessage.setVisibility(View.VISIBLE);
            btnPinnedMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showServiceMessageDialog(serviceMessage.kind.title, serviceMessage.messageText, "تائید", true, clickListener);
                }
            });
        }
    }

    @Override
    protected synchronized void updateChatStatus(int status, Object... params) {
        super.updateChatStatus(status, params);
    }

    @Override
    protected void preInsertPrepare(ChatMessage chatMessage)
    {
        super.preInsertPrepare(chatMessage);
        // A picture already cached by MediaId is used at once. Any other id (but -1, no picture)
        // is fetched in the background by afterInsertPrepare, since this runs on the main thread.
        Media media = mediaIdMap.get(chatMessage.sender.ProfilePic.getMediaId());
        if(media != null)
            chatMessage.sender.ProfilePic = media;
    }

    /**
     * Does nothing for MediaId -1. A cached picture is applied directly; otherwise one background
     * load per sender fetches the user and then patches every matching row.
     */
    @Override
    protected void afterInsertPrepare(final ChatMessage chatMessage)
    {
        super.afterInsertPrepare(chatMessage);
        // Outside debug mode a missing picture only logs a warning and skips the lookup.
        if (!UserConfig.DEBUG_MODE && chatMessage.sender.ProfilePic == null) {
            Log.w("PublicGroupChatActivity", "Message's profile picture should not be null");
            return;
        }
        Media media = mediaIdMap.get(chatMessage.sender.ProfilePic.getMediaId());
        if(chatMessage.sender.ProfilePic.getMediaId() != -1)
        {
            if (media == null) {
                CAsyncTask<Long, Void, User> loadProfile = loadProfileTask.get(chatMessage.sender.UserId);
                if (loadProfile == null) {
                    loadProfile = new CAsyncTask<Long, Void, User>() {
                        @Override
                        protected User doInBackground(Long... params) {
                            User user = userService.loadBasicUserFromLocal(params[0]);
                            // The local copy is used only when its picture matches the message's
                            // MediaId. For example, a message carrying 42 and a local user with 40
                            // counts as stale and is fetched from remote.
                            if (user != null && user.ProfilePic !=null && (chatMessage.sender.ProfilePic.MediaId == -1 || user.ProfilePic.MediaId == chatMessage.sender.ProfilePic.MediaId)) {
                                return user;
                            } else {
                                user = userService.loadBasicUserFromRemote(params[0]);
                            }
                            return user;
                        }

                        @Override
                        protected void onPostExecute(User user) {
                            if (user != null && user.ProfilePic != null) {
                                // The picture is cached by its own MediaId, so later messages that
                                // carry that id get it in preInsertPrepare without a new load.
                                mediaIdMap.put(user.ProfilePic.MediaId, user.ProfilePic);
                                // Every loaded row is scanned, newest first, and each incoming
                                // message from this user gets the new picture and its own
                                // notifyItemChanged. Outgoing rows are left as they are.
                                for (int i = chatMessages.size() - 1; i >= 0; i--) {
                                    ChatElement chatElement = chatMessages.get(i);
                                    if (chatElement instanceof ChatMessage) {
                                        ChatMessage c = (ChatMessage) chatElement;
                                        if (c.sender.UserId == user.UserId && c.sendingType.equals(ChatMessage.SendingType.INCOMING)) {
                                            c.sender.ProfilePic = user.ProfilePic;
                                            listAdapter.notifyItemChanged(i);
                                        }
                                    }
                                }
                            }
                            loadProfileTask.remove(chatMessage.sender.UserId);
                        }
                    };
                    loadProfileTask.put(chatMessage.sender.UserId, loadProfile);
                    loadProfile.execute(chatMessage.sender.UserId);
                }
            } else {
                chatMessage.sender.ProfilePic = media;
            }
        }
    }

    /**
     * peer must be read first because everything else comes from it. userList is created only when
     * members may be viewed at this moment, and a later AllowActionsUpdated does not create it.
     */
    @Override
    protected void prepareForCreate() {
        super.prepareForCreate();
        peer = (PublicGroup) getIntent().getExtras().getSerializable("PublicGroup_To_Chat");
        sendingOptions = peer.SendingOptions;
        if(peer.AllowActions.viewGroupUsers) {
            userList = new ArrayList<>();
        }
        else {
            userList = null;
        }

        groupProfileDialog = new PublicGroupProfileDialog(this, peer, userList);

        currentChatContext = new ChatContext();
        currentChatContext.id = peer.Id;
        // Type 2 is the context type this activity sends with kick requests; it is also logged as
        // gp_type.
        currentChatContext.type = 2;
    }

    @Override
    protected void afterCreate(Bundle savedInstanceState)
    {
        super.afterCreate(savedInstanceState);
        // The badge starts hidden. The saved message, or the default INFO text, is reattached to
        // the pin button without counting as new.
        pinnedMessageBadge.setVisibility(View.GONE);
        btnPinnedMessage.setVisibility(View.VISIBLE);

        ChatServiceMessage chatServiceMessage = getLastChatServiceMessage();
        processServiceMessage(chatServiceMessage);

        peerNameTxt.setText(peer.Name);
        mediaController.loadImage(peerProfilePic, peer.Icon, R.drawable.samplepic_2);
        priority4Status = "گروه عمومی";
        updateStatus();
        // Runs only after the views exist, because sendingOptionsChanged and updateInputState both
        // touch footer controls.
        sendingOptionsChanged();
        updateInputState();

        if (soundPool == null)
        {
            // Up to 3 streams on the system stream. Status 0 means the load worked, so the first
            // lock or unlock request plays once its sample finishes loading.
            soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
            {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
                {
                    if (status == 0)
                    {
                        soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                }
            });
        }
        // The background is tinted with a shadow of the group's overlay color; parseHexColor falls
        // back to black. SRC_ATOP keeps the drawable's own transparency.
        Drawable mDrawable = getResources().getDrawable(R.drawable.group_chat_background);
        mDrawable.setColorFilter(new
                PorterDuffColorFilter(Utils.shadowColor(PageAdapter.parseHexColor(peer.Overlay, Color.BLACK, "FF")), PorterDuff.Mode.SRC_ATOP));
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16)
            chatListView.setBackgroundDrawable(mDrawable);
        else
            chatListView.setBackground(mDrawable);

        // Tags in-app logs with the group's type, name and id.
        InAppLog.setKey("gp_type", currentChatContext.type);
        InAppLog.setKey("gp_name", peer.Name);
        InAppLog.setKey("gp_id", peer.Id);
    }

    /**
     * Uses NTP time, not the device clock, to decide the lock, then schedules the next check at
     * the time table's next change. A negative value from nextChange means no check is scheduled.
     */
    protected void updateInputState()
    {
        TimeTable timeTable  = peer.TimeTable;
        long currentTime = ApplicationContext.getInstance().getNTPTime();
        if(TimeTable.isOpen(timeTable, currentTime))
        {
            // Allowed when the time table is open, otherwise not allowed. setInputState plays the
            // matching unlock or lock sound.
            setInputState(INPUT_STATE_ALLOWED);
        }
        else {
            setInputState(INPUT_STATE_NOT_ALLOWED);
        }
        if(timeTable != null)
        {
            // The pending check is removed before posting, so repeated calls never stack
            // runnables.
            ApplicationContext.applicationHandler.removeCallbacks(updateInputStateRunnable);

            long next = timeTable.nextChange(currentTime);
            if (next >= 0) {
                // Waits are capped at one day (86,400,000 ms). For example, a change 90 minutes
                // away posts after 5,400,000 ms, and one 3 days away posts after 86,400,000 ms and
                // is computed again then.
                int maxUpdateTime = 24 * 3600 * 1000;
                if (next < maxUpdateTime)
                    ApplicationContext.applicationHandler.postDelayed(updateInputStateRunnable, next);
                else
                    ApplicationContext.applicationHandler.postDelayed(updateInputStateRunnable, maxUpdateTime);
            }
        }
    }

    @Override
    protected void initFooter()
    {
        super.initFooter();
        mutedBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The muted button, shown while input is locked, opens this group's time table.
                InstructorTimeTableDialog.show(PublicGroupsChatActivity.this, peer);
            }
        });
    }

    /**
     * Plays the sound for the new state on every call, whether or not the state changed, but only
     * after afterCreate has made the pool and while not paused.
     */
    @Override
    protected void setInputState(int inputState) {
        super.setInputState(inputState);

        if (soundPool != null && !isPaused)
        {
            switch (inputState)
            {
                case INPUT_STATE_NOT_ALLOWED:
                {
                    // The sample is loaded on the first lock. Because load returns a non-zero id
                    // right away, play is tried at once, and the load-complete listener also plays
                    // the sample when it is ready.
                    if (soundLock == 0 && !soundLockLoaded)
                    {
                        soundLockLoaded = true;
                        soundLock = soundPool.load(ApplicationContext.getInstance(), R.raw.lock, 1);
                    }
                    if (soundLock != 0)
                    {
                        soundPool.play(soundLock, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                    break;
                }
                case INPUT_STATE_ALLOWED:
                {
                    if (soundUnlock == 0 && !soundUnlockLoaded)
                    {
                        soundUnlockLoaded = true;
                        soundUnlock = soundPool.load(ApplicationContext.getInstance(), R.raw.unlock, 1);
                    }
                    if (soundUnlock != 0)
                    {
                        soundPool.play(soundUnlock, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                    break;
                }
            }
        }
    }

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

    /**
     * Voice off shows the send button and hides the recorder; voice on with empty input shows the
     * recorder. Text off shows the inactive icon and disables sending; text on with input shows
     * the active icon and enables it. With text on and empty input, the enabled state is left to
     * the text watcher.
     */
    void sendingOptionsChanged()
    {
        if(!sendingOptions.voice)
        {
            chatSendBtn.setVisibility(View.VISIBLE);
            recordVoiceView.setVisibility(View.INVISIBLE);
        } else if(chatTxt.length() == 0) {
            chatSendBtn.setVisibility(View.INVISIBLE);
            recordVoiceView.setVisibility(View.VISIBLE);
        }
        if(!sendingOptions.text)
        {
            chatSendBtn.setImageResource(R.drawable.ic_chat_send);
            chatSendBtn.setEnabled(false);
        } else if(chatTxt.length() != 0) {
            chatSendBtn.setImageResource(R.drawable.ic_chat_send_active);
            chatSendBtn.setEnabled(true);
        }
        if(!sendingOptions.image)
        {
            attachBtn.setVisibility(View.GONE);
        } else {
            attachBtn.setVisibility(View.VISIBLE);
        }

        // The attach view is rebuilt because newChatAttachView reads the current sendingOptions.
        createChatAttachView();
    }

    @Override
    protected SendTextWatcher createSendTextWatcherForVoiceIcon()
    {
        return new SendTextWatcher(chatSendBtn, chatTxt)
        {
            @Override
            protected void onNotEmpty()
            {
                // With text sending off, typing leaves the send button disabled and hidden behind
                // the recorder.
                if(!sendingOptions.text)
                    return;
                super.onNotEmpty();
                // The send button is not shown while a voice recording is in progress.
                if(!recordVoiceView.isRecording && chatSendBtn.getVisibility() != View.VISIBLE)
                {
                    chatSendBtn.setVisibility(View.VISIBLE);
                    recordVoiceView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            protected void onEmpty()
            {
                super.onEmpty();

                // Switches back to the recorder on empty input only when voice is allowed;
                // otherwise the send button stays.
                if(chatSendBtn.getVisibility() == View.VISIBLE && sendingOptions.voice)
                {
                    chatSendBtn.setVisibility(View.INVISIBLE);
                    recordVoiceView.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    @Override
    protected ChatAttachView newChatAttachView() {
        return new ChatAttachView(this, sendingOptions);
    }

    /**
     * Each choice also needs its matching option; for example, both camera and gallery need image.
     * A choice that does not match or is not allowed does nothing.
     */
    @Override
    protected void processSelectedAttach(String attachType) {

        if(attachType.equals(getString(R.string.ChatCamera)) && sendingOptions.image)
            sendImageFromCamera();
        else if(attachType.equals(getString(R.string.ChatGallery)) && sendingOptions.image)
            sendImageFromGallery();
        else if(attachType.equals(getString(R.string.ChatVideo)) && sendingOptions.video)
            sendVideoFromCamera();
        else if(attachType.equals(getString(R.string.AttachAudio)) && sendingOptions.audio)
            sendAudioFile();
        else if(attachType.equals(getString(R.string.ChatDocument)) && sendingOptions.file)
            sendDocument();
        else if(attachType.equals(getString(R.string.AttachContact)) && sendingOptions.contact)
            sendContact();
        else if(attachType.equals(getString(R.string.ChatLocation)) && sendingOptions.location)
            sendLocation();
    }

    /**
     * Stored as the kind's string form, a '|' and then the text; getLastChatServiceMessage splits
     * it at the first '|'.
     */
    private void saveChatServiceMessage(ChatServiceMessage chatServiceMessage) {
        ApplicationContext.getInstance().saveInPreferences(serviceMessagePrefix + currentChatContext.id,
                chatServiceMessage.kind + "|" + chatServiceMessage.messageText, false);
    }

    /**
     * Splitting at the first '|' lets the text hold more bars: for example "INFO|a|b" gives kind
     * INFO and text "a|b". A missing separator or an unknown kind throws, and the default INFO
     * message is returned instead.
     */
    private ChatServiceMessage getLastChatServiceMessage() {
        String savedMessage = ApplicationContext.getInstance().getFromPreferences(serviceMessagePrefix + currentChatContext.id,
                null, false);
        ChatServiceMessage message = null;
        if (savedMessage != null) {
            try {
                int separatorIndex = savedMessage.indexOf('|');
                ChatServiceMessage.MessageKind kind = ChatServiceMessage.MessageKind.valueOf(savedMessage.substring(0, separatorIndex));
                String messageText = savedMessage.substring(separatorIndex + 1);
                message = new ChatServiceMessage();
                message.kind = kind;
                message.messageText = messageText;
                message.context = currentChatContext;
            } catch (Exception ignore) {
            }
        }

        if (message == null) {
            message = new ChatServiceMessage();
            message.context = currentChatContext;
            message.kind = ChatServiceMessage.MessageKind.INFO;
            message.messageText = "پیامی یافت نشد.";
        }

        return message;
    }

    @Override
    protected void initMessages()
    {
        super.initMessages();
    }

    /**
     * Empty hook that onDestroy calls before releasing resources.
     */
    protected void unsubscribe() {

    }

    /**
     * Sends the kick from a background task using the current chat context; no result is read, so
     * the user sees only the toast shown earlier.
     */
    protected void kickUser(final User user)
    {
        new CAsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                chatService.kickUser(getCurrentChatContext(), user);
                return null;
            }
        }.execute();
    }

    protected void powerKickUser(final User user, final String kickReason)
    {
        new CAsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                chatService.powerKickUser(getCurrentChatContext(), user, kickReason);
                return null;
            }
        }.execute();
    }


    /**
     * Like kickUser, but passes the message together with the user to
     * chatService.kickUserByMessage.
     */
    protected void kickUserByMessage(final User user, final ChatMessage message)
    {
        new CAsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                chatService.kickUserByMessage(getCurrentChatContext(), user, message);
                return null;
            }
        }.execute();
    }

    /**
     * Created in prepareForCreate with the shared userList. The callbacks check isShowing to route
     * member changes through it.
     */
    PublicGroupProfileDialog groupProfileDialog;
    @Override
    protected void showProfile() {
        groupProfileDialog.show();
    }

    @Override
    protected PublicGroupChatListAdapter createChatListAdapter() {
        // The adapter receives the AllowActions object in place at creation; a later
        // AllowActionsUpdated replaces peer.AllowActions with a new object that does not pass
        // through here.
        return new PublicGroupChatListAdapter(chatMessages, this, getAllowActions());
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_public_group_chat);
    }

    @Override
    protected void registerObservers()
    {
        // Adds the six group keys to the parent's observers, and callback dispatches each of them.
        super.registerObservers();
        CallbackCenter.getInstance().registerObserver(CallbackCenter.groupUsersStatus, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.User_Kick,this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.User_Power_Kick,this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.User_Kick_From_User_List,this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.UsersList_Received, this);
        CallbackCenter.getInstance().registerObserver(CallbackCenter.AllowActionsUpdated, this);
    }

    @Override
    public void onDestroy()
    {
        unsubscribe();
        // Removes the pending input re-check so it cannot run after destroy, and frees the sound
        // pool before the parent tears down.
        ApplicationContext.applicationHandler.removeCallbacks(updateInputStateRunnable);
        soundPool.release();
        super.onDestroy();
    }

    @Override
    protected ChatContext getCurrentChatContext() {
        return this.currentChatContext;
    }

    @Override
    protected AllowActions getAllowActions() {
        // Reads peer.AllowActions on each call, so a replacement from AllowActionsUpdated applies
        // to every later check.
        return peer.AllowActions;
    }

}
