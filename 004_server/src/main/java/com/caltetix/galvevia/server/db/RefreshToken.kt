/*
 * Wraps one refresh-token row as an entity that exposes its owner and its expiry time.
 */
package com.caltetix.galvevia.server.db

import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.core.dao.id.EntityID
import org.jetbrains.exposed.v1.dao.Entity
import org.jetbrains.exposed.v1.dao.EntityClass

class RefreshToken(id: EntityID<Uuid>): Entity<Uuid>(id) {
  companion object: EntityClass<Uuid, RefreshToken>(RefreshTokens)

  var userId by RefreshTokens.userId
  var expires by RefreshTokens.expires

  /**
   * Shares the user_id column with userId, so setting either one changes both.
   */
  var user by User referencedOn RefreshTokens.userId
}
