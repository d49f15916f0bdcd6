/*
 * Prunes the local database down to what the current user still needs and returns how many rows
 * were removed. optimize() runs seven deletes in a fixed order, each an ORMLite delete whose WHERE
 * clause uses NOT IN against a subquery on another table. Later subqueries read tables that
 * earlier deletes have already pruned. So removing posts frees their pages and content-media
 * links, those links free media containers, and everything freed that way frees media rows. The
 * current user is read from UserConfig.currentUserSession, which must hold a user when optimize()
 * runs.
 */
package com.talnebex.manmamanam.content.service;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.ContentMedia;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.MediaContainer;
import com.talnebex.manmamanam.content.common.entity.Page;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.model.ServerType;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.model.server.local.daoimpl.LocalContentDaoImpl;
import com.talnebex.manmamanam.content.model.server.local.daoimpl.LocalPageDaoImpl;
import com.talnebex.manmamanam.content.model.server.local.daoimpl.LocalPostMediaDaoImpl;
import com.talnebex.manmamanam.content.model.server.local.daoimpl.LocalUserDaoImpl;
import com.talnebex.manmamanam.content.model.server.local.daoimpl.LocalUserProfileDaoImpl;

import java.sql.SQLException;

public class OptimizeService extends AbsService
{
    /**
     * These initializers read the inherited daoManager and run after the AbsService constructor
     * has finished, once per service instance.
     */
    private LocalContentDaoImpl localContentDao = daoManager.getDao(LocalContentDaoImpl.class,ServerType.LOCAL);
    private LocalUserDaoImpl localUserDao = daoManager.getDao(LocalUserDaoImpl.class,ServerType.LOCAL);
    private LocalUserProfileDaoImpl localUserProfileDao = daoManager.getDao(LocalUserProfileDaoImpl.class,ServerType.LOCAL);
    private LocalPageDaoImpl localPageDao = daoManager.getDao(LocalPageDaoImpl.class, ServerType.LOCAL);
    private LocalPostMediaDaoImpl localPostMediaDao = daoManager.getDao(LocalPostMediaDaoImpl.class, ServerType.LOCAL);
    private Dao<Media, Long> localMedia = daoManager.createDao(Media.class);
    private Dao<MediaContainer, Long> localMediaContainerDao = daoManager.createDao(MediaContainer.class);
    private Dao<ContentMedia, Long> localContentMediaDao = daoManager.createDao(ContentMedia.class);


    /**
     * Returns the sum of the counts reported by the seven delete calls; an SQLException from any
     * step ends the method and skips the steps after it.
     */
    public int optimize() throws SQLException
    {
        //delete from Post where NOT isBookmarked and PostId not in (Select PostId from Post order by PublishDate desc limit 20)
        int deleteCount = 0;
        QueryBuilder<Content, Long> contentQueryBuilder = localContentDao.queryBuilder().selectColumns("PostId").limit(20L).orderBy("PublishDate",false);
        DeleteBuilder<Content, Long> contentDeleteBuilder = localContentDao.deleteBuilder();
        // The subquery yields the PostId of the 20 newest posts by PublishDate, and a post
        // survives if it is bookmarked or among them. Example: 30 posts with 3 bookmarked among
        // the 10 oldest keeps 23 and deletes 7.
        contentDeleteBuilder.where().eq("isBookmarked",false).and().notIn("PostId",contentQueryBuilder);
        deleteCount += contentDeleteBuilder.delete();


        // delete from User where UserId is not the current user's
        DeleteBuilder<User, Long> userDeleteBuilder = localUserDao.deleteBuilder();
        // Every User row except the current user's is removed, so the ProfilePic_id subquery
        // further down only sees this user's picture.
        userDeleteBuilder.where().not().eq("UserId",UserConfig.currentUserSession.getUser().UserId);
        deleteCount += userDeleteBuilder.delete();

        // delete from UserProfile where User_id is not the current user's
        DeleteBuilder<UserProfile, Long> userProfileDeleteBuilder = localUserProfileDao.deleteBuilder();
        // Profiles are matched on User_id, so only the current user's profile stays.
        userProfileDeleteBuilder.where().not().eq("User_id",UserConfig.currentUserSession.getUser().UserId);
        deleteCount += userProfileDeleteBuilder.delete();

        // delete from Page where id not in Post.distinctPageId
        contentQueryBuilder = localContentDao.queryBuilder().selectColumns("Page_id");
        // Only non-null Page_id values enter the list, for the NULL reason given at the media
        // step; a page stays while at least one remaining post points to it.
        contentQueryBuilder.where().isNotNull("Page_id");
        DeleteBuilder<Page, Long> pageDeleteBuilder = localPageDao.deleteBuilder();
        pageDeleteBuilder.where().notIn("Id", contentQueryBuilder);
        deleteCount += pageDeleteBuilder.delete();


        // delete from ContentMedia where content_id not in Post.distinctPostId
        contentQueryBuilder = localContentDao.queryBuilder().selectColumns("PostId");
        DeleteBuilder<ContentMedia, Long> contentMediaDeleteBuilder = localPostMediaDao.deleteBuilder();
        // Runs after the post delete, so the links of every post removed above are dropped here.
        contentMediaDeleteBuilder.where().notIn("content_id", contentQueryBuilder);
        deleteCount += contentMediaDeleteBuilder.delete();


        //delete MediaContainer where id not in ContentMedia
        QueryBuilder<ContentMedia, Long> contentMediaQueryBuilder = localContentMediaDao.queryBuilder().selectColumns("media_id");
        DeleteBuilder<MediaContainer, Long> mediaContainerDeleteBuilder = localMediaContainerDao.deleteBuilder();
        // ContentMedia.media_id is compared against MediaContainer ids; a container survives only
        // if a link left after the previous step still names it.
        mediaContainerDeleteBuilder.where().notIn("id", contentMediaQueryBuilder);
        deleteCount += mediaContainerDeleteBuilder.delete();


        //delete Media where MediaId is not a featured media, a page or user profile picture, or in MediaContainer
        contentQueryBuilder = localContentDao.queryBuilder().selectColumns("FeaturedMedia_id");
        QueryBuilder<User, Long> userQueryBuilder = localUserDao.queryBuilder().selectColumns("ProfilePic_id");
        QueryBuilder<Page, Long> pageQueryBuilder = localPageDao.queryBuilder().selectColumns("ProfilePic_id");
        QueryBuilder<MediaContainer, Long> mediaContainerQueryBuilder = localMediaContainerDao.queryBuilder().selectColumns("id");
        // NOT IN fails for every row once its list holds a NULL, so the NULLs are left out.
        contentQueryBuilder.where().isNotNull("FeaturedMedia_id");
        userQueryBuilder.where().isNotNull("ProfilePic_id");
        pageQueryBuilder.where().isNotNull("ProfilePic_id");
        DeleteBuilder<Media, Long> mediaDeleteBuilder = localMedia.deleteBuilder();
        // A Media row survives if its MediaId appears in any of the four lists: featured media of
        // remaining posts, pictures of remaining pages and users, or a remaining container id.
        mediaDeleteBuilder.where().notIn("MediaId", contentQueryBuilder).and().notIn("MediaId", pageQueryBuilder)
                .and().notIn("MediaId", mediaContainerQueryBuilder).and().notIn("MediaId", userQueryBuilder);
        deleteCount += mediaDeleteBuilder.delete();

        return deleteCount;


    }
}
