/*
 * Serializable events for a client monitor: a message for a stream, or an application exit code.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

@Serializable
sealed class ClientMonitorEvent {
    @Serializable
    data class Message private constructor(val msg: String, val stream: Stream, val options: UShort): ClientMonitorEvent() {
        constructor(msg: String, stream: Stream, vararg options: ANSI): this(msg, stream, ANSI.pack(*options))
        constructor(msg: String, stream: Stream, options: List<ANSI>) : this(msg, stream, ANSI.pack(*options.toTypedArray()))
    }
    @Serializable
    data class ApplicationFinished(val exitCode: Int): ClientMonitorEvent()
}
