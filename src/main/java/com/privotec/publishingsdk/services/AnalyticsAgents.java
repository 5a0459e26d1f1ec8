package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

import org.json.JSONObject;

import java.util.Map;

/**
 * An analytics agent of the SDK: it hears the app's lifecycle through AppLifeCycleMgr, gets the
 * fetched configuration, and logs the app's events.
 */
public interface AnalyticsAgents {
    void onConfigurationFetched(Map<String, Object> config);

    /**
     * In the tests, the agent returns true once it has accepted the event.
     */
    boolean logEvent(String eventName, JSONObject params, boolean timed);

    /**
     * Ends an event logged with timed true; in the tests, a name never started returns false and
     * sends nothing.
     */
    boolean endTimedEvent(String eventName, JSONObject params);

    void onStart();

    void onResume(AppLifeCycleResumeState resumeState);

    void onPaused();

    void onStop();

    void startNewSession();

    /**
     * The tests call this in a loop to push out records that are waiting instead of waiting for a
     * timer.
     */
    void syncSendRecords();

    boolean[] getAnalyticsServices();

    void setAnalyticsServices(boolean[] analyticsServices);

    String getCustomerUserId();

    String getFlurryAPIKey();

    boolean requestEngagement(String decisionPoint, JSONObject parameters);

    boolean isFlurrySessionActive();

    void reportAttributionEvent(Map<String, String> data);
}
