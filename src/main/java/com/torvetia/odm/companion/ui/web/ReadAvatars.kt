/*
 * Reads local avatars from the repository and passes the result's data, possibly null, straight to
 * the callback.
 */
package com.torvetia.odm.companion.ui.web

import com.torvetia.odm.companion.model.db.LocalAvatar

internal fun readAvatars(
    completed: (List<LocalAvatar>?) -> Unit,
    viewModel: WebViewViewModel
) {
    val localAvatars: List<LocalAvatar>? = viewModel.localAvatarRepository.getLocalAvatars().data
    completed.invoke(localAvatars)
}
