package com.talnebex.manmamanam.content.testsupport;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.ActionPerformer;
import com.talnebex.manmamanam.content.android.AndroidUtilities;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.StandardActivity;
import com.talnebex.manmamanam.content.android.module.content.ContentActivity;
import com.talnebex.manmamanam.content.common.Constants;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.IntroData;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.widget.ClickAction;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpQueryBuilder;
import com.talnebex.manmamanam.content.service.LoginService;
import com.talnebex.manmamanam.content.service.PageService;
import com.talnebex.manmamanam.content.service.UserService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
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
 * (newPhoneNumber). The steps the tests share on the app's screens are here as well.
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

    /** An address on this machine where no server listens, so every request to it fails. */
    protected static String unreachableAddress() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort() + "/";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The bytes the stand-in serves for a media. */
    protected static byte[] served(long mediaId) throws IOException {
        return Util.readAll(new URL(server().address() + "media/" + mediaId).openStream());
    }

    /**
     * Starts the main screen with the intent (none when it is null), its first-run tutorial
     * already seen.
     */
    protected static ActivityController<ContentActivity> openMainScreen(Intent intent) {
        ApplicationContext.getInstance().saveInPreferences("PREF_SHOWCASE_PASSED_CONTENTA_CTIVITY", "true", false);
        return Robolectric.buildActivity(ContentActivity.class, intent).setup();
    }

    /** Starts the main screen as the launcher does, its first-run tutorial already seen. */
    protected static ActivityController<ContentActivity> openMainScreen() {
        return openMainScreen(null);
    }

    /**
     * Starts the main screen on the tab (its page: 0 settings, 1 academy, 2 bookmarks, 3 explore,
     * 4 home), its first-run tutorial already seen.
     */
    protected static ActivityController<ContentActivity> openMainScreenOnTab(int tab) {
        return openMainScreen(new Intent(ApplicationContext.getInstance(), ContentActivity.class).putExtra("CurrentTab", tab));
    }

    /** A bare screen to dispatch actions from. */
    protected static Activity plainScreen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A click action of the type with its data. */
    protected static ClickAction clickAction(int type, String data) {
        ClickAction action = new ClickAction();
        action.Type = type;
        action.Data = data;
        return action;
    }

    /**
     * Dispatches the action from a new bare screen, as a link in the app would, and returns that
     * screen.
     */
    protected static Activity dispatchFromPlainScreen(ClickAction action, Bundle bundle) {
        Activity host = plainScreen();
        ActionPerformer.dispatchAction(host, action, bundle);
        return host;
    }

    /** The next activity the activity starts, once it has started one. */
    protected static Intent nextStarted(Activity activity) {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The text of the TextView with the id in the activity. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the id under root. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The number of items in the list (0 while it or its adapter is missing). */
    protected static int itemCount(RecyclerView list) {
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The texts shown under view, one a line ("" for no view). */
    protected static String allText(View view) {
        return allText(view, true);
    }

    /**
     * The texts under view, one a line ("" for no view); with shownOnly, the texts of views not
     * shown are left out.
     */
    protected static String allText(View view, boolean shownOnly) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && (!shownOnly || view.isShown()))
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(allText(((ViewGroup) view).getChildAt(i), shownOnly));
        return sb.toString();
    }

    /** The texts shown in the dialog shown last, or "" when none shows. */
    protected static String latestDialogText() {
        return latestDialogText(true);
    }

    /** The texts of the dialog shown last (see allText for shownOnly), or "" when none shows. */
    protected static String latestDialogText(boolean shownOnly) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : allText(dialog.getWindow().getDecorView(), shownOnly);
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
