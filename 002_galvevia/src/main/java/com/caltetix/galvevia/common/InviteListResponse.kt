/*
 * Serializable list of invites; despite its name, uuids holds Invite records pairing a code with
 * expiry and admin flag.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable
import kotlin.time.Instant
import kotlin.uuid.Uuid

@Serializable
data class InviteListResponse(
    val uuids: List<Invite>,
) {
    @Serializable
    data class Invite(val code: Uuid, val expires: Instant, val asAdmin: Boolean)
}
