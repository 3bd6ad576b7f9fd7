/*
 * Walks the user through the SDK's runtime permissions that are not yet granted, one per screen:
 * the current permission's name and explanation are shown, and the button requests just that
 * permission. Each result advances mPermissionRequestCount, and onResume rebuilds the pending
 * lists and shows the entry at that index, wrapping to the start when it runs past the end. When
 * every permission is on and two further device checks in PermissionsUtility pass, the host is
 * told through onPermissionsAccepted; a denial the system will no longer prompt for goes to
 * onPermissionForeverDenied. The host activity must implement OnPermissionsAcceptedListener, or
 * attaching fails with ClassCastException.
 */
package com.torvetia.odm.metersdkapplication.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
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
import com.torvetia.odm.metersdkapplication.model.Permission;
import com.torvetia.odm.utilities.FontUtil;

import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPermissions;
import nielsen.metersdk.utilities.PermissionsUtility;

public final class PermissionsFragment extends Fragment {

    private final String LOG_TAG = "NMS:" + PermissionsFragment.class.getSimpleName();
    private final EulaUtil eulaUtil = EulaUtil.getInstance();
    private final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();

    /**
     * Request code passed with each single-permission request.
     */
    private final int PERM_REQUEST_CODE = 1337;
    private OnPermissionsAcceptedListener mCallback;
    private final String DENIED = "Denied: ";
    private final String ALLOWED = "Allowed: ";
    private final String NEVER_ASK = "Set to never ask again: ";
    private final String MUST_IMPLEMENT_LISTENER = " must implement OnPermissionsAcceptedListener";

    private TextView mPermissionTitle, mPermissionText;
    private List<String> mPermissions = new ArrayList<>();
    /**
     * Parallel to mPermissions: index i in each list describes the same pending permission, and
     * getPermissions rebuilds both together.
     */
    private List<Permission> mPermissionDetails;
    /**
     * The permission the button will request; it is set only in refreshPermissions.
     */
    private String mActivePermission;
    /**
     * Index into the pending lists of the permission being shown; it grows by one per result and
     * resets to 0 when it reaches the end or all are accepted.
     */
    private int mPermissionRequestCount;
    /**
     * Pending count taken in onCreateView; refreshPermissions checks the current list size
     * instead, while handlePermissionNotGranted wraps against this stored value.
     */
    private int mTotalNumberOfPermissions;

    public interface OnPermissionsAcceptedListener {
        void onPermissionsAccepted();

        void onPermissionForeverDenied();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach, so later callbacks can call mCallback without a check.
            mCallback = (OnPermissionsAcceptedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + MUST_IMPLEMENT_LISTENER);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.permissions_fragment, container, false);

        final TextView panelTitle = rootView.findViewById(R.id.title);
        panelTitle.setText(eulaUtil.getString(rootView.getContext(), R.string.nielsen_mobile_panel));

        // business unit is compared but the result is not used
        final MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
        meterSdkParams.getStringPref(getActivity(), "x-odm-business-unit", MeterSdk.getBusinessUnit(getActivity())).compareToIgnoreCase("NPM");

        final TextView acceptText = rootView.findViewById(R.id.acceptButton);
        acceptText.setText(eulaUtil.getString(rootView.getContext(), R.string.next_button_text));
        // Same view as acceptText above: the TextView lookup sets the label, and this one gets the
        // click listener and the font.
        final Button button = rootView.findViewById(R.id.acceptButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing pending the click does nothing; otherwise only the active
                // permission is requested, one per dialog.
                if (mPermissions.size() != 0) {
                    requestPermissions(new String[]{mActivePermission}, PERM_REQUEST_CODE);
                }
            }
        });
        UIFeatures.getInstance().getInstance(getActivity()).requestFocus(button);

        mPermissionTitle = rootView.findViewById(R.id.permissionName);
        mPermissionText = rootView.findViewById(R.id.permissionDetail);

        final FontUtil fontUtil = FontUtil.getInstance(getActivity());
        final TextView title = rootView.findViewById(R.id.title);
        fontUtil.setFontToText(title, FontUtil.FontType.PRIMARY);
        fontUtil.setFontToText(mPermissionTitle, FontUtil.FontType.PRIMARY);
        fontUtil.setFontToText(mPermissionText, FontUtil.FontType.SECONDARY);
        fontUtil.setFontToText(button, FontUtil.FontType.PRIMARY);
        // Each new view starts again from the first pending permission.
        mPermissionRequestCount = 0;

        // Also refills mPermissions; the details are first displayed later, by refreshPermissions.
        mPermissionDetails = getPermissions();
        mTotalNumberOfPermissions = mPermissionDetails.size();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshPermissions();
    }

    /**
     * Rebuilds the lists so that permissions granted since the last visit drop out, which shifts
     * indexes. Example: three are pending, the count reaches 2 after two results, and the first
     * was granted; the list now has two entries, 2 >= 2 resets the count to 0, and the first
     * remaining permission is shown. With none pending, the labels and mActivePermission keep
     * their old values.
     */
    private void refreshPermissions() {
        mPermissionDetails = getPermissions();
        if (mPermissions.size() != 0) {
            if (mPermissionRequestCount >= mPermissions.size()) {
                mPermissionRequestCount = 0;
            }
            String permission = mPermissions.get(mPermissionRequestCount);
            Permission permissionDetail = mPermissionDetails.get(mPermissionRequestCount);
            mActivePermission = permission;
            updateDetails(permissionDetail);
        }
    }

    private void updateDetails(final Permission permission) {
        mPermissionTitle.setText(permission.getPermissionName());
        mPermissionText.setText(permission.getPermissionDetail());
    }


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
     * The SDK's runtime permissions that are not granted yet, with their names and details; the
     * permission names go to mPermissions in the same order.
     */
    private List<Permission> getPermissions() {
        final List<Permission> permissionDetails = new ArrayList<>();
        mPermissions.clear();
        for (String permission : MeterSdkPermissions.getInstance().getListOfPermission()) {
            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissions.add(permission);
                permissionDetails.add(getPermission(permission));
            }
        }
        return permissionDetails;
    }

    /**
     * Maps a permission to its label strings: READ_PHONE_STATE and ACCESS_FINE_LOCATION get their
     * own, and any other permission string falls back to the coarse-location name and detail.
     */
    private Permission getPermission(final String permission) {
        int name = R.string.permission_coarse_location_name, detail = R.string.permission_coarse_location_detail;
        if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
            name = R.string.permission_phone_name;
            detail = R.string.permission_phone_detail;
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            name = R.string.permission_fine_location_name;
            detail = R.string.permission_fine_location_detail;
        }
        return new Permission(eulaUtil.getString(getActivity(), name), eulaUtil.getString(getActivity(), detail));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as for an interrupted request, returns before the counter moves.
        if (permissions.length == 0) return;
        mPermissionRequestCount++;
        if (permissionsUtility.isAllPermissionsOn(getActivity())) {
            // Even with all permissions on, acceptance waits on these two device checks; if either
            // fails, nothing is called and the screen stays.
            if (permissionsUtility.isNotXiaomiOrAutoStartEnabled(getActivity())
                    && permissionsUtility.isNotXiaomiOrDeviceNotSecure(getActivity())) {
                // Reset so that a later return to this screen starts from the first entry.
                mPermissionRequestCount = 0;
                mCallback.onPermissionsAccepted();
            }
        } else {
            handlePermissionNotGranted(permissions);
        }
    }

    /**
     * Looks only at the first permission, since each request carries one. No rationale and still
     * not granted means the system will not ask again, and the host is told. A rationale means a
     * plain denial that can be retried after the next refresh. Otherwise the counter wraps to 0
     * once it reaches the pending count taken at view creation.
     */
    private void handlePermissionNotGranted(final String[] permissions) {
        int isPermanentlyDenied = 0;
        if (permissions.length > 0) {
            final String permission = permissions[0];
            if (shouldShowRequestPermissionRationale(permission)) {
                FDL.d(LOG_TAG, DENIED + permission);
            } else {
                if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    isPermanentlyDenied = 1;
                    FDL.d(LOG_TAG, NEVER_ASK + permission);

                } else {
                    FDL.d(LOG_TAG, ALLOWED + permission);
                }
            }
        }
        if (isPermanentlyDenied != 0) {
            mCallback.onPermissionForeverDenied();
        } else {
            if (mPermissionRequestCount >= mTotalNumberOfPermissions) {
                mPermissionRequestCount = 0;
            }
        }
    }

    /**
     * Lets the host read how many results have been counted since the last reset.
     */
    public int getPermissionRequestCount() {
        return mPermissionRequestCount;
    }
}
