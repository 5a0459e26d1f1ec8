/*
 * Runs the agent end to end the way an app would, with Robolectric standing in for the device. It
 * creates the agent, registers it with the shared lifecycle manager and resumes. Then it hands
 * over a configuration with a key, logs a plain and a timed event, stops, and prints the records
 * that landed in the stream file under the cache directory. The waits keep calling syncSendRecords
 * while they poll.
 */
package com.privotec.publishingsdk;

import android.app.Activity;
import android.util.Base64;

import com.privotec.publishingsdk.analyticsagents.ttanalytics.TTAnalyticsAgent;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's example: what an app does with the agent, with Robolectric playing the device.
 * Run it with: mvn -B -ntp test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        final Map<String, Object> config = new HashMap<>();
        config.put("store", "google");
        config.put("gamePlatformVersion", "1.0.0");
        config.put("psdkLang", "en");
        config.put("geoCode", "US");
        // Set to false, records carry the userId anonymous rather than an advertising id, as the
        // agent's tests check.
        config.put("sendAndroidAdvertisersId", false);
        final TTAnalyticsAgent agent = new TTAnalyticsAgent(new PublishingSDKAppInfo(activity), config);
        final AppLifeCycleMgr lifeCycle = ServiceManager.instance().getAppLifeCycleMgr();
        lifeCycle.addListener(agent);
        // The resume comes before the key, as in an app; in a fresh process it is the first resume
        // and counts session 1.
        lifeCycle.onResume(activity);

        // The fetched configuration brings the key: one leading character, then Base64 of
        // region;stream;key;secret;token;expiration (made-up values).
        final String plainKey = "us-east-1;example-stream;EXAMPLEKEYID;EXAMPLESECRET;EXAMPLETOKEN;2030-01-01T00:00:00Z";
        config.put("key", "k" + Base64.encodeToString(plainKey.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        agent.onConfigurationFetched(config);

        // The file the records land in, named after the stream field of the key.
        final File stream = new File(activity.getCacheDir(), "ttpsdk/kinesis/streams/example-stream");
        awaitLines(agent, stream, 1);   // logging has started: the session start went out

        agent.logEvent("levelStart", new JSONObject().put("level", 1), false);
        agent.logEvent("levelPlay", new JSONObject().put("level", 1), true);
        agent.endTimedEvent("levelPlay", new JSONObject().put("score", 250));
        lifeCycle.onStop();

        // Waits for at least four records, since the ones logged above may still be queued.
        for (String record : awaitLines(agent, stream, 4)) {
            System.out.println(record);
        }
    }

    private static List<String> awaitLines(final TTAnalyticsAgent agent, final File stream, final int count) throws Exception {
        // Gives up after 10 s, checking every 20 ms and submitting each round so queued records
        // are written.
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            agent.syncSendRecords();
            if (stream.exists()) {
                final List<String> lines = Files.readAllLines(stream.toPath());
                if (lines.size() >= count) {
                    return lines;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("fewer than " + count + " records reached " + stream);
    }
}
