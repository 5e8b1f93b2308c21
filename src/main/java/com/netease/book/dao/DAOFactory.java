/*
 * Hands out PersonalCenterDAO objects from one lazily created factory instance. By default each
 * call builds a new DAO. After setCacheDAOInstances(true), one DAO is built once and reused. Every
 * DAO gets the global context if setGlobalContext was called, otherwise the context passed in.
 */
package com.netease.book.dao;

import android.content.Context;

import java.lang.ref.WeakReference;

public class DAOFactory {
    private static DAOFactory instance = null;

    private Context globalContext = null;

    private PersonalCenterDAO cachedPersonalCenterDAO = null;
    private boolean cacheDAOInstances = false;

    private DAOFactory() {

    }

    public static DAOFactory getInstance() {
        if (instance == null) {
            // Created on first use without synchronization.
            instance = new DAOFactory();
        }
        return instance;
    }

    public PersonalCenterDAO getPersonalCenterDAO(Context context) {
        PersonalCenterDAO dao = null;
        // The cache flag is read at each call, so enabling it later caches the next DAO created.
        // Disabling it leaves the cached one unused, but it is not discarded.
        if (cacheDAOInstances) {
            if (null == cachedPersonalCenterDAO)
                cachedPersonalCenterDAO = new PersonalCenterDAO(
                        getProperDAOContext(context));
            dao = cachedPersonalCenterDAO;
        } else
            dao = new PersonalCenterDAO(
                    getProperDAOContext(context));
        return dao;
    }

    public void setCacheDAOInstances(boolean cacheDAOInstances) {
        this.cacheDAOInstances = cacheDAOInstances;
    }

    public void setGlobalContext(Context context) {
        this.globalContext = context;
    }

    /**
     * A global context, once set, takes priority over the caller's context for every DAO made
     * afterwards.
     */
    private Context getProperDAOContext(Context context) {
        if (null != globalContext)
            return globalContext;

        WeakReference<Context> contextRef = new WeakReference<Context>(context);
        return contextRef.get();
    }
}
