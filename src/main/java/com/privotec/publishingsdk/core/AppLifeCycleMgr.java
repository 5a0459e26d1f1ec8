package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.services.AnalyticsAgents;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins the app's lifecycle to the agents. The app's Activity forwards its lifecycle calls here,
 * and each one goes on to the time manager first and then to every registered agent.
 */
public class AppLifeCycleMgr {
    /**
     * Each call is forwarded to the time manager before the agents, so an agent that reads times
     * while handling a call sees the manager already updated.
     */
    public static final String TAG = AppLifeCycleMgr.class.getSimpleName();
    public static final String SESSION_NUMBER_KEY = "psdkSessionNumber";
    /**
     * 30 seconds. The comparison is strict, so a stop of exactly 30000 ms still resumes the
     * current session.
     */
    public static final long NEW_SESSION_STOP_MILLIS = 30 * 1000;
    /**
     * Callbacks iterate while another thread may add an agent. addIfAbsent keeps an agent from
     * hearing each call twice.
     */
    protected final CopyOnWriteArrayList<AnalyticsAgents> mListeners = new CopyOnWriteArrayList<>();
    protected final PSDKTimeManager mPsdkTimeManager;
    protected long mSessionNumber;
    /**
     * -1 means there has been no stop since the last resume, so a resume without a stop never
     * starts a new session.
     */
    protected long mStopTime = -1;

    public AppLifeCycleMgr(final PSDKTimeManager psdkTimeManager) {
        mPsdkTimeManager = psdkTimeManager;
    }

    public void addListener(final AnalyticsAgents agent) {
        mListeners.addIfAbsent(agent);
    }

    public long getSessionNumber() {
        return mSessionNumber;
    }

    public void onStart() {
        for (AnalyticsAgents agent : mListeners) {
            agent.onStart();
        }
    }

    /**
     * The first resume since the process started restarts the app, a resume after more than
     * NEW_SESSION_STOP_MILLIS stopped begins a new session, and any other resume goes on with the
     * current one. The first two count a new session, kept across launches.
     */
    public void onResume(final Activity activity) {
        final AppLifeCycleResumeState resumeState;
        // The session number is 0 only before the first resume of this process; after that it is
        // at least 1.
        if (mSessionNumber == 0) {
            resumeState = AppLifeCycleResumeState.ALCRS_RESTART_APP;
        } else if (mStopTime >= 0 && SystemClock.elapsedRealtime() - mStopTime > NEW_SESSION_STOP_MILLIS) {
            resumeState = AppLifeCycleResumeState.ALCRS_NEW_SESSION;
        } else {
            resumeState = AppLifeCycleResumeState.ALCRS_RESUME;
        }
        mStopTime = -1;
        if (resumeState != AppLifeCycleResumeState.ALCRS_RESUME) {
            final LocalStorage localStorage = new LocalStorage(activity);
            // The stored count plus one, e.g. stored 4 gives session 5. It is saved before the
            // agents hear of the resume.
            mSessionNumber = localStorage.getLong(SESSION_NUMBER_KEY, 0) + 1;
            localStorage.setLong(SESSION_NUMBER_KEY, mSessionNumber);
        }
        Log.v(TAG, "onResume - " + resumeState + ", session " + mSessionNumber);
        mPsdkTimeManager.onResume(resumeState);
        for (AnalyticsAgents agent : mListeners) {
            agent.onResume(resumeState);
        }
    }

    public void onPaused() {
        for (AnalyticsAgents agent : mListeners) {
            agent.onPaused();
        }
    }

    public void onStop() {
        mStopTime = SystemClock.elapsedRealtime();
        mPsdkTimeManager.onStop();
        for (AnalyticsAgents agent : mListeners) {
            agent.onStop();
        }
    }
}
