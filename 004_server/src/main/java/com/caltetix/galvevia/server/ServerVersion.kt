package com.caltetix.galvevia.server

/** The version of the server. */
object ServerVersion {
    /**
     * Const string, inlined at compile time into every referencing module.
     * Compile-time constant inlined into callers, so rebuild them after changing it.
     */
    const val VERSION = "1.2.1-patch1"
}
