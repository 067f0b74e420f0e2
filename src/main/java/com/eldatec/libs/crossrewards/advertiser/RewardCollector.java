package com.eldatec.libs.crossrewards.advertiser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Tracking the conversions and ask for rewards to advertised app
 *
 */
public class RewardCollector {

    private static final String PACKAGE_CROSS_REWARD = "com.eldatec.libs.crossrewards.advertised";
    private static final String CROSS_REWARD_RECEIVER = ".CrossRewardReceiver";
    private static final String CROSS_REWARD_ACTION = ".perform.ASK_REWARD";

    private static final String KEY_HAS_REWARD = "has_reward";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_FROM = "from";

    Context context;
    SharedPreferences preferences;
    private String appId;
    private boolean hasReward;
    private String token;
    private String advertisedAppId;

    public RewardCollector(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("reward_collector", Context.MODE_PRIVATE);
        // State survives process restarts, so a reply can still match a token issued earlier.
        restore();
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Return app id of the advertised game
     */
    public String getAdvertisedAppId() {
        return advertisedAppId;
    }

    /**
     * Marks a reward as received if the intent comes from the advertised app with the expected token
     */
    public void rewardReceived(Intent intent) {

        if(intent == null || advertisedAppId == null || !advertisedAppId.equals(intent.getStringExtra(KEY_FROM))) {
            return;
        }
        String token = intent.getStringExtra(KEY_TOKEN);
        // Only the token from the latest openAdvertisedApp matches, because generateToken
        // overwrites the previous one.
        if (token != null && token.equals(this.token)) {
            hasReward = true;
            persist();
        }
    }

    /**
     * Returns whether a reward was pending and clears it
     */
    public boolean collect() {
        // Reload first, since rewardReceived may have run on another instance sharing the
        // "reward_collector" preferences.
        restore();
        boolean result = hasReward;
        hasReward = false;
        // Clears the flag in storage too, so each reward is collected only once.
        persist();
        return result;
    }

    /**
     * Check if has one or more rewards to collect
     */
    public boolean checkHasReward() {
        restore();
        return hasReward;
    }

    /**
     * Open advertised app
     *
     * If the advertised app is installed we send a reward request to it and launch it,
     * otherwise we open google play for the app with referrer params
     *
     * @param advertisedAppBundle
     * @param advertisedAppId
     */
    public void openAdvertisedApp(String advertisedAppBundle, String advertisedAppId) {
        // Set before generateToken so that persist stores the new id and token together.
        this.advertisedAppId = advertisedAppId;
        generateToken();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(advertisedAppBundle);
        if (launchIntent != null) {
            // Send intent to advertised app
            sendRewardRequest(context, advertisedAppBundle);
            context.startActivity(launchIntent);

        } else {
            // Open google play with deeplink for install referrer
            Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, getGooglePlayUri(advertisedAppBundle));
            context.startActivity(googlePlayIntent);
        }
    }

    // Deeplink to google play with referrer params
    Uri getGooglePlayUri(String advertisedAppBundle) {
        StringBuilder url = new StringBuilder();
        // The referrer value is percent-encoded once (%3D is '=', %26 is '&'), so Play carries it
        // as one parameter decoding to "utm_source=<appId>&token=<token>". If setAppId was never
        // called, the text "null" is appended. The token is encoded twice, as the referrer is decoded
        // once and then its own parameters once more.
        url.append("market://details?id=").append(advertisedAppBundle).append("&referrer=utm_source%3D")
           .append(appId).append("%26")
           .append(KEY_TOKEN).append("%3D").append(Uri.encode(Uri.encode(token)));

        return Uri.parse(url.toString());
    }

    private void generateToken() {
        token = random(8);
        persist();
    }

    private void sendRewardRequest(Context context, String advertisedAppBundle) {
        Intent intent = new Intent();
        intent.setAction(PACKAGE_CROSS_REWARD + CROSS_REWARD_ACTION);
        intent.putExtra(KEY_FROM, appId);
        intent.putExtra(KEY_TOKEN, token);
        // Lets the broadcast reach the advertised app even if it is in the stopped state, e.g.
        // never launched or force-stopped.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setComponent(new ComponentName(advertisedAppBundle, PACKAGE_CROSS_REWARD + CROSS_REWARD_RECEIVER));
        context.sendBroadcast(intent);
    }

    private void persist() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_HAS_REWARD, hasReward);
        editor.putString(KEY_TOKEN, token);
        editor.putString(KEY_FROM, advertisedAppId);
        editor.apply();
    }

    private void restore() {
        hasReward = preferences.getBoolean(KEY_HAS_REWARD, false);
        token = preferences.getString(KEY_TOKEN, null);
        advertisedAppId = preferences.getString(KEY_FROM, null);
    }

    /**
     * The token is 8 chars, each in 32..127 from SecureRandom, i.e. 96^8 possible values; it can
     * include spaces and URL-special characters like '&', '%' and '='.
     */
    private static String random(int size) {
        // Random generator
        Random generator = new SecureRandom();

        StringBuilder randomStringBuilder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            // picks a char with code in the range 32..127
            randomStringBuilder.append((char) (generator.nextInt(96) + 32));
        }
        return randomStringBuilder.toString();
    }

}
