/*
 * Exposes one protocol version string to the rest of the program.
 */
package com.caltetix.galvevia.common

/**
 * Protocol version.
 */
object ProtocolVersion {
    /**
     * As a const val, it is inlined wherever it is used.
     */
    const val VERSION = "1.2.1"
}
