package com.caltetix.galvevia.server

object ServerVersion {
    /**
     * Compile-time constant inlined into callers, so rebuild them after changing it.
     */
    const val VERSION = "1.2.1"
}
