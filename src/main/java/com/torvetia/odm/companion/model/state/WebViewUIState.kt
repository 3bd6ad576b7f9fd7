/*
 * Immutable state pairing an integer count with an optional list of AppUser records.
 */
package com.torvetia.odm.companion.model.state

import com.torvetia.odm.companion.model.db.AppUser

data class WebViewUIState(val count: Int, val appUsers: List<AppUser>?)
