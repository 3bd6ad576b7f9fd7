package com.torvetia.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torvetia.meter.tdcp.AckQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import nielsen.metersdk.MeterStatus;
import nielsen.metersdk.fdl.FDLSendService;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.utilities.MeterSdkPreferences;

/**
 * The server's commands through the command queue: each runs and is acked.
 */
public class CommandQueueTest extends MeterTestBase {

    private String state() {
        return params.getStringPref(context, "meter_state_output_string");
    }

    private JSONObject awaitAck(int id) throws InterruptedException {
        await(() -> !acks(id).isEmpty());
        return acks(id).get(0);
    }

    private int queue(String name, JSONObject data) throws Exception {
        return server.queueCommand("M1", name, data);
    }

    private void checkNow() {
        broadcast(new Intent("com.torvetia.intent.ACTION_CHECK_FOR_COMMANDS"));
    }

    @Test
    public void commandsRunAndAreAcked() throws Exception {
        register();
        server.setConfig(new JSONObject().put("cmd_retry_count", "5"));
        int setParam = queue("setParam", new JSONObject().put("forgot_password_links", links("https://forgot.example/"))
                .put("heartbeat_interval", "7200000"));
        int getParam = queue("getParam", new JSONObject());
        int status = queue("status", new JSONObject());
        int config = queue("config", new JSONObject());
        int reg = queue("reg", new JSONObject().put("uid", "U1"));
        int silent = queue("goSilent", new JSONObject().put("mode", "true"));
        int meterOff = queue("meter", new JSONObject().put("on", "false"));
        int meterOn = queue("meter", new JSONObject().put("on", "true"));
        int getFdl = queue("getFdl", new JSONObject());
        checkNow();

        JSONObject ack = awaitAck(setParam);
        assertEquals("setParam", ack.getString("name"));
        assertEquals("0", ack.getString("status_code"));
        assertEquals(7200000L, params.getLongPref(context, "heartbeat_interval"));
        assertEquals("https://forgot.example/", LinkUtils.getInstance().selectLink(context, "forgot_password_links", true));
        assertTrue(awaitAck(getParam).has("params"));
        assertEquals("fullyFunctional", awaitAck(status).getJSONObject("statusCmdResponse").getString("meterState"));
        assertEquals("configAck", awaitAck(config).getString("name"));
        assertEquals(5, params.getIntPref(context, "cmd_retry_count"));
        assertEquals("regAck", awaitAck(reg).getString("name"));
        assertTrue(server.received("/cmd").stream().anyMatch(q -> q.contains("cmd=reg") && q.contains("uid=U1")));
        awaitAck(silent);
        assertEquals("silent", state());
        // Silent mode ignores the meter switch.
        awaitAck(meterOff);
        assertEquals("silent", state());
        int silentOff = queue("goSilent", new JSONObject().put("mode", "false"));
        int meterOff2 = queue("meter", new JSONObject().put("on", "false"));
        awaitAck(meterOn);
        awaitAck(silentOff);
        awaitAck(meterOff2);
        assertEquals("meterOff", state());
        int meterOn2 = queue("meter", new JSONObject().put("on", "true"));
        awaitAck(meterOn2);
        assertEquals("fullyFunctional", state());
        assertEquals("getFdlAck", awaitAck(getFdl).getString("name"));
        Intent fdl = shadowOf(context).getNextStartedService();
        while (fdl != null && !FDLSendService.class.getName().equals(fdl.getComponent().getClassName())) {
            fdl = shadowOf(context).getNextStartedService();
        }
        assertNotNull(fdl);
    }

    @Test
    public void theEventLogIsPostedAndAcked() throws Exception {
        register();
        int getEventLog = queue("getEventLog", new JSONObject());
        checkNow();
        assertEquals("getEventLogAck", awaitAck(getEventLog).getString("name"));
        await(() -> !server.received("/eventlog").isEmpty());
        await(() -> MeterStatus.getInstance().getTimeOfEventLogUpload(context) > 0);
    }

    @Test
    public void unregisteredCommandsAreRefusedWithOneAndResetShowsTheSignIn() throws Exception {
        register();
        int unreg = queue("unreg", new JSONObject());
        checkNow();
        assertEquals("0", awaitAck(unreg).getString("status_code"));
        await(() -> "unregistered".equals(state()));
        assertTrue(called("stop") && called("start"));

        int status = queue("status", new JSONObject());
        int reg = queue("reg", new JSONObject());
        JSONObject refused = awaitAck(status);
        assertEquals("status", refused.getString("cmd"));
        assertEquals("1", refused.getString("status_code"));
        // REG is accepted in the unregistered state and registers the meter again.
        assertEquals("regAck", awaitAck(reg).getString("name"));
        await(() -> "fullyFunctional".equals(state()));

        int reset = queue("reset", new JSONObject());
        awaitAck(reset);
        await(() -> called("showSignInUI"));
        assertEquals("unregistered", state());
    }

    @Test
    public void aFailedCheckIsRetried() throws Exception {
        register();
        String token = MeterSdkPreferences.getString(context, MeterSdkPreferences.PK_AT, null);
        MeterSdkPreferences.putString(context, MeterSdkPreferences.PK_AT, "unknown-token");
        int checks = server.received("/cmd").size();
        int status = queue("status", new JSONObject());
        checkNow();
        await(() -> server.received("/cmd").size() > checks);
        MeterSdkPreferences.putString(context, MeterSdkPreferences.PK_AT, token);
        // The retry, a second later, gets the command.
        awaitAck(status);
        assertTrue(server.received("/cmd").size() >= checks + 2);
    }

    @Test
    public void aListEndingInACommandWithoutAnIdWaitsForTheAcceptedOneAndChecksAgain() throws Exception {
        register();
        server.queueCommands("M1", new JSONArray().put(new JSONObject().put("name", "status").put("id", 90).put("data", new JSONObject()))
                .put(new JSONObject().put("name", "status").put("id", 0).put("data", new JSONObject())));
        int getParam = queue("getParam", new JSONObject());
        checkNow();
        awaitAck(90);
        // The accepted command's report ends the list, and the queue is checked for the next one.
        awaitAck(getParam);
    }

    @Test
    public void failedAcksKeptForRetryEachKeepTheirOwnKey() throws Exception {
        AckQueue acks = AckQueue.getInstance();
        acks.add(context, new JSONObject().put("id", 1));
        acks.add(context, new JSONObject().put("id", 2));
        // The first was sent on retry; the next failed ack must not take the second one's key.
        acks.remove(context, "0");
        acks.add(context, new JSONObject().put("id", 3));
        Set<Integer> ids = new HashSet<>();
        for (JSONObject ack : acks.getQueue(context).values()) {
            ids.add(ack.getInt("id"));
        }
        assertEquals(Set.of(2, 3), ids);
    }

    @Test
    public void aParameterThatCannotBeStoredIsAckedWithOneAndEndsTheSetting() throws Exception {
        register();
        long heartbeat = params.getLongPref(context, "heartbeat_interval");
        int setParam = queue("setParam", new JSONObject().put("cmd_retry_count", "9")
                .put("heartbeat_interval", "-5").put("cmd_check_initial_period", "1234"));
        checkNow();
        assertEquals("1", awaitAck(setParam).getString("status_code"));
        assertEquals(9, params.getIntPref(context, "cmd_retry_count"));
        assertEquals(heartbeat, params.getLongPref(context, "heartbeat_interval"));
        assertEquals(60000L, params.getLongPref(context, "cmd_check_initial_period"));
    }

    @Test
    public void commandsRefusedWhileTheEulaIsPendingNeitherRunNorAck() throws Exception {
        params.putLongPref(context, "cmd_retry_period", 1000L);
        signIn();
        assertEquals("eula", state());
        int reg = queue("reg", new JSONObject());
        int checks = server.received("/cmd").size();
        checkNow();
        await(() -> server.received("/cmd").size() > checks);
        idle(Duration.ofSeconds(5));
        assertTrue(acks(reg).isEmpty());
        assertTrue(server.received("/cmd").stream().noneMatch(q -> q.contains("cmd=reg")));
        assertEquals("eula", state());
    }
}
