/*
 * Shows the notification access step of setup and, when Next is tapped, records optional
 * acceptance, tells the host and opens the notification access settings through
 * MediaSessionManagerUtil. onAttach requires the host Activity to implement
 * OnNotificationAccessAcceptedListener and caches that Activity, which onCreateView then uses for
 * every EulaUtil string lookup. The Next handler reads and writes MeterSdkParams preferences, then
 * calls the host before opening settings. onCreateView also asks UIFeatures to focus Next and
 * applies the secondary FontUtil font to the body texts.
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

import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.meter.UIFeatures;
import com.torvetia.odm.utilities.FontUtil;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.meters.media.session.MediaSessionManagerUtil;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Unlike the FragmentBase screens, it extends Fragment directly, so it has no getType.
 */
public final class NotificationAccessFragment extends Fragment {

    /** The EULA util. */
    private final EulaUtil eulaUtil = EulaUtil.getInstance();

    /** The error string. */
    private final String MUST_IMPLEMENT_LISTENER = " must implement OnNotificationAccessAcceptedListener";

    /** The m callback. */
    private OnNotificationAccessAcceptedListener onNotificationAccessAcceptedListener;

    /** The m activity. */
    private Activity mActivity;

    /**
     * Singleton used only by the Next handler to open the notification access settings.
     */
    private final MediaSessionManagerUtil mediaSessionManagerUtil = MediaSessionManagerUtil.getInstance();

    /** The log tag. */
    private final String LOG_TAG = "NMS:NotificationAccessFragment";


    /**
     * Instantiates a new notification access fragment.
     */
    public NotificationAccessFragment() { // Required empty public constructor
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(@NonNull final Activity activity) {

        super.onAttach(activity);
        // This makes sure that the host activity has implemented the callback
        // interface
        // If not, it throws an exception
        try {
            // Throws at attach time when the host does not implement the listener, with the host's
            // toString in the message.
            onNotificationAccessAcceptedListener = (OnNotificationAccessAcceptedListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + MUST_IMPLEMENT_LISTENER);
        }
        // Assigned after the cast, so it is only set when the host passed the listener check.
        mActivity = activity;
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

        final View view = inflater.inflate(R.layout.notification_access_fragment, container, false);

        final TextView title = (TextView) view.findViewById(R.id.title);
        // Strings come from EulaUtil with the cached Activity; the detail, warning and step texts
        // use getText, while the title and Next label use getString.
        title.setText(eulaUtil.getString(mActivity, R.string.nielsen_mobile_panel));

        if (MeterSdkParams.getInstance()
                .getStringPref(mActivity, "x-odm-business-unit", MeterSdk.getBusinessUnit(mActivity))
                .compareToIgnoreCase("NPM") == 0) {
        }

        final TextView contentTitle = (TextView) view.findViewById(R.id.contentTitle);
        contentTitle.setText(eulaUtil.getString(mActivity, R.string.notification_access_title));

        final TextView notificationAccessTitleDetail = (TextView) view.findViewById(R.id.notificationAccessTitleDetail);
        notificationAccessTitleDetail.setText(eulaUtil.getText(mActivity, R.string.notification_access_title_detail_text));

        /************* Warning 1***************/

        final TextView notificationAccessWarning1Title = (TextView) view.findViewById(R.id.notificationAccessWarning1Title);
        notificationAccessWarning1Title.setText(eulaUtil.getText(mActivity, R.string.warning1_title));

        final TextView notificationAccessWarning1Text = (TextView) view.findViewById(R.id.notificationAccessWarning1Text);
        notificationAccessWarning1Text.setText(eulaUtil.getText(mActivity, R.string.notification_access_warning1_text));

        /************* Warning 2***************/

        final TextView notificationAccessWarning2Title = (TextView) view.findViewById(R.id.notificationAccessWarning2Title);
        notificationAccessWarning2Title.setText(eulaUtil.getText(mActivity, R.string.warning2_title));

        final TextView notificationAccessWarning2Text = (TextView) view.findViewById(R.id.notificationAccessWarning2Text);
        notificationAccessWarning2Text.setText(eulaUtil.getText(mActivity, R.string.notification_access_warning2_text));

        final TextView notificationAccessStepsTitle = (TextView) view.findViewById(R.id.notificationAccessStepsTitle);
        notificationAccessStepsTitle.setText(eulaUtil.getText(mActivity, R.string.enable_permission_steps_title));

        final TextView notificationAccessSteps = (TextView) view.findViewById(R.id.notificationAccessStepsText);
        notificationAccessSteps.setText(eulaUtil.getText(mActivity, R.string.notification_access_steps_text));


        // Both lookups return the same widget under R.id.nextButton: one sets the label and the
        // other receives the click listener.
        final TextView nextButton = (TextView) view.findViewById(R.id.nextButton);
        nextButton.setText(eulaUtil.getString(mActivity, R.string.next_button_text));
        final Button nextButtonView = (Button) view.findViewById(R.id.nextButton);
        // Order on each tap: store acceptance if the permission is optional, notify the host, then
        // open the settings screen; unlike the app usage step, no heartbeat is sent here.
        nextButtonView.setOnClickListener(v -> {
            // The mandatory flag defaults to false, so when no value is stored, access counts as
            // optional and both acceptance prefs are set true on the tap itself; if the flag is
            // true, nothing is stored and only the host callback and the settings launch run.
            if (!MeterSdkParams.getInstance().getBoolPref(getActivity(), "is_notification_permission_mandatory", false)) {
                MeterSdkParams.getInstance().putBoolPref(getActivity(), "notification_access_accepted_at_initial_setup", true);
                MeterSdkParams.getInstance().putBoolPref(getActivity(), "notifications_access_permission", true);
            }
            // The host is told before the settings screen is opened, whether or not anything was
            // stored.
            onNotificationAccessAcceptedListener.onNotificationAccessAccepted();
            // Passes this fragment's LOG_TAG along with the Activity; the field has no other use
            // here.
            mediaSessionManagerUtil.showNotificationAccessPermissionSettings(mActivity, LOG_TAG);
        });

        // Next gets the initial focus through UIFeatures.
        UIFeatures.getInstance().getInstance(mActivity).requestFocus(nextButtonView);

        // Set Fonts
        final FontUtil fontUtil = FontUtil.getInstance(mActivity);
        // The detail, warning and step texts share the secondary font; the screen title, content
        // title and Next label are not changed here.
        fontUtil.setFontToText(notificationAccessTitleDetail, FontUtil.FontType.SECONDARY);
        fontUtil.setFontToText(notificationAccessWarning1Title, FontUtil.FontType.SECONDARY);
        fontUtil.setFontToText(notificationAccessWarning1Text, FontUtil.FontType.SECONDARY);
        fontUtil.setFontToText(notificationAccessWarning2Title, FontUtil.FontType.SECONDARY);
        fontUtil.setFontToText(notificationAccessWarning2Text, FontUtil.FontType.SECONDARY);
        fontUtil.setFontToText(notificationAccessStepsTitle, FontUtil.FontType.SECONDARY);
        fontUtil.setFontToText(notificationAccessSteps, FontUtil.FontType.SECONDARY);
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

    /**
     * Implemented by the host Activity and checked in onAttach; its single method is called from
     * the Next handler each time Next is tapped.
     */
    public interface OnNotificationAccessAcceptedListener {

        void onNotificationAccessAccepted();
    }
}
