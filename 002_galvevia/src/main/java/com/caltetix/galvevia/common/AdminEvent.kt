package com.caltetix.galvevia.common

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
sealed class AdminEvent {
    @Serializable
    data class NewUser(val user: UserListResponse.UserData) : AdminEvent()

    @Serializable
    data class UserChanged(val user: UserListResponse.UserData) : AdminEvent()

    @Serializable
    data class UserDeleted(val id: Uuid) : AdminEvent()

    @Serializable
    data class NewInvite(val invite: InviteListResponse.Invite) : AdminEvent()

    @Serializable
    data class InviteDeleted(val id: Uuid) : AdminEvent()
}
