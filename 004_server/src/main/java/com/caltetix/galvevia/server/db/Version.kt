/*
 * Entity for one version row, tied to a project by projectId. The project property reads and sets
 * the same column as a loaded Project.
 */
package com.caltetix.galvevia.server.db

import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.core.dao.id.EntityID
import org.jetbrains.exposed.v1.dao.Entity
import org.jetbrains.exposed.v1.dao.EntityClass

class Version(id: EntityID<Uuid>) : Entity<Uuid>(id) {
  companion object : EntityClass<Uuid, Version>(Versions)

  var label by Versions.label
  var color by Versions.color
  var meta by Versions.meta
  var projectId by Versions.projectId

  var project by Project referencedOn Versions.projectId
}
