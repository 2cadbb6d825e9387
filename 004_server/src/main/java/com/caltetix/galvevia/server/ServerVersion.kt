package com.caltetix.galvevia.server

/** The version of the server. */
object ServerVersion {
    /**
     * Const string, inlined at compile time into every referencing module.
     */
    const val VERSION = "1.2.1-patch1"
}
