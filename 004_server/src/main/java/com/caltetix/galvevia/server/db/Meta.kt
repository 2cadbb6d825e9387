package com.caltetix.galvevia.server.db

import org.jetbrains.exposed.v1.core.dao.id.EntityID
import org.jetbrains.exposed.v1.dao.Entity
import org.jetbrains.exposed.v1.dao.EntityClass
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * App metadata. Currently only has a [revision] number.
 */
class Meta(id: EntityID<Int>): Entity<Int>(id) {
    companion object : EntityClass<Int, Meta>(Metas) {
        /**
         * Get the single [Meta] entity
         */
        val single by lazy { transaction {
            // Runs once, on first access, and later reads return that same instance. With an empty
            // table it inserts a row whose revision defaults to 0.
            all().limit(1).toList().firstOrNull() ?: new{}
        } }
    }

    /**
     * The stored revision number
     */
    var revision by Metas.revision
}
