package com.torvetia.odm.metersdkapplication.ui.fragments;

import androidx.fragment.app.Fragment;

/**
 * The Class FragmentBase is the superclass of the screen fragments.
 */
public abstract class FragmentBase extends Fragment {

	/**
	 * The Enum FragmentType of the various screen fragments.
	 */
	public enum FragmentType {
		/** The VPN screen. */
		VPN_SCREEN,
		/** The congratulations screen. */
		CONGRATULATIONS_SCREEN,
		/** The home screen. */
		HOME_SCREEN,
		/** The notifications screen. */
		NOTIFICATIONS_SCREEN,
		/** The settings screen. */
		SETTINGS_SCREEN,
		/** The splash screen. */
		SPLASH_SCREEN,
		/** The "Need Help?" screen. */
		NEED_HELP_TAM_SCREEN,
		/** The surveys screen. */
		SURVEYS_SCREEN
	}

	/**
	 * Update the OK button.
	 */
	public void updateOkButton() {

		// Do nothing here unless handled in subclass
	}

	/**
	 * Default for subclasses that don't override it. A caller checking for SPLASH_SCREEN also
	 * matches every such subclass.
	 */
	public FragmentType getType() {

		return FragmentType.SPLASH_SCREEN;
	}
}
