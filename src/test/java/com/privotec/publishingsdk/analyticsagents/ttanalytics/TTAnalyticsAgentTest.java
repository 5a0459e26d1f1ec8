/*
 * Checks TTAnalyticsAgent through the same path an app uses. An agent built on a Robolectric
 * Activity is registered with the shared AppLifeCycleMgr and resumed, and a configuration carrying
 * a Base64 key starts logging. Each record is then read back as one JSON line of the stream file
 * in the cache directory. Statics are cleared before each test so it behaves like a fresh process,
 * a fake Play services can be installed to answer the advertising-id transactions, and the helpers
 * poll the file while calling syncSendRecords.
 */
package com.privotec.publishingsdk.analyticsagents.ttanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;

import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TTAnalyticsAgentTest {
    private static final String STREAM = "test-stream";
    /**
     * Six fields separated by semicolons, the second naming the stream file; the bad-key test
     * drops the last field.
     */
    private static final String GOOD_KEY = "us-east-1;" + STREAM + ";KEYID;SECRET;TOKEN;2030-01-01T00:00:00Z";
    private static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // Clears the statics before the Activity is built, so no agent from an earlier test stays
        // registered.
        newProcess();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void configurationStartsLoggingToTheStream() throws Exception {
        final TTAnalyticsAgent agent = launch(config("geoCode", "IL"));
        agent.onConfigurationFetched(keyed(config("geoCode", "IL")));

        final JSONObject start = awaitEvents(agent, "sessionStart", 1).get(0);
        assertEquals("google", start.getString("store"));
        assertEquals("2.0", start.getString("gameVersion"));
        assertEquals("en", start.getString("psdkLang"));
        assertEquals("IL", start.getString("geoCode"));
        // Robolectric gives each test fresh preferences, so the stored session number goes from 0
        // to 1 on the first resume.
        assertEquals("1", start.getString("sessionIndex"));
        assertEquals(mActivity.getPackageName(), start.getString("bundleID"));
        assertEquals("mobile", start.getString("internetConnectionState"));
    }

    @Test
    public void logEventIsSentToTheStream() throws Exception {
        final TTAnalyticsAgent agent = started(config());
        final JSONObject start = events("sessionStart").get(0);

        assertTrue(agent.logEvent("levelStart", new JSONObject().put("level", 3), false));
        final JSONObject event = awaitEvents(agent, "levelStart", 1).get(0);
        assertEquals("logEvent", event.getString("type"));
        assertEquals("anonymous", event.getString("userId"));
        assertEquals(start.getString("sessionId"), event.getString("sessionId"));
        assertEquals("1", event.getString("sessionIndex"));
        assertEquals(3, event.getJSONObject("params").getInt("level"));
        assertEquals(mActivity.getPackageName(), event.getString("bundleID"));
        assertEquals("google", event.getString("store"));
        assertEquals(1, event.getInt("logEventCounter"));
        assertEquals(1, event.getInt("sentEventCounter"));
        assertFalse(event.getString("uniqueIndex").isEmpty());
        assertFalse(event.getString("time").isEmpty());
    }

    @Test
    public void timedEventIsSentOnceWithItsDurations() throws Exception {
        Locale.setDefault(Locale.GERMANY); // a decimal comma must not reach the durations
        final TTAnalyticsAgent agent = started(config());

        assertTrue(agent.logEvent("level", new JSONObject().put("a", 1).put("b", 1), true));
        // 90 s of foreground time, which the expected durations below show as 1.500.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
        // Params given at the end are merged over those given at the start: a stays 1 and b
        // becomes 2.
        assertTrue(agent.endTimedEvent("level", new JSONObject().put("b", 2)));
        // An event that was never started is refused, and nothing is sent for it.
        assertFalse(agent.endTimedEvent("neverStarted", null));

        final JSONObject params = awaitEvents(agent, "level", 1).get(0).getJSONObject("params");
        assertEquals(1, params.getInt("a"));
        assertEquals(2, params.getInt("b"));
        assertTrue(params.has("eventDuration"));
        assertEquals("1.500", params.getString("totalGameDuration"));
        assertEquals("1.500", params.getString("gameDuration"));
        assertFalse(params.has("ttAnalyticsStartTime"));
        assertTrue(events("neverStarted").isEmpty());
    }

    @Test
    public void onlyAResumeAfterALongStopStartsASession() throws Exception {
        final TTAnalyticsAgent agent = started(config());
        final String firstSession = events("sessionStart").get(0).getString("sessionId");

        lifeCycle().onStop();
        // 10 s is under NEW_SESSION_STOP_MILLIS (30 s), so the resume is ALCRS_RESUME and the
        // session id stays.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        lifeCycle().onResume(mActivity);
        agent.logEvent("afterShortStop", null, false);
        assertEquals(firstSession, awaitEvents(agent, "afterShortStop", 1).get(0).getString("sessionId"));

        lifeCycle().onStop();
        // 31 s is over 30 s, so the resume is ALCRS_NEW_SESSION and the stored session number goes
        // from 1 to 2.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        lifeCycle().onResume(mActivity);
        agent.onConfigurationFetched(keyed(config()));
        // The stream file still holds the first session start, so the second is at index 1.
        final JSONObject second = awaitEvents(agent, "sessionStart", 2).get(1);
        assertNotEquals(firstSession, second.getString("sessionId"));
        assertEquals("2", second.getString("sessionIndex"));
    }

    @Test
    public void eventsWhileStoppedWaitInPreferencesUntilResume() throws Exception {
        final TTAnalyticsAgent agent = started(config());

        assertTrue(agent.logEvent("openTimed", null, true));
        lifeCycle().onStop();
        assertTrue(agent.logEvent("whileStopped", null, false));
        // Waits for the record of the stop itself before reading the backup.
        awaitEvents(agent, "onStopped called", 1);
        final Set<String> stored = preferences().getStringSet(agent.TT_EVENTS_BACKUP, null);
        // Two entries: the still-open timed event and the event logged while stopped.
        assertEquals(2, stored.size());
        assertTrue(events("openTimed").isEmpty());
        assertTrue(events("whileStopped").isEmpty());

        // Resuming is expected to send both and empty the backup set.
        lifeCycle().onResume(mActivity);
        awaitEvents(agent, "openTimed", 1);
        awaitEvents(agent, "whileStopped", 1);
        assertTrue(preferences().getStringSet(agent.TT_EVENTS_BACKUP, null).isEmpty());
    }

    @Test
    public void recordsUnconfirmedAtStopAreReplayedByTheNextLaunch() throws Exception {
        final TTAnalyticsAgent agent = started(config());
        agent.logEvent("beforeStop", null, false);
        final JSONObject sent = awaitEvents(agent, "beforeStop", 1).get(0);
        lifeCycle().onStop();
        // Waits until the stop has written records to the submit backup set.
        await("the submit backup", () -> !preferences().getStringSet(agent.TT_EVENTS_SUBMIT_BACKUP, Collections.<String>emptySet()).isEmpty());

        // Only the statics are cleared; the preferences and the stream file stay, as they would
        // across a real relaunch.
        newProcess();
        final TTAnalyticsAgent relaunched = started(config());
        // The stream holds the original at index 0 and the replay at index 1, which must keep its
        // uniqueIndex and counter.
        final JSONObject replayed = awaitEvents(relaunched, "beforeStop", 2).get(1);
        assertEquals(sent.getString("uniqueIndex"), replayed.getString("uniqueIndex"));
        assertEquals(sent.getInt("sentEventCounter"), replayed.getInt("sentEventCounter"));
    }

    @Test
    public void timerSubmitsEveryInterval() throws Exception {
        final TTAnalyticsAgent agent = launch(config("interval", "1"));
        agent.onConfigurationFetched(keyed(config("interval", "1")));
        // No agent is passed, so nothing calls syncSendRecords: with interval set to 1, the
        // session start must reach the stream without the test submitting.
        awaitEvents(null, "sessionStart", 1);
    }

    @Test
    public void userIdIsTheAdvertisingId() throws Exception {
        // limitAdTracking false, so the fake service answers 0 for the flag.
        installPlayServices(false);
        started(config());
        assertEquals(AD_ID, events("sessionStart").get(0).getString("userId"));
    }

    @Test
    public void userIdIsAnonymousWhenTrackingIsLimitedOrIdsAreNotSent() throws Exception {
        installPlayServices(true);
        started(config());
        assertEquals("anonymous", events("sessionStart").get(0).getString("userId"));

        // Clears the cached AdInfo so the id is fetched again, with tracking not limited this
        // time.
        newProcess();
        installPlayServices(false);
        // Here the flag arrives as the text false, and the user id must still be anonymous.
        final TTAnalyticsAgent agent = started(config("sendAndroidAdvertisersId", "false"));
        // The first part's session start is still on the stream, so this launch's is at index 1.
        assertEquals("anonymous", awaitEvents(agent, "sessionStart", 2).get(1).getString("userId"));
    }

    @Test
    public void badOrMissingKeyKeepsEventsBufferedUntilAGoodKey() throws Exception {
        final TTAnalyticsAgent agent = launch(config());
        // Five fields, with no expiration: this key must not start logging.
        agent.onConfigurationFetched(config("key", encode("us-east-1;" + STREAM + ";KEYID;SECRET;TOKEN")));
        // A configuration without any key must not start logging either.
        agent.onConfigurationFetched(config());
        assertTrue(agent.logEvent("waiting", null, false));
        assertEquals("STORE", String.valueOf(agent.mState));
        // No record has been written, so the stream file does not exist yet.
        assertFalse(stream().exists());

        agent.onConfigurationFetched(keyed(config()));
        awaitEvents(agent, "waiting", 1);
    }

    @Test
    public void corruptBackupEntryBecomesAnExceptionEvent() throws Exception {
        // Plants an entry that is not valid JSON in the submit backup before the agent is created.
        preferences().edit().putStringSet("ttEventsSubmitBackup", Collections.singleton("{not json")).commit();
        final TTAnalyticsAgent agent = started(config());
        final JSONObject event = awaitEvents(agent, "Exception::ctor backup", 1).get(0);
        assertFalse(event.getJSONObject("params").getString("error").isEmpty());
    }

    /** Robolectric keeps the SDK's statics from test to test: each test starts as a new process. */
    private static void newProcess() throws Exception {
        // Both fields are private statics, so they are reached by reflection and set to null.
        for (Field field : new Field[] {ServiceManager.class.getDeclaredField("sInstance"),
                AdvertisingIdClient.class.getDeclaredField("sAdInfo")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static AppLifeCycleMgr lifeCycle() {
        return ServiceManager.instance().getAppLifeCycleMgr();
    }

    /**
     * Every config carries store, gamePlatformVersion and psdkLang; the pairs given add to or
     * override them, with the key at even and the value at odd positions.
     */
    private static Map<String, Object> config(final Object... keysAndValues) {
        final Map<String, Object> config = new HashMap<>();
        config.put("store", "google");
        config.put("gamePlatformVersion", "2.0");
        config.put("psdkLang", "en");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return config;
    }

    private static Map<String, Object> keyed(final Map<String, Object> config) {
        // Mutates and returns the same map, so the caller's config gains the key too.
        config.put("key", encode(GOOD_KEY));
        return config;
    }

    private static String encode(final String fields) {
        return "k" + Base64.encodeToString(fields.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Creates the agent as the app does and resumes it. */
    private TTAnalyticsAgent launch(final Map<String, Object> config) {
        final TTAnalyticsAgent agent = new TTAnalyticsAgent(new PublishingSDKAppInfo(mActivity), config);
        lifeCycle().addListener(agent);
        // Resuming right after adding means this agent hears the first resume, which is
        // ALCRS_RESTART_APP in a fresh process.
        lifeCycle().onResume(mActivity);
        return agent;
    }

    /** Launches, hands on a good key and waits until logging has started. */
    private TTAnalyticsAgent started(final Map<String, Object> config) throws Exception {
        final TTAnalyticsAgent agent = launch(config);
        agent.onConfigurationFetched(keyed(config));
        // Counts the session starts already on the stream, so a relaunch in the same test waits
        // for one more.
        awaitEvents(agent, "sessionStart", events("sessionStart").size() + 1);
        return agent;
    }

    private void installPlayServices(final boolean limitAdTracking) {
        final String playServices = AdvertisingIdClient.PLAY_SERVICES_PACKAGE;
        final PackageInfo info = new PackageInfo();
        info.packageName = playServices;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = playServices;
        // Installing the package makes the installed check in getAdvertisingIdInfo pass.
        shadowOf(mActivity.getPackageManager()).installPackage(info);
        final Binder service = new Binder() {
            @Override
            protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) {
                // Fails the call unless the client wrote the expected interface token.
                data.enforceInterface(AdvertisingIdClient.SERVICE_INTERFACE);
                // Written first because transact reads an exception header before the answer.
                reply.writeNoException();
                // Code 1 answers the id; any other code answers the limit flag as 0 or 1.
                if (code == AdvertisingIdClient.TRANSACTION_GET_ID) {
                    reply.writeString(AD_ID);
                } else {
                    reply.writeInt(limitAdTracking ? 1 : 0);
                }
                return true;
            }
        };
        // Routes a bind for the advertising-id intent to this binder.
        shadowOf(mActivity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AdvertisingIdClient.SERVICE_ACTION).setPackage(playServices),
                new ComponentName(playServices, "AdvertisingIdService"), service);
    }

    private SharedPreferences preferences() {
        // The agent's backup preferences file; the corrupt-entry test writes ttEventsSubmitBackup
        // into it by name.
        return mActivity.getSharedPreferences("ttEventsBackup", Context.MODE_PRIVATE);
    }

    private File stream() {
        // The path the records of STREAM land in, matching the second field of GOOD_KEY.
        return new File(mActivity.getCacheDir(), "ttpsdk/kinesis/streams/" + STREAM);
    }

    /** The records on the stream that carry this event name or type. */
    private List<JSONObject> events(final String name) throws Exception {
        final List<JSONObject> events = new ArrayList<>();
        if (stream().exists()) {
            for (String line : Files.readAllLines(stream().toPath())) {
                final JSONObject record = new JSONObject(line);
                // A record counts when either its eventName or its type equals the name; a missing
                // field reads as empty.
                if (name.equals(record.optString("eventName")) || name.equals(record.optString("type"))) {
                    events.add(record);
                }
            }
        }
        return events;
    }

    /** Waits until count such records are on the stream; with an agent, submits while waiting. */
    private List<JSONObject> awaitEvents(final TTAnalyticsAgent agent, final String name, final int count) throws Exception {
        // With a null agent the test submits nothing, which the timer test relies on.
        await(count + " x " + name, () -> {
            if (agent != null) {
                agent.syncSendRecords();
            }
            return events(name).size() >= count;
        });
        return events(name);
    }

    private static void await(final String what, final Callable<Boolean> done) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        // Checks first, so a condition that already holds returns without sleeping.
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Runs what is queued on the main looper each round, since Robolectric does not run it
            // by itself while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
