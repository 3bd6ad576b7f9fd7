/*
 * Root object holding a map from string keys to entry records.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StatsPersisted(
    val entries: Map<@JvmSuppressWildcards String, @JvmSuppressWildcards StatsPersistedEntry>
)
