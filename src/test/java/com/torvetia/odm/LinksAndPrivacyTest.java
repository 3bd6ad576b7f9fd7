package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.RewardsWebViewActivity;
import com.torvetia.odm.metersdkapplication.SignInActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rewards page, the links that wait for their link lists, and the privacy policy.
 */
public class LinksAndPrivacyTest extends AppTestBase {

    private void online(boolean online) {
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    /** The policy page of the privacy dialog that the app shows now. */
    private ShadowWebView privacyDialog() {
        app.sendBroadcast(new Intent("com.torvetia.intent.DISPLAY_PRIVACY_DIALOG"));
        idle(Duration.ofMillis(200));
        return shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.message));
    }

    private final Set<String> viewed = new HashSet<>();

    /** Whether the app has opened the links (ACTION_VIEW) by now. */
    private boolean viewed(List<String> links) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                viewed.add(String.valueOf(i.getData()));
            }
        }
        return viewed.containsAll(links);
    }

    private String raw(int id) throws Exception {
        try (InputStream in = app.getResources().openRawResource(id)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void rewardsAndLinksOpenOnceTheLinkListsHoldThem() throws Exception {
        register();
        // The SDK shows sign-in again; its links wait while their lists are empty.
        app.sendBroadcast(new Intent("com.torvetia.intent.SHOW_SIGN_IN_UI"));
        Activity signIn = awaitNext(SignInActivity.class);
        signIn.findViewById(R.id.forgotPassword).performClick();
        signIn.findViewById(R.id.register_now).performClick();
        signIn.findViewById(R.id.privacy_policy).performClick();
        String base = server.getBaseUrl();
        List<String> links = List.of(base + "forgot", base + "enrol", base + "policy");
        idle(Duration.ofSeconds(1));
        viewed(links);
        assertTrue(viewed.isEmpty());
        server.setConfig(new JSONObject().put("enable_rewards_url", "true").put("rewards_links", link(base + "rewards"))
                .put("forgot_password_links", link(links.get(0))).put("enrollment_links", link(links.get(1)))
                .put("privacy_policy_links", link(links.get(2))));
        command("config", new JSONObject(), () -> viewed(links));

        // Home's rewards box opens the rewards page; Close cancels it.
        next(new Intent(app, NielsenMobileMeterActivity.class)).findViewById(R.id.rewardContent).performClick();
        Activity rewards = awaitNext(RewardsWebViewActivity.class);
        assertEquals(base + "rewards", shadowOf((WebView) rewards.findViewById(R.id.message)).getLastLoadedUrl());
        rewards.findViewById(R.id.close_button).performClick();
        assertTrue(rewards.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rewards).getResultCode());
    }

    @Test
    public void thePolicyOpensOnlineAndItsStoredOrBundledCopyShowsOffline() throws Exception {
        // Without a valid panelist, the generic policy.
        signInScreen();
        assertEquals(raw(R.raw.generic_privacy), privacyDialog().getLastLoadDataWithBaseURL().data);
        ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();

        // A panelist offline, with no copy stored yet: the bundled policy.
        Activity main = register();
        online(false);
        assertEquals(raw(R.raw.privacy), privacyDialog().getLastLoadDataWithBaseURL().data);
        ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();

        // Online, Settings' privacy row opens the policy link and stores the current copy.
        online(true);
        String policy = server.getBaseUrl() + "policy";
        server.setConfig(new JSONObject().put("privacy_policy_links", link(policy)));
        command("config", new JSONObject(), () -> !params.getParamValues(app, "privacy_policy_links").isEmpty());
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_settings);
        idle(Duration.ofMillis(500));
        assertNull(params.getStringPref(app, "privacy.policy.path"));
        main.findViewById(R.id.nielsen_mobile).performClick();
        await(() -> viewed(List.of(policy)) && params.getStringPref(app, "privacy.policy.path") != null);

        // Offline again: the stored copy.
        online(false);
        String stored = params.getStringPref(app, "privacy.policy.path");
        assertEquals(stored, privacyDialog().getLastLoadedUrl());
        assertTrue(Files.readString(Path.of(stored)).contains("Stand-in page /privacy"));
    }
}
