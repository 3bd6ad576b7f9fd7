package com.torvetia.odm.metersdkapplication.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.meter.UIFeatures;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Extends Fragment directly, not FragmentBase, so it has no FragmentType and no updateOkButton
 * hook.
 */
public final class DisclaimerFragment extends Fragment {

	/** The EULA util. */
	private final EulaUtil eulaUtil = EulaUtil.getInstance();

	/** The error string. */
	private final String MUST_IMPLEMENT_LISTENER = " must implement OnDisclaimerAcceptedListener";

	/** The m callback. */
	private OnDisclaimerAcceptedListener mCallback;

	/**
	 * Instantiates a new disclaimer fragment.
	 */
	public DisclaimerFragment() {
		// Required empty public constructor
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(final Activity activity) {

		super.onAttach(activity);
		// This makes sure that the host activity has implemented the callback
		// interface
		// If not, it throws an exception
		try {
			// The host activity must implement OnDisclaimerAcceptedListener. Otherwise attaching
			// fails with a ClassCastException naming the activity.
			mCallback = (OnDisclaimerAcceptedListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + MUST_IMPLEMENT_LISTENER);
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
		final View view = inflater.inflate(R.layout.disclaimer_fragment, container, false);

		final TextView title = (TextView) view.findViewById(R.id.title);
		// Strings are read with the inflated view's context, since this fragment keeps no activity
		// reference.
		title.setText(eulaUtil.getString(view.getContext(), R.string.nielsen_mobile_panel));

		if (MeterSdkParams.getInstance()
				.getStringPref(view.getContext(), "x-odm-business-unit",
						MeterSdk.getBusinessUnit(view.getContext()))
				.compareToIgnoreCase("NPM") == 0) {

		}

		final TextView disclaimerTitle = (TextView) view.findViewById(R.id.disclaimerTitle);
		disclaimerTitle.setText(eulaUtil.getString(view.getContext(), R.string.disclaimer_title));

		final TextView disclaimerText = (TextView) view.findViewById(R.id.disclaimerText);
		disclaimerText.setText(eulaUtil.getString(view.getContext(), R.string.disclaimer_text));

		final Button continueButton = (Button) view.findViewById(R.id.continueButton);
		continueButton.setText(eulaUtil.getString(view.getContext(), R.string.continue_btn_text));
		// Continue only notifies the host. This fragment writes no prefs and does not remove
		// itself, so what follows acceptance is left to the host.
		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				mCallback.onDisclaimerAccepted();
			}
		});

		// getActivity() is the attached host here, because onCreateView runs only while the
		// fragment is attached.
		UIFeatures.getInstance().getInstance(getActivity()).requestFocus(continueButton);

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
	 * Event callback to notify that the disclaimer was accepted.
	 */
	public interface OnDisclaimerAcceptedListener {

		/**
		 * Callback invoked when the disclaimer is accepted.
		 */
		void onDisclaimerAccepted();
	}

}
