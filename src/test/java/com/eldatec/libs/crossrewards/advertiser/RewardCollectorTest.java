/*
 * Robolectric tests of RewardCollector's reward handshake. Opening an installed advertised app
 * broadcasts a reward request carrying a token and then launches the app. Opening a missing app
 * instead opens a Play store link whose referrer carries that token. Replies fed to rewardReceived
 * mark a reward pending only when they come from the latest advertised app with its latest token,
 * and collect consumes that reward once. Before each test, setup makes BUNDLE an installed
 * launchable package, so "com.example.missing" is the only absent one.
 */
package com.eldatec.libs.crossrewards.advertiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardCollectorTest {

    private static final String BUNDLE = "com.example.advertised";
    private static final String OWN_ID = "own-app";
    private static final String ADVERTISED_ID = "advertised-app";

    /**
     * Robolectric's shadow of this application records sent broadcasts and started activities,
     * which the tests read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installAdvertisedApp() {
        ComponentName main = new ComponentName(BUNDLE, BUNDLE + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity and its MAIN/LAUNCHER filter are both registered so the package resolves as
        // installed and launchable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private RewardCollector newCollector() {
        RewardCollector collector = new RewardCollector(app);
        // OWN_ID is what the request's "from" extra and the referrer's utm_source are expected to
        // equal.
        collector.setAppId(OWN_ID);
        return collector;
    }

    /** Opens the installed advertised app and returns the token of its reward request. */
    private String open(RewardCollector collector, String advertisedAppId) {
        collector.openAdvertisedApp(BUNDLE, advertisedAppId);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The shadow keeps every broadcast sent so far, so the last one belongs to this call when
        // a test opens apps more than once.
        return sent.get(sent.size() - 1).getStringExtra("token");
    }

    private static Intent reply(String from, String token) {
        // A reply carries only the sender id and the token, the two values rewardReceived is
        // tested against.
        return new Intent().putExtra("from", from).putExtra("token", token);
    }

    @Test
    public void installedAppGetsRewardRequestAndIsLaunched() {
        newCollector().openAdvertisedApp(BUNDLE, ADVERTISED_ID);

        Intent request = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.eldatec.libs.crossrewards.advertised.perform.ASK_REWARD", request.getAction());
        assertEquals(new ComponentName(BUNDLE, "com.eldatec.libs.crossrewards.advertised.CrossRewardReceiver"),
                request.getComponent());
        assertEquals(OWN_ID, request.getStringExtra("from"));
        // Without this flag Android does not deliver broadcasts to packages that have never been
        // started, such as a freshly installed advertised app.
        assertTrue((request.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
        assertEquals(BUNDLE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void missingAppOpensPlayWhoseReferrerCarriesTheToken() {
        // Each fresh collector draws a new token, so repeating the round checks that varied token
        // values survive the nested referrer encoding.
        for (int i = 0; i < 20; i++) {
            RewardCollector collector = newCollector();
            collector.openAdvertisedApp("com.example.missing", ADVERTISED_ID);

            Uri market = shadowOf(app).getNextStartedActivity().getData();
            assertTrue(market.toString().startsWith("market://details?id=com.example.missing&"));
            // Read back as the advertised app would from its install referrer.
            Uri referrer = Uri.parse("?" + market.getQueryParameter("referrer"));
            assertEquals(OWN_ID, referrer.getQueryParameter("utm_source"));
            collector.rewardReceived(reply(ADVERTISED_ID, referrer.getQueryParameter("token")));
            assertTrue("token lost in " + market, collector.collect());
        }
    }

    @Test
    public void replyWithLatestTokenMarksRewardPending() {
        RewardCollector collector = newCollector();
        String token = open(collector, ADVERTISED_ID);
        assertFalse(collector.checkHasReward());

        collector.rewardReceived(reply(ADVERTISED_ID, token));
        assertTrue(collector.checkHasReward());
        // A second true result shows that checkHasReward does not consume the pending reward.
        assertTrue(collector.checkHasReward());
    }

    @Test
    public void otherRepliesAreIgnored() {
        RewardCollector collector = newCollector();
        String older = open(collector, ADVERTISED_ID);
        String token = open(collector, ADVERTISED_ID);

        // A null intent, an altered token, a different sender and a superseded token must each
        // leave no reward pending.
        collector.rewardReceived(null);
        collector.rewardReceived(reply(ADVERTISED_ID, token + "x"));
        collector.rewardReceived(reply("other-app", token));
        collector.rewardReceived(reply(ADVERTISED_ID, older));
        assertFalse(collector.checkHasReward());
    }

    @Test
    public void rewardIsCollectedOnce() {
        RewardCollector collector = newCollector();
        // With no reply received yet, collect has nothing to take.
        assertFalse(collector.collect());
        collector.rewardReceived(reply(ADVERTISED_ID, open(collector, ADVERTISED_ID)));

        assertTrue(collector.collect());
        assertFalse(collector.checkHasReward());
        // The first collect consumed the reward, so a second one finds none.
        assertFalse(collector.collect());
    }

    @Test
    public void advertisedAppIdIsTheLatestOpened() {
        RewardCollector collector = newCollector();
        open(collector, "first-app");
        open(collector, ADVERTISED_ID);
        assertEquals(ADVERTISED_ID, collector.getAdvertisedAppId());
    }

    @Test
    public void newInstanceSeesTheSharedState() {
        // Separate instances open, reply and collect, which shows the pending reward and token
        // live beyond any one instance.
        String token = open(newCollector(), ADVERTISED_ID);

        RewardCollector restarted = newCollector();
        assertEquals(ADVERTISED_ID, restarted.getAdvertisedAppId());
        restarted.rewardReceived(reply(ADVERTISED_ID, token));
        assertTrue(newCollector().collect());
        assertFalse(restarted.checkHasReward());
    }
}
