/*
 * Serializable response holding a list of users, each with id, name, admin flag and project quota
 * usage.
 */
package com.caltetix.galvevia.common

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class UserListResponse(
    val users: List<UserData>
) {
    /**
     * Nothing here requires usedProjects to stay within projectLimit.
     */
    @Serializable
    data class UserData (val id: Uuid, val name: String, val isAdmin: Boolean, val projectLimit: Int, val usedProjects: Int)
}
