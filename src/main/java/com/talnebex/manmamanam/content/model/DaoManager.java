package com.talnebex.manmamanam.content.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.common.logger.Log;
import com.talnebex.manmamanam.content.model.dao.ServerDao;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpRequest;
import com.talnebex.manmamanam.content.model.server.cloud.http.RemoteServerManager;
import com.talnebex.manmamanam.content.model.server.cloud.socket.SocketServerManager;
import com.talnebex.manmamanam.content.model.server.local.DatabaseHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates each DAO once and hands it what it talks to: REMOTE DAOs get the HTTP server manager,
 * SOCKET DAOs the chat socket's, and LOCAL DAOs (ORMLite DAOs) the local database.
 */
public class DaoManager {
    private static final String TAG = "DaoManager";

    private static volatile DaoManager instance;

    private final Map<Class<?>, Object> daos = new HashMap<>();
    private RemoteServerManager remoteServerManager;
    private DatabaseHelper databaseHelper;
    private Context databaseContext;

    public static DaoManager getInstance() {
        DaoManager localInstance = instance;
        if (localInstance == null) {
            synchronized (DaoManager.class) {
                localInstance = instance;
                if (localInstance == null)
                    instance = localInstance = new DaoManager();
            }
        }
        return localInstance;
    }

    /**
     * Prepares the server manager and opens the local database of the running application, whose
     * version then goes out in the User-Agent. Safe to call again; a new application instance gets
     * its own database and new local DAOs.
     */
    public synchronized void init() {
        if (remoteServerManager == null)
            remoteServerManager = new RemoteServerManager();
        ApplicationContext context = ApplicationContext.getInstance();
        if (context != null && (databaseHelper == null || databaseContext != context)) {
            HttpRequest.USER_AGENT = "ManMamanamAndroid/" + context.getVersionCode();
            if (databaseHelper != null) {
                databaseHelper.close();
                daos.clear();
            }
            databaseHelper = new DatabaseHelper(context);
            databaseContext = context;
        }
    }

    /**
     * The one DAO of this class, created on first use. REMOTE and SOCKET DAOs are made with their
     * no-argument constructor; LOCAL DAOs with a constructor taking the ConnectionSource.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getDao(Class<T> daoClass, ServerType serverType) {
        Object dao = daos.get(daoClass);
        if (dao == null) {
            init();
            try {
                switch (serverType) {
                    case LOCAL:
                        dao = daoClass.getConstructor(ConnectionSource.class).newInstance(getConnectionSource());
                        break;
                    case SOCKET:
                        dao = daoClass.newInstance();
                        ((ServerDao) dao).setServerManager(SocketServerManager.getInstance());
                        break;
                    default:
                        dao = daoClass.newInstance();
                        ((ServerDao) dao).setServerManager(remoteServerManager);
                        break;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to create " + daoClass.getName(), e);
            }
            daos.put(daoClass, dao);
        }
        return (T) dao;
    }

    /**
     * A plain ORMLite DAO for a stored entity, keyed by long.
     */
    public <E> Dao<E, Long> createDao(Class<E> entityClass) {
        try {
            return com.j256.ormlite.dao.DaoManager.createDao(getConnectionSource(), entityClass);
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to create the DAO of " + entityClass.getName(), e);
        }
    }

    /**
     * Deletes everything stored locally, as on logout.
     */
    public synchronized void clearDb(Context context) {
        init();
        try {
            databaseHelper.clearTables();
        } catch (SQLException e) {
            Log.w(TAG, "Unable to clear the local database: " + e);
        }
    }

    private synchronized ConnectionSource getConnectionSource() {
        init();
        if (databaseHelper == null)
            throw new IllegalStateException("The application has not started, so there is no local database.");
        return databaseHelper.getConnectionSource();
    }
}
