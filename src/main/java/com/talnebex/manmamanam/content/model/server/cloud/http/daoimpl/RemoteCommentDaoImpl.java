/*
 * Fetches and posts comments, replies and reviews. Each method builds a request with the shared
 * query builder, sends it through serverManager, reads the JSON body into a small reply class and
 * passes that to processResponse before picking out the payload. The list reads return their list
 * whenever a reply was parsed, even one that reports failure. The sends, deletes and reports also
 * need isSuccessful. getReviews sends the same commentList request as getComments; only the class
 * the body is read into differs.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import com.talnebex.manmamanam.content.common.entity.Comment;
import com.talnebex.manmamanam.content.common.entity.Review;
import com.talnebex.manmamanam.content.model.dao.CommentDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;

import java.util.List;

public class RemoteCommentDaoImpl extends RemoteBaseDaoImpl implements CommentDao
{
    @Override
    public List<Comment> getComments(long clid, long nextToken)
    {
        HttpRequest query = serverManager.getQueryBuilder().commentList(clid, nextToken);
        GetCommentsResponse response = deserializeJson(serverManager.getResponse(query).body, GetCommentsResponse.class);
        processResponse(response);
        // A parsed reply that reports failure still hands back its Comments field, which may
        // itself be null; a reply that could not be parsed always gives null.
        return response == null ? null : response.Comments;
    }

    /**
     * The same list as getComments, read as reviews with their rates.
     */
    @Override
    public List<Review> getReviews(long clid, long nextToken)
    {
        HttpRequest query = serverManager.getQueryBuilder().commentList(clid, nextToken);
        GetReviewsResponse response = deserializeJson(serverManager.getResponse(query).body, GetReviewsResponse.class);
        processResponse(response);
        return response == null ? null : response.Comments;
    }

    @Override
    public List<Comment> getReplies(long commentId, long nextToken)
    {
        HttpRequest query = serverManager.getQueryBuilder().replyList(commentId, nextToken);
        GetCommentsResponse response = deserializeJson(serverManager.getResponse(query).body, GetCommentsResponse.class);
        processResponse(response);
        return response == null ? null : response.Comments;
    }

    @Override
    public Comment sendComment(Comment comment)
    {
        return send(serverManager.getQueryBuilder().sendComment(comment));
    }

    @Override
    public Comment sendReply(Comment comment, long replyTo)
    {
        return send(serverManager.getQueryBuilder().sendReply(comment, replyTo));
    }

    @Override
    public Review sendReview(Review review)
    {
        HttpRequest query = serverManager.getQueryBuilder().sendReview(review);
        SendReviewResponse response = deserializeJson(serverManager.getResponse(query).body, SendReviewResponse.class);
        processResponse(response);
        // Unlike the list reads, a reply that reports failure yields null here even when it
        // carries a Comment.
        return response != null && response.isSuccessful ? response.Comment : null;
    }

    @Override
    public boolean deleteComment(Comment comment)
    {
        return isSuccessful(serverManager.getQueryBuilder().deleteCommentQuery(comment));
    }

    @Override
    public boolean reportComment(Comment comment)
    {
        return isSuccessful(serverManager.getQueryBuilder().reportCommentQuery(comment));
    }

    /**
     * Shared by sendComment and sendReply, which differ only in the request the builder makes;
     * both replies are read as SendCommentResponse.
     */
    private Comment send(HttpRequest query)
    {
        SendCommentResponse response = deserializeJson(serverManager.getResponse(query).body, SendCommentResponse.class);
        processResponse(response);
        return response != null && response.isSuccessful ? response.Comment : null;
    }

    /**
     * Gives false both when no reply was parsed and when the server reports failure, so callers of
     * deleteComment and reportComment cannot tell the two apart.
     */
    private boolean isSuccessful(HttpRequest query)
    {
        SimpleResponse response = deserializeJson(serverManager.getResponse(query).body, SimpleResponse.class);
        processResponse(response);
        return response != null && response.isSuccessful;
    }

    public static class GetCommentsResponse extends SimpleResponse
    {
        public List<Comment> Comments;
    }

    public static class GetReviewsResponse extends SimpleResponse
    {
        /**
         * It uses the same field name, Comments, as GetCommentsResponse, so one reply body can be
         * read as either class.
         */
        public List<Review> Comments;
    }

    public static class SendCommentResponse extends SimpleResponse
    {
        public Comment Comment;
    }

    public static class SendReviewResponse extends SimpleResponse
    {
        public Review Comment;
    }
}
