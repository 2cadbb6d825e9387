/*
 * Defines the UUID-keyed table for benchmark entries. Each row ties a benchmark to a version,
 * holds warmup and measurement samples as JSON text, and records the time unit, input and hardware
 * strings.
 */
package com.caltetix.galvevia.server.db

import com.caltetix.galvevia.common.TimeUnit
import kotlin.time.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.dao.id.UuidTable
import org.jetbrains.exposed.v1.datetime.timestamp

object EntriesV2 : UuidTable() {
    /**
     * Deleting a benchmark deletes its entries, and changing its id rewrites benchmark_id, as the
     * version reference below does too.
     */
    val benchmarkId = reference("benchmark_id", Benchmarks, onDelete = ReferenceOption.CASCADE, onUpdate = ReferenceOption.CASCADE)
    val versionId = reference("version_id", Versions, onDelete = ReferenceOption.CASCADE, onUpdate = ReferenceOption.CASCADE)
    /**
     * Filled in by the application at insert time, not by a database default.
     */
    val timestamp = timestamp("timestamp").clientDefault { Clock.System.now() }
    // Float lists are stored as JSON text
    val warmups = text("warmups", eagerLoading = true).transform(
        { Json.decodeFromString(ListSerializer(Float.serializer()), it) },
        { Json.encodeToString(ListSerializer(Float.serializer()), it) }
    )
    /**
     * Stored in the same JSON form as warmups, so [1.5, 2.0] is written as "[1.5,2.0]".
     */
    val measurements = text("measurements", eagerLoading = true).transform(
        { Json.decodeFromString(ListSerializer(Float.serializer()), it) },
        { Json.encodeToString(ListSerializer(Float.serializer()), it) }
    )
    /**
     * Exposed stores the enum ordinal, so reordering TimeUnit constants changes the meaning of
     * existing rows.
     */
    val unit = enumeration<TimeUnit>("unit")
    val input = varchar("input", 255)
    val hardware = varchar("hardware", 255)
}
