/*
 * One-to-one chat screen built on ChatActivity, with its ChatContext made from the peer passed in
 * the intent. Typing events from the peer arrive through the peerUpdateStatus callback. Each event
 * refreshes a timestamp in isTypingUser, and the first one starts a one-second timer task that
 * drops the entry after 5 s of silence. updateIsTypingState turns the map into the status text and
 * the dots animation on the UI thread. Local edits send a typing status for the peer. Seen
 * receipts go out for the newest unseen incoming message when the list loads and for each new
 * message. Incoming seen events mark outgoing messages SEEN.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.CAsyncTask;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.android.module.chat.widgets.TypingDotsDrawable;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.ChatContext;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.RateChatMessage;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.UserConfig;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class SingleChatActivity extends ChatActivity<SingleChatListAdapter> {
    /**
     * Built in prepareForCreate from the peer, with id set to the peer's UserId; used in every
     * chat and seen call.
     */
    protected ChatContext currentChatContext;
	private User peer;
    /**
     * Each entry maps a user to the time in milliseconds of that user's last typing event. An
     * entry is removed after 5 s without a new event, or when a message from the peer arrives.
     * The timer thread and the callback thread both use it, so the map is a concurrent one.
     */
    private Map<User, Long> isTypingUser = new ConcurrentHashMap<>();
    /**
     * One Timer runs every typing poll task; onDestroy cancels it.
     */
    Timer timer = new Timer();
    TypingDotsDrawable typingDotsDrawable = new TypingDotsDrawable();

    @Override
    public synchronized void callback(int key, Object... args) {
        super.callback(key, args);
        if (key == CallbackCenter.peerUpdateStatus) {
            // Expected arguments: the chat context, the sending user and an int status bit set.
            final ChatContext chatContext = (ChatContext) args[0];
            User sender = (User) args[1];
            int status = (int) args[2];

            if (isInCurrentContext(chatContext)) {
                // A status event from anyone other than the peer (another user typing to this
                // user) belongs to another chat and is ignored.
                if (sender.UserId != peer.UserId) {
                    return;
                }
                // The stored peer instance is used as the map key, so the isTypingUser.get(peer)
                // lookup in newMessageReceived finds the same entry.
                sender = peer;
                final User user = sender;
                // Only bit 0x01 is treated as a typing event; a status without it changes nothing.
                if ((status & 0x01) != 0) {
                    boolean isExists = isTypingUser.containsKey(user);
                    isTypingUser.put(user, System.currentTimeMillis());
                    updateIsTypingState();

                    // Only the first event starts a task; later events just refresh the timestamp.
                    // Example: events at 0 s and 3 s, with a tick each second; the entry is
                    // removed at the first tick where now minus 3000 is at least 5000, at about 8
                    // s.
                    if (!isExists) {

                        // purge drops cancelled tasks from the timer's queue before a new one is
                        // added.
                        timer.purge();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                long currentTime = System.currentTimeMillis();
                                boolean cancel = false;
                                Long t = isTypingUser.get(user);
                                // An entry already removed by a message from the peer ends the
                                // task too.
                                if (t == null || currentTime - t >= 5 * 1000) {
                                    isTypingUser.remove(user);
                                    cancel = true;
                                }
                                updateIsTypingState();
                                if (cancel)
                                    cancel();
                            }
                        }, 0, 1000);

                    }
                }
                return;
            }
        }
    }

    @Override
    public void onMessageListReceived(List<ChatMessage> messageList) {
        super.onMessageListReceived(messageList);

        // Walks from the newest message backward and sends a seen receipt only for the latest
        // incoming message still in SENT status.
        for (int i = messageList.size() - 1; i >= 0; i--) {
            ChatMessage message = messageList.get(i);
            if (message.sendingType.equals(ChatMessage.SendingType.INCOMING) && message.messageStatus.equals(ChatMessage.Status.SENT)) {
                sendSeenMessage(message);
                break;
            }
        }

    }

    @Override
    public void onRateMessageReceived(RateChatMessage rateChatMessage) {
    }

    /**
     * Walking backward, this finds the unseen outgoing message matching sentTime, the sender's id
     * and random, and marks it SEEN. It then marks earlier outgoing messages SEEN until one
     * already SEEN is reached. firstSeenMessage ends as the earliest one marked. Example: indices
     * 3 to 6 marked gives notifyItemRangeChanged(3, 4), which also covers incoming messages in
     * between.
     */
    @Override
    public void onMessageSeen(User user, long sentTime, int random) {
        List<ChatMessage> messageList = chatMessages.getChatMessages();
        boolean found = false;
        ChatMessage firstSeenMessage = null;
        ChatMessage lastSeenMessage = null;
        for (int i = messageList.size() - 1; i >= 0; i--) {
            ChatMessage cm = messageList.get(i);
            if (cm.sendingType == ChatMessage.SendingType.OUTGOING) {
                if (found) {
                    if (ChatMessage.Status.SEEN == cm.messageStatus)
                        break;
                    cm.messageStatus = ChatMessage.Status.SEEN;
                    firstSeenMessage = cm;
                } else if (ChatMessage.Status.SEEN != cm.messageStatus
                        && cm.sentTime == sentTime
                        && cm.sender.UserId == user.UserId
                        && cm.random == random) {
                    lastSeenMessage = cm;
                    found = true;
                    cm.messageStatus = ChatMessage.Status.SEEN;
                }
            }
        }
        if (found) {
            if (firstSeenMessage == null) {
                //if only one message is updated
                listAdapter.notifyItemChanged(chatMessages.indexOf(lastSeenMessage));
            } else {
                int f = chatMessages.indexOf(firstSeenMessage);
                int l = chatMessages.indexOf(lastSeenMessage);
                listAdapter.notifyItemRangeChanged(f, l - f + 1);
            }
        }
    }

    @Override
    public void onUpdatePeerUserStatus(User user, int userStatus) {
    }

    @Override
	protected void prepareForCreate() {
		super.prepareForCreate();
        // The extras must hold a serializable User under "User_To_Chat"; the peer and the context
        // depend on it.
        peer = (User) getIntent().getExtras().getSerializable("User_To_Chat");
        currentChatContext = new ChatContext();
        currentChatContext.id = peer.UserId;
        currentChatContext.type = 1;
	}

	@Override
	protected void afterCreate(Bundle bundle) {
		super.afterCreate(bundle);
		chatTxt.addTextChangedListener(typingWatcher);
		peerNameTxt.setText(peer.Nickname);
		// Starts with the same text updateIsTypingState shows when nobody is typing.
		peerStatusTxt.setText("آنلاین");
	}

	@Override
    protected void subscribe() {
        // Only sets the flag and loads messages through initMessages.
        subscribing = true;
        initMessages();
    }

    @Override
    protected void newMessageReceived(ChatMessage message) {
        super.newMessageReceived(message);

        // A message from the peer clears its typing entry at once; the running poll task then sees
        // null and cancels itself.
        Long t = isTypingUser.get(peer);
        if (t != null) {
            isTypingUser.remove(peer);
            updateIsTypingState();
        }
        sendSeenMessage(message);
    }

    protected void sendSeenMessage(ChatMessage message) {
        new CAsyncTask<ChatMessage, Void, Void>() {
            @Override
            protected Void doInBackground(ChatMessage... params) {
                // Runs off the main thread with the current chat context and the given message.
                chatService.sendSeenMessage(getCurrentChatContext(), params[0]);
                return null;
            }
        }.execute(message);
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.activity_single_chat);
	}

	@Override
	protected SingleChatListAdapter createChatListAdapter() {
		// The list adapter gets AllowActions.from(15), while getAllowActions returns
		// AllowActions.from(32767).
		AllowActions allowActions = AllowActions.from(15);
		return new SingleChatListAdapter(chatMessages, this, allowActions);
	}
    /**
     * Joins the first names of all typing users with ", " and adds the typing suffix, for example
     * keys A and B give "A, B" plus the suffix. An empty map falls back to the default status. It
     * is called from the timer thread too, so the text is set through runOnUiThread.
     */
    protected void updateIsTypingState() {
        int i = 0;
        String isTypingStr = "";
        for (User user : isTypingUser.keySet()) {
            if (i == 0)
                isTypingStr = user.FirstName;
            else
                isTypingStr = isTypingStr + ", " + user.FirstName;
            i++;
        }
        if (i > 0) {
            isTypingStr += " در حال تایپ...";
            setTypingAnimation(true);
        } else {
            isTypingStr = "آنلاین";
            setTypingAnimation(false);
        }
        final String finalIsTypingStr = isTypingStr;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                peerStatusTxt.setText(finalIsTypingStr);
            }
        });
    }
    @Override
    protected ChatContext getCurrentChatContext() {
        return currentChatContext;
    }

    @Override
    protected AllowActions getAllowActions() {
        return AllowActions.from(32767);
    }

    @Override
    protected boolean isInCurrentContext(ChatContext chatContext) {
        // The peer's typing events carry this user's id as the context id (afterTextChanged sends
        // peer.UserId the same way), so these events also count as current.
        return super.isInCurrentContext(chatContext) || chatContext.id == UserConfig.currentUserSession.getUser().UserId;
    }

    @Override
    protected synchronized void onResume() {
        // Registers for peerUpdateStatus before the base resume runs.
        CallbackCenter.getInstance().registerObserver(CallbackCenter.peerUpdateStatus, this);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending typing poll tasks, so none runs after destroy.
        timer.cancel();
    }

    private final TextWatcher typingWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each non-empty edit starts a new AsyncTask that sends a typing status for the peer's
            // id and context type; clearing the text sends nothing.
            if (s.length() > 0)
                new AsyncTask<Long, Void, Void>() {
                    @Override
                    protected Void doInBackground(Long... params) {
                        userService.setStatus(params[0], currentChatContext.type, true, null, null);
                        return null;
                    }
                }.execute(peer.UserId);
        }
    };

    /*
    * Starts/stops the "typing" animation.
    */
    private void setTypingAnimation(final boolean typing) {

        // Posted to the UI thread because the timer thread can call this. A failure while
        // attaching the drawable is logged and the text stays as it is.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (typing) {
                    try {
                        peerStatusTxt.setCompoundDrawablesWithIntrinsicBounds(null, null, typingDotsDrawable, null);
                        peerStatusTxt.setCompoundDrawablePadding(AndroidUtilities.dp(4));
                        typingDotsDrawable.start();
                    } catch (Exception e) {
                        Log.e(this.getClass().getSimpleName(), e.getMessage());
                    }
                } else {
                    peerStatusTxt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    peerStatusTxt.setCompoundDrawablePadding(0);
                    typingDotsDrawable.stop();
                }
            }
        });

    }
}
