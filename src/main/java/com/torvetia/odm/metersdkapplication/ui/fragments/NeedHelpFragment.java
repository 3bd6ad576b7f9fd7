/*
 * Shows the help screen with hours of operation and Call Us, Send Feedback and Cancel buttons, all
 * labelled with EulaUtil strings resolved against the Activity cached in onAttach. onAttach
 * insists that the host implements OnSendFeedbackListener, so Send Feedback is forwarded to the
 * host, while Cancel finishes the host Activity. onCreateView then gives Call Us the initial focus
 * and applies FontUtil fonts to the heading and hours lines. getType reports NEED_HELP_TAM_SCREEN,
 * overriding the SPLASH_SCREEN default in FragmentBase.
 */
package com.torvetia.odm.metersdkapplication.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torvetia.meter.eula.EulaUtil;
import com.torvetia.odm.R;
import com.torvetia.odm.meter.UIFeatures;
import com.torvetia.odm.utilities.FontUtil;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * The Class NeedHelpFragment.
 */
public final class NeedHelpFragment extends FragmentBase {

	/** The EULA util. */
	private final EulaUtil eulaUtil = EulaUtil.getInstance();

	/** The error string. */
	private final String MUST_IMPLEMENT_LISTENER = " must implement OnSendFeedbackListener";

	/** The m activity. */
	private Activity mActivity;

	/** The m callback. */
	private OnSendFeedbackListener mCallback;

	/**
	 * Instantiates a new need help fragment.
	 */
	public NeedHelpFragment() {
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
		// Cached before the cast so that every later lookup in onCreateView and the Cancel handler
		// uses this Activity; onAttach runs before onCreateView in the fragment lifecycle, so the
		// field is set by then.
		mActivity = activity;
		// This makes sure that the host activity has implemented the callback
		// interface
		// If not, it throws an exception
		try {
			// Fails at attach time when the host lacks the listener, rather than on the first Send
			// Feedback tap.
			mCallback = (OnSendFeedbackListener) activity;
		} catch (final ClassCastException e) {
			// The new exception names the host Activity so that the failing host can be identified
			// from the message.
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
		final View view = inflater.inflate(R.layout.need_help_fragment, container, false);

		final TextView title = (TextView) view.findViewById(R.id.title);
		// All strings are resolved through EulaUtil with the cached Activity rather than the
		// view's context.
		title.setText(eulaUtil.getString(mActivity, R.string.nielsen_mobile_panel));

		if (MeterSdkParams.getInstance()
				.getStringPref(mActivity, "x-odm-business-unit",
						MeterSdk.getBusinessUnit(mActivity))
				.compareToIgnoreCase("NPM") == 0) {

		}

		final TextView needHelpTitle = (TextView) view.findViewById(R.id.needHelpTitle);
		needHelpTitle.setText(eulaUtil.getString(mActivity, R.string.hours_of_operation));

		final TextView needHelpText1 = (TextView) view.findViewById(R.id.needHelpText1);
		needHelpText1.setText(eulaUtil.getString(mActivity, R.string.need_help_hours_1));

		final TextView needHelpText2 = (TextView) view.findViewById(R.id.needHelpText2);
		needHelpText2.setText(eulaUtil.getString(mActivity, R.string.need_help_hours_2));

		final TextView needHelpText3 = (TextView) view.findViewById(R.id.needHelpText3);
		needHelpText3.setText(eulaUtil.getString(mActivity, R.string.need_help_hours_3));

		// The three buttons are first looked up as TextView to set their labels and again below as
		// Button to attach listeners; each pair refers to the same widget.
		final TextView callUsButton = (TextView) view.findViewById(R.id.callUsButton);
		callUsButton.setText(eulaUtil.getString(mActivity, R.string.call_us));

		final TextView sendFeedbackButton = (TextView) view.findViewById(R.id.sendFeedbackButton);
		sendFeedbackButton.setText(eulaUtil.getString(mActivity, R.string.send_feedback));

		final TextView cancelButton = (TextView) view.findViewById(R.id.cancelButton);
		cancelButton.setText(eulaUtil.getString(mActivity, R.string.cancel));

		final Button callUsBtn = (Button) view.findViewById(R.id.callUsButton);
		callUsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Not implemented yet
				return;
			}
		});

		final Button sendFeedbackBtn = (Button) view.findViewById(R.id.sendFeedbackButton);
		sendFeedbackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// The fragment does nothing itself here; the host implementing
				// OnSendFeedbackListener decides what happens.
				mCallback.onSendFeedbackReport();
			}
		});

		final Button cancelBtn = (Button) view.findViewById(R.id.cancelButton);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// Closes the whole host Activity, not just this fragment.
				mActivity.finish();
			}
		});

		// Call Us gets the initial focus through UIFeatures.
		UIFeatures.getInstance().getInstance(mActivity).requestFocus(callUsBtn);

		// Set Fonts
		final FontUtil fontUtil = FontUtil.getInstance(mActivity);
		// These views are looked up again by id and are the same widgets filled above; the heading
		// gets the semi-bold primary font, and the three hours lines get the secondary font.
		final TextView needHelpTitleText = (TextView) view.findViewById(R.id.needHelpTitle);
		fontUtil.setFontToText(needHelpTitleText, FontUtil.FontType.PRIMARY_SEMI_BOLD);
		final TextView needHelpText1View = (TextView) view.findViewById(R.id.needHelpText1);
		fontUtil.setFontToText(needHelpText1View, FontUtil.FontType.SECONDARY);
		final TextView needHelpText2View = (TextView) view.findViewById(R.id.needHelpText2);
		fontUtil.setFontToText(needHelpText2View, FontUtil.FontType.SECONDARY);
		final TextView needHelpText3View = (TextView) view.findViewById(R.id.needHelpText3);
		fontUtil.setFontToText(needHelpText3View, FontUtil.FontType.SECONDARY);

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

	@Override
	public FragmentBase.FragmentType getType() {

		// Callers holding a FragmentBase reference identify this screen by this value.
		return FragmentBase.FragmentType.NEED_HELP_TAM_SCREEN;
	}

	/**
	 * Event callback to notify the send feedback process.
	 */
	public interface OnSendFeedbackListener {

		/**
		 * Callback invoked when the send feedback command has been invoked.
		 */
		void onSendFeedbackReport();
	}

}
