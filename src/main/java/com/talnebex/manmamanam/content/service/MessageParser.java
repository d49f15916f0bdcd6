/*
 * Runs one background loop that waits for chat packets and converts each one into app entities.
 * start() launches the loop on a daemon thread, and stop() ends it. Both share the static thread
 * field under the class lock, so at most one loop is current at a time. The loop hands each packet
 * to parse(), which switches on its type string and reads a body of the matching class. It builds
 * contexts, users and messages through the static converters, then either posts a Delivery to
 * MessageController for a chat, notifies CallbackCenter observers, or does both.
 */
package com.talnebex.manmamanam.content.service;

import com.talnebex.manmamanam.content.android.module.chat.MessageController;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.ChatContext;
import com.talnebex.manmamanam.content.common.entity.ChatMessage;
import com.talnebex.manmamanam.content.common.entity.ChatServiceMessage;
import com.talnebex.manmamanam.content.common.entity.ChatUser;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.RateChatMessage;
import com.talnebex.manmamanam.content.common.entity.SendingOptions;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.ServerType;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.model.server.cloud.socket.PacketMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.daoimpl.SocketChatDaoImpl;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.ResponseMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the packets of the chat server on its own thread and turns each into entities. Events of
 * one chat go to its screen through MessageController; the others are posted to CallbackCenter.
 * A single chat addressed to the current user (type 1, id = own UserId) is delivered to the screen
 * of the chat with the user who acted.
 */
public class MessageParser extends AbsService {
    /**
     * Passed to every receivePacket call as its wait, so while no packets come the loop still
     * rechecks the thread field about this often and notices stop().
     */
    private static final long POLL_INTERVAL = 500;

    private final SocketChatDaoImpl socketDao = daoManager.getDao(SocketChatDaoImpl.class, ServerType.SOCKET);
    /**
     * The one reader of the process's one chat connection (SocketServerManager), whichever
     * instance started it: two readers would take turns at the packets and break their order.
     */
    private static volatile Thread thread;

    /**
     * Locks the class so two callers cannot both see null and create two readers; when a reader
     * already runs, even one started by another instance, nothing happens.
     */
    public void start() {
        synchronized (MessageParser.class) {
            if (thread != null)
                return;
            // The new thread runs readPackets on this instance, so it reads through this
            // instance's socketDao.
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readPackets();
                }
            }, "ChatMessageParser");
            // A daemon thread does not keep the process alive on its own.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Clearing the field is what ends the loop: it stops at its next check even if receivePacket
     * ignores the interrupt. The interrupt only shortens a wait that reacts to it with
     * InterruptedException.
     */
    public void stop() {
        synchronized (MessageParser.class) {
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }
    }

    /**
     * Reads the volatile field without the lock, so the answer can be outdated right after a
     * concurrent start() or stop().
     */
    public boolean isRunning() {
        return thread != null;
    }

    private void readPackets() {
        // The loop keeps its own identity, so after stop() and a new start() the old loop sees a
        // different thread in the field and exits by itself while the new one continues.
        Thread current = Thread.currentThread();
        try {
            while (thread == current) {
                // A null packet means nothing arrived within the wait, and the loop simply checks
                // again.
                PacketMessage packet = socketDao.receivePacket(POLL_INTERVAL);
                if (packet != null) {
                    try {
                        // Only an IOException from one packet is logged and skipped. Any other
                        // exception escapes the loop, ends it, and reaches the finally block.
                        parse(packet);
                    } catch (IOException e) {
                        Log.w("MessageParser", "Unreadable " + packet.type + " packet: " + e);
                    }
                }
            }
        } catch (InterruptedException ignore) {
        } finally {
            // A loop ended by an error is no longer running, so start() can begin a new one.
            synchronized (MessageParser.class) {
                // The field is cleared only while it still names this loop, so an old loop that
                // finishes late cannot erase a newer reader started after stop().
                if (thread == current)
                    thread = null;
            }
        }
    }

    private void parse(PacketMessage packet) throws IOException {
        MessageController controller = MessageController.getInstance();
        CallbackCenter callbackCenter = CallbackCenter.getInstance();
        switch (packet.type) {
            case "SubscribeResponse": {
                ResponseMessage.SubscribeResponse body = packet.getBody(ResponseMessage.SubscribeResponse.class);
                // The subscription result goes both to observers and to the screen of that peer's
                // chat, with the same status.
                final ChatContext context = toContext(body.peer);
                final String status = body.status;
                callbackCenter.notifyObservers(CallbackCenter.SubscribeToPeer_Response, context, status);
                controller.post(context, new MessageController.Delivery() {
                    @Override
                    public void deliverTo(MessageController.ContextMessageListener listener) {
                        listener.onSubscribeResponse(status);
                    }
                });
                break;
            }
            case "MessageList": {
                ResponseMessage.MessageList body = packet.getBody(ResponseMessage.MessageList.class);
                // The list is built on the reader thread before posting. A null or empty list
                // reaches the screen as onEmptyMessageListReceived.
                final List<ChatMessage> messages = new ArrayList<>();
                if (body.messages != null) {
                    for (PacketMessage.Message message : body.messages) {
                        messages.add(toMessage(message));
                    }
                }
                controller.post(toContext(body.peer), new MessageController.Delivery() {
                    @Override
                    public void deliverTo(MessageController.ContextMessageListener listener) {
                        if (messages.isEmpty())
                            listener.onEmptyMessageListReceived();
                        else
                            listener.onMessageListReceived(messages);
                    }
                });
                break;
            }
            case "MessageSent": {
                final ChatMessage message = toMessage(packet.getBody(ResponseMessage.MessageSent.class).message);
                // Sent and not-sent confirmations go to the message's own context without
                // redirection, because the current user is the actor.
                controller.post(message.context, new MessageController.Delivery() {
                    @Override
                    public void deliverTo(MessageController.ContextMessageListener listener) {
                        listener.onMessageSent(message);
                    }
                });
                break;
            }
            case "MessageNotSent": {
                final ChatMessage message = toMessage(packet.getBody(ResponseMessage.MessageNotSent.class).message);
                controller.post(message.context, new MessageController.Delivery() {
                    @Override
                    public void deliverTo(MessageController.ContextMessageListener listener) {
                        listener.onMessageNotSent(message);
                    }
                });
                break;
            }
            case "NewMessage": {
                final ChatMessage message = toMessage(packet.getBody(ResponseMessage.NewMessage.class).message);
                // Redirected by the sender. For example, user 7 writing to me (UserId 42) arrives
                // with context (42, type 1) and is delivered to chat (7, type 1).
                controller.post(dispatchContext(message.context, message.sender.UserId), new MessageController.Delivery() {
                    @Override
                    public void deliverTo(MessageController.ContextMessageListener listener) {
                        listener.onMessageReceived(message);
                        // A rate message gets both callbacks, the general one first.
                        if (message instanceof RateChatMessage)
                            listener.onRateMessageReceived((RateChatMessage) message);
                    }
                });
                break;
            }
            case "MessageSeen": {
                ResponseMessage.MessageSeen body = packet.getBody(ResponseMessage.MessageSeen.class);
                final ChatMessage message = toMessage(body.message);
                // The actor here is body.by.id, the user who saw the message, not the message's
                // sender.
                controller.post(dispatchContext(toContext(body.peer), body.by.id), new MessageController.Delivery() {
                    @Override
                    public void deliverTo(MessageController.ContextMessageListener listener) {
                        listener.onMessageSeen(message.sender, message.sentTime, message.random);
                    }
                });
                break;
            }
            case "MessageDeleted": {
                ResponseMessage.MessageDeleted body = packet.getBody(ResponseMessage.MessageDeleted.class);
                final ChatMessage message = toMessage(body.message);
                // As with seen receipts, the user in body.by decides which single chat receives
                // the deletion.
                controller.post(dispatchContext(toContext(body.peer), body.by.id), new MessageController.Delivery() {
                    @Override
                    public void deliverTo(MessageController.ContextMessageListener listener) {
                        listener.onMessageDeleted(message.sender, message.random, message.sentTime);
                    }
                });
                break;
            }
            case "ServiceMessage": {
                ResponseMessage.ServiceMessage body = packet.getBody(ResponseMessage.ServiceMessage.class);
                final ChatServiceMessage serviceMessage = toServiceMessage(body.peer, body.kind, body.text);
                controller.post(serviceMessage.context, new MessageController.Delivery() {
                    @Override
                    public void deliverTo(MessageController.ContextMessageListener listener) {
                        listener.onServiceMessageReceived(serviceMessage);
                    }
                });
                break;
            }
            case "Kicked": {
                ResponseMessage.Kicked body = packet.getBody(ResponseMessage.Kicked.class);
                final ChatServiceMessage serviceMessage = toServiceMessage(body.peer, body.kind, body.text);
                controller.post(serviceMessage.context, new MessageController.Delivery() {
                    @Override
                    public void deliverTo(MessageController.ContextMessageListener listener) {
                        listener.onUserKicked(serviceMessage);
                    }
                });
                break;
            }
            case "GroupUsersStatus": {
                ResponseMessage.GroupUsersStatus body = packet.getBody(ResponseMessage.GroupUsersStatus.class);
                ChatUser chatUser = new ChatUser();
                chatUser.user = toUser(body.user);
                // Only observers hear this. The same User object goes out both on its own and
                // inside chatUser.
                callbackCenter.notifyObservers(CallbackCenter.groupUsersStatus, toContext(body.peer), chatUser.user, body.flag, body.onlineCount, chatUser);
                break;
            }
            case "UsersList": {
                ResponseMessage.UsersList body = packet.getBody(ResponseMessage.UsersList.class);
                List<ChatUser> users = new ArrayList<>();
                if (body.users != null) {
                    for (PacketMessage.Member member : body.users) {
                        ChatUser chatUser = new ChatUser();
                        chatUser.user = toUser(member);
                        users.add(chatUser);
                    }
                }
                callbackCenter.notifyObservers(CallbackCenter.UsersList_Received, users);
                break;
            }
            case "PeerStatus": {
                ResponseMessage.PeerStatus body = packet.getBody(ResponseMessage.PeerStatus.class);
                ChatContext context = toContext(body.peer);
                final User sender = toUser(body.sender);
                final int status = body.status;
                callbackCenter.notifyObservers(CallbackCenter.peerUpdateStatus, context, sender, status);
                // Observers get the context as the server sent it, while the screen gets the
                // redirected one, so the two can differ for single chats.
                controller.post(dispatchContext(context, sender.UserId), new MessageController.Delivery() {
                    @Override
                    public void deliverTo(MessageController.ContextMessageListener listener) {
                        listener.onUpdatePeerUserStatus(sender, status);
                    }
                });
                break;
            }
            case "AllowActionsUpdate": {
                ResponseMessage.AllowActionsUpdate body = packet.getBody(ResponseMessage.AllowActionsUpdate.class);
                // Permission and sending-option updates are not tied to a chat, so they go only to
                // observers.
                callbackCenter.notifyObservers(CallbackCenter.AllowActionsUpdated, AllowActions.from(body.allowActions), SendingOptions.from(body.sendingOptions));
                break;
            }
            case "ConsultationStopped": {
                ResponseMessage.ConsultationStopped body = packet.getBody(ResponseMessage.ConsultationStopped.class);
                callbackCenter.notifyObservers(CallbackCenter.Consultation_Stopped, toContext(body.peer));
                break;
            }
            default:
                // Unknown types are logged and dropped, and reading continues with the next
                // packet.
                Log.w("MessageParser", "Unknown packet type: " + packet.type);
                break;
        }
    }

    private static long currentUserId() {
        // With no session this returns 0, which is also the sender id that toMessage treats as a
        // service message.
        return UserConfig.currentUserSession == null ? 0 : UserConfig.currentUserSession.getUser().UserId;
    }

    /**
     * A single chat addressed to the current user is, on this device, the chat with actorId.
     */
    private static ChatContext dispatchContext(ChatContext context, long actorId) {
        // Type 1 is the single chat. Only one whose id is our own UserId is rewritten to the
        // actor's chat, and every other context passes through unchanged.
        if (context.type == 1 && context.id == currentUserId())
            return new ChatContext(actorId, 1);
        return context;
    }

    private static ChatContext toContext(RequestMessage.Peer peer) {
        // The constructor takes the id first and the type second.
        return new ChatContext(peer.peer_id, peer.type);
    }

    private static ChatServiceMessage toServiceMessage(RequestMessage.Peer peer, int kind, String text) {
        ChatServiceMessage serviceMessage = new ChatServiceMessage();
        serviceMessage.context = toContext(peer);
        // The kind is narrowed to a byte before lookup, so only values from -128 to 127 survive
        // unchanged.
        serviceMessage.kind = ChatServiceMessage.MessageKind.valueOf((byte) kind);
        serviceMessage.messageText = text;
        return serviceMessage;
    }

    private static User toUser(PacketMessage.Member member) {
        User user = new User();
        user.UserId = member.id;
        user.Nickname = member.nickname;
        user.FirstName = member.firstName;
        user.LastName = member.lastName;
        // The profile picture is always a fresh Media holding only the id from the packet.
        user.ProfilePic = new Media();
        user.ProfilePic.MediaId = member.picId;
        return user;
    }

    private static ChatMessage toMessage(PacketMessage.Message wire) {
        ChatMessage message;
        // A present rate block alone decides that the result is the RateChatMessage subclass,
        // which parse checks with instanceof.
        if (wire.rate != null) {
            RateChatMessage rateMessage = new RateChatMessage();
            rateMessage.rater = toUser(wire.rate.rater);
            rateMessage.rate = wire.rate.rate;
            message = rateMessage;
        } else {
            message = new ChatMessage();
        }
        // Without a peer the context stays unset, and the MessageSent and MessageNotSent cases
        // post under that unset value.
        if (wire.peer != null)
            message.context = toContext(wire.peer);
        message.sender = toUser(wire.sender);
        message.random = wire.random;
        message.sentTime = wire.sentTime;
        message.dateTime = wire.dateTime;
        message.messageText = wire.text;
        if (wire.media != null) {
            Media media = new Media();
            media.MediaId = wire.media.id;
            media.mGUID = Util.convertToByteArray(wire.media.guid);
            media.Type = wire.media.type;
            // Info is written without being created here, so it must already exist on a new Media.
            media.Info.width = wire.media.width;
            media.Info.height = wire.media.height;
            media.Info.duration = wire.media.duration;
            message.media = media;
        }
        if (wire.origin != null) {
            // The origin is converted recursively with the same rules. originType is read only
            // when an origin exists and is otherwise ignored.
            message.origin = toMessage(wire.origin);
            if (wire.originType != null)
                message.originType = ChatMessage.MessageOriginType.valueOf(wire.originType);
        }
        if (wire.userType != null)
            message.userType = ChatMessage.UserType.valueOf(wire.userType);
        if (wire.role != null) {
            message.senderRole = new ChatMessage.SenderRole();
            message.senderRole.roleName = wire.role.name;
            message.senderRole.color = wire.role.color;
        }
        // Any status other than the exact string "SEEN", null included, becomes SENT.
        message.messageStatus = "SEEN".equals(wire.status) ? ChatMessage.Status.SEEN : ChatMessage.Status.SENT;
        // Sender 0 is checked first, so a service message stays SERVICE even when no session
        // exists and currentUserId() is also 0.
        if (message.sender.UserId == 0)
            message.sendingType = ChatMessage.SendingType.SERVICE;
        else if (message.sender.UserId == currentUserId())
            message.sendingType = ChatMessage.SendingType.OUTGOING;
        else
            message.sendingType = ChatMessage.SendingType.INCOMING;
        return message;
    }
}
