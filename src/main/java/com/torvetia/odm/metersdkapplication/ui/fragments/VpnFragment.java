/*
 * Shows a VPN explanation screen with a title, detail text, two warnings and setup steps, all
 * fetched through EulaUtil, and a Next button that reports to the host through onVpnAccepted. The
 * host activity must implement OnVpnAcceptedListener, which is checked when the fragment attaches.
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

import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.meter.UIFeatures;

import java.util.Objects;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.utilities.MeterSdkParams;

public final class VpnFragment extends FragmentBase {

    private final String MUST_IMPLEMENT_LISTENER = " must implement OnVpnAcceptedListener";
    private OnVpnAcceptedListener mCallback;
    private final EulaUtil eulaUtil = EulaUtil.getInstance();

    public interface OnVpnAcceptedListener {
        void onVpnAccepted();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here with a ClassCastException naming the
            // activity, so the click handler can call mCallback unchecked.
            mCallback = (OnVpnAcceptedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + MUST_IMPLEMENT_LISTENER);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.vpn_fragment, container, false);

        TextView panelTitle = rootView.findViewById(R.id.title);
        panelTitle.setText(eulaUtil.getString(rootView.getContext(), R.string.nielsen_mobile_panel));

        // business unit is compared but the result is not used
        final MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
        meterSdkParams.getStringPref(rootView.getContext(), "x-odm-business-unit", MeterSdk.getBusinessUnit(rootView.getContext())).compareToIgnoreCase("NPM");

        TextView contentTitle = rootView.findViewById(R.id.contentTitle);
        contentTitle.setText(eulaUtil.getString(rootView.getContext(), R.string.vpn_title));

        TextView textDetail = rootView.findViewById(R.id.vpnTitleDetail);
        textDetail.setText(eulaUtil.getText(rootView.getContext(), R.string.vpn_title_detail));

        TextView warningTitle = rootView.findViewById(R.id.vpnWarning1Title);
        warningTitle.setText(eulaUtil.getText(rootView.getContext(), R.string.warning1_title));

        // textDetail and warningTitle are reused: each findViewById rebinds the variable to the
        // next section's view, so every lookup must stay paired with the setText that follows it.
        textDetail = rootView.findViewById(R.id.vpnWarning1Text);
        textDetail.setText(eulaUtil.getText(rootView.getContext(), R.string.vpn_warning1_text));

        warningTitle = rootView.findViewById(R.id.vpnWarning2Title);
        warningTitle.setText(eulaUtil.getText(rootView.getContext(), R.string.warning2_title));

        textDetail = rootView.findViewById(R.id.vpnWarning2Text);
        textDetail.setText(eulaUtil.getText(rootView.getContext(), R.string.vpn_warning2_text));

        TextView stepsTitle = rootView.findViewById(R.id.vpnStepsTitle);
        stepsTitle.setText(eulaUtil.getText(rootView.getContext(), R.string.enable_permission_steps_title));

        textDetail = rootView.findViewById(R.id.vpnStepsText);
        textDetail.setText(eulaUtil.getText(rootView.getContext(), R.string.vpn_steps_text));

        Button nextButton = rootView.findViewById(R.id.nextButton);
        nextButton.setText(eulaUtil.getString(rootView.getContext(), R.string.next_button_text));
        // Each tap calls the host again; nothing here blocks repeated calls.
        nextButton.setOnClickListener(v -> mCallback.onVpnAccepted());

        // requireNonNull throws NullPointerException if the fragment has no activity; otherwise
        // focus goes to the Next button.
        UIFeatures.getInstance().getInstance(Objects.requireNonNull(getActivity())).requestFocus(nextButton);

        return rootView;
    }


    /**
     * These lifecycle overrides only call super.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Identifies this screen as VPN_SCREEN to code that works through FragmentBase.
     */
    @Override
    public FragmentType getType() {
        return FragmentType.VPN_SCREEN;
    }
}
