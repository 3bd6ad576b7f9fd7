/*
 * Wires the rows of a navigation layout to help, privacy policy and rewards actions, and opens
 * links that are resolved on background threads. setup and setupSignInNavigations read the
 * panelist check and business unit once, then attach click listeners that either broadcast an
 * intent or call a launch method. Each launch method hands a runnable to NielsenThreadFactory; the
 * runnable polls LinkUtils every 250 ms until a non-empty link appears, then opens it through
 * handleActionView or the rewards web view. Enrollment launches share the static running flag, so
 * launchEnrollmentBrowser starts at most one enrollment poller at a time, while privacy and
 * rewards runnables each keep their own per-instance flag.
 */
package com.torvetia.odm.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torvetia.meter.LoginHelperFactory;
import com.torvetia.meter.MeterSdkWrapperIntents;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.meter.eula.PrivacyPolicyUtil;
import com.torvetia.meter.utilities.PLVUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.RewardsWebViewActivity;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.links.LinkUtils;
import nielsen.metersdk.utilities.ActivityUtil;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.NielsenThreadFactory;

public class NavigationUtil {
    @NonNull
    private final String LOG_TAG = "NMS:NavigationUtil";
    /**
     * Set by launchEnrollmentBrowser before an EnrollmentLinkRunnable polls and cleared when it ends.
     * launchEnrollmentBrowser starts no new thread while it is true.
     */
    @NonNull
    public static volatile boolean running = false;
    @NonNull
    private static final NavigationUtil instance = new NavigationUtil();
    @NonNull
    private final LinkUtils linkUtils = LinkUtils.getInstance();
    @NonNull
    private final MeterSdkWrapperIntents meterSdkWrapperIntents = MeterSdkWrapperIntents.getInstance();
    @NonNull
    private final ActivityUtil activityUtil = ActivityUtil.getInstance();
    @NonNull
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    @NonNull
    private final LocaleUtils localeUtils = LocaleUtils.getInstance();
    @NonNull
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    @NonNull
    private final PLVUtil plvUtil = PLVUtil.getInstance();
    /**
     * Supplies the "x-odm-business-unit" and "generic_privacy_url" preferences read below.
     */
    @NonNull
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    @NonNull
    private final PrivacyPolicyUtil privacyPolicyUtil = PrivacyPolicyUtil.getInstance();
    @NonNull
    private final MeterSdkNames names = MeterSdkNames.getInstance();


    /**
     * Logged on every privacy item click, and again when the offline dialog broadcast is chosen.
     */
    @NonNull private final String DISPLAY_PRIVACY_DIALOG = "displayPrivacyDialog";
    @NonNull private final String UPDATING_OFFLINE_PP = "updating offline Privacy Policy...";

    public NavigationUtil() {
    }

    @NonNull
    public static NavigationUtil getInstance() {
        return instance;
    }

    /**
     * Walks the direct children of navigations, which must be a ViewGroup or the cast throws, and
     * configures the rows whose ids are need_help, nielsen_mobile and check_redeem; other children
     * are left untouched except a divider that follows a hidden rewards row.
     */
    public void setup(@NonNull final Context context, @NonNull final View navigations) {
        // Locale string such as "ja_JP", compared ignoring case to decide whether the rewards row
        // is hidden.
        String tag = eulaUtil.getLocale(context, false).toString();
        // True when panelist validation fails; the need-help click needs both this and an NPM
        // business unit to send SHOW_NEED_HELP.
        boolean flag = !plvUtil.validatePanelist(context, LOG_TAG);
        // The stored "x-odm-business-unit" preference wins; MeterSdk's business unit is only the
        // default when it is absent.
        String businessUnit = params.getStringPref(context, "x-odm-business-unit", MeterSdk.getBusinessUnit(context));

        // Carries the hide decision from the check_redeem row to the next divider child, so child
        // order matters: with children check_redeem, divider, need_help and a ja_JP locale, the
        // loop hides check_redeem, then hides the divider on the next pass and resets the flag; a
        // divider placed before check_redeem stays visible.
        boolean hideDivider = false;
        for (int i = 0; i < ((ViewGroup) navigations).getChildCount(); i++) {
            View itemView = ((ViewGroup) navigations).getChildAt(i);
            // Looked up for every child, dividers included, but only used inside the three matched
            // branches, where these views are expected to exist.
            TextView tvHeader = itemView.findViewById(R.id.header);
            TextView tvDescription = itemView.findViewById(R.id.description);

            // the divider after a hidden rewards item is hidden too
            if (hideDivider && itemView.getId() == R.id.divider) {
                itemView.setVisibility(View.GONE);
                hideDivider = false;
            }

            if (itemView.getId() == R.id.need_help) {
                tvHeader.setText(eulaUtil.getString(context, R.string.need_help));
                tvDescription.setText(eulaUtil.getString(context, R.string.contact_our_helpdesk));
                itemView.setVisibility(View.VISIBLE);
                // The row is disabled on click and this handler does not enable it again, so a
                // second tap does nothing until something else re-enables it.
                itemView.setOnClickListener(llv -> {
                    itemView.setEnabled(false);
                    Intent intent = new Intent();
                    // Example: a failed panelist check with business unit "npm" sends
                    // SHOW_NEED_HELP; a passed check, or any other unit, sends SHOW_FEEBACK.
                    if (flag && businessUnit.compareToIgnoreCase("NPM") == 0) {
                        intent.setAction("com.torvetia.intent.SHOW_NEED_HELP");
                    } else {
                        intent.setAction("com.torvetia.intent.SHOW_FEEBACK");
                    }
                    context.sendBroadcast(intent);
                });
            } else if (itemView.getId() == R.id.nielsen_mobile) {
                tvHeader.setText(eulaUtil.getString(context, R.string.privacy_policy));
                tvDescription.setText(eulaUtil.getString(context, R.string.copyright));
                itemView.setVisibility(View.VISIBLE);
                itemView.setOnClickListener(llv -> {
                    FDL.d(LOG_TAG, DISPLAY_PRIVACY_DIALOG);
                    itemView.setEnabled(false);
                    // Online, the link is opened on a background thread and the offline copy is
                    // refreshed if stale; offline, a broadcast asks for the privacy dialog
                    // instead.
                    if (networkUtil.isConnectionAvailable(context)) {
                        launchPrivacyBrowser(context);
                        updateOfflinePrivacy(context);
                    } else {
                        FDL.d(LOG_TAG, DISPLAY_PRIVACY_DIALOG);
                        Intent intent = new Intent("com.torvetia.intent.DISPLAY_PRIVACY_DIALOG");
                        context.sendBroadcast(intent);
                    }
                    // Re-enabled as soon as the handler returns, because launchPrivacyBrowser only
                    // starts a thread and does not wait for the browser.
                    itemView.setEnabled(true);
                });
            } else if (itemView.getId() == R.id.check_redeem) {
                // The locale test ignores case, but the business unit here comes from the login
                // helper and must equal "NPM" exactly, unlike the preference-based unit used for
                // the need-help row.
                if (tag.equalsIgnoreCase("ja_JP") || "NPM".equals(LoginHelperFactory.getInstance().getLoginHelper().getBusinessUnit())) {
                    itemView.setVisibility(View.GONE);
                    hideDivider = true;
                } else {
                    tvHeader.setText(eulaUtil.getString(context, R.string.check_points));
                    tvDescription.setText(eulaUtil.getString(context, R.string.check_rewards_description));
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setOnClickListener(lv -> {
                        itemView.setEnabled(false);
                        launchRewardsBrowser(context);
                    });
                }
            }
        }
    }

    /**
     * Configures the sign-in screen, where need_help and privacy_policy are TextViews found by id
     * rather than rows in a loop.
     */
    public void setupSignInNavigations(
            @NonNull final Context context,
            @NonNull final View navigations
    ) {
        boolean flag = !plvUtil.validatePanelist(context, LOG_TAG);
        String businessUnit = params.getStringPref(context, "x-odm-business-unit", MeterSdk.getBusinessUnit(context));
        TextView tvHeader;
        TextView tvDescription;
        tvHeader = navigations.findViewById(R.id.need_help);
        tvDescription = navigations.findViewById(R.id.privacy_policy);

        tvHeader.setText(eulaUtil.getString(context, R.string.need_help));
        // The help text and listener are attached, yet the view is set GONE here, so it cannot be
        // tapped until made visible.
        tvHeader.setVisibility(View.GONE);
        tvHeader.setOnClickListener(ll -> {
            Intent intent = new Intent();
            if (flag && businessUnit.compareToIgnoreCase("NPM") == 0) {
                intent.setAction("com.torvetia.intent.SHOW_NEED_HELP");
            } else {
                intent.setAction("com.torvetia.intent.SHOW_FEEBACK");
            }
            context.sendBroadcast(intent);
        });

        tvDescription.setText(eulaUtil.getString(context, R.string.privacy_policy));
        tvDescription.setVisibility(View.VISIBLE);
        // Same online/offline choice as the privacy row in setup, without disabling the view
        // between taps.
        tvDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View lv) {
                FDL.d(LOG_TAG, DISPLAY_PRIVACY_DIALOG);
                if (networkUtil.isConnectionAvailable(context)) {
                    launchPrivacyBrowser(context);
                    updateOfflinePrivacy(context);
                } else {
                    FDL.d(LOG_TAG, DISPLAY_PRIVACY_DIALOG);
                    Intent intent = new Intent("com.torvetia.intent.DISPLAY_PRIVACY_DIALOG");
                    context.sendBroadcast(intent);
                }
            }
        });
    }

    @NonNull
    public Intent getActionViewIntent(
            @NonNull final Context context,
            @NonNull final Uri uri
    ) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a non-Activity context, such as the background threads that
        // call this, requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void handleActionView(
            @NonNull final Context context,
            @NonNull final Uri uri
    ) {
        Intent intent = getActionViewIntent(context, uri);
        activityUtil.launchActivity(context, intent);
    }

    /**
     * The runnable is built before the flag check and simply discarded when an enrollment thread
     * is already active.
     */
    public void launchEnrollmentBrowser(@NonNull final Context context) {

        EnrollmentLinkRunnable enrollmentLinkRunnable = new EnrollmentLinkRunnable(context);
        // Skips the start while an enrollment thread has the shared flag set; the flag is
        // claimed here before the thread starts.
        synchronized (NavigationUtil.class) {
            if (running) {
                return;
            }
            running = true;
        }
        NielsenThreadFactory.getInstance().getInstance(enrollmentLinkRunnable, LOG_TAG).start();
    }

    /**
     * Each call builds a fresh RewardsRunnable whose running field starts false, so the check
     * passes and a new thread named with the runnable's TAG starts on every call.
     */
    public void launchRewardsBrowser(@NonNull final Context context) {
        RewardsRunnable rewardsRunnable = new RewardsRunnable(context);
        if (!rewardsRunnable.running) {
            NielsenThreadFactory.getInstance()
                    .getInstance(rewardsRunnable, rewardsRunnable.TAG)
                    .start();
        }
    }

    /**
     * As with rewards, every call starts a new polling thread for a fresh runnable.
     */
    public void launchPrivacyBrowser(@NonNull final Context context) {
        PrivacyPolicyRunnable privacyPolicyRunnable = new PrivacyPolicyRunnable(context);
        if (!privacyPolicyRunnable.running) {
            NielsenThreadFactory.getInstance()
                    .getInstance(privacyPolicyRunnable, privacyPolicyRunnable.TAG)
                    .start();
        }
    }

    private void applyFonts(
            @NonNull final Context context,
            @NonNull final TextView tvHeader,
            @NonNull TextView tvDescription
    ) {
        FontUtil font = FontUtil.getInstance(context);
        font.setFontToText(tvHeader, FontUtil.FontType.PRIMARY_SEMI_BOLD);
        font.setFontToText(tvDescription, FontUtil.FontType.SECONDARY);
    }

    /**
     * Runs on the caller's thread right after the privacy browser thread is started; the default
     * policy is fetched only when DialogUtil reports the stored policy is not the latest.
     */
    private void updateOfflinePrivacy(@NonNull final Context context) {
        boolean privacyUpdated = DialogUtil.getInstance().isLastUpdatedPrivacy(context);
        if (!privacyUpdated) {
            FDL.d(LOG_TAG, UPDATING_OFFLINE_PP);
            privacyPolicyUtil.getDefaultPrivacyPolicy(context);
        }
    }

    /**
     * Resolves the privacy policy URL and opens it in an ACTION_VIEW activity, retrying until a
     * URL is available.
     */
    final class PrivacyPolicyRunnable implements Runnable {
        @NonNull
        public final String TAG = "NMS:PrivacyPolicyRunnable";
        @NonNull
        public boolean running = false;
        @NonNull
        private final Context context;

        public PrivacyPolicyRunnable(@NonNull final Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                running = true;

                while (running) {
                    FDL.d(LOG_TAG, "onStart");
                    final String url;
                    // Panelists get the stored generic privacy URL; others get the locale-selected
                    // entry from the "privacy_policy_links" list.
                    boolean isPanelist = plvUtil.validatePanelist(context, TAG);
                    if (!isPanelist) {
                        url = linkUtils.selectLink(context, "privacy_policy_links", eulaUtil.getLocale(context, false));
                    } else {
                        url = params.getStringPref(
                                context,
                                "generic_privacy_url"
                        );
                    }
                    // A null or empty URL means the link is not ready yet, so the loop sleeps and
                    // tries again; the first usable URL is opened once and the loop ends.
                    if ((url != null) && (!url.isEmpty())) {
                        Uri uri = Uri.parse(url);
                        handleActionView(context, uri);
                        break;
                    }
                    // An interrupt during the sleep throws InterruptedException, which the catch
                    // logs, ending the poll.
                    Thread.sleep(250);
                }
            } catch (Exception e) {
                FDL.e(LOG_TAG, "Exception", e);
            }
            // Cleared on both the success and the exception path.
            running = false;
        }
    }

    /**
     * Waits until a non-empty rewards link exists for the current locale, then opens
     * RewardsWebViewActivity.
     */
    final class RewardsRunnable implements Runnable {
        @NonNull
        public final String TAG = "NMS:RewardsRunnable";
        @NonNull
        public boolean running = false;
        @NonNull
        private final Context context;

        public RewardsRunnable(@NonNull final Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                running = true;

                while (running) {
                    FDL.d(LOG_TAG, "onStart");
                    final String url = linkUtils.selectLink(context, "rewards_links", eulaUtil.getLocale(context, false));
                    if ((url != null) && (!url.isEmpty())) {
                        Uri uri = Uri.parse(url);
                        // The selected URL only gates the launch; the intent carries no data and
                        // targets the web view activity directly.
                        Intent intent = new Intent(context, RewardsWebViewActivity.class);
                        context.startActivity(intent);
                        break;
                    }
                    Thread.sleep(250);
                }
            } catch (Exception e) {
                FDL.e(LOG_TAG, "Exception", e);
            }
            running = false;
        }
    }

    /**
     * Polls for the locale's enrollment link and opens it with handleActionView, sharing the outer
     * class's static running flag.
     */
    private final class EnrollmentLinkRunnable implements Runnable {
        @NonNull
        private final Context context;

        public EnrollmentLinkRunnable(@NonNull final Context context) {
            this.context = context;
        }

        @Override
        public void run() {

            try {
                // Already true when started through launchEnrollmentBrowser, which claims the flag
                // before the thread starts.
                running = true;

                while (running) {
                    FDL.d(LOG_TAG, "onStart");
                    final String url = linkUtils.selectLink(context, "enrollment_links", eulaUtil.getLocale(context, false));
                    if ((url != null) && (!url.isEmpty())) {
                        Uri uri = Uri.parse(url);
                        handleActionView(context, uri);
                        break;
                    }
                    Thread.sleep(250);
                }
            } catch (Exception e) {
                FDL.e(LOG_TAG, "Exception", e);
            }
            // Clearing the shared flag lets the next launchEnrollmentBrowser call start a new
            // thread, whether this run succeeded or hit an exception.
            running = false;
        }
    }
}
