/*
 * Keeps three collections guarded by the instance lock: each listener's chat context, the set of
 * paused listeners and a per-listener queue of Delivery objects. post appends an event to the
 * queue of every listener whose context equals the given one and, unless that listener is paused,
 * schedules a drain on applicationHandler. resume schedules a drain for whatever piled up. Each
 * drain takes events one at a time under the lock and delivers them with the lock released. It
 * stops when the queue empties or the listener is paused again.
 */
package com.talnebex.manmamanam.content.android.module.chat;

import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.common.entity.ChatContext;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.ChatServiceMessage;
import com.talnebex.manmamanam.content.common.entity.RateChatMessage;
import com.talnebex.manmamanam.content.common.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hands the chat events of one context to the screen registered for it, always on the main
 * thread and in arrival order. While a screen is paused its events are held, and resume delivers
 * them before any later one. Events for a context nobody registered are dropped.
 */
public class MessageController {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile MessageController instance;

    private final Map<ContextMessageListener, ChatContext> listeners = new HashMap<>();
    private final Set<ContextMessageListener> pausedListeners = new HashSet<>();
    /**
     * Events not yet handed to each listener, oldest first.
     */
    private final Map<ContextMessageListener, List<Delivery>> queues = new HashMap<>();

    public static MessageController getInstance() {
        // The volatile field is read once into a local, and the lock is taken only while no
        // instance exists. The second check inside the lock stops two threads from both creating
        // one.
        MessageController localInstance = instance;
        if (localInstance == null) {
            synchronized (MessageController.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MessageController();
                }
            }
        }
        return localInstance;
    }

    public synchronized void register(ChatContext chatContext, ContextMessageListener listener) {
        // Keyed by listener, so registering the same listener again replaces its context.
        listeners.put(listener, chatContext);
    }

    public synchronized void unregister(ContextMessageListener listener) {
        listeners.remove(listener);
        pausedListeners.remove(listener);
        // Dropping the queue discards undelivered events. A drain already scheduled then finds no
        // queue and returns.
        queues.remove(listener);
    }

    public synchronized void pause(ContextMessageListener listener) {
        pausedListeners.add(listener);
    }

    public synchronized void resume(ContextMessageListener listener) {
        pausedListeners.remove(listener);
        List<Delivery> queue = queues.get(listener);
        if (queue != null && !queue.isEmpty())
            drainLater(listener);
    }

    /**
     * Delivers to every screen registered for chatContext.
     */
    public synchronized void post(ChatContext chatContext, Delivery delivery) {
        for (Map.Entry<ContextMessageListener, ChatContext> entry : listeners.entrySet()) {
            // Contexts are matched with equals, not identity.
            if (entry.getValue().equals(chatContext)) {
                ContextMessageListener listener = entry.getKey();
                List<Delivery> queue = queues.get(listener);
                if (queue == null) {
                    queue = new ArrayList<>();
                    queues.put(listener, queue);
                }
                queue.add(delivery);
                // A paused listener only accumulates events; resume schedules the drain.
                if (!pausedListeners.contains(listener))
                    drainLater(listener);
            }
        }
    }

    private void drainLater(final ContextMessageListener listener) {
        // Several drains may be scheduled for one listener. The first one empties the queue, and
        // the rest find it empty and return.
        ApplicationContext.applicationHandler.post(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Delivery delivery;
                    synchronized (MessageController.this) {
                        List<Delivery> queue = queues.get(listener);
                        // Pause is checked before each event, so pausing during a drain leaves the
                        // rest queued in order for resume.
                        if (pausedListeners.contains(listener) || queue == null || queue.isEmpty())
                            return;
                        delivery = queue.remove(0);
                    }
                    // Called outside the lock, so other threads can post while a listener handles
                    // an event.
                    delivery.deliverTo(listener);
                }
            }
        });
    }

    /**
     * One event, applied to a listener on the main thread.
     */
    public interface Delivery {
        void deliverTo(ContextMessageListener listener);
    }

    /**
     * The chat events of one context.
     */
    public interface ContextMessageListener {
        void onSubscribeResponse(String replyStatus);

        void onMessageListReceived(List<ChatMessage> messages);

        void onEmptyMessageListReceived();

        void onMessageReceived(ChatMessage message);

        void onMessageSent(ChatMessage chatMessage);

        void onMessageNotSent(ChatMessage chatMessage);

        void onMessageSeen(User sender, long sentTime, int random);

        void onMessageDeleted(User user, int random, long sentTime);

        void onServiceMessageReceived(ChatServiceMessage serviceMessage);

        void onUserKicked(ChatServiceMessage serviceMessage);

        void onRateMessageReceived(RateChatMessage rateMessage);

        void onUpdatePeerUserStatus(User sender, int statusFlag);
    }
}
