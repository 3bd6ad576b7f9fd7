package nlsn.emm.vpn.model

import com.squareup.moshi.JsonClass

/**
 * The repository of the DNS filter's configuration: the settings common to all builds and those
 * of each build.
 */
@JsonClass(generateAdapter = true)
data class BlockaRepo(
    val syntaxVersion: Int,
    val common: BlockaRepoConfig,
    val buildConfigs: List<BlockaRepoConfig>
)
