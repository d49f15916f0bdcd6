/*
 * Each method forwards its arguments unchanged to a single remote AcademyDao and returns its
 * result, with no local storage, caching or retry. The DAO is fetched from DaoManager once per
 * service instance, when the field is initialized, and every call shares it.
 */
package com.talnebex.manmamanam.content.service;

import com.talnebex.manmamanam.content.common.entity.CallRequestResponse;
import com.talnebex.manmamanam.content.common.entity.ChatInfo;
import com.talnebex.manmamanam.content.common.entity.Instructor;
import com.talnebex.manmamanam.content.common.entity.PhoneCallInfo;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.PublicGroupsCategory;
import com.talnebex.manmamanam.content.common.widget.ListSection;
import com.talnebex.manmamanam.content.common.widget.SectionBundle;
import com.talnebex.manmamanam.content.model.ServerType;
import com.talnebex.manmamanam.content.model.dao.AcademyDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl.RemoteAcademyDaoImpl;

import java.util.List;
import java.util.Map;

/**
 * The academy tab: sections and bundles, public groups, instructors and consultations. Every call
 * goes to the server and returns null when it did not answer.
 */
public class AcademyService extends AbsService
{
    /**
     * The REMOTE server type selects the HTTP implementation; daoManager comes from AbsService and
     * is already set here, because superclass fields are initialized before this initializer runs.
     */
    private AcademyDao remoteDao = daoManager.getDao(RemoteAcademyDaoImpl.class, ServerType.REMOTE);

    public List<ListSection> getAcademySections()
    {
        return remoteDao.getAcademySections();
    }

    public SectionBundle getAcademyBundle(String bundleId)
    {
        return remoteDao.getAcademyBundle(bundleId);
    }

    public List<PublicGroupsCategory> getPublicGroupCategories()
    {
        return remoteDao.getPublicGroupCategories();
    }

    /**
     * Online users per category id.
     */
    public Map<Long, Long> getPublicGroupsCategoriesOnlineCount()
    {
        return remoteDao.getPublicGroupsCategoriesOnlineCount();
    }

    public PublicGroup getSingleGroupData(long groupId)
    {
        return remoteDao.getSingleGroupData(groupId);
    }

    public Instructor loadInstructor(long instructorId)
    {
        return remoteDao.loadInstructor(instructorId);
    }

    public List<PhoneCallInfo> getInstructorCallInfo(long instructorId)
    {
        return remoteDao.getInstructorCallInfo(instructorId);
    }

    public List<ChatInfo> getInstructorChatInfo(long instructorId)
    {
        return remoteDao.getInstructorChatInfo(instructorId);
    }

    /**
     * Asks the server to call phoneNumber for the consultation.
     */
    public CallRequestResponse requestToCallFromServer(long consultationId, String phoneNumber)
    {
        // phoneNumber is passed on unchanged, with no check in this method.
        return remoteDao.requestToCallFromServer(consultationId, phoneNumber);
    }
}
