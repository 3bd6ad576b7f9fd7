package nlsn.emm.vpn.model

import com.squareup.moshi.JsonClass

/**
 * One configuration of the repository: for which build, in which languages, what to run, and
 * when it was last fetched (0 for never).
 */
@JsonClass(generateAdapter = true)
data class BlockaRepoConfig(
    val name: String,
    val forBuild: String,
    val supportedLanguages: List<String>? = null,
    val payload: BlockaRepoPayload? = null,
    val lastRefresh: Long = 0L
)
