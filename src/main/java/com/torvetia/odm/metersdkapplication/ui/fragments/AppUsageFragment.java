/*
 * Shows the app usage permission step of setup and, when Next is tapped, calls
 * DialogUtil.launchAppUsageSettings. onCreateView inflates the layout, fills each label it looks
 * up with a string from EulaUtil, wires the Next button and asks UIFeatures to focus it. The click
 * handler writes acceptance flags to MeterSdkParams only when the permission is not flagged
 * mandatory, then sends an ITAM heartbeat with reason APP_USAGE. Unlike the listener-based
 * fragments, it needs no callback interface from its host, and its other lifecycle overrides only
 * call through to Fragment.
 */
package com.torvetia.odm.metersdkapplication.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.torvetia.meter.ITAMHeartbeatUtil;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.meter.UIFeatures;
import com.torvetia.odm.utilities.DialogUtil;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * The Class AppUsageFragment.
 *
 */
public final class AppUsageFragment extends Fragment {

    /**
     * Singleton used only by the Next click handler.
     */
    private final DialogUtil dialogUtil = DialogUtil.getInstance();

    /** The EULA util. */
    private final EulaUtil eulaUtil = EulaUtil.getInstance();

    /**
     * Instantiates a new app usage fragment.
     */
    public AppUsageFragment() { // Required empty public constructor
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(@NonNull final Activity activity) {

        super.onAttach(activity);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container; attaching it here as well would give the view a parent twice.
        final View view = inflater.inflate(R.layout.app_usage_fragment, container, false);

        final TextView title = (TextView) view.findViewById(R.id.title);
        // Every text on this screen is resolved through EulaUtil with the view's context; the
        // detail, warning and step texts use getText, while the title and button use getString.
        title.setText(eulaUtil.getString(view.getContext(), R.string.nielsen_mobile_panel));

        if (MeterSdkParams.getInstance()
                .getStringPref(view.getContext(), "x-odm-business-unit", MeterSdk.getBusinessUnit(view.getContext()))
                .compareToIgnoreCase("NPM") == 0) {
        }

        final TextView contentTitle = (TextView) view.findViewById(R.id.contentTitle);
        contentTitle.setText(eulaUtil.getString(view.getContext(), R.string.app_usage_title));

        final TextView appUsageTitleDetail = (TextView) view.findViewById(R.id.appUsageTitleDetail);
        appUsageTitleDetail.setText(eulaUtil.getText(view.getContext(), R.string.app_usage_title_detail_text));

        /************* Warning 1***************/

        final TextView appUsageWarning1Title = (TextView) view.findViewById(R.id.appUsageWarning1Title);
        appUsageWarning1Title.setText(eulaUtil.getText(view.getContext(), R.string.warning1_title));

        final TextView appUsageWarning1Text = (TextView) view.findViewById(R.id.appUsageWarning1Text);
        appUsageWarning1Text.setText(eulaUtil.getText(view.getContext(), R.string.app_usage_warning1_text));

        /************* Warning 2***************/

        final TextView appUsageWarning2Title = (TextView) view.findViewById(R.id.appUsageWarning2Title);
        appUsageWarning2Title.setText(eulaUtil.getText(view.getContext(), R.string.warning2_title));

        final TextView appUsageWarning2Text = (TextView) view.findViewById(R.id.appUsageWarning2Text);
        appUsageWarning2Text.setText(eulaUtil.getText(view.getContext(), R.string.app_usage_warning2_text));

        final TextView appUsageStepsTitle = (TextView) view.findViewById(R.id.appUsageStepsTitle);
        appUsageStepsTitle.setText(eulaUtil.getText(view.getContext(), R.string.enable_permission_steps_title));

        final TextView appUsageSteps = (TextView) view.findViewById(R.id.appUsageStepsText);
        appUsageSteps.setText(eulaUtil.getText(view.getContext(), R.string.app_usage_steps_text));


        // Both lookups return the same widget under R.id.nextButton: the TextView reference sets
        // its label and the Button reference gets the listener.
        final TextView nextButton = (TextView) view.findViewById(R.id.nextButton);
        nextButton.setText(eulaUtil.getString(view.getContext(), R.string.next_button_text));
        final Button nextButtonView = (Button) view.findViewById(R.id.nextButton);
        // Steps run in order on each tap: launch the settings flow, record acceptance if the
        // permission is optional, then send the heartbeat.
        nextButtonView.setOnClickListener(v -> {
            dialogUtil.launchAppUsageSettings(getActivity());
            // The flag defaults to false, so when no value was ever stored the permission counts
            // as optional, and both acceptance prefs are set true on the tap itself, without
            // checking what the user did in settings; when the flag is true nothing is written.
            if (!MeterSdkParams.getInstance().getBoolPref(getActivity(), "is_app_usage_permission_mandatory", false)) {
                MeterSdkParams.getInstance().putBoolPref(getActivity(), "app_usage_accepted_at_initial_setup", true);
                MeterSdkParams.getInstance().putBoolPref(getActivity(), "app_usage_permission", true);
            }
            // Sent on every tap, whether or not the prefs were written.
            ITAMHeartbeatUtil.getInstance().sendITAMHeartbeat(getContext(), ITAMHeartbeatUtil.EMMHeartbeatReason.APP_USAGE);
        });

        // Focus goes to Next, the only control wired on this screen.
        UIFeatures.getInstance().getInstance(getActivity()).requestFocus(nextButtonView);

        return view;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }
}
