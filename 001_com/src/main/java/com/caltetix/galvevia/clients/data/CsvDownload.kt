/*
 * Flattens the project's benchmarks into one CSV row per entry, builds the text on
 * Dispatchers.Default inside withScope, then hands it to onDownload.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.onDownload
import com.caltetix.galvevia.clients.withScope
import io.ktor.http.quote
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.uuid.ExperimentalUuidApi

@OptIn(ExperimentalUuidApi::class)
internal fun ProjectVM.triggerCsvDownloadWithScope() {
    withScope {
        withContext(Dispatchers.Default) {
            // Every entry becomes a row carrying its benchmark's id and name.
            val benchmarks = _benchmarks.value.flatMap { bench ->
                bench.entries.map { entry ->
                    CsvEntry(entry.id, bench.id, bench.name, entry.label.id, entry.label.name, entry.label.colorStr, entry.input, entry.hardware, entry.measurements)
                }
            }
            // Timing column count: entries with 3 and 5 timings give 5; no entries give 0.
            val dataCount = benchmarks.maxOfOrNull { it.timing.size } ?: 0

            // Fixed columns, then one column per measurement (padded with empty cells for shorter entries)
            val header = listOf("id", "benchmark-id", "benchmark-name", "runner-id", "runner-name", "runner-hex", "input", "hardware") + (0..<dataCount).map { "entry-$it" }
            // Free-text fields are quoted; ids and the runner colour string are written unquoted.
            val body = benchmarks.map { e ->
                listOf(e.id.toHexDashString(), e.bench.toHexDashString(), e.benchName.quote(),
                    e.runner.toHexDashString(), e.runnerName.quote(), e.runnerHex, e.input.quote(), e.hardware.quote()) +
                        (0..<dataCount).map { e.timing.getOrNull(it)?.toString() ?: "" }
            }
            // With no benchmarks the result is only the header plus a newline.
            val csv = header.joinToString(",") + "\n" + body.joinToString("\n") { it.joinToString(",") }

            onDownload(csv, name.value ?: "GalveVia-project", "csv")
        }
    }
}
