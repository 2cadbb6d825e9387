/*
 * One export row: entry id, owning benchmark id and name, runner label fields, input, hardware and
 * timings.
 */
package com.caltetix.galvevia.clients.data

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
internal data class CsvEntry(
    val id: Uuid, val bench: Uuid, val benchName: String,
    val runner: Uuid, val runnerName: String, val runnerHex: String,
    val input: String, val hardware: String,
    val timing: List<Float>,
)
