/*
 * Builds the settings screen: it fills the title labels, shows the app version when one is found,
 * and hands the settings container to NavigationUtil for setup. Each onResume sets every direct
 * child of that container enabled again.
 */
package com.torvetia.odm.metersdkapplication.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.utilities.NavigationUtil;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.utilities.MeterSdkParams;

public class SettingsFragment extends FragmentBase {

    private Activity mActivity;
    /**
     * Container passed to NavigationUtil and walked by enableNavigations; it is package-private,
     * unlike the other fields.
     */
    View settings;

    private final EulaUtil eulaUtil = EulaUtil.getInstance();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

        final TextView panelTitle = rootView.findViewById(R.id.title);
        panelTitle.setText(eulaUtil.getString(mActivity, R.string.nielsen_mobile_panel));

        // business unit is compared but the result is not used
        final MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
        meterSdkParams.getStringPref(mActivity, "x-odm-business-unit", MeterSdk.getBusinessUnit(mActivity)).compareToIgnoreCase("NPM");

        final TextView settingsTitle = rootView.findViewById(R.id.settingsTitle);
        settingsTitle.setText(eulaUtil.getString(rootView.getContext(), R.string.app_settings));

        final TextView appVersion = rootView.findViewById(R.id.settings_app_version);
        // Version read for that package name; when it is null or empty, the version label keeps
        // its layout text.
        final String version = MeterSdk.getMeterVersion(mActivity, "com.torvetia.companionapp");
        if (!TextUtils.isEmpty(version)) {
            appVersion.setText(eulaUtil.getString(mActivity, R.string.app_version, version));
        }

        settings = rootView.findViewById(R.id.settings);
        // Must come after settings is found, since it receives that view.
        NavigationUtil.getInstance().setup(mActivity, settings);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so any child left disabled becomes usable again.
        enableNavigations();

    }

    @Override
    public FragmentType getType() {
        return FragmentType.SETTINGS_SCREEN;
    }

    /**
     * Enables only direct children, not deeper descendants, and the cast requires the settings
     * view to be a ViewGroup. The null check covers a call before onCreateView has found the view.
     */
    private void enableNavigations() {
        if (settings != null) {
            for (int index = 0; index < ((ViewGroup) settings).getChildCount(); index++) {
                View child = ((ViewGroup) settings).getChildAt(index);
                child.setEnabled(true);
            }
        }
    }
}
