/*
 * Stand-in for the app's backend HTTP server (the API that model/server/cloud/http/HttpQueryBuilder
 * addresses; the real one can't be had). One small server on this machine's loopback: its state
 * lives in memory, loaded from the seed data file seed.json (see Seed) and changed by the requests.
 * It answers every request of the query builder in the reply shapes the Remote*DaoImpl classes read.
 * Its emoji set (static/emojies/) is its own: a short list of Unicode emoji with a solid-disc placeholder picture
 * for each, drawn when asked.
 *
 * Stand-in rules: the login code is made per request and printed, as an SMS gateway would send it
 * (lastLoginCode gives it to tests). Payment gateways, USSD and SMS payments never pay an invoice,
 * and charge codes (vouchers) are refused; a wallet's balance rises only through code among the tests
 * (testsupport.TopUpStubServer). Paying from a wallet that is short answers err 11. The version metadata comes
 * from the seed file.
 *
 * Start: java stubserver.StubServer [port] [chatPort] (port default 8080, chatPort default 0; 0 takes a
 * free port). It starts the chat stand-in (ChatServer) beside it.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talnebex.manmamanam.content.common.ServerMetaData;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.Child;
import com.talnebex.manmamanam.content.common.entity.ChildrenInfo;
import com.talnebex.manmamanam.content.common.entity.Consultation;
import com.talnebex.manmamanam.content.common.entity.ContactInfo;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.CreditTransaction;
import com.talnebex.manmamanam.content.common.entity.Instructor;
import com.talnebex.manmamanam.content.common.entity.IntroTopic;
import com.talnebex.manmamanam.content.common.entity.IncreaseCreditOptions;
import com.talnebex.manmamanam.content.common.entity.Invoice;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.NotificationType;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.entity.PageCategory;
import com.talnebex.manmamanam.content.common.entity.PayGateGroup;
import com.talnebex.manmamanam.content.common.entity.Price;
import com.talnebex.manmamanam.content.common.entity.Product;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.PublicGroupsCategory;
import com.talnebex.manmamanam.content.common.entity.SendingOptions;
import com.talnebex.manmamanam.content.common.entity.TimeTable;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.common.entity.Wallet;
import com.talnebex.manmamanam.content.common.widget.ClickAction;
import com.talnebex.manmamanam.content.common.widget.ListSection;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public class StubServer {
    private static final int PAGE_SIZE = 20;
    private static final int TRANSACTION_PAGE_SIZE = 10;
    private static final String UNIT = "تومان";
    private static final int ITEM_CHARGE = 1, ITEM_PRODUCT = 2, ITEM_CONSULTATION = 3;
    private static final int MEMBER_RIGHTS = 1 | 2 | 4 | 8, ADMIN_RIGHTS = 16 | 32 | 64, EXPERT_RIGHTS = 64 | 128;

    /** Counts the users online in a group; the chat stand-in tells it (0 until then). */
    public interface OnlineCounter {
        long onlineUsers(long groupId);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        ChatServer chat = new ChatServer(server, args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
        System.out.println("[StubServer] listening on " + server.address());
        System.out.println("[ChatServer] listening on " + chat.host() + ":" + chat.port());
    }

    //region State
    private final Seed seed;
    private final int requestedPort;
    private HttpServer http;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> accountsByPhone = new HashMap<>();
    protected final Map<Long, Account> accounts = new HashMap<>();
    private final Map<Long, Session> sessions = new HashMap<>();
    private final Map<String, Pending> pendingCodes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<Long, Page> pages = new LinkedHashMap<>();
    private final Map<Long, Post> posts = new LinkedHashMap<>();
    private final Map<Long, Post> postsByLlid = new HashMap<>();
    private final Map<Long, CommentRec> comments = new LinkedHashMap<>();
    private final Set<Long> reviewSources = new HashSet<>();
    private final Map<Long, InstructorRec> instructors = new HashMap<>();
    private final Map<Long, Consult> consultations = new HashMap<>();
    private final Map<Long, GroupRec> groups = new LinkedHashMap<>();
    private final Map<Long, InvoiceRec> invoices = new HashMap<>();
    private final Map<Long, MediaRec> media = new HashMap<>();
    private final Map<String, Long> uploadSlots = new HashMap<>();
    private final Map<Long, CountDownLatch> heldMedia = new HashMap<>();
    private long nextUserId = 1001, nextWalletId = 1, nextCommentId = 1000, nextChildId = 1,
            nextInvoiceId = 5001, nextTransactionId = 1, nextMediaId = 10001;
    private String chatHost;
    private int chatPort;
    private OnlineCounter onlineCounter = new OnlineCounter() {
        @Override
        public long onlineUsers(long groupId) {
            return 0;
        }
    };

    protected static final class Account {
        long id;
        String phone;
        UserProfile profile;
        boolean passedIntro;
        final Set<Long> subscriptions = new LinkedHashSet<>();
        final List<Long> bookmarks = new ArrayList<>();
        final Map<Long, Boolean> notifications = new HashMap<>();
        final Set<String> trustedDevices = new HashSet<>();
        Wallet wallet = new Wallet();
        final List<CreditTransaction> transactions = new ArrayList<>();
        String deviceToken;
    }

    static final class Session {
        long id, secret, userId;
        String installationId;
    }

    static final class Pending {
        String code, installationId;
    }

    static final class Post {
        Content content;
        Set<Long> topics = new HashSet<>();
        final Set<Long> likers = new HashSet<>();
        int baseLikes;
    }

    static final class CommentRec {
        long id, clid, userId, replyTo;
        String text;
        Date date;
        int rate;
        final Set<Long> reporters = new HashSet<>();
    }

    static final class InstructorRec {
        Instructor instructor;
        long userId;
    }

    static final class Consult {
        Consultation consultation;
        boolean chat;
        long price;
        InstructorRec instructor;
        final Set<Long> members = new HashSet<>();
    }

    static final class GroupRec {
        PublicGroup group;
        long categoryId;
        int allow, sending;
        final Set<Long> admins = new HashSet<>();
        String notice;
    }

    static final class InvoiceRec {
        Invoice invoice;
        long userId, refId;
        int kind;
        String discountCode;
    }

    static final class MediaRec {
        Media media;
        byte[] data;
        String contentType;
        long ownerId;
    }

    static final class ApiError extends Exception {
        final int err;

        ApiError(int err, String msg) {
            super(msg);
            this.err = err;
        }
    }

    /** One API request: its form parameters, the caller (null before login) and this server's base URL. */
    static final class Call {
        final Map<String, String> params;
        final String base;
        Session session;
        Account me;

        Call(Map<String, String> params, String base) {
            this.params = params;
            this.base = base;
        }

        String str(String key) throws ApiError {
            String value = params.get(key);
            if (value == null)
                throw new ApiError(5, "پارامتر " + key + " فرستاده نشده است.");
            return value;
        }

        long lng(String key) throws ApiError {
            try {
                return Long.parseLong(str(key).trim());
            } catch (NumberFormatException e) {
                throw new ApiError(5, "پارامتر " + key + " عدد نیست.");
            }
        }

        long lng(String key, long defaultValue) throws ApiError {
            return params.containsKey(key) ? lng(key) : defaultValue;
        }
    }

    interface Handler {
        ObjectNode handle(Call call) throws ApiError;
    }

    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> openRoutes = new HashSet<>();
    //endregion

    public StubServer(int port) throws IOException {
        this(port, Seed.load());
    }

    public StubServer(int port, Seed seed) {
        this.requestedPort = port;
        this.seed = seed;
        load();
        routes();
    }

    /** Binds to the loopback address on the given port and starts serving. */
    public synchronized StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StubServer");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null)
            http.stop(0);
        http = null;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app is pointed at, e.g. "http://127.0.0.1:41234/". */
    public String address() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port() + "/";
    }

    //region Hooks for tests and the chat stand-in
    /** The last login code made for the phone number (as the app sends it, e.g. "989123456789"). */
    public synchronized String lastLoginCode(String phoneNumber) {
        return lastCodes.get(digits(phoneNumber));
    }

    /** The text of the login SMS (and voice call) that carries the code. */
    public static String loginMessage(String code) {
        return "login code " + code;
    }

    /**
     * Test-only: the next download of the media sends its first half, then waits (10 s at most)
     * until the returned latch is counted down, as a slow network would.
     */
    public synchronized CountDownLatch holdMedia(long mediaId) {
        CountDownLatch latch = new CountDownLatch(1);
        heldMedia.put(mediaId, latch);
        return latch;
    }

    /** The push token the user's app registered last, or null. */
    public synchronized String deviceToken(long userId) {
        Account account = accounts.get(userId);
        return account == null ? null : account.deviceToken;
    }

    /** The children stored in the user's profile. */
    public synchronized List<Child> children(long userId) {
        return new ArrayList<>(accounts.get(userId).profile.ChildrenInfo.Children);
    }

    /** Whether the user gets notifications of the type (on until turned off). */
    public synchronized boolean notificationEnabled(long userId, long typeId) {
        Boolean enabled = accounts.get(userId).notifications.get(typeId);
        return enabled == null || enabled;
    }

    /** The version metadata the server answers with, from the seed; tests may change it. */
    public ServerMetaData metaData() {
        return seed.metaData;
    }

    /** The charge options the server offers, from the seed; tests may change them. */
    public IncreaseCreditOptions creditOptions() {
        return seed.creditOptions;
    }

    /** The chat server that api/chat/servers names. */
    public synchronized void setChatServer(String host, int port) {
        chatHost = host;
        chatPort = port;
    }

    public synchronized void setOnlineCounter(OnlineCounter counter) {
        onlineCounter = counter;
    }

    public synchronized boolean isValidSession(long userId, long sessionId, long sessionSecret) {
        Session session = sessions.get(sessionId);
        return session != null && session.secret == sessionSecret && session.userId == userId;
    }

    /** The user's public part, or null. */
    public synchronized User user(long userId) {
        Account account = accounts.get(userId);
        return account == null ? null : account.profile.User;
    }

    /** The group or consultation as the user sees it, or null when it is not there for the user. */
    public synchronized PublicGroup group(long groupId, long userId) {
        PublicGroup group = groupOf(groupId, userId);
        if (group != null) {
            group.AllowActions = AllowActions.from(allowActions(groupId, userId));
            group.SendingOptions = SendingOptions.from(sendingOptions(groupId));
        }
        return group;
    }

    /** The user's rights in the group (AllowActions bits); 0 for a consultation the user is not in. */
    public synchronized int allowActions(long groupId, long userId) {
        GroupRec rec = groups.get(groupId);
        if (rec != null)
            return rec.allow | (rec.admins.contains(userId) ? ADMIN_RIGHTS : 0);
        if (!isConsultation(groupId))
            return 0;
        Consult consult = consultations.get(groupId);
        if (consult.instructor.userId == userId)
            return MEMBER_RIGHTS | EXPERT_RIGHTS;
        return consult.members.contains(userId) ? MEMBER_RIGHTS : 0;
    }

    public synchronized int sendingOptions(long groupId) {
        GroupRec rec = groups.get(groupId);
        return rec != null ? rec.sending : consultations.containsKey(groupId) ? 1 | 2 | 4 : 0;
    }

    public synchronized String groupNotice(long groupId) {
        GroupRec rec = groups.get(groupId);
        return rec == null ? null : rec.notice;
    }

    public synchronized boolean isConsultation(long groupId) {
        Consult consult = consultations.get(groupId);
        return consult != null && consult.chat;
    }

    /** The users of a chat consultation: its expert first, then those who bought it. */
    public synchronized List<Long> consultationMembers(long groupId) {
        List<Long> members = new ArrayList<>();
        if (isConsultation(groupId)) {
            Consult consult = consultations.get(groupId);
            members.add(consult.instructor.userId);
            members.addAll(consult.members);
        }
        return members;
    }
    //endregion

    //region Seed
    private void load() {
        for (Seed.SeedAccount seeded : seed.accounts) {
            Account account = newAccount(digits(seeded.PhoneNumber), seeded.Profile.UserId);
            account.profile = seeded.Profile;
            account.passedIntro = seeded.PassedIntro;
            completeProfile(account);
        }
        for (PageCategory category : seed.pageCategories)
            for (Page page : category.Pages)
                pages.put(page.Id, page);
        for (Seed.SeedPost seeded : seed.posts)
            addPost(seeded.Post, seeded.TopicIds);
        for (Product product : seed.products)
            addPost(product, null);
        for (Seed.SeedInstructor seeded : seed.instructors) {
            InstructorRec rec = new InstructorRec();
            rec.instructor = seeded.Instructor;
            rec.userId = seeded.Instructor.Profile.UserId;
            instructors.put(rec.userId, rec);
            reviewSources.add(rec.instructor.Reviews.CLID);
            addConsultations(rec, rec.instructor.Consultations, false, seeded.Prices);
            addConsultations(rec, rec.instructor.ChatConsultations, true, seeded.Prices);
        }
        for (Seed.SeedComment seeded : seed.comments) {
            CommentRec rec = new CommentRec();
            rec.id = seeded.Id;
            rec.clid = seeded.CLID;
            rec.userId = seeded.UserId;
            rec.replyTo = seeded.ReplyTo;
            rec.text = seeded.Text;
            rec.date = seeded.Date;
            rec.rate = seeded.Rate;
            comments.put(rec.id, rec);
        }
        for (PublicGroupsCategory category : seed.groupCategories) {
            for (PublicGroup group : category.Groups) {
                GroupRec rec = new GroupRec();
                group.TimeTable = Seed.placeInTime(group.TimeTable);
                rec.group = group;
                rec.categoryId = category.Id;
                rec.allow = group.AllowActions == null ? MEMBER_RIGHTS : Json.flags(group.AllowActions);
                rec.sending = group.SendingOptions == null ? 1 : Json.flags(group.SendingOptions);
                List<Long> admins = seed.groupAdmins == null ? null : seed.groupAdmins.get(group.Id);
                if (admins != null)
                    rec.admins.addAll(admins);
                rec.notice = seed.groupNotices == null ? null : seed.groupNotices.get(group.Id);
                groups.put(group.Id, rec);
            }
        }
        for (Map.Entry<Long, Seed.SeedFile> file : seed.files.entrySet()) {
            MediaRec rec = new MediaRec();
            rec.media = new Media();
            rec.media.MediaId = file.getKey();
            rec.contentType = file.getValue().ContentType;
            rec.media.Type = rec.contentType.startsWith("image") ? Media.TYPE_IMAGE : rec.contentType.startsWith("video") ? Media.TYPE_VIDEO : Media.TYPE_AUDIO;
            rec.data = Base64.getDecoder().decode(file.getValue().Base64);
            rec.media.Info.size = rec.data.length;
            media.put(rec.media.MediaId, rec);
        }
    }

    private void addPost(Content content, List<Long> topics) {
        Post post = new Post();
        content.Page = pages.get(content.Page.Id);
        post.content = content;
        post.baseLikes = content.PeopleParam == null ? 0 : content.PeopleParam.LikeCount;
        if (topics != null)
            post.topics.addAll(topics);
        posts.put(content.PostId, post);
        postsByLlid.put(content.LLID, post);
    }

    private void addConsultations(InstructorRec instructor, List<Consultation> list, boolean chat, Map<Long, Long> prices) {
        if (list == null)
            return;
        for (Consultation consultation : list) {
            consultation.TimeTable = Seed.placeInTime(consultation.TimeTable);
            Consult consult = new Consult();
            consult.consultation = consultation;
            consult.chat = chat;
            consult.instructor = instructor;
            Long price = prices == null ? null : prices.get(consultation.Id);
            consult.price = price == null ? 0 : price;
            consultations.put(consultation.Id, consult);
        }
    }

    private Account newAccount(String phone, long id) {
        Account account = new Account();
        account.id = id;
        account.phone = phone;
        account.wallet.Id = nextWalletId++;
        accounts.put(id, account);
        accountsByPhone.put(phone, account);
        return account;
    }

    /** Fills the parts of a profile the app stores by the user's id. */
    private void completeProfile(Account account) {
        UserProfile profile = account.profile;
        profile.UserId = account.id;
        if (profile.User == null)
            profile.User = new User();
        profile.User.UserId = account.id;
        if (profile.ContactInfo == null) {
            profile.ContactInfo = new ContactInfo();
            profile.ContactInfo.PhoneNumber = account.phone;
        }
        if (profile.ChildrenInfo == null) {
            profile.ChildrenInfo = new ChildrenInfo();
            profile.ChildrenInfo.Children = new ArrayList<>();
        }
        profile.ChildrenInfo.UserId = account.id;
        for (Child child : profile.ChildrenInfo.Children)
            child.UserId = account.id;
    }
    //endregion

    //region HTTP
    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            byte[] body = Util.readAll(exchange.getRequestBody());
            if (path.startsWith("media/")) {
                serveMedia(exchange, path.substring("media/".length()));
            } else if (path.startsWith("static/emojies/")) {
                serveEmoji(exchange, path.substring("static/emojies/".length()));
            } else if (path.startsWith("upload/")) {
                receiveUpload(exchange, path.substring("upload/".length()), body);
            } else if (path.startsWith("pay/") || path.equals("download")) {
                String text = path.equals("download") ? "نسخه تازه برنامه از فروشگاه برنامه‌ها دریافت می‌شود."
                        : "درگاه پرداخت در دسترس نیست؛ صورتحساب پرداخت نشد.";
                send(exchange, 200, "text/html; charset=utf-8",
                        ("<html><body dir=\"rtl\"><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                sendJson(exchange, api(path, params, exchange.getRequestHeaders().getFirst("Authorization"), base(exchange)));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, error(500, "خطای سرور"));
        } finally {
            exchange.close();
        }
    }

    private synchronized ObjectNode api(String path, Map<String, String> params, String authorization, String base) {
        Handler handler = routes.get(path);
        if (handler == null)
            return error(404, "مسیر " + path + " وجود ندارد.");
        Call call = new Call(params, base);
        call.session = session(authorization);
        call.me = call.session == null ? null : accounts.get(call.session.userId);
        try {
            if (call.me == null && !openRoutes.contains(path))
                throw new ApiError(1, "نشست شما به پایان رسیده است. لطفا دوباره وارد شوید.");
            ObjectNode out = handler.handle(call);
            addMediaUrls(out, base);
            if (!out.has("isSuccessful"))
                out.put("isSuccessful", true);
            if (!out.has("err"))
                out.put("err", 0);
            return out;
        } catch (ApiError e) {
            return error(e.err, e.getMessage());
        }
    }

    /** Every media of a reply whose file this server holds gets the URL the file is served at. */
    private void addMediaUrls(JsonNode node, String base) {
        if (node.isObject() && node.has("MediaId") && !node.hasNonNull("mediaUrl") && media.containsKey(node.get("MediaId").asLong()))
            ((ObjectNode) node).put("mediaUrl", base + "media/" + node.get("MediaId").asLong());
        for (JsonNode child : node)
            addMediaUrls(child, base);
    }

    private Session session(String authorization) {
        if (authorization == null || !authorization.startsWith("Session "))
            return null;
        String[] parts = authorization.substring("Session ".length()).trim().split(":");
        try {
            Session session = parts.length == 2 ? sessions.get(Long.parseLong(parts[0])) : null;
            return session != null && session.secret == Long.parseLong(parts[1]) ? session : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static ObjectNode error(int err, String msg) {
        ObjectNode out = Json.object();
        out.put("isSuccessful", false);
        out.put("err", err);
        out.put("msg", msg);
        return out;
    }

    private String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? address() : "http://" + host + "/";
    }

    private void serveMedia(HttpExchange exchange, String id) throws IOException {
        MediaRec rec;
        CountDownLatch held;
        synchronized (this) {
            try {
                rec = media.get(Long.parseLong(id));
            } catch (NumberFormatException e) {
                rec = null;
            }
            held = rec == null || "HEAD".equals(exchange.getRequestMethod()) ? null : heldMedia.remove(rec.media.MediaId);
        }
        if (rec == null || rec.data == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A thumbnail (t=1) is the same file.
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Type", rec.contentType);
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(rec.data.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        if (held == null) {
            send(exchange, 200, rec.contentType, rec.data);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", rec.contentType);
        exchange.sendResponseHeaders(200, rec.data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(rec.data, 0, rec.data.length / 2);
        out.flush();
        try {
            held.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        out.write(rec.data, rec.data.length / 2, rec.data.length - rec.data.length / 2);
        out.close();
    }

    /** The emoji set this server makes for the app's emoji panel: one line a page, emoji split by spaces. */
    private static final String[] EMOJI_PAGES = {
            "😀 😁 😂 😃 😄 😅 😉 😊 😋 😎 😍 😘 🙂 🤗 🤔 😐 😏 😢 😭 😡 😱 😴 😇 🙄",
            "👍 👎 👌 ✌ 👋 👏 🙏 💪 ❤ 💛 💚 💙 💜 💔 💕 💯",
            "🌸 🌹 🌻 🍀 🌙 ⭐ ☀ 🌈 🐶 🐱 🐰 🐻 🍎 🍓 🍕 🎂"
    };

    /**
     * static/emojies/ lists the set (EMOJI_PAGES); static/emojies/n.png is the picture of the set's n-th emoji, a
     * placeholder drawn when asked: one solid disc in a colour of its own.
     */
    private static void serveEmoji(HttpExchange exchange, String name) throws IOException {
        if (name.isEmpty()) {
            send(exchange, 200, "text/plain; charset=utf-8", String.join("\n", EMOJI_PAGES).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int count = String.join(" ", EMOJI_PAGES).split(" ").length;
        int n = name.matches("\\d{1,4}\\.png") ? Integer.parseInt(name.substring(0, name.length() - 4)) : count;
        if (n >= count) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int size = 64;
        int colour = Color.HSBtoRGB(n / (float) count, 0.75f, 0.9f);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                if ((2 * x + 1 - size) * (2 * x + 1 - size) + (2 * y + 1 - size) * (2 * y + 1 - size) <= size * size)
                    image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** An upload slot takes one raw POST of the file; the slot's URL is its only key. */
    private void receiveUpload(HttpExchange exchange, String token, byte[] body) throws IOException {
        ObjectNode out;
        synchronized (this) {
            Long mediaId = uploadSlots.remove(token);
            MediaRec rec = mediaId == null ? null : media.get(mediaId);
            if (rec == null || body.length == 0) {
                out = error(5, "محل بارگذاری معتبر نیست.");
            } else {
                rec.data = body;
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                rec.contentType = rec.media.Type == Media.TYPE_IMAGE ? "image/jpeg"
                        : type != null && !type.startsWith("application/octet-stream") ? type : "application/octet-stream";
                rec.media.Info.size = body.length;
                out = Json.object();
                out.put("isSuccessful", true);
                out.put("err", 0);
                out.put("mediaId", rec.media.MediaId);
            }
        }
        sendJson(exchange, out);
    }

    private static void sendJson(HttpExchange exchange, ObjectNode out) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", Json.WRITER.writeValueAsBytes(out));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty())
            return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
    //endregion

    //region Routes
    private void on(String path, boolean open, Handler handler) {
        routes.put(path, handler);
        if (open)
            openRoutes.add(path);
    }

    private void routes() {
        // Server and login
        on("api/server/metadata", true, c -> {
            ObjectNode metaData = Json.tree(seed.metaData);
            JsonNode update = metaData.path("VersionControl").path("Update");
            if (update.has("Android"))
                ((ObjectNode) update).put("Android", update.get("Android").asText().replace("{Base}", c.base));
            return put(Json.object(), "metaData", metaData);
        });
        on("api/login/login", true, this::login);
        on("api/login/verify", true, this::verify);
        on("api/login/logout", false, c -> {
            sessions.remove(c.session.id);
            c.me.trustedDevices.remove(c.session.installationId);
            return Json.object();
        });
        on("api/login/signOut", false, c -> {
            c.me.trustedDevices.remove(c.str("DeviceId"));
            sessions.remove(c.session.id);
            return Json.object();
        });

        // Settings
        on("api/settings/updateDeviceToken", false, c -> {
            c.me.deviceToken = c.str("Token");
            return Json.object();
        });
        on("api/settings/updateNotificationSetting", false, c -> {
            NotificationType type = notificationType(c.lng("TypeId"));
            c.me.notifications.put(type.Id, Boolean.parseBoolean(c.str("Enabled")));
            return Json.object();
        });
        on("api/settings/notificationSettings", false, c -> {
            ArrayNode list = Json.WRITER.createArrayNode();
            for (NotificationType type : seed.notificationTypes) {
                ObjectNode setting = list.addObject();
                setting.set("Type", Json.tree(type));
                Boolean enabled = c.me.notifications.get(type.Id);
                setting.put("IsEnabled", enabled == null || enabled);
            }
            return put(Json.object(), "notifySettings", list);
        });
        on("api/settings/notificationTypes", false, c -> put(Json.object(), "types", Json.WRITER.valueToTree(seed.notificationTypes)));

        // User
        on("api/user/basic", false, c -> put(Json.object(), "profile", userTree(account(c.lng("UserId")).id)));
        on("api/user/profile", false, c -> put(Json.object(), "profile", profileTree(account(c.lng("UserId")), c.me)));
        on("api/user/update", false, this::updateProfile);
        on("api/media/profilePicUploadUri", false, c -> {
            MediaRec rec = newMedia(c.me, Media.TYPE_IMAGE);
            return put(Json.object(), "mediaUploadUri", uploadSlot(c, rec));
        });
        on("api/user/setProfilePic", false, c -> {
            MediaRec rec = media.get(c.lng("MediaId"));
            if (rec == null || rec.data == null || rec.ownerId != c.me.id || rec.media.Type != Media.TYPE_IMAGE)
                throw new ApiError(5, "تصویر یافت نشد.");
            // An uploaded profile picture is kept at full size, so it may be opened large.
            rec.media.isExpandable = true;
            c.me.profile.User.ProfilePic = rec.media;
            return put(Json.object(), "media", Json.tree(rec.media));
        });
        on("api/user/children", false, c -> put(Json.object(), "Children", Json.WRITER.valueToTree(c.me.profile.ChildrenInfo.Children)));
        on("api/user/createChild", false, c -> {
            Child child = parse(c.str("Child"), Child.class);
            child.Id = nextChildId++;
            child.UserId = c.me.id;
            c.me.profile.ChildrenInfo.Children.add(child);
            return put(Json.object(), "Child", Json.tree(child));
        });
        on("api/user/updateChild", false, c -> {
            Child child = parse(c.str("Child"), Child.class);
            List<Child> children = c.me.profile.ChildrenInfo.Children;
            children.set(children.indexOf(child(c.me, child.Id)), child);
            child.UserId = c.me.id;
            return put(Json.object(), "Child", Json.tree(child));
        });
        on("api/user/deleteChild", false, c -> {
            c.me.profile.ChildrenInfo.Children.remove(child(c.me, c.lng("ChildId")));
            return Json.object();
        });

        // Pages, intro and search
        on("api/page/profile", false, c -> put(Json.object(), "page", pageTree(page(c.lng("PageId")), c.me)));
        on("api/page/subscribe", false, c -> {
            c.me.subscriptions.add(page(c.lng("PageId")).Id);
            return Json.object();
        });
        on("api/page/unsubscribe", false, c -> {
            c.me.subscriptions.remove(page(c.lng("PageId")).Id);
            return Json.object();
        });
        on("api/page/categories", false, c -> {
            ArrayNode list = Json.WRITER.createArrayNode();
            for (PageCategory category : seed.pageCategories)
                list.add(categoryTree(category, c.me));
            return put(Json.object(), "categories", list);
        });
        on("api/intro/get", false, c -> put(Json.object(), "topics", Json.WRITER.valueToTree(seed.introTopics)));
        on("api/intro/set", false, this::setIntro);
        on("api/search", false, this::search);

        // Content
        on("api/content/feed", false, c -> {
            List<Post> feed = new ArrayList<>();
            for (Post post : newestFirst())
                if (c.me.subscriptions.isEmpty() || c.me.subscriptions.contains(post.content.Page.Id) || !Collections.disjoint(c.me.subscriptions, post.topics))
                    feed.add(post);
            return put(Json.object(), "Posts", postList(after(feed, c.lng("LastPostId", -1)), c.me));
        });
        on("api/content/pagePosts", false, c -> {
            long pageId = page(c.lng("PageId")).Id;
            List<Post> list = new ArrayList<>();
            for (Post post : newestFirst())
                if (post.content.Page.Id == pageId || post.topics.contains(pageId))
                    list.add(post);
            return put(Json.object(), "Posts", postList(after(list, c.lng("LastPostId", -1)), c.me));
        });
        on("api/content/post", false, c -> {
            Post post = post(c.lng("PostId"));
            ObjectNode tree = postTree(post, c.me);
            ObjectNode out = put(Json.object(), "Post", tree);
            if (post.content instanceof Product)
                out.set("product", tree);
            return out;
        });
        on("api/content/related", false, c -> {
            Post of = post(c.lng("PostId"));
            List<Post> related = new ArrayList<>();
            for (Post post : newestFirst())
                if (post != of && related.size() < 5 && (post.content.Page.Id == of.content.Page.Id || !Collections.disjoint(post.topics, of.topics)))
                    related.add(post);
            return put(Json.object(), "Posts", postList(related, c.me));
        });
        on("api/content/like", false, c -> {
            postByLlid(c.lng("LLID")).likers.add(c.me.id);
            return Json.object();
        });
        on("api/content/unlike", false, c -> {
            postByLlid(c.lng("LLID")).likers.remove(c.me.id);
            return Json.object();
        });
        on("api/content/bookmark", false, c -> {
            long id = post(c.lng("PostId")).content.PostId;
            c.me.bookmarks.remove(id);
            c.me.bookmarks.add(id);
            return Json.object();
        });
        on("api/content/unbookmark", false, c -> {
            c.me.bookmarks.remove(post(c.lng("PostId")).content.PostId);
            return Json.object();
        });
        on("api/content/bookmarks", false, c -> {
            List<Post> list = new ArrayList<>();
            for (int i = c.me.bookmarks.size() - 1; i >= 0; i--)
                list.add(posts.get(c.me.bookmarks.get(i)));
            return put(Json.object(), "Posts", postList(after(list, c.lng("NextToken", -1)), c.me));
        });

        // Comments and reviews
        on("api/comment/list", false, c -> put(Json.object(), "Comments", commentPage(source(c.lng("CLID")), 0, c.lng("NextToken", -1), c.me)));
        on("api/comment/replies", false, c -> {
            CommentRec parent = comment(c.lng("CommentId"));
            return put(Json.object(), "Comments", commentPage(parent.clid, parent.id, c.lng("NextToken", -1), c.me));
        });
        on("api/comment/get", false, c -> put(Json.object(), "Comment", commentTree(comment(c.lng("CommentId")), c.me)));
        on("api/comment/send", false, c -> put(Json.object(), "Comment", commentTree(addComment(c, source(c.lng("CLID")), 0, 0), c.me)));
        on("api/comment/reply", false, c -> {
            CommentRec parent = comment(c.lng("ReplyTo"));
            long replyTo = parent.replyTo != 0 ? parent.replyTo : parent.id;
            return put(Json.object(), "Comment", commentTree(addComment(c, parent.clid, replyTo, 0), c.me));
        });
        on("api/comment/sendReview", false, this::sendReview);
        on("api/comment/update", false, c -> {
            CommentRec rec = ownComment(c);
            rec.text = text(c);
            return put(Json.object(), "Comment", commentTree(rec, c.me));
        });
        on("api/comment/updateReview", false, c -> {
            CommentRec rec = ownComment(c);
            rec.text = text(c);
            rec.rate = rate(c);
            return put(Json.object(), "Comment", commentTree(rec, c.me));
        });
        on("api/comment/delete", false, c -> {
            CommentRec rec = ownComment(c);
            comments.remove(rec.id);
            comments.values().removeIf(reply -> reply.replyTo == rec.id);
            return Json.object();
        });
        on("api/comment/report", false, c -> {
            CommentRec rec = comment(c.lng("CommentId"));
            if (rec.userId == c.me.id)
                throw new ApiError(5, "نمی‌توانید نظر خودتان را گزارش کنید.");
            rec.reporters.add(c.me.id);
            return put(Json.object(), "msg", "گزارش شما ثبت شد.");
        });

        // Academy
        on("api/academy/sections", false, c -> put(Json.object(), "sections", sectionsTree(seed.academySections, c)));
        on("api/academy/bundle", false, c -> {
            String id = c.str("BundleId");
            for (Seed.SeedBundle bundle : seed.bundles) {
                if (bundle.Id.equals(id)) {
                    ObjectNode out = put(Json.object(), "sections", sectionsTree(bundle.sections, c));
                    out.put("title", bundle.title);
                    out.put("description", bundle.description);
                    return put(out, "cover", Json.tree(bundle.cover));
                }
            }
            throw new ApiError(5, "بسته یافت نشد.");
        });
        on("api/academy/groupCategories", false, c -> {
            ArrayNode list = Json.WRITER.createArrayNode();
            for (PublicGroupsCategory category : seed.groupCategories) {
                ObjectNode node = Json.tree(category);
                ArrayNode groupList = node.putArray("Groups");
                for (PublicGroup group : category.Groups)
                    groupList.add(groupTree(group.Id, c.me.id));
                node.put("OnlineUsers", onlineUsers(category.Id));
                list.add(node);
            }
            return put(Json.object(), "groupCategories", list);
        });
        on("api/academy/groupCategoriesOnlineCount", false, c -> {
            ObjectNode counts = Json.object();
            for (PublicGroupsCategory category : seed.groupCategories)
                counts.put(String.valueOf(category.Id), onlineUsers(category.Id));
            return put(Json.object(), "categoriesOnlineInfo", counts);
        });
        on("api/academy/group", false, c -> {
            long id = c.lng("GroupId");
            if (groupOf(id, c.me.id) == null)
                throw new ApiError(5, "گروه یافت نشد.");
            return put(Json.object(), "group", groupTree(id, c.me.id));
        });
        on("api/academy/instructor", false, c -> put(Json.object(), "instructor", instructorTree(instructor(c.lng("InstructorId")), c.me)));
        on("api/academy/instructorCallInfo", false, c -> put(Json.object(), "instructorCallInfoes",
                Json.WRITER.valueToTree(instructor(c.lng("InstructorId")).instructor.Consultations)));
        on("api/academy/instructorChatInfo", false, c -> put(Json.object(), "instructorChatInfo",
                Json.WRITER.valueToTree(instructor(c.lng("InstructorId")).instructor.ChatConsultations)));
        on("api/academy/consultationCallInfo", false, c -> put(Json.object(), "consultationCallInfo",
                Json.tree(consultation(c.lng("ConsultationId"), false).consultation)));
        on("api/academy/consultationChatInfo", false, c -> put(Json.object(), "consultationChatInfo",
                Json.tree(consultation(c.lng("ConsultationId"), true).consultation)));
        on("api/academy/requestCall", false, this::requestCall);

        // Chat over HTTP and media
        on("api/chat/servers", false, c -> {
            ArrayNode servers = Json.WRITER.createArrayNode();
            if (chatHost != null)
                servers.addObject().put("Host", chatHost).put("Port", chatPort);
            return put(Json.object(), "Servers", servers);
        });
        on("api/media/uploadUri", false, c -> {
            MediaRec rec = newMedia(c.me, (int) c.lng("MediaType"));
            ObjectNode out = put(Json.object(), "uploadUri", uploadSlot(c, rec));
            return put(out, "media", Json.tree(rec.media));
        });
        on("api/media/get", false, c -> {
            MediaRec rec = media.get(c.lng("MediaId"));
            if (rec == null)
                throw new ApiError(5, "رسانه یافت نشد.");
            if (rec.media.mGUID != null && !Util.toHex(rec.media.mGUID).equalsIgnoreCase(c.str("Key")))
                throw new ApiError(5, "کلید رسانه درست نیست.");
            return put(Json.object(), "media", Json.tree(rec.media));
        });

        on("api/action/loopback", false, c -> put(Json.object(), "action", loopback(c, c.str("Action"))));

        // Wallet, invoices and shop
        on("api/wallet/list", false, c -> put(Json.object(), "wallets", Json.WRITER.createArrayNode().add(Json.tree(c.me.wallet))));
        on("api/wallet/increaseCreditOptions", false, c -> {
            wallet(c);
            return put(Json.object(), "options", Json.tree(seed.creditOptions));
        });
        on("api/wallet/chargeCardInvoice", false, c -> {
            wallet(c);
            Long amount = seed.chargeCardAmounts.get(c.lng("ChargeCardId"));
            if (amount == null)
                throw new ApiError(5, "کارت شارژ یافت نشد.");
            return paymentOptions(newInvoice(c.me, ITEM_CHARGE, c.me.wallet.Id, "افزایش اعتبار کیف پول", null, amount, false), c);
        });
        on("api/wallet/customChargeInvoice", false, c -> {
            wallet(c);
            long amount = c.lng("Amount");
            if (!seed.creditOptions.isCustomChargeAvailable || amount < seed.creditOptions.minimumCustomCharge || amount > seed.creditOptions.maximumCustomCharge)
                throw new ApiError(5, "مبلغ باید بین " + seed.creditOptions.minimumCustomCharge + " و " + seed.creditOptions.maximumCustomCharge + " " + UNIT + " باشد.");
            return paymentOptions(newInvoice(c.me, ITEM_CHARGE, c.me.wallet.Id, "افزایش اعتبار کیف پول", null, amount, false), c);
        });
        on("api/wallet/invoice", false, c -> paymentOptions(invoice(c), c));
        on("api/wallet/checkout", false, this::checkout);
        on("api/wallet/checkoutFromWallet", false, this::checkoutFromWallet);
        on("api/wallet/applyDiscountCode", false, this::applyDiscountCode);
        on("api/wallet/applyChargeCode", false, c -> {
            wallet(c);
            throw new ApiError(5, "کد شارژ معتبر نیست.");
        });
        on("api/wallet/transactions", false, c -> {
            long lastId = c.lng("LastTransactionId", -1);
            lastId = lastId <= 0 ? Long.MAX_VALUE : lastId;
            List<CreditTransaction> page = new ArrayList<>();
            for (int i = c.me.transactions.size() - 1; i >= 0 && page.size() < TRANSACTION_PAGE_SIZE; i--)
                if (c.me.transactions.get(i).Id < lastId)
                    page.add(c.me.transactions.get(i));
            return put(Json.object(), "transactions", Json.WRITER.valueToTree(page));
        });
        on("api/shop/feed", false, c -> {
            List<Post> products = new ArrayList<>();
            for (Post post : newestFirst(true))
                products.add(post);
            return put(Json.object(), "Posts", postList(after(products, c.lng("LastProductId", -1)), c.me));
        });
        on("api/shop/createInvoice", false, c -> {
            Post post = post(c.lng("ProductId"));
            if (!(post.content instanceof Product))
                throw new ApiError(5, "کالا یافت نشد.");
            Product product = (Product) post.content;
            if (!product.IsAvailable)
                throw new ApiError(5, "این کالا موجود نیست.");
            return paymentOptions(newInvoice(c.me, ITEM_PRODUCT, product.ProductId, product.Title, product.FeaturedMedia, product.Price.Price, true), c);
        });
    }
    //endregion

    //region Login and profile
    private ObjectNode login(Call c) throws ApiError {
        String phone = digits(c.str("PhoneNumber"));
        if (phone.length() < 10 || phone.length() > 15)
            throw new ApiError(5, "شماره تلفن درست نیست.");
        String installationId = c.params.get("DeviceId");
        Account account = accountsByPhone.get(phone);
        if (account != null && installationId != null && account.trustedDevices.contains(installationId))
            return loginReply(account, newSession(account, installationId));
        Pending pending = new Pending();
        pending.code = String.valueOf(10000 + random.nextInt(90000));
        pending.installationId = installationId;
        pendingCodes.put(phone, pending);
        lastCodes.put(phone, pending.code);
        boolean voice = "voicecall".equals(c.params.get("VerificationType"));
        System.out.println("[StubServer] " + (voice ? "voice call" : "SMS") + " to " + phone + ": " + loginMessage(pending.code));
        ObjectNode out = Json.object();
        out.put("UserId", -1);
        out.put("voiceEnabled", true);
        out.put("msg", voice ? "کد تایید با تماس صوتی گفته می‌شود." : "کد تایید پیامک شد.");
        return out;
    }

    private ObjectNode verify(Call c) throws ApiError {
        String phone = digits(c.str("PhoneNumber"));
        Pending pending = pendingCodes.get(phone);
        if (pending == null || !pending.code.equals(c.str("Code").trim()))
            throw new ApiError(5, "کد تایید درست نیست.");
        pendingCodes.remove(phone);
        Account account = accountsByPhone.get(phone);
        if (account == null) {
            account = newAccount(phone, nextUserId++);
            account.profile = new UserProfile();
            completeProfile(account);
        }
        if (pending.installationId != null)
            account.trustedDevices.add(pending.installationId);
        if (c.params.get("DeviceId") != null)
            account.deviceToken = c.params.get("DeviceId");
        Session session = newSession(account, pending.installationId);
        return loginReply(account, session);
    }

    private Session newSession(Account account, String installationId) {
        Session session = new Session();
        do {
            session.id = random.nextLong() & Long.MAX_VALUE;
        } while (sessions.containsKey(session.id));
        session.secret = random.nextLong() & Long.MAX_VALUE;
        session.userId = account.id;
        session.installationId = installationId;
        sessions.put(session.id, session);
        return session;
    }

    private static ObjectNode loginReply(Account account, Session session) {
        User user = account.profile.User;
        ObjectNode out = Json.object();
        out.put("UserId", account.id);
        out.put("sessionId", session.id);
        out.put("sessionSecret", session.secret);
        out.put("filledProfile", notEmpty(user.FirstName) && notEmpty(user.LastName));
        out.put("passedIntro", account.passedIntro);
        out.put("voiceEnabled", true);
        return out;
    }

    /** Merges the parts of the sent profile that it holds into the caller's profile. */
    private ObjectNode updateProfile(Call c) throws ApiError {
        String json = c.str("Profile");
        JsonNode sent;
        UserProfile update;
        try {
            sent = Json.READER.readTree(json);
            update = Json.READER.treeToValue(sent, UserProfile.class);
        } catch (IOException e) {
            throw new ApiError(5, "اطلاعات نمایه خوانا نیست.");
        }
        UserProfile profile = c.me.profile;
        if (update.User != null) {
            User user = profile.User;
            user.FirstName = update.User.FirstName != null ? update.User.FirstName.trim() : user.FirstName;
            user.LastName = update.User.LastName != null ? update.User.LastName.trim() : user.LastName;
            user.Nickname = update.User.Nickname != null ? update.User.Nickname : user.Nickname;
            // A user who has no nickname is shown by the entered name: first name, a space, last name.
            if (!notEmpty(user.Nickname) && notEmpty(user.FirstName) && notEmpty(user.LastName))
                user.Nickname = user.FirstName + " " + user.LastName;
            user.UserName = update.User.UserName != null ? update.User.UserName : user.UserName;
        }
        if (sent.has("BirthDate"))
            profile.BirthDate = update.BirthDate;
        if (sent.has("BirthPlace"))
            profile.BirthPlace = update.BirthPlace;
        if (update.Gender != 0)
            profile.Gender = update.Gender;
        if (update.ContactInfo != null) {
            ContactInfo contact = profile.ContactInfo;
            contact.PhoneNumber = update.ContactInfo.PhoneNumber != null ? update.ContactInfo.PhoneNumber : contact.PhoneNumber;
            contact.EmailAddress = update.ContactInfo.EmailAddress != null ? update.ContactInfo.EmailAddress : contact.EmailAddress;
            contact.Address = update.ContactInfo.Address != null ? update.ContactInfo.Address : contact.Address;
        }
        if (update.ChildrenInfo != null) {
            Set<Long> known = new HashSet<>();
            for (Child child : profile.ChildrenInfo.Children)
                known.add(child.Id);
            ChildrenInfo children = update.ChildrenInfo;
            if (children.Children == null)
                children.Children = new ArrayList<>();
            for (Child child : children.Children)
                if (!known.contains(child.Id))
                    child.Id = nextChildId++;
            profile.ChildrenInfo = children;
            completeProfile(c.me);
        }
        return put(Json.object(), "Data", profileTree(c.me, c.me));
    }

    private ObjectNode setIntro(Call c) throws ApiError {
        Set<Long> topics = new LinkedHashSet<>();
        for (String id : c.str("TopicIds").split(",")) {
            if (id.trim().isEmpty())
                continue;
            long topicId = Long.parseLong(id.trim());
            boolean known = false;
            for (IntroTopic topic : seed.introTopics)
                known |= topic.Id == topicId;
            if (!known)
                throw new ApiError(5, "موضوع " + topicId + " یافت نشد.");
            topics.add(topicId);
        }
        if (topics.isEmpty())
            throw new ApiError(5, "هیچ موضوعی انتخاب نشده است.");
        c.me.subscriptions.addAll(topics);
        c.me.passedIntro = true;
        return Json.object();
    }

    private ObjectNode search(Call c) throws ApiError {
        String query = c.str("Query").trim().toLowerCase();
        ArrayNode pageList = Json.WRITER.createArrayNode(), topicList = Json.WRITER.createArrayNode();
        List<Post> found = new ArrayList<>();
        if (!query.isEmpty()) {
            for (Page page : pages.values())
                if (contains(page.Name, query) || contains(page.Username, query))
                    (page.Type == 1 ? pageList : topicList).add(pageTree(page, c.me));
            for (Post post : newestFirst())
                if (found.size() < PAGE_SIZE && (contains(post.content.Title, query) || contains(post.content.BriefDescription, query)))
                    found.add(post);
        }
        ObjectNode result = Json.object();
        result.set("Pages", pageList);
        result.set("Topics", topicList);
        result.set("Posts", postList(found, c.me));
        return put(Json.object(), "result", result);
    }
    //endregion

    //region Comments
    private ArrayNode commentPage(long clid, long replyTo, long nextToken, Account me) {
        List<CommentRec> list = new ArrayList<>();
        for (CommentRec rec : comments.values())
            if (rec.clid == clid && rec.replyTo == replyTo && (nextToken <= 0 || rec.id < nextToken))
                list.add(rec);
        list.sort(new Comparator<CommentRec>() {
            @Override
            public int compare(CommentRec a, CommentRec b) {
                return Long.compare(b.id, a.id);
            }
        });
        ArrayNode out = Json.WRITER.createArrayNode();
        for (CommentRec rec : list.subList(0, Math.min(PAGE_SIZE, list.size())))
            out.add(commentTree(rec, me));
        return out;
    }

    private ObjectNode commentTree(CommentRec rec, Account me) {
        ObjectNode node = Json.object();
        node.put("Id", rec.id);
        node.put("CLID", rec.clid);
        node.set("User", userTree(rec.userId));
        node.put("Text", rec.text);
        node.put("Date", rec.date.getTime() / 1000);
        if (rec.rate > 0)
            node.put("Rate", rec.rate);
        boolean own = rec.userId == me.id;
        int config = (own ? 1 | 2 : rec.reporters.contains(me.id) ? 0 : 8) | (rec.replyTo == 0 ? 4 : 0);
        node.put("commentConfig", config);
        if (rec.replyTo == 0) {
            List<CommentRec> replies = new ArrayList<>();
            for (CommentRec reply : comments.values())
                if (reply.replyTo == rec.id)
                    replies.add(reply);
            node.put("ReplyCount", replies.size());
            ArrayNode first = node.putArray("Replies");
            for (CommentRec reply : replies.subList(0, Math.min(3, replies.size())))
                first.add(commentTree(reply, me));
        }
        return node;
    }

    private CommentRec addComment(Call c, long clid, long replyTo, int rate) throws ApiError {
        CommentRec rec = new CommentRec();
        rec.id = nextCommentId++;
        rec.clid = clid;
        rec.userId = c.me.id;
        rec.replyTo = replyTo;
        rec.text = text(c);
        rec.date = new Date();
        rec.rate = rate;
        comments.put(rec.id, rec);
        return rec;
    }

    /** One review per user and source: a second one replaces the first. */
    private ObjectNode sendReview(Call c) throws ApiError {
        long clid = c.lng("CLID");
        if (!reviewSources.contains(clid))
            throw new ApiError(5, "برای این مورد نمی‌توان امتیاز داد.");
        int rate = rate(c);
        CommentRec rec = review(clid, c.me);
        if (rec == null) {
            rec = addComment(c, clid, 0, rate);
        } else {
            rec.text = text(c);
            rec.rate = rate;
            rec.date = new Date();
        }
        return put(Json.object(), "Comment", commentTree(rec, c.me));
    }

    private CommentRec review(long clid, Account user) {
        for (CommentRec rec : comments.values())
            if (rec.clid == clid && rec.replyTo == 0 && rec.userId == user.id && rec.rate > 0)
                return rec;
        return null;
    }

    private static String text(Call c) throws ApiError {
        String text = c.str("Text").trim();
        if (text.isEmpty())
            throw new ApiError(5, "متن نظر خالی است.");
        return text;
    }

    private static int rate(Call c) throws ApiError {
        long rate = c.lng("Rate");
        if (rate < 1 || rate > 5)
            throw new ApiError(5, "امتیاز باید بین ۱ و ۵ باشد.");
        return (int) rate;
    }

    private long source(long clid) throws ApiError {
        if (reviewSources.contains(clid))
            return clid;
        for (Post post : posts.values())
            if (post.content.CLID == clid)
                return clid;
        throw new ApiError(5, "مطلب یافت نشد.");
    }

    private CommentRec comment(long id) throws ApiError {
        CommentRec rec = comments.get(id);
        if (rec == null)
            throw new ApiError(5, "نظر یافت نشد.");
        return rec;
    }

    private CommentRec ownComment(Call c) throws ApiError {
        CommentRec rec = comment(c.lng("CommentId"));
        if (rec.userId != c.me.id)
            throw new ApiError(5, "این نظر از شما نیست.");
        return rec;
    }
    //endregion

    //region Academy, groups and consultations
    private ArrayNode sectionsTree(List<ListSection> sections, Call c) {
        ArrayNode list = Json.WRITER.valueToTree(sections);
        resolveGroupActions(list, c.me.id);
        return list;
    }

    /** Group actions (Type 5) carry the group, with the user's rights, as their Context. */
    private void resolveGroupActions(JsonNode node, long userId) {
        if (node.isObject() && node.path("Type").asInt() == ClickAction.TYPE_GROUP && node.has("Data") && !node.has("Context")) {
            try {
                long id = Long.parseLong(node.get("Data").asText());
                if (groupOf(id, userId) != null)
                    ((ObjectNode) node).set("Context", groupTree(id, userId));
            } catch (NumberFormatException ignored) {
            }
        }
        for (JsonNode child : node)
            resolveGroupActions(child, userId);
    }

    /** The group, or a consultation's chat for its expert and those who bought it; else null. */
    private PublicGroup groupOf(long groupId, long userId) {
        GroupRec rec = groups.get(groupId);
        if (rec != null)
            return Json.READER.convertValue(Json.tree(rec.group), PublicGroup.class);
        Consult consult = consultations.get(groupId);
        if (!isConsultation(groupId) || (consult.instructor.userId != userId && !consult.members.contains(userId)))
            return null;
        PublicGroup group = new PublicGroup();
        group.Id = groupId;
        group.Name = consult.consultation.Name;
        User expert = user(consult.instructor.userId);
        group.Icon = expert == null ? null : expert.ProfilePic;
        group.Overlay = "E91E63";
        group.TimeTable = consult.consultation.TimeTable;
        return group;
    }

    private ObjectNode groupTree(long groupId, long userId) {
        return Json.tree(group(groupId, userId));
    }

    private long onlineUsers(long categoryId) {
        long count = 0;
        for (GroupRec rec : groups.values())
            if (rec.categoryId == categoryId)
                count += onlineCounter.onlineUsers(rec.group.Id);
        return count;
    }

    private ObjectNode instructorTree(InstructorRec rec, Account me) {
        ObjectNode node = Json.tree(rec.instructor);
        node.set("Profile", userTree(rec.userId));
        long clid = rec.instructor.Reviews.CLID;
        ObjectNode reviews = node.putObject("Reviews");
        int[] rates = new int[5];
        List<CommentRec> list = new ArrayList<>();
        for (CommentRec review : comments.values()) {
            if (review.clid == clid && review.replyTo == 0 && review.rate > 0) {
                rates[review.rate - 1]++;
                list.add(0, review);
            }
        }
        CommentRec own = review(clid, me);
        reviews.put("CLID", clid);
        reviews.put("Count", list.size());
        ArrayNode rateList = reviews.putArray("Rates");
        for (int rate : rates)
            rateList.add(rate);
        reviews.put("CanReview", own == null && me.id != rec.userId);
        if (own != null)
            reviews.set("UserComment", commentTree(own, me));
        ArrayNode latest = reviews.putArray("Reviews");
        for (CommentRec review : list.subList(0, Math.min(5, list.size())))
            latest.add(commentTree(review, me));
        return node;
    }

    /** Asks for a call: the consultation must be open now and the price is taken from the wallet. */
    private ObjectNode requestCall(Call c) throws ApiError {
        Consult consult = consultation(c.lng("ConsultationId"), false);
        String phone = c.str("PhoneNumber").trim();
        if (phone.isEmpty())
            throw new ApiError(5, "شماره تلفن را وارد کنید.");
        if (!TimeTable.isOpen(consult.consultation.TimeTable, System.currentTimeMillis()))
            throw new ApiError(5, "این مشاوره اکنون فعال نیست.");
        payFromWallet(c.me, consult.price, consult.consultation.Name);
        consult.members.add(c.me.id);
        return put(Json.object(), "msg", "درخواست شما ثبت شد. به زودی با شماره " + phone + " تماس گرفته می‌شود.");
    }

    /**
     * SingleChatConsultation:&lt;id&gt; opens the consultation's chat for its members, else its
     * invoice; Group:&lt;id&gt; a group; Instructor:&lt;id&gt; an instructor.
     */
    private ObjectNode loopback(Call c, String action) throws ApiError {
        String[] parts = action.split(":", 2);
        long id;
        try {
            id = parts.length == 2 ? Long.parseLong(parts[1].trim()) : -1;
        } catch (NumberFormatException e) {
            id = -1;
        }
        ObjectNode out = Json.object();
        if (parts[0].equals("SingleChatConsultation") && isConsultation(id)) {
            if (groupOf(id, c.me.id) != null) {
                out.put("Type", ClickAction.TYPE_OPEN_PRIVATE_CLASS);
                out.put("Data", String.valueOf(id));
                out.set("Context", groupTree(id, c.me.id));
            } else {
                Consult consult = consultations.get(id);
                InvoiceRec rec = newInvoice(c.me, ITEM_CONSULTATION, id, consult.consultation.Name,
                        user(consult.instructor.userId).ProfilePic, consult.price, true);
                out.put("Type", ClickAction.TYPE_OPEN_INVOICE);
                out.put("Data", String.valueOf(rec.invoice.Id));
            }
        } else if (parts[0].equals("Group") && groupOf(id, c.me.id) != null) {
            out.put("Type", ClickAction.TYPE_GROUP);
            out.put("Data", String.valueOf(id));
            out.set("Context", groupTree(id, c.me.id));
        } else if (parts[0].equals("Instructor") && instructors.containsKey(id)) {
            out.put("Type", ClickAction.TYPE_INSTRUCTOR);
            out.put("Data", String.valueOf(id));
        } else {
            throw new ApiError(5, "این پیوند دیگر معتبر نیست.");
        }
        return out;
    }

    private InstructorRec instructor(long id) throws ApiError {
        InstructorRec rec = instructors.get(id);
        if (rec == null)
            throw new ApiError(5, "مشاور یافت نشد.");
        return rec;
    }

    private Consult consultation(long id, boolean chat) throws ApiError {
        Consult consult = consultations.get(id);
        if (consult == null || consult.chat != chat)
            throw new ApiError(5, "مشاوره یافت نشد.");
        return consult;
    }
    //endregion

    //region Wallet and invoices
    private void wallet(Call c) throws ApiError {
        if (c.lng("WalletId") != c.me.wallet.Id)
            throw new ApiError(5, "کیف پول یافت نشد.");
    }

    /** Adds the transaction (type 1 deposits, 2 pays) and returns the new balance. */
    protected long addTransaction(Account account, int type, long amount, String description) {
        account.wallet.Balance += type == 1 ? amount : -amount;
        CreditTransaction transaction = new CreditTransaction();
        transaction.Id = nextTransactionId++;
        transaction.Type = type;
        transaction.Amount = amount;
        transaction.NewBalance = account.wallet.Balance;
        transaction.Description = description;
        transaction.PayDate = new Date();
        account.transactions.add(transaction);
        return account.wallet.Balance;
    }

    /** Pays the amount from the account's wallet; a wallet that is short answers err 11. */
    private void payFromWallet(Account account, long amount, String description) throws ApiError {
        if (account.wallet.Balance < amount)
            throw new ApiError(11, "موجودی کیف پول شما کافی نیست.");
        addTransaction(account, 2, amount, description);
    }

    private InvoiceRec newInvoice(Account account, int kind, long refId, String title, Media icon, long price, boolean walletPays) {
        InvoiceRec rec = new InvoiceRec();
        rec.userId = account.id;
        rec.kind = kind;
        rec.refId = refId;
        Invoice invoice = new Invoice();
        invoice.Id = nextInvoiceId++;
        byte[] key = new byte[8];
        random.nextBytes(key);
        invoice.InvoiceKey = Util.toHex(key);
        invoice.GenerationDate = System.currentTimeMillis() / 1000;
        invoice.PriceUnit = UNIT;
        Invoice.Item item = new Invoice.Item();
        item.ItemType = kind;
        item.ItemRefId = refId;
        item.Title = title;
        item.Icon = icon;
        item.Pricing = new Price();
        item.Pricing.Price = price;
        item.Pricing.UnitName = UNIT;
        item.FinalPrice = price;
        invoice.Items = new ArrayList<>(Collections.singletonList(item));
        invoice.FixedPrice = price;
        invoice.WalletFixPrice = walletPays ? price : null;
        Invoice.InfoPair number = new Invoice.InfoPair();
        number.Key = "شماره صورتحساب";
        number.Value = String.valueOf(invoice.Id);
        invoice.MoreInfo = new ArrayList<>(Collections.singletonList(number));
        rec.invoice = invoice;
        invoices.put(invoice.Id, rec);
        return rec;
    }

    private InvoiceRec invoice(Call c) throws ApiError {
        InvoiceRec rec = invoices.get(c.lng("InvoiceId"));
        if (rec == null || rec.userId != c.me.id)
            throw new ApiError(5, "صورتحساب یافت نشد.");
        return rec;
    }

    /** A PaymentMethodOptions reply: the invoice and the pay gates offered for it. */
    private ObjectNode paymentOptions(InvoiceRec rec, Call c) {
        ObjectNode out = put(Json.object(), "invoice", Json.tree(rec.invoice));
        return put(out, "payGateGroups", payGates(rec, c));
    }

    private ArrayNode payGates(InvoiceRec rec, Call c) {
        String json;
        try {
            json = Json.WRITER.writeValueAsString(seed.payGateGroups)
                    .replace("{InvoiceId}", String.valueOf(rec.invoice.Id))
                    .replace("{InvoiceKey}", rec.invoice.InvoiceKey)
                    .replace("{Amount}", String.valueOf(rec.invoice.FixedPrice))
                    .replace("{Base}", c.base);
            return (ArrayNode) Json.READER.readTree(json);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gateways are billing services: a bank gate only gives the address of a page that never pays. */
    private ObjectNode checkout(Call c) throws ApiError {
        InvoiceRec rec = invoice(c);
        if (rec.invoice.IsPaid)
            throw new ApiError(5, "این صورتحساب پرداخت شده است.");
        long gateId = c.lng("PayGateId");
        for (PayGateGroup group : seed.payGateGroups) {
            for (PayGateGroup.PayGate gate : group.PayGates) {
                if (gate.Id != null && gate.Id == gateId) {
                    if (!gate.IsAvailable)
                        throw new ApiError(5, "این درگاه اکنون در دسترس نیست.");
                    ObjectNode action = Json.object();
                    if (group.Type == PayGateGroup.TYPE_BANK) {
                        action.put("Type", 1);
                        action.put("Parameter", c.base + "pay/" + rec.invoice.InvoiceKey + "?gate=" + gateId);
                    } else {
                        action.put("Type", 0);
                    }
                    action.put("Hint", gate.HintMessage);
                    return put(Json.object(), "action", action);
                }
            }
        }
        throw new ApiError(5, "درگاه یافت نشد.");
    }

    private ObjectNode checkoutFromWallet(Call c) throws ApiError {
        InvoiceRec rec = invoice(c);
        Invoice invoice = rec.invoice;
        if (invoice.IsPaid)
            throw new ApiError(5, "این صورتحساب پرداخت شده است.");
        if (invoice.WalletFixPrice == null)
            throw new ApiError(5, "این صورتحساب از کیف پول پرداخت نمی‌شود.");
        payFromWallet(c.me, invoice.WalletFixPrice, invoice.Items.get(0).Title);
        invoice.IsPaid = true;
        ObjectNode action = Json.object();
        if (rec.kind == ITEM_CONSULTATION) {
            consultations.get(rec.refId).members.add(c.me.id);
            action.put("Type", ClickAction.TYPE_DO_LOOPBACK);
            action.put("Data", "SingleChatConsultation:" + rec.refId);
        } else {
            action.put("Type", ClickAction.TYPE_OPEN_INVOICE);
            action.put("Data", String.valueOf(invoice.Id));
        }
        ObjectNode out = put(Json.object(), "action", action);
        out.put("msg", "پرداخت از کیف پول انجام شد.");
        return out;
    }

    /** A discount code lowers each item of an unpaid purchase once; wallet charges take none. */
    private ObjectNode applyDiscountCode(Call c) throws ApiError {
        InvoiceRec rec = invoice(c);
        Invoice invoice = rec.invoice;
        String code = c.str("Code").trim().toUpperCase();
        Integer percent = seed.discountCodes.get(code);
        if (percent == null)
            throw new ApiError(5, "کد تخفیف معتبر نیست.");
        if (invoice.IsPaid || invoice.WalletFixPrice == null)
            throw new ApiError(5, "کد تخفیف برای این صورتحساب به کار نمی‌رود.");
        if (rec.discountCode != null)
            throw new ApiError(5, "برای این صورتحساب کد تخفیف به کار رفته است.");
        rec.discountCode = code;
        long total = 0;
        for (Invoice.Item item : invoice.Items) {
            item.Discount = item.Pricing.Price * percent / 100;
            item.FinalPrice = item.Pricing.Price - item.Discount + item.Tax;
            total += item.FinalPrice;
        }
        invoice.FixedPrice = total;
        invoice.WalletFixPrice = total;
        Invoice.InfoPair pair = new Invoice.InfoPair();
        pair.Key = "کد تخفیف";
        pair.Value = code;
        invoice.MoreInfo.add(pair);
        ObjectNode options = paymentOptions(rec, c);
        options.put("isSuccessful", true);
        options.put("err", 0);
        ObjectNode out = put(Json.object(), "options", options);
        out.put("msg", "کد تخفیف " + percent + " درصدی اعمال شد.");
        return out;
    }
    //endregion

    //region Entities as sent
    private Account account(long userId) throws ApiError {
        Account account = accounts.get(userId);
        if (account == null)
            throw new ApiError(5, "کاربر یافت نشد.");
        return account;
    }

    private ObjectNode userTree(long userId) {
        Account account = accounts.get(userId);
        if (account == null)
            return Json.object().put("UserId", userId);
        return Json.tree(account.profile.User);
    }

    /** The whole profile for its owner; others see no contact or children details. */
    private ObjectNode profileTree(Account account, Account me) {
        ObjectNode node = Json.tree(account.profile);
        boolean own = account == me;
        if (!own) {
            node.remove("ContactInfo");
            node.remove("ChildrenInfo");
        } else {
            ((ObjectNode) node.get("ContactInfo")).putObject("Settings").put("isEditable", true);
        }
        node.putObject("Settings").put("isEditable", own);
        node.putObject("ConnectivityInfo").put("Followers", 0);
        return node;
    }

    private MediaRec newMedia(Account owner, int type) {
        MediaRec rec = new MediaRec();
        rec.media = new Media();
        rec.media.MediaId = nextMediaId++;
        rec.media.Type = type;
        rec.media.mGUID = new byte[16];
        random.nextBytes(rec.media.mGUID);
        rec.ownerId = owner.id;
        media.put(rec.media.MediaId, rec);
        return rec;
    }

    private String uploadSlot(Call c, MediaRec rec) {
        byte[] token = new byte[16];
        random.nextBytes(token);
        String key = Util.toHex(token);
        uploadSlots.put(key, rec.media.MediaId);
        return c.base + "upload/" + key;
    }

    private Child child(Account account, long id) throws ApiError {
        for (Child child : account.profile.ChildrenInfo.Children)
            if (child.Id == id)
                return child;
        throw new ApiError(5, "فرزند یافت نشد.");
    }

    private Page page(long id) throws ApiError {
        Page page = pages.get(id);
        if (page == null)
            throw new ApiError(5, "صفحه یافت نشد.");
        return page;
    }

    private ObjectNode pageTree(Page page, Account me) {
        return Json.tree(page).put("isSubscribed", me.subscriptions.contains(page.Id));
    }

    private ObjectNode categoryTree(PageCategory category, Account me) {
        ObjectNode node = Json.tree(category);
        ArrayNode list = node.putArray("Pages");
        for (Page page : category.Pages)
            list.add(pageTree(page, me));
        return node;
    }

    private NotificationType notificationType(long id) throws ApiError {
        for (NotificationType type : seed.notificationTypes)
            if (type.Id == id)
                return type;
        throw new ApiError(5, "نوع اعلان یافت نشد.");
    }

    private Post post(long id) throws ApiError {
        Post post = posts.get(id);
        if (post == null)
            throw new ApiError(5, "مطلب یافت نشد.");
        return post;
    }

    private Post postByLlid(long llid) throws ApiError {
        Post post = postsByLlid.get(llid);
        if (post == null)
            throw new ApiError(5, "مطلب یافت نشد.");
        return post;
    }

    /** The posts (or products), newest first. */
    private List<Post> newestFirst(boolean products) {
        List<Post> list = new ArrayList<>();
        for (Post post : posts.values())
            if (post.content instanceof Product == products)
                list.add(post);
        list.sort(new Comparator<Post>() {
            @Override
            public int compare(Post a, Post b) {
                int byDate = b.content.PublishDate.compareTo(a.content.PublishDate);
                return byDate != 0 ? byDate : Long.compare(b.content.PostId, a.content.PostId);
            }
        });
        return list;
    }

    private List<Post> newestFirst() {
        return newestFirst(false);
    }

    /** One page of the list: the posts after the one with lastId (from the start for -1 or 0). */
    private static List<Post> after(List<Post> list, long lastId) {
        int from = 0;
        for (int i = 0; i < list.size() && lastId > 0; i++)
            if (list.get(i).content.PostId == lastId)
                from = i + 1;
        return list.subList(Math.min(from, list.size()), Math.min(from + PAGE_SIZE, list.size()));
    }

    private ArrayNode postList(List<Post> list, Account me) {
        ArrayNode out = Json.WRITER.createArrayNode();
        for (Post post : list)
            out.add(postTree(post, me));
        return out;
    }

    private ObjectNode postTree(Post post, Account me) {
        ObjectNode node = Json.tree(post.content);
        node.put("isLiked", post.likers.contains(me.id));
        node.put("isBookmarked", me.bookmarks.contains(post.content.PostId));
        node.putObject("PeopleParam").put("LikeCount", post.baseLikes + post.likers.size());
        node.set("Page", pageTree(post.content.Page, me));
        return node;
    }
    //endregion

    private static ObjectNode put(ObjectNode node, String key, JsonNode value) {
        node.set(key, value);
        return node;
    }

    private static ObjectNode put(ObjectNode node, String key, String value) {
        node.put(key, value);
        return node;
    }

    private static <T> T parse(String json, Class<T> type) throws ApiError {
        try {
            return Json.READER.readValue(json, type);
        } catch (IOException e) {
            throw new ApiError(5, "داده فرستاده شده خوانا نیست.");
        }
    }

    private static boolean contains(String text, String query) {
        return text != null && text.toLowerCase().contains(query);
    }

    private static boolean notEmpty(String text) {
        return text != null && !text.trim().isEmpty();
    }

    private static String digits(String phone) {
        StringBuilder digits = new StringBuilder();
        for (char ch : phone.toCharArray())
            if (Character.isDigit(ch))
                digits.append(Character.forDigit(Character.digit(ch, 10), 10));
        return digits.toString();
    }
}
