/*
 * Mutable Long last-encounter and Int occurrence count, updatable in place through vars.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class StatsPersistedEntry(var lastEncounter: Long,
                          var occurrences: Int)
