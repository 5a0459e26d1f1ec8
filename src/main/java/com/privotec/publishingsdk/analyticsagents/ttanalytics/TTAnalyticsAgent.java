/*
 * Collects analytics events for the host app and sends them to an Amazon Kinesis stream through a
 * KinesisRecorder, holding them back while the recorder, the advertising id or the app's
 * foreground state is not ready. A three-value state set by updateState routes each event: to a
 * background save into the recorder, into the in-memory mPersistencyEvents set, or into
 * SharedPreferences while the app is in the background. Credentials come from an encoded key in
 * the fetched configuration and are applied by setupKinesis on a worker thread, while a Timer
 * submits saved records at the configured interval. onResume and onStop move buffered events
 * between memory and SharedPreferences, and the constructor reloads events that were handed to the
 * recorder before the last stop so they go out again.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PSDKTimeManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AnalyticsAgents;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TTAnalyticsAgent implements AnalyticsAgents {
    public static final String TAG = TTAnalyticsAgent.class.getSimpleName();
    /**
     * Key of the string set holding events not yet handed to the recorder; it is written while in
     * the background or on stop, and read back in onResume. It is also the name of the
     * SharedPreferences file that holds both sets.
     */
    public final String TT_EVENTS_BACKUP = "ttEventsBackup";
    /**
     * Key of the string set holding events already given to the recorder since the last timer
     * submit; onStop's submit writes it and the constructor reloads it into mPersistencyEvents so
     * those events are saved again.
     */
    public final String TT_EVENTS_SUBMIT_BACKUP = "ttEventsSubmitBackup";
    public final String ANALYTICS_TT_KEY = "key";
    public final String ANALYTICS_TT_INTERVAL = "interval";
    public final String ANALYTICS_TT_SEND_USER_ID = "sendAndroidAdvertisersId";
    public final String TT_ANALYTICS_TYPE_SS = "sessionStart";
    public final String TT_ANALYTICS_TYPE_LOGEVENT = "logEvent";
    public final String TT_ANALYTICS_USER_ID = "userId";
    public final String TT_ANALYTICS_SESSION_ID = "sessionId";
    public final String TT_ANALYTICS_TYPE = "type";
    public final String TT_ANALYTICS_TIME = "time";
    public final String TT_ANALYTICS_PARAMS = "params";
    public final String TT_ANALYTICS_BUNDLE_ID = "bundleID";
    public final String TT_ANALYTICS_STORE = "store";
    public final String TT_ANALYTICS_CONNECTION_TYPE = "internetConnectionState";
    public final String TT_ANALYTICS_OS_VERSION = "osVersion";
    public final String TT_ANALYTICS_DEVICE_LANG = "deviceLang";
    public final String TT_ANALYTICS_PSDK_LANG = "psdkLang";
    public final String TT_ANALYTICS_APP_VERSION = "appVersion";
    public final String TT_ANALYTICS_PSDK_VERSION = "psdkVersion";
    public final String TT_ANALYTICS_PLATFORM_VERSION = "gameVersion";
    public final String TT_ANALYTICS_SESSION_INDEX = "sessionIndex";
    public final String TT_ANALYTICS_DEVICE_TIME_ZONE = "deviceTimeZone";
    public final String TT_ANALYTICS_DEVICE_MODEL = "deviceModel";
    public final String TT_ANALYTICS_GEO_CODE = "geoCode";
    public final String TT_ANALYTICS_ANONYMOUS_VAL = "anonymous";
    public final String TT_ANALYTICS_UNKNOWN_VAL = "UNKNONWN";
    public final String TT_ANALYTICS_EVENT_NAME = "eventName";
    public final String TT_ANALYTICS_UNIQUE_INDEX = "uniqueIndex";
    public final String TT_ANALYTICS_LOG_EVENT_COUNTER = "logEventCounter";
    public final String TT_ANALYTICS_SENT_EVENT_COUNTER = "sentEventCounter";
    /**
     * LocalStorage keys under which both counters survive restarts; each stores the next value to
     * hand out, not the last one used.
     */
    public final String TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY = "ttAnalyticsLogEventCounter";
    public final String TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY = "ttAnalyticsSentEventCounter";
    public final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public final String TT_ANALYTICS_START_TIME = "ttAnalyticsStartTime";
    public final String TT_ANALYTICS_EVENT_DURATION = "eventDuration";
    public final String TT_ANALYTICS_TOTAL_GAME_DURATION = "totalGameDuration";
    public final String TT_ANALYTICS_GAME_DURATION = "gameDuration";
    /**
     * Positions of the fields in the decoded key, which configure splits on ';' and requires to
     * hold exactly ENCODED_DATA_NUM_OF_PARAMS parts; the expiration slot is counted but not read.
     */
    protected final int ENCODED_DATA_INDEX_REGION = 0;
    protected final int ENCODED_DATA_INDEX_STREAM = 1;
    protected final int ENCODED_DATA_INDEX_KEY = 2;
    protected final int ENCODED_DATA_INDEX_SECRET = 3;
    protected final int ENCODED_DATA_INDEX_TOKEN = 4;
    protected final int ENCODED_DATA_INDEX_EXPIRATION = 5;
    protected final int ENCODED_DATA_NUM_OF_PARAMS = 6;
    /**
     * Guards the two event counters and their LocalStorage writes, which run on both caller and
     * worker threads.
     */
    public final Object mLock = new Object();
    /**
     * Guards mTimedEvents; both are taken on the caller's thread, and the lock is reentrant, so
     * onStop can call endTimedEvent while holding it.
     */
    public final Object mTimedLock = new Object();
    /**
     * Guards mBackupEvents, which saveKinesisLog threads add to and submitKinesisRecords threads
     * clear or persist.
     */
    public final Object mBackupLock = new Object();
    /**
     * Chosen only by updateState and read by logEventInternal to pick where a new event goes.
     */
    public LogginState mState;
    protected PublishingSDKAppInfo mAppInfo;
    protected Timer mTimer;
    protected int mInterval;
    protected String mStore;
    protected String mEncodedData;
    protected String mGamePlatformVersion;
    protected Regions mRegion;
    protected String mStream;
    protected String mKey;
    protected String mSecret;
    protected String mToken;
    protected String mPsdkLanguage;
    /**
     * Events waiting for the LOGGING state; updateState passes them to saveKinesisLog and empties
     * the set, and onStop moves any left into SharedPreferences.
     */
    protected HashSet<JSONObject> mPersistencyEvents;
    /**
     * Events handed to the recorder since the last timer submit, kept so that onStop can persist
     * them in case they are not delivered.
     */
    protected HashSet<JSONObject> mBackupEvents;
    /**
     * Two-element flag array that the setter can replace outright; nothing else in this class
     * reads it.
     */
    protected boolean[] mAnalyticsServices;
    protected KinesisRecorder mKinesisRecorder;
    protected String mSessionId;
    /**
     * Open timed events by name, each holding a copy of its start params plus the start time in
     * milliseconds.
     */
    protected Map<String, JSONObject> mTimedEvents;
    /**
     * Session number for which a session start event was last built; -1 at construction so the
     * first call builds one unless the session number is also -1.
     */
    protected long mSessionStartSentNum;
    protected int mLogEventCounter;
    protected int mSentEventCounter;
    /**
     * True until setupKinesis has built a recorder, or until onResume or onConfigurationFetched
     * releases an existing one; while true updateState never picks LOGGING.
     */
    protected boolean mWaitForKinesisSetup;
    protected String mUserId;
    protected AdvertisingIdClient.AdInfo mAdInfo;
    protected boolean mSendUserId;
    /**
     * Stays false while the advertising id lookup is pending; getUserIdVal then yields JSON null
     * and updateState will not pick LOGGING.
     */
    protected boolean mUserIdFetchDone=false;
    protected String mGeoCode;
    /**
     * Set by onStop and cleared by onResume; while set updateState always picks PERSISTENCY.
     */
    protected boolean mInBackground;
    /**
     * Becomes true at the first onResume; until then new events carry JSON null for session id and
     * index, filled later by saveKinesisLog.
     */
    protected boolean mOnResumeCalled = false;

    /**
     * Does no setup at all: every field keeps its Java default, including a null state and null
     * sets.
     */
    protected TTAnalyticsAgent() {
    }

    /**
     * Starts in STORE with counters read from LocalStorage, so events logged before setup are kept
     * in memory. The long values are cast to int.
     */
    public TTAnalyticsAgent(final PublishingSDKAppInfo appInfo, final Map<String, Object> config) {
        mState = LogginState.STORE;
        mSessionStartSentNum = -1;
        mAppInfo = appInfo;
        // The helper's map is passed to configure as a partial call, so only interval, user id
        // flag, advertising id lookup and geo code are set here; the key is applied later in
        // onConfigurationFetched.
        final ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(config, null, null);
        mStore = helper.getString("store");
        mGamePlatformVersion = helper.getString("gamePlatformVersion");
        mPsdkLanguage = helper.getString("psdkLang");
        mPersistencyEvents = new HashSet();
        mBackupEvents = new HashSet();
        mAnalyticsServices = new boolean[2];
        mTimedEvents = new HashMap<>();
        LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
        mLogEventCounter = (int)localStorage.getLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, 0);
        mSentEventCounter = (int)localStorage.getLong(TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY, 0);

        mWaitForKinesisSetup = true;
        mInBackground = false;
        final SharedPreferences settings = getSharedPreferences();
        // Events that were given to the recorder before the last onStop are reloaded so they are
        // saved again once LOGGING begins; they keep their uniqueIndex and sentEventCounter
        // because saveKinesisLog only fills those when missing.
        final HashSet<String> persistencySet = (HashSet) settings.getStringSet(TT_EVENTS_SUBMIT_BACKUP, new HashSet());
        for (String eventString : persistencySet) {
            // A string that does not parse is dropped and reported as an exception event, which
            // itself lands in mPersistencyEvents since the state is STORE.
            JSONObject event = null;

            try {
                event = new JSONObject(eventString);
            } catch (final JSONException e) {
                Log.e(TAG, "Something went wrong with event backup. Some events will not be sent as a result.");
                logException("ctor backup", e);
            }
            if (event != null) {
                Log.v(TAG, "Morgan ctor Added to mBackupEvents events - " + event.toString());
                mPersistencyEvents.add(event);
            }
        }
        // The stored set is emptied right after loading so the same events are not reloaded by the
        // next construction.
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(TT_EVENTS_SUBMIT_BACKUP, new HashSet<String>());
        editor.apply();
        Log.v(TAG, "Morgan ctor mBackupEvents - " + mPersistencyEvents.size());
        configure(helper.getMap(), true);
    }

    /**
     * LOGGING needs all three of a recorder, a finished user id lookup and no pending Kinesis
     * setup; entering it flushes mPersistencyEvents to saveKinesisLog under the same lock that
     * logEventInternal takes for STORE.
     */
    private void updateState() {
        synchronized (this) {
            if (mInBackground) {
                mState = LogginState.PERSISTENCY;
            } else if ( mKinesisRecorder != null && mUserIdFetchDone && !mWaitForKinesisSetup) {
                mState = LogginState.LOGGING;
                logPersistencyItems();
            } else {
                mState = LogginState.STORE;
            }
        }
    }

    /**
     * Resets the fetch flag first, so until a result arrives updateState keeps events in STORE or
     * PERSISTENCY.
     */
    public void updateAdvertisingId()   {
        mUserIdFetchDone=false;
        // Without permission to send the id the user is anonymous at once and no lookup is made.
        if (!mSendUserId) {
            mUserId = TT_ANALYTICS_ANONYMOUS_VAL;
            mUserIdFetchDone = true;
            updateState();
        }
        else {
            try {
                // The lookup may answer through its return value, through the delegate later, or
                // both; each path applies the same rule and marks the fetch done. An exception or
                // a null return leaves the flag false until the delegate runs.
                mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
                    @Override
                    public void updateAdvertisingId(AdvertisingIdClient.AdInfo adInfo) {
                        mAdInfo = adInfo;
                        if (mAdInfo != null) {
                            // A real id is used only when ad tracking is not limited and the id is
                            // non-null; every other case yields "anonymous".
                            if (!mAdInfo.isLimitAdTrackingEnabled())
                                mUserId = (mAdInfo.getId() == null) ? TT_ANALYTICS_ANONYMOUS_VAL : mAdInfo.getId();
                            else
                                mUserId = TT_ANALYTICS_ANONYMOUS_VAL;
                        } else
                            mUserId = TT_ANALYTICS_ANONYMOUS_VAL;

                        mUserIdFetchDone = true;
                        updateState();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Handles a result returned directly by the call, so the state can advance without
            // waiting for the delegate.
            if (mAdInfo != null) {
                if (!mAdInfo.isLimitAdTrackingEnabled())
                    mUserId = (mAdInfo.getId() == null) ? TT_ANALYTICS_ANONYMOUS_VAL : mAdInfo.getId();
                else
                    mUserId = TT_ANALYTICS_ANONYMOUS_VAL;

                mUserIdFetchDone = true;
                updateState();
            }
        }
    }
    
    /**
     * Returns true only when a new, well-formed key was applied and setupKinesis started; a
     * partial call, a null key, an unchanged key or a malformed key give false.
     */
    public boolean configure(final Map<String, Object> config, final boolean partial) {
        boolean retVal = false;

        final ConfigurationFetcherHelper configuration = new ConfigurationFetcherHelper(config, null, null);
        final int prevInterval = mInterval;
        // The interval is in seconds with 60 as the default, and an explicit 0 is also turned into
        // 60; scheduleKinesis multiplies it by 1000, so 30 gives a 30000 ms period.
        mInterval = configuration.getInt(ANALYTICS_TT_INTERVAL, 60);

        if (mInterval == 0) {
            mInterval = 60;
        }
        mSendUserId = configuration.getBool(ANALYTICS_TT_SEND_USER_ID, true);

        // Every configure call restarts the advertising id lookup, since the send-user-id flag may
        // have changed.
        updateAdvertisingId();

        mGeoCode = configuration.getString(TT_ANALYTICS_GEO_CODE);

        if (mGeoCode == null) {
            mGeoCode = TT_ANALYTICS_UNKNOWN_VAL;
        }
        if (!partial) {
            final String prevEncodedData = mEncodedData;
            mEncodedData = configuration.getString(ANALYTICS_TT_KEY);
            if (mEncodedData == null) {
                Log.e(TAG, "key returned as null, will not start service.");
            } else if (prevEncodedData == null || prevEncodedData.compareTo(mEncodedData) != 0) {
                // A changed interval reaches a running timer only here, when the key also changed;
                // otherwise the new period applies the next time scheduleKinesis creates a timer.
                if (mInterval != prevInterval) {
                    resetTimer();
                }
                // the first character of the key is skipped before decoding
                final byte[] data = Base64.decode(mEncodedData.getBytes(), 1, mEncodedData.length() - 1, Base64.DEFAULT);
                try {
                    // String.split drops trailing empty strings, so a key whose last field is
                    // empty yields five parts and is rejected as corrupt; the earlier fields are
                    // then left as they were.
                    final String[] params = new String(data, "UTF-8").split(";");
                    if (params.length != ENCODED_DATA_NUM_OF_PARAMS) {
                        Log.e(TAG, "encoded key is corrupt. Will not initiate with new data.");
                        return retVal;
                    }
                    mRegion = getValidRegion(params[ENCODED_DATA_INDEX_REGION]);
                    mStream = params[ENCODED_DATA_INDEX_STREAM];
                    mKey = params[ENCODED_DATA_INDEX_KEY];
                    mSecret = params[ENCODED_DATA_INDEX_SECRET];
                    mToken = params[ENCODED_DATA_INDEX_TOKEN];
                } catch (final UnsupportedEncodingException e) {
                    Log.e(TAG, "failed to decode endcodedData and will not init TT Analytics. Exception - " + e.toString());
                    return retVal;
                } catch (final IllegalArgumentException e) {
                    Log.e(TAG, "failed to parse aws region. will not init TT analytics service.");
                    return retVal;
                }
                // Runs on its own thread; retVal is true once the thread is started, not once the
                // recorder exists.
                setupKinesis();
                retVal = true;
            }else {
                Log.v(TAG, "Morgan No need to init the kinesis again since it has the same credentials");
            }
        }
        return retVal;
    }

    /**
     * Cancels any running timer and starts a new one whose first submit runs immediately at the
     * current interval.
     */
    public void resetTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        scheduleKinesis();
    }

    /**
     * Only called from updateState under the lock on this; every stored event gets its own
     * saveKinesisLog thread, so their order of arrival at the recorder is not fixed.
     */
    public void logPersistencyItems() {
        for (JSONObject event : mPersistencyEvents) {
            saveKinesisLog(event);
        }
        mPersistencyEvents.clear();
    }
    
    /**
     * Builds the recorder on a worker thread because directory creation and recorder construction
     * touch storage. Records are kept under the app cache in ttpsdk/kinesis/.
     */
    public void setupKinesis() {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final String kinesisDirPath = mAppInfo.getCacheDir() + "/ttpsdk/kinesis/";
                final File kinesisDir = new File(kinesisDirPath);
                // A failed mkdirs is only logged; the recorder is still built on that path and any
                // failure then lands in the catch below.
                if ((!kinesisDir.exists()) && (!kinesisDir.mkdirs())) {
                    Log.e(TAG, "Failed to create kinesis directory. TTAnalytics will not be active for this session.");
                }
                // Holding the object's lock keeps updateState and the STORE and PERSISTENCY
                // branches of logEventInternal out while the recorder is swapped.
                synchronized (TTAnalyticsAgent.this) {
                    // Records already saved are submitted with the old recorder and credentials
                    // before the new recorder replaces it.
                    if (mKinesisRecorder != null) {
                        Log.v(TAG, "Submitting all stored TT Analytics Events - will now move to processing through kinesis server.");
                        try {
                            mKinesisRecorder.submitAllRecords();
                        } catch (final AmazonServiceException e) {
                            Log.e(TAG, "failed to submit records to kinesis. Exception - " + e.getMessage());
                            logException("Amazon kinesis Error", e);
                        } catch (final Exception e) {
                            Log.e(TAG, "failed to submit records to kinesis. Exception - " + e.getMessage());
                            logException("Amazon kinesis Error", e);
                        }
                        Log.v(TAG, "Done Submitting all events to kinesis.");
                    }

                    final BasicSessionCredentials awsCredentials = new BasicSessionCredentials(mKey,
                            mSecret, mToken);
                    final StaticCredentialsProvider ttAwsProvider = new StaticCredentialsProvider(awsCredentials);
                    try {
                        // On success the wait flag is cleared and updateState may move to LOGGING
                        // and flush stored events; on failure the previous recorder, or null,
                        // stays and the wait flag is left as is.
                        mKinesisRecorder = new KinesisRecorder(kinesisDir, mRegion, ttAwsProvider);
                        mWaitForKinesisSetup = false;
                        updateState();
                    } catch (final AmazonServiceException e) {
                        Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " + e.getMessage());
                    } catch (final Exception e) {
                        Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " + e.getMessage());
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Creates a timer only if none exists; the first submit runs at once and then every mInterval
     * seconds, each with originIsStop false, which also discards mBackupEvents.
     */
    public void scheduleKinesis() {
        if (mTimer == null) {
            mTimer = new Timer();
            final TimerTask sendRecords = new TimerTask() {
                @Override
                public void run() {
                    submitKinesisRecords(false);
                }
            };
            mTimer.schedule(sendRecords, 0, (mInterval * 1000));
        }
    }

    @Override
    public void onConfigurationFetched(final Map<String, Object> config) {
        // When no new recorder is being built, an existing recorder is released for use right
        // away, which lets LOGGING resume after onStop set the wait flag.
        if (!(configure(config, false))) {
            if (mKinesisRecorder != null) {
                mWaitForKinesisSetup = false;
                updateState();
            }
        }
    }

    /**
     * A random UUID string, also used for each event's uniqueIndex.
     */
    public String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public boolean logEvent(String eventName, JSONObject params, boolean timed) {
        boolean retVal;
        if (timed) {
            try {
                // Params are copied so that later changes by the caller, and the start time added
                // next, do not touch the caller's object.
                final JSONObject myParams = new JSONObject();
                if (params != null) {
                    Iterator<String> it = params.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        myParams.put(key, params.get(key));
                    }
                }
                myParams.put(TT_ANALYTICS_START_TIME, Calendar.getInstance().getTimeInMillis());
                synchronized (mTimedLock) {
                    mTimedEvents.put(eventName, myParams);
                    retVal = true;
                }
            } catch (JSONException e) {
                Log.e(TAG, "internal issue - will not send timed event named - " + eventName + ". Exception -");
                e.printStackTrace();
                retVal = false;
            }
        }else {
            // A non-timed event answers whether it was sent, buffered or persisted: false only
            // when no event could be made.
            JSONObject event = createEvent(eventName, params);
            retVal = logEventInternal(event, eventName);
        }
        return retVal;
    }

    /**
     * Routes a finished event by the current state; any non-null event returns true once sent to a
     * save thread, added to memory or written to SharedPreferences, and a null event returns
     * false.
     */
    private boolean logEventInternal(final JSONObject event, final String eventName){
        boolean retVal = false;
        if (event != null) {
            Log.v(TAG, "Morgan logEvent - " + event.toString());
            switch (mState) {
                case LOGGING:
                    saveKinesisLog(event);
                    retVal = true;
                    break;
                case STORE:
                    synchronized (this) {
                        // Taken under the object's lock so the add cannot interleave with the
                        // flush in updateState or the move to SharedPreferences in onStop.
                        mPersistencyEvents.add(event);
                        Log.v(TAG, "Morgan Added to persistency memory - " + event.toString());
                    }
                    retVal = true;
                    break;
                case PERSISTENCY:
                    synchronized (this) {
                        updatePersistency(event);
                        Log.v(TAG, "Morgan Added to persistency - " + event.toString());
                    }
                    retVal = true;
                    break;
                default:
                    Log.e(TAG, "Unknown state - event " + eventName + " will be lost");
                    retVal = false;
                    break;
            }
        }
        return retVal;
    }

    /**
     * Builds a logEvent record with user id, session fields, local timestamp, name, params, bundle
     * id, store and the next log counter; any JSON failure returns null, which logEventInternal
     * turns into false.
     */
    private JSONObject createEvent(String eventName, JSONObject params) {
        JSONObject event = null;
        try {
            event = new JSONObject();
            event.put(TT_ANALYTICS_USER_ID, getUserIdVal());
            if (mOnResumeCalled) {
                event.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                event.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(getAppLifeCycleMgr().getSessionNumber()));
            } else {
                event.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
                event.put(TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL);
            }
            // The Z pattern gives the zone as an offset such as -0500, in the device's current
            // time zone, with US digits regardless of the device locale.
            final SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
            sdf.setTimeZone(Calendar.getInstance().getTimeZone());
            final String timeStamp = sdf.format(Calendar.getInstance().getTime());
            event.put(TT_ANALYTICS_EVENT_NAME,eventName);
            event.put(TT_ANALYTICS_TIME, timeStamp);
            if (params != null) {
                // Params are attached as a nested object only when given, so the params field is
                // absent for events such as the onStop marker.
                event.put(TT_ANALYTICS_PARAMS, params);
            }
            event.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_LOGEVENT);
            event.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
            event.put(TT_ANALYTICS_STORE, mStore);
            synchronized (mLock){
                // Posts the current value and stores the next one; with a stored 7 the event gets
                // 7 and LocalStorage gets 8, so a restart goes on from 8.
                event.put(TT_ANALYTICS_LOG_EVENT_COUNTER,mLogEventCounter++);
                LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
                localStorage.setLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, mLogEventCounter);
            }
        } catch (JSONException e) {
            logException("Create event Failed",e);
            Log.e(TAG, "Failed to create event json for event - " + eventName + ". Will not send this event. Exception - " + e.toString());
            event = null;
        }
        return event;
    }

    @Override
    public boolean endTimedEvent(String eventName, JSONObject params) {
        boolean retVal;
        final JSONObject startParams;
        synchronized (mTimedLock) {
            retVal = mTimedEvents.containsKey(eventName);
            if(retVal == false){
                return retVal;
            }
            // The stored params object itself is taken and then changed below, so the entry in
            // mTimedEvents loses its start time.
            startParams = mTimedEvents.get(eventName);
        }
        if (retVal) {
            try {
                // Elapsed milliseconds are shown as seconds to three places, so 1234 ms becomes
                // "1.234"; the two game times are divided by 60000, so 90000 becomes "1.500".
                final long startTime = startParams.getLong(TT_ANALYTICS_START_TIME);
                startParams.remove(TT_ANALYTICS_START_TIME);
                final long elapsedTime = Calendar.getInstance().getTimeInMillis() - startTime;
                String elapsedTimeFormatted = String.format(Locale.US, "%.3f", elapsedTime * 0.001f);
                startParams.put(TT_ANALYTICS_EVENT_DURATION, elapsedTimeFormatted);
                startParams.put(TT_ANALYTICS_TOTAL_GAME_DURATION, String.format(Locale.US, "%.3f", getPsdkTimeManager().getTotalGameTime() / 60000.0f));
                startParams.put(TT_ANALYTICS_GAME_DURATION, String.format(Locale.US, "%.3f", getPsdkTimeManager().getTotalSessionTime() / 60000.0f));
                // Params given at the end override start params with the same key.
                if (params != null) {
                    final Iterator<String> it = params.keys();
                    while (it.hasNext()) {
                        final String key = it.next();
                        startParams.put(key, params.get(key));
                    }
                }
                // The merged params go through the non-timed path, whose answer this method
                // reports. The timed entry is never removed here, and onStop clears the map.
                retVal = logEvent(eventName, startParams, false);
            } catch (JSONException e) {
                Log.e(TAG, "internal issue - will not send endLogEvent for event - " + eventName + ". Exception -");
                e.printStackTrace();
                retVal = false;
            }
        } else {
            Log.w(TAG, "endTimedEvent for event - " + eventName + " could not be executed - will not log event.");
        }
        return retVal;
    }
    
    @Override
    public void onStop() {
        // With a recorder present, a marker event is built and saved into the recorder
        // synchronously on this thread, with both counters written back to LocalStorage.
        if(mKinesisRecorder != null) {
            JSONObject jsonObject = createEvent("onStopped called", null);
            try {
                // The marker gets its uniqueIndex here because it skips saveKinesisLog, which
                // would otherwise add it.
                jsonObject.put(TT_ANALYTICS_UNIQUE_INDEX, generateSessionId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject != null) {
                try {
                    synchronized (mLock) {
                        jsonObject.put(TT_ANALYTICS_SENT_EVENT_COUNTER, mSentEventCounter++);
                        LocalStorage lc = new LocalStorage(mAppInfo.getActivity());
                        lc.setLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, mLogEventCounter);
                        lc.setLong(TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY, mSentEventCounter);
                        Log.v(TAG, "Morgan sendEvent - " + jsonObject.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                synchronized (mBackupLock) {
                    Log.v(TAG, "Morgan mBackupEvents add - " + jsonObject.toString());
                    // Adding it to mBackupEvents lets the submit below persist it for resending if
                    // delivery does not happen.
                    mBackupEvents.add(jsonObject);
                }
                mKinesisRecorder.saveRecord(jsonObject.toString().getBytes(), mStream);
            }
        }
        // Switching to PERSISTENCY before closing timed events makes those events go to
        // SharedPreferences instead of the recorder.
        mInBackground = true;
        updateState();
        
        Log.v(TAG, "onStop called - will now send all timed event which were not closed off with endTimedEvent function and send them as is.");
        synchronized (mTimedLock) {
            // Each open event is ended with its own stored params; the lock is reentrant, so
            // endTimedEvent can take it again on this thread.
            for (String key : mTimedEvents.keySet()) {
                endTimedEvent(key, mTimedEvents.get(key));
            }
            mTimedEvents.clear();
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // The submit thread first writes mBackupEvents to the submit backup key and then calls
        // submitAllRecords.
        submitKinesisRecords(true);
        final SharedPreferences settings = getSharedPreferences();
        final SharedPreferences.Editor editor = settings.edit();
        synchronized (this) {
            // Events still in memory from the STORE state are merged into the set already stored
            // under the backup key, so nothing written earlier in the background is lost.
            final Iterator<JSONObject> it = mPersistencyEvents.iterator();

            final HashSet<String> persistencySet = (HashSet) settings.getStringSet(TT_EVENTS_BACKUP, new HashSet());
            // The set from getStringSet must not be changed in place, so a copy is filled and
            // stored.
            final HashSet<String> eventStringSet = new HashSet<>(persistencySet);
            while (it.hasNext()) {
                JSONObject event = it.next();
                String eventString = event.toString();
                eventStringSet.add(eventString);
            }
            editor.putStringSet(TT_EVENTS_BACKUP, eventStringSet);
            editor.apply();
            mPersistencyEvents.clear();
        }
        // After this only a new recorder, onConfigurationFetched or a non-new-session onResume can
        // allow LOGGING again.
        mWaitForKinesisSetup = true;
    }

    @Override
    public void onPaused() {

    }

    /**
     * While the id lookup is pending this yields JSON null, and saveKinesisLog replaces it with
     * the id known at send time.
     */
    public Object getUserIdVal() {
        final Object retVal;
        if (mSendUserId) {
            if (mUserIdFetchDone) {
                retVal = mUserId;
            }
            else {
                retVal = JSONObject.NULL;
            }
        }
        else {
            retVal = TT_ANALYTICS_ANONYMOUS_VAL;
        }
        return retVal;
    }

    @Override
    public void startNewSession() {
    }

    /**
     * Builds at most one session start event per session number: a second call with the same
     * number does nothing. The event carries device, app, language, connection and geo fields on
     * top of the ones createEvent sets.
     */
    public void startNewSessionNew() {
        JSONObject sessionStartEvent = null;
        try {
            if( mSessionStartSentNum != getAppLifeCycleMgr().getSessionNumber()) {
                mSessionStartSentNum = getAppLifeCycleMgr().getSessionNumber();

                final SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
                sdf.setTimeZone(Calendar.getInstance().getTimeZone());
                final String timeStamp = sdf.format(Calendar.getInstance().getTime());


                sessionStartEvent = new JSONObject();
                sessionStartEvent.put(TT_ANALYTICS_USER_ID, getUserIdVal());

                String appVersion = mAppInfo.getAppVer();
                // A null or empty app version is sent as "N/A".
                if (appVersion == null || appVersion.isEmpty()){
                    appVersion = "N/A";
                }

                if (mOnResumeCalled) {
                    sessionStartEvent.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                    sessionStartEvent.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(getAppLifeCycleMgr().getSessionNumber()));
                } else {
                    sessionStartEvent.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
                    sessionStartEvent.put(TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL);
                }
                sessionStartEvent.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_SS);
                sessionStartEvent.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
                sessionStartEvent.put(TT_ANALYTICS_APP_VERSION, appVersion);
                sessionStartEvent.put(TT_ANALYTICS_CONNECTION_TYPE, getConnectionType());
                sessionStartEvent.put(TT_ANALYTICS_DEVICE_LANG, getLocaleLanguage());
                sessionStartEvent.put(TT_ANALYTICS_OS_VERSION, String.valueOf(Build.VERSION.SDK_INT));
                sessionStartEvent.put(TT_ANALYTICS_PLATFORM_VERSION, mGamePlatformVersion);
                sessionStartEvent.put(TT_ANALYTICS_PSDK_VERSION, "3.8.1");
                sessionStartEvent.put(TT_ANALYTICS_PSDK_LANG, mPsdkLanguage);
                sessionStartEvent.put(TT_ANALYTICS_STORE, mStore);
                // Short display name of the default time zone without daylight time, such as
                // "PST".
                sessionStartEvent.put(TT_ANALYTICS_DEVICE_TIME_ZONE, Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.SHORT));
                sessionStartEvent.put(TT_ANALYTICS_DEVICE_MODEL, Build.MODEL);
                sessionStartEvent.put(TT_ANALYTICS_GEO_CODE, mGeoCode);
                sessionStartEvent.put(TT_ANALYTICS_TIME, timeStamp);
                synchronized (mLock){
                    // Uses the same shared counter as createEvent, so session start and logEvent
                    // records form one numbered series.
                    sessionStartEvent.put(TT_ANALYTICS_LOG_EVENT_COUNTER,mLogEventCounter++);
                    LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
                    localStorage.setLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, mLogEventCounter);

                }

                // Goes through the same state routing as other events, so it may wait in memory
                // until setupKinesis finishes.
                logEventInternal(sessionStartEvent,TT_ANALYTICS_TYPE_SS);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create session start event json. Will not send this event. Exception - " + e.toString());
        }
    }

    /**
     * Checks in order no network, Wi-Fi, then mobile; a connection that is available but neither
     * Wi-Fi nor mobile is reported as "unknown".
     */
    public String getConnectionType() {
        String retVal = "";
        if (!(Utils.isNetworkAvailable(mAppInfo.getActivity()))) {
            retVal = "none";
        } else if (Utils.isConnectedWifi(mAppInfo.getActivity())) {
            retVal = "wifi";
        } else if (Utils.isConnectedMobile(mAppInfo.getActivity())) {
            retVal = "mobile";
        } else {
            retVal = "unknown";
        }
        return retVal;
    }

    /**
     * Accepts a region id such as "us-east-1" through fromName, then an enum constant name such as
     * "US_EAST_1", and falls back to US_WEST_1 when neither matches.
     */
    public Regions getValidRegion(final String regionName) {
        Regions retVal = Regions.US_WEST_1;
        try {
            retVal = Regions.fromName(regionName);
        } catch (final Exception e) {
            try {
                retVal = Regions.valueOf(regionName);
            } catch (final Exception e1) {
            }
        }
        return retVal;
    }

    /**
     * Fills missing fields at send time so events built before onResume or before the id lookup
     * still go out complete. Runs on a new thread for each event, and any failure is only logged
     * and reported as an exception event.
     */
    public void saveKinesisLog(final JSONObject jsonObject) {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // isNull is true for a missing key as well as for JSON null, so both cases get
                    // the current user id.
                    if( jsonObject.isNull(TT_ANALYTICS_USER_ID) ) {
                        jsonObject.put(TT_ANALYTICS_USER_ID, mSendUserId ? mUserId : TT_ANALYTICS_ANONYMOUS_VAL);
                    }
                    // an existing geo code is refreshed with the current configured value
                    if( !jsonObject.isNull(TT_ANALYTICS_GEO_CODE)) {
                        jsonObject.put(TT_ANALYTICS_GEO_CODE, (mGeoCode != null) ? mGeoCode : TT_ANALYTICS_UNKNOWN_VAL);
                    }
                    // With a null mSessionId, org.json's put removes the key, so the field stays
                    // absent.
                    if( jsonObject.isNull(TT_ANALYTICS_SESSION_ID) ){
                        try {
                            jsonObject.put(TT_ANALYTICS_SESSION_ID, mSessionId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if( jsonObject.isNull(TT_ANALYTICS_SESSION_INDEX) ) {
                        try {
                            jsonObject.put(TT_ANALYTICS_SESSION_INDEX,String.valueOf(getAppLifeCycleMgr().getSessionNumber()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Events reloaded from a backup keep the uniqueIndex and counter they got on
                    // their first pass, so a resent event matches its earlier copy.
                    if( jsonObject.isNull(TT_ANALYTICS_UNIQUE_INDEX)) {
                        jsonObject.put(TT_ANALYTICS_UNIQUE_INDEX,generateSessionId());
                    }
                    synchronized (mLock) {
                        // Checked and set under the same lock as the increment, so two save
                        // threads never take the same counter value.
                        if (jsonObject.isNull(TT_ANALYTICS_SENT_EVENT_COUNTER)) {
                            jsonObject.put(TT_ANALYTICS_SENT_EVENT_COUNTER, mSentEventCounter++);
                            LocalStorage lc = new LocalStorage(mAppInfo.getActivity());
                            lc.setLong(TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY, mSentEventCounter);
                        }
                    }

                    synchronized (mBackupLock){
                        Log.v(TAG, "Morgan mBackupEvents add - " + jsonObject.toString());
                        // Kept until the next timer submit clears it; if onStop's submit comes
                        // first, it is persisted for resending.
                        mBackupEvents.add(jsonObject);
                    }
                    Log.v(TAG, "Morgan sendEvent - " + jsonObject.toString());
                    mKinesisRecorder.saveRecord(jsonObject.toString().getBytes(),mStream);
                } catch (final AmazonServiceException e) {
                    logException("saveKinesisLog 1", e);
                    Log.e(TAG, "failed to save records to kinesis. Exception - " + e.getMessage());
                } catch (final Exception e) {
                    logException("saveKinesisLog 2", e);
                    Log.e(TAG, "failed to save records to kinesis. Exception - " + e.getMessage());
                }
            }
        });
        t.start();
    }

    /**
     * Runs on a new thread and does nothing without a recorder. A timer submit empties
     * mBackupEvents, while the submit from onStop first writes them to the submit backup key with
     * a blocking commit, so they survive if the process ends.
     */
    public void submitKinesisRecords(final boolean originIsStop) {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mKinesisRecorder != null) {
                    Log.v(TAG, "Submitting all stored TT Analytics Events - will now move to processing through kinesis server.");
                    try {
                        synchronized (mBackupLock){
                            if (!originIsStop) {
                                Log.v(TAG, "Morgan mBackupEvents cleared");
                                mBackupEvents.clear();
                            }else if(mBackupEvents.size() > 0){
                                final SharedPreferences settings = getSharedPreferences();
                                final SharedPreferences.Editor editor = settings.edit();
                                final HashSet<String> persistencySet = (HashSet) settings.getStringSet(TT_EVENTS_SUBMIT_BACKUP, new HashSet());
                                // Merged with any events already stored under that key, through a
                                // copy since the returned set must not be changed in place.
                                final HashSet<String> eventStringSet = new HashSet<>(persistencySet);
                                final Iterator<JSONObject> it = mBackupEvents.iterator();
                                while (it.hasNext()) {
                                    final JSONObject event = it.next();
                                    String eventString = event.toString();
                                    eventStringSet.add(eventString);
                                }
                                editor.putStringSet(TT_EVENTS_SUBMIT_BACKUP, eventStringSet);
                                editor.commit();
                                Log.v(TAG, "Morgan mBackupEvents saved to persistency - num of events " + mBackupEvents.size());
                                mBackupEvents.clear();
                            }
                            
                        }
                        // Called after mBackupLock is released, so save threads can keep adding
                        // events while the submit runs.
                        mKinesisRecorder.submitAllRecords();
                    } catch (final AmazonServiceException e) {
                        Log.e(TAG, "failed to submit records to kinesis. Exception - " + e.getMessage());
                        logException("Amazon kinesis Error", e);
                    } catch (final Exception e) {
                        Log.e(TAG, "failed to submit records to kinesis. Exception - " + e.getMessage());
                        logException("Amazon kinesis Error", e);
                    }
                    Log.v(TAG, "Done Submitting all events to kinesis.");
                }
            }
        });
        t.start();
    }

    @Override
    public void onResume(final AppLifeCycleResumeState resumeState) {
        if (mTimer == null) {
            scheduleKinesis();
        }
        mInBackground = false;
        // The first updateState flushes memory held from before; the reload below adds the
        // persisted events, which the last updateState flushes if LOGGING is reached.
        updateState();

        synchronized (this) {
            final SharedPreferences settings = getSharedPreferences();

            final HashSet<String> persistencySet = (HashSet) settings.getStringSet(TT_EVENTS_BACKUP, new HashSet());
            for (String eventString : persistencySet) {
                JSONObject event = null;

                try {
                    event = new JSONObject(eventString);
                } catch (final JSONException e) {
                    Log.e(TAG, "Something went wrong with event persistency. Some events will not be sent as a result.");
                    logException("onResume", e);
                }
                if (event != null) {
                    Log.v(TAG, "Morgan onResume Added to persistency - " + event.toString());
                    mPersistencyEvents.add(event);
                }
            }
            SharedPreferences.Editor editor = settings.edit();
            // The stored set is emptied right after loading so the same events are not loaded
            // twice.
            editor.putStringSet(TT_EVENTS_BACKUP, new HashSet<String>());
            editor.apply();
        }
        mOnResumeCalled = true;
        // A new session or restart gets a fresh id and a session start event, and keeps waiting
        // for Kinesis setup; any other resume releases the wait at once so an existing recorder is
        // used.
        if (resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION ||
            resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) {
            mSessionId = generateSessionId();
            startNewSessionNew();
        }else{
            mWaitForKinesisSetup = false;
        }

        // Guarantees a session id even when an ordinary resume comes first.
        if (mSessionId == null || mSessionId.isEmpty()){
            mSessionId = generateSessionId();
        }
        updateState();
    }
    
    /**
     * Adds one event to the stored background set through a copy and writes it with a blocking
     * commit, so it is on disk before the call returns.
     */
    private void updatePersistency(JSONObject jsonObject) {
        if (jsonObject != null) {
            final SharedPreferences settings = getSharedPreferences();
            final HashSet<String> persistencySet = (HashSet) settings.getStringSet(TT_EVENTS_BACKUP, new HashSet());
            final HashSet<String> newPersistencySet = new HashSet<>(persistencySet);

            newPersistencySet.add(jsonObject.toString());
            final SharedPreferences.Editor editor = settings.edit();
            editor.putStringSet(TT_EVENTS_BACKUP, newPersistencySet);
            editor.commit();
        }
    }

    @Override
    public void syncSendRecords() {
        if (mKinesisRecorder != null) {
            try {
                mKinesisRecorder.submitAllRecords();
            } catch (final AmazonServiceException e) {
                Log.e(TAG, "failed to submit records to kinesis. Exception - " + e.getMessage());
                logException("Amazon kinesis Error", e);
            } catch (final Exception e) {
                Log.e(TAG, "failed to submit records to kinesis. Exception - " + e.getMessage());
                logException("Amazon kinesis Error", e);
            }
        }
    }


    /**
     * Reports an exception as an event named "Exception::" plus the given name with the message
     * under "error", routed like any other non-timed event.
     */
    private void logException(final String eventName, final Exception e) {
        final JSONObject params = new JSONObject();
        try {
            params.put("error",e.getMessage());
            logEvent("Exception::" + eventName,params,false);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public boolean[] getAnalyticsServices() {
        return mAnalyticsServices;
    }

    @Override
    public void setAnalyticsServices(boolean[] analyticsServices) {
        mAnalyticsServices = analyticsServices;
    }

    /**
     * Complex events are not handled here; the call only logs a warning and returns false.
     */
    public boolean logComplexEvent(final String eventName, final JSONObject customParams) {
        Log.w(TAG, "Complex event is only sent through DeltaDNA");
        return false;
    }

    @Override
    public String getCustomerUserId() {
        return null;
    }

    @Override
    public String getFlurryAPIKey() {
        return null;
    }

    @Override
    public boolean requestEngagement(String decisionPoint, JSONObject parameters) {
        Log.w(TAG, "requestEngagement is only sent through DeltaDNA");
        return false;
    }

    @Override
    public boolean isFlurrySessionActive() {
        return false;
    }
    
    @Override
    public void reportAttributionEvent(Map<String, String> data) {

    }

    /**
     * Protected so a subclass can supply the session number source, which createEvent,
     * saveKinesisLog and startNewSessionNew all read.
     */
    protected AppLifeCycleMgr getAppLifeCycleMgr(){
        return ServiceManager.instance().getAppLifeCycleMgr();
    }

    protected PSDKTimeManager getPsdkTimeManager(){
        return ServiceManager.instance().getPsdkTimeManager();
    }

    protected String getLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Both backup sets live in one private preferences file named by the TT_EVENTS_BACKUP string.
     */
    protected SharedPreferences getSharedPreferences() {
        return mAppInfo.getActivity().getSharedPreferences(TT_EVENTS_BACKUP, Activity.MODE_PRIVATE);
    }

    /**
     * LOGGING sends through the recorder, STORE keeps events in memory, and PERSISTENCY writes
     * them to SharedPreferences.
     */
    private enum LogginState{
        LOGGING,
        STORE,
        PERSISTENCY,
    }
}
