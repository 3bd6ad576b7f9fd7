package com.torvetia.odm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.torvetia.meter.MeterUIInteractions;
import com.torvetia.meter.models.PushNotification;
import com.torvetia.meter.utilities.PushNotificationsUtil;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.ui.SurveyWebViewActivity;
import com.torvetia.odm.metersdkapplication.ui.fragments.NotificationsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

/**
 * The main screen's tabs, after registration.
 */
public class MainScreenTest extends AppTestBase {

    private void select(Activity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(item);
        idle(Duration.ofMillis(500));
    }

    @Test
    public void homeAsksToSendTheLogsWhenInactiveAndSaysWhenTheyAreUploaded() throws Exception {
        register();
        // The SDK shows the main screen with the status it computed (showMainUIActual).
        Activity main = next(new Intent(app, NielsenMobileMeterActivity.class)
                .putExtra("status", MeterUIInteractions.Status.ACTION_NEEDED_FROM_INACTIVITY.ordinal()));
        assertEquals(app.getString(R.string.action_required_text), text(main, R.id.statusTitle));
        assertEquals(app.getString(R.string.send_logs_button_text), text(main, R.id.actionButton));
        int before = server.received("/eventlog").size();
        main.findViewById(R.id.actionButton).performClick();
        // A release build says so by resetting the inactivity check, which sets the status again.
        await(() -> server.received("/eventlog").size() > before && shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.torvetia.intent.ACTION_RESET_INACTIVITY_CHECKER".equals(i.getAction())));
    }

    @Test
    public void theRewardsAndSurveyBoxesFollowTheirSettings() throws Exception {
        Activity main = register();
        assertEquals(View.GONE, main.findViewById(R.id.rewardContent).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.surveyContent).getVisibility());
        params.putBoolPref(app, "enable_rewards_url", true);
        params.putBoolPref(app, "enable_survey", true);
        params.putStringPref(app, "reward_points", "120");
        Activity again = next(new Intent(app, NielsenMobileMeterActivity.class));
        assertEquals(View.VISIBLE, again.findViewById(R.id.rewardContent).getVisibility());
        assertTrue(text(again, R.id.pointsLabelString).endsWith("120"));
        again.findViewById(R.id.surveyContent).performClick();
        assertEquals(R.id.action_surveys, ((BottomNavigationView) again.findViewById(R.id.navigation)).getSelectedItemId());
    }

    @Test
    public void notificationsAreListedNewestFirstAndASwipeDeletesOneUntilUndone() throws Exception {
        Activity main = register();
        PushNotificationsUtil.getInstance().addNotification(app, new PushNotification("1700000000000", "older", false));
        PushNotificationsUtil.getInstance().addNotification(app, new PushNotification("1800000000000", "newer", false));
        select(main, R.id.action_notifications);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("newer", ((TextView) list.getChildAt(0).findViewById(R.id.notification_text)).getText().toString());
        NotificationsFragment fragment = (NotificationsFragment) ((NielsenMobileMeterActivity) main)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        fragment.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT, 0);
        idle(Duration.ofMillis(500));
        assertEquals(1, PushNotificationsUtil.getInstance().loadNotifications(app).size());
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(2, PushNotificationsUtil.getInstance().loadNotifications(app).size());
    }

    @Test
    public void settingsShowTheVersionAndTheirRows() throws Exception {
        Activity main = register();
        select(main, R.id.action_settings);
        assertEquals(app.getString(R.string.app_version, "3.0.0"), text(main, R.id.settings_app_version));
        assertEquals(app.getString(R.string.need_help), ((TextView) main.findViewById(R.id.need_help).findViewById(R.id.header)).getText().toString());
        assertEquals(app.getString(R.string.privacy_policy), ((TextView) main.findViewById(R.id.nielsen_mobile).findViewById(R.id.header)).getText().toString());
    }

    @Test
    public void surveysListTheServersSurveysAndOpenOne() throws Exception {
        server.setSurveys(new JSONArray().put(new JSONObject().put("survey_title", "Your TV evening")
                .put("survey_url", server.getBaseUrl() + "survey/1").put("points", "50").put("tokens", "2")));
        Activity main = register();
        // The server's configuration turns surveys on and gives their link; a config command
        // makes the meter fetch it.
        server.setConfig(new JSONObject().put("enable_survey", "true").put("survey_links",
                new JSONArray().put(new JSONObject().put("language", "en").put("default", true)
                        .put("link", server.getBaseUrl() + "emm/surveydetails"))));
        server.queueCommand("M1", "config", new JSONObject());
        app.sendBroadcast(new Intent("com.torvetia.intent.ACTION_CHECK_FOR_COMMANDS"));
        await(() -> params.getBoolPref(app, "enable_survey", false));
        select(main, R.id.action_surveys);
        RecyclerView list = main.findViewById(R.id.rvSurveyList);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Your TV evening", ((TextView) list.getChildAt(0).findViewById(R.id.tvSurveyName)).getText().toString());
        list.getChildAt(0).performClick();
        Activity survey = awaitNext(SurveyWebViewActivity.class);
        assertEquals(server.getBaseUrl() + "survey/1", shadowOf((android.webkit.WebView) survey.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
