package com.caltetix.galvevia.server.db

import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.core.dao.id.EntityID
import org.jetbrains.exposed.v1.dao.Entity
import org.jetbrains.exposed.v1.dao.EntityClass

/**
 * A single user invite
 */
class Invite(id: EntityID<Uuid>): Entity<Uuid>(id) {
    /**
     * New invites default to non-admin; expires has no default, so it must be set when creating
     * one.
     */
    companion object : EntityClass<Uuid, Invite>(Invites)

    /**
     * When this invite expires and is thus no longer valid
     */
    var expires by Invites.expires

    /**
     * Whether the person that redeems this token should become an admin
     */
    var inviteAsAdmin by Invites.inviteAsAdmin
}
