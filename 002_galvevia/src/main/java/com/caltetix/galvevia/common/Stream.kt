/*
 * Serializable enum whose two values tell STDOUT apart from STDERR.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

@Serializable
enum class Stream {
    STDOUT, STDERR
}
