package com.talnebex.manmamanam.content.service;

import com.talnebex.manmamanam.content.model.ServerType;
import com.talnebex.manmamanam.content.model.dao.DynamoCaseDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.daoimpl.RemoteDynamoCaseDaoImpl;
import com.talnebex.manmamanam.content.common.widget.ClickAction;

/**
 * Resolves loopback actions: the server says what an action key stands for now.
 */
public class DynamoCaseService extends AbsService
{
    private DynamoCaseDao remoteDao = daoManager.getDao(RemoteDynamoCaseDaoImpl.class, ServerType.REMOTE);

    /**
     * The action for the key, e.g. "SingleChatConsultation:42"; null without an answer.
     */
    public ClickAction getLoopbackAction(String action)
    {
        return remoteDao.getLoopbackAction(action);
    }
}
