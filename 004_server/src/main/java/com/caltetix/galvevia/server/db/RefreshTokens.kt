/*
 * Holds refresh tokens keyed by UUID, each with its user and its expiry instant.
 */
package com.caltetix.galvevia.server.db

import org.jetbrains.exposed.v1.core.dao.id.UuidTable
import org.jetbrains.exposed.v1.datetime.timestamp

object RefreshTokens : UuidTable() {
  val userId = reference("user_id", Users)
  val expires = timestamp("expires")
}
