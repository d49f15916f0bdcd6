/*
 * A single shared instance maps each event id to its list of observers. registerObserver and the
 * unregister methods edit those lists, and notifyObservers reads the list for an id and calls each
 * observer with the id and the arguments. Event ids are ints numbered in declaration order when
 * the class is first loaded.
 */
package com.talnebex.manmamanam.content.common.callback;

import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Application wide event bus. Observers register per event id and are called synchronously, on
 * the posting thread, in registration order; an observer is registered at most once per id.
 */
public class CallbackCenter {

    /**
     * This must stay above the constants, which are set in textual order: each one takes the
     * current value and then increments it, so applicationPreparative is 1 and
     * errorResponseReceived is 2. Inserting a constant shifts the ids of all later ones.
     */
    private static int totalEvents = 1;

    //region Application
    public static final int applicationPreparative = totalEvents++;
    public static final int errorResponseReceived = totalEvents++;
    public static final int userLoggedIn = totalEvents++;
    public static final int userLoggedOut = totalEvents++;
    public static final int didReceiveSmsCode = totalEvents++;
    public static final int networkConnected = totalEvents++;
    public static final int networkDisconnected = totalEvents++;
    public static final int connectedToServer = totalEvents++;
    public static final int unableToConnect = totalEvents++;
    public static final int emojiDidLoaded = totalEvents++;
    //endregion

    //region Content
    public static final int BookmarkDidUpdated = totalEvents++;
    /**
     * Content ids start at 11 with BookmarkDidUpdated, so this one is 12.
     */
    public static final int emptyContentList = totalEvents++;
    public static final int subscribeTutorial = totalEvents++;
    public static final int searchResultReceived = totalEvents++;
    public static final int commentToReply = totalEvents++;
    public static final int commentToDelete = totalEvents++;
    public static final int commentToReport = totalEvents++;
    //endregion

    //region Media
    public static final int mediaDidPlayed = totalEvents++;
    public static final int mediaDidPaused = totalEvents++;
    public static final int mediaDidStop = totalEvents++;
    public static final int mediaDidForward = totalEvents++;
    public static final int mediaDidBackward = totalEvents++;
    public static final int cancelDownloadMedia = totalEvents++;
    //endregion

    //region Wallet
    public static final int balanceDidChanged = totalEvents++;
    public static final int creditOptionSelected = totalEvents++;
    public static final int customChargeEntered = totalEvents++;
    public static final int voucherEntered = totalEvents++;
    //endregion

    //region Academy
    public static final int academyItemClicked = totalEvents++;
    public static final int refreshAcademyTab = totalEvents++;
    public static final int refreshBundle = totalEvents++;
    //endregion

    //region Chat
    public static final int liveServerConnecting = totalEvents++;
    public static final int liveServerDisconnected = totalEvents++;
    public static final int successfulHandshake = totalEvents++;
    public static final int failureHandshake = totalEvents++;
    public static final int SubscribeToPeer_Response = totalEvents++;
    public static final int groupUsersStatus = totalEvents++;
    public static final int UsersList_Received = totalEvents++;
    public static final int peerUpdateStatus = totalEvents++;
    public static final int Consultation_Stopped = totalEvents++;
    public static final int AllowActionsUpdated = totalEvents++;
    public static final int ChatMessage_selected = totalEvents++;
    public static final int ChatMessage_deselected = totalEvents++;
    public static final int ChatMessage_toDelete = totalEvents++;
    public static final int ChatMessage_toNavigate = totalEvents++;
    public static final int ChatMessage_toReply = totalEvents++;
    public static final int ChatMessage_toReport = totalEvents++;
    public static final int ChatMessage_toResend = totalEvents++;
    public static final int ChatMessage_toSaveInGallery = totalEvents++;
    public static final int RateChatMessage_toSend = totalEvents++;
    public static final int User_Kick = totalEvents++;
    public static final int User_Kick_From_User_List = totalEvents++;
    /**
     * The last id is 52, which leaves totalEvents at 53.
     */
    public static final int User_Power_Kick = totalEvents++;
    //endregion

    private static volatile CallbackCenter instance;

    /**
     * The per-id lists are copy-on-write, so adding and removing are safe across threads while
     * another thread iterates. Lists are never taken out of the map, even when they become empty.
     */
    private final ConcurrentHashMap<Integer, CopyOnWriteArrayList<CallbackObserver>> observers = new ConcurrentHashMap<>();

    public static CallbackCenter getInstance() {
        // Reading the volatile field once into a local keeps the usual path lock-free; the check
        // inside the lock stops two threads from each creating an instance.
        CallbackCenter localInstance = instance;
        if (localInstance == null) {
            synchronized (CallbackCenter.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CallbackCenter();
                }
            }
        }
        return localInstance;
    }

    public void registerObserver(int id, CallbackObserver observer) {
        // A null observer is ignored rather than stored.
        if (observer == null)
            return;
        CopyOnWriteArrayList<CallbackObserver> list = observers.get(id);
        if (list == null) {
            // Two threads may both find no list; putIfAbsent keeps only the first list, and
            // reading it back makes both threads add to that same list.
            observers.putIfAbsent(id, new CopyOnWriteArrayList<CallbackObserver>());
            list = observers.get(id);
        }
        // A repeat registration of an equal observer for the same id is ignored, so that observer
        // is called once per post.
        list.addIfAbsent(observer);
    }

    public void unregisterObserver(int id, CallbackObserver observer) {
        List<CallbackObserver> list = observers.get(id);
        // An unknown id or an observer that was never registered leaves everything unchanged.
        if (list != null)
            list.remove(observer);
    }

    /**
     * Removes the observer from every event id it is registered for.
     */
    public void unregisterAll(CallbackObserver observer) {
        // Goes through the list of every id that was ever registered, including lists that are now
        // empty.
        for (List<CallbackObserver> list : observers.values())
            list.remove(observer);
    }

    /**
     * Calls every observer of id with args. The list is a snapshot, so observers may register or
     * unregister from inside their callback.
     */
    public void notifyObservers(int id, Object... args) {
        List<CallbackObserver> list = observers.get(id);
        // With no list for the id, nothing is called.
        if (list == null)
            return;
        // The iteration sees the list as it was when the loop began: an observer removed during
        // the loop still gets this call, and one added during it waits for the next post. An
        // exception thrown by an observer ends the loop, so the observers after it are not called.
        for (CallbackObserver observer : list)
            observer.callback(id, args);
    }
}
