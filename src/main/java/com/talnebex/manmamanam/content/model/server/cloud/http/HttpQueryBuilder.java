/*
 * Turns each call of the query-builder interface into an HttpRequest aimed at one server address
 * held in a static volatile field. Each method that returns a request passes a path and
 * alternating key/value arguments to the private request helper. That helper prefixes the current
 * address, skips null values, URL-encodes the rest as UTF-8 text and calls build once every
 * parameter is in. Whole entities travel as one JSON form parameter and key bytes as hex text.
 * mediaPath and emojiesPath return plain URLs instead of requests, and sendPacket always throws.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http;

import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.Child;
import com.talnebex.manmamanam.content.common.entity.Comment;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.IntroTopic;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.NotificationType;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.entity.Review;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.model.IServerQueryBuilder;
import com.talnebex.manmamanam.content.model.server.cloud.socket.PacketMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds every HTTP request of the app. Each request is a POST to serverAddress + "api/..." with
 * URL-encoded form parameters.
 * <p>
 * The server address is one setting: the system property "manmamanam.server" when given, else
 * "http://localhost:8080/" (this machine); {@link #setServerAddress(String)} changes it at run time,
 * e.g. for tests that start a server on another port.
 */
public class HttpQueryBuilder implements IServerQueryBuilder<HttpRequest> {

    private static volatile String serverAddress = normalize(System.getProperty("manmamanam.server", "http://localhost:8080/"));

    /**
     * Returns the normalized form, which always ends in a slash.
     */
    public static String getServerAddress() {
        return serverAddress;
    }

    /**
     * Points every later request at address, e.g. "http://localhost:43210/".
     */
    public static void setServerAddress(String address) {
        // Only requests built after this call use the new address, because each HttpRequest
        // receives its full URL string when it is made. A null address throws NullPointerException
        // inside normalize.
        serverAddress = normalize(address);
    }

    private static String normalize(String address) {
        return address.endsWith("/") ? address : address + "/";
    }

    /**
     * A POST to path with the given key and value pairs; null values are left out.
     */
    private static HttpRequest request(String path, Object... keyValues) {
        HttpRequest request = HttpRequest.from(serverAddress + path);
        // Walks the varargs as key/value pairs. The i + 1 bound drops an unpaired last key, so
        // ("A", 1, "B") sends only A=1, and passing no arguments sends no parameters.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            // A null value drops the whole pair, so the server sees no key at all rather than the
            // text "null"; boxed Long arguments such as page or wallet ids rely on this. Keys are
            // cast to String, so a key of any other type throws ClassCastException.
            if (value != null)
                request.addRequestParameters((String) keyValues[i], encode(String.valueOf(value)));
        }
        // build runs only after every parameter has been added; requests without arguments are
        // built the same way, with an empty form.
        request.build();
        return request;
    }

    /**
     * Each value is first turned into text by String.valueOf, so a long 42 becomes "42" and a
     * boolean becomes "true". URLEncoder then form-encodes it; for example, "a b,c" becomes
     * "a+b%2Cc".
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; the
            // checked exception is rewrapped as an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    //region Paths
    @Override
    public String mediaPath(Media media) {
        // A non-empty mediaUrl is returned as is; a null or empty one falls back to the server's
        // media path.
        if (media.mediaUrl != null && !media.mediaUrl.isEmpty())
            return media.mediaUrl;
        return serverAddress + "media/" + media.MediaId;
    }

    @Override
    public String emojiesPath() {
        // Built from the address current at call time; the result ends in a slash.
        return serverAddress + "static/emojies/";
    }
    //endregion

    //region Login
    @Override
    public HttpRequest serverMetaDataQuery() {
        return request("api/server/metadata");
    }

    /**
     * The one-time code goes out by verificationType ("sms" or "voicecall"), in lang.
     */
    @Override
    public HttpRequest loginQuery(String phoneNumber, String verificationType, String deviceId, String lang) {
        // Any null argument, such as an absent deviceId, is left out of the form rather than sent
        // as an empty value.
        return request("api/login/login", "PhoneNumber", phoneNumber, "VerificationType", verificationType,
                "DeviceId", deviceId, "Lang", lang);
    }

    @Override
    public HttpRequest verificationQuery(String phoneNumber, String code, String deviceId, byte[] un_crypted_key, String name, String lastName, String email) {
        // The key bytes are sent as text produced by Util.toHex. A null FirstName, LastName or
        // Email is left out of the form.
        return request("api/login/verify", "PhoneNumber", phoneNumber, "Code", code, "DeviceId", deviceId,
                "DeviceKey", Util.toHex(un_crypted_key), "FirstName", name, "LastName", lastName, "Email", email);
    }

    @Override
    public HttpRequest signOutQuery(String deviceId) {
        // Unlike logoutQuery below, this request names the device in DeviceId.
        return request("api/login/signOut", "DeviceId", deviceId);
    }

    @Override
    public HttpRequest logoutQuery() {
        return request("api/login/logout");
    }
    //endregion

    //region Settings
    @Override
    public HttpRequest updateDeviceToken(String notificationToken) {
        return request("api/settings/updateDeviceToken", "Token", notificationToken);
    }

    @Override
    public HttpRequest updateNotificationSettings(NotificationType type, boolean enabled) {
        // type must not be null because its Id is read here; enabled is sent as the text "true" or
        // "false".
        return request("api/settings/updateNotificationSetting", "TypeId", type.Id, "Enabled", enabled);
    }

    @Override
    public HttpRequest getNotificationTypes() {
        return request("api/settings/notificationTypes");
    }

    @Override
    public HttpRequest getNotificationSettings() {
        return request("api/settings/notificationSettings");
    }
    //endregion

    //region User
    @Override
    public HttpRequest loadUserProfileQuery(long userId) {
        return request("api/user/profile", "UserId", userId);
    }

    @Override
    public HttpRequest loadBasicUserQuery(long userId) {
        return request("api/user/basic", "UserId", userId);
    }

    @Override
    public HttpRequest updateUserQuery(UserProfile userProfile) {
        // The whole profile is turned into JSON by Util.serializeJson and sent as the single
        // Profile parameter, URL-encoded like any other value.
        return request("api/user/update", "Profile", Util.serializeJson(userProfile));
    }

    @Override
    public HttpRequest uploadProfilePic() {
        return request("api/media/profilePicUploadUri");
    }

    @Override
    public HttpRequest setProfilePic(long mediaId) {
        return request("api/user/setProfilePic", "MediaId", mediaId);
    }

    @Override
    public HttpRequest GetMothersChildsQuery() {
        return request("api/user/children");
    }

    @Override
    public HttpRequest CreateChildQuery(Child child) {
        // As with the profile update, the child goes out as one JSON value under the key Child.
        return request("api/user/createChild", "Child", Util.serializeJson(child));
    }

    @Override
    public HttpRequest UpdateChildQuery(Child child) {
        return request("api/user/updateChild", "Child", Util.serializeJson(child));
    }

    @Override
    public HttpRequest DeleteChildQuery(Child child) {
        // Deletion sends only the child's Id, not its JSON.
        return request("api/user/deleteChild", "ChildId", child.Id);
    }
    //endregion

    //region Pages and intro
    @Override
    public HttpRequest getPageCategoriesQuery() {
        return request("api/page/categories");
    }

    @Override
    public HttpRequest getPageCategoryQuery(long categoryId) {
        return request("api/page/category", "CategoryId", categoryId);
    }

    @Override
    public HttpRequest getPageProfileQuery(long pageId) {
        return request("api/page/profile", "PageId", pageId);
    }

    @Override
    public HttpRequest subscribePageQuery(Long pageId) {
        // pageId is a boxed Long; a null one leaves PageId out of the form. The same holds for
        // unsubscribe.
        return request("api/page/subscribe", "PageId", pageId);
    }

    @Override
    public HttpRequest unsubscribePageQuery(Long pageId) {
        return request("api/page/unsubscribe", "PageId", pageId);
    }

    @Override
    public HttpRequest getIntroDataQuery() {
        return request("api/intro/get");
    }

    /**
     * The chosen topics go as their ids joined by commas, e.g. "3,7,12".
     */
    @Override
    public HttpRequest setIntroDataQuery(List<IntroTopic> interests) {
        // For example, topics with Id 3, 7 and 12 give "3,7,12", which encode then turns into
        // "3%2C7%2C12".
        StringBuilder ids = new StringBuilder();
        for (IntroTopic topic : interests) {
            // The comma goes before every id except the first, so the result never has a leading
            // or trailing comma.
            if (ids.length() > 0)
                ids.append(',');
            ids.append(topic.Id);
        }
        // An empty list yields "", which is not null, so TopicIds is still sent, with an empty
        // value.
        return request("api/intro/set", "TopicIds", ids.toString());
    }

    @Override
    public HttpRequest searchQuery(String query) {
        return request("api/search", "Query", query);
    }
    //endregion

    //region Content
    @Override
    public HttpRequest contentFeedForUserQuery(long lastPostId) {
        // The value is passed on unchanged, including -1 for the first page.
        return request("api/content/feed", "LastPostId", lastPostId);
    }

    @Override
    public HttpRequest contentListQuery(Page page, long topContentId) {
        // page must not be null because only its Id is read; topContentId goes out under the key
        // LastPostId.
        return request("api/content/pagePosts", "PageId", page.Id, "LastPostId", topContentId);
    }

    @Override
    public HttpRequest singleContentById(long id) {
        return request("api/content/post", "PostId", id);
    }

    @Override
    public HttpRequest getContentQueryRelated(long contentId) {
        return request("api/content/related", "PostId", contentId);
    }

    @Override
    public HttpRequest likeContentQuery(long id) {
        // Likes name the item under the key LLID, while the bookmark requests below send the
        // Content's PostId.
        return request("api/content/like", "LLID", id);
    }

    @Override
    public HttpRequest unlikeContentQuery(long id) {
        return request("api/content/unlike", "LLID", id);
    }

    @Override
    public HttpRequest bookmarkQuery(Content content) {
        // content must not be null; only its PostId is sent.
        return request("api/content/bookmark", "PostId", content.PostId);
    }

    @Override
    public HttpRequest unBookmarkQuery(Content content) {
        return request("api/content/unbookmark", "PostId", content.PostId);
    }

    /**
     * nextToken -1 asks for the first page.
     */
    @Override
    public HttpRequest myBookmarksQuery(long nextToken) {
        return request("api/content/bookmarks", "NextToken", nextToken);
    }
    //endregion

    //region Comments
    @Override
    public HttpRequest getCommentQuery(long id) {
        return request("api/comment/get", "CommentId", id);
    }

    @Override
    public HttpRequest commentList(long sourceId, long nextToken) {
        // The source id is sent under the key CLID, and nextToken is passed through unchanged.
        return request("api/comment/list", "CLID", sourceId, "NextToken", nextToken);
    }

    @Override
    public HttpRequest replyList(long commentId, long nextToken) {
        return request("api/comment/replies", "CommentId", commentId, "NextToken", nextToken);
    }

    @Override
    public HttpRequest sendComment(Comment comment) {
        // Only CLID and Text are sent; a null Text is left out rather than sent empty.
        return request("api/comment/send", "CLID", comment.CLID, "Text", comment.Text);
    }

    @Override
    public HttpRequest sendReply(Comment comment, long replyTo) {
        // replyTo is a primitive long, so ReplyTo is always present in the form.
        return request("api/comment/reply", "CLID", comment.CLID, "ReplyTo", replyTo, "Text", comment.Text);
    }

    @Override
    public HttpRequest updateCommentQuery(Comment comment) {
        // Updates, deletes and reports name the comment by its Id, not by its CLID.
        return request("api/comment/update", "CommentId", comment.Id, "Text", comment.Text);
    }

    @Override
    public HttpRequest deleteCommentQuery(Comment comment) {
        return request("api/comment/delete", "CommentId", comment.Id);
    }

    @Override
    public HttpRequest reportCommentQuery(Comment comment) {
        return request("api/comment/report", "CommentId", comment.Id);
    }

    @Override
    public HttpRequest sendReview(Review review) {
        // Rate is turned into text by String.valueOf like every other value and goes out alongside
        // CLID and Text.
        return request("api/comment/sendReview", "CLID", review.CLID, "Text", review.Text, "Rate", review.Rate);
    }

    @Override
    public HttpRequest updateReviewQuery(Review review) {
        return request("api/comment/updateReview", "CommentId", review.Id, "Text", review.Text, "Rate", review.Rate);
    }
    //endregion

    //region Academy
    @Override
    public HttpRequest getAcademySectionsQuery() {
        return request("api/academy/sections");
    }

    @Override
    public HttpRequest getAcademyBundleQuery(String bundleId) {
        // bundleId is free text and is URL-encoded like every other value.
        return request("api/academy/bundle", "BundleId", bundleId);
    }

    @Override
    public HttpRequest getSingleGroupDataQuery(long userGroupId) {
        return request("api/academy/group", "GroupId", userGroupId);
    }

    @Override
    public HttpRequest getPublicGroupCategoriesQuery() {
        return request("api/academy/groupCategories");
    }

    @Override
    public HttpRequest getPublicGroupCategoriesOnlineCountQuery() {
        return request("api/academy/groupCategoriesOnlineCount");
    }

    @Override
    public HttpRequest getInstructorQuery(Long instructorId) {
        // instructorId is a boxed Long; a null one leaves InstructorId out of the form.
        return request("api/academy/instructor", "InstructorId", instructorId);
    }

    @Override
    public HttpRequest getInstructorChatInfoQuery(long instructorId) {
        return request("api/academy/instructorChatInfo", "InstructorId", instructorId);
    }

    @Override
    public HttpRequest getInstructorCallInfoQuery(long instructorId) {
        return request("api/academy/instructorCallInfo", "InstructorId", instructorId);
    }

    @Override
    public HttpRequest getConsultationChatInfoQuery(long consultationId) {
        return request("api/academy/consultationChatInfo", "ConsultationId", consultationId);
    }

    @Override
    public HttpRequest getConsultationCallInfoQuery(long consultationId) {
        return request("api/academy/consultationCallInfo", "ConsultationId", consultationId);
    }

    /**
     * Asks the server to call phoneNumber for the consultation.
     */
    @Override
    public HttpRequest requestToCallFromServerQuery(Long consultationId, String phoneNumber) {
        // A null consultationId or phoneNumber is left out. A number such as "+98..." has its plus
        // sign encoded as "%2B".
        return request("api/academy/requestCall", "ConsultationId", consultationId, "PhoneNumber", phoneNumber);
    }
    //endregion

    //region Wallet and shop
    @Override
    public HttpRequest getMyWalletsQuery() {
        return request("api/wallet/list");
    }

    @Override
    public HttpRequest getIncreaseCreditOptionsQuery(long walletId) {
        return request("api/wallet/increaseCreditOptions", "WalletId", walletId);
    }

    @Override
    public HttpRequest getChargeCardInvoiceQuery(Long chargeCardId, Long walletId) {
        // The arguments come card first, then wallet; a null one is left out of the form.
        return request("api/wallet/chargeCardInvoice", "ChargeCardId", chargeCardId, "WalletId", walletId);
    }

    @Override
    public HttpRequest getCustomChargeInvoiceQuery(Long walletId, Long amount) {
        // Amount is sent as its decimal text; a null walletId or amount is dropped.
        return request("api/wallet/customChargeInvoice", "WalletId", walletId, "Amount", amount);
    }

    @Override
    public HttpRequest getInvoiceByIdQuery(long invoiceId) {
        return request("api/wallet/invoice", "InvoiceId", invoiceId);
    }

    /**
     * Asks how to pay the invoice through the gate payGateId.
     */
    @Override
    public HttpRequest getInvoiceCheckoutQuery(long payGateId, long invoiceId) {
        // This method takes the gate first and the invoice second, so callers must pass them in
        // that order.
        return request("api/wallet/checkout", "PayGateId", payGateId, "InvoiceId", invoiceId);
    }

    @Override
    public HttpRequest checkoutInvoiceFromWalletQuery(long invoiceId) {
        return request("api/wallet/checkoutFromWallet", "InvoiceId", invoiceId);
    }

    @Override
    public HttpRequest applyDiscountCodeQuery(long invoiceId, String discountCode) {
        return request("api/wallet/applyDiscountCode", "InvoiceId", invoiceId, "Code", discountCode);
    }

    @Override
    public HttpRequest applyCreditChargeCodeQuery(long walletId, String activationCode) {
        // The activation code is URL-encoded as text under the key Code.
        return request("api/wallet/applyChargeCode", "WalletId", walletId, "Code", activationCode);
    }

    /**
     * Both values may be null; a null is left out. lastTransactionId is the Id of the last row
     * already shown.
     */
    @Override
    public HttpRequest getTransactionHistoryQuery(Long fromDate, Long lastTransactionId) {
        return request("api/wallet/transactions", "FromDate", fromDate, "LastTransactionId", lastTransactionId);
    }

    @Override
    public HttpRequest productFeedForUserQuery(long lastProductId) {
        return request("api/shop/feed", "LastProductId", lastProductId);
    }

    @Override
    public HttpRequest createProductInvoiceQuery(long productId) {
        return request("api/shop/createInvoice", "ProductId", productId);
    }
    //endregion

    //region Actions, media and chat
    @Override
    public HttpRequest getLoopbackActionQuery(String action) {
        return request("api/action/loopback", "Action", action);
    }

    @Override
    public HttpRequest getMediaByIdQuery(long mediaId, byte[] decrypted_key) {
        // The key bytes go out as hex text through Util.toHex, the same way DeviceKey is sent at
        // verification.
        return request("api/media/get", "MediaId", mediaId, "Key", Util.toHex(decrypted_key));
    }

    @Override
    public HttpRequest getMediaUploadUriQuery(int mediaType) {
        // mediaType is sent as its decimal text.
        return request("api/media/uploadUri", "MediaType", mediaType);
    }

    @Override
    public HttpRequest getZigorServersQuery() {
        // The request carries no parameters; the path alone selects the list of chat servers.
        return request("api/chat/servers");
    }

    /**
     * Chat packets go over the chat server's socket (SocketServerManager), never over HTTP.
     */
    @Override
    public HttpRequest sendPacket(PacketMessage packet, byte[] decrypted_key, byte[] decrypted_iv) {
        // Every call throws, whatever its arguments, so callers must never route packets through
        // this builder.
        throw new UnsupportedOperationException();
    }
    //endregion
}
