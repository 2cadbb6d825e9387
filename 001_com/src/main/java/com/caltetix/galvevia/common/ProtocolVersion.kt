package com.caltetix.galvevia.common

object ProtocolVersion {
    /**
     * A const is inlined into callers, so dependent modules need recompiling after a change.
     */
    const val VERSION = "1.0.0"
}
