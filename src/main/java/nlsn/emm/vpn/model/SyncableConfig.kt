/*
 * Boolean app flags, where rated defaults to false if the constructor omits it.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncableConfig(
    val rateAppShown: Boolean,
    val notFirstRun: Boolean,
    val rated: Boolean = false
)
