/*
 * Declares the academy operations. It reads sections, bundles, public groups and their online
 * counts, and instructors. It also reads call and chat details per consultation or per instructor,
 * and has one call that asks the server to place a phone call.
 */
package com.talnebex.manmamanam.content.model.dao;

import com.talnebex.manmamanam.content.common.entity.CallRequestResponse;
import com.talnebex.manmamanam.content.common.entity.ChatInfo;
import com.talnebex.manmamanam.content.common.entity.Instructor;
import com.talnebex.manmamanam.content.common.entity.PhoneCallInfo;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.PublicGroupsCategory;
import com.talnebex.manmamanam.content.common.widget.ListSection;
import com.talnebex.manmamanam.content.common.widget.SectionBundle;

import java.util.List;
import java.util.Map;

/**
 * The academy: its sections and bundles, public groups, instructors and consultations.
 */
public interface AcademyDao {
    List<PublicGroupsCategory> getPublicGroupCategories();

    List<ListSection> getAcademySections();

    SectionBundle getAcademyBundle(String data);

    /**
     * Online users per category id.
     */
    Map<Long, Long> getPublicGroupsCategoriesOnlineCount();

    PublicGroup getSingleGroupData(long id);

    Instructor loadInstructor(Long instructorId);

    PhoneCallInfo getConsultationCallInfo(long consultationId);

    /**
     * An instructor yields a list of call details, whereas a consultation yields a single
     * PhoneCallInfo.
     */
    List<PhoneCallInfo> getInstructorCallInfo(long instructorId);

    /**
     * Asks the server to call number for the consultation id.
     */
    CallRequestResponse requestToCallFromServer(Long id, String number);

    /**
     * Instructors likewise yield a list of chat details, while a consultation yields one ChatInfo.
     */
    List<ChatInfo> getInstructorChatInfo(Long instructorId);

    ChatInfo getConsultationChatInfo(long consultationId);
}
