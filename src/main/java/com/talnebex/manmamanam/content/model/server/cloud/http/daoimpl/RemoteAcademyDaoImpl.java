/*
 * Fetches academy and public-group data from the remote HTTP server. Every method follows the same
 * path: the server manager's query builder makes an HttpRequest, getResponse sends it,
 * deserializeJson maps the body string into one of the nested response classes, processResponse
 * broadcasts any unsuccessful reply, and the method returns one payload field or null. The
 * inherited setServerManager must run before any method here, because each one reads the inherited
 * serverManager field. requestToCallFromServer is the one method that builds its own result object
 * and treats some error codes differently.
 */
package com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl;

import com.talnebex.manmamanam.content.common.entity.CallRequestResponse;
import com.talnebex.manmamanam.content.common.entity.ChatInfo;
import com.talnebex.manmamanam.content.common.entity.Instructor;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.PhoneCallInfo;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.PublicGroupsCategory;
import com.talnebex.manmamanam.content.common.widget.ListSection;
import com.talnebex.manmamanam.content.common.widget.SectionBundle;
import com.talnebex.manmamanam.content.model.dao.AcademyDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;

import java.util.List;
import java.util.Map;

public class RemoteAcademyDaoImpl extends RemoteBaseDaoImpl implements AcademyDao {
    @Override
    public List<PublicGroupsCategory> getPublicGroupCategories() {
        HttpRequest request =  serverManager.getQueryBuilder().getPublicGroupCategoriesQuery();
        String strResponse = serverManager.getResponse(request).body;
        GetPublicGroupCategoriesResponse response = deserializeJson(strResponse, GetPublicGroupCategoriesResponse.class);
        processResponse(response);
        // The payload field is returned without checking isSuccessful. On a failed reply,
        // processResponse has already broadcast err and msg, and the caller gets whatever the body
        // held for groupCategories.
        return response == null ? null : response.groupCategories;
    }

    @Override
    public List<ListSection> getAcademySections() {
        HttpRequest request =  serverManager.getQueryBuilder().getAcademySectionsQuery();
        String strResponse = serverManager.getResponse(request).body;
        GetAcademySectionsResponse response = deserializeJson(strResponse, GetAcademySectionsResponse.class);
        processResponse(response);
        // Same path as getPublicGroupCategories, but it reads the sections list from
        // GetAcademySectionsResponse.
        return response == null ? null : response.sections;
    }

    @Override
    public SectionBundle getAcademyBundle(String data) {
        // data is handed to the query builder unchanged; this method does not check or parse it.
        HttpRequest request = serverManager.getQueryBuilder().getAcademyBundleQuery(data);
        String strResponse = serverManager.getResponse(request).body;
        GetAcademyBundleResponse response = deserializeJson(strResponse, GetAcademyBundleResponse.class);
        processResponse(response);
        SectionBundle bundle;
        // A bundle is built only when the body parsed, is marked successful and carries a sections
        // list. For example, a successful reply with sections missing yields null, and nothing is
        // broadcast, because processResponse reports only unsuccessful replies.
        if (response != null && response.isSuccessful && response.sections != null) {
            // SectionBundle takes the sections through its constructor. Title, description and
            // cover are then copied as parsed, with no null check.
            bundle = new SectionBundle(response.sections);
            bundle.title = response.title;
            bundle.description = response.description;
            bundle.cover = response.cover;
        } else {
            bundle = null;
        }
        return bundle;
    }

    @Override
    public Map<Long, Long> getPublicGroupsCategoriesOnlineCount() {
        HttpRequest request =  serverManager.getQueryBuilder().getPublicGroupCategoriesOnlineCountQuery();
        String strResponse = serverManager.getResponse(request).body;
        GetPublicGroupCategoriesOnlineCountResponse response = deserializeJson(strResponse, GetPublicGroupCategoriesOnlineCountResponse.class);
        processResponse(response);
        // The map is returned exactly as parsed; neither its keys nor its values are checked here.
        return response == null ? null : response.categoriesOnlineInfo;
    }

    @Override
    public PublicGroup getSingleGroupData(long id) {
        HttpRequest request =  serverManager.getQueryBuilder().getSingleGroupDataQuery(id);
        String strResponse = serverManager.getResponse(request).body;
        GetSingleGroupDataResponse response = deserializeJson(strResponse, GetSingleGroupDataResponse.class);
        processResponse(response);
        // id is used only to build the query; the returned group is not compared against it.
        return response == null ? null : response.group;
    }

    @Override
    public Instructor loadInstructor(Long instructorId) {
        // instructorId is a boxed Long and is passed on unchecked, so a null id reaches the query
        // builder as is.
        HttpRequest request =  serverManager.getQueryBuilder().getInstructorQuery(instructorId);
        String strResponse = serverManager.getResponse(request).body;
        GetInstructorResponse response = deserializeJson(strResponse, GetInstructorResponse.class);
        processResponse(response);
        return response == null ? null : response.instructor;
    }

    @Override
    public PhoneCallInfo getConsultationCallInfo(long consultationId) {
        HttpRequest request =  serverManager.getQueryBuilder().getConsultationCallInfoQuery(consultationId);
        String strResponse = serverManager.getResponse(request).body;
        GetConsultationCallInfoResponse response = deserializeJson(strResponse, GetConsultationCallInfoResponse.class);
        processResponse(response);
        // Returns a single PhoneCallInfo for the consultation, taken from the consultationCallInfo
        // field.
        return response == null ? null : response.consultationCallInfo;
    }

    @Override
    public List<PhoneCallInfo> getInstructorCallInfo(long instructorId) {
        HttpRequest request =  serverManager.getQueryBuilder().getInstructorCallInfoQuery(instructorId);
        String strResponse = serverManager.getResponse(request).body;
        GetInstructorCallInfoResponse response = deserializeJson(strResponse, GetInstructorCallInfoResponse.class);
        processResponse(response);
        // Unlike the consultation variant, this returns a list read from instructorCallInfoes.
        return response == null ? null : response.instructorCallInfoes;
    }

    @Override
    public CallRequestResponse requestToCallFromServer(Long id, String number)  {
        // Stays null unless one of the two branches below creates a CallRequestResponse. A null
        // return therefore covers both an unparsed body and a rejected request.
        CallRequestResponse response = null;
        HttpRequest request =  serverManager.getQueryBuilder().requestToCallFromServerQuery(id, number);
        String strResponse = serverManager.getResponse(request).body;
        // Parsed as the plain SimpleResponse, because only isSuccessful, err and msg are read.
        SimpleResponse simpleResponse = deserializeJson(strResponse, SimpleResponse.class);
        if(simpleResponse == null) {
            // processResponse does nothing when given null, so an unparsed body raises no
            // broadcast here; the caller sees only the null return.
            processResponse(null);
        }
        else {
            if (simpleResponse.isSuccessful) {
                response = new CallRequestResponse();
                response.isSuccessful = simpleResponse.isSuccessful;
                response.msg = simpleResponse.msg;
            } else if (simpleResponse.msg != null && !simpleResponse.msg.isEmpty() && (simpleResponse.err == 5 || simpleResponse.err == 11)) {
                // for these error codes the server message is handed back to the caller
                response = new CallRequestResponse();
                // In this branch isSuccessful is always false, so callers must check it before
                // treating the call as placed, even though a response object is returned.
                response.isSuccessful = simpleResponse.isSuccessful;
                response.msg = simpleResponse.msg;
            } else {
                // Every other failure ends here, for example err 5 with an empty msg. Because null
                // is passed, no error is broadcast and the method returns null.
                processResponse(null);
            }
        }
        return response;
    }

    @Override
    public List<ChatInfo> getInstructorChatInfo(Long instructorId) {
        HttpRequest request =  serverManager.getQueryBuilder().getInstructorChatInfoQuery(instructorId);
        String strResponse = serverManager.getResponse(request).body;
        GetInstructorChatInfoResponse response = deserializeJson(strResponse, GetInstructorChatInfoResponse.class);
        processResponse(response);
        // Returns the list of chat entries for the instructor. It follows the same path as the
        // call-info methods.
        return response == null ? null : response.instructorChatInfo;
    }

    @Override
    public ChatInfo getConsultationChatInfo(long consultationId) {
        HttpRequest request =  serverManager.getQueryBuilder().getConsultationChatInfoQuery(consultationId);
        String strResponse = serverManager.getResponse(request).body;
        GetConsultationChatInfoResponse response = deserializeJson(strResponse, GetConsultationChatInfoResponse.class);
        processResponse(response);
        // Reads one ChatInfo from consultationChatInfo.
        return response == null ? null : response.consultationChatInfo;
    }

    /**
     * Each nested response class adds the payload field or fields that one method above reads. The
     * err, msg and isSuccessful fields come from SimpleResponse.
     */
    public static class GetSingleGroupDataResponse extends SimpleResponse {
        public PublicGroup group;
    }

    public static class GetPublicGroupCategoriesOnlineCountResponse extends SimpleResponse {
        public Map<Long, Long> categoriesOnlineInfo;
    }

    /**
     * Some of these classes name the base RemoteBaseDaoImpl.SimpleResponse and others plain
     * SimpleResponse; both refer to the same inherited nested class.
     */
    public static class GetAcademyBundleResponse extends RemoteBaseDaoImpl.SimpleResponse {
        public List<ListSection> sections;
        public String description;
        public String title;
        public Media cover;
    }

    public static class GetAcademySectionsResponse extends RemoteBaseDaoImpl.SimpleResponse {
        public List<ListSection> sections;
    }

    public static class GetPublicGroupCategoriesResponse extends SimpleResponse {
        public List<PublicGroupsCategory> groupCategories;
    }

    public static class GetInstructorChatInfoResponse extends SimpleResponse {
        public List<ChatInfo> instructorChatInfo;
    }

    public static class GetConsultationChatInfoResponse extends SimpleResponse {
        public ChatInfo consultationChatInfo;
    }

    public static class GetInstructorCallInfoResponse extends SimpleResponse {
        /**
         * getInstructorCallInfo returns this list directly, so the field name must stay as it is.
         */
        public List<PhoneCallInfo> instructorCallInfoes;
    }

    public static class GetConsultationCallInfoResponse extends SimpleResponse {
        public PhoneCallInfo consultationCallInfo;
    }

    public static class GetInstructorResponse extends SimpleResponse {
        public Instructor instructor;
    }
}
