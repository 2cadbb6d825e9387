package com.caltetix.galvevia.server.db

import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.core.dao.id.EntityID
import org.jetbrains.exposed.v1.dao.Entity
import org.jetbrains.exposed.v1.dao.EntityClass

/**
 * A Galvevia project. There are no duties outside of hosting versions and benchmarks.
 */
class Project(id: EntityID<Uuid>): Entity<Uuid>(id) {
    /**
     * ownerId and owner share one column, so setting either changes the other. versions and
     * benchmarks are read-only lists of the rows whose projectId references this project.
     */
    companion object : EntityClass<Uuid, Project>(Projects)

    /**
     * The UUID of the owning user
     */
    var ownerId by Projects.ownerId

    /**
     * A human-readable name for the project
     */
    var name by Projects.name

    /**
     * Whether the project is public, and can be viewed by anyone.
     */
    var isPublic by Projects.isPublic

    /**
     * A reference to the owning [User] entity
     */
    var owner by User referencedOn Projects.ownerId

    /**
     * A reference to the versions in this project
     */
    val versions by Version referrersOn Versions.projectId

    /**
     * A reference to the benchmarks in this project
     */
    val benchmarks by Benchmark referrersOn Benchmarks.projectId
}
