/*
 * Adds a Table extension that maps a List<T> column onto a text column and uses the serializer for
 * the element type in both directions.
 */
package com.caltetix.galvevia.server.db

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

// Stores a list as JSON in a text column.
inline fun <reified T: Any> Table.list(name: String): Column<List<T>> {
    val ser = serializer<List<T>>()
    // Reading a value that isn't a JSON list of T throws when the row is loaded.
    return text(name, eagerLoading = true).transform(
        wrap = { Json.decodeFromString(ser, it) },
        unwrap = { Json.encodeToString(ser, it) }
    )
}
