package com.caltetix.galvevia.client

/**
 * Holds the version as a compile-time constant, so it is inlined wherever read.
 */
object ClientVersion {
    /**
     * Current version string of the client.
     */
    const val VERSION = "1.2.2-csv-export"
}
