/*
 * Serializable event kinds for monitoring a server-run application: timestamped stream messages,
 * start and exit markers, a backlog bundling earlier messages, and a cleared signal.
 */
package com.caltetix.galvevia.common

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
sealed class ServerMonitorEvent {
    /**
     * Only Message, ApplicationStart and ApplicationEnd carry this marker, so Backlog and Cleared
     * fall outside it.
     */
    sealed interface ITextEvent

    @Serializable
    data class Message(
        val timeStamp: Instant,
        val message: String,
        val options: UShort,
        val stream: Stream
    ): ServerMonitorEvent(), ITextEvent

    @Serializable
    data class ApplicationStart(val time: Instant): ServerMonitorEvent(), ITextEvent
    @Serializable
    data class ApplicationEnd(val time: Instant, val exitCode: Int): ServerMonitorEvent(), ITextEvent

    @Serializable
    data class Backlog(val start: ApplicationStart?, val messages: List<Message>, val end: ApplicationEnd?): ServerMonitorEvent()

    @Serializable
    object Cleared : ServerMonitorEvent()
}
