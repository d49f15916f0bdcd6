/*
 * Stand-in for the app's chat ("Zigor") server, which can't be had: the socket server that
 * model/server/cloud/socket/SocketServerManager connects to, speaking the line-per-packet JSON
 * protocol of the app's PacketMessage, RequestMessage and ResponseMessage classes. It binds to this
 * machine's loopback on a given port (0 takes a free one) and works beside the HTTP stand-in
 * (StubServer), which it asks for sessions, users, groups, rights, sending options, notices and
 * consultation members, and which it tells the online counts.
 *
 * State, in memory: the connections and the groups each is subscribed to, each chat's history
 * (groups and consultations by group id, single chats by the pair of users), bans from kicks,
 * stopped consultations and reports. Messages are relayed to the chat's other connected members,
 * answered to the sender with the stored copy (its own identity, the server's id and time) and
 * kept for the history pages. A consultation's chat is open only to its expert and those who
 * bought it (StubServer.group), so no purchase is passed.
 *
 * Start: new ChatServer(stubServer, port).start(), which gives stubServer its address; StubServer's
 * main does it.
 */
package stubserver;

import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.TimeTable;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.model.server.cloud.socket.PacketMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.ResponseMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs an in-memory chat server on the loopback address for the app's socket client. An accept
 * thread starts one reader thread per socket; the reader answers the first line as a handshake and
 * then passes each further line to handle, while a writer thread per connection drains that
 * connection's outgoing queue. Packet handling, disconnect and the history, report and drop hooks
 * all run under this object's lock, so the shared maps, sets and the message counter change on one
 * thread at a time; only onlineCounts is read without it. start must run before port is asked or
 * any client connects.
 */
public class ChatServer {
    /**
     * The most messages one history page holds: with 120 stored messages, an INIT request gets
     * indexes 70 to 119.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Kind values for pushed notices: the group notice sent on subscribe uses KIND_INFO, and the
     * Kicked packet uses KIND_DANGER.
     */
    private static final int KIND_INFO = 2, KIND_DANGER = 4;
    /**
     * Bit flags tested against server.allowActions: rights 20 (4 | 16) let a user delete their own
     * and others' messages, but not kick or stop.
     */
    private static final int RIGHT_DELETE_OWN = 4, RIGHT_DELETE_OTHERS = 16, RIGHT_KICK = 32, RIGHT_STOP = 128;
    /**
     * Bit flags tested against server.sendingOptions: options 3 (1 | 2) allow text and image
     * messages but refuse voice.
     */
    private static final int OPTION_TEXT = 1, OPTION_IMAGE = 2, OPTION_VOICE = 4;

    /** A stored message: the message as relayed, with the server's own id. */
    public static class StoredMessage extends PacketMessage.Message {
        /**
         * Set from nextMessageId when the message is stored; matching does not use it, since
         * indexOf compares sender id, random and sentTime.
         */
        public long id;
    }

    /** A report of a message, as a user sent it. */
    public static class Report {
        public long reporterId;
        public RequestMessage.Peer peer;
        /**
         * Kept as the reporter sent it; it is not looked up in any history.
         */
        public PacketMessage.Message message;
        public int reason;
    }

    /**
     * One per accepted socket, shared by its reader thread, which changes groups and userId under
     * the server's lock, and its writer thread, which only takes from outgoing and reads closed.
     */
    private static final class Connection {
        final Socket socket;
        /**
         * Unbounded, so send never blocks while it holds the server's lock; lines wait here until
         * the writer thread takes them.
         */
        final BlockingQueue<String> outgoing = new LinkedBlockingQueue<>();
        /**
         * Group ids this connection is subscribed to; a user with several connections has one such
         * set for each, which is why presence is worked out over all connections.
         */
        final Set<Long> groups = new LinkedHashSet<>();
        /**
         * Set by handshake before the connection is added to connections, so every listed
         * connection has its user.
         */
        long userId;
        /**
         * Volatile because disconnect sets it under the lock, while the writer thread reads it
         * without the lock.
         */
        volatile boolean closed;

        Connection(Socket socket) {
            this.socket = socket;
        }
    }

    private final StubServer server;
    private final int requestedPort;
    /**
     * Set by start and cleared by stop; port reads it, so it needs start to have run.
     */
    private ServerSocket serverSocket;
    /**
     * Used only for the random field of the rate messages that stopConsultation creates.
     */
    private final SecureRandom random = new SecureRandom();

    private final Set<Connection> connections = new LinkedHashSet<>();
    /**
     * Keyed by groupKey or singleKey; each list is oldest first, appended by sendMessage and
     * stopConsultation and shortened by deleteAt.
     */
    private final Map<String, List<StoredMessage>> histories = new HashMap<>();
    /**
     * Per-group bans from kick; no method here removes one, so a kicked user is refused that group
     * for as long as this server runs.
     */
    private final Map<Long, Set<Long>> bans = new HashMap<>();
    /**
     * Users banned by powerKick; isBanned checks this set for every group.
     */
    private final Set<Long> bannedEverywhere = new HashSet<>();
    /** Stopped consultations, each with its members at the stop: a later purchase opens a new session. */
    private final Map<Long, List<Long>> stoppedConsultations = new HashMap<>();
    private final List<Report> reports = new ArrayList<>();
    /** Read by StubServer's online counter while it holds its own lock, so kept outside this one. */
    private final Map<Long, Integer> onlineCounts = new ConcurrentHashMap<>();
    /**
     * Guarded by the server lock; sent messages and rate messages draw from the same counter, so
     * ids rise in storing order across all chats.
     */
    private long nextMessageId = 1;

    public ChatServer(StubServer server, int port) {
        this.server = server;
        this.requestedPort = port;
    }

    /**
     * Binds to the loopback address, starts accepting and gives StubServer its address (for
     * api/chat/servers) and the online counts.
     */
    public synchronized ChatServer start() throws IOException {
        // A backlog of 50 pending connections; port 0 lets the system pick a free port, and
        // binding to loopback accepts local clients only.
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        // Runs after the bind, so a requested port of 0 is already replaced by the port actually
        // bound.
        server.setChatServer(host(), port());
        server.setOnlineCounter(new StubServer.OnlineCounter() {
            @Override
            public long onlineUsers(long groupId) {
                return ChatServer.this.onlineUsers(groupId);
            }
        });
        // The accept thread loops on this socket until it is closed, so stop ends the loop by
        // closing it even though the field is then cleared.
        final ServerSocket listening = serverSocket;
        // Daemon threads let the JVM exit without stop being called.
        daemon(new Runnable() {
            @Override
            public void run() {
                accept(listening);
            }
        }, "ChatServer").start();
        return this;
    }

    /**
     * Closing each client socket makes its reader's readLine fail, so serve's finally block runs
     * disconnect on that thread once this lock is free.
     */
    public synchronized void stop() {
        if (serverSocket != null)
            closeQuietly(serverSocket);
        serverSocket = null;
        for (Connection connection : new ArrayList<>(connections))
            closeQuietly(connection.socket);
    }

    public String host() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public synchronized int port() {
        return serverSocket.getLocalPort();
    }

    //region Hooks for tests
    /** The stored messages of a group or consultation, oldest first. */
    public synchronized List<PacketMessage.Message> history(long groupId) {
        // Copies go through a JSON round trip, so callers cannot change stored messages; an
        // unknown group gives an empty list.
        return copies(histories.get(groupKey(groupId)));
    }

    /** The stored messages between two users, oldest first. */
    public synchronized List<PacketMessage.Message> history(long userId, long otherUserId) {
        // singleKey orders the ids, so history(5, 9) and history(9, 5) both read the key "1:5:9".
        return copies(histories.get(singleKey(userId, otherUserId)));
    }

    /** Distinct users subscribed to the group now. */
    public int onlineUsers(long groupId) {
        // Counts change only in presence, so a group no one has joined yet gives 0.
        Integer count = onlineCounts.get(groupId);
        return count == null ? 0 : count;
    }

    public synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    /** Closes every connection of the user, as a lost network would. */
    public synchronized void dropConnections(long userId) {
        // The reader of each closed socket then runs disconnect, which sends the offline presence
        // to the user's groups.
        for (Connection connection : connectionsOf(userId))
            closeQuietly(connection.socket);
    }
    //endregion

    //region Connections
    private void accept(ServerSocket listening) {
        // An IOException ends the loop only once the socket is closed; on an open socket the next
        // accept is tried.
        while (!listening.isClosed()) {
            try {
                final Socket socket = listening.accept();
                daemon(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "ChatServerReader").start();
            } catch (IOException e) {
                // Closed by stop().
            }
        }
    }

    /** The reader of one client: the handshake, then one packet per line until the connection ends. */
    private void serve(Socket socket) {
        final Connection connection = new Connection(socket);
        try {
            // Both directions use UTF-8, one JSON packet per line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            final Writer writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            // A client that closes before its first line sends null and fails here; the finally
            // block still runs disconnect, which changes nothing for a connection never added.
            if (!handshake(connection, reader.readLine(), writer))
                return;
            // The writer starts only after handshake has written its answer directly, so that
            // answer is the first line the client reads.
            daemon(new Runnable() {
                @Override
                public void run() {
                    write(connection, writer);
                }
            }, "ChatServerWriter").start();
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    // handle is synchronized on the server; a packet that fails to parse or to
                    // handle is logged, and the loop goes on reading.
                    handle(connection, PacketMessage.fromJson(line));
                } catch (IOException | RuntimeException e) {
                    System.err.println("[ChatServer] unreadable packet from user " + connection.userId + ": " + e);
                }
            }
        } catch (IOException e) {
            // The connection is gone.
        } finally {
            // Runs on every way out: a failed handshake, the end of the stream or a socket error.
            disconnect(connection);
        }
    }

    private boolean handshake(Connection connection, String line, Writer writer) throws IOException {
        ResponseMessage.HandshakeResponse answer = new ResponseMessage.HandshakeResponse();
        RequestMessage.Handshake handshake = null;
        if (line != null) {
            try {
                PacketMessage packet = PacketMessage.fromJson(line);
                if ("Handshake".equals(packet.type))
                    handshake = packet.getBody(RequestMessage.Handshake.class);
            } catch (IOException e) {
                handshake = null;
            }
        }
        // Passes only when the first line is a Handshake packet and StubServer accepts its user
        // id, session id and secret together.
        answer.ok = handshake != null && server.isValidSession(handshake.userId, handshake.sessionId, handshake.sessionSecret);
        if (answer.ok) {
            // Pushes from now on wait in the queue until the answer is written and the writer runs.
            connection.userId = handshake.userId;
            synchronized (this) {
                connections.add(connection);
            }
        } else {
            // A line that is no handshake and a session that is refused each get their own
            // message.
            answer.msg = handshake == null ? "ابتدا باید دست‌دهی انجام شود." : "نشست شما معتبر نیست. دوباره وارد شوید.";
        }
        // Written on the reader thread, not through the queue, because the writer thread is not
        // yet running.
        writer.write(new PacketMessage(answer).toJson());
        writer.write('\n');
        writer.flush();
        return answer.ok;
    }

    private void write(Connection connection, Writer writer) {
        try {
            while (true) {
                // Blocks until a line arrives; disconnect queues an empty line only to wake this
                // take, and the closed check then ends the loop.
                String line = connection.outgoing.take();
                if (connection.closed)
                    break;
                writer.write(line);
                writer.write('\n');
                // Flushes only once the queue is empty, so a burst goes out in one flush: three
                // queued NewMessage lines are flushed after the third.
                if (connection.outgoing.isEmpty())
                    writer.flush();
            }
        } catch (InterruptedException | IOException e) {
            // Closing the socket makes the reader's readLine fail, so disconnect follows.
            closeQuietly(connection.socket);
        }
    }

    /** Closing a connection unsubscribes it from all its groups. */
    private void disconnect(Connection connection) {
        synchronized (this) {
            connections.remove(connection);
            // The groups are dropped before closed is set, so the offline presence goes only to
            // the remaining subscribers.
            for (long groupId : new ArrayList<>(connection.groups))
                unsubscribe(connection, groupId);
            connection.closed = true;
            // Wakes the writer, which then ends.
            connection.outgoing.add("");
        }
        // Done outside the lock, since closing can block and needs no shared state.
        closeQuietly(connection.socket);
    }

    /**
     * Packets for a closed connection are dropped; a JSON failure becomes an
     * IllegalStateException, which serve logs as an unreadable packet.
     */
    private void send(Connection connection, Object body) {
        if (connection.closed)
            return;
        try {
            connection.outgoing.add(new PacketMessage(body).toJson());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Like the other lookups here, callers hold the server lock while connections is read.
     */
    private List<Connection> connectionsOf(long userId) {
        List<Connection> list = new ArrayList<>();
        for (Connection connection : connections)
            if (connection.userId == userId)
                list.add(connection);
        return list;
    }

    private List<Connection> subscribers(long groupId) {
        List<Connection> list = new ArrayList<>();
        for (Connection connection : connections)
            if (connection.groups.contains(groupId))
                list.add(connection);
        return list;
    }

    /**
     * A set, so a user with two connections subscribed to the group counts once.
     */
    private Set<Long> onlineUserIds(long groupId) {
        Set<Long> users = new LinkedHashSet<>();
        for (Connection connection : subscribers(groupId))
            users.add(connection.userId);
        return users;
    }
    //endregion

    //region Packets
    private synchronized void handle(Connection connection, PacketMessage packet) throws IOException {
        // String.valueOf turns a missing type into the text null, which falls to the default
        // branch instead of throwing in the switch.
        switch (String.valueOf(packet.type)) {
            case "Subscribe":
                subscribe(connection, packet.getBody(RequestMessage.Subscribe.class).peer);
                break;
            case "Unsubscribe": {
                RequestMessage.Peer peer = packet.getBody(RequestMessage.Unsubscribe.class).peer;
                // Only group peers (type 2) are unsubscribed; single chats have no subscription.
                if (peer != null && peer.type == 2)
                    unsubscribe(connection, peer.peer_id);
                break;
            }
            case "LoadMessages":
                loadMessages(connection, packet.getBody(RequestMessage.LoadMessages.class));
                break;
            case "SendMessage":
                sendMessage(connection, packet.getBody(RequestMessage.SendMessage.class).message);
                break;
            case "MessageStatus": {
                RequestMessage.MessageStatus body = packet.getBody(RequestMessage.MessageStatus.class);
                seen(connection, body.peer, body.message);
                break;
            }
            case "DeleteMessage": {
                RequestMessage.DeleteMessage body = packet.getBody(RequestMessage.DeleteMessage.class);
                delete(connection, body.peer, body.message);
                break;
            }
            case "Kick":
                kick(connection, packet.getBody(RequestMessage.Kick.class));
                break;
            case "PowerKick":
                powerKick(connection, packet.getBody(RequestMessage.PowerKick.class));
                break;
            case "Report":
                report(connection, packet.getBody(RequestMessage.Report.class));
                break;
            case "Rate":
                rate(connection, packet.getBody(RequestMessage.Rate.class));
                break;
            case "StopConsultation":
                stopConsultation(connection, packet.getBody(RequestMessage.StopConsultation.class).peer);
                break;
            case "Peer_UpdateStatus":
                peerStatus(connection, packet.getBody(RequestMessage.Peer_UpdateStatus.class));
                break;
            default:
                System.err.println("[ChatServer] unknown packet type " + packet.type);
                break;
        }
    }

    private void subscribe(Connection connection, RequestMessage.Peer peer) {
        if (peer == null)
            return;
        ResponseMessage.SubscribeResponse response = new ResponseMessage.SubscribeResponse();
        response.peer = peer;
        if (peer.type == 1) {
            // Single chats need no subscription; the answer only tells whether the user is there.
            response.status = peer.peer_id != connection.userId && server.user(peer.peer_id) != null ? "OK" : "DENIED";
            send(connection, response);
            return;
        }
        long groupId = peer.peer_id;
        // Peer types other than 1 and 2 are denied, as are banned users and groups StubServer does
        // not give this user.
        boolean allowed = peer.type == 2 && !isBanned(groupId, connection.userId)
                && server.group(groupId, connection.userId) != null;
        response.status = allowed ? "OK" : "DENIED";
        send(connection, response);
        // A repeated subscribe on the same connection still gets OK but no rights, notice or user
        // list again.
        if (!allowed || connection.groups.contains(groupId))
            return;
        // Worked out before the group is added, so a user's second connection to the same group
        // announces no new presence.
        boolean wasOnline = onlineUserIds(groupId).contains(connection.userId);
        connection.groups.add(groupId);

        // The push order is SubscribeResponse, AllowActionsUpdate, the notice if any, UsersList,
        // then the presence sent to every subscriber, the new one included.
        ResponseMessage.AllowActionsUpdate rights = new ResponseMessage.AllowActionsUpdate();
        rights.peer = groupPeer(groupId);
        rights.allowActions = server.allowActions(groupId, connection.userId);
        rights.sendingOptions = server.sendingOptions(groupId);
        send(connection, rights);
        String notice = server.groupNotice(groupId);
        if (notice != null) {
            ResponseMessage.ServiceMessage serviceMessage = new ResponseMessage.ServiceMessage();
            serviceMessage.peer = groupPeer(groupId);
            serviceMessage.kind = KIND_INFO;
            serviceMessage.text = notice;
            send(connection, serviceMessage);
        }
        ResponseMessage.UsersList usersList = new ResponseMessage.UsersList();
        usersList.peer = groupPeer(groupId);
        usersList.users = new ArrayList<>();
        // The new subscriber is in this list too, since its group was added above.
        for (long userId : onlineUserIds(groupId))
            usersList.users.add(member(userId));
        send(connection, usersList);
        if (!wasOnline)
            presence(groupId, connection.userId, 1);
    }

    private void unsubscribe(Connection connection, long groupId) {
        // The offline presence is sent only when none of the user's other connections is still
        // subscribed to the group.
        if (connection.groups.remove(groupId) && !onlineUserIds(groupId).contains(connection.userId))
            presence(groupId, connection.userId, 0);
    }

    /** The user came online (flag 1) or went offline (0) in the group: every subscriber is told. */
    private void presence(long groupId, long userId, int flag) {
        // The count after the change, kept for StubServer: with users 5 and 7 online and 7
        // leaving, the count is 1 and the flag 0.
        int count = onlineUserIds(groupId).size();
        onlineCounts.put(groupId, count);
        ResponseMessage.GroupUsersStatus status = new ResponseMessage.GroupUsersStatus();
        status.peer = groupPeer(groupId);
        status.user = member(userId);
        status.flag = flag;
        status.onlineCount = count;
        for (Connection subscriber : subscribers(groupId))
            send(subscriber, status);
    }

    private void loadMessages(Connection connection, RequestMessage.LoadMessages request) {
        if (request.peer == null)
            return;
        ResponseMessage.MessageList response = new ResponseMessage.MessageList();
        response.peer = request.peer;
        response.direction = request.direction;
        response.messages = new ArrayList<>();
        // Null when the user is not in the chat, or not subscribed on this connection; the answer
        // is then an empty list.
        List<StoredMessage> history = memberHistory(connection, request.peer);
        if (history != null)
            response.messages.addAll(page(history, request.direction, request.anchor));
        send(connection, response);
    }

    /**
     * INIT (or no anchor): the last page. OLDER: the page stored just before the anchor, NEWER: the
     * one just after it; an anchor that is not stored is placed by its sentTime.
     */
    private static List<StoredMessage> page(List<StoredMessage> history, String direction, PacketMessage.Message anchor) {
        int size = history.size();
        // With 120 stored messages: INIT gives 70 to 119, OLDER with the anchor at index 70 gives
        // 20 to 69, and NEWER with it at 100 gives 101 to 119.
        if (anchor == null || !("OLDER".equals(direction) || "NEWER".equals(direction)))
            return history.subList(Math.max(0, size - PAGE_SIZE), size);
        boolean older = "OLDER".equals(direction);
        int index = indexOf(history, anchor);
        if (index >= 0)
            return older ? history.subList(Math.max(0, index - PAGE_SIZE), index)
                    : history.subList(index + 1, Math.min(size, index + 1 + PAGE_SIZE));
        List<StoredMessage> found = new ArrayList<>();
        for (StoredMessage message : history)
            if (older ? message.sentTime < anchor.sentTime : message.sentTime > anchor.sentTime)
                found.add(message);
        // These sublists are views, but send turns them to JSON at once within the same locked
        // call, before the history can change.
        return older ? found.subList(Math.max(0, found.size() - PAGE_SIZE), found.size())
                : found.subList(0, Math.min(found.size(), PAGE_SIZE));
    }

    private void sendMessage(Connection connection, PacketMessage.Message message) {
        // A sender is required because refusal reads sender.id and indexOf matches on it.
        if (message == null || message.sender == null)
            return;
        String refusal = refusal(connection, message);
        if (refusal != null) {
            ResponseMessage.MessageNotSent notSent = new ResponseMessage.MessageNotSent();
            notSent.message = message;
            notSent.reason = refusal;
            send(connection, notSent);
            return;
        }
        // The key cannot be null here, because refusal has already checked the subscription or
        // that the peer is another user.
        List<StoredMessage> history = history(chatKey(connection, message.peer));
        // A resend is recognised by sender id, random and sentTime, which are the fields the
        // stored copy keeps from the client.
        int index = indexOf(history, message);
        ResponseMessage.MessageSent sent = new ResponseMessage.MessageSent();
        if (index >= 0) {
            // A resend of a message already stored: confirmed again, stored and relayed once.
            sent.message = history.get(index);
            send(connection, sent);
            return;
        }
        StoredMessage stored = copy(message);
        // The server's id, time, sender and type replace the client's own, while random and
        // sentTime stay, so a resend still matches.
        stored.id = nextMessageId++;
        stored.dateTime = System.currentTimeMillis();
        stored.sender = member(connection.userId);
        stored.userType = userType(message.peer, connection.userId);
        stored.role = null;
        stored.status = "SENT";
        // A sent message never carries a rating; only stopConsultation creates messages with one.
        stored.rate = null;
        // A quoted message is replaced by its stored copy when found, and only one level of
        // quoting is kept.
        if (message.origin != null) {
            int originIndex = indexOf(history, message.origin);
            stored.origin = copy(originIndex >= 0 ? history.get(originIndex) : message.origin);
            stored.origin.origin = null;
            stored.origin.originType = null;
        }
        history.add(stored);
        sent.message = stored;
        send(connection, sent);

        ResponseMessage.NewMessage newMessage = new ResponseMessage.NewMessage();
        newMessage.message = stored;
        // A group goes to its subscribers and a single chat to the other user's connections; the
        // sender's own other connections get no copy.
        List<Connection> receivers = message.peer.type == 2 ? subscribers(message.peer.peer_id) : connectionsOf(message.peer.peer_id);
        for (Connection receiver : receivers)
            if (receiver.userId != connection.userId)
                send(receiver, newMessage);
    }

    /** Why the message may not be sent, or null when it may. */
    private String refusal(Connection connection, PacketMessage.Message message) {
        RequestMessage.Peer peer = message.peer;
        // Checks run in order and the first that fails gives the reason sent back in
        // MessageNotSent.
        if (message.sender.id != connection.userId)
            return "فرستنده پیام با کاربر این اتصال یکی نیست.";
        if (peer == null || (peer.type != 1 && peer.type != 2))
            return "گفتگوی پیام مشخص نیست.";
        if (peer.type == 1) {
            if (peer.peer_id == connection.userId || server.user(peer.peer_id) == null)
                return "این کاربر وجود ندارد.";
            return null;
        }
        long groupId = peer.peer_id;
        if (isBanned(groupId, connection.userId))
            return "شما از این گروه اخراج شده‌اید.";
        PublicGroup group = server.group(groupId, connection.userId);
        // Being a member is not enough: this connection must also be subscribed to the group.
        if (group == null || !connection.groups.contains(groupId))
            return "شما عضو این گفتگو نیستید.";
        if (isStopped(groupId))
            return "این مشاوره پایان یافته است.";
        if (!TimeTable.isOpen(group.TimeTable, System.currentTimeMillis()))
            return "گفتگو در این ساعت بسته است.";
        int options = server.sendingOptions(groupId);
        // An image message with options 1 needs bit 2, and 1 & 2 is 0, so it is refused; media of
        // any other type needs 0 and is refused whatever the options.
        int needed = message.media == null ? OPTION_TEXT
                : message.media.type == Media.TYPE_IMAGE ? OPTION_IMAGE
                : message.media.type == Media.TYPE_VOICE ? OPTION_VOICE : 0;
        if ((options & needed) == 0)
            return "فرستادن این نوع پیام در این گفتگو ممکن نیست.";
        return null;
    }

    /** The connection's user has seen message and everything before it in the chat. */
    private void seen(Connection connection, RequestMessage.Peer peer, PacketMessage.Message message) {
        if (peer == null || message == null || message.sender == null)
            return;
        List<StoredMessage> history = memberHistory(connection, peer);
        int index = history == null ? -1 : indexOf(history, message);
        if (index < 0)
            return;
        // Seeing the message at index 3 marks indexes 0 to 3 as SEEN, except for the user's own
        // messages.
        for (int i = 0; i <= index; i++)
            if (history.get(i).sender.id != connection.userId)
                history.get(i).status = "SEEN";
        StoredMessage named = history.get(index);
        // MessageSeen is sent only for another user's message, and then to every connection of
        // that sender.
        if (named.sender.id == connection.userId)
            return;
        ResponseMessage.MessageSeen messageSeen = new ResponseMessage.MessageSeen();
        messageSeen.peer = peer;
        messageSeen.by = member(connection.userId);
        messageSeen.message = named;
        for (Connection receiver : connectionsOf(named.sender.id))
            send(receiver, messageSeen);
    }

    private void delete(Connection connection, RequestMessage.Peer peer, PacketMessage.Message message) {
        if (peer == null || message == null || message.sender == null)
            return;
        List<StoredMessage> history = memberHistory(connection, peer);
        int index = history == null ? -1 : indexOf(history, message);
        if (index < 0)
            return;
        // In a group the delete right for own or others' messages decides; in a single chat only
        // one's own message may be deleted.
        boolean own = history.get(index).sender.id == connection.userId;
        if (peer.type == 2) {
            int rights = server.allowActions(peer.peer_id, connection.userId);
            if ((rights & (own ? RIGHT_DELETE_OWN : RIGHT_DELETE_OTHERS)) == 0)
                return;
        } else if (!own) {
            return;
        }
        deleteAt(history, index, peer, connection.userId);
    }

    /** Removes the message from the history and tells the chat: group subscribers, or both users. */
    private void deleteAt(List<StoredMessage> history, int index, RequestMessage.Peer peer, long byUserId) {
        ResponseMessage.MessageDeleted deleted = new ResponseMessage.MessageDeleted();
        deleted.peer = peer;
        deleted.by = member(byUserId);
        // The removed stored copy is the one sent back, so clients get the server's id and fields.
        deleted.message = history.remove(index);
        List<Connection> receivers;
        if (peer.type == 2) {
            receivers = subscribers(peer.peer_id);
        } else {
            // In a single chat both users hear of it, the deleter's own connections included.
            receivers = connectionsOf(byUserId);
            receivers.addAll(connectionsOf(peer.peer_id));
        }
        for (Connection receiver : receivers)
            send(receiver, deleted);
    }

    private void kick(Connection connection, RequestMessage.Kick request) {
        if (!mayKick(connection, request.peer))
            return;
        long groupId = request.peer.peer_id;
        Set<Long> banned = bans.get(groupId);
        if (banned == null)
            bans.put(groupId, banned = new HashSet<>());
        // The ban is recorded before the removal, so a later subscribe or send to this group is
        // refused.
        banned.add(request.userId);
        removeFromGroup(groupId, request.userId, "شما از گروه اخراج شدید.");
        // The optional message is deleted with the kicker as the one who deleted it.
        if (request.message != null && request.message.sender != null) {
            List<StoredMessage> history = histories.get(groupKey(groupId));
            int index = history == null ? -1 : indexOf(history, request.message);
            if (index >= 0)
                deleteAt(history, index, request.peer, connection.userId);
        }
    }

    private void powerKick(Connection connection, RequestMessage.PowerKick request) {
        if (!mayKick(connection, request.peer))
            return;
        // Only groups the user is subscribed to now get a Kicked notice; isBanned refuses all
        // other groups from here on.
        bannedEverywhere.add(request.userId);
        Set<Long> groups = new LinkedHashSet<>();
        for (Connection kicked : connectionsOf(request.userId))
            groups.addAll(kicked.groups);
        // The reason, when given, follows the fixed text after a space.
        String text = "شما از همه گروه‌ها اخراج شدید." + (request.reason == null ? "" : " " + request.reason);
        for (long groupId : groups)
            removeFromGroup(groupId, request.userId, text);
    }

    /** The connection's user may kick in the peer: a group where they have the kick right. */
    private boolean mayKick(Connection connection, RequestMessage.Peer peer) {
        return peer != null && peer.type == 2 && (server.allowActions(peer.peer_id, connection.userId) & RIGHT_KICK) != 0;
    }

    /** Drops the user's subscriptions to the group, tells each of their connections (a DANGER message) and the rest. */
    private void removeFromGroup(long groupId, long userId, String text) {
        boolean wasOnline = false;
        ResponseMessage.Kicked kicked = new ResponseMessage.Kicked();
        kicked.peer = groupPeer(groupId);
        kicked.kind = KIND_DANGER;
        kicked.text = text;
        for (Connection connection : connectionsOf(userId)) {
            // The flag turns true if any of the user's connections was subscribed, so presence is
            // sent once.
            wasOnline |= connection.groups.remove(groupId);
            send(connection, kicked);
        }
        if (wasOnline)
            presence(groupId, userId, 0);
    }

    private void report(Connection connection, RequestMessage.Report request) {
        if (request.peer == null || request.message == null)
            return;
        Report report = new Report();
        report.reporterId = connection.userId;
        report.peer = request.peer;
        report.message = request.message;
        report.reason = request.reason;
        reports.add(report);
    }

    /** The rater answers a rate message: its rate (0 declined, 1..5) and comment are stored. */
    private void rate(Connection connection, RequestMessage.Rate request) {
        if (request.peer == null || request.message == null || request.message.sender == null)
            return;
        List<StoredMessage> history = memberHistory(connection, request.peer);
        int index = history == null ? -1 : indexOf(history, request.message);
        if (index < 0)
            return;
        StoredMessage rateMessage = history.get(index);
        // A missing rating counts as 0, meaning declined.
        int rate = request.message.rate == null ? 0 : request.message.rate.rate;
        // Only the rater named in a rate message may answer it, and only with 0 to 5.
        if (rateMessage.rate == null || rateMessage.rate.rater.id != connection.userId || rate < 0 || rate > 5)
            return;
        rateMessage.rate.rate = rate;
        // The comment is stored as the rate message's text.
        rateMessage.text = request.message.text;
    }

    /** The expert ends the consultation: sending stops and every other member is asked to rate it. */
    private void stopConsultation(Connection connection, RequestMessage.Peer peer) {
        if (peer == null || peer.type != 2)
            return;
        long groupId = peer.peer_id;
        // The group must be a consultation, the user must hold the stop right, and the
        // consultation must not already be stopped.
        if (!server.isConsultation(groupId) || (server.allowActions(groupId, connection.userId) & RIGHT_STOP) == 0
                || isStopped(groupId))
            return;
        List<Long> members = server.consultationMembers(groupId);
        // isStopped stays true while the current members are all among these: stopped with [10,
        // 20], a later buyer 30 gives [10, 20, 30], and the chat opens again.
        stoppedConsultations.put(groupId, members);
        ResponseMessage.ConsultationStopped stopped = new ResponseMessage.ConsultationStopped();
        stopped.peer = groupPeer(groupId);
        for (Connection subscriber : subscribers(groupId))
            send(subscriber, stopped);
        List<StoredMessage> history = history(groupKey(groupId));
        for (long memberId : members) {
            // The member who stops the consultation gets no rate message.
            if (memberId == connection.userId)
                continue;
            StoredMessage rateMessage = new StoredMessage();
            rateMessage.id = nextMessageId++;
            rateMessage.peer = groupPeer(groupId);
            // The sender is a member with no fields set.
            rateMessage.sender = new PacketMessage.Member();
            rateMessage.random = random.nextInt();
            rateMessage.sentTime = rateMessage.dateTime = System.currentTimeMillis();
            rateMessage.userType = "NORMAL";
            rateMessage.status = "SENT";
            rateMessage.rate = new PacketMessage.Rating();
            rateMessage.rate.rater = member(memberId);
            history.add(rateMessage);
            ResponseMessage.NewMessage newMessage = new ResponseMessage.NewMessage();
            newMessage.message = rateMessage;
            for (Connection subscriber : subscribers(groupId))
                send(subscriber, newMessage);
        }
    }

    /** Typing, recording and sending statuses go to the receiver: a group's other subscribers, or a user. */
    private void peerStatus(Connection connection, RequestMessage.Peer_UpdateStatus request) {
        RequestMessage.Peer receiver = request.receiver;
        if (receiver == null)
            return;
        ResponseMessage.PeerStatus status = new ResponseMessage.PeerStatus();
        status.peer = receiver;
        status.sender = member(connection.userId);
        status.status = request.status;
        List<Connection> receivers;
        // A group status goes out only when this connection is subscribed to the group; a
        // single-chat status goes to any user's connections, and any other peer type is dropped.
        if (receiver.type == 2 && connection.groups.contains(receiver.peer_id))
            receivers = subscribers(receiver.peer_id);
        else if (receiver.type == 1)
            receivers = connectionsOf(receiver.peer_id);
        else
            return;
        for (Connection other : receivers)
            if (other.userId != connection.userId)
                send(other, status);
    }
    //endregion

    //region Chats and messages
    private static String groupKey(long groupId) {
        // The type prefix keeps group and single keys apart, as in "2:7" and "1:3:9".
        return "2:" + groupId;
    }

    private static String singleKey(long userId, long otherUserId) {
        return "1:" + Math.min(userId, otherUserId) + ":" + Math.max(userId, otherUserId);
    }

    /** The history key of the chat as the connection's user names it: a group, or the pair of users. */
    private static String chatKey(Connection connection, RequestMessage.Peer peer) {
        // Null for a group this connection has not subscribed to, for a chat with oneself, and for
        // unknown peer types.
        if (peer.type == 2)
            return connection.groups.contains(peer.peer_id) ? groupKey(peer.peer_id) : null;
        if (peer.type == 1 && peer.peer_id != connection.userId)
            return singleKey(connection.userId, peer.peer_id);
        return null;
    }

    /** The chat's history when the connection's user takes part in it, else null. */
    private List<StoredMessage> memberHistory(Connection connection, RequestMessage.Peer peer) {
        String key = chatKey(connection, peer);
        return key == null ? null : histories.get(key);
    }

    private List<StoredMessage> history(String key) {
        List<StoredMessage> history = histories.get(key);
        // A chat's list is created on its first write.
        if (history == null)
            histories.put(key, history = new ArrayList<>());
        return history;
    }

    /** Messages are one and the same when sender id, random and sentTime match. */
    private static int indexOf(List<StoredMessage> history, PacketMessage.Message message) {
        if (message.sender == null)
            return -1;
        // Searches from the newest end, so the last stored match is the one returned.
        for (int i = history.size() - 1; i >= 0; i--) {
            StoredMessage stored = history.get(i);
            if (stored.sender.id == message.sender.id && stored.random == message.random && stored.sentTime == message.sentTime)
                return i;
        }
        return -1;
    }

    private boolean isStopped(long groupId) {
        List<Long> membersAtStop = stoppedConsultations.get(groupId);
        // If consultationMembers is empty, containsAll holds, so a consultation once stopped stays
        // stopped.
        return membersAtStop != null && membersAtStop.containsAll(server.consultationMembers(groupId));
    }

    private boolean isBanned(long groupId, long userId) {
        Set<Long> banned = bans.get(groupId);
        return bannedEverywhere.contains(userId) || (banned != null && banned.contains(userId));
    }

    /** The sender's role: a consultation's expert, a group admin (who may kick), else a plain member. */
    private String userType(RequestMessage.Peer peer, long userId) {
        if (peer.type != 2)
            return "NORMAL";
        if (server.isConsultation(peer.peer_id)) {
            List<Long> members = server.consultationMembers(peer.peer_id);
            // The first consultation member is taken as the expert.
            return !members.isEmpty() && members.get(0) == userId ? "EXPERT" : "NORMAL";
        }
        return (server.allowActions(peer.peer_id, userId) & RIGHT_KICK) != 0 ? "GROUP_ADMIN" : "NORMAL";
    }

    private PacketMessage.Member member(long userId) {
        PacketMessage.Member member = new PacketMessage.Member();
        member.id = userId;
        User user = server.user(userId);
        if (user != null) {
            member.nickname = user.Nickname;
            member.firstName = user.FirstName;
            member.lastName = user.LastName;
            if (user.ProfilePic != null)
                member.picId = user.ProfilePic.MediaId;
        }
        return member;
    }

    private static RequestMessage.Peer groupPeer(long groupId) {
        RequestMessage.Peer peer = new RequestMessage.Peer();
        peer.type = 2;
        peer.peer_id = groupId;
        return peer;
    }

    private static StoredMessage copy(PacketMessage.Message message) {
        try {
            // A JSON round trip gives a deep copy; id keeps its default until the caller sets it.
            return new PacketMessage(message).getBody(StoredMessage.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<PacketMessage.Message> copies(List<StoredMessage> history) {
        List<PacketMessage.Message> list = new ArrayList<>();
        if (history != null)
            for (StoredMessage message : history)
                list.add(copy(message));
        return list;
    }
    //endregion

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        // Daemon threads do not keep the JVM running.
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Errors on close are ignored, since the connection is being dropped anyway.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }
}
