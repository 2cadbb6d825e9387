/*
 * Enumerates close reasons, each carrying a Short code from 4001 to 4004.
 */
package com.caltetix.galvevia.common

enum class CloseReasons(val code: Short) {
    NOT_AUTHORIZED(4001),
    INVALID_REQUEST(4002),
    CONFLICT(4003),
    NOT_FOUND(4004)
}
