package com.torvetia.odm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvetia.odm.metersdkapplication.FeedbackActivity;
import com.torvetia.odm.metersdkapplication.NeedHelpActivity;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.fdl.FDLSendService;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.utilities.Utility;

/**
 * Need help, the feedback form and the app review prompt, after registration.
 */
public class HelpAndFeedbackTest extends AppTestBase {

    /** The form's WebView, keeping what the activity posts (Robolectric's keeps only loadUrl). */
    public static class PostingWebView extends WebView {
        String postedUrl;
        String postedData;

        public PostingWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData, StandardCharsets.UTF_8);
        }
    }

    /** Starts the feedback form that the app asked for, its WebView a PostingWebView. */
    private FeedbackActivity feedbackForm() throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                found[0] = FeedbackActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class, found[0]);
        controller.get().getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return "WebView".equals(name) ? new PostingWebView(context, attrs) : null;
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
        activities.add(controller);
        controller.setup();
        idle(Duration.ofMillis(500));
        return controller.get();
    }

    /** Plays the page's part: it finished loading with the title (Robolectric's WebView gives this field as its title). */
    private static void finished(WebView page, String url, String title) {
        ReflectionHelpers.setField(shadowOf(page), "originalUrl", title);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
    }

    @Test
    public void needHelpOpensTheFeedbackFormWhichSendsTheDevicesDetailsAndTheLog() throws Exception {
        register();
        String form = server.getBaseUrl() + "feedback";
        server.setConfig(new JSONObject().put("fdl_email_to", "help@example.com").put("feedback_form_links", link(form)));
        command("config", new JSONObject(), () -> form.equals(LinkUtils.getInstance().selectLink(app, "feedback_form_links", true)));
        app.sendBroadcast(new Intent("com.torvetia.intent.SHOW_NEED_HELP"));
        awaitNext(NeedHelpActivity.class).findViewById(R.id.sendFeedbackButton).performClick();

        FeedbackActivity feedback = feedbackForm();
        Intent asked = feedback.getIntent();
        String hardwareId = Utility.getHardwareID(app);
        assertEquals("anna@example.com", asked.getStringExtra(Intent.EXTRA_CC));
        assertEquals(hardwareId, asked.getStringExtra("hardware_id"));
        assertArrayEquals(new String[]{"help@example.com"}, asked.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String details = asked.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(new JSONArray(details).length() > 0);
        PostingWebView page = feedback.findViewById(R.id.message);
        assertEquals(form, page.postedUrl);
        assertEquals("&email=help%40example.com&locale=en_US&user_email=anna%40example.com&hardware_id=" + hardwareId
                + "&build_type=" + BuildConfig.serverConfigType + "&extra_text=" + URLEncoder.encode(details, "UTF-8"), page.postedData);
        finished(page, form, "Feedback");

        // The diagnostic log goes to the server with it.
        Intent fdl = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            fdl = FDLSendService.class.getName().equals(i.getComponent().getClassName()) ? i : fdl;
        }
        assertEquals("user", fdl.getStringExtra(FDL.REASON_EXTRA));
        Robolectric.buildService(FDLSendService.class, fdl).create().startCommand(0, 1);
        await(() -> !server.received("/fdl").isEmpty());

        // Send runs the page's submitForm(); an "error" answer keeps the form.
        feedback.findViewById(R.id.send_button).performClick();
        assertEquals("javascript:submitForm();", shadowOf(page).getLastEvaluatedJavascript());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"error\"");
        assertFalse(progress.isShowing());
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.send_button).getVisibility());

        // The Success page ends it: only Close is left, which closes the form.
        feedback.findViewById(R.id.send_button).performClick();
        finished(page, form + "/sent", "Success");
        assertFalse(progress.isShowing());
        assertEquals(View.GONE, feedback.findViewById(R.id.send_button).getVisibility());
        feedback.findViewById(R.id.close_button).performClick();
        assertTrue(feedback.isFinishing());
    }

    private static boolean prompted(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != before && latest.isShowing() && latest.findViewById(R.id.linearNegativeButton) != null;
    }

    /** The server asks for a review; Home prompts for it when it next shows (here, opened again). */
    private Dialog reviewPrompt() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        command("setParam", new JSONObject().put("request_for_user_review", "true"),
                () -> prompted(before) || params.getBoolPref(app, "user_review_enabled", false));
        if (!prompted(before)) {
            next(new Intent(app, NielsenMobileMeterActivity.class));
        }
        assertTrue(prompted(before));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theReviewPromptLeadsToTheStoreOrToTheFeedbackForm() throws Exception {
        register();
        // Enjoying the app? Yes: write a review on the store page.
        reviewPrompt().findViewById(R.id.linearPositiveButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.linearPositiveButton).performClick();
        Intent store = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            store = Intent.ACTION_VIEW.equals(i.getAction()) ? i : store;
        }
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
        assertFalse(params.getBoolPref(app, "user_review_enabled", true));

        // No: the contact-us text opens the feedback form.
        reviewPrompt().findViewById(R.id.linearNegativeButton).performClick();
        TextView contact = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sub_title);
        ((Spanned) contact.getText()).getSpans(0, contact.length(), ClickableSpan.class)[0].onClick(contact);
        awaitNext(FeedbackActivity.class);
    }
}
