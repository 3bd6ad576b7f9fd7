/*
 * Holds a required command string and a version that defaults to null.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BlockaRepoPayload(
  val cmd: String,
  val version: Int? = null
)
