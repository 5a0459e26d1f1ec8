package com.privotec.publishingsdk.core.utils;

import android.os.SystemClock;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;

/**
 * Measures the time spent in the foreground, from each resume to the next stop, in the whole
 * process and in the current session. A stretch still running counts.
 */
public class PSDKTimeManager {
    /**
     * -1 means no stretch is running.
     */
    protected long mResumeTime = -1;
    protected long mTotalGameTime;
    protected long mTotalSessionTime;

    public synchronized void onResume(final AppLifeCycleResumeState resumeState) {
        // Closes any running stretch first, so a second resume without a stop neither loses that
        // time nor counts it twice.
        endStretch();
        if (resumeState != AppLifeCycleResumeState.ALCRS_RESUME) {
            // Reset after endStretch: the stretch before a new session adds to the game time but
            // not to the new session's time.
            mTotalSessionTime = 0;
        }
        mResumeTime = SystemClock.elapsedRealtime();
    }

    public synchronized void onStop() {
        endStretch();
    }

    public synchronized long getTotalGameTime() {
        return mTotalGameTime + runningStretch();
    }

    public synchronized long getTotalSessionTime() {
        return mTotalSessionTime + runningStretch();
    }

    private long runningStretch() {
        // E.g. resumed at 1000 and now 91000 gives 90000 ms. elapsedRealtime keeps counting
        // through deep sleep.
        return (mResumeTime < 0) ? 0 : SystemClock.elapsedRealtime() - mResumeTime;
    }

    private void endStretch() {
        final long stretch = runningStretch();
        mTotalGameTime += stretch;
        mTotalSessionTime += stretch;
        mResumeTime = -1;
    }
}
