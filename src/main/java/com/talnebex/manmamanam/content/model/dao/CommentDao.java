package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.common.entity.Comment;
import com.talnebex.manmamanam.content.common.entity.Review;

import java.util.List;

/**
 * Comments and reviews on a source named by its CLID, and replies to comments. nextToken is the
 * Id of the last item already shown, -1 for the first page. Lists are null when there is no reply.
 */
public interface CommentDao {
    List<Comment> getComments(long clid, long nextToken);

    List<Review> getReviews(long clid, long nextToken);

    List<Comment> getReplies(long commentId, long nextToken);

    /**
     * Returns the comment as the server stored it, or null when it was refused.
     */
    Comment sendComment(Comment comment);

    Comment sendReply(Comment comment, long replyTo);

    Review sendReview(Review review);

    boolean deleteComment(Comment comment);

    boolean reportComment(Comment comment);
}
