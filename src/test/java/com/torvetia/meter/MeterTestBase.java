package com.torvetia.meter;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.MeterSdkInterface;
import nielsen.metersdk.collector.CollectionListener;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.EventMeterState;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.Utility;
import standin.tdcp.TdcpServer;
import testsupport.Helpers;

/**
 * Starts the meter wrapper as the main foreground service does, against the TDCP server stand-in,
 * with a listener and an SDK interface that record what they are asked.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MeterTestBase {

    /**
     * Stands for the app's main service, which the heartbeats ask to be running.
     */
    public static class MainService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    protected final Application context = RuntimeEnvironment.getApplication();
    protected final MeterSdkParams params = MeterSdkParams.getInstance();
    /**
     * Each call to the listener and the SDK interface: the method's name and its arguments.
     */
    protected final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    protected TdcpServer server;
    protected MeterSdkWrapper wrapper;

    @Before
    public void startMeter() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        server = TdcpServer.start();
        server.addPanelist("anna@example.com", "secret", "P1", "US", new TdcpServer.Device("Pixel", "M1", false));
        Utility.saveStringPreference(context, "server_base_url", server.getBaseUrl());
        MeterSdk.setMeterVersion("3.0.0");
        LoginHelperFactory.getInstance().classes = new Class[]{Object.class, Object.class, MainService.class};

        MeterSdkWrapperListener listener = record(MeterSdkWrapperListener.class);
        wrapper = new MeterSdkWrapper(context, "com.torvetia.companionapp", ServerConfigType.DEV, listener,
                record(MeterSdkInterface.class));
        wrapper.onCreate(record(CollectionListener.class), "EMM");
        wrapper.onCreate();
        wrapper.onStart(context);
        wrapper.startMeterEngineComponents();
        idle(Duration.ofSeconds(3));
    }

    @After
    public void stopMeter() {
        wrapper.stopMeterEngineComponents(false);
        wrapper.onDestroy();
        server.close();
        MeterSdk.stopCollection(context, EventMeterState.METER_STOP_REASON.METER_OFF);
        MeterSdk.stopLogUploads(context);
        MeterSdk.stopMeterSdkService(context);
        FDL.stopFDL();
    }

    @SuppressWarnings("unchecked")
    private <T> T record(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
            if (method.getName().equals("getContext")) {
                return context;
            }
            return method.getReturnType() == boolean.class ? false : null;
        });
    }

    /**
     * Runs the main looper's work of the next span of time.
     */
    protected void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Runs the main looper, 200 ms at a time, until the condition holds.
     */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        Helpers.until(condition, 20000, () -> {
            idle(Duration.ofMillis(200));
            Thread.sleep(10);
        }, () -> "timed out; calls: " + calls);
    }

    protected boolean called(String call) {
        synchronized (calls) {
            for (String c : calls) {
                if (c.startsWith(call)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in as the panelist with one device and waits until the wrapper hands the result on.
     */
    protected void signIn() throws InterruptedException {
        broadcast(new Intent("com.torvetia.intent.ENTERED_CREDENTIALS").putExtra("last_enetered_username", "anna@example.com")
                .putExtra("last_entered_password", "secret"));
        await(() -> called("checkAppSettingsAndShowMainUI"));
    }

    /**
     * Signs in and accepts the EULA, which registers the meter. The command queue retries a failed
     * check after a second, and checks every minute.
     */
    protected void register() throws InterruptedException {
        params.putLongPref(context, "cmd_retry_period", 1000L);
        params.putLongPref(context, "cmd_check_normal_period", 60000L);
        signIn();
        broadcast(new Intent("com.torvetia.intent.TYPE").putExtra("type", MeterAppMessageType.EULA_ACCEPT.getValue()));
        await(() -> "fullyFunctional".equals(params.getStringPref(context, "meter_state_output_string")));
    }

    /**
     * The bodies the server got at the path, as JSON.
     */
    protected List<JSONObject> posts(String path) {
        List<JSONObject> posts = new ArrayList<>();
        for (String body : server.received(path)) {
            try {
                posts.add(new JSONObject(body));
            } catch (JSONException e) {
                throw new AssertionError(body, e);
            }
        }
        return posts;
    }

    /**
     * The acks the server got for the command id, as their "ack" objects.
     */
    protected List<JSONObject> acks(int id) {
        List<JSONObject> acks = new ArrayList<>();
        for (JSONObject post : posts("/ack")) {
            JSONObject tdcp = post.optJSONObject("tdcp");
            JSONObject ack = tdcp == null || tdcp.optJSONObject("cmd") == null ? null : tdcp.optJSONObject("cmd").optJSONObject("ack");
            if (ack != null && ack.optInt("id") == id) {
                acks.add(ack);
            }
        }
        return acks;
    }

    /**
     * The EULA statuses that the meter reported, in order.
     */
    protected List<String> eulaStatusReports() {
        List<String> statuses = new ArrayList<>();
        for (JSONObject post : posts("/ack")) {
            JSONObject report = post.optJSONObject("tdcp").optJSONObject("cmd").optJSONObject("setOdmParam");
            if (report != null && report.has("eula")) {
                statuses.add(report.optJSONObject("eula").optString("status"));
            }
        }
        return statuses;
    }

    /**
     * The reasons of the heartbeats that the server got, in order.
     */
    protected List<String> heartbeatReasons() {
        List<String> reasons = new ArrayList<>();
        for (JSONObject post : posts("/heartbeat")) {
            reasons.add(post.optJSONObject("tdcp").optJSONObject("cmd").optJSONObject("heartbeat").optString("reason"));
        }
        return reasons;
    }

    protected void markMainServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, MainService.class);
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(List.of(info));
    }

    protected static JSONArray links(String url) throws JSONException {
        return new JSONArray().put(new JSONObject().put("language", "en").put("default", true).put("link", url));
    }
}
