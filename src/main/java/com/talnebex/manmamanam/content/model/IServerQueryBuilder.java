/*
 * Declares a generic builder that turns each server operation (login and verification, content and
 * comments, wallets and invoices, chat and media lookups) into a request value of type T, whose
 * form the implementing class chooses. Only mediaPath and emojiesPath return plain strings; every
 * other method returns T. sendPacket is the only method that declares checked exceptions, all from
 * character encoding and the Java crypto APIs, because it is handed a key and an IV to work with.
 */
package com.talnebex.manmamanam.content.model;

import com.talnebex.manmamanam.content.common.entity.Child;
import com.talnebex.manmamanam.content.common.entity.Comment;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.IntroTopic;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.NotificationType;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.entity.Review;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.model.server.cloud.socket.PacketMessage;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface IServerQueryBuilder<T> {

    String mediaPath(Media media);

    String emojiesPath();

    T serverMetaDataQuery();

    T loginQuery(String phoneNumber, String verificationType, String deviceId, String lang);

    /**
     * The key arrives as a byte array passed by reference, so a caller that later overwrites the
     * buffer changes what an implementation holding on to it would see.
     */
    T verificationQuery(String phoneNumber, String code,String deviceId,byte[] un_crypted_key,String name,String lastName,String email);

    /**
     * Has the same single String parameter as SettingsDao.updateNotificationToken.
     */
    T updateDeviceToken(String notificationToken);

    T updateNotificationSettings(NotificationType type, boolean enabled);

    T getNotificationTypes();

    T getNotificationSettings();

    T getSingleGroupDataQuery(long userGroupId);

    T getPublicGroupCategoriesQuery();

    T getPublicGroupCategoriesOnlineCountQuery();

    T getPageCategoriesQuery();

    T loadUserProfileQuery(long userId);

    T loadBasicUserQuery(long userId);

    T signOutQuery(String deviceId);

    /**
     * Takes a Page object plus an anchor id, whereas the comment, reply and bookmark listings
     * below page by a plain long token.
     */
    T contentListQuery(Page page, long topContentId);

    T getContentQueryRelated(long contentId);

    T getPageCategoryQuery(long categoryId);

    T getPageProfileQuery(long pageId);

    T searchQuery(String query);

    /**
     * pageId is a boxed Long here and in subscribePageQuery, so null can reach the implementation,
     * unlike the primitive long ids used by most other methods.
     */
    T unsubscribePageQuery(Long pageId);

    T subscribePageQuery(Long pageId);

    //region Unsorted queries
    T uploadProfilePic();

    T getIntroDataQuery();

    T setIntroDataQuery(List<IntroTopic> interests);

    T setProfilePic(long mediaId);

    T updateUserQuery(UserProfile userProfile);

    T logoutQuery();

    T bookmarkQuery(Content content);

    T unBookmarkQuery(Content content);

    T contentFeedForUserQuery(long lastPostId);

    /**
     * consultationId is boxed and may be null, while the chat and call info queries below take the
     * same id as a primitive long.
     */
    T requestToCallFromServerQuery(Long consultationId, String phoneNumber);

    T myBookmarksQuery(long nextToken);

    T singleContentById(long id);

    T getMyWalletsQuery();

    T GetMothersChildsQuery();

    T CreateChildQuery(Child child);

    T UpdateChildQuery(Child child);

    T DeleteChildQuery(Child child);
    //endregion

    T getZigorServersQuery();

    /**
     * A boxed Long id, in contrast to getInstructorChatInfoQuery and getInstructorCallInfoQuery,
     * which take a primitive instructorId.
     */
    T getInstructorQuery(Long instructorId);

    T getConsultationChatInfoQuery(long consultationId);

    T getConsultationCallInfoQuery(long consultationId);

    T getInstructorChatInfoQuery(long instructorId);

    T getInstructorCallInfoQuery(long instructorId);

    T getAcademySectionsQuery();

    T getAcademyBundleQuery(String bundleId);

    T getInvoiceCheckoutQuery(long payGateId, long invoiceId);

    /**
     * Both ids are boxed Long values, so null is possible for either one.
     */
    T getChargeCardInvoiceQuery(Long chargeCardId, Long walletId);

    T getInvoiceByIdQuery(long invoiceId);

    /**
     * Both arguments are boxed, so either the date or the transaction token may be null.
     */
    T getTransactionHistoryQuery(Long fromDate, Long lastTransactionToken);

    T getCommentQuery(long id);

    T updateCommentQuery(Comment comment);

    T deleteCommentQuery(Comment comment);

    T likeContentQuery(long id);

    T unlikeContentQuery(long id);

    T reportCommentQuery(Comment comment);

    T sendComment(Comment comment);

    T commentList(long sourceId, long nextToken);

    T replyList(long commentId, long nextToken);

    T sendReply(Comment comment, long replyTo);

    /**
     * Has the same productId parameter as ShopDao.createProductInvoice, and
     * productFeedForUserQuery below takes a last product id where ShopDao's feed method takes a
     * user id.
     */
    T createProductInvoiceQuery(long productId);

    T productFeedForUserQuery(long lastProductId);

    /**
     * walletId and amount are boxed Long values and may be null.
     */
    T getCustomChargeInvoiceQuery(Long walletId, Long amount);

    T applyCreditChargeCodeQuery(long walletId, String activationCode);

    T getIncreaseCreditOptionsQuery(long walletId);

    T checkoutInvoiceFromWalletQuery(long invoiceId);

    T applyDiscountCodeQuery(long invoiceId, String discountCode);

    T getLoopbackActionQuery(String action);

    T sendReview(Review review);

    T updateReviewQuery(Review review);

    /**
     * Has the same id-plus-key parameter shape as ChatDao.getMediaById.
     */
    T getMediaByIdQuery(long mediaId, byte[] decrypted_key);

    T getMediaUploadUriQuery(int mediaType);

    /**
     * Takes the key and IV as two separate arrays; a caller must handle or declare all eight
     * checked exceptions listed.
     */
    T sendPacket(PacketMessage packet,byte[] decrypted_key, byte[] decrypted_iv) throws NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeySpecException;
}
