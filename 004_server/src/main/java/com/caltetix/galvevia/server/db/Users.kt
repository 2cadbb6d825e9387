/*
 * Defines the users table with unique usernames and per-user flags and limits. A new user defaults
 * to non-admin, one project and one benchmark.
 */
package com.caltetix.galvevia.server.db

import org.jetbrains.exposed.v1.core.dao.id.UuidTable

object Users : UuidTable() {
  val username = varchar("username", 255).uniqueIndex()
  val password = varchar("password", 255)
  val isAdmin = bool("is_admin").default(false)
  val isOwner = bool("is_owner").default(false)
  val projectLimit = integer("project_limit").default(1)
  val benchmarkLimit = integer("benchmark_limit").default(1)
  val projectsVersion = integer("project_version").default(0)
}
