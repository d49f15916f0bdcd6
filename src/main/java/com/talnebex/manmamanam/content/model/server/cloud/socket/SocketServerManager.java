/*
 * Keeps a single process-wide connection to the chat server alive: start launches a daemon thread
 * that loops through connect, handshake and read until the stream ends or fails, then cleans up
 * and waits before the next try. Callers use only two queues: send puts packets on outgoing, which
 * a writer thread made for each connection drains, and receive polls incoming, which the reader
 * fills with server packets and with locally made MessageNotSent packets. The object's own monitor
 * guards socket so that stop, the writer and the connection thread can each close it.
 * pendingMessages has its own lock, shared by send, settle and failPendingMessages.
 */
package com.talnebex.manmamanam.content.model.server.cloud.socket;

import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.UserSession;
import com.talnebex.manmamanam.content.common.entity.ZigorServer;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.IServerManager;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.ResponseMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The one TCP connection to the chat ("Zigor") server, shared by the socket DAOs. A connection
 * thread connects to the first listed server that answers, hands over the session in a Handshake
 * and then reads one packet per line into the incoming queue, where MessageParser takes them. A
 * writer thread sends queued packets once the handshake has succeeded. A lost connection is
 * retried every RECONNECT_DELAY until stop(); a refused handshake ends the attempts.
 * Connection events are posted to CallbackCenter: liveServerConnecting, successfulHandshake,
 * failureHandshake and liveServerDisconnected.
 */
public class SocketServerManager implements IServerManager {
    /**
     * Milliseconds each listed server gets to accept the TCP connection before connect moves on to
     * the next one; with three unreachable servers one pass can take up to 30 seconds.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * Milliseconds the connection thread sleeps after a connection ends before trying again; the
     * sleep is skipped once running is false.
     */
    private static final int RECONNECT_DELAY = 3000;

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed manager.
     */
    private static volatile SocketServerManager instance;

    /**
     * Filled by send from any thread and drained only by the current writer thread; it is
     * unbounded, so send never blocks. It is cleared when each connection ends.
     */
    private final BlockingQueue<PacketMessage> outgoing = new LinkedBlockingQueue<>();
    /**
     * Not cleared on disconnect: packets already read, and the MessageNotSent packets made by
     * reportNotSent, stay until receive takes them.
     */
    private final BlockingQueue<PacketMessage> incoming = new LinkedBlockingQueue<>();
    /**
     * Sent messages the server has not yet confirmed or refused, keyed by their identity. When the
     * connection is lost each of them is reported as not sent.
     */
    private final Map<String, PacketMessage.Message> pendingMessages = new LinkedHashMap<>();

    /**
     * Set by start; cleared by stop or by a refused handshake. connectLoop checks it at the top of
     * each pass and before sleeping.
     */
    private volatile boolean running;
    /**
     * Written only by the connection thread; other threads just read it.
     */
    private volatile boolean listening;
    private Thread connectionThread;
    /**
     * Read, replaced and closed only while holding this object's monitor.
     */
    private Socket socket;

    public static SocketServerManager getInstance() {
        // A local copy means only one volatile read is needed once the instance exists.
        SocketServerManager localInstance = instance;
        if (localInstance == null) {
            synchronized (SocketServerManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new SocketServerManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Does nothing while already running.
     */
    public synchronized void start(List<ZigorServer> servers) {
        // Checked under the monitor, so two concurrent start calls cannot launch two connection
        // threads.
        if (running)
            return;
        running = true;
        // Copied, so later changes to the caller's list do not affect the reconnect loop.
        final List<ZigorServer> serverList = new ArrayList<>(servers);
        connectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                connectLoop(serverList);
            }
        }, "ZigorConnection");
        // A daemon thread does not keep the JVM alive on its own.
        connectionThread.setDaemon(true);
        connectionThread.start();
    }

    public synchronized void stop() {
        // Clearing running first makes send drop new packets and stops connectLoop after its
        // current pass. Closing the socket makes a blocked readLine throw, which ends that pass.
        running = false;
        closeSocket();
        // Wakes the thread if it is sleeping in the reconnect delay, which then breaks out of the
        // loop.
        if (connectionThread != null)
            connectionThread.interrupt();
        connectionThread = null;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * True between a successful handshake and the loss of that connection.
     */
    public boolean isListening() {
        return listening;
    }

    /**
     * Queues a packet with this body. Packets wait for the next successful handshake; while the
     * manager is stopped they are dropped, and a message is at once reported as not sent.
     */
    public void send(Object body) {
        // The body is turned into a JSON tree at once, so later changes to the body object do not
        // alter the queued packet.
        PacketMessage packet = new PacketMessage(body);
        if (body instanceof RequestMessage.SendMessage) {
            PacketMessage.Message message = ((RequestMessage.SendMessage) body).message;
            if (!running) {
                // The failure reaches the caller through incoming, the same path as a refusal from
                // the server.
                reportNotSent(message);
                return;
            }
            synchronized (pendingMessages) {
                // Registered before the packet is queued, so the server's answer, handled by
                // settle, always finds its entry.
                pendingMessages.put(identity(message), message);
            }
        } else if (!running) {
            // Other bodies are dropped without notice while stopped.
            return;
        }
        // Packets queued after one connection's cleanup are sent once the next handshake succeeds.
        outgoing.add(packet);
    }

    /**
     * The next packet from the server, or null when none arrives within timeoutMillis.
     */
    public PacketMessage receive(long timeoutMillis) throws InterruptedException {
        // poll returns null on timeout; an interrupt of the calling thread comes out as
        // InterruptedException.
        return incoming.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void connectLoop(List<ZigorServer> servers) {
        while (running) {
            // Suppresses the disconnected event after a refusal, since failureHandshake has
            // already been posted.
            boolean handshakeRefused = false;
            Thread writerThread = null;
            // Posted at the start of every attempt, reconnects included.
            CallbackCenter.getInstance().notifyObservers(CallbackCenter.liveServerConnecting);
            try {
                // Throws the last failure when no server answers; the catch below logs it and the
                // loop retries.
                Socket connection = connect(servers);
                synchronized (this) {
                    socket = connection;
                    // If stop ran while connect was blocking, stop found no socket to close, so
                    // the new one is closed here and the loop ends.
                    if (!running) {
                        closeSocket();
                        break;
                    }
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));

                // Written on this thread before the writer thread exists, so the handshake is
                // always the first line on the connection.
                writeLine(writer, new PacketMessage(createHandshake()));
                String line = reader.readLine();
                PacketMessage answer = line == null ? null : PacketMessage.fromJson(line);
                // A closed stream, another packet type or ok false all count as refusal. A
                // malformed line instead throws (Jackson's parse exceptions are IOExceptions) and
                // leads to a retry.
                if (answer == null || !"HandshakeResponse".equals(answer.type)
                        || !answer.getBody(ResponseMessage.HandshakeResponse.class).ok) {
                    handshakeRefused = true;
                    // No reconnect follows a refusal; a new start is needed.
                    running = false;
                    CallbackCenter.getInstance().notifyObservers(CallbackCenter.failureHandshake);
                } else {
                    listening = true;
                    writerThread = startWriter(writer);
                    CallbackCenter.getInstance().notifyObservers(CallbackCenter.successfulHandshake);
                    // The loop ends when the server closes the stream, or by an exception when
                    // stop or the writer closes the socket.
                    while ((line = reader.readLine()) != null) {
                        PacketMessage packet = PacketMessage.fromJson(line);
                        // Settled before the packet is queued, so a disconnect right after cannot
                        // also report this message as not sent.
                        settle(packet);
                        incoming.add(packet);
                    }
                }
            } catch (IOException e) {
                Log.w("SocketServerManager", "Chat connection failed: " + e);
            } finally {
                // The cleanup runs the same way after a refusal, a normal end or a failure.
                listening = false;
                // The interrupt ends a writer blocked in take; a writer blocked in write is freed
                // when the socket is closed next.
                if (writerThread != null)
                    writerThread.interrupt();
                synchronized (this) {
                    closeSocket();
                }
                // SendMessage packets dropped here are still in pendingMessages, so the next call
                // reports them as not sent.
                outgoing.clear();
                failPendingMessages();
            }
            if (!handshakeRefused)
                CallbackCenter.getInstance().notifyObservers(CallbackCenter.liveServerDisconnected);
            // After a refusal or a stop, running is false and the loop exits without sleeping.
            if (running) {
                try {
                    Thread.sleep(RECONNECT_DELAY);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private Socket connect(List<ZigorServer> servers) throws IOException {
        // Thrown as is only when the list is empty; otherwise it is replaced by the last server's
        // failure.
        IOException lastError = new IOException("No chat server listed.");
        for (ZigorServer server : servers) {
            Socket connection = new Socket();
            try {
                // Servers are tried in list order and the first that accepts wins: if A times out
                // after 10 s, B is tried next.
                connection.connect(new InetSocketAddress(server.Host, server.Port), CONNECT_TIMEOUT);
                return connection;
            } catch (IOException e) {
                // Each failed socket is closed before the next server is tried.
                connection.close();
                lastError = e;
            }
        }
        throw lastError;
    }

    private RequestMessage.Handshake createHandshake() {
        RequestMessage.Handshake handshake = new RequestMessage.Handshake();
        UserSession session = UserConfig.currentUserSession;
        // With no current session the handshake goes out with its fields unset, and the server's
        // answer decides.
        if (session != null) {
            handshake.userId = session.getUser().UserId;
            handshake.sessionId = session.getSessionID();
            handshake.sessionSecret = session.getSessionSecret();
        }
        return handshake;
    }

    private Thread startWriter(final Writer writer) {
        Thread writerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // take blocks until a packet arrives; packets are written in the order
                        // they were queued.
                        writeLine(writer, outgoing.take());
                    }
                } catch (InterruptedException ignore) {
                } catch (IOException e) {
                    // Closing the socket ends the reading loop, which then reconnects.
                    synchronized (SocketServerManager.this) {
                        closeSocket();
                    }
                }
            }
        }, "ZigorWriter");
        writerThread.setDaemon(true);
        writerThread.start();
        return writerThread;
    }

    /**
     * Each packet is one line, flushed at once so it does not wait in the BufferedWriter. The
     * handshake is written before the writer thread starts, so the two threads never write at the
     * same time.
     */
    private static void writeLine(Writer writer, PacketMessage packet) throws IOException {
        writer.write(packet.toJson());
        writer.write('\n');
        writer.flush();
    }

    /**
     * The server's answer to a sent message settles it.
     */
    private void settle(PacketMessage packet) throws IOException {
        PacketMessage.Message message = null;
        // Only these two types settle a message; matching is by identity, so the answer must echo
        // sender id, random and sentTime.
        if ("MessageSent".equals(packet.type))
            message = packet.getBody(ResponseMessage.MessageSent.class).message;
        else if ("MessageNotSent".equals(packet.type))
            message = packet.getBody(ResponseMessage.MessageNotSent.class).message;
        if (message != null) {
            synchronized (pendingMessages) {
                pendingMessages.remove(identity(message));
            }
        }
    }

    private void failPendingMessages() {
        List<PacketMessage.Message> failed;
        // The map is copied and cleared under the lock, and the reports are made outside it.
        synchronized (pendingMessages) {
            failed = new ArrayList<>(pendingMessages.values());
            pendingMessages.clear();
        }
        for (PacketMessage.Message message : failed) {
            reportNotSent(message);
        }
    }

    private void reportNotSent(PacketMessage.Message message) {
        ResponseMessage.MessageNotSent notSent = new ResponseMessage.MessageNotSent();
        notSent.message = message;
        notSent.reason = "Not connected to the chat server.";
        // Queued on incoming with type MessageNotSent, just like a server packet.
        incoming.add(new PacketMessage(notSent));
    }

    private void closeSocket() {
        // The null check lets closeSocket be called repeatedly by stop, the writer and the
        // connection thread.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            socket = null;
        }
    }

    private static String identity(PacketMessage.Message message) {
        // Example: sender 42, random 7 and sentTime 1000 give "42:7:1000"; two messages with the
        // same three values share one map entry.
        return message.sender.id + ":" + message.random + ":" + message.sentTime;
    }
}
