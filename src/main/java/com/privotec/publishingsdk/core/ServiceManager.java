/*
 * Builds one time manager and one lifecycle manager that is given that same time manager, and
 * hands both out from a lazily created instance.
 */
package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.core.utils.PSDKTimeManager;

/**
 * The SDK's one per-process holder of its shared services.
 */
public class ServiceManager {
    private static ServiceManager sInstance;
    protected AppLifeCycleMgr mAppLifeCycleMgr;
    protected PSDKTimeManager mPsdkTimeManager;

    protected ServiceManager() {
        mPsdkTimeManager = new PSDKTimeManager();
        mAppLifeCycleMgr = new AppLifeCycleMgr(mPsdkTimeManager);
    }

    /**
     * Synchronized so two first callers cannot create two instances and split the listeners and
     * timing between them.
     */
    public static synchronized ServiceManager instance() {
        if (sInstance == null) {
            sInstance = new ServiceManager();
        }
        return sInstance;
    }

    public AppLifeCycleMgr getAppLifeCycleMgr() {
        return mAppLifeCycleMgr;
    }

    public PSDKTimeManager getPsdkTimeManager() {
        return mPsdkTimeManager;
    }
}
