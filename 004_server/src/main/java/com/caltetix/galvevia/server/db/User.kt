/*
 * Entity for one user row: account fields, limits, and the projects and refresh tokens that point
 * at it.
 */
package com.caltetix.galvevia.server.db

import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.core.dao.id.EntityID
import org.jetbrains.exposed.v1.dao.Entity
import org.jetbrains.exposed.v1.dao.EntityClass

class User(id: EntityID<Uuid>): Entity<Uuid>(id) {
  companion object: EntityClass<Uuid, User>(Users)

  var username by Users.username
  var password by Users.password
  var isAdmin by Users.isAdmin
  var isOwner by Users.isOwner
  var projectLimit by Users.projectLimit
  var benchmarkLimit by Users.benchmarkLimit
  var projectVersion by Users.projectsVersion

  /**
   * Read-only. Each access queries the rows whose owner column points at this user.
   */
  val projects by Project referrersOn Projects.ownerId
  val sessions by RefreshToken referrersOn RefreshTokens.userId
}
