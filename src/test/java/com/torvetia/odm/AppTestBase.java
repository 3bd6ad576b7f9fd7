package com.torvetia.odm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.torvetia.meter.MeterUIInteractions;
import com.torvetia.odm.metersdkapplication.MainForegroundService;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.Notificator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.models.EventMeterState;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.Utility;
import standin.tdcp.TdcpServer;
import testsupport.Helpers;

/**
 * The app as Android starts it, with Robolectric as the host: the application (created by
 * Robolectric from the manifest) has asked for its foreground service, which runs here against
 * the TDCP server stand-in; the server setting points at the stand-in first, as a run does.
 * Activities are started the way the app asks for them (the next started activity).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final MeterSdkParams params = MeterSdkParams.getInstance();
    protected final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    protected TdcpServer server;
    protected ServiceController<MainForegroundService> service;

    @Before
    public void startApp() throws Exception {
        // Each test is a new process: a Notificator that an earlier test's application left in
        // this JVM is dropped, so that the app's own is built.
        Notificator.getInstance(app).stopNotificator(MeterUIInteractions.Status.UNKNOWN);
        Helpers.startProviders(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        server = TdcpServer.start();
        server.addPanelist("anna@example.com", "secret", "P1", "US", new TdcpServer.Device("Pixel", "M1", false));
        Utility.saveStringPreference(app, "server_base_url", server.getBaseUrl());
        // In the web app's markets the app starts no service at its start.
        runService();
        // The user allows notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        idle(Duration.ofSeconds(3));
    }

    @After
    public void stopApp() {
        for (ActivityController<? extends Activity> activity : activities) {
            if (!activity.get().isDestroyed()) {
                activity.pause().stop().destroy();
            }
        }
        if (service != null) {
            service.destroy();
        }
        server.close();
        MeterSdk.stopCollection(app, EventMeterState.METER_STOP_REASON.METER_OFF);
        MeterSdk.stopLogUploads(app);
        MeterSdk.stopMeterSdkService(app);
        FDL.stopFDL();
        // The process ends with the test: the app's waiting threads (the ITAM heartbeat retries
        // the service start every few seconds) are stopped, so they reach no later test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().contains(":Thread#")) {
                thread.interrupt();
            }
        }
    }

    /** The panel has the usage check on, and the phone has the usage-access settings. */
    protected void usageAccessSettings() {
        params.putBoolPref(app, "feature_flag_app_usage", true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "UsageAccessSettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settings);
    }

    /** The user sets the app's usage access (an AppOpsManager mode). */
    protected void usageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Runs the meter service that the app asked for last, if it asked, as Android runs it.
     */
    protected void runService() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(MainForegroundService.class, started).create().startCommand(0, 1);
            // Android lists a started service as running.
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, MainForegroundService.class);
            shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(info));
        }
    }

    /**
     * The launcher activity (the chooser), started as the launcher starts it.
     */
    protected Activity launcher() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        return next(main.setClassName(app, launcher.activityInfo.name));
    }

    /**
     * The meter app's first screen, which the launcher's chooser opens outside the US (the tests'
     * locale is en-US), started as the chooser starts it.
     */
    protected Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, NielsenMobileMeter.class);
        return start(Robolectric.buildActivity(NielsenMobileMeter.class, main));
    }

    /**
     * Starts the activity that the app asked for last, or returns null when it asked for none.
     */
    protected Activity next() throws ClassNotFoundException {
        Intent intent = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            intent = i;
        }
        return intent == null ? null : next(intent);
    }

    /**
     * Starts the activity of the intent, as Android starts what the app asks for.
     */
    @SuppressWarnings("unchecked")
    protected Activity next(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return start(Robolectric.buildActivity(type, intent));
    }

    /**
     * Waits until the app asks for an activity, and starts it.
     */
    protected Activity awaitNext() throws Exception {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return next();
    }

    /**
     * Waits until the app asks for an activity of the type, and starts it; the activities asked
     * for before it are passed over.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T awaitNext(Class<T> type) throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                found[0] = type.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return (T) start(Robolectric.buildActivity(type, found[0]));
    }

    /**
     * Starts the app; a new user gets the sign-in screen.
     */
    protected Activity signInScreen() throws Exception {
        launch();
        return next();
    }

    /** Signs in and shows the EULA page as the WebView would, loaded. */
    protected Activity eulaShown() throws Exception {
        params.putLongPref(app, "cmd_retry_period", 1000L);
        Activity signIn = signInScreen();
        ((EditText) signIn.findViewById(R.id.email)).setText("anna@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret");
        signIn.findViewById(R.id.ok_button).performClick();
        Activity eula = awaitNext();
        WebView page = eula.findViewById(R.id.message);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        await(() -> eula.findViewById(R.id.accept_button).isEnabled());
        return eula;
    }

    /**
     * Signs in and accepts the EULA, which registers the meter; returns the main screen.
     */
    protected Activity register() throws Exception {
        eulaShown().findViewById(R.id.accept_button).performClick();
        await(() -> "fullyFunctional".equals(params.getStringPref(app, "meter_state_output_string")));
        return awaitNext(NielsenMobileMeterActivity.class);
    }

    private Activity start(ActivityController<? extends Activity> controller) {
        activities.add(controller);
        controller.setup();
        idle(Duration.ofMillis(500));
        return controller.get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(Duration.ofMillis(500));
    }

    /** The screen is covered (by settings or a system dialog) and comes back. */
    protected void back(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
        idle(Duration.ofMillis(500));
    }

    /** The system's permission dialog answers the request with the permission's current state. */
    protected void answer(Activity activity, ShadowActivity.IntentForResult request) {
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = app.checkSelfPermission(names[i]);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        back(activity);
    }

    /** A link list of one default link. */
    protected static JSONArray link(String url) throws Exception {
        return new JSONArray().put(new JSONObject().put("language", "en").put("default", true).put("link", url));
    }

    /**
     * The server queues a command and pushes it once the meter has stopped checking for commands
     * (the stand-in hands a command out once, and a push during a check makes the meter drop it).
     */
    protected void command(String name, JSONObject data, BooleanSupplier done) throws Exception {
        int[] checks = {-1};
        long[] since = {0};
        await(() -> {
            int n = server.received("/cmd").size();
            if (n != checks[0]) {
                checks[0] = n;
                since[0] = System.nanoTime();
            }
            return System.nanoTime() - since[0] > 1_500_000_000L;
        });
        server.queueCommand("M1", name, data);
        app.sendBroadcast(new Intent("com.torvetia.intent.ACTION_CHECK_FOR_COMMANDS"));
        await(done);
    }

    private static String tail(String text) {
        return text.length() > 6000 ? text.substring(text.length() - 6000) : text;
    }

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
        }, () -> "timed out; log: " + tail(Helpers.logText(app)));
    }
}
