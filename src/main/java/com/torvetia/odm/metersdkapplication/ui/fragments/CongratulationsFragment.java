package com.torvetia.odm.metersdkapplication.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torvetia.meter.ITAMHeartbeatUtil;
import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.meter.UIFeatures;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * The Class CongratulationsFragment.
 *
 */
public final class CongratulationsFragment extends FragmentBase {

	/** The EULA util. */
	private final EulaUtil eulaUtil = EulaUtil.getInstance();

	/** The error string. */
	private final String MUST_IMPLEMENT_LISTENER = " must implement OnSetupFinishedListener";

	/** The m activity. */
	private Activity mActivity;

	/** The m callback. */
	private OnSetupFinishedListener mCallback;

	/**
	 * Instantiates a new congratulations fragment.
	 */
	public CongratulationsFragment() {
		// Required empty public constructor
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(@NonNull final Activity activity) {

		super.onAttach(activity);
		// Kept so that onCreateView reads strings, prefs and the locale through this activity
		// rather than through the view's context.
		mActivity = activity;
		// This makes sure that the host activity has implemented the callback
		// interface
		// If not, it throws an exception
		try {
			// The host activity must implement OnSetupFinishedListener. The cast fails at attach
			// time instead of at the first Continue tap.
			mCallback = (OnSetupFinishedListener) activity;
		} catch (final ClassCastException e) {
			// The new exception names the host activity; the original exception is not chained as
			// its cause.
			throw new ClassCastException(activity + MUST_IMPLEMENT_LISTENER);
		}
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
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		final View view = inflater.inflate(R.layout.congratulations_fragment, container, false);

		final TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(eulaUtil.getString(mActivity, R.string.nielsen_mobile_panel));

		if (MeterSdkParams.getInstance()
				.getStringPref(mActivity, "x-odm-business-unit",
						MeterSdk.getBusinessUnit(mActivity))
				.compareToIgnoreCase("NPM") == 0) {

		}

		// For Japanese locale decrease the text size of this Congrats dialog
		final String locale = eulaUtil.getLocale(mActivity, false).toString();
		// Only the exact "ja_JP" form matches, ignoring case. Plain "ja" or other regions keep the
		// layout's text size. The value 18 is in sp, the default unit of setTextSize(float).
		if (locale.equalsIgnoreCase("ja_JP")) {
			final TextView congratsTitle = (TextView) view.findViewById(R.id.congratsTitle);
			congratsTitle.setTextSize(18);
			final TextView congratsText = (TextView) view.findViewById(R.id.congratsText);
			congratsText.setTextSize(18);
		}

		// Looked up again after the locale branch. Only the text changes here, so a smaller size
		// set above stays.
		final TextView congratsTitle = (TextView) view.findViewById(R.id.congratsTitle);
		congratsTitle.setText(eulaUtil.getString(mActivity, R.string.congrats_title));

		final TextView congratsText = (TextView) view.findViewById(R.id.congratsText);
		congratsText.setText(eulaUtil.getString(mActivity, R.string.congrats_text));

		final Button continueButton = (Button) view.findViewById(R.id.continueButton);
		continueButton.setText(eulaUtil.getString(mActivity, R.string.continue_btn_text));
		// The host is told setup is finished before the onboarding heartbeat is sent.
		continueButton.setOnClickListener(v -> {
			mCallback.onSetupFinished();
			ITAMHeartbeatUtil.getInstance().sendITAMHeartbeat(getContext(), ITAMHeartbeatUtil.EMMHeartbeatReason.ONBOARDING_COMPLETE);
		});

		UIFeatures.getInstance().getInstance(mActivity).requestFocus(continueButton);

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
	 * Lets the host tell this screen apart from other FragmentBase screens. Without this override
	 * it would report SPLASH_SCREEN.
	 */
	@Override
	public FragmentBase.FragmentType getType() {

		return FragmentBase.FragmentType.CONGRATULATIONS_SCREEN;
	}

	/**
	 * Event callback to notify the setup process's completion.
	 */
	public interface OnSetupFinishedListener {

		/**
		 * Callback invoked when the setup finished successfully.
		 */
		void onSetupFinished();
	}
}
