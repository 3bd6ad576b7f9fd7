package com.torvetia.odm.companion.data.migration

/**
 * The avatar name kept for a legacy avatar number. Nothing in the project lists the avatars'
 * names, so the name is the number with an "avatar_" prefix.
 */
fun getAvatarNameById(avatarId: Int): String = "avatar_$avatarId"
