package com.torvetia.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torvetia.meter.MeterEngineStateMachine.FSM_EVENTS;
import com.torvetia.meter.eula.EulaUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The meter engine's state machine as the wrapper drives it, with the loading levels it announces.
 */
public class StateMachineTest extends MeterTestBase {

    private String state() {
        return params.getStringPref(context, "meter_state_output_string");
    }

    private String event(FSM_EVENTS event) {
        return event(event.ordinal());
    }

    private String event(int event) {
        broadcast(new Intent("com.torvetia.intent.SET_FSM_STATE").putExtra("meter_state", event));
        return state();
    }

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void eventsMoveTheStateAsTheTableSays() throws Exception {
        register();
        shadowOf(context).clearBroadcastIntents();
        assertEquals("meterOff", event(FSM_EVENTS.METER_OFF));
        assertEquals("meterOff", event(FSM_EVENTS.SILENT_ON));
        assertEquals("fullyFunctional", event(FSM_EVENTS.METER_ON));
        assertEquals("silent", event(FSM_EVENTS.SILENT_ON));
        assertEquals("silent", event(FSM_EVENTS.METER_OFF));
        assertEquals("fullyFunctional", event(FSM_EVENTS.SILENT_OFF));
        assertEquals("fullyFunctional", event(42));
        assertTrue(broadcastActions().contains("com.torvetia.intent.POST_EULA_LOADING_LEVEL"));
        assertFalse(broadcastActions().contains("com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL"));

        assertEquals("unregistered", event(FSM_EVENTS.UNREG));
        assertTrue(broadcastActions().contains("com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL"));
        assertFalse(params.getBoolPref(context, "is_registered"));
        assertEquals("unregistered", event(FSM_EVENTS.METER_ON));
        calls.clear();
        assertEquals("fullyFunctional", event(FSM_EVENTS.REG));
        assertTrue(called("cancelNotification"));
        assertEquals("unregistered", event(FSM_EVENTS.RESET));
    }

    @Test
    public void aNewEulaSendsTheUserBackToItUntilAccepted() throws Exception {
        register();
        calls.clear();
        shadowOf(context).clearBroadcastIntents();
        // The emulated update runs the fake command text; its setParam is acked with its id 1.
        broadcast(new Intent("com.torvetia.intent.EMULATE_EULA_UPDATE").putExtra("EMULATE_DE_EULA", true));
        await(() -> "eula".equals(state()));
        await(() -> called("eulaUpdateReceived"));
        assertFalse(EulaUtil.getInstance().isEulaAccepted(context));
        assertEquals("de", EulaUtil.getInstance().getDefaultEula(context).getLanguage());
        assertTrue(broadcastActions().contains("com.torvetia.intent.POST_LOGIN_LOADING_LEVEL"));
        await(() -> !acks(1).isEmpty());

        broadcast(new Intent("com.torvetia.intent.TYPE").putExtra("type", MeterAppMessageType.EULA_ACCEPT.getValue()));
        await(() -> "fullyFunctional".equals(state()));

        // The server's setParam of EULA links with a new version does the same.
        JSONArray eulas = new JSONArray().put(new JSONObject().put("language", "en").put("default", true)
                .put("version", "20250101").put("link", server.getBaseUrl() + "eula/en.html"));
        server.queueCommand("M1", "setParam", new JSONObject().put("eula_links", eulas));
        broadcast(new Intent("com.torvetia.intent.ACTION_CHECK_FOR_COMMANDS"));
        await(() -> "eula".equals(state()));
        assertEquals("20250101", params.getStringPref(context, "eula.version"));
    }
}
