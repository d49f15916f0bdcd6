/*
 * Keeps user and profile data in the local database in step with the remote service, and manages
 * the logged-in session. Reads try the local DAO first; a miss is fetched from the remote DAO and
 * stored locally through cascadeStoreLocal, while a hit is returned at once as a background thread
 * refreshes it. The login methods replace the static UserConfig.currentUserSession and
 * reinitialize daoManager, and logout clears both. setStatus throttles typing and recording
 * updates sent through the socket DAO. initDataAccesses fills the DAO fields in the constructor,
 * and the login paths fill them again when the local or remote one is null.
 */
package com.talnebex.manmamanam.content.service;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.entity.Child;
import com.talnebex.manmamanam.content.common.entity.ChildrenInfo;
import com.talnebex.manmamanam.content.common.entity.LoginResponse;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.User;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.common.entity.UserSession;
import com.talnebex.manmamanam.content.model.ServerType;
import com.talnebex.manmamanam.content.model.UserConfig;
import com.talnebex.manmamanam.content.model.dao.ChildrenDao;
import com.talnebex.manmamanam.content.model.dao.UserDao;
import com.talnebex.manmamanam.content.model.dao.UserProfileDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl.RemoteUserDaoImpl;
import com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl.RemoteUserProfileDaoImpl;
import com.talnebex.manmamanam.content.model.server.cloud.socket.daoimpl.SocketUserDaoImpl;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;
import com.talnebex.manmamanam.content.model.server.local.daoimpl.LocalChildrenDaoImpl;
import com.talnebex.manmamanam.content.model.server.local.daoimpl.LocalUserDaoImpl;
import com.talnebex.manmamanam.content.model.server.local.daoimpl.LocalUserProfileDaoImpl;

import java.sql.SQLException;
import java.util.List;

public class UserService extends AbsService
{
    private UserDao localDao;
    private UserDao remoteDao;
    private UserDao socketDao;
    private UserProfileDao localProfileDao;
    private UserProfileDao remoteProfileDao;
    private ChildrenDao localChildDao;
    private Dao<ChildrenInfo, Long> localChildrenInfoDao;

    public UserService()
    {
        initDataAccesses();
    }

    /**
     * Looks up each DAO from daoManager by implementation class and server type; the login paths
     * call this again after daoManager.init() when localDao or remoteDao is null.
     */
    protected void initDataAccesses()
    {
        remoteDao = daoManager.getDao(RemoteUserDaoImpl.class, ServerType.REMOTE);
        localDao = daoManager.getDao(LocalUserDaoImpl.class, ServerType.LOCAL);
        socketDao = daoManager.getDao(SocketUserDaoImpl.class, ServerType.SOCKET);

        remoteProfileDao = daoManager.getDao(RemoteUserProfileDaoImpl.class, ServerType.REMOTE);
        localProfileDao = daoManager.getDao(LocalUserProfileDaoImpl.class, ServerType.LOCAL);

        localChildDao = daoManager.getDao(LocalChildrenDaoImpl.class, ServerType.LOCAL);
        localChildrenInfoDao = daoManager.createDao(ChildrenInfo.class);
    }

    /**
     * Returns the local profile at once when one exists, after loading its children from the child
     * table, and refreshes it from the remote side on a separate thread. On a local miss the
     * remote profile is fetched and saved on the calling thread, and null comes back only when
     * neither side has one.
     */
    public UserProfile loadProfile(final long userId)
    {
        UserProfile localUserProfile = localProfileDao.load(userId);
        UserProfile finalUserProfile;
        if (localUserProfile == null)
        {
            finalUserProfile = remoteProfileDao.load(userId);
            if (finalUserProfile != null)
            {
                try
                {
                    // With no local copy, the remote profile serves as both source and target of
                    // the save. A failed save is only printed, and the fetched profile is still
                    // returned.
                    saveProfileLocal(finalUserProfile, finalUserProfile, userId);
                } catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            finalUserProfile = localUserProfile;

            //Queries for children
            if (localUserProfile.ChildrenInfo != null)
            {
                List<Child> children = localChildDao.findChildren(userId);
                localUserProfile.ChildrenInfo.Children = children;
            }

            // The thread saves into localUserProfile, the same object returned to the caller, so
            // saveProfileLocal sets its UserId and hands it to cascadeStoreLocal after this method
            // has returned. The caller does not wait and is not told whether the refresh worked.
            Thread th = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    UserProfile remoteUserProfile = remoteProfileDao.load(userId);
                    if (remoteUserProfile != null)
                    {
                        try
                        {
                            saveProfileLocal(remoteUserProfile, localUserProfile, userId);
                        } catch (IllegalAccessException e)
                        {
                            e.printStackTrace();
                        } catch (SQLException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
            th.start();
        }
        return finalUserProfile;
    }

    public User loadBasicProfile(long userId)
    {
        User user = localDao.load(userId);
        if (user == null)
        {
            user = loadBasicUserFromRemote(userId);
        }
        return user;
    }

    /**
     * A remote hit is cached through cascadeStoreLocal with no local object; a failed cache write
     * is printed and the user is still returned.
     */
    public User loadBasicUserFromRemote(long userId)
    {
        User user = remoteDao.load(userId);
        if (user != null)
        {
            try
            {
                cascadeStoreLocal(User.class, user, null);
            } catch (IllegalAccessException e)
            {
                e.printStackTrace();
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
        return user;
    }

    public User loadBasicUserFromLocal(long userId)
    {
        return localDao.load(userId);
    }

    /**
     * Deletes every stored child of the user first, then stores the profile, then stores each
     * remote child paired with the local child that has the same Id. Example: remote Ids 5 and 7
     * against a local list holding 7 store child 5 with no match and child 7 against local 7,
     * while a local child 3 stays deleted. If either profile lacks ChildrenInfo, this method
     * stores no child again.
     */
    private void saveProfileLocal(UserProfile remoteUserProfile, UserProfile localUserProfile, long userId) throws IllegalAccessException, SQLException
    {
        localUserProfile.UserId = userId;
        remoteUserProfile.UserId = userId;

        List<Child> saveChildren = localChildDao.findChildren(userId);
        if (saveChildren != null)
        {
            for (Child c : saveChildren)
            {
                localChildDao.deleteChild(c);
            }
        }

        cascadeStoreLocal(UserProfile.class, remoteUserProfile, localUserProfile);

        //Stores children, matched to local ones by Id
        if (remoteUserProfile.ChildrenInfo != null && localUserProfile.ChildrenInfo != null)
        {
            if (remoteUserProfile.ChildrenInfo.Children != null && !remoteUserProfile.ChildrenInfo.Children.isEmpty())
            {
                for (Child child : remoteUserProfile.ChildrenInfo.Children)
                {
                    Child localChild = null;
                    if (localUserProfile.ChildrenInfo.Children != null)
                    {
                        for (Child lChild : localUserProfile.ChildrenInfo.Children)
                        {
                            if (lChild.Id == child.Id)
                            {
                                localChild = lChild;
                                break;
                            }
                        }
                    }
                    cascadeStoreLocal(Child.class, child, localChild);
                }
            }
        }

    }

    private void updateProfileInfoLocal(UserProfile updatedProfile)
    {
        try
        {
            if (updatedProfile != null)
            {
                if (updatedProfile.ChildrenInfo == null)
                {
                    try
                    {
                        // A profile without ChildrenInfo takes the locally stored row keyed by the
                        // user's id, so saveProfileLocal has a ChildrenInfo to pair children
                        // against.
                        updatedProfile.ChildrenInfo = localChildrenInfoDao.queryForId(updatedProfile.User.UserId);
                    } catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
                // The profile is saved onto itself; any exception here or above, such as one from
                // a profile without User, is only printed.
                this.saveProfileLocal(updatedProfile, updatedProfile, updatedProfile.getUserId());
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Sends the profile to the remote side and returns its answer. The local save uses the answer
     * as source and the sent profile as target, and a failure there is printed without changing
     * the return value. A null answer skips the local save and is returned as is.
     */
    public UserProfile updateProfileInfo(UserProfile userProfile)
    {
        UserProfile responseUserProfile = remoteProfileDao.store(userProfile);
        try
        {
            if (responseUserProfile != null)
            {
                if (responseUserProfile.ChildrenInfo == null)
                {
                    try
                    {
                        responseUserProfile.ChildrenInfo = localChildrenInfoDao.queryForId(userProfile.User.UserId);
                    } catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
                this.saveProfileLocal(responseUserProfile, userProfile, userProfile.getUserId());


            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return responseUserProfile;
    }

    /**
     * The local row changes only after the remote call returns media, and a user missing from the
     * local table is not created here.
     */
    public void setProfilePic(long userID, Media media)
    {
        Media mediaResult = remoteDao.setProfilePic(userID, media);
        User user = localDao.load(userID);
        // A failed answer carries no media, and the stored picture stays.
        if (user != null && mediaResult != null)
        {
            user.setProfilePic(mediaResult);
            localDao.store(user);
        }

    }

    /**
     * setCurrentUserLocal installs a provisional session first. A user known locally is returned
     * at once and refreshed in the background, while an unknown user waits for the remote profile.
     * If that fetch fails, the result is the bare User holding only the UserId that
     * setCurrentUserLocal built.
     */
    public User setCurrentUser(final LoginResponse userLogin, byte[] CMC)
    {
        boolean isSaved = setCurrentUserLocal(userLogin, CMC);
        User userResult;
        if (!isSaved)
        {
            UserProfile profile = remoteProfileDao.load(userLogin.UserId);
            if (profile != null)
            {
                userResult = profile.User;
                updateProfileInfoLocal(profile);
            }
            else
                userResult = UserConfig.currentUserSession.getUser();
        }
        else //update local in the background and do not wait
        {
            userResult = UserConfig.currentUserSession.getUser();
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    UserProfile profile = remoteProfileDao.load(userLogin.UserId);
                    if (profile != null)
                    {
                        updateProfileInfoLocal(profile);
                    }
                }
            });
            t.start();
        }
        // The provisional session is replaced with one around the chosen user before observers
        // hear of the login.
        UserConfig.currentUserSession = new UserSession(userResult, userLogin.sessionId, userLogin.sessionSecret);
        CallbackCenter.getInstance().notifyObservers(CallbackCenter.userLoggedIn);
        return userResult;
    }

    public boolean setCurrentUserLocal(LoginResponse userLogin, byte[] CMC)
    {
        // Returns true only when the user already has a local row; otherwise a new User holding
        // just the id goes into the session.
        User localUser = localDao.load(userLogin.UserId); //Get total user from localDao;
        boolean isSaved = localUser != null;
        if(!isSaved) {
            localUser = new User();
            localUser.UserId = userLogin.UserId;
        }

        UserConfig.currentUserSession = new UserSession(localUser, userLogin.sessionId, userLogin.sessionSecret);
        UserConfig.CMC = CMC;
        // The session and CMC are set before daoManager.init() runs. DAOs are fetched again only
        // when the local or remote one is null; the socket and profile DAOs are not checked.
        daoManager.init();
        if (localDao == null || remoteDao == null)
            initDataAccesses();

        return isSaved;
    }

    /**
     * Installs the given user as the session and announces the login before contacting the server.
     * A non-null store answer replaces the session user and is stored locally, while a null answer
     * leaves the sent user in the session and is returned.
     */
    public User setEnterInfo(User user, LoginResponse userLogin, byte[] CMC)
    {
        //Set Current User
        UserConfig.currentUserSession = new UserSession(user, userLogin.sessionId, userLogin.sessionSecret);
        UserConfig.CMC = CMC;
        daoManager.init();
        CallbackCenter.getInstance().notifyObservers(CallbackCenter.userLoggedIn);

        //update in remote
        if (localDao == null || remoteDao == null)
            initDataAccesses();
        User responseUser = remoteDao.store(user);

        //update local
        if (responseUser != null)
        {
            UserConfig.currentUserSession = new UserSession(responseUser, userLogin.sessionId, userLogin.sessionSecret);
            localDao.store(responseUser);
        }

        return responseUser;
    }

    /**
     * Local data is cleared only after the remote logout reports success; on false, the database
     * and session stay as they were.
     */
    public boolean logout(Context context, String pushnotificationkey)
    {
        boolean isCompletelyLogout = false;
        boolean logoutRemote = remoteDao.logout(pushnotificationkey);

        if (logoutRemote)
        {
            clearLocal(context);
            isCompletelyLogout = true;
        }
        return isCompletelyLogout;
    }

    /**
     * After this the session is null, so code that reads currentUserSession.getUser(), such as
     * setStatus, throws NullPointerException until the next login.
     */
    public void clearLocal(Context context)
    {
        daoManager.clearDb(context);
        UserConfig.currentUserSession = null;
    }


    /**
     * Time in milliseconds of the last accepted setStatus call; 0 lets the next call through.
     */
    private long lastStatusTime = 0;

    private boolean typing = false;
    private boolean recordingVoice = false;
    private boolean sendingFile = false;

    /**
     * Clears the shared throttle, so the next setStatus call is sent whatever peer it names.
     */
    public void resetStatus(long contextPeerID)
    {
        lastStatusTime = 0;
    }

    /**
     * A call within 2000 ms of the last accepted one is dropped whole, flag changes included:
     * after one accepted at 10000 ms, a call at 11500 is ignored and one at 12000 goes out. A null
     * flag keeps its previous value. Typing resets after each send, while recording and sending
     * stay set until passed as false. The time is recorded even when nothing is sent.
     */
    public void setStatus(long contextPeerID, int contextType, Boolean typing, Boolean recordingVoice, Boolean sendingFile)
    {
        if (System.currentTimeMillis() - lastStatusTime < 2000) //sending twice in less than 2 sec
            return;

        if (typing != null)
            this.typing = typing;
        if (recordingVoice != null)
            this.recordingVoice = recordingVoice;
        if (sendingFile != null)
            this.sendingFile = sendingFile;
        lastStatusTime = System.currentTimeMillis();
        RequestMessage.Peer_Single sender = new RequestMessage.Peer_Single();
        sender.peer_id = UserConfig.currentUserSession.getUser().UserId;

        // contextType 1 addresses a single peer; any other value addresses a public group.
        RequestMessage.Peer peer = contextType == 1 ? new RequestMessage.Peer_Single() : new RequestMessage.Peer_PublicGroup();
        peer.peer_id = contextPeerID;

        updateUserStatus(sender, peer, this.typing, this.recordingVoice, this.sendingFile, false);

        this.typing = false;
    }

    // status is a bit set: 1 typing, 2 recording voice, 4 sending file, 8 sending video
    private void updateUserStatus(RequestMessage.Peer sender, RequestMessage.Peer peer, boolean isTyping,
                                  boolean isRecordingVoice, boolean isSendingFile, boolean isSendingVideo)
    {
        RequestMessage.Peer_UpdateStatus peerUpdateStatus = new RequestMessage.Peer_UpdateStatus();
        peerUpdateStatus.receiver = peer;
        peerUpdateStatus.sender = sender;
        // Example: typing plus sending a file gives 1 | 4 = 5. A status of 0 sends nothing.
        peerUpdateStatus.status = 0;
        if (isTyping)
            peerUpdateStatus.status |= 1;
        if (isRecordingVoice)
            peerUpdateStatus.status |= 2;
        if (isSendingFile)
            peerUpdateStatus.status |= 4;
        if (isSendingVideo)
            peerUpdateStatus.status |= 8;
        if (peerUpdateStatus.status != 0)
            socketDao.updateUserStatus(peerUpdateStatus);
    }




}
