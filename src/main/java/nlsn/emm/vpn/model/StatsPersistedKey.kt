/*
 * Host and uid string pair with data-class equality, hashing and copy.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StatsPersistedKey(
    val host: String,
    val uid: String
)
