package com.caltetix.galvevia.server.db

import org.jetbrains.exposed.v1.core.dao.id.UuidTable
import org.jetbrains.exposed.v1.datetime.timestamp

/**
 * Invites table
 */
object Invites: UuidTable() {
    /**
     * When the invite expires
     */
    val expires = timestamp("expires")

    /**
     * If the user to be added is added as admin
     */
    val inviteAsAdmin = bool("invite_as_admin").default(false)
}
