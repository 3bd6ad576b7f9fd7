/*
 * Shows the meter's home status screen and keeps it in step with state that the host activity
 * pushes in. onCreateView binds the views, fills the labels through eulaUtil, and in
 * non-production builds shows a debug button and the stored meter state. updateStatus,
 * updateVpnStatus and updateMeterEngineState each store a value and may call updateViews, which
 * sets the colour, icon, texts and action-button behaviour for the current status. A
 * shared-preferences listener refreshes the sync timestamp while the view exists. Tapping Send
 * Logs starts a background upload whose listener resets the in-progress flag and restores the
 * button on the UI thread.
 */
package com.torvetia.odm.metersdkapplication.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.torvetia.meter.MeterSdkState;
import com.torvetia.meter.MeterSdkWrapperIntents;
import com.torvetia.meter.MeterUIInteractions;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.metersdkapplication.NielsenMobileMeterActivity;
import com.torvetia.odm.metersdkapplication.TestMeterSdkActivity;
import com.torvetia.odm.utilities.BuildUtil;
import com.torvetia.odm.utilities.CustomTypefaceSpan;
import com.torvetia.odm.utilities.DialogUtil;
import com.torvetia.odm.utilities.NavigationUtil;

import java.net.HttpURLConnection;
import java.util.Objects;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.collector.MeterSdkCollector;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.networkops.EventLogResponseVisitorBuilder;
import nielsen.metersdk.networkops.ResponseBase;
import nielsen.metersdk.utilities.AndroidConstants;
import nielsen.metersdk.utilities.EventLogRequestListener;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.NielsenThreadFactory;
import nielsen.metersdk.utilities.PermissionsUtility;
import nielsen.metersdk.utilities.Utility;

/**
 * <p>HomeFragment displays the home screen status page.</p>
 * <p>It is responsible for displaying the current status of the meter, including any action required by the user.</p>
 */
public class HomeFragment extends FragmentBase {
    /**
     * Tag for the FDL debug calls here and in HomeEventLogRequestListener; the anonymous click
     * listeners declare their own tag, which shadows this one.
     */
    private final String LOG_TAG = "NMS:HomeFragment";
    /**
     * Singletons are fetched once, when the fragment is constructed, and reused by every method
     * below.
     */
    private final AndroidConstants androidConstants = AndroidConstants.getInstance();
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private final MeterSdkNames names = MeterSdkNames.getInstance();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
    private final DialogUtil dialogUtil = DialogUtil.getInstance();
    private final BuildUtil buildUtil = BuildUtil.getInstance();
    private final MeterSdkWrapperIntents meterSdkWrapperIntents = MeterSdkWrapperIntents.getInstance();
    // the TEXT_SIZE_ACTION_MESSAGE needs to be used when the action button is being used
    private final int TEXT_SIZE_ACTION_MESSAGE = 15;
    /**
     * Filled from the last_sync_time preference by updateTimestamp; left unchanged when that
     * preference is empty.
     */
    private TextView mTimeStamp;
    private TextView mStateLabelText;
    /**
     * Starts as UNKNOWN, so until the first updateStatus call updateViews only shows the gold
     * "please wait" title.
     */
    private MeterUIInteractions.Status mMeterStatus = MeterUIInteractions.Status.UNKNOWN;
    /**
     * Cached so that onResume can write the latest engine state back into the label after the
     * fragment returns.
     */
    private String mMeterEngineState;
    private TextView mStatusTitle;
    private ImageView mStatusIcon;
    private TextView mActionMessage;
    private TextView mActionLabel;
    private TextView mDnsVpnButton;
    private Button mActionButton;
    private TextView mPointsLabelString;
    private TextView mTokenLabelString;
    private LinearLayout mRewardContent;
    private LinearLayout mSurveyContent;

    /**
     * Prefixes for the debug log lines; each one is joined with the value being logged.
     */
    private final String UPDATE_STATUS = "updateStatus - MeterUIInteractions.Status: ";
    private final String UPDATE_UI = " updateUI: ";
    private final String UDPATE_METER_ENGINE_STATE = "updateMeterEngineState - state: ";
    private final String UPDATE_VPN_STATUS = "updateVpnStatus - vpnOff: ";
    private final String MUST_IMPLEMENT_LISTENER = " must implement OnVpnRequestedListener";
    private final String UPDATE_VIEWS = "updateViews - mMeterStatus: ";
    /**
     * Set in onAttach and used instead of getActivity() for strings, dialogs, broadcasts and
     * UI-thread posts.
     */
    private Activity mActivity;
    /**
     * Defaults to false; updateViews reads it only in the ACTIVE case and the two permission
     * cases, to decide whether VPN handling replaces the normal layout.
     */
    private boolean mVpnOff;

    // the progress bar is shown instead of the Send Logs button once user taps the Send Logs button
    // and hidden again, with the button displayed, once the upload has finished
    private ProgressBar mSpinner;
    /**
     * Set to true by sendLogs and back to false by the upload listener callbacks; updateViews
     * passes it to toggleSpinner, so a redraw during an upload keeps the spinner in place of the
     * button.
     */
    private boolean mLogsUploadInProgress = false;
    /**
     * Replaced with a new instance on the background thread at each upload, so upload results
     * never carry over between taps.
     */
    private HomeEventLogRequestListener eventLogRequestListener;

    /**
     * Implemented by the host activity. It is called when the user taps the VPN action button, or
     * straight away when the VPN permission is mandatory.
     */
    private OnVpnRequestedListener mOnVpnRequestedListener;
    public interface OnVpnRequestedListener {
        void onVpnRequested();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public HomeFragment() {}

    /**
     * Runs before onCreateView, so mActivity and the VPN listener are ready before any view code
     * uses them.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // stores a reference to the activity so we don't need to check getActivity all the time
        mActivity = activity;
        // this is just a check to ensure that the parent activity implements the interface
        try {
            // If the host does not implement the interface, the cast fails and is rethrown with
            // the activity's name, so attaching to the wrong activity fails at once rather than on
            // the first VPN request.
            mOnVpnRequestedListener = (OnVpnRequestedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + MUST_IMPLEMENT_LISTENER);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lifecycle logging only; creation needs no extra setup.
        FDL.d(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }


    /**
     * creates the UI using the home_fragment layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.home_fragment, container, false);
        // Every update method below uses these fields, so updateStatus, updateVpnStatus and
        // updateViews must not draw before this lookup has run.
        mTimeStamp = (TextView) view.findViewById(R.id.timeStampText);
        mStatusTitle = (TextView) view.findViewById(R.id.statusTitle);
        mActionMessage = (TextView) view.findViewById(R.id.actionText);
        mStateLabelText = (TextView) view.findViewById(R.id.stateLabelText);
        mActionLabel = (TextView) view.findViewById(R.id.actionLabel);
        mActionButton = (Button) view.findViewById(R.id.actionButton);
        mStatusIcon = (ImageView) view.findViewById(R.id.statusIcon);
        mPointsLabelString = (TextView) view.findViewById(R.id.pointsLabelString);
        mTokenLabelString = (TextView) view.findViewById(R.id.tokenLabelString);
        mRewardContent = (LinearLayout) view.findViewById(R.id.rewardContent);
        mSurveyContent = (LinearLayout) view.findViewById(R.id.surveyContent);

        // The indeterminate drawable is tinted blue with SRC_IN, which keeps the drawable's shape
        // and replaces its colour.
        mSpinner = (ProgressBar) view.findViewById(R.id.progressBar);
        mSpinner.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.nielsen_blue),
                PorterDuff.Mode.SRC_IN
        );

        // All visible strings come from eulaUtil with the activity, not straight from getString.
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(eulaUtil.getString(mActivity, R.string.nielsen_mobile_panel));

        // Reads the business unit preference and falls back to the SDK's own value when the
        // preference is not set.
        String businessUnit = MeterSdkParams.getInstance().getStringPref(mActivity, "x-odm-business-unit", MeterSdk.getBusinessUnit(mActivity));

        businessUnit.compareToIgnoreCase("NPM");

        // The timestamp label uses getText rather than getString, so any styling in the resource
        // is kept.
        TextView timeStampLabel = (TextView) view.findViewById(R.id.timeStampLabel);
        timeStampLabel.setText(eulaUtil.getText(mActivity, R.string.last_sync_label));

        TextView stateLabelString = (TextView) view.findViewById(R.id.stateLabelString);
        stateLabelString.setText(eulaUtil.getString(mActivity, R.string.meter_engine_state));

        TextView statusDebugButton = (TextView) view.findViewById(R.id.button_status_debug);
        statusDebugButton.setText(eulaUtil.getString(mActivity, R.string.status));

        // A placeholder until updateMeterEngineState or the debug branch below writes a real
        // value.
        mStateLabelText.setText(eulaUtil.getString(mActivity, R.string.loading));
        mPointsLabelString.setText(eulaUtil.getText(mActivity, R.string.points_balance));
        mTokenLabelString.setText(eulaUtil.getText(mActivity, R.string.token_balance));

        // Only non-production builds make the debug button and the engine-state row visible; other
        // builds keep the visibility set in the layout.
        if(buildUtil.isNonProdBuild()) {
            TextView btn = (TextView) view.findViewById(R.id.button_status_debug);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the SDK test activity from the fragment's own activity.
                    Intent debugActIntent = new Intent(mActivity, TestMeterSdkActivity.class);
                    mActivity.startActivity(debugActIntent);
                }
            });
            TextView stateText = (TextView) view.findViewById(R.id.stateLabelString);
            stateText.setVisibility(View.VISIBLE);
            mStateLabelText.setVisibility(View.VISIBLE);

            // fetch and display the meter SDK state instead
            MeterSdkState _state = MeterSdkState.convert(params.getIntPref(mActivity, "meter_state"));
            // Replaces the loading text with the stored meter_state integer, converted to a
            // MeterSdkState; a later updateMeterEngineState call with updateLabel true replaces it
            // again.
            mStateLabelText.setText(_state.toString());
        }

        // Registered here and removed in onDestroyView, so the listener only works while the
        // timestamp view exists. Keeping it in a final field holds a strong reference for as long
        // as the fragment lives.
        getActivity().getSharedPreferences("params", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(mPrefListener);

        return view;
    }

    /**
     * Reacts only to the last_sync_time key; changes to every other key in the file are ignored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefListener =
            (sharedPreferences, key) -> {
                if ("last_sync_time".equals(key)) {
                    updateTimestamp();
                }
            };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registration in onCreateView so that no timestamp update reaches a destroyed
        // view.
        getActivity().getSharedPreferences("params", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(mPrefListener);
    }

    @Override
    public void onPause() {
        FDL.d(LOG_TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        // Redraws from the cached fields, because updateStatus or updateVpnStatus may have been
        // called with updateUI false while the fragment was not visible.
        FDL.d(LOG_TAG, "onResume");
        super.onResume();
        // when the fragment becomes visible again
        // call update views
        updateViews();
        // Skipped while no engine state has arrived, which leaves the loading text or the debug
        // meter_state value in place.
        if (!TextUtils.isEmpty(mMeterEngineState)) {
            updateMeterEngineState(mMeterEngineState, true);
        }
    }

    /**
     * updates the variable that stores the current meter status
     * @param status the current meter status
     * @param updateUI whether or not the UI status text fields should be updated or simply this variable
     */
    public void updateStatus(final MeterUIInteractions.Status status, final boolean updateUI) {
        FDL.d(LOG_TAG, UPDATE_STATUS + status + UPDATE_UI + updateUI);

        // Stored even when updateUI is false, so the next updateViews or onResume shows it.
        mMeterStatus = status;

        if (updateUI) {
            updateViews();
        }
    }

    /**
     * updates the views based on the current status being used by this fragment
     */
    public void updateViews() {
        // Each status branch sets the colour, title, icon, labels and the action button's listener
        // from the cached mMeterStatus and mVpnOff. It then refreshes the timestamp and may show
        // the one-time review prompt.
        FDL.d(LOG_TAG, UPDATE_VIEWS + mMeterStatus);
        // The early return also skips the timestamp refresh and the review prompt until a real
        // status arrives.
        if (mMeterStatus == MeterUIInteractions.Status.UNKNOWN) {
            changeColor(R.color.nielsen_gold5);
            mStatusTitle.setText(eulaUtil.getString(mActivity, R.string.please_wait));
            return;
        }
        FDL.d(LOG_TAG, UPDATE_VIEWS + mVpnOff);

        // update the icon, background color of the action button, and the text
        switch(mMeterStatus) {
            // Inactive: red tint and a contact-support button that sends the feedback broadcast.
            case INACTIVE:
                changeColor(R.color.nielsen_red5);
                mStatusTitle.setText(eulaUtil.getString(mActivity, R.string.action_required_text));
                mStatusIcon.setImageResource(R.drawable.home_inactive);
                mActionLabel.setVisibility(View.GONE);
                mActionButton.setText(eulaUtil.getString(mActivity, R.string.contact_support_button_text));
                mActionMessage.setText(eulaUtil.getString(mActivity, R.string.inactive_message));
                mActionMessage.setTextSize(Dimension.SP, TEXT_SIZE_ACTION_MESSAGE);

                //Display the action button instead
                mActionButton.setVisibility(View.VISIBLE);
                mActionButton.setBackgroundResource(R.drawable.action_button_inactive);
                mActionMessage.setVisibility(View.VISIBLE);

                mActionButton.setOnClickListener(v -> showFeedbackForm());
                updateRewardsView();
                updateSurveyView();
                break;
            // With the VPN off, the feature_flag_vpn flag on and is_vpn_permission_mandatory true,
            // the VPN is requested directly on every redraw. With the flag on and the permission
            // not mandatory, the needs-attention layout is shown. With the flag off, this case
            // leaves the views as they were.
            case ACTIVE:
                if (mVpnOff) {
                    if (PermissionsUtility.getInstance().isFeatureFlagEnable(getActivity(), "feature_flag_vpn")) {
                        if (MeterSdkParams.getInstance().getBoolPref(getActivity(), "is_vpn_permission_mandatory", false)) {
                            // VPN permission is mandatory: request the VPN right away
                            handleVpnOff(false);
                        } else {
                            // otherwise show the needs attention state
                            handleVpnOff(true);
                        }
                    }
                } else {
                    // otherwise, set it to active
                    changeColor(R.color.nielsen_green5);
                    mStatusIcon.setImageResource(R.drawable.home_active);
                    mActionLabel.setText(eulaUtil.getString(mActivity, R.string.no_action_required_text));
                    mActionLabel.setVisibility(View.VISIBLE);

                    // regular status text
                    mActionButton.setVisibility(View.GONE);
                    mActionMessage.setVisibility(View.GONE);
                    updateRewardsView();
                    updateSurveyView();

                    // vpn_type defaults to legacy_vpn; any other stored value, for example "dns",
                    // selects the DNS wording of the active title.
                    String vpnType = Utility.getStringPreference(getContext(), "vpn_type", "legacy_vpn");
                    if (vpnType.equals("legacy_vpn")) {
                        mStatusTitle.setText(eulaUtil.getString(mActivity, R.string.status_active));
                    } else {
                        mStatusTitle.setText(eulaUtil.getString(mActivity, R.string.status_active_dns));
                    }
                }
                break;
            // Inactivity case: gold tint and a Send Logs button whose tap leads to sendLogs.
            case ACTION_NEEDED_FROM_INACTIVITY:
                changeColor(R.color.nielsen_gold5);
                mStatusTitle.setText(eulaUtil.getString(mActivity, R.string.action_required_text));
                mStatusIcon.setImageResource(R.drawable.home_needs_attention);
                mActionLabel.setVisibility(View.GONE);
                mActionButton.setText(eulaUtil.getString(mActivity, R.string.send_logs_button_text));
                mActionMessage.setText(eulaUtil.getString(mActivity, R.string.send_logs_message));
                mActionMessage.setTextSize(Dimension.SP, TEXT_SIZE_ACTION_MESSAGE);

                //Display the action button instead
                mActionButton.setVisibility(View.VISIBLE);
                mActionButton.setBackgroundResource(R.drawable.action_button_needs_attention);
                mActionMessage.setVisibility(View.VISIBLE);
                updateRewardsView();
                updateSurveyView();
                mActionButton.setOnClickListener(v -> handleSendLogsClick(v));

                // keep showing the spinner instead of the button while an upload is still in progress
                toggleSpinner(mLogsUploadInProgress);

                break;
            // Both permission cases share one layout; the click handler checks at tap time which
            // permission is actually missing.
            case ACTION_NEEDED_FROM_APP_USAGE:
            case ACTION_NEEDED_FROM_NOTIFICATION_ACCESS:
                // in case the user turns off the VPN but then sets it to action required for other reasons
                // we need to double check here that it's not VPN related
                if (mVpnOff) {

                        // Unlike the ACTIVE case, this path shows the VPN needs-attention layout
                        // without checking the VPN feature flag.
                        handleVpnOff(true);
                } else {
                    changeColor(R.color.nielsen_gold5);
                    mStatusTitle.setText(eulaUtil.getString(mActivity, R.string.action_required_text));
                    mStatusIcon.setImageResource(R.drawable.home_needs_attention);
                    mActionLabel.setVisibility(View.GONE);
                    mActionButton.setText(eulaUtil.getString(mActivity, R.string.enable_permission_button_text));
                    mActionMessage.setText(eulaUtil.getString(mActivity, R.string.enable_permission_message));
                    mActionMessage.setTextSize(Dimension.SP, TEXT_SIZE_ACTION_MESSAGE);

                    //Display the action button instead
                    mActionButton.setVisibility(View.VISIBLE);
                    mActionButton.setBackgroundResource(R.drawable.action_button_needs_attention);
                    mActionMessage.setVisibility(View.VISIBLE);
                    updateRewardsView();
                    updateSurveyView();

                    mActionButton.setOnClickListener(new View.OnClickListener() {
                        private final String LOG_TAG = "NMS:PermissionsActionButton";
                        @Override
                        public void onClick(View v) {
                            FDL.d(LOG_TAG, "onClick ");
                            // Permission state is read again on each tap rather than taken from
                            // the status, so it reflects changes the user has made since the
                            // redraw.
                            boolean isDeviceNotificationListenerServiceCapable = MeterSdk.isDeviceNotificationListenerServiceCapable(mActivity);
                            boolean isNotificationListenerServiceEnabled = permissionsUtility.isNotificationListenerServiceEnabled(mActivity,
                                    "nielsen.metersdk.meters.media.session.MeterNotificationListenerService");
                            boolean isActive = permissionsUtility.isAppUsagePermitted(mActivity);

                            // Opens the permissions screen if any of these is true: usage access
                            // is missing, the notification listener is supported but off,
                            // Bluetooth is off, the Bluetooth app permission is missing, or full
                            // location is not granted. If all checks pass, the tap does nothing.
                            if (!isActive ||
                                    (isDeviceNotificationListenerServiceCapable && !isNotificationListenerServiceEnabled) ||
                                    !permissionsUtility.isBluetoothEnabled(mActivity)  || !permissionsUtility.isBluetoothAppGranted(mActivity) ||  !permissionsUtility.isLocationFullPermissionGranted(mActivity)){

                                dialogUtil.launchPermissionsActivity(mActivity);
                            }
                        }
                    });
                }
                break;
        }

        // Runs for every status except UNKNOWN.
        updateTimestamp();
        // A one-shot flag: once the review dialog has been shown, the preference is set to false
        // so later redraws do not show it again.
        boolean userReviewEnabled = params.getBoolPref(getContext(), "user_review_enabled");
        FDL.d(LOG_TAG,"request_for_user_review value "+ userReviewEnabled);
        if(userReviewEnabled){
            FDL.d(LOG_TAG,"Show Review and Rating view once");
            showAppReviewDialog();
            params.putBoolPref(getContext(), "user_review_enabled",false);
            FDL.d(LOG_TAG,"Updated the status of request_for_user_review as false");
        }
    }
    /**
     * The view argument is not used; every tap goes to sendLogs.
     */
    private void handleSendLogsClick(View view) {
         sendLogs();
    }

    /**
     * Hidden unless enable_rewards_url is true. Missing balances show as "0"; for example,
     * reward_points "120" shows as the points label, a space, then a bold "120". Tapping the block
     * opens the rewards browser.
     */
    public void updateRewardsView() {
        if(!params.getBoolPref(getContext(), "enable_rewards_url", false)){
            mRewardContent.setVisibility(View.GONE);
            return;
        }
        String points = params.getStringPref(getActivity(), "reward_points", "0");
        String tokenPoints = params.getStringPref(getActivity(), "token_points", "0");
        mPointsLabelString.setText(getCustomText(eulaUtil.getText(mActivity, R.string.points_balance).toString(), points));
        mTokenLabelString.setText(getCustomText(eulaUtil.getText(mActivity, R.string.token_balance).toString(), tokenPoints));
        mRewardContent.setVisibility(View.VISIBLE);
        mRewardContent.setOnClickListener(view -> {
            NavigationUtil.getInstance().launchRewardsBrowser(getContext());
        });
    }
    /**
     * Builds "label value" with the label in the rewards colour and the value in the numbers
     * colour and bold font. The value's spans are EXCLUSIVE_INCLUSIVE, so text added at its end
     * would take the same style.
     */
    private SpannableStringBuilder getCustomText(String firstString, String secondString) {
        SpannableStringBuilder combinedText = new SpannableStringBuilder();

        SpannableString firstText = new SpannableString(firstString);
        int firstTextColor = ContextCompat.getColor(getActivity(), R.color.text_rewards);
        firstText.setSpan(new ForegroundColorSpan(firstTextColor), 0, firstText.length(), 0);
        combinedText.append(firstText);

        combinedText.append(" ");

        SpannableString secondText = new SpannableString(secondString);
        int secondTextColor = ContextCompat.getColor(getActivity(), R.color.text_numbers_rewards);
        secondText.setSpan(new ForegroundColorSpan(secondTextColor), 0, secondText.length(), 0);
        Typeface customFont = ResourcesCompat.getFont(getActivity(), R.font.inter_bold);
        secondText.setSpan(new CustomTypefaceSpan(customFont), 0, secondText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        combinedText.append(secondText);
        return combinedText;
    }

    /**
     * Hidden unless enable_survey is true. The tap handler casts the host activity to the meter
     * activity type to switch fragments, so it needs that activity as the host.
     */
    public void updateSurveyView() {
        if(!params.getBoolPref(getContext(), "enable_survey", false)){
            mSurveyContent.setVisibility(View.GONE);
             return;
        }
        mSurveyContent.setVisibility(View.VISIBLE);
        mSurveyContent.setOnClickListener(v -> {
            ((NielsenMobileMeterActivity)getActivity()).switchToFragment();
        });
    }
    /**
     * With updateLabel false, only the cached value changes, and onResume shows it later.
     */
    public void updateMeterEngineState(final String state, final boolean updateLabel) {
        FDL.d(LOG_TAG, UDPATE_METER_ENGINE_STATE + state);

        mMeterEngineState = state;

        if (updateLabel) {
            mStateLabelText.setText(state);
        }
    }

    /**
     * updates the boolean status for whether or not the VPN is off
     * @param vpnOff whether or not the VPN is turned off
     * @param updateUI whether or not the UI should be updated or simply this variable
     */
    public void updateVpnStatus(final boolean vpnOff, final boolean updateUI) {
        // Like updateStatus, the value is always stored and only drawn when updateUI is true.
        FDL.d(LOG_TAG, UPDATE_VPN_STATUS + vpnOff + UPDATE_UI + updateUI);

        // save the new value
        mVpnOff = vpnOff;

        // update the UI, if needed
        if (updateUI) {
            updateViews();
        }
    }

    /**
     * Changes only the action button's text colour; this is how each status shows its tint.
     */
    private void changeColor(final int colorId) {
        mActionButton.setTextColor(ContextCompat.getColor(getActivity(),colorId));
    }

    /**
     * updates the last synchronize status timestamp that is displayed at the top right of the main home screen
     */
    private void updateTimestamp() {
        // Returns without change when the preference is empty, so the last shown timestamp stays.
        String timestamp = params.getStringPref(getActivity(), "last_sync_time");
        //in case there was nothing to set as the timestamp, do nothing
        if (!TextUtils.isEmpty(timestamp)) {
            mTimeStamp.setText(timestamp);
        }
    }

    /**
     * Called from updateViews only while user_review_enabled is true.
     */
    private void showAppReviewDialog() {
        // Show review and Rating view.
        DialogUtil.getInstance().appReviewRatting(mActivity);
    }

    /**
     * With no connection, a warning dialog appears and the button stays. Otherwise the upload runs
     * on a named background thread that posts with request id 1 for the companion app id, and any
     * exception thrown while posting is only logged.
     */
    private void sendLogs() {
        if (NetworkUtil.getInstance().isConnected(Objects.requireNonNull(getActivity()))) {
            // upload the logs on a background thread
            Runnable thread = () -> {
                try {
                    eventLogRequestListener = new HomeEventLogRequestListener(mActivity, "com.torvetia.companionapp", new EventLogResponseVisitorBuilder());
                    MeterSdkCollector.getInstance(mActivity).postDatatoServer(1, eventLogRequestListener, "com.torvetia.companionapp", false);
                } catch (Exception e) {
                    FDL.e("NMS:HomeFragment", "Exception", e);
                }
            };

            NielsenThreadFactory.getInstance().getInstance(thread, "NMS:HomeFragment").start();
            // Set on the calling thread just after the thread starts; the listener callbacks later
            // clear it and restore the button.
            mLogsUploadInProgress = true;
            toggleSpinner(true);
        } else {
            displayNoNetworkWarning();
        }
    }

    private void displayNoNetworkWarning() {
        // Not cancelable, so the dialog can only be closed with its OK button.
        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogStyle))
                .setMessage(eulaUtil.getText(getActivity(), R.string.no_data_connection))
                .setPositiveButton(eulaUtil.getText(getActivity(), R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * The spinner and the action button are always set to opposite visibility; neither is shown
     * together with the other.
     */
    private void toggleSpinner(final boolean showSpinner) {
        if (showSpinner) {
            mSpinner.setVisibility(View.VISIBLE);
            mActionButton.setVisibility(View.GONE);
        } else {
            mActionButton.setVisibility(View.VISIBLE); // show button as well
            mSpinner.setVisibility(View.GONE);
        }
    }


    private void showToast(final int stringResId) {
        // we need to send this to UI thread
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, eulaUtil.getText(getActivity(), stringResId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Counts the result of each posted request and treats onNoFilesAvailable as the end of the
     * upload; onRetriesExpired as a failure. Both end callbacks clear the in-progress flag and
     * bring the button back.
     */
    private class HomeEventLogRequestListener extends EventLogRequestListener {
        private final String LOGS_SENT_SUCCESSFULLY = "Logs sent successfully!";
        private final String ERROR_SENDING_LOGS = "Error sending logs: ";
        private final String RETRIES_EXPIRED = "Error sending logs, retries expired: ";
        private final String NO_FILES_TO_SEND_STAY_INACTIVE = "No files to send at present, staying INACTIVE";
        /**
         * A new listener is made for each upload, so this starts as false for every Send Logs tap.
         */
        private boolean atLeastOneLogUploaded = false;

        public HomeEventLogRequestListener(Context context, String hostAppId, EventLogResponseVisitorBuilder eventLogResponseVisitorBuilder) {
            super(context, hostAppId, eventLogResponseVisitorBuilder);
        }

        @Override
        public void onRequestCompleted(ResponseBase response, int id, int sequenceNumber) {
            int responseCode = response.getResponseCode();
            // Only status 200 counts as success; for example, a 201 or 500 response is logged as
            // an error and leaves the flag unchanged.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                atLeastOneLogUploaded = true;
                FDL.d(LOG_TAG, LOGS_SENT_SUCCESSFULLY);
            } else {
                FDL.d(LOG_TAG, ERROR_SENDING_LOGS + responseCode);
            }
            // Call the super method as last step
            super.onRequestCompleted(response, id, sequenceNumber);
        }

        @Override
        public void onRetriesExpired(String jsonString, int id) {
            // Retries exhausted: the upload is treated as failed, and the spinner is swapped back
            // for the button on the UI thread.
            super.onRetriesExpired(jsonString, id);
            FDL.d(LOG_TAG, RETRIES_EXPIRED + jsonString);

            // Logs upload failed, reset the flag
            mLogsUploadInProgress = false;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Logs uploaded failed, hide spinner and show CTA button again
                        toggleSpinner(false);
                    } catch (Exception e) {
                        FDL.e("NMS:HomeFragment", "Exception", e);
                    }
                }
            });
            // Toasts about upload results appear only in non-production builds.
            if(buildUtil.isNonProdBuild()){
                showToast(R.string.error_sending_logs_retries_expired);
            }
        }

        @Override
        public void onNoFilesAvailable() {
            // Reached once no files remain to send. The inactivity-checker reset broadcast goes
            // out only if at least one request returned 200 during this upload.
            super.onNoFilesAvailable();
            // Logs upload completed, reset the flag
            mLogsUploadInProgress = false;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        toggleSpinner(false);
                    } catch (Exception e) {
                        FDL.e("NMS:HomeFragment", "Exception", e);
                    }
                }
            });
            if(atLeastOneLogUploaded) {
                mActivity.sendBroadcast(new Intent("com.torvetia.intent.ACTION_RESET_INACTIVITY_CHECKER"));
                if(buildUtil.isNonProdBuild()){
                    showToast(R.string.logs_uploaded_successfully);
                }
            } else {
                FDL.d(LOG_TAG, NO_FILES_TO_SEND_STAY_INACTIVE);
                if(buildUtil.isNonProdBuild()){
                    showToast(R.string.no_files_to_send);
                }
            }
        }
    }

    /**
     * Sends a broadcast to show the feedback form
     */
    private void showFeedbackForm() {
        // A broadcast that carries only the action string; whoever handles that action shows the
        // form.
        Intent intent = new Intent();
        intent.setAction("com.torvetia.intent.SHOW_FEEBACK");
        mActivity.sendBroadcast(intent);
    }

    /**
     * With true, draws the needs-attention layout and makes the button ask the host activity for
     * the VPN. With false, it asks at once and leaves the views unchanged; both paths then refresh
     * the timestamp.
     */
    private void handleVpnOff(boolean isActiveStatus) {
        if (isActiveStatus) {
            changeColor(R.color.nielsen_gold5);
            mStatusTitle.setText(eulaUtil.getString(mActivity, R.string.action_required_text));
            mStatusIcon.setImageResource(R.drawable.home_needs_attention);
            mActionLabel.setVisibility(View.GONE);
            mActionButton.setText(eulaUtil.getString(mActivity, R.string.enable_permission_button_text));
            mActionMessage.setText(eulaUtil.getString(mActivity, R.string.enable_permission_message));
            mActionMessage.setTextSize(Dimension.SP, TEXT_SIZE_ACTION_MESSAGE);

            //Display the action button instead
            mActionButton.setVisibility(View.VISIBLE);
            mActionButton.setBackgroundResource(R.drawable.action_button_needs_attention);
            mActionMessage.setVisibility(View.VISIBLE);

            mActionButton.setOnClickListener(new View.OnClickListener() {
                private final String LOG_TAG = "NMS:VpnActionButton";
                @Override
                public void onClick(View v) {
                    FDL.d(LOG_TAG, "onClick ");
                    mOnVpnRequestedListener.onVpnRequested();
                }
            });
        } else {
            // request the VPN directly
            mOnVpnRequestedListener.onVpnRequested();
        }
        updateTimestamp();
    }

    /**
     * Identifies this fragment as the home screen to FragmentBase callers.
     */
    @Override
    public FragmentType getType() {
        return FragmentType.HOME_SCREEN;
    }
}
