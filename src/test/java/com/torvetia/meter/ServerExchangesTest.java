package com.torvetia.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torvetia.meter.eula.PrivacyPolicyUtil;
import com.torvetia.meter.tdcp.TdcpSendUpgradeMsg;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nielsen.metersdk.utilities.MeterSdkPreferences;
import nielsen.metersdk.utilities.TokenUtil;

/**
 * The heartbeats, the upgrade, the compliance post and the privacy policy, against the server.
 */
public class ServerExchangesTest extends MeterTestBase {

    @Test
    public void periodicAndRequestedHeartbeatsReachTheServer() throws Exception {
        register();
        await(() -> heartbeatReasons().contains("login"));
        idle(Duration.ofHours(6));
        await(() -> heartbeatReasons().contains("periodic"));
        JSONObject heartbeat = posts("/heartbeat").get(0).getJSONObject("tdcp");
        assertEquals("P1", heartbeat.getJSONObject("data_object").getJSONObject("device").getString("panelist_id"));
        assertEquals("fullyFunctional", heartbeat.getJSONObject("cmd").getJSONObject("heartbeat").getString("meterState"));

        markMainServiceRunning();
        ITAMHeartbeatUtil.getInstance().sendEMMHeartbeat(context, ITAMHeartbeatUtil.EMMHeartbeatReason.APP_USAGE);
        await(() -> heartbeatReasons().contains("app_usage"));
    }

    private final List<Message> upgradeResults = Collections.synchronizedList(new ArrayList<>());
    private final Handler upgradeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            upgradeResults.add(Message.obtain(msg));
        }
    };

    private Message upgrade() throws InterruptedException {
        upgradeResults.clear();
        new TdcpSendUpgradeMsg(false).start(context, upgradeHandler, "com.torvetia.companionapp");
        await(() -> !upgradeResults.isEmpty());
        return upgradeResults.get(0);
    }

    @Test
    public void theUpgradeStoresBothTokensAndTheParametersOrReportsWhyNot() throws Exception {
        signIn();
        server.setUpgradeParams(new JSONObject().put("heartbeat_interval", "3600000"));
        Message success = upgrade();
        assertEquals(MeterAppMessageType.UPGRADE_SUCCESS.getValue(), success.what);
        assertEquals("token-upgraded", TokenUtil.getInstance().getAccessTokenString(context));
        assertEquals("refresher-upgraded", MeterSdkPreferences.getString(context, MeterSdkPreferences.PK_RT, null));
        assertEquals(3600000L, params.getLongPref(context, "heartbeat_interval"));
        assertTrue(params.getLongPref(context, "last_sync_time_as_long") > 0);

        // No parameters to set is not an upgrade.
        server.setUpgradeParams(new JSONObject());
        Message noParams = upgrade();
        assertEquals(MeterAppMessageType.UPGRADE_FAILED.getValue(), noParams.what);
        assertEquals(-801, noParams.arg1);

        params.putStringPref(context, "panelist_id", null);
        assertEquals(-906, upgrade().arg1);
        params.putStringPref(context, "panelist_id", "P1");
        server.close();
        assertEquals(-800, upgrade().arg1);
    }

    private List<JSONObject> compliancePosts() {
        return posts("/compliance");
    }

    @Test
    public void complianceSendsOnlyChangedValuesOfAPanelist() throws Exception {
        Intent connected = new Intent("com.torvetia.intent.VPN_CONNECTION_STATE").putExtra("status", true);
        broadcast(connected);
        idle(Duration.ofSeconds(1));
        assertTrue(compliancePosts().isEmpty());

        signIn();
        broadcast(connected);
        await(() -> compliancePosts().size() == 1);
        JSONObject post = compliancePosts().get(0);
        assertEquals("P1", post.getString("panelist_id"));
        JSONArray parameters = post.getJSONArray("parameter_list");
        assertEquals(1, parameters.length());
        assertEquals("vpnPermission", parameters.getJSONObject(0).getString("parameter_key"));
        assertEquals("connect", parameters.getJSONObject(0).getString("parameter_value"));
        assertTrue(called("cancelNotification"));

        broadcast(connected);
        broadcast(new Intent("com.torvetia.intent.VPN_CONNECTION_STATE").putExtra("status", false));
        await(() -> compliancePosts().size() == 2);
        idle(Duration.ofSeconds(1));
        assertEquals(2, compliancePosts().size());
        assertEquals("disconnect", compliancePosts().get(1).getJSONArray("parameter_list").getJSONObject(0)
                .getString("parameter_value"));
    }

    @Test
    public void privacyPolicyLinksAreSavedAndThePolicyDownloaded() throws Exception {
        register();
        JSONArray policies = new JSONArray()
                .put(new JSONObject().put("language", "en").put("default", true).put("link", server.getBaseUrl() + "privacy"))
                .put(new JSONObject().put("language", "de").put("default", false).put("link", server.getBaseUrl() + "privacy"));
        int id = server.queueCommand("M1", "setParam", new JSONObject().put("privacy_policy_links", policies)
                .put("createTime", 1700000000000L));
        broadcast(new Intent("com.torvetia.intent.ACTION_CHECK_FOR_COMMANDS"));
        await(() -> !acks(id).isEmpty());
        await(() -> "1700000000000".equals(params.getStringPref(context, "privacy.policy.version")));
        assertEquals(1, params.getParamValues(context, "privacy.policy.links").size());
        File policy = new File(params.getStringPref(context, "privacy.policy.path"));
        assertEquals(PrivacyPolicyUtil.getInstance().getPrivacyFileName(context), policy.getName());
        assertTrue(new String(Files.readAllBytes(policy.toPath())).contains("/privacy"));

        // The default policy comes from the download link.
        policy.delete();
        PrivacyPolicyUtil.getInstance().getDefaultPrivacyPolicy(context);
        await(() -> PrivacyPolicyUtil.DEFAULT_PRIVACY_VERSION.equals(params.getStringPref(context, "privacy.policy.version")));
        assertTrue(policy.exists());
    }
}
