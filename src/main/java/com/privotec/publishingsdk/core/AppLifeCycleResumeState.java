package com.privotec.publishingsdk.core;

/**
 * What a resume means for the session: the first resume since the process started, a resume
 * after a long stop that begins a new session, or a plain resume of the current one.
 */
public enum AppLifeCycleResumeState {
    /**
     * Both states other than ALCRS_RESUME reset the session time and count a new session number.
     */
    ALCRS_NEW_SESSION,
    ALCRS_RESTART_APP,
    ALCRS_RESUME,
}
