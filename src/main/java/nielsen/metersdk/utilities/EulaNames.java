/*
 * Holds the preference key strings for EULA acceptance, refusal, display, language, links and
 * version state, and for privacy policy version, path, language and links. They are exposed as
 * final fields of one shared instance.
 */
package nielsen.metersdk.utilities;

public class EulaNames
{
	/**
	 * Created eagerly when the class loads. The public constructor can still make other instances,
	 * each holding the same strings.
	 */
	private static final EulaNames instance = new EulaNames();

	public final String PREFERENCE_EULA_ACCEPTED;
	public final String PREFERENCE_EULA_REFUSED;
	public final String PREFERENCE_EULA_2014_SHOWN;
	public final String PREFERENCE_EULA_REFUSED_STATE_PROVIDED;
	public final String PREFERENCE_EULA_LINKS;
	public final String PREFERENCE_EULA_PREFERRED_LANGUAGE;
	public final String PREFERENCE_EULA_UPDATE_EMULATION;
	public final String PREFERENCE_PRIVACY_POLICY_LINKS;
	// EULA version and privacy policy preferences
	public final String PREFERENCE_EULA_VERSION;
	public final String PREFERENCE_EULA_VERSION_DATE;
	public final String PREFERENCE_EULA_FULL_STATUS;
	public final String PREFERENCE_PRIVACY_POLICY_VERSION;
	public final String PREFERENCE_PRIVACY_POLICY_PATH;
	public final String PREFERENCE_PRIVACY_POLICY_LANG;

	/**
	 * Values are set here rather than as static constants, so callers read them through an
	 * instance.
	 */
	public EulaNames()
	{
		// Changing any of these strings leaves values already saved under the old key unread.
		PREFERENCE_EULA_ACCEPTED = "eula.accepted";
		PREFERENCE_EULA_REFUSED = "eula.refused";
		PREFERENCE_EULA_2014_SHOWN = "eula.2014_shown";
		PREFERENCE_EULA_REFUSED_STATE_PROVIDED = "eula.refused_state_provided";
		PREFERENCE_EULA_LINKS = "eula.links";
		PREFERENCE_EULA_PREFERRED_LANGUAGE = "eula.preferred.language";
		PREFERENCE_EULA_UPDATE_EMULATION = "eula.update.emulation";
		PREFERENCE_PRIVACY_POLICY_LINKS = "privacy.policy.links";

		PREFERENCE_EULA_VERSION = "eula.version";
		PREFERENCE_EULA_VERSION_DATE = "eula.version.date";
		PREFERENCE_EULA_FULL_STATUS = "eula.full.status";
		PREFERENCE_PRIVACY_POLICY_VERSION = "privacy.policy.version";
		PREFERENCE_PRIVACY_POLICY_PATH = "privacy.policy.path";
		PREFERENCE_PRIVACY_POLICY_LANG = "privacy.policy.lang";
	}

	public static EulaNames getInstance()
	{
		return instance;
	}

}
