package com.caltetix.galvevia.server.db

import org.jetbrains.exposed.v1.core.dao.id.IntIdTable

/**
 * Meta.single reads only the first row of this table.
 */
object Metas: IntIdTable() {
    /**
     * The current revision number
     */
    const val CURRENT_REVISION = 1
    /**
     * The stored revision number
     */
    val revision = integer("revision").default(0)
}
