/*
 * Records one run as a start event, the events that follow it and an end event, and throws
 * IllegalStateException on calls made out of that order.
 */
package com.caltetix.galvevia.server

class MutableBackLog<TStart, TEvent, TEnd> {
    var start: TStart? = null
        private set

    private val _events = mutableListOf<TEvent>()
    val events = _events.immutable()

    var end: TEnd? = null
        private set

    fun registerStart(event: TStart) {
        if (start != null)
            throw IllegalStateException("Start is already set.")
        start = event
    }

    /**
     * Events are accepted only between registerStart and registerEnd.
     */
    fun onEvent(event: TEvent) {
        if (start == null)
            throw IllegalStateException("Start is not set yet.")
        if (end != null)
            throw IllegalStateException("End is already set.")
        _events.add(event)
    }

    fun registerEnd(event: TEnd) {
        if (start == null)
            throw IllegalStateException("Start is not set yet.")
        if (end != null)
            throw IllegalStateException("End is already set.")
        end = event
    }

    /**
     * Calling reset is the only way to begin a new run after an end, or to replace a start.
     */
    fun reset() {
        start = null
        _events.clear()
        end = null
    }

    /**
     * True from registerStart until registerEnd or reset.
     */
    val isRunning get() = start != null && end == null
}
