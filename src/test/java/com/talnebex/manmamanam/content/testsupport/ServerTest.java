package com.talnebex.manmamanam.content.testsupport;

import android.os.Looper;

import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.common.Constants;
import com.talnebex.manmamanam.content.common.entity.IntroData;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpQueryBuilder;
import com.talnebex.manmamanam.content.service.LoginService;
import com.talnebex.manmamanam.content.service.PageService;
import com.talnebex.manmamanam.content.service.UserService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import com.talnebex.manmamanam.content.model.server.cloud.socket.PacketMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.SocketServerManager;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.ResponseMessage;

import stubserver.ChatServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the stand-in server (stubserver.StubServer) and its
 * chat server (stubserver.ChatServer, which the HTTP server names to the app): both start once on
 * free loopback ports and the app is pointed at them before every test. The
 * server's state lasts for the whole run, so each test logs in with a number of its own
 * (newPhoneNumber).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    private static TopUpStubServer server;
    private static ChatServer chatServer;
    private static final AtomicInteger phoneNumbers = new AtomicInteger();

    protected static synchronized TopUpStubServer server() {
        if (server == null) {
            try {
                server = new TopUpStubServer(0);
                server.start();
                chatServer = new ChatServer(server, 0).start();
                server.setChatServer(chatServer.host(), chatServer.port());
            } catch (IOException e) {
                throw new IllegalStateException("Unable to start the stand-in server", e);
            }
        }
        return server;
    }

    /** The chat stand-in, e.g. for a chat's stored history. */
    protected static ChatServer chatServer() {
        server();
        return chatServer;
    }

    @Before
    public void pointAppAtServer() {
        HttpQueryBuilder.setServerAddress(server().address());
        // The session is static app state; Robolectric does not reset it between tests. The chat
        // connection (one per process) handshook with the last test's session, so it is closed.
        UserConfig.currentUserSession = null;
        SocketServerManager.getInstance().stop();
        // So is the installation's key, while the preferences holding its id start empty.
        AndroidUtilities.resetCMC();
    }

    /**
     * A mobile number no other test of this run uses, as typed on the login screen, e.g.
     * "09350000001".
     */
    protected static String newPhoneNumber() {
        return String.format("0935%07d", phoneNumbers.incrementAndGet());
    }

    /**
     * The last login code the server sent to the number (typed form, as for the login screen).
     */
    protected static String lastLoginCode(String phoneNumber) {
        return server().lastLoginCode("98" + phoneNumber.replaceFirst("^0+", ""));
    }

    /**
     * Logs in through LoginService (login, then verify with the code the server sent) and keeps
     * the session as the login screens do, so activities start logged in.
     */
    protected static LoginResponse logIn(String phoneNumber) {
        ApplicationContext app = ApplicationContext.getInstance();
        LoginService loginService = app.getService(LoginService.class);
        LoginResponse response = loginService.login("98", phoneNumber, "sms", "en");
        if (response.UserId == -1)
            response = loginService.verify(response, "98", phoneNumber, lastLoginCode(phoneNumber), AndroidUtilities.getCMC(),
                    app.getRegistrationID(), String.valueOf(app.getVersionCode()));
        if (!response.isSuccessful)
            throw new AssertionError("Login failed: " + response.msg);
        StandardActivity.saveInPreferences(response, Constants.ENCRYPT_SHARED_PREFERENCES);
        app.getService(UserService.class).setCurrentUser(response, AndroidUtilities.getCMC());
        return response;
    }

    /**
     * Logs in, enters a name and picks the first three intro topics, so the app opens on its main
     * screen.
     */
    protected static LoginResponse logInWithProfile(String phoneNumber, String firstName, String lastName) {
        LoginResponse response = logIn(phoneNumber);
        ApplicationContext app = ApplicationContext.getInstance();
        User user = new User();
        user.UserId = response.UserId;
        user.FirstName = firstName;
        user.LastName = lastName;
        app.getService(UserService.class).setEnterInfo(user, response, AndroidUtilities.getCMC());
        PageService pageService = app.getService(PageService.class);
        IntroData introData = pageService.getIntroData();
        pageService.setIntroData(introData.topics.subList(0, 3));
        response.filledProfile = true;
        response.passedIntro = true;
        StandardActivity.saveInPreferences(response, Constants.ENCRYPT_SHARED_PREFERENCES);
        return response;
    }

    /**
     * Test-only top-up of the user's wallet on the server; returns the new balance.
     */
    protected static long addBalance(long userId, long amount) {
        return server().addBalance(userId, amount);
    }

    /**
     * Runs the main looper until condition holds, while background work (CAsyncTask threads,
     * server calls) goes on; fails after timeoutMillis.
     */
    protected static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Condition not met within " + timeoutMillis + " ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted while waiting");
            }
        }
    }

    protected static void idleUntil(BooleanSupplier condition) {
        idleUntil(condition, 10000);
    }

    /**
     * A second chat client over a raw socket, logged in with the session (the app's own transport
     * is one per process): it has handshaken when this returns.
     */
    protected static ChatClient connectChat(LoginResponse session) {
        try {
            return new ChatClient(session);
        } catch (IOException e) {
            throw new AssertionError("Chat connection failed", e);
        }
    }

    /** Speaks the chat protocol: one packet per line, {"type", "body"}. */
    protected static final class ChatClient implements Closeable {
        private final Socket socket;
        private final BufferedReader reader;
        private final Writer writer;

        private ChatClient(LoginResponse session) throws IOException {
            socket = new Socket(chatServer().host(), chatServer().port());
            socket.setSoTimeout(10000);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            RequestMessage.Handshake handshake = new RequestMessage.Handshake();
            handshake.userId = session.UserId;
            handshake.sessionId = session.sessionId;
            handshake.sessionSecret = session.sessionSecret;
            send(handshake);
            if (!await("HandshakeResponse", ResponseMessage.HandshakeResponse.class).ok)
                throw new IOException("Handshake refused");
        }

        public void send(Object body) throws IOException {
            writer.write(new PacketMessage(body).toJson() + "\n");
            writer.flush();
        }

        /** The body of the next packet of this type; packets of other types before it are skipped. */
        public <T> T await(String type, Class<T> bodyClass) throws IOException {
            while (true) {
                String line = reader.readLine();
                if (line == null)
                    throw new IOException("Chat connection closed while waiting for " + type);
                PacketMessage packet = PacketMessage.fromJson(line);
                if (type.equals(packet.type))
                    return packet.getBody(bodyClass);
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
