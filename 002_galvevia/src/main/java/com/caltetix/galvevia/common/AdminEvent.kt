package com.caltetix.galvevia.common

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Class containing events which are of interest to administrators.
 */
@OptIn(ExperimentalUuidApi::class)
@Serializable
sealed class AdminEvent {

    /**
     * This event signals that a new user has been created.
     * @param user The created user.
     */
    @Serializable
    data class NewUser(val user: UserListResponse.UserData): AdminEvent()

    /**
     * This event signals that a user has had some data changed.
     * @param user The changed user data
     */
    @Serializable
    data class UserChanged(val user: UserListResponse.UserData): AdminEvent()

    /**
     * This event signals that a user has been deleted.
     * @param id The ID of the deleted user
     */
    @Serializable
    data class UserDeleted(val id: Uuid): AdminEvent()

    /**
     * This event signals that a new invite has been created.
     * @param invite The created invite.
     */
    @Serializable
    data class NewInvite(val invite: InviteListResponse.Invite): AdminEvent()

    /**
     * This event signals that an invite has been deleted.
     * @param id The ID of the deleted invite
     */
    @Serializable
    data class InviteDeleted(val id: Uuid): AdminEvent()

}
