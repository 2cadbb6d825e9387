/*
 * Sets the server-sent events heartbeat period to one second when applied to a Heartbeat config.
 */
package com.caltetix.galvevia.server.handlers

import io.ktor.server.sse.Heartbeat

import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal object HeartbeatPeriod : (Heartbeat) -> Unit {
    override fun invoke(heartbeat: Heartbeat) { heartbeat.period = 1.toDuration(DurationUnit.SECONDS) }
}
